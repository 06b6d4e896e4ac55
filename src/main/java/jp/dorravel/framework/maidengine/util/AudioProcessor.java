/*
 * Static front for three audio channels: background music, sound effects and voice. Each channel
 * has its own player, built by prepare from the application context, and voice uses a second
 * SePlayer. init frees any earlier singleton and builds a new one, and free stops every player and
 * drops the singleton. Each play, stop, pause, resume and volume method checks the singleton and
 * its player, throws IllegalArgumentException when either is missing, and otherwise forwards the
 * call. The combined stop, pause and resume run the BGM, SE and voice methods in that order and
 * merge their results. Duration lookups also work without init, through a fresh SoundPlayer.
 */
package jp.dorravel.framework.maidengine.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import jp.dorravel.framework.maidengine.util.audio.BgmPlayer;
import jp.dorravel.framework.maidengine.util.audio.SePlayer;
import jp.dorravel.framework.maidengine.util.audio.SoundPlayer;

public class AudioProcessor {

    /**
     * Singleton set by init and cleared by free; every static channel method reads it.
     */
    private static AudioProcessor sInstance;
    /**
     * Fallback in milliseconds, passed as defaultValue by getAudioDurationTime.
     */
    private static final long DEFAULT_AUDIO_DURATION = 1000;

    private BgmPlayer mBgmPlayer;
    private SePlayer mSePlayer;
    /**
     * Voice has its own SePlayer, so it can be stopped, paused and set in volume apart from sound
     * effects.
     */
    private SePlayer mVoicePlayer;

    private Context mApplicationContext;
    private Handler mHandler;

    /**
     * Must be called before any play, stop, pause, resume or volume call, and again after free.
     * Otherwise those calls throw IllegalArgumentException. A previous instance is freed first.
     */
    public static void init(Context applicationContext) {
        free();
        sInstance = new AudioProcessor(applicationContext);
    }

    public static void free() {
        if (sInstance != null) {
            // release stops the players and drops them; clearing sInstance afterwards makes every
            // channel call throw until init runs again.
            sInstance.release();
            sInstance = null;
        }
    }

    /**
     * Public, so an instance can be built outside init, but the static methods only use the one
     * that init stores.
     */
    public AudioProcessor(Context context) {
        prepare(context);
    }

    private void prepare(Context context) {
        // An Application is kept as is, and an Activity is swapped for its application context;
        // any other Context, such as a Service, throws.
        if (context instanceof Application) {
            mApplicationContext = context;
        } else if (context instanceof Activity) {
            mApplicationContext = ((Activity) context).getApplicationContext();
        } else {
            throw new IllegalArgumentException("ImageProcessor should be initialized with application Context.");
        }

        mBgmPlayer = new BgmPlayer(mApplicationContext);
        mSePlayer = new SePlayer(mApplicationContext);
        mVoicePlayer = new SePlayer(mApplicationContext);
    }

    protected void release() {
        // Stops SE, then voice, then BGM, stopping each player before its reference is dropped.
        mHandler = null;
        mApplicationContext = null;
        if (mSePlayer != null) {
            mSePlayer.stop();
            mSePlayer = null;
        }
        if (mVoicePlayer != null) {
            mVoicePlayer.stop();
            mVoicePlayer = null;
        }
        if (mBgmPlayer != null) {
            mBgmPlayer.stop();
            mBgmPlayer = null;
        }
    }

