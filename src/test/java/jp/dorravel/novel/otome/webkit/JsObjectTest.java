/*
 * Calls the native paths the page uses on JsObject and checks their effects. These cover
 * rate-limited toasts, a key-value store kept through AppConfigConnector, and device and app info
 * including an encrypted auth blob. They also cover sharing intents and navigation that starts
 * scenes, reloads, opens outside apps, clears the WebView cache and finishes the activity. Each
 * test starts a GameServer, launches MainActivity and clears the Engine stub. Answers are read
 * from response bodies, and side effects from shadows and the server's request log.
 */
package jp.dorravel.novel.otome.webkit;

import static jp.dorravel.novel.otome.AppHost.BASE;
import static jp.dorravel.novel.otome.AppHost.app;
import static jp.dorravel.novel.otome.AppHost.body;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.idleUntil;
import static jp.dorravel.novel.otome.AppHost.jsView;
import static jp.dorravel.novel.otome.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.framework.maidengine.model.info.AuthInfo;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import stubs.Engine;
import stubs.GameServer;

/** Jobs 6 to 10: the page's calls for toasts, values, device and app info, sharing, navigation. */
@RunWith(RobolectricTestRunner.class)
public class JsObjectTest {
    private GameServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        mActivity = launch().get();
        Engine.clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reads the latest toast's text from its TextView view.
     */
    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void toastShowsAtMostOneEveryTwoSeconds() throws Exception {
        // The second toast falls inside the two-second window and is dropped, so only Hello shows.
        call(mActivity, "/native/toast?message=Hello");
        call(mActivity, "/native/toast?message=Again");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Hello", toastText());

        // Thread.sleep waits real time, not looper time; 2100 ms is past two seconds with a 100 ms
        // margin.
        Thread.sleep(2100);
        call(mActivity, "/native/toast?message=Later");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Later", toastText());
    }

    @Test
    public void setKeepsAPageValueInTheEngineStoreAndGetReadsIt() throws Exception {
        // An unset key answers an empty body.
        assertEquals("", body(call(mActivity, "/native/get?key=name")));

        // set answers an empty body and writes asynchronously, so the store is polled until the
        // value appears.
        assertEquals("", body(call(mActivity, "/native/set?key=name&value=Alice")));
        // The page's key name is kept under the _.js_object. prefix.
        assertTrue(idleUntil(() -> "Alice".equals(AppConfigConnector.getInstance().getString("_.js_object.name", ""))));
        assertEquals("Alice", body(call(mActivity, "/native/get?key=name")));
        // get adds the prefix itself, so a prefixed key reads _.js_object._.js_object.name, which
        // is unset.
        assertEquals("", body(call(mActivity, "/native/get?key=_.js_object.name")));

        // the arguments are the query values in order, URL-decoded; their names are free
        call(mActivity, "/native/set?k=a%20b%26c&v=x+y%2Bz%E3%81%82");
        assertTrue(idleUntil(() -> "x y+z\u3042".equals(
                AppConfigConnector.getInstance().getString("_.js_object.a b&c", ""))));
        assertEquals("x y+z\u3042", body(call(mActivity, "/native/get?name=a%20b%26c")));
    }

    @Test
    public void infoCallsAnswerAboutTheDeviceAndTheApp() throws Exception {
        String uuid = body(call(mActivity, "/native/get_uuid"));
        assertEquals(AuthInfo.load(app()).getUuid(), uuid);
        // 36 is the length of a UUID in its hyphenated text form.
        assertEquals(36, uuid.length());

        JSONObject appInfo = new JSONObject(body(call(mActivity, "/native/get_app_info")));
        assertEquals("jp.dorravel.novel.otome", appInfo.getString("package_name"));
        assertEquals(16, appInfo.getInt("version_code"));

        JSONObject authInfo = new JSONObject(body(call(mActivity, "/native/get_auth_info")));
        assertEquals(uuid, authInfo.getString("uuid"));
        // The timestamp is in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(authInfo.getString("timestamp"),
                authInfo.getString("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Base64 of a random IV then AES/CBC under the key AuthInfo passes to Security
        String encrypted = body(call(mActivity, "/native/get_encrypt_auth_info"));
        assertFalse(encrypted.contains(uuid));
        // The first 16 bytes are the IV and the rest is ciphertext; this check breaks if
        // AuthInfo's key or this layout changes.
        byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("YOUR_SECRET_KEY_".getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, 16)));
        JSONObject decrypted = new JSONObject(new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));
        assertEquals(uuid, decrypted.getString("uuid"));
        // device_id inside the encrypted JSON matches the one get_auth_info answers in clear.
        assertEquals(authInfo.getString("device_id"), decrypted.getString("device_id"));

        // Robolectric's device runs SDK 35
        assertEquals(35, new JSONObject(body(call(mActivity, "/native/get_build_info"))).getInt("sdk_int"));
    }

    @Test
    public void shareOpensTheLinkOrToastsWhenNoAppTakesIt() throws Exception {
        // The message arrives URL-decoded and is re-encoded for the tweet URL, with + for spaces
        // and %26 for &.
        call(mActivity, "/native/share_twitter?message=" + "Read%20this%20%26%20that");
        Intent twitter = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=Read+this+%26+that", twitter.getDataString());

        call(mActivity, "/native/share_line?message=Hi");
        assertEquals("line://msg/text/Hi", shadowOf(mActivity).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an unresolvable intent fail, as on a phone without
        // LINE, so the call falls back to a toast.
        shadowOf(app()).checkActivities(true);
        call(mActivity, "/native/share_line?message=Hi");
        assertEquals("LINE is not installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationCalls() throws Exception {
        call(mActivity, "/native/go_top");
        // go_top starts start_game with empty JSON and hides the JsView.
        assertEquals("start_game", Engine.lastScene());
        assertEquals("{}", Engine.lastParam());
        assertEquals(View.GONE, jsView(mActivity).getVisibility());

        SceneConnector.jni_onSceneEnd("start_game", "{\"url\":\"" + BASE + "/debug.html\"}");
        assertTrue(idleUntil(() -> mServer.requests().contains("GET /debug.html")));
        call(mActivity, "/native/reload");
        // reload requests the same page again, bringing the count of GET /debug.html to 2.
        assertTrue(idleUntil(() -> mServer.requests().stream().filter("GET /debug.html"::equals).count() == 2));

        call(mActivity, "/native/launch_external_browser?url=https%3A%2F%2Fexample.com%2Fnews");
        assertEquals("https://example.com/news", shadowOf(mActivity).getNextStartedActivity().getDataString());

        call(mActivity, "/native/go_platform_store");
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.dorravel.novel.otome", store.getDataString());
        // on a phone with no store, the call and a store link leave the app running
        shadowOf(app()).checkActivities(true);
        // Neither call is asserted directly; they must not throw, and isFinishing is checked
        // below.
        call(mActivity, "/native/go_platform_store");
        jsView(mActivity).getJsViewClient().shouldOverrideUrlLoading(jsView(mActivity), "market://details?id=x");

        call(mActivity, "/native/clear_cache");
        // clear_cache reaches the WebView asynchronously, and the clear includes disk files.
        assertTrue(idleUntil(() -> shadowOf(jsView(mActivity)).wasClearCacheCalled()));
        assertTrue(shadowOf(jsView(mActivity)).didClearCacheIncludeDiskFiles());

        assertFalse(mActivity.isFinishing());
        // exit finishes the activity.
        call(mActivity, "/native/exit");
        assertTrue(mActivity.isFinishing());
    }
}
