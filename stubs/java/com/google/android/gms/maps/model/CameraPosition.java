// Stand-in for the maps API's CameraPosition: target and zoom (no tilt or bearing).
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition implements Parcelable {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		// No null check on target here; the real constructor rejects a null target.
		this.target = target;
		this.zoom = zoom;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private LatLng target;
		private float zoom;

		public Builder target(LatLng target) { this.target = target; return this; }
		public Builder zoom(float zoom) { this.zoom = zoom; return this; }
		public CameraPosition build() { return new CameraPosition(target, zoom); }
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(target.latitude);
		out.writeDouble(target.longitude);
		out.writeFloat(zoom);
	}

	public static final Parcelable.Creator<CameraPosition> CREATOR = new Parcelable.Creator<CameraPosition>() {
		@Override
		public CameraPosition createFromParcel(Parcel in) {
			return new CameraPosition(new LatLng(in.readDouble(), in.readDouble()), in.readFloat());
		}

		@Override
		public CameraPosition[] newArray(int size) {
			return new CameraPosition[size];
		}
	};
}
