/*
 * Drives Robolectric the way a device would, for both Start and the tests. open, leave and
 * comeBack move an activity through its lifecycle. After each move they walk its view tree and
 * call the SurfaceHolder callbacks of every SurfaceView by hand. call runs a JsView client's
 * shouldInterceptRequest on its own thread and keeps idling the main looper until it returns, so
 * work the client posts to the main thread can run meanwhile. body turns an intercepted response
 * into a string. setFront sets what ActivityManager reports as the process list.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.dorravel.novel.otome.webkit.JsView;

/** The phone's part that the start and the tests share. */
public final class Phone {
    private Phone() {
    }

    /**
     * Makes the package the one in front. ActivityManager lists only the app's own process, as on
     * a device since Android 5.1: in the foreground while the app is in front, cached otherwise.
     */
    public static void setFront(Application app, String packageName) {
        // The only entry is the app's own process under its own pid; the front package only
        // changes its importance. For example, Start passes a launcher package on "home", which
        // leaves the app's process cached.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
        process.importance = packageName.equals(app.getPackageName())
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The whole list is replaced on each call, so there is never more than this one entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /**
     * Opens a screen as a device does: it is created, started and resumed, the main looper runs
     * what was posted meanwhile, and then its window's surfaces are created (on a device they come
     * with a later traversal). So a player started in onResume, before it has a source, reports its
     * error first (see PhoneMediaPlayer).
     */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        controller.create().start().postCreate(null).resume().visible().topActivityResumed(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Surfaces come after the idle, so anything posted during create, start and resume has run
        // before surfaceCreated reaches the callbacks.
        surfaces(controller.get().getWindow().getDecorView(), true);
        return controller;
    }

    /** The user leaves the screen for another app: it pauses and stops, and its surfaces go. */
    public static void leave(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        // Surfaces are destroyed after the stop, the reverse of open's order.
        surfaces(controller.get().getWindow().getDecorView(), false);
    }

    /** The user comes back to the screen: it restarts and resumes, then its surfaces come again. */
    public static void comeBack(ActivityController<? extends Activity> controller) {
        controller.restart().start().resume();
        // The idle comes before the surfaces again, so a resumed screen sees the same order as in
        // open.
        shadowOf(Looper.getMainLooper()).idle();
        surfaces(controller.get().getWindow().getDecorView(), true);
    }

    /**
     * Walks the tree depth-first. A SurfaceView has each callback registered on its fake holder
     * called with its real holder. A ViewGroup is recursed into, and any other view is passed
     * over.
     */
    private static void surfaces(View view, boolean created) {
        if (view instanceof SurfaceView) {
            SurfaceView surface = (SurfaceView) view;
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                if (created) {
                    callback.surfaceCreated(surface.getHolder());
                } else {
                    callback.surfaceDestroyed(surface.getHolder());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    /**
     * The page's script requests the URL: the WebView asks its client on its own thread, as a
     * device does, while the main looper runs.
     */
    public static WebResourceResponse call(final JsView view, final String url) throws Exception {
        // Holds either the client's response or the Throwable it threw, for the calling thread to
        // read once the web thread has ended.
        final AtomicReference<Object> result = new AtomicReference<>();
        Thread webThread = new Thread(() -> {
            try {
                result.set(view.getJsViewClient().shouldInterceptRequest(view, url));
            } catch (Throwable t) {
                result.set(t);
            }
        });
        webThread.start();
        // The loop idles the main looper every 5 ms instead of joining. A client that waits for
        // work posted to the main thread would otherwise never return.
        while (webThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs what the client posted just before its thread ended.
        shadowOf(Looper.getMainLooper()).idle();
        if (result.get() instanceof Throwable) {
            // A failure on the web thread is rethrown here, so it fails the calling test or script
            // instead of being lost with that thread.
            throw new AssertionError((Throwable) result.get());
        }
        // A null result means the client did not take the request; Start prints this as passed on
        // to the network.
        return (WebResourceResponse) result.get();
    }

    /** The answer's body. */
    public static String body(WebResourceResponse response) throws IOException {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The stream is read in 4096-byte chunks until read returns -1 at its end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // The bytes are decoded as UTF-8 only after all of them have been read, so a multibyte
        // character split across two chunks is kept whole.
        return out.toString("UTF-8");
    }
}
