/*
 * Runs the screen that lists one fixed set of audio tracks and drives playback through a bound
 * AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio63622_PlaylistManager to load or expand it, and the results come back as broadcasts to
 * receiver objects that onStart registers and onStop unregisters. User actions become intents
 * started on the audio service, while its broadcasts and updateSeekBar keep the buttons, seek bar
 * and title current. Shuffle and repeat modes persist in the shared preferences file
 * com.dorvitor.english.AudioActivity, and the list scroll position persists in the activity's own
 * preferences.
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
import android.widget.ListAdapter;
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
 *
 * This is the activity class for Audio63622, format = audio.
 * It uses the Audio63622_PlaylistManager service to load the playlist.
 */
public class Audio63622 extends SherlockListActivity
	implements View.OnClickListener {
	
    /**
     * Static, so every instance of this activity in the process shares it; no code in this class
     * assigns it after initialisation.
     */
    private static boolean sFirstRun = true;

    /**
     * The screen's fixed flag, read by its service connections.
     */
    static boolean isFirstRun() {
        return sFirstRun;
    }
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private boolean inRetainedConfig;
    /**
     * Blinks the elapsed-time label while playback is paused; AudioServiceReceiver starts and
     * stops it on state changes, and onDestroy stops it.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable4(this));
    /**
     * updateSeekBar posts this on the seek bar one second later, but only while the service is
     * playing.
     */
    Runnable seekRunnable = new ProgressUpdater2(this);
    private int lastRotation = -1;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Toast toast = null;
    private CacheStateTaskB cacheStateTask;
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    PlaylistLoader playlistLoader;
    /**
     * The playlist shown on screen; it may stay null until the manager broadcasts a loaded or
     * expanded playlist, and it can be a different object from the service's playlist even when
     * both describe the same tracks.
     */
    Playlist playlist;
    
    // Activity configuration
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the share entry in the context menu, and shareActionEnabled gates the
     * share provider in the action bar.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * When true, onStop saves the playlist through the manager and onRestart notifies
     * LifecycleTracker; the value survives rotation through the saved state.
     */
    private boolean playlistExpandable;
    
    // Activity references
    AudioService audioService;
    boolean audioCacheServiceBound;
    /**
     * Every use checks this for null: downloads and deletes then fall back to an intent to
     * AudioCacheService, while cancelling a download and resetting a position are skipped.
     */
    AudioCacheService audioCacheService;
    /**
     * True only when onCreate ran without saved state; bindListAdapter uses it at most once to
     * start track 0 and then clears it.
     */
    boolean firstResume;
    /**
     * serviceBindRequested is set before each bindService call so that onStart and playTrackAt do
     * not bind twice; onStop unbinds when either flag is set and clears both.
     */
    boolean serviceBound = false;
    boolean serviceBindRequested = false;
    TrackInfoTask trackInfoLoadTask;
    /**
     * Holds the list state between onRestoreInstanceState and onResume, and briefly during
     * onSaveInstanceState.
     */
    private Parcelable savedListState;
    
    // UI references
    private ImageView backgroundImage;
    private Audio63622$AudioServiceReceiver audioServiceReceiver;
    private Audio63622$SetRingtoneReceiver setRingtoneReceiver;
    private final Handler mainHandler = new Handler();
    private Audio63622$PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    boolean blinkHidden = false;
    /**
     * Read in onCreateOptionsMenu to keep or remove the refresh item; onCreate sets it when the
     * playlist is expandable, and it survives rotation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no-track string by the receivers.
     */
    String statusText;
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    /**
     * Added to a list row to get a playlist index and subtracted to go back; nothing in this class
     * assigns it, so both mappings use zero.
     */
    private int listOffset;
    
    // Manage the connection with the audio service
    private ServiceConnection serviceConnection = new AudioServiceConnection2(this);
    
    // Manage the connection with the audio cache service
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection7(this);
	  
    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and year
     * joined by commas in parentheses, then the URI if the item asks for it to be shared. For
     * title Song, artist A, no album and year 1999 it gives Song (A, 1999). Without a title only
     * the URI is used and shouldShareUri is not consulted; a null item leaves the text empty.
     */
    private String getNowPlayingText(AudioItem item) {
    	String nowPlayingText = "";

    	if (item != null) {
    		nowPlayingText = item.getTitle();
    		
    		if (nowPlayingText != null && nowPlayingText.length() > 0) {
    			String artists = item.getArtist();
    			String albums = item.getAlbum();
    			String years = item.getYear();
    			boolean hasArtist = artists != null && artists.length() > 0;
    			boolean hasAlbum = albums != null && albums.length() > 0;
    			boolean hasYear = years != null && years.length() > 0;
    			
    			if (hasArtist || hasAlbum || hasYear) {
    				nowPlayingText += " (";
    				
    				if (hasArtist) {
    					nowPlayingText += artists;
    					
    					if (hasAlbum) {
    						nowPlayingText += ", " + albums;
    					}
    					
    					if (hasYear) {
    						nowPlayingText += ", " + years;
    					}
    				}
    				else if (hasAlbum) {
    					nowPlayingText += albums;
    					
    					if (hasYear) {
    						nowPlayingText += ", " + years;
    					}
    				}
    				else if (hasYear) {
    					nowPlayingText += years;
    				}
    				
    				nowPlayingText += ")";
    			}
    			
    			if (item.shouldShareUri()) {
    				if (nowPlayingText.length() > 0) {
    					nowPlayingText += " ";
    				}
    				
    				nowPlayingText += item.getUri();
    			}
    		}
    		else {
    			String title = item.getUri();
    			
    			if (title != null && title.length() > 0) {
    				nowPlayingText = item.getUri();
    			}
    			else {
    				nowPlayingText = "";
    			}
    		}
    	}

    	// Whatever was built, including an empty string, is wrapped in the listening_to format
    	// string.
    	String text = getString(R.string.listening_to, nowPlayingText);
    	
    	return text;
    }
    
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for the ringtone type only, that a phone service exists; each
     * failure shows its own long toast. On success the work goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. An unknown type throws only when one
     * of the two toasts that name the type is built.
     */
    private void setAsRingtone(int listPosition, int type) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
				AudioItem item = playlist.isValidIndex(listPosition) ? playlist.getItem(listPosition) : null;
				
				if (item != null) {
					boolean isStreaming = item.getType().isLiveStream();
					
					if (! isStreaming) {
						// Start the worker service that sets the ringtone
						
						boolean allowActivity = hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE;
						
						// Only the ringtone type depends on hasPhoneService(); notification and
						// alarm sounds always pass this check.
						if (allowActivity) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);		
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	    	}
	    	else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
	    
    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so the
     * cast assumes no other adapter was set. On the first resume after a fresh start it plays
     * track 0 when the service is idle and holds another playlist. firstResume is cleared only
     * when both the playlist and the service are present, so a later call can still trigger the
     * auto-start.
     */
    void bindListAdapter(ListView list) {
		if (list != null) {
	    	ListAdapter adapter = getListAdapter();

	    	if (adapter == null) {
	    		PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63622);
				setListAdapter(listAdapter);
	    	}
	    	else {
		    	PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

		    	if (listAdapter != null) {
		    		listAdapter.setPlaylist(playlist);
		    	}
	    	}
	    	
    		// Restore the list position saved by savePlaybackPosition().
    		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    		if (preferences != null) {
    			int listIndex = preferences.getInt("listIndex", 0);
    			int listTop = preferences.getInt("listTop", 0);
    			ListView listView = getListView();
    			listView.setSelectionFromTop(listIndex, listTop);
    		}
    		
	    	if (firstResume && playlist != null && audioService != null) {
	    		boolean isInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

	    		if (
					audioService.isIdle() && ! isInPlaylist
	    		) {
	    			playTrackAt(0);
	    		}

	    		firstResume = false;
	    	}
		}
    }
	
	/**
	 * Any order other than SHUFFLE shows the off icon; a null order throws NullPointerException in
	 * the switch.
	 */
	void updateShuffleIcon(PlayOrder playOrder) {
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (indicatorShuffle != null) {
			switch (playOrder) {
			case SEQUENTIAL:
		        indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		        break;
				
			case SHUFFLE:
		        indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
		        break;
				
			default:
		        indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the order to the screen's playlist and to the service's playlist, which may be a
	 * different object. The service's list is reshuffled only when shuffling and hasSameOrder
	 * reports that it does not already match the screen's list; with no screen playlist it is
	 * always reshuffled. The choice is stored under PLAYLIST_MODE, where getPlaylistMode reads it
	 * back.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(playOrder);
			
			if (
    			playOrder == PlayOrder.SHUFFLE &&
				(
					playlist != null ?
					! audioServicePlaylist.hasSameOrder(playlist) :
					true
				)
    		) {
        		audioServicePlaylist.shuffle();
    		}
		}

		updateShuffleIcon(playOrder);
				
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			switch (repeatMode) {
			case OFF:
		        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		        break;
					
			case ONE_TRACK:
		        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
		        break;
					
			case ALL_TRACKS:
		        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
					
			default:
		        indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Unlike the shuffle mode, the repeat mode is set on the service itself rather than on the
	 * service's playlist, then on the screen's playlist, and it is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIcon(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One Toast object is reused, so each new message replaces the text of that toast instead of
	 * creating another one.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. A playing state is treated as not
	 * playing when the service plays another playlist, so this screen then shows the play button.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without the cache service or a non-empty URI; otherwise it checks whether the file at
	 * the cache service's path for that URI exists.
	 */
	final boolean isTrackCached(String uri) {
		return
			audioCacheService != null &&
			uri != null &&
			uri.length() > 0 &&
			new File(audioCacheService.getFilePath(uri)).exists();
	}
    
    /**
     * Requires the list adapter to be set, since the item is read from it. The service gets this
     * playlist, and audioService.setPlaylist runs before the play intent, so TRACK_INDEX refers to
     * this list.
     */
    void playTrackAt(int listIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(listIndex);
    	}
    	
		AudioItem item = (AudioItem) getListAdapter().getItem(listIndex);

		if (item != null && audioService != null) {
			// Ensure the playlist is set on the service
			//  and is synchronized with the UI.
			audioService.setPlaylist(playlist);
			audioService.refresh();
    	
    		audioService.setAutoResume(false);

    		Intent intent = new Intent(
    			audioService.getPlayAction(),
    			null,
    			Audio63622.this, audioService.getClass()
    		);
        	intent.putExtra(
				"com.dorvitor.english.extra.TRACK_INDEX",
				listIndex
			);
    		startService(intent);
        	// Cleared so that the next updateSeekBar, which sets the title only while this field
        	// is null, looks the view up again and shows the new track's title.
        	trackTitleView = null;

			// When no connection exists yet, the play intent itself is used to bind; the seek bar
			// is refreshed here only when the service is already bound.
			if (! serviceBound) {
	            serviceBindRequested = true;
	            bindService(
					intent,
					serviceConnection,
					Context.BIND_AUTO_CREATE
	            );
			}
			else {
				updateSeekBar();
			}
		}
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place in it. When the service
     * holds another object describing the same playlist, its current index is reused if it still
     * points at the service's current item; otherwise the new list is searched for that item, then
     * for its URI. Example: a stale index 3 that no longer matches, with the item now at 5 in the
     * new list, sets index 5. A service playlist for a different playlist stops the hand-over;
     * with no service playlist the new one is handed over without index or state matching.
     */
    final void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		
    		if (servicePlaylist != null) {
    			
    			// The receivers set the playlist field to newPlaylist before calling, so a service
    			// that already holds that object skips the index search.
    			if (servicePlaylist != playlist) {
    				if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				
    				// Match the current position of the service track.
    				int trackPosition = servicePlaylist.getCurrentIndex();
    				
    				if (
    					trackPosition == -1 ||
    					! AudioItem.isSame(
    						servicePlaylist.getItem(trackPosition),
    						audioService.getCurrentItem()
    					)
    				) {
    					// Look for the service track in the new playlist.
    					AudioItem item = audioService.getCurrentItem();
    					
    					if (item != null) {
    						trackPosition = newPlaylist.indexOf(item);
    						
    						if (trackPosition == -1) {
    							trackPosition = newPlaylist.indexOfUri(item.getUri());
    						}
    					}
    					else {
    						trackPosition = -1;
    					}
    				}
    				
    				// A result of -1 or an out-of-range index leaves the new playlist's current
    				// index unchanged.
    				if (newPlaylist.isValidIndex(trackPosition)) {
    					newPlaylist.setCurrentIndex(trackPosition);
    				}
    			}
    			
    			// Match the current playback state.
    			newPlaylist.setPlayerState(audioService.getState());
    		}
    		
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
    private void setTotalTimeText(String text) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
    	
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }
	
    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
    	String s = null;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
    	return s;
    }
    
    void setCurrentTimeText(String text) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }
    
    /**
     * statusText is updated even when the view cannot be found, so the title still reaches the
     * saved instance state.
     */
    final void setTrackTitle(String text) {
    	statusText = text;
    	
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
    	
    	if (trackTitleView != null) {
    		trackTitleView.setText(text);
    	}
    }
    
	/**
	 * Registers a playlist built without tracks through setCurrentPlaylist, then starts the EXPAND
	 * action with the resource arrays of track files, titles, descriptions and types, naming the
	 * same JSON file that LOAD and SAVE use. The reply arrives in PlaylistManagerReceiver. If the
	 * builder returns null, a toast is shown and the existing playlist is bound again instead.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
			"com.dorvitor.english.Audio63622.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(), Audio63622_PlaylistManager.class
		);

		Playlist newPlaylist = new PlaylistBuilder(this)
			.setId("Audio63622/playlist_470565_492409_63622")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
        	.setRepeatMode(getRepeatMode())
        	.setOwner(getClass().getName())
			.build();

		if (newPlaylist != null) {
			Audio63622_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63622_track_files
			);
			intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63622_track_titles
			);
			intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63622_track_descriptions
			);
			intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63622_track_types
			);
			intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63622_playlist.json"
			);
			intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);

			startService(intent);

			// Show the refresh progress indicator.

			showRefreshProgress();
		}
		else {
			Toast.makeText(
				this,
				R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG
			).show();

			bindListAdapter(getListView());
		}
	}
	
	/**
	 * The stored REPEAT_MODE name wins and defaults to OFF when absent, so the fallback chain
	 * below runs only if the preferences object is null. valueOf throws if the stored name is not
	 * a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(
				preferences.getString(
					"REPEAT_MODE",
					RepeatMode.OFF.name()
				)
			);
		}
		
		if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.getRepeatMode();
        	}
        	else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	}
        	else {
        		repeatMode = RepeatMode.OFF;
        	}
		}
		
		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL,
	 * decides, and valueOf throws for an unknown stored name.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			playOrder = PlayOrder.valueOf(
				preferences.getString(
					"PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()
				)
			);
		}
		
		if (playOrder == null) {
        	if (playlist != null) {
        		playOrder = playlist.getPlayOrder();
        	}
        	else if (audioService != null) {
        		playOrder = audioService.getPlayOrder();
        	}
        	else {
        		playOrder = PlayOrder.SEQUENTIAL;
        	}
		}
		
		return playOrder;
	}
	
	/**
	 * Saves the first visible row and its top pixel offset, which bindListAdapter restores with
	 * setSelectionFromTop; with no child views the offset is 0. The playlist's player state and
	 * current index are written in the same commit.
	 */
	private void savePlaybackPosition() {
    	// Save the current position in the list and the playlist state.
		int listIndex = getListView().getFirstVisiblePosition();
		View listView = getListView().getChildAt(0);
		int listTop = listView == null ? 0 : listView.getTop();
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);
				
				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Uses isSamePlaylist rather than object identity, so a reloaded copy of the same playlist
	 * still counts as playing.
	 */
	final boolean isPlayingThisPlaylist() {
		return
			audioService != null && 
			playlist != null && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A missing telephony service counts as present, so only a device reporting PHONE_TYPE_NONE is
	 * refused the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * With a prepared service it shares the service's now-playing text, skipping the no-track
	 * text, and adds the URI when the item asks for it; otherwise it uses the screen playlist's
	 * current item through getNowPlayingText. If both give nothing, the text names the screen
	 * title taken from ActionBarHelper.
	 */
	private Intent createShareIntent() {
		String text = "";
		
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null) {
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += item.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem playlistItem = playlist.getCurrentItem();
				text = getNowPlayingText(playlistItem);
		}
		
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        return intent;
	}
    
    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before SAVE starts,
     * because the intent carries only the file name.
     */
    final void savePlaylist() {
    	Intent intent = new Intent(
			"com.dorvitor.english.Audio63622.PlaylistManager.action.SAVE",
			null,
			this, Audio63622_PlaylistManager.class
		);
    	intent.putExtra(
			"com.dorvitor.english.PlaylistManager.extra.FILENAME",
			"Audio63622_playlist.json"
		);
    	Audio63622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before onCreateOptionsMenu has built the refresh item, the request is kept in refreshPending
     * and that method shows the progress when it builds the item; the flag also survives rotation
     * through the saved state.
     */
    private void showRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		refreshPending = false;
    	}
    	else {
    		refreshPending = true;
    	}
    }
    
    /**
     * Clears refreshPending as well, so a menu built later does not show progress for work that
     * has already ended.
     */
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	
    	refreshPending = false;
    }
    
	/**
	 * Looks the seek bar up on every call because onStop clears the field. The bar is enabled only
	 * while the service plays this playlist; once the track is prepared, max becomes the duration
	 * and the time labels show position and duration, with -1 shown as 0:00. While playing,
	 * seekRunnable is posted one second out, and each call attaches a new SeekBarChangeListener.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (
				audioService != null &&
				isPlayingThisPlaylist()
			) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int audioPosition = audioService.getPosition();

					if (audioPosition != -1) {
						seekBar.setProgress(audioPosition);
						setCurrentTimeText(TimeFormatter.format(audioPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int audioDuration = audioService.getDuration();

					if (audioDuration != -1) {
						setTotalTimeText(TimeFormatter.format(audioDuration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * Play hands the screen's playlist to the service first, so the TRACK_INDEX taken from that
	 * playlist refers to it. Prev and next go through the service only when it plays this
	 * playlist; otherwise they move the local current index and redraw the rows. Shuffle toggles
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
		int id = v.getId();
		
        if (id == R.id.play) {
        	if (audioService != null) {
        		audioService.setPlaylist(playlist);
                audioService.refresh();
        	
        		Intent intent = new Intent(
        			audioService.getPlayAction(),
        			null,
        			Audio63622.this, audioService.getClass()
        		);
        		// With no playlist, index 0 is sent.
        		intent.putExtra(
					"com.dorvitor.english.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0
				);
        		intent.putExtra(
					"com.dorvitor.english.extra.PLAYER_TYPE",
					0
				);
	    		startService(intent);

				Analytics.sendEvent("Audio", "Play", "Audio63622");
        	}
        }
        else if (id == R.id.pause) {
        	if (audioService != null) {
	    		Intent intent = new Intent(
	    			audioService.getPauseAction(),
	    			null,
	        		Audio63622.this, audioService.getClass()
	    		);
	    		startService(intent);
        	}
        }
        else if (id == R.id.stop) {
        	if (audioService != null) {
	    		Intent intent = new Intent(
	    			audioService.getStopAction(),
	    			null,
	        		Audio63622.this, audioService.getClass()
	    		);
	    		startService(intent);
        	}
        }
        else if (id == R.id.prev) {
        	if (isPlayingThisPlaylist()) {
	    		Intent intent = new Intent(
	    			audioService.getPreviousAction(),
	    			null,
	    			Audio63622.this, audioService.getClass()
	    		);
	    		startService(intent);
        	}
        	else if (playlist != null) {
				playlist.previous();

				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
        	else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else if (id == R.id.next) {
        	if (isPlayingThisPlaylist()) {
	    		Intent intent = new Intent(
	    			audioService.getNextAction(),
	    			null,
	    			Audio63622.this, audioService.getClass()
	    		);
	    		startService(intent);
        	}
        	else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);

				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
        	else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }
        else if (id == R.id.indicator_shuffle_box) {
        	PlayOrder current = getPlaylistMode();

        	if (current == PlayOrder.SEQUENTIAL) {
        		setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	}
        	else {
        		setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        }
        else if (id == R.id.indicator_repeat_box) {
        	RepeatMode current = getRepeatMode();
        	
			switch (current) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
				
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				
			default:
				break;
			}
        }
		}
	}

	/**
	 * Menu item ids carry the list row set in onCreateContextMenu; listOffset turns the row into a
	 * playlist index. The group id chooses the action: groups 1 to 4 and 6 are named by the
	 * MENU_GROUP constants. An item id of -1 goes to super unchanged.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int listItem = item.getItemId();
		
		if (listItem != -1) {
			listItem += listOffset;

			switch (item.getGroupId()) {
			// Groups 14 and 15 both play the row's track through playTrackAt and count a play
			// event.
			case 14:
	    		playTrackAt(listItem);
				Analytics.sendEvent("Audio", "Play", "Audio63622");
				break;

			// Group 12 downloads a cacheable track that is not a live stream without autoplay,
			// directly through the cache service when it is connected or else by starting
			// AudioCacheService with a DOWNLOAD intent.
			case 12:
				if (playlist != null) {
					AudioItem listItemAudioItem = playlist.getItem(listItem);

					if (
						listItemAudioItem != null &&
						listItemAudioItem.isCacheable() &&
						! listItemAudioItem.getType().isLiveStream()
					) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(
								listItemAudioItem.getUri(),
								false, false
								);
						} else {
							Intent intent = new Intent(
								"com.dorvitor.english.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(), AudioCacheService.class
								);

							intent.putExtra(
								"com.dorvitor.english.extra.FROM_URI",
								listItemAudioItem.getUri()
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

			// Group 13 cancels a download only while the cache service is connected; unlike
			// downloads it has no intent fallback.
			case 13:
				if (
					playlist != null &&
					audioCacheService != null
				) {
					AudioItem cachedItem = playlist.getItem(listItem);

					if (cachedItem != null) {
						audioCacheService.cancelDownload(cachedItem.getUri());
					}
				}
				break;

			// Group 11 is the same download as group 12 but requests autoplay, and it is counted
			// as a play event.
			case 11:
				if (playlist != null) {
					AudioItem pendingItem = playlist.getItem(listItem);

					if (pendingItem != null) {
						if (
							pendingItem.isCacheable() &&
							! pendingItem.getType().isLiveStream()
						) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(pendingItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), AudioCacheService.class
									);

								intent.putExtra(
									"com.dorvitor.english.extra.FROM_URI",
									pendingItem.getUri()
									);
								intent.putExtra(
									"com.dorvitor.english.extra.AUTOPLAY",
									true
									);

								startService(intent);
							}

							Analytics.sendEvent("Audio", "Play", "Audio63622");
						}
					}
				}
				break;

			// Each sound option is gated by its flag here as well as when the menu is built.
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(listItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsRingtone(listItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled) {
					setAsRingtone(listItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled) {
		    		// Shares the selected row's text, while the action bar share uses
		    		// createShareIntent and the playing track.
		    		Intent intent = null;

		        	if (playlist != null) {
			    		AudioItem clickedItem = playlist.getItem(listItem);
			    		
			    		if (clickedItem != null) {
				    		String text = getNowPlayingText(clickedItem);

				    		if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
				    		}

				            intent = new Intent(android.content.Intent.ACTION_SEND);
				            intent.setType("text/plain");
				            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			    		}
			    		else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
		        	}
		        	else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}

		            if (intent != null) {
		            	startActivity(intent);
		            }
				}
				break;

			// Groups 16 and 17 pause or stop the service only when the row is the current track of
			// the playlist the service is playing; any other row does nothing.
			case 16:
	        	if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					
		    		if (isCurrent) {
						isCurrent = playlist.isCurrentIndex(listItem);
						
		    			if (isCurrent) {
					        audioService.refresh();
				    		audioService.setAutoResume(false);
		    				
				    		Intent intent = new Intent(
				    			audioService.getPauseAction(),
				    			null,
				    			Audio63622.this, audioService.getClass()
				    		);
				    		startService(intent);
		    			}
		    		}
	        	}
				break;

			case 17:
	        	if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					
		    		if (isCurrent) {
						isCurrent = playlist.isCurrentIndex(listItem);
						
		    			if (isCurrent) {
					        audioService.refresh();
				    		audioService.setAutoResume(false);
		    				
				    		Intent intent = new Intent(
				    			audioService.getStopAction(),
				    			null,
				    			Audio63622.this, audioService.getClass()
				    		);
				    		startService(intent);
		    			}
		    		}
	        	}
				break;
				
			case 15:
	    		playTrackAt(listItem);
				Analytics.sendEvent("Audio", "Play", "Audio63622");
				break;
				
			// Group 18 rewinds: for the current track of the playing playlist it seeks the service
			// to 0, and whenever the cache service is connected it also resets the row's stored
			// cache position to 0. The rows are redrawn only when one of these happened.
			case 18:
	        	if (audioService != null && playlist != null) {
	        		boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean reset = false;

		    		if (isCurrent) {
						isCurrent = playlist.isCurrentIndex(listItem);
						
		    			if (isCurrent) {
					        audioService.refresh();
			    			audioService.setAutoResume(false);
			    			audioService.seekTo(0);

			    			if (audioCacheService != null) {
				    			audioCacheService.setPosition(playlist.getItemUri(listItem), 0);
			    			}

				    		reset = true;
		    			}
		    			else if (audioCacheService != null) {
			    			audioCacheService.setPosition(playlist.getItemUri(listItem), 0);
				    		reset = true;
		    			}
		    		}
		    		else if (audioCacheService != null) {
		    			audioCacheService.setPosition(playlist.getItemUri(listItem), 0);
			    		reset = true;
		    		}
		    		
		    		if (reset) {
		    			// Update the list item.
		    			
				    	BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
		    		}
	        	}
				break;

			// Group 19 deletes the row's cached file, with the same connected-or-intent fallback
			// that downloads use.
			case 19:
	        	if (
					playlist != null
				) {
	        		AudioItem selectedItem = playlist.getItem(listItem);
	        		
	        		if (selectedItem != null) {
	        			
	        			if (audioCacheService != null) {
	        				audioCacheService.deleteCachedFile(selectedItem.getUri());
	        			} else {
							// sends intent to the audio cache 
							Intent intent = new Intent(
								"com.dorvitor.english.AudioCache.action.DELETE",
								null,
								getApplicationContext(), AudioCacheService.class
							);
							intent.putExtra(
								"com.dorvitor.english.extra.FROM_URI", selectedItem.getUri()
							);

							startService(intent);
						}
					}
				}
				break;
			
			// The item is stored before showDialog because onPrepareDialog reads
			// pendingTrackInfoItem to start the metadata task.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem itemForMenu = playlist.getItem(listItem);
			
					if (itemForMenu != null) {
						itemForMenu.getType().isLiveStream();
				
						// Use an async task to get the track
						//  info and display it in a dialog.
						
				    	pendingTrackInfoItem = itemForMenu;
						
				    	showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
    	
			default:
				// Unknown groups return super's result directly and never reach the handled = true
				// below.
				return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
    	return handled;
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and click listeners, then picks how the playlist arrives: an
        // expandable list is requested from the manager with LOAD, a fixed one is built at once
        // from the resource arrays, and a manager already at work is left to finish. The saved
        // instance state restores the track info dialog data, the title and the refresh flags.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
		
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        
        if (musicControls != null) {
        	musicControls.setLayoutResource(R.layout.music_controls);
        	// With NO_ID the inflated controls keep the id from their own layout.
        	musicControls.setInflatedId(View.NO_ID);
        	View musicControlsLayout = musicControls.inflate();
        	
        	if (musicControlsLayout == null) {
	        	musicControls.setVisibility(View.GONE);
        	}
    		else {
    			// Give the track title a light grey color.
                TextView trackTitle = (TextView) musicControlsLayout.findViewById(R.id.track_title);
                if (trackTitle != null) {
                	// A colour string that ColorParser rejects leaves the title in its default
                	// colour.
                	try {
    					trackTitle.setTextColor(
    						ColorParser.parse(
    							"#bebebe"
    						)
    					);
                	}
                	catch (IllegalArgumentException e) {
                	}
                }
    		}
        }
        
		// Attach to the play and pause button events
		//  to support handling play and pause with starting and stopping
		//  the media service player.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffleBox != null) {
			indicatorShuffleBox.setOnClickListener(this);
		}

		View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeatBox != null) {
			indicatorRepeatBox.setOnClickListener(this);
		}

		Analytics.initTrackers(this);
		
		// themeId starts at -1, so ActionBarHelper is asked for the theme only once per instance.
		if (themeId == -1) {
    		themeId = ActionBarHelper.getThemeId(this);
		}
        
    	ActionBar actionBar = this.getSupportActionBar();
        
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(
        		actionBar,
        		false,
        		homeAsUpHelper.shouldUseHomeAsUp(
        			this,
        			"button_grid"
				)
			);
            
            ActionBarHelper.applyTheme(
            	this,
            	actionBar,
            	themeId
        	);
        }
    	
    	ListView listView = getListView();
		registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63622_background_image);
        }

        boolean showingError = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);

        	pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
        	
        	// True when a track info request or dialog was open before the restart; it then stops
        	// the cached playlist from being accepted.
        	showingError = pendingTrackInfoItem != null ? true : showingTrackInfo;
        	
        	trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
        	trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
        	trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
        	trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

        	statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);

        	// Restore the track title text.
        	if (statusText != null) {
				setTrackTitle(statusText);
			}
        	
        	refreshPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);

        	needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
        	
        	playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        
		// Only a fresh start, with no saved state, may trigger the auto-play in bindListAdapter.
		firstResume = savedInstanceState == null;
		
        // While the manager is already loading or expanding, no new request is sent and the
        // playlist stays null here.
        if (! Audio63622_PlaylistManager.isLoadingOrExpanding(this)) {
        	// Check whether the playlist can be expanded.
        	
        	playlistExpandable = Playlist.isExpandable(
        		this,
        		R.array.Audio63622_track_types,
        		R.array.Audio63622_track_files
    		);

        	if (playlistExpandable) {
        		// Show the refresh action.
        		
                needRefreshAction = true;
        		
        		boolean loadCachedIfLessThanOneDayOld;

        		// Accept the cached playlist only if it is less than a day old.
        		loadCachedIfLessThanOneDayOld = ! showingTrackInfo && ! showingError;
        		// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; 0 is sent instead when a track
        		// info request or dialog is being restored.
        		long maxAge = loadCachedIfLessThanOneDayOld ? 86400000L : 0L;

	        	Intent intent = new Intent(
	    			"com.dorvitor.english.Audio63622.PlaylistManager.action.LOAD",
	    			null,
	    			this, Audio63622_PlaylistManager.class
	    		);
	        	
		        intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63622_playlist.json"
				);
		        intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge
				);

		        startService(intent);
        	}
        	else {
            	// Create a new playlist and bind the list adapter to it.
        		
				playlist = new PlaylistBuilder(this)
					.setId("Audio63622/playlist_470565_492409_63622")
					.setTracks(
						this,
						R.array.Audio63622_track_files,
						R.array.Audio63622_track_titles,
						R.array.Audio63622_track_descriptions,
						R.array.Audio63622_track_types
					)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		        	.setPlayOrder(getPlaylistMode())
		        	.setRepeatMode(getRepeatMode())
		        	.setOwner(getClass().getName())
					.build();
            	
        		bindListAdapter(listView);
        	}
        }
        else {
        	// After rotation these flags come from the saved state, so they are computed here only
        	// on a fresh start.
        	if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(
            		this,
            		R.array.Audio63622_track_types,
            		R.array.Audio63622_track_files
        		);
        		needRefreshAction = playlistExpandable;
        	}
        	
        	// The menu may not exist yet, in which case showRefreshProgress only sets
        	// refreshPending.
        	if (Audio63622_PlaylistManager.isExpanding(this)) {
        		showRefreshProgress();
        	}
        }
		
		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);
		
		WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        
        if (display != null) {
			lastRotation = display.getRotation();
        }
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Each entry's item id is the list row, not the playlist index, and onContextItemSelected
        // adds listOffset back. Entries appear only for a valid index, and the track info entry
        // also needs a non-null item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        int actualPosition = info.position + listOffset;
		
    	if (
			playlist != null &&
			playlist.isValidIndex(actualPosition)
		) {
	        AudioItem item = playlist.getItem(actualPosition);
	        
	        if (item != null) {
	        	menu.setHeaderTitle(item.getTitle());
	        	menu.add(MENU_GROUP_TRACK_INFO, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
	        }
	        else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
        
	        // The ringtone entry also depends on hasPhoneService(), unlike the notification and
	        // alarm entries.
	        if (ringtoneEnabled && hasPhoneService()) {
	        	menu.add(MENU_GROUP_SET_RINGTONE, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
	        }
	
	        if (notificationEnabled) {
	        	menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        
	        if (alarmEnabled) {
	        	menu.add(MENU_GROUP_SET_ALARM_SOUND, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareEnabled) {
	        	menu.add(MENU_GROUP_SHARE, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
	        }
    	}
    }

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// With the deprecated showDialog mechanism a dialog is created once per id, while
		// onPrepareDialog fills it each time it is shown.
		Dialog dialog = null;

		switch (id) {
		case DIALOG_HELP:
			dialog = DialogFactory.create(this);
			break;
			
		case DIALOG_TRACK_INFO:
			// Create a dialog to show track metadata.
	    	
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState work on
			// the same inflated views.
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this)
			   .setTitle(R.string.track_info_dialog_title)
			   .setView(trackInfoView)
			   .setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener(this))
			   .setOnCancelListener(new ResetFlagOnCancelListener(this));

			dialog = trackInfoBuilder.create();
			
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			dialog = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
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
		
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share provider's intent is built only when the menu is created, so its
					// text reflects the track playing at that moment.
					Intent intent = createShareIntent();
					provider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        
        // refreshMenuItem stays null when no refresh action is needed, so showRefreshProgress then
        // only sets refreshPending.
        if (needRefreshAction) {
    		refreshMenuItem = menu.findItem(R.id.refresh);
    		
    		if (refreshPending) {
    			showRefreshProgress();
    		}
        }
        else {
    		refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
        }
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		// The blinker is stopped and any track info task is cancelled so neither runs on a
		// destroyed screen; the service reference is dropped here, while unbinding happens in
		// onStop.
		timeBlinker.stop();


		if (
			trackInfoLoadTask != null
		) {
			trackInfoLoadTask.cancel(true);
			trackInfoLoadTask = null;
		}

		pendingTrackInfoItem = null;
			
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}	   
	
	@Override
	protected void onListItemClick(ListView list, View view, int listIndex,
			long id) {
    	// Row index plus listOffset gives the playlist index, and negative results are ignored.
    	int actualPosition = listIndex + listOffset;
		if (actualPosition >= 0) {
    		playTrackAt(actualPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63622");
		}

		super.onListItemClick(list, view, listIndex, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		
        switch (menuItem.getItemId()) {
        case R.id.stop:
    		if (audioService != null) {
	    		Intent intent = new Intent(
	    			audioService.getStopAction(),
	    			null,
	        		Audio63622.this, audioService.getClass()
	    		);
	    		startService(intent);
    		}
        	handled = true;
        	break;
        
        case R.id.refresh:
        	// The scroll position is saved before expanding so bindListAdapter can restore it when
        	// the new playlist arrives.
        	savePlaybackPosition();
        	
        	expandPlaylist();
        	
			Analytics.sendEvent("Audio", "Refresh", "Audio63622");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);

	        handled = true;
	        break;

        case R.id.share:
            startActivity(createShareIntent());
	        handled = true;
	        break;

        // The shuffle items leave handled false, so after the mode is set they also reach
        // ActionBarHelper and super.
        case R.id.shuffle_mode_on:
    		setPlaylistMode(PlayOrder.SHUFFLE, null);
	        break;

        case R.id.shuffle_mode_off:
    		setPlaylistMode(PlayOrder.SEQUENTIAL, null);
	        break;

        case R.id.repeat_mode_off:
        	// Without a playlist the repeat items do nothing and fall through to ActionBarHelper
        	// and super.
        	if (playlist != null) {
	    		setRepeatMode(RepeatMode.OFF, null);
	        	handled = true;
        	}
	        break;

        case R.id.repeat_mode_single:
        	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        	handled = true;
        	}
	        break;

        case R.id.repeat_mode_all:
        	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	handled = true;
	        }
	        break;

        case R.id.goto_current_track:
        	if (playlist != null) {
        		AudioService audioService = this.audioService;
        		if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
        				&& playlist.getCurrentIndex() != -1) {
        			// Subtracting listOffset turns the playlist index back into a list row; any
        			// failed check shows the no-current-track toast instead.
        			getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        			handled = true;
        			break;
        		}
        	}

   			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
   			
   			handled = true;
        	break;
        	
        default:
        	break;
        }
        
		// Items not handled above go first to ActionBarHelper and then to super.
		if (! handled) {
			handled = ActionBarHelper.handleMenuItem(this, menuItem);
		}
		
		if (! handled) {
        	handled = super.onOptionsItemSelected(menuItem);
        }

    	return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();

		// The scroll position and playlist state are committed to preferences on every pause.
		savePlaybackPosition();

		inRetainedConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the track info dialog, each metadata field shows its heading, divider and text only
		// when it is non-empty, and a missing title shows track_has_no_title. The description
		// branch also posts ScrollToOffsetRunnable.
		if (id == DIALOG_TRACK_INFO) {
			if (
				showingTrackInfo &&
				trackInfoView != null
			) {
				TextView textView;
				View headerView;
				View dividerLineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				headerView = trackInfoView.findViewById(R.id.artist_heading);
				dividerLineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.album_heading);
				dividerLineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.year_heading);
				dividerLineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.description_heading);
				dividerLineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null) headerView.setVisibility(View.VISIBLE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Scroll the track info view once it has been laid out.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							scrollView.post(new ScrollToOffsetRunnable(this, scrollView));
						}
					}
				}
				else {
					if (headerView != null) headerView.setVisibility(View.GONE);
					if (dividerLineView != null) dividerLineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For the progress dialog, it starts the metadata task for pendingTrackInfoItem: live
			// streams use RemoteTrackInfoTask on the URI, bundled assets use MetadataRetrieverTask
			// on an asset descriptor, and other tracks use MetadataLoadTask on the URI. The task
			// is kept in trackInfoLoadTask so onDestroy can cancel it.
			AudioItem item = pendingTrackInfoItem;
			
			if (item != null) {
				boolean isLivestream = item.getType().isLiveStream();
				
				if (isLivestream) {
					// Get the metadata from the live stream.
					
			    	pendingTrackInfoItem = item;
			    	StreamInfoHandler2 callback = new StreamInfoHandler2(this, item);
			    	RemoteTrackInfoTask cacheLoader = new RemoteTrackInfoTask(callback);
			    	trackInfoLoadTask = cacheLoader;
					cacheLoader.execute(new String[] { item.getUri() });
				}
				else {
					// Get the metadata from the track.
					
			    	pendingTrackInfoItem = item;
			    	MediaMetadataReceiver metadataReceiver = new MediaMetadataReceiver(this, item);

					if (item.isAsset()) {
				    	MetadataRetrieverTask cacheLoader = new MetadataRetrieverTask(metadataReceiver);
				    	trackInfoLoadTask = cacheLoader;

						try {
					    	String itemPath = item.getUri();
				    		String folderPath = playlist != null ? playlist.getFolder() : null;
				    		// Asset paths are resolved inside the playlist folder when one is set;
				    		// folder music and file a.mp3 give music/a.mp3.
				    		itemPath = folderPath != null && ! "".equals(folderPath) ? 
				    			folderPath + "/" + itemPath :
				    			itemPath;

							AssetFileDescriptor afd = getAssets().openFd(itemPath);
						
							cacheLoader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the pending state is cleared and the
							// error is posted to the main handler rather than shown while the
							// dialog is being prepared.
							e.printStackTrace();
							
							trackInfoLoadTask = null;
					    	pendingTrackInfoItem = null;
							
							if (mainHandler != null) {
						    	mainHandler.post(new ErrorTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						MetadataLoadTask cacheLoader = new MetadataLoadTask(metadataReceiver);
				    	trackInfoLoadTask = cacheLoader;
						cacheLoader.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				// Display an error dialog.
				
				if (mainHandler != null) {
			    	mainHandler.post(new ShowUnableToGetInfoRunnable(this));
				}

				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_HELP) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Each time the menu is shown, it checks the submenu entries that match the stored shuffle
    	// and repeat modes; an unknown repeat mode checks the off entry.
    	MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    	
    	if (shuffleMenu != null) {
    		SubMenu subMenu = shuffleMenu.getSubMenu();
    		
    		if (subMenu != null) {
        		MenuItem itemToCheck;
    			
        		PlayOrder current = getPlaylistMode();
    			
        		if (current == PlayOrder.SEQUENTIAL) {
        			itemToCheck = subMenu.findItem(R.id.shuffle_mode_off);
        		}
        		else {
        			itemToCheck = subMenu.findItem(R.id.shuffle_mode_on);
        		}

        		if (itemToCheck != null) {
        			itemToCheck.setChecked(true);
        		}
        	}
    	}
    	
    	MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    	
    	if (repeatMenu != null) {
    		SubMenu subMenu = repeatMenu.getSubMenu();
    		
    		if (subMenu != null) {
        		MenuItem itemToCheck;
    			
        		RepeatMode current = getRepeatMode();
    			
    			switch (current) {
    			case OFF:
    				itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
    				break;
    			case ONE_TRACK:
    				itemToCheck = subMenu.findItem(R.id.repeat_mode_single);
    				break;
    			case ALL_TRACKS:
    				itemToCheck = subMenu.findItem(R.id.repeat_mode_all);
    				break;
    			default:
    				itemToCheck = subMenu.findItem(R.id.repeat_mode_off);
    				break;
    			}
        		
        		if (itemToCheck != null) {
        			itemToCheck.setChecked(true);
        		}
    		}
    	}

		return super.onPrepareOptionsMenu(menu);
	}

  
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	/** Called when an activity is being restored from a bundled state. */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

    	// The list state is applied in onResume rather than here.
    	savedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so later resumes keep the current scroll position.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);

			savedListState = null;
		}
		
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		inRetainedConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Apart from the list state, which onRestoreInstanceState picks up, every key written here
		// is read back in onCreate.
		savedListState = getListView().onSaveInstanceState();
		
		outState.putParcelable(BUNDLE_LIST_STATE, savedListState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				// The dialog's current scroll offset is read now so that a rotation reopens it at
				// the same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
				
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start; serviceBindRequested also blocks a second bind when
		// playTrackAt has already asked. PLAYER_TYPE 0 is the same value the play button sends.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent intent = new Intent(
				"com.dorvitor.english.audio.action.START",
				null,
				this,
				AudioService.class
			);
			intent.putExtra(
				"com.dorvitor.english.extra.PLAYER_TYPE",
				0
			);
			bindService(
				intent,
				serviceConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		
		// Receivers are created and registered only while their fields are null, and onStop
		// unregisters them and sets the fields back to null, so each start registers them exactly
		// once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

        	audioServiceReceiver = new Audio63622$AudioServiceReceiver(this);

        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, filter);
        	}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

        	setRingtoneReceiver = new Audio63622$SetRingtoneReceiver(this);

        	if (setRingtoneReceiver != null) {
        		registerReceiver(setRingtoneReceiver, filter);
        	}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistManagerReceiver = new Audio63622$PlaylistManagerReceiver(this);

        	if (playlistManagerReceiver != null) {
        		registerReceiver(playlistManagerReceiver, filter);
        	}
		}

    	// The seek bar, buttons and times are refreshed on every start because onStop dropped the
    	// cached views.
    	updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager reports that it is already saving or expanding.
		if (
			playlistExpandable &&
			! Audio63622_PlaylistManager.isSavingOrExpanding(this)
		) {
			savePlaylist();
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		//  Remove the audio service connection.
    	if (serviceBound || serviceBindRequested) {
    		// unbindService runs even when only a bind was requested and no connection was ever
    		// delivered.
    		unbindService(serviceConnection);
    		serviceBound = false;
    		serviceBindRequested = false;
    	}
    	
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are cleared so the next start looks them up again.
		trackTitleView = null;
        
		seekBar = null;

		// Hiding the progress also clears refreshPending.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	
	/**
	 * Dialog ids for the deprecated showDialog, onCreateDialog and onPrepareDialog calls.
	 */
	private final static int DIALOG_HELP = 0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	
    /**
     * Keys for the instance state Bundle, written in onSaveInstanceState and read in onCreate and
     * onRestoreInstanceState.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	private static final String BUNDLE_LIST_STATE = "listState";

	/**
	 * Group ids for the entries onCreateContextMenu adds, one for each option.
	 */
	private final static int MENU_GROUP_TRACK_INFO = 6;
	private final static int MENU_GROUP_SET_RINGTONE = 1;
	private final static int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private final static int MENU_GROUP_SET_ALARM_SOUND = 3;
	private final static int MENU_GROUP_SHARE = 4;
}