    /**
     * BGMを再生します。
     *
     * @param path
     * @return
     */
    public static boolean playBgm(String path) {
        // Logged before the init check, so the path appears in the log even when the call then
        // throws.
        AppLog.logd("[audio_processor] playBgm %s", path);

        if ((sInstance == null) || (sInstance.mBgmPlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mBgmPlayer.play(path);
    }

    /**
     * SEを再生します。
     *
     * @param path
     * @return
     */
    public static boolean playSe(String path) {
        AppLog.logd("[audio_processor] playSe %s", path);

        if ((sInstance == null) || (sInstance.mSePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mSePlayer.play(path);
    }

    /**
     * 音声を再生します。
     *
     * @param path
     * @return
     */
    public static boolean playVoice(String path) {
        AppLog.logd("[audio_processor] playVoice %s", path);

        if ((sInstance == null) || (sInstance.mVoicePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mVoicePlayer.play(path);
    }

    /**
     * すべての音声を停止します。
     *
     * @return
     */
    public static boolean stop() {
        boolean ret = false;

        // Combines with OR: the result is true when at least one stop reports true, and |= does
        // not short-circuit, so all three stops run.
        ret |= stopBgm();
        ret |= stopSe();
        ret |= stopVoice();

        return ret;
    }

    /**
     * BGMを停止します。
     *
     * @return
     */
    public static boolean stopBgm() {
        if ((sInstance == null) || (sInstance.mBgmPlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mBgmPlayer.stop();
    }

    /**
     * SEを停止します。
     *
     * @return
     */
    public static boolean stopSe() {
        if ((sInstance == null) || (sInstance.mSePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mSePlayer.stop();
    }

    /**
     * 音声を停止します。
     *
     * @return
     */
    public static boolean stopVoice() {
        if ((sInstance == null) || (sInstance.mVoicePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mVoicePlayer.stop();
    }

    /**
     * すべての音声を停止(一時停止)します。
     *
     * @return
     */
    public static boolean pause() {
        boolean ret = true;

        // Combines with AND from a start of true: the result is true only if all three pause; for
        // example, BGM false with SE and voice true gives false, yet SE and voice are still
        // paused.
        ret &= pauseBgm();
        ret &= pauseSe();
        ret &= pauseVoice();

        return ret;
    }

    /**
     * BGM を一時停止します。
     *
     * @return
     */
    public static boolean pauseBgm() {
        if ((sInstance == null) || (sInstance.mBgmPlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mBgmPlayer.pause();
    }

    /**
     * SE を一時停止します。
     *
     * @return
     */
    public static boolean pauseSe() {
        if ((sInstance == null) || (sInstance.mSePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mSePlayer.pause();
    }

    /**
     * 音声を一時停止します。
     *
     * @return
     */
    public static boolean pauseVoice() {
        if ((sInstance == null) || (sInstance.mVoicePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mVoicePlayer.pause();
    }

    /**
     * すべての音声を再開します。
     *
     * @return
     */
    public static boolean resume() {
        boolean ret = true;

        // Same AND rule as pause: every channel is resumed, and any single false makes the result
        // false.
        ret &= resumeBgm();
        ret &= resumeSe();
        ret &= resumeVoice();

        return ret;
    }

    /**
     * BGM を再開します。
     *
     * @return
     */
    public static boolean resumeBgm() {
        if ((sInstance == null) || (sInstance.mBgmPlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mBgmPlayer.resume();
    }

    /**
     * SE を再開します。
     *
     * @return
     */
    public static boolean resumeSe() {
        if ((sInstance == null) || (sInstance.mSePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mSePlayer.resume();
    }

    /**
     * 音声を再開します。
     *
     * @return
     */
    public static boolean resumeVoice() {
        if ((sInstance == null) || (sInstance.mVoicePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mVoicePlayer.resume();
    }

    /**
     * BGMの音量を取得します。
     *
     * @return
     */
    public static float getVolumeBgm() {
        if ((sInstance == null) || (sInstance.mBgmPlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mBgmPlayer.getVolume();
    }

    /**
     * SEの音量を取得します。
     *
     * @return
     */
    public static float getVolumeSe() {
        if ((sInstance == null) || (sInstance.mSePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mSePlayer.getVolume();
    }

    /**
     * 音声の音量を取得します。
     *
     * @return
     */
    public static float getVolumeVoice() {
        if ((sInstance == null) || (sInstance.mVoicePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        return sInstance.mVoicePlayer.getVolume();
    }

    /**
     * BGM音量を設定します。
     *
     * @param value
     */
    public static void setVolumeBgm(float value) {
        if ((sInstance == null) || (sInstance.mBgmPlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        sInstance.mBgmPlayer.setVolume(value);
    }

    /**
     * SE音量を設定します。
     *
     * @param value
     */
    public static void setVolumeSe(float value) {
        if ((sInstance == null) || (sInstance.mSePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        sInstance.mSePlayer.setVolume(value);
    }

    /**
     * 音声音量を設定します。
     *
     * @param value
     */
    public static void setVolumeVoice(float value) {
        if ((sInstance == null) || (sInstance.mVoicePlayer == null)) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }
        sInstance.mVoicePlayer.setVolume(value);
    }

    /**
     * ボイスファイルの再生時間を取得します
     *
     * @param filePath
     * @return ミリ秒
     */
    public static float getAudioDurationTime(String filePath) {
        // Uses DEFAULT_AUDIO_DURATION (1000 ms) as the fallback, and the long result is widened to
        // float.
        return AudioProcessor.getDurationTime(filePath, DEFAULT_AUDIO_DURATION);
    }

    /**
     * 音声ファイルの再生時間(miliseconds)を取得します
     *
     * @param audioPath
     * @param defaultValue
     * @return
     */
    public static long getDurationTime(final String audioPath, final long defaultValue) {

        AppLog.logd("[storage] getDurationTime : %s", audioPath);

        // Works without init: the context is null when no singleton exists, and SoundPlayer
        // receives that null.
        final Context context = (sInstance != null) ? sInstance.mApplicationContext : null;
        // A new SoundPlayer on each call, kept separate from the three channel players.
        final SoundPlayer soundPlayer = new SoundPlayer(context);
        return soundPlayer.getDurationTime(audioPath, defaultValue);
    }
}
