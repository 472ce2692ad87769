package com.dorvitor.english;

/**
 * How a playlist builder loads a screen's playlist. AUTOMATIC is the only mode the screens ask for.
 */
public enum PlaylistLoadMode
{
	AUTOMATIC
}
