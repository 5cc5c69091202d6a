/*
 * Holds the request and response types for two authenticated web-service calls: a version check
 * posted to sub-path "ezcheckversions" and a timetable-info request posted to "eztiinfo". Each
 * param type builds its JSON post body and, through createResult or createErrResult, produces the
 * matching result. That result parses the response JSON only when the inherited isValidResult
 * check passes, and otherwise leaves its payload fields null or zero. Every type can be written to
 * an ApiDataOutput by save and rebuilt from an ApiDataInput through its CREATOR, so each save
 * writes fields in exactly the order its reading constructor reads them. The nested value types
 * are parsed from nested JSON objects and compare field by field.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.tt.cg.an.cmn.CmnClasses.CmnIcon;
import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.ezride.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase.CgwsAuthParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsBase.CgwsResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvNotification;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.CgwsCvTtInfo;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsCheckVersionsBase.ICgwsCvResult;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.CgwsTtToLoad;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsCombNode;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiParam;
import com.bellenor.tt.transit.android.ws.cg.CgwsTtBase.ICgwsTiResult;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only a holder for the static nested types; it keeps no state of its own.
 */
public class CgwsEzrTtData
{
    /**
     * Request for the version check: the timetable identifiers to check and the last notification
     * id. The result keeps a reference to it, so it is written and read back together with the
     * result it produced.
     */
    public static class CgwsEzCvParam extends CgwsAuthParam implements ICgwsCvParam
    {
        public static final ApiCreator<CgwsEzCvParam> CREATOR = new ApiCreator<CgwsEzCvParam>()
        {
            public CgwsEzCvParam create(ApiDataInput d)
            {
                return new CgwsEzCvParam(d);
            }
            public CgwsEzCvParam[] newArray(int size)
            {
                return new CgwsEzCvParam[size];
            }
        };

        /**
         * Must be non-null, because getPostContentAuth iterates it without a null check; a null
         * list throws NullPointerException when the body is built.
         */
        private final ImmutableList<String> ttIdents;
        private final String lastNotificationId;

        public CgwsEzCvParam(ImmutableList<String> ttIdents, String lastNotificationId)
        {
            this.ttIdents = ttIdents;
            this.lastNotificationId = lastNotificationId;
        }
        /**
         * Reads in the order save writes: the string list first, then the single string. Changing
         * one side without the other corrupts every stored param.
         */
        public CgwsEzCvParam(ApiDataInput d)
        {
            this.ttIdents = d.readStrings();
            this.lastNotificationId = d.readString();
        }
        /**
         * The flags argument is not needed here, since both fields are plain strings.
         */
        public void save(ApiDataOutput d, int flags)
        {
            d.writeStrings(ttIdents);
            d.write(lastNotificationId);
        }

        public ImmutableList<String> getTtIdents() { return ttIdents; }
        public String getLastNotificationId() { return lastNotificationId; }

        public String getSubPath() { return "ezcheckversions"; }
        /**
         * Builds the posted body, for example {"TtIdents":["A","B"],"LastNotificationId":"N"} for
         * identifiers A and B and notification id N; identifiers keep the list order. A null
         * lastNotificationId leaves that key out, because org.json's put removes the mapping when
         * given null.
         */
        public JSONObject getPostContentAuth(GlobalContext context) throws JSONException
        {
            JSONObject ret = new JSONObject();

            JSONArray jTtIdents = new JSONArray();
            for (String s : ttIdents) jTtIdents.put(s);
            ret.put("TtIdents", jTtIdents);
            ret.put("LastNotificationId", lastNotificationId);

            return ret;
        }
        /**
         * Called with the response JSON; the result parses it itself and keeps this param.
         */
        public CgwsEzCvResult createResult(GlobalContext context, ITask task, JSONObject json) throws JSONException { return new CgwsEzCvResult(context, this, json); }
        /**
         * Whatever isValidResult reports for the given error code, every payload field ends up
         * null, because both branches of the result constructor then store null.
         */
        public CgwsEzCvResult createErrResult(ErrCode errCode, String errMessage) { return new CgwsEzCvResult(errCode, errMessage, this, null, null, null, null); }
    }

