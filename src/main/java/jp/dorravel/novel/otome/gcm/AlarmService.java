/*
 * Wraps an AlarmReceiver so that code holding this service can schedule or cancel its delayed
 * local notification. These onStart and onStop overloads take a Context and are not the Service
 * lifecycle callbacks, so only direct calls reach them.
 */
package jp.dorravel.novel.otome.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {

    /**
     * アラーム受信ハンドラ
     */
    private AlarmReceiver alarmReceiver = new AlarmReceiver();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * アラームをセットします。
     *
     * @param context コンテキスト
     * @param second  秒
     * @param message 送信文字列
     */
    public void onStart(Context context, int second, String message) {
        alarmReceiver.setAlarm( context, second, message );
    }

    /**
     * アラームをキャンセルします。
     *
     * @param context コンテキスト
     */
    public void onStop(Context context) {
        // This cancels the alarm setAlarm scheduled because both build the same broadcast
        // PendingIntent, and the message extra plays no part in that match.
        alarmReceiver.cancelAlarm( context );
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
