/*
 * Outcomes of a manager request: loading, expanding and saving each have their own values, with
 * UNKNOWN before any request.
 */
package com.pelridex.thirunallaru;

/**
 * The state of a playlist manager's last request. The managers persist it by name and send it
 * with their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
