/*
 * Builds lookup tables that turn the ordinal of a PlayOrder, PlaylistStatus, PlayerState or
 * RepeatMode constant into a small fixed case number. This keeps code that switches on these
 * numbers working even if the enum constants are reordered. Each array is sized to its enum's
 * current constant count, and the slot of any constant not listed here stays 0.
 */
package com.dorvitor.english;

final class EnumSwitchMaps16 {
   /**
    * This table is indexed by PlayOrder ordinals, whatever the field name says.
    */
   static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
   static final int[] $SwitchMap$com$gita$english$PlaylistStatus;
   static final int[] $SwitchMap$com$gita$english$PlayerState;
   static final int[] $SwitchMap$com$gita$english$RepeatMode;

   static {
      // Each assignment sits in its own try, so a constant missing at run time throws
      // NoSuchFieldError and leaves only its own slot at 0 while the rest still fill.
      try {
         // The case numbers do not depend on ordinals. For example, if SHUFFLE were declared
         // first, index 0 would hold 2 and SEQUENTIAL's index would hold 1.
         $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // Each later table is created only after the earlier ones are filled, and it is sized from
      // its own values() array.
      $SwitchMap$com$gita$english$PlaylistStatus = new int[PlaylistStatus.values().length];

      try {
         $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      try {
         $SwitchMap$com$gita$english$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
         ;
      }

      // Case numbers 1 to 4 follow the order Preparing, Stopped, Playing, Paused, not the enum's
      // own order.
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

      // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3, so 0 in this table means the mode was not
      // mapped.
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
