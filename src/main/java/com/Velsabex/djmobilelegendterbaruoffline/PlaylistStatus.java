/*
 * Names each stage and outcome of loading, expanding and saving a playlist; stored names must keep
 * matching these constants.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands. Stored in preferences by name().
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
