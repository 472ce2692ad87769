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

/**
 * Playlist screen for one audio collection. It binds to AudioService for playback, asks
 * Audio63680_PlaylistManager to load, expand and save the playlist, and keeps the controls in step
 * through three receivers registered in onStart and released in onStop.
 */
public class Audio63680 extends SherlockListActivity implements View.OnClickListener {
	
	// Dialog identifiers
	private static final int DIALOG_ABOUT = 0;
	/**
	 * showDialog caches dialogs per id, so these values must stay distinct. onCreateDialog builds
	 * each dialog once, and onPrepareDialog runs on every showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Context menu group identifiers
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	/**
	 * Group ids are the switch key in onContextItemSelected, so every value must be unique. The
	 * item id of each entry carries the list position instead.
	 */
	private static final int CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_GROUP_ALARM = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_PLAY_STREAM = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_STREAM = 12;
	private static final int CONTEXT_GROUP_DELETE_CACHED_FILE = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_LOCAL_FILE = 15;
	private static final int CONTEXT_GROUP_RESUME = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE_DOWNLOADED_FILE = 19;
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000. onCreate passes it as MAX_AGE_MILLISECS when it asks for
	 * the playlist to be loaded.
	 */
	private static final int ONE_DAY = 86400000;  // 24 hours in milliseconds
	
	private static boolean sAutoStart = true;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * Name given to every playlist built here, both the one built from resources and the one built
	 * for expansion.
	 */
	private static final String PLAYLIST_NAME = "Audio63680/playlist_470565_492409_63680";
	
	Playlist mPlaylist;
	private boolean mPlaylistIsExpandable;
	
	private Parcelable mListState;

	private boolean mRetainingConfig;
	
	boolean mFirstLoad;
	
	// The display rotation when the activity was created
	private int mLastDisplayRotation = -1;
	
	// Audio (playback) service objects
	private ServiceConnection mConnection = new PlaybackServiceConnectionAlt3( this );
	private ServiceConnection mCacheConnection = new CacheServiceConnectionAlt3( this );
	private PlayerType mPlayerType = PlayerType.STREAM;
	
	AudioService mAudioService;
	AudioCacheService mCacheService;
	boolean mCacheServiceConnected;
	
	/**
	 * Registered in onStart and unregistered in onStop. A null field means "not registered", and
	 * both methods rely on that to avoid registering twice.
	 */
	private Audio63680$SetRingtoneReceiver mSetRingtoneReceiver;
	private Audio63680$PlaylistManagerReceiver mPlaylistManagerReceiver;
	
	// The theme to use for the icon in the ActionBar
	int mThemeId = -1;

	// Context menu and share options
	private boolean mEnableRingtone = false;
	/**
	 * These flags are checked twice: once when the context menu is built and again when an entry
	 * is chosen. A disabled entry therefore does nothing even if it is chosen.
	 */
	private boolean mEnableNotificationSound = false;
	private boolean mEnableAlarmSound = false;
	private boolean mEnableShareSound = true;
	private boolean mEnableShareApp = true;
	
	private TextView mTrackTitleView;
	
	TextView mTimeCurrentView;
	private TextView mTimeTotalView;
	SeekBar mSeekBar;

	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	private View mTrackInfoView;
	
	// Toast object for pop-up messages
	private Toast mToast = null;
	
	// Data about current track
	int mTrackInfoScrollY;
	String mTrackTitleText;
	String mTrackAlbumText;
	String mTrackArtistText;
	String mTrackYearText;
	String mTrackShoutcastText;
	String mTrackDescriptionText;
	AudioItem mCurrentTrackInfo;
	boolean mShowingTrackInfo;
	TrackInfoTask mTrackInfoLoadTask;
	CacheRefreshTask16 mCacheRefreshTask;
	
	PlaylistLoader mPendingRequest;
		
	private MenuItem mRefreshAction;
	private boolean mNeedRefreshAction;
	private boolean mDisplayRefreshInProgress;

	private ImageView mBackgroundImageView;
	
	boolean mBlinkHidden = false;
	
	private Audio63680$AudioServiceReceiver mPlaybackServiceReceiver;
	private final Handler mHandler = new Handler();
	boolean mServiceConnected = false;	// True when connected to playback service
	/**
	 * Set before bindService is called, so onStart does not bind again while a connection is still
	 * pending. onStop clears it together with mServiceConnected.
	 */
	private boolean mServiceBound = false;

	
	// Offset added to list positions to get playlist indices
	private int mPositionOffset;
   

