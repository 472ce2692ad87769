package com.dorvitor.english;

/**
 * States of the {@link android.media.MediaPlayer} tracked by {@link MediaPlayerWrapper}.
 */
public enum MediaPlayerState
{
	IDLE,
	ERROR,
	INITIALIZED,
	PREPARING,
	PREPARED,
	STARTED,
	STOPPED,
	PLAYBACK_COMPLETED,
	PAUSED,
	/**
	 * Set only inside release(), just before RELEASED.
	 */
	RELEASING,
	RELEASED
}
