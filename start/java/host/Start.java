/*
 * Plays a text script against the app and prints what a person would see after each line, with no
 * assertions. run sets up a fake device first: a GameServer, two billing SKUs, browser, store and
 * mail apps, 3 s media, strict bitmap decoding, free space and the app in front. Then act performs
 * each line, settle runs the looper for 400 ms, and report prints the state. Screens live on
 * mStack. settle keeps calling screens, which pops a finished top screen and hands its result
 * down, or opens the app's own activities started for result. jsView, callNative and report read
 * the MainActivity found on that stack.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import jp.dorravel.novel.otome.app.view.LoadingView;
import jp.dorravel.novel.otome.webkit.JsView;
import stubs.Calls;
import stubs.Engine;
import stubs.GameServer;

/**
 * The start: runs the app under Robolectric as a device would and plays the host's part from a
 * script of plain lines (see README). Run with: mvn -B test -Dtest=Start -Dscript=start/launch.txt
 * It is no test: it prints what a person would see after each line.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** One running screen, and who asked for its result. */
    static class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        /**
         * This is null for the screen opened by launch. screens() hands a result back only when
         * the requester is the screen just below.
         */
        Screen requester;
        /**
         * -1 marks a screen whose result nobody awaits; screens() and open test for requestCode >=
         * 0.
         */
        int requestCode = -1;
    }

    /**
     * The script's ${BASE} placeholders are replaced with this value, which the environment
     * variable can override.
     */
    private static final String BASE = System.getenv().getOrDefault("OTOME_BASE_URL", "http://127.0.0.1:18080");

    /**
     * The head is the front screen: push, peek and pop all work on the head, and iteration runs
     * from front to back.
     */
    private final Deque<Screen> mStack = new ArrayDeque<>();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private GameServer mServer;
    /**
     * Set by "home" and cleared by "return". It only changes what report prints as the front.
     */
    private boolean mAway;
    /**
     * Counts the Calls entries already printed, so each report prints only those recorded since
     * the last one.
     */
    private int mCallsShown;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "start/launch.txt");
        // Setting START_LOG sends the app's log output to the console as well.
        if (System.getenv("START_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        mServer = GameServer.start();
        try {
            // what the store lists for this app
            PlayStore.install(mApp)
                    .addSku("inapp", "jp.dorravel.otome.item.credit.6", "6 credits", "\u00a5600")
                    .addSku("subs", "jp.dorravel.otome.item.subscription.gold", "Gold", "\u00a52,000");
            // the phone's other apps: a browser, the Play Store and a mailer (no LINE, no Twitter app);
            // an intent no app takes fails as on a device
            installApp("com.android.browser", Intent.ACTION_VIEW, "http", "https");
            installApp("com.android.vending", Intent.ACTION_VIEW, "market");
            installApp("com.android.email", Intent.ACTION_SENDTO, "mailto");
            shadowOf(mApp).checkActivities(true);
            // the phone's media framework plays every sound and video for 3 s
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            // a missing or broken image file decodes to no bitmap, as on a device
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            // the device's free space, as a phone would report it (1 GB)
            ShadowStatFs.registerStats(mApp.getCacheDir(), 262144, 262144, 262144);
            // The app is reported in the foreground before the first line runs.
            Phone.setFront(mApp, mApp.getPackageName());
            for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
                // The line is trimmed before ${BASE} is replaced, so blank and # lines are skipped
                // without being echoed.
                line = line.trim().replace("${BASE}", BASE);
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                act(line);
                // Every line gets 400 ms of looper time before report, so work it starts in the
                // background can show up in the same report.
                settle(400);
                report();
            }
        } finally {
            // The server is stopped even when a line throws, which ends the run.
            mServer.stop();
        }
    }

    private void act(String line) throws Exception {
        // Splits into at most three words: the action, its first argument and the rest.
        String[] w = line.split("\\s+", 3);
        // arg runs from the first argument to the end of the line, spaces included. For example,
        // "serve /x a b" gives w[1] "/x" and arg "/x a b".
        String arg = w.length > 1 ? line.substring(line.indexOf(w[1])) : "";
        switch (w[0]) {
            case "launch":
                // "launch debug URL" opens MainActivity in WebView mode on URL; any other launch
                // uses the package's launcher intent.
                Intent intent = w.length > 2 && w[1].equals("debug")
                        ? MainActivity.getWebViewModeIntent(mApp, w[2])
                        : mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
                // Every permission the manifest requests is granted before the first screen opens.
                shadowOf(mApp).grantPermissions(mApp.getPackageManager()
                        .getPackageInfo(mApp.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                        .requestedPermissions);
                // The launched screen has no requester and no request code.
                open(intent, null, -1);
                break;
            case "scene_end":
                // A scene_end line with no parameter passes an empty string, not null.
                SceneConnector.jni_onSceneEnd(w[1], w.length > 2 ? w[2] : "");
                break;
            case "page_finished": {
                JsView view = jsView();
                // Without an argument the client is told the current URL finished loading.
                view.getJsViewClient().onPageFinished(view, w.length > 1 ? arg : view.getUrl());
                break;
            }
            case "native":
                System.out.println("  answer: " + callNative(arg));
                break;
            case "link": {
                // the WebView hands a tapped link to its client (JsViewClient takes the URL form) and
                // loads it itself if the client does not take it
                JsView view = jsView();
                if (!view.getJsViewClient().shouldOverrideUrlLoading(view, arg)) {
                    view.loadUrl(arg);
                }
                break;
            }
            case "tap": {
                AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                // "negative" picks the negative button; any other argument, or none, picks the
                // positive one.
                int which = arg.equalsIgnoreCase("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE;
                dialog.getButton(which).performClick();
                break;
            }
            case "click":
                // arg is the view id's resource name, looked up in the app's package.
                front().activity.findViewById(mApp.getResources().getIdentifier(arg, "id", mApp.getPackageName())).performClick();
                break;
            case "back":
                // A down event followed by an up event, as one press of the key sends.
                front().activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                front().activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "finish": {
                Activity activity = front().activity;
                // "ok" gives RESULT_OK, and "cancel" or no argument gives RESULT_CANCELED.
                // Anything else is parsed as a number, so "finish 2" sets result code 2. The
                // screen leaves the stack at the next screens() call.
                int code = arg.equals("ok") ? Activity.RESULT_OK : arg.equals("cancel") || arg.isEmpty()
                        ? Activity.RESULT_CANCELED : Integer.parseInt(arg);
                activity.setResult(code);
                activity.finish();
                break;
            }
            case "home":
                Phone.leave(front().controller);
                // After leave, the app's process is reported cached, as it would be behind the
                // launcher.
                Phone.setFront(mApp, "com.android.launcher");
                mAway = true;
                break;
            case "return":
                // The app is marked in front before comeBack, so the resuming screen already sees
                // itself in the foreground.
                Phone.setFront(mApp, mApp.getPackageName());
                mAway = false;
                Phone.comeBack(front().controller);
                break;
            case "alarm": {
                ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
                // Only the next scheduled alarm fires per line; later ones need further "alarm"
                // lines.
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                System.out.println("  alarm: " + (alarm == null ? "none pending" : "fires"));
                if (alarm != null) {
                    alarms.fireAlarm(alarm);
                }
                break;
            }
            case "serve": {
                // the game's server answers PATH with BODY from now on (\n stands for a line break)
                String[] pathAndBody = arg.split("\\s+", 2);
                mServer.setAnswer(pathAndBody[0], pathAndBody.length > 1 ? pathAndBody[1].replace("\\n", "\n") : "");
                break;
            }
            case "idle":
                // With no number, idle runs for 2000 ms.
                settle(w.length > 1 ? Long.parseLong(w[1]) : 2000);
                break;
            default:
                System.out.println("  unknown action: " + w[0]);
        }
    }

    /** Calls a /native/... path as the page's script does, from the WebView's own thread. */
    private String callNative(String pathAndQuery) throws Exception {
        JsView view = jsView();
        // For an http page the base keeps only scheme, host and port; for example, a page at
        // BASE/debug.html#/x gives BASE. A null or non-http URL falls back to BASE itself.
        String base = view.getUrl() != null && view.getUrl().startsWith("http")
                ? android.net.Uri.parse(view.getUrl()).buildUpon().path("").query(null).fragment(null).build().toString()
                : BASE;
        WebResourceResponse response = Phone.call(view, base + pathAndQuery);
        return response == null ? "(passed on to the network)" : "\"" + Phone.body(response) + "\"";
    }

    /** Runs the main looper while background work (network, tasks) goes on. */
    private void settle(long millis) throws Exception {
        // The do-while makes at least one round even for 0 ms. Each round moves the main looper's
        // clock by 10 ms, checks screens, and sleeps 10 ms of real time so background threads
        // progress.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            screens();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // A last idle runs whatever is already due without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screens the app asked for and hands back the results of those that finished. */
    private void screens() throws Exception {
        Screen top = mStack.peek();
        // A finished top screen is handled alone in this round and returns early. Screens it
        // started are opened in a later round, once the stack is settled.
        if (top != null && top.activity.isFinishing()) {
            mStack.pop();
            ShadowActivity shadow = shadowOf(top.activity);
            top.controller.pause().stop().destroy();
            System.out.println("  finished: " + name(top.activity) + " result " + shadow.getResultCode());
            Screen below = mStack.peek();
            if (below != null) {
                // The result goes down only if the screen below asked for it with a real request
                // code. Results from the first screen, or for -1, are dropped.
                if (top.requester == below && top.requestCode >= 0) {
                    shadowOf(below.activity).callOnActivityResult(top.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                // The screen below was paused and stopped when this one opened, so it is restarted
                // and resumed now.
                below.controller.restart().start().resume();
            }
            return;
        }
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Drains every start the app recorded, including plain startActivity calls, which come
        // with request code -1.
        for (ShadowActivity.IntentForResult r; (r = shadowOf(mApp).getNextStartedActivityForResult()) != null; ) {
            started.add(r);
        }
        // Whatever is still queued is cleared so the next round does not see it again.
        shadowOf(mApp).clearNextStartedActivities();
        // The drained list is reversed before being printed and opened.
        Collections.reverse(started);
        for (ShadowActivity.IntentForResult r : started) {
            System.out.println("  started: " + r.intent + (r.requestCode >= 0 ? " for result " + r.requestCode : ""));
            ComponentName component = r.intent.getComponent();
            // Only the app's own activities started for result become screens. Other apps' intents
            // and plain starts are only printed.
            if (r.requestCode >= 0 && component != null && component.getPackageName().equals(mApp.getPackageName())) {
                open(r.intent, top, r.requestCode);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Screen requester, int requestCode) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (requester != null) {
            // The requester is paused before the new screen opens and stopped after it is resumed,
            // the order a device uses when one activity covers another.
            requester.controller.pause();
        }
        Screen screen = new Screen();
        screen.requester = requester;
        screen.requestCode = requestCode;
        screen.controller = Phone.open(cls, intent);
        screen.activity = screen.controller.get();
        mStack.push(screen);
        if (requester != null) {
            requester.controller.stop();
        }
    }

    private void installApp(String packageName, String action, String... schemes) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private Screen front() {
        return mStack.peek();
    }

    private JsView jsView() {
        // The search runs from the front screen down and returns the topmost MainActivity's
        // JsView. It throws if there is none.
        for (Screen s : mStack) {
            if (s.activity instanceof MainActivity) {
                return (JsView) s.activity.findViewById(R.id.jsview);
            }
        }
        throw new IllegalStateException("MainActivity is not running: launch first");
    }

    private void report() {
        Screen top = front();
        // While away, the front is reported as another app even though the stack is unchanged.
        System.out.println("  front: " + (mAway ? "another app" : top == null ? "none" : name(top.activity)));
        System.out.println("  engine scene: " + (Engine.lastScene() == null ? "none" : Engine.lastScene() + " " + Engine.lastParam()));
        for (Screen s : mStack) {
            if (s.activity instanceof MainActivity && !s.activity.isFinishing()) {
                JsView view = (JsView) s.activity.findViewById(R.id.jsview);
                System.out.println("  jsview: " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden") + " url=" + view.getUrl());
                System.out.println("  progress: resource " + shown(s.activity, R.id.progress_layer)
                        + ", web " + shown(s.activity, R.id.web_progress_layer));
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            String text = ShadowToast.getTextOfLatestToast();
            // A toast built with a custom view has no text of its own, so the text is read from
            // its view when that is a TextView.
            if (text == null && toast.getView() instanceof TextView) {
                text = ((TextView) toast.getView()).getText().toString();
            }
            System.out.println("  last toast: " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is an AlertDialog that is still showing; a dismissed
        // one is skipped.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("  dialog: \"" + shadowOf((AlertDialog) dialog).getTitle() + "\" / \""
                    + shadowOf((AlertDialog) dialog).getMessage() + "\"");
        }
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // All posted notifications are printed on every report, not only new ones.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        List<String> calls = Calls.all();
        for (int i = mCallsShown; i < calls.size(); i++) {
            System.out.println("  sdk: " + calls.get(i));
        }
        mCallsShown = calls.size();
    }

    private static String shown(Activity activity, int id) {
        return ((LoadingView) activity.findViewById(id)).isVisible() ? "shown" : "hidden";
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }
}