    /**
     * Response of the version check: per-timetable version entries, the GoogleAPIKey string,
     * products info and notifications. All payload fields are non-null only for a valid result.
     */
    public static class CgwsEzCvResult extends CgwsResult implements ICgwsCvResult
    {
        public static final ApiCreator<CgwsEzCvResult> CREATOR = new ApiCreator<CgwsEzCvResult>()
        {
            public CgwsEzCvResult create(ApiDataInput d)
            {
                return new CgwsEzCvResult(d);
            }
            public CgwsEzCvResult[] newArray(int size)
            {
                return new CgwsEzCvResult[size];
            }
        };

        /**
         * Kept for invalid results as well, so the request survives a save and read round trip
         * together with its error.
         */
        private final CgwsEzCvParam param;
        private final ImmutableList<CgwsCvTtInfo> tvInfos;
        private final String googleAPIKey;
        private final CgwsEzProductsInfo productsInfo;
        private final ImmutableList<CgwsCvNotification> notifications;

        /**
         * Error-path constructor. The base constructor must run first, because isValidResult
         * depends on the error state it stores. When that check fails, the passed payload is
         * dropped and the fields are set to null.
         */
        public CgwsEzCvResult(ErrCode errCode, String errMessage, CgwsEzCvParam param, ImmutableList<CgwsCvTtInfo> tvInfos, String googleAPIKey,
                CgwsEzProductsInfo productsInfo, ImmutableList<CgwsCvNotification> notifications)
        {
            super(errCode, errMessage);
            this.param = param;

            if(isValidResult()) {
                this.tvInfos = tvInfos;
                this.googleAPIKey = googleAPIKey;
                this.productsInfo = productsInfo;
                this.notifications = notifications;
            }
            else {
                this.tvInfos = null;
                this.googleAPIKey = null;
                this.productsInfo = null;
                this.notifications = null;
            }
        }
        public CgwsEzCvResult(GlobalContext context, CgwsEzCvParam param, JSONObject json) throws JSONException
        {
            // The base constructor reads the error state from the JSON first; isValidResult below
            // depends on it.
            super(json);
            this.param = param;

            if(isValidResult()) {
                ImmutableList.Builder<CgwsCvTtInfo> ttInfos = new ImmutableList.Builder<>();
                // Required key: getJSONArray throws JSONException when "TvInfos" is missing, which
                // aborts the whole parse. An empty array gives an empty list.
                JSONArray jTtInfos = json.getJSONArray("TvInfos");
                for(int i = 0; i < jTtInfos.length(); i++)
                    ttInfos.add(new CgwsCvTtInfo(jTtInfos.getJSONObject(i)));
                this.tvInfos = ttInfos.build();

                // Also required; a missing "GoogleAPIKey" throws JSONException.
                this.googleAPIKey = json.getString("GoogleAPIKey");

                // The nested object must be present and must itself contain every key
                // CgwsEzProductsInfo requires.
                this.productsInfo = new CgwsEzProductsInfo(json.getJSONObject("ProductsInfo"));

                ImmutableList.Builder<CgwsCvNotification> notifications = new ImmutableList.Builder<>();
                // Notifications are optional. A missing or non-array value yields null here, and
                // it is replaced by an empty array, so a valid result always has a list rather
                // than null.
                JSONArray jNotifications = json.optJSONArray("Notifications");
                if(jNotifications == null) jNotifications = new JSONArray();
                for(int i = 0; i < jNotifications.length(); i++)
                    notifications.add(new CgwsCvNotification(jNotifications.getJSONObject(i)));
                this.notifications = notifications.build();
            }
            else {
                this.tvInfos = null;
                this.googleAPIKey = null;
                this.productsInfo = null;
                this.notifications = null;
            }
        }
        /**
         * Mirrors save: base state, then the param, then the payload only if isValidResult. Save
         * writes the payload only for valid results, so an invalid stored result holds just the
         * base state and the param.
         */
        public CgwsEzCvResult(ApiDataInput d)
        {
            super(d);
            this.param = d.readObject(CgwsEzCvParam.CREATOR);

            if(isValidResult()) {
                this.tvInfos = d.readImmutableList(CgwsCvTtInfo.CREATOR);
                this.googleAPIKey = d.readString();
                this.productsInfo = d.readObject(CgwsEzProductsInfo.CREATOR);
                this.notifications = d.readImmutableList(CgwsCvNotification.CREATOR);
            }
            else {
                this.tvInfos = null;
                this.googleAPIKey = null;
                this.productsInfo = null;
                this.notifications = null;
            }
        }
        /**
         * Writing order must match the ApiDataInput constructor exactly: base fields, param, then,
         * for valid results only, tvInfos, googleAPIKey, productsInfo and notifications.
         */
        public void save(ApiDataOutput d, int flags)
        {
            super.save(d, flags);

            d.write(param, flags);
            if(isValidResult()) {
                d.write(tvInfos, flags);
                d.write(googleAPIKey);
                d.write(productsInfo, flags);
                d.write(notifications, flags);
            }
        }

