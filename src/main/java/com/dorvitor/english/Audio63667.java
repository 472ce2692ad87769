/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService that may be playing this list or another one. The
 * playlist either comes straight from resource arrays in onCreate or is loaded and expanded by
 * Audio63667_PlaylistManager, whose result arrives later as a broadcast that replaces the playlist
 * field and hands it to the service. onStart binds the player service and registers three
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them. Shuffle and
 * repeat modes are kept in a named shared preferences file, the list scroll position in the
 * activity's own preferences, and track-info dialog state in the saved instance Bundle. Player
 * broadcasts are ignored unless isPlayingPlaylist reports that the service holds the same
 * playlist, and prev, next and the seek bar fall back to local behaviour in that case.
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
import android.text.format.DateUtils;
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

public class Audio63667 extends SherlockListActivity implements
android.view.View.OnClickListener {

	/**
	 * Background task that onStop cancels and clears.
	 */
	CacheStateUpdateTask4 cacheTask;
	/**
	 * Set true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Created once in the constructor, so onStop unbinds the same connection object that onStart
	 * or playTrack bound.
	 */
	private ServiceConnection playerConnection;
	/**
	 * Together with connecting, decides in onStart whether to bind and in onStop whether to
	 * unbind; onStop resets both to false.
	 */
	boolean serviceConnected;
	/**
	 * Set just before bindService, so a second onStart does not bind again while the first bind is
	 * still pending.
	 */
	private boolean connecting;
	/**
	 * Refreshed from PodcastPreferences on each onStart; STREAM until then.
	 */
	private PlayerType playerType;

	private ServiceConnection cacheConnection;
	/**
	 * When non-null, cache actions call it directly; when null, the context menu falls back to
	 * sending intents to AudioCacheService, and cancelling a download does nothing.
	 */
	AudioCacheService cacheService;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags gate both the context menu entries and their handlers; the constructor leaves
	 * ringtone, notification and alarm off and share on.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareProviderEnabled;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int rotation;
	/**
	 * -1 means not yet resolved; onCreate asks ActionBarHelper for the theme only in that case.
	 */
	int themeId;

	/**
	 * The activity's own playlist object, null until onCreate builds it or a PlaylistManager
	 * broadcast delivers it. The service may hold a different object for the same list, so
	 * comparisons use isSamePlaylist rather than identity.
	 */
	Playlist playlist;
	PlaylistLoader listTask;
	/**
	 * Whether the track arrays describe a list the PlaylistManager must load or expand; restored
	 * from the Bundle, and it also controls saving in onStop and the tracker call in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the refresh action stays in the options menu; saved in the Bundle.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * Records a request for the refresh spinner made before refreshItem existed, so
	 * onCreateOptionsMenu can apply it later; saved in the Bundle as StartProgressWhenActionReady.
	 */
	private boolean showProgress;
	private static HomeAsUpHelper homeAsUpHelper;
	private ImageView backgroundView;

	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private final Handler handler = new Handler();
	private static boolean sFirstRun;

	/**
	 * Posted on the seek bar with a one second delay by updateSeekBar while the service is
	 * playing.
	 */
	Runnable progressUpdater;

	/**
	 * Started on Preparing and Playing broadcasts, stopped on Paused, Stopped and in onDestroy.
	 */
	ProgressTicker2 timeBlinker;

	AudioService audioService;

	/**
	 * Vertical scroll offset of the track info dialog, written in onSaveInstanceState and read
	 * back from the Bundle in onCreate.
	 */
	int scrollY;
	boolean showingTrackInfo;
	private Toast toast;
	private View trackInfoView;
	/**
	 * Track info shown by dialog 2; each field is saved to and restored from the Bundle so the
	 * dialog can be filled again after recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose track info dialog 3 is fetching; saved as GettingTrackInfo so a recreated
	 * activity knows a lookup was in progress, and cleared when the asset cannot be opened or the
	 * activity is destroyed.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;

	/**
	 * Added to list view positions to get playlist indexes, and subtracted again when scrolling to
	 * the current track.
	 */
	private int listOffset;

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved in
	 * the Bundle and compared with the no_track string by the receivers.
	 */
	String statusText;
	/**
	 * Carries the list view's state from onRestoreInstanceState to onResume, where it is applied
	 * once and cleared.
	 */
	private Parcelable listState;
	boolean blinkHidden;
	/**
	 * True only when onCreate ran without a saved Bundle; refreshListView consumes it once both a
	 * playlist and the service are present.
	 */
	boolean needsSync;

	boolean cacheServiceBound;

	static {
		sFirstRun = true;
		homeAsUpHelper = new HomeAsUpHelper();
	}

	/**
	 * The connections and runnables are created once per instance and given this activity, so the
	 * same objects serve every bind, unbind and post.
	 */
	public Audio63667() {
		themeId = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		serviceConnected = false;
		connecting = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareProviderEnabled = true;
		cacheServiceBound = false;
		rotation = -1;
		playerConnection = new SecondaryPlayerServiceConnection(this);
		cacheConnection = new SecondaryCacheServiceConnection2(this);
		timeBlinker = new ProgressTicker2(new SecondaryBlinkRunnable2(this));
		progressUpdater = new SecondaryProgressUpdater(this);
	}

	/**
	 * Builds the share text for an item: the title, then whichever of artist, album and year are
	 * non-empty inside parentheses, then the URI when the item allows sharing it. For example
	 * title "Intro" with only album "Lessons" gives "Intro (Lessons)", and adding artist "Band"
	 * gives "Intro (Band, Lessons)". A null item yields the listening_to string with an empty
	 * argument.
	 */
	private String describeItem(AudioItem audioItem) {

		String trackTitle;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		String tmpTxt;
		String trackInfo;

		trackTitle = "";
		if (audioItem != null) {
			trackInfo = audioItem.getTitle();
			// An item with no title falls back to its URI alone, with no metadata in parentheses
			// and no second URI appended.
			if ((trackInfo == null) || (trackInfo.length() < 1)) {
				tmpTxt = audioItem.getUri();

				if ((tmpTxt != null) && (tmpTxt.length() > 0))
					trackTitle = audioItem.getUri();

			} else {
				String infoArtist = audioItem.getArtist();
				String infoAlbum = audioItem.getAlbum();
				String infoYear = audioItem.getYear();

				hasArtist = (infoArtist != null) && (infoArtist.length() > 0);
				hasAlbum = (infoAlbum != null) && (infoAlbum.length() > 0);
				hasYear = (infoYear != null) && (infoYear.length() > 0);

				// Commas go only between present fields, so the order is always artist, album,
				// year with no leading or trailing comma.
				if ((!hasArtist && !hasAlbum) && !hasYear)
					trackTitle = trackInfo;
				else {
					trackTitle = trackInfo + " (";
					if (hasArtist) {
						trackTitle = trackTitle + infoArtist;
						if (hasAlbum)
							trackTitle = trackTitle + ", " + infoAlbum;
						if (hasYear)
							trackTitle = trackTitle + ", " + infoYear;
					} else if (hasAlbum) {
						trackTitle = trackTitle + infoAlbum;
						if (hasYear)
							trackTitle = trackTitle + ", " + infoYear;
					} else if (hasYear)
						trackTitle = trackTitle + infoYear;
					trackTitle = trackTitle + ")";
				}
				// The URI is separated by a space only when some title text precedes it.
				if (audioItem.shouldShareUri()) {
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";
					trackTitle = trackTitle + audioItem.getUri();
				}

			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Checks run in a fixed order and the first failure shows a toast and returns: external
	 * storage mounted, playlist present, valid index, not a live stream, and a phone present when
	 * setting a ringtone. On success the work goes to SetRingtoneService, whose outcome comes back
	 * as a broadcast to SetRingtoneReceiver. The type must be one of the three RingtoneManager
	 * constants that getRingtoneTypeName handles, since it throws for anything else.
	 */
	private void setAsSound(int position, int type) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment
		.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();
			return;
		};

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem;
		boolean res;

		// An invalid position gives null here instead of reaching getItem.
		audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position)
				: null;
				if (audioItem == null) {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}

				res = audioItem.getType().isLiveStream();
				if (res) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)), Toast.LENGTH_LONG)
									.show();
					return;
				}

				// Only the ringtone type needs telephony; notification and alarm sounds are
				// allowed on devices without a phone.
				if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
						"com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra(
						"com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
						playlist.getFolder());
				intent.putExtra(
						"com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);

	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position saved by saveListState, using index 0 and offset 0 when nothing was
	 * saved. On a fresh start it also starts track 0 when the service is idle and holds a
	 * different list. A null list view makes the whole call do nothing.
	 */
	void refreshListView (ListView listView) {
		boolean reload;

		if (listView != null) {

			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63667));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(MODE_PRIVATE);

			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// needsSync is cleared only inside this branch, so if the playlist or service is
			// missing now, a later call still performs the initial sync.
			if ((needsSync && (playlist != null)) && (audioService != null)) {
				reload = playlist.isSamePlaylist(audioService.getPlaylist());

				// An idle service that already holds this list is left alone, so coming back to
				// the screen does not restart playback from track 0.
				if (audioService.isIdle() && !reload) {
					playTrack(0);
				}
				needsSync = false;
			}
		}
	}

	/**
	 * Any play order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIcon(final PlayOrder mode) {
		ImageView i = (ImageView) findViewById(R.id.indicator_shuffle);
		if (i != null) {
			switch (mode) {
			case SEQUENTIAL:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to both the activity's playlist and the service's playlist, updates the
	 * indicator, persists the enum name under PLAYLIST_MODE where getShuffleMode reads it, and
	 * toasts the message only when it is non-empty.
	 */
	private void setShuffleMode(PlayOrder mode, String message) {
		Playlist p;
		boolean shuffle;

		if (playlist != null) {
			playlist.setPlayOrder(mode);

			shuffle = (mode == PlayOrder.SHUFFLE);
			if (shuffle) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}

		if (p != null) {
			p.setPlayOrder(mode);
			shuffle = (mode == PlayOrder.SHUFFLE);
			if (shuffle) {
				// The service's list is shuffled here only when it is not the same playlist as the
				// activity's, or when the activity has no playlist; otherwise only its play order
				// is set.
				shuffle = (playlist != null) ? !p.isSamePlaylist(playlist) : true;
				if (shuffle) {
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());

				// commit writes the preference to storage before returning.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(final RepeatMode mode) {

		ImageView i = (ImageView) findViewById(R.id.indicator_repeat);
		if (i != null) {
			switch (mode) {
			case OFF:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;

			default:
				i.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and the playlist when each exists, updates the icon and
	 * persists the enum name under REPEAT_MODE for getRepeatMode. Menu selections pass a null
	 * message, so only the indicator button shows a toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);

		SharedPreferences settings = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}

	}

	/**
	 * One Toast is created lazily and reused, so each message replaces the text of the same toast
	 * object; null or empty messages are ignored.
	 */
	private void showToast(final String message) {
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
	 * Exactly one of the two buttons is visible: pause only while playing and the service holds
	 * this playlist, play otherwise. Both views are looked up lazily and cached in their fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;

		showPause = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	// Whether the given track has a downloaded copy in the audio cache.
	static boolean isCached(Audio63667 activity, String uri) {
		// False unless the cache service is bound and the URI is non-empty; the path comes from
		// the cache service and only the file's existence is checked.
		return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the position as current, then, when the service is bound, gives it this playlist and
	 * sends the play action with the index; without a service only the current index changes. A
	 * null item from the adapter ends the call before anything is sent.
	 */
	private void playTrack(int position) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
					position);
			startService(serviceIntent);

			// Clearing the cached title view makes updateSeekBar fetch the service's now-playing
			// text, because it sets the title only while this field is null.
			trackTitleView = null;

			// When not yet connected, binds with the same play intent and marks connecting so
			// onStop will unbind; otherwise the seek bar is refreshed at once.
			if (!serviceConnected) {
				connecting = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}

		}
	}

	/**
	 * Hands a freshly loaded playlist object to the service. When the service holds a different
	 * object, it must be the same playlist or the call returns without changes; its current index
	 * and player state are then carried onto the new object. With no old playlist the new one is
	 * installed as is. Example: the service plays index 4 of the old object; if the new list has
	 * the same item at 4 the index stays 4, and if that item moved to 6, indexOf finds 6.
	 */
	private static void applyPlaylist(final Audio63667 listener, Playlist playlist) {
		Playlist oldPlaylist;
		AudioItem track;
		int trackIndex;

		if ((listener.audioService == null) || (playlist == null)) {
			return;
		}

		oldPlaylist = listener.audioService.getPlaylist();
		if (oldPlaylist != null) {
			// When the service already holds this activity's own object, the index is kept as is
			// and only the player state below is copied.
			if (oldPlaylist != listener.playlist) {
				if (!oldPlaylist.isSamePlaylist(playlist)) {
					return;
				}
				trackIndex = oldPlaylist.getCurrentIndex();
				// The old index is used only while it points at the item the service is actually
				// playing in the new list. Otherwise the playing item is looked up in the new list,
				// first as an item and then by its URI, and -1 means it was not found.
				if (!playlist.isValidIndex(trackIndex)
						|| !AudioItem.isSame(playlist.getItem(trackIndex), listener.audioService.getCurrentItem())) {
					track = listener.audioService.getCurrentItem();
					if (track != null) {
						trackIndex = playlist.indexOf(track);
						if (trackIndex == -1) {
							trackIndex = playlist.indexOfUri(track.getUri());
						}
					} else {
						trackIndex = -1;
					}
				}
				// A -1 from both lookups leaves the new list's current index untouched.
				if (playlist.isValidIndex(trackIndex))  {
					playlist.setCurrentIndex(trackIndex);
				}

			}
			// The player state is copied whenever the service had a playlist, whether or not the
			// index was carried over.
			playlist.setPlayerState(listener.audioService.getState());
		}
		listener.audioService.setPlaylist(playlist);
		listener.audioService.refresh();
	}

	private void setTotalTimeText(String totalTime) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}

	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			resId = R.string.ringtone;
		}
		break;

		case RingtoneManager.TYPE_NOTIFICATION: {
			resId = R.string.notification_sound;
		}
		break;

		case RingtoneManager.TYPE_ALARM: {
			resId = R.string.alarm_sound;
		}
		break;

		default:

			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Looks the view up lazily and drops the text when the layout has no such view.
	 */
	void setCurrentTimeText(String currentTime) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}

	}

	/**
	 * statusText is stored before the view check, so the text is saved and compared even if the
	 * view is absent.
	 */
	final void setTrackTitle(final String trackTitle) {

		statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}

	}

	/**
	 * Asks the PlaylistManager service to expand the track list. The playlist built here has the
	 * same id, order and repeat mode as in onCreate but no tracks; the track resource arrays go in
	 * the intent instead, together with the file name and a request to save afterwards. The result
	 * arrives as a PLAYLIST_EXPANDED or ERROR broadcast for PlaylistManagerReceiver, which hides
	 * the spinner shown here. If the builder returns null, a toast is shown and the list is
	 * redrawn with the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent;
		Playlist list;

		intent = new Intent(
				"com.dorvitor.english.Audio63667.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63667_PlaylistManager.class);
		list = new PlaylistBuilder(this)
		.setId("Audio63667/playlist_470565_492409_63667").setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName()).build();
		if (list != null) {
			// The manager gets the playlist through this static setter rather than the intent, so
			// it is set before startService.
			Audio63667_PlaylistManager.setCurrentPlaylist(list);

			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63667_track_files);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63667_track_titles);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63667_track_descriptions);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63667_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63667_playlist.json");
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);

			startService(intent);

			showExpandingProgress();
		} else {
			Toast.makeText(Audio63667.this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
					.show();

			refreshListView (getListView());
		}

	}

	/**
	 * The stored preference wins: REPEAT_MODE defaults to OFF when absent, and a stored name not
	 * in the enum makes valueOf throw. The playlist and service are consulted only when the
	 * preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode;

		repeatMode = null;
		SharedPreferences settings = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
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
	 * Same rule for the play order, read from PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder playOrder;

		playOrder = null;
		SharedPreferences settings = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			playOrder = PlayOrder.valueOf(settings.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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

	/**
	 * Records the first visible row and its top pixel offset in the activity's private
	 * preferences, which refreshListView feeds back into setSelectionFromTop. For example, row 7
	 * scrolled 30 px above the top is saved as index 7 and top -30. Player state and current index
	 * are stored alongside when a playlist exists.
	 */
	private void saveListState() {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		int index;
		int top;
		View headView;

		index = getListView().getFirstVisiblePosition();
		headView = getListView().getChildAt(0);
		// An empty list has no child view, so the offset falls back to 0.
		top = (headView == null) ? 0 : headView.getTop();

		settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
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
	 * True only when both exist and the service's playlist is the same playlist as the activity's;
	 * a true result also guarantees audioService is non-null for the caller.
	 */
	final boolean isPlayingPlaylist() {
		boolean playing = false;

		if ((audioService != null) && (playlist != null)) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Text comes from the first available source: the service's now-playing text plus a shareable
	 * URI when the service is prepared, otherwise the playlist's current item through
	 * describeItem, and finally the listening_to string with the activity title. The no_track
	 * placeholder is never used as the shared title.
	 */
	private Intent createShareIntent() {
		String description;
		String songTitle;
		Intent shareIntent;
		AudioItem audioItem;

		description = "";

		if ((audioService != null) && audioService.isPrepared()) {
			songTitle = audioService.getNowPlayingText();

			if ((songTitle != null) && (songTitle.length() > 0)
					&& !songTitle.equals(getString(R.string.no_track))) {
				description = getString(R.string.listening_to, songTitle);
			}

			audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && audioItem.shouldShareUri()) {
				if (description.length() > 0) {
					description = description + " ";
				}
				description = description + audioItem.getUri();
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				audioItem = playlist.getCurrentItem();
				description = describeItem(audioItem);
			}
		}
		if (description.length() == 0) {
			description = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeId));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, description);

		return shareIntent;
	}

	/**
	 * When the refresh item exists its action view becomes a spinner at once; otherwise
	 * showProgress remembers the request for onCreateOptionsMenu.
	 */
	private void showExpandingProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgress = false;
		} else {
			showProgress = true;
		}
	}

	/**
	 * Used by the service receiver on Stopped: finds the seek bar again if onStop dropped it, and
	 * puts progress and time text back to zero.
	 */
	private static void resetSeekBar(final Audio63667 listener) {
		if (listener.seekBar == null) {
			listener.seekBar = (SeekBar) listener.findViewById(R.id.seekbar);
		}
		if (listener.seekBar != null) {
			listener.seekBar.setProgress(0);
		}

		listener.setCurrentTimeText("0:00");

	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(final View view) {

		int actionId;
		Intent intent;
		BaseAdapter adapter;
		RepeatMode repeat;

		if (view == null) {
			return;
		}

		actionId = view.getId();
		if (actionId == R.id.play) {
			if (audioService != null) {
				// The service gets this activity's playlist before play, so pressing play switches
				// it to this list, starting at the playlist's current index or at 0 when there is
				// no playlist.
				audioService.setPlaylist(playlist);
				audioService.refresh();

				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				startService(intent);

				Analytics.sendEvent("Audio", "Play", "Audio63667");
			}
		} else if (actionId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (actionId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (actionId == R.id.prev) {
			// When the service is playing this list the command goes to it; otherwise only the
			// local current index moves and the rows are redrawn, without starting playback.
			// isPlayingPlaylist being true guarantees audioService is non-null here.
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();

					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (actionId == R.id.next) {
			if (isPlayingPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (actionId == R.id.indicator_shuffle_box) {
			// Toggles using the stored order from preferences, not the playlist's own value.
			if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
				setShuffleMode(PlayOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (actionId == R.id.indicator_repeat_box) {
			repeat = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (repeat) {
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

	/**
	 * Menu item ids are the list positions that onCreateContextMenu passed to menu.add, and the
	 * group id selects the action; an id of -1 or an unknown group goes to the superclass. The
	 * position is offset by listOffset on both sides.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		int groupId;
		AudioItem audioItem;
		int position;
		Intent intent;
		boolean res;
		Intent shareIntent;
		String description;
		boolean handled;
		BaseAdapter adapter;

		if ((item.getItemId() != -1)) {
			position = listOffset + item.getItemId();

			groupId = item.getGroupId();
			switch (groupId) {
			case 1: {
				// The allow flags are checked again here as well as when building the menu; the
				// item is reported handled either way.
				if (ringtoneAllowed) {
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
			}
			break;

			case 2: {
				if (notificationAllowed) {
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
			}
			break;

			case 3: {
				if (alarmAllowed) {
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
			}
			break;

			// Shares the long-pressed item rather than the current track, falling back to the
			// activity title when the text is empty.
			case 4: {
				if (shareAllowed) {
					shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							description = describeItem(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				handled = true;
			}
			break;

			// Showing dialog 3 runs onPrepareDialog, which starts the metadata lookup for
			// pendingItem.
			case 6: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				handled = true;
			}
			break;

			// Download requests skip non-cacheable items and live streams. The bound cache service
			// is called directly, otherwise a DOWNLOAD intent carries the URI; this case asks for
			// autoplay and the next one does not.
			case 11: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.getUri(), false, true);
								} else {
									intent = new Intent(
											"com.dorvitor.english.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.dorvitor.english.extra.FROM_URI",
											audioItem.getUri());
									intent.putExtra(
											"com.dorvitor.english.extra.AUTOPLAY",
											true);
									startService(intent);
								}

								Analytics.sendEvent("Audio", "Play", "Audio63667");
							}
						}
					}
				}
				handled = true;
			}
			break;

			case 12: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.getUri(), false, false);
								} else {
									intent = new Intent(
											"com.dorvitor.english.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.dorvitor.english.extra.FROM_URI",
											audioItem.getUri());
									intent.putExtra(
											"com.dorvitor.english.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
			}
			break;

			// Cancelling needs the bound cache service; with none, nothing is sent.
			case 13: {
				if (playlist != null) {
					if (cacheService != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				handled = true;
			}
			break;

			case 14: {
				playTrack(position);

				Analytics.sendEvent("Audio", "Play", "Audio63667");
				handled = true;
			}
			break;

			case 15: {
				playTrack(position);

				Analytics.sendEvent("Audio", "Play", "Audio63667");
				handled = true;
			}
			break;

			// Pause and stop act only when the long-pressed row is the service's current track in
			// this same playlist; auto-resume is switched off before the command.
			case 16: {
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.refresh();
								audioService.setAutoResume(false);
								intent = new Intent(
										audioService.getPauseAction(),
										null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
				}

				handled = true;
			}
			break;

			case 17: {
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								audioService.refresh();
								audioService.setAutoResume(false);
								intent = new Intent(
										audioService.getStopAction(),
										null, this,
										audioService.getClass());
								startService(intent);
							}
						}
					}
				}
				handled = true;
			}
			break;

			// Rewinds the item to 0: if it is the service's current track the player seeks too,
			// and the cache service's stored position for the URI is reset when bound. Rows are
			// redrawn only when something was reset.
			case 18: {
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(position), 0);
						}
						res = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(position), 0);
						res = true;
					} else {
						res = false;
					}

					if (res) {
						adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
			}
			break;

			// Deletes the cached file through the bound service, or with a DELETE intent when
			// unbound.
			case 19: {
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.getUri());
						} else {
							intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}

				handled = true;
			}
			break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the control bar into its stub, wires the buttons and action bar, restores
	 * track-info state from the Bundle, then decides where the playlist comes from. If the
	 * PlaylistManager is idle and the list is expandable, a LOAD request is sent and the playlist
	 * arrives later by broadcast; if it is not expandable it is built here from the resource
	 * arrays. If the manager is already busy, only the flags are set and a running expansion gets
	 * its spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ListView listView;
		Display display;
		WindowManager wm;
		Intent intent;
		boolean showTrackInfo;
		long maxAgeMillis;

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A color string the parser rejects leaves the default text color.
					try {
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				};
			}
		};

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

		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		Analytics.initTrackers(this);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar;

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		listView = getListView();

		registerForContextMenu(listView);

		backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null) {
			BackgroundImageLoader.load(backgroundView, getResources(), R.drawable.audio63667_background_image);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// Track info counts as in use when a lookup was pending or the info dialog was
			// showing.
			showTrackInfo = pendingItem != null;
			if (!showTrackInfo && showingTrackInfo) {
				showTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			showProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		// Only a fresh start asks refreshListView to sync with the service.
		needsSync = (savedInstanceState == null);

		if (!Audio63667_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63667_track_types,
					R.array.Audio63667_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// While track info is being restored the load is sent with a maximum age of 0
				// instead of one day.
				if (showingTrackInfo || showTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}

				intent = new Intent(
						"com.dorvitor.english.Audio63667.PlaylistManager.action.LOAD", null,
						this, Audio63667_PlaylistManager.class);
				intent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.FILENAME",
						"Audio63667_playlist.json");
				intent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
				startService(intent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio63667/playlist_470565_492409_63667")
						.setTracks(
								this,
								R.array.Audio63667_track_files,
								R.array.Audio63667_track_titles,
								R.array.Audio63667_track_descriptions,
								R.array.Audio63667_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshListView(listView);
			}
		} else {
			// After recreation the flags restored from the Bundle are kept; only a fresh start
			// recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63667_track_types,
						R.array.Audio63667_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63667_PlaylistManager.isExpanding(this)) {
				showExpandingProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

	}

	/**
	 * Builds the long-press menu for a row. Each entry's item id is the raw list position and its
	 * group id the action that onContextItemSelected runs; positions outside the playlist get no
	 * entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		int order;
		int groupId;
		AudioItem audioItem;
		int position;

		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		order = ContextMenu.NONE;
		position = listOffset + info.position;

		if ((playlist == null) || !playlist.isValidIndex(position)) {
			return;
		}

		audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.getTitle());
			// The track info entry is added whenever the item exists, regardless of the allow
			// flags.
			groupId = 6;
			menu.add(groupId, info.position, order,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		groupId = 1;
		if (ringtoneAllowed) {
			// The ringtone entry also needs telephony, matching the check in setAsSound.
			if (hasPhone()) {
				menu.add(groupId, info.position, order,
						R.string.audio_context_menu_ringtone);
			}
		}

		groupId = 2;
		if (notificationAllowed) {
			menu.add(groupId, info.position, order,
					R.string.audio_context_menu_notification_sound);
		}

		groupId = 3;
		if (alarmAllowed) {
			menu.add(groupId, info.position, order,
					R.string.audio_context_menu_alarm_sound);
		}

		groupId = 4;
		if (shareAllowed) {
			menu.add(groupId, info.position, order,
					R.string.audio_context_menu_share);
		}

	}

	/**
	 * Dialog 0 comes from DialogFactory, 2 is the track info dialog and 3 the indeterminate
	 * progress dialog shown while metadata loads; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		ProgressDialog progressDialog;

		switch (id) {
		case 0: {
			dialog = DialogFactory.create(this);
		}
		break;

		case 2: {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DismissDialogClickListener(this))
							.setOnCancelListener(
									new DismissDialogCancelListener(this)).create();
		}
		break;

		case 3: {
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
			.setOnCancelListener(new CancelMetadataLoadListener2(this));
		}
		break;

		default: {
			dialog = super.onCreateDialog(id);
		}
		break;
		}

		return dialog;
	}

	/**
	 * The share provider gets an intent built at this moment, so its text reflects the state when
	 * the menu was created. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;

		inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showProgress) {
				showExpandingProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the time blinker, cancels a running metadata task and drops the service and background
	 * references.
	 */
	@Override
	protected void onDestroy() {

		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		timeBlinker.stop();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;

		if (backgroundView != null) {
			// Both drawables are cleared so the view no longer holds the loaded background image.
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}

	}

	/**
	 * The tapped position plus listOffset is played; negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick(final ListView listView, View view, int position, long id) {
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);

			Analytics.sendEvent("Audio", "Play", "Audio63667");
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Each case sets res when it consumes the item; the repeat cases count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId;
		boolean res;

		itemId = item.getItemId();
		res = false;

		switch (itemId) {
		case R.id.stop: {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}

			res = true;
		}
		break;

		case R.id.refresh: {
			// The scroll position is saved before expanding, so refreshListView, run when the
			// expanded list arrives, can restore it.
			saveListState();

			expandPlaylist();

			Analytics.sendEvent("Audio", "Refresh", "Audio63667");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);

			res = true;
		}
		break;

		case R.id.share: {
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);

			res = true;
		}
		break;

		case R.id.shuffle_mode_on: {
			setShuffleMode(PlayOrder.SHUFFLE, null);
		}
		break;

		case R.id.shuffle_mode_off: {
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
		}
		break;

		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				res = true;
			}
		}
		break;

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				res = true;
			}
		}
		break;

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				res = true;
			}
		}
		break;

		case R.id.goto_current_track: {
			// isPlayingPlaylist guarantees playlist is non-null before its index is read; the row
			// is the playlist index minus listOffset.
			if (isPlayingPlaylist() && (playlist.getCurrentIndex() != -1)) {
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}

			res = true;
		}
		break;

		default:
			break;
		}

		// An item left unhandled here is offered to ActionBarHelper and then to the superclass.
		return res || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause.
	 */
	@Override
	protected void onPause() {

		LifecycleTracker.onPause(this);

		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	/**
	 * For dialog 2, fills the track info view from the info fields and hides the heading, divider
	 * and text of each empty field. For dialog 3, starts the metadata lookup for pendingItem with
	 * a task chosen by item kind. Dialog 0 is prepared by DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView titleText;
		View artistHeading;
		View yearHeading;
		View artistLine;
		TextView artistText;
		TextView yearText;
		View yearLine;
		AudioItem audioItem;
		View descriptionHeading;
		View descriptionLine;
		TextView descriptionText;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcastText;
		TextView albumText;

		super.onPrepareDialog(id, dialog);

		if (id == 2) {

			// Nothing is filled unless the info dialog is marked as showing and its view has been
			// inflated.
			if (showingTrackInfo && (trackInfoView != null)) {
				titleText = ((TextView) trackInfoView
						.findViewById(R.id.title_text));

				if ((titleText != null)) {
					// A missing or empty title shows the track_has_no_title string instead.
					if ((infoTitle == null) || (infoTitle.length() <= 0)) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(infoTitle);
					}
				}

				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((infoArtist != null) && (infoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(infoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				// The album section reuses the artist heading and line variables for its own
				// views.
				artistHeading = trackInfoView.findViewById(R.id.album_heading);
				artistLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(infoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((infoYear != null) && (infoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(infoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				shoutcastHeading = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(
						R.id.shoutcast_line);

				shoutcastText = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);

				if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(infoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((infoDescription != null) && (infoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(infoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						{
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the view has
								// been laid out.
								scrollView.post(new ScrollToPositionTask8
										(this, scrollView));
							}
						}
					}
				} else {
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
		} else if (id == 3) {
			audioItem = pendingItem;
			if (audioItem != null) {
				// Live streams are queried remotely by URI; other items use an asset file
				// descriptor, or the URI directly when they are not assets. The running task is
				// kept in infoTask so onDestroy can cancel it.
				if (audioItem.getType().isLiveStream()) {
					pendingItem = audioItem;
					SecondaryMetadataListener remoteListener = new SecondaryMetadataListener(this, audioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteListener);
					infoTask = remoteTask;
					remoteTask.execute(audioItem.getUri());
				} else {
					pendingItem = audioItem;

					TrackInfoMetadataListener3 loadListener = new TrackInfoMetadataListener3(this,
							audioItem);
					if (audioItem.isAsset()) {
						MetadataRetrieverTask task2 = new MetadataRetrieverTask(loadListener);
						infoTask = task2;

						try {
							String uri = audioItem.getUri();

							// Asset URIs are relative to the playlist folder when one is set, so
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							AssetFileDescriptor assetFD = getAssets()
									.openFd(uri);

							task2.execute(assetFD);
						} catch (IOException e) {
							// If the asset cannot be opened the lookup is abandoned and a fallback
							// task is posted to the handler with the item.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoFallbackTask3
										(this, audioItem));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(loadListener);
						infoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				// Without a pending item a failure toast is posted and an analytics event
				// recorded.
				if (handler != null) {
					handler.post(new TrackInfoFailedToast(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");

			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		SubMenu subMenu;
		int itemId;
		MenuItem menuItem;
		RepeatMode repeatMode;
		boolean prepared;

		prepared = false;

		menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				itemId = (getShuffleMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);

				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				default:
					itemId = R.id.repeat_mode_off;
					break;
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);

				}
			}
		}

		prepared = super.onPrepareOptionsMenu(menu);

		return prepared;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	/**
	 * The list state is held until onResume and then applied once.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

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

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {

		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list view state, the pending item only when there is one, the dialog's scroll
	 * offset only while it is showing, and the info, progress and status fields that onCreate
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		View view;

		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();

		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				scrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds the player service unless a bind is already made or pending, registers the service,
	 * ringtone and playlist receivers, and refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent serviceIntent;
		IntentFilter filter;

		LifecycleTracker.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent with player type 0 is used only for binding here; play, pause and stop
		// are sent elsewhere through startService.
		if (!serviceConnected && !connecting) {
			connecting = true;
			serviceIntent = new Intent("com.dorvitor.english.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when its field is null, and onStop nulls them after
		// unregistering, so each start registers one of each.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");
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
			filter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter(
					"com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		};

		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then
	 * releases the receivers and cached views that onStart and updateSeekBar set up.
	 */
	@Override
	protected void onStop() {

		super.onStop();

		if (playlistExpandable) {
			if (!Audio63667_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when serviceConnected or connecting is set. The flags are reset so that the next
		// onStart binds again.
		if (serviceConnected || connecting) {
			unbindService(playerConnection);
			serviceConnected = false;
			connecting = false;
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

		// These views are looked up again later: updateSeekBar re-finds the seek bar and
		// setTrackTitle the title view.
		trackTitleView = null;
		seekBar = null;

		hideExpandingProgress();

		LifecycleTracker.onStop(this);

		Analytics.startSession(this);

	}

	/**
	 * Re-finds the seek bar each call and enables it only while the service plays this playlist.
	 * When the service is prepared, the bar's maximum is the duration and both times are formatted
	 * by TimeFormatter, with -1 from the service shown as "0:00"; while playing, progressUpdater
	 * is posted after 1000 ms to keep the bar moving. The seek listener and play/pause buttons are
	 * refreshed whenever the service plays this list.
	 */
	final void updateSeekBar() {
		boolean playing;
		int duration;
		int position;

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBarProgressListener5
						(this));

				playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);

			} else {
				seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * The playlist to save is handed over through the manager's static setter before the SAVE
	 * intent is sent with the file name.
	 */
	final void savePlaylist() {
		Intent intent;

		intent = new Intent(
				"com.dorvitor.english.Audio63667.PlaylistManager.action.SAVE", null, this,
				Audio63667_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63667_playlist.json");
		Audio63667_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clears the spinner and any pending request for one.
	 */
	final void hideExpandingProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		showProgress = false;
	}

	private static void stopTimeBlink(final Audio63667 listener) {
		if ((listener.timeBlinker != null)) {
			listener.timeBlinker.stop();
		}
	}

	static void refreshIcons(Audio63667 caller) {
		caller.updateShuffleIcon(caller.getShuffleMode());
		caller.updateRepeatIcon(caller.getRepeatMode());
	}

	/**
	 * Blinking starts only when the current time view has been found, and that view is made
	 * visible.
	 */
	static void startTimeBlink(Audio63667 listener) {
		if (listener.timeBlinker != null) {
			if (listener.currentTimeView != null) {
				listener.timeBlinker.start();
				listener.currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio63667 owner;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Mirrors the player service broadcasts registered in onStart in the controls. Every broadcast
	 * is dropped unless the service holds this activity's playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Audio63667 owner;

		public AudioServiceReceiver (Audio63667 owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			BaseAdapter adapter;
			int position;
			PlayerState playerState;
			String errorMessage;
			String nowPlayingText;
			String state;

			action = intent.getAction();

			if (!owner.isPlayingPlaylist()) {
				return;
			}
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlayerState name; a missing or unknown name makes
				// valueOf throw.
				playerState = PlayerState.valueOf(state);
				switch (playerState) {
				// Preparing shows the pause button and the blinking time, with progress reset to
				// zero.
				case Preparing: {
					if (owner.audioService != null) {
						owner.setTrackTitle(owner.audioService.getNowPlayingText());
					}
					owner.updatePlayPauseButtons(true);

					Audio63667.startTimeBlink(owner);

					if (owner.seekBar != null) {
						owner.seekBar.setProgress(0);
					}

					owner.setCurrentTimeText("0:00");
				}
					break;

				case Playing: {
					owner.updateSeekBar();

					owner.updatePlayPauseButtons(true);

					Audio63667.startTimeBlink(owner);
				}
					break;

				case Paused: {
					owner.updatePlayPauseButtons(false);

					Audio63667.stopTimeBlink(owner);
				}
					break;

				// On Stopped the title is cleared unless it already shows the no_track text.
				case Stopped: {
					Audio63667.resetSeekBar(owner);
					owner.updatePlayPauseButtons(false);

					Audio63667.stopTimeBlink(owner);

					if ((owner.statusText != null) && !owner.statusText.equals
							(owner.getString(R.string.no_track))) {
						owner.setTrackTitle("");
					}
				}
					break;

				default:

					break;
				}

				// Rows are redrawn after every state change so those that depend on the player
				// state follow the service.
				adapter = (BaseAdapter) owner.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are applied only while the seek bar is cached, that is between
				// updateSeekBar and onStop.
				if (owner.seekBar != null) {
					position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);

					owner.seekBar.setProgress(position);
					owner.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string; while the service is stopped, other text
				// is replaced by an empty title unless the title already shows no_track. For
				// example, a stopped service announcing "Intro" while the title shows "Intro"
				// clears the title.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = owner.getString(R.string.no_track);
				} else if ((owner.audioService != null) && (owner.audioService.getState() == PlayerState.Stopped)) {
					if ((owner.statusText != null) && !owner.statusText.equals
							(owner.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				owner.setTrackTitle(nowPlayingText);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					owner.setTrackTitle(errorMessage);
				}
			}

		}

	}

	/**
	 * Handles PlaylistManager results. A loaded or expanded playlist replaces the activity's
	 * playlist, takes the stored modes, goes through applyPlaylist and redraws the list and icons;
	 * a playlist that could not be loaded triggers expandPlaylist; an expansion error hides the
	 * spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio63667 owner;

		public PlaylistManagerReceiver (Audio63667 owner) {
			super();
			
			this.owner = owner;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			Playlist currentPlaylist;
			PlayOrder shuffleMode;
			boolean needSync;
			boolean changed;
			RepeatMode repeatMode;
			PlaylistStatus status;
			String statusName;
			
			action = intent.getAction();
			
			if ("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// changed is computed before owner.playlist is replaced, so it compares the
				// service's list with the old playlist; it is true when the service has no list or
				// held the old one, and then the service is given the new object below.
				changed = (owner.audioService != null) &&
						((owner.audioService.getPlaylist() == null) || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));
				
				repeatMode = owner.getRepeatMode();
				shuffleMode = owner.getShuffleMode();
				
				currentPlaylist = Audio63667_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					owner.playlist = currentPlaylist;
					owner.playlist.setRepeatMode(repeatMode);
					owner.playlist.setPlayOrder(shuffleMode);

					Audio63667.applyPlaylist(owner, owner.playlist);

					owner.refreshListView(owner.getListView());
					
					Audio63667.refreshIcons(owner);

					/* Overwrite saved playlist */
					owner.savePlaylist();

					if (changed) {
						owner.audioService.setPlaylist(owner.playlist);
						owner.audioService.refresh();
					}

					// After a load the seek bar is refreshed, and the time stops blinking if the
					// service is paused on this list.
					owner.updateSeekBar();
					if (owner.audioService != null && owner.isPlayingPlaylist()) {
						needSync = owner.audioService.getState() == PlayerState.Paused;

						if (needSync) {
							Audio63667.stopTimeBlink(owner);
						}
					}
				}
					
			} else if ("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With nothing loaded, the list is expanded from the resource arrays instead.
				owner.expandPlaylist();
					
			} else if ("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same ordering as for a load; no save is sent here because expandPlaylist already
				// asked the manager to save after expanding.
				changed = (owner.audioService != null) &&
						((owner.audioService.getPlaylist() == null) || owner.audioService.getPlaylist().isSamePlaylist(owner.playlist));
				
				repeatMode = owner.getRepeatMode();
				shuffleMode = owner.getShuffleMode();
				
				currentPlaylist = Audio63667_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					owner.playlist = currentPlaylist;
					owner.playlist.setRepeatMode(repeatMode);
					owner.playlist.setPlayOrder(shuffleMode);

					Audio63667.applyPlaylist(owner, owner.playlist);

					owner.refreshListView(owner.getListView());
					
					Audio63667.refreshIcons(owner);

					if (changed) {
						owner.audioService.setPlaylist(owner.playlist);
						owner.audioService.refresh();
					}
				}
					
				// The spinner is hidden even when no playlist was delivered.
				owner.hideExpandingProgress();
			} else if ("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvitor.english.Audio63667.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; a STATUS name outside the enum makes valueOf
				// throw.
				statusName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING: {
						owner.hideExpandingProgress();
					}
					break;

					default:
						break;
					}
				}

			}

		}

	}

	/**
	 * Registered in onStart for the two outcomes of SetRingtoneService jobs started by setAsSound.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio63667 owner;

		public SetRingtoneReceiver (Audio63667 owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;

			action = intent.getAction();

			// Both results are currently ignored.
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			}

		}

	}

}
