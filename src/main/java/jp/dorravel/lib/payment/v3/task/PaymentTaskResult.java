/*
 * Wraps the outcome of one payment task step as a kind tag, a numeric code and an optional
 * message. The constructor is private, so every instance comes from one of the four static
 * factories. isSuccess and getMessage both branch on the kind first. Billing and server results
 * are judged by their code and mapped to a localized string by it. A task error is never a success
 * and shows its own text. No method changes the fields after construction.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.v3.IabResult;

/**
 * How a task step ended: a billing result, an HTTP status of the purchase status API, a task
 * error, or success.
 */
public class PaymentTaskResult {
	/**
	 * Kind tags stored in mType; only the switches in isSuccess, getMessage and toString read
	 * them.
	 */
	private static final int TYPE_SUCCESS = 0;
	private static final int TYPE_BILLING = 1;
	private static final int TYPE_SERVER = 2;
	private static final int TYPE_TASK_ERROR = 3;

	private static final int HTTP_STATUS_OK = 200;

	private int mType;
	private int mCode;
	private String mMessage;

	private PaymentTaskResult(int type, int code, String message) {
		mType = type;
		mCode = code;
		mMessage = message;
	}

	/**
	 * Takes the billing response code and message as they are. Code 0 is the only billing code
	 * isSuccess accepts, so a response of 1 (user cancel) is a failure.
	 */
	public static PaymentTaskResult create(IabResult result) {
		return new PaymentTaskResult(TYPE_BILLING, result.getResponse(), result.getMessage());
	}

	public static PaymentTaskResult success() {
		return new PaymentTaskResult(TYPE_SUCCESS, 0, null);
	}

	/**
	 * The code -1 plays no part in isSuccess, since the kind alone decides there, but it shows in
	 * toString.
	 */
	public static PaymentTaskResult taskError(String message) {
		return new PaymentTaskResult(TYPE_TASK_ERROR, -1, message);
	}

	/**
	 * Only HTTP 200 counts as success.
	 */
	public static PaymentTaskResult serverResult(int httpStatus) {
		return new PaymentTaskResult(TYPE_SERVER, httpStatus, null);
	}

	/**
	 * For example, serverResult(401) gives false and a billing result with response 0 gives true;
	 * a task error always gives false whatever its code.
	 */
	public boolean isSuccess() {
		switch (mType) {
			case TYPE_SUCCESS:
				return true;
			case TYPE_BILLING:
				return mCode == 0;
			case TYPE_SERVER:
				return mCode == HTTP_STATUS_OK;
			default:
				return false;
		}
	}

	/**
	 * 結果の表示用メッセージ (__lib_purchase_* の文字列)
	 */
	public String getMessage(Context context) {
		// Success and task errors ignore mCode; a task error returns the text given to taskError
		// unchanged, which may be null.
		switch (mType) {
			case TYPE_SUCCESS:
				return context.getString(R.string.__lib_purchase_billing_status_success);
			case TYPE_BILLING:
				return context.getString(getBillingMessageId(mCode));
			case TYPE_SERVER:
				return context.getString(getServerMessageId(mCode));
			default:
				return mMessage;
		}
	}

	/**
	 * Any code without a string of its own, including negative ones such as -1, falls back to the
	 * general billing error message.
	 */
	private static int getBillingMessageId(int code) {
		switch (code) {
			case 0: return R.string.__lib_purchase_billing_status_0_ok;
			case 1: return R.string.__lib_purchase_billing_status_1_user_cancel;
			case 2: return R.string.__lib_purchase_billing_status_2_unknown;
			case 3: return R.string.__lib_purchase_billing_status_3_billing_unable;
			case 4: return R.string.__lib_purchase_billing_status_4_item_unavailable;
			case 5: return R.string.__lib_purchase_billing_status_5_developer_error;
			case 6: return R.string.__lib_purchase_billing_status_6_error;
			case 7: return R.string.__lib_purchase_billing_status_7_already_owned;
			case 8: return R.string.__lib_purchase_billing_status_8_item_not_owned;
			case 1001: return R.string.__lib_purchase_iabhelper_status_1001_remote_exception;
			case 1002: return R.string.__lib_purchase_iabhelper_status_1002_bad_response;
			case 1003: return R.string.__lib_purchase_iabhelper_status_1003_signature;
			case 1004: return R.string.__lib_purchase_iabhelper_status_1004_send_intent;
			case 1005: return R.string.__lib_purchase_iabhelper_status_1005_user_cancel;
			case 1006: return R.string.__lib_purchase_iabhelper_status_1006_unknown_response;
			case 1007: return R.string.__lib_purchase_iabhelper_status_1007_notoken;
			case 1008: return R.string.__lib_purchase_iabhelper_status_1008_unknown;
			case 1009: return R.string.__lib_purchase_iabhelper_status_1009_unable_subscription;
			case 1010: return R.string.__lib_purchase_iabhelper_status_1010_invalid_consumption;
			default: return R.string.__lib_purchase_billing_error_general_message;
		}
	}

	/**
	 * A status other than the five listed, for example 404 or 502, gets the shared xxx string.
	 */
	private static int getServerMessageId(int httpStatus) {
		switch (httpStatus) {
			case 200: return R.string.__lib_purchase_http_status_200;
			case 401: return R.string.__lib_purchase_http_status_401;
			case 403: return R.string.__lib_purchase_http_status_403;
			case 408: return R.string.__lib_purchase_http_status_408;
			case 500: return R.string.__lib_purchase_http_status_500;
			default: return R.string.__lib_purchase_http_status_xxx;
		}
	}

	@Override
	public String toString() {
		// For logs; mMessage prints as "null" for success and server results, which never set it.
		return "PaymentTaskResult(type:" + mType + ", code:" + mCode + ", message:" + mMessage + ")";
	}
}
