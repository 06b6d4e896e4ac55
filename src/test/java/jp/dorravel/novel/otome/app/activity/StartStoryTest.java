/*
 * Exercises the start_story native call end to end against a local GameServer. The page's request
 * leads to API fetches, resource downloads into the local cache and unzipping, and finally an
 * adventure scene in the Engine stub whose parameter is the return path. setUp puts the activity
 * on the notice page, waits for the stamped root request and clears the Engine stub, so each test
 * begins from a loaded page. Results are read back from the server's request log, from Storage's
 * local cache and static cache version, and from the progress layer and JsView visibility.
 */
package jp.dorravel.novel.otome.app.activity;

import static jp.dorravel.novel.otome.AppHost.BASE;
import static jp.dorravel.novel.otome.AppHost.app;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.idleUntil;
import static jp.dorravel.novel.otome.AppHost.jsView;
import static jp.dorravel.novel.otome.AppHost.launch;
import static jp.dorravel.novel.otome.AppHost.resourceProgressShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.view.LoadingView;
import stubs.Engine;
import stubs.GameServer;

/** Job 13: start_story fetches a story's data and resources, then the engine plays it. */
@RunWith(RobolectricTestRunner.class)
public class StartStoryTest {
    /**
     * Asset URL that a failed story ends on; compared with the JsView's URL.
     */
    private static final String ERROR_PAGE = "file:///android_asset/html/error.html";

    private GameServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        mActivity = launch().get();
        // No idle follows this call; the idleUntil below runs the looper until the server has
        // logged the root request carrying its __t stamp.
        SceneConnector.jni_onSceneEnd("notice", "{\"url\":\"" + BASE + "/\"}");
        assertTrue(idleUntil(() -> mServer.requests().stream().anyMatch(r -> r.startsWith("GET /?__t="))));
        Engine.clear();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Reads a cached file's text from the app's local cache; trim drops surrounding whitespace so
     * only the content is checked.
     */
    private static String cached(String path) {
        return Storage.slurpLocalCache(app(), path).trim();
    }

    @Test
    public void startStoryFetchesTheStoryThenTheEnginePlaysIt() throws Exception {
        // return_path is URL-encoded in the query; %2Fstory%2F1%2Fend reaches the adventure scene
        // decoded as /story/1/end.
        call(mActivity, "/native/start_story?story_id=1&return_path=%2Fstory%2F1%2Fend");
        assertTrue(resourceProgressShown(mActivity));
        // While resources load, the resource progress layer is up and the JsView is gone.
        assertEquals(View.GONE, jsView(mActivity).getVisibility());

        // Downloading runs asynchronously; the adventure scene starting is the sign that every
        // earlier step has ended.
        assertTrue(idleUntil(() -> "adventure".equals(Engine.lastScene())));
        assertEquals("/story/1/end", Engine.lastParam());
        assertFalse(resourceProgressShown(mActivity));

        List<String> requests = mServer.requests();
        // Each request the story needs: the offset and story APIs, its resource list, and the
        // three static files, two of them zipped.
        for (String path : new String[] {"/api/offset.json", "/api/story/1.json", "/api/resource_list/1.json",
                "/static/1/story/1/bg_room.txt", "/static/1/story/1/scenario.txt.zip", "/static/1/common/chara.txt.zip"}) {
            assertTrue(path, requests.contains("GET " + path));
        }
        // zips unzipped with the engine's password
        assertTrue(cached("story/1/scenario.txt").length() > 0);
        assertTrue(cached("common/chara.txt").length() > 0);
        assertTrue(cached("story/1/bg_room.txt").length() > 0);
        // The resource progress bar ends at 3, the same count as the three static files fetched
        // above.
        assertEquals(3, ((LoadingView) mActivity.findViewById(R.id.progress_layer)).getProgressBar().getProgress());
        // the story JSON is cached without its envelope; the API calls carry the app's headers
        assertEquals("Prologue", new JSONObject(cached("json/1.json")).getString("title"));
        assertNotNull(mServer.lastHeaders("/api/story/1.json").get("X-Yoga-Authorization"));
        // Static cache version 1 matches the /static/1/ prefix of the resource URLs.
        assertEquals(1, Storage.getStaticCacheVersion(app()));

        // the next scenario is fetched in the background
        assertTrue(idleUntil(() -> mServer.requests().contains("GET /static/1/story/2/scenario.txt.zip")));
        assertTrue(mServer.requests().contains("GET /api/resource_list/2.json"));

        // the story ends: the page of the return path
        long pages = mServer.requests().stream().filter("GET /"::equals).count();
        SceneConnector.jni_onSceneEnd("adventure", "/story/1/end");
        assertTrue(idleUntil(() -> mServer.requests().stream().filter("GET /"::equals).count() == pages + 1));
        // The return path becomes a hash route under BASE.
        assertEquals(BASE + "/#/story/1/end", jsView(mActivity).getUrl());
    }

    @Test
    public void aStoryThatFailsShowsTheToastAndTheErrorPage() throws Exception {
        // The stub server fails story_id=error. The app then shows the network-failure toast and
        // the error page, hides resource progress, and never starts a scene.
        call(mActivity, "/native/start_story?story_id=error&return_path=%2Fmy%2F");
        assertTrue(idleUntil(() -> ERROR_PAGE.equals(jsView(mActivity).getUrl())));
        assertEquals(mActivity.getString(R.string.network_loading_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(resourceProgressShown(mActivity));
        assertEquals(null, Engine.lastScene());
    }

    @Test
    public void aPreinstalledStoryZipIsExpandedFirstWhenItsVersionAllows() throws Exception {
        // Story 2 ships a preinstalled pack; at the static cache version of a fresh start it is
        // expanded into the cache before the scene begins.
        call(mActivity, "/native/start_story?story_id=2&return_path=%2Fmy%2F");
        assertTrue(idleUntil(() -> "adventure".equals(Engine.lastScene())));
        assertTrue(cached("story/2/preinstalled.txt").length() > 0);

        // a newer static version is in the cache: the pack is left alone
        new File(app().getCacheDir(), "story/2/preinstalled.txt").delete();
        Storage.setStaticCacheVersion(app(), 2);
        Engine.clear();
        call(mActivity, "/native/start_story?story_id=2&return_path=%2Fmy%2F");
        // Either a scene or the error page ends the wait, since only the absence of the pack file
        // is asserted.
        assertTrue(idleUntil(() -> Engine.lastScene() != null || ERROR_PAGE.equals(jsView(mActivity).getUrl())));
        assertFalse(Storage.hasLocalCache(app(), "story/2/preinstalled.txt"));
    }
}
