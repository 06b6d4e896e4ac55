/*
 * Wraps the IInAppBillingService AIDL interface: startSetup binds and checks support,
 * launchPurchaseFlow and handleActivityResult carry one purchase through an activity result, and
 * queryInventoryAsync and consumeAsync make blocking service calls on their own threads and post
 * the results back through mHandler. mService is set on connection and cleared on disconnect or
 * dispose, and the purchase fields hold one pending flow at a time. Results carry the service's
 * billing codes from 0 up or the helper's own codes from 1001 up.
 */
package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;

/**
 * Talks to Google Play's in-app billing service (API version 3). startSetup binds to the service;
 * the other calls need a successful setup. Purchases are accepted only when their signature
 * verifies with the app's public key. Every listener is called on the main thread.
 */
public class IabHelper {
	// Billing response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// IAB Helper error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = 1001;
	public static final int IABHELPER_BAD_RESPONSE = 1002;
	public static final int IABHELPER_VERIFICATION_FAILED = 1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = 1004;
	public static final int IABHELPER_USER_CANCELLED = 1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = 1006;
	public static final int IABHELPER_MISSING_TOKEN = 1007;
	public static final int IABHELPER_UNKNOWN_ERROR = 1008;
	public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = 1009;
	public static final int IABHELPER_INVALID_CONSUMPTION = 1010;

	// Keys for the responses from the billing service
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String BIND_PACKAGE = "com.android.vending";

	/**
	 * Every service call passes this version, so the service answers as billing API 3.
	 */
	private static final int API_VERSION = 3;

	private Context mContext;
	private String mSignatureBase64;
	/**
	 * Handler bound to the main looper, through which the worker threads hand their results back.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Set during setup; while it is false, launchPurchaseFlow refuses subscription purchases and
	 * queryInventory skips subscriptions.
	 */
	private boolean mSubscriptionsSupported = false;

