/*
 * Holds four int tables, one per enum: PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each
 * is indexed by a constant's ordinal and gives case numbers from 1 up in the order the constants
 * are listed. The static block fills them once when the class initializes. Each assignment catches
 * NoSuchFieldError, so a constant missing at run time leaves its slot at the default 0 and class
 * initialization does not fail.
 */
package com.dorvitor.english;

// Switch tables mapping enum ordinals to case indexes.
final class EnumSwitchMaps20 { static final int[] $SwitchMap$com$gita$english$PlaybackOrder = new int[PlayOrder.values().length];
	/**
	 * Like the other tables, this one is sized in the static block from values().length, so it has
	 * one slot per constant of its enum.
	 */
	static final int[] $SwitchMap$com$gita$english$PlaylistError;
	static final int[] $SwitchMap$com$gita$english$PlayerState;
	static final int[] $SwitchMap$com$gita$english$RepeatMode;
	static { try { $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$PlaybackOrder[PlayOrder.SHUFFLE.ordinal()] = 2; } catch(NoSuchFieldError e) {}
	$SwitchMap$com$gita$english$PlaylistError = new int[PlaylistStatus.values().length];
	try { $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch(NoSuchFieldError e) {}
	// Preparing, Stopped, Playing and Paused map to 1 through 4; any other PlayerState ordinal
	// stays 0.
	$SwitchMap$com$gita$english$PlayerState = new int[PlayerState.values().length];
	try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch(NoSuchFieldError e) {}
	$SwitchMap$com$gita$english$RepeatMode = new int[RepeatMode.values().length];
	try { $SwitchMap$com$gita$english$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch(NoSuchFieldError e) {}
	try { $SwitchMap$com$gita$english$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch(NoSuchFieldError e) {} } }
