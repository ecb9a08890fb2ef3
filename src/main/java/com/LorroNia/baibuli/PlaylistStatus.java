package com.LorroNia.baibuli;

/**
 * The states PlaylistManager goes through; persisted by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    ERROR_SAVING
}
