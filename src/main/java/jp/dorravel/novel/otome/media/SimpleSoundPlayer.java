/*
 * Plays one asset sound at a time through the single mMediaPlayer field. playAsset stops any
 * earlier player, opens the asset and prepares it asynchronously, and onPrepared starts playback
 * when preparation ends.
 */
package jp.dorravel.novel.otome.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class SimpleSoundPlayer implements MediaPlayer.OnPreparedListener {

    private Context mContext;
    private MediaPlayer mMediaPlayer;

    public SimpleSoundPlayer(Context context) {
        this.mContext = context;
    }

    public boolean playAsset(String path) {
        // Any sound that is still playing is stopped and released first, so the field holds at
        // most one player.
        stop();

        mMediaPlayer = new MediaPlayer();
        try {
            // use AssetFileDescriptor to retrieve StartOffset
            AssetFileDescriptor fd = mContext.getAssets().openFd( path );
            mMediaPlayer.setDataSource( fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength() );
            // The MediaPlayer API lets the caller close the descriptor as soon as setDataSource
            // returns.
            fd.close();
            mMediaPlayer.setOnPreparedListener( this );
            mMediaPlayer.prepareAsync();
            // A true result means preparation has started, not that any sound is playing yet.
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            // The player that could not be opened is released, as stop() does.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        return false;
    }

    public boolean stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            return true;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback is skipped if stop() has already cleared the field.
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

}
