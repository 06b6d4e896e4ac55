package jp.dorravel.novel.otome.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.PlayStore;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.model.json.MyPageJson;
import jp.dorravel.novel.otome.webkit.JsView;
import stubs.Calls;
import stubs.Engine;
import stubs.GameServer;

/** Jobs 1 and 2: the launch, in normal mode and in WebView debug mode. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private GameServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        PlayStore.install(mApp);
        Engine.clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private MainActivity launch(Intent intent) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return activity;
    }

    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void normalLaunchAsksForTheNoticeSceneAndRunsTheStartUpWork() throws Exception {
        MainActivity activity = launch(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));

        assertEquals("notice", Engine.lastScene());
        JsView jsView = (JsView) activity.findViewById(R.id.jsview);
        assertEquals(View.GONE, jsView.getVisibility());
        // first-run preload of the site, kept hidden behind the scene
        assertTrue(jsView.getUrl(), jsView.getUrl().contains("#/__native_preload__/"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("__.webview_first_preload.#/__native_preload__/", false));
        assertTrue(logged("restore check finished"));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("launch_count", 0));
        String calls = Calls.all().toString();
        assertTrue(calls, calls.contains("BannerAdService.process"));
        assertTrue(calls, calls.contains("Noah.connect"));
        assertTrue(calls, calls.contains("AdManager.sendConversion"));
        assertTrue(calls, calls.contains("KonectNotificationsAPI.initialize"));
        // the invite id from the resource URL + /my/ is saved
        assertTrue(mServer.requests().toString().contains("/my/"));
        assertTrue(new MyPageJson().load(mApp).getInviteId() != null);
    }

    @Test
    public void debugModeLoadsTheGivenUrlAndStartsNoScene() throws Exception {
        String url = System.getenv().getOrDefault("OTOME_BASE_URL", "http://127.0.0.1:18080") + "/debug.html";
        // an app that has run before: the first-run preload would otherwise replace the page
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("__.webview_first_preload.#/__native_preload__/", true).commit();
        MainActivity activity = launch(MainActivity.getWebViewModeIntent(mApp, url));

        JsView jsView = (JsView) activity.findViewById(R.id.jsview);
        assertEquals(url, jsView.getUrl());
        assertTrue(mServer.requests().toString().contains("/debug.html"));
        assertEquals(null, Engine.lastScene());
    }
}
