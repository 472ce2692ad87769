/*
 * Builds, once when the class is first initialised, four int arrays that map an enum constant's
 * ordinal to a fixed case number counted from 1, so a switch can branch on those numbers instead
 * of on the ordinals. Each array is as long as its enum's values(), and any slot not filled stays
 * 0, which matches no case.
 */
package com.dorvitor.english;

// Lookup tables for switch statements over these enums
final class SwitchMapHolder {
    /**
     * Example: if SHUFFLE's ordinal is 1, slot 1 holds 2, so a switch on this table picks its case
     * 2 for SHUFFLE whatever position SHUFFLE has in the enum.
     */
    static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$com$gita$english$PlaylistError;
    static final int[] $SwitchMap$com$gita$english$PlayerState;
    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {
        // Each store has its own try, so a NoSuchFieldError for one constant leaves its slot at 0
        // and the later stores still run.
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        // This table is sized and indexed by PlaylistStatus ordinals, giving ERROR_SAVING,
        // ERROR_LOADING and ERROR_EXPANDING the numbers 1 to 3.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError unused3) {
        }
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError unused4) {
        }
        try {
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError unused5) {
        }
        // PlayerState numbers follow this order: Preparing 1, Stopped 2, Playing 3, Paused 4; they
        // need not equal the ordinals.
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError unused6) {
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError unused7) {
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError unused8) {
        }
        try {
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError unused9) {
        }
        // RepeatMode: OFF 1, ONE_TRACK 2, ALL_TRACKS 3; renumbering here changes which branch a
        // switch reading this table takes.
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError unused10) {
        }
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError unused11) {
        }
        try {
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError unused12) {
        }
    }
}
