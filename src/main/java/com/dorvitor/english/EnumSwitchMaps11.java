/*
 * Holds four lookup tables, each indexed by an enum's ordinal and holding a case number counted
 * from 1. A switch on the stored int can then branch on PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode values. Slots for constants that are not listed stay 0. The static block fills all
 * four once, when the class is first loaded.
 */
package com.dorvitor.english;

final class EnumSwitchMaps11 {
   /**
    * Sized from values().length, so a constant added to the enum gets a slot that reads 0 until it
    * is given a number.
    */
   static final int[] $SwitchMap$com$gita$english$PlayOrder = new int[PlayOrder.values().length];
   static final int[] $SwitchMap$com$gita$english$PlaylistResult;
   static final int[] $SwitchMap$com$gita$english$PlayerState;
   static final int[] $SwitchMap$com$gita$english$RepeatMode;

   static {
      // Each store has its own try, so a constant missing at run time raises a NoSuchFieldError
      // that is caught. Only that slot stays 0; the rest are still filled.
      try {
         $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      // The field name says PlaylistResult, but the array is sized and indexed by PlaylistStatus
      // ordinals.
      $SwitchMap$com$gita$english$PlaylistResult = new int[PlaylistStatus.values().length];

      try {
         $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         $SwitchMap$com$gita$english$PlaylistResult[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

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
         // Example: Paused stores 4 at its ordinal, so a lookup for PlayerState.Paused yields 4
         // and selects the fourth case.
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
