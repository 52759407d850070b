/*
 * Turns an AudioItem into a prepared MediaPlayer. The item's path is the cache key. Every path
 * ends in onLoaded: with a LoadedAudio on success, or with null right after onStatus, so a caller
 * can save the message before it sees the failure.
 */
package com.valdelio.lgudavidiztmblofln;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for an item: its cached file when the cache has one, else its path, which
 * the cache is then asked to download for the next time.
 */
public class AudioLoader {
    public interface LoadCallback {
        void onLoaded(LoadedAudio loaded);

        /**
         * -3: the source can't be opened; -1: the player reported an error.
         */
        void onStatus(String message, int code);
    }

    /**
     * May be null, and then the path plays directly and nothing is downloaded.
     */
    private final AudioCacheApi cache;

    public AudioLoader(AudioCacheApi cache) {
        this.cache = cache;
    }

    void load(AudioItem item, final LoadCallback callback) {
        String source = item.path;
        if (cache != null) {
            if (cache.isItemStored(item.path)) {
                source = cache.getItemPath(item.path);
            } else {
                // Queued without overwrite or autoplay; this play still uses the original path.
                cache.download(item.path, false, false, null);
            }
        }
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Runs once prepareAsync finishes; the prepared player is handed on inside
                // LoadedAudio.
                callback.onLoaded(new LoadedAudio(mp));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Released before the callbacks, so a failed load never leaves a live player
                // behind.
                mp.release();
                callback.onStatus("Playback error " + what + " (" + extra + ")", -1);
                callback.onLoaded(null);
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(source);
        } catch (IOException | IllegalArgumentException e) {
            player.release();
            callback.onStatus(String.valueOf(e.getMessage()), -3);
            callback.onLoaded(null);
            return;
        }
        player.prepareAsync();
    }
}
