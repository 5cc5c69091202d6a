// Stand-in for the maps API's GoogleMapOptions: only the start camera matters to the plain map view.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions implements Parcelable {
	private CameraPosition camera;

	/**
	 * These setters ignore their value, while the real options keep each one.
	 */
	public GoogleMapOptions compassEnabled(boolean b) { return this; }
	public GoogleMapOptions rotateGesturesEnabled(boolean b) { return this; }
	public GoogleMapOptions zoomControlsEnabled(boolean b) { return this; }
	public GoogleMapOptions tiltGesturesEnabled(boolean b) { return this; }
	public GoogleMapOptions scrollGesturesEnabled(boolean b) { return this; }
	public GoogleMapOptions zoomGesturesEnabled(boolean b) { return this; }
	public GoogleMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
	public CameraPosition getCamera() { return camera; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(camera, flags);
	}

	public static final Parcelable.Creator<GoogleMapOptions> CREATOR = new Parcelable.Creator<GoogleMapOptions>() {
		@Override
		public GoogleMapOptions createFromParcel(Parcel in) {
			return new GoogleMapOptions().camera((CameraPosition)in.readParcelable(CameraPosition.class.getClassLoader()));
		}

		@Override
		public GoogleMapOptions[] newArray(int size) {
			return new GoogleMapOptions[size];
		}
	};
}
