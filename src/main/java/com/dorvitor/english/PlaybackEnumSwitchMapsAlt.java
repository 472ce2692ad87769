/*
 * Holds four static int tables, one per playback enum, indexed by constant ordinal and mapping to
 * case numbers that start at 1; they are filled during class initialization.
 */
package com.dorvitor.english;

// Ordinal lookup tables for switch statements over these enums.

final class PlaybackEnumSwitchMapsAlt
{
	/**
	 * Array sizes follow values().length, so no ordinal is out of range, and any constant left
	 * unassigned reads as 0.
	 */
	static final int[] playOrderMap = new int[PlayOrder.values().length];
	static final int[] playlistErrorMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;
	
	static
	{
		// Separate try blocks mean a NoSuchFieldError for one constant skips only that slot; for
		// example PlayerState.Paused still maps to 4 even if Preparing is missing.
		try { playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
		try { playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
		
		playlistErrorMap = new int[PlaylistStatus.values().length];
		try { playlistErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
		try { playlistErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
		try { playlistErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
		
		playerStateMap = new int[PlayerState.values().length];
		try { playerStateMap[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
		try { playerStateMap[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
		try { playerStateMap[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
		try { playerStateMap[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError ignore) { }
		
		repeatModeMap = new int[RepeatMode.values().length];
		try { repeatModeMap[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError ignore) { }
		try { repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError ignore) { }
		try { repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError ignore) { }
	}
}
