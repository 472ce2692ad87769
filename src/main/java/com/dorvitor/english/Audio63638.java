/*
 * Runs the audio playlist screen: a track list backed by a Playlist, transport buttons, shuffle
 * and repeat indicators, a share action, a per-track context menu and track-info dialogs. onCreate
 * either builds the playlist directly from resource arrays or starts the playlist manager service,
 * whose reply is applied by the playlist manager receiver. onStart binds the audio service and
 * registers three receivers; onStop unbinds and unregisters them, so broadcasts are handled only
 * between these two calls. Playback requests hand the activity's playlist to the service with
 * setPlaylist and refresh, then send an action intent through startService. Shuffle and repeat
 * modes persist in the "com.dorvitor.english.AudioActivity" preferences, and the list scroll
 * position persists in the activity's own preferences.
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

public class Audio63638 extends SherlockListActivity implements
		View.OnClickListener {
	private static boolean firstRun = true;
	private ImageView backgroundImage;
	private MenuItem refreshMenuItem;
	/**
	 * Feature switches fixed at their initial values. They decide both whether the share menu and
	 * the context-menu entries are added and whether the matching actions run.
	 */
	private boolean shareMenuEnabled = true;
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Added to a list row position to get a playlist index, and subtracted to go back. With 0, row
	 * 3 is track 3.
	 */
	private int listOffset;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist can be expanded
	 * and survives recreation through the state bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a progress request made before the refresh menu item existed. onCreateOptionsMenu
	 * applies it once the item is created.
	 */
	private boolean progressPending;
	private boolean playlistExpandable;
	PlaylistLoader pendingLoader;
	private Audio63638$AudioServiceReceiver audioServiceReceiver;
	private Audio63638$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63638$PlaylistManagerReceiver playlistManagerReceiver;
	private boolean retainedForConfigChange;
	/**
	 * Theme index for the action bar. The value -1 means none has been chosen yet, and onCreate
	 * then fills it from ActionBarHelper.getThemeId.
	 */
	int selectedIndex = -1;
	/**
	 * The screen's playlist. The playlist manager receiver replaces it when a load or expansion
	 * completes, and it stays null until one of the onCreate paths provides it.
	 */
	Playlist playlist;
	/**
	 * List state held from onRestoreInstanceState until onResume applies it to the list view.
	 */
	private Parcelable savedListState;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType playerSource = PlayerType.STREAM;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * The bound player service. It is null whenever no service is attached, including after
	 * onDestroy, so callers test it or go through isPlayingThisPlaylist.
	 */
	AudioService audioService;
	AudioCacheService audioCacheService;

	private Toast toast = null;
	SeekBar seekBar;
	/**
	 * serviceBound records a live connection and bindRequested records a bind that is still
	 * pending. Together they stop onStart from binding twice and tell onStop when to unbind.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean cacheBound;
	boolean blinkHidden = false;

	private View trackInfoView;
	/**
	 * Dialog ids for showDialog. DIALOG_GET_TRACK_INFO shows a progress dialog whose preparation
	 * starts the metadata fetch.
	 */
	private static final int DIALOG_MENU = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched. It is saved in the state bundle, and its presence on
	 * recreation disables the playlist cache age.
	 */
	AudioItem pendingTrackInfoItem;
	int trackInfoScrollY;
	private CacheRefreshTask5 cacheRefreshTask;
	TrackInfoTask trackInfoLoader;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * True only for a fresh creation, so a recreation after rotation never triggers the one-time
	 * autoplay in updateListAdapter.
	 */
	boolean needsInitialLoad;
	/**
	 * The last text given to setTrackTitle. The audio service receiver compares it with the "no
	 * track" placeholder, and it is saved across recreation.
	 */
	String statusText;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ServiceConnection audioServiceConnection = new PlayerServiceConnection4(
			this);
	private ServiceConnection audioCacheServiceConnection = new CacheServiceConnection13(
			this);
	/**
	 * Started while playback is paused and stopped for the other player states.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable9(this));
	/**
	 * Posted to the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable seekRunnable = new ProgressUpdateRunnable6(this);

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Creates the list adapter on the first call and later only swaps in the current playlist. It
	 * then restores the saved scroll position and may start the one-time autoplay.
	 */
	void updateListAdapter(final ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63638));
			} else {
				final PlaylistAdapter listAdapter = (PlaylistAdapter) this
						.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			// Restore the saved list position
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// listIndex and listTop are written by savePlaybackPosition. With nothing stored, both
			// default to 0, which is the top of the list.
			if (settings != null) {
				final int index = settings.getInt("listIndex", 0);
				final int top = settings.getInt("listTop", 0);
				this.getListView().setSelectionFromTop(index, top);
			}
			// Autoplay of track 0 happens only when the service is idle (stopped) on a different
			// playlist. needsInitialLoad is cleared only once both the playlist and the service
			// are available. A call made before binding therefore leaves the autoplay pending.
			if (needsInitialLoad && playlist != null && audioService != null) {
				final boolean isCurrentList = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() && !isCurrentList) {
					this.playTrack(0);
				}
				needsInitialLoad = false;
			}
		}
	}

	/**
	 * SEQUENTIAL and any order other than SHUFFLE show the "off" icon. The method does nothing
	 * when the layout has no shuffle indicator.
	 */
	void updateShuffleIndicator(final PlayOrder mode) {
		final ImageView shuffle = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffle.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffle.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist first and then to the service's playlist, which
	 * may be the same object.
	 */
	private void setShuffleMode(final PlayOrder order, final String message) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceItems = null;
		if (audioService != null) {
			serviceItems = audioService.getPlaylist();
		}
		if (serviceItems != null) {
			serviceItems.setPlayOrder(order);
			// The service list is shuffled only when its order differs from the activity's. When
			// both are the same object, the list was already shuffled above and is not shuffled
			// again into a different order.
			if (order == PlayOrder.SHUFFLE) {
				boolean needsShuffling = true;
				if (playlist != null) {
					needsShuffling = !serviceItems.hasSameOrder(playlist);
				}
				if (needsShuffling) {
					serviceItems.shuffle();
				}
			}
		}
		// Update indicator
		updateShuffleIndicator(order);
		// Update preferences
		final SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		// Menu selections pass null and show no toast; indicator taps pass a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	void updateRepeatIndicator(final RepeatMode mode) {
		final ImageView repeat = (ImageView) this
				.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeat.setImageDrawable(this.getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the repeat mode is given to the service directly rather than to the
	 * service's playlist.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		// Update indicator
		updateRepeatIndicator(mode);
		// Update preferences
		final SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, with its text replaced on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(final boolean isPlaying) {
		// Exactly one of the two buttons is visible. Pause shows only if the caller reports
		// playing and the service plays this playlist; playback of another playlist shows the play
		// button.
		final boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Builds the "listening to" text for a track: title (artist, album, year)
	private String buildListeningText(final AudioItem track) {
		String title = "";
		String extra = "";
		if (track != null) {
			extra = track.getTitle();
			if (extra != null && extra.length() > 0) {
				title = extra;
				final String artist = track.getArtist();
				final String album = track.getAlbum();
				final String year = track.getYear();
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// The parenthesis lists only non-empty parts, in the order artist, album, year.
				// For example, title T with no artist, album B and year Y gives "T (B, Y)", and
				// with only year Y it gives "T (Y)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				// Items that ask for their URI to be shared get it appended after a space.
				if (track.shouldShareUri() == true) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.getUri();
				}
			} else {
				extra = track.getUri();
				if (extra != null && extra.length() > 0) {
					title = track.getUri();
				}
			}
		}
		// The result is never empty even when the track is null, because the listening_to format
		// adds its own text around the title.
		return this.getString(R.string.listening_to, title);
	}

	final void setTrackTitle(final String message) {
		// statusText is updated even when the view is missing, so saved state and the receivers'
		// placeholder checks see the latest text.
		statusText = message;
		// The view reference is cleared in onStop and playTrack, so it is looked up again here.
		if (trackTitleView == null) {
			this.trackTitleView = (TextView) this
					.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(message);
		}
	}

	private void setTotalTime(final String time) {
		if (totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	void setCurrentTime(final String time) {
		if (currentTimeView == null) {
			this.currentTimeView = (TextView) this
					.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds an empty playlist with the fixed id and the current modes and publishes it through
	 * the manager's static holder. It then asks the manager to fill it from the resource arrays
	 * named in the extras.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent(
				"com.dorvitor.english.Audio63638.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63638_PlaylistManager.class);
		final Playlist playlist = new PlaylistBuilder(this)
				.setId("Audio63638/playlist_470565_492409_63638")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		// If the builder gives no playlist, the user is told and the list is rebound with the
		// existing playlist.
		if (playlist != null) {
			Audio63638_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63638_track_files);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63638_track_titles);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63638_track_descriptions);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63638_track_types);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63638_playlist.json");
			// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does
			// not call savePlaylist.
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			this.startService(intent);
			// The progress stays up until the receiver's expanded or ERROR_EXPANDING handling
			// hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
	}

	/**
	 * Reads the mode from the shared preferences, defaulting to OFF. For example, nothing stored
	 * gives "OFF", which becomes RepeatMode.OFF. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// The playlist, then the service, then OFF are consulted only when preferences were
		// unavailable.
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
	 * Mirrors getRepeatMode for the play order, defaulting to SEQUENTIAL when nothing is stored.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		final SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			playOrder = PlayOrder.valueOf(preferences.getString(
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

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.audio_list);
		// The transport controls live in a stub that is replaced here. If inflation yields
		// nothing, the stub is hidden and every control lookup below finds null.
		final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		View inflated = null;
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				final TextView title = (TextView) inflated
						.findViewById(R.id.track_title);
				if (title != null) {
					try {
						final int color = ColorParser.parse("#bebebe");
						title.setTextColor(color);
					} catch (final IllegalArgumentException e) {
						// Keep color from layout
					}
				}
			}
		}
		// Music controls
		if (playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) this
				.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) this
				.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final View shuffleBox = this
				.findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		final View repeatBox = this.findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		Analytics.initTrackers(this);
		if (selectedIndex == -1) {
			selectedIndex = ActionBarHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, selectedIndex);
		}
		final ListView lv1 = this.getListView();
		this.registerForContextMenu(lv1);
		boolean hasSavedState = false;
		// The background is loaded through BackgroundImageLoader, and onDestroy releases it.
		backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio63638_background_image);
		}
		// Restores the track-info dialog contents, the status text and the refresh flags that
		// onSaveInstanceState wrote.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress marks the state as saved, which sets the cache age
			// below to 0.
			if (pendingTrackInfoItem != null) {
				hasSavedState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		needsInitialLoad = savedInstanceState == null;
		// When the manager is idle, an expandable playlist is requested from the manager and
		// arrives later through the receiver. A non-expandable one is built here from the resource
		// arrays and bound at once.
		if (!Audio63638_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63638_track_types,
					R.array.Audio63638_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Don't refresh if track info is being shown or fetched
				long maxAge = !showingTrackInfo && !hasSavedState ? 86400000L : 0L;
				final Intent playlistManagerIntent = new Intent(
						"com.dorvitor.english.Audio63638.PlaylistManager.action.LOAD",
						null, this, Audio63638_PlaylistManager.class);
				playlistManagerIntent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.FILENAME",
						"Audio63638_playlist.json");
				playlistManagerIntent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(playlistManagerIntent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio63638/playlist_470565_492409_63638")
						.setTracks(this,
								R.array.Audio63638_track_files,
								R.array.Audio63638_track_titles,
								R.array.Audio63638_track_descriptions,
								R.array.Audio63638_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				updateListAdapter(lv1);
			}
		} else {
			// Playlist manager is busy, wait until it finishes
			if (savedInstanceState == null) {
				// Recomputed only on a fresh creation; after recreation the restored flags are
				// kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63638_track_types,
						R.array.Audio63638_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63638_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		final Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		final MenuInflater menuInflater = this.getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share menu
		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(menuInflater, menu);
		// Refresh menu
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Stops timeBlinker and cancels any running track-info fetch so neither acts on the
		// destroyed screen.
		timeBlinker.stop();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		// Cleared so later callbacks find no service; the unbinding itself happens in onStop.
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				processed = true;
				break;
			// The scroll position is saved before expansion so the rebound list returns to the
			// same rows.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63638");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				processed = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// The three repeat choices apply only once a playlist exists; otherwise the item
				// goes on to ActionBarHelper and the superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			// Scrolls to the service's current track minus listOffset, so index 5 with offset 0
			// selects row 5. Without playback of this playlist, or with index -1, a "no current
			// track" toast shows instead.
			case R.id.goto_current_track:
				if (playlist != null) {
					final AudioService service = audioService;
					if (isPlayingThisPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
						getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
						processed = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				processed = true;
				break;
		}
		return processed || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Save list position for later
		savePlaybackPosition();
		this.retainedForConfigChange = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Shuffle radio button
		MenuItem item = menu
				.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the radio item that matches the stored order, so the submenu reflects the
				// indicator taps as well.
				item = subMenu
						.findItem((getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// Repeat radio button
		item = menu
				.findItem(R.id.repeat_mode);
		if (item != null) {
			int itemID = R.id.repeat_mode_off;
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the "off" item.
				switch (repeatMode) {
					case OFF:
						itemID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemID = R.id.repeat_mode_all;
						break;
					default:
						itemID = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemID);
				if (item != null) {
					item.setChecked(true);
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
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restore previous list state
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Load saved list state
		if (savedListState != null) {
			this.getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainNonConfigurationInstance();
	}

	/*
	 * Save the list position and playlist state for later retrieval.
	 */
	private void savePlaybackPosition() {
		// Records the first visible row and its pixel offset. For example, row 12 scrolled up by
		// 30 px stores listIndex 12 and listTop -30; an empty list stores top 0.
		final int index = this.getListView().getFirstVisiblePosition();
		final View child = this.getListView().getChildAt(0);
		final int top = (child == null) ? 0 : child.getTop();
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// Also save the playlist state
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		savedListState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is showing. Otherwise the bundle
		// carries no TrackInfoScrollY and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Track info
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Refresh action
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status text
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(),
				selectedIndex);
		playerSource = PodcastPreferences.getPlayerType(this);
		// Bind to service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent playIntent = new Intent("com.dorvitor.english.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Register receiver for player service
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63638$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Register receiver for set ringtone service
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63638$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Register receiver for playlist manager service
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63638$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// If the service is not attached yet, this only disables the seek bar.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio63638_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// Cancel the cache refresh task if running
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbind from audio player service
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unregister broadcast receivers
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
		// Clears the cached view references so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		// The receivers are gone, so no later broadcast would hide the progress. It is hidden here
		// instead.
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MENU:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener3(this))
					.setOnCancelListener(
							new DialogCancelListener3(this))
					.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			dialog.setOnCancelListener(new DialogCancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each info row (heading, separator line and text) is shown only when its value is
			// non-empty and hidden as a whole otherwise. An empty title shows the "no title" text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(this
								.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posted to the scroll view so the runnable runs after the current
							// layout pass rather than immediately.
							sv.post(new ScrollRunnable2(this, sv));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// Chooses a loader by item kind. Live streams use RemoteTrackInfoTask on the URI,
			// packaged assets use MetadataRetrieverTask on an asset descriptor, and any other item
			// uses MetadataLoadTask on the URI.
			AudioItem runItem = pendingTrackInfoItem;
			if (runItem != null) {
				if (runItem.getType().isLiveStream()) {
					pendingTrackInfoItem = runItem;
					final StreamMetadataListener resultListener = new StreamMetadataListener(
							this, runItem);
					final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(resultListener);
					trackInfoLoader = remoteTask;
					remoteTask.execute(new String[] { runItem.getUri() });
				} else {
					pendingTrackInfoItem = runItem;
					final TrackMetadataListener resultListener = new TrackMetadataListener(
							this, runItem);
					if (runItem.isAsset()) {
						final MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(resultListener);
						trackInfoLoader = retrieverTask;
						try {
							final String runPath = runItem.getUri();
							final String runDir = (playlist != null) ? playlist.getFolder() : null;
							String assetPath = runPath;
							// A non-empty playlist folder is prefixed, so folder "audio" and URI
							// "a.mp3" open "audio/a.mp3". An empty or null folder opens the URI as
							// is.
							if (runDir != null && !"".equals(runDir)) {
								assetPath = runDir + "/" + runPath;
							}
							retrieverTask.execute(new AssetFileDescriptor[] { getAssets().openFd(
									assetPath) });
						} catch (final IOException e) {
							// When the asset cannot be opened, the task and the pending item are
							// dropped and an error runnable is posted for the item.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable7(this,
										runItem));
							}
						}
					} else {
						final MetadataLoadTask loadTask = new MetadataLoadTask(resultListener);
						trackInfoLoader = loadTask;
						loadTask.execute(new String[] { runItem.getUri() });
					}
				}
			} else {
				// With no item to inspect, only an error runnable is posted and the failure is
				// tracked.
				if (handler != null) {
					handler.post(new UnableToGetInfoRunnable2(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_MENU) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	protected void onListItemClick(final ListView list, final View v, final int position,
			final long id) {
		// The list position is turned into a playlist index. A negative result does not play, but
		// the click still reaches the superclass.
		final int relativePosition = listOffset + position;
		if (relativePosition >= 0) {
			playTrack(relativePosition);
			Analytics.sendEvent("Audio", "Play", "Audio63638");
		}
		super.onListItemClick(list, v, position, id);
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int buttonId = view.getId();
			if (buttonId == R.id.play) {
				// Play button
				if (audioService != null) {
					// The service gets this screen's playlist before the play intent, so it plays
					// the playlist's current index, or index 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService
							.getPlayAction(), null, this, audioService
							.getClass());
					intent
							.putExtra(
									"com.dorvitor.english.extra.TRACK_INDEX",
									(playlist != null) ? playlist
											.getCurrentIndex()
											: 0);
					intent.putExtra(
							"com.dorvitor.english.extra.PLAYER_TYPE",
							0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63638");
				}
			} else if (buttonId == R.id.pause) {
				// Pause button
				if (audioService != null) {
					startService(new Intent(audioService
							.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (buttonId == R.id.stop) {
				// Stop button
				if (audioService != null) {
					startService(new Intent(audioService
							.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (buttonId == R.id.prev) {
				// When the service plays this playlist it moves the track. Otherwise only the
				// local playlist cursor moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService
							.getPreviousAction(), null, this, audioService
							.getClass()));
				} else if (playlist != null) {
					playlist
							.previous();
					final BaseAdapter adapter = (BaseAdapter) this
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				// Next button
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService
							.getNextAction(), null, this, audioService
							.getClass()));
				} else if (playlist != null) {
					playlist
							.next(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter) this
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle_box) {
				// Shuffle indicator
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, this
							.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, this
							.getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat_box) {
				// Repeat indicator
				switch (getRepeatMode()) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, this
								.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, this
								.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, this
								.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info). The item id carries the list row, which onContextItemSelected turns back into a
		// playlist index.
		final int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist
					.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				// An index without an item still gets a header, but no track-info entry.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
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

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as a
		// device without a phone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean processed = false;
		final int itemID = item.getItemId();
		// Item id -1 is skipped. Otherwise the row id plus listOffset gives the playlist index
		// used by every case.
		if (itemID != -1) {
			final int groupID = item.getGroupId();
			final int position = listOffset + itemID;
			switch (groupID) {
				case 1:
					if (ringtoneEnabled) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					processed = true;
					break;
				case 2:
					if (notificationEnabled) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					processed = true;
					break;
				case 3:
					if (alarmEnabled) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					processed = true;
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist
									.getItem(position);
							if (audioItem != null) {
								// Create and fire off the intent to share
								String text = buildListeningText(audioItem);
								// Fall back to the app title when there is no text
								if (text.length() == 0) {
									text = this
											.getString(R.string.listening_to,
													ActionBarHelper
															.getTitle(this, selectedIndex));
								}
								intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					processed = true;
					break;
				case 6: // Track info
					if (playlist != null) {
						final AudioItem audioItem = playlist
								.getItem(position);
						if (audioItem != null) {
							// The item is stored before showDialog, because onPrepareDialog for
							// DIALOG_GET_TRACK_INFO reads it to start the fetch.
							pendingTrackInfoItem = audioItem;
							showDialog(Audio63638.DIALOG_GET_TRACK_INFO);
						}
					}
					processed = true;
					break;
				case 11: // Download audio track and play it
					{
						if (playlist != null) {
							final AudioItem audioItem = playlist
									.getItem(position);
							if (audioItem != null) {
								boolean isStreamItem = audioItem
										.getType().isLiveStream();
								// Only cacheable, non-stream items are downloaded. The bound cache
								// service is used when present; otherwise an intent with the
								// FROM_URI and AUTOPLAY extras starts it.
								if (audioItem.isCacheable()
										&& !isStreamItem) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(
												audioItem.getUri(), false, true);
									} else {
										// Ask the cache service via intent
										final Intent intent = new Intent(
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
									Analytics.sendEvent("Audio", "Play", "Audio63638");
								}
							}
						}
					}
					processed = true;
					break;
				case 12: // Download audio track
					if (playlist != null) {
						final AudioItem audioItem = playlist
								.getItem(position);
						if (audioItem != null) {
							boolean isStreamItem = audioItem
									.getType().isLiveStream();
							if (audioItem.isCacheable()
									&& !isStreamItem) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											audioItem.getUri(), false, false);
								} else {
									// Ask the cache service via intent
									final Intent intent = new Intent(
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
					processed = true;
					break;
				case 13:
					// Cancelling works only through a bound cache service; there is no intent
					// fallback.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist
								.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem
									.getUri());
						}
					}
					processed = true;
					break;
				case 14: // Play this track
					playTrack(position);
					Analytics.sendEvent("Audio", "Play", "Audio63638");
					processed = true;
					break;
				case 15: // Play this track
					playTrack(position);
					Analytics.sendEvent("Audio", "Play", "Audio63638");
					processed = true;
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pause (16) and stop (17) act only when the service holds this playlist
						// and the chosen row is its current track. The service's auto-resume is
						// turned off first.
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService
									.getPauseAction(), null, this, audioService
									.getClass()));
						}
					}
					processed = true;
					break;
				case 17:
					if (audioService != null && playlist != null) {
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService
									.getStopAction(), null, this, audioService
									.getClass()));
						}
					}
					processed = true;
					break;
				case 18: // Reset playback position
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// For the playing track, the service seeks to 0 and the cached position is
						// zeroed. For another track, only the cached position is zeroed, and only
						// if the cache service is bound. The list is redrawn only when something
						// was reset.
						if (playlist
								.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService
										.setPosition(playlist.getItemUri(position), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService
									.setPosition(playlist.getItemUri(position), 0);
							reset = true;
						}
						if (reset) {
							final BaseAdapter listAdapter = (BaseAdapter) this
									.getListAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
					processed = true;
					break;
				case 19: // Remove cached audio track
					if (playlist != null) {
						final AudioItem audioItem = playlist
								.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem
										.getUri());
							} else {
								// Ask the cache service via intent
								final Intent intent = new Intent(
										"com.dorvitor.english.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dorvitor.english.extra.FROM_URI",
										audioItem.getUri());
								startService(intent);
							}
						}
					}
					processed = true;
					break;
			}
		}
		return processed || super.onContextItemSelected(item);
	}

	/*
	 * Builds the share intent for the current track.
	 */
	private Intent buildShareIntent() {
		String text = "";
		// A prepared service supplies its now-playing text, except for the "no track" placeholder,
		// plus the URI when the item asks for it. Otherwise the playlist's current item is used.
		if (audioService != null && audioService.isPrepared()) {
			// Retrieve text from service
			final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(this.getString(R.string.no_track))) {
				text = this.getString(R.string.listening_to, title);
			}
			final AudioItem serviceAudioItem = audioService
					.getCurrentItem();
			if (serviceAudioItem != null && serviceAudioItem.shouldShareUri() == true) {
				if (text.length() > 0) {
					text += " ";
				}
				text += serviceAudioItem.getUri();
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				final AudioItem audioItem = playlist.getCurrentItem();
				text = buildListeningText(audioItem);
			}
		}
		// Fall back to the app title when there is no text
		if (text.length() == 0) {
			text = this.getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, selectedIndex));
		}
		// Intent object to send to the share manager
		final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return intent;
	}

	/*
	 * Play the audio at the selected index.
	 * @param index Track index to play (from playlist)
	 */
	void playTrack(final int index) {
		if (playlist != null) {
			// The index is set on the playlist before the service takes it over, so the service's
			// refresh sees the chosen track.
			playlist.setCurrentIndex(index);
		}
		// The item is read through the list adapter at the same index. Without an item or a
		// service, nothing is sent.
		final AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view reference makes updateSeekBar reset the title from the service's
			// now-playing text.
			trackTitleView = null;
			if (serviceBound) {
				updateSeekBar();
			} else {
				// If the service was never bound, the play intent is also used to bind, and the
				// connection is counted as requested.
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/*
	 * Hands the given playlist to the service, keeping the service's current
	 * track selected in it when the service plays a matching playlist.
	 */
	void syncServicePlaylist(final Playlist currentPlaylist) {
		if (audioService != null && currentPlaylist != null) {
			final Playlist serviceItems = audioService.getPlaylist();
			if (serviceItems != null) {
				// When the service already holds this very object, index matching is skipped and
				// only the player state is copied.
				if (serviceItems != playlist) {
					if (!serviceItems.isSamePlaylist(currentPlaylist)) {
						// A different playlist is left alone, and the service keeps it.
						return;
					}
					// If the service list has no current index, or the given playlist's entry at
					// that index differs from the service's current item, the item is looked up in
					// the given playlist, first as an item and then by URI. An index is applied
					// only if it is valid.
					int currentIndex = serviceItems.getCurrentIndex();
					// For example, if the service's current index is 4 but the given playlist
					// holds another item at 4, the item is searched for, then its URI. If it is
					// found at 6, index 6 is set; if it is not found, the playlist's index stays
					// as it was.
					if (!currentPlaylist.isValidIndex(currentIndex)
							|| !AudioItem.isSame(currentPlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentIndex = currentPlaylist.indexOf(audioItem);
							// Fall back to the path
							if (currentIndex == -1) {
								currentIndex = currentPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (currentPlaylist.isValidIndex(currentIndex)) {
						currentPlaylist.setCurrentIndex(currentIndex);
					}
				}
				currentPlaylist.setPlayerState(audioService.getState());
			}
			// A service with no playlist at all also receives the given one here.
			audioService.setPlaylist(currentPlaylist);
			audioService.refresh();
		}
	}

	boolean isCached(final String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the cache
		// service's path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/*
	 * Asks the playlist manager to save the playlist.
	 */
	final void savePlaylist() {
		final Intent saveIntent = new Intent(
				"com.dorvitor.english.Audio63638.PlaylistManager.action.SAVE", null, this,
				Audio63638_PlaylistManager.class);
		saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63638_playlist.json");
		// The playlist is published through the manager's static holder before the request,
		// because the SAVE intent carries only the file name.
		Audio63638_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(saveIntent);
	}

	/*
	 * Sets the track at the given index as ringtone, notification or alarm sound.
	 */
	private void setRingtone(final int index, final int soundType) {
		// External storage must be mounted. Live streams are refused, and the ringtone type also
		// needs telephony, while notification and alarm sounds do not.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(index)) {
					selectedItem = playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)), Toast.LENGTH_LONG)
								.show();
					} else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
						// Start service to copy the file
						final Intent setRingtoneIntent = new Intent(this,
								SetRingtoneService.class);
						// The ringtone service receives the item, the playlist folder and the
						// sound type; its result comes back as a broadcast to the ringtone
						// receiver.
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * Returns the display name of a ringtone type.
	 */
	private String getSoundTypeName(final int soundType) {
		String finalString = "";
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				finalString = this.getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				finalString = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				finalString = this.getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ soundType);
		}
		return finalString;
	}

	final void updateSeekBar() {
		// Looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) this
				.findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the service plays this playlist, so the user cannot seek
			// in another screen's playback.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					// A position or duration of -1 shows 0:00 instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Start progress tracker, if playing
					if (audioService.isPlaying()) {
						// The first progress tick is scheduled one second after this call, and
						// only while the service is playing.
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seek bar change listener
				this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// Compared with isSamePlaylist, so a playlist object freshly loaded by the manager still
		// matches the service's copy.
		return audioService != null && playlist != null &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/*
	 * Display indeterminate progress indicator in the action bar.
	 */
	private void showRefreshProgress() {
		// Before the menu exists, only the pending flag is set. onCreateOptionsMenu applies it,
		// and the flag survives recreation through the state bundle.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/*
	 * Hide indeterminate progress indicator.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// The pending flag is cleared even when there is no menu item, so a later menu creation
		// shows no progress.
		progressPending = false;
	}

	// Members that this screen's service connections and progress runnable call.

	boolean updateState() {
		return false;
	}

	boolean isAutoResumeEnabled() {
		return false;
	}

	/** A paused player makes the current time blink. */
	void showPausedState() {
		timeBlinker.start();
	}

	/**
	 * Redraws both indicators from the stored modes.
	 */
	void refreshControls() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
}
