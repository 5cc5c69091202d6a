package com.bellenor.tt.transit.android.billing.legacy;

public class Consts {

	/**
	 * Answers of the store's old billing service; the ordinal is the code it sends.
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		public static ResponseCode valueOf(int code) {
			return code >= 0 && code < values().length ? values()[code] : RESULT_ERROR;
		}
	}
}
