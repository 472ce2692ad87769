package com.dorvitor.english;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's {@link Playlist} through a {@link MediaPlayerWrapper}: asset tracks, files,
 * URLs and live streams. Screens bind to it (action START) for its state and calls, and start it
 * with the play, pause, stop, next and previous actions; extra TRACK_INDEX picks the track to play.
 * Every change is broadcast: STATE_CHANGED (extra STATE, a {@link PlayerState} name, and
 * PLAYER_TYPE), TRACK_CHANGED, POSITION_CHANGED (SEEK_POSITION), NOW_PLAYING_TEXT_CHANGED
 * (NOW_PLAYING_TEXT) and ERROR (ERROR_MESSAGE).
 * 
 * <p>A track paused by a transient loss of audio focus resumes when focus comes back, unless a
 * screen has called {@link #setAutoResume(boolean) setAutoResume(false)} in between.</p>
 *
 * <p>A URL track whose file is in the audio cache plays from that file. When the cache answers a
 * download with AUTOPLAY (DOWNLOADED, ALREADY_IN_CACHE), that track of the playlist plays from
 * the cached file.</p>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener, ServiceConnection
{
	static final String ACTION_PLAY = "com.dorvitor.english.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.dorvitor.english.audio.action.PAUSE";
	static final String ACTION_STOP = "com.dorvitor.english.audio.action.STOP";
	static final String ACTION_NEXT = "com.dorvitor.english.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.dorvitor.english.audio.action.PREVIOUS";

	static final String BROADCAST_STATE_CHANGED = "com.dorvitor.english.broadcast.STATE_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.dorvitor.english.broadcast.TRACK_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.dorvitor.english.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
			"com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = "com.dorvitor.english.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.dorvitor.english.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.dorvitor.english.extra.PLAYER_TYPE";
	static final String EXTRA_STATE = "com.dorvitor.english.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.dorvitor.english.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.dorvitor.english.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.dorvitor.english.extra.ERROR_MESSAGE";

	static final String CACHE_DOWNLOADED = "com.dorvitor.english.AudioCache.broadcast.DOWNLOADED";
	static final String CACHE_ALREADY_IN_CACHE = "com.dorvitor.english.AudioCache.broadcast.ALREADY_IN_CACHE";

	private MediaPlayerWrapper player;
	private AudioManager audioManager;
	private Playlist playlist;
	/** The track loaded in the player, or null. */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private boolean autoResume;
	/** The bound audio cache, or null. */
	private AudioCacheService audioCache;
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			if ( playlist != null && intent.getBooleanExtra( FileDownloader.EXTRA_AUTOPLAY, false ) )
			{
				int index = playlist.indexOfUri( intent.getStringExtra( FileDownloader.EXTRA_FROM_URI ) );
				if ( index >= 0 )
				{
					playIndex( index, intent.getStringExtra( FileDownloader.EXTRA_TO_PATH ) );
				}
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		audioManager = (AudioManager) getSystemService( AUDIO_SERVICE );
		player = new MediaPlayerWrapper();
		player.onPreparedListener = this;
		player.onCompletionListener = this;
		player.onErrorListener = this;
		IntentFilter filter = new IntentFilter( CACHE_DOWNLOADED );
		filter.addAction( CACHE_ALREADY_IN_CACHE );
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		AudioCacheService.registerAppReceiver( this, cacheReceiver, filter );
		bindService( new Intent( this, AudioCacheService.class ), this, BIND_AUTO_CREATE );
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver( cacheReceiver );
		unbindService( this );
		audioManager.abandonAudioFocus( this );
		player.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null && intent.getAction() != null )
		{
			String action = intent.getAction();
			if ( ACTION_PLAY.equals( action ) )
			{
				play( intent.getIntExtra( EXTRA_TRACK_INDEX,
						playlist != null ? playlist.getCurrentIndex() : 0 ) );
			}
			else if ( ACTION_PAUSE.equals( action ) )
			{
				pause();
			}
			else if ( ACTION_STOP.equals( action ) )
			{
				stop();
			}
			else if ( ACTION_NEXT.equals( action ) )
			{
				if ( playlist != null && playlist.next( AdvanceReason.MANUAL ) )
				{
					playIndex( playlist.getCurrentIndex() );
				}
			}
			else if ( ACTION_PREVIOUS.equals( action ) )
			{
				if ( playlist != null && playlist.previous() )
				{
					playIndex( playlist.getCurrentIndex() );
				}
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the service a playlist. The loaded track plays on until the next play, next or
	 * previous, which take their track from this playlist.
	 */
	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
	}

	/**
	 * Takes in the playlist just handed over: it gets the service's player state, and the
	 * screens are told the track list changed.
	 */
	public void refresh()
	{
		if ( playlist != null )
		{
			playlist.setPlayerState( state );
		}
		sendBroadcast( newBroadcast( BROADCAST_TRACK_CHANGED ) );
	}

	/**
	 * false cancels a pending resume after a transient loss of audio focus; screens call it
	 * when the user takes over.
	 */
	public void setAutoResume( boolean autoResume )
	{
		this.autoResume = autoResume;
	}

	public RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	/**
	 * Sets the repeat mode of the service's playlist, if it has one.
	 */
	public void setRepeatMode( RepeatMode repeatMode )
	{
		if ( playlist != null )
		{
			playlist.setRepeatMode( repeatMode );
		}
	}

	public PlayOrder getPlayOrder()
	{
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	/**
	 * True while no track is loaded or playing (Stopped).
	 */
	public boolean isIdle()
	{
		return state == PlayerState.Stopped;
	}

	/**
	 * True while a prepared track is playing or paused, so it has a duration and position.
	 */
	public boolean isPrepared()
	{
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * True while the loaded track is read from a streaming URL (http, https, rtsp).
	 */
	public boolean isStreaming()
	{
		return player.isStreamingUrl();
	}

	/**
	 * @return the track loaded in the player, or null before the first one.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * @return the loaded track's title (its uri when it has none), or "" without one.
	 */
	public String getNowPlayingText()
	{
		if ( currentItem == null )
		{
			return "";
		}
		return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
	}

	/**
	 * @return the position in ms, or -1 while no track is prepared.
	 */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the duration in ms, or 0 while no track is prepared (live streams may report -1).
	 */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : 0;
	}

	/**
	 * Seeks in the prepared track and broadcasts the new position; does nothing otherwise.
	 */
	public void seekTo( int position )
	{
		if ( isPrepared() )
		{
			player.seekTo( position );
			Intent intent = newBroadcast( BROADCAST_POSITION_CHANGED );
			intent.putExtra( EXTRA_SEEK_POSITION, position );
			sendBroadcast( intent );
		}
	}

	/**
	 * Plays the track at index of the playlist. The loaded track, paused, resumes instead, and
	 * playing it goes on. An index out of range plays the first track.
	 */
	void play( int index )
	{
		if ( playlist == null || playlist.size() == 0 )
		{
			return;
		}
		if ( !playlist.isValidIndex( index ) )
		{
			index = 0;
		}
		if ( state != PlayerState.Stopped && state != PlayerState.Preparing
				&& playlist.isCurrentIndex( index )
				&& playlist.getItem( index ).isSameAs( currentItem ) )
		{
			if ( state == PlayerState.Paused )
			{
				startPlayback();
			}
			return;
		}
		playIndex( index );
	}

	/**
	 * Plays the track at index, from its file when the audio cache has it whole.
	 */
	void playIndex( int index )
	{
		String uri = playlist.getItemUri( index );
		String file = audioCache != null && audioCache.isCached( uri ) ? audioCache.getFilePath( uri ) : "";
		playIndex( index, new File( file ).exists() ? file : null );
	}

	/**
	 * Loads the track at index, a URL track from file unless that is null, and prepares it; it
	 * starts once prepared.
	 */
	void playIndex( int index, String file )
	{
		playlist.setCurrentIndex( index );
		currentItem = playlist.getItem( index );
		player.reset();
		try
		{
			if ( currentItem.isAsset() )
			{
				String folder = playlist.getFolder();
				String path = folder.length() > 0 ? folder + "/" + currentItem.getUri()
						: currentItem.getUri();
				AssetFileDescriptor afd = getAssets().openFd( path );
				player.setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
				afd.close();
			}
			else
			{
				player.setDataSource( file != null ? file : currentItem.getUri() );
			}
			setState( PlayerState.Preparing );
			sendBroadcast( newBroadcast( BROADCAST_TRACK_CHANGED ) );
			Intent intent = newBroadcast( BROADCAST_NOW_PLAYING_TEXT_CHANGED );
			intent.putExtra( EXTRA_NOW_PLAYING_TEXT, getNowPlayingText() );
			sendBroadcast( intent );
			player.prepareAsync();
		}
		catch ( IOException | IllegalArgumentException | IllegalStateException e )
		{
			fail();
		}
	}

	private void startPlayback()
	{
		audioManager.requestAudioFocus( this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );
		player.start();
		setState( PlayerState.Playing );
	}

	void pause()
	{
		if ( state == PlayerState.Playing )
		{
			player.pause();
			setState( PlayerState.Paused );
		}
	}

	/**
	 * Stops and unloads the track; the service ends once no screen is bound.
	 */
	void stop()
	{
		if ( state != PlayerState.Stopped )
		{
			player.reset();
			audioManager.abandonAudioFocus( this );
			setState( PlayerState.Stopped );
		}
		stopSelf();
	}

	/**
	 * The loaded track cannot be played: the player is unloaded and ERROR is broadcast.
	 */
	private void fail()
	{
		player.reset();
		setState( PlayerState.Stopped );
		Intent intent = newBroadcast( BROADCAST_ERROR );
		intent.putExtra( EXTRA_ERROR_MESSAGE, getString( R.string.error_playing_track, getNowPlayingText() ) );
		sendBroadcast( intent );
	}

	private void setState( PlayerState state )
	{
		this.state = state;
		if ( playlist != null )
		{
			playlist.setPlayerState( state );
		}
		Intent intent = newBroadcast( BROADCAST_STATE_CHANGED );
		intent.putExtra( EXTRA_STATE, state.name() );
		intent.putExtra( EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal() );
		sendBroadcast( intent );
	}

	private static Intent newBroadcast( String action )
	{
		Intent intent = new Intent( action );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		return intent;
	}

	@Override
	public void onPrepared( MediaPlayer mp )
	{
		startPlayback();
	}

	/**
	 * Plays the playlist's next track (the same one under ONE_TRACK); at the end of the
	 * playlist playback stops.
	 */
	@Override
	public void onCompletion( MediaPlayer mp )
	{
		if ( playlist != null && playlist.next( AdvanceReason.COMPLETED ) )
		{
			playIndex( playlist.getCurrentIndex() );
		}
		else
		{
			stop();
		}
	}

	@Override
	public void onServiceConnected( ComponentName name, IBinder binder )
	{
		audioCache = (AudioCacheService) ( (ServiceBinder) binder ).getService();
	}

	@Override
	public void onServiceDisconnected( ComponentName name )
	{
		audioCache = null;
	}

	@Override
	public boolean onError( MediaPlayer mp, int what, int extra )
	{
		fail();
		return true;
	}

	/**
	 * A transient loss pauses playback and resumes it when focus comes back (see
	 * {@link #setAutoResume}); a lasting loss pauses it.
	 */
	@Override
	public void onAudioFocusChange( int focusChange )
	{
		if ( focusChange == AudioManager.AUDIOFOCUS_GAIN )
		{
			if ( autoResume && state == PlayerState.Paused )
			{
				startPlayback();
			}
			autoResume = false;
		}
		else if ( state == PlayerState.Playing )
		{
			pause();
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}
}
