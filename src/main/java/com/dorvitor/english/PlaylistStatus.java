package com.dorvitor.english;

/**
 * Where a playlist manager stands with its last request. The manager stores the constant's name
 * in its preferences (key "STATUS") and sends it as the STATUS extra of its broadcasts; readers
 * get it back with valueOf.
 */
public enum PlaylistStatus
{
	/** Nothing stored yet. */
	UNKNOWN,
	/** The saved playlist was loaded and is young enough. */
	FRESH,
	/** The saved playlist is older than the maximum age asked for. */
	STALE,
	/** No saved playlist. */
	NOT_FOUND,
	LOADING,
	EXPANDING,
	EXPANDED,
	SAVING,
	SAVED,
	ERROR_LOADING,
	ERROR_EXPANDING,
	ERROR_SAVING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
