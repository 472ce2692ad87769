package com.dorvitor.english;

import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Wraps a {@link MediaPlayer} object to keep track of its state. Actions that are not allowed in
 * the current state throw an {@link IllegalStateException}.
 */
public final class MediaPlayerWrapper
{
	PlayerOwner handle;
	DataSourceType dataSourceType = DataSourceType.NONE;
	// set for streaming URLs, whose reported position may be zero; playback time is then
	// tracked locally
	boolean streaming;
	String dataSource = "";
	/**
	 * playStartMillis is the wall-clock time local tracking last resumed, or 0 while stopped.
	 * positionOffsetMillis is the position accumulated before that.
	 */
	long playStartMillis;
	long positionOffsetMillis;
	
	// internal listeners update the state first before forwarding
	// to a user-implemented listener
	MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnPreparedListener internalPreparedListener =
		new PreparedForwarder( this );
	
	private MediaPlayer.OnCompletionListener internalCompletionListener =
		new CompletionForwarder( this );
	
	private MediaPlayer.OnErrorListener internalErrorListener =
		new ErrorForwarder( this );
	
	MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;
	MediaPlayer.OnErrorListener onErrorListener;
	MediaPlayer.OnInfoListener onInfoListener;
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;
	private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
	
	private PlayerActionListener actionListener;
	private PlayerStateListener stateListener;
	
	MediaPlayer player;
	volatile MediaPlayerState state;
	volatile PlayerAction lastAction;
	
	/**
	 * Starts in IDLE with the internal listeners attached, so the state is updated before any user
	 * listener runs.
	 */
	MediaPlayerWrapper()
	{
		player = new MediaPlayer();
		state = MediaPlayerState.IDLE;
		lastAction = PlayerAction.NONE;
		
		player.setOnPreparedListener( internalPreparedListener );
		player.setOnCompletionListener( internalCompletionListener );
		player.setOnErrorListener( internalErrorListener );
	}
	
	private boolean isPreparing()
	{
		return state == MediaPlayerState.PREPARING;
	}
	
	/**
	 * Replaces the player with a fresh one in IDLE with no data source. A player still preparing
	 * is released on a separate thread, as in release().
	 */
	public void recreatePlayer()
	{
		if ( isPreparing() )
		{
			new Thread( new ReleaseTask( player ) ).start();
		}
		else if ( player != null )
		{
			player.release();
		}
		
		player = new MediaPlayer();
		setState( MediaPlayerState.IDLE );
		lastAction = PlayerAction.NONE;

		if ( actionListener != null )
		{
		}

		dataSourceType = DataSourceType.NONE;
		dataSource = "";
		playStartMillis = positionOffsetMillis = 0;
		
		// A new player needs the internal listeners again. User listeners that are set are
		// reattached too.
		player.setOnPreparedListener( internalPreparedListener );
		player.setOnCompletionListener( internalCompletionListener );
		player.setOnErrorListener( internalErrorListener );
		
		if ( onBufferingUpdateListener != null )
		{
			player.setOnBufferingUpdateListener( onBufferingUpdateListener );
		}
		
		if ( onInfoListener != null )
		{
			player.setOnInfoListener( onInfoListener );
		}
		
		if ( onSeekCompleteListener != null )
		{
			player.setOnSeekCompleteListener( onSeekCompleteListener );
		}
		
		if ( onVideoSizeChangedListener != null )
		{
			player.setOnVideoSizeChangedListener( onVideoSizeChangedListener );
		}
	}
	
