/*
 * Caches SKU details in a private SharedPreferences file: the key is the SKU and the value is the
 * original JSON of its details. updateAsync sets up its own billing helper, queries the inventory
 * with details, writes each returned SkuInfo and disposes the helper on every path. getSkuInfo
 * reads the file back and rebuilds a SkuInfo from it. The preferences file is the only state the
 * two share.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

import java.util.Arrays;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.SkuInfo;

/**
 * SKU details (title, price) from billing. updateAsync fetches them and keeps each one in the
 * preferences, so getSkuInfo answers at once, on any instance, with the last fetched details.
 */
public class SkuListTask {
	private static final String PREFERENCE_NAME = "__lib_purchase_sku_info";

	private Context mContext;
	private String mBase64PublicKey;

	public SkuListTask(Context context, String base64_encode_publickey) {
		mContext = context;
		mBase64PublicKey = base64_encode_publickey;
	}

	/** 指定SKUの詳細情報を取得 (未取得のSKUは null)
	 */
	public SkuInfo getSkuInfo(String sku) {
		// An unknown SKU gives null; stored JSON that no longer parses also gives null after
		// logging, and the entry is left as it is.
		String json = pref().getString(sku, null);
		if (json == null) return null;
		try {
			return new SkuInfo(json);
		} catch (JSONException e) {
			PurchaseLog.loge("[sku_list_task] broken sku info: %s", json);
			return null;
		}
	}

	/**
	 * Fetches the details of the given SKUs in the background; failures are only logged and the
	 * details kept before stay.
	 */
	public void updateAsync(final String[] skus) {
		// Each call creates its own helper and disposes it after a setup failure or after the
		// query finishes, so calls that overlap don't share one.
		final IabHelper helper = new IabHelper(mContext, mBase64PublicKey);
		helper.startSetup(new IabListener.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					PurchaseLog.loge("[sku_list_task] setup failure: %s", result);
					helper.dispose();
					return;
				}
				// The true flag asks for SKU details. Only the SKUs the query returns are written,
				// so any other SKU keeps its older entry.
				helper.queryInventoryAsync(true, Arrays.asList(skus), new IabListener.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isSuccess()) {
							SharedPreferences.Editor editor = pref().edit();
							for (SkuInfo info : inventory.getAllSkuInfo()) {
								editor.putString(info.getSku(), info.getOriginalJson());
							}
							// commit writes before returning, so getSkuInfo sees the new entries
							// as soon as this callback ends.
							editor.commit();
						} else {
							PurchaseLog.loge("[sku_list_task] query failure: %s", result);
						}
						helper.dispose();
					}
				});
			}
		});
	}

	private SharedPreferences pref() {
		return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
}