        public CgwsEzCvParam getParam() { return param; }

        public ImmutableList<CgwsCvTtInfo> getTvInfos() { return tvInfos; }
        public String getGoogleAPIKey() { return googleAPIKey; }
        public CgwsEzProductsInfo getProductsInfo() { return productsInfo; }
        public ImmutableList<CgwsCvNotification> getNotifications() { return notifications; }
        /**
         * Fixed at 0. This result carries no timetable-to-load or combinations version, so these
         * interface methods return a constant.
         */
        public int getTtToLoadVersion() { return 0; }
        public int getCombinationsVersion() { return 0; }
    }

    /**
     * Request for timetable info. It has no fields, so its body is an empty JSON object and its
     * serialized form is empty.
     */
    public static class CgwsEzTiParam extends CgwsAuthParam implements ICgwsTiParam
    {
        public static final ApiCreator<CgwsEzTiParam> CREATOR = new ApiCreator<CgwsEzTiParam>()
        {
            public CgwsEzTiParam create(ApiDataInput d)
            {
                return new CgwsEzTiParam(d);
            }
            public CgwsEzTiParam[] newArray(int size)
            {
                return new CgwsEzTiParam[size];
            }
        };

        public CgwsEzTiParam() { }
        /**
         * Reads nothing, matching save, which writes nothing. Any field added later must be
         * written and read in both places in the same order.
         */
        public CgwsEzTiParam(ApiDataInput d) { }
        public void save(ApiDataOutput d, int flags) { }

        public String getSubPath() { return "eztiinfo"; }
        public JSONObject getPostContentAuth(GlobalContext context) throws JSONException
        {
            JSONObject ret = new JSONObject();
            return ret;
        }
        public CgwsEzTiResult createResult(GlobalContext context, ITask task, JSONObject json) throws JSONException { return new CgwsEzTiResult(context, this, json); }
        /**
         * Error result with no timetables, licenseTo 0 and every payload object null.
         */
        public CgwsEzTiResult createErrResult(ErrCode errCode, String errMessage) { return new CgwsEzTiResult(errCode, errMessage, this, null, 0, null, null, null, null, null); }
    }

    /**
     * Response of the timetable-info call: a list of timetables, a licence int, welcome and
     * products info, the GoogleAPIKey string and an online-info title and link. The hash is cached
     * in _hash; this relies on every field it covers being final.
     */
    public static class CgwsEzTiResult extends CgwsResult implements ICgwsTiResult
    {
        public static final ApiCreator<CgwsEzTiResult> CREATOR = new ApiCreator<CgwsEzTiResult>()
        {
            public CgwsEzTiResult create(ApiDataInput d)
            {
                return new CgwsEzTiResult(d);
            }
            public CgwsEzTiResult[] newArray(int size)
            {
                return new CgwsEzTiResult[size];
            }
        };

        private final CgwsEzTiParam param;
        private final ImmutableList<CgwsEzTt> tts;
        private final int licenseTo;
        private final CgwsEzWelcomeInfo welcomeInfo;
        private final CgwsEzProductsInfo productsInfo;
        private final String googleAPIKey;
        private final String onlineInfoTitle;
        private final String onlineInfoLink;

