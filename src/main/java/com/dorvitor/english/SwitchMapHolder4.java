/*
 * Holds tables that map the ordinal of a PlayOrder, PlaylistStatus, PlayerState or RepeatMode
 * constant to a case number starting at 1, for switch statements over those enums. Each table is
 * sized to its enum's value count, so constants that are not listed keep 0. Each store catches
 * NoSuchFieldError, so a constant missing at run time leaves its slot at 0 instead of failing
 * class initialization.
 */
package com.dorvitor.english;

final class SwitchMapHolder4 {

	static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;

	static {
		try {
			// If SEQUENTIAL has ordinal 0, slot 0 holds 1, so a switch reading this table goes to
			// case 1.
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {}
		// The table named PlaylistError is indexed by PlaylistStatus ordinals.
		$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {}
		$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {}
		$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {}
		try {
			$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {}
	}
}
