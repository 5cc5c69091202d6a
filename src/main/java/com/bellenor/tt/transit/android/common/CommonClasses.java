/*
 * Holds small shared types: a view contract for saving and restoring state as API parcelables, a
 * parcelable map location paired with a zoom level, result codes for a products dialog listener,
 * and a hook that lets an activity hide menu items.
 */
package com.bellenor.tt.transit.android.common;

import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.android.gms.maps.model.CameraPosition;

public class CommonClasses
{
	public static interface ICustomRestorableView
	{
		ApiBase.IApiParcelable createSavedState();
		
		void restoreSavedState(ApiBase.IApiParcelable savedState);
	}
	
	public static class LocWithZoom extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<LocWithZoom> CREATOR = new ApiBase.ApiCreator<LocWithZoom>() {
			public LocWithZoom create(ApiDataIO.ApiDataInput c) {
				return new LocWithZoom(c);
			}
			public LocWithZoom[] newArray(int size) {
				return new LocWithZoom[size];
			}
		};
		
		private final LocPoint locPoint;
		private final float zoom;
		/**
		 * Derived from locPoint and zoom on demand; it is not saved and takes no part in equals or
		 * hashCode.
		 */
		private CameraPosition cameraPosition;
		
		public LocWithZoom(LocPoint locPoint, float zoom)
		{
			this.locPoint = locPoint;
			this.zoom = zoom;
		}
		
		public LocWithZoom(ApiDataIO.ApiDataInput c)
		{
			// Reads in the same order that save writes, locPoint then zoom; changing either side
			// alone breaks restoring.
			this.locPoint = c.readObject(LocPoint.CREATOR);
			this.zoom  = c.readFloat();
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput stream, int flags)
		{
			stream.write(locPoint, flags);
			stream.write(zoom);
		}
		
		public LocPoint getLocPoint()
		{
			return locPoint;
		}

		public float getZoom()
		{
			return zoom;
		}
		
		@Override
		public int hashCode()
		{
			final int prime = 29;
			int result = 17;
			result = prime * result + EqualsUtils.hashCodeCheckNull(locPoint);
			// With locPoint hashing to h, the result is 29 * (29 * 17 + h) + bits(zoom), that is
			// 14297 + 29h + bits(zoom).
			result = prime * result + Float.floatToIntBits(zoom);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (!(obj instanceof LocWithZoom))
				return false;
			LocWithZoom other = (LocWithZoom) obj;
			return other != null && EqualsUtils.equalsCheckNull(locPoint, other.locPoint) && zoom == other.zoom;
		}
		
		public CameraPosition getCameraPosition()
		{
			// Only target and zoom are set, so bearing and tilt come out at the builder defaults;
			// a null locPoint would fail here.
			if (cameraPosition == null)
				cameraPosition = CameraPosition.builder().target(locPoint.getLatLng()).zoom(zoom).build();
			return cameraPosition;
		}
		
		public static LocWithZoom fromCameraPosition(CameraPosition cameraPosition)
		{
			return new LocWithZoom(new LocPoint(cameraPosition.target), cameraPosition.zoom);
		}
		
	}
	
	public static interface IProductsDialogListener
	{
		public static final int RESULT_CANCEL = 0, RESULT_PURCHASE = 1, RESULT_SKIP = 2;
		void onProductsDialogDismiss(int result);
	}
	
	public interface IActivityDisablingMenu
	{
		boolean canShowMenuItems();
	}	
}
