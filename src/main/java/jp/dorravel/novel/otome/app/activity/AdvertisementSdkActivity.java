/*
 * Base activity that connects the ad, conversion and notification SDKs to the activity lifecycle.
 * onCreate creates the banner, Noah, Fox and alarm clients, which onResume, onPause and the public
 * helpers then use. Most Noah listener callbacks are forwarded to NoahClient, and the Fox methods
 * forward conversion events to FoxClient. Every resume passes the current intent to the
 * notification SDK and clears the app's notifications, while AlarmService schedules timed
 * notifications.
 */
package jp.dorravel.novel.otome.app.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.util.List;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.novel.otome.Cocos2dxMaidActivity;
import jp.dorravel.novel.otome.client.ad.BannerAdClient;
import jp.dorravel.novel.otome.client.ad.FoxClient;
import jp.dorravel.novel.otome.client.ad.NoahClient;
import jp.dorravel.novel.otome.gcm.AlarmService;
import jp.noahapps.sdk.Noah;

public abstract class AdvertisementSdkActivity extends Cocos2dxMaidActivity
        implements Noah.On15minutesListener,
        Noah.OnBannerListener,
        Noah.OnBannerViewListener,
        Noah.OnCommittedListener,
        Noah.OnConnectedListener,
        Noah.OnDeletedListener,
        Noah.OnGetPointListener,
        Noah.OnGUIDListener,
        Noah.OnPurchasedListener,
        Noah.OnReviewListener,
        Noah.OnRewardViewListener,
        Noah.OnUsePointListener {
    /**
     * Created in initNoah during onCreate, so it is already set when onResume and onPause use it.
     */
    private NoahClient mNoahClient;
    private FoxClient mFoxClient;
    private AlarmService mAlarmService;
    private BannerAdClient mBannerAdClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBannerAdClient();
        initNoah();
        initFox();
        initAlarm();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that onResume's getIntent passes the newest intent to the
        // notification SDK when the activity is reused.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Noahのパラメタ
        mNoahClient.onResume();
        //Foxパラメタ
        mFoxClient.foxResume();
        // 通知関連
        KonectNotificationsAPI.processIntent(getIntent());
        // 通知削除
        clearNotificationManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNoahClient.onPause();
    }

    //BannerAdClient初期化
    public void initBannerAdClient() {
        mBannerAdClient = new BannerAdClient();
        // The static check receives this activity, and the instance created above is kept in a
        // field.
        BannerAdClient.check(this);
    }

    //Noah初期化
    public void initNoah() {
        mNoahClient = new NoahClient(this);
        mNoahClient.init();
        // Runs right after init, on the same client.
        mNoahClient.updateInviteId();
    }

    //Noahバナーを消す
    public void closeNoahBanner() {
        mNoahClient.closeBanner();
    }

    //Noahクライアントのgetter
    public NoahClient getNoahClient() {
        return this.mNoahClient;
    }

    //オトメ用のNoahBanner表示２
    public void noahShowBanner2() {
        mNoahClient.noahShowBanner2();
    }

    //オトメ用のNoahBanner表示３
    public void noahShowBanner3() {
        mNoahClient.noahShowBanner3();
    }


    //Noah用メソッド
    @Override
    public void on15minutes() {
        mNoahClient.on15minutes();
    }

    //Noah用メソッド
    @Override
    public void onBanner(final int errorcode) {
        // バナーが表示された
        mNoahClient.onBanner(errorcode);
    }

    //Noah用メソッド
    @Override
    public void onBannerView(final int errorcode, final View bannerView) {
        // Viewタイプのバナーが表示された
        mNoahClient.onBannerView(errorcode, bannerView);
    }


    //Noah用メソッド
    @Override
    public void onCommit(final int errorcode, final String actionID) {
        // Noah.commit()によりアクションが報告された
        mNoahClient.onCommit(errorcode, actionID);
    }


    //Noah用メソッド
    @Override
    public void onConnect(final int errorcode) {
        // 接続完了
        mNoahClient.onConnect(errorcode);
    }


    //Noah用メソッド
    @Override
    public void onDelete(final int errorcode) {
        // データ削除
        mNoahClient.onDelete(errorcode);
    }

    @Override
    public void onGUID(final int errorcode) {
        // GUIDが取得された
        mNoahClient.onGUID(errorcode);
    }

    @Override
    public void onGetPoint(final int errorcode, final int point) {
        // 所持ポイント獲得
    }

    @Override
    public void onPurchased(final int errorcode, final List<String> product_list) {
        // 起動時にアイテム購入確認
        if (errorcode == 900) {
            AppLog.logd("[NoahController]Number of items: " + product_list.size());
            for (final String product_id : product_list) {
                AppLog.logd("[NoahController]Item ID: " + product_id);
            }
            AppLog.logd("[NoahController]END of ITEM LIST");
        }
    }


    @Override
    public void onReview(final int errorcode) {
    }

    @Override
    public void onRewardView(final int errorcode, final View rewardView) {
    }

    @Override
    public void onUsedPoint(final int errorcode, final int point) {
    }


    //Foxの初期化
    public void initFox() {
        mFoxClient = new FoxClient(this);
        // The conversion is sent every time the activity is created.
        mFoxClient.sendConversion();
    }

    //チュートリアル終了シーンのコンバージョン
    public void tutorial_end() {
        mFoxClient.tutorial_end();
    }

    //導入小説１日目終了のコンバージョン
    public void end_first_day_scenario() {
        mFoxClient.end_first_day_scenario();
    }

    public void buy_gold() {
        mFoxClient.buy_gold();
    }

    public void buy_sliver() {
        mFoxClient.buy_sliver();
    }

    public void buy_bronze() {
        mFoxClient.buy_bronze();
    }

    public FoxClient getFoxClient() {
        return this.mFoxClient;
    }

    /**
     * プッシュ通知の整理(全てクリア)
     */
    public void clearNotificationManager() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, so each resume starts with an
        // empty tray.
        notificationManager.cancelAll();
    }


    /**
     * アラーム初期化
     */
    protected void initAlarm() {
        mAlarmService = new AlarmService();
    }


    /**
     * 定時アラーム設定（通知用）
     */
    public void startAlarmService(String after_seconds, String message) {
        // Stopping first leaves at most one pending alarm from this method. after_seconds must be
        // a decimal integer string, such as "60" for 60 seconds, or parseInt throws
        // NumberFormatException.
        stopAlarmService();
        mAlarmService.onStart(getApplicationContext(), Integer.parseInt(after_seconds), message);
    }

    /**
     * 定時アラーム停止（通知用）
     */
    public void stopAlarmService() {
        mAlarmService.onStop(getApplicationContext());
    }

}
