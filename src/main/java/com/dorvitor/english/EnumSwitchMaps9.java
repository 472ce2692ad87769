/*
 * Builds one int table per player enum, indexed by each constant's ordinal, that maps each listed
 * constant to a case number starting at 1. The static initializer fills all four tables once, when
 * the class is first loaded.
 */
package com.dorvitor.english;

/**
 * Ordinal lookup tables for switch statements over the player's enums.
 */
final class EnumSwitchMaps9 {
	/**
	 * Sized by values().length so every ordinal is a valid index; any constant not assigned below
	 * keeps the default 0, so a switch over it matches no numbered case.
	 */
	static final int[] playbackOrderSwitchMap = new int[PlayOrder.values().length];
	static final int[] playlistErrorSwitchMap;
	static final int[] playerStateSwitchMap;
	static final int[] repeatModeSwitchMap;


	static {
		// Each assignment has its own catch, so a NoSuchFieldError skips only that constant,
		// leaving its slot at 0, and the remaining entries are still filled.
		try {
			playbackOrderSwitchMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			playbackOrderSwitchMap[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		playlistErrorSwitchMap = new int[PlaylistStatus.values().length];
		try {
			playlistErrorSwitchMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			playlistErrorSwitchMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			playlistErrorSwitchMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		// Case numbers restart at 1 in each table, so 3 means Playing here but ERROR_EXPANDING in
		// the table above.
		playerStateSwitchMap = new int[PlayerState.values().length];
		try {
			playerStateSwitchMap[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			playerStateSwitchMap[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			playerStateSwitchMap[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			playerStateSwitchMap[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		repeatModeSwitchMap = new int[RepeatMode.values().length];
		try {
			repeatModeSwitchMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			repeatModeSwitchMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			repeatModeSwitchMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
	}
}
