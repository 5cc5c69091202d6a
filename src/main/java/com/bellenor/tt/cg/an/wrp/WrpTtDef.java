/*
 * Exposes ImpTtDef's calls as static Java methods that return each result directly instead of
 * through an out-parameter. Each method makes a fresh JniInt or JniBoolean holder, passes it to
 * the matching ImpTtDef call along with the int that create returned, and returns the holder's
 * value once the call's status is zero. Any nonzero status becomes a RuntimeException with no
 * message. The int from create is the first argument of every other method here, including those
 * in the nested classes, and dispose is the call meant to end that sequence. The nested classes
 * group indexed lookups, each pairing a count getter with getters that take an index.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpTtDef;
import com.bellenor.tt.cg.an.imp.Utility.JniBoolean;
import com.bellenor.tt.cg.an.imp.Utility.JniInt;

/**
 * Holds no fields and keeps no state between calls, so every method depends only on its arguments
 * and on what ImpTtDef keeps behind the int it is given.
 */
public class WrpTtDef {
	/**
	 * All string-like and identity arguments are plain ints passed through unchanged. The caller's
	 * outTtHeadErrorCode holder goes straight to the call and is never read here, so the caller
	 * must inspect it, even after catching the exception.
	 */
	public static int create(int fileNameS, int appVersionMajor, int appVersionMinor, int appVersionBuild, int platformNameS, int platformVersionS, int userNameS, int instanceId, JniInt outTtHeadErrorCode) {
		JniInt outTtDefPtr = new JniInt();
		// The status code is the only failure signal checked. The thrown exception carries neither
		// the code nor outTtHeadErrorCode, so a caller that wants the reason has to read its own
		// holder.
		if (ImpTtDef.TtDefXCreate(fileNameS, appVersionMajor, appVersionMinor, appVersionBuild, platformNameS, platformVersionS, userNameS, instanceId, outTtHeadErrorCode, outTtDefPtr) != 0) throw new RuntimeException();
		// This int is the handle every other method in this class takes as ttDefPtr. Nothing here
		// validates it or records that it was issued.
		return outTtDefPtr.value;
	}
	/**
	 * Nothing in this class marks the int as disposed, so the same value can still be passed to
	 * the getters afterwards. Callers must keep create, use and dispose in that order themselves.
	 */
	public static void dispose(int ttDefPtr) {
		if (ImpTtDef.TtDefXDispose(ttDefPtr) != 0) throw new RuntimeException();
	}

