package com.dorvitor.english;

/**
 * The kind of player a screen asks {@link AudioService} for. Screens send its ordinal in the
 * PLAYER_TYPE extra; STREAM (0) is the only one, a MediaPlayer streaming or reading the track.
 */
public enum PlayerType
{
	STREAM
}
