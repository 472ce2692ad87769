/*
 * Builds four lookup tables. Each one is indexed by an enum constant's ordinal and holds a 1-based
 * case number, so an int switch can branch on PlayOrder, PlaylistStatus, PlayerState or RepeatMode
 * values. Every table is sized to its enum's values().length and is filled once in the static
 * initializer, when the class is first used.
 */
package com.dorvitor.english;

/**
 * Class holding mapping tables between enumeration constants and
 * integer constants.
 */
final class EnumSwitchMaps {
    /**
     * SEQUENTIAL maps to 1 and SHUFFLE to 2; any other PlayOrder constant keeps the default 0.
     */
    static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$LoopMode;

    static {
        // Each assignment has its own try block. A constant missing at run time throws
        // NoSuchFieldError, which is caught, so its slot stays 0 while the other slots are still
        // filled.
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Indexed by PlaylistStatus ordinals. Only the three error constants get cases 1 to 3;
        // every other status stays 0.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Example: the slot at PlayerState.Playing.ordinal() holds 3, so a switch on this table
        // reaches case 3.
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // Indexed by RepeatMode ordinals: OFF gives 1, ONE_TRACK gives 2, ALL_TRACKS gives 3.
        $SwitchMap$com$gita$english$LoopMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$gita$english$LoopMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$LoopMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$LoopMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
