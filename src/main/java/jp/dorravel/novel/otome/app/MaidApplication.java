/*
 * Sets up the whole app once per process: logging switches from resources, the image and audio
 * processors, and the notification SDK.
 */
package jp.dorravel.novel.otome.app;

import android.app.Application;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.framework.maidengine.util.AudioProcessor;
import jp.dorravel.framework.maidengine.util.ImageProcessor;
import jp.dorravel.framework.maidengine.util.Security;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.gcm.NotificationsCallback;

public class MaidApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Application 系の初期化
        boolean enable_app_log = getResources().getBoolean(R.bool.app_log);
        boolean enable_purchase_log = getResources().getBoolean(R.bool.purchase_log);
        // The level is fixed at debug, and whether anything prints depends on the enable flags
        // read from resources.
        AppLog.setLogLevel(AppLog.LogLevel.debug);
        AppLog.setTag(this);
        AppLog.setEnableLog(enable_app_log);
        PurchaseLog.setEnableLog(enable_purchase_log);
        PurchaseLog.setTag(this);

        // ログ出力
        if (enable_purchase_log) {
            // The app signature bytes are logged as hex only when purchase logging is on.
            byte[] key = Security.getApplicationSignature(this);
            AppLog.logd("[security] base64: %s", Security.byte2HexStr(key));
        }

        // 画像・音声処理コンポーネント初期化
        ImageProcessor.init(this);
        AudioProcessor.init(this);

        // 通知関連初期化
        IKonectNotificationsCallback konectNotificationsCallback = new NotificationsCallback();
        // The SDK is initialized with the callback before setupNotifications is called.
        KonectNotificationsAPI.initialize(this, konectNotificationsCallback);
        KonectNotificationsAPI.setupNotifications();
    }
}
