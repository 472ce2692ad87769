/*
 * Builds four static int tables, one each for PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode, each indexed by a constant's ordinal and holding a case number counted from 1. The
 * static block fills them once, when the class initializes. Each table is sized by
 * values().length, so any constant not listed here keeps 0.
 */
package com.dorvitor.english;

// Used for enum switch statements
final class EnumSwitchMaps12 {
    // Initialize enum switch maps
    static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
    /**
     * These three tables are created inside the static block below, each just before its entries
     * are set, unlike the first, which is created here.
     */
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each assignment has its own try, so a NoSuchFieldError for one missing constant leaves
        // only that slot at 0 while the others still get filled.
        try {
            $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        // ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1, 2 and 3; any other status
        // reads 0.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];

        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        // Preparing, Stopped, Playing and Paused map to 1 through 4, so Paused gives 4 whatever
        // its ordinal is.
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];

        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;

        } catch (NoSuchFieldError e) {
            // Empty
        }

        // ALL_TRACKS gets 3 from its place in this list, not from its ordinal.
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;

        } catch (NoSuchFieldError e) {
            // Empty
        }
    }
}
