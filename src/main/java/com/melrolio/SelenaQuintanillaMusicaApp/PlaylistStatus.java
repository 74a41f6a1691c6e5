package com.melrolio.SelenaQuintanillaMusicaApp;

/**
 * The state of a playlist manager's last request. The managers store the constant's name in their
 * SharedPreferences and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    SAVED,
    EXPANDED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