	/**
	 * Call this before getHash, because getHash fills an array the caller has already allocated.
	 * This length is the only size source this class offers for that array.
	 */
	public static int getHashLength(int ttDefPtr) {
		JniInt outHashLength = new JniInt();
		if (ImpTtDef.TtDefXGetHashLength(ttDefPtr, outHashLength) != 0) throw new RuntimeException();
		return outHashLength.value;
	}
	/**
	 * refHash is handed over as it is, and its size is not compared with getHashLength here. A
	 * mismatch is detected only if the call returns a nonzero status.
	 */
	public static void getHash(int ttDefPtr, byte[] refHash) {
		if (ImpTtDef.TtDefXGetHash(ttDefPtr, refHash) != 0) throw new RuntimeException();
	}
	/**
	 * Returns the written int unchanged. Like getIdentGroup, getAbbrev and getName below, nothing
	 * here turns it into a Java object.
	 */
	public static int getIdent(int ttDefPtr) {
		JniInt outIdentS = new JniInt();
		if (ImpTtDef.TtDefXGetIdent(ttDefPtr, outIdentS) != 0) throw new RuntimeException();
		return outIdentS.value;
	}
	public static int getIdentGroup(int ttDefPtr) {
		JniInt outIdentGroupS = new JniInt();
		if (ImpTtDef.TtDefXGetIdentGroup(ttDefPtr, outIdentGroupS) != 0) throw new RuntimeException();
		return outIdentGroupS.value;
	}
	public static int getAbbrev(int ttDefPtr) {
		JniInt outAbbrevMs = new JniInt();
		if (ImpTtDef.TtDefXGetAbbrev(ttDefPtr, outAbbrevMs) != 0) throw new RuntimeException();
		return outAbbrevMs.value;
	}
	public static int getName(int ttDefPtr) {
		JniInt outNameMs = new JniInt();
		if (ImpTtDef.TtDefXGetName(ttDefPtr, outNameMs) != 0) throw new RuntimeException();
		return outNameMs.value;
	}
	/**
	 * The value is returned as the raw int the call writes, with no conversion to any Java date or
	 * time type.
	 */
	public static int getVersionDateTime(int ttDefPtr) {
		JniInt outVersionDateTime = new JniInt();
		if (ImpTtDef.TtDefXGetVersionDateTime(ttDefPtr, outVersionDateTime) != 0) throw new RuntimeException();
		return outVersionDateTime.value;
	}
	/**
	 * getFirstDay, getLastDay and getLastDayBeforeChange each make a separate call, and no
	 * ordering between the three values is checked here.
	 */
	public static int getFirstDay(int ttDefPtr) {
		JniInt outFirstDay = new JniInt();
		if (ImpTtDef.TtDefXGetFirstDay(ttDefPtr, outFirstDay) != 0) throw new RuntimeException();
		return outFirstDay.value;
	}
	public static int getLastDay(int ttDefPtr) {
		JniInt outLastDay = new JniInt();
		if (ImpTtDef.TtDefXGetLastDay(ttDefPtr, outLastDay) != 0) throw new RuntimeException();
		return outLastDay.value;
	}
	public static int getLastDayBeforeChange(int ttDefPtr) {
		JniInt outLastDayBeforeChange = new JniInt();
		if (ImpTtDef.TtDefXGetLastDayBeforeChange(ttDefPtr, outLastDayBeforeChange) != 0) throw new RuntimeException();
		return outLastDayBeforeChange.value;
	}
	public static int getProductId(int ttDefPtr) {
		JniInt outProductIdS = new JniInt();
		if (ImpTtDef.TtDefXGetProductId(ttDefPtr, outProductIdS) != 0) throw new RuntimeException();
		return outProductIdS.value;
	}
	/**
	 * Returns an int written by the call rather than a coordinate pair, so reading the point's
	 * contents is left to other code.
	 */
	public static int getTtLocPoint(int ttDefPtr) {
		JniInt outTtLocPointPtr = new JniInt();
		if (ImpTtDef.TtDefXGetTtLocPoint(ttDefPtr, outTtLocPointPtr) != 0) throw new RuntimeException();
		return outTtLocPointPtr.value;
	}
	public static int getTtZoomLevel(int ttDefPtr) {
		JniInt outZoomLevel = new JniInt();
		if (ImpTtDef.TtDefXGetTtZoomLevel(ttDefPtr, outZoomLevel) != 0) throw new RuntimeException();
		return outZoomLevel.value;
	}
	/**
	 * This is the only top-level getter with a second argument. locPointPtr is forwarded
	 * unchecked, and the answer comes back through a JniBoolean rather than a JniInt.
	 */
	public static boolean getTtContainsLocPoint(int ttDefPtr, int locPointPtr) {
		JniBoolean result = new JniBoolean();
		if (ImpTtDef.TtDefXGetTtContainsLocPoint(ttDefPtr, locPointPtr, result) != 0) throw new RuntimeException();
		return result.value;
	}
	public static int getTtIconIndex(int ttDefPtr) {
		JniInt outIconIndex = new JniInt();
		if (ImpTtDef.TtDefXGetTtIconIndex(ttDefPtr, outIconIndex) != 0) throw new RuntimeException();
		return outIconIndex.value;
	}
	public static int getMemBytesCount(int ttDefPtr) {
		JniInt outMemBytesCount = new JniInt();
		if (ImpTtDef.TtDefXGetMemBytesCount(ttDefPtr, outMemBytesCount) != 0) throw new RuntimeException();
		return outMemBytesCount.value;
	}
	/**
	 * The flag bits are returned as one int and are neither split nor named here.
	 */
	public static int getFlags(int ttDefPtr) {
		JniInt outFlags = new JniInt();
		if (ImpTtDef.TtDefXGetFlags(ttDefPtr, outFlags) != 0) throw new RuntimeException();
		return outFlags.value;		
	}
	/**
	 * Returns the type as a raw int with no mapping to constants.
	 */
	public static int getTtType(int ttDefPtr) {
		JniInt outTtType = new JniInt();
		if (ImpTtDef.TtDefXGetTtType(ttDefPtr, outTtType) != 0) throw new RuntimeException();
		return outTtType.value;		
	}
	
	public static int getTtCatOrderKey(int ttDefPtr) {
		JniInt outTtCatOrderKey = new JniInt();
		if (ImpTtDef.TtDefXGetTtCatOrderKey(ttDefPtr, outTtCatOrderKey) != 0) throw new RuntimeException();
		return outTtCatOrderKey.value;		
	}
	public static int getTtCatId(int ttDefPtr) {
		JniInt outTtCatId = new JniInt();
		if (ImpTtDef.TtDefXGetTtCatId(ttDefPtr, outTtCatId) != 0) throw new RuntimeException();
		return outTtCatId.value;		
	}
	public static int getTtCatName(int ttDefPtr) {
		JniInt outTtCatNameMs = new JniInt();
		if (ImpTtDef.TtDefXGetTtCatName(ttDefPtr, outTtCatNameMs) != 0) throw new RuntimeException();
		return outTtCatNameMs.value;		
	}
	
