/*
 * Builds four int tables, one each for PlayOrder, PlaylistStatus, PlayerState and RepeatMode, so
 * code can branch on one of these enums through a plain int switch. Each table is indexed by a
 * constant's ordinal and holds a small case number starting at 1. All four tables are filled once,
 * in the static initializer, when the class is first used.
 */
package com.dorvitor.english;

// Lookup tables mapping enum constants to switch case indices.
final class Audio63461SwitchMap {
	/**
	 * Sized from values().length so every ordinal has a slot; a slot not assigned below stays 0,
	 * which matches no case number.
	 */
	static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;

	static {
		// Each assignment has its own try. If a constant is absent from the enum at run time, only
		// that slot stays 0, and the remaining slots are still filled.
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		// Example: ERROR_SAVING maps to 1, ERROR_LOADING to 2 and ERROR_EXPANDING to 3; any other
		// PlaylistStatus constant keeps 0.
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// Preparing, Stopped, Playing and Paused get 1 to 4 in that order, whatever their ordinals
		// are.
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
