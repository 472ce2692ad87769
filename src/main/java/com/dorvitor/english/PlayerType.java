package com.dorvitor.english;

/**
 * The kind of player {@link AudioService} plays with. Screens send its ordinal in the PLAYER_TYPE
 * extra and the service sends it back with STATE_CHANGED; STREAM (0) is the only one, a
 * MediaPlayer streaming or reading the track, so the service plays every track with it.
 */
public enum PlayerType
{
	STREAM
}
