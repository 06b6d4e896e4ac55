/*
 * Delivers a notification intent to a running MainActivity and checks that KonectNotificationsAPI
 * gets its "from" value and that the app's notifications are cleared.
 */
package jp.dorravel.novel.otome.app;

import static jp.dorravel.novel.otome.AppHost.app;
import static jp.dorravel.novel.otome.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.dorravel.novel.otome.app.activity.MainActivity;
import stubs.Calls;

/** Job 19: launches from a notification, notifications cleared (the SDK at start: LaunchTest). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aLaunchFromANotificationIsHandedOnAndNotificationsAreCleared() throws Exception {
        ActivityController<MainActivity> controller = launch();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 7 is posted first, so the count has something to drop to zero.
        manager.notify(7, new Notification.Builder(app()).setSmallIcon(android.R.drawable.sym_def_app_icon).build());
        // Cleared after launch, so only calls made for the new intent are searched.
        Calls.clear();

        Intent intent = new Intent(app(), MainActivity.class).putExtra("from", "news").putExtra("message", "New story");
        // Pause, newIntent, resume is Android's order for an intent sent to a running activity;
        // both checks run after resume.
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        // The recorded call carries the value of the intent's "from" extra.
        assertTrue(Calls.all().contains("KonectNotificationsAPI.processIntent news"));
        assertEquals(0, shadowOf(manager).size());
    }
}
