/*
 * Maps the ordinals of selected constants of four enums to fixed case numbers starting at 1, so
 * switch statements can branch on a stable int; any ordinal not listed keeps 0.
 */
package com.dorvitor.english;

final class EnumSwitchMaps6 {
    /**
     * Each array is sized by values().length, so every ordinal of the enum is a valid index.
     */
    static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistResult;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        try {
            $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        // ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to 1, 2 and 3; any other status
        // stays 0 and falls to a switch's default.
        $SwitchMap$com$gita$english$PlaylistResult = new int[PlaylistStatus.values().length];

        try {
            $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];

        try {
            // Example: whatever ordinal Preparing has, that index holds 1, while Stopped, Playing
            // and Paused get 2, 3 and 4.
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];

        try {
            // Case numbers follow the order listed here, not the enum's declaration order.
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
            ;
        }

        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
            ;
        }

    }
}
