/*
 * Holds four int arrays keyed by the ordinals of PlayOrder, PlaylistStatus, PlayerState and
 * RepeatMode, and fills them once in a static initializer when the class is loaded. Each listed
 * constant gets a small case number starting at 1, in the order the stores appear. Unlisted
 * ordinals stay 0 because int arrays start zeroed. A reader branching on table[value.ordinal()]
 * therefore sees 0 for any constant not named here.
 */
package com.dorvitor.english;

final class AudioSwitchMapsCopy
{
  /**
   * Sized by PlayOrder.values().length at declaration; with two constants listed, SEQUENTIAL maps
   * to 1 and SHUFFLE to 2.
   */
  static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
  static final int[] $SwitchMap$com$gita$english$PlaylistError;
  static final int[] $SwitchMap$com$gita$english$PlayerState;
  static final int[] $SwitchMap$com$gita$english$RepeatMode;

  static
  {
    // A NoSuchFieldError from a single store is swallowed, so that slot keeps 0 and the
    // initializer goes on to the next store.
    try
    {
      $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()]=1;
    }catch (NoSuchFieldError localNoSuchFieldError12) {
    }
    try
    {
      $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()]=2;
    }catch (NoSuchFieldError localNoSuchFieldError11) {
    }
    // Allocated before its three stores; a write into an unallocated final array would throw a
    // NullPointerException during class loading.
    $SwitchMap$com$gita$english$PlaylistError=new int[PlaylistStatus.values().length];
    try
    {
      $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()]=1;
    }catch (NoSuchFieldError localNoSuchFieldError10) {
    }
    try
    {
      $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()]=2;
    }catch (NoSuchFieldError localNoSuchFieldError9) {
    }
    try
    {
      $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()]=3;
    }catch (NoSuchFieldError localNoSuchFieldError8) {
    }
    // The four player states get 1 through 4, so Preparing yields 1 and Paused yields 4.
    $SwitchMap$com$gita$english$PlayerState=new int[PlayerState.values().length];
    try
    {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()]=1;
    }catch (NoSuchFieldError localNoSuchFieldError7) {
    }
    try
    {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()]=2;
    }catch (NoSuchFieldError localNoSuchFieldError6) {
    }
    try
    {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()]=3;
    }catch (NoSuchFieldError localNoSuchFieldError5) {
    }
    try
    {
      $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()]=4;
    }catch (NoSuchFieldError localNoSuchFieldError4) {
    }
    // The last table filled; RepeatMode.ALL_TRACKS.ordinal() maps to 3.
    $SwitchMap$com$gita$english$RepeatMode=new int[RepeatMode.values().length];
    try
    {
      $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()]=1;
    }catch (NoSuchFieldError localNoSuchFieldError3) {
    }
    try
    {
      $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()]=2;
    }catch (NoSuchFieldError localNoSuchFieldError2) {
    }
    try
    {
      $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()]=3;
    }catch (NoSuchFieldError localNoSuchFieldError1) {
    }
  }
}
