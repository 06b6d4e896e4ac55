/*
 * A WebView subclass that turns on JavaScript, exposes a bridge object to page scripts, and
 * attaches one view client, one chrome client and a network client that all share a single
 * JsViewClientListener. Loads are split by scheme. http and https URLs are fetched by
 * JsViewNetworkClient, which later feeds the body back through loadDataWithBaseURL. Every other
 * URL goes straight to the WebView. The last requested URL is remembered, so getUrl and the path
 * helpers still see the remote address after content arrives as data. Construction needs an
 * Activity context, and initJs must run before initClient.
 */
package jp.dorravel.novel.otome.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.client.AppClientSetting;

/**
 * WebViewのカスタマイズして、コンテンツ群が出力並びにAndroidとのインタフェースで動くようにする。
 *
 */
public class JsView extends WebView {

	/**
	 * Name of the app-private directory, created by getDir in initOptions, that holds the DOM
	 * storage databases.
	 */
	public static final String LOCALSTRAGE_DIR = "localstrage";

	public static final String APP_CACHE_PATH = "/tmp/cache/";

	public static final int APP_CACHE_SIZE = 0;

	/**
	 * Page scripts reach mJsObject through this global name.
	 */
	public static final String JAVASCRIPT_INTERFACE = "mf";

	private Activity mActivity;

	private JsObject mJsObject;

	private JsViewClient mJsViewClient;

	private JsViewClientListener mJsViewClientListener;

	private JsViewNetworkClient mJsViewNetworkClient;

	private GestureDetector mGestureDetector;

	private AppClientSetting mAppClientSetting;

	/**
	 * Set on every loadUrl call. getUrl falls back to it when the WebView's own URL is not http or
	 * https.
	 */
	private String mLastRequestUrl;

