/*
 * Holds one int table per player enum that maps each constant's ordinal to a case label from 1
 * upward; the static block fills them when the class first loads.
 */
package com.dorvitor.english;

// Ordinal lookup tables used by switches over the player enums.
final class AudioSwitchMaps3 {
    /**
     * Sized from PlayOrder.values().length and created in the field initializer, so it exists
     * before the static block writes SEQUENTIAL as 1 and SHUFFLE as 2.
     */
    static final int[] $SwitchMap$com$gita$english$ShuffleMode = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$StorageError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        try {
            $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // The other three tables are allocated inside the static block, each just before its
        // entries are written, and every slot not written stays 0.
        $SwitchMap$com$gita$english$StorageError = new int[PlaylistStatus.values().length];
        // A NoSuchFieldError caught here skips only that one constant, leaving its slot at 0,
        // which matches no label from 1 upward.
        try {
            $SwitchMap$com$gita$english$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$gita$english$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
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
            // With RepeatMode.ALL_TRACKS the lookup gives 3 and OFF gives 1, following the order
            // in which the stores are written.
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
