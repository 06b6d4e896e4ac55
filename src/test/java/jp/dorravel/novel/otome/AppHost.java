/*
 * Test-side host for the app under Robolectric: tests reach the application, launch MainActivity
 * and wait through these static helpers. launch resets the process-wide AppResourceLoader
 * instances, grants permissions, puts the app in front and registers free space before building
 * MainActivity, so each test starts as a fresh process would. idle and idleFor run the main looper
 * in Robolectric's time, while idleUntil mixes looper runs with real sleeps for work on background
 * threads. The remaining helpers find MainActivity's views and pass the page's requests through
 * Phone into the JsView.
 */
package jp.dorravel.novel.otome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import host.Phone;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import jp.dorravel.novel.otome.app.view.LoadingView;
import jp.dorravel.novel.otome.client.AppResourceLoader;
import jp.dorravel.novel.otome.webkit.JsView;

/** The host's part in the tests: launching, idling, and the WebView's calls into the app. */
public final class AppHost {
    /**
     * Every page call is built on this base; the environment variable overrides the local default.
     */
    public static final String BASE = System.getenv().getOrDefault("OTOME_BASE_URL", "http://127.0.0.1:18080");

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Launches MainActivity from the launcher intent, the manifest's permissions granted, this app
     * in front and free space on the device.
     */
    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), MainActivity.class));
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        newProcess();
        Application app = app();
        // Grants every permission the manifest requests, so the launch does not stop at a
        // permission prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        setFront(app.getPackageName());
        // the device's free space (Robolectric reports none)
        ShadowStatFs.registerStats(app.getCacheDir(), 262144, 262144, 262144);
        // setup runs the activity through create, start, resume and visible; idle then runs what
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Each test runs a new application, as a new process would: the loaders the app keeps for its
     * process are dropped, so they are made again with this application's context.
     */
    private static void newProcess() throws Exception {
        // Sets the static loader fields to null by reflection; if a field is renamed,
        // getDeclaredField throws NoSuchFieldException and every launch fails.
        for (String name : new String[] {"mInstance", "mBackgroundInstance"}) {
            Field field = AppResourceLoader.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The package of the app in front, as ActivityManager reports it. */
    public static void setFront(String packageName) {
        Phone.setFront(app(), packageName);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (delayed posts run). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper while background work (network, tasks) goes on, until done or 10 s. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // counted in real sleeps: the app's clock is Robolectric's
        for (int i = 0; i < 1000; i++) {
            // The condition is checked right after each idle, so work the looper has just run
            // counts before any sleep.
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            // The real sleep lets background threads make progress; Robolectric's clock does not
            // move here.
            Thread.sleep(10);
        }
        // Returns false on timeout; callers wrap the result in assertTrue.
        return false;
    }

    /** Whether the app has logged a message containing the text. */
    public static boolean logged(String text) {
        // Matches a substring against every captured message, whatever its tag or level, including
        // messages from earlier in the same test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static JsView jsView(MainActivity activity) {
        // Unchecked cast: R.id.jsview must be a JsView in MainActivity's layout.
        return (JsView) activity.findViewById(R.id.jsview);
    }

    public static boolean webProgressShown(MainActivity activity) {
        return ((LoadingView) activity.findViewById(R.id.web_progress_layer)).isVisible();
    }

    public static boolean resourceProgressShown(MainActivity activity) {
        return ((LoadingView) activity.findViewById(R.id.progress_layer)).isVisible();
    }

    /** The page's script requests BASE + pathAndQuery. */
    public static WebResourceResponse call(MainActivity activity, String pathAndQuery) throws Exception {
        // The full URL reaches the JsView as a request from the page's script would.
        return Phone.call(jsView(activity), BASE + pathAndQuery);
    }

    /** The answer's body, for a sync call. */
    public static String body(WebResourceResponse response) throws Exception {
        return Phone.body(response);
    }

    /** The WebView finishes loading the page it holds. */
    public static void pageFinished(MainActivity activity) {
        JsView view = jsView(activity);
        // onPageFinished is called directly with the view's current URL; idle then runs what the
        // client posts.
        view.getJsViewClient().onPageFinished(view, view.getUrl());
        idle();
    }
}
