/*
 * Declares the contract of a version-check call and the two value types its reply carries. The
 * param supplies a list of Tt identifiers and the last notification id, and the result narrows
 * getParam and exposes a combinations version, a Tt version to load, Tt infos, notifications and
 * an API key string. CgwsCvNotification and CgwsCvTtInfo are immutable parcelables built from
 * reply JSON objects or read back from ApiDataInput, each reading fields in the same order that
 * its save method writes them.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

public class CgwsCheckVersionsBase {
		
	public static interface ICgwsCvParam extends CgwsBase.ICgwsParam {
		ImmutableList<String> getTtIdents();
		String getLastNotificationId();
	}
	/**
	 * getParam is narrowed here so code holding a result can reach the Tt identifiers and last
	 * notification id without casting.
	 */
	public static interface ICgwsCvResult extends CgwsBase.ICgwsResult {
		@Override
		ICgwsCvParam getParam();
		
		int getCombinationsVersion();
		int getTtToLoadVersion();
		ImmutableList<CgwsCvTtInfo> getTvInfos();

		ImmutableList<CgwsCvNotification> getNotifications();
		String getGoogleAPIKey();
	}
	
	/**
	 * An immutable notification of eleven fields. The JSON constructor reads every key with
	 * getString or getInt, so a missing key or a value of the wrong type throws JSONException
	 * instead of leaving a default.
	 */
	public static class CgwsCvNotification extends ApiParcelable {
		public final static ApiCreator<CgwsCvNotification> CREATOR = new ApiCreator<CgwsCvNotification>() {
			@Override
			public CgwsCvNotification create(ApiDataInput d)  { return new CgwsCvNotification(d); }
			@Override
			public CgwsCvNotification[] newArray(int size) { return new CgwsCvNotification[size]; }
		};

		/**
		 * The one uiType value named here; other uiType values still parse, since the constructors
		 * check no range.
		 */
		public static final int UI_TYPE_NOTIF_CARD = 1;

		/**
		 * ACTION_TT_MANAGER is a whole action value, while ACTION_URL_PREFIX only marks the start
		 * of an action string with more text after it.
		 */
		public final static String ACTION_TT_MANAGER = "tt_manager";
		public final static String ACTION_URL_PREFIX = "url|";
		
		private final String id;
		private final int uiType;
		private final int msgType;
		private final String title;
		private final String message;
		private final String tag;
		private final int flags;
		private final int priority;
		private final int bgColor;
		private final int fgColor;
		private final String action;

		public CgwsCvNotification(String id, int uiType, int msgType, String title, String message, String tag,
				int flags, int priority, int bgColor, int fgColor, String action) {
			super();
			this.id = id;
			this.uiType = uiType;
			this.msgType = msgType;
			this.title = title;
			this.message = message;
			this.tag = tag;
			this.flags = flags;
			this.priority = priority;
			this.bgColor = bgColor;
			this.fgColor = fgColor;
			this.action = action;
		}
		public CgwsCvNotification(JSONObject json) throws JSONException {
			super();
			this.id = json.getString("Id");
			this.uiType = json.getInt("UiType");
			this.msgType = json.getInt("MsgType");
			this.title = json.getString("Title");
			this.message = json.getString("Message");
			this.tag = json.getString("Tag");
			this.flags = json.getInt("Flags");
			this.priority = json.getInt("Priority");
			this.bgColor = json.getInt("BgColor");
			this.fgColor = json.getInt("FgColor");
			this.action = json.getString("Action");
		}
		/**
		 * The read order (string, int, int, three strings, four ints, string) must match save
		 * field for field, or every later value would be misread.
		 */
		public CgwsCvNotification(ApiDataInput d) {
			super();
			this.id = d.readString();
			this.uiType = d.readInt();
			this.msgType = d.readInt();
			this.title = d.readString();
			this.message = d.readString();
			this.tag = d.readString();
			this.flags = d.readInt();
			this.priority = d.readInt();
			this.bgColor = d.readInt();
			this.fgColor = d.readInt();
			this.action = d.readString();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(id);
			d.write(uiType);
			d.write(msgType);
			d.write(title);
			d.write(message);
			d.write(tag);
			// The save parameter is also named flags, so this.flags is needed to write the field
			// instead of the parameter.
			d.write(this.flags);
			d.write(priority);
			d.write(bgColor);
			d.write(fgColor);
			d.write(action);
		}
		
		public String getId() {
			return id;
		}
		public int getUiType() {
			return uiType;
		}
		public int getMsgType() {
			return msgType;
		}
		public String getTitle() {
			return title;
		}
		public String getMessage() {
			return message;
		}
		public String getTag() {
			return tag;
		}
		public int getFlags() {
			return flags;
		}
		public int getPriority() {
			return priority;
		}
		public int getBgColor() {
			return bgColor;
		}
		public int getFgColor() {
			return fgColor;
		}
		public String getAction() {
			return action;
		}
		
		/**
		 * Covers all eleven fields, the same ones equals compares, so equal notifications hash
		 * alike.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(id);
			result = 29 * result + uiType;
			result = 29 * result + msgType;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(title);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(message);
			result = 29 * result + EqualsUtils.hashCodeCheckNull(tag);
			result = 29 * result + flags;
			result = 29 * result + priority;
			result = 29 * result + bgColor;
			result = 29 * result + fgColor;
			result = 29 * result + EqualsUtils.hashCodeCheckNull(action);
			return result;
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsCvNotification)) return false;
			CgwsCvNotification lhs = (CgwsCvNotification)o;
			// Strings are compared null-safely and ints directly; any single differing field makes
			// two notifications unequal.
			if (lhs == null
					|| !EqualsUtils.equalsCheckNull(id, lhs.id)
					|| uiType != lhs.uiType
					|| msgType != lhs.msgType
					|| !EqualsUtils.equalsCheckNull(title, lhs.title)
					|| !EqualsUtils.equalsCheckNull(message, lhs.message)
					|| !EqualsUtils.equalsCheckNull(tag, lhs.tag)
					|| flags != lhs.flags
					|| priority != lhs.priority
					|| bgColor != lhs.bgColor
					|| fgColor != lhs.fgColor
					|| !EqualsUtils.equalsCheckNull(action, lhs.action))
				return false;
			return true;
		}
	}
	/**
	 * Holds four ints describing one Tt entry: licenseTo, version, fileSize and dwnIfOlderThan.
	 */
	public static class CgwsCvTtInfo extends ApiParcelable {
		public final static ApiCreator<CgwsCvTtInfo> CREATOR = new ApiCreator<CgwsCvTtInfo>() {
			@Override
			public CgwsCvTtInfo create(ApiDataInput d)  { return new CgwsCvTtInfo(d); }
			@Override
			public CgwsCvTtInfo[] newArray(int size) { return new CgwsCvTtInfo[size]; }
		};

		private final int licenseTo;
		private final int version;
		private final int fileSize;
		private final int dwnIfOlderThan;

		public CgwsCvTtInfo(int licenseTo, int version, int fileSize, int dwnIfOlderThan) {
			super();
			this.licenseTo = licenseTo;
			this.version = version;
			this.fileSize = fileSize;
			this.dwnIfOlderThan = dwnIfOlderThan;
		}
		/**
		 * All four keys are required; getInt throws JSONException if any key is missing or not a
		 * number.
		 */
		public CgwsCvTtInfo(JSONObject json) throws JSONException {
			super();
			this.licenseTo = json.getInt("LicenseTo");
			this.version = json.getInt("Version");
			this.fileSize = json.getInt("FileSize");
			this.dwnIfOlderThan = json.getInt("DwnIfOlderThan");
		}
		/**
		 * Reads licenseTo, version, fileSize and dwnIfOlderThan in the order save writes them, so
		 * the two must change together.
		 */
		public CgwsCvTtInfo(ApiDataInput d) {
			super();
			this.licenseTo = d.readInt();
			this.version = d.readInt();
			this.fileSize = d.readInt();
			this.dwnIfOlderThan = d.readInt();
		}
		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(licenseTo);
			d.write(version);
			d.write(fileSize);
			d.write(dwnIfOlderThan);
		}

		public int getLicenseTo() {
			return licenseTo;
		}
		public int getVersion() {
			return version;
		}
		public int getFileSize() {
			return fileSize;
		}
		public int getDwnIfOlderThan() {
			return dwnIfOlderThan;
		}
	}
}
