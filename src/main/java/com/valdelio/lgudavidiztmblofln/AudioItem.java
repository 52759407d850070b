/*
 * An immutable pair built from a playlist entry; path is also the key the cache uses for this
 * track.
 */
package com.valdelio.lgudavidiztmblofln;

/**
 * One row of the player's list: a playlist entry's title and file.
 */
public class AudioItem {
    public final String title;
    public final String path;

    public AudioItem(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
