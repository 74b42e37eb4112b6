/*
 * Names the phases and outcomes of a playlist's load, expansion and save, one constant per state,
 * stored by name.
 */
package com.solrefen.offline.henzproduction;

/**
 * Status of a playlist manager's last LOAD, EXPAND or SAVE, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
