/*
 * SoundPlayer that adds nothing to the base class and keeps its MediaPlayer setup.
 */
package jp.dorravel.framework.maidengine.util.audio;

import android.content.Context;

/**
 * Sound effects and voice: plays its file once.
 */
public class SePlayer extends SoundPlayer {

    public SePlayer(Context context) {
        super(context);
    }
}
