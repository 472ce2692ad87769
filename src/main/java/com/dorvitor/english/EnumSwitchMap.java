/*
 * Holds lookup tables from enum ordinals to small case numbers for PlayOrder, PlaylistStatus,
 * PlayerState and RepeatMode. A switch on one of these enums can index the array by ordinal() and
 * branch on a fixed number. Each array is sized to its enum's values() and filled once in the
 * static block, and constants not listed keep 0.
 */
package com.dorvitor.english;

final class EnumSwitchMap
{
    /**
     * Only this table is created in its declaration; the other three are created inside the static
     * block just before their entries are set.
     */
    static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistStatus;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each entry is set in its own try, so a constant missing at run time throws
        // NoSuchFieldError for that entry only. The error is swallowed, that slot stays 0 and the
        // others still fill. For example, PlayerState.Paused maps to 4 whatever its ordinal is.
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        $SwitchMap$com$gita$english$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {}
        try {
            $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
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
