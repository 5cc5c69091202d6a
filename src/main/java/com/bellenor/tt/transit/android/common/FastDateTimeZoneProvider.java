package com.bellenor.tt.transit.android.common;

import org.joda.time.DateTimeZone;
import org.joda.time.tz.Provider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

/**
 * Joda's zone provider built on the platform's time zones, so Joda's own zone data need not be
 * loaded.
 */
public class FastDateTimeZoneProvider implements Provider {
	private final Set<String> ids;
	private final HashMap<String, DateTimeZone> zones = new HashMap<String, DateTimeZone>();

	public FastDateTimeZoneProvider() {
		HashSet<String> ids = new HashSet<String>(Arrays.asList(TimeZone.getAvailableIDs()));
		ids.add("UTC");
		this.ids = Collections.unmodifiableSet(ids);
	}

	@Override
	public Set<String> getAvailableIDs() {
		return ids;
	}

	@Override
	public synchronized DateTimeZone getZone(String id) {
		if (id == null || !ids.contains(id)) return null;
		if (id.equals("UTC")) return DateTimeZone.UTC;
		DateTimeZone ret = zones.get(id);
		if (ret == null) {
			ret = new PlatformZone(TimeZone.getTimeZone(id));
			zones.put(id, ret);
		}
		return ret;
	}

	/**
	 * Transitions are found by stepping a week at a time, up to a year, and then halving the
	 * step down to a millisecond; as in Joda, the previous one is the last instant before it.
	 */
	private static class PlatformZone extends DateTimeZone {
		private static final long serialVersionUID = 1L;
		private static final long WEEK = 7 * 24 * 3600000L, YEAR = 53 * WEEK;

		private final TimeZone tz;

		PlatformZone(TimeZone tz) {
			super(tz.getID());
			this.tz = tz;
		}

		@Override public String getNameKey(long instant) { return null; }
		@Override public int getOffset(long instant) { return tz.getOffset(instant); }
		@Override public int getStandardOffset(long instant) { return tz.getOffset(instant) - (tz.inDaylightTime(new Date(instant)) ? tz.getDSTSavings() : 0); }
		@Override public boolean isFixed() { return false; }
		@Override public long nextTransition(long instant) { return findTransition(instant, WEEK); }
		@Override public long previousTransition(long instant) { return findTransition(instant, -WEEK); }

		private long findTransition(long instant, long step) {
			int offset = tz.getOffset(instant);
			for (long t = instant; Math.abs(t - instant) < YEAR; t += step) {
				if (tz.getOffset(t + step) != offset) {
					long from = t, to = t + step;
					while (Math.abs(to - from) > 1) {
						long mid = from + (to - from) / 2;
						if (tz.getOffset(mid) == offset) from = mid; else to = mid;
					}
					return to;
				}
			}
			return instant;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PlatformZone && getID().equals(((PlatformZone)o).getID());
		}
	}
}
