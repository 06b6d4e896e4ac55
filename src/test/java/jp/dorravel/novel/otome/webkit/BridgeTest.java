/*
 * Checks how the JsView's client routes requests and links. call sends a path through the WebView
 * client: a known /native/ path gets a response whose body is the synchronous answer. Unknown
 * native paths and non-native paths get null, leaving the load to the WebView. Link clicks go
 * through JsViewClient.shouldOverrideUrlLoading, which either starts an outside activity or loads
 * the URL in the JsView.
 */
package jp.dorravel.novel.otome.webkit;

import static jp.dorravel.novel.otome.AppHost.BASE;
import static jp.dorravel.novel.otome.AppHost.body;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.jsView;
import static jp.dorravel.novel.otome.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.dorravel.novel.otome.app.activity.MainActivity;
import stubs.Engine;

/** Job 5: the page's /native/... requests reach JsObject through the WebView client; link clicks. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mActivity = launch().get();
        Engine.clear();
    }

    @Test
    public void everyNativePathIsTakenSyncAnswersAreInTheBodyAndOtherPathsArePassedOn() throws Exception {
        // A synchronous call's answer is the response body; get_app_info contains the quoted
        // package name.
        assertTrue(body(call(mActivity, "/native/get_app_info")).contains("\"jp.dorravel.novel.otome\""));

        int paths = 0;
        // Every public JsObject method carrying NativeCallInterface is one path, and its uriPath
        // is what the page requests.
        for (Method method : JsObject.class.getMethods()) {
            NativeCallInterface call = method.getAnnotation(NativeCallInterface.class);
            if (call != null) {
                // one argument too many: the path is taken, the method is not run, the answer is empty
                StringBuilder query = new StringBuilder("?");
                // The loop runs one time more than the parameter count, so a two-parameter method
                // gets a0, a1 and a2.
                for (int i = 0; i <= method.getParameterTypes().length; i++) {
                    query.append("a").append(i).append("=x&");
                }
                WebResourceResponse response = call(mActivity, call.uriPath() + query);
                // The path is the assertion message, so a failure names the path.
                assertNotNull(call.uriPath(), response);
                assertEquals(call.uriPath(), "", body(response));
                paths++;
            }
        }
        // Counts the annotated methods, so adding or removing a native call changes this number.
        assertEquals(29, paths);
        // an argument the method can't use: the call fails, the app goes on
        call(mActivity, "/native/start_fox?movement=no_such_movement");
        assertFalse(mActivity.isFinishing());
        assertNull(Engine.lastScene());

        assertNull(call(mActivity, "/index.html"));
        assertNull(call(mActivity, "/native/no_such_call"));
    }

    @Test
    public void linkClicksLeaveTheAppOrLoadInTheJsView() {
        JsView view = jsView(mActivity);
        JsViewClient client = view.getJsViewClient();

        // A mailto link starts ACTION_SENDTO with the same data string.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:support@example.com"));
        Intent mail = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());

        // Store, social and store-web links are each handed to an ACTION_VIEW activity with the
        // URL unchanged.
        String[] outside = {"market://details?id=x", "https://twitter.com/a", "http://www.facebook.com/a",
                "https://play.google.com/store/apps"};
        for (String url : outside) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent browser = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }

        String inside = BASE + "/news/1";
        // A link under BASE is still overridden, but it loads in the JsView instead of starting an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(view, inside));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(inside, view.getUrl());
    }
}
