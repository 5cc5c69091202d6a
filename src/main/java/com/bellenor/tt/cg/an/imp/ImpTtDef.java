/*
 * Declares static native accessors over a TtDef object on the native side, addressed by an int
 * handle. TtDefXCreate takes eight header values and fills two holders, returnValue and
 * returnMessage. TtDefXDispose takes the handle back, and every other call takes it as its first
 * argument. Most getters read one scalar into a JniInt, hash and image data come back in
 * caller-supplied byte arrays, and Langs, ProviderInfo and SmsTickets are indexed lists.
 */
package com.bellenor.tt.cg.an.imp;

public class ImpTtDef 
{
	/**
	 * Unlike every other Create call here, this one fills two holders, so it can report a
	 * returnMessage value alongside returnValue.
	 */
	public static native int 	TtDefXCreate(int ident, int headerCount, int valid, int lastDay, int headerSize, int flags, int ttProductId, int ttSource, Utility.JniInt returnValue, Utility.JniInt returnMessage);
	public static native int 	TtDefXDispose(int handle);
	public static native int 	TtDefXGetAbbrev(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetDataCompatibilityMessage(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetDataCompatibilityType(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetDataFormatVersionMajor(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetDataFormatVersionMinor(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetFirstDay(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetFlags(int handle, Utility.JniInt returnValue);
	/**
	 * TtDefXGetHashLength reports the hash size so the caller can allocate outValue before this
	 * call, and the array is the only output parameter here.
	 */
	public static native int 	TtDefXGetHash(int handle, byte[] outValue);
	public static native int 	TtDefXGetHashLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetIdent(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetIdentGroup(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetLastDay(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetLastDayBeforeChange(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetMemBytesCount(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetName(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetProductId(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetProviderIconIndex(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetProviderName(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetTtCatId(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetTtCatName(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetTtCatOrderKey(int handle, Utility.JniInt returnValue);
	/**
	 * Takes a location as input and answers through a JniBoolean, while GetTtLocPoint takes no
	 * input and fills a JniInt.
	 */
	public static native int 	TtDefXGetTtContainsLocPoint(int handle, int location, Utility.JniBoolean returnValue);
	public static native int 	TtDefXGetTtIconIndex(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetTtLocPoint(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetTtType(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetTtZoomLevel(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXGetVersionDateTime(int handle, Utility.JniInt returnValue);
	/**
	 * Image container access mirrors TtBase and TtComp: imageIndex plus hashIndex or
	 * imageDetailIndex, with a Length call before each byte-array read.
	 */
	public static native int 	TtDefXImageContXGetHash(int handle, int imageIndex, int hashIndex, byte[] outValue);
	public static native int 	TtDefXImageContXGetHashLength(int handle, int imageIndex, int hashIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXImageContXGetImageData(int handle, int imageIndex, int imageDetailIndex, byte[] outValue);
	public static native int 	TtDefXImageContXGetImageDataLength(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXImageContXGetLengh(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXImageContXGetPixelWidth(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXImageContXGetResolutionType(int handle, int imageIndex, int imageDetailIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXImageContXGetVersionsLength(int handle, int imageIndex, Utility.JniInt returnValue);
	/**
	 * Langs and ProviderInfo each have a length call that takes only the handle and per-entry
	 * getters that take one index. ProviderInfo splits each entry into a key and a value, read
	 * separately.
	 */
	public static native int 	TtDefXLangsXGetAbbrev(int handle, int langsIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXLangsXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXLangsXGetName(int handle, int langsIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXProviderInfoXGetProviderInfoKey(int handle, int providerInfoIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXProviderInfoXGetProviderInfoLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXProviderInfoXGetProviderInfoValue(int handle, int providerInfoIndex, Utility.JniInt returnValue);
	/**
	 * SmsTickets entries are read field by field with smsTicketsIndex.
	 */
	public static native int 	TtDefXSmsTicketsXGetBody(int handle, int smsTicketsIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXSmsTicketsXGetDesc(int handle, int smsTicketsIndex, Utility.JniInt returnValue);
	/**
	 * GetInmiteArea takes no smsTicketsIndex, so it yields one value for the whole SmsTickets
	 * group rather than one per ticket.
	 */
	public static native int 	TtDefXSmsTicketsXGetInmiteArea(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXSmsTicketsXGetLength(int handle, Utility.JniInt returnValue);
	public static native int 	TtDefXSmsTicketsXGetPhoneNumber(int handle, int smsTicketsIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXSmsTicketsXGetPrice(int handle, int smsTicketsIndex, Utility.JniInt returnValue);
	public static native int 	TtDefXSmsTicketsXGetTitle(int handle, int smsTicketsIndex, Utility.JniInt returnValue);
}
