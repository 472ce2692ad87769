/*
 * Shows this section's audio playlist as a list with player controls and drives playback through a
 * bound AudioService. onCreate wires the controls and obtains the playlist either from
 * Audio63659_PlaylistManager, which loads a saved file or expands one when the track resources are
 * expandable, or from fixed track arrays. onStart binds the service and registers three receivers
 * that push service and manager events back into the package-visible fields; onStop saves, unbinds
 * and unregisters them. Clicks and menu items become service intents carrying a track index, while
 * shuffle and repeat choices live in shared preferences and are pushed to both this screen's
 * playlist and the service's. Because the playlist, service and view fields are shared with
 * receivers and helpers, most methods tolerate any of them being null.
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

public class Audio63659 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean initialized = true;
	
	/** Decides whether the home button is shown as "up". */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/** Main color theme for this Activity. */
	private int colorTheme = -1;
	
	/** Audio cache service connection */
	AudioCacheService audioCacheService;
	
	/** Cache service connection */
	private ServiceConnection cacheConnection = new CacheServiceConnection25(this);
	
	/**
	 * Playlist shown in the list. It may be a different object from the one the service plays; the
	 * two are compared with isSamePlaylist rather than by identity. Stays null until the manager
	 * delivers one when the playlist is expandable.
	 */
	Playlist playlist;
	
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/**
	 * Null until the service is bound and again after onDestroy; callers check it before use.
	 */
	AudioService audioService;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	boolean serviceReady;
	
	private Audio63659$AudioServiceReceiver audioServiceReceiver;
	
	private Audio63659$SetRingtoneReceiver ringtoneReceiver;
	
	private Audio63659$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set when the track resources allow expansion. It decides whether the playlist comes from the
	 * manager, whether it is saved on stop and whether LifecycleTracker.onRestart runs; kept in
	 * the saved state across recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * A single Toast reused by showToast, so rapid mode changes replace the text instead of
	 * queuing several messages.
	 */
	private Toast toast = null;
	
	/**
	 * onStop sets this to null and updateSeekBar looks it up again, so every user must tolerate
	 * null.
	 */
	SeekBar seekBar;
	
	private ImageButton playButton;
	
	private ImageButton pauseButton;

	/**
	 * Found lazily by setCurrentTimeText on first use.
	 */
	TextView currentTimeView;
	
	private TextView totalTimeView;
	
	/**
	 * Nulled in onStop and playTrack; updateSeekBar treats null as the cue to fetch the title from
	 * the service again.
	 */
	private TextView trackTitleView;
	
	/** Flag for remembering whether we need to sync the playlist and player state. */
	boolean needsSync;

	/**
	 * Flag to mark that the service is bound.  This flag and bindRequested are checked on stop to
	 * know if we should unbind the service.
	 */
	boolean serviceBound = false;

	/** Flag to mark that a bind operation has started on this Activity */
	private boolean bindRequested = false;

	/**
	 * Image and background are cleared in onDestroy.
	 */
	private ImageView backgroundView;
	
	/**
	 * Context-menu switches for ringtone, notification and alarm. Nothing in this class sets them
	 * to true, so those items are not added and their handlers do nothing.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	/**
	 * When false, the share action is removed from the options menu.
	 */
	private boolean shareMenuEnabled = true;
	
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog.
	 */
	private View trackInfoView;
	
	/**
	 * Cancelled with interruption and dropped in onStop.
	 */
	CacheSyncTask8 cacheSyncTask;

	PlaylistLoader playlistTask;

	/**
	 * Item whose details are being fetched for dialog 3; saved in the instance state so onCreate
	 * can see that a fetch was under way.
	 */
	AudioItem pendingInfoItem;

	boolean showingTrackInfo;
	
	/**
	 * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
	 * compared with the no-track message by the service receiver.
	 */
	String statusText;
	
	boolean blinkHidden = false;
	
	/**
	 * Track details that onPrepareDialog shows in dialog 2; each is saved in onSaveInstanceState
	 * and restored in onCreate.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Scroll offset of the info dialog, saved only while that dialog is showing and read back as 0
	 * when absent.
	 */
	int infoScrollY;
	/**
	 * Running metadata task, cancelled in onDestroy.
	 */
	TrackInfoTask infoLoadTask;
	
	/**
	 * Started when the service reports Paused and stopped for the other states and in onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new VisibilityToggler3(this));
	
	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable seekUpdater = new ProgressUpdater9(this);
	
	/**
	 * Created with the activity, so posted error runnables run on the main thread after
	 * onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Refresh menu item, or null before the menu exists or when no refresh action is wanted;
	 * showRefreshProgress falls back to progressPending while it is null.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu shows the
	 * spinner once the refresh item is found. Saved across recreation.
	 */
	private boolean progressPending;
	
	/**
	 * Whether the options menu keeps its refresh item; set from the expandable check.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	/**
	 * Added to list positions to get playlist indices. Context-menu items carry the raw list
	 * position, and the offset is added back when an item is chosen.
	 */
	private int listOffset;
	
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume and cleared once applied.
	 */
	private Parcelable listState;
	
	/**
	 * Connection to the audio playback service.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection8(this);
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	@Override
    public void onBackPressed() {
    	LifecycleTracker.onBackPressed(this);
    	super.onBackPressed();
    }
        
    @Override
    public void onClick(View v) {
    	if (v != null) {
        	int id = v.getId();
        	// Play first hands this screen's playlist to the service, so pressing play switches
        	// the service over to this playlist at its current index, or 0 when there is no
        	// playlist.
        	if (id == R.id.play) {
        		if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.refresh();
        			Intent intent =
        				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
    					playlist != null ? playlist.getCurrentIndex() : 0);
    				intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
    				startService(intent);
    				Analytics.sendEvent("Audio", "Play", 
    					"Audio63659");
        		}
        	} else if (id == R.id.pause) {
        		// Pause
    			if (audioService != null) {
    				Intent intent =
    					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    				startService(intent);
    			}
        	} else if (id == R.id.stop) {
        		// Stop media player
        		if (audioService != null) {
        			Intent intent =
        				new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        			startService(intent);
        		}
        	} else if (id == R.id.prev) {
        		// Skip to previous
        		if (isPlayingPlaylist()) {
        			Intent intent =
        				new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        			startService(intent);
        		} else if (playlist != null) {
        			// With the service not playing this playlist, previous and next only move the
        			// local current index and redraw the rows; nothing starts playing.
        			playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        			.show();
        		}
        	} else if (id == R.id.next) {
        		// Skip to next
        		if (isPlayingPlaylist()) {
        			Intent intent =
        				new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        			startService(intent);
        		} else if (playlist != null) {
    				playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        			.show();
        		}
        	} else if (id == R.id.indicator_shuffle_box) {
        		// Any order other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
        		if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
        			setPlaylistMode(PlayOrder.SHUFFLE, 
        				getString(R.string.audio_shuffle_is_on));
        		} else {
        			setPlaylistMode(PlayOrder.SEQUENTIAL, 
        				getString(R.string.audio_shuffle_is_off));
        		}
        	} else if (id == R.id.indicator_repeat_box) {
        		// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
        		// naming the new mode.
        		RepeatMode repeatMode = getRepeatMode();
        		switch (repeatMode) {
    			case OFF:
    				setRepeatMode(RepeatMode.ONE_TRACK, 
    					getString(R.string.repeating_current_song));
    				break;
    			case ONE_TRACK:
    				setRepeatMode(RepeatMode.ALL_TRACKS,
    					getString(R.string.repeating_all_songs));
    				break;
    			case ALL_TRACKS:
    				setRepeatMode(RepeatMode.OFF, 
    					getString(R.string.repeat_is_off));
    				break;
    			default:
    				break;
        		}
        	}
    	}
    }

    @Override
	public boolean onContextItemSelected(
		final android.view.MenuItem item) {
		// Menu items carry the list position as their id and the action as their group id; an id
		// of -1 has no position and goes to the superclass.
		int res = item.getItemId();
		if (res == -1) {
			return super.onContextItemSelected(item);
		}
		// Adding listOffset turns the visible row position into a playlist index, the same mapping
		// onCreateContextMenu used.
		res += listOffset;
	    int menuId = item.getGroupId();
	    switch (menuId) {
	    // Groups 1 to 3 each pass a RingtoneManager type to startSetRingtone and stay gated by
	    // their own switch.
	    case 1:
	    	// Set as ringtone
    		if (ringtoneEnabled) {
    			startSetRingtone(res, RingtoneManager.TYPE_RINGTONE);
    		}
	        break;
	    case 2:
	    	// Set as notification sound
    		if (notificationEnabled) {
    			startSetRingtone(res, RingtoneManager.TYPE_NOTIFICATION);
    		}
	        break;
	    case 3:
	    	// Set as alarm sound
    		if (alarmEnabled) {
    			startSetRingtone(res, RingtoneManager.TYPE_ALARM);
    		}
	        break;
	    case 4:
	    	// Share
	    	if (shareEnabled) {
	    		Intent intent = null;
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(res);
	    			if (audioItem != null) {
	    				String nowPlayingText = getNowPlayingText(audioItem);
	    				if (nowPlayingText.length() == 0) {
		    				nowPlayingText = getString(R.string.listening_to,
		    					ActionBarHelper.getTitle(this, colorTheme));
	    				}
			    		// Shares the item's description as plain text through ACTION_SEND.
			    		intent = new Intent(android.content.Intent.ACTION_SEND);
			    		intent.setType("text/plain");
			    		intent.putExtra(android.content.Intent.EXTRA_TEXT,
			    			nowPlayingText);
	    			} else {
	        			Toast.makeText(this, R.string.error_could_not_get_selected_item,
	        				Toast.LENGTH_LONG).show();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
	    			.show();
	    		}
	    		// intent stays null on every failure path, so an activity is started only when an
	    		// item was found.
	    		if (intent != null) {
	    			startActivity(intent);
	    		}
        	}
	    	break;
	    case 6:
	    	// Track info
	    	if (playlist != null) {
	    		AudioItem audioItem =
    				playlist.getItem(res);
    			if (audioItem != null) {
    				audioItem.getType().isLiveStream();
    				// Show a progress dialog while retrieving info
    				pendingInfoItem = audioItem;
    				// Only the item is recorded here; showing dialog 3 runs onPrepareDialog, which
    				// starts the actual metadata task for it.
    				showDialog(3);
    			}
    		}
	        break;
	    case 11:
	    	// Download and play
	    	if (playlist != null) {
	    		AudioItem audioItem =
	    			playlist.getItem(res);
		    	// Downloads are offered only for cacheable, non-live items. A bound cache service
		    	// is called directly, otherwise an intent starts it with the URI; this case passes
		    	// true as the last argument and AUTOPLAY, download-only passes false.
		    	if (audioItem != null
	    			&& audioItem.isCacheable()
	    			&& !audioItem.getType().isLiveStream()) {
    				if (audioCacheService != null) {
    					audioCacheService.startDownload(
							audioItem.getUri(),
							false,
							true);
    				} else {
    					Intent intent =
    						new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
					    	null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.dorvitor.english.extra.FROM_URI",
    						audioItem.getUri());
    					intent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
    						true);
    					startService(intent);
    				}
    				Analytics.sendEvent("Audio", "Play", 
	    					"Audio63659");
	    		}
	    	}
	    	break;
	    case 12:
	    	// Download only
	    	if (playlist != null) {
	    		AudioItem audioItem =
	    			playlist.getItem(res);
		    	if (audioItem != null
	    			&& audioItem.isCacheable()
	    			&& !audioItem.getType().isLiveStream()) {
    				if (audioCacheService != null) {
    					audioCacheService.startDownload(
							audioItem.getUri(),
							false,
							false);
    				} else {
    					Intent intent =
    						new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
					    	null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.dorvitor.english.extra.FROM_URI",
    						audioItem.getUri());
    					intent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
    						false);
    					startService(intent);
    				}
		    	}
	    	}
	    	break;
	    case 13:
	    	// Cancelling needs a bound cache service; unlike download and delete there is no
	    	// intent fallback, so nothing happens while it is unbound.
	    	if (playlist != null && audioCacheService != null) {
	    		AudioItem audioItem = playlist.getItem(res);
		    	if (audioItem != null) {
			    	audioCacheService.cancelDownload(audioItem.getUri());
		    	}
	    	}
	    	break;
	    case 14:
		    // Play the selected track
		    playTrack(res);
		    Analytics.sendEvent("Audio", "Play", "Audio63659");
	    	break;
	    case 15:
		    // Play the selected track
	    	playTrack(res);
	    	Analytics.sendEvent("Audio", "Play",
	    		"Audio63659");
	    	break;
	    // Pause and stop act only when the chosen row is the service's current track of this same
	    // playlist; autoresume is turned off before the intent goes out.
	    case 16:
	    	// Pause the selected track if it is the current one
    		if (audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist())
    			&& playlist.isCurrentIndex(res)) {
    			audioService.refresh();
    			audioService.setAutoResume(false);
   				Intent intent =
   					new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
   				startService(intent);
    		}
    		break;
	    case 17:
	    	// Stop the selected track if it is the current one
    		if (audioService != null && playlist != null
    			&& playlist.isSamePlaylist(audioService.getPlaylist())
    			&& playlist.isCurrentIndex(res)) {
    			audioService.refresh();
    			audioService.setAutoResume(false);
    			Intent intent =
    				new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    		break;
	    case 18:
	    	// Rewind the selected track to the start
	    	if (audioService != null && playlist != null) {
		    	boolean refreshAdapter;
		    	// Rewinding the playing track seeks the service to 0 and also clears the cached
		    	// position; for any other track only the cached position is cleared. With no cache
		    	// service and a different track nothing changes, and the rows are not redrawn.
		    	if (playlist.isSamePlaylist(audioService.getPlaylist())
		    		&& playlist.isCurrentIndex(res)) {
		    		audioService.refresh();
		    		audioService.setAutoResume(false);
		    		audioService.seekTo(0);
		    		if (audioCacheService != null) {
		    			audioCacheService.setPosition(playlist.getItemUri(res), 0);
		    		}
		    		refreshAdapter = true;
	    		} else if (audioCacheService != null) {
	    			audioCacheService.setPosition(playlist.getItemUri(res), 0);
	    			refreshAdapter = true;
	    		} else {
	    			refreshAdapter = false;
	    		}
	    		if (refreshAdapter) {
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
		    	}
    		}
	    	break;
	    case 19:
	    	// Delete from cache
	    	if (playlist != null) {
	    		AudioItem audioItem = playlist.getItem(res);
		    	if (audioItem != null) {
	    			// When the cache service is unbound, a DELETE intent starts it with the item's
	    			// URI instead.
	    			if (audioCacheService != null) {
	    				audioCacheService.deleteCachedFile(
	    					audioItem.getUri());
	    			} else {
	    				Intent intent =
	    					new Intent("com.dorvitor.english.AudioCache.action.DELETE",
	    				    null, getApplicationContext(), AudioCacheService.class);
				    	intent.putExtra("com.dorvitor.english.extra.FROM_URI",
				    		audioItem.getUri());
				    	startService(intent);
	    			}
		    	}
	    	}
	    	break;
	    default:
	        return super.onContextItemSelected(item);
	    }
		// Every recognised group returns true, even when its guard skipped the action, so the menu
		// system treats the selection as handled.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		// Inflate the music controls
		ViewStub musicControlsStub =
			(ViewStub) findViewById(R.id.music_controls);
		// The stub may be missing from the layout. setInflatedId(View.NO_ID) lets the inflated
		// controls keep their own id.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			// If inflation produced no view the stub is hidden; otherwise the title text gets a
			// fixed grey.
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView =
					(TextView) musicControlsView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A parse failure leaves the colour the layout defined.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Rewind button
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Skip button
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		// Add listener for shuffle indicator
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
	        shuffleButton.setOnClickListener(this);
        }
        
		// Add listener for repeat indicator
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
	        repeatButton.setOnClickListener(this);
        }
        
        Analytics.initTrackers(this);
		
		// -1 means the theme is not resolved yet.
		if (colorTheme == -1) {
			colorTheme = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(
					actionBar,
					false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, colorTheme);
		}
		
		ListView view = getListView();
		// Registering the list makes long presses call onCreateContextMenu.
		registerForContextMenu(view);
		
		backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null) {
			BackgroundImageLoader.load(backgroundView, getResources(), R.drawable.audio63659_background_image);
		}
		
		boolean needTrackInfo = false;
		// Saved state is restored before the playlist is chosen, because the track info flags
		// decide the saved playlist's maximum age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) {
				needTrackInfo = true;
			}
			pendingInfoItem =
				(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingInfoItem != null) {
    			needTrackInfo = true;
    		}
    		infoTitle = savedInstanceState.getString("TrackInfoTitle");
    		infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		infoArtist = savedInstanceState.getString("TrackInfoArtist");
    		infoYear = savedInstanceState.getString("TrackInfoYear");
    		infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		infoDescription = savedInstanceState.getString("TrackInfoDescription");
    		infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			// setTrackTitle writes the same text back into statusText, keeping field and view
    			// in step.
    			setTrackTitle(statusText);
    		}
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start, with no saved state, may auto-play the first track once adapter and
		// service are both ready; refreshListAdapter performs that step.
		needsSync = savedInstanceState == null;
		
		// When the manager holds no playlist, an expandable one is requested from the manager and
		// arrives later through PlaylistManagerReceiver; otherwise a fixed playlist is built from
		// the track arrays right away.
		if (Audio63659_PlaylistManager.getCurrentPlaylist() == null) {
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio63659_track_types,
				R.array.Audio63659_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Don't let the saved playlist expire while track info is shown or pending
				long memoryPlaylistMaxAge;
				if (showingTrackInfo
					|| needTrackInfo) {
					memoryPlaylistMaxAge = 0;
				} else {
					// Otherwise a saved playlist is accepted for up to one day: 1000 ms x 60 x 60
					// x 24 = 86,400,000 ms.
					memoryPlaylistMaxAge = 1000 * 60 * 60 * 24;
				}
				Intent intent =
					new Intent("com.dorvitor.english.Audio63659.PlaylistManager.action.LOAD", null, this,
    	    		Audio63659_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63659_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
					memoryPlaylistMaxAge);
				// The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter
				// makes the receiver call expandPlaylist.
				startService(intent);
			} else {
				// Load the hard coded playlist
				playlist =
					new PlaylistBuilder(this).setId("Audio63659/playlist_470565_492409_63659")
    				.setTracks(this, R.array.Audio63659_track_files,
    					R.array.Audio63659_track_titles,
    					R.array.Audio63659_track_descriptions,
    					R.array.Audio63659_track_types)
    				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    				.setPlayOrder(getPlaylistMode())
    				.setRepeatMode(getRepeatMode())
    				.setOwner(getClass().getName())
    				.build();
				refreshListAdapter(view);
			}
		} else {
			// Reusing the manager's playlist: the expandable flag is recomputed only on a fresh
			// start, and after recreation the restored value is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio63659_track_types,
					R.array.Audio63659_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			playlist = Audio63659_PlaylistManager.getCurrentPlaylist();
			refreshListAdapter(view);
			
			// If an expansion is already running the spinner is requested; before the menu exists
			// the request is held in progressPending.
			if (Audio63659_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Set hardware volume keys to control stream volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);
		
		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation =
				display.getRotation();
		}
	}

    @Override
	public void onCreateContextMenu(
		ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Items are added with the raw list position as id; onContextItemSelected adds listOffset
		// back.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// This is the position in the entire playlist
		int position = info.position + listOffset;
		// For an invalid index nothing is added, not even a header.
		if (playlist != null
			&& playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also needs telephony; hasTelephony counts a missing TelephonyManager as
			// having it.
			if (ringtoneEnabled && hasTelephony()) {
		        menu.add(1, info.position, ContextMenu.NONE, 
		        	R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
		        menu.add(2, info.position, ContextMenu.NONE, 
		        	R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
		        menu.add(3, info.position, ContextMenu.NONE, 
		        	R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
		        menu.add(4, info.position, ContextMenu.NONE, 
		        	R.string.audio_context_menu_share);
			}
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
    	// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog, and dialog 3 is
    	// an indeterminate progress dialog whose cancel listener gets this activity.
    	switch (id) {
    	case 0:
            dialog = DialogFactory.create(this);
    		break;
    	case 2:
    		// Track info dialog
    		LayoutInflater inflater = LayoutInflater.from(this);
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
    			.setTitle(R.string.track_info_dialog_title)
    			.setView(trackInfoView)
    			.setPositiveButton(android.R.string.ok,
    				new DialogClickListener5(this))
    			.setOnCancelListener(new DialogCancelListener5(this))
    			.create();
            break;
    	case 3:
    		// Progress dialog while track info is retrieved
    		ProgressDialog progressDialog = new ProgressDialog(this);
    		dialog = progressDialog;
    		progressDialog.setMessage(getString(
    			R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogCancelAbortListener(this));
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
        // The share intent is built once here from the playback state at the time the menu is
        // created.
        if (shareMenuEnabled) {
            // Locate MenuItem with ShareActionProvider
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
	            // Set file with share history to the provider
		        ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
		        if (provider != null) {
		        	provider.setShareHistoryFileName("share_history.xml");
		            provider.setShareIntent(createShareIntent());
		        }
	        }
        } else {
	        menu.removeItem(R.id.share);
        }
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// The refresh item exists only when a refresh action is wanted; a spinner requested before
		// the menu existed is shown now that the item is known.
		if (needRefreshAction) {
    		refreshItem = menu.findItem(R.id.refresh);
    		if (progressPending) {
    			showRefreshProgress();
    		}
		} else {
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
   }

	/**
	 * Check the current shuffle and repeat modes in the options menu.
	 */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
		    	PlayOrder playOrder = getPlaylistMode();
		    	int id;
		    	// As with the shuffle toggle, any order other than SEQUENTIAL checks the "on"
		    	// item.
		    	if (playOrder == PlayOrder.SEQUENTIAL) {
		    		id = R.id.shuffle_mode_off;
		    	} else {
		    		id = R.id.shuffle_mode_on;
		    	}
		    	menuItem = subMenu.findItem(id);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
    		}
    	}
    	menuItem = menu.findItem(R.id.repeat_mode);
    	if (menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if (subMenu != null) {
		    	RepeatMode repeatMode = getRepeatMode();
		    	int id;
		    	switch (repeatMode) {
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
		    	}
		    	menuItem = subMenu.findItem(id);
		    	if (menuItem != null) {
		    		menuItem.setChecked(true);
		    	}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		// Runs after super.onDestroy: stops the ticker, cancels any info task and drops the
		// pending item, service and background image references.
		timeBlinker.stop();
		
		
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingInfoItem = null;
		
		audioService = null;
		
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

    /**
     * When the user selects a list item, start the audio player and load the
     * media resource specified by the selected item.
     * @param l
     * @param v
     * @param pos The position in the current list.
     * @param id
     */
	@Override
	protected void onListItemClick(
		final ListView l, final View v,
		final int pos, final long id) {
		// pos is the position only in the visible list. To get the position in the entire
		// playlist, we need to add the listOffset.
		int listPosition = pos + listOffset;
	    // Negative positions are ignored, but the superclass is still told about the click.
	    if (listPosition >= 0) {
	    	playTrack(listPosition);
	    	Analytics.sendEvent("Audio",
	    		"Play", "Audio63659");
	    }
	    super.onListItemClick(l, v, pos, id);
	}

    /**
     * Implement an options menu for music playlist and player preferences.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
		case R.id.stop:
    		if (audioService != null) {
    			Intent intent =
    				new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    		handled = true;
    		break;
		case R.id.refresh:
			// Look for more tracks to add to the playlist
			saveListPosition();

			expandPlaylist();
			
			Analytics.sendEvent("Audio", "Refresh",
	    		"Audio63659");
			
			Analytics.trackSecondaryEvent(
    				"Audio",
    				"Refresh",
    				null);
			
			handled = true;
			break;
		case R.id.share:
    		Intent intent = createShareIntent();
    		startActivity(intent);
			handled = true;
			break;
        // Shuffle items leave handled false, so ActionBarHelper and then the superclass also
        // receive them.
        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlayOrder.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlayOrder.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	// Repeat items are handled only when a playlist exists; without one they fall through
        	// to the helper and superclass.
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
        	AudioService service = audioService;
        	if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())
        			&& playlist.getCurrentIndex() != -1) {
        		// Selects the row for the playlist index minus listOffset, the inverse of the
        		// click mapping; when the service isn't on this playlist a toast is shown instead.
        		getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        	} else {
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
        		.show();
        	}
        	handled = true;
	        break;
        default:
            // The user's action isn't recognized.
            // Invoke the superclass to handle it.
        	break;
        }
        // Unhandled items go first to ActionBarHelper, then to the superclass.
        if (!handled) {
        	handled = ActionBarHelper.handleMenuItem(this, item);
        }
    	if (!handled) {
    		handled = super.onOptionsItemSelected(item);
    	}
        return handled;
    }

	@Override
	protected void onPause() {

		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		// The saved first row and offset are read back by refreshListAdapter.
		saveListPosition();
		
		retainingInstance = false;
	}

	/**
	 * Prepare dialogs just before they are shown.
	 */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
		switch (id) {
	    	case 2:
	    		// Nothing is filled unless track info is being shown and its view was inflated.
	    		if (!showingTrackInfo || trackInfoView == null) {
	    			break;
	    		}
    			TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
    			if (tv != null) {
    				if (infoTitle != null
    					&& infoTitle.length() > 0) {
    					tv.setText(infoTitle);
    				} else {
    					tv.setText(getString(R.string.track_has_no_title));
    				}
    			}
    			// Artist
    			View headingView = trackInfoView.findViewById(R.id.artist_heading);
    			// Each detail follows the same pattern: with text, its heading, divider line and
    			// text are shown; null or empty hides all three.
    			View lineView = trackInfoView.findViewById(R.id.artist_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
    			if (infoArtist != null
    				&& infoArtist.length() > 0) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(infoArtist);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			// Album
    			headingView = trackInfoView.findViewById(R.id.album_heading);
    			lineView = trackInfoView.findViewById(R.id.album_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
    			if (infoAlbum != null
    				&& infoAlbum.length() > 0) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(infoAlbum);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			// Year
    			headingView = trackInfoView.findViewById(R.id.year_heading);
    			lineView = trackInfoView.findViewById(R.id.year_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
    			if (infoYear != null
    				&& infoYear.length() > 0) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(infoYear);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			// Shoutcast
    			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
    			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    			if (infoShoutcast != null
    				&& infoShoutcast.length() > 0) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(infoShoutcast);
    					tv.setVisibility(View.VISIBLE);
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
    			// Description
    			headingView = trackInfoView.findViewById(R.id.description_heading);
    			lineView = trackInfoView.findViewById(R.id.description_line);
    			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
    			if (infoDescription != null
    				&& infoDescription.length() > 0) {
    				if (headingView != null) {
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (tv != null) {
    					tv.setText(infoDescription);
    					tv.setVisibility(View.VISIBLE);
    					ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    					if (scroller != null) {
    						// Scrolling is posted so it runs after the dialog has laid out the
    						// description.
    						scroller.post(new ScrollRunnable3(this, scroller));
    					}
    				}
    			} else {
    				if (headingView != null) {
    					headingView.setVisibility(View.GONE);
    				}
    				if (lineView != null) {
    					lineView.setVisibility(View.GONE);
    				}
    				if (tv != null) {
    					tv.setVisibility(View.GONE);
    				}
    			}
	    		break;
	    	case 3:
	    		// Starts the info fetch for dialog 3. Live streams use RemoteTrackInfoTask with
	    		// the URI; assets open a file descriptor, prefixed with the playlist folder when
	    		// there is one (folder "audio" and file "a.mp3" give "audio/a.mp3"); other items
	    		// use MetadataLoadTask with the URI.
	    		AudioItem pendingInfoItemReference = pendingInfoItem;
	    		if (pendingInfoItemReference != null) {
	    			if (pendingInfoItemReference.getType().isLiveStream()) {
	    				pendingInfoItem = pendingInfoItemReference;
	    				ShowTrackInfoCallback3 showInfoCallback =
	    					new ShowTrackInfoCallback3(this, pendingInfoItemReference);
	    				RemoteTrackInfoTask task = new RemoteTrackInfoTask(
	    					showInfoCallback);
	    				infoLoadTask = task;
	    				task.execute(pendingInfoItemReference.getUri());
	    			} else {
	    				pendingInfoItem = pendingInfoItemReference;
	    				// Start retrieving local media info. This can take a few seconds,
	    				// so show a progress dialog.
	    				ShowInfoCallback showInfoCallback =
	    					new ShowInfoCallback(this, pendingInfoItemReference);
	    				if (pendingInfoItemReference.isAsset()) {
    						MetadataRetrieverTask task = new MetadataRetrieverTask(
    							showInfoCallback);
    						infoLoadTask = task;
    						try {
    							String resourceName = pendingInfoItemReference.getUri();
    							String audioFolder = (playlist != null) ? playlist
    								.getFolder() : null;
    							if (audioFolder != null
    								&& !"".equals(audioFolder)){
    								resourceName = audioFolder
    									+ "/" + resourceName;
    							}
    							AssetFileDescriptor afd =
    								getAssets().openFd(resourceName);
    							task.execute(afd);
    						} catch (IOException e) {
    							e.printStackTrace();
    							infoLoadTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(
										new TrackInfoErrorRunnable9(
											this, pendingInfoItemReference));
								}
    						}
	    				} else {
	    					MetadataLoadTask task =
	    						new MetadataLoadTask(showInfoCallback);
	    					infoLoadTask = task;
	    					task.execute(pendingInfoItemReference.getUri());
	    				}
	    			}
	    		} else {
    				// With no pending item, the unavailable runnable is posted and the failure is
    				// logged as a secondary analytics event.
    				if (handler != null) {
	    				handler.post(
	    					new TrackInfoUnavailableRunnable(this));
	    			}
    				Analytics.trackSecondaryEvent(
    					"Audio",
    					"Show Track Info",
    					"Error (AudioItem null)");
	    		}
	    		break;
	    	case 0:
                DialogFactory.prepare(dialog);
                break;
	    	default:
	    		break;
	    }
	}

    @Override
    protected void onRestart() {
    	
    	super.onRestart();
    	
		// LifecycleTracker.onRestart is only called for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list view is ready to take it.
		listState = savedInstanceState.getParcelable("listState");
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state goes into both the bundle and the field.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingInfoItem != null) {
			outState.putParcelable(
				"GettingTrackInfo", pendingInfoItem);
		}
		outState.putBoolean(
			"ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing; otherwise nothing is written
		// and onCreate restores 0.
		if (showingTrackInfo
			&& trackInfoView != null) {
			View scrollView =
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
	    		outState.putInt(
	    			"TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean(
			"StartProgressWhenActionReady", progressPending);
		outState.putBoolean(
			"NeedRefreshAction", needRefreshAction);
		outState.putBoolean(
			"PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), colorTheme);
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// bindRequested prevents a second bind while one is pending; onStop clears both flags
		// together.
		if (!serviceBound
			&& !bindRequested) {
			bindRequested = true;
	    	Intent serviceIntent =
	    		new Intent("com.dorvitor.english.audio.action.START",
	    			null, this, AudioService.class);
	    	serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Listen for broadcasts from the audio player service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
	    	filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.dorvitor.english.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioServiceReceiver = new Audio63659$AudioServiceReceiver(this);
	    	if (audioServiceReceiver != null) {
	    		registerReceiver(audioServiceReceiver, filter);
	    	}
		}
		
		// Listen for broadcasts from the set ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new Audio63659$SetRingtoneReceiver(this);
	    	if (ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
	    	}
		}
		
		// Listen for broadcasts from the playlist manager service
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new Audio63659$PlaylistManagerReceiver(this);
	    	if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, filter);
	    	}
		}
		
		// Finds the seek bar again, since onStop set it to null.
		updateSeekBar();
		
		Analytics.trackScreen(
			this, "Audio");
	}

    @Override
    protected void onStop() {
    	super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable
				&& !Audio63659_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	// Unbinds when a bind was only requested too, since bindService was already called.
    	if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
    	}
    	if (audioServiceReceiver != null) {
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
    	
    	// Dropped so later lookups find the views again; onStart's updateSeekBar re-finds the seek
    	// bar.
    	trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
    }

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Builds the share text for one item. A titled item gets its album, artist and year in
	 * brackets, comma-separated, plus its URI when shouldShareUri is true; an untitled item falls
	 * back to its URI or an empty string. The result is always wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String title;
		if (audioItem != null) {
			title = audioItem.getTitle();
			if (title != null
				&& title.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", no album, artist "X", year "2001" gives "Song (X, 2001)";
				// with no album, artist or year the brackets are left out.
				if (hasAlbum
					|| hasArtist
					|| hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.getUri();
				}
			} else {
				// Use the filename if there's no title
				title = audioItem.getUri();
				if (title == null
					|| title.length() <= 0) {
					title = "";
				} else {
					title = audioItem.getUri();
				}
			}
		} else {
			title = "";
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams, and ringtones on
	 * devices without telephony, are refused with a toast; anything else goes to
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void startSetRingtone(final int itemIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
	    		if (playlist.isValidIndex(itemIndex)) {
	    			item = playlist.getItem(itemIndex);
	    		}
    			if (item != null) {
	    			if (item.getType().isLiveStream()) {
	    				// Let the user know why we can't set this item as a ringtone
	    				Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
	      					Toast.LENGTH_LONG)
	    					.show();
	    			} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, 
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
	    			} else {
		    			Intent intent = new Intent(
			    			this,
			    			SetRingtoneService.class);
			    		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
			    		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
			    			playlist.getFolder());
			    		intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
			    		startService(intent);
	    			}
    			} else {
    				Toast.makeText(this,
    					R.string.error_could_not_get_selected_item,
    					Toast.LENGTH_LONG)
    					.show();
    			}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG)
				.show();
		}
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the saved scroll position.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
	    	if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					playlist,
					R.layout.audio_list_row_audio63659);
	    		setListAdapter(adapter);
	    	} else {
				PlaylistAdapter adapter =
	    			(PlaylistAdapter) getListAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(
	    				playlist);
	    		}
	    	}
	    	
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
	    		// Defaults of 0 and 0 put the list at the top when no position was saved.
	    		int listIndex = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, top);
	    	}
	    	
	    	// Runs once, the first time both a playlist and a service are present after a fresh
	    	// start: if the service is idle on a different playlist, track 0 of this one is
	    	// played.
	    	if (needsSync
	    		&& playlist != null
	    		&& audioService != null) {
				boolean matchFound = playlist.isSamePlaylist(
	    			audioService.getPlaylist());
				if (audioService.isIdle()
	    					&& !matchFound) {
	    			playTrack(0);
	    		}
	    		needsSync = false;
			}
    	}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track
	 * and player state where possible.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// If the service already holds the object in the playlist field, the index step is
				// skipped and only the player state is copied.
				if (current != playlist) {
					// A service playing a different playlist is left untouched; the method returns
					// without setting anything.
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service is at index 3 on item X. If the new playlist has X at
					// 3, 3 is kept; if X moved to 5, indexOf finds 5; if neither lookup finds it,
					// -1 leaves the new playlist's own index.
					int index = current.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item in the new playlist. Otherwise the item is looked up in the new
					// playlist, first as an item and then by URI. If it is not found, the index is
					// -1 and the new playlist keeps its own current index.
					if (!newPlaylist.isValidIndex(index)
						|| !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// When the service had no playlist, the new one is installed as it is, with no index
			// or state copied.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Returns whether the given URI has a cached file.
	 */
	boolean isCached(String uri) {
		// False for an unbound cache service or a null or empty URI; otherwise checks whether a
		// file exists at the path the cache service gives for the URI.
		return audioCacheService != null
			&& uri != null
			&& uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Unrecognised orders show the off icon.
			switch (playOrder) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to both playlists. This screen's is reshuffled when shuffle is chosen; the
	 * service's is reshuffled only if its order differs from this one's or there is no local
	 * playlist, so a service sharing the same shuffled order keeps it. The choice is then stored
	 * under PLAYLIST_MODE for getPlaylistMode.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE
				&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		SharedPreferences settings =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				// commit writes synchronously, so getPlaylistMode reads the new value right after.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon and stores it under
	 * REPEAT_MODE for getRepeatMode; a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused, replacing its text for each
			// message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			// Obtain the view lazily
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
    	if (currentTimeView != null) {
    		currentTimeView.setText(timeText);
    	}
	}
	
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			// Obtain the view lazily
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
    	if (totalTimeView != null) {
    		totalTimeView.setText(timeText);
    	}
	}
	
	/**
	 * Publishes a playlist built without tracks, with this screen's id and current modes, as the
	 * manager's current playlist, then asks the manager to fill it from the four track arrays and
	 * save it to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent intent =
			new Intent("com.dorvitor.english.Audio63659.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63659_PlaylistManager.class);
		Playlist expandablePlaylist =
			new PlaylistBuilder(this).setId("Audio63659/playlist_470565_492409_63659")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (expandablePlaylist != null) {
			Audio63659_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63659_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63659_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63659_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63659_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63659_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// If the menu is not created yet the spinner is deferred through progressPending.
			showRefreshProgress();
		} else {
			Toast.makeText(
				this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
			refreshListAdapter(getListView());
		}
	}
	
	/**
	 * The stored preference decides, defaulting to OFF when nothing was stored; the playlist,
	 * service and OFF fallbacks below apply only if no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
    	SharedPreferences settings =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    	if (settings != null) {
    		String value = settings.getString("REPEAT_MODE",
    			RepeatMode.OFF.name());
    		repeatMode = RepeatMode.valueOf(value);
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
     * Same lookup as getRepeatMode, defaulting to SEQUENTIAL when nothing was stored.
     */
    final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
    	SharedPreferences settings =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    	if (settings != null) {
    		String value = settings.getString(
    			"PLAYLIST_MODE", 
    			PlayOrder.SEQUENTIAL.name());
    		mode = PlayOrder.valueOf(value);
    	}
    	if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.getPlayOrder();
    		} else if (audioService != null) {
    			mode = audioService.getPlayOrder();
    		} else {
    			mode = PlayOrder.SEQUENTIAL;
    		}
    	}
    	return mode;
    }
    
    private String getRingtoneTypeName(final int type) {
    	String name;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			name = 
				getString(R.string.alarm_sound);
		} break;
		case RingtoneManager.TYPE_NOTIFICATION: {
			name = 
				getString(R.string.notification_sound);
		} break;
		case RingtoneManager.TYPE_RINGTONE: {
			name = 
				getString(R.string.ringtone);
		} break;
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return name;
	}

	/**
	 * Stores the first visible row and its pixel offset from the top, which refreshListAdapter
	 * restores, plus the player state and current track when a playlist exists.
	 */
	private void saveListPosition() {
		int listIndex =
			getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no child views the offset is 0.
		int top = v == null ? 0 : v.getTop();
    	SharedPreferences savedPrefs =
    		getPreferences(MODE_PRIVATE);
		if (savedPrefs != null) {
			SharedPreferences.Editor editor =
				savedPrefs.edit();
			if (editor != null) {
	    		editor.putInt("listIndex", listIndex);
	    		editor.putInt("listTop", top);
				if (playlist != null) {
		    		editor.putString("playerState", playlist.getPlayerState().name());
		    		editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
	    		editor.commit();
			}
		}
	}
    
    /**
     * Records the text in statusText before the view lookup, so the text is kept for saving even
     * when the view is missing.
     */
    final void setTrackTitle(String title) {
    	statusText = title;
		if (trackTitleView == null) {
			// Obtain the view lazily
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
    	}
	}

	/**
	 * Uses isSamePlaylist, so a reloaded or expanded copy of the playlist the service plays still
	 * counts.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasTelephony() {
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Treats a missing TelephonyManager as having telephony; only PHONE_TYPE_NONE means none.
		return manager == null
			|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Sets the index, then takes the item from the list adapter at the same position; with a
	 * service it hands over this playlist, turns autoresume off and starts playback at that index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
    	AudioItem audioItem =
    		(AudioItem) this.getListAdapter().getItem(position);
    	if (audioItem != null) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.refresh();
    			audioService.setAutoResume(false);
    			Intent intent =
    				new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
    			startService(intent);
	    		// Nulling the title view makes the next updateSeekBar fetch the title from the
	    		// service.
	    		trackTitleView = null;
    			// If the service isn't bound yet, the same play intent is used to bind; the seek
    			// bar is refreshed here only when already bound.
    			if (!serviceBound) {
    				bindRequested = true;
    				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    			} else {
    				updateSeekBar();
    			}
    		}
    	}
	}

	/**
	 * Prefers the service's prepared track text, plus its URI when it should be shared; without a
	 * prepared service it uses the screen's current item. If both give nothing, the app title
	 * wrapped in listening_to is shared.
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		if (audioService != null
			&& audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null
				&& title.length() > 0
				&& !title.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, title);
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
		} else if (playlist != null
			&& playlist.getCurrentIndex() != -1) {
			AudioItem audioItem = playlist.getCurrentItem();
			nowPlayingText = getNowPlayingText(audioItem);
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,
				ActionBarHelper.getTitle(this, colorTheme));
		}
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}
	
	private void showRefreshProgress() {
		// Without a refresh item the request is remembered in progressPending and shown by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending =
            	false;
		} else {
			progressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// Also clears any deferred request, so a menu created later shows no spinner.
		progressPending = false;
	}
	
	final void updateSeekBar() {
		// Looked up on every call, because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null
				&& isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Position and duration of -1 mean unknown and show as 0:00.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
		        	if (pos != -1) {
		        		seekBar.setProgress(pos);
		        		setCurrentTimeText(TimeFormatter.format(pos));
		        	} else {
		        		seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
		        	}
		        	int total =
		        		audioService.getDuration();
		        	if (total != -1) {
		        		setTotalTimeText(TimeFormatter.format(total));
		        	} else {
		        		setTotalTimeText("0:00");
		        	}
					if (audioService.isPlaying()) {
		        		// Only the first tick of seekUpdater is scheduled here, one second out.
		        		seekBar.postDelayed(seekUpdater, 1000L);
		        	}
				} else {
					seekBar.setProgress(0);
				}
	        	// The listener and button state are refreshed on each call while the service plays
	        	// this playlist; otherwise the bar is just disabled.
	        	seekBar.setOnSeekBarChangeListener(new SeekBarListener11(this));
	        	updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service plays this playlist; otherwise play is
		// shown, so when both buttons exist exactly one is visible.
		boolean hide = (isPlaying && isPlayingPlaylist());
		if (playButton == null) {
			// Obtain the view lazily
			playButton = (ImageButton) findViewById(R.id.play);
		}
    	if (playButton != null) {
    		if (hide) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
			// Obtain the view lazily
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
    	if (pauseButton != null) {
    		if (hide) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63659.PlaylistManager.action.SAVE", null,
			this, Audio63659_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63659_playlist.json");
		// The playlist is published to the manager before the SAVE intent, which carries only the
		// file name.
		Audio63659_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
}
