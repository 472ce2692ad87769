package com.dorvitor.english;

// Ordinal lookup tables used by switches over these enums
final class AudioSwitchMaps
{
    /**
     * Each array is indexed by a constant's ordinal and holds that constant's case number,
     * counting from 1 in the order listed below. Constants not listed stay 0 and match no case.
     */
    static final int[] $SwitchMap$com$gita$english$PlaybackOrder;
    static final int[] $SwitchMap$com$gita$english$ErrorType;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;
    
    static {
        // Sized from values() at run time, so every ordinal fits even if constants are added or
        // reordered.
        $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
        // If a listed constant no longer exists, NoSuchFieldError is swallowed and only that entry
        // stays 0, so class initialization still succeeds.
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$com$gita$english$ErrorType = new int[PlaylistStatus.values().length];
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            AudioSwitchMaps.$SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
    }
}
