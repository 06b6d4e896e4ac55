/*
 * A WebViewClient that forwards page start, finish and error events to the shared
 * JsViewClientListener. It takes over every navigation, sending mail links to a mailer, selected
 * hosts to an external browser and everything else back through JsView.loadUrl. Requests whose
 * path matches a JsObject method registered in InvokeResponseFactory are answered by invoking that
 * method. Sync methods return their response, while async ones are started and answered at once
 * with a void response.
 */
package jp.dorravel.novel.otome.webkit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.webkit.response.InvokeResponseFactory;

/**
 * WebViewが中にあるページを開く場合、あるいはAndroidとのインタフェースのアノテーションがついた場合に、機能するクラス。
 *
 */
public class JsViewClient extends WebViewClient {

	protected JsViewClientListener mListener;

	/**
	 * Maps request paths to the JsObject methods registered in the constructor and builds
	 * responses by invoking them.
	 */
	private InvokeResponseFactory mFactory;
	
	protected JsView mJsView;

	protected String loginCookie = "";

	public JsViewClient(Activity activity, JsView jv, JsViewClientListener listener) {
		mJsView = jv;
		mListener = listener;
		
		// create InvokeResponseFactory and register the JsObject methods to it,
		// shouldInterceptRequest refers to it to judge method invocation
		mFactory = new InvokeResponseFactory();
		// Requires JsView to have built its JsObject already. The returned count is only logged.
		int registed = mFactory.register(jv.getJsObject());

		AppLog.logd("[js_view_client] init");
		AppLog.logd("[js_view_client] registered %d", registed);

	}

	/**
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onLoadResource(WebView view, String url) {
		AppLog.logd("[js_view_client] onLoadResource : " + url);

		CookieManager cookieManager = CookieManager.getInstance();
		// Overwritten on every resource load, so it holds the cookies for the most recently loaded
		// URL.
		loginCookie = cookieManager.getCookie(url);
	}

	/**
	 *
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
	 *      java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		AppLog.logd("[js_view_client] onPageStarted : " + url);

		super.onPageStarted(view, url, favicon);

		if (mListener != null) {
			mListener.notifyPageLoadStart(url);
		}

	}

	/**
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, String url) {

		super.onPageFinished(view, url);

		AppLog.logd("[js_view_client] OnPageFinished : " + url);

		if (mListener != null) {
			mListener.notifyPageLoadEnd(url);
		}

	}

	/**
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView,
	 *      java.lang.String)
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Always returns true, so the WebView never navigates by itself. Ordinary links re-enter
		// JsView.loadUrl, which sends http and https to the network client. A null URL throws at
		// startsWith.
		AppLog.logd("[js_view_client] shouldOverrideUrlLoading:" + url);

		// 次の移動先が外部に関するものを判断した場合は、出口を変える
		if (url.startsWith("mailto:")) {
			mJsView.startExternalMailer(url);
		} else if (url.startsWith("market:") || url.matches("^https?://(www\\.facebook|twitter|play\\.google)\\.com.*")) {
			mJsView.startExternalBrowser(url);
		} else {
			// リダミレクトさせる
			mJsView.loadUrl(url);
		}

		// webviewの表示しないように
		return true;

	}

	/**
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#shouldInterceptRequest(android.webkit.WebView, java.lang.String)
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
				
		AppLog.logd("[js_view_client] shouldInterceptRequest:" + url);

        // judge for content fetch which specifies js object method as path tag
        Uri uri = Uri.parse(url);
        
        if(mFactory.containsMethodPath(uri.getPath())) {
        	
        	// sync and async method can be checked with MethodInfo	
        	InvokeResponseFactory.MethodInfo methodInfo = mFactory.getMethodInfo(uri.getPath());
        	
        	// This callback runs off the UI thread, so UI-thread methods are posted to mHandler.
        	AppLog.logd("[js_view_client] sync:%b uithread:%b",methodInfo.isSync(), methodInfo.isUiThread());
        	
        	if(methodInfo.isSync()) {
        		// The latch lets this request thread block until the posted runnable has produced
        		// its result.
        		final CountDownLatch signal = new CountDownLatch(1);
        		// A one-element array lets the anonymous runnable hand its result back to this
        		// thread.
        		if(methodInfo.isUiThread()) {
        			// each request has its own holder for its result
        			final WebResourceResponse[] response = new WebResourceResponse[1];
            		// sync ui thread, waits up to one second for the result
            		mHandler.post(new Runnable() {
            			@Override
            			public void run() {
        	        		AppLog.logd("[js_view_client] containsMethodPath");
            				// js object content request with specified path uri
            				response[0] = mFactory.createResponse(url);
                			AppLog.logd("[js_view_client] response : " + response[0]);
            				signal.countDown();
            			}
            		});
        			try {
        				// Waits at most one second. On a timeout or interrupt, response[0] may
        				// still be null, and the WebView then loads the URL as an ordinary
        				// request.
        				signal.await(1, TimeUnit.SECONDS);
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        			}        			
        			return response[0];
        		} else {
        			// sync else
    				// js object content request with specified path uri
    				return mFactory.createResponse(url);
        		}        		
        	} else {
        		// For async methods the result of createResponse is discarded. The page gets the
        		// void response immediately, before the method has run.
        		if(methodInfo.isUiThread()) {
        			// async ui thread
        			mHandler.post(new Runnable() {
        				@Override
        				public void run() {
        					mFactory.createResponse(url);
        				}
        			});        			
        		} else {
                    // Runs on the shared thread pool, so several async calls may execute
                    // concurrently.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(final Void... params) {
                            mFactory.createResponse(url);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);        			
        		}
        		// return void response
        		return mFactory.createVoidResponse(url);
        	}
        	
        } else {
    		// Paths that are not registered are left to the default handling.
    		AppLog.logd("[js_view_client] not containsMethodPath");

        	// case of web resource
        	return super.shouldInterceptRequest(view, url);
        }				
		        
	}
	
    
    /**
     * Handler() binds to the looper of the constructing thread, so JsViewClient must be
     * constructed on the UI thread for the posted runnables to run there.
     */
    private Handler mHandler = new Handler();

	/**
	 * (non-Javadoc)
	 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The listener's boolean result is ignored here. JsViewNetworkClient also calls this
		// method directly with its own error codes.
		AppLog.logd("[js_view_client] onReceivedError => " + errorCode + " : " + description + " -> " + failingUrl);

		if (mListener != null) {
			mListener.handleOnPageNotFound(view, errorCode, description, failingUrl);
		}
	}

}