        /**
         * Cache for hashCode; the HASHCODE_INVALID value marks it as not yet computed.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;

        /**
         * Stores every argument as given, with no isValidResult check, unlike the version-check
         * result. createErrResult itself passes null objects and 0.
         */
        public CgwsEzTiResult(ErrCode errCode, String errMessage, CgwsEzTiParam param, ImmutableList<CgwsEzTt> tts, int licenseTo,
                CgwsEzWelcomeInfo welcomeInfo, CgwsEzProductsInfo productsInfo, String googleAPIKey, String onlineInfoTitle, String onlineInfoLink)
        {
            super(errCode, errMessage);
            this.param = param;
            this.tts = tts;
            this.licenseTo = licenseTo;
            this.welcomeInfo = welcomeInfo;
            this.productsInfo = productsInfo;
            this.googleAPIKey = googleAPIKey;
            this.onlineInfoTitle = onlineInfoTitle;
            this.onlineInfoLink = onlineInfoLink;
        }
        public CgwsEzTiResult(GlobalContext context, CgwsEzTiParam param, JSONObject json) throws JSONException
        {
            super(json);
            this.param = param;

            // The base state read by super(json) decides whether any payload is parsed.
            if(isValidResult()) {
                ImmutableList.Builder<CgwsEzTt> tts = new ImmutableList.Builder<>();
                // "Tts", "LicenseTo", "WelcomeInfo", "ProductsInfo" and "GoogleAPIKey" are all
                // required. Any missing key throws JSONException, and no result is built.
                JSONArray jTtArr = json.getJSONArray("Tts");
                for(int i = 0; i < jTtArr.length(); i++)
                    tts.add(new CgwsEzTt(jTtArr.getJSONObject(i)));
                this.tts = tts.build();

                this.licenseTo = json.getInt("LicenseTo");

                this.welcomeInfo = new CgwsEzWelcomeInfo(json.getJSONObject("WelcomeInfo"));

                this.productsInfo = new CgwsEzProductsInfo(json.getJSONObject("ProductsInfo"));

                this.googleAPIKey = json.getString("GoogleAPIKey");

                // Optional key: when "OnlineInfoTitle" is absent, the default comes from the app's
                // string resources. A valid parse therefore needs a context whose
                // getAndroidContext returns a usable Android context.
                this.onlineInfoTitle = json.optString("OnlineInfoTitle", context.getAndroidContext().getString(R.string.online_info_def_title));

                // The same fallback applies to the link, using a separate string resource.
                this.onlineInfoLink = json.optString("OnlineInfoLink", context.getAndroidContext().getString(R.string.online_info_def_link));
            }
            else {
                // Invalid results keep only the base error state and the param.
                this.tts = null;
                this.licenseTo = 0;
                this.welcomeInfo = null;
                this.productsInfo = null;
                this.googleAPIKey = null;
                this.onlineInfoTitle = null;
                this.onlineInfoLink = null;
            }
        }
        /**
         * Reads in save's order. The payload is in the stream only for a valid result, so
         * isValidResult must be answered from the base state read by super(d) before any payload
         * is read.
         */
        public CgwsEzTiResult(ApiDataInput d)
        {
            super(d);
            this.param = d.readObject(CgwsEzTiParam.CREATOR);

            if(isValidResult()) {
                this.tts = d.readImmutableList(CgwsEzTt.CREATOR);
                this.licenseTo = d.readInt();
                this.welcomeInfo = d.readObject(CgwsEzWelcomeInfo.CREATOR);
                this.productsInfo = d.readObject(CgwsEzProductsInfo.CREATOR);
                this.googleAPIKey = d.readString();
                this.onlineInfoTitle = d.readString();
                this.onlineInfoLink = d.readString();
            }
            else {
                this.tts = null;
                this.licenseTo = 0;
                this.welcomeInfo = null;
                this.productsInfo = null;
                this.googleAPIKey = null;
                this.onlineInfoTitle = null;
                this.onlineInfoLink = null;
            }
        }
        /**
         * Order must match the reading constructor: base, param, tts, licenseTo, welcomeInfo,
         * productsInfo, googleAPIKey, onlineInfoTitle, onlineInfoLink.
         */
        public void save(ApiDataOutput d, int flags)
        {
            super.save(d, flags);

            d.write(param, flags);
            if(isValidResult()) {
                d.write(tts, flags);
                d.write(licenseTo);
                d.write(welcomeInfo, flags);
                d.write(productsInfo, flags);
                d.write(googleAPIKey);
                d.write(onlineInfoTitle);
                d.write(onlineInfoLink);
            }
        }

