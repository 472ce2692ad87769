/*
 * Builds lookup tables that turn the ordinal of each of four enums into a small case number,
 * starting at 1. Each array is sized to its enum's current values() length and filled once, in the
 * static initializer, when the class is first used. Constants that are not listed keep the value
 * 0. Each store has its own try block. If a named constant no longer exists, the NoSuchFieldError
 * leaves only that slot at 0 and the remaining entries still fill.
 */
package com.dorvitor.english;

final class LegacyEnumSwitchMaps {
	
	/**
	 * Sizing by values().length gives every PlayOrder ordinal a slot. SEQUENTIAL maps to 1 and
	 * SHUFFLE to 2.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;

	static {
		try {
			$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError1) {}
		try {
			$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError2) {}
		// This allocation is outside any try. An error from PlaylistStatus.values() is not caught
		// and fails class initialization.
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError3) {}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError4) {}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError5) {}
		// Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4, whatever their ordinals
		// are.
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError6) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError7) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError8) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError localNoSuchFieldError9) {}
		// OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3. Any other RepeatMode constant keeps
		// 0.
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError localNoSuchFieldError10) {}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError localNoSuchFieldError11) {}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError localNoSuchFieldError12) {}
	}
}
