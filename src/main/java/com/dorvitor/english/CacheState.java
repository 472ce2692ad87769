package com.dorvitor.english;

/**
 * A cached track's state: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
 * once a cached file is at hand) and, for the playing track, what the player does with it
 * (PLAYING, STREAMING, PAUSED, STOPPED). NONE is an untracked track. It travels in broadcasts as
 * name().
 */
public enum CacheState
{
	NONE,
	READY,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	PLAYING,
	STREAMING,
	PAUSED,
	STOPPED
}
