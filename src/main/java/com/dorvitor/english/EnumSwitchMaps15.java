/*
 * Holds four static arrays indexed by enum ordinal, filled once when the class loads, that map
 * each listed constant to a case number starting at 1; unlisted slots stay 0.
 */
package com.dorvitor.english;

// Ordinal lookup tables used by switch statements over these enums
final class EnumSwitchMaps15
{
	/**
	 * Each array is sized from values(), so every ordinal of its enum indexes it.
	 */
	static final int[] playbackOrderMap = new int[PlayOrder.values().length];
	static final int[] playlistResultMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;
	
	static
	{
		// Catching NoSuchFieldError lets loading go on if a constant is missing at runtime,
		// leaving that slot 0 instead of failing the whole class.
		try
		{ 
			playbackOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (final NoSuchFieldError ignore) { }

		try
		{
			playbackOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (final NoSuchFieldError ignore) { }

		playlistResultMap = new int[PlaylistStatus.values().length];

		try
		{ 
			playlistResultMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (final NoSuchFieldError ignore) { }
		
		try
		{ 
			playlistResultMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (final NoSuchFieldError ignore) { }
		
		try
		{ 
			playlistResultMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (final NoSuchFieldError ignore) { }

		playerStateMap = new int[PlayerState.values().length];

		try
		{ 
			// For example, if Preparing had ordinal 2, playerStateMap[2] would become 1, so a
			// switch would see case 1 for it.
			playerStateMap[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (final NoSuchFieldError ignore) { }

		try
		{ 
			playerStateMap[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (final NoSuchFieldError ignore) { }

		try
		{ 
			playerStateMap[PlayerState.Playing.ordinal()] = 3;
		}
		catch (final NoSuchFieldError ignore) { }

		try
		{ 
			playerStateMap[PlayerState.Paused.ordinal()] = 4;
		}
		catch (final NoSuchFieldError ignore) { }

		repeatModeMap = new int[RepeatMode.values().length];

		try
		{ 
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (final NoSuchFieldError ignore) { }

		try
		{ 
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (final NoSuchFieldError ignore) { }

		try
		{ 
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (final NoSuchFieldError ignore) { }
	}
}
