package com.mivorio.dev245803.app709841;

/**
 * Progress and result of a playlist manager's jobs. The names are stored in shared preferences
 * and sent in broadcasts, so renaming a constant breaks stored values.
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
