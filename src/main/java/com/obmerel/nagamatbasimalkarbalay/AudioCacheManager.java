package com.obmerel.nagamatbasimalkarbalay;

/**
 * The type of the audio cache, implemented by AudioCacheService. Nothing is called through it.
 */
public interface AudioCacheManager {
}
