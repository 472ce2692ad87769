/*
 * Lookup tables that turn a constant of PlayOrder, PlaylistStatus, PlayerState or RepeatMode into
 * a small fixed case number, indexed by the constant's ordinal. Each array is sized from
 * values().length, so every ordinal has a slot, and constants not assigned here keep 0. The
 * numbers are fixed by this table rather than by declaration order, so reordering an enum leaves
 * them unchanged.
 */
package com.dorvitor.english;

final class EnumSwitchMaps23
{
  static final int $SwitchMap$com$gita$english$PlayOrder[] = new int[PlayOrder.values().length];
  static final int $SwitchMap$com$gita$english$PlaylistError[];
  static final int $SwitchMap$com$gita$english$PlayerState[];
  static final int $SwitchMap$com$gita$english$RepeatMode[];

  static {
    try {
      // Each assignment is guarded on its own. If the named constant is missing from the enum at
      // run time, NoSuchFieldError is swallowed and only that slot stays 0, instead of class
      // initialisation failing.
      $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
    }
    catch(NoSuchFieldError e) { }

    $SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];

    try {
      $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch(NoSuchFieldError e) { }

    $SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];

    try {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch(NoSuchFieldError e) { }

    try {
      // Example: PlayerState.Playing's slot holds 3, whatever its ordinal is.
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch(NoSuchFieldError e) { }

    $SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];

    try {
      $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch(NoSuchFieldError e) { }

    try {
      $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch(NoSuchFieldError e) { }
  }
}
