/*
 * Drives a screen that lists one playlist of audio tracks and controls its playback through a
 * bound AudioService. onCreate either builds the playlist from resource arrays or, when the
 * playlist is expandable, asks Audio63466_PlaylistManager to load a saved copy;
 * PlaylistManagerReceiver then installs whatever the manager publishes, hands it to the service
 * and rebuilds the list. onStart binds the service and registers three receivers, and onStop
 * undoes both, so the pairs must stay balanced. AudioServiceReceiver mirrors player state into the
 * seek bar, time labels and play/pause buttons, but only while the service holds this activity's
 * playlist. Shuffle and repeat choices are written to shared preferences and read back on every
 * query, so the preference file is the source of truth for both modes.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Audio63466 extends SherlockListActivity implements View.OnClickListener {
	private static boolean firstRun = true;

	/**
	 * Static, so every instance shares it; onCreate asks it, with the "button_grid" key, whether
	 * the action bar gets the home-as-up setting.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * onStop cancels it with interruption allowed and clears the reference.
	 */
	private CacheSyncTask16 backgroundTask = null;
	/**
	 * Inflated by onCreateDialog for dialog id 2 and filled by onPrepareDialog;
	 * onSaveInstanceState also reads the scroll offset of its scroll view from it.
	 */
	private View trackInfoView;
	/**
	 * Written on save only while the info dialog is showing, and read back in onCreate with a
	 * default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings fill the track info dialog; a null or empty value hides that section's
	 * heading, divider and text. All six go into the saved-state bundle and come back in onCreate
	 * under matching keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context-menu group 6 sets it before showDialog(3), it is
	 * saved as "GettingTrackInfo", and onDestroy or a failed asset open clears it.
	 */
	AudioItem pendingInfoItem = null;
	/**
	 * Loader started in onPrepareDialog for dialog 3; onDestroy cancels it with interruption
	 * allowed.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * Decides whether onCreate loads through the playlist manager, whether onStop saves the
	 * playlist, and whether onRestart notifies LifecycleTracker. It survives recreation through
	 * the bundle.
	 */
	private boolean playlistExpandable = false;
	/**
	 * True only on a fresh start with no saved state. The first updateListAdapter call that finds
	 * both a playlist and a service may start track 0, then clears it.
	 */
	boolean needsInitialSync = false;
	boolean showingTrackInfo = false;
	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance = false;
	/**
	 * List view state captured in onSaveInstanceState and read in onRestoreInstanceState; onResume
	 * applies it once and clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions to get playlist indexes in clicks and context menus, and subtracted
	 * again when jumping to the current track.
	 */
	private int listOffset = 0;
	/**
	 * The activity's own playlist. It can be null until the playlist manager broadcasts a load, so
	 * most methods check it first.
	 */
	Playlist playlist = null;
	/**
	 * updateSeekBar posts this on the seek bar one second later while the service is playing.
	 */
	Runnable progressRunnable = new ProgressRunnableAlt(this);
	PlaylistLoader playlistLoader = null;
	/**
	 * updateSeekBar looks this up again on every call and onStop clears it; the Stopped branch of
	 * AudioServiceReceiver looks it up again when it is null.
	 */
	SeekBar seekBar = null;
	TextView currentTimeView = null;
	private TextView totalTimeView = null;
	/**
	 * Looked up lazily. playTrack and onStop reset it to null, and updateSeekBar treats null as
	 * the cue to write the service's now-playing text again.
	 */
	private TextView trackTitleView = null;
	private ImageView backgroundImage = null;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing. It is saved as
	 * "StatusText" and compared against the no_track string when playback stops.
	 */
	String statusText = null;
	/**
	 * -1 means not resolved yet; onCreate fills it from ActionBarHelper, and the share fallbacks
	 * use it to fetch the screen title.
	 */
	int themeIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused for every status message; showStatusMessage creates it on first use and
	 * then only replaces its text before showing it.
	 */
	private Toast statusToast = null;
	/**
	 * Null whenever no service instance is held; onDestroy clears it. Nearly every playback path
	 * checks it before use.
	 */
	AudioService audioService = null;
	boolean serviceBound = false;
	/**
	 * Marks that bindService has been called. onStart binds only when neither this nor
	 * serviceBound is set, and onStop unbinds when either is set and then clears both, so each
	 * bind gets exactly one unbind.
	 */
	private boolean bindRequested = false;
	boolean serviceReady = false;
	/**
	 * When this is null, cache commands from the context menu go out as intents to
	 * AudioCacheService instead of direct calls.
	 */
	AudioCacheService audioCacheService = null;
	/**
	 * The three receivers are created and registered in onStart only when null, then unregistered
	 * and nulled in onStop, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver = null;
	private SetRingtoneReceiver ringtoneReceiver = null;
	private PlaylistManagerReceiver playlistManagerReceiver = null;
	/**
	 * These flags gate both the entries onCreateContextMenu adds and whether onContextItemSelected
	 * acts on them; shareMenuVisible decides whether the options menu keeps its share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	boolean blinkHidden = false;
	/**
	 * Built with the no-argument constructor, so it posts to the looper of the thread that creates
	 * the activity; onPrepareDialog uses it to report track info failures.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Exists only after onCreateOptionsMenu has run and only when the refresh action is kept;
	 * otherwise it stays null.
	 */
	private MenuItem refreshMenuItem = null;
	/**
	 * Records a spinner request made before the refresh item existed; onCreateOptionsMenu replays
	 * it, and it survives recreation as "StartProgressWhenActionReady".
	 */
	private boolean progressPending = false;
	/**
	 * Whether the options menu keeps the refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Rotation of the default display, recorded at the end of onCreate.
	 */
	private int displayRotation = -1;
	private ServiceConnection playerConnection = new PlaybackServiceConnectionAlt4(this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt4(this);
	/**
	 * Started when the player pauses. Preparing, Playing and Stopped stop it and make the
	 * current-time label visible again, and onDestroy stops it.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnableAlt4(this));


	/**
	 * Builds share text for one item. Metadata in parentheses is added only when the title is
	 * non-empty, and a remote item gets its file name appended after a space. Example: title
	 * "Intro", artist "X", year "2001", remote file "a.mp3" gives "Intro (X, 2001) a.mp3" inside
	 * the listening_to string. A null item gives an empty string.
	 */
	private String describeItem(AudioItem item) {
		// Starts empty so a null item falls through to the empty result at the end.
		String itemTitle = "";

		if (item != null) {
			itemTitle = item.getTitle();
			// With no title the URI stands alone, with no metadata and no second copy of the URI;
			// when the URI is also empty the method returns "".
			if (itemTitle == null || itemTitle.length() <= 0) {
				String fileName = item.getUri();
				if (fileName != null && fileName.length() > 0) {
					itemTitle = item.getUri();
				}
				else {
					itemTitle = "";
				}
			}
			else {
				String artistName = item.getArtist();
				String albumName = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parts are joined with ", " in artist, album, year order, skipping the
				// missing ones. For example, album "B" and year "1999" with no artist give "Title
				// (B, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artistName;
						if (hasAlbum) {
							itemTitle += ", " + albumName;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasAlbum) {
						itemTitle += albumName;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}
				// The URI goes after a single space, or alone when the text so far is empty.
				if (item.shouldShareUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.getUri();
				}
			}
		}
		// Only non-empty text is wrapped in the listening_to format; callers read an empty return
		// as nothing to describe and substitute the screen title.
		return (itemTitle.length() == 0) ? "" : getString(R.string.listening_to, itemTitle);
	}


	/**
	 * Hands the item at the given index to SetRingtoneService together with the playlist folder
	 * and the RingtoneManager type. The checks run in order: external storage mounted, a playlist
	 * present, a valid index, not a live stream, and for ringtones a phone radio. Each failed
	 * check shows a long toast and starts nothing.
	 */
	private void setAsSound(int index, int type) {
		boolean enabled = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (enabled) {
			if (playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null, which then reports
				// error_could_not_get_selected_item rather than throwing.
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// Prevent using remote stream
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						// Phone won't be able to use Wi-Fi-only device's Ringtone
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Creates the list adapter on the first call and on later calls only swaps the playlist into
	 * it. It then restores the scroll position and, on a fresh start, may begin playback. A null
	 * list skips everything.
	 */
	void updateListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63466));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// listIndex and listTop come from savePlaybackPosition; both default to 0, which
			// scrolls to the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Waits until both a playlist and a service exist; while either is missing the flag
			// stays set and a later call tries again. Track 0 starts when the service is idle, or
			// when it is prepared with some other playlist. A service already prepared with this
			// playlist, or one in neither state, is left alone.
			if (needsInitialSync) {
				if (playlist != null && audioService != null) {
					Playlist playlistInUse = audioService.getPlaylist();
					boolean playlistAttached = playlist.isSamePlaylist(playlistInUse);
					boolean isIdle = audioService.isIdle();
					if (isIdle || (audioService.isPrepared() && !playlistAttached)) {
						playTrack(0);
					}
					needsInitialSync = false;
				}
			}
		}
	}


	/**
	 * Any order other than SHUFFLE shows the off drawable. A missing indicator view makes this a
	 * no-op.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}


	/**
	 * Applies the order to the activity's playlist and to the service's playlist, shuffling each
	 * once. When both hold the same playlist the service's copy is not shuffled a second time. The
	 * mode name is stored under PLAYLIST_MODE for getPlaylistMode, and a null or empty message
	 * shows no toast.
	 */
	private void setPlaylistMode(PlayOrder mode, String statusMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistInUse = null;
		if (audioService != null) {
			playlistInUse = audioService.getPlaylist();
		}
		if (playlistInUse != null) {
			playlistInUse.setPlayOrder(mode);
			// With no local playlist, the service's playlist is always the one shuffled.
			if (mode == PlayOrder.SHUFFLE && (playlist == null ? true : !playlistInUse.isSamePlaylist(playlist))) {
				playlistInUse.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Save for next time activity is launched
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusMessage(statusMessage);
		}
	}


	/**
	 * Maps each of the three repeat modes to its drawable; any other value shows the off drawable.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}


	/**
	 * Updates the service first, then the local playlist and the indicator, and stores the name
	 * under REPEAT_MODE for getRepeatMode. Menu callers pass null, so they change the mode without
	 * a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		// Save for next time activity is launched
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusMessage(statusMessage);
		}
	}


	/**
	 * Null or empty text shows nothing. Otherwise the single cached toast gets the new text and is
	 * shown again.
	 */
	private void showStatusMessage(String msg) {
		if (msg != null && msg.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}


	/**
	 * The pause button shows only when the caller reports playing and this activity's playlist is
	 * the one the service holds; in every other case the play button shows. When both views exist,
	 * exactly one is visible after the call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playlistActive = (isPlaying && isPlaylistActive());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistActive) {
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
			if (playlistActive) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	// True when the audio cache holds a local copy of the given URI
	boolean isCachedFile(String uri) {
		// The && chain stops at the first false check, so getFilePath is called only with a
		// non-empty URI and an available cache service.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}


	/**
	 * Makes position the playlist's current index, installs the playlist in the service and sends
	 * the play action with that index. If the service is not bound yet it binds with the same
	 * intent. Nothing is sent when the adapter has no item there or no service is held.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = null;
		audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar call write the
				// service's now-playing text into it.
				trackTitleView = null;
				// When already bound, the seek bar is brought up to date right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}


	/**
	 * Gives the playlist to the service while carrying over the service's track position and
	 * player state. If the service holds a different playlist that is not the same list, it
	 * returns without touching the service. If the service holds this.playlist itself, only the
	 * state is copied. With no playlist in the service, the new one is simply installed.
	 */
	private void attachPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist playlistInUse = audioService.getPlaylist();
			if (playlistInUse != null) {
				if (playlistInUse != this.playlist) {
					if (!playlistInUse.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept only while it points at the item the service is
					// playing in the new playlist. Otherwise the item is looked up in the new
					// playlist, first as an item and then by file name. A result of -1 leaves the
					// new playlist's current index untouched.
					int newTrackIndex = playlistInUse.getCurrentIndex();
					if (!playlist.isValidIndex(newTrackIndex) || !AudioItem.isSame(playlist.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newTrackIndex = playlist.indexOf(currentItem);
							if (newTrackIndex == -1) {
								newTrackIndex = playlist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					if (playlist.isValidIndex(newTrackIndex)) {
						playlist.setCurrentIndex(newTrackIndex);
					}
				}
				// Runs whenever the service already had a playlist, so the new playlist reports
				// the service's current state.
				playlist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.refresh();
		}
	}


	/**
	 * Looks the view up on first use; a missing view makes the call a no-op.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}


	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}
	
	
	/**
	 * Looks the label up on first use; a missing view makes the call a no-op.
	 */
	void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


	/**
	 * statusText is updated before the view lookup, so the text is kept for saving even when the
	 * view is absent.
	 */
	final void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}


	/**
	 * Builds a playlist with the same id, the stored order and repeat and this class as owner, but
	 * with no tracks set. It publishes it as the manager's current playlist and asks the manager
	 * to expand it from the four resource arrays and save it to the JSON file, showing the refresh
	 * spinner meanwhile. If the builder returns null, a toast is shown and the list is rebuilt
	 * from the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63466_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// Uses the same id string as the playlist built in onCreate.
		Playlist newPlaylist = builder.setId("Audio63466/playlist_470565_492409_63466").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio63466_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63466_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63466_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63466_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63466_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63466_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}


	/**
	 * A default name is supplied, so the stored or default preference decides the mode; the
	 * playlist, service and OFF fallbacks run only when getSharedPreferences returns null.
	 * RepeatMode.valueOf throws IllegalArgumentException for a stored name that matches no
	 * constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String valueName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(valueName);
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
	 * Same lookup as getRepeatMode: the stored name or SEQUENTIAL wins, and the fallbacks apply
	 * only when no preferences object is returned.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playOrder = PlayOrder.valueOf(modeName);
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
	 * Stores the first visible row and its pixel offset. For example, row 7 scrolled 12 px up
	 * gives listIndex 7 and listTop -12, which updateListAdapter passes back to
	 * setSelectionFromTop. Player state and current track are added only when a playlist exists.
	 */
	private void savePlaybackPosition() {
		int position = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// An empty list has no child 0, so the offset falls back to 0.
		int top = (firstView == null ? 0 : firstView.getTop());

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null) {
				edit.putInt("listIndex", position);
				edit.putInt("listTop", top);

				if (playlist != null) {
					edit.putString("playerState", playlist.getPlayerState().name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}


	/**
	 * The gate for service-driven UI: true only while a service is held and its playlist matches
	 * this activity's.
	 */
	final boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	@Override
	public void onBackPressed() {
		// The tracker is notified before super, which may finish the activity.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE. When the lookup returns
	 * null it assumes a phone, so ringtone entries stay allowed.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}


	/**
	 * Prefers the service's now-playing text when it is prepared, skipping empty text and the
	 * no_track placeholder, and appends the item's URI when the item allows sharing. Without a
	 * prepared service it describes the playlist's current item through describeItem. When all of
	 * that is empty it uses listening_to with the action bar title.
	 */
	private Intent createShareIntent() {
		String contentPosition = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null) {
				if (trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					contentPosition = getString(R.string.listening_to, trackTitle);
				}
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (contentPosition.length() > 0) {
					contentPosition += " ";
				}
				contentPosition += audioItem.getUri();
			}
		}
		else {
			if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					contentPosition = describeItem(audioItem);
				}
			}
		}
		if (contentPosition.length() == 0) {
			String title = ActionBarHelper.getTitle(this, themeIndex);
			contentPosition = getString(R.string.listening_to, title);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, contentPosition);
		return shareIntent;
	}


	/**
	 * The refresh item exists only after onCreateOptionsMenu. Until then the request is kept in
	 * progressPending, and onCreateOptionsMenu calls this again once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}


	/**
	 * Clears the pending flag even without a menu item, so a spinner request made earlier is
	 * dropped.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}


	/**
	 * Looks up the seek bar on every call and enables it only while this playlist is active. It
	 * then copies max, progress, both time labels and, if needed, the title from the service. A
	 * new AudioSeekBarListener2 is attached on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's max is the service's duration, so progress values from getPosition
					// and POSITION_CHANGED use the same unit.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 shows 0:00 and an empty bar rather than a negative time;
					// the duration below is treated the same way.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// This one-second post is scheduled only while playing; a paused or
						// stopped player leaves the bar where it is.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}


	/**
	 * Puts the activity's playlist in the manager's static slot before sending the SAVE intent,
	 * the same order expandPlaylist uses.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63466.PlaylistManager.action.SAVE", null, this, Audio63466_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63466_playlist.json");
		Audio63466_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Routes each transport button and indicator box to its action. Play, pause and stop go to the
	 * service. Previous and next go to the service only while this playlist is active; otherwise
	 * they move the local playlist's index and redraw the list. The two indicator boxes cycle the
	 * stored modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int resId = v.getId();
			if (resId == R.id.play) {
				if (audioService != null) {
					// Installs this playlist in the service first, so the play intent starts this
					// list at its current index; with no playlist, index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63466");
				}
			}
			else if (resId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (resId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (resId == R.id.prev) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (resId == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (resId == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL counts as on, so the next tap switches to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (resId == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
				// step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


	/**
	 * The item id is the list position and the group id selects the command; index adds listOffset
	 * back. Groups 1 to 4 and 6 match the entries onCreateContextMenu builds, and groups 11 to 19
	 * are handled too. Handled groups return true, while unknown groups and items with id -1 go to
	 * super and return its result.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int resId = item.getItemId();
		if (resId != -1) {
			int index = listOffset + resId;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// The feature flags are checked again here, so a disabled entry does nothing
					// even if it appears in the menu.
					if (ringtoneEnabled) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled) {
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled) {
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// Builds the same kind of text share as createShareIntent, but for the chosen
					// item instead of the current one.
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String contentPosition = describeItem(audioItem);
								if (contentPosition.length() == 0) {
									String title = ActionBarHelper.getTitle(this, themeIndex);
									contentPosition = getString(R.string.listening_to, title);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, contentPosition);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Removes the item's cached copy, directly or through a DELETE intent to the cache
				// service when no cache instance is held.
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item1.getUri());
							}
							else {
								Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI", item1.getUri());
								startService(intent);
							}
						}
					}
					break;
			// Records the item and opens dialog 3; onPrepareDialog then starts the loader for it.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Only cacheable, non-live items start a download. The last argument of the direct
			// call mirrors the AUTOPLAY extra of the intent path, which is true here and false in
			// group 12.
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isCacheable() && !item1.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item1.getUri(), false, true);
						}
						else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", item1.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63466");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(index);
					if (item1 != null && item1.isCacheable() && !item1.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(item1.getUri(), false, false);
						}
						else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", item1.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Groups 14 and 15 behave the same: they play the item and log a play event.
			case 14:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63466");
				break;
			case 15:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63466");
				break;
			// Needs a cache instance; without one the cancel is not sent.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Pauses only when the service holds this playlist and the chosen index is its current
			// track; any other selection does nothing.
			case 16:
				if (audioService != null && playlist != null) {
					boolean playlistChanged = true;
					Playlist playlistInUse = audioService.getPlaylist();
					if (playlist.isSamePlaylist(playlistInUse)) {
						// Check if currently playing track matches selected track
						playlistChanged = !playlist.isCurrentIndex(index);
					}
					if (!playlistChanged) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Same rule as group 16, but with the stop action.
			case 17:
				if (audioService != null && playlist != null) {
					boolean playlistChanged = true;
					Playlist playlistInUse = audioService.getPlaylist();
					if (playlist.isSamePlaylist(playlistInUse)) {
						// Check if currently playing track matches selected track
						playlistChanged = !playlist.isCurrentIndex(index);
					}
					if (!playlistChanged) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the track that is playing, seeks the service to 0 and zeroes the cached resume
			// position. For any other track it only zeroes the cached position, which needs a
			// cache instance. The list redraws only when a position was actually reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playlistChanged = true;
					Playlist playlistInUse = audioService.getPlaylist();
					if (playlist.isSamePlaylist(playlistInUse)) {
						// Check if currently playing track matches selected track
						playlistChanged = !playlist.isCurrentIndex(index);
					}
					boolean positionReset;
					if (!playlistChanged) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}
						positionReset = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(index), 0);
						positionReset = true;
					}
					else {
						positionReset = false;
					}
					if (positionReset) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}


	/**
	 * Inflates the controls from a stub, wires the buttons, sets up the action bar, restores
	 * dialog and status state, then obtains the playlist. If the manager is already loading or
	 * expanding it waits for the broadcast. Otherwise it either requests a LOAD of the saved file
	 * or builds the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id set in its own layout.
			controlStub.setInflatedId(View.NO_ID);
			View controls = controlStub.inflate();
			if (controls == null) {
				controlStub.setVisibility(View.GONE);
			}
			else {
				TextView title = (TextView) controls.findViewById(R.id.track_title);
				if (title != null) {
					// When ColorParser rejects the string the exception is swallowed and the
					// layout's color stays.
					try {
						title.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException iae) { }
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Handle clicks on playlist mode and repeat indicators
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		Analytics.initTrackers(this);
		
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// The third argument comes from the shared helper keyed by "button_grid".
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView list = getListView();
        registerForContextMenu(list);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63466_background_image);
        }
		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress and a visible dialog both count as a track-info request, which
			// sets the saved playlist's maximum age to 0 below.
			trackInfoRequested = (pendingInfoItem != null || showingTrackInfo);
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
		else {
			trackInfoRequested = false;
		}
		// Only a fresh start may auto-play; a restore never does.
		needsInitialSync = (savedInstanceState == null);
		if (!Audio63466_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63466_track_types, R.array.Audio63466_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Saved playlist may be up to one day old unless track info is being shown
				long maxAgeMillis = (!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
				Intent intent = new Intent("com.dorvitor.english.Audio63466.PlaylistManager.action.LOAD", null, this, Audio63466_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63466_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				startService(intent);
			}
			else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// Built on the spot from the four resource arrays with the stored order and
				// repeat, so no manager broadcast is needed for non-expandable lists.
				playlist = builder.setId("Audio63466/playlist_470565_492409_63466").setTracks(this, R.array.Audio63466_track_files, R.array.Audio63466_track_titles, R.array.Audio63466_track_descriptions, R.array.Audio63466_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				// On a fresh start this may already start track 0 if a service instance is held.
				updateListAdapter(list);
			}
		}
		else {
			// Quick check to see if we can figure out if we want a refresh
			// button even before the Playlist Manager has a chance to tell us
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63466_track_types, R.array.Audio63466_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner at once; if the menu is not ready the request waits in
			// progressPending.
			if (Audio63466_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}


	/**
	 * Each entry's item id is the raw list position, which onContextItemSelected turns back into
	 * an index by adding listOffset. Nothing is added without a playlist or for an invalid index.
	 * The track info entry needs a non-null item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				// The generic header is used only when the index is valid but the item is null.
				int headerTextResId = R.string.audio_context_menu_title;
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.getTitle());
					menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(headerTextResId);
				}
				if (ringtoneEnabled && isCellularDevice()) {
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
	}


	/**
	 * Id 0 comes from DialogFactory; id 2 is the track info dialog, whose view is kept in
	 * trackInfoView for onPrepareDialog; id 3 is an indeterminate progress dialog with a cancel
	 * listener. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater = null;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new ResetOnClickListenerAlt(this)).setOnCancelListener(new ResetOnCancelListenerAlt(this)).create();
			break;
		case 3:
			ProgressDialog loadDialog = new ProgressDialog(this);
			dialog = loadDialog;
			loadDialog.setMessage(getString(R.string.getting_track_info));
			loadDialog.setIndeterminate(true);
			loadDialog.setOnCancelListener(new CancelTaskOnCancelListenerAlt(this));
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
		if (shareMenuVisible) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				// The share intent is computed once here, so the provider shares the track current
				// at menu creation until the menu is built again.
				ShareActionProvider shareProvider = (ShareActionProvider) shareMenu.getActionProvider();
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
		// The refresh item is kept only for updatable lists; storing it here is what lets
		// showRefreshProgress attach the spinner.
		if (needRefreshAction) {
			// If the list is updatable, the playlist can be refreshed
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
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Stops the blinker, cancels any info loader and drops the service and pending item
		// references.
		timeBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		// Drops both drawables from the background view before releasing the reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}


	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int itemId = listOffset + position;
		// The guard skips negative results of listOffset plus position.
		if (itemId >= 0) {
			playTrack(itemId);
			Analytics.sendEvent("Audio", "Play", "Audio63466");
		}
		super.onListItemClick(l, v, position, id);
	}


	/**
	 * manuallyHandled set to true stops the chain. The shuffle items leave it false, so
	 * ActionBarHelper and super still see them. The repeat items count as handled only when a
	 * playlist exists; without one they also skip setRepeatMode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean manuallyHandled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			manuallyHandled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first so the list can return to it after the expanded
			// playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			manuallyHandled = true;
			Analytics.sendEvent("Audio", "Refresh", "Audio63466");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			manuallyHandled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				manuallyHandled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				manuallyHandled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				manuallyHandled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService svc = audioService;
				// Selects the service's current index minus listOffset. When the playlist is
				// inactive or has no current index (-1), execution falls through to the
				// no_current_track toast.
				if (isPlaylistActive() && svc.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(svc.getPlaylist().getCurrentIndex() - listOffset);
					manuallyHandled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			manuallyHandled = true;
			break;
		}
		return manuallyHandled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}


	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Runs on every pause, so the list position and current track are saved before the
		// activity can be stopped.
		savePlaybackPosition();
		retainingInstance = false;
	}


	/**
	 * For dialog 2 it fills five sections, each hidden when its value is empty, and the title
	 * shows a placeholder when empty. For dialog 3 it starts a loader chosen by item type. For
	 * dialog 0 it delegates to DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView text = null;
		View divider = null;
		if (id == 2) {
			// Nothing is filled unless the dialog is marked as showing and its view has been
			// inflated.
			if (showingTrackInfo && trackInfoView != null) {
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						text.setText(getString(R.string.track_has_no_title));
					}
					else {
						text.setText(trackInfoTitle);
					}
				}
				// Artist info
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					};
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					};
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					};
					if (text != null) {
						text.setVisibility(View.GONE);
					};
				}
				// Album info
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					};
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					};
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					};
					if (text != null) {
						text.setVisibility(View.GONE);
					};
				}
				// Year info
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					};
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					};
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					};
					if (text != null) {
						text.setVisibility(View.GONE);
					};
				}
				// Shoutcast info
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					};
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					};
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					};
					if (text != null) {
						text.setVisibility(View.GONE);
					};
				}
				// Description info
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					};
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted to the scroll view's queue, so it runs after this method
							// returns rather than inline.
							scroller.post(new ScrollLyricsRunnable(this, scroller));
						}
					};
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					};
					if (text != null) {
						text.setVisibility(View.GONE);
					};
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams use the remote task with the URI; other items use the descriptor
				// loader when they are assets, and the URI loader otherwise.
				boolean liveStream = (item.getType().isLiveStream());
				if (liveStream) {
					pendingInfoItem = item;
					MetadataCallback5 metadataCallback = new MetadataCallback5(this, item);
					RemoteTrackInfoTask loader = new RemoteTrackInfoTask(metadataCallback);
					trackInfoTask = loader;
					loader.execute(item.getUri());
				}
				else {
					pendingInfoItem = item;
					TrackInfoCallbackAlt3 trackInfoCallback = new TrackInfoCallbackAlt3(this, item);
					boolean isAsset = item.isAsset();
					if (isAsset) {
						MetadataRetrieverTask loader = new MetadataRetrieverTask(trackInfoCallback);
						trackInfoTask = loader;
						try {
							String assetName = item.getUri();
							String assetFolder = playlist != null ? playlist.getFolder() : null;
							// Folder "audio" and name "a.mp3" give "audio/a.mp3"; a null or empty
							// folder leaves "a.mp3".
							String fileName = (assetFolder == null || "".equals(assetFolder) ? assetName : assetFolder + "/" + assetName);
							loader.execute(getAssets().openFd(fileName));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorRunnableAlt(this, item));
							}
						}
					}
					else {
						MetadataLoadTask loader = new MetadataLoadTask(trackInfoCallback);
						trackInfoTask = loader;
						loader.execute(item.getUri());
					}
				}
			}
			else {
				// Without an item there is nothing to load, so a failure toast runnable is posted
				// and an analytics event records the case.
				if (mainHandler != null) {
					mainHandler.post(new ToastFailedRunnableAlt(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}


	/**
	 * Checks the shuffle and repeat sub-items that match the stored modes. Any order other than
	 * SEQUENTIAL checks the "on" item, and an unmatched repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
			if (shuffleSubMenu != null) {
				PlayOrder playOrder = getPlaylistMode();
				int resId = (playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = shuffleSubMenu.findItem(resId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				int resId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(resId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// The tracker hears about restarts only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list once and clears it.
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
		// The flag is reset in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle state) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(state);
		// The keys written here must match the ones onCreate and onRestoreInstanceState read.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);
		if (pendingInfoItem != null) {
			state.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing and inflated; otherwise any
		// earlier value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

		// Re-read on each start, so a preference change takes effect when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// A bind already requested, or a connection already made, is not repeated; onStop clears
		// both flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The receiver hears five service actions in the default category; onStop unregisters
			// it.
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the service is not held yet, this only disables the bar.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}


	/**
	 * Saves the playlist unless the manager is already saving or expanding. It cancels the
	 * background task, unbinds once, unregisters the three receivers, drops cached views and hides
	 * the spinner, undoing what onStart set up.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Make sure we're not saving or expanding in another activity
			if (!Audio63466_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}		
		}
		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}
		// Unbinds even when the connection has not arrived yet, to match the earlier bindService
		// call.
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
		// Clearing these makes the next start look the views up again and rewrite the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}


	@Override
	protected void onUserLeaveHint() {
	}


	// The playlist manager sends broadcasts to notify the Activity that the
	// list was loaded, expanded or saved.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Activity whose fields and methods each broadcast updates.
		 */
		final Audio63466 activity;


		public PlaylistManagerReceiver(Audio63466 act) {
			this.activity = act;
		}


		/**
		 * LOADED and EXPANDED both take the manager's current playlist, reapply the stored order
		 * and repeat, attach it to the service and refresh the list and indicators. LOADED also
		 * saves the playlist and syncs the seek bar and blinker, and EXPANDED hides the spinner
		 * even when no playlist came back. NOT_LOADED falls back to expanding, and ERROR hides the
		 * spinner only for ERROR_EXPANDING.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the activity's playlist is replaced, so it compares the service
				// against the old playlist: true when the service has none or the same one.
				boolean updateService = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				Playlist playlist = null;
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				playlist = Audio63466_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.attachPlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// The newly loaded playlist is written straight back to the file.
					activity.savePlaylist();
					if (updateService) {
						// Set the playlist that is being used after the service was started
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateSeekBar();
					// A service that is already paused on this playlist gets the blinking time
					// label at once.
					if (activity.audioService != null && activity.isPlaylistActive()) {
						if (activity.audioService.getState() == PlayerState.Paused) {
							if (activity.timeBlinker != null) {
								activity.timeBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, the list is expanded from the resource
				// arrays instead.
				activity.expandPlaylist();
			}
			else if ("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				Playlist playlist = null;
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				playlist = Audio63466_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.attachPlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (updateService) {
						// Set the playlist that is being used after the service was started
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				activity.hideRefreshProgress();
			}
			else if ("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dorvitor.english.Audio63466.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// PlaylistStatus.valueOf throws for a name that matches no constant; statuses
					// other than ERROR_EXPANDING change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					}
				}
			}
		}


	}// PlaylistManagerReceiver


	// An AudioService sends several related broadcasts to notify the Activity
	// about its state.
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		
		final Audio63466 activity;


		public AudioServiceReceiver(Audio63466 act) {
			this.activity = act;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist.
			if (activity.isPlaylistActive()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
					// The player type extra is read but its value is not used.
					intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					PlayerState state = PlayerState.valueOf(stateName);
					switch (state) {
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
						break;
					// A new track is starting, so the title is taken from the service and the bar
					// and time reset to 0.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					// updateSeekBar reads the fresh duration and position and posts the next
					// one-second update.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Stopped:
						// The bar may have been cleared in onStop, so it is looked up again before
						// being reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							// Hide description text label when stream is interrupted
							activity.setTrackTitle("");
						}
						break;
					}
					// Any state change redraws the list.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
					// A null bar skips the update; the time label and the bar change together.
					if (activity.seekBar != null) {
						int newPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(newPosition);
						activity.setCurrentTimeText(TimeFormatter.format(newPosition));
					}
				}
				else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String description = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Non-empty text is replaced by
					// "" while the player is stopped and the title shows anything other than
					// no_track, so a stopped stream keeps a blank title.
					if (description == null || description.length() == 0) {
						description = activity.getString(R.string.no_track);
					}
					else {
						if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
								&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							description = "";
						}
					}
					activity.setTrackTitle(description);
				}
				else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title in place.
					String error = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.setTrackTitle(error);
					}
				}
			}
		}


	}// AudioServiceReceiver
	
	
	// A SetRingtoneService sends two related broadcasts to notify the Activity
	// about its state.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		
		final Audio63466 activity;


		public SetRingtoneReceiver(Audio63466 activity) {
			this.activity = activity;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}


	}// SetRingtoneReceiver
	
	
	// Receives broadcasts from the audio cache
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		
		Audio63466 activity = null;


		public AudioCacheServiceReceiver(Audio63466 activity) {
			this.activity = activity;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
		}


	}// AudioCacheServiceReceiver


}
