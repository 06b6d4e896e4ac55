/*
 * Exposes native app features to the web page in a JsView. Each public method carries a
 * NativeCallInterface annotation with a /native/... URI path and optional uiThread or sync flags,
 * and simply forwards to a JsObjectInterface. init() builds that JsObjectInterface as an anonymous
 * class that captures the Activity and JsView. Building it also creates a SkuListTask, fed the
 * initial SKU list from PaymentSettings, and a sound player; getPrice and playVoice rely on these
 * two. Navigation, purchase and media calls act only when the Activity is a MainActivity.
 */
package jp.dorravel.novel.otome.webkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.framework.maidengine.model.info.AppInfo;
import jp.dorravel.framework.maidengine.model.info.AuthInfo;
import jp.dorravel.framework.maidengine.model.info.BuildInfo;
import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.activity.AdvertisementSdkActivity;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import jp.dorravel.novel.otome.app.view.ConversationToast;
import jp.dorravel.novel.otome.client.ad.FoxInfomation;
import jp.dorravel.novel.otome.client.ad.NoahClient;
import jp.dorravel.novel.otome.media.CharacterSampleVoice;
import jp.dorravel.novel.otome.media.SimpleSoundPlayer;
import jp.dorravel.novel.otome.model.info.ErrorInfo;
import jp.dorravel.novel.otome.payment.PaymentSettings;

/**
 * JavaScriptにてアクセス可能なオブジェクト。
 */
public class JsObject {

    /**
     * Set once by init(), which the constructor calls; every bridge method dereferences it.
     */
    private JsObjectInterface mInterface;

    public JsObject(Activity activity, JsView jsview) {
        init(activity, jsview);
    }

    /**
     * A subclass overriding this must still assign mInterface and call its init(), or every bridge
     * method meets a null mInterface.
     */
    protected void init(final Activity activity, final JsView jsView) {
        mInterface = new JsObjectInterface() {
            // get and set store page values under this prefix, so key "volume" becomes
            // "_.js_object.volume" in AppConfigConnector.
            private final static String GETSET_KEY_FORMAT = "_.js_object.%s";

            // Filled in by init(); getPrice reads from it, so init() must have run before any
            // price lookup.
            private SkuListTask mSkuListTask;
            // Created once in init() with the Activity and reused by every playVoice call.
            private SimpleSoundPlayer mSoundPlayer;

            @Override
            public void init() {
                mSkuListTask = new SkuListTask(activity.getApplicationContext(), PaymentSettings.getBase64PublicKey(activity.getApplicationContext()));
                // The SKU task is asked to update for every ID in PaymentSettings; getPrice later
                // reads whatever info it holds.
                mSkuListTask.updateAsync( PaymentSettings.getInitialSkuArrays());

                mSoundPlayer = new SimpleSoundPlayer(activity);

            }

            @Override
            public void clearCache()
            {
                jsView.clearCache(true);
            }

            @Override
            public void toast(String message) {
                AppLog.logd("[js_object] toast: %s", message);

                // Shown through ConversationToast with the Activity; the message text is passed on
                // exactly as received from the page.
                ConversationToast.show(activity, message);

            }

            @Override
            public void shareTwitter(String message) {

                //URLエンコードを取得
                String str = "";
                // URLEncoder uses form encoding, so "hi there" becomes "hi+there", while
                // shareLine's Uri.encode gives "hi%20there"; if encoding threw, str would stay
                // empty.
                try {
                    str = URLEncoder.encode ( message , "utf-8" );
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String url = activity.getString(R.string.share_twitter_link);
                // The resource string is used as a format, and the encoded message fills its %s.
                String shareUrl = String.format(url, str);

                // 暗黙的インテントでブラウザを起動
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(shareUrl));
                // If no app can open the link, launchApp shows a toast naming the service instead
                // of letting the exception escape.
                launchApp(intent, R.string.share_name_twitter);


            }

            @Override
            public void shareLine(String message) {
                String str = Uri.encode(message);

                String url = activity.getString(R.string.share_line_link);
                String shareUrl = String.format(url, str);

                // 暗黙的インテントでブラウザを起動
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(shareUrl));
                launchApp(intent, R.string.share_name_line);

            }

            @Override
            public void showOptionMenu() {
                AppLog.logd("[js_object] showOptionMenu");

                // Does nothing when the hosting Activity is not a MainActivity; the same check
                // guards playMovie, goTop, purchase, subscribe and startStory.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).showOptionMenu();
                }
            }

