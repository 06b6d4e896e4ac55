/*
 * Runs the native scene engine and a WebView page layer in one activity, switching between them as
 * scenes start and end. A normal launch starts the notice scene, and a debug intent opens a given
 * URL in the WebView instead. When the native side reports a scene end through onSceneEnd, posted
 * runnables load a page, start another scene or reveal the WebView again. Two flags, scene playing
 * and WebView preloading, gate every attempt to show the WebView or its progress layer. Purchase
 * and video results are stored in onActivityResult and only acted on in onResume.
 */
package jp.dorravel.novel.otome.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.common.jni.SceneConnectorListener;
import jp.dorravel.framework.maidengine.client.ResourceLoaderListener;
import jp.dorravel.framework.maidengine.client.ResourceLoaderRequest;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.FormatCheck;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.view.LoadingView;
import jp.dorravel.novel.otome.client.AppResourceLoader;
import jp.dorravel.novel.otome.client.AppResourceLoaderRequest;
import jp.dorravel.novel.otome.client.ad.FoxClient;
import jp.dorravel.novel.otome.model.json.DebugSceneJson;
import jp.dorravel.novel.otome.model.json.StartGameSceneJson;
import jp.dorravel.novel.otome.payment.AppPaymentRestoreTask;
import jp.dorravel.novel.otome.webkit.JsView;
import jp.dorravel.novel.otome.webkit.JsViewClientListener;

