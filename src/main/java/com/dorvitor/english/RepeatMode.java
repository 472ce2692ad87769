package com.dorvitor.english;

/**
 * How a {@link Playlist} repeats: not at all, the current track, or the whole list. Screens keep
 * the constant's name in their preferences ("REPEAT_MODE") and read it back with valueOf.
 */
public enum RepeatMode
{
	OFF,
	ONE_TRACK,
	ALL_TRACKS
}
