/*
 * Reads a local file's tags through MediaMetadataRetriever and keeps three of them as strings.
 */
package com.valdelio.lgudavidiztmblofln;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's artist, album and year as its tags give them; a missing tag is an empty string.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of a local file. It blocks, so it runs off the main thread, and throws when
     * the file can't be read.
     */
    static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource does the blocking read of the file; the tags are then pulled from the
            // retriever one by one.
            retriever.setDataSource(path);
            return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            // Released in finally, so the retriever's native resources are freed even when
            // setDataSource throws.
            retriever.release();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
