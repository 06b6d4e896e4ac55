package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (IInAppBillingService, API version 3), as
 * host.PlayStore installs it. It answers as for a user who has paid nothing: billing supported,
 * nothing owned, SKU details only for the SKUs entered with addSku, a buy intent only for those
 * SKUs, whose screen (stubs.BuyActivity) ends cancelled, and consume of an unknown token refused.
 * Only addOwned, which only tests call, makes it hold an owned purchase. It signs nothing.
 */
public class BillingService extends IInAppBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** type -> sku -> details JSON */
	private final Map<String, Map<String, String>> mSkus = new LinkedHashMap<>();
	/** owned purchases as {type, purchase JSON, signature} */
	private final List<String[]> mOwned = new ArrayList<>();

	public BillingService(Context context) {
		mContext = context;
	}

	/** Enters the details getSkuDetails answers for sku of type ("inapp" or "subs"). */
	public synchronized BillingService addSku(String type, String sku, String title, String price) {
		try {
			// These details have only four fields, while Play's details also carry description,
			// price_amount_micros and price_currency_code.
			JSONObject details = new JSONObject()
					.put("productId", sku).put("type", type).put("title", title).put("price", price);
			if (!mSkus.containsKey(type)) mSkus.put(type, new LinkedHashMap<String, String>());
			mSkus.get(type).put(sku, details.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	/** For tests only: makes getPurchases answer this purchase of type as owned. */
	public synchronized BillingService addOwned(String type, String purchaseJson, String signature) {
		mOwned.add(new String[]{type, purchaseJson, signature});
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// apiVersion, packageName and type are not checked, while Play answers BILLING_UNAVAILABLE
		// (3) for an API version it does not support.
		return RESULT_OK;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		Map<String, String> known = mSkus.get(type);
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (known != null && known.containsKey(sku)) details.add(known.get(sku));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** A SKU not entered with addSku is unavailable, an owned one already owned. */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (!mSkus.containsKey(type) || !mSkus.get(type).containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
			return answer;
		}
		for (String[] owned : mOwned) {
			if (owned[0].equals(type) && sku.equals(field(owned[1], "productId"))) {
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return answer;
			}
		}
		Intent buy = new Intent(mContext, BuyActivity.class).putExtra("sku", sku).putExtra("type", type);
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, buy,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>();
		ArrayList<String> data = new ArrayList<>();
		ArrayList<String> signatures = new ArrayList<>();
		for (String[] owned : mOwned) {
			if (owned[0].equals(type)) {
				skus.add(field(owned[1], "productId"));
				data.add(owned[1]);
				signatures.add(owned[2]);
			}
		}
		// All purchases come in one answer and continuationToken is ignored, so
		// INAPP_CONTINUATION_TOKEN is never set, while Play adds it when more purchases remain.
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	/** Removes the owned in-app purchase with this token; an unknown token is refused. */
	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = mOwned.iterator(); it.hasNext(); ) {
			String[] owned = it.next();
			if (owned[0].equals("inapp") && purchaseToken.equals(field(owned[1], "purchaseToken"))) {
				it.remove();
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return "";
		}
	}
}
