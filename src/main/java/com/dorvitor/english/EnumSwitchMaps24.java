/*
 * Each array maps an enum constant's ordinal to a fixed case number starting at 1, so a switch
 * keeps working if the enum's declaration order changes. Every array is sized to the enum's
 * values() length, so constants left unlisted map to 0, the default case. Each store sits in its
 * own try block that swallows NoSuchFieldError. A constant missing at run time therefore leaves
 * only its own entry at 0 and does not stop class initialisation.
 */
package com.dorvitor.english;

// Ordinal lookup tables used by switch statements over these enums
final class EnumSwitchMaps24
{
	/**
	 * Built from PlayOrder ordinals: SEQUENTIAL maps to 1, SHUFFLE to 2.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
	/**
	 * Left blank here and assigned in the static block, after the PlayOrder entries.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;

	static
	{
		try
		{
			$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		// PlaylistStatus map: ERROR_SAVING gives 1, ERROR_LOADING 2, ERROR_EXPANDING 3, and any
		// other status 0.
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		// PlayerState map: Preparing 1, Stopped 2, Playing 3, Paused 4.
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		// RepeatMode map: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError)
		{
		}
	}
}
