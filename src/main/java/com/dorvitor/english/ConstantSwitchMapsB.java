/*
 * Fills four static int tables that turn an enum constant's ordinal into a case number starting at
 * 1. SEQUENTIAL and SHUFFLE map to 1 and 2. ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to
 * 1 to 3, and OFF, ONE_TRACK and ALL_TRACKS to 1 to 3. Arrays come from values().length, so
 * unlisted ordinals hold 0. A NoSuchFieldError on any single lookup is caught, so only that slot
 * stays 0 and class initialization still completes.
 */
package com.dorvitor.english;

// Ordinal lookup tables for switches over the player's enums
final class ConstantSwitchMapsB {
    static final int[] PLAYBACK_ORDER_MAP = new int[PlayOrder.values().length];
    static final int[] PLAYLIST_ERROR_MAP;
    static final int[] PLAYER_STATE_MAP;
    static final int[] REPEAT_MODE_MAP;

    static {
        try {
            PLAYBACK_ORDER_MAP[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
        }
        try {
            PLAYBACK_ORDER_MAP[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
        }
        PLAYLIST_ERROR_MAP = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_ERROR_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
        }
        try {
            PLAYLIST_ERROR_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
        }
        try {
            PLAYLIST_ERROR_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
        }
        // PLAYER_STATE_MAP holds Preparing 1, Stopped 2, Playing 3 and Paused 4; any other
        // PlayerState ordinal reads 0.
        PLAYER_STATE_MAP = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_MAP[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
        }
        try {
            PLAYER_STATE_MAP[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
        }
        try {
            PLAYER_STATE_MAP[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
        }
        try {
            PLAYER_STATE_MAP[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError error) {
        }
        REPEAT_MODE_MAP = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError error) {
        }
        try {
            REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError error) {
        }
        try {
            REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError error) {
        }
    }
}
