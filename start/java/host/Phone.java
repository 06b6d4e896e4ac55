package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import jp.dorravel.novel.otome.webkit.JsView;

/** The phone's part that the start and the tests share. */
public final class Phone {
    private Phone() {
    }

    /** Makes the package the front task, as ActivityManager reports it. */
    public static void setFront(Application app, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Front");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * The page's script requests the URL: the WebView asks its client on its own thread, as a
     * device does, while the main looper runs.
     */
    public static WebResourceResponse call(final JsView view, final String url) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        Thread webThread = new Thread(() -> {
            try {
                result.set(view.getJsViewClient().shouldInterceptRequest(view, url));
            } catch (Throwable t) {
                result.set(t);
            }
        });
        webThread.start();
        while (webThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (result.get() instanceof Throwable) {
            throw new AssertionError((Throwable) result.get());
        }
        return (WebResourceResponse) result.get();
    }

    /** The answer's body. */
    public static String body(WebResourceResponse response) throws IOException {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
