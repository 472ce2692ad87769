/*
 * Lookup tables that turn the ordinals of PlayOrder, PlaylistStatus, PlayerState and RepeatMode
 * constants into small case numbers starting at 1, so switch statements can branch on a fixed int
 * instead of on the ordinal. Each array is sized to its enum's values() length and filled once in
 * the static initializer. Entries for constants not listed below stay 0.
 */
package com.dorvitor.english;

final class EnumSwitchMapTables {
    static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each store sits in its own try, so a constant missing at run time raises
        // NoSuchFieldError only for that entry; that entry stays 0 while the rest of the table
        // still fills.
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // This table is indexed by PlaylistStatus ordinals; for example, ERROR_LOADING maps to 2
        // and ERROR_EXPANDING to 3.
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
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
