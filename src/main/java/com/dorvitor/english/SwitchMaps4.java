/*
 * Holds four static lookup tables that turn an enum constant's ordinal into a small case number,
 * one each for PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each array is sized to its
 * enum's values() and filled once in the static initializer; a switch over table[e.ordinal()] then
 * picks its branch by these numbers. Entries not assigned stay 0, which matches no numbered case.
 */
package com.dorvitor.english;

/**
 * Switch maps for the playback enums.
 * Provides switch-case support for various enums.
 */
final class SwitchMaps4 {
    /**
     * Keyed by PlayOrder ordinal: SEQUENTIAL maps to 1 and SHUFFLE to 2, e.g.
     * table[PlayOrder.SHUFFLE.ordinal()] is 2.
     */
    static final int[] $SwitchMap$com$gita$english$TrackPlayMode =
            new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;
    static {
        // Each assignment has its own catch of NoSuchFieldError, so a constant missing from the
        // enum at run time leaves its slot at 0 while the other entries still fill in.
        try {
            $SwitchMap$com$gita$english$TrackPlayMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$gita$english$TrackPlayMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        // Only the three ERROR_ constants of PlaylistStatus get numbers 1 to 3; any other status
        // reads 0.
        $SwitchMap$com$gita$english$PlaylistError =
                new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {}
        // PlayerState numbering: Preparing 1, Stopped 2, Playing 3, Paused 4.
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
        // RepeatMode numbering: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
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
