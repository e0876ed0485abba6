/*
 * The uri is passed with each call, so one listener can serve many entries.
 */
package com.obmerel.nagamatbasimalkarbalay;

/**
 * Hears every status change of an AudioCacheMap entry.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
