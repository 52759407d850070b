/*
 * Notified with a cache key and its new CacheItem status.
 */
package com.valdelio.lgudavidiztmblofln;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
