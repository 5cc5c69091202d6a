/*
 * Groups small shared helpers: minute rounding for Joda DateTime values, epoch and minimum
 * constants, and an in-memory icon store keyed by a digest of each bitmap's PNG encoding.
 */
package com.bellenor.tt.cg.an.cmn;

import android.graphics.Bitmap;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnClasses.LargeHash;
import com.bellenor.tt.cg.an.lib.base.CustomCollections.CacheWeakRef;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class CmnUtils {
	
	public static class CmnDateTimeUtils {
		public static DateTime roundToMinute(DateTime dateTime) {
			// Clears seconds and millis but keeps the zone; for example 10:42:37.512 becomes
			// 10:42:00.000.
			return dateTime.withSecondOfMinute(0).withMillisOfSecond(0);
		}
	}
	
	public static class CmnConstants {
		public static final DateTime MIN_VALUE_DATE_TIME_UTC = new DateTime(0L, DateTimeZone.UTC);
		public static final DateMidnight MIN_VALUE_DATE_MIDNIGHT_UTC = new DateMidnight(0L, DateTimeZone.UTC); 
		/**
		 * The most negative duration a long can hold, usable as a floor below any real duration.
		 */
		public static final Duration MIN_VALUE_DURATION = new Duration(Long.MIN_VALUE);
	}
	
	public static class BitmapUtils extends com.bellenor.tt.cg.an.lib.utils.BitmapUtils {
		
		private static final CacheWeakRef<LargeHash, CmnIcon> cache = new CacheWeakRef<LargeHash, CmnIcon>(); // TODO persistence
		
		public static void addIcon(CmnIcon icon, boolean persist) {
			// Only non-persistent storage exists, so callers must pass false or get a
			// RuntimeException.
			if (persist) throw new RuntimeException("Not implemented");
			cache.put(icon.getIconId(), icon);
		}
		
		public static CmnIcon getIcon(LargeHash iconId) {
			return cache.get(iconId);
		}
		
		/**
		 * Hashes the PNG bytes rather than raw pixels, so the key depends on the PNG encoder's
		 * output for that bitmap.
		 */
		public static LargeHash createBitmapHash(Bitmap bitmap) {
			try {
				MessageDigest md5Digest = MessageDigest.getInstance("MD5");

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// A failed compress is turned into an exception so an empty stream is never
				// hashed; the catch below wraps it, and a missing MD5 provider, as
				// RuntimeException.
				if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) throw new RuntimeException();

				md5Digest.update(os.toByteArray());
				os.close();

				byte[] md5 = md5Digest.digest();

				return new LargeHash(md5);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
