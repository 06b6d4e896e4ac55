/*
 * Builds the IabHelper in start() and keeps it for all later steps, which reach it through
 * getIabHelper. The parameter check runs before the helper is built, and the subclass's first step
 * runs only from the setup callback. The getters and hooks (payload, request code, filter) give
 * subclasses the values their steps need, and the finish methods are the single place where the
 * helper is released and the caller is told the outcome.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

/**
 * Base of the payment tasks. start() checks the task parameters, sets up billing, and then runs
 * the subclass's steps from onStartStepAction. Every task ends in exactly one of finishOnSuccess,
 * finishOnCancel or finishOnError, which release billing and tell the listener.
 */
public abstract class PaymentTask {
	/** 購入フローの requestCode (onActivityResult で IabHelper に渡す) */
	public static final int REQUEST_CODE = 10001;

	/**
	 * Exactly one of the three methods is called per task, after billing has been released.
	 */
	public interface OnPurchaseFinishListener {
		void onSuccess(PaymentTaskResult result);
		void onCancel(PaymentTaskResult result);
		void onError(PaymentTaskResult result);
	}

	private Activity mActivity;
	private String mBase64PublicKey;
	private PurchaseType mType;
	private String mSku;
	private IabHelper mIabHelper;
	private OnPurchaseFinishListener mListener;

	public PaymentTask(Activity activity, String base64_encode_publickey) {
		mActivity = activity;
		mBase64PublicKey = base64_encode_publickey;
	}

	public void setOnPurchaseFinishedListener(OnPurchaseFinishListener listener) {
		mListener = listener;
	}

	/** 購入するアイテム (購入タスクのみ)
	 */
	public void setPurchaseItem(PurchaseType type, String sku) {
		mType = type;
		mSku = sku;
	}

	public void start() {
		logStepMessage("[start] task start");

		// A parameter failure ends the task before a helper exists; dispose() then finds
		// mIabHelper null and skips releasing it.
		if (!checkTaskParameter()) {
			finishOnError(PaymentTaskResult.taskError("illegal task parameter."));
			return;
		}

		// A new helper is built on every start(), so a task started again replaces the field with
		// a fresh helper.
		mIabHelper = new IabHelper(mActivity, mBase64PublicKey);
		mIabHelper.startSetup(new IabListener.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				logStepMessage("[start] billing setup finished: %s", result);
				if (result.isSuccess()) {
					// The subclass steps begin only here, never on setup failure, so every step
					// can assume a working helper.
					onStartStepAction();
				} else {
					// 課金サービスが使えない
					finishOnError(PaymentTaskResult.create(result));
				}
			}
		});
	}

	protected boolean checkTaskParameter() {
		if (mActivity == null) {
			PurchaseLog.logd("[payment_task] activity must not be null.");
			return false;
		}
		return true;
	}

	/**
	 * The task's first step, run once billing is set up.
	 */
	protected abstract void onStartStepAction();

	protected Activity getActivity() {
		return mActivity;
	}

	protected PurchaseType getType() {
		return mType;
	}

	protected String getSku() {
		return mSku;
	}

	/**
	 * An empty payload is sent to the purchase flow unless a subclass overrides this.
	 */
	protected String getDeveloperPayload() {
		return "";
	}

	protected int getRequestCode() {
		return REQUEST_CODE;
	}

	public IabHelper getIabHelper() {
		return mIabHelper;
	}

	/**
	 * Which owned purchases the task checks. null means all of them.
	 */
	protected Inventory.InventoryFilter getInventoryFilter() {
		// With null the subclass's inventory query applies no filtering; InAppPurchaseTask
		// overrides it to keep only inapp items.
		return null;
	}

	protected void logStepMessage(String format, Object... args) {
		// The tag is prepended to the format itself, so args are still filled into the format's
		// placeholders.
		PurchaseLog.logd("[payment_task]" + format, args);
	}

	/** 購入状態を決済状態ログ (PaymentState) に記録する。同じ注文番号の行は更新される。
	 */
	protected void logState(PurchaseData data) {
		// A new model is made on each call with the activity as context, so every logged state is
		// saved at once.
		new PaymentStateModel(mActivity).save(PaymentState.create(data));
	}

	protected void finishOnSuccess(PaymentTaskResult result) {
		logStepMessage("[finish] success %s", result);
		// Billing is released before the listener runs, so a listener that starts another task
		// does not share this helper.
		dispose();
		if (mListener != null) mListener.onSuccess(result);
	}

	protected void finishOnCancel(PaymentTaskResult result) {
		logStepMessage("[finish] cancel %s", result);
		dispose();
		if (mListener != null) mListener.onCancel(result);
	}

	protected void finishOnError(PaymentTaskResult result) {
		logStepMessage("[finish] error %s", result);
		dispose();
		if (mListener != null) mListener.onError(result);
	}

	private void dispose() {
		if (mIabHelper != null) {
			mIabHelper.dispose();
		}
	}
}
