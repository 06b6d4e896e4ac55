/*
 * Checks how the app answers the page's requests to play a character's sample voice and a movie,
 * under Robolectric against a local GameServer. setUp launches MainActivity and ends a "notice"
 * scene whose URL is BASE/debug.html. It then waits until the server has seen that page requested,
 * so the JsView is on BASE before any return path is opened against it. The voice test counts the
 * media players Robolectric creates. The movie tests take the intent MainActivity starts for
 * result, run AssetVideoPlayerActivity through Phone's lifecycle helpers, and hand its result back
 * to MainActivity by hand.
 */
package jp.dorravel.novel.otome.webkit;

import static jp.dorravel.novel.otome.AppHost.BASE;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.idleFor;
import static jp.dorravel.novel.otome.AppHost.idleUntil;
import static jp.dorravel.novel.otome.AppHost.jsView;
import static jp.dorravel.novel.otome.AppHost.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import host.Phone;
import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.novel.otome.app.activity.AssetVideoPlayerActivity;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import stubs.GameServer;

/** Jobs 11 and 12: sample voices and movies asked for by the page. */
@RunWith(RobolectricTestRunner.class)
public class MediaCallsTest {
    private GameServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        mController = launch();
        mActivity = mController.get();
        // the page the JsView holds: return paths open on its host
        SceneConnector.jni_onSceneEnd("notice", "{\"url\":\"" + BASE + "/debug.html\"}");
        // The test waits for the request itself rather than for a fixed time. A false result from
        // idleUntil fails setUp before any native path is called.
        assertTrue(idleUntil(() -> mServer.requests().contains("GET /debug.html")));
    }

    @After
    public void tearDown() {
        // Stopping the server after each test lets the next setUp start its own.
        mServer.stop();
    }

    @Test
    public void playVoicePlaysTheCharactersSampleAndNothingForAnUnknownOne() throws Exception {
        // The list is synchronized because the create listener adds to it while idleUntil reads it
        // from the test thread.
        final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // Every source reports a 3000 ms duration and no preparation delay, so a created player
        // can reach STARTED without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The unknown character is asked for first. If it made a player, there would be two
        // players by the count below, and the size check after the sleep would fail.
        call(mActivity, "/native/play_voice?character=nobody");
        call(mActivity, "/native/play_voice?character=sayla");
        assertTrue(idleUntil(() -> players.size() == 1
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
        // The pause gives a late player time to be created; the count must still be exactly one
        // afterwards.
        Thread.sleep(100);
        assertEquals(1, players.size());
    }

    @Test
    public void playMovieWithoutTheVideoOpensTheReturnPathAtOnce() throws Exception {
        // The return path arrives URL-encoded: %2Ftutorials%2Fintro1 decodes to /tutorials/intro1.
        // The JsView is expected at BASE + "/#/tutorials/intro1", with no screen started.
        call(mActivity, "/native/play_movie?name=no_such_video&return_path=%2Ftutorials%2Fintro1");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals(BASE + "/#/tutorials/intro1", jsView(mActivity).getUrl());
    }

    @Test
    public void playMovieRunsThePlayerWhichReturnsItsPath() throws Exception {
        call(mActivity, "/native/play_movie?name=sample&return_path=%2Ftutorials%2Fmovie");
        // The request code is kept because the result is later delivered with it, and MainActivity
        // tells the video result apart by REQUEST_CODE_PLAY_VIDEO.
        ShadowActivity.IntentForResult started = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals(AssetVideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_CODE_PLAY_VIDEO, started.requestCode);

        // the device knows the video: 5 s long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // MainActivity is paused and stopped as it would be while covered by the player screen.
        mController.pause().stop();
        ActivityController<AssetVideoPlayerActivity> player = Phone.open(AssetVideoPlayerActivity.class, started.intent);
        AssetVideoPlayerActivity video = player.get();

        // the back key is ignored
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        video.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Both the down and the up event have been dispatched, so neither may finish the screen.
        assertFalse(video.isFinishing());
        // the user leaves for another app and comes back: the video goes on
        Phone.leave(player);
        // leave destroys the player's surfaces and comeBack creates them again. A screen that
        // stays unfinished shows that losing the surface did not end playback.
        Phone.comeBack(player);
        assertFalse(video.isFinishing());
        // the video plays to its end
        idleFor(5000);
        assertTrue(video.isFinishing());

        Intent result = shadowOf(video).getResultIntent();
        // The path comes back decoded, as the plain string /tutorials/movie, not in its
        // URL-encoded form.
        assertEquals("/tutorials/movie", result.getStringExtra(MainActivity.KEY_RETURN_PATH));
        player.pause().stop().destroy();
        mController.restart().start();
        // The result is delivered after start and before resume, the point at which a device calls
        // onActivityResult, so the URL check covers that path.
        shadowOf(mActivity).callOnActivityResult(started.requestCode, shadowOf(video).getResultCode(), result);
        mController.resume();
        assertEquals(BASE + "/#/tutorials/movie", jsView(mActivity).getUrl());
    }
}
