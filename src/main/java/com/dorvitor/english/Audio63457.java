/*
 * Shows one playlist as a list with play controls and drives playback through the AudioService,
 * which it binds in onStart and unbinds in onStop. onCreate either asks the background playlist
 * manager to load or expand the playlist, with results arriving through the playlist receiver, or
 * builds the list straight from resource arrays. Commands such as play, pause, next and stop go to
 * the service as intents, and the service's state comes back through the audio receiver, which
 * updates the seek bar, buttons and title. Shuffle and repeat modes live in shared preferences
 * under PREFS_NAME, and those preferences are what getShuffleMode and getRepeatMode read first.
 * Track info is fetched by a background task started when the progress dialog is prepared, and its
 * fields survive recreation through the saved instance state.
 */
package com.dorvitor.english;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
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
 * A single onClick handles every control button, telling them apart by view id.
 */
public class Audio63457 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so one helper is shared by all instances of this activity.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private static boolean firstLaunch = true;
	
	/**
	 * Shuffle and repeat modes are kept in this named preference file, while the list scroll
	 * position goes to the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.dorvitor.english.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, so each
	 * must be distinct from DIALOG_TRACK_INFO and DIALOG_GETTING_TRACK_INFO.
	 */
	private static final int DIALOG_CLEAR_CACHE_PROGRESS = 0;
	
	/**
	 * The group id of a context menu entry selects the action in onContextItemSelected, while its
	 * item id carries the list row the menu was opened on.
	 */
	private static final int CONTEXTMENU_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int CONTEXTMENU_ALARM_SOUND_GROUP_ID = 3;
	private static final int CONTEXTMENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXTMENU_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXTMENU_PLAY_NOW_GROUP_ID = 11;
	private static final int CONTEXTMENU_ADD_TO_QUEUE_GROUP_ID = 12;
	private static final int CONTEXTMENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int CONTEXTMENU_LOAD_AND_PLAY_GROUP_ID = 14;
	private static final int CONTEXTMENU_PLAY_FROM_CACHE_GROUP_ID = 15;
	private static final int CONTEXTMENU_PAUSE_LOCAL_GROUP_ID = 16;
	private static final int CONTEXTMENU_STOP_LOCAL_GROUP_ID = 17;
	private static final int CONTEXTMENU_REWIND_TO_START_GROUP_ID = 18;
	private static final int CONTEXTMENU_DELETE_PODCAST_GROUP_ID = 19;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/** The activity's current playlist */
	Playlist playlist;
	
	PlaylistLoader pendingTask;
	
	/** Receives state broadcasts from the audio service */
	private Audio63457$AudioServiceReceiver audioServiceReceiver;
	
	private Audio63457$SetRingtoneReceiver ringtoneReceiver;
	
	private Audio63457$PlaylistManagerReceiver playlistReceiver;
	
	/** Background task cancelled when the activity stops. */
	private TrackInfoTask loadTask;

	/** Reference to the audio service.*/
	AudioService audioService;
	
	/** Reference to the cache service.*/
	AudioCacheService audioCacheService;
	
	/** Indicates whether the bind to the player service has succeeded. */
	boolean serviceBound = false;
	
	/**
	 * Set as soon as bindService is called, before any connection callback, so onStart does not
	 * bind twice and onStop still unbinds a request that has not connected yet.
	 */
	private boolean bindRequested = false;
	
	boolean cacheServiceReady;

	/** Periodically updates the seek bar during playback. */
	ProgressTicker2 seekUpdater = new ProgressTicker2(new Audio63457ProgressTickCallback(this));
	
	/** Used to change the progress bar during playback. */
	Runnable seekRunnable = new SeekBarRunnable(this);
	
	/** Text handle of the track title */
	private TextView trackTitleView;
	
	/** Text handle of the "current time" text */
	TextView currentTimeView;
	
	/** Text handle of the "total time" text */
	private TextView totalTimeView;
	
	/** Handle of the progress bar */
	SeekBar seekBar;

	/** A handler that may be used to post a runnable on the UI Thread. */
	private final Handler handler = new Handler();
	
	/** Handle of the "Play" button */
	private ImageButton playButton;
	
	/** Handle of the "Pause" button */
	private ImageButton pauseButton;
	
	/**
	 * A value of -1 means the theme has not been resolved yet; onCreate resolves it once and keeps
	 * an existing value.
	 */
	int themeId = -1;
	
	/** The activity's most recently displayed status text */
	String statusText;

	/** Offset added to list positions to get playlist indexes */
	private int listOffset;
	
	/** Retains the list's scroll state */
	private Parcelable listState;
	
	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayerType playbackStream = PlayerType.STREAM;
	
	/**
	 * Null until the options menu exists or when the refresh action was removed;
	 * showRefreshProgress then records a pending request instead.
	 */
	private MenuItem refreshMenuItem;
	
	/** Used to show a background image */
	private ImageView backgroundImage;

	/** Used to show temporary messages to the user. Always reuse this instance. */
	private Toast toast = null;
	
	/** Indicates if the Track Info dialog is being shown. */
	boolean showingTrackInfo;
	
	/** Supports asynchronous processing of Track Info requests */
	TrackInfoTask infoTask;
	/** Track title shown by the Track Info dialog */
	String trackInfoTitle;
	/** Album shown by the Track Info dialog */
	String trackInfoAlbum;
	/** Artist shown by the Track Info dialog */
	String trackInfoArtist;
	/** Year shown by the Track Info dialog */
	String trackInfoYear;
	/** Shoutcast information shown by the Track Info dialog */
	String trackInfoShoutcast;
	/** Description shown by the Track Info dialog */
	String trackInfoDescription;
	/** Scroll position for when the Track Info screen is ready to be displayed */
	int trackInfoScrollY;

	/** Contains the Track Info display */
	private View trackInfoView;
	
	/** The AudioItem whose info is being requested and displayed by the Track Info dialog */
	AudioItem pendingInfoItem;
	
	/**
	 * statusText is recorded even when the view cannot be found, because the receivers compare
	 * against it and it is saved with the instance state. The view is looked up once and cached;
	 * onStop and playTrack clear the cache.
	 */
	final void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looked up lazily and cached, like the other time and title views.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Only the three RingtoneManager type constants are accepted; any other value throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}
	
	/**
	 * Creates the adapter on the first call and later only swaps the playlist into the existing
	 * one, which must be a PlaylistAdapter. The scroll position saved by saveListPosition is then
	 * restored, defaulting to row 0 at offset 0. A null ListView makes the call do nothing.
	 */
	void updateTrackList(ListView l) {
		if (l != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this,
												   playlist,
												   R.layout.audio_list_row_audio63457));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter(); 
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences pref = getPreferences(Activity.MODE_PRIVATE);
			
			if (pref != null) {
				int index = pref.getInt("listIndex", 0);
				int top = pref.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(index, top);
			}
			
			// First-run start of playback: needsInitialSync stays set until both a playlist and a
			// service are present, so the check can happen on a later call. It then runs only
			// once.
			if (needsInitialSync && (playlist != null) && (audioService != null)) {
				Playlist t = audioService.getPlaylist();
				
				boolean servicePlayingList = playlist.isSamePlaylist(t);
				
				// Playback starts at track 0 only when the service is idle and is not already
				// holding this playlist, so a list that is already playing is not restarted.
				if (audioService.isIdle() && !servicePlayingList) {
					playTrack(0);
				}
				
				needsInitialSync = false;
			}
		}
	}
	
	/**
	 * Any order other than SHUFFLE shows the "off" icon.
	 */
	private void updateShuffleIndicator(PlayOrder order) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (imageView != null) {
			switch (order) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

  /**
   * Applies the order to the activity's list and to the list the service is playing, stores it and
   * optionally shows a message.
   */
  private void setShuffleMode(PlayOrder order, String message) {
    if (playlist != null) {
      playlist.setPlayOrder(order);

      if (order == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist nowPlaying = null;

    if (audioService != null) {
      nowPlaying = audioService.getPlaylist();
    }

    if (nowPlaying != null) {
      nowPlaying.setPlayOrder(order);

      if (order == PlayOrder.SHUFFLE) {
        // When isSamePlaylist reports the service's list as the activity's own, the shuffle is
        // left to the first block, so that list is not shuffled a second time here.
        if ((playlist == null) || !nowPlaying.isSamePlaylist(playlist)) {
          nowPlaying.shuffle();
        }
      }
    }

    updateShuffleIndicator(order);

    // commit writes synchronously, so the next getShuffleMode, which reads this preference first,
    // already sees the new value.
    SharedPreferences pref =
        getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

    if (pref != null) {
      Editor editor = pref.edit();

      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, order.name());
        editor.commit();
      }
    }

    // Menu paths pass null to change the mode silently, while the indicator taps pass a message to
    // show.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

  /**
   * The service receives the mode directly as well as through the activity's playlist, so it
   * applies even while the service plays another list object.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }

    updateRepeatIndicator(mode);

    SharedPreferences pref =
        getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

    if (pref != null) {
      Editor editor = pref.edit();

      if (editor != null) {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * One Toast is created lazily with empty text and then reused, with its text replaced on each
   * call.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
	 * Shows or hides the Play and Pause buttons. Pause is shown only while this activity's
	 * playlist is the one being played.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause and Play are mutually exclusive: exactly one of the two buttons is visible after
		// this call.
		boolean showPause = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Starts the seek bar updater and shows the current time.
	 */
	void startSeekUpdater() {
		// The updater starts only after currentTimeView has been looked up, which
		// setCurrentTimeText does; before that this call does nothing.
		if ((seekUpdater != null) && (currentTimeView != null)) {
			seekUpdater.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void stopSeekUpdater() {
		if (seekUpdater != null) {
			seekUpdater.stop();
		}
	}
	
	/**
	 * Moves the seek bar and the current time back to zero.
	 */
	void resetSeekBar() {
		// The seek bar may have been cleared by onStop, so it is looked up again here.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * @return Returns <code>true</code> if the cache service holds a file for the given URI.
	 */
	boolean isCached(String uri) {
		// False when the cache service is not bound or the URI is null or empty; otherwise the
		// file at the cache path must exist on disk.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Hands a newly loaded playlist to the audio service. If the service is already playing a
	 * similar list, the new list takes over its current track and player state.
	 */
	void syncServicePlaylist(Playlist list) {
		// Carrying over the index is skipped when the service already holds the object in the
		// playlist field; in the receivers that field has just been set to the new list, so the
		// step runs when the service holds an older object. If the service plays a different
		// playlist, the method returns without touching the service. A service with no playlist
		// simply receives the list.
		if ((audioService != null) && (list != null)) {
			Playlist current = audioService.getPlaylist();
			
			if (current != null) {
				
				if (current != playlist) {
					if (!current.isSamePlaylist(list)) {
						return;
					}
					
					// Example: the service is at index 3. If item 3 of the new list is the same
					// item the service is playing, 3 is kept; otherwise the item is searched for,
					// and if neither search finds it (-1), the new list keeps its own current
					// index.
					int index = current.getCurrentIndex();
					
					// The service's list index is trusted only if it points at the service's
					// current item in the new list. Otherwise the item is searched in the new list,
					// first by identity and then by URI.
					if (!list.isValidIndex(index) ||
						!AudioItem.isSame(list.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null) {
							index = list.indexOf(item);
							
							if (index == -1) {
								index = list.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					
					if (list.isValidIndex(index)) {
						list.setCurrentIndex(index);
					}
				}
				
				// The player state is copied so that the new list's rows show the same playing or
				// paused state.
				list.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(list);
			audioService.refresh();
		}
	}
	
	/**
	 * Builds an empty playlist carrying the current modes, registers it as the manager's current
	 * playlist, and sends the track resource ids so the manager can fill it in the background. The
	 * result returns as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.dorvitor.english.Audio63457.PlaylistManager.action.EXPAND", null,
										 getApplicationContext(),
										 Audio63457_PlaylistManager.class);
		
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist list = builder.setId("Audio63457/playlist_470565_492409_63457")
							   .setLoadMode(PlaylistLoadMode.AUTOMATIC)
							   .setPlayOrder(getShuffleMode())
							   .setRepeatMode(getRepeatMode())
							   .setOwner(getClass().getName())
							   .build();

		if (list != null) {
			Audio63457_PlaylistManager.setCurrentPlaylist(list);

			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
								  R.array.Audio63457_track_files);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
								  R.array.Audio63457_track_titles);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								  R.array.Audio63457_track_descriptions);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								  R.array.Audio63457_track_types);
						
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63457_playlist.json");
			// The expanded list is saved to the same file name that onCreate loads and
			// savePlaylist writes.
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(expandIntent);
			
			// Hidden again by the playlist receiver when the expansion finishes or fails.
			showRefreshProgress();
		}
		else {
			// When no list can be built, the current list is redrawn unchanged.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateTrackList(getListView());
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given the activity's list first, so that the TRACK_INDEX in
					// the intent refers to this list. Without a playlist the index is 0.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent playIntent = new Intent(audioService.getPlayAction(),
												   null,
												   this,
												   audioService.getClass());

					int index = 0;
					
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					
					startService(playIntent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63457");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
													null,
													this,
													audioService.getClass());

					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
												   null,
												   this,
												   audioService.getClass());

					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// If the service plays this list, the service moves to the previous track;
				// otherwise only the list's current index moves and the rows redraw, with no
				// playback.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
												   null,
												   this,
												   audioService.getClass());

					startService(prevIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				// Same split as Previous: the service advances when it holds this list, and
				// otherwise only the highlighted track changes.
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
												   null,
												   this,
												   audioService.getClass());

					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				PlayOrder oldPlayOrder = getShuffleMode();
				
				// Any value other than SEQUENTIAL is switched to SEQUENTIAL.
				if (oldPlayOrder == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else { // assume PlayOrder.SHUFFLE
					setShuffleMode(PlayOrder.SEQUENTIAL,
								   getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode oldRepeatMode = getRepeatMode();
				
				// Each tap cycles the mode OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
				// the new mode.
				switch (oldRepeatMode) {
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
	 * These flags decide which context menu entries are added and whether their handlers act; as
	 * initialised, only sharing is enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
	 * telephony for the RINGTONE type. Each failure shows its own toast. The actual work is done
	 * by SetRingtoneService, whose broadcasts reach the ringtone receiver.
	 */
	private void setAsRingtone(int position, int type) {
		boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		
		if (isMounted) {
			Playlist p = playlist;
			
			if (p != null) {
				AudioItem item = null;
				
				if (p.isValidIndex(position)) {
					item = p.getItem(position);
				}
				
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast toast = Toast.makeText(this,
													 getString(R.string.unable_to_set_live_stream,
															 getRingtoneTypeName(type)),
													 Toast.LENGTH_LONG);
						
						toast.show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					}
					else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						
						setIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", p.getFolder());
						setIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(setIntent);
					}
				}
				else {
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
										 getString(R.string.unable_to_set_no_external_storage,
												 getRingtoneTypeName(type)),
										 Toast.LENGTH_LONG);

			toast.show();
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		
		int rowId = item.getItemId();
		
		// An item id of -1 carries no row, so the item is passed to the superclass.
		if (rowId != -1) {
			// The item id is the list row from onCreateContextMenu; adding listOffset turns it
			// into a playlist index. Example: offset 0 and row 4 give index 4.
			int position = listOffset + rowId;
			
			switch(item.getGroupId())
			{
			case CONTEXTMENU_TRACK_INFO_GROUP_ID:
				{
					Playlist p = playlist;
					
					if (p != null) {
						// The position was checked with isValidIndex when the menu was built.
						AudioItem audioItem = p.getItem(position); 

						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							
							pendingInfoItem = audioItem;
							
							// pendingInfoItem must be set before showDialog, because
							// onPrepareDialog reads it to start the lookup.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				
				result = true;
				break;
				
			case CONTEXTMENU_RINGTONE_GROUP_ID:
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				
				result = true;
				break;
			case CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID:
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				result = true;
				break;
			case CONTEXTMENU_ALARM_SOUND_GROUP_ID:
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				
				result = true;
				break;
			case CONTEXTMENU_SHARE_GROUP_ID:
				if (shareEnabled) {
					Intent share = null;
					
					Playlist p = playlist;
					
					if (p != null) {
						AudioItem audioItem = p.getItem(position);
						
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							
							// An item with neither title nor URI yields empty text, so the
							// activity's title is shared instead.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
												 ActionBarHelper.getTitle(this, themeId));
							}
							
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
					
					if (share != null) {
						startActivity(share);
					}
				}
				
				result = true;
				break;
			case CONTEXTMENU_PLAY_NOW_GROUP_ID:
				{
					// Downloads the item into the cache and plays it once it is there.
					Playlist p = playlist;
					
					if (p != null) {
						AudioItem audioItem = p.getItem(position); 

						// Only cacheable items that are not live streams are downloaded; others
						// are ignored, but the menu item still counts as handled.
						if ((audioItem != null) && audioItem.isCacheable() &&
							!audioItem.getType().isLiveStream()) {
							// A bound cache service is called directly; otherwise the request
							// travels as an intent that starts the service. Both paths ask for the
							// item to play once downloaded.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
													 audioItem.getUri());
								
								cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
													 true);

								startService(cacheIntent);
							}
							
							// Play analytics are sent only when a download was actually requested.
							Analytics.sendEvent("Audio", "Play", "Audio63457");
						}
					}

					result = true;
				}
				break;
			case CONTEXTMENU_ADD_TO_QUEUE_GROUP_ID:
				{
					// Downloads the item into the cache without playing it.
					Playlist p = playlist;
					
					if (p != null) {
						AudioItem audioItem = p.getItem(position); 

						// Same filtering as Play Now, but the download is requested without
						// autoplay, on both the direct path and the intent path.
						if ((audioItem != null) && audioItem.isCacheable() &&
							!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							}
							else {
								Intent cacheIntent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);

								cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
													 audioItem.getUri());
								
								cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
													 false);

								startService(cacheIntent);
							}
						}
					}

					result = true;
				}
				break;
			case CONTEXTMENU_LOAD_AND_PLAY_GROUP_ID:
				playTrack(position);
				
				Analytics.sendEvent("Audio", "Play", "Audio63457");
				result = true;
				break;
			
			case CONTEXTMENU_PLAY_FROM_CACHE_GROUP_ID:
				playTrack(position);
				
				Analytics.sendEvent("Audio", "Play", "Audio63457");
				result = true;
				break;
				
			case CONTEXTMENU_PAUSE_LOCAL_GROUP_ID:
				{
					if (audioService != null) {
						Playlist t = audioService.getPlaylist();
						Playlist p = playlist;

						boolean servicePlayingList = false;
						
						if (p != null) {
							servicePlayingList = p.isSamePlaylist(t); 
						}
						
						// Short-circuit keeps p non-null here, since servicePlayingList stays
						// false when p is null. Pausing applies only to the track the service is
						// currently on in this list.
						if (servicePlayingList && p.isCurrentIndex(position)) {
							audioService.refresh();
							// Auto-resume is turned off before the pause request is sent.
							audioService.setAutoResume(false);

							Intent pauseIntent = new Intent(audioService.getPauseAction(),
															null,
															this,
															audioService.getClass());

							startService(pauseIntent);
						}
					}
				}
				
				result = true;
				break;

			case CONTEXTMENU_STOP_LOCAL_GROUP_ID:
				{
					if (audioService != null) {
						Playlist t = audioService.getPlaylist();
						Playlist p = playlist;

						boolean servicePlayingList = false;
						
						if (p != null) {
							servicePlayingList = p.isSamePlaylist(t); 
						}
						
						// Stopping follows the same rule as pausing: only the current track of the
						// list the service holds.
						if (servicePlayingList && p.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							
							Intent stopIntent = new Intent(audioService.getStopAction(),
														   null,
														   this,
														   audioService.getClass());

							startService(stopIntent);
						}
					}
				}
				
				result = true;
				break;
				
			case CONTEXTMENU_REWIND_TO_START_GROUP_ID:
				{
					Playlist p = playlist;

					if ((audioService != null) && (p != null)) {
						Playlist t = audioService.getPlaylist();

						boolean needsProgressUpdate = false;
						
						// For the track currently playing from this list, playback seeks to 0 and
						// the cached position is reset. For any other track only the cache
						// service's stored position is reset, and only when that service is bound.
						if (p.isSamePlaylist(t) && p.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setPosition(p.getItemUri(position), 0);
							}
							
							needsProgressUpdate = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPosition(p.getItemUri(position), 0);
							
							needsProgressUpdate = true;
						}
						
						// The rows redraw only when a position was actually reset.
						if (needsProgressUpdate) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter(); 
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				
				result = true;
				break;

			case CONTEXTMENU_CANCEL_DOWNLOAD_GROUP_ID:
				{
					// Cancelling needs a bound cache service; without one the request does
					// nothing.
					if (audioCacheService != null) {
						Playlist p = playlist;

						if (p != null) {
							AudioItem audioItem = p.getItem(position); 

							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.getUri());
							}
						}
					}
					result = true;
				}
				break;
			case CONTEXTMENU_DELETE_PODCAST_GROUP_ID:
				{
					Playlist p = playlist;
					
					if (p != null) {
						AudioItem audioItem = p.getItem(position); 

						if (audioItem != null) {
							// Deletion is called directly when the cache service is bound, and
							// otherwise sent as a DELETE intent that starts it.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else {
								Intent deleteIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE",
																	 null,
																	 getApplicationContext(),
																	 AudioCacheService.class);
								deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
													  audioItem.getUri());
								startService(deleteIntent);
							}
						}
					}
				}

				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The context menu is registered only on the list view in onCreate, so menuInfo is an
		// AdapterContextMenuInfo.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		// Row plus listOffset gives the playlist index; rows outside the playlist get no menu
		// entries.
		int position = info.position + listOffset;
		
		Playlist p = playlist;

		if ((p != null) && p.isValidIndex(position)) {
			AudioItem audioItem = p.getItem(position); 
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());

				// The item id is the row, not the playlist index, so onContextItemSelected adds
				// listOffset again.
				menu.add(CONTEXTMENU_TRACK_INFO_GROUP_ID,
						 info.position,
						 ContextMenu.NONE,
						 R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs a phone radio, unlike notification and alarm sounds.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(CONTEXTMENU_RINGTONE_GROUP_ID,
						 info.position,
						 ContextMenu.NONE,
						 R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXTMENU_NOTIFICATION_SOUND_GROUP_ID,
						 info.position,
						 ContextMenu.NONE,
						 R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXTMENU_ALARM_SOUND_GROUP_ID,
						 info.position,
						 ContextMenu.NONE,
						 R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXTMENU_SHARE_GROUP_ID,
						 info.position,
						 ContextMenu.NONE,
						 R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Determines if the device has a phone radio, which is a requirement for using its
	 * ringtone functionality.
	 * 
	 * @return Returns <code>false</code> only if the device reports no phone type. If the
	 * telephony service is unavailable, the method also returns <code>true</code>.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		
		TelephonyManager t = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		if (t != null) {
			hasTelephony = t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		else {
			hasTelephony = true;
		}
		
		return hasTelephony;
	}
	
	/**
	 * Decides whether the playlist goes through the manager (load, expand, save in onStop) or is
	 * built directly; it is saved across recreation.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Keeps the refresh action in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it, and it is saved across recreation.
	 */
	private boolean progressPending;

	/**
	 * True only when onCreate had no saved state, so a recreated activity never starts track 0 on
	 * its own.
	 */
	boolean needsInitialSync;
	
	/**
	 * @return Returns a share-link Intent for the activity's "now playing" title.
	 */
	private Intent createShareIntent() {
		// A prepared service supplies the text even when it is playing another list; otherwise the
		// activity list's current item is used. If both give nothing, the activity's title is
		// shared.
		String nowPlaying = "";
		
		if ((audioService != null) && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			
			// The no_track placeholder is not treated as a title.
			if ((trackTitle != null) && (trackTitle.length() > 0) &&
				!trackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			// The URI is appended after a space when the item allows sharing it, or stands alone
			// when there was no title text.
			if ((item != null) && item.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}

				nowPlaying += item.getUri();
			}
		}
		else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}
		}
		
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return share;	
	}
	
	/**
	 * Builds the "listening to" text for an item from its title and details, or from its URI
	 * when it has no title.
	 * 
	 * @param item The item to build text for.
	 * 
	 * @return The text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Intro", artist "A", album "B", no year gives "Intro (A, B)"; with only a
		// year "Y" it gives "Intro (Y)". Without a title the URI alone is used, and it is never
		// appended twice.
		String text;
		
		if (item != null) {
			text = item.getTitle();
			
			if ((text != null) && (text.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					
					if (hasArtist) {
						details = details + artist;
						
						if (hasAlbum) {
							details = details + ", " + album;
						}
						
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					
					text = details + ")";
				}
				
				// Text is non-empty here because the title was, so the separator space is always
				// added.
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					
					text = text + item.getUri();
				}
			}
			else {
				String uri = item.getUri();
				
				if ((uri != null) && (uri.length() > 0)) {
					text = item.getUri();
				}
				else {
					text = "";
				}
			}
		}
		else {
			text = "";
		}
		
		// Empty text stays empty so callers can detect it; anything else is wrapped in the
		// listening_to string.
		return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
	}
	
	/**
	 * Shows a progress indicator in place of the refresh action, or defers it until the
	 * action exists.
	 */
	private void showRefreshProgress() {
		// The pending flag is cleared once the progress view is in place.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Restores the refresh action.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		// Clearing the pending flag stops a later onCreateOptionsMenu from showing the progress
		// again.
		progressPending = false;
	}
	
	/**
	 * Resets the UI according to service's state.
	 */
	final void refreshPlaybackUi() {
		// The seek bar is looked up on every call because onStop clears it. It is enabled only
		// while the service holds this list; otherwise it is disabled but keeps its progress.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					// The maximum is the service's duration, so progress values from the service
					// and from POSITION_CHANGED use the same units.
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the view cache is empty, which
					// happens after onStop or playTrack cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentTime = audioService.getPosition();
					// A position of -1 means unknown, so the bar and time show zero.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Schedules seekRunnable one second later while the service is actually
						// playing.
						seekBar.postDelayed(seekRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call.
				seekBar.setOnSeekBarChangeListener(new Audio63457SeekBarChangeListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Sends an Intent to the background playlist manager requesting that the Playlist be saved
	 * to internal storage.
	 */
	final void savePlaylist() {
		// The intent carries only the file name, so the playlist object itself is passed through
		// the manager's static current playlist, set before the service is started.
		Intent intent = new Intent("com.dorvitor.english.Audio63457.PlaylistManager.action.SAVE", null,
								   this,
								   Audio63457_PlaylistManager.class);

		intent.putExtra(
				"com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63457_playlist.json");
		
		Audio63457_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode reps = null;
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		
		if (pref != null) {
			// The stored name must match a RepeatMode constant, or valueOf throws. Since a default
			// is always supplied, the fallbacks below run only when no preferences object is
			// returned.
			reps = RepeatMode.valueOf(pref.getString(PREF_REPEAT_MODE,
													 RepeatMode.OFF.name()));
		}
		
		if (reps == null) {
			if (playlist != null) {
				reps = playlist.getRepeatMode(); 
			}
			else if (audioService != null) {
				reps = audioService.getRepeatMode();
			}
			else {
				reps = RepeatMode.OFF;
			}
		}
		
		return reps;
	}

	final PlayOrder getShuffleMode() {
		PlayOrder order = null;
		
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
		
		if (pref != null) {
			// Same rule as getRepeatMode: the preference wins whenever it can be read, defaulting
			// to SEQUENTIAL, and valueOf throws for an unknown stored name.
			order = PlayOrder.valueOf(pref.getString(PREF_PLAYLIST_MODE,
													 PlayOrder.SEQUENTIAL.name()));
		}
		
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder(); 
			}
			else if (audioService != null) {
				order = audioService.getPlayOrder();
			}
			else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}

	/**
	 * Saves the list's scroll position and the playlist's state to the activity's preferences.
	 */
	private void saveListPosition() {
		// The first visible row and its top offset in pixels, which is negative when the row is
		// partly scrolled off; updateTrackList reads them back.
		int index = getListView().getFirstVisiblePosition();
		
		View v = getListView().getChildAt(0);	
		int offset = v == null ? 0 : v.getTop();	

		SharedPreferences pref = getPreferences(MODE_PRIVATE);

		if (pref != null) {
			Editor editor = pref.edit(); 
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", offset);
				
				Playlist p = playlist;
				
				// The playlist's player state and current index are stored alongside the scroll
				// position.
				if (p != null) {
					editor.putString("playerState", p.getPlayerState().name());
					editor.putInt("currentTrack", p.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * False when either the service or the playlist is missing; otherwise isSamePlaylist decides.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		
		if (audioService != null) {
			if (playlist != null) {
				Playlist t = audioService.getPlaylist(); 

				result = playlist.isSamePlaylist(t);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int returnCode, Intent settings) {
		super.onActivityResult(requestCode, returnCode, settings);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Initialize audio controls layout
		
		ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (audioStub != null) {
			// The controls layout replaces the stub; a null result hides the stub.
			audioStub.setLayoutResource(R.layout.music_controls);

			// With View.NO_ID the inflated controls keep the ID given in their own layout.
			audioStub.setInflatedId(View.NO_ID);

			View audioView = audioStub.inflate();

			if (audioView == null) {
				audioStub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) audioView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A color that ColorParser cannot parse leaves the title's default color.
						int rgb = ColorParser.parse("#bebebe");
						titleView.setTextColor(rgb);
					}
					catch (IllegalArgumentException e) {}
				}
			}
		}
		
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

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		// Resolved only once, so a value already set is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView l = getListView();
		
		// Long presses on rows then reach onCreateContextMenu.
		registerForContextMenu(l);

		// Initialize background image.
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63457_background_image);
		}
		
		boolean shouldGetTrackInfo = false;
		
		if (savedInstanceState != null) {
			// Restore the Track Info state so that a pending request or an open dialog
			// survives the activity being recreated.
			
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingInfoItem != null) {
				shouldGetTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Set only on a fresh start, so rotation does not trigger the first-run auto play in
		// updateTrackList.
		needsInitialSync = savedInstanceState == null;
		
		// When the manager is not already busy, an expandable list is loaded from the saved file;
		// any other list is built straight from the resource arrays and shown at once.
		if (!Audio63457_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63457_track_types,
										  R.array.Audio63457_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// The maximum age sent is 24 hours (1000 × 60 × 60 × 24 = 86,400,000 ms), or 0
				// while track info is shown or pending.
				long maxAgeMillis = 0;
				
				if (!showingTrackInfo && !shouldGetTrackInfo) {
					maxAgeMillis = 1000L * 60 * 60 * 24;
				}
				
				Intent loadIntent = new Intent("com.dorvitor.english.Audio63457.PlaylistManager.action.LOAD", null,
											   this,
											   Audio63457_PlaylistManager.class);
				
				loadIntent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63457_playlist.json");
				loadIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				
				startService(loadIntent);
			}
			else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setId("Audio63457/playlist_470565_492409_63457")
								  .setTracks(this,
									 R.array.Audio63457_track_files,
									 R.array.Audio63457_track_titles,
									 R.array.Audio63457_track_descriptions,
									 R.array.Audio63457_track_types)
								  .setLoadMode(PlaylistLoadMode.AUTOMATIC)
								  .setPlayOrder(getShuffleMode())
								  .setRepeatMode(getRepeatMode())
								  .setOwner(getClass().getName())
								  .build();
				
				updateTrackList(l);
			}
		}
		else {
			// The manager is already working, and its result will arrive through the playlist
			// receiver. Only a fresh start recomputes the flags; a recreated activity keeps the
			// restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63457_track_types,
											  R.array.Audio63457_track_files);
				
				needRefreshAction = playlistExpandable;
			}

			// Restores the refresh progress for an expansion still in progress.
			if (Audio63457_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		
		switch(id) {
			case DIALOG_CLEAR_CACHE_PROGRESS:
				d = DialogFactory.create(this);
				break;

		case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				d = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio63457TrackInfoOkListener(this))
					.setOnCancelListener(new Audio63457TrackInfoCancelListener(this))
					.create();
			}
			
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				d = dialog;
				
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				
				// Cancelling the progress dialog goes to a listener that is given this activity.
				dialog.setOnCancelListener(new Audio63457TrackInfoProgressCancelListener(this));
			}
			break;
			
		default:
			d = super.onCreateDialog(id);
			
			break;
		}
		
		return d;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider shareProvider =
					(ShareActionProvider) shareItem.getActionProvider();
				
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		// The refresh item is kept only when the list is expandable; a progress request recorded
		// earlier is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressPending) {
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
		// Stops the seek updater, cancels any track info lookup and drops references to the
		// service and the background image drawables.
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		seekUpdater.stop();


		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The row is converted to a playlist index; negative results are ignored.
		int index = listOffset + position;

		if (index >= 0) {
			playTrack(index);
			
			Analytics.sendEvent("Audio", "Play", "Audio63457");
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave handled false, so they still pass to ActionBarHelper and to the
		// superclass after the mode is set.
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
		break;
		
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
											   null,
											   this,
											   audioService.getClass());

				startService(stopIntent);
			}

			handled = true;
			break;
			
		case R.id.refresh:
			{
				// The scroll position is saved before expanding, so updateTrackList can restore it
				// when the expanded list arrives.
				saveListPosition();
				
				expandPlaylist();
				
				Analytics.sendEvent("Audio", "Refresh", "Audio63457");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				handled = true;
			}
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat items act only when a playlist exists, and otherwise fall through to the
			// other handlers.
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
				AudioService service = audioService;
				// Scrolls to the service's current index less listOffset; when the service is not
				// on a track of this list, a toast is shown instead.
				if (isPlayingPlaylist() && (service.getPlaylist().getCurrentIndex() != -1)) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			
			Toast.makeText(this,
						   R.string.no_current_track,
						   Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		default:
			break;
		}
		
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();
		
		// Saving on every pause keeps the position current for updateTrackList.
		saveListPosition();

		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each optional field shows its heading, line and text when non-empty and hides all
			// three otherwise; an empty title shows the track_has_no_title text.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Posted to run on a later pass of the UI thread, after the
							// description text is set, so the saved trackInfoScrollY can be
							// restored.
							scrollView.post(new Audio63457ScrollPositionRestorer(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingInfoItem;

			if (item != null) {
				// Live streams are looked up remotely; other items are read from their files.
				if (item.getType().isLiveStream()) {
					pendingInfoItem = item;
					Audio63457RemoteTrackInfoCallback callback = new Audio63457RemoteTrackInfoCallback(this, item);
					
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					
					infoTask = task;
					
					String url = item.getUri();
					
					task.execute(new String[] { url });
				}
				else {
					pendingInfoItem = item;
					LocalTrackInfoCallback callback = new LocalTrackInfoCallback(this, item);

					// Asset files are opened through the asset manager, and other items are loaded
					// by URI.
					if (item.isAsset()) {
						MetadataRetrieverTask task =
							new MetadataRetrieverTask(callback);
						
						infoTask = task;
						
						try {
							String filename = item.getUri();
							String path = playlist != null ? playlist.getFolder() : null;
							
							// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
							// or empty folder keeps the bare URI.
							if ((path != null) && !"".equals(path)) {
								filename = path + "/" + filename;
							}
														
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								handler.post(new Audio63457TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else {
						MetadataLoadTask task =
							new MetadataLoadTask(callback);
						
						infoTask = task;
						
						String filename = item.getUri();
						
						task.execute(new String[] { filename });
					}
				}
			}
			else {
				// Without a pending item, a runnable is posted to report the missing info and an
				// analytics event is sent.
				if (handler != null) {
					handler.post(new Audio63457MissingTrackInfoRunnable(this));
				}
				
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_CLEAR_CACHE_PROGRESS) {
			DialogFactory.prepare(d);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		
		// Checks the shuffle submenu entry that matches the stored order.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu(); 
			if (submenu != null) {
				PlayOrder order = getShuffleMode();
				
				int id = order == PlayOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				
				MenuItem sub = submenu.findItem(id); 
				if (sub != null) {
					sub.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu(); 
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();

				int id;
				
				// An unexpected mode checks the "off" entry.
				switch (mode) {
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
				
				MenuItem sub = submenu.findItem(id); 
				if (sub != null) {
					sub.setChecked(true);
				}
			}
		}
		
		return result || super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Lifecycle tracking on restart applies only to expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied in onResume, once the list exists, and then dropped.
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
	
	/** True if the activity is just saving its state */
	private boolean retainingConfig;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears it.
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// These keys mirror the ones read back in onCreate and onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		
		savedInstanceState.putParcelable("listState", listState);

		if (pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// earlier value is kept.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playbackStream = PodcastPreferences.getPlayerType(this);
		
		// Binds once per start; bindRequested guards against a second request before the
		// connection completes.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent audioIntent = new Intent("com.dorvitor.english.audio.action.START", null, this,
											AudioService.class);
			audioIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and clears the field, so every registration is matched by one unregistration.
			IntentFilter bf = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			
			bf.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			bf.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			bf.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			bf.addAction("com.dorvitor.english.broadcast.ERROR");
			bf.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio63457$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, bf);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter bf = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			
			bf.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			bf.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Audio63457$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, bf);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter bf =
				new IntentFilter("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			bf.addAction("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			bf.addAction("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bf.addAction("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bf.addAction("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.ERROR");
			bf.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new Audio63457$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, bf);
			}
		}
		
		// The service may still be unbound here, in which case the seek bar is simply disabled.
		refreshPlaybackUi();
		
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable &&
				!Audio63457_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// Unbinding also covers a request that never connected, and both flags are reset so the
		// next onStart binds again.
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
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped so that the later lookups fetch them again.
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
	 * The playlist index is set even without a service. The item comes from the list adapter at
	 * the same index, so an adapter must already be set.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// Auto-resume is turned off, and the service receives the list before the PLAY
				// intent carrying TRACK_INDEX.
				audioService.setAutoResume(false);
				
				Intent playIntent = new Intent(audioService.getPlayAction(),
											   null,
											   this,
											   audioService.getClass());

				playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
				
				startService(playIntent);
				
				// Clearing the cache lets refreshPlaybackUi take the title from the service.
				trackTitleView = null;
				
				// When not yet bound, the play intent is also used to bind; otherwise the UI
				// refreshes at once.
				if (!serviceBound) {
					bindRequested = true;
					
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * The display rotation read in <code>onCreate</code>.
	 */
	private int displayRotation = -1;
	
	boolean retainMode = false;
	
	/**
	 * Used for the bindService calls in onStart and playTrack and for unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new Audio63457PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio63457CacheServiceConnection(this);
}
