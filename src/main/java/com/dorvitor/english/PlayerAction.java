/*
 * Pairs each MediaPlayer call with a recordable flag and the set of states the call is legal in.
 * allows tests a state by membership in that set alone, and isRecordable reports the flag. Each
 * constant builds its set once, and the enum never changes it afterwards.
 */
package com.dorvitor.english;

import java.util.EnumSet;

/**
 * A call on the {@link android.media.MediaPlayer} held by {@link MediaPlayerWrapper}, with the
 * {@link MediaPlayerState}s it is allowed in (as MediaPlayer documents them). Calls that change
 * the player are recordable: they become the wrapper's lastAction; queries are not.
 */
public enum PlayerAction
{
	/**
	 * NONE passes allows for every state and is never recorded.
	 */
	NONE( false, EnumSet.allOf( MediaPlayerState.class ) ),
	SET_DATA_SOURCE( true, EnumSet.of( MediaPlayerState.IDLE ) ),
	/**
	 * Example: PREPARE_ASYNC.allows(IDLE) is false, so SET_DATA_SOURCE has to move the player to
	 * INITIALIZED first.
	 */
	PREPARE_ASYNC( true, EnumSet.of( MediaPlayerState.INITIALIZED, MediaPlayerState.STOPPED ) ),
	START( true, EnumSet.of( MediaPlayerState.PREPARED, MediaPlayerState.STARTED,
			MediaPlayerState.PAUSED, MediaPlayerState.PLAYBACK_COMPLETED ) ),
	PAUSE( true, EnumSet.of( MediaPlayerState.STARTED, MediaPlayerState.PAUSED ) ),
	SEEK_TO( true, EnumSet.of( MediaPlayerState.PREPARED, MediaPlayerState.STARTED,
			MediaPlayerState.PAUSED, MediaPlayerState.PLAYBACK_COMPLETED ) ),
	/**
	 * complementOf keeps every state except the four listed; for example, SET_VOLUME.allows(IDLE)
	 * is true while allows(PREPARING) is false.
	 */
	SET_VOLUME( true, EnumSet.complementOf( EnumSet.of( MediaPlayerState.ERROR,
			MediaPlayerState.PREPARING, MediaPlayerState.RELEASING, MediaPlayerState.RELEASED ) ) ),
	SET_LOOPING( true, EnumSet.complementOf( EnumSet.of( MediaPlayerState.ERROR,
			MediaPlayerState.PREPARING, MediaPlayerState.RELEASING, MediaPlayerState.RELEASED ) ) ),
	RESET( true, EnumSet.complementOf( EnumSet.of( MediaPlayerState.RELEASING,
			MediaPlayerState.RELEASED ) ) ),
	/**
	 * RELEASE is allowed from every state, including ERROR and RELEASED.
	 */
	RELEASE( true, EnumSet.allOf( MediaPlayerState.class ) ),
	IS_PLAYING( false, EnumSet.complementOf( EnumSet.of( MediaPlayerState.ERROR,
			MediaPlayerState.PREPARING, MediaPlayerState.RELEASING, MediaPlayerState.RELEASED ) ) ),
	GET_CURRENT_POSITION( false, EnumSet.complementOf( EnumSet.of( MediaPlayerState.ERROR,
			MediaPlayerState.PREPARING, MediaPlayerState.RELEASING, MediaPlayerState.RELEASED ) ) ),
	/**
	 * GET_DURATION lists its states explicitly: STOPPED is allowed, but IDLE, INITIALIZED and
	 * ERROR are not.
	 */
	GET_DURATION( false, EnumSet.of( MediaPlayerState.PREPARED, MediaPlayerState.STARTED,
			MediaPlayerState.PAUSED, MediaPlayerState.STOPPED,
			MediaPlayerState.PLAYBACK_COMPLETED ) );

	private final boolean recordable;
	private final EnumSet<MediaPlayerState> allowedStates;

	PlayerAction( boolean recordable, EnumSet<MediaPlayerState> allowedStates )
	{
		this.recordable = recordable;
		this.allowedStates = allowedStates;
	}

	public boolean isRecordable()
	{
		return recordable;
	}

	public boolean allows( MediaPlayerState state )
	{
		return allowedStates.contains( state );
	}
}
