package com.dorvitor.english;

/**
 * The order a {@link Playlist} plays its tracks in. Screens keep the constant's name in their
 * preferences ("PLAYLIST_MODE") and read it back with valueOf.
 */
public enum PlayOrder
{
	SEQUENTIAL,
	SHUFFLE
}