	/**
	 * Throws IllegalStateException when the state disallows it. The action is recorded either way.
	 */
	public void setVolume( float leftVolume, float rightVolume )
	{
		recordAction( PlayerAction.SET_VOLUME );
		
		if ( canPerform( PlayerAction.SET_VOLUME ) )
		{
			player.setVolume( leftVolume, rightVolume );
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * When streaming, the seek target becomes the tracked offset. The local clock restarts only if
	 * already STARTED.
	 */
	public void seekTo( int msec )
	{
		recordAction( PlayerAction.SEEK_TO );
		
		if ( canPerform( PlayerAction.SEEK_TO ) )
		{
			player.seekTo( msec );
			
			if ( streaming )
			{
				positionOffsetMillis = msec;
				// Example: seekTo(30000) while STARTED, with the player still reporting 0; five
				// seconds later getCurrentPosition gives 35000.
				playStartMillis = state == MediaPlayerState.STARTED ? System.currentTimeMillis() : 0;
			}
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Only actions marked recordable overwrite lastAction.
	 */
	final void recordAction( PlayerAction action )
	{
		if ( action.isRecordable() )
		{
			lastAction = action;
		}
		
		if ( actionListener != null )
		{
		}
	}
	
	/**
	 * Setting the current state again is ignored.
	 */
	final void setState( MediaPlayerState state )
	{
		if ( state == this.state )
		{
			return;
		}
		
		if ( stateListener != null )
		{
		}
		
		this.state = state;
	}

	 /**
	  * Sets a path or URL as the data source.
	  * @throws IOException When the player cannot access the data source.
	  * @throws IllegalStateException When the player is not in the {@code IDLE} state.
	  */
	public void setDataSource(String path) throws IOException
	{
		// Recorded before the state check, so a rejected call still updates lastAction when the
		// action is recordable.
		recordAction( PlayerAction.SET_DATA_SOURCE );
		
		if ( state != MediaPlayerState.IDLE )
			throw new IllegalStateException();
		
		try
		{
			player.setDataSource( path );
			dataSourceType = DataSourceType.PATH_OR_URL;
			dataSource = path;
			// The state must be set first: isStreamingUrl only inspects the path while the player
			// is active, and INITIALIZED counts as active.
			setState( MediaPlayerState.INITIALIZED );
			streaming = isStreamingUrl();
		}
		catch ( IllegalArgumentException e )
		{
			// Any failure leaves the wrapper in ERROR and rethrows.
			setState( MediaPlayerState.ERROR );
			throw e;
		}
		catch ( IllegalStateException e )
		{
			setState( MediaPlayerState.ERROR );
			throw e;
		}
		catch ( IOException e )
		{
			setState( MediaPlayerState.ERROR );
			throw e;
		}
	}
	
	public void setLooping( boolean looping )
	{
		recordAction(PlayerAction.SET_LOOPING);
		
		if ( canPerform( PlayerAction.SET_LOOPING ) )
		{
			player.setLooping( looping );
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Sets part of a file, such as an asset, as the data source. It never counts as streaming.
	 * @throws IllegalStateException When the player is not in the {@code IDLE} state.
	 */
	public void setDataSource( FileDescriptor fd, long offset, long length ) throws IOException
	{
		recordAction( PlayerAction.SET_DATA_SOURCE );
		
		if ( state != MediaPlayerState.IDLE )
			throw new IllegalStateException();
		
		try
		{
			player.setDataSource( fd, offset, length );
			dataSourceType = DataSourceType.FILE_DESCRIPTOR;
			dataSource = "";
			streaming = false;
			setState( MediaPlayerState.INITIALIZED );
		}
		catch ( IOException e )
		{
			setState( MediaPlayerState.ERROR );
			throw e;
		}
	}
	
	/**
	 * PREPARING is set before the call, so a prepared callback is never overwritten by it.
	 */
	public void prepareAsync()
	{
		recordAction( PlayerAction.PREPARE_ASYNC );
		
		if ( canPerform( PlayerAction.PREPARE_ASYNC ) )
		{
			setState( MediaPlayerState.PREPARING );
			player.prepareAsync();
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * When streaming, the local clock starts with playback.
	 */
	public void start()
	{
		recordAction( PlayerAction.START );
		
		if ( canPerform( PlayerAction.START ) )
		{
			player.start();
			
			if ( streaming )
			{
				playStartMillis = System.currentTimeMillis();
			}
			
			setState( MediaPlayerState.STARTED );
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Returns 0 instead of throwing when the state disallows the query.
	 */
	public int getDuration()
	{
		recordAction( PlayerAction.GET_DURATION );
		
		return canPerform( PlayerAction.GET_DURATION ) ? player.getDuration() : 0;
	}
	
	/**
	 * @return {@code true} if a data source is set and the player is neither idle, stopped,
	 * released nor in an error state.
	 */
	public boolean isActive()
	{
		// isPlaying also records IS_PLAYING as a side effect.
		return ( isPlaying() || isPaused() ||
			     state == MediaPlayerState.INITIALIZED ||
			     state == MediaPlayerState.PREPARING ||
			     state == MediaPlayerState.PREPARED ||
			     state == MediaPlayerState.PLAYBACK_COMPLETED
			   );
	}
	
	public boolean canPerform( PlayerAction action )
	{
		return action.allows( state );
	}
	
	public boolean isStreamingUrl()
	{
		if ( isActive() && dataSourceType == DataSourceType.PATH_OR_URL )
		{
			String path = dataSource;

			return path != null &&
				   ( path.length() > 4 && "http:".equalsIgnoreCase( path.substring( 0, 5 ) ) ||
					 path.length() > 5 && "https:".equalsIgnoreCase( path.substring( 0, 6 ) ) ||
					 path.length() > 4 && "rtsp:".equalsIgnoreCase( path.substring( 0, 5 ) ) );
		}

		return false;
	}
	
	/**
	 * Returns false instead of throwing when the state disallows the query.
	 */
	public boolean isPlaying()
	{
		recordAction( PlayerAction.IS_PLAYING );
		
		if ( canPerform( PlayerAction.IS_PLAYING ) )
		{
			return player.isPlaying();
		}
		else
		{
			return false;
		}
	}
	
	
	public boolean isPaused()
	{
		return state == MediaPlayerState.PAUSED;
	}
	

	/**
	 * Throws IllegalStateException when the state disallows it.
	 */
	public void pause()
	{
		recordAction( PlayerAction.PAUSE );
		
		if ( canPerform( PlayerAction.PAUSE ) )
		{
			player.pause();
			
			if ( streaming && playStartMillis > 0 )
			{
				// Example: offset 10000 and started 4000 ms ago gives an offset of 14000, and the
				// local clock stops.
				positionOffsetMillis += ( System.currentTimeMillis() - playStartMillis );
				playStartMillis = 0;
			}
			
			setState( MediaPlayerState.PAUSED );
		}
		else
		{
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Resets in any state and always returns to IDLE.
	 */
	public void reset()
	{
		recordAction( PlayerAction.RESET );
		
		player.reset();
		
		if ( streaming )
		{
			playStartMillis = positionOffsetMillis = 0;
		}
		
		setState( MediaPlayerState.IDLE );
	}
	

	/**
	 * Synchronized.
	 */
	public synchronized void release()
	{
		// Read before the state becomes RELEASING, after which isPreparing would always be false.
		boolean preparing = isPreparing();
		
		recordAction( PlayerAction.RELEASE );
		setState( MediaPlayerState.RELEASING );
		
		if ( preparing )
		{
			new Thread( new ReleaseTask( player ) ).start();
		}
		else
		{
			player.release();
		}
		
		setState( MediaPlayerState.RELEASED );
		player = null;
	}
	
	/**
	 * Gets the current position in milliseconds.
	 * 
	 * <p>When streaming, a reported position of zero is replaced by the locally tracked playback
	 * time. Once the player reports a non-zero position, local tracking stops.</p>
	 * 
	 * <p>If the action is not allowed in the current state, {@code 0} is returned and no
	 * {@link IllegalStateException} is thrown.</p>
	 * 
	 * @return The current position or {@code 0}.
	 */
	public int getCurrentPosition()
	{
		int position = 0;
		recordAction( PlayerAction.GET_CURRENT_POSITION );
		
		if ( canPerform( PlayerAction.GET_CURRENT_POSITION ) )
		{
			if ( streaming )
			{
				position = player.getCurrentPosition();
				
				if ( position == 0 )
				{
					// Both values zero means nothing has been tracked yet, so 0 is returned.
					if ( positionOffsetMillis > 0 || playStartMillis > 0 )
					{
						// Tracked time is offset plus elapsed wall-clock time while running, or
						// the offset alone while paused. It is cast to int.
						position = (int) ( playStartMillis > 0
										   ? positionOffsetMillis + ( System.currentTimeMillis() - playStartMillis )
										   : positionOffsetMillis );
					}
				}
				else
				{
					positionOffsetMillis = 0;
					playStartMillis = 0;
					streaming = false;
				}
			}
			else
			{
				position = player.getCurrentPosition();
			}
		}
		
		return position;
	}
}
