/*
 * Holds lookup tables that turn an enum constant into a small case number. Each array is indexed
 * by the constant's ordinal and filled in the static initializer. A constant that is not listed,
 * or is missing at run time, keeps 0.
 */
package com.dorvitor.english;

final class EnumSwitchMaps21 {
	/**
	 * Sized by PlayOrder.values().length. SEQUENTIAL maps to 1 and SHUFFLE to 2.
	 */
	static final int $SwitchMap$com$gita$english$PlayOrder [] = new int [PlayOrder.values().length];
	static final int $SwitchMap$com$gita$english$PlaylistStatus [];
	static final int $SwitchMap$com$gita$english$PlayerState [];	
	static final int $SwitchMap$com$gita$english$RepeatMode [];
	
	static {
		// Each entry sits in its own try, so a NoSuchFieldError for one constant leaves only that
		// slot at 0 while the rest still fill.
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		
		// Only the three error constants of PlaylistStatus are mapped, so any other status stays
		// 0.
		$SwitchMap$com$gita$english$PlaylistStatus = new int [PlaylistStatus.values().length];
		
		try {
			$SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		
		// For example, the slot at PlayerState.Paused.ordinal() holds 4, while Preparing, Stopped
		// and Playing hold 1, 2 and 3.
		$SwitchMap$com$gita$english$PlayerState = new int [PlayerState.values().length];
		
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		
		// OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
		$SwitchMap$com$gita$english$RepeatMode = new int [RepeatMode.values().length];
		
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} 
		catch (final NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} 
		catch (final NoSuchFieldError ignored) {
		}			
	}
}
