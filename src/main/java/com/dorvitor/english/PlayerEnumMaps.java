/*
 * Lookup tables that map an enum constant's ordinal to a fixed case number, for switches over play
 * order, playlist status, player state and repeat mode. Each array is sized to its enum's constant
 * count and filled once when the class loads, and an ordinal with no entry keeps 0. Each
 * NoSuchFieldError is caught on its own, so a missing constant leaves the rest of its table
 * filled. For example, PLAYER_STATE[PlayerState.Paused.ordinal()] is 4.
 */
package com.dorvitor.english;

final class PlayerEnumMaps
{
	// ordinal-to-case tables for switches over these enums
	static final int[] PLAYBACK_ORDER = new int[PlayOrder.values().length];
	static final int[] FILE_ERROR;
	static final int[] PLAYER_STATE;
	static final int[] REPEAT_MODE;

	static
	{
		try
		{
			PLAYBACK_ORDER[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			PLAYBACK_ORDER[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		FILE_ERROR = new int[PlaylistStatus.values().length];
		try
		{
			FILE_ERROR[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			FILE_ERROR[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			FILE_ERROR[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
		PLAYER_STATE = new int[PlayerState.values().length];
		try
		{
			PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
		}
		catch(NoSuchFieldError e)
		{
		}
		REPEAT_MODE = new int[RepeatMode.values().length];
		try
		{
			REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch(NoSuchFieldError e)
		{
		}
		try
		{
			REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch(NoSuchFieldError e)
		{
		}
	}
}