	/**
	 * getDataCompatibilityType and getDataCompatibilityMessage are independent calls. Neither
	 * depends on the other having been called first.
	 */
	public static int getDataCompatibilityType(int ttDefPtr) {
		JniInt outType = new JniInt();
		if (ImpTtDef.TtDefXGetDataCompatibilityType(ttDefPtr, outType) != 0) throw new RuntimeException();
		return outType.value;
	}
	
	public static int getDataCompatibilityMessage(int ttDefPtr) {
		JniInt outMessageCMs = new JniInt();
		if (ImpTtDef.TtDefXGetDataCompatibilityMessage(ttDefPtr, outMessageCMs) != 0) throw new RuntimeException();
		return outMessageCMs.value;
	}
	
	/**
	 * The major and minor format versions come from two separate calls and are never combined into
	 * a single value here.
	 */
	public static int getDataFormatVersionMajor(int ttDefPtr) {
		JniInt outMajorVersion = new JniInt();
		if (ImpTtDef.TtDefXGetDataFormatVersionMajor(ttDefPtr, outMajorVersion) != 0) throw new RuntimeException();
		return outMajorVersion.value;
	}
	
	public static int getDataFormatVersionMinor(int ttDefPtr) {
		JniInt outMinorVersion = new JniInt();
		if (ImpTtDef.TtDefXGetDataFormatVersionMinor(ttDefPtr, outMinorVersion) != 0) throw new RuntimeException();
		return outMinorVersion.value;
	}
	
	public static int getProviderIconIndex(int ttDefPtr) {
		JniInt outProviderIconIndex = new JniInt();
		if (ImpTtDef.TtDefXGetProviderIconIndex(ttDefPtr, outProviderIconIndex) != 0) throw new RuntimeException();
		return outProviderIconIndex.value;
	}
	
	public static int getProviderName(int ttDefPtr) {
		JniInt outProviderNameMs = new JniInt();
		if (ImpTtDef.TtDefXGetProviderName(ttDefPtr, outProviderNameMs) != 0) throw new RuntimeException();
		return outProviderNameMs.value;
	}
	
	/**
	 * Image lookups are two-level: getLengh gives the image count, getVersionsLength gives the
	 * version count for one imageInd, and the remaining getters take both indices. Indices are
	 * forwarded unchecked, so an out-of-range value shows up only as a nonzero status.
	 */
	public static class WrpImageCont {
		public static int getLengh(int ttDefPtr) {
			JniInt outLength = new JniInt();
			if (ImpTtDef.TtDefXImageContXGetLengh(ttDefPtr, outLength) != 0) throw new RuntimeException();
			return outLength.value;
		}
		public static int getVersionsLength(int ttDefPtr, int imageInd) {
			JniInt outVersionsLength = new JniInt();
			if (ImpTtDef.TtDefXImageContXGetVersionsLength(ttDefPtr, imageInd, outVersionsLength) != 0) throw new RuntimeException();
			return outVersionsLength.value;
		}
		public static int getResolutionType(int ttDefPtr, int imageInd, int versionInd) {
			JniInt outResolutionType = new JniInt();
			if (ImpTtDef.TtDefXImageContXGetResolutionType(ttDefPtr, imageInd, versionInd, outResolutionType) != 0) throw new RuntimeException();
			return outResolutionType.value;
		}
		public static int getPixelWidth(int ttDefPtr, int imageInd, int versionInd) {
			JniInt outPixelWidth = new JniInt();
			if (ImpTtDef.TtDefXImageContXGetPixelWidth(ttDefPtr, imageInd, versionInd, outPixelWidth) != 0) throw new RuntimeException();
			return outPixelWidth.value;
		}
		/**
		 * Use this length to allocate the array passed to getImageData for the same imageInd and
		 * versionInd pair.
		 */
		public static int getImageDataLength(int ttDefPtr, int imageInd, int versionInd) {
			JniInt outImageDataLength = new JniInt();
			if (ImpTtDef.TtDefXImageContXGetImageDataLength(ttDefPtr, imageInd, versionInd, outImageDataLength) != 0) throw new RuntimeException();
			return outImageDataLength.value;
		}
		public static void getImageData(int ttDefPtr, int imageInd, int versionInd, byte[] refImageData) {
			if (ImpTtDef.TtDefXImageContXGetImageData(ttDefPtr, imageInd, versionInd, refImageData) != 0) throw new RuntimeException();	
		}
		/**
		 * Each image version has its own hash. As with the top-level pair, read the length first
		 * and size refHash from it before calling getHash.
		 */
		public static int getHashLength(int ttDefPtr, int imageInd, int versionInd) {
			JniInt outHashLength = new JniInt();
			if (ImpTtDef.TtDefXImageContXGetHashLength(ttDefPtr, imageInd, versionInd, outHashLength) != 0) throw new RuntimeException();
			return outHashLength.value;
		}
		public static void getHash(int ttDefPtr, int imageInd, int versionInd, byte[] refHash) {
			if (ImpTtDef.TtDefXImageContXGetHash(ttDefPtr, imageInd, versionInd, refHash) != 0) throw new RuntimeException();	
		}
	}

