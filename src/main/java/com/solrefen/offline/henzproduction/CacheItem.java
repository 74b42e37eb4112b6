/*
 * Holds the mutable cache record of one uri in public fields, starting as state NONE, not
 * downloaded, an empty local path and zero progress.
 */
package com.solrefen.offline.henzproduction;

/**
 * The cache record of one uri: its state, whether its file has been downloaded, and where that
 * file lives.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String localPath = "";
    public int progress;

    /**
     * A fresh item that belongs to no map, for uris the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
