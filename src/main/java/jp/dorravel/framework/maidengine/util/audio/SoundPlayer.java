/*
 * Plays one audio clip at a time through the single MediaPlayer kept in mMediaPlayer. A clip path
 * is either an absolute file path or a path inside the app's assets. play releases any current
 * player, opens a new one, prepares it asynchronously and lets onPrepared start the sound. stop,
 * pause, resume and isPlaying act only while that field is non-null. The clamped volume survives
 * from one player to the next. getDurationTime shares the same field, so calling it ends any clip
 * that is playing.
 */
package jp.dorravel.framework.maidengine.util.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.dorravel.framework.maidengine.util.AppLog;

public class SoundPlayer
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    
    /**
     * Used only to reach the asset manager when a path does not start with "/".
     */
    private Context mContext;
    
    /**
     * Null when nothing is open. Each open result is stored here only after stop has released the
     * previous player.
     */
    private MediaPlayer mMediaPlayer;
    
    /**
     * Last clamped volume, from 0 to 1. It is kept across players so that play can apply it to
     * each new one.
     */
    private float mVolume;

    public SoundPlayer(Context context) {
        mContext = context;
        mVolume = 1.0f;
    }
    
    /**
     * Factory hook that open calls once per clip, so a subclass can supply its own player.
     */
    protected MediaPlayer createPlayer() {
        return new MediaPlayer();
    }

    /**
     * Play an audio file.
     * @param audioPath path of the file, absolute or relative to the assets
     */
    public boolean play(String audioPath) {
        AppLog.logd("[sound_player] play %s", audioPath);
        // Releasing the previous player first keeps at most one player alive. It also leaves the
        // field null if open then throws.
        stop();
        try {
            mMediaPlayer = open(audioPath);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            // The stream type is taken only before preparation.
            setConfig(mMediaPlayer);
            // Returns at once, so a true result means only that preparation started. Playback
            // begins in onPrepared, and later failures arrive at onError, not at the catch below.
            mMediaPlayer.prepareAsync();
            setVolume(mVolume);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // When open itself throws, the field is already null and open has released its own
            // player. Otherwise this releases the player that was stored.
            stop();
            return false;
        }
    }

    /**
     * Prepares synchronously just to read the length in milliseconds, then releases the player.
     * Because it reuses mMediaPlayer, any clip that is playing is stopped. An IOException yields
     * defaultValue.
     */
    public long getDurationTime(String audioPath, long defaultValue) {
        stop();
        long result;
        try {
            mMediaPlayer = open(audioPath);
            mMediaPlayer.prepare();
            result = mMediaPlayer.getDuration();
            stop();
        } catch (final IOException e) {
            e.printStackTrace();
            stop();
            result = defaultValue;
        }
        return result;
    }
    
    protected MediaPlayer open(String audioPath) throws IOException {
        // The suffix check ignores case, so "bgm/title.ogg.ZIP" is opened as "bgm/title.ogg".
        if(audioPath.toLowerCase().endsWith(".zip")) {
            audioPath = audioPath.substring(0, audioPath.length() - 4);
            AppLog.logd("[sound_player] !! zip extension removed : %s", audioPath);
        }
        MediaPlayer player = createPlayer();
        try {
            if(audioPath.startsWith("/")) {
                File f = new File(audioPath);
                if(f.exists()) {
                    FileInputStream fis = new FileInputStream(f);
                    player.setDataSource(fis.getFD());
                    // The player holds its own reference to the descriptor after setDataSource, so
                    // the stream can be closed right away.
                    fis.close();
                } else {
                    // Reported as an IOException so that the catch below releases the new player
                    // just like any other open failure.
                    throw new IOException(String.format("file not exist: %s", f.getPath()));
                }
            } else {
                AssetFileDescriptor afd = mContext.getAssets().openFd(audioPath);
                // Offset and length select this asset's part of a descriptor that may cover a
                // larger file. The player keeps its own copy of the descriptor.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
        } catch (IOException e) {
            // The player that could not be opened is released before the failure is passed on.
            player.release();
            throw e;
        }
        return player;
    }

    /**
     * Overridable hook that play calls before preparation. The default routes the clip to the
     * music stream.
     */
    protected void setConfig(MediaPlayer soundPlayer) {
        soundPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Stop playing audio file.
     */
    public boolean stop() {
        boolean result = false;
        if (mMediaPlayer != null) {
            // stop is called only while playing, but reset and release always run, so a paused or
            // still-preparing player is freed as well.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            // True means a player existed and was released, not that a sound was audible.
            result = true;
        }
        return result;
    }
    
    public boolean resume() {
        boolean result = false;
        // Returns false when there is no player or when it is already playing.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            result = true;
        }
        return result;
    }
    
    public boolean pause() {
        boolean result = false;
        if (mMediaPlayer != null) {
            // Returns true whenever a player exists, even if it was not playing.
            mMediaPlayer.pause();
            result = true;
        }
        return result;
    }
    
    public boolean isPlaying() {
        return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        AppLog.logd("[sound_player] setVolume %f", volume);
        // Out-of-range values are clamped, for example 1.5 becomes 1 and -0.2 becomes 0. The value
        // is stored even with no player, so the next play uses it.
        if(volume < 0f) {
            volume = 0;
        }
        if(volume > 1f) {
            volume = 1;
        }
        mVolume = volume;
        if(mMediaPlayer != null) {
            // adjust inner volume
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Reports the stored value, not a value read back from the player.
     */
    public float getVolume() {
        AppLog.logd("[sound_player] getVolume %f", mVolume);
        return mVolume;
    }

    /**
     * Registered by play and called once asynchronous preparation completes. Errors from start are
     * logged rather than thrown, since this runs as a callback.
     */
    public void onPrepared(MediaPlayer mp) {
        AppLog.logd("[sound_player] onPrepared");
        if (mp != null) {
            try {
                mp.start();
            } catch(final Exception e) {
                AppLog.loge("[sound_player] Exception raise when start SoundPlayer : %s", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String str_what = "-";
        switch(what) {
        case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            str_what = "unknown";
            break;
        case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
            str_what = "server_died";
            break;
        }
        String str_extra = "-";
        switch(extra) {
        case MediaPlayer.MEDIA_ERROR_IO: str_extra = "io"; break;
        case MediaPlayer.MEDIA_ERROR_MALFORMED: str_extra = "malformed"; break;
        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: str_extra = "unsupported"; break;
        case MediaPlayer.MEDIA_ERROR_TIMED_OUT: str_extra = "timed_out"; break;
        }
        AppLog.logd("[sound_player] onError what:%s extra:%s", str_what, str_extra);
        return false;
    }

}