        public CgwsEzTiParam getParam() { return param; }

        public ImmutableList<CgwsEzTt> getTts() { return tts; }
        public int getLicenseTo() { return licenseTo; }
        public CgwsEzWelcomeInfo getWelcomeInfo() { return welcomeInfo; }
        public CgwsEzProductsInfo getProductsInfo() { return productsInfo; }

        public String getOnlineInfoTitle() { return onlineInfoTitle; }
        public String getOnlineInfoLink() { return onlineInfoLink; }
        /**
         * This call delivers no combination nodes. This method and getCombNodeIcons return empty
         * lists, getTtToLoad returns the default and getCombinationsVersion returns 0.
         */
        public List<? extends ICgwsCombNode> getCombNodes() { return ImmutableList.of(); }

        public CgwsTtToLoad getTtToLoad() { return CgwsTtToLoad.DEFAULT; }
        public int getCombinationsVersion() { return 0; }
        public String getGoogleAPIKey() { return googleAPIKey; }
        public ImmutableList<CmnIcon> getCombNodeIcons() { return ImmutableList.of(); }

        public boolean isCacheableResult() { return false; } // never cache this

        /**
         * Computed once and stored in _hash. Starting at 17, each covered field multiplies the
         * running value by 29 and adds its own hash, so the first step gives 17 * 29 + h = 493 +
         * h. Int overflow wraps silently. Only tts, licenseTo, welcomeInfo, productsInfo and
         * googleAPIKey count, the same fields equals compares.
         */
        public int hashCode()
        {
            if (this._hash == EqualsUtils.HASHCODE_INVALID) {
                int hash = 17;
                hash = hash * 29 + EqualsUtils.itemsHashCode(tts);
                hash = hash * 29 + licenseTo;
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(welcomeInfo);
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(productsInfo);
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(googleAPIKey);

                // If the computed value equals the sentinel, it is swapped for the replacement.
                // Otherwise the cache would look empty and be recomputed on every call.
                this._hash = (hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash);
            }
            return _hash;
        }
        /**
         * Value equality over the five fields hashCode covers. The param, the online-info title
         * and link and the base error state are not compared, so two results differing only there
         * are equal.
         */
        public boolean equals(Object o)
        {
            return this == o || (o instanceof CgwsEzTiResult
                    && EqualsUtils.itemsEqual(tts, ((CgwsEzTiResult)o).tts)
                    && licenseTo == ((CgwsEzTiResult)o).licenseTo
                    && EqualsUtils.equalsCheckNull(welcomeInfo, ((CgwsEzTiResult)o).welcomeInfo)
                    && EqualsUtils.equalsCheckNull(productsInfo, ((CgwsEzTiResult)o).productsInfo)
                    && EqualsUtils.equalsCheckNull(googleAPIKey, ((CgwsEzTiResult)o).googleAPIKey));
        }
    }

    /**
     * One timetable entry from the timetable-info response: identifier, name, file size and
     * version, all required in the JSON.
     */
    public static class CgwsEzTt extends ApiParcelable
    {
        public static final ApiCreator<CgwsEzTt> CREATOR = new ApiCreator<CgwsEzTt>()
        {
            public CgwsEzTt create(ApiDataInput d)
            {
                return new CgwsEzTt(d);
            }
            public CgwsEzTt[] newArray(int size)
            {
                return new CgwsEzTt[size];
            }
        };

        private final String ident;
        private final String name;
        private final int fileSize;
        private final int version;

        public CgwsEzTt(String ident, String name, int fileSize, int version)
        {
            this.ident = ident;
            this.name = name;
            this.fileSize = fileSize;
            this.version = version;
        }
        /**
         * A missing key, or a "FileSize" or "Version" value that cannot be read as an int, throws
         * JSONException. That aborts parsing of the whole timetable-info result.
         */
        public CgwsEzTt(JSONObject json) throws JSONException
        {
            this.ident = json.getString("Ident");
            this.name = json.getString("Name");
            this.fileSize = json.getInt("FileSize");
            this.version = json.getInt("Version");
        }
        public CgwsEzTt(ApiDataInput d)
        {
            this.ident = d.readString();
            this.name = d.readString();
            this.fileSize = d.readInt();
            this.version = d.readInt();
        }
        /**
         * The field order here is the stream format and must match the ApiDataInput constructor.
         */
        public void save(ApiDataOutput d, int flags)
        {
            d.write(ident);
            d.write(name);
            d.write(fileSize);
            d.write(version);
        }

