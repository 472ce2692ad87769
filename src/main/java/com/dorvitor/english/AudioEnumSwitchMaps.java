/*
 * Builds four int tables indexed by enum ordinal, one each for PlayOrder, PlaylistStatus,
 * PlayerState and RepeatMode. A switch can then turn a constant's ordinal into a fixed case
 * number. Each table is sized to values().length and filled once, when the class loads. Slots of
 * constants not listed stay 0, which matches no case number. Each store sits in its own try, so a
 * constant missing at run time (NoSuchFieldError) leaves only its slot at 0 and does not break
 * class loading.
 */
package com.dorvitor.english;

// Ordinal lookup tables used by switches over these enums
final class AudioEnumSwitchMaps
{
    /**
     * Indexed by PlayOrder ordinal: SEQUENTIAL maps to 1 and SHUFFLE to 2. If SHUFFLE has ordinal
     * 1, slot 1 holds 2 and the switch takes its second case.
     */
    static final int[] $SwitchMap$com$gita$english$PlaybackOrder;
    /**
     * Indexed by PlaylistStatus ordinal: ERROR_SAVING maps to 1, ERROR_LOADING to 2 and
     * ERROR_EXPANDING to 3. All other statuses read 0.
     */
    static final int[] $SwitchMap$com$gita$english$ErrorType;
    /**
     * Indexed by PlayerState ordinal: Preparing maps to 1, Stopped to 2, Playing to 3 and Paused
     * to 4.
     */
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    /**
     * Indexed by RepeatMode ordinal: OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
     */
    static final int[] $SwitchMap$com$gita$english$RepeatMode;
    
    static {
        $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$com$gita$english$ErrorType = new int[PlaylistStatus.values().length];
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioEnumSwitchMaps.$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
