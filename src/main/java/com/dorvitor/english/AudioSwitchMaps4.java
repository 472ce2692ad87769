/*
 * Builds four static lookup tables, one for each of PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode. Each table is as long as that enum's values() array and is indexed by a constant's
 * ordinal(). The static block runs once when the class loads and stores a case number, counting up
 * from 1, for every constant it lists. A slot that gets no assignment keeps the int default of 0,
 * so reading table[constant.ordinal()] yields 1 to n for listed constants and 0 for any other.
 */
package com.dorvitor.english;

final class AudioSwitchMaps4
{
	/**
	 * This table is allocated where it is declared; the other three are allocated inside the
	 * static block, each just before its slots are written.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;

	static
	{
		// Each store has its own try so that a NoSuchFieldError on one constant leaves only that
		// slot at 0 and the stores after it still run.
		try
		{
			$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError12)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError11)
		{
		}
		// The array must exist before the writes below it; ERROR_SAVING, ERROR_LOADING and
		// ERROR_EXPANDING get 1, 2 and 3.
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError10)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError9)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError8)
		{
		}
		// For example, the slot at PlayerState.Paused.ordinal() ends up holding 4, so a lookup for
		// Paused returns 4.
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError7)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError6)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError5)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError4)
		{
		}
		// OFF, ONE_TRACK and ALL_TRACKS are numbered 1, 2 and 3 in the order written.
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError3)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError2)
		{
		}
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError1)
		{
		}
	}
}