        public String getIdent() { return ident; }
        public String getName() { return name; }
        public int getFileSize() { return fileSize; }
        public int getVersion() { return version; }


        /**
         * Not cached, unlike the result types. It is computed on each call from all four fields
         * with the same 17 and 29 scheme, so objects equal under equals give equal hashes.
         */
        public int hashCode()
        {
            int hash = 17;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(ident);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(name);
            hash = hash * 29 + fileSize;
            hash = hash * 29 + version;
            return hash;
        }
        /**
         * All four fields must match; an object of any other type is never equal.
         */
        public boolean equals(Object o)
        {
            return this == o || (o instanceof CgwsEzTt
                    && EqualsUtils.equalsCheckNull(ident, ((CgwsEzTt)o).ident)
                    && EqualsUtils.equalsCheckNull(name, ((CgwsEzTt)o).name)
                    && fileSize == ((CgwsEzTt)o).fileSize
                    && version == ((CgwsEzTt)o).version);
        }
    }

    /**
     * Welcome texts and button labels plus a bit-flag int; the JSON form requires all six values.
     */
    public static class CgwsEzWelcomeInfo extends ApiParcelable
    {
        public static final ApiCreator<CgwsEzWelcomeInfo> CREATOR = new ApiCreator<CgwsEzWelcomeInfo>()
        {
            public CgwsEzWelcomeInfo create(ApiDataInput d)
            {
                return new CgwsEzWelcomeInfo(d);
            }
            public CgwsEzWelcomeInfo[] newArray(int size)
            {
                return new CgwsEzWelcomeInfo[size];
            }
        };

        /**
         * Bit values for flags, combined by OR. A flags value of 5 has SHOW_BTN_DOWNLOAD and
         * SHOW_BTN_BUY set but not SHOW_BTN_CONTINUE; test one with (flags & SHOW_BTN_BUY) != 0.
         */
        public static final int SHOW_BTN_DOWNLOAD = 1;
        public static final int SHOW_BTN_CONTINUE = 2;
        public static final int SHOW_BTN_BUY = 4;

        private final String textDownload;
        private final String btnDownload;
        private final String textLicense;
        private final String btnContinue;
        private final String btnBuy;
        private final int flags;

        public CgwsEzWelcomeInfo(String textDownload, String btnDownload, String textLicense, String btnContinue, String btnBuy, int flags)
        {
            this.textDownload = textDownload;
            this.btnDownload = btnDownload;
            this.textLicense = textLicense;
            this.btnContinue = btnContinue;
            this.btnBuy = btnBuy;
            this.flags = flags;
        }
        /**
         * All six keys are required; a missing one throws JSONException and fails the enclosing
         * timetable-info parse.
         */
        public CgwsEzWelcomeInfo(JSONObject json) throws JSONException
        {
            this.textDownload = json.getString("TextDownload");
            this.btnDownload = json.getString("BtnDownload");
            this.textLicense = json.getString("TextLicense");
            this.btnContinue = json.getString("BtnContinue");
            this.btnBuy = json.getString("BtnBuy");
            this.flags = json.getInt("Flags");
        }
        public CgwsEzWelcomeInfo(ApiDataInput d)
        {
            this.textDownload = d.readString();
            this.btnDownload = d.readString();
            this.textLicense = d.readString();
            this.btnContinue = d.readString();
            this.btnBuy = d.readString();
            this.flags = d.readInt();
        }
        /**
         * The flags parameter shadows the field, so the field is written as this.flags. Dropping
         * "this." would write the serialization flags instead and break the stream format.
         */
        public void save(ApiDataOutput d, int flags)
        {
            d.write(textDownload);
            d.write(btnDownload);
            d.write(textLicense);
            d.write(btnContinue);
            d.write(btnBuy);
            d.write(this.flags);
        }

