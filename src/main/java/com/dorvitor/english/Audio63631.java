/*
 * Lists this screen's audio tracks and drives playback through AudioService. The playlist is built
 * directly from four resource arrays or, when Playlist.isExpandable allows, loaded or expanded by
 * Audio63631_PlaylistManager, which passes lists through its static current playlist and replies
 * with broadcasts handled by Audio63631$PlaylistManagerReceiver. Commands reach the service as
 * start intents or direct calls on audioService, and its broadcasts return through
 * Audio63631$AudioServiceReceiver to update the seek bar, title and buttons. These paths share the
 * playlist, audioService and the shuffle and repeat modes kept in preferences. onStart binds the
 * service and registers receivers, and onStop undoes both.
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

public class Audio63631 extends SherlockListActivity implements android.view.View.OnClickListener {
	/**
	 * One helper serves every instance; it is created in the static initializer and onCreate asks
	 * it whether the home button acts as up.
	 */
	private static HomeAsUpHelper homeAsUpHelper;
	private Audio63631$PlaylistManagerReceiver playlistReceiver;
	private CacheStateUpdateTask2 loadTask;
	private View trackInfoView;
	/**
	 * Track-info dialog contents. They are saved and restored across recreation under the
	 * TrackInfo* keys, and onPrepareDialog(2) hides the section of each text that is null or
	 * empty. trackInfoScrollY is the dialog's scroll offset, captured in onSaveInstanceState only
	 * while the dialog shows.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set by context group 6 just before showDialog(3), read by
	 * onPrepareDialog(3), saved as "GettingTrackInfo", and cleared when its asset can't be opened
	 * and in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch running for the track-info dialog; onDestroy cancels it and clears the field.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the tracks come through the playlist manager instead of straight from the resource
	 * arrays; it picks the load path in onCreate, makes onStop save the list and makes onRestart
	 * notify LifecycleTracker.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a creation without saved state; updateListAdapter uses it to start track 0 at
	 * most once and then clears it.
	 */
	boolean initialLoad;
	private boolean retainingConfig;
	/**
	 * The refresh menu item exists only after onCreateOptionsMenu. A progress request made before
	 * then sets refreshPending, which onCreateOptionsMenu replays and which is saved as
	 * "StartProgressWhenActionReady".
	 */
	private MenuItem refreshItem;
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog shows; saved as "ShowingTrackInfo" and used to decide
	 * whether the dialog is filled.
	 */
	boolean showingTrackInfo;
	private static boolean firstRun;

	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isFirstRun() {
		return firstRun;
	}
	/**
	 * Added to a list row position to get a playlist index, and subtracted when scrolling to a
	 * playlist index; at 0 rows and indices are equal.
	 */
	private int listOffset;
	Playlist playlist;
	PlaylistLoader pendingRequest;
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable listState;
	/**
	 * Package-private for Audio63631$AudioServiceReceiver. onStop sets it to null, and
	 * updateSeekBar looks it up again on each call.
	 */
	SeekBar seekBar;
	/**
	 * Filled lazily by setCurrentTime; the receiver also makes it visible after stopping the
	 * blinker.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Cached title view. playTrack and onStop clear it, and a null value makes the next
	 * updateSeekBar take the title from the service.
	 */
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Audio63631$SetRingtoneReceiver ringtoneReceiver;
	private Audio63631$AudioServiceReceiver audioServiceReceiver;
	boolean blinkHidden;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity; onPrepareDialog uses it to report fetch failures.
	 */
	final private Handler handler;
	private int displayRotation;
	private ServiceConnection audioConnection;
	AudioService audioService;
	/**
	 * serviceBound and bindRequested keep binding paired: onStart binds only when both are false,
	 * playTrack binds when serviceBound is false, and onStop unbinds when either is true and then
	 * clears both.
	 */
	boolean serviceBound;
	boolean bindRequested;
	boolean audioCacheServiceBound;
	int themeId;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode;
	private Toast toast;
	/**
	 * Started when the service reports Paused, stopped on Stopped, Preparing and Playing
	 * broadcasts, and stopped in onDestroy.
	 */
	ProgressTicker2 timeBlinker;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared with the no_track string by the receiver.
	 */
	String statusText;
	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable seekUpdater;
	/**
	 * With the constructor's values the context menu leaves out the ringtone, notification and
	 * alarm items and offers share, and groups 1 to 3 do nothing when selected. shareVisible
	 * decides whether the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareVisible;
	
	/**
	 * themeId -1 means "not resolved yet", and onCreate fills it from ActionBarHelper only while
	 * it is still -1. displayRotation stays -1 until onCreate reads the display.
	 */
	public Audio63631() {
		super();
		themeId = -1;
		streamMode = PlayerType.STREAM;
		toast = null;
		serviceBound = false;
		bindRequested = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareVisible = true;
		blinkHidden = false;
		handler = new Handler();
		displayRotation = -1;
		// The connections, blinker and seek updater are built once per instance and each receives
		// this activity.
		audioConnection = new PlaybackServiceConnection22(this);
		cacheConnection = new CacheServiceConnection22(this);
		timeBlinker = new ProgressTicker2(new BlinkIndicatorTask2(this));
		seekUpdater = new ProgressUpdateTask22(this);
	}
	
	static {
		// Runs once per class load, so firstRun starts true for the process and one HomeAsUpHelper
		// serves every instance.
		Audio63631.homeAsUpHelper = new HomeAsUpHelper();
		Audio63631.firstRun = true;
	}
	
	/**
	 * Builds the "listening to" text for an item: the title, then the non-empty artist, album and
	 * year in parentheses separated by commas, then the URI when shouldShareUri() is true. Without
	 * a title only the URI is used, and a null item gives an empty text. Example: title "Lesson",
	 * album "Book A", no artist or year, and sharing on with URI "t1.mp3" give "Lesson (Book A)
	 * t1.mp3" inside the listening_to format.
	 */
	private String formatTrackText(final AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null) {
			trackText = audioItem.getTitle();
			if (trackText != null && trackText.length() > 0) {
				final String specialty = audioItem.getArtist();
				final String ensemble = audioItem.getAlbum();
				final String composer = audioItem.getYear();
				final boolean hasSpecialty = specialty != null && specialty.length() > 0;
				final boolean hasEnsemble = ensemble != null && ensemble.length() > 0;
				final boolean hasComposer = composer != null && composer.length() > 0;
				if (hasSpecialty || hasEnsemble || hasComposer) {
					trackText = trackText + " (";
					if (hasSpecialty) {
						trackText += specialty;
						if (hasEnsemble) {
							trackText = trackText + ", " + ensemble;
						}
						if (hasComposer) {
							trackText = trackText + ", " + composer;
						}
					}
					else if (hasEnsemble) {
						trackText += ensemble;
						if (hasComposer) {
							trackText = trackText + ", " + composer;
						}
					}
					else if (hasComposer) {
						trackText += composer;
					}
					trackText += ")";
				}
				if (audioItem.shouldShareUri()) {
					if (trackText.length() > 0) {
						trackText = trackText + " ";
					}
					trackText += audioItem.getUri();
				}
			}
			else {
				// The untitled branch skips artist, album and year and appends nothing for
				// shouldShareUri().
				final String audioFile = audioItem.getUri();
				if (audioFile != null && audioFile.length() > 0) {
					trackText = audioItem.getUri();
				}
				else {
					trackText = "";
				}
			}
		}
		trackText = getString(R.string.listening_to, new Object[] { trackText });
		return trackText;
	}
	
	/**
	 * Sends the selected track to SetRingtoneService. This needs mounted external storage, a
	 * playlist, a valid position and an item that isn't a live stream. ringtoneType is one of the
	 * RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; getRingtoneTypeName
	 * throws for any other value.
	 */
	private void setRingtone(final int position, final int ringtoneType) {
		final String storageState = Environment.getExternalStorageState();
		// Any other storage state ends in a long toast.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					// Live streams are refused before the phone check, with the ringtone type's
					// display name in the message.
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
					}
					else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the current playlist in the list, creating a PlaylistAdapter the first time and
	 * otherwise swapping its playlist, then restores the scroll position stored by
	 * savePreferences. A null listView does nothing.
	 */
	void updateListAdapter(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63631));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file, separate from the
			// "com.dorvitor.english.AudioActivity" file that holds the shuffle and repeat modes.
			// Example: listIndex 7 and listTop -20 put row 7 twenty pixels above the top of the
			// list.
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				final int listTop = preferences.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(listIndex, listTop);
			}
			// initialLoad is cleared only once both the playlist and the service exist, so a call
			// made before the service connects leaves the auto-play chance for a later call.
			if (initialLoad && playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean isCurrentList = playlist.isSamePlaylist(servicePlaylist);
				// Plays only when the service is idle and holds a different playlist.
				if (audioService.isIdle() && !isCurrentList) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Every order except SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(final PlayOrder playOrder) {
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the order to the screen's list and to the service's list and stores its name as
	 * "PLAYLIST_MODE". The screen's list is shuffled whenever SHUFFLE is chosen, but the service's
	 * list only when there is no screen list or hasSameOrder reports the two orders differ, so a
	 * service list already in the screen's order keeps it. commit writes synchronously, and a null
	 * or empty message shows no toast.
	 */
	private void setPlaylistMode(final PlayOrder playOrder, final String message) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		final SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Every mode except ONE_TRACK and ALL_TRACKS shows the repeat-off icon.
	 */
	void updateRepeatIndicator(final RepeatMode repeatMode) {
		final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and on the screen's list, each when present, then updates the
	 * icon and stores the name as "REPEAT_MODE", which getRepeatMode reads back.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reuses one Toast, so quick taps replace the message instead of queueing new toasts. Null or
	 * empty messages show nothing.
	 */
	private void showToast(final String message) {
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
	 * Shows exactly one of play and pause. Pause appears
	 * only when the service reports playing and holds this screen's playlist, so another list
	 * playing still shows play. Both buttons are looked up once and cached.
	 */
	void updatePlayPauseButtons(final boolean isPlaying) {
		final boolean playing = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// True when the cache service holds a downloaded file for the given track.
	boolean isCached(final String uri) {
		// A missing cache service or a null or empty uri gives false without touching the disk.
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Starts playback of the given adapter position, which is also taken as the playlist index.
	 * The list adapter has to be set already, since its item is fetched before any null check. The
	 * service gets this playlist and a play intent carrying TRACK_INDEX, with auto-resume turned
	 * off; a null item or a missing service stops after setting the playlist's current index.
	 */
	void playTrack(final int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		final AudioItem audioItem = (AudioItem)getListAdapter().getItem(track);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", track);
			this.startService(intent);
			// Clearing the cached title view makes the next updateSeekBar take the title from the
			// service.
			trackTitleView = null;
			// When not yet bound, it binds with BIND_AUTO_CREATE. The seek bar is
			// refreshed here only when already bound.
			if (!serviceBound) {
				// bindRequested is set first so onStart won't bind again and onStop knows to
				// unbind.
				bindRequested = true;
				this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected in it.
	void updateServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this screen's current playlist object, its index
				// isn't remapped; only the player state is copied below.
				if (servicePlaylist != playlist) {
					// A service list that isn't the same playlist stays in place, and the method
					// returns without handing anything over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is trusted only while it points at the item being played
					// in the new list. Otherwise the item is looked up in the new list with
					// indexOf, then by URI. -1 means not found, and an invalid index leaves the new
					// list's current index as it was.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(trackIndex) || !AudioItem.isSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem serviceTrack = audioService.getCurrentItem();
						if (serviceTrack != null) {
							trackIndex = newPlaylist.indexOf(serviceTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceTrack.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// Example: the service plays item X at index 3 of its list; in the new list
					// index 3 holds another item and indexOf finds X at 5, so the new list's
					// current index becomes 5.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's state, so it reports what the player is doing
				// before it replaces the service's list.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist, which then simply takes the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	private void setTotalTime(final String duration) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(duration);
		}
	}
	
	/**
	 * Maps the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display
	 * names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}
	
	void setCurrentTime(final String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}
	
	void setTrackTitle(final String trackTitle) {
		// statusText is updated even when the view can't be found, so saved state and the
		// receivers' no_track checks see the latest title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Asks the playlist manager to build the list from the track resource arrays. An empty
	 * playlist with the same ID string as the one built in onCreate, the current modes and this
	 * class as owner is placed as the manager's current playlist before the EXPAND intent goes
	 * out, and Audio63631$PlaylistManagerReceiver later reads the result back from the same place.
	 * The request also names the JSON file and asks for a save after expanding. A null build shows
	 * a toast and redraws the list with the playlist already held.
	 */
	void expandPlaylist() {
		final Intent intent = new Intent("com.dorvitor.english.Audio63631.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63631_PlaylistManager.class);
		final String playlistID = "Audio63631/playlist_470565_492409_63631";
		final Playlist emptyPlaylist = new PlaylistBuilder(this).setId(playlistID).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
		if (emptyPlaylist != null) {
			Audio63631_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63631_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63631_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63631_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63631_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63631_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			this.startService(intent);
			showExpandProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
	}
	
	/**
	 * Reads "REPEAT_MODE", OFF when absent; valueOf throws if the stored name matches no constant.
	 * Since valueOf never returns null, the playlist, service and OFF fallbacks run only when
	 * getSharedPreferences returns null.
	 */
	RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * Same scheme for "PLAYLIST_MODE", with SEQUENTIAL as the default.
	 */
	PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		final SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			playOrder = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
	 * Stores the first visible row and its top offset in pixels for updateListAdapter to restore,
	 * plus the playlist's player state name and current index when a playlist exists. An empty
	 * list stores a top of 0 because getChildAt(0) is null.
	 */
	private void savePreferences() {
		final int listIndex = this.getListView().getFirstVisiblePosition();
		final View topView = this.getListView().getChildAt(0);
		final int listTop = (topView == null) ? 0 : topView.getTop();
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					final int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True whenever the service holds the same playlist as this screen, whatever the player state,
	 * and false when the service or playlist is missing. The receivers, prev and next, and
	 * updateSeekBar use it to tell this screen's playback from another screen's.
	 */
	boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Returns true when there is no TelephonyManager or the phone type isn't PHONE_TYPE_NONE; a
	 * device without a phone radio gives false.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Builds the share text. A prepared service gives its now-playing text, unless that is empty
	 * or the no_track string, plus the current item's URI when it should be shared; otherwise the
	 * screen's current item goes through formatTrackText. An empty result falls back to "listening
	 * to" with the action bar title.
	 */
	private Intent createShareIntent() {
		String shareTitle = "";
		if (audioService != null && audioService.isPrepared()) {
			final String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
				shareTitle = this.getString(R.string.listening_to, new Object[] { trackName });
			}
			final AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (shareTitle.length() > 0) {
					shareTitle = shareTitle + " ";
				}
				shareTitle += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			final AudioItem audioItem2 = playlist.getCurrentItem();
			shareTitle = this.formatTrackText(audioItem2);
		}
		if (shareTitle.length() == 0) {
			shareTitle = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, themeId) });
		}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
		return intent;
	}
	
	/**
	 * Without the refresh menu item yet, the request is stored in refreshPending for
	 * onCreateOptionsMenu to replay.
	 */
	private void showExpandProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	
	/**
	 * Also clears any pending request, so a later onCreateOptionsMenu won't start the indicator.
	 */
	void hideExpandProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshPending = false;
	}
	
	/**
	 * Looks the seek bar up on every call, since onStop clears the field. It is enabled only while
	 * the service holds this screen's playlist; once the service is prepared, its duration becomes
	 * the maximum and its position the progress, and -1 from either shows "0:00". An unprepared
	 * service resets progress to 0 but leaves the maximum. The change listener is replaced and the
	 * buttons updated on each enabled call.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					final int max = audioService.getDuration();
					seekBar.setMax(max);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						final String timeCurrentText = TimeFormatter.format(position);
						setCurrentTime(timeCurrentText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						final String timeTotalText = TimeFormatter.format(duration);
						setTotalTime(timeTotalText);
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Posted only while the service is playing, so a paused or stopped track
						// schedules no update from here.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener3(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Hands the current playlist to the manager through its static current playlist, then sends
	 * SAVE with the same JSON file name used for loading and expanding; the manager's
	 * PLAYLIST_SAVED reply needs no handling in the receiver.
	 */
	void savePlaylist() {
		final String fileName = "Audio63631_playlist.json";
		final Intent intent = new Intent("com.dorvitor.english.Audio63631.PlaylistManager.action.SAVE", null, this, Audio63631_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
		Audio63631_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands this screen's playlist to the service and starts the list's current index, or 0
	 * without a playlist; pause and stop go to the service whatever list it holds. Prev and next
	 * move the service when it holds this list; otherwise they only move the list's current index
	 * and redraw the rows, without playing. The shuffle box toggles between SEQUENTIAL and
	 * SHUFFLE, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override
	public void onClick(final View view) {
		Intent intent = null;
		if (view != null) {
			final int viewID = view.getId();
			if (viewID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int trackID = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackID);
					// PLAYER_TYPE 0 is the same value onStart sends when binding.
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63631");
				}
			}
			else if (viewID == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewID == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (viewID == R.id.prev) {
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					final BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.next) {
				if (isPlaylistPlaying()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.indicator_shuffle_box) {
				final PlayOrder playOrder = this.getPlaylistMode();
				if (playOrder == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat_box) {
				final RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * Each menu item carries the list row in its item ID and the action in its group ID.
	 * listOffset turns the row into a playlist index, and an item ID of -1 goes to the superclass.
	 * Group 3 maps to RingtoneManager.TYPE_ALARM.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean consumed = false;
		final int itemID = item.getItemId();
		if (itemID != -1) {
			// Example: with listOffset 0, the row at position 2 acts on playlist index 2.
			final int selectedPosition = itemID + listOffset;
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						setRingtone(selectedPosition, RingtoneManager.TYPE_RINGTONE);
					}
					consumed = true;
					break;
				case 2:
					if (notificationEnabled) {
						setRingtone(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
					}
					consumed = true;
					break;
				case 3:
					if (alarmEnabled) {
						setRingtone(selectedPosition, RingtoneManager.TYPE_ALARM);
					}
					consumed = true;
					break;
				case 4:
					// Shares the selected row's item, not the playing track; a missing playlist or
					// item shows a toast instead.
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(selectedPosition);
							if (audioItem != null) {
								String shareTitle = this.formatTrackText(audioItem);
								if (shareTitle.length() == 0) {
									shareTitle = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, themeId) });
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareTitle);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					consumed = true;
					break;
				case 6:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// The item is kept in pendingItem for onPrepareDialog(3), which starts
							// the fetch when the progress dialog is shown.
							pendingItem = audioItem;
							this.showDialog(3);
						}
					}
					consumed = true;
					break;
				case 11:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(selectedPosition);
						// Groups 11 and 12 download a cacheable, non-live item, with auto-play on
						// for 11 and off for 12. A bound cache service is called directly;
						// otherwise a DOWNLOAD intent starts AudioCacheService with the URI and
						// the auto-play flag.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							}
							else {
								final Intent intent6 = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent6.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
								intent6.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
								this.startService(intent6);
							}
							Analytics.sendEvent("Audio", "Play", "Audio63631");
						}
					}
					consumed = true;
					break;
				case 12:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							}
							else {
								final Intent intent7 = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent7.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
								intent7.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
								this.startService(intent7);
							}
						}
					}
					consumed = true;
					break;
				case 13:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					consumed = true;
					break;
				case 14:
					// Groups 14 and 15 both play the selected row.
					this.playTrack(selectedPosition);
					Analytics.sendEvent("Audio", "Play", "Audio63631");
					consumed = true;
					break;
				case 15:
					this.playTrack(selectedPosition);
					Analytics.sendEvent("Audio", "Play", "Audio63631");
					consumed = true;
					break;
				case 16:
					if (audioService != null && playlist != null) {
						boolean isTrackPlaylistPlaying = false;
						final Playlist servicePlaylist = audioService.getPlaylist();
						// Groups 16 and 17 pause or stop only when the selected row is the current
						// track of the playlist the service holds; any other row does nothing.
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedPosition)) {
							isTrackPlaylistPlaying = true;
						}
						if (isTrackPlaylistPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					consumed = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isTrackPlaylistPlaying = false;
						final Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedPosition)) {
							isTrackPlaylistPlaying = true;
						}
						if (isTrackPlaylistPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							this.startService(serviceIntent);
						}
					}
					consumed = true;
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean listRefreshRequired = false;
						boolean isTrackPlaylistPlaying = false;
						final Playlist servicePlaylist = audioService.getPlaylist();
						// Group 18 restarts a track from 0. For the current track the service
						// seeks to 0 and the cache service's stored position is reset too; for any
						// other row only the stored position is reset, which needs the cache
						// service. The rows redraw after either.
						if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedPosition)) {
							isTrackPlaylistPlaying = true;
						}
						if (isTrackPlaylistPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(selectedPosition), 0);
							}
							listRefreshRequired = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(selectedPosition), 0);
							listRefreshRequired = true;
						}
						if (listRefreshRequired) {
							final BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					consumed = true;
					break;
				case 19:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(selectedPosition);
						if (audioItem != null) {
							// Group 19 deletes the cached file through a bound cache service, or
							// with a DELETE intent otherwise.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							}
							else {
								final Intent intent8 = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent8.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
								this.startService(intent8);
							}
						}
					}
					consumed = true;
					break;
				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}
	
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.audio_list);
		// Inflates the playback controls into the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the ID from its own layout.
			stub.setInflatedId(View.NO_ID);
			final View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				final TextView trackTitle = (TextView)stubView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// An unparsable colour leaves the title in its default colour.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ex) {}
				}
			}
		}
		// The buttons and indicator boxes all route to onClick; any view missing from the layout
		// is skipped.
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		final View repeatBox = this.findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		Analytics.initTrackers(this);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, Audio63631.homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		final ListView listView = this.getListView();
		this.registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio63631_background_image);
		}
		boolean hasTrackInfo = false;
		if (savedState != null) {
			// hasTrackInfo becomes true when the dialog was showing or a fetch was under way.
			hasTrackInfo = (showingTrackInfo = savedState.getBoolean("ShowingTrackInfo"));
			pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		// Only a fresh creation may auto-play track 0, through updateListAdapter.
		initialLoad = (savedState == null);
		// A manager already loading or expanding is left to finish, and its reply arrives through
		// the receiver registered in onStart. Otherwise an expandable list is requested with LOAD,
		// and a plain list is built here from the four resource arrays and shown at once.
		if (!Audio63631_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63631_track_types, R.array.Audio63631_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; the maximum age drops to 0 when the track-info dialog
				// was showing or a fetch was under way.
				long maxPlaylistAge = 86400000L;
				if (showingTrackInfo || hasTrackInfo) {
					maxPlaylistAge = 0L;
				}
				final String fileName = "Audio63631_playlist.json";
				final Intent loadPlaylist = new Intent("com.dorvitor.english.Audio63631.PlaylistManager.action.LOAD", null, this, Audio63631_PlaylistManager.class);
				loadPlaylist.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
				loadPlaylist.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
				this.startService(loadPlaylist);
			}
			else {
				final String playlistID = "Audio63631/playlist_470565_492409_63631";
				playlist = new PlaylistBuilder(this).setId(playlistID).setTracks(this, R.array.Audio63631_track_files, R.array.Audio63631_track_titles, R.array.Audio63631_track_descriptions, R.array.Audio63631_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
				updateListAdapter(listView);
			}
		}
		else {
			// On a fresh creation the expandable flag is computed here; after recreation it keeps
			// the value read from saved state.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63631_track_types, R.array.Audio63631_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63631_PlaylistManager.isExpanding(this)) {
				showExpandProgress();
			}
		}
		// The volume keys change media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		// Records the display's current rotation in displayRotation.
		final WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Offers track info (group 6) and groups 1 to 4 by their flags; the ringtone item also needs
	 * hasPhoneService(). Item IDs are the raw list position, and onContextItemSelected adds
	 * listOffset to them.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo context = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int selectedPosition = context.position + listOffset;
		// Rows outside the playlist get no header and no items.
		if (playlist != null && playlist.isValidIndex(selectedPosition)) {
			final AudioItem audioItem = playlist.getItem(selectedPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, context.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, context.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, context.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, context.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, context.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
	 * to fill; dialog 3 is the indeterminate progress shown while info is fetched, with a cancel
	 * listener; dialog 0 comes from DialogFactory. onCreateDialog runs once per ID and
	 * onPrepareDialog before each showing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogDismissClickListener(this)).setOnCancelListener(new DialogDismissCancelListener(this)).create();
			}
			case 3: {
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new MetadataCancelListener(this));
				return progress;
			}
			case 0: {
				return DialogFactory.create(this);
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider menuProvider = (ShareActionProvider)item.getActionProvider();
				if (menuProvider != null) {
					menuProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once here, so it reflects the track at the time
					// the menu was created.
					menuProvider.setShareIntent(this.createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(menuInflater, menu);
		// The refresh item stays only when needRefreshAction is set; a progress request stored in
		// refreshPending starts now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				this.showExpandProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Stops the blinker, cancels a running fetch and drops the service reference and background
	 * drawables; binding and receivers are undone in onStop, which runs before this.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		// Negative indices, possible only with a negative listOffset, are ignored.
		final int selectedPosition = position + listOffset;
		if (selectedPosition >= 0) {
			this.playTrack(selectedPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63631");
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(stopIntent);
				}
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first so the list can return to it when the expanded
				// playlist is shown.
				savePreferences();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63631");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				consumed = true;
				break;
			}
			case R.id.share: {
				final Intent shareIntent = createShareIntent();
				this.startActivity(shareIntent);
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				// The shuffle items leave consumed false, so ActionBarHelper.handleMenuItem and
				// then the superclass still see them.
				setPlaylistMode(PlayOrder.SHUFFLE, (String)null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlayOrder.SEQUENTIAL, (String)null);
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists; without one they
				// fall through to ActionBarHelper and the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
					break;
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					final boolean isTrackPlaylistPlaying = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
					if (isTrackPlaylistPlaying && playlist.getCurrentIndex() != -1) {
						// Scrolls to the current track when the service holds this playlist,
						// turning the index into a row by subtracting listOffset; any other case
						// shows no_current_track.
						getListView().setSelection(playlist.getCurrentIndex() - listOffset);
						consumed = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
		}
		if (!consumed && !ActionBarHelper.handleMenuItem(this, item)) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Saves list position and player state whenever the screen leaves the foreground.
		savePreferences();
		retainingConfig = false;
	}
	
	/**
	 * For dialog 2 it fills the view from the trackInfo* fields, hiding the heading, divider and
	 * text of each empty field. For dialog 3 it starts the fetch: live
	 * streams use RemoteTrackInfoTask, assets use MetadataRetrieverTask and other files use
	 * MetadataLoadTask. Results arrive through the listeners.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Filling happens only while showingTrackInfo is set and the view was created.
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the scroll view's queue, so it runs after this pass has
							// set the text.
							scrollView.post(new ScrollToPositionRunnable5(this, scrollView));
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
		}
		else if (id == 3) {
			if (pendingItem != null) {
				final AudioItem audioItem = pendingItem;
				// The fetch result comes back through the listener built here with the same item.
				if (audioItem.getType().isLiveStream()) {
					final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new ShowOnlineTrackInfoListener2(this, audioItem));
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { audioItem.getUri() });
				}
				else {
					final ShowMetadataInfoListener2 listener = new ShowMetadataInfoListener2(this, audioItem);
					final boolean useRetriever = audioItem.isAsset();
					if (useRetriever) {
						final MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(listener);
						trackInfoTask = retrieverTask;
						try {
							final AssetManager am = this.getAssets();
							// Asset paths are relative to the playlist folder when it is set.
							// Example: folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
							String fileName = audioItem.getUri();
							final String folder = (playlist != null) ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							final AssetFileDescriptor fd = am.openFd(fileName);
							retrieverTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException e1) {
							e1.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowErrorInfoTask2(this, audioItem));
							}
						}
					}
					else {
						final MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else {
				// Dialog 3 without a pending item posts the failure runnable and logs an analytics
				// event.
				if (handler != null) {
					handler.post(new TrackInfoFailureRunnable2(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu is shown; any
		// repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final PlayOrder playOrder = this.getPlaylistMode();
				int modeID = (playOrder == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem modeItem = shuffleMenu.findItem(modeID);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final RepeatMode repeatMode = this.getRepeatMode();
				int modeID = 0;
				switch (repeatMode) {
					case OFF:
						modeID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeID = R.id.repeat_mode_all;
						break;
					default:
						modeID = R.id.repeat_mode_off;
						break;
				}
				final MenuItem modeItem2 = repeatMenu.findItem(modeID);
				if (modeItem2 != null) {
					modeItem2.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist reports the restart to LifecycleTracker.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle inState) {
		super.onRestoreInstanceState(inState);
		listState = inState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is applied once and then cleared, so later resumes keep the user's
		// scroll.
		if (listState != null) {
			this.getListView().onRestoreInstanceState(listState);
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
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys match the ones onCreate and onRestoreInstanceState read. The dialog's scroll
		// offset is written only while the track-info dialog shows; otherwise no TrackInfoScrollY
		// key is saved and onCreate reads 0.
		listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View trackInfoView2 = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoView2 != null) {
				trackInfoScrollY = trackInfoView2.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to AudioService with BIND_AUTO_CREATE and registers three receivers. Each step
	 * is guarded so a repeated onStart doesn't bind or register twice. onStop undoes each one, so
	 * keep the two methods paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent is a START action carrying PLAYER_TYPE 0, the same type the play
			// button sends.
			final Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Audio63631$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new Audio63631$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new Audio63631$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs after the receivers are registered, so the controls reflect any service already
		// held in audioService at once.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved when the screen stops, unless the manager is already saving
		// or expanding.
		if (playlistExpandable) {
			if (!Audio63631_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinds when a bind was made or requested, and clears both flags so the next onStart
		// binds again.
		if (serviceBound || bindRequested) {
			this.unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next updateSeekBar and setTrackTitle look them up
		// afresh; the progress indicator is hidden and its pending request cleared.
		trackTitleView = null;
		seekBar = null;
		hideExpandProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
}
