/*
 * Keeps playback state in static fields, so the activity and the playlist manager reach it without
 * binding. The service is only started, so that onDestroy can stop and release the audio.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while audio plays. It keeps the playlist the manager last loaded or expanded, which the
 * player screen lists, and the one audio that plays.
 */
public class AudioService extends Service {
    /**
     * Volatile, so a playlist set on one thread is seen by the next getPlaylist on another.
     */
    private static volatile Playlist playlist;
    private static LoadedAudio playing;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Starts the audio; the one that played before is stopped and released.
     */
    static void play(LoadedAudio audio) {
        // The old player is stopped and released before the new one is stored and started, so two
        // never play at once.
        release();
        playing = audio;
        audio.player.start();
    }

    static LoadedAudio getPlaying() {
        return playing;
    }

    private static void release() {
        if (playing != null) {
            playing.player.stop();
            playing.player.release();
            // Cleared so a second release, from play or onDestroy, does not stop an already
            // released player.
            playing = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
