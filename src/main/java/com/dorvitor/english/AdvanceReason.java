package com.dorvitor.english;

/**
 * Why a {@link Playlist} moves to its next track. A track that ends ({@link #COMPLETED}) is
 * played again under {@link RepeatMode#ONE_TRACK}; the user's next ({@link #MANUAL}) always moves on.
 */
public enum AdvanceReason
{
	MANUAL,
	COMPLETED
}
