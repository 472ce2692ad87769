/*
 * An activity that lists one fixed playlist of audio tracks and drives the shared AudioService
 * over it. onCreate either builds the playlist from resource arrays or asks
 * Audio63666_PlaylistManager to load a saved expandable one. onStart binds the player service and
 * registers three broadcast receivers, which feed results back through package-level fields and
 * static helpers such as applyPlaylist, and onStop saves, unbinds and unregisters. Repeat and
 * shuffle modes live in shared preferences and are copied to both the activity's and the service's
 * playlist. Playback, ringtone, download and cache requests go to services as Intents. List scroll
 * position and track-info dialog state survive through preferences and the saved-instance Bundle.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

public class Audio63666 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Gates the alarm-sound entry in both onCreateContextMenu and onContextItemSelected. The
	 * notification and ringtone flags below work the same way.
	 */
	private boolean					   alarmEnabled		 = false;

	boolean		                       cacheServiceBound;

	/**
	 * Passed to bindService in onStart and playTrack, and to unbindService in onStop.
	 */
	private ServiceConnection		   playerConnection		= new PlayerServiceConnection10( this );

	private ServiceConnection		   cacheConnection		= new CacheServiceConnection30( this );

	/**
	 * The bound player service, or null. Uses in this class check it for null first, either
	 * directly or through isPlayingPlaylist. onDestroy clears it.
	 */
	AudioService						 audioService;

	/**
	 * When this is null, the cache context actions fall back to sending Intents to
	 * AudioCacheService.
	 */
	AudioCacheService					 audioCacheService;

	/**
	 * Together with bindRequested, this decides whether onStart binds and whether onStop unbinds.
	 * onStop resets both to false.
	 */
	boolean			  				   serviceConnected		 = false;
	/**
	 * Set before bindService is called, so a second onStart does not bind again while the first
	 * connection is still pending. onStop clears it after an established or pending connection is
	 * unbound.
	 */
	private boolean					   bindRequested		 = false;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType					streamType			 = PlayerType.STREAM;

	private boolean					   notificationEnabled		 = false;

	private boolean					   ringtoneEnabled		  = false;

	private boolean					   shareItemEnabled		 = true;

	private boolean					   shareMenuEnabled		 = true;

	/**
	 * This and the other two receiver fields are non-null only between onStart and onStop, which
	 * stops a second registration.
	 */
	private Audio63666$PlaylistManagerReceiver playlistManagerReceiver = null;

	/**
	 * The playlist on screen. It is null until onCreate builds it or a PlaylistManagerReceiver
	 * broadcast installs one, and those receivers replace it with each loaded or expanded copy.
	 */
	Playlist							  playlist			     = null;

	private static HomeAsUpHelper homeAsUpHelper				= new HomeAsUpHelper();

	/**
	 * True when the playlist is expandable. onCreateOptionsMenu then keeps the refresh item;
	 * otherwise it removes the item. The value survives recreation through the Bundle.
	 */
	private boolean					   needRefreshAction	 = false;

	private boolean					   playlistExpandable	 = false;

	/**
	 * Set when progress was requested before the refresh menu item existed. onCreateOptionsMenu
	 * then shows the progress, and it is saved as StartProgressWhenActionReady.
	 */
	private boolean					   refreshing			 = false;

	private MenuItem					   refreshMenuItem		 = null;

	PlaylistLoader						 playlistLoadTask	     = null;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean					   retainingConfig	     = false;

	private Audio63666$AudioServiceReceiver audioServiceReceiver = null;

	private Audio63666$SetRingtoneReceiver	ringtoneReceiver	 = null;

	private ImageView					 backgroundImage		 = null;

	private View						   trackInfoView		 = null;

	private ImageButton				   playButton			 = null;

	private ImageButton				   pauseButton			 = null;

	TrackInfoTask						 trackInfoTask		     = null;

	private TextView					   trackTitleView		 = null;

	private TextView				       totalTimeView		 = null;

	TextView                              currentTimeView	     = null;

	SeekBar							    seekBar			     = null;

	/**
	 * The last text given to setTrackTitle, kept even when the view is missing. It is saved in the
	 * Bundle and compared with the no_track string to tell a real title from the placeholder.
	 */
	String							       statusText;

	/**
	 * Filled by onRestoreInstanceState, then applied to the list and cleared by the next onResume.
	 */
	private Parcelable					 listState;

	/**
	 * Added to list positions to get playlist indices, and subtracted again when scrolling to the
	 * current track.
	 */
	private int							listOffset;

	/**
	 * One Toast is reused, so quick mode toggles replace the message text rather than queueing
	 * more toasts.
	 */
	private Toast						  toast			     = null;

	CacheStatusRefreshTask		 cacheRefreshTask			 = null;

	/**
	 * Holds the value read by ActionBarHelper.getThemeId. It is passed to the theme calls and
	 * to ActionBarHelper.getTitle as the fallback share title. It is read only while still -1,
	 * so one instance reads it once.
	 */
	int                                   themeId       = -1;

	/**
	 * Saved as ShowingTrackInfo. On recreation it makes onCreate send a zero max age to the
	 * playlist manager, and it gates filling and scroll saving of the track-info dialog.
	 */
	boolean                               showingTrackInfo        = false;

	/**
	 * True only when onCreate ran without a saved state. updateListAdapter clears it once both a
	 * playlist and the service are available.
	 */
	boolean                               initialSyncPending	     = false;

	boolean                               blinkHidden	     = false;

	private static boolean             startupPending	         = true;

	/**
	 * Used to post track-info error runnables from onPrepareDialog instead of running them inline.
	 */
	private final Handler				  handler				 = new Handler();

	/**
	 * This field and the info strings below hold the track-info dialog contents. They are written
	 * to and read back from the saved-instance Bundle under the TrackInfo keys.
	 */
	int									 infoScrollY;

	String								  infoTitle;

	String								  infoAlbum;

	String								  infoArtist;

	String								  infoYear;

	String								  infoShoutcast;

	String								  infoDescription;

	/**
	 * The item whose info is being fetched. It is saved as GettingTrackInfo so that a recreated
	 * activity can show the dialog again.
	 */
	AudioItem							   pendingInfoItem;

	/** Current play time blink manager. */
	ProgressTicker2	timeBlinker	= new ProgressTicker2( new BlinkRunnable15( this ) );

	/**
	 * The Runnable for updating the seekbar and current playback time
	 * indicator.
	 */
	Runnable		progressRunnable	= new ProgressUpdater11( this );

	/**
	 * Builds the "listening to" text for an item.
	 *
	 * @param item
	 *            the item to describe
	 * @return the text
	 */
	private String getListeningText( AudioItem item ) {
		// Builds "title (artist, album, comment)" using only the parts that are non-empty. For
		// example, title "Song", artist "A", no album and comment "C" give "Song (A, C)".
		String title = "";
		boolean hasArtist = false;
		boolean hasAlbum=false, hasComment=false;
		String artist="", album="", comment="";

		if( item != null ) {
			title = item.getTitle();
			if( title != null && title.length() > 0 ) {
				artist = item.getArtist();
				album = item.getAlbum();
				comment = item.getComment();

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasComment = comment != null && comment.length() > 0;
				if( hasArtist || hasAlbum || hasComment ) {
					title += " (";
					if( hasArtist ) {
						title += artist;
						if( hasAlbum ) {
							title += ", " + album;
						}
						if( hasComment ) {
							title += ", " + comment;
						}
					}
					else if( hasAlbum ) {
						title += album;
						if( hasComment ) {
							title += ", " + comment;
						}
					}
					else if( hasComment ) {
						title += comment;
					}
					title += ")";
				}

				// The URI is appended only in the titled branch, separated by a space. Untitled
				// items already use the URI as their title.
				if( item.shouldShareUri() ) {
					if( title.length() > 0 ) {
						title += " ";
					}
					title += item.getUri();
				}
			}
			else {
				// An item with no title is named by its URI, or by an empty string when it has no
				// URI either. A null item also leaves the title empty.
				title = item.getUri();
				if( title == null || title.length() == 0 ) {
					title = "";
				}
				else {
					title = item.getUri();
				}
			}
		}

		// The built title is formatted into the listening_to resource string.
		String text = getString( R.string.listening_to, title );

		return text;
	}

	/**
	 * Sets the given playlist item as ringtone, notification or alarm sound.
	 *
	 * @param which
	 *            index of the item in the playlist
	 * @param type
	 *            the ringtone type
	 */
	private void setAsRingtone( int which, int type ) {

		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and phone service for ringtones. Each failure shows its own long Toast.
		String state = Environment.getExternalStorageState();
		if( Environment.MEDIA_MOUNTED.equals( state ) ) {
			if( playlist != null ) {

				AudioItem item = null;
				if( playlist.isValidIndex( which ) ) {
					item = playlist.getItem( which );
				}

				if( item != null ) {
					if( item.getType().isLiveStream() ) {
						Toast.makeText( this,
							                getString( R.string.unable_to_set_live_stream,
								                getRingtoneTypeName( type ) ),
							                Toast.LENGTH_LONG ).show();
					}
					else {
						// Only the ringtone type needs telephony. Notification and alarm sounds
						// can still be set on devices without it.
						if( (!hasPhoneService()) && (type == RingtoneManager.TYPE_RINGTONE) ) {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else {
							// SetRingtoneService does the work. Its RINGTONE_SET and ERROR
							// broadcasts reach SetRingtoneReceiver while the activity is started.
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
							intent.putExtra( "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
					}
				}
				else {
					Toast.makeText( this,
						                R.string.error_could_not_get_selected_item,
						                Toast.LENGTH_LONG ).show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString( R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Creates or refreshes the list adapter.
	 *
	 * @param l
	 *            the list view
	 */
	void updateListAdapter( ListView l ) {

		// With a null list view nothing happens, not even the initial sync below.
		if( l != null ) {
			// Create or refresh the list adapter.
			if( getListAdapter() == null ) {
				PlaylistAdapter adapter = new PlaylistAdapter( this, playlist, R.layout.audio_list_row_audio63666 );
				setListAdapter( adapter );
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}

			// Position list to where it was when we last saved state.
			SharedPreferences state = getPreferences( MODE_PRIVATE );
			// The index and offset restored here are the ones savePlaybackState wrote.
			if( state != null ) {
				int savedIndex = state.getInt( "listIndex", 0 );
				int savedPosition = state.getInt( "listTop", 0 );
				getListView().setSelectionFromTop( savedIndex, savedPosition );
			}

			// On first launch, restart from the first track if the service is
			// playing, or is paused on another playlist.
			//
			if( initialSyncPending ) {
				if( (playlist != null) && (audioService != null) ) {
					boolean matches = playlist.isSamePlaylist( audioService.getPlaylist() );
					// Starts track 0 when the service is idle with a different playlist. Any
					// other state, or this playlist already in the service, is
					// left alone.
					if( audioService.isIdle() && !matches ) {
						playFirstTrack();
					}
					// Cleared only once both the playlist and the service exist, so an earlier
					// call with either one missing leaves the sync for a later call.
					initialSyncPending = false;
				}
			}
		}
	}

	/**
	 * Plays the first track of the playlist.
	 */
	void playFirstTrack() {
		int trackIndex = 0;
		playTrack( trackIndex );
	}

	/**
	 * @param mode
	 *            the shuffle mode to show
	 */
	private void updateShuffleIndicator( PlayOrder mode ) {

		ImageView imageView = (ImageView)findViewById( R.id.indicator_shuffle );

		if( imageView != null ) {
			// Every order other than SHUFFLE shows the off icon.
			switch( mode ) {

				case SEQUENTIAL:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_off ) );
					break;

				case SHUFFLE:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_on ) );
					break;

				default:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_shuffle_off ) );
					break;
			}
		}
	}

	/**
	 * @param mode
	 *            the new shuffle mode
	 * @param message
	 *            message to show, or null
	 */
	private void setShuffleMode( PlayOrder mode, String message ) {

		// The local playlist is reshuffled each time SHUFFLE is chosen. Choosing SEQUENTIAL only
		// changes the order flag.
		if( playlist != null ) {
			playlist.setPlayOrder( mode );
			if( mode == PlayOrder.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		if( audioService != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if( servicePlaylist != null ) {
				servicePlaylist.setPlayOrder( mode );
				if( mode == PlayOrder.SHUFFLE ) {
					// The service's playlist is shuffled here only when it is not the same
					// playlist as the activity's, which was shuffled just above.
					if( playlist == null || !servicePlaylist.isSamePlaylist( playlist ) ) {
						servicePlaylist.shuffle();
					}
				}
			}
		}

		updateShuffleIndicator( mode );

		// Save shuffle state
		SharedPreferences settings = getSharedPreferences( "com.dorvitor.english.AudioActivity", MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				// PLAYLIST_MODE in the AudioActivity preferences is the key that getShuffleMode
				// reads back.
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if( (message != null) && (message.length() > 0) ) {
			showToast( message );
		}
	}

	/**
	 * @param mode
	 *            the repeat mode to show
	 */
	private void updateRepeatIndicator( RepeatMode mode ) {

		ImageView imageView = (ImageView)findViewById( R.id.indicator_repeat );

		if( imageView != null ) {
			switch( mode ) {

				case OFF:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_off ) );
					break;

				case ONE_TRACK:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_one ) );
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_all ) );
					break;

				default:
					imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_indicator_repeat_off ) );
					break;
			}
		}

	}

	/**
	 * @param mode
	 *            the new repeat mode
	 * @param message
	 *            message to show, or null
	 */
	private void setRepeatMode( RepeatMode mode, String message ) {

		// The mode goes to the service, the local playlist and the REPEAT_MODE preference, so
		// getRepeatMode and both players agree.
		if( audioService != null ) {
			audioService.setRepeatMode( mode );
		}

		if( playlist != null ) {
			playlist.setRepeatMode( mode );
		}

		updateRepeatIndicator( mode );

		// Save repeat state
		SharedPreferences settings = getSharedPreferences( "com.dorvitor.english.AudioActivity", MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}
		if( (message != null) && (message.length() > 0) ) {
			showToast( message );
		}
	}

	/**
	 * @param message
	 */
	private void showToast( String message ) {

		if( (message != null) && (message.length() > 0) ) {
			// A null or empty message shows nothing. Otherwise the single cached Toast is created
			// once and its text replaced.
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * @param isRunning
	 */
	void updatePlayPauseButtons( boolean isRunning ) {

		/*
		 * Show the pause button only while this playlist is the one playing.
		 */
		if( isRunning && isPlayingPlaylist() ) {
			isRunning = true;
		}
		else {
			isRunning = false;
		}

		if( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( isRunning ) {
				playButton.setVisibility( View.GONE );
			}
			else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( isRunning ) {
				pauseButton.setVisibility( View.VISIBLE );
			}
			else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * @param position
	 */
	private void playTrack( int position ) {

		// The current index is set first, so the service receives this playlist already pointing
		// at the chosen track.
		if( playlist != null ) {
			playlist.setCurrentIndex( position );
		}

		// This needs the list adapter to be set already. The item is taken from the adapter, and a
		// null item or service skips playback.
		AudioItem item = (AudioItem)getListAdapter().getItem( position );
		if( (item != null) && (audioService != null) )
        {
            // This playlist replaces whatever the service held, so the TRACK_INDEX extra below
            // indexes this playlist.
            audioService.setPlaylist( playlist );
            audioService.refresh();
            audioService.setAutoResume( false );

            // The play intent is built from the service's own action and class rather than fixed
            // names.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.dorvitor.english.extra.TRACK_INDEX", position );
			startService( intent );

			// Clearing the cached view makes the next updateSeekBar look the title view up again
			// and set the now-playing text.
			trackTitleView = null;

			// If the service is not connected yet, the same intent is used to bind. bindRequested
			// marks the bind as pending, so onStart does not bind twice and onStop still unbinds.
			if( !serviceConnected ) {
				bindRequested = true;
				bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Indicate whether the current player service is playing the current playlist.
	 */
	final boolean isPlayingPlaylist() {

		// The receivers and controls use this to ignore playback of any other playlist.
		return ((audioService != null) && (playlist != null)
			&& playlist.isSamePlaylist( audioService.getPlaylist() ));
	}

	/**
	 * @return whether the device has phone service
	 */
	private boolean hasPhoneService() {

		TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// If no TelephonyManager is available, the device is treated as having phone service. Only
		// PHONE_TYPE_NONE counts as none.
		boolean hasService = ((telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		return hasService;
	}

	/**
	 * Returns the display name of a ringtone type.
	 *
	 * @param type
	 *            the ringtone type
	 * @return the display name
	 */
	private String getRingtoneTypeName( int type ) {
		String name;
		switch( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString( R.string.ringtone );
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString( R.string.notification_sound );
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString( R.string.alarm_sound );
				break;

			default:
				// Callers pass only the three RingtoneManager constants. Any other type throws.
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return name;
	}

	/**
	 * Updates the seek bar from the player service.
	 */
	final void updateSeekBar() {

		// The view is looked up again on each call because onStop clears the cached seekBar.
		seekBar = (SeekBar)findViewById( R.id.seekbar );

		if( seekBar != null ) {
			if( (audioService != null) && isPlayingPlaylist() ) {
				seekBar.setEnabled( true );

				// Update seek bar only if there is a current track.
				//
				if( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );
					if( trackTitleView == null ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}

					int pos = audioService.getPosition();
					// A position of -1 stands for unknown and is shown as 0:00. A duration of -1
					// below is treated the same way.
					if( pos != -1 ) {
						seekBar.setProgress( pos );
						setCurrentTimeText( TimeFormatter.format( pos ) );
					}
					else {
						seekBar.setProgress( 0 );
						setCurrentTimeText( "0:00" );
					}

					int duration = audioService.getDuration();
					if( duration != -1 ) {
						setTotalTimeText( TimeFormatter.format( duration ) );
					}
					else {
						setTotalTimeText( "0:00" );
					}
					if( audioService.isPlaying() ) {
						// The progress updater is scheduled one second ahead, and only while the
						// service is playing.
						seekBar.postDelayed( progressRunnable, 1000L );
					}
				}
				else {
					seekBar.setProgress( 0 );
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener( new SeekBarProgressListener4( this ) );
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else {
				// When another playlist is playing, the bar stays visible but cannot be dragged.
				seekBar.setEnabled( false );
			}
		}
	}

	/**
	 * @param text
	 */
	private void setTotalTimeText( String text ) {

		// The view is looked up once and cached. A missing view makes the call do nothing.
		// setCurrentTimeText follows the same pattern.
		if( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById( R.id.time_total );
		}

		if( totalTimeView != null ) {
			totalTimeView.setText( text );
		}
	}

	/**
	 * @param text
	 */
	void setCurrentTimeText( String text ) {

		if( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById( R.id.time_current );
		}

		if( currentTimeView != null ) {
			currentTimeView.setText( text );
		}
	}

	/**
	 * @param status
	 */
	final void setTrackTitle( String status ) {
		// The text is stored before the view check, so onSaveInstanceState keeps it even when the
		// title view is absent.
		statusText = status;
		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById( R.id.track_title );
		}

		if( trackTitleView != null ) {
			trackTitleView.setText( status );
		}
	}

	/**
	 * @param activity
	 */
	static void resetSeekBar( Audio63666 activity ) {

		// Static so that the receivers can call it with their activity. It also works before
		// seekBar has been found.
		if( activity.seekBar == null ) {
			activity.seekBar = (SeekBar)activity.findViewById( R.id.seekbar );
		}
		if( activity.seekBar != null ) {
			activity.seekBar.setProgress( 0 );
		}
		activity.setCurrentTimeText( "0:00" );
	}

	/**
	 * Asks the playlist manager to expand the playlist.
	 */
	final void expandPlaylist() {

		// The manager reads the playlist to expand from its static current playlist, so the
		// builder's result is set there before startService.
		Intent intent = new Intent( "com.dorvitor.english.Audio63666.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio63666_PlaylistManager.class );

		// The builder is given only the id, load mode, modes and owner. The track resource arrays
		// travel as extras for the manager to expand.
		Playlist newPlaylist = new PlaylistBuilder( this ).setId( "Audio63666/playlist_470565_492409_63666" ).
									setLoadMode( PlaylistLoadMode.AUTOMATIC ).
									setPlayOrder( getShuffleMode() ).
									setRepeatMode( getRepeatMode() ).
									setOwner( getClass().getName() ).
									build();
		
		if( newPlaylist != null ) {
			Audio63666_PlaylistManager.setCurrentPlaylist( newPlaylist );

			intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63666_track_files );
			intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63666_track_titles );
			intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63666_track_descriptions );
			intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63666_track_types );
			intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63666_playlist.json" );
			// Asks the manager to save after expanding. The PLAYLIST_EXPANDED branch of the
			// receiver depends on this because it does not save itself.
			intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
			startService( intent );
			showRefreshProgress();
		}
		else {
			// If the build fails, nothing is sent and no progress is shown. The list adapter is
			// refreshed with whatever playlist is already present.
			Toast.makeText( this,
				                R.string.unable_to_expand_playlist,
				                Toast.LENGTH_LONG ).show();
			updateListAdapter( getListView() );
		}
	}

	/**
	 * @return the saved repeat mode
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;

		SharedPreferences settings = getSharedPreferences( "com.dorvitor.english.AudioActivity", MODE_PRIVATE );
		if( settings != null ) {
			// A missing key reads as OFF. A stored name that is not a RepeatMode constant makes
			// valueOf throw.
			mode = RepeatMode.valueOf( settings.getString( "REPEAT_MODE", RepeatMode.OFF.name() ) );
		}

		// The fallbacks to the playlist, the service and finally OFF are reached only when the
		// preferences object itself is null. getShuffleMode below works the same way with
		// SEQUENTIAL.
		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.getRepeatMode();
			}
			else if( audioService != null ) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * @return the saved shuffle mode
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;

		SharedPreferences settings = getSharedPreferences( "com.dorvitor.english.AudioActivity", MODE_PRIVATE );
		if( settings != null ) {
			mode = PlayOrder.valueOf( settings.getString( "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name() ) );
		}

		if( mode == null ) {
			if( playlist != null ) {
				mode = playlist.getPlayOrder();
			}
			else if( audioService != null ) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and the playlist state.
	 */
	private void savePlaybackState() {
		// Saves the first visible row and its pixel offset. For example, row 5 scrolled 20 px up
		// stores listIndex 5 and listTop -20, which updateListAdapter restores with
		// setSelectionFromTop.
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt( 0 );
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences( MODE_PRIVATE );
		if( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if( editor != null ) {
				editor.putInt( "listIndex", index );
				editor.putInt( "listTop", top );
				if( playlist != null ) {
					// The player state and current track are stored only when a playlist exists.
					// The list position is stored either way.
					editor.putString( "playerState", playlist.getPlayerState().name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}
				editor.commit();
			}
		}
	}

	/**
	 * Asks the playlist manager to save the playlist.
	 */
	final void savePlaylist() {

		Intent intent = new Intent( "com.dorvitor.english.Audio63666.PlaylistManager.action.SAVE", null,
			this, Audio63666_PlaylistManager.class );

		intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME",
			"Audio63666_playlist.json" );

		// The manager saves its static current playlist, so this assignment must happen before
		// startService.
		Audio63666_PlaylistManager.setCurrentPlaylist( playlist );

		startService( intent );
	}

	/**
	 * @param activity
	 */
	static void startTimeBlink( Audio63666 activity ) {

		// Nothing starts if the current-time view has not been found yet. Otherwise the view is
		// also made visible.
		if( (activity.timeBlinker != null) && (activity.currentTimeView != null) ) {
			activity.timeBlinker.start();
			activity.currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	/**
	 * @param activity
	 */
	static void stopTimeBlink( Audio63666 activity ) {
		if( activity.timeBlinker != null ) {
			activity.timeBlinker.stop();
		}
	}

	/**
	 * Shows the refresh progress, or defers it until the menu item exists.
	 */
	private void showRefreshProgress() {
		// Before the menu exists, only the flag is set. onCreateOptionsMenu calls this method
		// again once refreshMenuItem is known.
		if( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			refreshing = false;
		}
		else {
			refreshing = true;
		}
	}

	/**
	 * Hides the refresh progress.
	 */
	final void hideRefreshProgress() {
		if( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( null );
		}
		// Cleared unconditionally, so a deferred request is also dropped.
		refreshing = false;
	}

	/**
	 * @param activity
	 */
	static void refreshIndicators( Audio63666 activity ) {
		PlayOrder shuffleMode = activity.getShuffleMode();
		activity.updateShuffleIndicator( shuffleMode );

		RepeatMode repeatMode = activity.getRepeatMode();
		activity.updateRepeatIndicator( repeatMode );
	}

	/**
	 * Hands a received playlist to the player service.
	 *
	 * @param activity
	 * @param ItemClone
	 *            the received playlist
	 */
	static void applyPlaylist( Audio63666 activity, Playlist ItemClone ) {
		
		// Nothing happens without a service or a received playlist. When the service holds no
		// playlist, the received one is simply installed.
		if( (activity.audioService != null) && (ItemClone != null) ) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if( servicePlaylist != null ) {

				// This is an identity check. When the service already holds the activity's own
				// playlist object, the index sync is skipped and only the state is copied.
				if( servicePlaylist != activity.playlist ) {
					// Leave the service alone unless its playlist contains
					// the received one.
					//
					if( !servicePlaylist.isSamePlaylist( ItemClone ) ) {
						// If the service is busy with a different playlist, this method returns
						// without touching it.
						return;
					}

					// Find the current service track in the received playlist.
					//
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service is actually playing in the received playlist. Otherwise that item is
					// searched for in the received playlist, first by item and then by URI.
					if( !ItemClone.isValidIndex( currentIndex ) || !AudioItem.isSame( ItemClone.getItem( currentIndex ), activity.audioService.getCurrentItem() ) ) {
						// For example, if the service reports index 3 but item 3 of the received
						// playlist is not the playing item, the item is searched for by object and
						// then by URI.
						AudioItem item = activity.audioService.getCurrentItem();

						if( item != null ) {
							currentIndex = ItemClone.indexOf( item );

							// Fall back to looking it up by URI.
							//
							if( currentIndex == -1 ) {
								currentIndex = ItemClone.indexOfUri( item.getUri() );
							}
						}
						else {
							// There is no current service track.
							//
							currentIndex = -1;
						}
					}

					// When no match is found (-1), the received playlist keeps its own current
					// index.
					if( ItemClone.isValidIndex( currentIndex ) ) {
						ItemClone.setCurrentIndex( currentIndex );
					}
				}

				// The received copy takes the service's player state, so the list rows show the
				// real playback state.
				ItemClone.setPlayerState( activity.audioService.getState() );
			}

			activity.audioService.setPlaylist( ItemClone );
			activity.audioService.refresh();
		}
	}

	/**
	 * Indicates whether the cached file for the given URI exists.
	 *
	 * @param activity
	 * @param uri
	 * @return true if the cached file exists
	 */
	static boolean isFileCached( Audio63666 activity, String uri ) {
		// The && chain stops before the File lookup when there is no cache service or the URI is
		// null or empty.
		return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File( activity.audioCacheService.getFilePath( uri ) ).exists();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );
	}

    /*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		LifecycleTracker.onBackPressed( this );

		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(

	View v

	) {
		if( v != null ) {
			int id = v.getId();
			// Play sends the playlist's current index, or 0 without a playlist. It also reinstalls
			// this playlist in the service, taking it over from any other playlist.
			if( id == R.id.play ) {
				if( audioService != null ) {
					audioService.setPlaylist( playlist );
					audioService.refresh();
					Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra( "com.dorvitor.english.extra.TRACK_INDEX", index );
					intent.putExtra( "com.dorvitor.english.extra.PLAYER_TYPE", 0 );
					startService( intent );
					Analytics.sendEvent( "Audio", "Play", "Audio63666" );
				}
			}
			else if( id == R.id.pause ) {
				if( audioService != null ) {
					startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
				}
			}
			else if( id == R.id.stop ) {
				if( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
			}
			else if( id == R.id.prev ) {
				// With another playlist playing, or none, prev and next only move this playlist's
				// cursor and redraw the rows, without starting playback.
				if( isPlayingPlaylist() ) {
					startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
				}
				else {
					if( playlist != null ) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( id == R.id.next ) {
				if( isPlayingPlaylist() ) {
					startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
				}
				else {
					if( playlist != null ) {
						playlist.next( AdvanceReason.MANUAL );
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( id == R.id.indicator_shuffle_box ) {
				PlayOrder shuffleMode = getShuffleMode();
				// The shuffle box toggles between the two orders, starting from the saved mode.
				if( shuffleMode == PlayOrder.SEQUENTIAL ) {
					setShuffleMode( PlayOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else {
					setShuffleMode( PlayOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if( id == R.id.indicator_repeat_box ) {
				RepeatMode repeatMode = getRepeatMode();
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each step.
				switch( repeatMode ) {
					case OFF:
						setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
						break;
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(

	android.view.MenuItem item

	) {
		boolean handled = true;

		int itemId = item.getItemId();
		// Menu item ids are list positions, as added in onCreateContextMenu, so listOffset is
		// added to turn them into playlist indices. An id of -1 goes straight to the superclass.
		if( itemId != -1 ) {
			itemId += listOffset;
			// Group ids map to actions: 1–3 are ringtone types, 4 shares, 6 shows track info, and
			// 11–19 cover playback and cache actions. Unknown groups fall through to the
			// superclass.
			switch( item.getGroupId() ) {
				case 1: // set as ringtone
					if( ringtoneEnabled ) {
						setAsRingtone( itemId, RingtoneManager.TYPE_RINGTONE );
					}
					break;

				case 2: // set as notification sound
					if( notificationEnabled ) {
						setAsRingtone( itemId, RingtoneManager.TYPE_NOTIFICATION );
					}
					break;

				case 3: // set as alarm sound
					if( alarmEnabled ) {
						setAsRingtone( itemId, RingtoneManager.TYPE_ALARM );
					}
					break;

				case 4: // share
					if( shareItemEnabled ) {
						AudioItem shareItem = null;
						String text = "";
						Intent intent = null;
						if( playlist != null ) {
							shareItem = playlist.getItem( itemId );
							if( shareItem != null ) {
								text = getListeningText( shareItem );
								if( text.length() == 0 ) {
									// If the item gives no text, the share text falls back to the
									// action bar title for themeId.
									text = getString( R.string.listening_to, ActionBarHelper.getTitle( this, themeId ) );
								}
								intent = new Intent( android.content.Intent.ACTION_SEND );
								intent.setType( "text/plain" );
								intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
							}
							else {
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else {
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if( intent != null ) {
							startActivity( intent );
						}
					}
					break;

				case 6: // track info
					AudioItem infoItem = null;
					if( playlist != null ) {
						infoItem = playlist.getItem( itemId );
						if( infoItem != null ) {
							infoItem.getType().isLiveStream();
							pendingInfoItem = infoItem;
							// Dialog 3 is the progress dialog. Its onPrepareDialog starts the
							// metadata fetch for pendingInfoItem.
							showDialog( 3 );
						}
					}
					break;

				case 19: // delete cached file
					if( playlist != null ) {
						AudioItem remItem = playlist.getItem( itemId );
						if( remItem != null ) {
							// When the cache service is bound it is called directly. Otherwise the
							// same request is sent as an Intent to AudioCacheService.
							if( audioCacheService != null ) {
								audioCacheService.deleteFile( remItem.getUri() );
							}
							else {
								Intent remIntent = new Intent( "com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								remIntent.putExtra( "com.dorvitor.english.extra.FROM_URI", remItem.getUri() );
								startService( remIntent );
							}
						}
					}
					break;

				case 12: // download
					if( playlist != null ) {
						AudioItem cacheItem = playlist.getItem( itemId );
						// Only cacheable items that are not live streams are downloaded. The two
						// download cases differ only in the autoplay flag.
						if( (cacheItem != null)
							 && (cacheItem.isCacheable()
							 && !cacheItem.getType().isLiveStream()) ) {
							if( audioCacheService != null ) {
								audioCacheService.startDownload(
									cacheItem.getUri(), false, false );
							}
							else {
								Intent cacheIntent = new Intent( "com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.dorvitor.english.extra.FROM_URI", cacheItem.getUri() );
								cacheIntent.putExtra( "com.dorvitor.english.extra.AUTOPLAY", false );
								startService( cacheIntent );
							}
						}
					}
					break;

				case 11: // download and play
					if( playlist != null ) {
						AudioItem cacheItem = playlist.getItem( itemId );
						if( (cacheItem != null)
							 && (cacheItem.isCacheable()
							 && !cacheItem.getType().isLiveStream()) ) {
							if( audioCacheService != null ) {
								audioCacheService.startDownload(
									cacheItem.getUri(), false, true );
							}
							else {
								Intent cacheIntent = new Intent( "com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.dorvitor.english.extra.FROM_URI", cacheItem.getUri() );
								cacheIntent.putExtra( "com.dorvitor.english.extra.AUTOPLAY", true );
								startService( cacheIntent );
							}
							Analytics.sendEvent( "Audio", "Play", "Audio63666" );
						}
					}
					break;

				case 13: // cancel download
					if( (playlist != null) && (audioCacheService != null) ) {
						AudioItem cacheItem = playlist.getItem( itemId );
						if( cacheItem != null ) {
							audioCacheService.cancelDownload( cacheItem.getUri() );
						}
					}
					break;

				case 14: // play now
					playTrack( itemId );
					Analytics.sendEvent( "Audio", "Play", "Audio63666" );
					break;

				case 15:
					playTrack( itemId );
					Analytics.sendEvent( "Audio", "Play", "Audio63666" );
					break;

				case 16: // pause
					// Pause, stop and reset act only when this playlist is in the service and the
					// index is valid.
					if( (audioService != null) && (playlist != null) ) {
						if( playlist.isSamePlaylist( audioService.getPlaylist() )
							 && playlist.isValidIndex( itemId ) ) {
							audioService.refresh();
							audioService.setAutoResume( false );
							startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
						}
					}
					break;

				case 17: // stop
					if( (audioService != null) && (playlist != null) ) {
						if( playlist.isSamePlaylist( audioService.getPlaylist() )
							 && playlist.isValidIndex( itemId ) ) {
							audioService.refresh();
							audioService.setAutoResume( false );
							startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
						}
					}
					break;

				case 18: // reset position
					if( (audioService != null) && (playlist != null) ) {
						boolean changed = false;
						if( playlist.isSamePlaylist( audioService.getPlaylist() )
							 && playlist.isValidIndex( itemId ) ) {
							audioService.refresh();
							audioService.setAutoResume( false );
							// For the playing playlist, the player is rewound and the cached
							// position is zeroed. Otherwise only the cached position is reset, and
							// only when the cache service is bound.
							audioService.seekTo( 0 );
							if( audioCacheService != null ) {
								audioCacheService.setPosition( playlist.getItemUri( itemId ), 0 );
							}
							changed = true;
						}
						else if( audioCacheService != null ) {
							audioCacheService.setPosition( playlist.getItemUri( itemId ), 0 );
							changed = true;
						}
						if( changed ) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected( item );
					break;
			}
		}
		else {
			handled = super.onContextItemSelected( item );
		}

		return handled;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(

	Bundle savedInstanceState

	) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.audio_list );

		// The music controls come from a ViewStub. If inflation returns null, the stub is hidden
		// and the later lookups find no buttons.
		ViewStub viewstub = (ViewStub)findViewById( R.id.music_controls );
		if( viewstub != null ) {
			viewstub.setLayoutResource( R.layout.music_controls );
			// With View.NO_ID the inflated layout keeps its own root id rather than taking
			// the stub's.
			viewstub.setInflatedId( View.NO_ID );
			View v = viewstub.inflate();
			if( v == null ) {
				viewstub.setVisibility( View.GONE );
			}
			else {
				TextView tv = (TextView)v.findViewById( R.id.track_title );
				if( tv != null ) {
					try
                    {
                        // ColorParser's exception is caught so a bad color leaves the default text
                        // color.
                        tv.setTextColor( ColorParser.parse( "#bebebe" ) );
                    }
                    catch( IllegalArgumentException e ) { // Ignore; it's just the default color.
					}
				}
			}
		}

		// The buttons are cached in the fields that updatePlayPauseButtons uses. The other
		// controls only get this activity as their click listener.
		if( playButton == null ) {
			playButton = (ImageButton)findViewById( R.id.play );
		}
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton btn = (ImageButton)findViewById( R.id.prev );
		if( btn != null ) {
			btn.setOnClickListener( this );
		}

		btn = (ImageButton)findViewById( R.id.next );
		if( btn != null ) {
			btn.setOnClickListener( this );
		}

		View box = findViewById( R.id.indicator_shuffle_box );
		if( box != null ) {
			box.setOnClickListener( this );
		}

		box = findViewById( R.id.indicator_repeat_box );
		if( box != null ) {
			box.setOnClickListener( this );
		}

		Analytics.initTrackers( this );

		// The theme id is read once per instance and then reused for the action bar, sharing and
		// onStart.
		if( themeId == -1 ) {
			themeId = ActionBarHelper.getThemeId( this );
		}
		ActionBar ab = getSupportActionBar();
		if( ab != null ) {
			boolean isHomeAsUpAllowed = homeAsUpHelper.shouldUseHomeAsUp( this, "button_grid" );
			ActionBarHelper.setupActionBar( ab, false, isHomeAsUpAllowed );
			ActionBarHelper.applyTheme( this, ab, themeId );
		}

		ListView view = getListView();
		registerForContextMenu( view );

		backgroundImage = (ImageView)findViewById( R.id.background_image );
		if( backgroundImage != null ) {
			BackgroundImageLoader.load(
				backgroundImage,
				this.getResources(),
				R.drawable.audio63666_background_image );
		}

		// Restore saved state on configuration change.
		//
		boolean reloadTrackInfo = false;

		// The restored strings refill the track-info dialog. A pending item or an open dialog sets
		// reloadTrackInfo.
		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
			reloadTrackInfo = (pendingInfoItem != null) || showingTrackInfo;
			infoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			infoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			infoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			infoYear = savedInstanceState.getString( "TrackInfoYear" );
			infoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			infoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null ) {
				setTrackTitle( statusText );
			}
			refreshing = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		// Only a fresh start, with no saved state, lets updateListAdapter run the first-launch
		// sync.
		initialSyncPending = savedInstanceState == null;

		// If the manager is already loading or expanding, no new request is sent here. The
		// broadcast from that earlier request fills the playlist instead.
		if( !Audio63666_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio63666_track_types, R.array.Audio63666_track_files );
			if( playlistExpandable ) {
				needRefreshAction = true;
				// The max age is one day (86,400,000 ms) normally and 0 while track info is being
				// restored.
				long maxAgeMillis = 0;
				if( !showingTrackInfo && !reloadTrackInfo ) {
					final long MILLIS_PER_DAY = 86400000L;
					maxAgeMillis = MILLIS_PER_DAY;
				}

				Intent intent = new Intent( "com.dorvitor.english.Audio63666.PlaylistManager.action.LOAD", null, this, Audio63666_PlaylistManager.class );
				intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63666_playlist.json" );
				intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
				startService( intent );
			}
			else {
				// A non-expandable playlist is built directly from the resource arrays and shown
				// at once, without the manager.
				playlist = new PlaylistBuilder( this ).setId( "Audio63666/playlist_470565_492409_63666" ).setTracks( this, R.array.Audio63666_track_files,
					R.array.Audio63666_track_titles, R.array.Audio63666_track_descriptions, R.array.Audio63666_track_types ).setLoadMode( PlaylistLoadMode.AUTOMATIC ).
					setPlayOrder( getShuffleMode() ).setRepeatMode( getRepeatMode() ).
					setOwner( getClass().getName() ).build();

				updateListAdapter( view );
			}
		}
		else {
			// After recreation these flags already came from the Bundle, so they are computed only
			// on a fresh start.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio63666_track_types, R.array.Audio63666_track_files );
				needRefreshAction = playlistExpandable;
			}

			if( Audio63666_PlaylistManager.isExpanding( this ) ) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded( this );

		// The current rotation is recorded in displayRotation.
		Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null ){
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Stays -1 unless onCreate gets a Display.
	 */
	private int displayRotation = -1;

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onCreateContextMenu(android
	 * .view.ContextMenu, android.view.View,
	 * android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(

	ContextMenu menu,

	View v,

	ContextMenu.ContextMenuInfo menuInfo

	) {
		super.onCreateContextMenu( menu, v, menuInfo );

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// The menu is built only for valid playlist indices. The menu item id is the raw list
		// position, and onContextItemSelected adds listOffset back.
		int index = info.position + listOffset;
		if( playlist != null ) {
			if( playlist.isValidIndex( index ) ) {
				AudioItem item = playlist.getItem( index );

				if( item != null ) {
					menu.setHeaderTitle( item.getTitle() );
					// The track-info entry is added only when the item exists. A null item gets
					// the generic menu title instead.
					menu.add( 6, info.position,
						ContextMenu.NONE, R.string.audio_context_menu_track_info );
				}
				else {
					menu.setHeaderTitle( R.string.audio_context_menu_title );
				}

				// The ringtone entry is offered only on devices with phone service, matching the
				// check in setAsRingtone.
				if( ringtoneEnabled && hasPhoneService() ) {
					menu.add( 1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone );
				}
				if( notificationEnabled ) {
					menu.add( 2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound );
				}
				if( alarmEnabled ) {
					menu.add( 3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound );
				}
				if( shareItemEnabled ) {
					menu.add( 4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share );
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(

	int id

	) {
		Dialog dialog;
		switch( id ) {
			case 0:
				dialog = DialogFactory.create( this );
				break;

			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its children.
			case 2:

				trackInfoView = LayoutInflater.from( this ).
					                inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this ).
					         setTitle( R.string.track_info_dialog_title ).
					         setView( trackInfoView ).
					         setPositiveButton( android.R.string.ok, new DismissFlagClickListener3( this ) ).
					         setOnCancelListener( new DismissFlagCancelListener3( this ) ).
					         create();
				break;

			// The progress dialog is indeterminate. Its cancel listener is given this activity.
			case 3:
				ProgressDialog p = new ProgressDialog( this );
				dialog = p;
				p.setMessage( getString( R.string.getting_track_info ) );
				p.setIndeterminate( true );
				p.setOnCancelListener( new CancelTaskDialogListener( this ) );
				break;

			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock
	 * .view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(

	Menu menu

	) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		if( shareMenuEnabled ) {
			MenuItem menuShareItem = menu.findItem( R.id.share );
			if( menuShareItem != null ) {
				// The share intent is built once here, so it reflects what was playing when the
				// menu was created.
				ShareActionProvider shareMenu = (ShareActionProvider)menuShareItem.getActionProvider();
				if( shareMenu != null ) {
					shareMenu.setShareHistoryFileName( "share_history.xml" );
					Intent intent = createShareIntent();
					shareMenu.setShareIntent( intent );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		ActionBarHelper.inflateCommonMenu( inflater, menu );
		// The refresh item is kept only for expandable playlists. A progress request that was
		// deferred earlier is shown now.
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if( refreshing ) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( menu );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {

		LifecycleTracker.onDestroy( this );

		super.onDestroy();
		// Stops the blinker, cancels any metadata task and drops the background drawables.
		timeBlinker.stop();


		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}

		pendingInfoItem = null;
		this.audioService = null;

		if( backgroundImage != null ) {
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.ListActivity#onListItemClick(android.widget.ListView,
	 * android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(

	ListView l,

	View v,

	int position,

	long id

	) {
		// Negative indices are ignored, but the superclass is still called.
		int index = position + listOffset;
		if( index >= 0 ) {
			playTrack( index );
			Analytics.sendEvent( "Audio", "Play", "Audio63666" );
		}
		super.onListItemClick( l, v, position, id );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock
	 * .view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(

	MenuItem item

	) {
		boolean handled = false;

		switch( item.getItemId() ) {
			case R.id.share:
				startActivity( createShareIntent() );
				handled = true;
				break;

			case R.id.stop:
				if( audioService != null ) {
					startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
				}
				handled = true;
				break;

			// The shuffle items leave handled false, so they are still passed to
			// ActionBarHelper.handleMenuItem and the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode( PlayOrder.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( PlayOrder.SEQUENTIAL, null );
				break;

			case R.id.repeat_mode_off:
				// The repeat items are handled only when a playlist exists.
				if( playlist != null ) {
					setRepeatMode( RepeatMode.OFF, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				AudioService service = audioService;
				if( service != null && playlist != null && playlist.isSamePlaylist( service.getPlaylist() )
							&& playlist.getCurrentIndex() != -1 ) {
					// Converts the playlist index back to a list position by subtracting
					// listOffset.
					getListView().setSelection( playlist.getCurrentIndex() - listOffset );
				}
				else {
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so updateListAdapter puts the list back at
				// the same row after the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				Analytics.sendEvent( "Audio", "Refresh", "Audio63666" );
				Analytics.trackSecondaryEvent( "Audio", "Refresh", null );
				handled = true;
				break;

			default:
				break;
		}

		// Falls back to ActionBarHelper and then the superclass for anything not handled here.
		return handled || ActionBarHelper.handleMenuItem( this, item ) || super.onOptionsItemSelected( item );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		LifecycleTracker.onPause( this );

		super.onPause();

		// Written on every pause, so updateListAdapter can restore the scroll position later.
		savePlaybackState();

		retainingConfig = false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onPrepareDialog(int,
	 * android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(

	int id,

	Dialog dialog

	) {
		super.onPrepareDialog( id, dialog );

		switch( id ) {
			case 0:
				DialogFactory.prepare( dialog );
				break;

			case 2:
				// Each field shows or hides its heading, line and text together. The title alone
				// falls back to track_has_no_title when empty.
				if( showingTrackInfo && (trackInfoView != null) ) {
					View view;
					TextView textView;
					view = trackInfoView.findViewById( R.id.title_text );
					textView = (TextView)view;
					if( textView != null ) {
						if( (infoTitle != null) && (infoTitle.length() > 0) ) {
							textView.setText( infoTitle );
						}
						else {
							textView.setText( getString( R.string.track_has_no_title ) );
						}
					}

					view = trackInfoView.findViewById( R.id.artist_heading );
					View artistLineView = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView)trackInfoView.findViewById( R.id.artist_text );
					if( (infoArtist != null) && (infoArtist.length() > 0) ) {
						if( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if( artistLineView != null ) {
							artistLineView.setVisibility( View.VISIBLE );
						}
						if( textView != null ) {
							textView.setText( infoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if( view != null ) {
							view.setVisibility( View.GONE );
						}
						if( artistLineView != null ) {
							artistLineView.setVisibility( View.GONE );
						}
						if( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.album_heading );
					View albumLineView = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView)trackInfoView.findViewById( R.id.album_text );
					if( (infoAlbum != null) && (infoAlbum.length() > 0) ) {
						if( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if( albumLineView != null ) {
							albumLineView.setVisibility( View.VISIBLE );
						}
						if( textView != null ) {
							textView.setText( infoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if( view != null ) {
							view.setVisibility( View.GONE );
						}
						if( albumLineView != null ) {
							albumLineView.setVisibility( View.GONE );
						}
						if( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.year_heading );
					View yearLineView = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView)trackInfoView.findViewById( R.id.year_text );
					if( (infoYear != null) && (infoYear.length() > 0) ) {
						if( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if( yearLineView != null ) {
							yearLineView.setVisibility( View.VISIBLE );
						}
						if( textView != null ) {
							textView.setText( infoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if( view != null ) {
							view.setVisibility( View.GONE );
						}
						if( yearLineView != null ) {
							yearLineView.setVisibility( View.GONE );
						}
						if( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
					if( (infoShoutcast != null) && (infoShoutcast.length() > 0) ) {
						if( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if( shoutcastLineView != null ) {
							shoutcastLineView.setVisibility( View.VISIBLE );
						}
						if( textView != null ) {
							textView.setText( infoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else {
						if( view != null ) {
							view.setVisibility( View.GONE );
						}
						if( shoutcastLineView != null ) {
							shoutcastLineView.setVisibility( View.GONE );
						}
						if( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}

					view = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView)trackInfoView.findViewById( R.id.description_text );
					if( (infoDescription != null) && (infoDescription.length() > 0) ) {
						if( view != null ) {
							view.setVisibility( View.VISIBLE );
						}
						if( descriptionLineView != null ) {
							descriptionLineView.setVisibility( View.VISIBLE );
						}
						if( textView != null ) {
							textView.setText( infoDescription );
							textView.setVisibility( View.VISIBLE );

							ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
							if( scrollView != null ) {
								// Restore the scroll position once the view is laid out.
								//
								scrollView.post( new ScrollToPositionRunnable11( this, scrollView ) );
							}

						}
					}
					else {
						if( view != null ) {
							view.setVisibility( View.GONE );
						}
						if( descriptionLineView != null ) {
							descriptionLineView.setVisibility( View.GONE );
						}
						if( textView != null ) {
							textView.setVisibility( View.GONE );
						}
					}
				}
				break;

			case 3:
				AudioItem item = pendingInfoItem;
				if( item != null ) {
					// Live streams are read remotely by URI. Assets use a file descriptor, and
					// other items use MetadataLoadTask. The running task is kept in trackInfoTask
					// so onDestroy can cancel it.
					if( item.getType().isLiveStream() ) {
						pendingInfoItem = item;
						TrackInfoMetadataListener2 listener = new TrackInfoMetadataListener2( this, item );
						RemoteTrackInfoTask loader = new RemoteTrackInfoTask( listener );
						trackInfoTask = loader;
						loader.execute( new String[]{ item.getUri() } );
					}
					else {
						pendingInfoItem = item;
						MediaMetadataListener listener = new MediaMetadataListener( this, item );
						if( item.isAsset() ) {
							// Get metadata from asset file.
							MetadataRetrieverTask task = new MetadataRetrieverTask( listener );
							trackInfoTask = task;
							try
                            {
								String uri = item.getUri();
								// A non-empty playlist folder is prefixed to the asset path. For
								// example, folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
								String folder = (playlist != null) ? playlist.getFolder() : null;
								if( (folder != null) && !"".equals( folder ) ) {
									uri = folder + "/" + uri;
								}
								AssetFileDescriptor fd = getAssets().openFd( uri );
								task.execute( new AssetFileDescriptor[]{ fd } );
							}
                            catch( IOException e )
                            {
                                // If the asset cannot be opened, the task and pending item are
                                // cleared and an error runnable is posted to the handler.
                                e.printStackTrace();
								// Cannot get metadata.
								trackInfoTask = null;
								pendingInfoItem = null;
								if( handler != null ) {
									handler.post( new AssetErrorTrackInfoRunnable( this, item ) );
								}
							}
						}
						else {
							// Get metadata from content file.
							MetadataLoadTask task = new MetadataLoadTask( listener );
							trackInfoTask = task;
							task.execute( new String[]{ item.getUri() } );
						}
					}
				}
				else {
					// A missing item posts an error toast and records an analytics event.
					if( handler != null ) {
						handler.post( new TrackInfoErrorToast4( this ) );
					}
					Analytics.trackSecondaryEvent( "Audio", "Show Track Info", "Error (AudioItem null)" );
				}
				break;

			default:
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onPrepareOptionsMenu(com.
	 * actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(

	Menu menu

	) {
		MenuItem shuffleModeMenuItem = menu.findItem( R.id.shuffle_mode );
		if( shuffleModeMenuItem != null ) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if( shuffleModeSubMenu != null ) {
				int id = R.id.shuffle_mode_off;
				// Any order other than SEQUENTIAL checks the "on" item.
				if( getShuffleMode() != PlayOrder.SEQUENTIAL ) {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = shuffleModeSubMenu.findItem( id );
				if( item != null ) {
					item.setChecked( true );
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );
		if( repeatModeMenuItem != null ) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if( repeatModeSubMenu != null ) {
				int id = 0;

				RepeatMode repeatMode = getRepeatMode();
				switch( repeatMode ) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = repeatModeSubMenu.findItem( id );
				if( item != null ) {
					item.setChecked( true );
				}
			}
		}

		boolean b = super.onPrepareOptionsMenu( menu );

		return b;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onRestart()
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// The restart is reported to LifecycleTracker only for expandable playlists.
		if( playlistExpandable ) {
			LifecycleTracker.onRestart();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(

	Bundle savedState

	) {
		super.onRestoreInstanceState( savedState );

		// The list state is kept here and applied in onResume, once the list has been refilled.
		listState = savedState.getParcelable( "listState" );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if( listState != null ) {
			// Applied once and then cleared, so later resumes keep the user's scroll position.
			getListView().onRestoreInstanceState( listState );
			listState = null;
		}

		LifecycleTracker.onResume( this );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		retainingConfig = true;

		return super.onRetainNonConfigurationInstance();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(

	Bundle outState

	) {
		super.onSaveInstanceState( outState );

		// The list state is also kept in the field, not only in the Bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable( "listState", listState );

		if( pendingInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingInfoItem );
		}

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if( showingTrackInfo && (trackInfoView != null) ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				// The scroll offset is read only while the dialog is showing. Otherwise no
				// TrackInfoScrollY is written, and onCreate reads 0.
				infoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", infoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", infoTitle );
		outState.putString( "TrackInfoAlbum", infoAlbum );
		outState.putString( "TrackInfoArtist", infoArtist );
		outState.putString( "TrackInfoYear", infoYear );
		outState.putString( "TrackInfoShoutcast", infoShoutcast );
		outState.putString( "TrackInfoDescription", infoDescription );

		// The refresh and expandable flags are saved so onCreate can restore them without asking
		// the manager again.
		outState.putBoolean( "StartProgressWhenActionReady", refreshing );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart( this );

		ActionBar ab = getSupportActionBar();
		ActionBarHelper.updateActionBar( ab, themeId );

		streamType = PodcastPreferences.getPlayerType( this );

		// Binds only when neither connected nor pending. onStop clears both flags, so each start
		// after a stop binds again.
		if( !serviceConnected && !bindRequested ) {
			bindRequested = true;
			Intent intent = new Intent( "com.dorvitor.english.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.dorvitor.english.extra.PLAYER_TYPE", 0 );
			bindService( intent, playerConnection, android.content.Context.BIND_AUTO_CREATE );
		}

		// Receivers are created and registered once per start and unregistered in onStop.
		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.dorvitor.english.broadcast.STATE_CHANGED" );
			filter.addAction( "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.dorvitor.english.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.dorvitor.english.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.dorvitor.english.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new Audio63666$AudioServiceReceiver( this );
			if( audioServiceReceiver != null ) {
				registerReceiver( audioServiceReceiver, filter );
			}
		}

		if( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.dorvitor.english.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.dorvitor.english.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new Audio63666$SetRingtoneReceiver( this );
			if( ringtoneReceiver != null ) {
				registerReceiver( ringtoneReceiver, filter );
			}
		}

		if( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new Audio63666$PlaylistManagerReceiver( this );
			if( playlistManagerReceiver != null ) {
				registerReceiver( playlistManagerReceiver, filter );
			}
		}

		// Updates the seek bar and buttons right away.
		updateSeekBar();

		Analytics.trackScreen( this, "Audio" );
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.actionbarsherlock.app.SherlockListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if( playlistExpandable && !Audio63666_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}

		if( cacheRefreshTask != null ) {
			cacheRefreshTask.cancel( true );
			cacheRefreshTask = null;
		}

		// Unbinds both an established connection and a bind that is still pending, then resets
		// both flags.
		if( serviceConnected || bindRequested ) {
			unbindService( playerConnection );
			serviceConnected = false;
			bindRequested = false;
		}

		if( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( ringtoneReceiver != null ) {
			unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if( playlistManagerReceiver != null ) {
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// The cached views are cleared so that the next start and updateSeekBar look them up
		// again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		LifecycleTracker.onStop( this );

		Analytics.startSession( this );
	}

	/**
	 * Indicates that the user has moved to the background.
	 */
	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * @return the intent used to share what is being listened to
	 */
	private Intent createShareIntent() {
		Intent intent = null;
		String currentTitle = null;
		String text = "";

		// Prefers the service's now-playing text, leaving out the no_track placeholder, and adds
		// the URI when the item asks for it. Otherwise the playlist's current item is used, and
		// finally the action bar title.
		if( (audioService != null) && audioService.isPrepared() ) {
			currentTitle = audioService.getNowPlayingText();
			if( (currentTitle != null)
				 && (currentTitle.length() > 0)
				 && !currentTitle.equals( getString( R.string.no_track ) ) ) {
				text = getString( R.string.listening_to, currentTitle );
			}
			AudioItem item = audioService.getCurrentItem();
			if( item != null ) {

				if( item.shouldShareUri() ) {
					if( text.length() > 0 ) {
						text += " ";
					}
					text += item.getUri();
				}
			}
		}
		else if( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
			text = getListeningText( playlist.getCurrentItem() );
		}
		if( text.length() == 0 ) {
			text = getString( R.string.listening_to, ActionBarHelper.getTitle( this,
				themeId ) );
		}
		intent = new Intent( android.content.Intent.ACTION_SEND );
		intent.setType( "text/plain" );
		intent.putExtra( android.content.Intent.EXTRA_TEXT, text );

		return intent;
	}

}
