/*
 * Builds Google Maps marker icons for place pins and journey pins, and caches the rendered
 * descriptors under every argument that shapes them. createMarkerOptions picks one of three
 * place-pin layouts, sizes a bitmap, draws the pin layers in order, caches the descriptor and sets
 * an anchor. For start, end and via markers it stacks the place pin at the bottom-left and the
 * journey drawable above it, overlapping by the offsets. All drawables and offsets are prepared
 * once in the constructor and only read afterwards.
 */
package com.bellenor.tt.transit.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bellenor.tt.cg.an.lib.base.CustomCollections;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.BitmapUtils;
import com.bellenor.tt.transit.android.utils.ViewUtils;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapPinCache {
	/**
	 * Marker types used by createMarkerOptions; any value other than these four makes it throw
	 * before anything is cached.
	 */
	public static final int MARKER_TYPE_NORMAL = 0;
	public static final int MARKER_TYPE_START = 1;
	public static final int MARKER_TYPE_END = 2;
	public static final int MARKER_TYPE_VIA = 3;

	/**
	 * Cache key holding all five createMarkerOptions arguments, so two requests share a bitmap
	 * only when every argument matches.
	 */
	private static class MapPinKey {
		private final int primaryColor;
		private final int secondaryColor;
		private final boolean smallPin;
		private final boolean smallJourneyPin;
		private final int markerType;
			
		public MapPinKey(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
			this.primaryColor = primaryColor;
			this.secondaryColor = secondaryColor;
			this.smallPin = smallPin;
			this.smallJourneyPin = smallJourneyPin;
			this.markerType = markerType;
		}
		
		@Override
		public int hashCode() {
			// Combines each field with a multiplier of 29, so every field, the booleans included,
			// changes the hash.
			return (((((primaryColor + 17 * 29) * 29 + secondaryColor) * 29 + (smallPin ? 1 : 0)) * 29 + (smallJourneyPin ? 1 : 0)) * 29 + markerType);
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) { return true; }
			if ((o instanceof MapPinKey) == false) { return false; }
			MapPinKey lhs = (MapPinKey)o;
			return
				lhs != null &&
				this.primaryColor == lhs.primaryColor &&
				this.secondaryColor == lhs.secondaryColor &&
				this.smallPin == lhs.smallPin &&
				this.smallJourneyPin == lhs.smallJourneyPin &&
				this.markerType == lhs.markerType;
		}
	}
	
	/**
	 * Place-pin layouts: small with one colour, large with one colour, or large with separate
	 * primary and secondary colours.
	 */
	private static enum NormalPinType { LARGE_PRIM, LARGE_PRIM_SEC, SMALL_PRIM };
	
	private final Context context;
	private final CustomCollections.CacheWeakRef<MapPinKey, BitmapDescriptor> cache = new CustomCollections.CacheWeakRef<MapPinCache.MapPinKey, BitmapDescriptor>();
	
	/**
	 * Loaded in the constructor through setupDrawable, then drawn at their own bounds onto
	 * whichever canvas is passed in.
	 */
	private final Drawable pinBg, pinOverlay, pinSmallBg, pinSmallOverlay, pinLargeBg, pinLargeOverlay;
	private final Drawable pinStart, pinEnd, pinVia, pinSmallStart, pinSmallEnd, pinSmallVia;
	
	/**
	 * Pixel overlap between the journey drawable and the place pin, from ViewUtils.getPixelsFromDp
	 * with 3f (large) or 2f (small).
	 */
	private final int journeyPinOffsetX, journeyPinOffsetY;
	private final int journeyPinSmallOffsetX, journeyPinSmallOffsetY;
	
	public MapPinCache(Context context) {
		this.context = context;

		pinBg = setupDrawable(R.drawable.ic_pin_bg);
		pinOverlay = setupDrawable(R.drawable.ic_pin_overlay);
		
		pinSmallBg = setupDrawable(R.drawable.ic_pin_small_bg);
		pinSmallOverlay = setupDrawable(R.drawable.ic_pin_small_overlay);
		
		pinLargeBg = setupDrawable(R.drawable.ic_pin_large_bg);
		pinLargeOverlay = setupDrawable(R.drawable.ic_pin_large_overlay);

		pinStart = setupDrawable(R.drawable.ic_pin_start);
		pinEnd = setupDrawable(R.drawable.ic_pin_end);
		pinVia = setupDrawable(R.drawable.ic_pin_via);

		pinSmallStart = setupDrawable(R.drawable.ic_pin_small_start);
		pinSmallEnd = setupDrawable(R.drawable.ic_pin_small_end);
		pinSmallVia = setupDrawable(R.drawable.ic_pin_small_via);
		
		journeyPinOffsetX = ViewUtils.getPixelsFromDp(context, 3f);
		journeyPinOffsetY = ViewUtils.getPixelsFromDp(context, 3f);
		journeyPinSmallOffsetX = ViewUtils.getPixelsFromDp(context, 2f);
		journeyPinSmallOffsetY = ViewUtils.getPixelsFromDp(context, 2f);
	}
	
	public MarkerOptions createMarkerOptions(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
		MapPinKey markerKey = new MapPinKey(primaryColor, secondaryColor, smallPin, smallJourneyPin, markerType);
		// The layout type is worked out even on a cache hit, because setAnchor needs it below.
		BitmapDescriptor ret = cache.get(markerKey);
		NormalPinType n = getNormalPinType(primaryColor, secondaryColor, smallPin);
		if (ret == null) {
			final Drawable bgDrawable = getBgDrawable(n);
			// Example for a large start pin with a 40x40 background, a 30x30 start drawable and 6
			// px offsets: width 20+30-6=44, height 20+30-6=44.
			final Bitmap bmp = createBitmap(getBitmapWidth(bgDrawable, smallJourneyPin, markerType), getBitmapHeight(bgDrawable, smallJourneyPin, markerType));
			final Canvas canvas = new Canvas(bmp);
			
			//draw location circle
			if (markerType == MARKER_TYPE_NORMAL) {
				drawPlacePin(canvas, n, primaryColor, secondaryColor);

			} else {			
				Drawable journeyPin;
				switch (markerType) {
				case MARKER_TYPE_START:
					journeyPin = smallJourneyPin ? pinSmallStart : pinStart;
					break;
				case MARKER_TYPE_END:
					journeyPin = smallJourneyPin ? pinSmallEnd : pinEnd;
					break;
				case MARKER_TYPE_VIA:
					journeyPin = smallJourneyPin ? pinSmallVia : pinVia;
					break;
				default: throw new RuntimeException("Not implemented");
				}
				
				final int journeyPinOffsetX = smallJourneyPin ? this.journeyPinSmallOffsetX : this.journeyPinOffsetX;
				
				canvas.save();
				// Moves the place pin to the bottom of the bitmap; with the example it starts at
				// y=44-40=4, so its centre sits at y=24, which is the start drawable's height
				// minus the offset.
				canvas.translate(0, bmp.getHeight() - bgDrawable.getIntrinsicHeight());
				drawPlacePin(canvas, n, primaryColor, secondaryColor);
				canvas.restore();
				
				canvas.save();
				// Puts the journey drawable's left edge at half the background width minus the
				// offset, 20-6=14 in the example, so its right edge reaches the bitmap edge at 44.
				canvas.translate((int)(bgDrawable.getIntrinsicWidth() / 2) - journeyPinOffsetX, 0);
				journeyPin.draw(canvas);
				canvas.restore();
			}

			ret = BitmapDescriptorFactory.fromBitmap(bmp);
			// The descriptor is stored only after drawing has finished, so a marker type that
			// throws never leaves an entry.
			cache.put(markerKey, ret);
		}
		
		MarkerOptions m = new MarkerOptions();
		m.icon(ret);
		setAnchor(m, n, smallJourneyPin, markerType);
		return m;
	}
	
	/**
	 * Gives the pixel distance from the anchor up to the top of the icon: half the background
	 * height for a centred place pin (40 gives 20), else the full height of the journey drawable,
	 * where the start drawable's size stands for end and via too.
	 */
	public int getInfoWindowBottomOffsetPixels(int primaryColor, int secondaryColor, boolean smallPin, boolean smallJourneyPin, int markerType) {
		int ret = 0;
		if (markerType == MARKER_TYPE_NORMAL) {
			NormalPinType n = getNormalPinType(primaryColor, secondaryColor, smallPin);

			final Drawable bgDrawable = getBgDrawable(n);
			ret += (int)(bgDrawable.getIntrinsicHeight() / 2);
		} else {
			Drawable journeyPin = smallJourneyPin ? pinSmallStart : pinStart;
			ret += journeyPin.getIntrinsicHeight();
		}
		return ret;
	}
	
	private Drawable setupDrawable(int rid) {
		return BitmapUtils.getDrawableWithIntrisicBounds(context, rid);
	}
	
	private NormalPinType getNormalPinType(int primaryColor, int secondaryColor, boolean smallPin) {
		// smallPin takes precedence, so secondaryColor is read only for large pins, and an exact
		// Color.WHITE secondary picks the one-colour large layout.
		return smallPin ? NormalPinType.SMALL_PRIM : (secondaryColor == Color.WHITE ? NormalPinType.LARGE_PRIM : NormalPinType.LARGE_PRIM_SEC);
	}
	
	private Drawable getBgDrawable(NormalPinType n) {
		Drawable ret = null;

		switch (n) {
		case SMALL_PRIM: ret = pinSmallBg; break;
		case LARGE_PRIM: ret = pinBg; break;
		case LARGE_PRIM_SEC: ret = pinLargeBg; break;
		default: throw new RuntimeException("Not implemented");
		}
		
		return ret;
	}
	
	private int getBitmapWidth(Drawable bgDrawable, boolean smallJourneyPin, int markerType) {
		// Journey markers are sized from the start drawable whatever their type, so the end and
		// via drawables are laid out as if they had the same size.
		return markerType == MARKER_TYPE_NORMAL ? bgDrawable.getIntrinsicWidth() :
			(int)(smallJourneyPin ? (bgDrawable.getIntrinsicWidth() / 2 + pinSmallStart.getIntrinsicWidth() - journeyPinSmallOffsetX) :
				(bgDrawable.getIntrinsicWidth() / 2 + pinStart.getIntrinsicWidth() - journeyPinOffsetX));
	}
	
	private int getBitmapHeight(Drawable bgDrawable, boolean smallJourneyPin, int markerType) {
		return markerType == MARKER_TYPE_NORMAL ? bgDrawable.getIntrinsicHeight() :
			(int)(smallJourneyPin ? (bgDrawable.getIntrinsicHeight() / 2 + pinSmallStart.getIntrinsicHeight() - journeyPinSmallOffsetY) :
				(bgDrawable.getIntrinsicHeight() / 2 + pinStart.getIntrinsicHeight() - journeyPinOffsetY));
	}
	
	private Bitmap createBitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Draws background, then tinted inside, then overlay, so each later layer covers the earlier
	 * ones. For the two-colour layout the secondary-coloured bottom is drawn before the
	 * primary-coloured top.
	 */
	private void drawPlacePin(Canvas canvas, NormalPinType normalPinType, int primaryColor, int secondaryColor) {
		switch (normalPinType) {
		case SMALL_PRIM: {
			pinSmallBg.draw(canvas);
			BitmapDrawable pinInside = BitmapUtils.getColoredDrawable(context, R.drawable.ic_pin_small_inside, primaryColor);
			pinInside.draw(canvas);
			pinSmallOverlay.draw(canvas);
			
			break;
		}
		case LARGE_PRIM: {
			pinBg.draw(canvas);
			BitmapDrawable pinInside = BitmapUtils.getColoredDrawable(context, R.drawable.ic_pin_inside, primaryColor);
			pinInside.draw(canvas);
			pinOverlay.draw(canvas);
			
			break;
		}
		case LARGE_PRIM_SEC: {
			pinLargeBg.draw(canvas);
			BitmapDrawable pinInside = BitmapUtils.getColoredDrawable(context, R.drawable.ic_pin_large_inside_bottom, secondaryColor);
			pinInside.draw(canvas);
			pinInside = BitmapUtils.getColoredDrawable(context, R.drawable.ic_pin_large_inside_top, primaryColor);
			pinInside.draw(canvas);
			pinLargeOverlay.draw(canvas);
			
			break;
		}
		default: throw new RuntimeException("Not implemented");
		}
	}
	
	private void setAnchor(MarkerOptions m, NormalPinType normalPinType, boolean smallJourneyPin, int markerType) {
		if (markerType == MARKER_TYPE_NORMAL) {
			// A place pin is drawn centred on its position.
			m.anchor(0.5f, 0.5f);
			
		} else {
			Drawable bgDrawable = getBgDrawable(normalPinType);
			float x = bgDrawable.getIntrinsicWidth() / 2;
			// Anchors at the place pin's centre: x is half the background width and y is the
			// journey height minus the offset, 20/44 and 24/44 with the example numbers.
			float y = smallJourneyPin ? (pinSmallStart.getIntrinsicHeight() - journeyPinSmallOffsetY) : (pinStart.getIntrinsicHeight() - journeyPinOffsetY);
			final float width = getBitmapWidth(bgDrawable, smallJourneyPin, markerType);
			final float height = getBitmapHeight(bgDrawable, smallJourneyPin, markerType);
			
			m.anchor(x / width, y / height);
		}
	}
}
