/*
 * Activity that lists the tracks of one fixed playlist, plays them through a bound AudioService,
 * and shows the seekbar, elapsed and total time, play/pause buttons and the shuffle and repeat
 * indicators. In onCreate the playlist is either built at once from four resource arrays or, when
 * it is expandable, loaded as JSON by Audio63658_PlaylistManager. The manager's results come back
 * as broadcasts that Audio63658$PlaylistManagerReceiver installs through syncServicePlaylist and
 * updateListAdapter. onStart binds the service and registers three receivers, and onStop undoes
 * both, so broadcasts only reach the screen between those calls. Shuffle and repeat choices are
 * kept in the shared preferences file "com.dorvitor.english.AudioActivity" and read back each time
 * by getShuffleMode and getRepeatMode.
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

/**
 * Also acts as the View.OnClickListener for its own controls. One onClick dispatches play, pause,
 * stop, previous, next and the two indicator boxes by view id, and onCreate registers each of
 * them.
 */
public class Audio63658 extends SherlockListActivity implements View.OnClickListener {
	
	// Delay in milliseconds between screen updates
	private static final int SCREEN_UPDATE_DELAY = 1000;

	// Maximum age of the saved playlist when it is loaded, in milliseconds (24 hours)
	private static final long PLAYLIST_MAX_AGE = 86400000L;

	private static boolean autoPlayAllowed = true;

	/**
	 * A single static instance is shared by all instances of this Activity. onCreate asks it, with
	 * the "button_grid" key, whether the action bar home button should act as Up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means no navigation index has been chosen yet. onCreate then fills it from
	 * ActionBarHelper.getThemeId and keeps any value already set.
	 */
	int themeId = -1;

	// The Playlist object with the tracklist
	Playlist playlist;

	PlaylistLoader playlistLoadTask;
	private boolean playlistIsExpandable; // true if playlist expansion is enabled
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item and stores it in refreshMenuItem. When
	 * false, the item is removed from the menu. The flag is saved and restored with the instance
	 * state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Records a request to show refresh progress that arrived before the options menu existed.
	 * onCreateOptionsMenu calls showRefreshProgress again while it is set, and hideRefreshProgress
	 * clears it.
	 */
	private boolean startProgressWhenActionReady;
	
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and set back to null when refreshing
	 * is not offered, so the progress helpers check it before use.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Released in onDestroy, where both of its drawable slots are cleared and the field is
	 * dropped.
	 */
	private ImageView backgroundImageView;
	
	// Display rotation at the time the Activity was created
	private int lastRotation = -1; 

	/**
	 * Read by onPrepareDialog to decide whether to fill the track info dialog, and by onCreate
	 * when choosing the maximum playlist age. Carried across recreation in the saved state.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. The Track Info context action sets it, onPrepareDialog
	 * of the progress dialog starts the fetch for it, and it is parcelled into the saved state so
	 * a fetch can restart after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Inflated in onCreateDialog and searched again in onPrepareDialog and onSaveInstanceState, so
	 * it must exist before either of them can fill the dialog or read its scroll position.
	 */
	private View trackInfoView;

	// AsyncTask for asynchronously getting track info
	TrackInfoTask trackInfoTask;
	/**
	 * The six track info strings are shown by onPrepareDialog, and a null or empty one hides its
	 * whole section. All six are written in onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The last text passed to setTrackTitle. The receivers compare it with the no_track string,
	 * and it is saved so onCreate can show it again.
	 */
	String statusText;
	
	// Scroll position of the track info dialog
	int trackInfoScrollY;
	
	/**
	 * Added to list positions to get playlist indices, and subtracted to turn an index back into a
	 * row. It is private and only read in this class, so it keeps its default 0 and row 3 is
	 * playlist index 3.
	 */
	private int listOffset;
	
    /**
     * The bound audio service
     */
    AudioService audioService;

	// Set on a fresh start so the list is synced with the player once
	boolean needsPlayerSync;

	// Set while the Activity is being recreated for a configuration change
	private boolean retainingInstance;
	
	boolean blinkHidden = false;
	
	/**
	 * These flags are fixed here and never reassigned in this class. The ringtone, notification
	 * and alarm entries therefore stay out of the context menu and their handlers skip, while
	 * sharing stays available in both the context menu and the options menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    
    boolean audioCacheBound;
    
	/**
	 * Null until the cache connection provides it. While it is null, the download and delete
	 * context actions send intents to AudioCacheService, and the reset, stop-download and isCached
	 * paths do nothing.
	 */
	AudioCacheService audioCacheService;
	private ServiceConnection audioCacheConnection = new CacheServiceConnection24(this);
	
	/**
	 * The same connection object is passed to bindService in onStart and playTrack and to
	 * unbindService in onStop, as unbindService needs the object that was used to bind.
	 */
	private ServiceConnection audioServiceConnection = new PlayerServiceConnection9(this);
	
	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * ListView state handed from onRestoreInstanceState, or kept by onSaveInstanceState, to
	 * onResume. onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	// Toast to use for showing set repeat or set shuffle
	private Toast toast = null;

	// Status indicating the audio service is bound
	boolean audioServiceBound = false;

	/**
	 * Set as soon as bindService is called, before the connection reports back. Together with
	 * audioServiceBound it stops onStart from binding twice, and it lets onStop unbind a bind that
	 * is still pending.
	 */
	private boolean audioServiceBinding = false;

