/*
 * Each array maps an enum constant's ordinal() to a case number starting at 1, so a switch over
 * PlayOrder, PlaylistStatus, PlayerState or RepeatMode can branch on that number. The arrays are
 * filled once, when the class is first initialized, and are sized from values().length, so every
 * ordinal indexes inside them; a constant that is not listed reads as 0.
 */
package com.dorvitor.english;

// Ordinal lookup tables for switches over the playback enums.
final class StreamSwitchMapHolder {
   /**
    * The PlayOrder table is created here at its declaration; the other three are created inside
    * the static block just before they are filled.
    */
   static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
   static final int[] $SwitchMap$com$gita$english$PlaylistError;
   static final int[] $SwitchMap$com$gita$english$PlayerState;
   static final int[] $SwitchMap$com$gita$english$RepeatMode;

   static {
      // Each store is wrapped on its own, so a NoSuchFieldError for a missing constant skips only
      // that entry, which stays 0, and the rest still fill.
      try {
         $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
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
      $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
      try {
         // Example: PlayerState.Playing maps to 3 and Paused to 4, so reading the table at a
         // state's ordinal yields the number a switch branches on.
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
