/*
 * Sends the status check of a purchase to the activity the task runs on. The outcome always
 * arrives through PurchaseStatusCallback, whether the activity answers or this class answers
 * itself.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;

/**
 * A payment task that confirms purchases with the game server. The status check is the purchase
 * activity's checkPurchaseStatus (the activity knows the status URL); on any other activity there
 * is no status API and each check ends as a task error, so nothing is confirmed.
 */
public abstract class PurchaseStatusApiTask extends PaymentTask {

	/**
	 * Gets the outcome of one status check, with the purchase it was about and the consume listener
	 * given to checkPurchaseStatus.
	 */
	public interface PurchaseStatusCallback {
		void onResult(PaymentTaskResult result, PurchaseData data, IabListener.OnConsumeFinishedListener consume_listener);
	}

	public PurchaseStatusApiTask(Activity activity, String base64_encode_publickey) {
		super(activity, base64_encode_publickey);
	}

	/**
	 * When the activity is not a BasePurchaseActivity, the callback runs on the calling thread
	 * before this method returns, so callers must not assume it comes later. The data and
	 * consume_listener are handed back unchanged so the callback can act on the same purchase.
	 */
	public void checkPurchaseStatus(PurchaseData data, PurchaseStatusCallback callback, IabListener.OnConsumeFinishedListener consume_listener) {
		Activity activity = getActivity();
		if (activity instanceof BasePurchaseActivity) {
			((BasePurchaseActivity) activity).checkPurchaseStatus(data, callback, consume_listener);
		} else {
			PurchaseLog.loge("[purchase_status_api_task] no purchase status api on %s", activity);
			callback.onResult(PaymentTaskResult.taskError("no purchase status api."), data, consume_listener);
		}
	}
}