        public String getTextDownload() { return textDownload; }
        public String getBtnDownload() { return btnDownload; }
        public String getTextLicense() { return textLicense; }
        public String getBtnContinue() { return btnContinue; }
        public String getBtnBuy() { return btnBuy; }
        public int getFlags() { return flags; }

        /**
         * Covers every field, including flags, with the 17 and 29 scheme used throughout the file.
         */
        public int hashCode()
        {
            int hash = 17;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(textDownload);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(btnDownload);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(textLicense);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(btnContinue);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(btnBuy);
            hash = hash * 29 + flags;
            return hash;
        }
        public boolean equals(Object o)
        {
            return this == o || (o instanceof CgwsEzWelcomeInfo
                    && EqualsUtils.equalsCheckNull(textDownload, ((CgwsEzWelcomeInfo)o).textDownload)
                    && EqualsUtils.equalsCheckNull(btnDownload, ((CgwsEzWelcomeInfo)o).btnDownload)
                    && EqualsUtils.equalsCheckNull(textLicense, ((CgwsEzWelcomeInfo)o).textLicense)
                    && EqualsUtils.equalsCheckNull(btnContinue, ((CgwsEzWelcomeInfo)o).btnContinue)
                    && EqualsUtils.equalsCheckNull(btnBuy, ((CgwsEzWelcomeInfo)o).btnBuy)
                    && flags == ((CgwsEzWelcomeInfo)o).flags);
        }
    }

    /**
     * Licence text, a list of products and a min and max count of skip seconds; both result types
     * carry it. The hash is cached with the same sentinel scheme as the timetable-info result.
     */
    public static class CgwsEzProductsInfo extends ApiParcelable
    {
        public static final ApiCreator<CgwsEzProductsInfo> CREATOR = new ApiCreator<CgwsEzProductsInfo>()
        {
            public CgwsEzProductsInfo create(ApiDataInput d)
            {
                return new CgwsEzProductsInfo(d);
            }
            public CgwsEzProductsInfo[] newArray(int size)
            {
                return new CgwsEzProductsInfo[size];
            }
        };

        /**
         * Shared constant with an empty licence text, an empty product list and -1 for both skip
         * bounds.
         */
        public static final CgwsEzProductsInfo DEFAULT = new CgwsEzProductsInfo("", ImmutableList.<CgwsEzProduct>of(), -1, -1);

        private final String textLicense;
        private final ImmutableList<CgwsEzProduct> products;
        private final int minSkipSeconds;
        private final int maxSkipSeconds;

        /**
         * Cache for hashCode, with the same not-yet-computed sentinel.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;

        public CgwsEzProductsInfo(String textLicense, ImmutableList<CgwsEzProduct> products, int minSkipSeconds, int maxSkipSeconds)
        {
            this.textLicense = textLicense;
            this.products = products;
            this.minSkipSeconds = minSkipSeconds;
            this.maxSkipSeconds = maxSkipSeconds;
        }
        /**
         * "TextLicense", "Products", "MinSkipSeconds" and "MaxSkipSeconds" are all required.
         * Products keep the JSON array order, and an empty array gives an empty list.
         */
        public CgwsEzProductsInfo(JSONObject json) throws JSONException
        {
            this.textLicense = json.getString("TextLicense");

            ImmutableList.Builder<CgwsEzProduct> products = new ImmutableList.Builder<>();
            JSONArray jProducts = json.getJSONArray("Products");
            for(int i = 0; i < jProducts.length(); i++)
                products.add(new CgwsEzProduct(jProducts.getJSONObject(i)));
            this.products = products.build();

            this.minSkipSeconds = json.getInt("MinSkipSeconds");
            this.maxSkipSeconds = json.getInt("MaxSkipSeconds");
        }
        public CgwsEzProductsInfo(ApiDataInput d)
        {
            this.textLicense = d.readString();
            this.products = d.readImmutableList(CgwsEzProduct.CREATOR);
            this.minSkipSeconds = d.readInt();
            this.maxSkipSeconds = d.readInt();
        }
        /**
         * Stream order: text, product list, min, max. The list is written with the caller's flags
         * so that each CgwsEzProduct is saved in turn.
         */
        public void save(ApiDataOutput d, int flags)
        {
            d.write(textLicense);
            d.write(products, flags);
            d.write(minSkipSeconds);
            d.write(maxSkipSeconds);
        }

