/*
 * Lookup tables that turn enum constants into small case numbers. Each array is sized to its
 * enum's values() and indexed by ordinal(), and the numbers 1 to 4 follow the order in which
 * constants are listed here. Slots for unlisted constants stay 0, so a switch on the table falls
 * to its default for them. The arrays are filled once, when the class is initialised.
 */
package com.dorvitor.english;

final class Audio63486SwitchMap {
    /**
     * This table is indexed by PlayOrder: SEQUENTIAL gives 1 and SHUFFLE gives 2.
     */
    static final int[] $SwitchMap$com$gita$english$ShuffleMode = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;
    static {
        try { $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2; }
        catch (NoSuchFieldError ex) { }
        // ERROR_SAVING gives 1, ERROR_LOADING 2 and ERROR_EXPANDING 3; any other PlaylistStatus
        // reads 0.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
        try { $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; }
        catch (NoSuchFieldError ex) { }
        // The entry for Preparing is 1, Stopped 2, Playing 3 and Paused 4; for example, if Stopped
        // has ordinal 0, then slot 0 holds 2.
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4; }
        catch (NoSuchFieldError ex) { }
        // OFF gives 1, ONE_TRACK 2 and ALL_TRACKS 3, whatever their ordinals are.
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try { $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; }
        catch (NoSuchFieldError ex) { }
        try { $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; }
        catch (NoSuchFieldError ex) { }
    }
}
