/*
 * SoundPlayer variant for music that keeps the base configuration and then turns on looping.
 */
package jp.dorravel.framework.maidengine.util.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Background music: plays its file over and over until stopped.
 */
public class BgmPlayer extends SoundPlayer {

    public BgmPlayer(Context context) {
        super(context);
    }

    @Override
    protected void setConfig(MediaPlayer soundPlayer) {
        // The base settings are applied first, so looping is added on top of them rather than
        // replacing them.
        super.setConfig(soundPlayer);
        soundPlayer.setLooping(true);
    }
}
