// Stand-in for the maps API's UiSettings: the plain map view has no built-in buttons or gestures to switch.
package com.google.android.gms.maps;

public final class UiSettings {
	public void setMyLocationButtonEnabled(boolean enabled) {}
	public void setScrollGesturesEnabled(boolean enabled) {}
	public void setZoomGesturesEnabled(boolean enabled) {}
}
