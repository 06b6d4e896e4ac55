package jp.dorravel.novel.otome.gcm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.unicon_ltd.konect.sdk.KonectNotificationsService;

import java.util.Calendar;

import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.activity.MainActivity;

/**
 * Alarmシステムを利用したLocalNotification機能を提供します。
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * 待受コード  タップ時
     */
    private static int REQUEST_CODE_PENDING_INTENT = 100;

    /**
     * 待受コード  ブロードキャスト時
     */
    private static int REQUEST_CODE_BROAD_CAST = 0;

    /**
     * メッセージIntent格納キー
     */
    private static String KEY_MESSAGE = "message";

    /**
     * {@inheritDoc}
     *
     * @param context {@linkplain Context}
     * @param intent  {@linkplain Intent}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        
        // A partial wake lock keeps the CPU running while the notification is built and posted; it
        // is released at the end of onReceive.
        PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
        PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "" );
        wl.acquire();

        // メッセージ取得
        String message = intent.getStringExtra( KEY_MESSAGE );

        // 通知情報生成
        NotificationManager manager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        Notification notification = new Notification( KonectNotificationsService.getIconResourceId(), "Message", System.currentTimeMillis() );
        Intent notificationIntent = new Intent( context, MainActivity.class );
        // The tap intent uses fixed request code 100 with FLAG_CANCEL_CURRENT, so each alarm
        // replaces the previous tap intent instead of reusing it.
        PendingIntent contentIntent = PendingIntent.getActivity( context, REQUEST_CODE_PENDING_INTENT, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );
        notification.setLatestEventInfo( context, context.getString( R.string.app_full_name ), message, contentIntent );
        // 自身のアプリが最上位に表示されていない場合のみ通知する
        String rootActivity = getRootActivityPackageName( context );
        // The message is posted only when this app is not in front. While it is, the alarm is
        // dropped.
        if( !rootActivity.equals( context.getPackageName() ) ) {
            notification.defaults |= Notification.DEFAULT_ALL;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Fixed id 0 means a new notification replaces any earlier one still showing.
            manager.notify( 0, notification );
        }

        wl.release();

    }

    /**
     * 自身のアプリが最上位に表示されていればそのPackage名を、そうでなければ空文字を返します
     * 
     * @param context コンテキスト
     * @return Package名
     */
    private String getRootActivityPackageName(Context context) {
        
        ActivityManager am = (ActivityManager)context.getSystemService( Context.ACTIVITY_SERVICE );
        
        // The task list shows only this app's own tasks since Android 5.0, so whether this app is
        // in front is told by the importance of its process; another app's name is not known.
        for ( ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses() ) {
            if ( info.pid == Process.myPid() && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ) {
                return context.getPackageName();
            }
        }
        return "";
    }

    /**
     * 指定されたコンテキストにローカルノティフィケーションを設定します。
     * 配信は、BroadCastで受信します。
     *
     * @param context コンテキスト
     * @param second  配信時間(秒後)
     * @param message メッセージ
     */
    public void setAlarm(Context context, int second, String message) {
        // AlarmManager取得
        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        // Intent
        Intent intent = new Intent( context, AlarmReceiver.class );
        intent.putExtra( KEY_MESSAGE, message );
        // Request code 0 and the same target give a single pending broadcast. FLAG_UPDATE_CURRENT
        // swaps in the new message, so scheduling again replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( context, REQUEST_CODE_BROAD_CAST, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        // 日付生成
        Calendar calendar = Calendar.getInstance();
        // 現在時間取得
        calendar.setTimeInMillis( System.currentTimeMillis() );
        // second is an offset from now, e.g. 3600 sets the trigger one hour ahead. Zero or
        // negative puts it at or before now, so it fires at once.
        calendar.add( Calendar.SECOND, second );

        // RTC_WAKEUP uses wall-clock time and wakes the device when it fires.
        alarmManager.set( AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent );
    }

    /**
     * 指定されたコンテキストにおけるローカルノティフィケーションをキャンセルします。
     *
     * @param context コンテキスト
     */
    public void cancelAlarm(Context context) {
        Intent intent = new Intent( context, AlarmReceiver.class );
        // Built the same way as in setAlarm (same component, request code 0), so it matches the
        // scheduled alarm. Extras play no part in the match.
        PendingIntent sender = PendingIntent.getBroadcast( context, REQUEST_CODE_BROAD_CAST, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
        alarmManager.cancel( sender );
    }
}