            @Override
            public void playVoice(String character) {
                AppLog.logd("[js_object] playVoice: %s", character);

                try {
                    // valueOf needs the exact, case-sensitive enum constant name; an unknown name
                    // throws IllegalArgumentException, which is logged and otherwise ignored.
                    CharacterSampleVoice voice = CharacterSampleVoice.valueOf(character);
                    // The boolean from playAsset is only logged; the page gets no result.
                    boolean playSuccess = mSoundPlayer.playAsset(voice.getAssetPath());
                    AppLog.logd("[js_object] play success? : " + playSuccess);
                } catch (IllegalArgumentException e) {
                    AppLog.loge("[js_object] playing voice failed : %s", character);
                    e.printStackTrace();
                }
            }

            @Override
            public void playMovie(String videoName, String unHashFragmentedReturnPath ) {
                AppLog.logd("[js_object] in startVideo");

                String path = "Application/video/";
                String extension = ".mp4";

                // For videoName "op" this gives "Application/video/op.mp4", so the name must leave
                // out both the directory and the extension.
                String videoPath = path + videoName + extension;
                AppLog.logd("[js_object] check video path : %s", videoPath);

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startVideo(videoPath, unHashFragmentedReturnPath);
                }
            }

            @Override
            public void goTop() {
                if (activity instanceof MainActivity) {
                    ((MainActivity)activity).startGameScene();
                }
            }

            @Override
            public void reload() {
                // Reloads by loading getUrl() again, so the page restarts at its current address.
                jsView.loadUrl(jsView.getUrl());
            }

            @Override
            public String get(String key) {
                String innerKey = String.format(GETSET_KEY_FORMAT, key);
                // A key that was never set returns "", not null.
                return AppConfigConnector.getInstance().getString(innerKey, "");
            }

            @Override
            public void set(String key, String value) {
                String innerKey = String.format(GETSET_KEY_FORMAT, key);
                // Uses the same prefixed key as get, so get(k) after set(k, v) returns v.
                AppConfigConnector.getInstance().putString(innerKey, value);
            }

            @Override
            public String getUUID() {
                // Loaded anew on every call rather than kept in a field.
                AuthInfo authInfo = AuthInfo.load(activity);
                return authInfo.getUuid();
            }

            @Override
            public String getAppInfo() {
                AppInfo appInfo = new AppInfo(activity);
                // A new AppInfo is built from the Activity on each call and returned as JSON text.
                return appInfo.toJson();
            }

            @Override
            public void exit() {
                // Ends the hosting Activity; the page gets no reply.
                activity.finish();
            }

            @Override
            public void purchase(String sku, String return_path) {
                AppLog.logd("start purchase: %s", sku);
                // purchase and subscribe differ only in the PurchaseType handed to startPurchase,
                // inapp here and subs there; return_path is passed along unchanged.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startPurchase(PurchaseType.inapp, sku, return_path);
                }
            }

            @Override
            public String getPrice(String sku) {
                // An SKU the task has no info for yields null, and that null is returned to the
                // page.
                SkuInfo skuInfo = mSkuListTask.getSkuInfo(sku);

                String price = null;
                if (skuInfo != null) {
                    price = skuInfo.getPrice();
                }

                AppLog.logd("[js_object] getPrice : %s -> %s", sku, price);
                return price;
            }

            @Override
            public void subscribe(String sku, String return_path) {
                AppLog.logd("start subscribe: %s", sku);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startPurchase(PurchaseType.subs, sku, return_path);
                }
            }

            @Override
            public String getEncryptAuthInfo() {
                AuthInfo authInfo = AuthInfo.load(activity);
                // The info is updated and saved before it is serialized, so the stored copy and
                // the returned JSON carry the same update; getAuthInfo follows the same steps but
                // returns toString().
                authInfo.update();
                authInfo.save();
                return authInfo.toEncryptedJson();
            }

            @Override
            public String getPurchaseData() {
                // Builds an ErrorInfo from the Activity and returns its purchase log as JSON.
                ErrorInfo errorInfo = new ErrorInfo(activity);
                return errorInfo.getPurchaseLogsJson();
            }

            @Override
            public void startStory(String storyId, String unHashFragmentedReturnPath) {
                AppLog.logd("[js_object] startStory : %s %s", storyId, unHashFragmentedReturnPath);

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).startStory(storyId, unHashFragmentedReturnPath);
                }
            }

            @Override
            public void localNotification(String second, String message) {

                // second and message are passed on as strings, without being parsed.
                AppLog.logd("[TEST] Call ::  second" + second + " message" + message);
                ((MainActivity)activity).startAlarmService(second, message);

            }

            @Override
            public void goPlatformStore() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format("market://details?id=%s", activity.getPackageName())));
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String isEnableNoahOffer() {
                // Returns the string "true" or "false"; it is "false" when the Activity is not an
                // AdvertisementSdkActivity or has no NoahClient.
                boolean flag = false;
                if(activity instanceof AdvertisementSdkActivity)
                {
                    final NoahClient noahClient = ((AdvertisementSdkActivity) activity).getNoahClient();
                    if(noahClient != null){flag = noahClient.getOfferFlag();}

                }

                return String.valueOf(flag);

            }

            @Override
            public void startNoah(String banner_id)
            {
                // "2" selects noahShowBanner2; "1" and every other value select noahShowBanner3.
                if(banner_id.equals("2")){
                    ((MainActivity)activity).noahShowBanner2();
                }else if(banner_id.equals("1")){
                    ((MainActivity)activity).noahShowBanner3();
                }else{
                    ((MainActivity)activity).noahShowBanner3();
                }
            }

            @Override
            public void startFox(String movement) {
                // movement must match a FoxInfomation constant name exactly. Its getnumber() picks
                // the action: 5 buy_bronze, 4 buy_sliver, 3 buy_gold, 2 end_first_day_scenario, 1
                // tutorial_end, and any other number does nothing.
                FoxInfomation info = FoxInfomation.valueOf(movement);
                if(info.getnumber() == 5){
                    ((MainActivity)activity).buy_bronze();
                }else if(info.getnumber() == 4){
                    ((MainActivity)activity).buy_sliver();
                }else if(info.getnumber() == 3){
                    ((MainActivity)activity).buy_gold();
                }else if(info.getnumber() == 2){
                    ((MainActivity)activity).end_first_day_scenario();
                }else if(info.getnumber() == 1){
                    ((MainActivity)activity).tutorial_end();
                }
            }

            @Override
            public String getAuthInfo() {
                AuthInfo authInfo = AuthInfo.load(activity);
                authInfo.update();
                authInfo.save();
                return authInfo.toString();
            }
            @Override
            public String getBuildInfo() {
                // Built with no arguments, so its text does not depend on the Activity.
                BuildInfo buildInfo = new BuildInfo();
                return buildInfo.toString();
            }

            @Override
            public void launchExternalBrowser(String url) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // Any URL the page supplies is opened through an implicit ACTION_VIEW intent, with
                // the system choosing the handler.
                activity.startActivity(intent);
            }

            @Override
            public String getPushToken() {
                // Read with the application context; the value is logged and returned as it is.
                final String regId = GCMRegistrar.getRegistrationId(activity.getApplicationContext());
                AppLog.logd("[TEST] GCM ID" + regId);
                return regId;
            }

            // インテントからアプリ起動
            private void launchApp(Intent intent, int string_id) {

                // Shared by shareTwitter and shareLine: it starts the intent and, when no app
                // handles it, shows a toast naming the service given by string_id.
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    showActivityNotFound(activity.getString(string_id));
                }
            }

            // アプリなしのエラーメッセージ表示
            private void showActivityNotFound(String app_name) {

                String text;
                String check_msg = activity.getString(R.string.share_activity_not_found);
                // share_activity_not_found is a format string whose %s receives the service name,
                // for example the text of share_name_line.
                text = String.format(check_msg, app_name);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();

            }

        };

        // Runs right after the implementation is built, inside the constructor, so the SKU task
        // and sound player exist before any bridge call arrives.
        mInterface.init();
    }

    /**
     * Each bridge method gets a distinct uriPath under /native/; uiThread = true is set on every
     * void method here except clearCache, playVoice and set.
     */
    @NativeCallInterface(uiThread = true, uriPath = "/native/toast")
    public void toast(String message)
    {
        mInterface.toast(message);
    }


    @NativeCallInterface(uriPath = "/native/clear_cache")
    public void clearCache()
    {
        mInterface.clearCache();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/go_top")
    public void goTop() {
        mInterface.goTop();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/play_movie")
    public void playMovie(String videoName, String unHashFragmentedReturnPath) {
        mInterface.playMovie(videoName, unHashFragmentedReturnPath);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/start_story")
    public void startStory(String storyId, String unHashFragmentedReturnPath) {
        mInterface.startStory(storyId, unHashFragmentedReturnPath);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/show_option_menu")
    public void showOptionMenu()
    {
        mInterface.showOptionMenu();
    }

    @NativeCallInterface(uriPath = "/native/play_voice")
    public void playVoice(String character) {
        mInterface.playVoice(character);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/reload")
    public void reload() { mInterface.reload(); }

    /**
     * Every sync = true method returns a String, and every method that returns a String has sync =
     * true.
     */
    @NativeCallInterface(sync = true, uriPath = "/native/get_uuid")
    public String getUUID() { return mInterface.getUUID(); }

    @NativeCallInterface(sync = true, uriPath = "/native/get_app_info")
    public String getAppInfo() { return mInterface.getAppInfo(); }

    @NativeCallInterface(uiThread = true, uriPath = "/native/exit")
    public void exit() { mInterface.exit(); }

    @NativeCallInterface(uiThread = true, uriPath = "/native/purchase")
    public void purchase(String sku, String return_path) {
        mInterface.purchase(sku, return_path);
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_price")
    public String getPrice(String sku) {
        // The only bridge method that locks; it synchronizes on mInterface, so concurrent price
        // lookups run one at a time.
        synchronized (mInterface) {
            return mInterface.getPrice(sku);
        }
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/subscribe")
    public void subscribe(String sku, String return_path) {
        mInterface.subscribe(sku, return_path);
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_encrypt_auth_info")
    public String getEncryptAuthInfo() {
        return mInterface.getEncryptAuthInfo();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_purchase_data")
    public String getPurchaseData() {
        return mInterface.getPurchaseData();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/share_twitter")
    public void shareTwitter(String message)
    {
        mInterface.shareTwitter(message);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/share_line")
    public void shareLine(String message)
    {
        mInterface.shareLine(message);
    }

    @NativeCallInterface(uriPath = "/native/set")
    public void set(String key, String value) { mInterface.set(key, value); }

    @NativeCallInterface(sync = true, uriPath = "/native/get")
    public String get(String key) { return mInterface.get(key); }

    @NativeCallInterface(uiThread = true, uriPath = "/native/local_notification")
    public void localNotification(String second, String message)
    {
        mInterface.localNotification(second, message);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/go_platform_store")
    public void goPlatformStore()
    {
        mInterface.goPlatformStore();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/noah_offer_enable")
    public String isEnableNoahOffer(){

        return mInterface.isEnableNoahOffer();

    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/start_noah")
    public void startNoah(String banner_id)
    {
        mInterface.startNoah(banner_id);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/start_fox")
    public void startFox(String movement)
    {
        mInterface.startFox(movement);
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_auth_info")
    public String getAuthInfo() {return mInterface.getAuthInfo();};

    @NativeCallInterface(sync = true, uriPath = "/native/get_build_info")
    public String getBuildInfo() {return mInterface.getBuildInfo();};

    @NativeCallInterface(uiThread = true, uriPath = "/native/launch_external_browser")
    public void launchExternalBrowser(String url)
    {
        mInterface.launchExternalBrowser(url);
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_push_token")
    public String getPushToken()
    {
        return mInterface.getPushToken();
    }

}