        public String getTextLicense() { return textLicense; }
        public ImmutableList<CgwsEzProduct> getProducts() { return products; }
        public int getMinSkipSeconds() { return minSkipSeconds; }
        public int getMaxSkipSeconds() { return maxSkipSeconds; }


        /**
         * Computed once. For example, the first step is 17 * 29 + h = 493 + h, where h is the
         * licence text's hash; the products then add their combined item hash.
         */
        public int hashCode()
        {
            if (this._hash == EqualsUtils.HASHCODE_INVALID) {
                int hash = 17;
                hash = hash * 29 + EqualsUtils.hashCodeCheckNull(textLicense);
                hash = hash * 29 + EqualsUtils.itemsHashCode(products);
                hash = hash * 29 + minSkipSeconds;
                hash = hash * 29 + maxSkipSeconds;

                // A computed value equal to the sentinel is replaced, so the cache is never
                // mistaken for empty.
                this._hash = (hash == EqualsUtils.HASHCODE_INVALID ? EqualsUtils.HASHCODE_INVALID_REPLACEMENT : hash);
            }
            return _hash;
        }
        public boolean equals(Object o)
        {
            // Products are compared item by item through itemsEqual, together with the text and
            // both bounds.
            return this == o || (o instanceof CgwsEzProductsInfo
                    && EqualsUtils.equalsCheckNull(textLicense, ((CgwsEzProductsInfo)o).textLicense)
                    && EqualsUtils.itemsEqual(products, ((CgwsEzProductsInfo)o).products)
                    && minSkipSeconds == ((CgwsEzProductsInfo)o).minSkipSeconds
                    && maxSkipSeconds == ((CgwsEzProductsInfo)o).maxSkipSeconds);
        }
    }

    /**
     * One purchasable product: id, name, button text and a payload string, each required in the
     * JSON.
     */
    public static class CgwsEzProduct extends ApiParcelable
    {
        public static final ApiCreator<CgwsEzProduct> CREATOR = new ApiCreator<CgwsEzProduct>()
        {
            public CgwsEzProduct create(ApiDataInput d)
            {
                return new CgwsEzProduct(d);
            }
            public CgwsEzProduct[] newArray(int size)
            {
                return new CgwsEzProduct[size];
            }
        };

        private final String id;
        private final String name;
        private final String btnText;
        private final String payload;

        public CgwsEzProduct(String id, String name, String btnText, String payload)
        {
            this.id = id;
            this.name = name;
            this.btnText = btnText;
            this.payload = payload;
        }
        /**
         * Any missing key throws JSONException, which aborts parsing of the enclosing products
         * info and so of the whole result.
         */
        public CgwsEzProduct(JSONObject json) throws JSONException
        {
            this.id = json.getString("Id");
            this.name = json.getString("Name");
            this.btnText = json.getString("BtnText");
            this.payload = json.getString("Payload");
        }
        public CgwsEzProduct(ApiDataInput d)
        {
            this.id = d.readString();
            this.name = d.readString();
            this.btnText = d.readString();
            this.payload = d.readString();
        }
        /**
         * The order must match the reading constructor: id, name, btnText, payload.
         */
        public void save(ApiDataOutput d, int flags)
        {
            d.write(id);
            d.write(name);
            d.write(btnText);
            d.write(payload);
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getBtnText() { return btnText; }
        public String getPayload() { return payload; }


        /**
         * Not cached; computed on each call from all four strings, consistent with equals.
         */
        public int hashCode()
        {
            int hash = 17;
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(id);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(name);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(btnText);
            hash = hash * 29 + EqualsUtils.hashCodeCheckNull(payload);
            return hash;
        }
        /**
         * All four strings must match; an object of any other type is never equal.
         */
        public boolean equals(Object o)
        {
            return this == o || (o instanceof CgwsEzProduct
                    && EqualsUtils.equalsCheckNull(id, ((CgwsEzProduct)o).id)
                    && EqualsUtils.equalsCheckNull(name, ((CgwsEzProduct)o).name)
                    && EqualsUtils.equalsCheckNull(btnText, ((CgwsEzProduct)o).btnText)
                    && EqualsUtils.equalsCheckNull(payload, ((CgwsEzProduct)o).payload));
        }
    }

}
