/*
 * Fills four static int arrays, keyed by ordinal(), that map PlayOrder, PlaylistStatus,
 * PlayerState and RepeatMode constants to case numbers starting at 1 in the order listed. A switch
 * can then branch on a plain int. Initialization happens once, on first use of the class, and any
 * constant not listed keeps the default 0.
 */
package com.dorvitor.english;

// Ordinal lookup tables used by the switch statements of the second playback screen.
final class ModeSwitchMapsV2
{
    /**
     * The length comes from values().length, so every ordinal fits; e.g. SEQUENTIAL's slot
     * receives 1 and SHUFFLE's receives 2.
     */
    static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static 
    {
        // Wrapping each store in its own try means a constant absent from the enum at run time
        // raises NoSuchFieldError only for its own entry. That entry stays 0 and the rest still
        // load.
        try
        {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        // Each later array is created right before its entries are stored. The PlayOrder array is
        // created at its declaration, which precedes this block.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        // RepeatMode numbers follow listing order: OFF 1, ONE_TRACK 2, ALL_TRACKS 3.
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}