	/**
	 * Builds the "listening to" text for an item. When getTitle() is non-empty, the text is
	 * getTitle() followed by the non-empty album, artist and year in parentheses, separated by
	 * commas. For example, getTitle() "Song", album "Disc", no artist and year "1999" give
	 * "Song (Disc, 1999)". When shouldShareUri() holds, getUri() is appended after a space. When
	 * getTitle() is empty, only getUri() is used, or "" if getUri() is empty too. A null item
	 * yields the format string filled with "".
	 */
	private String describeTrack( AudioItem trackInfo ) {
		String result = "";
		if ( trackInfo != null ) {
			result = trackInfo.getTitle();
			if ( result != null && result.length() > 0 ) {
				String album = trackInfo.getAlbum();
				String artist = trackInfo.getArtist();
				String year = trackInfo.getYear();
				boolean hasAlbum = ( album != null && album.length() > 0 );
				boolean hasArtist = ( artist != null && artist.length() > 0 );
				boolean hasYear = ( year != null && year.length() > 0 );
				if (hasAlbum || hasArtist || hasYear) {
					// Add details in parentheses if available
					result += " (";
					
					if (hasAlbum) {
						result += album;
						
						if (hasArtist) {
							result += ", " + artist;
						}
						
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				
				if ( trackInfo.shouldShareUri() ) {
					if ( result.length() > 0 ) {
						result += " ";
					}
					result += trackInfo.getUri();
				}
			} else {
				result = trackInfo.getUri();
				if ( result == null || result.length() <= 0 ) {
					// No title and no URI
					result = "";
				} else {
					result = trackInfo.getUri();
				}
			}
		}
			
		return( getString( R.string.listening_to, result ) );
	}
	
	/**
	 * Asks SetRingtoneService to set playlist item track as a sound of the given type. type must
	 * be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getSoundTypeName
	 * throws IllegalArgumentException for any other value on the paths that name the type. Every
	 * other failure is reported with a long toast.
	 */
	private void setAsSound( int track, int type ) {
		
		String externalStorageState = Environment.getExternalStorageState();
	    // Mounted external storage is checked first, before the playlist or the item is looked at.
	    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
	    	if ( mPlaylist != null ) {
	    		AudioItem trackInfo = null;
	    		// The item is fetched only when isValidIndex(track) holds. Otherwise trackInfo
	    		// stays null and the user gets the could-not-get-item toast.
	    		if ( mPlaylist.isValidIndex( track ) ) {
	    			trackInfo = mPlaylist.getItem( track );
	    		}

	    		if ( trackInfo != null ) {
	    			// A valid track was selected.
	    			
	    			// Live streams cannot be set as sounds
	    			if ( trackInfo.getType().isLiveStream() ) {
	    			    int message = R.string.unable_to_set_live_stream;
	    			    String typeName = getSoundTypeName( type );
	    			    String messageText = getString( message, typeName );
	    			    Toast.makeText( this, messageText, Toast.LENGTH_LONG).show();
	    			} else if (hasTelephony() || 
	    					type != RingtoneManager.TYPE_RINGTONE ) {
	    				// The device has a phone or this is not a ringtone. OK
	    				// to set as a sound.

	    				Intent intent = new Intent( this, SetRingtoneService.class );
	    				// Reached on any device for notification and alarm sounds. For ringtones
	    				// it is reached only when the device reports a phone type.
	    				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", trackInfo);
	    				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", 
	    						        mPlaylist.getFolder());
	    				intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type );    				
	    				startService( intent );
	    			} else {
	    				// No phone on this device; a ringtone can't be set. Tell the user.
	    			    Toast.makeText( this, 
	    			    		        R.string.unable_to_set_ringtone_on_wifi, 
	    			    		        Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    		    // Couldn't get AudioItem
	    		    Toast.makeText(this, 
	    			    	       R.string.error_could_not_get_selected_item, 
	    			    	       Toast.LENGTH_LONG).show();
	    		}
	    	} else {
	    		// No playlist!
	    		Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    } else {
	    	// No external media. Alert the user.
	    	int message = R.string.unable_to_set_no_external_storage;
		    String typeName = getSoundTypeName( type );
		    String messageText = getString( message, typeName );
		    Toast.makeText( this, messageText, Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Binds mPlaylist to the list. The first call creates the PlaylistAdapter, and later calls
	 * hand the new playlist to the existing adapter. It then restores the scroll position saved by
	 * savePlaybackPosition and, on the first load only, may start playback. A null listView does
	 * nothing.
	 */
	void refreshList( ListView listView ) {
		if ( listView != null ) {
			if ( getListAdapter() == null ) {
				int rowLayoutId = R.layout.audio_list_row_audio63680;

				PlaylistAdapter adapter = new PlaylistAdapter( this, 
							                               mPlaylist, 
							                               rowLayoutId );
				setListAdapter( adapter );
			} else {
				// The adapter already exists. Replace the current list.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist( mPlaylist );
				}
			}

			// Restore the saved list position
			SharedPreferences prefs = getPreferences( MODE_PRIVATE );
			// listIndex and listTop are written by savePlaybackPosition in the same
			// activity-private preferences. With nothing saved, both are 0, which shows the top of
			// the list.
			if ( prefs != null ) {
				int listIndex = prefs.getInt( "listIndex", 0 );
				int listTop = prefs.getInt( "listTop", 0 );
				getListView().setSelectionFromTop( listIndex, listTop );
			}
			
			// On the first load, possibly start playing the first track
			if ( mFirstLoad && mPlaylist != null && mAudioService != null) {
				// mFirstLoad is cleared only once the playlist and the service are both present.
				// The autoplay check therefore waits for whichever of the two arrives last.
				boolean isPlaylistAlreadyPlaying = mPlaylist.isSamePlaylist( mAudioService.getPlaylist() );
				
				// Starts the first track when the service is idle and not already on this
				// playlist. If this playlist is already playing,
				// nothing is started.
				if ( 
					 ( mAudioService.isIdle() && !isPlaylistAlreadyPlaying ) ) {
					playTrack(0);
				}

				mFirstLoad = false;
			}
		}
	}
	
	// Hands the given playlist to the audio service, carrying over the
	// service's current track and player state when it plays an equal playlist
	void syncServicePlaylist( Playlist playlist ) {
		// Nothing happens without a service or a playlist. A service that has no playlist of its
		// own receives the new one unchanged.
		if ( mAudioService != null && playlist != null ) {
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if ( servicePlaylist != null ) {
				// When servicePlaylist is not mPlaylist and is another playlist than playlist, the method
				// returns early and the service keeps its own playlist.
				if ( servicePlaylist != mPlaylist ) {
					if ( !servicePlaylist.isSamePlaylist( playlist ) ) {
						return;
					}
					
					// -1 marks no current track. If the index is -1, or the new playlist's item at
					// it differs per AudioItem.isSame from the service's getCurrentItem(), the index
					// is looked up again in the new playlist. The lookup tries the item first and
					// then the item's getUri(), and the index stays -1 if neither is found.
					int serviceTrackIndex = servicePlaylist.getCurrentIndex();
					if ( !playlist.isValidIndex( serviceTrackIndex ) ||
						 !AudioItem.isSame( playlist.getItem( serviceTrackIndex ), 
								       mAudioService.getCurrentItem() ) ) {
						// Find the service's current item in the new playlist
						AudioItem currItem = mAudioService.getCurrentItem();
						if ( currItem != null ) {
							serviceTrackIndex = playlist.indexOf( currItem );
							if ( serviceTrackIndex == -1 ) {
								// Try again by URI
								serviceTrackIndex = playlist.indexOfUri( currItem.getUri() );
							}
						} else {
							serviceTrackIndex = -1;
						}
					}
					
					// Only an index accepted by isValidIndex() is applied, so a -1 from the lookups
					// leaves the new playlist's current track as it was.
					if ( playlist.isValidIndex( serviceTrackIndex ) ) {
						playlist.setCurrentIndex( serviceTrackIndex );
					}
				}
				
				// Whenever the service had a playlist, getState() is copied onto the new playlist
				// before the service receives it.
				playlist.setPlayerState( mAudioService.getState() );
			}
			
			mAudioService.setPlaylist( playlist );
			mAudioService.refresh();
		}
	}
	
	/**
	 * Only SHUFFLE shows the "on" image; SEQUENTIAL and any other PlayOrder show "off". A layout
	 * without the indicator is left alone.
	 */
	private void updateShuffleIndicator(PlayOrder mode) 
	{
		ImageView shuffleIndicator = (ImageView) 
		      findViewById(R.id.indicator_shuffle);
		
		if ( shuffleIndicator != null ) {
			// Set the indicator to the correct image
			switch ( mode ) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off
						)
				);
				break;
				
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
						    R.drawable.ic_indicator_shuffle_on
						)
				);
				break;
				
			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(
						    R.drawable.ic_indicator_shuffle_off
						)
				);
				break;
			}	
		}
	}
	
	/**
	 * Applies mode to this screen's playlist and to the service's playlist, calling shuffle() on
	 * each when mode is SHUFFLE. It then updates the indicator and persists the mode. A non-empty
	 * status is shown as a toast; null or "" shows nothing.
	 */
	private void setShuffleMode( PlayOrder mode, String status ) {
		if ( mPlaylist != null ) {
			mPlaylist.setPlayOrder( mode );

			if ( mode == PlayOrder.SHUFFLE ) {
				mPlaylist.shuffle();
			}
		}
		
		Playlist playerCurrPlaylist = null;
		if ( mAudioService != null ) {
			playerCurrPlaylist = mAudioService.getPlaylist();
		}
		if ( playerCurrPlaylist != null ) {
			// Update the playlist of the player as well
			playerCurrPlaylist.setPlayOrder( mode );
			
			// The service's playlist gets shuffle() only when mPlaylist is null or
			// hasSameOrder(mPlaylist) is false.
			if ( mode == PlayOrder.SHUFFLE && 
					( mPlaylist == null || !playerCurrPlaylist.hasSameOrder( mPlaylist ) ) ) {

				playerCurrPlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator( mode );
		
		// Same preference file and "PLAYLIST_MODE" key that getShuffleMode reads. mode.name() is
		// stored so that PlayOrder.valueOf can restore it. commit() writes before it returns.
		SharedPreferences prefs = getSharedPreferences(
											"com.dorvitor.english.AudioActivity",
											MODE_PRIVATE
		);
		
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString("PLAYLIST_MODE", mode.name() );
				edit.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}	
	
	private void updateRepeatIndicator(RepeatMode mode) 
	{
		ImageView repeatIndicator = (ImageView) 
		      findViewById(R.id.indicator_repeat);
		
		if ( repeatIndicator != null ) {
			// Set the indicator to the correct image
			switch ( mode ) {
			case OFF:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off
						)
				);
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
						    R.drawable.ic_indicator_repeat_one
						)
				);
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all
						)
				);
				break;
				
			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off
						)
				);
				break;
			}
		}
	}
	
	/**
	 * Applies mode to the service and to this screen's playlist, each only if present. It then
	 * updates the indicator and stores mode.name() under "REPEAT_MODE", the key getRepeatMode
	 * reads. A non-empty status is shown as a toast.
	 */
	private void setRepeatMode( RepeatMode mode, String status ) {
		if ( mAudioService != null ) {
			mAudioService.setRepeatMode( mode );
		}
		
		if ( mPlaylist != null ) {
			mPlaylist.setRepeatMode( mode );
		}
		
		updateRepeatIndicator( mode );
		
		SharedPreferences prefs = getSharedPreferences(
											"com.dorvitor.english.AudioActivity",
											MODE_PRIVATE
		);
		
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putString("REPEAT_MODE", mode.name() );
				edit.commit();
			}
		}
		
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it. null or "" is ignored.
	 */
	private void showToast(String statusMessage) {
		if (statusMessage != null && 
			statusMessage.length() > 0) {
			
			if (mToast == null) {
				// Toast requires a non-null string. Initially set it to empty.
			    mToast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			
			if (mToast != null) {
				// Set the Toast message text and display the Toast
				mToast.setText( statusMessage );
			    mToast.show();
			    
			}
		}
	}
	
	/**
	 * The pause button shows only when isPlaying is true and the service is playing this screen's
	 * playlist; in every other case the play button shows. Provided both buttons exist in the
	 * layout, exactly one of them is visible afterwards.
	 */
	void updatePlayPauseButtons( boolean isPlaying ) {
		// Determine if the player is playing the given playlist
		boolean isPlaylistPlaying = isPlaying && isPlaylistPlaying();
		
		// Set the visibility of the play button
		
		if ( mPlayButton == null ) {
			mPlayButton = (ImageButton) findViewById( R.id.play );
		}
		
		if ( mPlayButton != null ) {
			if ( isPlaylistPlaying ) {
				mPlayButton.setVisibility( View.GONE );
			} else {
				mPlayButton.setVisibility( View.VISIBLE );
			}
		}
		
		// Set the visibility of the pause button
		
		if ( mPauseButton == null ) {
			mPauseButton = (ImageButton) findViewById( R.id.pause );
		}
		
		if ( mPauseButton != null ) {
			if ( isPlaylistPlaying ) {
				mPauseButton.setVisibility( View.VISIBLE );
			} else {
				mPauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Returns false without touching the file system when the cache service is missing or uri is
	 * null or empty. Otherwise it checks whether the path getFilePath(uri) exists on disk.
	 */
	boolean isCachedFileAvailable( String uri ) {
		return ( mCacheService != null &&
				 uri != null &&
				 uri.length() > 0 &&
				 new File( mCacheService.getFilePath( uri ) ).exists() );
	}
	
	/**
	 * Makes track the current index of mPlaylist, then starts it on the service. track serves both
	 * as the playlist index and as the adapter position. The index change happens even when no
	 * adapter item or no service is there to play it.
	 */
	private void playTrack( int track ) {
		
		if ( mPlaylist != null ) {
			mPlaylist.setCurrentIndex( track );
		}
		
		AudioItem itemClicked = (AudioItem) getListAdapter().getItem( track );
		
		if ( itemClicked != null ) {
			
			// Start playback of the selected track
			
			if ( mAudioService != null ) {
				mAudioService.setPlaylist( mPlaylist );
				mAudioService.refresh();
				mAudioService.setAutoResume(false);
				
				Intent intent = new Intent( mAudioService.getPlayAction(), 
						null, 
						this, 
						mAudioService.getClass() 
				);
				intent.putExtra( "com.dorvitor.english.extra.TRACK_INDEX", track );
				startService( intent );
	    		
				// Clearing the cached view makes updateSeekBar reload the title from the service,
				// because it calls setTrackTitle only when mTrackTitleView is null.
				mTrackTitleView = null;
				
				// Without a connection, the same intent is used to bind; mServiceBound is set
				// first so onStart does not bind a second time. With a connection, the seek bar is
				// refreshed at once.
				if ( !mServiceConnected ) {
					mServiceBound = true;
					bindService( intent, mConnection, Context.BIND_AUTO_CREATE );
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private void setTotalTime( String time ) {
		if ( mTimeTotalView == null ) {
			mTimeTotalView = (TextView) findViewById( R.id.time_total );
		}
		
		if ( mTimeTotalView != null ) {
			mTimeTotalView.setText( time );
		}
	}
	
	/**
	 * Returns the localized name for a RingtoneManager type. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( int type ) {
		String result = "";
		switch ( type ) {
		case RingtoneManager.TYPE_ALARM:
			result = getString( R.string.alarm_sound );
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString( R.string.notification_sound );
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			result = getString( R.string.ringtone );
			break;
			
		default:
			throw new IllegalArgumentException( "Invalid type: " + type );
		}
		
		return result;
	}
	
	void setCurrentTime( String time ) {
		if ( mTimeCurrentView == null ) {
			mTimeCurrentView = (TextView) findViewById( R.id.time_current );
		}
		
		if ( mTimeCurrentView != null ) {
			mTimeCurrentView.setText( time );
		}
	}
	
	String mStatusText;
	
	/**
	 * mStatusText is kept even when the view is missing. It is saved under "StatusText" to restore
	 * the title after a restart, and AudioServiceReceiver compares it with the no_track text.
	 */
	final void setTrackTitle( String text ) {
		
		// Change the status field, which is used to restore the title
		// when the activity restarts
		mStatusText = text;
		
		// Set the title text view of the music controls
		if ( mTrackTitleView == null ) {
			mTrackTitleView = (TextView) findViewById( R.id.track_title );
		}

		if ( mTrackTitleView != null ) {
			mTrackTitleView.setText( text );
		}
	}
	
	/**
	 * Asks the playlist manager to expand the playlist from the track resource arrays and then
	 * save it to Audio63680_playlist.json. The result arrives as PLAYLIST_EXPANDED or as an ERROR
	 * broadcast with ERROR_EXPANDING, and either one hides the spinner started here.
	 */
	final void expandPlaylist() {
		
		Intent intent = new Intent("com.dorvitor.english.Audio63680.PlaylistManager.action.EXPAND",
		                                 null, 
				                         getApplicationContext(), 
				                         Audio63680_PlaylistManager.class);
		
		// This playlist carries only the name, the load mode, the current shuffle and repeat
		// settings, and the class name. It is placed in the manager's static field before
		// startService, so it is in place when the intent is handled.
		Playlist plist = new PlaylistBuilder( this )
								.setId(PLAYLIST_NAME)
								.setLoadMode(PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(this.getShuffleMode())
								.setRepeatMode(this.getRepeatMode())
								.setOwner(getClass().getName())
								.build();

		if (plist != null) {
			// Explicitly set the current playlist in Audio63680_PlaylistManager
			Audio63680_PlaylistManager.setCurrentPlaylist(plist);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
							R.array.Audio63680_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
				    		R.array.Audio63680_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				    		R.array.Audio63680_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				    		R.array.Audio63680_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
							"Audio63680_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(intent);
			
			showRefreshProgress();
		} else {
			// If no playlist could be built, the list is redrawn with whatever mPlaylist holds and
			// no spinner is shown.
			Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList( getListView() );
		}
	}
	
	/**
	 * Reads the stored name under "REPEAT_MODE", defaulting to OFF when the key is absent.
	 * RepeatMode.valueOf throws IllegalArgumentException for a stored name that matches no
	 * constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;

		// Try to get current setting from preferences.
		SharedPreferences prefs = getSharedPreferences(
		        "com.dorvitor.english.AudioActivity",
		        MODE_PRIVATE
		);
	
	    if ( prefs != null ) {
	        result = RepeatMode.valueOf(
	                prefs.getString( 
	                    "REPEAT_MODE", 
	                     RepeatMode.OFF.name()
	                )
	        );
	    }
	
	    // If there is no setting, default to current playlist
	    // mode or -- if there is no current playlist -- current
	    // playback mode.
	    if (result == null) {
	    	if (mPlaylist != null) {
	    		result = mPlaylist.getRepeatMode();
	    	} else if (mAudioService != null) {
	    		result = mAudioService.getRepeatMode();
	    	} else {
	    		result = RepeatMode.OFF;
	    	}
	    }
	    
	    return result;
	}
	
	/**
	 * Reads the stored name under "PLAYLIST_MODE", defaulting to SEQUENTIAL when the key is
	 * absent. PlayOrder.valueOf throws IllegalArgumentException for a stored name that matches no
	 * constant.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder result = null;

		// Try to get current setting from preferences.
		SharedPreferences prefs = getSharedPreferences(
		        "com.dorvitor.english.AudioActivity",
		        MODE_PRIVATE
		);
	
	    if ( prefs != null ) {
	        result = PlayOrder.valueOf(
	                prefs.getString( 
	                    "PLAYLIST_MODE", 
	                     PlayOrder.SEQUENTIAL.name()
	                )
	        );
	    }
	
	    // If there is no setting, default to current playlist
	    // mode or -- if there is no current playlist -- current
	    // playback mode.
	    if (result == null) {
	    	if (mPlaylist != null) {
	    		result = mPlaylist.getPlayOrder();
	    	} else if (mAudioService != null) {
	    		result = mAudioService.getPlayOrder();
	    	} else {
	    		result = PlayOrder.SEQUENTIAL;
	    	}
	    }
	    
	    return result;
	}
	
	/**
	 * Stores the first visible row and its pixel offset. listTop is negative when that row is
	 * partly scrolled off: a row shifted up 30 px gives -30, and setSelectionFromTop(index, -30)
	 * in refreshList restores the same view. When a playlist exists, getPlayerState().name() and
	 * getCurrentIndex() are also stored under "playerState" and "currentTrack".
	 */
	private void savePlaybackPosition() {
		// Save the last position (top line and index) in the list in the 
		// event the activity is killed or the screen rotates
		
		int listIndex = getListView().getFirstVisiblePosition();
		// Stays 0 when the list has no child views yet.
		int listTop = 0;
		View firstView = getListView().getChildAt( 0 );
		if ( firstView != null ) {
			listTop = firstView.getTop( );
		}
		
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null ) {
				edit.putInt( "listIndex", listIndex );
				edit.putInt( "listTop", listTop );
				
				if (mPlaylist != null) {
					edit.putString( "playerState", mPlaylist.getPlayerState().name() );
					edit.putInt( "currentTrack", mPlaylist.getCurrentIndex() );
				}

				edit.commit();
			}
		}
	}

	/**
	 * startTimeBlink calls start() on this ticker and stopTimeBlink calls stop().
	 */
	ProgressTicker2 mTimeBlinker = 
			new ProgressTicker2( new BlinkRunnableAlt3( this ) );
	
	/**
	 * updateSeekBar posts this on the seek bar 1000 ms later while the service's isPlaying() holds.
	 */
	Runnable mPositionUpdater = 
    		new ProgressUpdateRunnableAlt2( this );
    
	/**
	 * True only when the service and the playlist both exist and
	 * mPlaylist.isSamePlaylist(service.getPlaylist()) holds. The receivers and controls treat every
	 * other case as a different playlist playing.
	 */
	final boolean isPlaylistPlaying( ) {
		return (
			    mAudioService != null && 
			    mPlaylist != null && 
			    mPlaylist.isSamePlaylist( mAudioService.getPlaylist() )
		);
	}
	
	/**
	 * Visibility is forced back to VISIBLE after stop(), so the time is not left hidden if the blink
	 * stopped mid-cycle. Nothing happens before the time view has been looked up.
	 */
	void stopTimeBlink() {
		if ( mTimeBlinker != null && mTimeCurrentView != null ) {
			mTimeBlinker.stop();
			mTimeCurrentView.setVisibility( View.VISIBLE );
		}
	}
	
	void startTimeBlink() {
		if ( mTimeBlinker != null ) {
			mTimeBlinker.start();
		}
	}
	
	/**
	 * Puts the bar at 0 and the time at "0:00" whether or not the seek bar view is found.
	 */
	void resetSeekBar() {
		if ( mSeekBar == null ) {
			mSeekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		
		if ( mSeekBar != null ) {
			mSeekBar.setProgress( 0 );
		}
		
		setCurrentTime( "0:00" );
	}
	
	void updateIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}
	
	/**
	 * Ringtones are offered and accepted only when this is true, because onCreateContextMenu and
	 * setAsSound both check it. A missing TelephonyManager counts as having a phone.
	 */
	private boolean hasTelephony() {
		// True unless the device reports that it has no phone
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ( telephonyManager == null ||
				 telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}
	
	/**
	 * Share text, in order of preference. First, while isPrepared() holds, the service's
	 * now-playing text (unless it is empty or equals no_track), with the item's getUri() appended
	 * when shouldShareUri() holds.
	 * Otherwise, the description of the selected playlist item. Last, "listening to" with the show
	 * name from ActionBarHelper.
	 */
	private Intent createShareIntent()
	{
		String listeningTo = "";
		if (mAudioService != null && 
			mAudioService.isPrepared()) {
			String nowPlaying = mAudioService.getNowPlayingText();
			
			if (nowPlaying != null && 
				nowPlaying.length() > 0 &&
				!nowPlaying.equals(getString(R.string.no_track))) {
				
				// There's a track title
				listeningTo = getString(R.string.listening_to, nowPlaying);
			}
			
			AudioItem nowPlayingItem = mAudioService.getCurrentItem();
			if (nowPlayingItem != null &&
				nowPlayingItem.shouldShareUri()) {
				
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				
				listeningTo += nowPlayingItem.getUri();
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
			// See what's currently selected
			AudioItem listItem = mPlaylist.getCurrentItem();
			listeningTo = describeTrack(listItem);
		}

		if (listeningTo.length() == 0) {
			// There's nothing to share. Use the name of the show.
			String podcastName = ActionBarHelper.getTitle(this, mThemeId);
			
			listeningTo = getString(R.string.listening_to, podcastName);
		}		

		// Set the share intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		
		return shareIntent;
	}
	
	/**
	 * If the menu does not exist yet, the request is kept in mDisplayRefreshInProgress and applied
	 * by onCreateOptionsMenu. The flag is also saved across restarts.
	 */
	private void showRefreshProgress()
	{
		if (mRefreshAction != null) {
			mRefreshAction.setActionView(R.layout.actionbar_indeterminate_progress);
			mDisplayRefreshInProgress = false;
		} else {
			// Show the progress once the menu item exists
			mDisplayRefreshInProgress = true;
		}
	}
	
	/**
	 * Also clears any pending request, so a later menu creation does not start the spinner.
	 */
	final void hideRefreshProgress()
	{
		if (mRefreshAction != null) {
			mRefreshAction.setActionView(null);
		}
		mDisplayRefreshInProgress = false;
	}
	
	
	/**
	 * Looks the seek bar up afresh each time, since onStop clears the field. The bar is enabled
	 * only while this screen's playlist is playing. The maximum and total time come from
	 * getDuration() and the position from getPosition(), and -1 from either shows "0:00". The
	 * change listener is reattached and the play/pause buttons are re-synced on every call.
	 */
	final void updateSeekBar()
	{
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mAudioService != null && isPlaylistPlaying()) {
				mSeekBar.setEnabled(true);

				if ( mAudioService.isPrepared() ) {
		
					mSeekBar.setMax( mAudioService.getDuration() );
					// The title is reloaded from the service only when the cached view was
					// cleared, for example by playTrack or onStop.
					if (mTrackTitleView == null) {
						setTrackTitle( mAudioService.getNowPlayingText() );
					}
					
					int currPos = mAudioService.getPosition();
					if (currPos != -1) {

						mSeekBar.setProgress( currPos );
						setCurrentTime( TimeFormatter.format( currPos ) );
					} else {
						// There is no position information.
						// Default to 0
						mSeekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}

					int totalTime = mAudioService.getDuration();
					if ( totalTime != -1 ) {
						setTotalTime( TimeFormatter.format( totalTime ) );
					} else {
						// There is no total time information. Default
						// to 0
						setTotalTime( "0:00" );
					}

					if ( mAudioService.isPlaying() ) {
						// Update the seek bar in a second
						mSeekBar.postDelayed( mPositionUpdater, 1000 );
					}
				} else {
					// Reset progress
					mSeekBar.setProgress( 0 );
				}

				mSeekBar.setOnSeekBarChangeListener( new SeekBarProgressListener8( this ) );

				updatePlayPauseButtons( mAudioService.isPlaying() );
			} else {
				// Disable seek bar
				mSeekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Saves mPlaylist to Audio63680_playlist.json through the manager. The static playlist is set
	 * before startService so the service saves this list.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.dorvitor.english.Audio63680.PlaylistManager.action.SAVE",
						                 null, 
						                 this, 
						                 Audio63680_PlaylistManager.class);
		
		intent.putExtra( "com.dorvitor.english.PlaylistManager.extra.FILENAME",
				         "Audio63680_playlist.json" );
		
		// Explicitly set the current playlist in Audio63680_PlaylistManager
		Audio63680_PlaylistManager.setCurrentPlaylist( mPlaylist );
		
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The user selects the back button.
	 */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the control buttons. Play, pause and stop go through the service. Previous and next
	 * move the service only while this playlist plays; otherwise they just move the selection in
	 * mPlaylist and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();
			
			if ( buttonId == R.id.play ) {
				if (mAudioService != null) {
					mAudioService.setPlaylist( mPlaylist );
					mAudioService.refresh();
					
					Intent intent = new Intent( mAudioService.getPlayAction(), 
												null, 
												this, 
												mAudioService.getClass() 
					);
					
					if ( mPlaylist != null ) {
	            		// The index comes from getCurrentIndex(); without a playlist it falls back
	            		// to 0.
	            		intent.putExtra( "com.dorvitor.english.extra.TRACK_INDEX", mPlaylist.getCurrentIndex() );
					} else {
			        	// No playlist -- play the first track
			        	intent.putExtra( "com.dorvitor.english.extra.TRACK_INDEX", 0 );
			        }
		        	// onStart's bind intent sends the same PLAYER_TYPE value, 0.
		        	intent.putExtra( "com.dorvitor.english.extra.PLAYER_TYPE", 0 );

					startService(intent);
					
					// Log the action
					Analytics.sendEvent("Audio", "Play", "Audio63680");
				}
			}
			else if ( buttonId == R.id.pause ) {
				if (mAudioService != null) {
					startService( new Intent(
									mAudioService.getPauseAction(), 
									null, 
									this, 
									mAudioService.getClass()
					) );
				}
			}
			else if ( buttonId == R.id.stop ) {
				if (mAudioService != null) {
					startService( new Intent(
									mAudioService.getStopAction(), 
									null, 
									this, 
									mAudioService.getClass()
					) );
				}
			}
			else if ( buttonId == R.id.prev ) {
				// isPlaylistPlaying being true guarantees mAudioService is non-null here.
				if ( isPlaylistPlaying() ) {
					Intent intent = new Intent( mAudioService.getPreviousAction(), 
						                        null, 
						                        this, 
						                        mAudioService.getClass() );
					startService( intent );
				} else if ( mPlaylist != null) {
					// The current playlist is not playing. Just move
					// the selection to the previous track in the list.
					mPlaylist.previous();
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// There was no playlist.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if ( buttonId == R.id.next ) {
				if ( isPlaylistPlaying() ) {
					Intent intent = new Intent( mAudioService.getNextAction(), 
										  null, 
										  this, 
										  mAudioService.getClass() );
					startService( intent );				

				} else if ( mPlaylist != null) {
					// The current playlist is not playing. Just move
					// the selection to the next track in the list.
					mPlaylist.next(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// There was no playlist.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if ( buttonId == R.id.indicator_shuffle_box ) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if ( getShuffleMode() == PlayOrder.SEQUENTIAL ) {
					setShuffleMode( PlayOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				} else {
					setShuffleMode( PlayOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}
			else if ( buttonId == R.id.indicator_repeat_box ) {
				RepeatMode repeatMode = getRepeatMode();
				
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
				switch ( repeatMode ) {
				case OFF:
					setRepeatMode( RepeatMode.ONE_TRACK, 
							getString( R.string.repeating_current_song ) );
					break;
					
				case ONE_TRACK:
					setRepeatMode( RepeatMode.ALL_TRACKS, 
							getString( R.string.repeating_all_songs ) );
					break;
							
				case ALL_TRACKS:
					setRepeatMode( RepeatMode.OFF, 
							getString( R.string.repeat_is_off ) );
					break;
					
				default:
					break;
				}
			}
		}
	}


	/**
	 * Long press context menu
	 */
	@Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id holds the adapter position stored by onCreateContextMenu. mPositionOffset is
		// added here, exactly once, to get the playlist index. An id of -1 goes to super.
		boolean handled = false;
		
		int listIndex = item.getItemId();
		if ( listIndex != -1) {
			listIndex = listIndex + mPositionOffset;
			
			// Every known group reports handled, even when its flag is off and nothing happens.
			// Unknown groups return super's result directly.
			switch (item.getGroupId()) {

			case CONTEXT_GROUP_RINGTONE:
				if (mEnableRingtone) {
					setAsSound( listIndex,
						        RingtoneManager.TYPE_RINGTONE
					);
				}
				break;
				
			case CONTEXT_GROUP_NOTIFICATION:
				if (mEnableNotificationSound) {
					setAsSound( listIndex,
						        RingtoneManager.TYPE_NOTIFICATION
					);
				}
				break;
				
			case CONTEXT_GROUP_ALARM:
				if (mEnableAlarmSound) {
					setAsSound( listIndex,
			                RingtoneManager.TYPE_ALARM
					);
				}
				break;
				
			case CONTEXT_GROUP_SHARE:
			{
				if (mEnableShareSound) {
					Intent intent = null;
					if (mPlaylist != null) {
						AudioItem audioItem = mPlaylist.getItem(listIndex);
						if (audioItem != null) {
							String listeningTo = describeTrack(audioItem);

							if (listeningTo.length() == 0) {
								// Use the name of the show instead
								String podcastName = ActionBarHelper.getTitle(this, mThemeId);

								listeningTo = getString(R.string.listening_to, podcastName);
							}		

							// Set the share intent
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							// Error -- could not get audio item
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						// No playlist!
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
				
			case CONTEXT_GROUP_PLAY_STREAM: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(listIndex);
					// Only items where isCacheable() holds and getType().isLiveStream() does not are
					// streamed or downloaded; any other item is ignored without a message.
					if (audioItem != null && 
						audioItem.isCacheable() &&
						!audioItem.getType().isLiveStream()) {
						
						// With the cache service connected the call is made directly; otherwise a
						// DOWNLOAD intent starts the service. Both paths pass true here (last
						// argument and AUTOPLAY extra) and false in the download case below.
						if (mCacheService != null) {
							mCacheService.startDownload( 
								audioItem.getUri(), 
								false, 
								true 
							);
						} else {
							Intent intent = new Intent(
								"com.dorvitor.english.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class
							);
							intent.putExtra( 
								"com.dorvitor.english.extra.FROM_URI", 
								audioItem.getUri()
							);
							intent.putExtra( 
									"com.dorvitor.english.extra.AUTOPLAY", 
									true
							);
							startService(intent);
						}
						
						// Log the action
						Analytics.sendEvent("Audio", "Play", "Audio63680");
					}
				}
				break;
			}
				

			case CONTEXT_GROUP_DOWNLOAD_STREAM: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(listIndex);
					if (audioItem != null && 
						audioItem.isCacheable() &&
						!audioItem.getType().isLiveStream()) {
						
						if (mCacheService != null) {
							mCacheService.startDownload( 
								audioItem.getUri(), 
								false,
								false
							);
						} else {
							Intent intent = new Intent(
								"com.dorvitor.english.AudioCache.action.DOWNLOAD", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class
							);
							intent.putExtra( 
								"com.dorvitor.english.extra.FROM_URI", 
								audioItem.getUri()
							);
							intent.putExtra( 
								"com.dorvitor.english.extra.AUTOPLAY", 
								false
							);
							startService(intent);
						}
					}
				}
				break;
			}
				
				
			case CONTEXT_GROUP_DELETE_CACHED_FILE:
				{
					if (mPlaylist != null &&
						mCacheService != null) {

						AudioItem audioItem = mPlaylist.getItem(listIndex);
						if (audioItem != null) {
							mCacheService.cancelDownload(audioItem.getUri());
						}
					}
					
					break;
				}
				
			case CONTEXT_GROUP_PLAY:
				{
					playTrack(listIndex);

					// Log the action
					Analytics.sendEvent("Audio", "Play", "Audio63680");
					
					break;
				}
					
			case CONTEXT_GROUP_PLAY_LOCAL_FILE: {
				playTrack(listIndex);

				// Log the action
				Analytics.sendEvent("Audio", "Play", "Audio63680");
				
				break;
			}

			case CONTEXT_GROUP_RESUME: {
				// Resume, stop and reset act on the service only when this playlist is playing and
				// isCurrentIndex(listIndex) holds.
				if (mAudioService != null &&
					mPlaylist != null &&
					mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
					mPlaylist.isCurrentIndex(listIndex) ) {

					// The list item is the current track
					mAudioService.refresh();
					mAudioService.setAutoResume( false );
					
					startService( new Intent(
							mAudioService.getPauseAction(), 
							null, 
							this, 
							mAudioService.getClass()
					) );
				}
				
				break;
			}
				
			case CONTEXT_GROUP_STOP: {
				if (mAudioService != null &&
					mPlaylist != null &&
					mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
					mPlaylist.isCurrentIndex(listIndex) ) {
					
					// The list item is the current track, so stop
					// playback
					mAudioService.refresh();
				    mAudioService.setAutoResume( false );
					
					startService( new Intent(
							mAudioService.getStopAction(), 
							null, 
							this, 
							mAudioService.getClass()
					) );
				}
				
				break;
			}
				
				
			case CONTEXT_GROUP_RESET: {
				if (mAudioService != null &&
					mPlaylist != null) {
					
					boolean listChanged;
					
					// For the current track, the service seeks to 0 and the cache also gets
					// setPosition(uri, 0). Any other track gets only the cache call, so without the
					// cache service nothing changes and the list is not redrawn.
					if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
						mPlaylist.isCurrentIndex(listIndex) ) {
						
						// The list item is the current track. Seek back
						// to the beginning.
						mAudioService.refresh();
					    mAudioService.setAutoResume( false );
						mAudioService.seekTo(0);
						
						if (mCacheService != null) {
							mCacheService.setPosition( mPlaylist.getItemUri(listIndex), 0 );
						}

						listChanged = true;
					} else if (mCacheService != null) {
						mCacheService.setPosition( mPlaylist.getItemUri(listIndex), 0 );
						listChanged = true;
					} else {
						listChanged = false;
					}
					
					if (listChanged) {
						// Update the list
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				break;
			}
			
			
			case CONTEXT_GROUP_DELETE_DOWNLOADED_FILE: {
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(listIndex);
					if (audioItem != null) {
						// A connected cache service deletes the file directly; otherwise a DELETE
						// intent starts the service to do it.
						if (mCacheService != null) {
							mCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							// The cache service isn't connected. Start
							// a request.
							Intent intent = new Intent(
								"com.dorvitor.english.AudioCache.action.DELETE", 
								null, 
								getApplicationContext(), 
								AudioCacheService.class
							);
							intent.putExtra( 
								"com.dorvitor.english.extra.FROM_URI", 
								audioItem.getUri()
							);
							startService(intent);
						}
					}
				}

				break;
			}
			
			
			case CONTEXT_GROUP_TRACK_INFO: {
				// Launch the track info dialog for this AudioItem
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Loading does not start here. showDialog runs onPrepareDialog, and that
						// starts the task for mCurrentTrackInfo.
						mCurrentTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			
			default:
				return super.onContextItemSelected( item );
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected( item );					
		}
			
		return handled;
	}


	/**
	 * Create the activity for the first time. After this is called, the onStart()
	 * method is called.
	 */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.audio_list );

        // Inflate the playback view
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
        	controlsView.setLayoutResource(R.layout.music_controls);
        	
        	// With View.NO_ID the inflated controls keep the id from their own layout.
        	controlsView.setInflatedId(View.NO_ID);
        	View controls = controlsView.inflate();
        	if (controls == null) {
        		controlsView.setVisibility(View.GONE);
        	} else {
        		TextView titleView = (TextView)controls.findViewById(R.id.track_title);
        		if (titleView != null) {
        			try {
        				// An unparsable colour throws IllegalArgumentException, and the title
        				// keeps the layout's colour.
        				titleView.setTextColor(ColorParser.parse("#bebebe"));
        			} catch (IllegalArgumentException e) {
        				// Ignore
        			}
        			
        		}
        	}
        }
        
        if ( mPlayButton == null ) {
        	mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if ( mPlayButton != null ) {
        	mPlayButton.setOnClickListener( this );
        }
        
        if ( mPauseButton == null ) {
        	mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( mPauseButton != null ) {
        	mPauseButton.setOnClickListener( this );
        }
        
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) {
        	prevButton.setOnClickListener( this );
        }
        
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) {
        	nextButton.setOnClickListener( this );
        }
        
        
        View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if ( shuffleView != null ) {
            shuffleView.setOnClickListener( this );
        }

        View repeatView = findViewById(R.id.indicator_repeat_box);
        if ( repeatView != null ) {
        	repeatView.setOnClickListener( this );
        }

        // Log startup of this activity
        Analytics.initTrackers(this);

        // -1 means no theme has been chosen yet.
        if (mThemeId == -1) {
	    	mThemeId = ActionBarHelper.getThemeId(this);
	    }

	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	final boolean ENABLE_UPLIFT = false;

	    	ActionBarHelper.setupActionBar(
											     actionBar, 
											     ENABLE_UPLIFT, 
											     homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid")
	    	);
	    	ActionBarHelper.applyTheme(this, actionBar, mThemeId);
        }

        ListView lView = getListView( );
        // The per-row menu is built in onCreateContextMenu.
        registerForContextMenu( lView );

        // Set the background image
        mBackgroundImageView = (ImageView) findViewById(R.id.background_image);
        if (mBackgroundImageView != null) {
        	BackgroundImageLoader.load(
        			mBackgroundImageView, 
        			getResources(), 
        			R.drawable.audio63680_background_image);
        }
        
        boolean noTrackInfoPending = true;
        if (savedInstanceState != null) {
            // Restore the saved state
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mCurrentTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // noTrackInfoPending ends false when the dialog was showing or an item was mid-load,
            // and that choice decides the max age passed below.
            noTrackInfoPending = (!mShowingTrackInfo && mCurrentTrackInfo == null);
            
            mTrackTitleText = savedInstanceState.getString("TrackInfoTitle");
        	mTrackAlbumText = savedInstanceState.getString("TrackInfoAlbum");
        	mTrackArtistText = savedInstanceState.getString("TrackInfoArtist");
        	mTrackYearText = savedInstanceState.getString("TrackInfoYear");
        	mTrackShoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
        	mTrackDescriptionText = savedInstanceState.getString("TrackInfoDescription");
        	mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
            	setTrackTitle(mStatusText);
            }
            
            mDisplayRefreshInProgress = 
            		savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            mNeedRefreshAction = 
            		savedInstanceState.getBoolean("NeedRefreshAction");
            
            mPlaylistIsExpandable = 
            		savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Autoplay in refreshList is considered only on a fresh start, never after a restart from
        // saved state.
        mFirstLoad = (savedInstanceState == null);
        
        // While the manager is busy, no new request is made; the playlist arrives later through
        // PlaylistManagerReceiver.
        if (!Audio63680_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Determine if the playlist is expandable
        	mPlaylistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio63680_track_types,
					R.array.Audio63680_track_files
			);
        	
        	if (mPlaylistIsExpandable) {
        		mNeedRefreshAction = true;

        		// 86,400,000 ms (one day) in the normal case, and 0 when a track-info dialog is
        		// being restored.
        		long maxPlaylistAgeMillis = 0;
        		
        		if (!mShowingTrackInfo && noTrackInfoPending) {
        			maxPlaylistAgeMillis = ONE_DAY;
        		}
        		
        		// Ask the background service to load the playlist.
        		Intent intent = new Intent("com.dorvitor.english.Audio63680.PlaylistManager.action.LOAD",
        				null, 
        				this, 
        				Audio63680_PlaylistManager.class);
        		
        		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63680_playlist.json");
        		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        				maxPlaylistAgeMillis);
        		startService(intent);
        	} else {
        		// Build the playlist from the resources
        		mPlaylist = new PlaylistBuilder( this )
        						.setId(PLAYLIST_NAME)
        						.setTracks(this,
        						   R.array.Audio63680_track_files,
        						   R.array.Audio63680_track_titles,
        						   R.array.Audio63680_track_descriptions,
        						   R.array.Audio63680_track_types)
        						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
        						.setPlayOrder(getShuffleMode())
        						.setRepeatMode(getRepeatMode())
        						.setOwner(getClass().getName())
        						.build();
        		// A playlist that is not expandable is built synchronously from the four track
        		// arrays and shown at once.
        		refreshList( lView );
        	}
        } else {
        	// After a restart the expandable flag was already restored from saved state; only a
        	// fresh start recomputes it.
        	if (savedInstanceState == null) {
        		mNeedRefreshAction = mPlaylistIsExpandable = Playlist.isExpandable(
    					this,
    					R.array.Audio63680_track_types,
    					R.array.Audio63680_track_files
    			);
        	}

        	// Only expansion shows the spinner; a plain load does not.
        	if (Audio63680_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
        	}
        }


        // Set the default volume control stream
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded( this );
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	mLastDisplayRotation = display.getRotation();
        }
    }


    @Override
    public void onCreateContextMenu( ContextMenu menu, 
    		                        View v, 
    		                        ContextMenu.ContextMenuInfo menuInfo ) {
    	
    	super.onCreateContextMenu( menu, v, menuInfo );
    	
    	AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = 
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each menu item id gets the adapter position, not the playlist index;
		// onContextItemSelected adds mPositionOffset back.
		int listIndex = adapterContextMenuInfo.position + mPositionOffset;
		
    	// No entries are added unless listIndex passes isValidIndex(). The track-info entry also
    	// needs a non-null item.
    	if (mPlaylist != null && 
			mPlaylist.isValidIndex(listIndex)) {
    		
    		AudioItem item = mPlaylist.getItem(listIndex);
    		if (item != null) {
    			menu.setHeaderTitle(item.getTitle());
    			menu.add( CONTEXT_GROUP_TRACK_INFO, 
    					  adapterContextMenuInfo.position, 
    					  ContextMenu.NONE, 
    					  R.string.audio_context_menu_track_info);
    		} else {
    			menu.setHeaderTitle( R.string.audio_context_menu_title );
    		}
    		
    		// Ringtones need a phone, matching the check in setAsSound.
    		if (mEnableRingtone && hasTelephony()) {
    			menu.add(CONTEXT_GROUP_RINGTONE, 
    					 adapterContextMenuInfo.position, 
    					 ContextMenu.NONE, 
    					 R.string.audio_context_menu_ringtone);
    		}
    		
    		if (mEnableNotificationSound) {
    			menu.add(CONTEXT_GROUP_NOTIFICATION, 
    					 adapterContextMenuInfo.position, 
    					 ContextMenu.NONE, 
    					 R.string.audio_context_menu_notification_sound);
    		}
    		
    		if (mEnableAlarmSound) {
    			menu.add(CONTEXT_GROUP_ALARM, 
    					 adapterContextMenuInfo.position, 
    					 ContextMenu.NONE, 
    					 R.string.audio_context_menu_alarm_sound);
    		}
    		
    		if (mEnableShareSound) {
    			menu.add(CONTEXT_GROUP_SHARE, 
    					 adapterContextMenuInfo.position, 
    					 ContextMenu.NONE, 
    					 R.string.audio_context_menu_share);
    		}
    	}
	}


	/**
	 * Called when a new Dialog is required.
	 */
	@Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog( int id ) {
        // Each dialog is built once per id and then cached by showDialog, so work needed on every
        // showing belongs in onPrepareDialog.
        Dialog dialog;
        
        switch( id ) {
        	
        case DIALOG_ABOUT:
        	dialog = DialogFactory.create( this );
            break;

            
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from( this );
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            mTrackInfoView = factory.inflate( 
            		                     R.layout.audio_track_info,
    	                                 null );
        	AlertDialog.Builder trackInfoBuilder
        		= new AlertDialog.Builder(this);
        	trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
        	trackInfoBuilder.setView(mTrackInfoView)
        	                .setPositiveButton(android.R.string.ok, new DialogClickFlagReset(this))
        	                .setOnCancelListener(new DialogCancelFlagReset(this));
        	AlertDialog trackInfoDialog = trackInfoBuilder.create();
        	dialog = trackInfoDialog;
        	break;
        	
        case DIALOG_GETTING_TRACK_INFO:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new CancelTrackInfoListener4(this));
        	break;
        	
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        
    	// Prepare to inflate the menu
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate( R.menu.audio_list_options_menu, menu );
    	
    	// Set the Intent for the share menu item
    	if (mEnableShareApp) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
    	        ShareActionProvider shareProvider 
    	        	= (ShareActionProvider) shareItem.getActionProvider();
    	        if (shareProvider != null) {
    	        	shareProvider.setShareHistoryFileName("share_history.xml");
    	        	// The share intent is built once, when the menu is created, so it reflects the
    	        	// state at that moment.
    	        	shareProvider.setShareIntent(createShareIntent());
    	        }
			}
		} else {
			menu.removeItem(R.id.share);
		}

    	// Only show the Refresh menu item if the playlist is expandable
    	ActionBarHelper.inflateCommonMenu(inflater, menu);
    	// mRefreshAction is non-null only while a refresh item exists; showRefreshProgress relies
    	// on that to decide whether to defer the spinner.
    	if (mNeedRefreshAction) {
    		mRefreshAction = menu.findItem(R.id.refresh);
    		
    		if (mDisplayRefreshInProgress) {
    			// The Refresh menu item did not exist when the progress
    			// was requested. Show it now.
    			showRefreshProgress();
    		}
    	} else {
    		mRefreshAction = null;
    		menu.removeItem(R.id.refresh);
    	}
      	
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    protected void onDestroy() {    	
    	LifecycleTracker.onDestroy(this);
    	super.onDestroy();
    	mTimeBlinker.stop();
    	
    	// Clear references to help the garbage collector
		if (mTrackInfoLoadTask != null) {
			// Cancel currently running task, if any
    		mTrackInfoLoadTask.cancel(true);
    		mTrackInfoLoadTask = null;
    	}

    	mCurrentTrackInfo = null;
    	mAudioService = null;
    	
    	// Both the image drawable and the background drawable are dropped, so the bitmap is no
    	// longer held by this view.
    	if (mBackgroundImageView != null) {
			mBackgroundImageView.setImageDrawable(null);
			mBackgroundImageView.setBackgroundDrawable(null);
    		mBackgroundImageView = null;
    	}
    }
    
    @Override
    protected void onListItemClick( ListView l, 
    						        View v, 
    						        int position, 
    						        long id ) {
    	
    	// Rows whose position plus mPositionOffset is negative map to no playlist index and are
    	// not played.
    	if ( ( position + mPositionOffset ) >= 0 ) {
			playTrack( position + mPositionOffset );
			
			// Log the action
			Analytics.sendEvent("Audio", "Play", "Audio63680");
		}

    	super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop:
            	if ( mAudioService != null ) {
					startService( new Intent(
							mAudioService.getStopAction(), 
							null, 
							this, 
							mAudioService.getClass()
					) );
				}
            	
            	handled = true;
            	break;
        	
        	case R.id.refresh:
                // Save the list position, then refresh the playlist
        		savePlaybackPosition();
            	// The position is saved first so that refreshList restores it when the expanded
            	// playlist arrives.
            	expandPlaylist();
            	
            	// Log the action
    			Analytics.sendEvent("Audio", "Refresh", "Audio63680");
    			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
            	
            	handled = true;
    		    break;
    		    
        	case R.id.share:
        		startActivity(createShareIntent());
        		handled = true;
                break;
        			
    		// The shuffle items leave handled false, so ActionBarHelper.handleMenuItem and super
    		// see them too.
    		case R.id.shuffle_mode_on:
    			setShuffleMode( PlayOrder.SHUFFLE, null );
    			break;
    			
    		case R.id.shuffle_mode_off:
    			setShuffleMode( PlayOrder.SEQUENTIAL, null );
    			break;
    			
    		// The repeat items count as handled only when a playlist exists; without one the mode
    		// is not changed here.
    		case R.id.repeat_mode_off:
    			if ( mPlaylist != null ) {
    				setRepeatMode( RepeatMode.OFF, null );
    				handled = true;
    			}
    			break;
    			
    		case R.id.repeat_mode_single:
    			if ( mPlaylist != null ) {
    				setRepeatMode( RepeatMode.ONE_TRACK, null );
    				handled = true;
    			}
    			break;
    			
    		case R.id.repeat_mode_all:
    			if ( mPlaylist != null ) {
    				setRepeatMode( RepeatMode.ALL_TRACKS, null );
    				handled = true;
    			}
    			break;
        	
        	case R.id.goto_current_track:
        		AudioService service = mAudioService;
        		if ( service != null && mPlaylist != null &&
        				mPlaylist.isSamePlaylist( service.getPlaylist() ) &&
        				mPlaylist.getCurrentIndex() != -1 ) {
        			getListView().setSelection( mPlaylist.getCurrentIndex() - mPositionOffset );
        		} else {
    				Toast toast = Toast.makeText( 
					        this,
					        R.string.no_current_track,
					        Toast.LENGTH_LONG );
    				toast.show();
        		}
        		
        		handled = true;
    			break;
    			
    		default:
    			break;
        }

		// handled short-circuits, so ActionBarHelper.handleMenuItem and super run only for items
		// not handled above.
		return( handled ||
				ActionBarHelper.handleMenuItem(this, item) ||
				super.onOptionsItemSelected( item ) );
    }
    
    
    @Override
    protected void onPause() {
    	LifecycleTracker.onPause(this);
        super.onPause();

        // Saved on every pause so that refreshList can restore the row once the activity is
        // recreated.
        savePlaybackPosition();

        // Cleared here; during a configuration change onRetainNonConfigurationInstance runs after
        // onPause and sets it again.
        mRetainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	
    	switch (id) {
    	case DIALOG_TRACK_INFO:
    		// The fields are filled only when mShowingTrackInfo is set. Each optional section
    		// shows its heading, divider and text together, or hides all three when the text is
    		// null or empty.
    		if (mShowingTrackInfo) {
    			if (mTrackInfoView != null) {
	    			TextView textView = (TextView) 
		                                mTrackInfoView.findViewById(R.id.title_text);
		            if ( textView != null ) {
		            	// An empty title falls back to track_has_no_title rather than hiding the
		            	// row.
		            	if (mTrackTitleText != null && mTrackTitleText.length() > 0) {
		            		textView.setText(mTrackTitleText);
		        	    } else {
		        		    String trackTitle = getString(R.string.track_has_no_title);
		        		    textView.setText(trackTitle);
		        	    }
		            }
	
		            View headerView = mTrackInfoView.findViewById(R.id.artist_heading);
	            	View dividerView = mTrackInfoView.findViewById(R.id.artist_line);
	            	TextView artistView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
	            	if ( mTrackArtistText != null && mTrackArtistText.length() > 0) {
	            		if (headerView != null) {
	            			headerView.setVisibility(View.VISIBLE);
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility(View.VISIBLE);
	            		}
	            		if (artistView != null) {
	            			artistView.setText( mTrackArtistText );
	            			artistView.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (headerView != null) {
	            			headerView.setVisibility( View.GONE );
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility( View.GONE );
	            		}
	            		if (artistView != null) {
	            			artistView.setVisibility(View.GONE);
	            		}
	            	}
	
	            	headerView = mTrackInfoView.findViewById(R.id.album_heading);
	            	dividerView = mTrackInfoView.findViewById(R.id.album_line);
	            	TextView albumView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
	            	if ( mTrackAlbumText != null && mTrackAlbumText.length() > 0) {
	            		if (headerView != null) {
	            			headerView.setVisibility(View.VISIBLE);
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility(View.VISIBLE);
	            		}
	            		if (albumView != null) {
	            			albumView.setText( mTrackAlbumText );
	            			albumView.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (headerView != null) {
	            			headerView.setVisibility( View.GONE );
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility( View.GONE );
	            		}
	            		if (albumView != null) {
	            			albumView.setVisibility(View.GONE);
	            		}
	            	}
	
	            	headerView = mTrackInfoView.findViewById(R.id.year_heading);
	            	dividerView = mTrackInfoView.findViewById(R.id.year_line);
	            	TextView yearView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
	            	if ( mTrackYearText != null && mTrackYearText.length() > 0) {
	            		if (headerView != null) {
	            			headerView.setVisibility(View.VISIBLE);
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility(View.VISIBLE);
	            		}
	            		if (yearView != null) {
	            			yearView.setText( mTrackYearText );
	            			yearView.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (headerView != null) {
	            			headerView.setVisibility( View.GONE );
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility( View.GONE );
	            		}
	            		if (yearView != null) {
	            			yearView.setVisibility(View.GONE);
	            		}
	            	}
	
	            	headerView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
	            	dividerView = mTrackInfoView.findViewById(R.id.shoutcast_line);
	            	TextView shoutcastView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
	            	if ( mTrackShoutcastText != null && mTrackShoutcastText.length() > 0) {
	            		if (headerView != null) {
	            			headerView.setVisibility(View.VISIBLE);
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility(View.VISIBLE);
	            		}
	            		if (shoutcastView != null) {
	            			shoutcastView.setText( mTrackShoutcastText );
	            			shoutcastView.setVisibility(View.VISIBLE);
	            		}
	            	} else {
	            		if (headerView != null) {
	            			headerView.setVisibility( View.GONE );
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility( View.GONE );
	            		}
	            		if (shoutcastView != null) {
	            			shoutcastView.setVisibility(View.GONE);
	            		}
	            	}
	
	            	headerView = mTrackInfoView.findViewById(R.id.description_heading);
	            	dividerView = mTrackInfoView.findViewById(R.id.description_line);
	            	TextView descriptionView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
	            	if ( mTrackDescriptionText != null && 
	            		 mTrackDescriptionText.length() > 0 ) {
	            		if (headerView != null) {
	            			headerView.setVisibility(View.VISIBLE);
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility(View.VISIBLE);
	            		}
	            		if (descriptionView != null) {
	            			descriptionView.setText( mTrackDescriptionText );
	            			descriptionView.setVisibility(View.VISIBLE);
	            			
	            			ScrollView scrollview 
	        					= (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
	        				if (scrollview != null) {
	        					// Posted so the scroll runs after the dialog's views have been
	        					// laid out.
	        					scrollview.post(new ScrollToPositionTask10(
	        						this, 
	        					    scrollview
	        					));
	        				}
	            		}
	            	} else {
	            		if (headerView != null) {
	            			headerView.setVisibility(View.GONE);
	            		}
	            		if (dividerView != null) {
	            			dividerView.setVisibility(View.GONE);
	            		}
	            		if (descriptionView != null) {
	            			// Empty description - don't show the widget
	            			descriptionView.setVisibility(View.GONE);
	            		}
	            	}
    			}
    		}
    		break;
    		
    		
    	// Runs on every showing, so each showing starts a new load for mCurrentTrackInfo.
    	case DIALOG_GETTING_TRACK_INFO:
    		// Get the audio item whose info is being loaded, if any
    		AudioItem displayItem = mCurrentTrackInfo;
    		if (displayItem != null) {
    			// Items where getType().isLiveStream() holds go to RemoteTrackInfoTask with
    			// getUri(). All others read metadata locally, from the assets when isAsset() holds.
    			if (displayItem.getType().isLiveStream()) {
    				// Stream
    				mCurrentTrackInfo = displayItem;
    				TrackInfoLoadedCallbackAlt loadCallback
    				    = new TrackInfoLoadedCallbackAlt(this, displayItem);
    				RemoteTrackInfoTask trackInfoTask 
    					= new RemoteTrackInfoTask(loadCallback);
					mTrackInfoLoadTask = trackInfoTask;
					trackInfoTask.execute(
						new String[]{ displayItem.getUri() }
					);    				
				} else {
					mCurrentTrackInfo = displayItem;
    				TrackInfoLoadedCallback2 loadCallback2 =
    					new TrackInfoLoadedCallback2(this, displayItem);

					if (displayItem.isAsset()) {
						// File in the assets
						MetadataRetrieverTask retrieverTask =
								new MetadataRetrieverTask(loadCallback2);
						mTrackInfoLoadTask = retrieverTask;

						try {
							// Asset path example: folder "audio" and getUri() "t1.mp3" give
							// "audio/t1.mp3". A null or empty folder leaves getUri() unchanged.
							String uri = displayItem.getUri();
							String playlistFolder = (mPlaylist != null) ? mPlaylist.getFolder() : null;
							String fullUri =
								( (playlistFolder != null && !"".equals(playlistFolder)) ?
									playlistFolder + "/" + uri :
									uri
								);

							AssetFileDescriptor descriptor = getAssets().openFd(
								fullUri
							);
							retrieverTask.execute(
								new AssetFileDescriptor[]{ descriptor }
							);
						} catch (IOException e) {
							// On failure the task and item are cleared, and the error is shown
							// through mHandler after this method returns.
							e.printStackTrace();
							mTrackInfoLoadTask = null;
							mCurrentTrackInfo = null;

							if (mHandler != null) {
								ShowTrackInfoErrorTask2 errorTask2 =
										new ShowTrackInfoErrorTask2(this, displayItem);
								mHandler.post(errorTask2);
							}
						}
					} else {
						MetadataLoadTask getMetadata =
								new MetadataLoadTask(loadCallback2);
						mTrackInfoLoadTask = getMetadata;
						getMetadata.execute(
								new String[]{displayItem.getUri()}
						);
					}
    			}
			} else {
				// Audio item was null
				if (mHandler != null) {
					// A null item gets the error through mHandler, and the failure is logged.
					mHandler.post(new UnableToGetTrackInfoTask(this));
				}
				
				// Log the problem
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
    		break;
    		
    	case DIALOG_ABOUT:
    		DialogFactory.prepare(dialog);
    		break;
    	}
    }
    
    
	/**
	 * Called before the menu is displayed. It may be called multiple times, each time the
	 * menu is displayed.
	 */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {

    	// Runs before each display, so the checked items follow the stored modes even after the
    	// buttons change them.
    	MenuItem parentMenuItem = menu.findItem( R.id.shuffle_mode );
    	if ( parentMenuItem != null ) {
    		SubMenu submenu = parentMenuItem.getSubMenu();
    		if ( submenu != null ) {
    			int selectedItem;
    			// Any mode other than SEQUENTIAL checks the "on" item.
    			if ( getShuffleMode() == PlayOrder.SEQUENTIAL ) {
    				selectedItem = R.id.shuffle_mode_off;
    			} else {
    				selectedItem = R.id.shuffle_mode_on;
    			}
    			
    			MenuItem selectedMenuItem = submenu.findItem( selectedItem );
    			if ( selectedMenuItem != null ) {
    				selectedMenuItem.setChecked( true );
    			}
    		}
    	}
    	
    	parentMenuItem = menu.findItem( R.id.repeat_mode );
    	if ( parentMenuItem != null ) {
    		SubMenu submenu = parentMenuItem.getSubMenu();
    		if ( submenu != null ) {
    			
    			RepeatMode mode = getRepeatMode();
    			
    			int selectedItem;
    			switch ( mode ) {
    			case OFF:
    				selectedItem = R.id.repeat_mode_off;
    				break;
    				
    			case ONE_TRACK:
    				selectedItem = R.id.repeat_mode_single;
    				break;
    						
    			case ALL_TRACKS:
    				selectedItem = R.id.repeat_mode_all;
    				break;
    						
    			default:
    				selectedItem = R.id.repeat_mode_off;
    				break;
    						
    			}
    			
    			
    			MenuItem selectedMenuItem = submenu.findItem( selectedItem );
    			if ( selectedMenuItem != null ) {
    				selectedMenuItem.setChecked( true );
    			}
    		}
    	}
    	
    	return( super.onPrepareOptionsMenu( menu ) );
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	if (mPlaylistIsExpandable) {
	    	LifecycleTracker.onRestart();
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
    	super.onRestoreInstanceState(savedState);

        // Held until onResume, where it is applied once and then cleared.
        mListState = savedState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// Cleared after use so later resumes keep the current scroll position.
    	if (mListState != null) {
            getListView().onRestoreInstanceState(mListState);
            mListState = null;
		}

    	LifecycleTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks that a configuration change is in progress; onPause clears it.
    	mRetainingConfig = true;
    	return(super.onRetainNonConfigurationInstance());
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

    	mListState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", mListState);
        
        // Saved only when set. Otherwise onCreate reads null, which counts as no pending
        // track-info load.
        if (mCurrentTrackInfo != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", mCurrentTrackInfo);
        }
        
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll position is saved only while the dialog is showing; otherwise onCreate reads
        // the default 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
			// Save the scroll position of the dialog
        	View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				mTrackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
	    	}
        }
        // These key names must match the reads in onCreate.
        savedInstanceState.putString("TrackInfoTitle", mTrackTitleText);
        savedInstanceState.putString("TrackInfoAlbum", mTrackAlbumText);
        savedInstanceState.putString("TrackInfoArtist", mTrackArtistText);
        savedInstanceState.putString("TrackInfoYear", mTrackYearText);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackShoutcastText);
        savedInstanceState.putString("TrackInfoDescription", mTrackDescriptionText);
        
        // Determine if the progress spinner should be displayed
        // when the Refresh button appears
        boolean showProgress = 
        		mDisplayRefreshInProgress;
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        
        savedInstanceState.putString("StatusText", mStatusText);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	LifecycleTracker.onStart(this);
        
		ActionBarHelper.updateActionBar(getSupportActionBar(), mThemeId);
        
        mPlayerType = PodcastPreferences.getPlayerType(this);
        
        // Binds only when neither connected nor already binding; onStop resets both flags after
        // unbinding.
        if (!mServiceConnected && 
        		!mServiceBound) {
            mServiceBound = true;

			// Bind to the background audio player service.
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", 
				                             null, 
				                             this, 
				                             AudioService.class );
	    	intent.putExtra( "com.dorvitor.english.extra.PLAYER_TYPE", 0 );
			bindService( intent, mConnection, Context.BIND_AUTO_CREATE );
        } 
        
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// nulls the field. Registrations therefore stay paired across start/stop cycles.
		if (mPlaybackServiceReceiver == null) {
			IntentFilter receiverFilter 
				= new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED"
			);
			receiverFilter.addAction(
				"com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
			);
			receiverFilter.addAction(
				"com.dorvitor.english.broadcast.POSITION_CHANGED"
			);
			receiverFilter.addAction(
					"com.dorvitor.english.broadcast.TRACK_CHANGED"
			);
			receiverFilter.addAction(
				"com.dorvitor.english.broadcast.ERROR"
			);
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			mPlaybackServiceReceiver 
				= new Audio63680$AudioServiceReceiver( this );
            if (mPlaybackServiceReceiver != null) {
            	registerReceiver( mPlaybackServiceReceiver, receiverFilter );
            }
		}

		if (mSetRingtoneReceiver == null) {
			IntentFilter receiverFilter 
				= new IntentFilter(
			    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET"
			);
			receiverFilter.addAction(
					"com.dorvitor.english.SetRingtoneService.ERROR"
			);
			receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
			mSetRingtoneReceiver = new Audio63680$SetRingtoneReceiver( this );
            if (mSetRingtoneReceiver != null) {
            	registerReceiver( mSetRingtoneReceiver, receiverFilter );
            }
		}
		
		if (mPlaylistManagerReceiver == null) {
            IntentFilter receiverFilter 
			    = new IntentFilter("com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction(
        		        "com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            receiverFilter.addAction(
        		        "com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            receiverFilter.addAction(
        		        "com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            receiverFilter.addAction(
        		        "com.dorvitor.english.Audio63680.PlaylistManager.broadcast.ERROR"
            );
            receiverFilter.addCategory( Intent.CATEGORY_DEFAULT );
            
            mPlaylistManagerReceiver = new Audio63680$PlaylistManagerReceiver( this );
            if (mPlaylistManagerReceiver != null) {
            	registerReceiver( mPlaylistManagerReceiver, receiverFilter );
            } 
            
		}
		
		// Refreshes the seek bar on every start, since onStop cleared the cached view.
		updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// Save an expandable playlist unless the manager is already
    	// saving or expanding it
    	if (mPlaylistIsExpandable && 
			!Audio63680_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	
		if (mCacheRefreshTask != null) {
			mCacheRefreshTask.cancel( true );
			mCacheRefreshTask = null;
		}

    	// A live or pending connection is unbound. Both flags are reset together so that onStart
    	// binds again.
    	if (mServiceConnected || mServiceBound) {
        	unbindService(mConnection);
        	mServiceConnected = false;
        	mServiceBound = false;
    	}
		
    	if (mPlaybackServiceReceiver != null) {
        	unregisterReceiver(mPlaybackServiceReceiver);
        	mPlaybackServiceReceiver = null;
    	}

    	if (mSetRingtoneReceiver != null) {
        	unregisterReceiver(mSetRingtoneReceiver);
        	mSetRingtoneReceiver = null;
    	}
    	
        if (mPlaylistManagerReceiver != null) {
        	unregisterReceiver(mPlaylistManagerReceiver);
        	mPlaylistManagerReceiver = null;
        }
    	
    	// Clear fields to allow garbage collection to reclaim them
    	mTrackTitleView = null;
    	// The cached title and seek bar views are dropped; the setters look them up again on next
    	// use.
    	mSeekBar = null;
    	
    	// Also drops any pending spinner request, so it does not come back on the next menu
    	// creation.
    	hideRefreshProgress();
    	
        LifecycleTracker.onStop(this);
    	
        Analytics.startSession( this );
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