	// 購入フローの結果待ち
	private int mRequestCode;
	/**
	 * Item type of the pending purchase, given to PurchaseData when the result comes back.
	 */
	private String mPurchasingItemType;
	/**
	 * Non-null only while a purchase flow waits for its result; handleActivityResult clears it
	 * before calling it, so each flow reports once.
	 */
	private IabListener.OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		// The application context outlives any activity, so the binding is not tied to the screen
		// that created the helper.
		mContext = context.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binds to the billing service. When no billing service is installed, the listener gets
	 * BILLING_UNAVAILABLE at once and nothing is bound.
	 */
	public void startSetup(final IabListener.OnIabSetupFinishedListener listener) {
		PurchaseLog.logd("[iab_helper] starting in-app billing setup.");
		// Kept in a field because dispose has to pass the same object to unbindService.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				PurchaseLog.logd("[iab_helper] billing service disconnected.");
				// Cleared when the binding is lost; the setup listener is not called again.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				PurchaseLog.logd("[iab_helper] billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app support decides whether setup succeeds at all; any non-OK code
					// becomes the setup result.
					int response = mService.isBillingSupported(API_VERSION, packageName, PurchaseType.inapp.toString());
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Subscription support only sets mSubscriptionsSupported; a failure here still
					// lets setup succeed.
					response = mService.isBillingSupported(API_VERSION, packageName, PurchaseType.subs.toString());
					mSubscriptionsSupported = (response == BILLING_RESPONSE_RESULT_OK);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
					return;
				}
				// Reached only after both checks ran without a RemoteException.
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		};

		// Setting the package limits the intent to the Google Play app, and queryIntentServices
		// confirms that it provides the service before binding.
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(BIND_PACKAGE);
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services != null && !services.isEmpty()) {
			// Setup finishes later, in onServiceConnected on the main thread, not within this
			// call.
			mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			// 課金サービスがない端末
			mServiceConn = null;
			// Called synchronously, before startSetup returns.
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds from the billing service. The helper cannot be used afterwards.
	 */
	public void dispose() {
		// Skipped when binding never happened, since unbindService throws IllegalArgumentException
		// for a connection it does not know.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// Dropping the listener makes any later handleActivityResult return false.
		mPurchaseListener = null;
	}

	/**
	 * Starts the billing service's purchase screen for the result; its outcome comes back through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
								   IabListener.OnIabPurchaseFinishedListener listener, String extraData) {
		// Checked before touching the service, using the flag startSetup recorded.
		if (PurchaseType.subs.toString().equals(itemType) && !mSubscriptionsSupported) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
			return;
		}

		try {
			PurchaseLog.logd("[iab_helper] constructing buy intent for %s, item type: %s", sku, itemType);
			// extraData goes to the service as the developer payload that comes back inside the
			// purchase JSON.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}

			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The pending state is stored just before launching, so handleActivityResult can match
			// this request code and reach the listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The empty Intent and zero flags add nothing to the sender's own intent.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the purchase screen's result. Returns false when the request code is not the one of
	 * the running purchase flow.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false when no flow is pending, such as after dispose or when the same result is
		// delivered a second time.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;

		IabListener.OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so a listener that starts a new flow does not have its new
		// listener wiped afterwards.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}

		// The response code, purchase JSON and signature all travel as extras of the result
		// intent.
		int responseCode = getResponseCodeFromBundle(data.getExtras());
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

		// Success needs both the activity result and the billing code to be OK; the data is then
		// parsed and its signature checked before the purchase is handed over.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			PurchaseData purchase;
			try {
				// Parsing before verification lets the failure log name the sku.
				purchase = new PurchaseData(mPurchasingItemType, purchaseData);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// 署名の検証
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				PurchaseLog.loge("[iab_helper] purchase signature verification FAILED for sku %s", purchase.getSku());
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Queries owned items of both types and, when querySkuDetails is true, the SKU details of the
	 * owned items and of moreSkus, on a background thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
									final IabListener.QueryInventoryFinishedListener listener) {
		// A new thread per call; the Inventory is filled there and reaches the main thread only
		// when complete.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inv = new Inventory();
				int response;
				try {
					response = queryInventory(querySkuDetails, moreSkus, inv);
				} catch (RemoteException e) {
					// Exceptions become helper codes, so the listener gets a result in every case.
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory refresh " + (response == BILLING_RESPONSE_RESULT_OK ? "successful." : "failed."));
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// On failure the partly filled inventory is dropped and the listener gets
						// null.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
					}
				});
			}
		}, "iab-query-inventory").start();
	}

	private int queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv) throws RemoteException, JSONException {
		// Order: in-app purchases, in-app details, then the same two for subscriptions; the first
		// non-OK code ends the chain and is returned.
		int r = queryPurchases(inv, PurchaseType.inapp.toString());
		if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
			r = querySkuDetails(PurchaseType.inapp.toString(), inv, moreSkus);
		}
		// Subscriptions are skipped without error when setup found them unsupported.
		if (r == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
			r = queryPurchases(inv, PurchaseType.subs.toString());
			if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
				r = querySkuDetails(PurchaseType.subs.toString(), inv, moreSkus);
			}
		}
		return r;
	}

	private int queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException {
		// Set when any item fails its signature check; the loop still runs to the end so that
		// valid items are kept.
		boolean verificationFailed = false;
		String continueToken = null;

		// The service returns owned items in pages; each page's continuation token asks for the
		// next, until the token is null or empty.
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			// All three lists must be present, although only the data and signature lists are read
			// afterwards.
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
				return IABHELPER_BAD_RESPONSE;
			}

			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data and signature lists are read side by side by index.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
					inv.addPurchase(new PurchaseData(itemType, purchaseData));
				} else {
					// 署名が正しくない購入は所持品に入れない
					PurchaseLog.loge("[iab_helper] purchase signature verification FAILED. Not adding item: %s", purchaseData);
					verificationFailed = true;
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));

		// A failed signature makes the whole query fail even though the valid items were added;
		// queryInventoryAsync then hands its listener null instead of the inventory.
		return verificationFailed ? IABHELPER_VERIFICATION_FAILED : BILLING_RESPONSE_RESULT_OK;
	}

	private int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus of this type first, then each sku of moreSkus not yet listed: owned [a] with
		// moreSkus [a, b] queries [a, b].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus(itemType));
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// Nothing to ask about counts as success without a service call.
		if (skuList.isEmpty()) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, querySkus);
		// Without a details list, a non-OK code is passed on, and an OK or missing code is treated
		// as a bad response.
		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCodeFromBundle(skuDetails);
			return (response != BILLING_RESPONSE_RESULT_OK) ? response : IABHELPER_BAD_RESPONSE;
		}

		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			// A JSONException from parsing any entry ends the whole query as
			// IABHELPER_BAD_RESPONSE.
			inv.addSkuInfo(new SkuInfo(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Consumes an owned in-app item on a background thread.
	 */
	public void consumeAsync(final PurchaseData purchase, final IabListener.OnConsumeFinishedListener listener) {
		// Consumption runs off the main thread because consumePurchase blocks on the service.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null listener is allowed; the consume still takes place.
						if (listener != null) {
							listener.onConsumeFinished(purchase, result);
						}
					}
				});
			}
		}, "iab-consume").start();
	}

	private IabResult consume(PurchaseData purchase) {
		// Only in-app items can be consumed, so subscriptions are refused before any service call.
		if (!PurchaseType.inapp.toString().equals(purchase.getItemType())) {
			return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Items of type '" + purchase.getItemType() + "' can't be consumed.");
		}
		String token = purchase.getToken();
		// The token identifies the purchase to consumePurchase, so an empty one ends early.
		if (TextUtils.isEmpty(token)) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
		}
		PurchaseLog.logd("[iab_helper] successfully consumed sku: %s", purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/**
	 * A missing response code means OK, as the billing service leaves it out then.
	 */
	private static int getResponseCodeFromBundle(Bundle b) {
		// A null bundle counts as OK as well, the same as a missing key.
		Object o = (b != null) ? b.get(RESPONSE_CODE) : null;
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			// Long values are narrowed to int.
			return (int) ((Long) o).longValue();
		}
		// Any other type, such as a String, is reported as a bad response.
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * True only when signature is the RSA (SHA1withRSA) signature of signedData made with the key
	 * whose public part is base64PublicKey. A key that cannot be read verifies nothing.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any empty input fails verification without the key being tried.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			// The decoded key must be an X.509 SubjectPublicKeyInfo structure, the form
			// X509EncodedKeySpec expects.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			PurchaseLog.loge("[iab_helper] signature verification error: %s", e.toString());
			return false;
		}
	}
}
