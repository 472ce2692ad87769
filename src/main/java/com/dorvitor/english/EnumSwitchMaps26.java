/*
 * Holds four static int tables, each sized to one enum's constant count and indexed by ordinal.
 * They map selected constants to the small case numbers a switch can use. The static block fills
 * them once, at class load. Any slot left unassigned stays 0 and so matches no numbered case.
 */
package com.dorvitor.english;

/**
 * Enum switch maps: translate enum ordinals to switch case indices.
 */
final class EnumSwitchMaps26 {
    /**
     * This table is sized by PlayOrder and filled from PlayOrder ordinals.
     */
    static final int[] $SwitchMap$com$gita$english$ShuffleMode = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each assignment has its own try. A constant missing from its enum at run time raises
        // NoSuchFieldError, which leaves only that slot at 0 while the others still fill.
        try {
            $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$ShuffleMode[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        // Later tables are created inside the static block, each just before it is filled. The
        // first is created by its field initializer, which runs before this block.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        // Four PlayerState constants get cases 1 to 4; any other state maps to 0.
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
