/*
 * Subclasses supply the public key, the consumable filter and server confirmation; the screen
 * reads type and sku from the launch bundle, builds a SubscriptionTask or an InAppPurchaseTask,
 * passes activity results on to the task's IabHelper, and disposes of that helper when destroyed.
 * The static helpers build the bundle and intent, and the caller needs startActivityForResult to
 * receive the outcome.
 */
package jp.dorravel.lib.payment.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.InAppPurchaseTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.lib.payment.v3.task.SubscriptionTask;

/**
 * A screen (a progress over the caller) that runs one purchase task for the item in its launch
 * bundle and finishes with the task's outcome: RESULT_OK, RESULT_CANCELED, or RESULT_FIRST_USER
 * with the message under "error" in the bundle. The result intent always carries the launch bundle
 * under "bundle", so the caller gets back what it put in.
 */
public abstract class BasePurchaseActivity extends Activity {
	public static final String KEY_INTENT_BUNDLE = "bundle";
	public static final String KEY_BUNDLE_PURCHASE_TYPE = "purchase_type";
	public static final String KEY_BUNDLE_SKU = "sku";
	public static final String KEY_BUNDLE_ERROR = "error";

	/**
	 * Alias of RESULT_FIRST_USER, so it never collides with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_ERROR = RESULT_FIRST_USER;

	/**
	 * The launch bundle, returned in every result; replaced by an empty one when missing so that
	 * finishWithError can still write into it.
	 */
	private Bundle mBundle;
	private PurchaseType mPurchaseType;
	private String mSku;
	private PaymentTask mTask;

	public static Bundle getPurchaseBundle(PurchaseType purchaseType, String sku) {
		Bundle args = new Bundle();
		// The type is stored by its toString, which inputRequestBundle matches back against
		// PurchaseType.values().
		args.putString(KEY_BUNDLE_PURCHASE_TYPE, purchaseType.toString());
		args.putString(KEY_BUNDLE_SKU, sku);
		return args;
	}

	public static Intent getPurchaseIntent(Context context, Class<? extends BasePurchaseActivity> activityClass, Bundle args) {
		Intent intent = new Intent(context, activityClass);
		intent.putExtra(KEY_INTENT_BUNDLE, args);
		return intent;
	}

	/**
	 * Reads the launch bundle; false (the screen then ends with an error) when the type or the
	 * sku is missing.
	 */
	protected boolean inputRequestBundle(Bundle args) {
		if (args == null) return false;
		String type = args.getString(KEY_BUNDLE_PURCHASE_TYPE);
		// A scan instead of valueOf, so an unknown or null type leaves mPurchaseType null rather
		// than throwing.
		for (PurchaseType t : PurchaseType.values()) {
			if (t.toString().equals(type)) {
				mPurchaseType = t;
			}
		}
		mSku = args.getString(KEY_BUNDLE_SKU);
		// The sku is only checked for null, so an empty string passes.
		return (mPurchaseType != null && mSku != null);
	}

	protected abstract String getBase64PublicKey();

	/**
	 * Which owned in-app items are consumed.
	 */
	protected abstract Inventory.InventoryFilter getConsumableFilter();

	/**
	 * Confirms a purchase with the game server; the outcome goes to callback.onResult with data
	 * and consumeFinishedListener.
	 */
	public abstract void checkPurchaseStatus(PurchaseData data, PurchaseStatusApiTask.PurchaseStatusCallback callback, IabListener.OnConsumeFinishedListener consumeFinishedListener);

	// ----------------------------------------------------------------------------- //
	//
	// Life cycle
	//
	// ----------------------------------------------------------------------------- //

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so the dialog style applies to this window.
		setTheme(R.style.PaymentTheme_Dialog);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_purchase);

		mBundle = getIntent().getBundleExtra(KEY_INTENT_BUNDLE);
		if (!inputRequestBundle(mBundle)) {
			PurchaseLog.loge("[base_purchase_activity] illegal purchase bundle: %s", mBundle);
			// finishWithError writes the message into mBundle, so a missing bundle is replaced
			// first.
			if (mBundle == null) mBundle = new Bundle();
			finishWithError(getString(R.string.__lib_purchase_billing_error_general_message));
			// Returning here skips task creation; onDestroy then sees a null mTask and disposes of
			// nothing.
			return;
		}

		// The task is built only after the bundle checked out, since it needs the type and sku.
		mTask = createTask();
		mTask.setPurchaseItem(mPurchaseType, mSku);
		mTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {
			@Override
			public void onSuccess(PaymentTaskResult result) {
				finishWithResult(RESULT_OK);
			}

			@Override
			public void onCancel(PaymentTaskResult result) {
				finishWithResult(RESULT_CANCELED);
			}

			@Override
			public void onError(PaymentTaskResult result) {
				finishWithError(result.getMessage(BasePurchaseActivity.this));
			}
		});
		// Started after the listener is attached, so no outcome can be reported before there is
		// someone to hear it.
		mTask.start();
	}

	private PaymentTask createTask() {
		// Subscriptions get their own task; every other type gets an in-app task.
		if (mPurchaseType == PurchaseType.subs) {
			return new SubscriptionTask(this, getBase64PublicKey());
		}
		// The anonymous subclass routes the task's getInventoryFilter to this activity's abstract
		// getConsumableFilter.
		return new InAppPurchaseTask(this, getBase64PublicKey()) {
			@Override
			protected Inventory.InventoryFilter getInventoryFilter() {
				return getConsumableFilter();
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 課金画面の結果は IabHelper に渡す
		if (mTask != null && mTask.getIabHelper() != null) {
			// The helper returns false for request codes other than the running purchase flow's,
			// so unrelated results change nothing.
			mTask.getIabHelper().handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds the billing service when the screen goes away, whether it finished itself or was
		// destroyed by the system.
		if (mTask != null && mTask.getIabHelper() != null) {
			mTask.getIabHelper().dispose();
		}
	}

	private void finishWithError(String message) {
		PurchaseLog.loge("[base_purchase_activity] purchase error: %s", message);
		// The message is added to the caller's own bundle, so the result carries both the original
		// keys and the error.
		mBundle.putString(KEY_BUNDLE_ERROR, message);
		finishWithResult(RESULT_ERROR);
	}

	private void finishWithResult(int resultCode) {
		Intent data = new Intent();
		// Every outcome returns the same bundle, which lets the caller match the result to the
		// purchase it asked for.
		data.putExtra(KEY_INTENT_BUNDLE, mBundle);
		setResult(resultCode, data);
		finish();
	}
}
