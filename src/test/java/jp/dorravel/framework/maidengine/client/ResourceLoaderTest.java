package jp.dorravel.framework.maidengine.client;

import static jp.dorravel.framework.maidengine.util.Storage.slurpLocalCache;
import static jp.dorravel.novel.otome.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.framework.maidengine.model.json.ProxyQrPreviewJson;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.novel.otome.client.AppResourceLoader;
import jp.dorravel.novel.otome.client.AppResourceLoaderRequest;
import stubs.GameServer;

/**
 * Job 22: the resource loader against the game-server stand-in, with the URLs and the zip password
 * from the engine stand-in, called the way MainActivity calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    private Application mApp;
    private GameServer mServer;
    /**
     * Every loader made by loader() is kept here so tearDown can stop it.
     */
    private final List<AppResourceLoader> mLoaders = new ArrayList<>();

    /** What a ResourceLoaderListener heard. */
    private static class Heard implements ResourceLoaderListener {
        volatile String success;
        volatile String error;
        volatile boolean ended;

        @Override
        public void onSuccess(String url) {
            success = url;
            ended = true;
        }

        @Override
        public void onError(String url) {
            error = url;
            ended = true;
        }

        @Override
        public void onProgress(int count, int max) {
        }
    }

    @Before
    public void setUp() throws Exception {
        // The native library is loaded first, so native methods used later in the test resolve.
        System.loadLibrary("otome");
        mApp = RuntimeEnvironment.getApplication();
        // AuthInfo reads the device id for the request headers
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // free space on the device's cache storage (the loader wants 20 MB)
        ShadowStatFs.registerStats(mApp.getCacheDir(), 100000, 100000, 100000);
        mServer = GameServer.start();
    }

    @After
    public void tearDown() {
        // Loaders are stopped before the server, so none is still running when the server goes
        // away.
        for (AppResourceLoader loader : mLoaders) {
            loader.stop();
        }
        mServer.stop();
    }

    private AppResourceLoader loader() {
        // A fresh loader is created and started for each call, so each request chain runs on its
        // own loader.
        AppResourceLoader loader = AppResourceLoader.create(mApp);
        loader.start();
        mLoaders.add(loader);
        return loader;
    }

    private static String site(String path) throws Exception {
        // Reads the expected file from stubs/site, relative to the working directory, as UTF-8
        // text.
        return new String(Files.readAllBytes(Paths.get("stubs/site", path)), StandardCharsets.UTF_8);
    }

    private static String url(String path) {
        return GameServer.baseUrl() + path;
    }

    @Test
    public void offsetThenStoryThenResources() throws Exception {
        AppConfigConnector config = AppConfigConnector.getInstance();
        // the story JSON comes pretty-printed, over several lines
        mServer.setAnswer("/api/story/2.json", site("api/story/2.json").trim().replace(",", ",\n  "));
        Heard heard = new Heard();
        // The result is asserted true, so the chain must be accepted; its outcome then comes
        // through heard.
        assertTrue(loader().requestOffsetAndStoryAndResource(config.getOffsetJsonUrl(), "2",
                config.getStoryJsonUrl("2"), url("/static/1/"), config.getResourceListJsonUrl("2"),
                config.getZipFilePassword(), heard));
        // The result of idleUntil is asserted, so a wait that never sees ended fails the test.
        assertTrue(idleUntil(() -> heard.ended));

        assertNull(heard.error);
        // The scenario must come out of its zip, opened with the password from config, as the same
        // text as the unpacked copy under the site's .zip.d directory.
        assertEquals(site("static/1/story/2/scenario.txt.zip.d/scenario.txt"), slurpLocalCache(mApp, "story/2/scenario.txt"));
        assertTrue(Storage.hasLocalCache(mApp, "json/2.json"));
        assertTrue(Storage.hasLocalCache(mApp, "json/2_resource.json"));
        List<String> requests = mServer.requests();
        // The order of the recorded request lines shows that each request of the chain starts
        // after the one before it.
        assertTrue(requests.indexOf("GET /api/offset.json") < requests.indexOf("GET /api/story/2.json"));
        assertTrue(requests.indexOf("GET /api/story/2.json") < requests.indexOf("GET /api/resource_list/2.json"));

        // a story JSON that is not there stops the chain with its url
        Heard missing = new Heard();
        String missingUrl = config.getStoryJsonUrl("none");
        loader().requestStoryAndResource("none", missingUrl, url("/static/1/"),
                config.getResourceListJsonUrl("none"), config.getZipFilePassword(), missing);
        assertTrue(idleUntil(() -> missing.ended));
        assertEquals(missingUrl, missing.error);
        // After the story fails, the chain never asks for the resource list.
        assertFalse(mServer.requests().contains("GET /api/resource_list/none.json"));
    }

    @Test
    public void mainStoryListAndQrPreviewAreCached() throws Exception {
        final AtomicReference<String> list = new AtomicReference<>();
        final AtomicReference<ProxyQrPreviewJson> qr = new AtomicReference<>();
        // Any error response fails the test by throwing from the callback.
        Response.ErrorListener fail = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                throw new AssertionError(error);
            }
        };
        loader().requestMainStoryListJson(url("/api/main_story_list.json"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                list.set(response);
            }
        }, fail);
        loader().requestQrPreviewJson(url("/api/preview/qr.json"), new Response.Listener<ProxyQrPreviewJson>() {
            @Override
            public void onResponse(ProxyQrPreviewJson response) {
                qr.set(response);
            }
        }, fail);
        // The two requests run at the same time on separate loaders, and the wait ends only when
        // both have answered.
        assertTrue(idleUntil(() -> list.get() != null && qr.get() != null));

        // The cache holds exactly the body the listener was given.
        assertEquals(list.get(), slurpLocalCache(mApp, "json/main_story_list.json"));
        assertEquals("2", qr.get().getContent().getAsJsonObject().get("story_id").getAsString());
        assertTrue(Storage.hasLocalCache(mApp, "json/qr_preview.json"));
    }

    @Test
    public void maintenanceErrorNonJsonAndMissingReachTheErrorListener() throws Exception {
        // resource list under maintenance, resource list with an error, an HTML body, a 404
        for (String storyId : new String[] {"maintenance", "error", "broken", "none"}) {
            Heard heard = new Heard();
            assertTrue(loader().requestAdventure(AppResourceLoaderRequest.createForAdventure(mApp, storyId), heard));
            assertTrue(idleUntil(() -> heard.ended));
            assertNotNull(storyId, heard.error);
            assertNull(storyId, heard.success);
            // A failed request must leave no resource list in the cache.
            assertFalse(storyId, Storage.hasLocalCache(mApp, "json/" + storyId + "_resource.json"));
        }
        // No resource file is written for any of the failed adventures.
        assertFalse(Storage.hasLocalCache(mApp, "common/chara.txt"));

        // a JSON array where the story or the offset object should be
        mServer.setAnswer("/api/story/list.json", "[]");
        List<VolleyError> errors = new CopyOnWriteArrayList<>();
        // A JSON array where an object is expected must reach the error listener of both requests.
        // The list is copy-on-write because callbacks may add to it while the test reads its size.
        loader().requestStoryJson("list", url("/api/story/list.json"), response -> { }, errors::add);
        loader().requestOffsetJson(url("/api/story/list.json"), response -> { }, errors::add);
        assertTrue(idleUntil(() -> errors.size() == 2));
    }
}
