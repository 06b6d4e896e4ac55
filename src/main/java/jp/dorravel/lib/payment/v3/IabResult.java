/*
 * Wraps a response code and a log message; the predicates compare the code with constants of
 * IabHelper, so the tasks branch on isSuccess, isCancel and isAlreadyOwned instead of raw numbers.
 */
package jp.dorravel.lib.payment.v3;

/**
 * Result of an in-app billing operation: a billing response code (0-8) or one of the helper's own
 * codes (1001-1010), and a message for the log.
 */
public class IabResult {
	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		// Every code other than OK counts as a failure, cancels and already-owned included, so
		// callers test those cases before treating a failure as an error.
		return !isSuccess();
	}

	/** 購入キャンセル (billing からも helper からも)
	 */
	public boolean isCancel() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED
				|| mResponse == IabHelper.IABHELPER_USER_CANCELLED;
	}

	public boolean isAlreadyOwned() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
	}

	@Override
	public String toString() {
		return "IabResult: " + mResponse + " " + mMessage;
	}
}
