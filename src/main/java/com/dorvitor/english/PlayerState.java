package com.dorvitor.english;

/**
 * The state of {@link AudioService}'s player. The service broadcasts the constant's name in the
 * STATE extra and the screens' receivers read it back with valueOf, so the names must not change.
 */
public enum PlayerState
{
	Stopped,
	Preparing,
	Playing,
	Paused
}
