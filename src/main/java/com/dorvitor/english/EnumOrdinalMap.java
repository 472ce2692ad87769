/*
 * Holds four int lookup tables, each indexed by a constant's ordinal() and giving a fixed case
 * number that starts at 1, all filled once in the static initializer. The PlayOrder table maps
 * SEQUENTIAL to 1 and SHUFFLE to 2. The ErrorType table is sized by PlaylistStatus and maps
 * ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING to 1, 2 and 3. PlayerState maps Preparing,
 * Stopped, Playing and Paused to 1 through 4, and RepeatMode maps OFF, ONE_TRACK and ALL_TRACKS to
 * 1 through 3.
 */
package com.dorvitor.english;

final class EnumOrdinalMap {
   /**
    * Slots for constants that are not listed keep Java's default 0, so looking up such a constant
    * yields 0.
    */
   static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
   static final int[] $SwitchMap$com$gita$english$ErrorType;
   static final int[] $SwitchMap$com$gita$english$PlayerState;
   static final int[] $SwitchMap$com$gita$english$RepeatMode;

   static {
      // Each assignment has its own catch, so a NoSuchFieldError for one constant that is absent
      // at run time skips only that slot and the rest still fill.
      try {
         $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      $SwitchMap$com$gita$english$ErrorType = new int[PlaylistStatus.values().length];

      try {
         $SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$gita$english$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];

      try {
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
