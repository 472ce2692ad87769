/*
 * Runs the audio playlist screen. It lists the tracks, drives a bound playback service and an
 * audio cache service, and mirrors their state in the play/pause buttons, seek bar and track
 * title. The playlist is built straight from resource arrays or, when expandable, is obtained from
 * Audio63649_PlaylistManager, which replies by broadcast. The receivers for those replies and for
 * the service's broadcasts are registered in onStart and removed in onStop. Shuffle and repeat
 * modes live in the shared "com.dorvitor.english.AudioActivity" preferences, while the list's
 * scroll position lives in this activity's own preferences. Track info is fetched by a background
 * task that starts when the progress dialog is prepared.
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

public class Audio63649 extends SherlockListActivity implements View.OnClickListener {
	private static boolean keepPlaying = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	Playlist playlist;
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Replaced from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton, pauseButton;
	private ImageView backgroundImage;
	private TextView trackTitleView;
	AudioService audioService;
	AudioCacheService cacheService;
	boolean cacheBound;
	private Toast statusToast = null;
	boolean isBound = false;
	/**
	 * Set as soon as bindService is called, before the connection is up. It stops onStart from
	 * binding twice and lets onStop unbind a connection that is still pending.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	boolean blinkHidden = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate; it is -1 until then.
	 */
	private int rotation = -1;
	private ServiceConnection serviceConnection = new Audio63649ServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio63649CacheServiceConnection(this);
	private Audio63649$AudioServiceReceiver audioReceiver;
	int themeId = -1;
	/**
	 * Offset between list-view positions and playlist indexes: a position plus this gives a
	 * playlist index, and a playlist index minus this gives a position.
	 */
	private int listOffset;
	PlaylistLoader playlistLoader;
	private Audio63649$SetRingtoneReceiver ringtoneReceiver;
	private Audio63649$PlaylistManagerReceiver playlistReceiver;
	/**
	 * True only for a fresh create with no saved state; refreshList uses it once to auto-start
	 * track 0 and then clears it.
	 */
	boolean initialSync;
	/**
	 * needRefreshAction decides whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the spinner later; it is also kept across restarts.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	private CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	/**
	 * Drives the blinking current time while paused. startBlinking starts it, and stopBlinking and
	 * onDestroy stop it.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new Audio63649BlinkRunnable(this));
	Runnable progressRunnable = new Audio63649ProgressRunnable(this);

	/**
	 * The running track-info task, cancelled in onDestroy.
	 */
	TrackInfoTask infoJob;
	/**
	 * The item whose info is requested. It is set before dialog 3 is shown, read when that dialog
	 * is prepared, and kept across restarts through instance state.
	 */
	AudioItem pendingTrack;
	
	/**
	 * Track-info dialog contents, saved to and restored from instance state so the dialog can be
	 * refilled after a restart.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	
	private boolean retainingInstance;
	private Parcelable listState;
	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no_track string, and it
	 * is saved in instance state.
	 */
	String statusText;

	/**
	 * Builds the share text for a track: the title, then whichever of album, artist and year are
	 * non-empty in parentheses, then the URI when the track allows sharing it, all wrapped in the
	 * listening_to string. Without a title only the URI is used, with no extras. For example,
	 * title "Lesson 1", no album, artist "Choir" and year "2010" give the inner text "Lesson 1
	 * (Choir, 2010)".
	 */
	private String describeTrack(AudioItem track) {
		String text = "";
		if (track != null) {
			text = track.getTitle();
			if (text == null || text.length() <= 0) {
				text = "";
				String titleName = track.getUri();
				if (titleName != null && titleName.length() > 0) {
					text = track.getUri();
				}
			}
			else {
				String albumName = track.getAlbum();
				String artistName = track.getArtist();
				String yearName = track.getYear();
				boolean hasAlbum = albumName != null && albumName.length() > 0; 
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = yearName != null && yearName.length() > 0; 
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += albumName;
						if (hasArtist) {
							text += ", " + artistName;
						}
						if (hasYear) {
							text += ", " + yearName;
						}
					}
					else if (hasArtist) {
						text += artistName;
						if (hasYear) {
							text += ", " + yearName;
						}
					}
					else if (hasYear) {
						text += yearName;
					}
					text += ")";
				}
				// The URI is appended only in the titled branch, because an untitled track already
				// uses its URI as the whole text.
				if (track.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.getUri();
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks SetRingtoneService to install the playlist item at position as the given
	 * RingtoneManager type. It checks in turn that external storage is mounted, that a playlist
	 * exists, that the index is valid, that the item is not a live stream and, for TYPE_RINGTONE
	 * only, that the device has telephony. Each failed check shows its own toast instead. type
	 * must be one of the three types ringtoneTypeName handles, because the failure toasts call it
	 * and it throws for any other value.
	 */
	private void setRingtone(int position, int type) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The playlist folder and the type travel with the item;
						// SetRingtoneReceiver gets the result.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Binds the playlist to the list. It creates the PlaylistAdapter the first time and swaps the
	 * adapter's playlist afterwards, then restores the scroll position saved by saveListPosition.
	 * It does nothing when lv is null.
	 */
	void refreshList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63649));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// listIndex and listTop come from this activity's own preferences; both default to 0,
			// which puts the first row at the top.
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				int viewIndex = state.getInt("listIndex", 0);
				int offset = state.getInt("listTop", 0);
				getListView().setSelectionFromTop(viewIndex, offset);
			}

			// On a fresh create only, playback starts at track 0 if the service is idle and not
			// already holding this playlist. initialSync is cleared only once both the playlist
			// and the service exist, so the check waits until both are ready.
			if (initialSync && playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSamePlaylist(current);
				if (audioService.isIdle() && !isCurrentPlaylist) {
					playTrack(0);
				}
				initialSync = false;
			}
		}
	}

	/**
	 * Any order other than SHUFFLE shows the shuffle-off icon. The indicator is left alone when it
	 * isn't in the layout.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies an order to this screen's playlist and to the service's playlist, shuffling each
	 * when the mode is SHUFFLE. It then updates the icon, stores the choice for getShuffleMode,
	 * and shows the message if it is non-empty.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current = null;
		if (audioService != null) {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// A service list that isSamePlaylist reports as this screen's playlist is not
				// shuffled again, since the screen's copy was just shuffled. With no screen
				// playlist, the service list is shuffled.
				boolean needsShuffling;
				if (playlist != null) {
					needsShuffling = !current.isSamePlaylist(playlist);
				}
				else {
					needsShuffling = true;
				}
				if (needsShuffling) {
					current.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Stored under PLAYLIST_MODE in the shared "com.dorvitor.english.AudioActivity" preferences,
		// which getShuffleMode reads back. commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service itself and on this screen's playlist, updates the
	 * indicator, and stores the mode under REPEAT_MODE for getRepeatMode. A non-empty message is
	 * shown as a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace its text instead of stacking
	 * separate toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when isPlaying is true and the service is
	 * playing this screen's playlist. The buttons are looked up lazily because the controls come
	 * from a ViewStub.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean activelyPlaying = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (activelyPlaying) {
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
			if (activelyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the given track has been downloaded to the cache.
	boolean isCached(String uri) {
		// False when the cache service is unbound or the URI is null or empty; otherwise it checks
		// that a file exists at the path getFilePath gives for the URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts playback of the playlist item at index. The service gets this playlist, auto-resume
	 * is turned off, and a play intent carries TRACK_INDEX. The item is read from the list
	 * adapter, so refreshList must already have set the adapter.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Clearing the cached title view makes the next updateSeekBar reload the title from
			// the service's now playing text.
			trackTitleView = null;

			// If the service isn't bound yet, a binding is requested with the same intent;
			// otherwise the seek bar is refreshed now.
			if (!isBound) {
				bindRequested = true;
				bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	private void setTotalTime(String totalTime) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(totalTime);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	// Stops the blinking of the current time and leaves it visible.
	void stopBlinking() {
		// The blinker is stopped only once timeCurrent has been found, which setCurrentTime does.
		if (timeBlinker != null && timeCurrent != null) {
			timeBlinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Records the title in statusText before touching the view, so the value is kept and saved for
	 * a restart even when the view isn't found.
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
	 * Asks the playlist manager service to rebuild this screen's playlist from the resource
	 * arrays. An empty playlist with the fixed id and the current modes goes into the manager's
	 * static slot, while the EXPAND intent carries only resource ids and the file name. The
	 * manager is told to save the result to Audio63649_playlist.json. It replies with
	 * PLAYLIST_EXPANDED or ERROR, which PlaylistManagerReceiver handles by hiding the spinner
	 * shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63649_PlaylistManager.class);
		Playlist defaultList = new PlaylistBuilder(this)
			.setId("Audio63649/playlist_470565_492409_63649")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (defaultList != null) {
			Audio63649_PlaylistManager.setCurrentPlaylist(defaultList);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63649_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63649_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63649_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63649_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63649_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			// If the builder returns null, the existing playlist is shown again as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Reads the mode saved by setRepeatMode, defaulting to OFF when none is stored. Enum.valueOf
	 * never returns null, so the playlist, service and OFF fallbacks apply only when
	 * getSharedPreferences returns null. A stored name that isn't a RepeatMode constant throws
	 * IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeat = null;
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeat = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));	
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffle = null;
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffle = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));	
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				shuffle = audioService.getPlayOrder();
			}
			else {
				shuffle = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Records the first visible row and its top offset so that refreshList can restore the scroll
	 * with setSelectionFromTop. For example, with row 5 first and scrolled 12 pixels up, it stores
	 * listIndex 5 and listTop -12.
	 */
	private void saveListPosition() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int offset = (view == null) ? 0 : view.getTop();
		// getPreferences is this activity's own file, separate from the shared
		// "com.dorvitor.english.AudioActivity" preferences used for the modes.
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", offset);
				// Also stores the playlist's player state and current index under playerState and
				// currentTrack.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and isSamePlaylist says the service's playlist is this
	 * screen's. The receivers and the prev/next buttons use it to decide whether to act.
	 */
	final boolean isPlayingPlaylist() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (playlist.isSamePlaylist(serviceList)) {
				isPlaying = true;
			}
		}
		return isPlaying;
	}

	/**
	 * Assumes telephony when TelephonyManager is unavailable. Only PHONE_TYPE_NONE counts as no
	 * telephony, which blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Builds the ACTION_SEND text for sharing. While the service has a prepared track, it uses the
	 * service's now playing text (skipping the no_track placeholder), plus the URI when the item
	 * allows sharing it. Otherwise it describes the playlist's current item. If both give nothing,
	 * it shares the listening_to string with the screen title.
	 */
	private Intent createShareIntent() {
		String trackTitle = "";
		if (audioService != null && audioService.isPrepared()) {
			String statusText = audioService.getNowPlayingText();
			if (statusText != null && statusText.length() > 0) {
				if (!statusText.equals(getString(R.string.no_track))) {
					trackTitle += getString(R.string.listening_to, statusText);
				}
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackTitle = describeTrack(playlist.getCurrentItem());
		}

		if (trackTitle.length() == 0) {
			trackTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
		return intent;
	}

	/**
	 * Turns the refresh menu item into a spinner. If the options menu hasn't been created yet,
	 * progressPending lets onCreateOptionsMenu start the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Clears the spinner and any pending request, even when the menu item doesn't exist yet.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Refreshes the seek bar, times and buttons from the service. The bar is looked up on every
	 * call because onStop clears the field, and it is enabled only while the service plays this
	 * playlist.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's max is the service's duration, so progress values and
					// POSITION_CHANGED positions share the same units.
					seekBar.setMax(audioService.getDuration());
					// A null title view means playTrack or onStop cleared it, so the title is
					// reloaded from the service.
					if (trackTitleView == null) {
						this.setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					}
					else {
						setTotalTime("0:00");
					}
					// While the service is playing, progressRunnable is posted to run one second
					// later.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Each call sets a new SeekBarListener7, replacing the previous listener.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener7(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager to save the current playlist to Audio63649_playlist.json. The
	 * playlist is passed through the manager's static slot, since the intent only names the file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63649.PlaylistManager.action.SAVE", null, this, Audio63649_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63649_playlist.json");
		Audio63649_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a new playlist to the service while keeping playback consistent. If the service holds
	 * a different playlist object that isSamePlaylist does not match, the method returns and the
	 * service keeps its list. Otherwise the new list takes the service's player state and, where
	 * it can be found, the service's current index, then replaces the service's playlist. A
	 * service with no playlist simply receives the new one, and nothing happens when the service
	 * is unbound or the new list is null.
	 */
	void applyPlaylist(Playlist availablePlaylist) {
		if (audioService != null && availablePlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {			
				if (currentPlaylist != playlist) {
					if (!currentPlaylist.isSamePlaylist(availablePlaylist)) {
						return;
					}
					// The old index is kept only if it points at the item actually playing in the
					// new list. Otherwise the item is found in the new list by equality and then by
					// URI, so a reordered or reloaded list keeps the playing track selected.
					int currentIndex = currentPlaylist.getCurrentIndex();
					if (!availablePlaylist.isValidIndex(currentIndex) || !AudioItem.isSame(availablePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// For example, if the service plays item X at old index 3 but the new
							// list holds another item at 3, indexOf finds X, say at 5. If equality
							// finds nothing, the URI lookup is tried.
							currentIndex = availablePlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = availablePlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}		
					// When neither lookup finds the item, -1 leaves the new list's current index
					// as it was.
					if (availablePlaylist.isValidIndex(currentIndex)) {
						availablePlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's state is copied even when the service already holds this same
				// object.
				availablePlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(availablePlaylist);
			audioService.refresh();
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play first hands this screen's playlist to the service, so tapping play
					// switches playback to this list at its current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					// Add play event for analytics
					Analytics.sendEvent("Audio", "Play", "Audio63649");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				// When the service is playing another list, prev and next only move this
				// playlist's cursor and redraw the rows; nothing starts playing.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
			else if (viewId == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE, based on the stored
				// mode.
				PlayOrder shuffle = getShuffleMode();
				if (shuffle == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeat = getRepeatMode();
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
				// toast for each new mode.
				switch (repeat) {
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			int absIndex = this.listOffset + index;
			switch (item.getGroupId()) {
			case 14: // play
				playTrack(absIndex);
				// Add play event for analytics
				Analytics.sendEvent("Audio", "Play", "Audio63649");
				break;
			case 15: // play
				playTrack(absIndex);
				// Add play event for analytics
				Analytics.sendEvent("Audio", "Play", "Audio63649");
				break;
			case 16: // pause
				// Pause and stop act only on the row that is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(absIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null && isPlayingPlaylist() && playlist.isCurrentIndex(absIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // start over
				// Start over seeks the service to 0 when the row is the one playing. The row's
				// saved position in the cache service is reset to 0 whenever that service is
				// bound, and the rows are redrawn only if something changed.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					boolean isCurrent = isPlayingPlaylist() && playlist.isCurrentIndex(absIndex);
					if (isCurrent) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(absIndex), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(absIndex), 0);
						updated = true;
					}
					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(absIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// The info itself is fetched when dialog 3 is prepared, which reads
						// pendingTrack.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				// Each sound action is also gated on its allowed flag, as in onCreateContextMenu.
				if (ringtoneAllowed) {
					setRingtone(absIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					setRingtone(absIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					setRingtone(absIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 4: // share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(absIndex);
						if (audioItem != null) {
							// Shares the chosen row's description rather than the track that is
							// playing.
							String trackTitle = describeTrack(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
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
			case 11: // make available offline and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(absIndex);
					// Only cacheable, non-live items are downloaded. With the cache service bound,
					// the download starts directly; otherwise a DOWNLOAD intent starts the
					// service. The last startDownload argument matches the AUTOPLAY extra of the
					// intent path: true here, false for group 12.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						}
						else {
							Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
						// Add play event for analytics
						Analytics.sendEvent("Audio", "Play", "Audio63649");
					}
				}
				break;
			case 12: // make available offline without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(absIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						}
						else {
							Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // remove from available offline
				// Group 13 needs a bound cache service, while group 19 falls back to a DELETE
				// intent when the service isn't bound.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(absIndex);
					if (audioItem != null) {
						cacheService.deleteCachedFile(audioItem.getUri());
					}
				}
				break;
			case 19: // delete offline copy
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(absIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
							Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen, wires the controls, restores saved dialog and title state, and starts
		// obtaining the playlist.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflate audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated controls with the id from their own layout instead of a
			// replacement id.
			stub.setInflatedId(View.NO_ID);
			View infl = stub.inflate();
			if (infl == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView titleView = (TextView) infl.findViewById(R.id.track_title);
				if (titleView != null) {
					// If the color can't be parsed, the title keeps its default color.
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException iae) {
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
		
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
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

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63649_background_image);
		}
		
		boolean gettingTrackInfo = false;
		// Restores the track-info and title state written by onSaveInstanceState; a saved
		// pendingTrack means a track-info fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				gettingTrackInfo = true;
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

		// Only a fresh create lets refreshList auto-start playback.
		initialSync = savedInstanceState == null;

		// When the manager isn't already busy, an expandable playlist is requested with a LOAD
		// intent whose reply arrives in PlaylistManagerReceiver. A fixed playlist is instead built
		// directly from the resource arrays.
		if (!Audio63649_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63649_track_types, R.array.Audio63649_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 while track info is shown or being fetched, and 86,400,000 ms (24
				// hours) otherwise.
				long maxAge = 0;
				if (!(showingTrackInfo || gettingTrackInfo)) {
					maxAge = 86400000L;
				}
				Intent intent = new Intent("com.dorvitor.english.Audio63649.PlaylistManager.action.LOAD", null, this, Audio63649_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63649_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				playlist = new PlaylistBuilder(this).setId("Audio63649/playlist_470565_492409_63649")
					.setTracks(
						this,
						R.array.Audio63649_track_files,
						R.array.Audio63649_track_titles,
						R.array.Audio63649_track_descriptions,
						R.array.Audio63649_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				refreshList(lv);
			}
		}
		else {
			// While the manager is already busy, the flags are recomputed only on a fresh create,
			// and a running expansion shows the spinner again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63649_track_types, R.array.Audio63649_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63649_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int actualPosition = adapterInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(actualPosition)) {
			AudioItem item = playlist.getItem(actualPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item appears only on devices with telephony.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);	
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogClickListener4(this))
				.setOnCancelListener(new DialogCancelListener4(this));
			dialog = builder.create();
			break;
		case 3: // waiting for track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoTaskCancelListener(this));
			dialog = progressDialog;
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
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();
		
		
		if (infoJob != null) {
			infoJob.cancel(true);
			infoJob = null;
		}
		pendingTrack = null;

		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int actualPosition = position + listOffset;
		if (actualPosition >= 0) {
			playTrack(actualPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63649");
		}
		
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first so that refreshList can restore it once the
				// expanded playlist arrives.
				saveListPosition();
				this.expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63649");
				
				// Add refresh event for analytics
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle items leave handled false, so ActionBarHelper and the superclass
				// still receive them.
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.repeat_mode_off:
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
				AudioService nowPlaying = audioService;
				if (nowPlaying != null && playlist != null && playlist.isSamePlaylist(nowPlaying.getPlaylist())
						&& playlist.getCurrentIndex() != -1) {
					// Converts the playlist index back to a list position by subtracting
					// listOffset.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		if (!handled && ActionBarHelper.handleMenuItem(this, item)) {
			handled = true;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the scroll view's queue so that it runs
							// after this method returns; trackInfoScrollY holds the offset saved
							// in onSaveInstanceState.
							scrollView.post(new ScrollToPositionRunnable7(this, scrollView));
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
			
		case 3: // waiting for track info
			AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams are queried by URI with RemoteTrackInfoTask. Asset tracks are read
				// from an opened asset file descriptor, and other tracks are loaded by URI with
				// MetadataLoadTask.
				if (item.getType().isLiveStream()) {
					pendingTrack = item;
					Audio63649TrackInfoCallback cb = new Audio63649TrackInfoCallback(this, item);
					RemoteTrackInfoTask remoteJob = new RemoteTrackInfoTask(cb);
					infoJob = remoteJob;
					remoteJob.execute(new String[] { item.getUri() });
				}
				else {
					pendingTrack = item;
					Audio63649MediaMetadataCallback cb = new Audio63649MediaMetadataCallback(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask metadataJob = new MetadataRetrieverTask(cb);
						infoJob = metadataJob;
						try {
							String extra = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// An asset path gets the playlist folder as a prefix when there is
							// one; for example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								extra = folder + "/" + extra;
							}
							AssetFileDescriptor fd = getAssets().openFd(extra);
							metadataJob.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e) {
							// If the asset can't be opened, the request is cleared and the error
							// is reported through the handler after this preparation finishes.
							e.printStackTrace();									
							infoJob = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Audio63649TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else {
						MetadataLoadTask loaderJob = new MetadataLoadTask(cb);
						infoJob = loaderJob;
						loaderJob.execute(new String[] { item.getUri() });	
					}
				}
			}
			else {
				// With no pending track there is nothing to fetch, so an error runnable is posted
				// and the failure is recorded.
				if (handler != null) {
					handler.post(new UnableToGetTrackInfoRunnable(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;

		case 0:
			DialogFactory.prepare(dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
				int menuId;
				PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				else {
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem offOrOn = sub.findItem(menuId);
				if (offOrOn != null) {
					offOrOn.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null) {
				int menuId;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem offOrOn = sub.findItem(menuId);
				if (offOrOn != null) {
					offOrOn.setChecked(true);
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
		// The list state is held until onResume applies it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			// Cleared so that a later resume doesn't jump back to an old position.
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
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// TrackInfoScrollY is written only while the dialog is showing; onCreate reads it
				// back with a default of 0.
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
	protected void onStart()
	{
		// Binds the playback service, registers the three receivers and refreshes the seek bar.
		// The bindRequested and null checks keep a single binding and one registration per
		// receiver, and onStop undoes both.
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!isBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio63649$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63649$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio63649$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio63649_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// bindRequested is checked as well, so a binding requested before the connection came up
		// is still released.
		if (isBound || bindRequested) {
			unbindService(serviceConnection);
			isBound = false;
			bindRequested = false;
		}
 
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// Any pending spinner request is dropped.
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	// Members that this screen's service connections and progress runnable call.

	boolean verifyCurrentTrack() {
		return false;
	}

	boolean isAutoResumeEnabled() {
		return false;
	}
}
