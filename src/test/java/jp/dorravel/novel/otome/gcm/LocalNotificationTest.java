/*
 * Checks the local_notification native call using Robolectric's shadow AlarmManager and
 * NotificationManager. The call schedules one RTC_WAKEUP alarm the given number of seconds ahead,
 * and a new call replaces the old alarm. Firing the alarm posts a notification only while another
 * app is in front. Alarms are fired by hand through the shadow, and idle lets the resulting work
 * run before notifications are counted.
 */
package jp.dorravel.novel.otome.gcm;

import static jp.dorravel.novel.otome.AppHost.app;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.idle;
import static jp.dorravel.novel.otome.AppHost.launch;
import static jp.dorravel.novel.otome.AppHost.setFront;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import jp.dorravel.novel.otome.app.activity.MainActivity;

/** Job 17: a page asks for a local notification some seconds later. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private MainActivity mActivity;
    private ShadowAlarmManager mAlarms;
    private ShadowNotificationManager mNotifications;

    @Before
    public void setUp() throws Exception {
        mActivity = launch().get();
        // Shadows of the app's alarm and notification services, used to read what was scheduled
        // and posted.
        mAlarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        mNotifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void theAlarmIsSetAndItsNotificationPostedWhileAnotherAppIsInFront() throws Exception {
        call(mActivity, "/native/local_notification?second=3600&message=Come%20back");
        ShadowAlarmManager.ScheduledAlarm alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // second=3600 means 3600 × 1000 = 3,600,000 ms from now; the 1000 ms delta allows for time
        // passing between the call and this check.
        assertEquals(System.currentTimeMillis() + 3_600_000, alarm.getTriggerAtMs(), 1000);

        // a second call replaces the first
        call(mActivity, "/native/local_notification?second=60&message=Hurry");
        // Only one alarm remains after the second call, now 60,000 ms ahead.
        assertEquals(1, mAlarms.getScheduledAlarms().size());
        alarm = mAlarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1000);

        // Making the launcher the front package puts the app in the background when the alarm
        // fires.
        setFront("com.android.launcher");
        mAlarms.fireAlarm(alarm);
        idle();
        assertEquals(1, mNotifications.size());
        Notification notification = mNotifications.getAllNotifications().get(0);
        assertEquals("Otome Novel", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Hurry", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // FLAG_AUTO_CANCEL is set, so tapping the notification dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void noNotificationWhileTheAppIsInFront() throws Exception {
        // second=0 gives an alarm due now; right after launch the app is still in front, so firing
        // it posts nothing.
        call(mActivity, "/native/local_notification?second=0&message=Now");
        mAlarms.fireAlarm(mAlarms.peekNextScheduledAlarm());
        idle();
        assertEquals(0, mNotifications.size());
    }
}
