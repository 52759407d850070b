/*
 * Single-method callback through which a TrackInfo result is handed back.
 */
package com.valdelio.lgudavidiztmblofln;

/**
 * Receives a track's tags on the main thread; null when there are none.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
