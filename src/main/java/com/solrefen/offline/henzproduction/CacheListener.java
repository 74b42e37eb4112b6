/*
 * Declares only a nested callback, through which a party learns of state changes and cached-flag
 * changes per uri.
 */
package com.solrefen.offline.henzproduction;

/**
 * Marks a party interested in the download cache.
 */
public interface CacheListener {

    interface ItemListener {
        void onStatusChanged(String uri, CacheItem.CacheState newState);

        void onCachedChanged(String uri, boolean cached);
    }
}
