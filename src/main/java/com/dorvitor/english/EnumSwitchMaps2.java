/*
 * Builds four lookup tables, one per enum, that turn a constant's ordinal into a case number
 * starting at 1. The tables are filled once, when the class is first loaded, and are only read
 * after that.
 */
package com.dorvitor.english;

/* Maps enum constants to switch indices; constants 
 * missing at run time are skipped.
 */
final class EnumSwitchMaps2 {
	/**
	 * Indexed by PlayOrder ordinal; 1 for SEQUENTIAL, 2 for SHUFFLE, 0 for any other slot.
	 */
	static final int[] playOrderMap;
	static final int[] playlistStatusMap;
	static final int[] playerStateMap;
	static final int[] repeatModeMap;
	
	static {
		// The array is sized from values().length so every ordinal is a valid index; a slot that
		// is not assigned below keeps the default 0, which no case number uses.
		playOrderMap = new int[PlayOrder.values().length];
		try {
			// Each assignment has its own try, so a NoSuchFieldError for one constant skips only
			// that slot and the remaining slots are still filled.
			playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) { }
		try {
			playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError e) { }
		playlistStatusMap = new int[PlaylistStatus.values().length];
		try {
			playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) { }
		try {
			playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) { }
		try {
			playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) { }
		playerStateMap = new int[PlayerState.values().length];
		try {
			// The case numbers follow the order written here, not the ordinals: if Preparing had
			// ordinal 2, slot 2 would hold 1.
			playerStateMap[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) { }
		try {
			playerStateMap[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) { }
		try {
			playerStateMap[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) { }
		try {
			playerStateMap[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) { }
		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) { }
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) { }
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) { }
	}
}
