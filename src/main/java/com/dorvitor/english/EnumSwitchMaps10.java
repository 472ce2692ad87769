/*
 * Holds lookup tables that map enum constants, by ordinal, to small case numbers used by switch
 * statements over PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each array is sized to
 * its enum's values().length and filled in the static initializer. Slots for constants not listed
 * stay 0. Each assignment has its own try, so a NoSuchFieldError for one constant leaves the other
 * entries filled.
 */
package com.dorvitor.english;

// Ordinal lookup tables for switch statements over enums

final class EnumSwitchMaps10 {

    /**
     * Created in its declaration, unlike the other three tables, which the static block creates
     * just before filling them.
     */
    static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];

    static final int[] $SwitchMap$com$gita$english$PlaylistError;

    static final int[] $SwitchMap$com$gita$english$PlayerState;

    static final int[] $SwitchMap$com$gita$english$RepeatMode;

    static {

        try {
        	
            // Example: SEQUENTIAL maps to case 1 and SHUFFLE to 2. A switch reads
            // table[value.ordinal()], and a 0 matches no listed case.
            $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] =
                    1;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] =
                    2;
        	
        } catch (NoSuchFieldError e) {}

        // Declared final without an initializer, so it must be assigned exactly once here before
        // its entries can be written.
        $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
        try {
        	
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] =
                    1;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] =
                    2;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] =
                    3;
        	
        } catch (NoSuchFieldError e) {}

        // Preparing, Stopped, Playing and Paused map to cases 1 through 4 in that order; any other
        // PlayerState constant keeps 0.
        $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
        try {
        	
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] =
                    1;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] =
                    2;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] =
                    3;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] =
                    4;
        	
        } catch (NoSuchFieldError e) {}

        // OFF, ONE_TRACK and ALL_TRACKS map to cases 1, 2 and 3 respectively.
        $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
        try {
        	
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] =
                    1;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] =
                    2;
        	
        } catch (NoSuchFieldError e) {}
        try {
        	
            $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] =
                    3;
        	
        } catch (NoSuchFieldError e) {}
    }
}
