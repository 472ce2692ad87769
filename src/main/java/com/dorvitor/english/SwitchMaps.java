/*
 * Holds four int tables, each indexed by an enum constant's ordinal() and holding a case number
 * counting from 1. A lookup by ordinal gives the same number whatever order the constants have.
 * Every table starts as zeros of length values().length, so a constant without an entry reads 0.
 * The static block fills them once, when the class is first initialized.
 */
package com.dorvitor.english;

final class SwitchMaps {
	static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;

	static {
		// Each store sits in its own try, so a NoSuchFieldError, raised when the enum at run time
		// has no such constant, skips only that entry and leaves it 0.
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored) {
		}

		// This table is sized and indexed by PlaylistStatus: ERROR_SAVING maps to 1, ERROR_LOADING
		// to 2 and ERROR_EXPANDING to 3.
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored) {
		}

		// Example: Paused maps to 4, so the table read at Paused.ordinal() is 4 wherever Paused
		// sits in PlayerState.
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError ignored) {
		}

		// RepeatMode: OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3; any other constant reads
		// 0.
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError ignored) {
		}
	}
}
