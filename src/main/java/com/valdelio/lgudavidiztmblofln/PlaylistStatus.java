/*
 * Lists each stage of loading, expanding and saving a playlist, together with the outcomes of
 * each.
 */
package com.valdelio.lgudavidiztmblofln;

/**
 * The playlist manager's status. It is stored by name, so a constant keeps its name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
