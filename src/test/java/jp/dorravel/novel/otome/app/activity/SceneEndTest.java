/*
 * Drives the main activity through the engine's scene-end callbacks under Robolectric and checks
 * which page the JsView loads, whether the view is shown, and when the web progress layer appears
 * and goes away. Each test starts a local GameServer and launches the activity. It then waits for
 * the hidden first-run preload page and marks it finished. Finally it clears the Engine stub, so
 * only scenes started by the test are recorded. Scene ends go through
 * SceneConnector.jni_onSceneEnd followed by idle, so the main looper runs the posted work before
 * assertions read the view.
 */
package jp.dorravel.novel.otome.app.activity;

import static jp.dorravel.novel.otome.AppHost.BASE;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.idle;
import static jp.dorravel.novel.otome.AppHost.idleFor;
import static jp.dorravel.novel.otome.AppHost.idleUntil;
import static jp.dorravel.novel.otome.AppHost.jsView;
import static jp.dorravel.novel.otome.AppHost.launch;
import static jp.dorravel.novel.otome.AppHost.pageFinished;
import static jp.dorravel.novel.otome.AppHost.webProgressShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.view.LoadingView;
import jp.dorravel.novel.otome.webkit.JsView;
import stubs.Engine;
import stubs.GameServer;

/** Jobs 3 and 4: the engine's scene ends, and pages that fail to load. */
@RunWith(RobolectricTestRunner.class)
public class SceneEndTest {
    /**
     * Asset URL that a failed page load is expected to end on; it is compared with the shadow's
     * last loadUrl target.
     */
    private static final String ERROR_PAGE = "file:///android_asset/html/error.html";

    private GameServer mServer;
    private MainActivity mActivity;
    private JsView mView;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        mActivity = launch().get();
        mView = jsView(mActivity);
        // the first-run preload page arrives and finishes, hidden
        assertTrue(idleUntil(() -> loadedPage() != null));
        // Finishing the preload here settles the view, so later checks see only the loads caused
        // by each test's own scene ends.
        pageFinished(mActivity);
        // Cleared after launch so Engine.lastScene starts as null and reflects only scenes started
        // during the test.
        Engine.clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Gives the base URL of the latest loadDataWithBaseURL on the view, or null before any such
     * call. This shows that fetched HTML has reached the view, whereas getUrl changes as soon as a
     * URL is requested.
     */
    private String loadedPage() {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(mView).getLastLoadDataWithBaseURL();
        return data == null ? null : data.baseUrl;
    }

    /**
     * Delivers a scene end as the native side would, then runs the main looper so view changes
     * posted by the callback are visible to the next assertion.
     */
    private void endScene(String name, String param) {
        SceneConnector.jni_onSceneEnd(name, param);
        idle();
    }

    @Test
    public void noticeEndShowsThePageOfItsUrl() throws Exception {
        // A notice end loads the root URL with a __t query appended. The request carries the
        // package and request-source headers, and the progress layer stays up until the page
        // finishes and a further second passes.
        endScene("notice", "{\"url\":\"" + BASE + "/\"}");

        String url = mView.getUrl();
        // The URL is the assertion message, so a mismatch shows the stamped URL that was actually
        // used.
        assertTrue(url, url.startsWith(BASE + "/?__t="));
        assertTrue(webProgressShown(mActivity));
        // getUrl changes at once, but the content arrives only after the server answers, so this
        // waits until the loaded base URL equals the stamped one.
        assertTrue(idleUntil(() -> url.equals(loadedPage())));
        Map<String, String> headers = mServer.lastHeaders("/");
        assertEquals("jp.dorravel.novel.otome", headers.get("X-Package-Name"));
        assertEquals("native", headers.get("X-Yoga-Request-From"));
        // Progress is still shown after the data is loaded; hiding starts only from pageFinished.
        assertTrue(webProgressShown(mActivity));

        pageFinished(mActivity);
        assertEquals(View.VISIBLE, mView.getVisibility());
        // The layer is checked only after a further second of looper time following pageFinished.
        idleFor(1000);
        assertFalse(webProgressShown(mActivity));
    }

    @Test
    public void startGameEndStampsOnlyRootUrls() {
        // start_game leaves a file path and a hash route unchanged, unlike notice, where BASE +
        // "/" gained a __t query.
        endScene("start_game", "{\"url\":\"" + BASE + "/debug.html\"}");
        assertEquals(BASE + "/debug.html", mView.getUrl());

        endScene("start_game", "{\"url\":\"" + BASE + "/#/my/\"}");
        assertEquals(BASE + "/#/my/", mView.getUrl());
    }

    @Test
    public void debugEndOpensAnHttpPageOrElseStartsStartGame() {
        // An http URL is opened directly and starts no engine scene. An ftp URL or an unparsable
        // parameter instead falls back to start_game with empty JSON and hides the JsView.
        endScene("debug", "{\"url\":\"" + BASE + "/debug.html\"}");
        assertEquals(BASE + "/debug.html", mView.getUrl());
        assertEquals(null, Engine.lastScene());

        endScene("debug", "{\"url\":\"ftp://example.com/\"}");
        assertEquals("start_game", Engine.lastScene());
        assertEquals("{}", Engine.lastParam());
        assertEquals(View.GONE, mView.getVisibility());

        // Cleared so the check below proves the bad-JSON case started start_game itself rather
        // than seeing the ftp case's scene.
        Engine.clear();
        endScene("debug", "not json");
        assertEquals("start_game", Engine.lastScene());
    }

    @Test
    public void adventureEndLoadsItsReturnPath() throws Exception {
        // The adventure parameter is a plain path, not JSON; it is placed after BASE + "/#" to
        // form the route.
        endScene("adventure", "/my/");
        assertEquals(BASE + "/#/my/", mView.getUrl());
        assertTrue(idleUntil(() -> (BASE + "/#/my/").equals(loadedPage())));

        pageFinished(mActivity);
        assertEquals(View.VISIBLE, mView.getVisibility());
        LoadingView progress = (LoadingView) mActivity.findViewById(R.id.web_progress_layer);
        assertEquals(10, progress.getProgressBar().getProgress());
    }

    @Test
    public void optionMenuEndShowsTheJsViewAgain() throws Exception {
        // A page is loaded and finished first so the option menu call has a visible JsView to
        // hide.
        endScene("start_game", "{\"url\":\"" + BASE + "/debug.html\"}");
        assertTrue(idleUntil(() -> (BASE + "/debug.html").equals(loadedPage())));
        pageFinished(mActivity);

        call(mActivity, "/native/show_option_menu");
        assertEquals("option_menu", Engine.lastScene());
        assertEquals(View.GONE, mView.getVisibility());

        // An empty parameter is accepted for option_menu; its end only brings the view back.
        endScene("option_menu", "");
        assertEquals(View.VISIBLE, mView.getVisibility());
    }

    @Test
    public void aSceneTheEngineDoesNotKnowIsRefused() {
        try {
            // An unknown scene name throws IllegalArgumentException from jni_onSceneEnd itself, so
            // fail() runs only if the call returns normally.
            SceneConnector.jni_onSceneEnd("credits", "{}");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aPageThatFailsShowsTheErrorPage() throws Exception {
        // The stub server has no such page, so the load fails and the error asset is loaded
        // through loadUrl, which is why getLastLoadedUrl is read here instead of loadedPage.
        endScene("notice", "{\"url\":\"" + BASE + "/no_such_page.html\"}");
        assertTrue(idleUntil(() -> ERROR_PAGE.equals(shadowOf(mView).getLastLoadedUrl())));
    }
}