	public JsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}

	public JsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}

	public JsView(Context context) {
		super(context);
		this.init(context);
	}

	protected void init(Context context) {
		// The cast throws ClassCastException if the view is built from a non-Activity context,
		// such as the application context.
		mActivity = (Activity) context;
		// initJs has to come first, because the JsViewClient constructor registers the methods of
		// getJsObject() and would otherwise see null.
		initJs();
		initClient();
		initOptions();
		initEvent();
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void initJs() {
		getSettings().setJavaScriptEnabled(true);
		mJsObject = new JsObject(mActivity, this);
		addJavascriptInterface(mJsObject, JAVASCRIPT_INTERFACE);
	}

	protected void initOptions() {
		String dbPath = mActivity.getDir(LOCALSTRAGE_DIR, Context.MODE_PRIVATE).getPath();

		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabaseEnabled(true);
		getSettings().setDatabasePath(dbPath);

		setVerticalScrollbarOverlay(true);
		setVerticalScrollBarEnabled(false);

		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setSupportZoom(false);

		// キャッシュを有効にする。
		getSettings().setAppCacheEnabled(true);
		getSettings().setAppCacheMaxSize(APP_CACHE_SIZE);
		getSettings().setAppCachePath(APP_CACHE_PATH);

		mAppClientSetting = new AppClientSetting(mActivity.getApplicationContext());

		// Remote debugging is switched on only when app logging is enabled and the device is at
		// least KitKat, the first level that has this static method.
		if (AppLog.isEnableLog() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setWebContentsDebuggingEnabled(true);
		}
	}

	protected void initEvent() {
		setFocusable(true);
		mGestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});

	}

	// private logic

	private void initClient() {
		// This one listener is handed to both clients, and JsViewNetworkClient reaches it later
		// through getJsViewClientListener.
		mJsViewClientListener = new JsViewClientListener(mActivity, this);

		mJsViewClient = new JsViewClient(mActivity, this, mJsViewClientListener);
		setWebViewClient(mJsViewClient);

		JsChromeClient chromeClient = new JsChromeClient(mActivity, this, mJsViewClientListener);
		setWebChromeClient(chromeClient);

		mJsViewNetworkClient = new JsViewNetworkClient(mActivity.getApplicationContext());
	}

	// getter / setter

	public JsViewClientListener getJsViewClientListener() {
		return mJsViewClientListener;
	}

	public JsViewClient getJsViewClient() {
		return mJsViewClient;
	}

	public JsObject getJsObject() {
		return mJsObject;
	}

	// public method

	/**
	 * 外部ブラウザを起動する。
	 * @param url
	 */
	public void startExternalBrowser(String url) {

		// If no installed app can handle the URI, the exception is printed and the call returns
		// without effect.
		if (mActivity != null) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 外部メーラーを起動する。
	 * @param url
	 */
	public void startExternalMailer(String url) {
		// Unlike startExternalBrowser, there is no null check or catch here, so
		// ActivityNotFoundException reaches the caller.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(url));
		mActivity.startActivity(intent);
	}

	/**
	 * HTTPヘッダーに付加するパラメータデータ群を返す。
	 *
	 * @param headers
	 *        HTTPヘッダーに付加するパラメータデータ群
	 * @return HTTPヘッダーに付加するパラメータデータ群
	 */
	public Map<String, String> getAdditionalHttpHeaders(Map<String, String> headers) {
		// Which headers are added is decided by AppClientSetting. Each resulting pair is written
		// to the debug log.
		Map<String, String> additionalHttpHeaders = mAppClientSetting.getAdditionalHttpHeaders(headers);
		AppLog.logd("==============HEADER==================");
		for (Map.Entry<String, String> header : additionalHttpHeaders.entrySet()) {
			AppLog.logd("%s : %s", header.getKey(), header.getValue());
		}
		AppLog.logd("======================================");
		return additionalHttpHeaders;
	}

	@Override
	public void loadUrl(String url) {
		AppLog.logd("[js_view] loadUrl: %s", url);

		// The empty map is only the input. Whatever map getAdditionalHttpHeaders returns replaces
		// it.
		Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
		additionalHttpHeaders = getAdditionalHttpHeaders(additionalHttpHeaders);

		loadUrl(url, additionalHttpHeaders);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		AppLog.logd("[js_view] loadUrl: %s", url);

		// Recorded before branching, so getUrl can return it while the asynchronous network fetch
		// is still pending.
		mLastRequestUrl = url;

		// For http and https the headers passed in here are not forwarded, because the network
		// client builds its own from AppClientSetting. A null URL falls to the WebView branch.
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			// We should use JsViewNetworkClient instead of WebView.loadUrl
			// when we want to load html from external server.
			mJsViewNetworkClient.get(url, this);
		} else {
			super.loadUrl(url, additionalHttpHeaders);
		}
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		super.loadData(data, mimeType, encoding);
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	/**
	 * 現在のPathを新しい画面へ渡す。<br />
	 * pathはPrefixが'/'でないと読み込まない。
	 *
	 * @param path
	 *        新しい画面のPathのデータ
	 */
	public void loadPath(String path) {
		// getNewPathUrl returns null when the path lacks a leading slash or there is no current
		// URL, and in that case nothing is loaded.
		String url = getNewPathUrl(path);

		if (url != null) {
			loadUrl(url);
		}
	}

	/**
	 * 現在のPathを渡して、<br />
	 * Path中の区切り記号'/'の前に'#'をつけば新しい画面へ渡す。 <br />
	 * pathはPrefixが'/'でないと読み込まない。
	 *
	 * @param unHashFragmentedPath
	 */
	public void loadUnHashFragmentedPath(String unHashFragmentedPath) {

		String url = getNewPathUrl(convertPathToHashFragment(unHashFragmentedPath)); // '/'
		// -> '/#'

		if (url != null) {
			loadUrl(url);
		}
	}

	public String getNewPathUrl(String path) {
		String newUrl = null;

		if (path != null && path.indexOf("/") == 0) {
			// This calls the overridden getUrl, so the current address may come from
			// mLastRequestUrl.
			String url = this.getUrl();
			if (url != null && url.length() > 0) {
				Uri uri = Uri.parse(this.getUrl());
				newUrl = String.format("%s://%s%s", uri.getScheme(), uri.getAuthority(), path);
			}

		}

		return newUrl;
	}

	@Override
	public String getUrl() {

		String url = super.getUrl();
		// Non-web addresses from the WebView, such as about:blank, are replaced by the last
		// requested URL, which may itself be null or non-http.
		if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
			url = mLastRequestUrl;
		}

		return url;
	}

	/**
	 * Static and stateless; returns null unless the path starts with '/'.
	 */
	public static String convertPathToHashFragment(String path) {
		String hashFragmentedPath = null;
		if (path != null && path.indexOf("/") == 0) {
			// "/hoge/path" -> "/#/hoge/path"
			hashFragmentedPath = "/" + "#" + path;
		}
		return hashFragmentedPath;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When there is history, the back key is swallowed without going back. When there is none,
		// the key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
			// 戻るキーは消費するだけで履歴は戻らない
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN has no break and falls through into ACTION_UP. Both actions therefore
		// request focus, but only a press fires the touch effect.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mJsViewClientListener.onTouchEffect(event);
		case MotionEvent.ACTION_UP:
			if (!hasFocus()) {
				requestFocus();
			}
			break;
		}
		// The event is always passed on so the page still receives the touch.
		return super.onTouchEvent(event);
	}

}
