/*
 * A mutable record shared by reference; AudioCacheMap changes its fields under its own lock, and
 * an empty path or extension means none has been set.
 */
package com.valdelio.lgudavidiztmblofln;

/**
 * One cached URI: where its file is, its extension, whether the file is stored, and how far its
 * download got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String extension = "";
    public boolean stored;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
