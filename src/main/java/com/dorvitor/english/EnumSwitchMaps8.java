/*
 * Lookup tables that turn enum constants into small case numbers for switch statements. Each array
 * is sized by its enum's values() length and indexed by ordinal(). Listed constants get 1, 2, 3
 * and so on in the order set, and any constant not listed keeps the default 0. All four tables are
 * filled once, in the static initializer, when the class is first used.
 */
package com.dorvitor.english;

final class EnumSwitchMaps8 {
    /**
     * Indexed by PlayOrder ordinals: SEQUENTIAL maps to 1 and SHUFFLE to 2.
     */
    static final int[] $SwitchMap$com$gita$english$ShuffleMode = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistStatus;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each assignment sits in its own try, so a NoSuchFieldError for one constant, thrown when
        // the running enum lacks it, leaves that slot at 0 while the remaining entries still get
        // filled.
        try {
            $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Only the three error statuses are mapped, to 1 through 3; every other PlaylistStatus
        // reads 0.
        $SwitchMap$com$gita$english$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Preparing, Stopped, Playing and Paused map to 1 through 4, in that order.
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
        // OFF, ONE_TRACK and ALL_TRACKS map to 1 through 3.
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
