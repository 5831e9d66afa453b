/*
 * Holds the state of one cached track: a status, where its file lives, whether that file is
 * complete, its size and when it last changed; all fields are public and set directly by callers.
 */
package com.pelridex.thirunallaru;

/**
 * One track in the audio cache, kept by AudioCacheMap under the track's uri.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    /** Size of the saved file in megabytes, rounded up. */
    public int size;
    /** True when the file at filePath is a complete download. */
    public boolean saved;
    /** Where the download is written and kept. Empty until a download starts. */
    public String filePath = "";
    /** Name of the file in the cache directory. */
    public String fileName = "";
    /** Time of the last change in milliseconds. The oldest saved item is dropped first. */
    public long time;

    /**
     * A new item that belongs to no map.
     */
    public static CacheItem empty() {
        // Every field keeps its default: status NONE, size 0, saved false, time 0 and empty path
        // and name.
        return new CacheItem();
    }
}
