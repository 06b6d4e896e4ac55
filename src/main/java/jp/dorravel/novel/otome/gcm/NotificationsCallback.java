/*
 * Handles the Konect SDK callback for an app launched from a notification by logging the sender
 * and message; the data object is not read.
 */
package jp.dorravel.novel.otome.gcm;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import jp.dorravel.framework.maidengine.util.AppLog;

import org.json.JSONObject;

/**
 * Konectからのノティフィケーション通知を処理します.
 */
public class NotificationsCallback implements IKonectNotificationsCallback {

    @Override
    public void onLaunchFromNotification(String from, String message, JSONObject data) {
        AppLog.logd("[TEST]Launched Notification. id =" +from +"message = " + message);
    }
}
