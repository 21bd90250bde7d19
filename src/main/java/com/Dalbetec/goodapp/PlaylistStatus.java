/*
 * Values group by step: loading with its outcomes, then expanding, then saving, each with its
 * success and error results.
 */
package com.Dalbetec.goodapp;

/**
 * The last step a playlist service took and how it ended.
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
