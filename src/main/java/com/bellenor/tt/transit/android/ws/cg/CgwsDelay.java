/*
 * Fetches trip delay information from a web service in batches and carries it through the app as
 * value objects that can be written to and read from a stream. A CgwsDelaySpec identifies one
 * trip. retrieveInfosUncached packs the specs into a CgwsGetDelayInfoTtwsParam, whose
 * getPostContent sends them as parallel JSON arrays. The CgwsGetDelayInfoTtwsResult then reads
 * "DlInfos" back by position, pairing each entry with the spec at the same index. CgwsDelayInfo
 * keeps its state as a bit set of flags, with zero meaning error, and derives loading and old
 * copies of itself with adjusted maximum ages. Each type's stream constructor must read fields in
 * exactly the order its save method writes them.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.content.Context;
import android.os.SystemClock;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IContext;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelayInfo;
import com.bellenor.tt.cg.an.cmn.CmnOnlineInfo.IDelaySpec;
import com.bellenor.tt.cg.an.cmn.CmnUtils.CmnConstants;
import com.bellenor.tt.cg.an.cpp.CppUtils.CppDateTimeUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsDelay {
	/**
	 * Identifies one trip for a delay query. Equality and hashing use only the four final fields,
	 * so the cached loading placeholder never affects identity.
	 */
	public static class CgwsDelaySpec extends ApiParcelable implements IDelaySpec {
		public static final ApiCreator<CgwsDelaySpec> CREATOR = new ApiCreator<CgwsDelaySpec>() {
			public CgwsDelaySpec create(ApiDataInput astream) { return new CgwsDelaySpec(astream); }
			public CgwsDelaySpec[] newArray(int size) { return new CgwsDelaySpec[size]; }
		};

		private final String tripName;
		private final String ttIdent;
		private final DateTime tripDepDateTime;
		private final DateTime tripArrDateTime;

		/**
		 * Lazily built loading placeholder kept per instance. It is not written by save, so an
		 * instance read from a stream starts without it.
		 */
		private CgwsDelayInfo delayInfoLoading;

		public CgwsDelaySpec(String atripName, String attIdent,
				DateTime atripDepDateTime, DateTime atripArrDateTime) {
			tripName = atripName;
			ttIdent = attIdent;
			tripDepDateTime = atripDepDateTime;
			tripArrDateTime = atripArrDateTime;
		}

		/**
		 * Reads name, ident, departure, then arrival, the same order that save writes.
		 */
		public CgwsDelaySpec(ApiDataInput astream) {
			tripName = astream.readString();
			ttIdent = astream.readString();
			tripDepDateTime = astream.readDateTime();
			tripArrDateTime = astream.readDateTime();
		}

		@Override
		public void save(ApiDataOutput astream, int flags) {
			astream.write(tripName);
			astream.write(ttIdent);
			astream.write(tripDepDateTime);
			astream.write(tripArrDateTime);
		}

		public String getTripName() {
			return tripName;
		}

		public String getTtIdent() {
			return ttIdent;
		}

		public DateTime getTripDepDateTime() {
			return tripDepDateTime;
		}

		public DateTime getTripArrDateTime() {
			return tripArrDateTime;
		}

		@Override
		public boolean canGetDelayNow(IContext c) {
			// With departure 10:00 and arrival 11:00, delays can be fetched from 09:55 until
			// 12:00. When the context disables delay info, the result is false and the dates are
			// never touched.
			return c.isGetDelayInfoEnabled() ? tripDepDateTime.minusMinutes(5).isBeforeNow() && tripArrDateTime.plusHours(1).isAfterNow() : false;
		}

		@Override
		public int hashCode() {
			// Combines the same four fields as equals with multiplier 29 and seed 17; EqualsUtils
			// handles null fields.
			int ret = 29 * 17 + EqualsUtils.hashCodeCheckNull(tripName);
			ret = 29 * ret + EqualsUtils.hashCodeCheckNull(ttIdent);
			ret = 29 * ret + EqualsUtils.hashCodeCheckNull(tripDepDateTime);
			ret = 29 * ret + EqualsUtils.hashCodeCheckNull(tripArrDateTime);
			return ret;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsDelaySpec)) return false;
			CgwsDelaySpec lhs = (CgwsDelaySpec) o;
			if (lhs == null
					|| !EqualsUtils.equalsCheckNull(tripName, lhs.tripName)
					|| !EqualsUtils.equalsCheckNull(ttIdent, lhs.ttIdent)
					|| !EqualsUtils.equalsCheckNull(tripDepDateTime, lhs.tripDepDateTime)
					|| !EqualsUtils.equalsCheckNull(tripArrDateTime, lhs.tripArrDateTime)) return false;
			return true;
		}

		@Override
		public String getClassId() {
			return CgwsDelaySpec.class.getSimpleName();
		}

		@Override
		public CgwsDelayInfo getDelayInfoLoading() {
			if (delayInfoLoading == null) {
				delayInfoLoading = CgwsDelayInfo.createStatusLoading(this);
			}
			return delayInfoLoading;
		}

		@Override
		public ImmutableList<IDelayInfo> retrieveInfosUncached(IContext c, ITask task, List<? extends IDelaySpec> items) {
			ImmutableList.Builder<CgwsDelaySpec> specsTtws = ImmutableList.builder();
			// Every item is cast to CgwsDelaySpec, so any other IDelaySpec implementation throws
			// ClassCastException here.
			for (IDelaySpec s : items) specsTtws.add(((CgwsDelaySpec) s));

			CgwsGetDelayInfoTtwsParam param = new CgwsGetDelayInfoTtwsParam(specsTtws.build());
			// The generic result is cast to the delay result type that createResult in the param
			// class builds.
			CgwsGetDelayInfoTtwsResult result = (CgwsGetDelayInfoTtwsResult) param.createResult(c, task);

			// On success the parsed infos are returned, one per "DlInfos" entry. Otherwise one
			// error info is built per requested spec, in request order, each carrying the result's
			// error code.
			if (result.isValidResult()) {
				return ImmutableList.<IDelayInfo>copyOf(result.getDelayInfos());
			} else {
				ImmutableList.Builder<IDelayInfo> ret = ImmutableList.builder();
				for (CgwsDelaySpec spec : param.getDelaySpecs()) {
					ret.add(CgwsDelayInfo.createStatusError(spec, result.getErrCode()));
				}
				return ret.build();
			}
		}
	}

	/**
	 * Immutable snapshot of one delay answer. The flags select which state it represents and
	 * whether the value fields are present.
	 */
	public static class CgwsDelayInfo extends ApiParcelable implements IDelayInfo {
		public static final ApiCreator<CgwsDelayInfo> CREATOR = new ApiCreator<CgwsDelayInfo>() {
			public CgwsDelayInfo create(ApiDataInput astream) { return new CgwsDelayInfo(astream); }
			public CgwsDelayInfo[] newArray(int size) { return new CgwsDelayInfo[size]; }
		};

		/**
		 * Both ages are milliseconds, like the server MaxAge after the constructor multiplies it
		 * by 1000. Errors expire after 15 s and loading states after 30 s.
		 */
		private static final long MAX_AGE_ERROR = 15000;
		private static final long MAX_AGE_LOADING = 30000;
		/**
		 * A delay of 5 or more sets FLAG_DELAYED; a delay of 4 has a value but does not count as
		 * delayed.
		 */
		private static final int MIN_LONG_DELAY = 5;

		private static int FLAG_HAS_VALUE = 1;
		private static int FLAG_LOADING = 2;
		private static int FLAG_DELAYED = 4;
		private static int FLAG_OLD = 8;
		/**
		 * Error is the absence of every flag, so isError tests for flags equal to zero, not for a
		 * bit.
		 */
		private static int FLAGS_ERROR = 0;

		private final CgwsDelaySpec delaySpec;
		/**
		 * timeStamp uses the elapsedRealtime clock, which is what cloneInfoOld compares against.
		 * dateTime is wall-clock time, used only for the HH:mm shown in the old suffix.
		 */
		private final long timeStamp;
		private final DateTime dateTime;
		private final long maxAge;
		private final ErrCode errCode;
		private final int flags;

		private final String station;
		private final int delay;
		private final DateTime regularArr;
		private final DateTime regularDep;
		private final DateTime realArr;
		private final DateTime realDep;

		private CgwsDelayInfo delayInfoLoading;

		/**
		 * An error snapshot holds no values and expires after MAX_AGE_ERROR.
		 */
		public static CgwsDelayInfo createStatusError(CgwsDelaySpec aDelaySpec, ErrCode aErrCode) {
			return new CgwsDelayInfo(aDelaySpec, SystemClock.elapsedRealtime(), new DateTime(), MAX_AGE_ERROR, aErrCode, FLAGS_ERROR,
					null, 0, null, null, null, null);
		}
		/**
		 * A loading snapshot holds no values and has no error; it expires after MAX_AGE_LOADING.
		 */
		public static CgwsDelayInfo createStatusLoading(CgwsDelaySpec aDelaySpec) {
			return new CgwsDelayInfo(aDelaySpec, SystemClock.elapsedRealtime(), new DateTime(), MAX_AGE_LOADING, ErrCode.NO_ERROR, FLAG_LOADING,
					null, 0, null, null, null, null);
		}

		private CgwsDelayInfo(CgwsDelaySpec aDelaySpec, long atimeStamp, DateTime aDateTime, long amaxAge, ErrCode aerrCode, int aflags,
				String astation, int adelay, DateTime aregularArr, DateTime aregularDep, DateTime arealArr, DateTime arealDep) {
			delaySpec = aDelaySpec;
			timeStamp = atimeStamp;
			dateTime = aDateTime;
			maxAge = amaxAge;
			errCode = aerrCode;
			flags = aflags;
			station = astation;
			delay = adelay;
			regularArr = aregularArr;
			regularDep = aregularDep;
			realArr = arealArr;
			realDep = arealDep;
		}

		public CgwsDelayInfo(CgwsDelaySpec aDelaySpec, JSONObject jItem) throws JSONException {
			delaySpec = aDelaySpec;
			// Age is in seconds, so Age 12 becomes 12000 ms. Both clocks are backdated by that
			// amount so the snapshot reflects when the server measured it.
			long age = jItem.getInt("Age") * 1000L;
			timeStamp = SystemClock.elapsedRealtime() - age;
			dateTime = new DateTime().minus(age);
			maxAge = jItem.getInt("MaxAge") * 1000L;

			delay = jItem.getInt("Delay");
			// Integer.MIN_VALUE means no delay info was found
			if (delay == Integer.MIN_VALUE) {
				errCode = ErrCode.DELAY_NOT_FOUND;
				station = null;
				regularArr = null;
				regularDep = null;
				realArr = null;
				realDep = null;

				// No delay found leaves flags at zero, so isError holds and isCacheable defers to
				// DELAY_NOT_FOUND.
				flags = FLAGS_ERROR;
			} else {
				errCode = ErrCode.NO_ERROR;
				station = jItem.getString("Station");
				// The server sends times as integers, which CppDateTimeUtils converts to DateTime.
				regularArr = CppDateTimeUtils.getDateTimeFromCpp(jItem.getInt("RegularArr"));
				regularDep = CppDateTimeUtils.getDateTimeFromCpp(jItem.getInt("RegularDep"));
				realArr = CppDateTimeUtils.getDateTimeFromCpp(jItem.getInt("RealArr"));
				realDep = CppDateTimeUtils.getDateTimeFromCpp(jItem.getInt("RealDep"));

				// Delay 7 gives flags 1|4 = 5. Delay 3 gives 1. A negative delay also gives 1 and
				// is later shown as on time.
				flags = FLAG_HAS_VALUE | (delay >= MIN_LONG_DELAY ? FLAG_DELAYED : 0);
			}
		}

		public CgwsDelayInfo(ApiDataInput astream) {
			delaySpec = astream.readObject(CgwsDelaySpec.CREATOR);
			timeStamp = astream.readLong();
			dateTime = astream.readDateTime();
			maxAge = astream.readLong();
			errCode = astream.readObject(ErrCode.CREATOR);
			flags = astream.readInt();
			// The value fields are in the stream only when FLAG_HAS_VALUE is set, mirroring save;
			// otherwise they default to null and 0.
			if ((flags & FLAG_HAS_VALUE) == FLAG_HAS_VALUE) {
				station = astream.readString();
				delay = astream.readInt();
				regularArr = astream.readDateTime();
				regularDep = astream.readDateTime();
				realArr = astream.readDateTime();
				realDep = astream.readDateTime();
			} else {
				station = null;
				delay = 0;
				regularArr = null;
				regularDep = null;
				realArr = null;
				realDep = null;
			}
		}
		@Override
		public void save(ApiDataOutput astream, int flags) {
			// Same order as the stream constructor. The value block is written only for infos that
			// have a value.
			astream.write(delaySpec, flags);
			astream.write(timeStamp);
			astream.write(dateTime);
			astream.write(maxAge);
			astream.write(errCode, flags);
			astream.write(this.flags);
			if ((this.flags & FLAG_HAS_VALUE) == FLAG_HAS_VALUE) {
				astream.write(station);
				astream.write(delay);
				astream.write(regularArr);
				astream.write(regularDep);
				astream.write(realArr);
				astream.write(realDep);
			}
		}

		@Override
		public CgwsDelaySpec getDelaySpec() {
			return delaySpec;
		}

		@Override
		public long getTimeStamp() {
			return timeStamp;
		}

		public DateTime getDateTime() {
			return dateTime;
		}

		@Override
		public long getMaxAge() {
			return maxAge;
		}

		public ErrCode getErrCode() {
			return errCode;
		}

		public int getFlags() {
			return flags;
		}

		public String getStation() {
			return station;
		}

		public int getDelay() {
			return delay;
		}

		public DateTime getRegularArr() {
			return regularArr;
		}

		public DateTime getRegularDep() {
			return regularDep;
		}

		public DateTime getRealArr() {
			return realArr;
		}

		public DateTime getRealDep() {
			return realDep;
		}

		@Override
		public boolean hasValue() {
			return (flags & FLAG_HAS_VALUE) == FLAG_HAS_VALUE;
		}
		@Override
		public boolean isDelayed() {
			return (flags & FLAG_DELAYED) == FLAG_DELAYED;
		}
		@Override
		public boolean isError() {
			// Only flags exactly zero count as an error. A loading copy of an error info (flags 2)
			// reports loading, not error.
			return flags == FLAGS_ERROR;
		}
		@Override
		public boolean isLoading() {
			return (flags & FLAG_LOADING) == FLAG_LOADING;
		}
		@Override
		public boolean isOld() {
			return (flags & FLAG_OLD) == FLAG_OLD;
		}
		@Override
		public boolean isCacheable() {
			// A value is always cacheable, an error only if its code allows it, and a loading
			// state never.
			return hasValue() ? true : isError() ? errCode.isCacheable() : false;
		}

		@Override
		public String getShortText(IContext c) {
			// Value shows the delay number, loading shows an ellipsis, error shows nothing. Any
			// other flag combination falls through to the exception.
			if (hasValue()) {
				return Integer.toString(delay);
			} else if (isLoading()) {
				return "\u2026";
			} else if (isError()) {
				return "";
			}
			throw new RuntimeException("Not implemented");
		}

		@Override
		public String getLongText(IContext c) {
			Context context = c.getAndroidContext();
			String ret;
			if (hasValue()) {
				// Zero or negative delays read as on time. Otherwise the ^d^ placeholder is
				// replaced with the delay formatted as minutes. A loading copy of a value keeps
				// the text and adds an ellipsis.
				ret = delay <= 0 ? context.getString(R.string.delay_on_time) : context.getString(R.string.delayed_by).replace("^d^", TimeAndDistanceUtils.getDurationMinutesToString( ((GlobalContext) c).getAndroidContext(), delay, 0));
				if (isLoading()) ret += "\u2026";
			} else if (isLoading()) {
				ret = context.getString(R.string.delay_loading);
			} else if (isError()) {
				// Three error codes have their own messages; every other code shares the
				// unknown-error text.
				switch (errCode) {
					case CONNECTION_ERROR: ret = context.getString(R.string.delay_err_connection_error); break;
					case DELAY_NOT_FOUND: ret = context.getString(R.string.err_delay_not_found); break;
					case LICENSE_NOT_VALID: ret = context.getString(R.string.delay_err_licese_not_valid); break;
					default: ret = context.getString(R.string.delay_err_unknown_eror); break;
				}
			} else {
				throw new RuntimeException("Not implemented");
			}
			return ret;
		}

		@Override
		public String getSuffixText(IContext c) {
			// Adds the suffix only for old infos, filling ^d^ with the wall-clock HH:mm of the
			// snapshot.
			return isOld() ? " " + c.getAndroidContext().getString(R.string.delay_old_suffix).replace("^d^", dateTime.toString("HH:mm")) : "";
		}

		@Override
		public String getDetailText(IContext c) {
			if (hasValue()) {
				Context context = c.getAndroidContext();
				StringBuilder ret = new StringBuilder();
				ret.append(context.getString(R.string.delay_info_from_station).replace("^d^", station));
				// MIN_VALUE_DATE_TIME_UTC marks a time the server did not supply. Real departure
				// wins over real arrival, so at most one time line is added.
				if (!CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(realDep)) {
					ret.append("\n" + context.getString(R.string.delay_real_dep).replace("^d^", realDep.toString("HH:mm")));
				} else if (!CmnConstants.MIN_VALUE_DATE_TIME_UTC.equals(realArr)) {
					ret.append("\n" + context.getString(R.string.delay_real_arr).replace("^d^", realArr.toString("HH:mm")));
				}
				return ret.toString();
			}
			return "";
		}

		@Override
		public IDelayInfo getDelayInfoLoading() {
			// Caches the loading variant. An info already loading is its own variant; any other
			// keeps its maxAge and gains FLAG_LOADING.
			if (delayInfoLoading == null) {
				if (isLoading()) {
					delayInfoLoading = this;
				} else {
					delayInfoLoading = clone(maxAge, flags | FLAG_LOADING);
				}
			}
			return delayInfoLoading;
		}

		@Override
		public IDelayInfo cloneInfoOld() {
			// Example: maxAge 60000, timeStamp 100000, now 200000 gives max(60000,
			// 200000+15000-100000) = 115000. The old copy therefore stays valid at least 15 s past
			// now.
			long millis = Math.max(maxAge, SystemClock.elapsedRealtime() + MAX_AGE_ERROR - timeStamp);
			// Marks the copy old and drops any loading bit, so it shows the stale value with the
			// old suffix.
			int flags = (this.flags | FLAG_OLD) & ~FLAG_LOADING;

			return clone(millis, flags);
		}

		/**
		 * Keeps the timestamps, error code and value fields; only maxAge and flags change.
		 */
		private CgwsDelayInfo clone(long amillis, int aflags) {
			return new CgwsDelayInfo(delaySpec, timeStamp, dateTime, amillis, errCode, aflags, station, delay, regularArr, regularDep, realArr, realDep);
		}

	}

	/**
	 * Request for one batch of specs; their order defines how response entries are matched back.
	 */
	public static class CgwsGetDelayInfoTtwsParam extends CgwsBase.CgwsParam {
		public static final ApiCreator<CgwsGetDelayInfoTtwsParam> CREATOR = new ApiCreator<CgwsGetDelayInfoTtwsParam>() {
			public CgwsGetDelayInfoTtwsParam create(ApiDataInput astream) { return new CgwsGetDelayInfoTtwsParam(astream); }
			public CgwsGetDelayInfoTtwsParam[] newArray(int size) { return new CgwsGetDelayInfoTtwsParam[size]; }
		};

		private final ImmutableList<CgwsDelaySpec> delaySpecs;
		/**
		 * Lazily computed hash. HASHCODE_INVALID means not computed yet, so a real hash equal to
		 * it is swapped for the replacement value; otherwise it would be recomputed on every call.
		 */
		private int _hash = EqualsUtils.HASHCODE_INVALID;

		public CgwsGetDelayInfoTtwsParam(ImmutableList<CgwsDelaySpec> adelaySpecs) { delaySpecs = adelaySpecs; }

		public CgwsGetDelayInfoTtwsParam(ApiDataInput astream) {
			delaySpecs = astream.readImmutableList(CgwsDelaySpec.CREATOR);
		}

		@Override
		public void save(ApiDataOutput astream, int flags) {
			astream.write(delaySpecs, flags);
		}

		public ImmutableList<CgwsDelaySpec> getDelaySpecs() { return delaySpecs; }

		@Override
		public int hashCode() {
			if (_hash == EqualsUtils.HASHCODE_INVALID) {
				_hash = 29 * 17 + EqualsUtils.itemsHashCode(delaySpecs);
				if (_hash == EqualsUtils.HASHCODE_INVALID) _hash = EqualsUtils.HASHCODE_INVALID_REPLACEMENT;
			}
			return _hash;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsGetDelayInfoTtwsParam)) return false;
			CgwsGetDelayInfoTtwsParam rhs = (CgwsGetDelayInfoTtwsParam) o;
			if (rhs == null
					|| !EqualsUtils.itemsEqual(delaySpecs, rhs.delaySpecs)) return false;
			return true;
		}


		@Override
		public String getSubPath() { return "delay"; }

		@Override
		public JSONObject getPostContent(GlobalContext c) throws JSONException {
			// Both arrays follow delaySpecs order, index for index. The result constructor depends
			// on that order to pair each response entry with its spec.
			JSONObject ret = new JSONObject();
			JSONArray ttIdents = new JSONArray(), connNames = new JSONArray();
			for (int i = 0; i < delaySpecs.size(); i++) {
				CgwsDelaySpec spec = delaySpecs.get(i);
				ttIdents.put(spec.getTtIdent());
				connNames.put(spec.getTripName());
			}
			ret.put("TtIdents", ttIdents);
			ret.put("ConnNames", connNames);
			return ret;
		}

		@Override
		public CgwsGetDelayInfoTtwsResult createResult(GlobalContext c, ITask task, JSONObject jO)
				throws JSONException {
			return new CgwsGetDelayInfoTtwsResult(this, jO);
		}
		@Override
		public CgwsGetDelayInfoTtwsResult createErrResult(ErrCode errCode, String errMsg) {
			// Error results carry no infos; retrieveInfosUncached builds per-spec error infos from
			// them instead.
			return new CgwsGetDelayInfoTtwsResult(errCode, errMsg, this, null);
		}
	}

	/**
	 * Parsed answer for one param. It keeps the param so the response entries can be paired with
	 * their specs.
	 */
	public static class CgwsGetDelayInfoTtwsResult extends CgwsBase.CgwsResult {
		public static final ApiCreator<CgwsGetDelayInfoTtwsResult> CREATOR = new ApiCreator<CgwsGetDelayInfoTtwsResult>() {
			public CgwsGetDelayInfoTtwsResult create(ApiDataInput astream) { return new CgwsGetDelayInfoTtwsResult(astream); }
			public CgwsGetDelayInfoTtwsResult[] newArray(int size) { return new CgwsGetDelayInfoTtwsResult[size]; }
		};

		private final CgwsGetDelayInfoTtwsParam param;
		private final ImmutableList<CgwsDelayInfo> delayInfos;

		public CgwsGetDelayInfoTtwsResult(ErrCode errCode, String errMessage, CgwsGetDelayInfoTtwsParam aparam, ImmutableList<CgwsDelayInfo> adelayInfos) {
			super(errCode, errMessage);
			param = aparam;
			delayInfos = adelayInfos;
		}

		public CgwsGetDelayInfoTtwsResult(CgwsGetDelayInfoTtwsParam aparam, JSONObject jObj) throws JSONException {
			super(jObj);
			param = aparam;
			if (isValidResult()) {
				ImmutableList.Builder<CgwsDelayInfo> delayInfos = new ImmutableList.Builder<CgwsDelayInfo>();
				JSONArray jDelayInfos = jObj.getJSONArray("DlInfos");
				for (int i = 0; i < jDelayInfos.length(); i++) {
					// Entry i is paired with spec i. An array longer than the spec list makes
					// get(i) throw IndexOutOfBoundsException.
					delayInfos.add(new CgwsDelayInfo(param.getDelaySpecs().get(i), jDelayInfos.getJSONObject(i)));
				}
				this.delayInfos = delayInfos.build();
			} else {
				delayInfos = null;
			}
		}

		public CgwsGetDelayInfoTtwsResult(ApiDataInput astream) {
			super(astream);
			param = astream.readObject(CgwsGetDelayInfoTtwsParam.CREATOR);
			// The infos are in the stream only for valid results, matching save; otherwise they
			// are null.
			if (isValidResult()) {
				delayInfos = astream.readImmutableList(CgwsDelayInfo.CREATOR);
			} else {
				delayInfos = null;
			}
		}

		@Override
		public void save(ApiDataOutput astream, int flags) {
			super.save(astream, flags);
			astream.write(param, flags);
			if (isValidResult()) {
				astream.write(delayInfos, flags);
			}
		}

		@Override
		public CgwsGetDelayInfoTtwsParam getParam() { return param; }

		public ImmutableList<CgwsDelayInfo> getDelayInfos() { return delayInfos; }
	}
}