	// Blinks the current time while paused
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable12(this)); 

    /**
     * Created together with the Activity, so posted runnables run on the thread that created it.
     * onPrepareDialog uses it to post the error and no-info runnables.
     */
    private final Handler handler = new Handler();
    
    // Updates the progress seekbar
    Runnable seekBarUpdater = new ProgressUpdateRunnable7(this);

    /**
     * Looked up again by updateSeekBar and set to null in onStop. The receivers check it for null
     * before moving it.
     */
    SeekBar seekBar;

	/**
	 * Both buttons are found lazily. updatePlayButtons always makes exactly one of the pair
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Found lazily by setCurrentTime. stopTimeBlink does nothing until this lookup has happened.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, then
	 * unregistered and set to null in onStop, so it is registered at most once per start.
	 */
	private Audio63658$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio63658$AudioServiceReceiver audioServiceReceiver;
	private Audio63658$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and cleared in onStop.
	 */
	CacheRefreshTask11 cacheTask;

	/**
	 * Shows the status text in the track title view and keeps it for later.
	 * @param title The status text
	 */
	final void setTrackTitle(String title) {
		// Keep for later
		statusText = title;
		
		// The view is looked up again when needed because playTrack and onStop clear
		// trackTitleView. The text is stored in statusText even when the layout has no title view.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Build the "Listening to..." text for an item.
	 * @param selectedItem The AudioItem
	 * @return The "Listening to..." text i.e. the Title, Artist, Album and
	 * Year of the track, plus the URI for shoutcast streams.
	 */
	private String buildNowPlayingText (AudioItem selectedItem) {
		// Stays empty for a null item, or for one with neither a title nor a URI. The result is
		// then the listening_to text with an empty argument.
		String nowPlayingText = "";	
		
		if (selectedItem != null) {
			String trackTitle = selectedItem.getTitle();
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = selectedItem.getArtist();
				String album = selectedItem.getAlbum();
				String year = selectedItem.getYear();
				boolean bKnowArtist = artist != null && artist.length() > 0;
				boolean bKnowAlbum = album != null && album.length() > 0;
				boolean bKnowYear = year != null && year.length() > 0;
				
				// If we have the artist, album and/or year, add them in
				// brackets - if not, just show the title.
				if (bKnowArtist || bKnowAlbum || bKnowYear) {
					// Example: title "T", artist empty, album "B", year "Y" gives "T (B, Y)". Only
					// a year gives "T (Y)", and artist "A" with all three gives "T (A, B, Y)".
					nowPlayingText = trackTitle + " (";
					if (bKnowArtist) {
						nowPlayingText += artist;
						if (bKnowAlbum) {
							nowPlayingText += ", " + album;
						}
						if (bKnowYear) {
							nowPlayingText += ", " + year;
						}
					} else { // No artist
						if (bKnowAlbum) {							
							nowPlayingText += album;
							if (bKnowYear) {
								nowPlayingText += ", " + year;
							}
						} else { // No artist or album						
							if (bKnowYear) {
								nowPlayingText += year;
							}
						}
					}
					
					// Close the parentheses
					nowPlayingText += ")";
				} else { // No artist, album or year - who needs brackets?
					nowPlayingText = trackTitle;
				}
				
				// Add the URI for shoutcast streams
				if (selectedItem.shouldShareUri()) {
					// A title exists on this path, so the text is never empty here and the URI
					// always follows a space.
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += selectedItem.getUri();
				}
			} else { // No title
				// Without a title only the URI is used, and the shoutcast URI step above is not
				// reached, so the URI appears once.
				String path = selectedItem.getUri();
				if (path != null && path.length() > 0) {
					nowPlayingText = selectedItem.getUri();
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);		
	}

	/**
	 * Set the selected item as the phone's ringtone
	 * @param position The position in the playlist
	 * @param ringtoneType The RingtoneManager ringtone type
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		// Check external storage is available and writable
		String externalStorageState = Environment.getExternalStorageState();
		// Mounted external storage is checked first. Without it no item lookup happens and the
		// toast names the ringtone type.
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				// An out-of-range position leaves audioItem null, which leads to the
				// could-not-get-item toast instead of an exception.
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {				
					if (audioItem.getType().isLiveStream()) { // Is it a live stream?
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone can only be set on a device with telephony
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						
						// The file is set by SetRingtoneService. This Activity registers
						// SetRingtoneReceiver for that service's RINGTONE_SET and ERROR actions.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Have the service set the file as default ringtone
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
											
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the ringtone type name for a RingtoneManager.TYPE_XXXX
	 * @param ringtoneType A RingtoneManager.TYPE_XXXX
	 * @return The ringtone type, as a localised String
	 */
	private String getRingtoneTypeName (int ringtoneType) {
		String ringtoneTypeName = "";
		
		// Any value other than the three RingtoneManager types throws IllegalArgumentException,
		// and so does the toast code that calls this method with such a value.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}

	/**
	 * Update the list adapter with the playlist and restore the list scroll position
	 * @param lv The list view
	 */
	void updateListAdapter(ListView lv) {
		if (lv != null) {
			// The first call creates the PlaylistAdapter. Later calls put the current playlist
			// into the existing adapter instead of replacing it.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63658));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Scroll to last position, if we still have it
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// Reads the row and pixel offset that savePlaylistState wrote to this Activity's
				// own preferences. The defaults 0 and 0 scroll to the top.
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
			
				// The scroll is restored on every call, including when the playlist manager
				// reloads or expands the list, so the user keeps their place.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Sync with the player once after a fresh start
			if (needsPlayerSync && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 plays when the service is idle with a different playlist.
				if (audioService.isIdle() && !isServicePlaylist) {
					playTrack(0);
				}
				// The flag is cleared only after the sync has run. A call made before the service
				// is connected keeps the request for a later call, such as the one that follows
				// PLAYLIST_LOADED.
				needsPlayerSync = false;
			}
		}
	}

	/**
	 * Sets the shuffle mode indicator icon
	 */
	private void setShuffleIndicator(PlayOrder shuffleMode) {
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the shuffle mode on the Activity's playlist and on the service's
	 * playlist, updates the indicator and saves the mode.
	 */
	private void setPlaylistMode(PlayOrder shuffleMode, String toastMessage) {
		if (playlist != null) {
			// The Activity's playlist is shuffled first, so the service check below can compare
			// the service's order against the new local order.
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
    	// Update service even if not bound
    	Playlist serviceList = null;
    	if (audioService != null) {
    		serviceList = audioService.getPlaylist();
    	}
    	if (serviceList != null) {
        	serviceList.setPlayOrder(shuffleMode);
    		if (shuffleMode == PlayOrder.SHUFFLE) {
    			// Only shuffle the service's playlist if it is different
    			boolean bShuffle = true;
    			// With no local playlist, bShuffle stays true and the service list is always
    			// shuffled. Otherwise it is shuffled only when hasSameOrder reports that the two
    			// orders differ.
    			if (playlist != null) {
        			bShuffle = !serviceList.hasSameOrder(playlist);
    			} 
    			if (bShuffle) {
    				serviceList.shuffle();
    			}
    		} 
    	}
		
		// Set the shuffle indicator appropriately
		setShuffleIndicator(shuffleMode);
		
		// Save for the next time a media Activity is started
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		// Stored under PLAYLIST_MODE as the enum name, which getShuffleMode turns back into a
		// value with valueOf.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit updates the stored value before returning, so the getShuffleMode call in
				// updateIndicators or onPrepareOptionsMenu sees the new mode.
				editor.commit();
			}
		}

		// Show the toast
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the repeat mode indicator icon
	 */
	private void setRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
			case OFF:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK: // Repeat track
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS: // Repeat all
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Set the repeat mode.
	 * @param repeatMode The mode e.g. OFF
	 * @param toastMessage The message to display in the toast. If null or the
	 * empty string, no toast will be shown. 
	 */
	private void setRepeatMode (RepeatMode repeatMode, String toastMessage) {
		// The service and the playlist are updated separately and either may be null. The
		// indicator and the preference are updated regardless.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		// Set the repeat indicator appropriately
		setRepeatIndicator(repeatMode);

		// Save for the next time a media Activity is started, even if no player yet
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored as the enum name under REPEAT_MODE, which getRepeatMode reads back with
				// valueOf.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the toast, might be the empty string
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Shows a message in the reusable toast.
	 */
	private void showToast (String toastMessage) {	
		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is created on first use and then reused, so each shuffle or repeat toggle
			// changes the text of the same toast instead of creating another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);				
				toast.show();
			}
		}
	}

	/**
	 * Updates the state of the playback control buttons, i.e. play/pause 
	 */
	void updatePlayButtons (boolean isPlaying) {
		// Pause is shown only when the caller reports playing and the service holds this
		// Activity's playlist. For example, while the service plays a different playlist the play
		// button shows here.
		boolean isPlayingPlaylistTrack = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylistTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);			
		}
		if (pauseButton != null) {
			if (isPlayingPlaylistTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play the track at the specified index
	 * @param index The index of the track in the playlist
	 */
	void playTrack (int index) {
		if (playlist != null) {
			// The index is set on the local playlist even when no service is connected, so the
			// selection still moves.
			playlist.setCurrentIndex(index);
		}

		// The item is read through the adapter, so updateListAdapter must already have set one.
		// Nothing is sent to the service when the item is null.
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);
		if (selectedItem != null) {
			if (audioService != null) {
				// Hook up Playlist to service
				audioService.setPlaylist(playlist);


				// Tell service not to auto-pause
				audioService.setAutoResume(false);

				// The play action and class come from the service object itself, with the index
				// passed as TRACK_INDEX. Because startService is used, the service keeps running
				// after it is unbound.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				
				// Reset the track title view as it will update via broadcast
				trackTitleView = null;
				
				// Bind to service if we haven't already
				if (!audioServiceBound) {
					// Set binding status to true, even though we haven't finished binding yet
					audioServiceBinding = true;
					// Binding reuses the play intent. audioServiceBinding is set first so onStart
					// does not start a second bind while this one is pending.
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else { // Service should be bound and running, update the seekbar etc. 
					// Already bound, so the seekbar and buttons can be refreshed straight away
					// from the service.
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Sets the total playing time.
	 * @param time The formatted time
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the time elapsed in the currently-playing track. 
	 * @param time The formatted time
	 */
	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);			
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Returns true if the service is using this Activity's playlist.
	 */
	final boolean isPlayingPlaylist() {
		// False whenever the service or the playlist is null, so the receivers and the play
		// buttons ignore playback until both exist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
    private boolean hasTelephony () {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Builds the share intent with the "Listening to..." text
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		
		// A prepared service takes priority. Its now-playing text gets the listening_to wrapper
		// unless it is empty or equals no_track, and the URI is added for items that should share
		// it.
		if (audioService != null && audioService.isPrepared()) {
			String statusText = audioService.getNowPlayingText();
			if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, statusText);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());			
		}
		
		// Make up something if nothing's playing
		if (nowPlayingText.length() == 0) {
			String sources = ActionBarHelper.getTitle(this, themeId);
			nowPlayingText = getString(R.string.listening_to, sources);
		}
	
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
		
		return shareIntent;
	}
	
	/**
	 * Show the indeterminate progress indicator in the refresh menu item's
	 * ActionView if possible. If the menu item is not available yet, it is
	 * shown once the options menu is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
            // Showing the progress layout as the item's action view is what displays the spinner.
            // hideRefreshProgress sets the action view back to null.
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);				
            startProgressWhenActionReady = false;
		} else {
			// If not drawn yet, it will try again in onCreateOptionsMenu()
			startProgressWhenActionReady = true;
		}
	}

	/**
	 * Hides the indeterminate progress indicator in the ActionBar's refresh
	 * menu item.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		// Also cancels a deferred request, so a later onCreateOptionsMenu does not start a spinner
		// that is no longer wanted.
		startProgressWhenActionReady = false;
	}

    /**
     * Updates the seekbar and the time labels from the service
     */
    final void updateSeekBar () {
    	// Always looked up again, since onStop sets the field to null and the bar may belong to a
    	// newer layout.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
   		if (seekBar != null) {
   			// Only a service that holds this Activity's playlist drives the bar. In every other
   			// case the bar is disabled and nothing else is touched.
   			if (audioService != null && isPlayingPlaylist()) {
   				seekBar.setEnabled(true);

   				if (audioService.isPrepared()) {
   					// Set the MAX
   					seekBar.setMax(audioService.getDuration());

   					// The title is set only when trackTitleView was cleared by playTrack or
   					// onStop, so text that came from a broadcast is not overwritten.
   					if (trackTitleView == null) {
   						setTrackTitle(audioService.getNowPlayingText());
   					}

   					// Set the progress bar position
   					int currentPosition = audioService.getPosition();
   					// A position of -1 means there is none yet, and 0:00 is shown.
   					if (currentPosition != -1) {
   						seekBar.setProgress(currentPosition);
   						setCurrentTime(TimeFormatter.format(currentPosition));
   					} else {
   						seekBar.setProgress(0);
   						setCurrentTime("0:00");
   					}

   					// Set the total time
   					int totalTime = audioService.getDuration();
   					// A duration of -1 shows 0:00 as the total time.
   					if (totalTime != -1) {
   						setTotalTime(TimeFormatter.format(totalTime));
   					} else {
   						setTotalTime("0:00");
   					}

       				// Keep updating while the service is playing
   					if (audioService.isPlaying()) {
   						// seekBarUpdater is scheduled SCREEN_UPDATE_DELAY (1000 ms) later, and
   						// only while the service is playing.
   						seekBar.postDelayed(seekBarUpdater, SCREEN_UPDATE_DELAY);
   					} 			
   				} else {
   					seekBar.setProgress(0);
   				}

   				// Update the seekbar as the position is moved
   				seekBar.setOnSeekBarChangeListener(new SeekBarListenerV2(this));
    			
   				updatePlayButtons(audioService.isPlaying());
       		} else {
       			seekBar.setEnabled(false);
       		}
   		}
    }

	/**
	 * Returns true if the cached file for the URI exists
	 */
	boolean isCached(String uri) {
		// A null or empty URI, or a cache service that is not connected, gives false without
		// touching the file system.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Syncs the selected track and player state of a new playlist with the
	 * service's playlist, then hands it to the service.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist playlistUsedByService = audioService.getPlaylist();
			if (playlistUsedByService != null) {
				// When the service already holds this Activity's current playlist object, the
				// index is not matched. Only the player state is copied.
				if (playlistUsedByService != playlist) {
					// Only change indices etc. if this playlist is the same one
					if (!playlistUsedByService.isSamePlaylist(newPlaylist)) {
						// A different playlist in the service is left alone: nothing is copied,
						// and the service is not switched to newPlaylist.
						return;
					}
					// Synchronise the index
					int selectedIndex = playlistUsedByService.getCurrentIndex();
					// The index is recomputed when the service has no current index, or when
					// newPlaylist's item at that index is not the service's current item. It is
					// looked up by item first, then by URI. If neither is found it stays -1 and
					// newPlaylist keeps its own index.
					if (!newPlaylist.isValidIndex(selectedIndex) || !AudioItem.isSame(newPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							selectedIndex = newPlaylist.indexOf(selectedItem);
							if (selectedIndex == -1) {
								selectedIndex = newPlaylist.indexOfUri(selectedItem.getUri());
							}
						} else {
							selectedIndex = -1;
						}
					}
					// Example: the service index is 4 but newPlaylist's item 4 is not the current
					// item. indexOf finds the item at 2, so newPlaylist's index becomes 2. If both
					// lookups return -1, the index is left as it was.
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				// Synchronise the player state
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached when the service has no playlist or has one that matches newPlaylist. In
			// both cases the service switches to newPlaylist.
			audioService.setPlaylist(newPlaylist);
		}
	}

	/**
	 * Stops blinking the current time and shows it
	 */
	void stopTimeBlink() {
		// Both steps need setCurrentTime to have found currentTimeView. Making the view visible
		// means a blink that stopped halfway does not leave the time hidden.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts blinking the current time
	 */
	void startTimeBlink() {
		if (timeBlinker != null) {
			// The blinker is started without checking whether it is already running.
			timeBlinker.start();
		}
	}

	/**
	 * Resets the seekbar and the current time
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// The time label is set even when the layout has no seekbar.
		setCurrentTime("0:00");
	}

	/**
	 * Updates the shuffle and repeat indicators from the saved modes
	 */
	void updateIndicators() {
		// Both icons come from the saved preferences, not from the playlist, so they show the last
		// choice the user made.
		setShuffleIndicator(getShuffleMode());
		setRepeatIndicator(getRepeatMode());
	}

	/**
	 * Asks the playlist manager to expand the playlist
	 */
	final void expandPlaylist() {
		// The request goes to the playlist manager service with the EXPAND action. Its answer
		// comes back as PLAYLIST_EXPANDED or ERROR, both handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.dorvitor.english.Audio63658.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63658_PlaylistManager.class);
		// Built without tracks but with the saved order and repeat modes. The same id is used as
		// the playlist built in onCreate.
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Audio63658/playlist_470565_492409_63658").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			// Published in the manager's static slot before the request, so the manager and
			// PlaylistManagerReceiver both work on this object.
			Audio63658_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63658_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63658_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63658_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63658_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63658_playlist.json");
			// The manager is asked to save after expanding, into the same JSON file that onCreate
			// loads.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner is hidden again by the PLAYLIST_EXPANDED branch or by an ERROR_EXPANDING
			// status in PlaylistManagerReceiver.
			showRefreshProgress();
		} else {
			// When building fails, no request is sent and the list is refreshed with the current
			// playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Gets the saved repeat mode, or the playlist's or service's one
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// valueOf never returns null, and a stored name that is not a RepeatMode throws
			// IllegalArgumentException. The fallbacks below are therefore reached only if
			// getSharedPreferences returned null.
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Gets the saved shuffle mode, or the playlist's or service's one
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// Same lookup as getRepeatMode, using the PLAYLIST_MODE key and defaulting to
			// SEQUENTIAL.
			shuffleMode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list scroll position and the playlist state
	 */
	private void savePlaylistState() {
		// Example: the first visible row is 5 and it is scrolled 12 px above the top. That stores
		// listIndex 5 and listTop -12, which updateListAdapter passes to setSelectionFromTop.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// An empty list has no first child, so the offset is stored as 0.
		int listTop = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The player state and current index are stored only when there is a playlist.
					// The scroll values are written either way.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Asks the playlist manager to save the playlist
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63658.PlaylistManager.action.SAVE", null, this,
				Audio63658_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63658_playlist.json");
		// Published in the manager's static slot before startService, the same slot that
		// expandPlaylist fills and PlaylistManagerReceiver reads.
		Audio63658_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// LifecycleTracker is told first, then the base class handles the back press.
		LifecycleTracker.onBackPressed(this);			
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Hook up Playlist to service
					audioService.setPlaylist(playlist);


					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play uses the playlist's current index, or 0 when there is no playlist.
					// Unlike playTrack, it never binds to the service.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
					// The PLAYER_TYPE extra is always 0 here, as it is in onStart. The playerType
					// field is not passed.
					serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63658");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					// Pause and stop send the service's own action to the service, whichever
					// playlist it is playing.
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// Only moves the service when it holds this playlist. Otherwise prev and next just
				// move the local selection and redraw the list, without playing anything.
				if (isPlayingPlaylist()) {
					// Skip to the previous track in the service
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					// Skip to the next track in the service
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();			
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggle SEQUENTIAL/SHUFFLE playlist mode
				PlayOrder playlistMode = getShuffleMode();
				// Toggles from the saved mode. For example, a saved SEQUENTIAL switches to SHUFFLE
				// and shows the shuffle-on toast.
				if (playlistMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Toggle OFF/ONE_TRACK/ALL_TRACKS repeat mode
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF: // OFF -> REPEAT ONE
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK: // REPEAT ONE -> REPEAT ALL
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS: // REPEAT ALL -> REPEAT OFF
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {		
		boolean result = true;
		// The item id holds the list row, set in onCreateContextMenu, and the group id picks the
		// action. listOffset turns the row into a playlist index.
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			
			// onCreateContextMenu adds only groups 1, 2, 3, 4 and 6. The other group ids are
			// handled here too, for any such items that reach this method.
			switch (item.getGroupId()) {
			case 1: // Ringtone
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Notification sound
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Alarm sound
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // Share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String shareText = buildNowPlayingText(selectedItem);		
							
							// Make up something if there is no text
							if (shareText.length() == 0) {
								// Same fallback as createShareIntent: the action bar title for
								// themeId stands in for the track.
								String sources = ActionBarHelper.getTitle(this, themeId);
								shareText = getString(R.string.listening_to, sources);
							}
							
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();		
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) { 
						startActivity(shareIntent);
					}
				}
				break;

			case 6: // Track Info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						pendingTrackInfoItem = selectedItem;
						// The item is stored for later, and onPrepareDialog of the progress dialog
						// picks the fetch method for it.
						showDialog(DIALOG_PROGRESS_ANIMATION);
					}
				}
				break;

			case 11: // Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded. The cache
					// service is called directly when it is connected, and otherwise a DOWNLOAD
					// intent is sent with AUTOPLAY true.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);						
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
		
							startService(intent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63658");
					}
				}
				break;

			case 12: // Download (in background)
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {						
						if (audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);						
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
							// Same as the case above, but AUTOPLAY is false, so the download runs
							// without starting playback.
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
		
							startService(intent);
						}
					}
				}
				break;

			case 13: // Stop Download
				// Stopping a download needs the connected cache service. There is no intent
				// fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;

			case 14: // Play
				playTrack(position);
				Analytics.sendEvent("Audio", "Play", "Audio63658");
				break;

			case 15: // Play
				playTrack(position);
				Analytics.sendEvent("Audio", "Play", "Audio63658");
				break;

			case 16: // Pause/resume the current track
				if (audioService != null) {
					// Pause and stop act only on the track the service is currently playing from
					// this playlist. Any other position is ignored.
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) { 
																			
						// Tell service not to auto-pause
						audioService.setAutoResume(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 17: // Stop
				if (audioService != null) {
					if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) { 
																			
						// Tell service not to auto-pause
						audioService.setAutoResume(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 18: // Reset (to start)
				if (audioService != null && playlist != null) {
					boolean bChanged = false;
					// For the current track, the player seeks to 0 and the cached position is
					// cleared. For any other track, only the cached position is reset, which needs
					// the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) { 
												
						// Tell service not to auto-pause
						audioService.setAutoResume(false);
			
						audioService.seekTo(0);
							
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(position), 0);						
						}

						bChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(position), 0);						
						bChanged = true;
					}
					// The list is redrawn only when something was actually reset.
					if (bChanged) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete File
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							// Deleting goes through the cache service when it is connected, and
							// otherwise through a DELETE intent for the item's URI.
							audioCacheService.deleteFile(selectedItem.getUri());
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);						
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
		
							startService(intent);
						}
					}
				}
				break;
		
			default:
				// Unknown groups, and items whose id is -1, are passed to the base class.
				result = super.onContextItemSelected(item);
				break;
		
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID); 
			// The music controls are inflated into the ViewStub before any lookups, so the play,
			// pause and time views below can be found.
			View musicControls = stub.inflate();
			if (musicControls == null) { 
				stub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView)musicControls.findViewById(R.id.track_title); 
				if (title != null) {
					try {
						// ColorParser may throw for a bad colour string. The layout's own colour
						// then stays.
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore it if colour is invalid
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}

		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
		}

		Analytics.initTrackers(this);	

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		// get list view
		ListView lv = getListView();
		// A long press on a row calls onCreateContextMenu.
		registerForContextMenu(lv);

		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			BackgroundImageLoader.load(backgroundImageView, getResources(), R.drawable.audio63658_background_image);
		}

		boolean needTrackInfo;

		// Restores the track info, status text and refresh flags. needTrackInfo marks a fetch or
		// dialog that was in progress before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Shows the saved status text before the service has reported anything.
				setTrackTitle(statusText);
			}

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needTrackInfo = false;
		}
		
		// Only a fresh start asks updateListAdapter to sync with the player. A recreated Activity
		// leaves the service alone.
		needsPlayerSync = savedInstanceState == null;

		// If the manager is already loading, for example across a rotation, no new request is
		// sent. The result arrives through the receiver that onStart registers.
		if (!Audio63658_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63658_track_types, R.array.Audio63658_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
	
				// Load the saved playlist asynchronously; no age limit is
				// allowed while track info is being shown or restored
				long maxAgeMillis = !showingTrackInfo && !needTrackInfo ? PLAYLIST_MAX_AGE : 0L;
				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
				// receiver reacts to the latter by calling expandPlaylist.
				Intent serviceIntent = new Intent("com.dorvitor.english.Audio63658.PlaylistManager.action.LOAD", null, this, Audio63658_PlaylistManager.class);
				serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63658_playlist.json");
				serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);				
	
				startService(serviceIntent);
			} else {
				// When the playlist is not expandable, it is built here from the file, title,
				// description and type arrays and shown at once.
				playlist = new PlaylistBuilder(this).setId("Audio63658/playlist_470565_492409_63658").setTracks(this, R.array.Audio63658_track_files, R.array.Audio63658_track_titles, R.array.Audio63658_track_descriptions, R.array.Audio63658_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(lv);
			}
		} else {
			if (savedInstanceState == null) {
				// On recreation these flags were already restored from the bundle above, so they
				// are computed only on a fresh start.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63658_track_types, R.array.Audio63658_track_files);
			}

			// Show progress if the playlist is still being expanded
			if (Audio63658_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Allow volume control by user in Activity itself
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if (display != null) {
			// The current display rotation is stored when the Activity is created.
			lastRotation = display.getRotation();
		} 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position becomes the item id of every entry, and onContextItemSelected adds
		// listOffset to it again.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle()); 

				// Track info is offered only when the item exists. The entries below need only a
				// valid index.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when hasTelephony is true; see setAsRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				// The ringtone entry also requires telephony, matching the check in setAsRingtone.
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_HELP:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
	       	LayoutInflater inflater = LayoutInflater.from(this);
	    	// A new view is inflated each time the dialog is created, and onPrepareDialog fills it
	    	// on every showing.
	    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)				
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DismissClickListenerV2(this))
			.setOnCancelListener(new DismissCancelListenerV2(this))
			.create();
			break;
		case DIALOG_PROGRESS_ANIMATION:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskListenerV2(this));
			break;
		default:
			dialog = super.onCreateDialog(id);								
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share, unless disabled
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
		        // Obtain the provider
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
			    if (shareActionProvider != null) {
				    shareActionProvider.setShareHistoryFileName("share_history.xml");
				    shareActionProvider.setShareIntent(createShareIntent());
			    }
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		if (needRefreshAction) {
			// refreshMenuItem has to be set before showRefreshProgress, so that a deferred request
			// can attach the spinner.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
	    
	    return super.onCreateOptionsMenu(menu);
	}
		
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		// The time blinker is stopped once the Activity is destroyed.
		timeBlinker.stop();
		
		
		// Cancel any getting track info
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
    	pendingTrackInfoItem = null;
    	
    	// Only the reference is dropped here. Unbinding already happened in onStop.
    	audioService = null;
    	
    	if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			// Both the image and the background drawable are cleared, so the view no longer holds
			// either image.
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
    	}
	}

	@Override
	protected void onListItemClick (ListView l, View view, int position, long id) {
		// Negative indices are skipped. With listOffset at 0, every row plays.
		int index = position + listOffset;		
		
		// Play the selected item
		if (index >= 0) {
			playTrack(index);

			Analytics.sendEvent("Audio", "Play", "Audio63658");
		}
		
		super.onListItemClick(l, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
	    switch (item.getItemId()) {
	
	    case R.id.stop:
    		if (audioService != null) {
	    		// Send the actual stop intent
	    		Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	startService(serviceIntent);
    		}
	    	break;
		case R.id.refresh:
			// Save where we were at, since we might take a while to start
			// updating the Activity list
			savePlaylistState();
			// Expanding rebuilds the playlist through the manager, and the scroll position saved
			// just before is restored by updateListAdapter when the result arrives.
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63658");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items always return false, so ActionBarHelper and the base class also
			// see them.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			result = false;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			result = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				// With a playlist, the inner break leaves result true. Only when there is no
				// playlist does the item fall through to the helpers, and then the mode is not
				// changed.
				setRepeatMode(RepeatMode.OFF, null);
				break;
			}
			result = false;
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				break;
			}
			result = false;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				break;
			}
			result = false;
			break;
			
		case R.id.goto_current_track:
			AudioService service = audioService;
			if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())
					&& playlist.getCurrentIndex() != -1) {
				// Turns the playlist index back into a list row. This happens only when the
				// service holds this playlist and a track is selected.
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			break;		
			
		default:
			result = false;
			break;
	    }
	    
	    // If not processed, try the ActionBarHelper
	    if (!result) {
	    	// Items not handled here are offered first to ActionBarHelper and then to the base
	    	// class.
	    	result = ActionBarHelper.handleMenuItem(this, item);
	    }
	    
	    // If still not processed, see if the base class wants have a go...
	    if (!result) {
	    	result = super.onOptionsItemSelected(item);
	    }
	    
	    return result;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();

		// The scroll position is saved on every pause, so updateListAdapter can restore it later.
		savePlaylistState();

		// Cleared here. onRetainNonConfigurationInstance sets it again when a configuration change
		// tears the Activity down.
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Fills the dialog only while it is marked as showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackInfoTextView.setText(trackInfoTitle);
					} else {
						trackInfoTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field follows the same rule: its heading, divider and text are shown when
				// the value is non-empty, and all three are gone otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.VISIBLE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.VISIBLE);
					}
					if (trackArtistTextView != null) {
						trackArtistTextView.setText(trackInfoArtist);
						trackArtistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackArtistHeading != null) {
						trackArtistHeading.setVisibility(View.GONE);
					}
					if (trackArtistLine != null) {
						trackArtistLine.setVisibility(View.GONE);
					}
					if (trackArtistTextView != null) {
						trackArtistTextView.setVisibility(View.GONE);
					}
				}

				View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackAlbumHeading != null) {
						trackAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.VISIBLE);
					}
					if (trackAlbumTextView != null) {
						trackAlbumTextView.setText(trackInfoAlbum);
						trackAlbumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackAlbumHeading != null) {
						trackAlbumHeading.setVisibility(View.GONE);
					}
					if (trackAlbumLine != null) {
						trackAlbumLine.setVisibility(View.GONE);
					}
					if (trackAlbumTextView != null) {
						trackAlbumTextView.setVisibility(View.GONE);
					}
				}

				View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackYearHeading != null) {
						trackYearHeading.setVisibility(View.VISIBLE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.VISIBLE);
					}
					if (trackYearTextView != null) {
						trackYearTextView.setText(trackInfoYear);
						trackYearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackYearHeading != null) {
						trackYearHeading.setVisibility(View.GONE);
					}
					if (trackYearLine != null) {
						trackYearLine.setVisibility(View.GONE);
					}
					if (trackYearTextView != null) {
						trackYearTextView.setVisibility(View.GONE);
					}
				}

				View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackShoutcastHeading != null) {
						trackShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (trackShoutcastLine != null) {
						trackShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (trackShoutcastTextView != null) {
						trackShoutcastTextView.setText(trackInfoShoutcast);
						trackShoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackShoutcastHeading != null) {
						trackShoutcastHeading.setVisibility(View.GONE);
					}
					if (trackShoutcastLine != null) {
						trackShoutcastLine.setVisibility(View.GONE);
					}
					if (trackShoutcastTextView != null) {
						trackShoutcastTextView.setVisibility(View.GONE);
					}
				}

				View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackDescriptionHeading != null) {
						trackDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionLine != null) {
						trackDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (trackDescriptionTextView != null) {
						trackDescriptionTextView.setText(trackInfoDescription);
						trackDescriptionTextView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than run immediately, so the scroll happens after the
							// new text has been laid out.
							scrollView.post(new ScrollToEndRunnableV2(this, scrollView));
						}
					}
				} else {
					if (trackDescriptionHeading != null) {
						trackDescriptionHeading.setVisibility(View.GONE);
					}
					if (trackDescriptionLine != null) {
						trackDescriptionLine.setVisibility(View.GONE);
					}
					if (trackDescriptionTextView != null) {
						trackDescriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_PROGRESS_ANIMATION) {
			if  (pendingTrackInfoItem != null) {				
				// Live streams are queried remotely by URI. Assets are read through a file
				// descriptor, and any other item by its URI.
				if (pendingTrackInfoItem.getType().isLiveStream()) {
					// live stream - get the info from the stream
					final AudioItem streamingItem = pendingTrackInfoItem;
					pendingTrackInfoItem = streamingItem;
					StreamInfoListenerV2 listener = new StreamInfoListenerV2(this, streamingItem);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					trackInfoTask = task;

					task.execute(streamingItem.getUri());
				} else {
					// not live stream
					final AudioItem finalItem = pendingTrackInfoItem;
					pendingTrackInfoItem = finalItem;
					ShowTrackInfoListenerV2 listener = new ShowTrackInfoListenerV2(this, finalItem);
					if (finalItem.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
						trackInfoTask = task;

						try {
							String fileName = finalItem.getUri();

							// Assets are stored in the playlist's folder
							String playlistName = playlist != null ? playlist.getFolder() : null;
							if (playlistName != null && !"".equals(playlistName)) {
								// Example: folder "f" and URI "a.mp3" open asset "f/a.mp3". An
								// empty or null folder uses the URI as it is.
								fileName = playlistName + "/" + fileName;
							}

							AssetFileDescriptor fileDescriptor = getAssets().openFd(fileName);
							task.execute(fileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							
							// When the asset cannot be opened, the fetch is dropped and an error
							// is posted for the item.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowErrorInfoRunnableV2(this, finalItem));
							}
						}
					} else {						
						MetadataLoadTask task = new MetadataLoadTask(listener);
						trackInfoTask = task;
	
						task.execute(finalItem.getUri());
					}
				}
			} else {
				// With no pending item, a no-info toast is posted and the failure is sent to
				// analytics.
				if (handler != null) {
					handler.post(new UnableToGetInfoToastV2(this));
				}
	
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");					
			}
		} else if (id == DIALOG_HELP) {
			DialogFactory.prepare(dialog);		
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
			if (subMenu != null) {
				PlayOrder shuffleMode = getShuffleMode();
				// Checks the submenu entry that matches the saved mode. Any order other than
				// SEQUENTIAL checks shuffle on.
				MenuItem menuItem = subMenu.findItem(shuffleMode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if (subMenu != null) {
				int repeatMuneItemId = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode not in the three cases checks the off entry.
				switch (repeatMode) {
				case OFF:
					repeatMuneItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatMuneItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatMuneItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatMuneItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = subMenu.findItem(repeatMuneItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// LifecycleTracker is told about the restart only for an expandable playlist.
		if (playlistIsExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {		
		// Restore the previous list scroll position
		super.onRestoreInstanceState(savedInstanceState);
		
		// Only stored here. onResume applies it, after the list exists.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			// Applied once and then cleared, so a later resume does not jump the list back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance () {
		// Set while a configuration change tears the Activity down. onPause clears it again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save the list scroll position
		listState = getListView().onSaveInstanceState();				
		savedInstanceState.putParcelable("listState", listState);
		
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);		
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {

			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Saved only while the dialog is showing. Otherwise onCreate restores the default
				// 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		// Reset the Action Bar navigation list selection
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// Load the player type setting
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service unless bound or binding
		if (!audioServiceBound && !audioServiceBinding) {
			// Marked before the connection reports back, so neither a second onStart nor playTrack
			// binds again.
			audioServiceBinding = true;	        	
			Intent serviceIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);			
			// Binds with BIND_AUTO_CREATE but does not start the service. Playback requests start
			// it separately.
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);					
		}
		// Service receiver shows now-playing status etc
		if (audioServiceReceiver == null) {
	        IntentFilter audioServiceFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			// TRACK_CHANGED is included in the filter, but AudioServiceReceiver has no branch for
			// it and takes no action.
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio63658$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);		
			}
		}
		// Receive Ringtone broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Audio63658$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneFilter);		
			}
		}
		// Register a broadcast receiver to handle playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			// PLAYLIST_SAVED likewise reaches PlaylistManagerReceiver without a branch of its own.
			receiverFilter.addAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio63658$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, receiverFilter);
			}
		}

		// The seekbar stays disabled while audioService is null or holds another playlist.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable && !Audio63658_PlaylistManager.isSaving(this)) {
			// Skipped when the manager is already saving, so two saves of the same file do not
			// overlap.
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when bound or while a bind is pending, then clears both flags so the next onStart
		// binds again.
		if (audioServiceBound || audioServiceBinding) {
			// Unbound with the same connection object that was passed to bindService.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (audioServiceReceiver != null) {
			// Each receiver is unregistered and its field cleared, so the next onStart registers a
			// new one.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so the next updateSeekBar and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;
		// Also cancels any deferred spinner request.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);			
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_HELP = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS_ANIMATION = 3;	
}
