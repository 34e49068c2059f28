/*
 * Each of load, expand and save has an in-progress value and outcome values; only load has FRESH,
 * STALE and NOT_FOUND.
 */
package com.lanrimex.lovesongbollywoodoffline;

/**
 * Status of a playlist manager's load, expand or save, kept by name in its shared preferences.
 */
public enum LoadStatus {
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
