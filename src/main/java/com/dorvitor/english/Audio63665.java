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
 * Lists tracks and handles user selection
 */
public class Audio63665 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sAutoStart = true;

	/** Used with calls to {@link #showDialog(int) showDialog()} */
	private static final int EULA_ID = 0;
	private static final int TRACK_INFO_ID = 2;
	private static final int CALLBACK_GET_TRACK_INFO_ID = 3;

	/** Context menu groups */
	private static final int IDM_RINGTONE = 1;
	private static final int IDM_NOTIFICATION_SOUND = 2;
	private static final int IDM_ALARM_SOUND = 3;
	private static final int IDM_SHARE = 4;
	private static final int IDM_TRACK_INFO = 6;
	private static final int IDM_CACHE_AND_PLAY = 11;
	private static final int IDM_DOWNLOAD = 12;
	private static final int IDM_CANCEL_DOWNLOAD = 13;
	private static final int IDM_PLAY = 14;
	private static final int IDM_PLAY_NO_CACHE = 15;
	private static final int IDM_PAUSE = 16;
	private static final int IDM_STOP = 17;
	private static final int IDM_PLAY_AT_BEGINNING = 18;
	private static final int IDM_CLEAR_FROM_CACHE = 19;

	/**
	 * Preferences file for the shuffle and repeat modes only. List position and player state go to
	 * the activity's own getPreferences() file instead.
	 */
	private static final String PREFS_NAME = "com.dorvitor.english.AudioActivity";

	private static final String PREF_LISTINDEX = "listIndex";
	private static final String PREF_LISTTOP = "listTop";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_AUDIO_PLAYER_STATE = "playerState";

	/**
	 * Keys for the instance-state bundle. Each is written in onSaveInstanceState() and read back
	 * in onCreate(); KEY_LIST_STATE is read in onRestoreInstanceState().
	 */
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_STARTPROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	private static final String KEY_LIST_STATE = "listState";

	/**
	 * Blinks the current time while playback is paused.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable14(this));

	/**
	 * Playlist currently displayed by the activity.
	 */
	Playlist playlist;

	/**
	 * Loads playlist in background.
	 */
	PlaylistLoader playlistLoader;

	/**
	 * Asks the playlist manager to expand the playlist. The expanded playlist
	 * is saved to "Audio63665_playlist.json" so it can be re-used next time
	 * the activity is displayed.
	 */
	final void expandPlaylist() {

		Intent intent = new Intent(
				"com.dorvitor.english.Audio63665.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio63665_PlaylistManager.class);
		// Built without tracks, with modes from the stored preferences, so the expanded list keeps
		// the user's shuffle and repeat choices.
		Playlist localPlaylist = new PlaylistBuilder(this)
			.setId("Audio63665/playlist_470565_492409_63665")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (localPlaylist != null) {
			// Handed over through the static field before the service is started.
			Audio63665_PlaylistManager.setCurrentPlaylist(localPlaylist);
		} else {
			// On failure the list is redrawn with the current playlist and no spinner is shown.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
			return;
		}
		// Resource ids are passed rather than the arrays, so the service loads the track data
		// itself.
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63665_track_files);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63665_track_titles);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63665_track_descriptions);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63665_track_types);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63665_playlist.json");
		// The saved file has the same name that onCreate() asks the manager to load next time.
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop(),
		// calls hideRefreshProgress().
		showRefreshProgress();
	} // expandPlaylist()

	/**
	 * Used to get the selected track's repeat mode.
	 *
	 * @return Selected repeat mode.
	 */
	final RepeatMode getRepeatMode() {

		RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// A missing key yields OFF. A stored name that matches no RepeatMode constant makes
			// valueOf() throw IllegalArgumentException.
			mode = RepeatMode.valueOf(
				prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
		}
		// Fallback order: local playlist, then the audio service, then OFF.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;

	} // getRepeatMode()

	/**
	 * Used to get the selected track's shuffle mode.
	 *
	 * @return Selected shuffle mode.
	 */
	final PlayOrder getShuffleMode() {

		PlayOrder mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// A missing key yields SEQUENTIAL. An unknown stored name makes valueOf() throw
			// IllegalArgumentException.
			mode = PlayOrder.valueOf(
				prefs.getString(PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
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

	} // getShuffleMode()

	/**
	 * Helper method that saves the list position and the playlist state,
	 * ready for next time...
	 */
	private void savePlaybackState() {

		// Saves the first visible row and its pixel offset; setSelectionFromTop() in
		// updateListView() restores both. A row scrolled 40 px above the top gives an offset of
		// -40.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstListItem = getListView().getChildAt(0);
		// With no child rows (empty or not yet laid out), the offset saved is 0.
		int firstListItemTop = (firstListItem == null) ? 0 : firstListItem.getTop();

		// This is the activity's own preferences file, not PREFS_NAME. updateListView() reads the
		// same file.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LISTINDEX, listIndex);
				editor.putInt(PREF_LISTTOP, firstListItemTop);
				// Player state and current track are written only when a playlist exists;
				// otherwise the earlier values stay.
				if (playlist != null) {
					editor.putString(PREF_AUDIO_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
				}
				// commit() writes synchronously, so the values are stored before the caller
				// continues.
				editor.commit();
			}
		}

	} // savePlaybackState()

	/**
	 * Returns <code>true</code> if the audio service is playing music from our
	 * playlist, <code>false</code> if not.
	 *
	 * @return Returns <code>true</code> if the audio service is playing music
	 *         from our playlist, <code>false</code> if not
	 */
	final boolean isPlayingPlaylist() {
		// True only when both exist and the service holds a playlist that isSameAs() ours.
		return (audioService != null && playlist != null) && playlist.isSamePlaylist(
				audioService.getPlaylist());
	} // isPlayingPlaylist()

	//
	// Fields
	//

	/**
	 * Indicates current mode used for playing sound.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Toast popup that can re-used and does not stack like the content of a
	 * Toast does.
	 */
	private Toast toast = null;

	/**
	 * Holds a reference to the audio service.
	 */
	AudioService audioService;
	/**
	 * serviceBound marks a live binding. bindRequested keeps onStart() from binding again while a
	 * bind is pending; onStop() resets both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags decide which context menu entries are added, and are checked again when an entry
	 * is selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	boolean blinkHidden = false;

	/**
	 * Created with the looper of the thread that constructs the activity; error toasts are posted
	 * through it.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Holds the display rotation detected in onCreate().
	 */
	private int displayRotation = -1;

	/**
	 * Used to manage connection to and disconnection from the service that
	 * performs playback.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection11(this);

	/**
	 * Used to manage connection to and disconnection from the cache management
	 * service.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection29(this);

	/**
	 * Gets the download cache service.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;

	/**
	 * Track info to show in dialog. Also used to restore dialog after rotation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;

	//
	// Track info
	//

	/**
	 * Holds the item whose track information is being fetched after the
	 * user requested it from the context menu.
	 */
	AudioItem pendingItem;

	/**
	 * Used to gather information about the selected track.
	 */
	TrackInfoTask infoTask;

	/**
	 * Dialog layout. Tracked to make sure it is not null in code that updates
	 * the fields in this dialog.
	 */
	private View trackInfoView;

	//
	// List view
	//

	/**
	 * Index used to look up the display name and action bar style.
	 */
	int selectedIndex = -1;

	/**
	 * Offset added to list positions to get playlist indexes.
	 */
	private int listOffset;

	/**
	 * Receives updates from the service playing the song.
	 */
	private Audio63665$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Receives updates from tasks loading the playlist.
	 */
	private Audio63665$PlaylistManagerReceiver playlistManagerReceiver;
	private Audio63665$SetRingtoneReceiver ringtoneReceiver;

	//
	// Widgets
	//

	/**
	 * Shows song title. Tracked to show current song after orientation change.
	 */
	private TextView trackTitleView;
	TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Displays playing progress.
	 */
	SeekBar seekBar;

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Holds the status text. This is displayed in the
	 * <code>trackTitleView</code>. The text is kept here so it can be restored
	 * when the activity is displayed again (e.g., because of an orientation
	 * change).
	 */
	String statusText;

	//
	// Menu items
	//

	/**
	 * Refresh button displays a progress indicator as the current playlist is
	 * refreshed.
	 */
	private MenuItem refreshMenuItem;

	//
	// Configuration changes
	//

	/**
	 * Set while the activity is retained for a configuration change.
	 */
	private boolean configChanging;

	/**
	 * Set to <code>true</code> when the refresh progress should be shown as
	 * soon as the refresh action item is available.
	 */
	private boolean refreshSpinning;
	/**
	 * When false, onCreateOptionsMenu() removes the refresh item altogether.
	 */
	private boolean needRefreshAction;

	/**
	 * Set while the playlist may be updated.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh launch. updateListView() clears it once the auto-play decision has been
	 * made.
	 */
	boolean needsInitialLoad;

	/**
	 * Saves list view state.
	 */
	private Parcelable listState;

	/**
	 * Provides the Home/Up button resource.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Helper that gets the displayed title to show the user on the screen.
	 * This title shows the song title (or track title) and other
	 * information we want to show the user. This method is called when we
	 * create a share intent.
	 *
	 * @param item Item whose information should be displayed.
	 *
	 * @return Returns the title for the selected track.
	 */
	private String buildTrackLabel(AudioItem item) {

		// The result is always wrapped in R.string.listening_to, even for a null item, which
		// contributes an empty track text.
		String title = "";
		if (item != null) {

			// Get the Title and SUB-Title (album, artist, year) -- if more
			// than one field is set, these three items are combined using
			// parentheses and commas
			title = item.getTitle();
			String album = item.getAlbum();
			String artist = item.getArtist();
			String year = item.getYear();
			if (title != null && title.length() > 0) {
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Title "T" with album "A" and artist "B" gives "T (A, B)". With only an artist it
				// gives "T (B)", and with none of the three just "T".
				if (hasAlbum || hasArtist || hasYear) {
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
				// When the item asks for it, the URI is appended after a space, e.g. "T (B) "
				// followed by the URI.
				if (item.shouldShareUri()) {
					if (title.length() > 0) { title += " "; }
					title += item.getUri();
				}
			} else {
				// Without a title the URI alone is used, or "" when it is missing too.
				title = item.getUri();
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = item.getUri();
				}
			}

		}
		// Putting together the label that describes the selected track
		title = getString(R.string.listening_to, title);

		return title;

	} // buildTrackLabel()

	/**
	 * This method sets the selected track as a device ringtone.
	 *
	 * @param index Index into the active list.
	 * @param type One of RingtoneManager.TYPE_NOTIFICATION,
	 *        RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM.
	 */
	private void setAsRingtone(int index, int type) {

		// Can the ringtone be set?

		String state = Environment.getExternalStorageState();
		// Mounted external storage is required. The message names the requested type through
		// getRingtoneTypeLabel().
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Get the track that will used to set the ringtone

		AudioItem item = null;
		if (playlist != null) {
			// An out-of-range index or a null item stops here with a toast.
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams are refused for every ringtone type.
		if (item.getType().isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeLabel(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		// Only TYPE_RINGTONE needs a phone radio. Notification and alarm sounds are also allowed
		// on devices without one.
		if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		// The service does the work; its results come back as broadcasts to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);

	} // setAsRingtone()

	/**
	 * Gets the description of the specified ringtone type.
	 *
	 * @param type Ringtone type whose description is requested.
	 *
	 * @return String describing the ringtone type.
	 */
	private String getRingtoneTypeLabel(int type) {
		String label;
		// Any type other than the three RingtoneManager constants throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	} // getRingtoneTypeLabel()

	/**
	 * Used to update the list view after it is created and after any of its
	 * data items are modified. It uses the global playlist object when
	 * playlists are assigned to the list.
	 *
	 * @param newView The new ListView to populate.
	 */
	private void updateListView(ListView newView) {

		if (newView != null) {
			// The adapter is created once. Later calls only swap in the current playlist, which
			// may be null.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63665));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the row saved by savePlaybackState(). With nothing saved it scrolls to row
			// 0 at offset 0.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int index = settings.getInt(PREF_LISTINDEX, 0);
				final int position = settings.getInt(PREF_LISTTOP, 0);
				getListView().setSelectionFromTop(index, position);
			}

			// Auto-play runs at most once per fresh launch, and only once both the playlist and
			// the bound service exist. Until then the flag stays set, so a later call can still do
			// it.
			if (needsInitialLoad && playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 when the service asks for auto-start, or when it is idle and not
				// already holding this playlist.
				if (audioService.isIdle() && !playlistIsPlaying) {
					playTrackAt(0);
				}
				needsInitialLoad = false;
			}
		}

	} // updateListView()

	/**
	 * Helper method that updates the graphic that shows the shuffle indicator.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {

		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Anything other than SHUFFLE shows the off icon.
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}

	} // updateShuffleIndicator()

	/**
	 * Helper method that updates the shuffle mode. The selected shuffle mode
	 * is updated in the local playlist and in the audio service's playlist.
	 * It also updates the shuffle mode indicator.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String description) {

		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			// The local list is shuffled first so the service list below can be compared against
			// the new order.
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				// Skipped when the service list already has the local list's order, so it is not
				// shuffled a second time.
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save mode so it is restored when activity is redisplayed

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		// Show toast if asked to show one (to show the user that shuffle order
		// was changed)
		if (description != null && description.length() > 0) {
			showToast(description);
		}

	} // setShuffleMode()

	/**
	 * Helper method that updates the graphic that shows the repeat mode
	 * indicator.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {

		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}

	} // updateRepeatIndicator()

	/**
	 * Helper method that updates the repeat mode. The selected repeat mode is
	 * updated in the audio service and in the playlist. It also updates the
	 * repeat mode indicator.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String description) {

		// Either target may be null; each one is updated independently.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		// Save mode so it is restored when activity is redisplayed

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show toast if asked to show one (to show the user that the repeat
		// mode was changed)
		if (description != null && description.length() > 0) {
			showToast(description);
		}

	} // setRepeatMode()

	/**
	 * Shows the specified message on the screen. This method is used instead
	 * of Toast.makeText().show() in order to avoid stacking messages when
	 * the user presses shuffle, repeat, or other buttons repeatedly.
	 *
	 * @param message Message to display on the screen. If the parameter is
	 * <code>null</code> or the message has no length, nothing is shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is created lazily and reused. setText() replaces its message instead
			// of queueing another popup.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	} // showToast()

	/**
	 * This method updates the play/pause buttons based on the current state of
	 * the player. The pause button is only shown when the active list is
	 * playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {

		// Pause is shown only while the service is playing our playlist. Playback of another list
		// still shows Play.
		boolean displayPausePlay = isPlaying ? isPlayingPlaylist() : false;

		// Views are looked up lazily and cached in the fields.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (displayPausePlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (displayPausePlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	} // updatePlayPauseButtons()

	/**
	 * Helper method to simplify playing a track from our list. It makes sure
	 * that the audio service is assigned the current active playlist.
	 *
	 * @param index Index of the track to play.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			// The local current index moves even when the service is unavailable.
			playlist.setCurrentIndex(index);
		}

		// Requires the list adapter to be set already.
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item == null || audioService == null) {
			return;
		}

		// Prepared before the play intent is sent: playlist handed over, state reset, resume flag
		// cleared.
		audioService.setPlaylist(playlist);
		audioService.refresh();
		audioService.setAutoResume(false);

		Intent msg = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		msg.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
		startService(msg);
		// Clearing the cached view makes the next updateSeekBar() look it up again and show the
		// service's now-playing text.
		trackTitleView = null;
		// When there is no binding, the intent that started the service is reused to bind. An
		// already bound activity refreshes the seek bar at once.
		if (!serviceBound) {
			bindRequested = true;
			bindService(msg, audioConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}

	} // playTrackAt()

	/**
	 * Helper to update the total time text.
	 *
	 * @param time The time text to display (already formatted).
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	} // setTotalTimeText()

	/**
	 * Helper to update the current time text.
	 *
	 * @param time The time text to display (already formatted).
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	} // setCurrentTimeText()

	/**
	 * Updates the seek bar if a valid stream exists. The seek bar is updated
	 * using real information (position within song, total playing time)
	 */
	final void updateSeekBar() {
		// Looked up on every call, because onStop() clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Max, progress and both time labels all use the values the service reports.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					// Seek position
					final int currentPos = this.audioService.getPosition();
					// -1 means no position is known; the bar and label show 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					// Total track time
					final int totalTime = audioService.getDuration();
					// -1 means no duration is known; the total shows 0:00.
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Seek bar update task
					if (audioService.isPlaying()) {
						// Schedules seekUpdater one second later. It is posted only while playing.
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener22(this));
				// Show the correct button to the user
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disabled when the service is missing or is playing another playlist.
				seekBar.setEnabled(false);
			}
		}
	} // updateSeekBar()

    /**
     * Asks the playlist manager to save the current playlist.
     */
    final void savePlaylistFile() {
		// Same file name that onCreate() loads and expandPlaylist() saves.
		Intent intent = new Intent(
			"com.dorvitor.english.Audio63665.PlaylistManager.action.SAVE",
			null,
			this,
			Audio63665_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63665_playlist.json");
		// Need to update our static global playlist first
		Audio63665_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	/**
	 * Shows the progress animation in the refresh button located in the
	 * action bar. If the refresh item is not available yet, the progress is
	 * shown once the options menu is created.
	 */
	private void showRefreshProgress() {
		// refreshSpinning records a request made before the menu item existed;
		// onCreateOptionsMenu() consumes it.
		if (refreshMenuItem != null) {
			// Indeterminate progress indicator
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			// Shown later in onCreateOptionsMenu()
			refreshSpinning = true;
		}
	} // showRefreshProgress()

	/**
	 * Hides the progress animation in the refresh button located in the
	 * action bar.
	 */
	final void hideRefreshProgress() {
		// Clears the pending flag as well, so a spinner requested before the menu existed is not
		// shown later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	} // hideRefreshProgress()

	/**
	 * Helper method that creates an intent to share track information.
	 *
	 * @return Returns the intent that should be used to share this track's
	 *         information.
	 */
	private Intent createShareIntent() {

		// Get the track information for the song that is playing

		String title = "";
		// Text source order: the service's now-playing text, then the local current track, then
		// the branding name.
		if (audioService != null && audioService.isPrepared()) {
			String scName = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (scName != null && scName.length() > 0 && !scName.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, scName);
			}
			if (audioService != null) {
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (item.shouldShareUri()) {
						if (title.length() > 0) { title += " "; }
						title += item.getUri();
					}
				}
			}
		} else if (playlist != null) {
			// If the service is not playing, get the current track title
			// from the active playlist
			if (playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				title = buildTrackLabel(item);
			}
		}
		// Fallback when neither source produced any text.
		if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, selectedIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		return shareIntent;

	} // createShareIntent()

	/**
	 * Shows the given text in the track title view and keeps it as the
	 * status text.
	 *
	 * @param description User-visible description displayed on the screen.
	 */
	final void setTrackTitle(final String description) {
		// Stored even when the view is missing, so onSaveInstanceState() can keep it.
		statusText = description;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(description);
		}
	} // setTrackTitle()

	/**
	 * Returns <code>true</code> if the device has a phone radio, or if the
	 * telephony manager is not available.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			// Only PHONE_TYPE_NONE counts as no phone; every other phone type returns true.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			} else {
				return true;
			}
		} else {
			// A missing TelephonyManager is treated as a phone.
			return true;
		}

	} // isPhoneDevice()

	/**
	 * Runnable that advances the seek bar given the current position.
	 */
	Runnable seekUpdater = new ProgressUpdater23(this);

	/**
	 * Background task cancelled when the activity stops.
	 */
	private CacheStatusTask cacheStatusTask;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case TRACK_INFO_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The layout is kept in trackInfoView so onPrepareDialog() and onSaveInstanceState()
			// can reach its fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DismissOnClickListener22(this))
					.setOnCancelListener(new DismissOnCancelListener22(this))
					.create();
			break;
		case CALLBACK_GET_TRACK_INFO_ID:
			// This dialog only shows progress. onPrepareDialog() starts the lookup each time it is
			// shown.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CacheSyncCancelListener2(this));
			break;
		case EULA_ID:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	} // onCreateDialog()

	/**
	 * Prepare dialogs for being shown again.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_ID) {
			// Fields are filled only while showingTrackInfo is set. Each optional field hides its
			// heading, divider line and value together when empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						// An empty title shows a placeholder instead of hiding the row.
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View labelView, lineView;
				TextView valueTextView;
				labelView = this.trackInfoView.findViewById(R.id.artist_heading);
				lineView = this.trackInfoView.findViewById(R.id.artist_line);
				valueTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (valueTextView != null) { valueTextView.setText(trackInfoArtist); valueTextView.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
				}
				labelView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				valueTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (valueTextView != null) { valueTextView.setText(trackInfoAlbum); valueTextView.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
				}
				labelView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				valueTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (valueTextView != null) { valueTextView.setText(trackInfoYear); valueTextView.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
				}
				labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				valueTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (valueTextView != null) { valueTextView.setText(trackInfoShoutcast); valueTextView.setVisibility(View.VISIBLE); }
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
				}
				labelView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				valueTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (labelView != null) { labelView.setVisibility(View.VISIBLE); }
					if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
					if (valueTextView != null) {
						valueTextView.setText(trackInfoDescription);
						valueTextView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll position is applied after the description
							// has been laid out.
							scrollView.post(new ScrollToPositionRunnable22(this, scrollView));
						}
					}
				} else {
					if (labelView != null) { labelView.setVisibility(View.GONE); }
					if (lineView != null) { lineView.setVisibility(View.GONE); }
					if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
				}
			}
		} else if (id == CALLBACK_GET_TRACK_INFO_ID) {

			// The lookup starts here rather than in onCreateDialog(), because this method runs
			// every time the dialog is shown.
			final AudioItem item = pendingItem;
			if (item == null) {
				// With no pending item, an error toast is posted and an analytics event is
				// recorded; no task starts.
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoToastRunnable2(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				return;
			}

			// Live streams are queried remotely by URI; other tracks have their file metadata
			// read.
			if (item.getType().isLiveStream()) {
				pendingItem = item;
				TrackInfoStreamCallback2 callback = new TrackInfoStreamCallback2(this, item);
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
				infoTask = task;
				task.execute(new String[] { item.getUri() });
			} else {
				pendingItem = item;
				TrackInfoMetadataCallback2 callback = new TrackInfoMetadataCallback2(this, item);
				// Assets are opened through an AssetFileDescriptor; other URIs go to
				// MetadataLoadTask as strings.
				if (item.isAsset()) {
					MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
					infoTask = task;
					// Metadata of asset files is read through an asset file descriptor
					try {
						String filename = item.getUri();
						String listdir = (playlist != null) ? playlist.getFolder() : null;
						// Folder "f" and URI "a.mp3" give the asset path "f/a.mp3". An empty or
						// null folder leaves the URI unchanged.
						if (listdir != null && !"".equals(listdir)) {
							filename = listdir + "/" + filename;
						}
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						// If the asset cannot be opened, both infoTask and pendingItem are
						// cleared, so no lookup is left pending.
						e.printStackTrace();
						// Reset
						infoTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new TrackInfoErrorRunnable22(this, item));
						}
					}
				} else {
					MetadataLoadTask task = new MetadataLoadTask(callback);
					infoTask = task;
					task.execute(new String[] { item.getUri() });
				}
			}
		} else if (id == EULA_ID) {
			DialogFactory.prepare(dialog);
		}
	} // onPrepareDialog()

	//
	// Save UI state
	//

	/**
	 * Saves the list state and the track information state before the
	 * orientation changes.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Also kept in the field, which onResume() applies and then clears.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(KEY_LIST_STATE, listState);

		if (pendingItem != null) {
			// Saving the pending item lets onCreate() restore it, so the lookup can run again
			// after a rotation.
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is written only while the dialog is shown; otherwise onCreate()
			// restores 0.
			View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewView != null) {
				trackInfoScrollY = scrollViewView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_STARTPROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	} // onSaveInstanceState()

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Runs after onStart(); onResume() applies the restored state.
		listState = inState.getParcelable(KEY_LIST_STATE);
	} // onRestoreInstanceState()

	/**
	 * Set while the track info dialog is shown.
	 */
	boolean showingTrackInfo;

	//
	// Action bar overflow menu
	//

	/**
	 * This method is called whenever an item in the options menu is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean consumed = false;

		switch (id) {
		case R.id.refresh:
			// The list position is saved first so updateListView() can restore it once the
			// expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();

			Analytics.sendEvent(
					"Audio",
					"Refresh",
					"Audio63665");
			Analytics.trackSecondaryEvent(
					"Audio",
					"Refresh",
					null);

			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			consumed = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			consumed = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			// Shuffle items leave consumed false, so Branding and the superclass still see them.
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			consumed = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items are handled only when a playlist is loaded; otherwise they stay
			// unconsumed.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			boolean shown = false;
			if (playlist != null) {
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.getCurrentIndex() != -1) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					shown = true;
				}
			}
			if (!shown) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			consumed = true;
			break;
		default:
			consumed = false;
			break;
		} // switch

		// Short-circuits: Branding and super are asked only when nothing above consumed the item.
		consumed = consumed || ActionBarHelper.handleMenuItem(this, item) ||
			super.onOptionsItemSelected(item);

		return consumed;

	} // onOptionsItemSelected()

	// Actionbar menu
	//

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When shareVisible is false the share item is removed, not just hidden.
		if (shareVisible) {
			// Wire up share menu item
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			// Remove share menu item
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		// Connect the progress indicator to the refresh button
		if (needRefreshAction) {
			// refreshMenuItem is set only while a refresh action is needed. A spinner requested
			// earlier is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			// Cleared so showRefreshProgress() defers instead of touching a removed item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);

	} // onCreateOptionsMenu()

	/**
	 * Checks the Repeat and Shuffle mode items that match the locally-stored
	 * preferences. See also methods setShuffleMode() and setRepeatMode().
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item;
		SubMenu sub;

		/*
		 * Update the shuffle modes
		 */
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				// Radio state comes from the stored preferences each time the menu is prepared.
				MenuItem radioItem = sub.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		/*
		 * Update the repeat modes
		 */
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode mode = getRepeatMode();
				int idRadioItem;
				switch (mode) {
				case OFF:
					idRadioItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					idRadioItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					idRadioItem = R.id.repeat_mode_all;
					break;
				default:
					idRadioItem = R.id.repeat_mode_off;
					break;
				}
				MenuItem radioItem = sub.findItem(idRadioItem);
				if (radioItem != null) {
					radioItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);

	} // onPrepareOptionsMenu()

	//
	// Context menu
	//

	/**
	 * Sets up the context menu for the selected list item. The item id of
	 * each entry is the list position; the group id selects the action.
	 *
	 * @param menu Context menu items are added to this object.
	 * @param v View that's requesting to show the context menu
	 * @param menuInfo Information about the context menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Converts a list position to a playlist index, e.g. position 3 with an offset of 2 gives
		// index 5.
		int index = info.position + listOffset;

		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {

					// Set up the context menu from the selected list item
					menu.setHeaderTitle(item.getTitle());
					// Menu item ids carry the list position, not the playlist index;
					// onContextItemSelected() adds listOffset again.
					menu.add(
							IDM_TRACK_INFO,
							info.position, ContextMenu.NONE,
							R.string.audio_context_menu_track_info);
				} else {
					// An index without an item still gets the action entries below, under a
					// generic title.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add ringtone only on devices with a phone
				if (ringtoneEnabled) {
					// The ringtone entry needs both its flag and a phone radio. Notification and
					// alarm entries need only their flags.
					if (isPhoneDevice()) {
						menu
						.add(IDM_RINGTONE,
								info.position,
								ContextMenu.NONE,
								R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu
					.add(IDM_NOTIFICATION_SOUND,
							info.position,
							ContextMenu.NONE,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu
					.add(IDM_ALARM_SOUND,
							info.position,
							ContextMenu.NONE,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu
					.add(IDM_SHARE,
							info.position,
							ContextMenu.NONE,
							R.string.audio_context_menu_share);
				}
			}
		}

	} // onCreateContextMenu()

	/**
	 * Handles selections the user makes from the context menu. The item id
	 * holds the list position of the selected track; the group id selects
	 * the action.
	 *
	 * @param item Menu item selected by the caller.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		int index = item.getItemId();
		// Items added without a list position (id -1) go to the superclass.
		if (index == -1) { return super.onContextItemSelected(item); }

		index += listOffset;
		switch (item.getGroupId()) {
		case IDM_RINGTONE:
			// Each action checks its flag again before running.
			if (ringtoneEnabled) {
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case IDM_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case IDM_ALARM_SOUND:
			if (alarmEnabled) {
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			}
			break;
		case IDM_SHARE:
			// Let the user send the selected track to a friend
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String title = buildTrackLabel(selectedItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to,
									ActionBarHelper.getTitle(this, selectedIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
		case IDM_TRACK_INFO:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					// The item is kept for onPrepareDialog(), which chooses the lookup type and
					// starts it.
					selectedItem.getType().isLiveStream();
					pendingItem = selectedItem;
					showDialog(CALLBACK_GET_TRACK_INFO_ID);
				}
			}
			break;
		case IDM_CACHE_AND_PLAY:
			if (playlist != null) {
				// Put selected track into the cache and start it after it has
				// been downloaded
				final AudioItem selectedItem = playlist.getItem(index);
				// Only cacheable, non-live items are downloaded. Without a bound cache service the
				// request is sent as an intent with AUTOPLAY true.
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(selectedItem.getUri(), false, true);
					} else {
						Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
						intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
						startService(intent);
					}
					Analytics.sendEvent("Audio", "Play", "Audio63665");
				}
			}
			break;
		case IDM_DOWNLOAD:
			if (playlist != null) {
				final AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(selectedItem.getUri(), false, false);
					} else {
						Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
						intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case IDM_CANCEL_DOWNLOAD:
			// Cancelling needs a bound cache service; there is no intent fallback.
			if (playlist != null && audioCacheService != null) {
				final AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.getUri());
				}
			}
			break;
		case IDM_PLAY:
			playTrackAt(index);
			Analytics.sendEvent("Audio", "Play", "Audio63665");
			break;
		case IDM_PLAY_NO_CACHE:
			playTrackAt(index);
			Analytics.sendEvent("Audio", "Play", "Audio63665");
			break;
		case IDM_PAUSE:
			// Pause track at its current position
			if (audioService != null) {
				if (playlist != null) {
					// Acts only when the service plays this same playlist and the row is its
					// current track; other rows are ignored.
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
			}
			break;
		case IDM_STOP:
			if (audioService != null) {
				if (playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(index)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
			}
			break;
		case IDM_PLAY_AT_BEGINNING:
			// Move the selected track back to its beginning
			if (audioService != null) {
				if (playlist != null) {
					boolean updated;
					// For the current track the service seeks to 0 now. For any other track only
					// the cache's start position is reset, which needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						// Start at beginning of selected track
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(index), 0);
						updated = true;
					} else {
						updated = false;
					}
					// Rows are redrawn only when a start position changed.
					if (updated) {
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		case IDM_CLEAR_FROM_CACHE:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						// Without a bound cache service the delete is sent as an intent instead.
						audioCacheService.deleteCachedFile(selectedItem.getUri());
					} else {
						Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		} // switch

		return true;

	} // onContextItemSelected()

	//
	// Activity life cycle
	//

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult()

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	} // onBackPressed()

	/**
	 * The activity's user interface is set up here and the playlist is
	 * loaded.
	 *
	 * @param savedInstanceState Bundle whose data may be null. The method
	 * restores the activity's state if it finds any data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Inflate player controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated controls keep the id from their own layout instead of the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View playerControlsView = stub.inflate();
			if (playerControlsView != null) {
				// This is a local view, not the trackTitleView field; only its text color is set
				// here.
				TextView trackTitleView = (TextView)playerControlsView.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						trackTitleView
								.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {
						// Keep the default color
					}
				}
			}
			else {
				// Hidden if inflation returns no view.
				stub.setVisibility(View.GONE);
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
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		View indicatorView = findViewById(R.id.indicator_shuffle_box);
		if (indicatorView != null) {
			indicatorView.setOnClickListener(this);
		}
		indicatorView = findViewById(R.id.indicator_repeat_box);
		if (indicatorView != null) {
			indicatorView.setOnClickListener(this);
		}

		Analytics.startSession(this);

		// Looked up only once; a value that is already set is kept.
		if (selectedIndex == -1) {
			selectedIndex = ActionBarHelper.getThemeId(this);
		}

		// Configure the ActionBar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this,
							"button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, selectedIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(),
					R.drawable.audio63665_background_image);
		}

		// To read the saved state

		boolean refreshList = false;

		if (savedInstanceState != null) {
			final Bundle data = savedInstanceState;
			showingTrackInfo = data.getBoolean(KEY_SHOWING_TRACK_INFO);
			pendingItem = (AudioItem)data.getParcelable(KEY_GETTING_TRACK_INFO);
			// A pending lookup or an open info dialog forces the playlist load below to use a
			// maximum age of 0.
			refreshList = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = data.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = data.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = data.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = data.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = data.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = data.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = data.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = data.getString(KEY_STATUS_TEXT);
			// Only non-null status text is shown again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restore progress setting
			refreshSpinning = data.getBoolean(KEY_STARTPROGRESS_WHEN_ACTION_READY);
			needRefreshAction = data.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = data.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		// Auto-play is allowed only on a fresh launch, not when state is restored after a
		// configuration change.
		needsInitialLoad = savedInstanceState == null;

		// While the manager is busy no second load is started; its broadcast delivers the
		// playlist.
		if (!Audio63665_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63665_track_types, R.array.Audio63665_track_files);
			if (playlistExpandable) {

				needRefreshAction = true;
				// Either 0, or one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long closeEnough = (showingTrackInfo  || refreshList) ? 0L : 1000L * 60L * 60L * 24L;

				// Load the playlist using the playlist manager service
				Intent intent = new Intent(
						"com.dorvitor.english.Audio63665.PlaylistManager.action.LOAD",
						null,
						Audio63665.this,
						Audio63665_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63665_playlist.json");
				// Sent to the manager as the maximum age for the saved playlist file.
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", closeEnough);
				startService(intent);

			} else {

				// Build the playlist from the local resources
				playlist = new PlaylistBuilder(this)
					.setId("Audio63665/playlist_470565_492409_63665")
					.setTracks(this,
							R.array.Audio63665_track_files,
							R.array.Audio63665_track_titles,
							R.array.Audio63665_track_descriptions,
							R.array.Audio63665_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();

				// A non-expandable playlist is built from the resource arrays and shown at once,
				// without the manager.
				updateListView(listView);

			}

		} else {

			// Restore the state of the refresh button since it should be used
			// next time onCreateOptionsMenu() is called
			if (savedInstanceState == null) {
				// Only on a fresh launch; otherwise the flags restored from the bundle stay.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63665_track_types, R.array.Audio63665_track_files);
			}
			// Shows the spinner again if an expansion is still running.
			if (Audio63665_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		}

		// Use the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);

		// The current rotation is recorded once, at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	} // onCreate()

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();
		if (infoTask != null) {
			// cancel(true) may interrupt the thread running the task.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null) {
			// Both drawables are dropped so the view no longer references them.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	} // onDestroy()

	/**
	 * Plays the selected item immediately when the user clicks on it in the
	 * list.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		// Negative indexes are ignored.
		if (index >= 0) {
			playTrackAt(index);
			Analytics.sendEvent(
					"Audio",
					"Play",
					"Audio63665");
		}
		super.onListItemClick(l, v, position, id);
	} // onListItemClick()

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Runs on every pause, so the list position is saved before any stop or configuration
		// change.
		savePlaybackState();
		// Cleared here; onRetainNonConfigurationInstance() sets it again during a configuration
		// change.
		configChanging = false;
	} // onPause()

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	} // onRestart()

	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint()

	/**
	 * Restores the list state when the activity resumes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once and then cleared, so a later resume does not reset the scroll position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	} // onResume()

	/**
	 * Marks that the activity is being retained for a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		configChanging = true;

		return super.onRetainNonConfigurationInstance();

	} // onRetainNonConfigurationInstance()

	/**
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), selectedIndex);

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !bindRequested) {
			// Skipped when already bound or when a bind is pending, so the connection is never
			// bound twice.
			bindRequested = true;
			Intent msg = new Intent("com.dorvitor.english.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is sent here; the play request in onClick() sends the same value.
			msg.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(msg, audioConnection, BIND_AUTO_CREATE);
		}

		// Listen for notifications
		if (audioServiceReceiver == null) {
			// Each receiver is registered once and unregistered in onStop(), so a null field means
			// it is not registered.
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63665$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63665$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63665$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update seek bar since it may be active
		updateSeekBar();

		// Track the page
		Analytics.trackScreen(this, "Audio");

	} // onStart()

	/**
	 * Saves the playlist if needed, unbinds from the audio service and
	 * unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		// Saves the playlist unless a save is already in progress.
		if (playlistExpandable && !Audio63665_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			// Both flags are reset so the next onStart() binds again.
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
		// Dropped so the views are looked up again after the next onStart().
		trackTitleView = null;
		seekBar = null;
		// Removes the spinner and any pending spinner request.
		hideRefreshProgress();

		LifecycleTracker.onStop(this);
		Analytics.startSession(this);

	} // onStop()

	//
	// Buttons
	//

	/**
	 * Controls the audio service when user touches the player controls.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {

			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, track 0 is requested.
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					Analytics.sendEvent(
							"Audio",
							"Play",
							"Audio63665");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing another list, prev and next only move the local
				// selection and redraw the rows.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
				RepeatMode playlistMode = getRepeatMode();
				switch (playlistMode) {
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
	} // onClick()

	//
	// Helpers used by the receivers and callbacks of this activity
	//

	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	static void refreshList(Audio63665 activity, ListView view) {
		activity.updateListView(view);
	}

	/**
	 * Returns <code>true</code> if the given uri has a file in the audio cache.
	 */
	static boolean isCached(Audio63665 activity, String uri) {
		// False when the cache service is not bound or the URI is null or empty. Otherwise the
		// cached file is checked on disk.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the track that
	 * the service is currently playing selected in the new playlist.
	 */
	static void syncServicePlaylist(Audio63665 activity, Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist.
		if (activity.audioService != null && newPlaylist != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				// When the service plays neither the old nor the new list, it is left alone.
				// Matching lists skip the position search.
				if (serviceList != activity.playlist) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is reused only if it points at the item being played in
					// the new list. Otherwise the item is searched in the new list, first as an
					// object and then by URI.
					int currentPosition = serviceList.getCurrentIndex();
					if (!newPlaylist.isValidIndex(currentPosition) || !AudioItem.isSame(newPlaylist.getItem(currentPosition),
							activity.audioService.getCurrentItem())) {
						AudioItem currentTrack = activity.audioService.getCurrentItem();
						if (currentTrack != null) {
							currentPosition = newPlaylist.indexOf(currentTrack);
							if (currentPosition == -1) {
								currentPosition = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							currentPosition = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// The service's player state is copied so the new list reports the same playing or
				// paused state.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			// Also runs when the service had no playlist, which hands it the new one.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	static void showPlayPause(Audio63665 activity, boolean isPlaying) {
		activity.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Returns the cleared value (null) so callers can use the call in an assignment.
	 */
	static AudioItem clearPendingItem(Audio63665 activity) {
		activity.pendingItem = null;
		return null;
	}

	static int resetTrackInfoScrollY(Audio63665 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static TrackInfoTask clearInfoTask(Audio63665 activity) {
		activity.infoTask = null;
		return null;
	}

	static void showCurrentTime(Audio63665 activity, String time) {
		activity.setCurrentTimeText(time);
	}

	/**
	 * Stops blinking the current time and shows it.
	 */
	static void stopBlinking(Audio63665 activity) {
		// Needs both the ticker and the time view. The time view is made visible so it does not
		// stay hidden after blinking.
		if (activity.timeBlinker != null && activity.currentTimeView != null) {
			activity.timeBlinker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Moves the seek bar and the current time back to the start.
	 */
	static void resetSeekBar(Audio63665 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Starts blinking the current time.
	 */
	static void startBlinking(Audio63665 activity) {
		if (activity.timeBlinker != null) {
			activity.timeBlinker.start();
		}
	}

	static void updateIndicators(Audio63665 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio63665 activity) {
		activity.playTrackAt(0);
	}

	static boolean clearInitialLoad(Audio63665 activity) {
		activity.needsInitialLoad = false;
		return false;
	}

	static PlaylistLoader clearPlaylistLoader(Audio63665 activity) {
		activity.playlistLoader = null;
		return null;
	}

}
