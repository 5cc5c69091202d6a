/*
 * Loads drawable resources as bitmaps and hands out content hashes, icons and color-tinted
 * drawables, caching the results so repeated requests reuse earlier work. Resource hashes sit in
 * an LRUCache sized 100 and keyed by resource id. Tinted drawables sit in a CacheWeakRef keyed by
 * icon hash and color, and a hit returns the cached instance itself, so its bounds and filter are
 * shared by every caller. Static fields also hold a transfer style created on first use and delay
 * colors loaded on first use.
 */
package com.bellenor.tt.transit.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo;
import com.bellenor.tt.cg.an.cmn.CmnTrips;
import com.bellenor.tt.cg.an.cmn.CmnUtils;
import com.bellenor.tt.cg.an.lib.base.CustomCollections;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;

public class BitmapUtils extends CmnUtils.BitmapUtils {
	private static final CustomCollections.LRUCache<Integer, CmnClasses.LargeHash> cacheResDrawableHashes = new CustomCollections.LRUCache<Integer, CmnClasses.LargeHash>(100);
	private static final CustomCollections.CacheWeakRef<IconIdWithColor, BitmapDrawable> cacheColoredBmpDrawables = new CustomCollections.CacheWeakRef<IconIdWithColor, BitmapDrawable>();
	private static CmnTrips.TripNameStyle tnsTransfer;
	private static int colorDefault = 0xFFFFFF; // marks that the delay colors are not loaded yet
	private static int colorOnTime;
	private static int colorDelayed;
	
	/**
	 * The bitmap is hashed once per resource id. The resource must be a BitmapDrawable or the cast
	 * fails.
	 */
	public static CmnClasses.LargeHash getDrawableIconId(Context c, int resDrawableId) {
		CmnClasses.LargeHash ret = cacheResDrawableHashes.get(resDrawableId);		
		if (ret == null) {
			final BitmapDrawable dr = (BitmapDrawable)c.getResources().getDrawable(resDrawableId);
    		final Bitmap bmp = dr.getBitmap();
    		ret = createBitmapHash(bmp);
    		cacheResDrawableHashes.put(resDrawableId, ret);
		}
		return ret;
	}
	
	public static CmnClasses.CmnIcon createIconFromResource(Context c, int resDrawableId) {
		final CmnClasses.LargeHash iconId = getDrawableIconId(c, resDrawableId);
		// The hash comes from the cache, but the bitmap is fetched from resources again to build
		// the icon.
		final BitmapDrawable dr = (BitmapDrawable)c.getResources().getDrawable(resDrawableId);
   		final Bitmap bmp = dr.getBitmap();
   		return CmnClasses.CmnIcon.create(iconId, bmp, false);
	}

	public static BitmapDrawable getColoredDrawable(Context c, int resDrawableId, int color) {
		final BitmapDrawable dr = (BitmapDrawable)c.getResources().getDrawable(resDrawableId);
		return getColoredDrawable(c, getDrawableIconId(c, resDrawableId), dr.getBitmap(), color);
	}

	public static BitmapDrawable getColoredDrawable(Context c, CmnClasses.CmnIcon icon, int color) {
		return getColoredDrawable(c, icon.getIconId(), icon.getBitmap(), color);
	}

	public static BitmapDrawable getColoredDrawable(Context c, CmnClasses.LargeHash iconId, Bitmap bmp, int color) {
		// The key pairs the icon hash with the color, so one bitmap in two colors yields two
		// separate drawables.
		final IconIdWithColor key = new IconIdWithColor(iconId, color);
		BitmapDrawable ret = cacheColoredBmpDrawables.get(key);		
		if (ret == null) {
			ret = new BitmapDrawable(c.getResources(), bmp);
			// MULTIPLY multiplies each pixel by the color, so white areas take the color and black
			// stays black.
			ret.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			int width = ret.getIntrinsicWidth();
			int height = ret.getIntrinsicHeight();
			// Bounds are set once to the intrinsic size, clamped to zero when that size is not
			// positive. PrimTripNameStyleSpan reads getBounds().width() when drawing.
			ret.setBounds(0, 0, width > 0 ? width : 0, height > 0 ? height : 0);
			cacheColoredBmpDrawables.put(key, ret);
		}
		return ret;
	}
	
	public static CmnTrips.TripNameStyle getTnsTransfer(Context c) {
		if (tnsTransfer == null) {
			// Built on the first call and then reused, so the first caller's context supplies the
			// resources.
			tnsTransfer = new CmnTrips.TripNameStyle(0, createIconFromResource(c, R.drawable.ic_transfer));
		}
		return tnsTransfer;
	}
	
	public static Drawable getDrawableWithIntrisicBounds(Context c, int rid) {
		// mutate keeps later state changes on this instance from reaching other drawables of the
		// same resource.
		Drawable ret = c.getResources().getDrawable(rid).mutate();
		ret.setBounds(0, 0, ret.getIntrinsicWidth(), ret.getIntrinsicHeight());
		return ret;
	}
	
	public static int getDelayColor(Context c, CmnOnlineInfo.IDelayInfo optInfo) {
		// All three colors load together on the first call, which is detected by colorDefault
		// still holding its sentinel.
		if (colorDefault == 0xFFFFFF) {
			colorDefault = c.getResources().getColor(R.color.delay_default);
			colorOnTime = c.getResources().getColor(R.color.delay_short);
			colorDelayed = c.getResources().getColor(R.color.delay_long);
		}
		
		// Missing info or an info without a value gives the default color. Otherwise isDelayed
		// chooses between the delayed and on-time colors.
		if (optInfo == null || !optInfo.hasValue())
			return colorDefault;
		else
			return optInfo.isDelayed() ? colorDelayed : colorOnTime;
	}
	
	private static class IconIdWithColor {
		/**
		 * The hash is computed lazily and cached. A computed value equal to HASHCODE_INVALID is
		 * swapped for the replacement, so a cached hash is never taken for unset.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;
		private final CmnClasses.LargeHash iconId;
		private final int color;

		public IconIdWithColor(CmnClasses.LargeHash iconId, int color) {
			this.iconId = iconId;
			this.color = color;
		}

		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				int hash = 17;
				{
					// Seed 17 and factor 29 combine the icon hash and the color. A null icon goes
					// through hashCodeCheckNull.
					hash = hash * 29 + EqualsUtils.hashCodeCheckNull(iconId);
					hash = hash * 29 + color;
				}
				if (hash == EqualsUtils.HASHCODE_INVALID) hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
				_hash = hash;
			}
			return _hash;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof IconIdWithColor)) return false;
			IconIdWithColor lhs = (IconIdWithColor)o;
			// Equal when both icon hashes and colors match, the same fields hashCode mixes.
			return lhs != null &&
					EqualsUtils.equalsCheckNull(iconId, lhs.iconId) &&				
					color == lhs.color;			
		}
	}
}
