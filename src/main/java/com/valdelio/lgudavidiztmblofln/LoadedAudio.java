/*
 * Holder that passes a prepared MediaPlayer around as one typed value.
 */
package com.valdelio.lgudavidiztmblofln;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that is prepared and ready to start.
 */
public class LoadedAudio {
    public final MediaPlayer player;

    public LoadedAudio(MediaPlayer player) {
        this.player = player;
    }
}
