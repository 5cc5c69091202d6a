/*
 * Holds a point as two integers in millionths of a degree, converting from Location and LatLng by
 * rounding. save writes latitude and then longitude, and the ApiDataInput constructor reads them
 * back in that order. Distances use the haversine formula, and the destination method solves the
 * forward problem on a sphere of EARTH_RADIUS. equals, hashCode and compareTo depend only on the
 * two integers.
 */
package com.bellenor.tt.cg.an.lib.location;

import android.location.Location;

import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.google.android.gms.maps.model.LatLng;

/**
 * A point as latitude and longitude in millionths of a degree (E6).
 */
public class LocPoint extends ApiParcelable implements Comparable<LocPoint> {
	/**
	 * Integer.MIN_VALUE lies outside the ranges checked by isValid, so INVALID.isValid() is false.
	 */
	public static final LocPoint INVALID = new LocPoint(Integer.MIN_VALUE, Integer.MIN_VALUE);

	public static final ApiCreator<LocPoint> CREATOR = new ApiCreator<LocPoint>() {
		@Override public LocPoint create(ApiDataInput d) { return new LocPoint(d); }
		@Override public LocPoint[] newArray(int size) { return new LocPoint[size]; }
	};

	/**
	 * Sphere radius in metres; both distance methods depend on it.
	 */
	private static final double EARTH_RADIUS = 6371009;

	private final int latitudeE6;
	private final int longitudeE6;

	public LocPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public LocPoint(Location location) {
		// Rounds to the nearest millionth: 52.1234567 times 1e6 is 52123456.7, which becomes
		// 52123457.
		this((int)Math.round(location.getLatitude() * 1e6), (int)Math.round(location.getLongitude() * 1e6));
	}

	public LocPoint(LatLng latLng) {
		this((int)Math.round(latLng.latitude * 1e6), (int)Math.round(latLng.longitude * 1e6));
	}

	public LocPoint(ApiDataInput d) {
		this.latitudeE6 = d.readInt();
		this.longitudeE6 = d.readInt();
	}

	@Override
	public void save(ApiDataOutput d, int flags) {
		d.write(latitudeE6);
		d.write(longitudeE6);
	}

	public int getLatitudeE6() { return latitudeE6; }
	public int getLongitudeE6() { return longitudeE6; }
	public double getLatitude() { return latitudeE6 / 1e6; }
	public double getLongitude() { return longitudeE6 / 1e6; }
	public LatLng getLatLng() { return new LatLng(getLatitude(), getLongitude()); }

	public boolean isValid() {
		// The long cast matters: Math.abs(Integer.MIN_VALUE) as an int stays negative and would
		// pass the check, making INVALID valid.
		return Math.abs((long)latitudeE6) <= 90000000 && Math.abs((long)longitudeE6) <= 180000000;
	}

	/**
	 * Great-circle distance in metres.
	 */
	public double getDistanceFrom(LocPoint other) {
		return getDistance(getLatitude(), getLongitude(), other.getLatitude(), other.getLongitude());
	}

	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Haversine term; for 1 degree of latitude, dLat is 0.017453, so a is sin²(0.0087266),
		// about 7.6e-5.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// min(1, ...) keeps rounding from pushing the asin argument above 1, which would give NaN;
		// for the 1-degree example the result is about 111195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/**
	 * The point at the given distance (metres) from the base point (degrees) in the direction of
	 * the azimuth (degrees clockwise from north).
	 */
	public static LocPoint getGpsByBaseGpsAndDistanceAndAzimuth(double lat, double lng, double distance, double azimuth) {
		// Angular distance in radians on the sphere.
		double d = distance / EARTH_RADIUS;
		double az = Math.toRadians(azimuth);
		double lat1 = Math.toRadians(lat);
		double lng1 = Math.toRadians(lng);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(az));
		// asin keeps the latitude within ±90 degrees, but the sum for longitude can pass ±180, so
		// only longitude is normalized.
		double lng2 = lng1 + Math.atan2(Math.sin(az) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new LocPoint((int)Math.round(Math.toDegrees(lat2) * 1e6), normalizeLng((int)Math.round(Math.toDegrees(lng2) * 1e6)));
	}

	public static int normalizeLat(int latE6) {
		// Clamps rather than wraps: 95 degrees becomes 90.
		return Math.max(-90000000, Math.min(90000000, latE6));
	}

	public static int normalizeLng(int lngE6) {
		// Wraps into [-180, 180) degrees using long arithmetic so the sum cannot overflow int; 190
		// degrees gives (370000000 % 360000000) - 180000000 = -170 degrees, and 180 maps to -180.
		// A negative remainder, as for -190 degrees, is shifted up by 360000000, giving 170
		// degrees.
		long l = ((long)lngE6 + 180000000) % 360000000;
		return (int)(l < 0 ? l + 360000000 : l) - 180000000;
	}

	@Override
	public int hashCode() {
		// Equal points get equal hashes, matching equals; int overflow simply wraps.
		return (latitudeE6 + 493) * 29 + longitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LocPoint)) return false;
		LocPoint lhs = (LocPoint)o;
		return latitudeE6 == lhs.latitudeE6 && longitudeE6 == lhs.longitudeE6;
	}

	/**
	 * By latitude, then by longitude.
	 */
	@Override
	public int compareTo(LocPoint other) {
		// Integer.compare avoids the overflow that subtracting values near the int limits would
		// cause.
		int c = Integer.compare(latitudeE6, other.latitudeE6);
		return c != 0 ? c : Integer.compare(longitudeE6, other.longitudeE6);
	}

	@Override
	public String toString() {
		return getLatitude() + "," + getLongitude();
	}
}
