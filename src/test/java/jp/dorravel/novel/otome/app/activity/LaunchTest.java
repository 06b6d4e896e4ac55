/*
 * Covers MainActivity's launch in normal mode and in WebView debug mode against GameServer, with
 * Play billing installed and Engine's scene record cleared before each test. The normal launch is
 * awaited until the restore log line and a stored invite id have both appeared. It is then checked
 * through the engine's scene, the JsView's URL and visibility, the default preferences, the Calls
 * record and the server's requests. The debug test presets the preload flag and checks that the
 * given URL is loaded and no scene starts.
 */
package jp.dorravel.novel.otome.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PlayStore;
import jp.dorravel.novel.otome.AppHost;
import jp.dorravel.novel.otome.model.json.MyPageJson;
import jp.dorravel.novel.otome.webkit.JsView;
import stubs.Calls;
import stubs.Engine;
import stubs.GameServer;

/** Jobs 1 and 2: the launch, in normal mode and in WebView debug mode. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Preference key for the first-run preload; the normal launch sets it, and the debug test
     * presets it.
     */
    private static final String PRELOADED = "__.webview_first_preload.#/__native_preload__/";
    private final Application mApp = AppHost.app();
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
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

    @Test
    public void normalLaunchAsksForTheNoticeSceneAndRunsTheStartUpWork() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // Both conditions are awaited together, because the restore and the invite id fetch finish
        // separately and in either order.
        assertTrue(AppHost.idleUntil(() -> AppHost.logged("restore check finished")
                && "INV-0001".equals(new MyPageJson().load(mApp).getInviteId())));

        assertEquals("notice", Engine.lastScene());
        JsView jsView = AppHost.jsView(activity);
        // The WebView stays hidden while the scene is shown.
        assertEquals(View.GONE, jsView.getVisibility());
        // the first-run preload of the site, kept hidden behind the scene
        assertTrue(jsView.getUrl(), jsView.getUrl().endsWith("/#/__native_preload__/"));
        assertTrue(mPrefs.getBoolean(PRELOADED, false));
        // launch_count is 1 after the first launch of a fresh application.
        assertEquals(1, mPrefs.getInt("launch_count", 0));
        List<String> calls = Calls.all();
        for (String call : new String[] {"BannerAdService.process", "Noah.connect", "AdManager.sendConversion"}) {
            assertTrue(calls.toString(), calls.toString().contains(call));
        }
        // the push SDK, set up at application start
        int init = calls.lastIndexOf("KonectNotificationsAPI.initialize");
        assertTrue(calls.toString(), init >= 0);
        assertEquals("KonectNotificationsAPI.setupNotifications", calls.get(init + 1));
        // the invite id comes from the resource URL + /my/
        assertTrue(mServer.requests().toString().contains("/api/my/"));
    }

    @Test
    public void aMyPageWithNoContentOrNoBodyLeavesNoInviteId() throws Exception {
        // A body with null content logs "invite id response has no id"; after that, an empty body
        // for an explicit updateInviteId logs "mypage access failed"; neither stores an id.
        mServer.setAnswer("/api/my/", "{\"maintenance\":false,\"error\":null,\"content\":null}");
        MainActivity activity = AppHost.launch().get();
        assertTrue(AppHost.idleUntil(() -> AppHost.logged("invite id response has no id")));
        mServer.setAnswer("/api/my/", "");
        activity.getNoahClient().updateInviteId();
        assertTrue(AppHost.idleUntil(() -> AppHost.logged("mypage access failed")));
        assertNull(new MyPageJson().load(mApp).getInviteId());
    }

    @Test
    public void debugModeLoadsTheGivenUrlAndStartsNoScene() throws Exception {
        String url = AppHost.BASE + "/debug.html";
        // an app that has run before: on the first run the preload replaces the page
        mPrefs.edit().putBoolean(PRELOADED, true).commit();
        // getWebViewModeIntent carries the URL, which the JsView must hold as given once the
        // server has seen the request.
        MainActivity activity = AppHost.launch(MainActivity.getWebViewModeIntent(mApp, url)).get();
        assertTrue(AppHost.idleUntil(() -> mServer.requests().toString().contains("/debug.html")));

        assertEquals(url, AppHost.jsView(activity).getUrl());
        // lastScene stays null, since setUp cleared Engine and debug mode starts no scene.
        assertNull(Engine.lastScene());
    }
}
