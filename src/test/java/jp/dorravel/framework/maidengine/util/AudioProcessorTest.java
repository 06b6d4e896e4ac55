/*
 * Tests the static AudioProcessor API after init with the application context. setUp makes every
 * media source report a 5000 ms duration, and tearDown frees the processor. The tests cover
 * playing, pausing, resuming and stopping on the BGM, SE and voice channels, volume limits,
 * durations, a missing file, and calls after free.
 */
package jp.dorravel.framework.maidengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.dorravel.novel.otome.AppHost;

/**
 * Job 21: the audio API the engine calls. Robolectric's MediaPlayer plays nothing; it is told that
 * every readable file lasts 5 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessorTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports a 5000 ms duration, whatever its content.
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        AudioProcessor.init(mContext);
    }

    @After
    public void tearDown() {
        AudioProcessor.free();
    }

    private String soundFile(String name) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        FileOutputStream fos = new FileOutputStream(file);
        // The four bytes only make the file exist and be readable; their content is never decoded.
        fos.write(new byte[] {1, 2, 3, 4});
        fos.close();
        return file.getPath();
    }

    @Test
    public void audioApiPlaysPausesResumesAndStops() throws Exception {
        String bgm = soundFile("bgm.ogg");
        String se = soundFile("se.ogg");
        String voice = soundFile("voice.ogg");
        final List<MediaPlayer> players = new ArrayList<>();
        // Players are recorded in the order they are made, so with the play calls below, index 0
        // is the BGM and index 1 is the SE.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        assertTrue(AudioProcessor.playBgm(bgm));
        assertTrue(AudioProcessor.playSe(se));
        assertTrue(AudioProcessor.playVoice(voice));
        // Lets work queued by the play calls run before the players are counted.
        AppHost.idle();
        assertEquals(3, players.size());
        // the BGM loops, the SE plays once
        assertTrue(players.get(0).isLooping());
        assertFalse(players.get(1).isLooping());
        // all three are playing, so there is nothing to resume
        assertFalse(AudioProcessor.resumeBgm());
        assertFalse(AudioProcessor.resumeVoice());

        // With three players running, pause and then resume both report true.
        assertTrue(AudioProcessor.pause());
        assertTrue(AudioProcessor.resume());

        AudioProcessor.setVolumeBgm(0.25f);
        assertEquals(0.25f, AudioProcessor.getVolumeBgm(), 0f);
        // Volumes are kept within 0 to 1: 1.5 reads back as 1 and -0.2 reads back as 0.
        AudioProcessor.setVolumeSe(1.5f);
        assertEquals(1f, AudioProcessor.getVolumeSe(), 0f);
        AudioProcessor.setVolumeVoice(-0.2f);
        assertEquals(0f, AudioProcessor.getVolumeVoice(), 0f);

        // The duration comes back in milliseconds: the 5000 set in setUp.
        assertEquals(5000f, AudioProcessor.getAudioDurationTime(voice), 0f);

        assertTrue(AudioProcessor.stopVoice());
        // stopVoice ends the voice and stop ends what is left; the second stop finds nothing and
        // returns false.
        assertTrue(AudioProcessor.stop());
        // nothing is left to stop, pause or resume
        assertFalse(AudioProcessor.stop());
        assertFalse(AudioProcessor.pause());
        assertFalse(AudioProcessor.resumeSe());
    }

    @Test
    public void missingFileIsNotPlayedAndGivesTheDefaultDuration() {
        String missing = new File(mContext.getCacheDir(), "missing.ogg").getPath();
        assertFalse(AudioProcessor.playBgm(missing));
        assertFalse(AudioProcessor.stopBgm());
        // A file that can't be read gets a duration of 1000 rather than failing.
        assertEquals(1000f, AudioProcessor.getAudioDurationTime(missing), 0f);
    }

    @Test
    public void callsBeforeInitThrow() {
        // Freeing first leaves the processor without init; both the play call and the volume call
        // must then throw IllegalArgumentException.
        AudioProcessor.free();
        try {
            AudioProcessor.playSe("se.ogg");
            throw new AssertionError("played without init");
        } catch (IllegalArgumentException expected) {
        }
        try {
            AudioProcessor.setVolumeBgm(1f);
            throw new AssertionError("volume set without init");
        } catch (IllegalArgumentException expected) {
        }
    }
}