	/**
	 * Language entries are addressed by langIndex. getLength is the count that this class offers
	 * for choosing that index.
	 */
	public static class WrpLangs {
		public static int getLength(int ttDefPtr) {
			JniInt outLangLength = new JniInt();
			if (ImpTtDef.TtDefXLangsXGetLength(ttDefPtr, outLangLength) != 0) throw new RuntimeException();
			return outLangLength.value;
		}
		public static int getAbbrev(int ttDefPtr, int langIndex) {
			JniInt outAbbrevS = new JniInt();
			if (ImpTtDef.TtDefXLangsXGetAbbrev(ttDefPtr, langIndex, outAbbrevS) != 0) throw new RuntimeException();
			return outAbbrevS.value;
		}
		public static int getName(int ttDefPtr, int langIndex) {
			JniInt outNameMs = new JniInt();
			if (ImpTtDef.TtDefXLangsXGetName(ttDefPtr, langIndex, outNameMs) != 0) throw new RuntimeException();
			return outNameMs.value;
		}
	}

	/**
	 * getInmiteArea takes no ticket index and applies to the whole set. The other getters take
	 * smsTicketInd, and getLength gives the count to draw it from.
	 */
	public static class WrpSmsTickets {
		public static int getInmiteArea(int ttDefPtr) {
			JniInt outAreaS = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetInmiteArea(ttDefPtr, outAreaS) != 0) throw new RuntimeException();
			return outAreaS.value;
		}
		public static int getLength(int ttDefPtr) {
			JniInt outLength = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetLength(ttDefPtr, outLength) != 0) throw new RuntimeException();
			return outLength.value;
		}
		public static int getTitle(int ttDefPtr, int smsTicketInd) {
			JniInt outTitleMs = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetTitle(ttDefPtr, smsTicketInd, outTitleMs) != 0) throw new RuntimeException();
			return outTitleMs.value;
		}
		public static int getDesc(int ttDefPtr, int smsTicketInd) {
			JniInt outDescMs = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetDesc(ttDefPtr, smsTicketInd, outDescMs) != 0) throw new RuntimeException();
			return outDescMs.value;
		}
		public static int getPhoneNumber(int ttDefPtr, int smsTicketInd) {
			JniInt outPhoneNumberS = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetPhoneNumber(ttDefPtr, smsTicketInd, outPhoneNumberS) != 0) throw new RuntimeException();
			return outPhoneNumberS.value;
		}
		public static int getPrice(int ttDefPtr, int smsTicketInd) {
			JniInt outPriceMs = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetPrice(ttDefPtr, smsTicketInd, outPriceMs) != 0) throw new RuntimeException();
			return outPriceMs.value;
		}
		public static int getBody(int ttDefPtr, int smsTicketInd) {
			JniInt outBodyS = new JniInt();
			if (ImpTtDef.TtDefXSmsTicketsXGetBody(ttDefPtr, smsTicketInd, outBodyS) != 0) throw new RuntimeException();
			return outBodyS.value;
		}
	}

	/**
	 * A key and its value share the same index, so a caller pairs getProviderInfoKey and
	 * getProviderInfoValue with one index value.
	 */
	public static class WrpProviderInfo {
		public static int getProviderInfoLength(int ttDefPtr) {
			JniInt outLength = new JniInt();
			if (ImpTtDef.TtDefXProviderInfoXGetProviderInfoLength(ttDefPtr, outLength) != 0) throw new RuntimeException();
			return outLength.value;
		}
		public static int getProviderInfoKey(int ttDefPtr, int index) {
			JniInt outKeyMs = new JniInt();
			if (ImpTtDef.TtDefXProviderInfoXGetProviderInfoKey(ttDefPtr, index, outKeyMs) != 0) throw new RuntimeException();
			return outKeyMs.value;
		}
		public static int getProviderInfoValue(int ttDefPtr, int index) {
			JniInt outValueMs = new JniInt();
			if (ImpTtDef.TtDefXProviderInfoXGetProviderInfoValue(ttDefPtr, index, outValueMs) != 0) throw new RuntimeException();
			return outValueMs.value;
		}
	}
}
