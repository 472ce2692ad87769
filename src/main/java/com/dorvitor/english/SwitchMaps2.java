/*
 * Holds four int tables indexed by enum ordinal that map constants of PlayOrder, PlaylistStatus,
 * PlayerState and RepeatMode to fixed case numbers counted from 1, so code can branch on them
 * without depending on the ordinals. Slots for constants that are not listed keep 0. All tables
 * are filled once, when the class is first loaded.
 */
package com.dorvitor.english;

// Ordinal lookup tables for switch statements over enums
final class SwitchMaps2 {
    /**
     * Sized by values().length, giving one slot per PlayOrder constant; SEQUENTIAL maps to 1 and
     * SHUFFLE to 2.
     */
    static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
    /**
     * Indexed by PlaylistStatus ordinals: ERROR_SAVING is 1, ERROR_LOADING is 2, ERROR_EXPANDING
     * is 3, and other statuses stay 0.
     */
    static final int[] $SwitchMap$com$gita$english$PlaylistResult;
    /**
     * PlayerState mapping: Preparing is 1, Stopped is 2, Playing is 3, Paused is 4.
     */
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    /**
     * RepeatMode mapping: OFF is 1, ONE_TRACK is 2, ALL_TRACKS is 3.
     */
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each entry has its own try, so a constant missing from the enum at run time raises
        // NoSuchFieldError, skips only that entry, and the class still loads.
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        // Each later table is created just before it is filled, so its length matches its own
        // enum.
        $SwitchMap$com$gita$english$PlaylistResult = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
            // Ignore
        }
    }
}
