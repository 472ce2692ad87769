/*
 * Shows one fixed list of audio tracks with play controls, while a bound AudioService plays them
 * and Audio63648_PlaylistManager loads, expands and saves the list through intents. onCreate
 * either builds the playlist from resource arrays or, for an expandable list, starts a LOAD whose
 * result returns as a broadcast to the playlist receiver. onStart binds the service and registers
 * three receivers; onStop undoes both and saves an expandable list. Player broadcasts drive the
 * seek bar, title, buttons and blinking time. Shuffle and repeat modes live in shared preferences
 * and are copied into both the activity's list and the service's list.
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
import android.content.res.AssetManager;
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

public class Audio63648 extends SherlockListActivity 
		implements View.OnClickListener {

	private static final String PLAYLIST_DIR = "Audio63648";
	private static final String PLAYLIST_NAME = "playlist_470565_492409_63648";
	/**
	 * Id given to both PlaylistBuilder calls here, so the list built in onCreate and the one built
	 * for expansion share one id.
	 */
	private static final String PLAYLIST_NAME_WITH_DIR = PLAYLIST_DIR + "/" + PLAYLIST_NAME;
	
	private static boolean enabled;

	/**
	 * Asked in onCreate, with the key button_grid, how setupActionBar should treat the home
	 * button.
	 */
	private static HomeAsUpHelper homeAsUpHelper;

	static {
		enabled = true;
		homeAsUpHelper = new HomeAsUpHelper();
	}
	
	/**
	 * -1 means not chosen yet. onCreate replaces it with ActionBarHelper.getThemeId, and the
	 * value is then passed to applyTheme, updateActionBar and getTitle.
	 */
	int themeId = -1;

	private Audio63648$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Built by onCreateDialog for id 2; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text, saved only while that dialog shows and restored in
	 * onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * The track info strings round-trip through the instance state; onPrepareDialog hides any
	 * section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Rotation of the display when the activity was created
	 */
	private int lastRotation = -1;

	/**
	 * Only cancelled and cleared in onStop.
	 */
	private CacheRefreshTaskAlt cacheRefreshTask;

	/**
	 * Item whose info dialog 3 fetches. It is saved as GettingTrackInfo, so a recreated activity
	 * knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch; cancelled in onDestroy and dropped when an asset cannot be opened.
	 */
	TrackInfoTask trackInfoLoader;
	
	/**
	 * True when the resource arrays need expansion. Then the list goes through the manager, the
	 * refresh action is offered and onStop saves the list.
	 */
	private boolean playlistExpandable;

	boolean showingTrackInfo;

	/**
	 * True only for a start without saved state; refreshListAdapter clears it after its one
	 * autoplay check.
	 */
	boolean initialLoad;

	/**
	 * Set when the configuration is retained and reset on every pause.
	 */
	private boolean retainingConfig;

	/**
	 * List scroll state captured on save, put back on restore and applied once in onResume.
	 */
	private Parcelable listState;

	/**
	 * Null unless the options menu kept the refresh item; while it is null, showRefreshProgress
	 * records refreshProgressPending instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * If the user pressed the refresh button before the action item was ready
	 * to be set, this field tracks that so we can make sure the action item's
	 * refresh progress is still started when it's ready
	 */
	private boolean refreshProgressPending;

	/**
	 * Whether the refresh action item is kept in the options menu
	 */
	private boolean needRefreshAction;

	/**
	 * Refreshed from PodcastPreferences on every start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Added to list positions to get playlist indexes and subtracted for the reverse. Nothing in
	 * this class assigns it, so it stays 0 and positions equal indexes.
	 */
	private int listOffset;
	
	/**
	 * The activity's own list. It can be a different instance from the service's list even for the
	 * same playlist, so comparisons go through isSamePlaylist or explicit reference checks.
	 */
	Playlist playlist;
	
	PlaylistLoader playlistTask;
	
	// Player decoration related member variables
	SeekBar seekBar;
	/**
	 * Looked up on first use by setCurrentTimeText; stopBlinking does nothing until then.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast = null; 
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
	 * StatusText and compared with the no-track string by the service receiver.
	 */
	String statusText;
	
	/**
	 * Receiver that we use to read updates from the streaming audio service
	 */
	private Audio63648$AudioServiceReceiver audioServiceReceiver;

	private Audio63648$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Null before the service binds and after onDestroy; code reaches it after a null check or
	 * through isPlayingPlaylist.
	 */
	AudioService audioService;
	
	AudioCacheService audioCacheService;
	
	boolean cacheBound;
	boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind again while a
	 * connection is pending. onStop unbinds when either this or serviceBound is set.
	 */
	private boolean bindRequested = false;

	/**
	 * Context menu switches. Nothing here changes them, so of the sound and share entries only
	 * share is offered; shareMenuEnabled governs the options menu share item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean blinkHidden = false;
	
	/**
	 * Queues track info error tasks on the thread that created the activity.
	 */
	private final Handler uiHandler = new Handler();
	
	private ServiceConnection serviceConnection = 
		new PlaybackServiceConnection7(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection17(this);
	
	/**
	 * Stopped on Preparing, Playing and Stopped broadcasts and started on Paused.
	 * stopBlinking only stops it once currentTimeView has been looked up.
	 */
	ProgressTicker2 timeBlinker =
		new ProgressTicker2(new CursorBlinkTask(this));
	/**
	 * Posted with a 1000 ms delay by updateSeekBar whenever the service is playing.
	 */
	Runnable progressTicker = new ProgressUpdateTask4(this);

	/**
	 * Save the current position of the list so that it can be restored after the
	 * list is refreshed
	 */
	private void saveListPosition() {
		// Stores the first visible row and its top offset, which refreshListAdapter reads back
		// with setSelectionFromTop. A row scrolled 30 px above the top is stored as listTop -30
		// and restored the same way, and with no child view the top is 0. Player state and track
		// index are stored only when a playlist exists.
		int firstVisibleIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int topY = topView == null ? 0 : topView.getTop();
		
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleIndex);
				editor.putInt("listTop", topY);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// Commit the edits
				editor.commit();
			}
		}
	}

	private String describeItem(AudioItem item) {
		// Builds share text for an item inside the listening_to string. With a title, the
		// non-empty artist, album and year follow in parentheses joined by commas: title Lesson
		// with album Book gives Lesson (Book), and artist A with album B gives Lesson (A, B). The
		// URI is appended after a space when shouldShareUri is true. Without a title the URI alone
		// is used, and a null item gives an empty description inside the string.
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description == null || description.length() == 0) {
				description = item.getUri();
				if (description == null || description.length() == 0) {
					description = "";
				} else {
					description = item.getUri();
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				if (artist == null || artist.length() == 0) {
					artist = "";
				}
				boolean hasArtist = artist.length() > 0;
				if (album == null || album.length() == 0) {
					album = "";
				}
				boolean hasAlbum = album.length() > 0;
				
				if (year == null || year.length() == 0) {
					year = "";
				}
				boolean hasYear = year.length() > 0;
				
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder sb =
						new StringBuilder(description).append(" (");
					
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ").append(album);
						}
						if (hasYear) {
							sb.append(", ").append(year);
						}
					} else {
						if (hasAlbum) {
							sb.append(album);
							if (hasYear) {
								sb.append(", ").append(year);
							}
						} else if (hasYear) {
							sb.append(year);
						}
					}
					
					sb.append(")");
					description = sb.toString();
				}
				
				if (item.shouldShareUri()) {
					StringBuilder sb = new StringBuilder(description);
					if (description.length() > 0) {
						sb.append(" ");
					}
					sb.append(item.getUri());
					description = sb.toString();
				}
			}
		}
		
		String appName = getString(R.string.listening_to, description);
		return appName;
	}

	/**
	 * Set the selected item as an alarm/ringtone/notification sound
	 * 
	 * @param index
	 *            Index of the item in the playlist.
	 * @param ringtoneType
	 *            One of RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION, or
	 *            RingtoneManager.TYPE_ALARM.
	 */
	private void setItemAsSound(int index, int ringtoneType) {
		// Needs mounted external storage and a loaded playlist. An invalid index, a live stream,
		// or a ringtone request while hasTelephony is false each ends in a toast instead of
		// starting SetRingtoneService. ringtoneTypeName throws IllegalArgumentException for any
		// type other than the three listed, and it is called on the live-stream and no-storage
		// paths.
		Intent intent = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range index leaves item null and ends in the error toast below; a null
				// playlist returns early with its own toast.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
				return;
			}
			
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			} else if (item.getType().isLiveStream()) {
				Toast errorMessage = Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), 
						Toast.LENGTH_LONG);
				errorMessage.show();
			} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast set = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG);
				set.show();
			}

		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attach the playlist to the list and restore the saved scroll position
	 */
	private void refreshListAdapter(ListView mListView) {
		if (mListView != null) {
			// The first call creates the adapter. Later calls keep it and only swap the playlist,
			// and they assume it is a PlaylistAdapter.
			if (this.getListAdapter() == null) {
				PlaylistAdapter adapter =
					new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63648);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// The scroll restore always uses getListView, with listIndex and listTop from
			// saveListPosition; both are 0 before any save.
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				int index = state.getInt("listIndex", 0);
				int top = state.getInt("listTop", 0);
				
				this.getListView().setSelectionFromTop(index, top);
			}
			
			// Autoplay is decided once per fresh start. initialLoad is cleared only when both the
			// playlist and the service are present, so if the service hasn't bound yet the check
			// waits for a later refresh. Track 0 plays when the service is idle and not already
			// holding this playlist.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isIdle() && !isCurrentPlaylist) {
					
					// Play the first track in the list
					int index = 0;
					
					playTrack(index);
				}
				
				initialLoad = false;
			}
		}
	}

	/**
	 * Update the shuffle indicator to the current status
	 * 
	 * @param order
	 */
	private void updateShuffleIndicator(PlayOrder order) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (order) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				// mark the indicator as OFF
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Set the playback order.
	 * 
	 * @param order
	 *            the new order to use.
	 */
	private void setShuffleMode(PlayOrder order, String toastMsg) {
		// The order goes to the activity's list first, which is shuffled when needed, and then to
		// the service's list. The service's list is shuffled on its own only when there is no
		// activity list or hasSameOrder returns false.
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist list = null;
		if (audioService != null) {
			list = audioService.getPlaylist();
		}
		if (list != null) {
			list.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE && 
					(playlist == null || !list.hasSameOrder(playlist))) {
				list.shuffle();
			}
		}
		updateShuffleIndicator(order);
		// PLAYLIST_MODE is what getShuffleMode reads back, so indicators, menus and later loads
		// follow this choice.
		SharedPreferences prefs =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		// Menu items pass null and get no toast; the indicator box passes a message.
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Update the repeat mode indicator to the current status
	 * 
	 * @param repeatMode
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		// Same order as setShuffleMode: service, activity list, indicator, then REPEAT_MODE in
		// preferences for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is created on first use and reused, with its text replaced on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	private void updatePlayPauseButtons(boolean show) {
		// show means the track is playing: pause is visible and play is hidden. It is forced false
		// when the service is not on this playlist, so the play button shows instead.
		if (show && !isPlayingPlaylist()) {
			show = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hand the track off to the audio service so it can be played in the
	 * background
	 * 
	 * @param index
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set on the activity's list before the service receives that list, and
			// the same index goes in TRACK_INDEX.
			playlist.setCurrentIndex(index);
		}
		
		if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Dropping the title view makes a later updateSeekBar on a prepared service push the
			// service's now-playing text into the title.
			trackTitleView = null;
			if (!serviceBound) {
				// Setting bindRequested keeps onStart from issuing a second bind.
				bindRequested = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				/*
				 * the seek bar will get updated after the service binds
				 */
			} else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	/**
	 * Get the name of the kind of sound: ringtone, notification sound or
	 * alarm sound
	 * 
	 * @param ringtoneType
	 * @return
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";
		
		// Maps the three RingtoneManager types to display strings.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneTypeName;
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	/**
	 * Store the track title text so we can populate it from the updated status
	 * on onResume
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		/* Just in case the reference hasn't been initialized */
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	final void expandPlaylist() {
		// Asks the manager to rebuild the list from the resource arrays. The playlist built here
		// has its id and modes but no setTracks call; it goes into the manager's static slot and
		// the array ids travel as extras. The local variable hides the field, so the shown list
		// stays as it is until PLAYLIST_EXPANDED arrives. SAVE_AFTER_EXPANDING asks for the result
		// to be written to the same JSON file that LOAD reads.
		Intent expandIntent =
			new Intent("com.dorvitor.english.Audio63648.PlaylistManager.action.EXPAND", null, 
					getApplicationContext(), Audio63648_PlaylistManager.class);

		Playlist playlist = new PlaylistBuilder(this)
				.setId(PLAYLIST_NAME_WITH_DIR)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
        
		if (playlist != null) {
			Audio63648_PlaylistManager.setCurrentPlaylist(playlist);
		
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio63648_track_files);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio63648_track_titles);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio63648_track_descriptions);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio63648_track_types);
	
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
					"Audio63648_playlist.json");
			
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
					true);
			
			this.startService(expandIntent);
			
			showRefreshProgress();
		} else {
			// If the builder returns null, the current list is redrawn unchanged.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		// Reads REPEAT_MODE with default OFF; valueOf throws on a stored name that is not a
		// RepeatMode. With preferences present the result always comes from there, and the
		// playlist and service fallbacks run only when getSharedPreferences returns null.
		SharedPreferences prefs =
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		RepeatMode repeatMode = null;
		if (prefs != null) {
			String repeatModeString = 
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			
			repeatMode = RepeatMode.valueOf(repeatModeString);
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

	final PlayOrder getShuffleMode() {
		// Same rules as getRepeatMode, using PLAYLIST_MODE with default SEQUENTIAL.
		SharedPreferences prefs = 
			getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		PlayOrder playOrder = null;
		if (prefs != null) {
			String playOrderString = prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name());
			
			playOrder = PlayOrder.valueOf(playOrderString);
		}

		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	final boolean isPlayingPlaylist() {
		// The gate used by the service receiver, the play/pause buttons, the seek bar and
		// prev/next: true only while a service is set and holds a list that isSamePlaylist matches
		// against the activity's list.
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. In that case the
	 * ringtone menu entry is not offered, and ringtone requests show a toast.
	 */
	private boolean hasTelephony() {
		TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private Intent createShareIntent() 
	{
		// Picks share text in order. First comes the prepared service's now-playing text, skipped
		// when it is the no-track string, plus the URI if shouldShareUri. Otherwise describeItem
		// runs on the activity's current item when an index is set. When the text is still empty,
		// the action bar title goes inside listening_to.
		String description = "";
		
		if (audioService != null && audioService.isPrepared()) {
			String audioItemName = audioService.getNowPlayingText();
			if (audioItemName != null && audioItemName.length() > 0 && 
					!audioItemName.equals(this.getString(R.string.no_track))) {
				description = this.getString(R.string.listening_to, audioItemName);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				StringBuilder sb = new StringBuilder(description);
				if (description.length() > 0) {
					sb.append(" ");
				}
				sb.append(item.getUri());
				description = sb.toString();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			description = describeItem(item);
		}
		
		// If the description is still empty, use the title
		if (description.length() == 0) {
			String appName = ActionBarHelper.getTitle(this, themeId);
			description = this.getString(R.string.listening_to, appName);
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	sendIntent.putExtra(Intent.EXTRA_TEXT, description);
		return sendIntent;
	}
	
	private void showRefreshProgress() {
		// With no menu item yet, the request is remembered and onCreateOptionsMenu replays it;
		// hideRefreshProgress clears the flag either way.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	final void updateSeekBar() {
		// The seek bar is looked up on each call, since onStop clears it, and is enabled only for
		// this playlist. With a prepared service, max becomes the duration, a position of -1 shows
		// 0:00, and progressTicker is posted after 1000 ms only while playing. An unprepared
		// service leaves progress at 0. The change listener is attached anew on each call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Position can return -1 during certain types of
					// transitions
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandlerAlt(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Save the current playlist
	 */
	final void savePlaylist() {
		// The static slot is set before SAVE starts, so it holds this list when the intent goes
		// out; the intent itself carries only the filename.
		Intent saveIntent =
			new Intent("com.dorvitor.english.Audio63648.PlaylistManager.action.SAVE", null, 
					Audio63648.this, Audio63648_PlaylistManager.class);
		saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63648_playlist.json");
		Audio63648_PlaylistManager.setCurrentPlaylist(playlist);
		
		this.startService(saveIntent);
	}

	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Static entry points through which the receivers and helper classes reach private members.
	 */
	static void refreshList(Audio63648 activity, ListView listView) {
		activity.refreshListAdapter(listView);
	}

	static boolean isCached(Audio63648 activity, String uri) {
		// True only when audioCacheService is set, the URI is non-empty and a file exists at the
		// path getFilePath returns.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the track
	 * that the service is currently on
	 */
	static void syncServicePlaylist(Audio63648 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist current = activity.audioService.getPlaylist();
			if (current != null) {
				// When the service's list is not the activity's list instance and is a
				// different playlist from newPlaylist, the method returns early. The service is
				// left untouched and keeps its own list.
				if (current != activity.playlist) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept if the new list's item there is the
					// service's current item. Otherwise that item is looked up in the new list,
					// first by item, then by URI. Example: the old list says index 3 but the track
					// now playing sits at 5 in the new list, so 5 is used. A result of -1 or out of
					// range leaves the new list's index unchanged.
					int index = current.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state whenever the service already has a
				// list, including when that list is the activity's own instance.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			// With no list on the service, the new list is handed over as it is.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	static void showPlayPauseButtons(Audio63648 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	static AudioItem clearTrackInfoItem(Audio63648 activity) {
		// Each clearer returns the value it stores.
		activity.trackInfoItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Audio63648 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearTrackInfoLoader(Audio63648 activity) {
		activity.trackInfoLoader = null;
		return null;
	}

	static void setCurrentTime(Audio63648 activity, String text) {
		activity.setCurrentTimeText(text);
	}

	static void stopBlinking(Audio63648 activity) {
		// Does nothing until currentTimeView has been looked up; otherwise it also makes the time
		// visible.
		if (activity.timeBlinker != null && activity.currentTimeView != null) {
			activity.timeBlinker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	static void resetSeekBar(Audio63648 activity) {
		// Unlike updateSeekBar, this reuses a seek bar already found.
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	static void startBlinking(Audio63648 activity) {
		if (activity.timeBlinker != null) {
			activity.timeBlinker.start();
		}
	}

	static void updateIndicators(Audio63648 activity) {
		// Both indicators are read from preferences, not from the lists.
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio63648 activity) {
		activity.playTrack(0);
	}

	static boolean clearInitialLoad(Audio63648 activity) {
		activity.initialLoad = false;
		return false;
	}

	static PlaylistLoader clearPlaylistTask(Audio63648 activity) {
		activity.playlistTask = null;
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Handle taps on the play/pause/stop buttons
			if (viewId == R.id.play) {
				// Play hands the activity's list to the service and plays its current index, or 0
				// without a list, with PLAYER_TYPE 0.
				if (audioService != null) {
					audioService.setPlaylist(this.playlist);
					audioService.refresh();
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63648");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// Prev and next move the service when it plays this list. Otherwise only the
				// activity's current index moves and the list redraws, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlayOrder order = this.getShuffleMode();
				// Shuffle flips between the two orders; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF.
				if (order == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode mode = this.getRepeatMode();
				
				switch (mode) {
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
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		boolean handled = false;
		
		// Item ids carry the list position and group ids the action, and listOffset turns the
		// position into a playlist index. onCreateContextMenu adds only groups 1 to 4 and 6; the
		// other listed groups are handled if they arrive, and unknown groups or id -1 go to super.
		int menuItemIndex = aItem.getItemId();
		if (menuItemIndex != -1) {
			AudioItem selectedItem = null;
			
			int index = menuItemIndex + listOffset;
			
			switch (aItem.getGroupId()) {
			case 1:
				// A sound entry whose flag is off is still reported as handled.
				if (ringtoneEnabled) {
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationSoundEnabled) {
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmSoundEnabled) {
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String description = describeItem(selectedItem);
							// If the description is still empty, use the title
							if (description.length() == 0) {
								String appName = ActionBarHelper.getTitle(this, themeId);
								description = this.getString(R.string.listening_to, appName);
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
					    	sendIntent.setType("text/plain");
					    	sendIntent.putExtra(Intent.EXTRA_TEXT, description);
					    	
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				handled = true;
				break;
			case 6:
				// Track info
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						trackInfoItem = selectedItem;
						// Dialog 3 starts the fetch in onPrepareDialog from trackInfoItem, so the
						// item is set first.
						showDialog(3);
					}
				}
				
				handled = true;
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					// Download entries skip live streams and items that are not cacheable. When
					// audioCacheService is set it is called directly; otherwise a DOWNLOAD intent
					// starts the service. Groups 11 and 12 differ only in the autoplay flag.
					if (selectedItem != null && selectedItem.isCacheable() && 
							(!selectedItem.getType().isLiveStream())) {
						if (this.audioCacheService != null) { 
							audioCacheService.startDownload(selectedItem.getUri(), false, true);
						} else {
							Intent startIntent = 
								new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", 
									selectedItem.getUri());
							startIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
									true);
							startService(startIntent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63648");
					}
				}
				handled = true;
				break;
			case 12:
				// "Save for offline listening" option selected
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && 
							!selectedItem.getType().isLiveStream()) {
						if (this.audioCacheService != null) {
							audioCacheService.startDownload(selectedItem.getUri(), false, false);
						} else {
							Intent startIntent = 
								new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", 
									selectedItem.getUri());
							startIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
									false);
							startService(startIntent);
						}
					}
				}
				
				handled = true;
				break;
			case 13:
				// Cancelling needs audioCacheService; without it nothing happens.
				if (playlist != null && audioCacheService != null) { 
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				handled = true;
				break;
			case 14:
				// Groups 14 and 15 both play the row.
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63648");
				handled = true;
				break;
			case 15:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63648");
				handled = true;
				break;
			case 16:
				// "Pause" option selected
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					// Pause and stop act only when the row is the service's current track in this
					// playlist.
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				
				handled = true;
				break;
			case 17:
				// "Stop" option selected
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				
				handled = true;
				break;
			case 18:
				// "Reset to beginning" option selected
				if (audioService != null && playlist != null) {
					// Reset seeks the service to 0 when the row is playing and clears the cached
					// position. The list redraws only if either of these happened.
					boolean startedService = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						startedService = true;
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}
					} else if (audioCacheService != null) { 
						audioCacheService.setPosition(playlist.getItemUri(index), 0);
						startedService = true;
					}
					
					if (startedService) {
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							// Delete goes to audioCacheService when set, or otherwise through a
							// DELETE intent.
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
							Intent startIntent = 
								new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", 
									selectedItem.getUri());
							startService(startIntent);
						}
					}
				}
				
				handled = true;
				break;
			default:
				return super.onContextItemSelected(aItem);
			}
		} else {
			handled = super.onContextItemSelected(aItem);
		}
		
		return handled;
	}

	/**
	 * Set up the widgets
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		/*
		 * Inflate the Music Controls view stub
		 */
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// NO_ID keeps the inflated layout's own id, so the play, pause and other controls are
		// found by findViewById below.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			
			View inflated = musicControlsStub.inflate();
			
			if (inflated == null) {
				// Make sure the View stub doesn't stay visible
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// An unparsable color leaves the layout's color.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Don't mess with the color
					}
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

		View shuffleButton =
			findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		View repeatButton =
			findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		// A theme already chosen is kept; only the initial -1 is replaced.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView mListView = this.getListView();
		registerForContextMenu(mListView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63648_background_image);
		}
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info counts as restored when an item fetch was under way or the dialog was
			// showing, and that keeps the load age limit below at 0.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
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

			refreshProgressPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Only a fresh start can autoplay; a recreated activity leaves playback as it is.
		initialLoad = savedInstanceState == null;

		// While the manager is already loading, no new request is sent. The playlist stays null
		// until its broadcast arrives, and the flags come from the saved state or, on a fresh
		// start, from the resource arrays.
		if (!Audio63648_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63648_track_types, 
					R.array.Audio63648_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				/*
				 * Saved playlists older than a day are discarded unless the
				 * track info is being restored
				 */
				long ttlMillis = 0L;
				
				if (!showingTrackInfo && !restoringTrackInfo) {
					/* 
					 * Time to live is 24 hours, in milliseconds
					 */
					ttlMillis = 24L * 3600L * 1000L;
				}
				
				// 24 × 3600 × 1000 gives 86,400,000 ms. The result comes back to the playlist
				// receiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				Intent loadIntent =
					new Intent("com.dorvitor.english.Audio63648.PlaylistManager.action.LOAD", null,
							this, Audio63648_PlaylistManager.class);
			
				loadIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63648_playlist.json");
				loadIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						ttlMillis);
				
				this.startService(loadIntent);
			} else {
				// A list that needs no expansion is built in place from the arrays, with modes
				// from preferences, and shown at once.
				playlist = new PlaylistBuilder(this)
						.setId(PLAYLIST_NAME_WITH_DIR)
						.setTracks(this,
								R.array.Audio63648_track_files, 
								R.array.Audio63648_track_titles, 
								R.array.Audio63648_track_descriptions,
								R.array.Audio63648_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
		        refreshListAdapter(mListView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63648_track_types, 
						R.array.Audio63648_track_files);
				
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio63648_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);
		
		/*
		 * Record the initial rotation of the device's display
		 */
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu items store info.position, not the playlist index, and onContextItemSelected adds
		// listOffset back. No entries are added when the playlist is missing or the index is out
		// of range. Track info appears only for a non-null item, and the ringtone entry only when
		// hasTelephony is true.
		int index = info.position + listOffset;
		AudioItem item = null;
		
		/* 
		 * Don't create a context menu if we don't have a valid playlist
		 * or a valid row
		 */
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			// A null item still gets the sound and share entries, under a generic title.
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		// Ids: 0 is about, 2 is track info and 3 is fetch progress; onPrepareDialog fills 2 and
		// starts the fetch for 3.
		switch (id) {
		case 0:
			// About dialog
			result = DialogFactory.create(this);
			break;
		case 3:
			// Progress while the track info is fetched
			ProgressDialog progress = new ProgressDialog(this);
			result = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			
			progress.setOnCancelListener(new CancelMetadataListenerAlt(this));
			break;
		case 2:
			// Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			result = builder.setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DismissOnClickListenerAlt(this)).
				setOnCancelListener(new DismissOnCancelListenerAlt(this)).
				create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built now, so its text reflects the track at menu
        // creation time.
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        		ShareActionProvider shareRec = 
        			(ShareActionProvider) shareItem.getActionProvider();
        		if (shareRec != null) {
        			shareRec.setShareHistoryFileName("share_history.xml");
        			shareRec.setShareIntent(createShareIntent());
        		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // The refresh item stays only when needRefreshAction is set, and a refresh requested
        // earlier starts its spinner now.
        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshProgressPending) {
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
		// The blinker is stopped after super.onDestroy, and a running track info fetch is
		// cancelled with interruption.
		timeBlinker.stop();

		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		
		trackInfoItem = null;
		
		// Later callbacks on this instance see no service.
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View v, int position, long id) {
		int index = position + listOffset;
		// A negative index is ignored, and super still runs.
		if (index >= 0) {
			playTrack(index);
			Analytics.sendEvent("Audio", "Play", "Audio63648");
		}

		super.onListItemClick(listView, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean result;
		
		// Shuffle items return false, so ActionBarHelper and super also get them; repeat items do
		// so only when there is no playlist.
		switch (aItem.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			result = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63648");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			// Scrolls to the service's current index converted back to a list position; with no
			// track from this list playing, a toast appears.
			if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			result = false;
			break;
		}
		
		return result || ActionBarHelper.handleMenuItem(this, aItem)
				|| super.onOptionsItemSelected(aItem);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();

		// The scroll position is saved on every pause, so refresh and recreation can restore it.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Nothing is filled unless showingTrackInfo is set. Each section, artist, album, year,
		// stream metadata and description, is hidden when its text is null or empty, and a missing
		// title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text =
					(TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(this.getString(R.string.track_has_no_title));
					}
				}
	
				View heading =
					trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text =
					(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
	
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
	
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				/*
				 * Display the Shoutcast metadata, if there is any
				 */
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The scroll restore is posted, so it runs after this method returns.
							sv.post(new ScrollToPositionTaskAlt2(this, sv));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Chooses a loader by item type: live streams go to RemoteTrackInfoTask, assets open a
			// descriptor, and anything else goes to MetadataLoadTask with the URI. Each loader is
			// kept in trackInfoLoader so it can be cancelled.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					
					ShowStreamInfoCallback callback = new ShowStreamInfoCallback(this, item);
					RemoteTrackInfoTask loader = new RemoteTrackInfoTask(callback);
					trackInfoLoader = loader;
					
					loader.execute(item.getUri());
				} else {
					trackInfoItem = item;
					ShowTrackInfoCallbackAlt callback = new ShowTrackInfoCallbackAlt(this, item);
					
					String itemUri = null;
					if (item.isAsset()) {	
						MetadataRetrieverTask retriever = 
							new MetadataRetrieverTask(callback);
						trackInfoLoader = retriever;
						
						try {
							itemUri = item.getUri();
			
							// Asset paths are prefixed with the playlist folder when it is
							// non-empty: folder audio and URI t1.mp3 open audio/t1.mp3.
							String dir = (playlist != null) ? playlist.getFolder() : null;
							if (dir != null && !"".equals(dir)) {
								itemUri = dir + "/" + itemUri;
							}
			
							AssetManager am = getAssets();
							AssetFileDescriptor afd = am.openFd(itemUri);
							
							retriever.execute(afd);
						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowTrackInfoErrorTaskAlt(this, item));
							}
						}
					} else {
						MetadataLoadTask loader = new MetadataLoadTask(callback);
						trackInfoLoader = loader;
						
						loader.execute(item.getUri());
					}
				}
			} else {
				if (uiHandler != null) {
					// A null item posts an error toast and logs an analytics event.
					uiHandler.post(new TrackInfoErrorToastAlt2(this));
				}
				
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleButton =
			menu.findItem(R.id.shuffle_mode);
		if (shuffleButton != null) {
			SubMenu shuffleMenu = shuffleButton.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entry for the stored order; any order other than SEQUENTIAL
				// checks the on entry.
				MenuItem selectedShuffle = 
					shuffleMenu.findItem(
						getShuffleMode() == PlayOrder.SEQUENTIAL ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (selectedShuffle != null) {
					selectedShuffle.setChecked(true);
				}
			}
		}

		MenuItem item =
			menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				
				int repeatModeId = 0;
				// Any unmatched mode checks the off entry.
				switch (mode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				default:
					repeatModeId = R.id.repeat_mode_off;
				}
				
				MenuItem repeatModeItem =
					repeatMenu.findItem(repeatModeId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, which applies it once and clears it.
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
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Also stored in listState, so the next onResume restores it even when the activity is not
		// recreated.
		listState = this.getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is saved only while the info dialog shows; otherwise the restored value defaults
		// to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds once per start: bindRequested blocks repeats until onStop clears it, and playTrack
		// can also have set it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, 
					AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
			
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every start registers them again.
		if (audioServiceReceiver == null) {
			IntentFilter playerFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			playerFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			playerFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			playerFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio63648$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, playerFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter rtFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			rtFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Audio63648$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, rtFilter);
			}
		}

		
		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter =
				new IntentFilter("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Audio63648$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}
		
		// With no service yet, this only disables the seek bar.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless a save is already running.
		if (playlistExpandable && !Audio63648_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Unbinds even when a bind was only requested, and resets both flags for the next onStart.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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
		
		// The cleared views are looked up again by setTrackTitle and updateSeekBar.
		trackTitleView = null;
		seekBar = null;
		
		// Any refresh spinner is stopped and its pending flag dropped.
		hideRefreshProgress();

		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Static members that this screen's service connections and progress task call.

	static boolean startProgressTicker() {
		return false;
	}

	static boolean isAutoResumeEnabled() {
		return false;
	}
}
