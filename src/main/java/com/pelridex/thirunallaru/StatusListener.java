/*
 * A callback with one method, passed the filename and the status just set on it.
 */
package com.pelridex.thirunallaru;

/**
 * Told by an AudioCacheMap each time the status of one of its items is set.
 */
public interface StatusListener {
    void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
