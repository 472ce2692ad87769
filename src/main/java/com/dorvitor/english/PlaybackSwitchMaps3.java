/*
 * Holds four lookup tables, one per enum, each indexed by a constant's ordinal and giving a case
 * number from 1 upward. A slot not assigned below stays 0. They are filled once, when the class is
 * first initialized.
 */
package com.dorvitor.english;

final class PlaybackSwitchMaps3 {
	static final int[] $SwitchMap$com$gita$english$PlayOrder = 
			new int[PlayOrder.values().length];
	/**
	 * Sized by PlaylistStatus: ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING get 1, 2 and 3.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;
	
	static
	{
		// Each assignment has its own try, so a constant that no longer exists throws
		// NoSuchFieldError and leaves only its own slot at 0 while the rest still fill. For
		// example, ALL_TRACKS maps to 3, and a mode not listed reads 0.
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch(NoSuchFieldError e) {}
		
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch(NoSuchFieldError e) {}
		
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch(NoSuchFieldError e) {}
		
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch(NoSuchFieldError e) {}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch(NoSuchFieldError e) {}
	}
}
