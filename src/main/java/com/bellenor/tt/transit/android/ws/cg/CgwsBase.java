/*
 * Builds the JSON requests and reads the JSON replies of one web service for the task framework.
 * CgwsParam supplies fixed task settings, an endpoint URI built from getSubPath, and a request
 * body where the subclass's fields are merged with app, language, country and density fields and
 * wrapped under "param". CgwsAuthParam extends that body with the identifier list from createUids,
 * the stored licenses, signatures and promo codes, and four usage counts. CgwsResult turns the
 * reply's ErrorCode and ErrorMsg fields into an error code and message, and CgwsUid is a
 * parcelable Kind/Value pair.
 */
package com.bellenor.tt.transit.android.ws.cg;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IParam;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.IResult;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.Result;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.IWsJsonJsonParam;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.IWsJsonJsonResult;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.IWsResult;
import com.bellenor.tt.cg.an.lib.task.ws.WsBase.WsJsonJsonParam;
import com.bellenor.tt.cg.an.lib.utils.AppUtils;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.utils.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsBase {
	/**
	 * Collects identifiers as Kind/Value objects for the authenticated request body. Each source
	 * after id1 sits in its own try block, so a missing permission, absent service or thrown
	 * exception only drops that source's entries and the later ones are still added.
	 */
	private static JSONArray createUids(GlobalContext context) throws JSONException {
		Context c = context.getAndroidContext();
		
		JSONArray jUids = new JSONArray();
		// The SDK level is shifted left and incremented, so SDK 30 becomes (30 << 1) + 1 = 61 and
		// is sent as "61".
		addUid(jUids, "id0", String.valueOf((Build.VERSION.SDK_INT << 1) + 1));
		addUid(jUids, "id1", context.getLicenseDb().getInstallId());
		try {
			addUid(jUids, "id2", Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID));
		}
		catch (Exception e) {
			// ignore
		}
		try {
			TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// Device id, SIM serial and MAC address are sent only as hashCode64 decimal
				// strings, never raw. The null checks are needed because hashCode64 would throw on
				// a null string.
				String deviceId = tm.getDeviceId();
				if (deviceId != null) {
					addUid(jUids, "id3", String.valueOf(hashCode64(deviceId)));
				}
				String simSerial = tm.getSimSerialNumber();
				if (simSerial != null) {
					addUid(jUids, "id4", String.valueOf(hashCode64(simSerial)));
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
		try {
			WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				WifiInfo wifiInf = wm.getConnectionInfo();
				if (wifiInf != null) {
					String macAddr = wifiInf.getMacAddress();
					if (macAddr != null) {
						addUid(jUids, "id5", String.valueOf(hashCode64(macAddr)));
					}
				}
			}
		}
		catch (Exception e) {
			// ignore
		}
		try {
			AccountManager am = AccountManager.get(c);
			// Falls back to every account when none of type "com.google" exists. Each account
			// becomes "ac0", "ac1" and so on in array order, with the value formed as name, then
			// "^|^", then type.
			Account[] accounts = am.getAccountsByType("com.google");
			if (accounts.length == 0) {
				accounts = am.getAccounts();
			}
			int index = 0;
			for (Account a : accounts) {
				addUid(jUids, "ac" + (index++), a.name + "^|^" + a.type);
			}
		}
		catch (Exception e) {
			// ignore
		}
		return jUids;
	}

	/**
	 * TextUtils.isEmpty treats null as empty, so an entry is added only when its value has text; a
	 * failed lookup never leaves a Kind without a Value.
	 */
	private static void addUid(JSONArray jUid, String kind, String value) throws JSONException {
		if (!TextUtils.isEmpty(value)) {
			JSONObject uid = new JSONObject();
			uid.put("Kind", kind);
			uid.put("Value", value);
			jUid.put(uid);
		}
	}

	/**
	 * Works like String.hashCode widened to 64 bits: it starts from the fixed seed and folds in
	 * each char as h = 31*h + c, wrapping silently on overflow. For "ab" the result is seed*961 +
	 * 97*31 + 98, so the same text always gives the same number.
	 */
	private static long hashCode64(String string) {
		long h = 1125899906842597L; // prime
		int len = string.length();

		for (int i = 0; i < len; i++) {
			h = 31*h + string.charAt(i);
		}
		return h;
	}

	/**
	 * CgwsUid is a Kind/Value pair that can be built directly, from a JSON object, or from
	 * ApiDataInput. The JSON constructor uses getString, so a missing "Kind" or "Value" key throws
	 * JSONException.
	 */
	public static class CgwsUid extends ApiParcelable {
		public final static ApiCreator<CgwsUid> CREATOR = new ApiCreator<CgwsUid>() {
			@Override
			public CgwsUid create(ApiDataInput d)  { return new CgwsUid(d); }
			@Override
			public CgwsUid[] newArray(int size) { return new CgwsUid[size]; }
		};

		private final String kind;
		private final String value;

		public CgwsUid(String kind, String value) {
			super();
			this.kind = kind;
			this.value = value;
		}
		public CgwsUid(JSONObject json) throws JSONException {
			super();
			this.kind = json.getString("Kind");
			this.value = json.getString("Value");
		}
		/**
		 * Reads kind, then value, which is the same order save writes them; changing either method
		 * alone breaks reading stored data.
		 */
		public CgwsUid(ApiDataInput d) {
			super();
			this.kind = d.readString();
			this.value = d.readString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(kind);
			d.write(value);
		}

		public String getKind() {
			return kind;
		}
		public String getValue() {
			return value;
		}

		/**
		 * Both hashCode and equals use only kind and value and treat null fields null-safely, so
		 * equal pairs hash alike.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(kind);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(value);
			return result;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsUid)) return false;
			CgwsUid lhs = (CgwsUid)o;
			if (lhs == null
					|| !EqualsUtils.equalsCheckNull(kind, lhs.kind)
					|| !EqualsUtils.equalsCheckNull(value, lhs.value))
				return false;
			return true;
		}
	}

	public static interface ICgwsResult extends IResult, IWsJsonJsonResult {
		ICgwsParam getParam();
	}

	/**
	 * CgwsParam relies on createErrResult to build both its unknown-error and connection-error
	 * results.
	 */
	public static interface ICgwsParam extends IParam, IWsJsonJsonParam {
		ICgwsResult createErrResult(ErrCode errCode, String errMsg);
		ICgwsResult createResultUncached(ITaskContext context, ITask task);
	}

	public static interface ICgwsAuthParam extends ICgwsParam {		
	}

	/**
	 * Fixed settings for every call: task class id 3, a gzip response, three retries, no
	 * cancelling during download, and no dependence on local Cg files.
	 */
	public static abstract class CgwsParam extends WsJsonJsonParam implements ICgwsParam {
		@Override
		public int getTaskClassId() {
			return 3;
		}
		@Override
		public boolean dependsOnLocalCgFiles() {
			return false;
		}
		@Override
		public boolean useGZipForResponse() {
			return true;
		}
		@Override
		public int getRetries() {
			return 3;
		}
		@Override
		public boolean canCancelWhileDownloading() {
			return false;
		}

		/**
		 * Both error factories pass an empty message and differ only in the ErrCode they use.
		 */
		@Override
		public final IResult createErrorResult() {
			return createErrResult(ErrCode.UNKNOWN_ERROR, "");
		}
		@Override
		public final IWsResult createConnErrResult() {
			return createErrResult(ErrCode.CONNECTION_ERROR, "");
		}
		@Override
		public final ICgwsResult createResultUncached(ITaskContext context, ITask task) {
			return (ICgwsResult)super.createResultUncached(context, task);
		}

		/**
		 * The base comes from the system property "cgws.uri" or else the built-in default. path()
		 * replaces any path on that base, so a sub path "X" gives base +
		 * "/ServiceContractV7.svc/X/".
		 */
		@Override
		public final String getUri(ITaskContext context) {
			Uri.Builder uri = Uri.parse(System.getProperty("cgws.uri", "https://wsandroid.bellenor.com")).buildUpon()
				.path("ServiceContractV7.svc/" + getSubPath() + "/");
			return uri.build().toString();
		}
		@Override
		public final JSONObject getPostContent(ITaskContext context) throws JSONException {
			// Strips a trailing ".debug" so debug builds send the same AppId, e.g. "a.b.debug"
			// becomes "a.b".
			String appId = context.getAndroidContext().getPackageName(); 
			if (appId.endsWith(".debug")) {
				appId = appId.substring(0, appId.length() - ".debug".length()); 
			}
			
			// Subclass fields are written first, so the common keys put afterwards overwrite any
			// same-named keys the subclass set.
			JSONObject ret = getPostContent((GlobalContext)context);
			
			ret.put("ServiceVersion", "1");
			ret.put("AppVersion", Integer.toString(AppUtils.getAppVersionCode(context.getAndroidContext())));
			ret.put("AppId", appId);
			ret.put("Lang", context.getCurrentLangAbbrev());
			ret.put("Country", context.getCurrentCountryAbbrev());
			ret.put("DensityDpi", ViewUtils.getScaledDensityDpi(context.getAndroidContext()));
			
			JSONObject wrp = new JSONObject();
			wrp.put("param", ret);
			
			return wrp;
		}
		
		public abstract JSONObject getPostContent(GlobalContext context) throws JSONException;

		/**
		 * Casts the context to GlobalContext, so these params work only with tasks run under a
		 * GlobalContext.
		 */
		@Override
		public final ICgwsResult createResult(ITaskContext context, ITask task, JSONObject json) throws JSONException {
			return createResult((GlobalContext)context, task, json);
		}
		public abstract ICgwsResult createResult(GlobalContext context, ITask task, JSONObject json) throws JSONException;

		public abstract String getSubPath();
	}

	public static abstract class CgwsAuthParam extends CgwsParam implements ICgwsAuthParam {
		// POST kontent - prida k datam autorizacne veci
		@Override
		public final JSONObject getPostContent(GlobalContext context) throws JSONException {
			// The subclass's auth fields come first; Uids, the license arrays and the counts are
			// put afterwards and replace any same-named keys.
			JSONObject ret = getPostContentAuth(context);
			ret.put("Uids", CgwsBase.createUids(context));
			
			// Licenses and signatures are filled in the same loop, so entry i of Signatures
			// belongs to entry i of Licenses.
			JSONArray jLicenses = new JSONArray();
			JSONArray jSignatures = new JSONArray();
			JSONArray jPromoCodes = new JSONArray();
			
			for (LicenseDb.License license : context.getLicenseDb().getLicenses().values()) {
				jLicenses.put(license.getLicense());
				jSignatures.put(license.getSignature());
			}
			
			for (String promoCode : context.getLicenseDb().getPromoCodes()) {
				jPromoCodes.put(promoCode);
			}
			
			ret.put("Licenses", jLicenses);
			ret.put("Signatures", jSignatures);
			ret.put("PromoCodes", jPromoCodes);
			
			ret.put("Fj", context.getUsageDb().getFjUseCount());
			ret.put("Fjm", context.getUsageDb().getFjOnMapUseCount());
			ret.put("Fd", context.getUsageDb().getFdUseCount());
			ret.put("Va", context.getUsageDb().getVaUseCount());
			
			return ret;
		}
		
		public abstract JSONObject getPostContentAuth(GlobalContext context) throws JSONException;
	}

	public static abstract class CgwsResult extends Result implements ICgwsResult {
		public CgwsResult(ErrCode errCode, String errMessage) {
			super(errCode, errMessage);
		}
		/**
		 * Both the error code and the message are derived from the same reply object before the
		 * Result is set up.
		 */
		public CgwsResult(JSONObject json) {
			super(getErrorCodeFromJSON(json), getErrorMessageFromJSON(json));
		}
		public CgwsResult(ApiDataInput d) {
			super(d);
		}

		@Override
		public boolean isConnectionError() {
			return getErrCode().isConnectionError();
		}
		/**
		 * Results are never cacheable, so every call goes to the server.
		 */
		@Override
		public boolean isCacheableResult() {
			return false;
		}

		/**
		 * Only ErrorCode 0 with an empty ErrorMsg counts as NO_ERROR. A missing ErrorCode defaults
		 * to -1, and a 0 that comes with a message still gives SERVER_ERROR; optString returns ""
		 * when ErrorMsg is absent.
		 */
		private static ErrCode getErrorCodeFromJSON(JSONObject j) {
			int errorCode = j.optInt("ErrorCode", -1);
			String errorMsg = j.optString("ErrorMsg");

			if (errorCode == 0 && errorMsg.length() <= 0) {
				return ErrCode.NO_ERROR;
			}
			else {
				return ErrCode.SERVER_ERROR;
			}
		}

		private static String getErrorMessageFromJSON(JSONObject j) {
			return j.optString("ErrorMsg");
		}
	}
}
