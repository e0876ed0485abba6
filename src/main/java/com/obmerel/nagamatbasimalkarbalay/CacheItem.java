/*
 * Holds the mutable fields of one cache entry, read and written directly since every field is
 * public. A new entry starts in NONE, unpinned, at index 0, with a non-null path.
 */
package com.obmerel.nagamatbasimalkarbalay;

/**
 * One entry of an AudioCacheMap: the state of a track's download or playback, whether its file is
 * kept on the device (pinned), where that file is, and the track's saved position (index).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, STOPPED, PAUSED, READY, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    // the cached flag: the file at path belongs to the cache
    public boolean pinned;
    public String path = "";
    // the track's saved position
    public int index;

    /**
     * A new entry each call, so a caller that changes it changes no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