public class MainActivity extends AdvertisementSdkActivity implements SceneConnectorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Loaded by loadErrorPage. Its path is neither empty nor "/", so isWebViewTimestampUrl returns
     * false and loadJsView loads it without a timestamp query.
     */
    private static final String ERROR_PAGE_URL = "file:///android_asset/html/error.html";
    // WebViewの事前読み込み実施済判定に使うキー
    private static final String KEY_WEBVIEW_FIRST_PRELOAD = "__.webview_first_preload.#/__native_preload__/";
    // WebViewの読み込み進捗の最大値
    private static final int WEBVIEW_MAX_PROGRESS = 100;
    private static final String WEBVIEW_NATIVE_PRELOAD_FRAGMENT = "#/__native_preload__/";
    /**
     * Compared with Uri.getFragment(), which returns the fragment without its leading '#', so this
     * form is the one that matches. It is also written as the encoded fragment of the preload URL.
     */
    private static final String WEBVIEW_NATIVE_PRELOAD_FRAGMENT_NOPREFIX = "/__native_preload__/";

    // WebView表示待ち時間
    private static final int WEBVIEW_SHOW_DELAY = 1000;
    // 起動モード：通常
    public static final int LAUNCH_MODE_DEFAULT = 0;
    // 起動モード：WebViewデバッグモード
    public static final int LAUNCH_MODE_WEBVIEW = 1;
    // activity起動パラメータ
    public static String KEY_LAUNCH_MODE = "mode";
    public static String KEY_WEBVIEW_MODE_URL = "url";
    /**
     * One key with two uses: a string in the purchase Bundle and an extra in the video result
     * intent. updateOnActivityResultUi reads it back in both cases.
     */
    public static String KEY_RETURN_PATH = "return_path";
    /**
     * Path loaded when the user confirms the purchase failure dialog.
     */
    public static String JSVIEW_ERROR_PATH = "/error/";
    // activity result request code
    public static final int REQUEST_CODE_PURCHASE = 1;
    public static final int REQUEST_CODE_PLAY_VIDEO = 100;
    /**
     * Sentinel meaning no stored activity result is waiting. It must differ from every real
     * request code passed to pushOnActivityResultAction.
     */
    public static final int REQUEST_CODE_NONE = 200;
    /**
     * Built in a field initializer, so it binds to the looper of the thread that constructs the
     * activity. All view changes triggered by scene and loader callbacks are posted through it.
     */
    private Handler mHandler = new Handler();
    private JsView mJsView;
    private LoadingView mJsViewProgressLayer;
    private LoadingView mResourceProgressLayer;
    static {
        System.loadLibrary("otome");
    }

    private AudioManager mAudioManager;

    /**
     * Together with the two fields below, forms a single slot holding the last activity result
     * until onResume. The int starts at 0, not REQUEST_CODE_NONE, so the first onResume passes (0,
     * 0, null) to updateOnActivityResultUi. That call matches neither branch, and the slot is then
     * reset to REQUEST_CODE_NONE.
     */
    private int mOnActivityResultRequestCode;

    private int mOnActivityResultResultCode;

    private Intent mOnActivityResultData;

    /**
     * While true, showJsView and showJsProgress do nothing, keeping the WebView behind a running
     * scene. It is set by startSplash, startGameScene and startStory, and cleared in onSceneEnd
     * and when the adventure download fails.
     */
    private boolean mIsScenePlaying = false;
    /**
     * Recomputed from the URL at the start of every WebView load, so a later ordinary load clears
     * it. While true, both showJsView* helpers return without touching the views.
     */
    private boolean mIsWebViewPreLoading = false;

    // デバッグ起動用インテント発行関数
    public static Intent getWebViewModeIntent(Context context, String url) {
        // The extras are read back by getLaunchMode and getWebViewModeUrl when the activity is
        // created.
        Intent intent = new Intent(context, MainActivity.class);
        // インテントにwebviewデバッグモードでの起動を指定する
        intent.putExtra(KEY_LAUNCH_MODE, LAUNCH_MODE_WEBVIEW);
        // インテントにwebviewデバッグモードで起動するURLを指定する
        intent.putExtra(KEY_WEBVIEW_MODE_URL, url);
        return intent;
    }

    // デバッグ起動のパラメータが指定された場合のアクティビティ起動モードを取得する
    private int getLaunchMode() {
        Intent intent = getIntent();
        if (intent != null) {
            // Falls back to LAUNCH_MODE_DEFAULT when the extra is absent, so an ordinary launcher
            // intent takes the splash path.
            return intent.getIntExtra(KEY_LAUNCH_MODE, LAUNCH_MODE_DEFAULT);
        } else {
            return LAUNCH_MODE_DEFAULT;
        }
    }

    // デバッグ起動のパラメータが指定された場合の開くURLを取得する
    private String getWebViewModeUrl() {
        Intent intent = getIntent();
        // Returns null when the intent carries no URL extra.
        return intent.getStringExtra(KEY_WEBVIEW_MODE_URL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);
        // Registered before any scene starts, so the end of the first notice scene reaches
        // onSceneEnd.
        SceneConnector.getInstance().setListener(this);

        // Both branches run before the audio and action bar setup below. preloadWebView is called
        // last and only posts its load, so that load runs after onCreate returns.
        switch (getLaunchMode()) {
            case LAUNCH_MODE_WEBVIEW:
                AppLog.logd("[main_activity] launch with debug mode.");
                // デバッグモードでは指定されたURLをWebViewで開く
                loadJsView(getWebViewModeUrl());
                break;
            default:
                AppLog.logd("[main_activity] launch with normal mode.");
                // 通常起動モードではお知らせシーンを開く
                startSplash();
                break;
        }

        // Must run here because prepareAudio in onStart uses mAudioManager and only checks it for
        // null.
        initAudio();

        initActionBar();

        // 未実施ならWebViewを事前読み込みする
        preloadWebView();
    }

    @Override
    protected void onStart() {
        AppLog.logd("[main_activity] onStart");
        super.onStart();

        // Audio focus is requested on every start and given up in releaseAudio on every stop, so
        // the two calls stay paired.
        prepareAudio();
    }

    @Override
    protected void onResume() {
        AppLog.logd("[main_activity] onResume");
        super.onResume();

        // Stored results are applied only once the activity is in front again. The dialogs and
        // page loads they trigger therefore run on a visible window.
        popOnActivityResultAction();
    }

    @Override
    protected void onPause() {
        AppLog.logd("[main_activity] onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLog.logd("[main_activity] onStop");
        super.onStop();

        // Focus is released before the background prefetch loader is cancelled.
        releaseAudio();

        // バックグラウンドダウンロードを停止する
        stopBackgroundDownload();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result is only recorded here, replacing any unread one. popOnActivityResultAction
        // consumes it in onResume.
        AppLog.logd("[main_activity] onActivityResult");

        // Handle activity results after onResume()
        pushOnActivityResultAction(requestCode, resultCode, data);

        // Return to super activity result method.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public synchronized void onSceneEnd(final SceneConnector.Scene scene, final String params) {
        // Synchronized on the activity. The scene-playing flag is cleared right away, before any
        // view work, so the posted runnables below are not blocked by showJsView's scene check.
        // All view changes are posted through mHandler instead of running on the caller's thread.
        AppLog.logd("[main_activity] onSceneEnd scene:%s params:%s", scene.toString(), params);

        // シーンが終了したので詳細なシーンの処理分岐を行う
        setScenePlaying(false);

        // notice and start_game both end with JSON params that carry the URL of the page to open
        // next.
        if (scene.equals(SceneConnector.Scene.start_game) || scene.equals(SceneConnector.Scene.notice)) {
            // start_gameシーンかnoticeシーンが終了したらWebPageを表示する
            AppLog.logd("[main_activity] start_game_scene end");

            // Parsed before posting, so the runnable captures the finished final object.
            final StartGameSceneJson json =  StartGameSceneJson.getGsonBuilder()
                    .create().fromJson(params, StartGameSceneJson.class);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadJsView(json.getUrl());
                    closeNoahBanner();
                }
            });
        } else if (scene.equals(SceneConnector.Scene.debug)) {
            AppLog.logd("[main_activity] debug scene end.");

            DebugSceneJson json = null;
            // Params that are not JSON leave json null. That sends control to the else branch,
            // which restarts the start_game scene.
            if (FormatCheck.isJson(params)) {
                json = DebugSceneJson.getGsonBuilder().create().fromJson(params, DebugSceneJson.class);
                AppLog.logd("[main_activity] show debug page: %s", json.getUrl());
            }

            if (json != null && json.isDebugWebPageRequest()) {
                // デバッグウェブページへのアクセスをリクエストする
                final String debugPageUrl = json.getUrl();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadJsView(debugPageUrl);
                    }
                });
            } else {
                // デバッグページの要求でなければWebViewを隠してstart_gameシーンを開始する
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden before start_game begins. When start_game ends, the first branch
                        // of this method loads its URL.
                        hideJsView();
                        SceneConnector.getInstance().startScene(SceneConnector.Scene.start_game, "{}");
                    }
                });
            }
        } else if (scene.equals(SceneConnector.Scene.adventure)) {
            AppLog.logd("[main_activity] adventure scene end.");
            // paramsは戻り先のパス
            AppLog.logd("[main_activity] return path : %s", params);

            // For adventure the params are a plain return path, not JSON. It is the same
            // returnPath that startStory passed into the scene.
            final String unHashFragmentedPath = params;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The background prefetch for the finished story is cancelled before the page
                    // is restored.
                    stopBackgroundDownload();

                    loadJsViewWithUnHashFragmentedPath(unHashFragmentedPath);
                }
            });

        }  else if (scene.equals(SceneConnector.Scene.option_menu)) {
            // Ending the option menu only reveals the WebView again, without reloading it.
            // showOptionMenu hid it before starting the scene.
            AppLog.logd("[main_activity] option_menu scene end.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showJsViewHideProgress();
                }
            });
        }
    }

    // Audio right gain/lost focus callback
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public void init() {
        setContentView(R.layout.activity_main);

        // super class
        initLayout(R.id.cocos2dx_glsurfaceview, R.id.cocos2dx_edittext);

        initJsView();

        initProgressView();
    }

    private void initJsView() {
        // webview
        mJsView = (JsView) findViewById(R.id.jsview);
        // The WebView stays hidden until a load callback or a scene end reveals it.
        hideJsView();
        mJsView.getJsViewClientListener().addOnPageLoadListener(new JsViewClientListener.PageLoadListener() {
            @Override
            public void onStatusLoadStart(String url) {
                AppLog.logd("[main_activity] onStatusLoadStart %s", url);
                AppLog.logd("[main_activity] hideJsView & showProgress");
                if (url != null) {
                    // The flag must be set before the show call below, because that call checks
                    // it. For example, loading the preload URL sets it to true, which keeps the
                    // WebView and its progress hidden during the preload.
                    setWebViewPreLoading(isWebViewPreLoadUrl(Uri.parse(url)));
                }
                showJsViewShowProgress();
                // The reset runs only when the layer is not visible at this point. A load that
                // starts while progress is already showing keeps the layer's current value.
                if (!mJsViewProgressLayer.isVisible()) {
                    AppLog.logd("[main_activity] resetProgress");
                    mJsViewProgressLayer.resetProgress(WEBVIEW_MAX_PROGRESS);
                }
            }

            @Override
            public void onStatusLoadFinish(String url) {
            }

            @Override
            public void onPageLoadStart(String url) {
                AppLog.logd("[main_activity] onPageLoadStart %s", url);
            }

            @Override
            public void onPageLoadFinish(String url, JsView view) {
                AppLog.logd("[main_activity] onPageLoadFinish %s", url);
                AppLog.logd("[main_activity] showJsView & hideProgress");
                // Shows the page at once, but the progress layer is hidden only after
                // WEBVIEW_SHOW_DELAY. The progress updates below therefore still appear on the
                // layer.
                showJsViewHideProgress();
                Uri uri = Uri.parse(url);
                // Only three fragment prefixes move the bar. For example, a URL ending in
                // "#/my/page" gives fragment "/my/page" and progress 10 of 100,
                // "/tutorials/movie..." gives 20, "/tutorials/intro1..." gives 30, and any other
                // fragment leaves the value unchanged.
                if (uri.getFragment() != null) {
                    if (uri.getFragment().startsWith("/my/")) {
                        mJsViewProgressLayer.updateProgress(10, WEBVIEW_MAX_PROGRESS);
                    } else if (uri.getFragment().startsWith("/tutorials/movie")) {
                        mJsViewProgressLayer.updateProgress(20, WEBVIEW_MAX_PROGRESS);
                    } else if (uri.getFragment().startsWith("/tutorials/intro1")) {
                        mJsViewProgressLayer.updateProgress(30, WEBVIEW_MAX_PROGRESS);
                    }
                }
            }

            @Override
            public void onPageLoadProgress(String url, JsView view, int progress) {
                Uri.parse(url);
                AppLog.logd("[main_activity] onPageLoadProgress %s %d ", url, progress);
            }
        });

        mJsView.getJsViewClientListener().setOnPageNotFoundListener(new JsViewClientListener.PageNotFoundListener() {
            @Override
            public boolean onPageNotFound(WebView webview, int errorCode, String description, String failingUrl) {
                AppLog.logd("[main_activity] page not found error %d %s %s", errorCode, description, failingUrl);
                // Any page-not-found report replaces the page with the bundled error page.
                loadErrorPage();
                return false;
            }
        });
    }

    private void initProgressView() {
        mResourceProgressLayer = (LoadingView) findViewById(R.id.progress_layer);
        mResourceProgressLayer.hideProgress();
        // Both progress layers start hidden. The WebView layer follows page loads, and the
        // resource layer follows story downloads.
        mJsViewProgressLayer = (LoadingView) findViewById(R.id.web_progress_layer);
        mJsViewProgressLayer.hideProgress();
    }

    private void initActionBar() {
        getSupportActionBar().hide();
    }

    // Ensure that audio locks action. do it in  onCreate starts.
    private void initAudio() {
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    // Ensure that audio locks action. do it in onStart starts.
    private void prepareAudio() {
        // Audio
        if (mAudioManager != null) {
            // Request audio gain focus.
            int result = mAudioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // The result is only logged. Playback continues the same way whether or not focus was
            // granted.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                AppLog.logd("[main_activity] focus gained");
            }
        }
    }

    // Ensure that audio locks action. do it in onStop starts.
    private void releaseAudio() {
        // The null check covers a stop that arrives without initAudio having run.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    // シーンの再生中かを返す
    private boolean isScenePlaying() {
        return (mIsScenePlaying);
    }

    // シーンの再生中かを設定する
    private void setScenePlaying(boolean now) {
        mIsScenePlaying = now;
    }

    // WebViewの事前読み込みが未実施なら事前読み込みを行う
    private void preloadWebView() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean preloaded = pref.getBoolean(KEY_WEBVIEW_FIRST_PRELOAD, false);

        if (!preloaded) {
            // The flag is written synchronously with commit before the load is even posted. The
            // preload is therefore attempted at most once per stored preferences, even if that
            // load later fails.
            pref.edit().putBoolean(KEY_WEBVIEW_FIRST_PRELOAD, true).commit();

            // 事前読み込みが未実行なら、事前読み込みページを開く
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The preload URL has a fragment, so loadJsView does not add a timestamp to
                    // it.
                    loadJsView(getWebViewPreLoadUrl());
                }
            });
        }
    }

    // WebViewの事前読み込み中かを設定する
    private void setWebViewPreLoading(boolean on) {
        mIsWebViewPreLoading = on;
    }

    // WebViewの事前読み込み中かを取得する
    private boolean isWebViewPreLoading() {
        return (mIsWebViewPreLoading);
    }

    // WebViewの事前読み込みページのURLかを返す
    private boolean isWebViewPreLoadUrl(Uri uri) {
        // True only when the path is absent or exactly "/" and the fragment is exactly
        // "/__native_preload__/". A site root with that fragment matches, while a URL with path
        // "/top" and the same fragment does not.
        return (uri.getPath() == null || "/".equals(uri.getPath())) && WEBVIEW_NATIVE_PRELOAD_FRAGMENT_NOPREFIX.equals(uri.getFragment());
    }

    // WebView読み込み時のタイムスタンプ付きURLで読み込むべきか判定して返す
    private boolean isWebViewTimestampUrl(String url) {
        boolean timestamp = false;
        // A null URL leaves the result false.
        if (url != null) {
            Uri uri = Uri.parse(url);
            // パスの無いURLの場合はリロードが必要
            if (uri.getPath() == null || "".equals(uri.getPath()) || "/".equals(uri.getPath())) {
                // An absent, empty or "/" path counts as a root URL needing a fresh load. A bare
                // site root with no trailing slash has an empty path and matches here.
                timestamp = true;
            } else if (isWebViewPreLoadUrl(uri)) {
                // WebView事前読み込みページもリロードが必要
                timestamp = true;
            }
        }
        return timestamp;
    }

    // WebViewの事前読み込みで使用される事前読み込み用のURLを返す
    private String getWebViewPreLoadUrl() {
        // Starts from the configured site URL and keeps its scheme, host and query. A site URL
        // with path "/app" becomes the same host with path "/" and fragment
        // "/__native_preload__/", which isWebViewPreLoadUrl then recognizes.
        Uri.Builder uriBuilder = Uri.parse(AppConfigConnector.getInstance().getSiteUrl()).buildUpon();
        uriBuilder.path("/");
        uriBuilder.encodedFragment(WEBVIEW_NATIVE_PRELOAD_FRAGMENT_NOPREFIX);
        String preloadUrl = uriBuilder.toString();
        AppLog.logd("[main_activity] webview preload url : %s", preloadUrl);
        return preloadUrl;
    }

    // WebViewと全てのプログレスを隠してシーンを表示する
    private void showSceneHideProgress() {
        hideJsView();
        hideJsProgress();
        hideResourceProgress();
    }

    // WebViewを隠してリソースのプログレスを表示する
    private void hideSceneShowProgress() {
        hideJsView();
        hideJsProgress();
        showResourceProgress();
    }

    // WebViewを表示して、その後プログレスバーを隠蔽する
    private void showJsViewHideProgress() {
        // During a preload, neither the WebView nor the progress layer changes, so the preload
        // stays hidden behind whatever is shown.
        if (isWebViewPreLoading()) {
            AppLog.logd("[main_activity] prevent ShowJsViewHideProgress cause PreLoading WebView");
        } else {
            showJsView();
            // The progress layer stays over the freshly shown page for WEBVIEW_SHOW_DELAY
            // milliseconds, 1000, before it is hidden.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideJsProgress();
                }
            }, WEBVIEW_SHOW_DELAY);
        }
    }

    // WebViewを表示してプログレスバーも表示する
    private void showJsViewShowProgress() {
        // The preload check comes first. Otherwise the view is shown and then the progress, and
        // each of those calls still applies its own scene-playing check.
        if (isWebViewPreLoading()) {
            AppLog.logd("[main_activity] prevent ShowJsViewShowProgress cause PreLoading WebView");
        } else {
            showJsView();
            showJsProgress();
        }
    }

    private void showJsView() {
        // Ignored while a scene plays, so a page finishing in the background cannot cover the
        // scene.
        if (mJsView != null && !isScenePlaying()) {
            AppLog.logd("[main_activity] showJsView");
            mJsView.setVisibility(View.VISIBLE);
        }
    }

    private void hideJsView() {
        if (mJsView != null) {
            AppLog.logd("[main_activity] hideJsView");
            // GONE rather than INVISIBLE, so the hidden WebView takes no layout space over the
            // scene surface.
            mJsView.setVisibility(View.GONE);
        }
    }

    private void showJsProgress() {
        // Unlike hideJsProgress, showing is blocked while a scene is playing.
        if (!isScenePlaying()) {
            AppLog.logd("[main_activity] showJsProgress");
            mJsViewProgressLayer.showProgress();
        }
    }

    private void hideJsProgress() {
        AppLog.logd("[main_activity] hideJsProgress");
        mJsViewProgressLayer.hideProgress();
    }

    private void showResourceProgress() {
        AppLog.logd("[main_activity] showResourceProgress");
        mResourceProgressLayer.showProgress();
    }

    private void hideResourceProgress() {
        AppLog.logd("[main_activity] hideResourceProgress");
        mResourceProgressLayer.hideProgress();
    }

    private void loadJsView(String url) {
        // タイムスタンプ対象のURLでfragmentが無ければタイムスタンプを付与してキャッシュを無効化する
        if (url != null) {
            Uri uri = Uri.parse(url);
            // A timestamp is added only to root URLs with no fragment. For example, a bare site
            // root becomes that root with "?__t=" and the current milliseconds. A root URL with
            // "#/my/" is loaded unchanged, because its fragment is not null.
            if (isWebViewTimestampUrl(url) && uri.getFragment() == null){
                Uri.Builder builder = uri.buildUpon();
                // Each call gives a new millisecond value, so every load of the root page uses a
                // distinct URL.
                builder.appendQueryParameter("__t", String.valueOf(new Date().getTime()));
                url = builder.build().toString();
            }
        }
        AppLog.logd("[main_activity] loadJsView : %s", url);
        mJsView.loadUrl(url);
    }

    private void loadJsViewWithUnHashFragmentedPath(String path) {
        AppLog.logd("[main_activity] loadJsViewWithUnHashFragmentedPath : %s", path);
        mJsView.loadUnHashFragmentedPath(path);
    }

    private void loadErrorPage() {
        AppLog.logd("[main_activity] loadErrorPage");
        try {
            // Any exception from building or loading the error URL is caught and logged, so a
            // failure here does not escape the callbacks that call this method.
            loadJsView(ERROR_PAGE_URL);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppLog.loge("[main_activity] failed to open error page.");
        }
    }

    /**
     * Show AdvantureOptionMenu
     * */
    public void showOptionMenu() {
        AppLog.logd("[main_activity] showOptionMenu");
        // The WebView is hidden before the scene starts. The option_menu branch of onSceneEnd
        // shows it again.
        hideJsView();
        SceneConnector.getInstance().startScene(SceneConnector.Scene.option_menu, "");
    }

    /**
     * Only one result is held. A second result before onResume overwrites the first.
     */
    private void pushOnActivityResultAction(int requestCode, int resultCode, Intent data) {
        mOnActivityResultRequestCode = requestCode;
        mOnActivityResultResultCode = resultCode;
        mOnActivityResultData = data;
    }

    private void popOnActivityResultAction() {
        // After handling, the slot is reset so the same result is not applied again on the next
        // onResume.
        if (mOnActivityResultRequestCode != REQUEST_CODE_NONE) {
            updateOnActivityResultUi(
                    mOnActivityResultRequestCode,
                    mOnActivityResultResultCode,
                    mOnActivityResultData);
            // Reset request code & result code for health this activity result handling.
            mOnActivityResultRequestCode = REQUEST_CODE_NONE;
            // RESULT_OK is only a neutral value here. The request code alone decides whether
            // anything is pending.
            mOnActivityResultResultCode = RESULT_OK;
            mOnActivityResultData = null;
        }
    }

    private void updateOnActivityResultUi(int requestCode, int resultCode, Intent data) {
        String returnPath;
        // The purchase branch needs both non-null data and the bundle inside it. When the bundle
        // is missing, the method returns early and skips the video branch below.
        if (data != null && requestCode == REQUEST_CODE_PURCHASE) {
            final Bundle bundle = data.getBundleExtra(PurchaseActivity.KEY_INTENT_BUNDLE);
            if (bundle == null) {
                AppLog.loge("[main_activity] Purchase bundle is null");
                return;
            }
            returnPath = bundle.getString(KEY_RETURN_PATH);
            final String dialogTitle = getString(R.string.payment_dialog_title);

            // Only three result codes are handled. Any other code shows no dialog.
            switch (resultCode) {
                case RESULT_OK:
                    // Paid Finish
                    final String successReturnPath = returnPath;
                    final String successMessage = getString(R.string.payment_dialog_message_success);
                    // Confirming the success dialog opens the return path saved by startPurchase.
                    showConfirmDialog(dialogTitle, successMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadJsViewWithUnHashFragmentedPath(successReturnPath);
                            dialog.dismiss();
                        }
                    });
                    // 購入情報を送信
                    FoxClient foxClient = getFoxClient();
                    // Purchase data is sent only on success, and only when getFoxClient returns a
                    // non-null client.
                    if (foxClient != null) {
                        foxClient.sendPurchaseData();
                    }
                    break;
                case RESULT_CANCELED:
                    // Don't pay
                    String cancelMessage = getString(R.string.payment_dialog_message_cancel);
                    // A null listener makes showConfirmDialog use a plain OK button that only
                    // dismisses the dialog.
                    showConfirmDialog(dialogTitle, cancelMessage, null);
                    break;
                case PurchaseActivity.RESULT_ERROR:
                    // error
                    String error = bundle.getString(PurchaseActivity.KEY_BUNDLE_ERROR);
                    // The error text from the bundle is only logged. The user sees the fixed
                    // failure message.
                    AppLog.loge("[payment] error: " + error);
                    final String errorMessage = getString(R.string.payment_dialog_message_failure);
                    showConfirmDialog(dialogTitle, errorMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadJsViewWithUnHashFragmentedPath(MainActivity.JSVIEW_ERROR_PATH);
                            dialog.dismiss();
                        }
                    });
                    break;
            }
        }
        if (requestCode == MainActivity.REQUEST_CODE_PLAY_VIDEO) {
            // 映像再生からの戻り先パスを開く
            returnPath = data.getStringExtra(KEY_RETURN_PATH);
            // The return path comes from the result intent's KEY_RETURN_PATH extra. startVideo
            // supplies its own player intent as this data when the video asset is missing.
            loadJsViewWithUnHashFragmentedPath(returnPath);
        }
    }

    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Every dialog has a single OK button. A null title or message is skipped rather than set.
        if (listener != null) {
            builder.setPositiveButton("OK", listener);
        } else {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    public void startSplash() {
        // The scene flag is set before hiding the WebView, so a page load finishing during the
        // notice scene cannot reveal the WebView.
        setScenePlaying(true);
        hideJsView();
        // When the notice scene ends, onSceneEnd parses its params as StartGameSceneJson and loads
        // that URL.
        SceneConnector.getInstance().startScene(SceneConnector.Scene.notice, "{}");

        // 課金のリストア
        AppPaymentRestoreTask task = new AppPaymentRestoreTask() {
            @Override
            public void end() {
                AppLog.logd("[main_activity] restore check finished.");
            }
        };
        // The payment restore task is started on every splash, alongside the notice scene. Its end
        // callback only logs.
        task.run(this);
    }

    public void startGameScene() {
        setScenePlaying(true);
        hideJsView();

        // The "{}" params are passed to the scene as empty JSON.
        SceneConnector.getInstance().startScene(SceneConnector.Scene.start_game, "{}");
    }

    // アドベンテュアフロー開始
    public void startStory(final String storyId, final String returnPath) {
        AppLog.logd("[main_activity] startStory : %s %s", storyId, returnPath);

        // The flag is set first so nothing shows the WebView while the story loads.
        setScenePlaying(true);
        // The resource progress is reset before the layer is shown, so the layer does not show a
        // previous story's count.
        mResourceProgressLayer.resetProgressWithInitialMax();
        hideSceneShowProgress();

        // まず前に実行中のバックグラウンドダウンロードがあれば中止する
        stopBackgroundDownload();

        // ストーリーIDを設定する
        AppConfigConnector.getInstance().setStoryId(storyId);

        // #プリインストールリソースが存在すれば展開する
        final String storyResourceZipPath = String.format("Application/story/%s.zip", storyId);
        // The story ID is stored in AppConfigConnector before this check. requestAdventure reads
        // it back from there rather than from its own parameter. For storyId "s01" the asset
        // checked is "Application/story/s01.zip".
        if (Storage.isExistAsset(getContext(), storyResourceZipPath)) {
            AppLog.logd("[main_activity] pre-install Resource Exist %s", storyResourceZipPath);
            // The configured cache version and zip password are passed to the expander with the
            // asset path.
            final int preInstallStaticCacheVersion = getResources().getInteger(R.integer.preinstall_static_cache_version);
            Storage.expandPreInstallResourceZipPack(getContext(), storyResourceZipPath,
                    AppConfigConnector.getInstance().getZipFilePassword(), preInstallStaticCacheVersion,
                    new Storage.CallbackWithResult() {
                        @Override
                        public void onFinish(boolean success) {
                            // The download is requested whether expansion succeeded or failed.
                            // Only the outcome is logged.
                            AppLog.logd("[main_activity] pre-install expand success? %b", success);
                            // #アドべンチャーデータのダウンロードを行う
                            requestAdventure(storyId, returnPath);
                        }
                    });
        } else {
            // #アドべンチャーデータのダウンロードを行う
            requestAdventure(storyId, returnPath);
        }
    }

    // アドベンチャーデータのダウンロードを開始する
    private void requestAdventure(final String storyId, final String returnPath) {
        // The same request object is reused later for the background prefetch, once the adventure
        // data has arrived.
        final ResourceLoaderRequest request = AppResourceLoaderRequest.createForAdventure(getContext(),
                AppConfigConnector.getInstance().getStoryId());

        // The foreground instance is a different loader from getBackgroundInstance.
        // stopBackgroundDownload cancels only the background one.
        AppResourceLoader httpResourceLoader = AppResourceLoader.getInstance(getApplicationContext());
        httpResourceLoader.requestAdventure(request, new ResourceLoaderListener() {

            @Override
            public void onError(String url) {
                AppLog.logd("[main_activity] onErrorResponse");
                // The flag is cleared before the error page loads, so that page can be shown over
                // the stopped scene.
                setScenePlaying(false);
                hideResourceProgress();
                Toast.makeText(MainActivity.this, getString(R.string.network_loading_fail), Toast.LENGTH_SHORT).show();
                loadErrorPage();
            }


            @Override
            public void onSuccess(final String url) {
                // On success, all progress is hidden and the adventure scene starts with
                // returnPath as its params. The rest of the story's resources are then prefetched
                // in the background.
                AppLog.logd("[main_activity] onResponse");

                // #アドベンテュアシーンへの遷移
                showSceneHideProgress();
                SceneConnector.getInstance().startScene(SceneConnector.Scene.adventure, returnPath);

                // #残りのリソースをバックグラウンドでダウンロードする
                startBackgroundDownload(request, storyId);
            }

            @Override
            public void onProgress(int count, int max) {
                // The count and max values come straight from the loader and are drawn on the
                // resource progress layer.
                mResourceProgressLayer.updateProgress(count, max);
                AppLog.logd("[main_activity] view loading.. %d/%d", count, max);
            }

        });
        // start is called only after the request and listener are registered.
        httpResourceLoader.start();
    }

    public void startBackgroundDownload(ResourceLoaderRequest request, String storyId) {
        // バックグラウンドでリソースの先読みダウンロードを行う
        AppResourceLoader httpResourceLoader = AppResourceLoader.getBackgroundInstance(getApplicationContext());
        // Prefetching uses the background loader instance. That instance is cancelled in onStop,
        // before each new story, and when an adventure ends.
        httpResourceLoader.requestPrefetchResourceFromJsonFile(request, storyId);
        httpResourceLoader.start();
    }

    public void stopBackgroundDownload() {
        AppLog.logd("[main_activity] stopBackgroundDownload");
        AppResourceLoader httpResourceLoader = AppResourceLoader.getBackgroundInstance(getApplicationContext());
        // Cancels everything queued on the background loader, and has no effect on the foreground
        // adventure request.
        httpResourceLoader.cancelAll();
    }

    public void startPurchase(PurchaseType type, String productId, String returnPath) {
        AppLog.logd("[main_activity] startPurchase");
        String returnUrl;
        // Any type other than inapp is treated as a subscription and uses the subscription post
        // URL.
        if (type == PurchaseType.inapp) {
            // 単体課金処理
            returnUrl = AppConfigConnector.getInstance().getPurchasePostUrl();
        } else {
            // 定期課金処理
            returnUrl = AppConfigConnector.getInstance().getSubscribePostUrl();
        }
        Bundle bundle = PurchaseActivity.getPurchaseBundle(type, productId, returnUrl);
        // The return path travels inside the purchase bundle and comes back in the result data.
        // updateOnActivityResultUi reads it there.
        bundle.putString(KEY_RETURN_PATH, returnPath);

        Intent purchIntent = PurchaseActivity.getPurchaseIntent(this, PurchaseActivity.class, bundle);
        AppLog.logd("[main_activity] url : %s", returnUrl);
        AppLog.logd("[main_activity] sku : %s", productId);
        // The result arrives in onActivityResult under REQUEST_CODE_PURCHASE.
        startActivityForResult(purchIntent, REQUEST_CODE_PURCHASE);
    }

    public void startVideo(String fileName, String returnPath) {
        AppLog.logd("[media_player] in startVideo");

        // The video player is given the first story ID, not the story set in startStory.
        String storyId = AppConfigConnector.getInstance().getFirstStoryId();
        Intent videoIntent = AssetVideoPlayerActivity.getIntentForAssetVideoPlayerActivity(MainActivity.this, fileName, returnPath, storyId);

        // When the asset exists, the player runs and its result is handled in onResume. When it is
        // missing, the player intent itself is pushed as result data and handled at once.
        // updateOnActivityResultUi then reads KEY_RETURN_PATH from that intent without the player
        // ever starting.
        if (Storage.isExistAsset(getApplicationContext(), fileName)) {
            startActivityForResult(videoIntent, REQUEST_CODE_PLAY_VIDEO);
        } else {
            pushOnActivityResultAction(REQUEST_CODE_PLAY_VIDEO, RESULT_OK, videoIntent);
            popOnActivityResultAction();
        }
    }
}
