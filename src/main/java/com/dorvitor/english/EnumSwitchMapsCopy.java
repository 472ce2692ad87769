/*
 * Keeps four int tables, indexed by enum ordinal and sized from values(), that give PlayOrder,
 * PlaylistStatus, PlayerState and RepeatMode constants case numbers from 1 upward. The static
 * block fills them once, when the class is first touched, and unassigned entries keep the default
 * 0.
 */
package com.dorvitor.english;

// Maps enum constants to the case numbers used by switch statements
final class EnumSwitchMapsCopy
{
	/**
	 * SEQUENTIAL's ordinal slot holds 1 and SHUFFLE's holds 2.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaybackOrder = 
		new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;
	
	static
	{
		try
		{
			// Wrapping each store in its own try confines a NoSuchFieldError from a removed
			// constant to that one slot, which then stays 0.
			$SwitchMap$com$gita$english$PlaybackOrder[
				PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$PlaybackOrder[
				PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		// Adding a PlaylistStatus constant grows this table. Only the three error constants get
		// the numbers 1 to 3.
		$SwitchMap$com$gita$english$PlaylistError = 
			new int[PlaylistStatus.values().length];
		
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[
				PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[
				PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$PlaylistError[
				PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		// The four player states map to 1 to 4 in the order Preparing, Stopped, Playing, Paused.
		// RepeatMode below maps OFF, ONE_TRACK, ALL_TRACKS to 1 to 3.
		$SwitchMap$com$gita$english$PlayerState = 
			new int[PlayerState.values().length];
		
		try
		{
			$SwitchMap$com$gita$english$PlayerState[
				PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$PlayerState[
				PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$PlayerState[
				PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$PlayerState[
				PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		$SwitchMap$com$gita$english$RepeatMode = 
			new int[RepeatMode.values().length];
		
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[
				RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[
				RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		
		try
		{
			$SwitchMap$com$gita$english$RepeatMode[
				RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
	}
}
