/*
 * Covers the loading, expanding and saving phases, each with its running, finished, error and
 * cancelled outcomes, plus UNKNOWN.
 */
package com.obmerel.nagamatbasimalkarbalay;

/**
 * The playlist manager's state, stored by name in its preferences and sent by name in its
 * broadcasts, so renaming a constant breaks saved values.
 */
enum PlaylistStatus {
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
