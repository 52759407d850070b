/*
 * Declares what a bound client can do with the cache, all by item key: queue a download; read
 * whether an item exists or is stored; set its pin, status and progress; and get its path or file
 * name.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.PendingIntent;

/**
 * What clients bound to AudioCacheService may call.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isItemStored(String key);

    void setItemPinned(String key, boolean pinned);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.Status status);

    String getItemPath(String key);

    String getItemFileName(String key);
}
