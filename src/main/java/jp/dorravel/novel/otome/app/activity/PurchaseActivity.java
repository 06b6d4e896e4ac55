/*
 * Extends the shared purchase activity so that each purchase is checked with a server over HTTP.
 * Callers build the start bundle with getPurchaseBundle, which adds a status URL, and
 * inputRequestBundle rejects any bundle that lacks it. onCreate creates a Volley queue and
 * mFoxClient. checkPurchaseStatus posts the purchase's encrypted data to the stored URL through
 * PurchaseRequest. Both the success listener and the error listener pass a PaymentTaskResult with
 * a status code to the callback, together with the consume listener. Activity results that carry
 * data are also passed to mFoxClient.
 */
package jp.dorravel.novel.otome.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.novel.otome.client.AppClientSetting;
import jp.dorravel.novel.otome.client.ad.FoxClient;
import jp.dorravel.novel.otome.payment.PaymentSettings;

public class PurchaseActivity extends BasePurchaseActivity {
	/**
	 * Bundle key under which getPurchaseBundle stores the status URL and inputRequestBundle reads
	 * it back.
	 */
	public static String KEY_BUNDLE_PURCHASE_STATUS_URL = "url";
	private String mPurchaseStatusUrl;
	private RequestQueue mQueue;
	private FoxClient mFoxClient;

	/**
	 * Starts from the base bundle and adds the status URL, so the result passes the extra check in
	 * inputRequestBundle.
	 */
	public static Bundle getPurchaseBundle(PurchaseType purchaseType, String purchaseKey, String purchaseStatusUrl) {
		Bundle args = BasePurchaseActivity.getPurchaseBundle(purchaseType, purchaseKey);
		args.putString(KEY_BUNDLE_PURCHASE_STATUS_URL, purchaseStatusUrl);
		return args;
	}
	
	@Override
	protected boolean inputRequestBundle(Bundle args) {
		if (super.inputRequestBundle(args)) {
			mPurchaseStatusUrl = args.getString(KEY_BUNDLE_PURCHASE_STATUS_URL);
			// A bundle that passes the parent check but has no URL still returns false, so a
			// purchase is not set up without somewhere to report it.
			return ( mPurchaseStatusUrl != null);
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Runs after the parent has handled the result. mFoxClient is null until onCreate has run,
		// and a result without an Intent is skipped.
		if ((mFoxClient != null ) && (data != null)) {
			AppLog.logd("[purchase] send data to fox. %s", data.toString());
			mFoxClient.savePurchaseData(data);
		}
	}

	// ----------------------------------------------------------------------------- //
	// 
	// Life cycle
	// 
	// ----------------------------------------------------------------------------- //
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One queue per activity is shared by all status checks and is stopped in onDestroy.
		mQueue = Volley.newRequestQueue(this);
		mFoxClient = new FoxClient(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The queue exists only after onCreate, hence the null check.
		if (mQueue != null) {
			mQueue.stop();
			mQueue.cancelAll(this);
		}
	}
	
	@Override
	protected String getBase64PublicKey() {
		return PaymentSettings.getBase64PublicKey(this);
	}
	
    @Override
    protected Inventory.InventoryFilter getConsumableFilter(){
    	return new Inventory.InventoryFilter() {
    		@Override
    		public boolean isMatch(PurchaseData data) {
    			if (data != null) {
    				// Counts as consumable only if the item type is inapp and the SKU does not
    				// start with "unconsumable.". For example, "unconsumable.x" returns false, as
    				// does a null SKU or any other item type.
    				if (PurchaseType.inapp.toString().equals(data.getItemType())) {
    					String consumableIsbnCode = data.getSku();
    					if (consumableIsbnCode != null) {
    						if (!consumableIsbnCode.startsWith("unconsumable.")) {
    							return true;
    						}
    					}
    				}
    			}
    			return false;
    		}
    	};
    }
    
    /**
     * One Volley POST per purchase. mInfo is kept for getParams, which builds the body, while the
     * listeners capture info directly.
     */
    private class PurchaseRequest extends StringRequest {
		private PurchaseData mInfo;

		public PurchaseRequest(final String url, final PurchaseData info, final PurchaseStatusApiTask.PurchaseStatusCallback purchaseStatusCallback, final IabListener.OnConsumeFinishedListener consumeFinishedListener) {
    		super(Method.POST, url, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					PurchaseLog.logd("[purchase_activity] onResponse");
					PurchaseLog.logd("[purchase_activity] 200 %s", url);
					PurchaseLog.logd("[purchase_activity] result: %s", result);

					// The response body is only logged, and any successful response is reported as
					// status 200.
					PaymentTaskResult taskResult = PaymentTaskResult.serverResult(200);

					purchaseStatusCallback.onResult(taskResult, info, consumeFinishedListener);
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError result) {
					PurchaseLog.logd("[purchase_activity] onErrorResponse");
					// 600 is the default when no HTTP response came back. When the server did
					// answer, its status code, such as 404, replaces it.
					PaymentTaskResult taskResult = PaymentTaskResult.serverResult(600);
					if (result != null) {
						PurchaseLog.logd("[purchase_activity] Error Message: %s", result.getMessage());

						if (result != null) {
			            	if (result.networkResponse != null) {
			            		PurchaseLog.logd("[purchase_activity] %03d %s", result.networkResponse.statusCode, url);
			            		taskResult = PaymentTaskResult.serverResult(result.networkResponse.statusCode);
			            	}
			            }
					}
					purchaseStatusCallback.onResult(taskResult, info, consumeFinishedListener);
				}
			});
    		mInfo = info;
    	}
    
	    @Override
	    public Map<String, String> getHeaders() throws AuthFailureError {
	    	// Copies the default headers into a new map, passes that map to
	    	// getAdditionalHttpHeaders and returns it, so any headers that call puts into it are
	    	// sent.
	    	Map<String, String> headers = super.getHeaders();
	    	HashMap<String, String> newHeaders = new HashMap<String, String>(headers);
	    	
	    	AppClientSetting setting = new AppClientSetting(PurchaseActivity.this.getApplicationContext());
	    	setting.getAdditionalHttpHeaders(newHeaders);
	    	
	    	for (Map.Entry<String, String> entry : newHeaders.entrySet()) {
	    		AppLog.logd("[network_client] header: [%s]:%s", entry.getKey(), entry.getValue());
	    	}

	    	return newHeaders;
	    }
	    
	    @Override
	    protected Map<String, String> getParams() throws AuthFailureError {
	    	// The body carries a single form field, purchase_data, holding the purchase's
	    	// encrypted original data.
	    	String purchasedData = mInfo.getEncryptedOriginalData(PurchaseActivity.this);
            
	    	Map<String, String> params = new HashMap<String, String>();
	    	params.put("purchase_data", purchasedData);
	    	
	    	return params;
		}
	}
    
    @Override
    public void checkPurchaseStatus(final PurchaseData info, final PurchaseStatusApiTask.PurchaseStatusCallback purchaseStatusCallback, final IabListener.OnConsumeFinishedListener consumeFinishedListener) {
    	// A new request is built on each call, so every purchase gets its own callback and consume
    	// listener. start() is called after add so the queue runs the request.
    	PurchaseRequest request = new PurchaseRequest(mPurchaseStatusUrl, info, purchaseStatusCallback, consumeFinishedListener);
    	mQueue.add(request);
    	mQueue.start();
    }
}
