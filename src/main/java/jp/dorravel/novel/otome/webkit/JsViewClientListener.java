/*
 * Acts as a hub between the clients of JsView and application code. It holds at most one page-load
 * listener, plus single not-found, touch-effect and URL-loading listeners. Each notify or handle
 * method checks for a listener and does nothing, or returns false, when none is set. Page start
 * and end events come from JsViewClient, status start and finish from JsViewNetworkClient, and
 * touch-down effects from JsView.onTouchEvent.
 */
package jp.dorravel.novel.otome.webkit;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * WebViewで、ページの状態を変化する場合に応じる処理を状況に分けてインタフェースを準備するクラス。
 *
 */
public class JsViewClientListener {

	protected Activity mActivity;

	protected JsView mJsView;

	/**
	 * Created lazily on the first add, so it stays null until then. A copy-on-write set lets
	 * notifications iterate while the listener is being replaced.
	 */
	private Set<PageLoadListener> mPageLoadSet;

	private PageNotFoundListener mPageNotFoundListener;

	private TouchEffectListener mTouchEffectListener;

	private UrlLoadingListener mUrlLoadingListener;

	public JsViewClientListener(Activity activity, JsView jv) {
		mActivity = activity;
		mJsView = jv;
	}

	/* ---------------- add Listener --------------------------- */

	/**
	 * WebViewの状況によって、イベントを発信する。
	 *
	 * <br />
	 *
	 * ここで利用することは、複数の対応は用意されていないので、 このインタフェースを複数したら一つのみしか機能しない。
	 *
	 *
	 * @param listener
	 */
	public void addOnPageLoadListener(PageLoadListener listener) {

		if (mPageLoadSet == null) {
			mPageLoadSet = new CopyOnWriteArraySet<PageLoadListener>();
		}
		// Clearing before adding keeps at most one listener, so each call replaces the previous
		// one.
		mPageLoadSet.clear();

		mPageLoadSet.add(listener);
	}

	/**
	 * (status) が始まるイベントの準備。
	 *
	 * @param url
	 *            処理中のアドレス。
	 */
	public void notifyStatusLoadStart(String url) {
		// Does nothing before the first addOnPageLoadListener call.
		if (mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
			for (PageLoadListener listener : mPageLoadSet) {

				listener.onStatusLoadStart(url);
			}
		}
	}

	/**
	 *(status) が終わるイベントの準備。
	 *
	 * @param url
	 *            処理中のアドレス。
	 */
	public void notifyStatusLoadFinish(String url) {
		if (mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
			for (PageLoadListener listener : mPageLoadSet) {

				listener.onStatusLoadFinish(url);
			}
		}
	}

	/**
	 * ページ処理が始まるイベントの準備。
	 *
	 * @param url
	 *            処理中のアドレス。
	 */
	public void notifyPageLoadStart(String url) {
		if (mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
			for (PageLoadListener listener : mPageLoadSet) {

				listener.onPageLoadStart(url);
			}
		}
	}

	/**
	 * ページ処理が終わるイベントの準備。
	 *
	 * @param url
	 *            処理中のアドレス。
	 */
	public void notifyPageLoadEnd(String url) {
		if (mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
			for (PageLoadListener listener : mPageLoadSet) {

				// Unlike the start notification, finish also passes the JsView so the listener can
				// act on the loaded page.
				listener.onPageLoadFinish(url, mJsView);
			}
		}
	}

	/**
	 * ページ実行時の進行度を計る。
	 *
	 * @param url
	 *            処理中のアドレス。
	 * @param progress
	 *            進行度。
	 */
	public void notifyPageLoadProgress(String url, int progress) {
		if (mPageLoadSet != null && !mPageLoadSet.isEmpty()) {
			for (PageLoadListener listener : mPageLoadSet) {

				listener.onPageLoadProgress(url, mJsView, progress);
			}
		}
	}

	public void setOnPageNotFoundListener(PageNotFoundListener listener) {

		mPageNotFoundListener = listener;
	}

	/**
	 * 画面に表示する先はない場合の処理をリスナーに渡す。
	 *
	 * @param view
	 *            画面。
	 * @param errorCode
	 *            エラーコード。
	 * @param description
	 *            画面の説明。
	 * @param failingUrl
	 *            失敗したの結果でのアドレス。
	 * @return リスナーが処理したかどうか。
	 */
	public boolean handleOnPageNotFound(WebView view, int errorCode, String description, String failingUrl) {

		boolean isHandle = false;

		if (mPageNotFoundListener != null) {
			// Returns false when no listener is set.
			isHandle = mPageNotFoundListener.onPageNotFound(view, errorCode, description, failingUrl);
		}

		return isHandle;
	}

	public void setOnTouchEffectListener(TouchEffectListener listener) {
		mTouchEffectListener = listener;
	}

	public void onTouchEffect(MotionEvent event) {
		// Touches are dropped silently when no effect listener is set.
		if (mTouchEffectListener != null) {
			mTouchEffectListener.onTouchEffect(event);
		}
	}

	public void setUrlLoadingListener(UrlLoadingListener listener) {
		mUrlLoadingListener = listener;
	}

	public boolean shouldOverrideUrlLoading(JsView jsView, Uri uri) {
		boolean handle = false;

		// Returns false when no listener is set.
		if (mUrlLoadingListener != null) {
			handle = mUrlLoadingListener.shouldOverrideUrlLoading(jsView, uri);
		}

		return handle;
	}

	/**
	 * ページの実行の進行を添えるクラス。
	 *
	 */
	public static interface PageLoadListener {
		/** ページ処理が始まるときに。**/
		public void onPageLoadStart(String url);

		/** ページ処理が終わるときに。**/
		public void onPageLoadFinish(String url, JsView jsView);

		/** ページ実行時の進行。**/
		public void onPageLoadProgress(String url, JsView jsView, int progress);

		/** (status) が始まるときに。**/
		public void onStatusLoadStart(String url);

		/** (status) が終わるときに。**/
		public void onStatusLoadFinish(String url);

	}

	/**
	 * ページがない状況に対処するときのクラス。
	 *
	 */
	public static interface PageNotFoundListener {
		/**
		 * 画面に表示する先はない場合の処理。
		 *
		 * @param view
		 *            画面。
		 * @param errorCode
		 *            エラーコード。
		 * @param description
		 *            画面の説明。
		 * @param failingUrl
		 *            失敗したの結果でのアドレス。
		 * @return 処理したかどうか。
		 */
		public boolean onPageNotFound(WebView view, int errorCode, String description, String failingUrl);
	}

	public static interface TouchEffectListener {
		public boolean onTouchEffect(MotionEvent event);
	}

	public static interface UrlLoadingListener {
		boolean shouldOverrideUrlLoading(JsView jsView, Uri uri);
	}

}
