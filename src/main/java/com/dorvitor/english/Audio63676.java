/*
 * Runs a one-playlist audio screen. It builds or loads the track list, shows it in a list view,
 * and controls playback through a bound AudioService, with cache, ringtone, share and track-info
 * actions on the context menu. onCreate either builds a static playlist from array resources or
 * asks Audio63676_PlaylistManager to load or expand one. The manager's answers arrive through
 * receivers that onStart registers and onStop removes. onStart binds the service and onStop
 * unbinds it. Repeat mode and play order live in shared preferences and are pushed to both the
 * local playlist and the service's playlist on every change.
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

public class Audio63676 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sFirstLaunch = true;
	/**
	 * -1 means the theme is not resolved yet; onCreate looks it up once per instance.
	 */
	int themeId = -1;

	private PlayerType playerType = PlayerType.STREAM;
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Toast toast = null;
	/**
	 * serviceConnected is read by onStart, onStop and playTrack; it is set outside this class.
	 */
	boolean serviceConnected = false;
	/**
	 * True from bindService until onStop. It lets onStop unbind even when the connection callback
	 * has not run yet.
	 */
	private boolean serviceBindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;

	/**
	 * The track whose info dialog 3 is loading. It is saved across recreation under
	 * "GettingTrackInfo", and it is cleared on a load error and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	boolean showingTrackInfo;
	/**
	 * Held so that onDestroy can cancel a track-info lookup that is still running.
	 */
	TrackInfoTask trackInfoTask;
	boolean blinkHidden = false;
	PlaylistLoader pendingLoadTask;
	/**
	 * Cancelled and dropped in onStop.
	 */
	CacheRefreshTask14 cacheRefreshTask;

	Playlist playlist;
	/**
	 * True only on a fresh start without saved state. bindListAdapter clears it at its first check
	 * that has both a playlist and a service.
	 */
	boolean needsPlaylistSync;

	/**
	 * Whether the track list must be loaded or expanded by the playlist manager rather than built
	 * directly from resources. It is saved in instance state.
	 */
	private boolean playlistExpandable;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private final Handler mainHandler = new Handler();

	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is asked for before the refresh menu item exists. onCreateOptionsMenu
	 * shows the spinner once the item is created.
	 */
	private boolean refreshSpinnerPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item.
	 */
	private boolean needRefreshAction;

	boolean audioCacheServiceBound;

	/**
	 * The track-info fields below are saved to and restored from instance state, so dialog 2 can
	 * be filled again after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The last text passed to setTrackTitle. It is restored into the title view on recreation, and
	 * the service receiver compares it with the no-track string.
	 */
	String statusText;

	/**
	 * Added to list-view positions to get playlist indices, and subtracted for the reverse in
	 * goto_current_track. It is never assigned in this class, so it stays 0.
	 */
	private int listOffset;
	/**
	 * Carries the list's scroll state from onRestoreInstanceState to onResume, which applies it
	 * once and clears it.
	 */
	private Parcelable listState;

	/**
	 * Both connections receive this activity so their callbacks can fill audioService and
	 * audioCacheService.
	 */
	private ServiceConnection audioServiceConnection = new PlaybackServiceConnection12(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection35(this);

	/**
	 * Started when playback pauses and stopped for the other states, through startTimeBlink and
	 * stopTimeBlink.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable17(this));
	private Audio63676$AudioServiceReceiver audioServiceReceiver;
	private Audio63676$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63676$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configRetained;

	private View trackInfoView;
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	/**
	 * Stays -1 unless onCreate can read the default display.
	 */
	private int screenRotation = -1;

	/**
	 * updateSeekBar posts this on the seek bar one second ahead while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable11(this);

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.audio_list);

		// The music controls are inflated from a stub. NO_ID keeps the id from the inflated
		// layout's root rather than replacing it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// A color that cannot be parsed is ignored and the layout's color stays.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Use the default color (do nothing)
					}
				}
			}
		}

		// The buttons are cached in fields, so updatePlayPauseButtons reuses them and looks them
		// up only when they are missing.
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

		// Trackers are set up before the action bar setup that follows.
		Analytics.initTrackers(this);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
				homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView lv = getListView();
		// A long press on a row then opens onCreateContextMenu.
		this.registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, this.getResources(),
				R.drawable.audio63676_background_image);
		}

		// State information
		boolean activityActive = false;
		// Saved state is present only after recreation. activityActive is true when a track-info
		// dialog was open or was still loading.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			activityActive = (pendingTrackItem != null ? true : showingTrackInfo);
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
			refreshSpinnerPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may auto-start playback later in bindListAdapter.
		needsPlaylistSync = (savedInstanceState == null);

		// Load the playlist either from a file or from an array resource.
		if (Audio63676_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio63676_track_types,
						R.array.Audio63676_track_files);
			}
			// Shown now, or deferred through refreshSpinnerPending when the menu is not built yet.
			if (Audio63676_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		} else {
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Audio63676_track_types,
					R.array.Audio63676_track_files);
			// An expandable list is loaded asynchronously by the manager from
			// Audio63676_playlist.json. The list view stays unbound until PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED arrives.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age of the saved file in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000,
				// which is one day. It is 0 when a track-info dialog was open or loading.
				long maxAge = (showingTrackInfo || activityActive)
					? 0L
					: 24L * 60 * 60 * 1000;

				final Intent refreshIntent = new Intent(
					"com.dorvitor.english.Audio63676.PlaylistManager.action.LOAD",
					null,
					this,
					Audio63676_PlaylistManager.class);
				refreshIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63676_playlist.json");
				refreshIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
					maxAge);

				startService(refreshIntent);
			} else {
				// A non-expandable list is built at once from four parallel array resources, with
				// the modes from preferences, and bound right away.
				playlist =
					new PlaylistBuilder(this)
					.setId("Audio63676/playlist_470565_492409_63676")
					.setTracks(this,
						R.array.Audio63676_track_files,
						R.array.Audio63676_track_titles,
						R.array.Audio63676_track_descriptions,
						R.array.Audio63676_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(this.getClass().getName())
					.build();
				bindListAdapter(lv);
			}
		}

		// The hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		// Cache the screen rotation for this activity
		WindowManager windowManager =
			(WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		// The display can be null, in which case screenRotation keeps -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The tracker is told about restarts only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved scroll position is applied only once; clearing it keeps later resumes from
		// jumping back.
		if (listState != null) {
			ListView lv = getListView();
			lv.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListView lv = getListView();
		// Also stored in the field, so a resume without recreation can restore it too.
		listState = lv.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read while the info dialog is open. Otherwise the key is left
		// out and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(Audio63676.this);

		// serviceBindRequested stops a second bindService call between binding and the connection
		// callback. onStop unbinds and clears both flags once a bind was requested.
		if (!serviceConnected && !serviceBindRequested) {
			// Bind to the audio service
			serviceBindRequested = true;
			final Intent startAudioIntent =
				new Intent("com.dorvitor.english.audio.action.START",
					null, this, AudioService.class);
			startAudioIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service when it is not running. The binder arrives
			// later through audioServiceConnection.
			bindService(startAudioIntent, audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field, so register and unregister stay paired over any number of start/stop
		// cycles.
		if (audioServiceReceiver == null) {
			// Register for broadcasts from the audio service
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63676$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register for broadcasts from the set-ringtone service
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63676$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Register for broadcasts from the playlist manager
			IntentFilter intentFilter = new IntentFilter(
				"com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63676$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Before the service is connected, audioService is null and this only disables the seek
		// bar.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Saves the list scroll and playback details to preferences, to be read again by
		// bindListAdapter.
		savePlaybackPosition();
		configRetained = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is written to file on stop unless the manager is already saving it.
		if (playlistExpandable && !Audio63676_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind from the audio service
		if (serviceConnected || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceConnected = false;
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
		// These views are dropped and found again lazily by setTrackTitle, resetSeekBar and
		// updateSeekBar. The receivers check seekBar for null for this reason.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshSpinnerPending, so a stopped screen does not show a stale spinner on
		// its next menu build.
		hideRefreshSpinner();

		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Stops the blinker so its callbacks do not keep running after the activity is gone.
		timeBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		this.audioService = null;
		// Both the drawable and the background are cleared, so the view no longer references the
		// background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// List position plus listOffset gives the playlist index. The item id carries the raw list
		// position and the group id picks the action: 1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 info. For example, a long press on the third row gives position 2, item id 2
		// and playlist index 2.
		int position = info.position + listOffset;
		// An invalid index adds no items and no header, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item appears only on devices with a phone radio; the other sound types
			// do not depend on it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets its intent once, when the menu is built, so it shares the track
		// that was current at that moment.
		if (shareProviderEnabled) {
			MenuItem sharePlaylistItem = menu.findItem(R.id.share);
			if (sharePlaylistItem != null) {
				ShareActionProvider provider = (ShareActionProvider)
					sharePlaylistItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// The refresh item is kept only when needed. A spinner request that came before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 keeps its view in trackInfoView, which onPrepareDialog fills and
			// onSaveInstanceState reads for the scroll position.
			case 2: {
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissFlagClickListener4(this))
					.setOnCancelListener(new DismissFlagCancelListener4(this))
					.create();
			}
			break;
			// Dialog 3 is an indeterminate progress dialog shown while the track info loads. Its
			// cancel listener receives this activity.
			case 3: {
				// Progress while the track info is loaded
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelTrackInfoListener2(this));
			}
			break;
			case 0:
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is refilled on every show. Each optional field (artist, album, year, shoutcast,
		// description) shows its heading, divider line and text only when its value is non-empty;
		// otherwise all three are hidden.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A null or empty title shows the no-title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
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
				} else {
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
							// Restoring the scroll is posted so it runs after layout. It lives in
							// the description branch, so a track without a description does not
							// get its saved scroll back.
							scrollView.post(new ScrollPositionRunnable(this, scrollView));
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
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackItem = item;
					StreamInfoDialogListener listener =
						new StreamInfoDialogListener(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					pendingTrackItem = item;
					MediaMetadataDialogListener listener =
						new MediaMetadataDialogListener(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
						trackInfoTask = task;
						try {
							String trackName = item.getUri();
							String baseFolder = (playlist != null) ? playlist.getFolder() : null;
							String filename;
							// The asset path joins the folder and the name with a slash. For
							// example, folder "audio" and name "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves the name alone.
							if (baseFolder != null && !"".equals(baseFolder)) {
								filename = baseFolder + "/" + trackName;
							} else {
								filename = trackName;
							}
							task.execute(getAssets().openFd(filename));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (mainHandler != null) {
								mainHandler.post(new AssetErrorRunnable2(this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// A missing item is reported through a posted toast and an analytics event rather
				// than a lookup.
				if (mainHandler != null) {
					mainHandler.post(new TrackInfoErrorToastRunnable(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items are checked from preferences every time the menu is shown. Any order
		// other than SEQUENTIAL checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem modeItem = shuffleMenu.findItem(
					(getPlaylistMode() == PlayOrder.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on
				);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = getRepeatMode();
				int menuItemId;
				switch (mode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					// An unknown repeat mode checks "off".
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(menuItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = listOffset + position;
		// A negative playlist index is ignored and plays nothing.
		if (trackPosition >= 0) {
			playTrack(trackPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63676");
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void savePlaybackPosition() {
		// Saves the first visible row and the pixel offset of its top edge. For example, row 5
		// scrolled up by 30 px is saved as listIndex 5 and listTop -30, and bindListAdapter
		// restores both with setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = v == null ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", listTop);
				// Playback details are saved only when a playlist exists. commit writes
				// synchronously before onPause returns.
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					int currentTrack = playlist.getCurrentIndex();
					ed.putInt("currentTrack", currentTrack);
				}
				ed.commit();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean processed = false;
		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					// Stop goes through a startService intent with the service's own stop action
					// rather than a direct method call.
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so rebinding after the expand keeps the rows
				// where they were.
				savePlaybackPosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63676");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				processed = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				processed = true;
				break;
			// The shuffle items leave processed false, so ActionBarHelper and super still see them
			// after the mode is set.
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Without a playlist the repeat items are not handled and fall through to the
				// helper and super.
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
			case R.id.goto_current_track:
				if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
					// The playlist index is turned back into a list position by subtracting
					// listOffset.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
			default:
				break;
		}
		// Items not handled above go to ActionBarHelper first and to super only when the helper
		// declines them.
		if (!processed) {
			if (ActionBarHelper.handleMenuItem(this, item)) {
				processed = true;
			} else {
				processed = super.onOptionsItemSelected(item);
			}
		}

		return processed;
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean retVal = false;
		// The item id is the raw list position set in onCreateContextMenu. onCreateContextMenu
		// adds only groups 1, 2, 3, 4 and 6; the other groups below follow the same position rule.
		if (itemId != -1) {
			final int position = listOffset + itemId;
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1: // set as ringtone
					// The enabled flag is checked again, but the click counts as handled even when
					// the action is off.
					if (ringtoneEnabled) {
						setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					retVal = true;
					break;
				case 2: // set as notification sound
					if (notificationSoundEnabled) {
						setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					retVal = true;
					break;
				case 3: // set as alarm sound
					if (alarmSoundEnabled) {
						setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
					}
					retVal = true;
					break;
				case 4: // share
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if (trackItem != null) {
								String nowPlayingText = buildNowPlayingText(trackItem);
								// An empty text is replaced by the listening-to string built from
								// the app title.
								if (nowPlayingText.length() == 0) {
									int resId = R.string.listening_to;
									nowPlayingText =
										getString(resId, ActionBarHelper.getTitle(this, themeId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					retVal = true;
					break;
				case 6: { // track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.getType().isLiveStream();
							// Stores the item first, because showing dialog 3 runs
							// onPrepareDialog, which reads pendingTrackItem to start the lookup.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					retVal = true;
				}
				break;
				case 11: { // download and play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Only cacheable tracks that are not live streams are downloaded. A
							// bound cache service is called directly; otherwise AudioCacheService
							// is started with a DOWNLOAD intent holding the URI, and AUTOPLAY true
							// plays the track once it is downloaded.
							if (trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(trackItem.getUri(), false, true);
								} else {
									final Intent downloadIntent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
										trackItem.getUri());
									downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								Analytics.sendEvent("Audio", "Play", "Audio63676");
							}
						}
					}
					retVal = true;
				}
				break;
				case 12: { // download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Same as download-and-play, but AUTOPLAY is false.
							if (trackItem.isCacheable() && !trackItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(trackItem.getUri(), false, false);
								} else {
									final Intent downloadIntent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
										trackItem.getUri());
									downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					retVal = true;
				}
				break;
				case 13: { // cancel download
					// Cancelling needs a bound cache service; without one there is no intent
					// fallback.
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.getUri());
						}
					}
					retVal = true;
				}
				break;
				case 14: { // play
					playTrack(position);
					Analytics.sendEvent("Audio", "Play", "Audio63676");
					retVal = true;
				}
				break;
				case 15: { // play
					playTrack(position);
					Analytics.sendEvent("Audio", "Play", "Audio63676");
					retVal = true;
				}
				break;
				case 16: { // pause the current track
					// Pause and stop act only when the service is playing this playlist and the
					// chosen row is its current track. Auto-resume is turned off before the pause
					// or stop intent is sent.
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						String pauseAction = audioService.getPauseAction();
						Intent pauseIntent = new Intent(pauseAction,
							null, this, audioService.getClass());
						startService(pauseIntent);
					}
					retVal = true;
				}
				break;
				case 17: { // stop the current track
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						String stopAction = audioService.getStopAction();
						Intent stopIntent = new Intent(stopAction,
							null, this, audioService.getClass());
						startService(stopIntent);
					}
					retVal = true;
				}
				break;
				case 18: { // reset the saved position
					if (audioService != null && playlist != null) {
						boolean resetPosition;
						// For the current track, the service seeks to 0 and the cache forgets the
						// saved position. For any other track only the cache's saved position is
						// reset, which needs a bound cache service. The rows are redrawn only when
						// something was reset.
						if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)
						) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(position), 0);
							}
							resetPosition = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(position), 0);
							resetPosition = true;
						} else {
							resetPosition = false;
						}
						if (resetPosition) {
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					retVal = true;
				}
				break;
				case 19: { // remove from cache
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							// Removal calls a bound cache service directly, or otherwise starts it
							// with a DELETE intent for the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.getUri());
							} else {
								final Intent removeIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								removeIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
									trackItem.getUri());
								startService(removeIntent);
							}
						}
					}
					retVal = true;
				}
				break;
				default:
					break;
			}
		}
		// A click with id -1 or an unknown group goes to super.
		if (!retVal) {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands this playlist to the service and starts its play action at the
				// current index, or at 0 when there is no playlist. Nothing happens before the
				// service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63676");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service is playing this list, the service changes track. Otherwise only
				// the local selection moves and the rows are redrawn to show it.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				PlayOrder playOrder = getPlaylistMode();
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
				if (playOrder == PlayOrder.SEQUENTIAL) {
					String toastText = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(PlayOrder.SHUFFLE, toastText);
				} else {
					String toastText = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(PlayOrder.SEQUENTIAL, toastText);
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (repeatMode) {
					case OFF:
						String toastText1 = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, toastText1);
						break;
					case ONE_TRACK:
						toastText1 = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, toastText1);
						break;
					case ALL_TRACKS:
						toastText1 = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, toastText1);
						break;
					default:
						break;
				}
			}
		}
	}

	final void setTrackTitle(String text) {
		// statusText is kept even when the view is missing, so the title survives recreation and
		// onStop.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void bindListAdapter(ListView lv) {
		if (lv != null) {
			// The first call creates the adapter; later calls swap the new playlist into the
			// existing one, so the list view keeps its adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
					R.layout.audio_list_row_audio63676));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll saved by savePlaybackPosition, or the top of the list when
				// nothing was saved.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// On a fresh launch, an idle service that is not playing this list starts track 0. The
			// flag is cleared only when both a playlist and the service are present, so an earlier
			// bind leaves it for a later one.
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() && !playingThisList
				) {
					playTrack(0);
				}
				needsPlaylistSync = false;
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track selected
	final void syncServicePlaylist(Playlist newList) {
		// With no service or no new list nothing happens. A service without a playlist skips
		// straight to taking the new list.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this exact playlist object, the index is not
				// recomputed; only the player state is copied.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newList)) {
						// The service is playing a different playlist, so it keeps that list
						// untouched.
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only when it points at the item being
					// played in the new list. Otherwise the item is looked up in the new list,
					// first by identity and then by URI. If it cannot be found, the index stays -1
					// and the new list's selection is left alone.
					if (!newList.isValidIndex(trackIndex)
						|| !AudioItem.isSame(newList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newList.indexOf(currentItem);
							if (trackIndex == -1) {
								// For example, the service's index 4 may point at another track in
								// the new list while its current item sits at 2; indexOf, or
								// failing that the URI lookup, gives 2.
								trackIndex = newList.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's player state, so the adapter can mark the
				// playing row.
				newList.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newList);
			audioService.refresh();
		}
	}

	final boolean isTrackCached(String uri) {
		// A track counts as cached only when the cache service is bound, the URI is non-empty and
		// a file exists at the cache path for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	final void updateModeIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	final void stopTimeBlink() {
		// Does nothing until the time view has been found, then leaves the time visible after any
		// blinking.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	final void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffle =
			(ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// Any order other than SHUFFLE shows the "off" icon.
			switch (playOrder) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffle.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffle.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeat =
			(ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// An unknown mode shows the "off" icon.
			switch (repeatMode) {
				case OFF:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeat.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * Builds a share line from the title and a parenthesised list of album, artist and the value
	 * of getYear, joined by ", ". For example, title "Lesson 1", album "Basics" and artist "Choir"
	 * give "Lesson 1 (Basics, Choir)". The result is always wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlayingText = "";
		if (track != null) {
			nowPlayingText = track.getTitle();
			// Without a title the URI is used as the text, with no parentheses and no second copy
			// of the URI.
			if (nowPlayingText == null || nowPlayingText.length() <= 0) {
				String trackName = track.getUri();
				if (trackName != null && trackName.length() > 0) {
					nowPlayingText = track.getUri();
				} else {
					nowPlayingText = "";
				}
			} else {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String contentType = track.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasContentType = (contentType != null && contentType.length() > 0);

				if (hasAlbum || hasArtist || hasContentType) {
					nowPlayingText += " " + "(";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasContentType) {
							nowPlayingText += ", " + contentType;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasContentType) {
							nowPlayingText += ", " + contentType;
						}
					} else if (hasContentType) {
						nowPlayingText += contentType;
					}
					nowPlayingText += ")";
				}
				// The URI is appended, after a space, only for items that allow sharing it.
				if (track.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += track.getUri();
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void setTotalTimeText(String timeText) {
		if (timeTotalView == null) {
			timeTotalView =
				(TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timeText);
		}
	}

	final void setCurrentTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView =
				(TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	final void updateSeekBar() {
		// The seek bar is always looked up again, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service is playing this playlist; otherwise it is
			// disabled and left as is.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the title view is not cached,
					// which happens after onStop or playTrack.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00. For example, 75000 ms would
					// go through TimeFormatter.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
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
						// Schedules the progress runnable one second ahead, and only while
						// playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener15(this));

				// Button state follows whether the service is playing.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void updatePlayPauseButtons(boolean isPlaying) {
		// Shows pause only when the service is playing and the playlist is this one; otherwise
		// play shows. Exactly one of the two buttons is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	final void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so the service starts from the chosen
			// track.
			playlist.setCurrentIndex(position);
		}
		// Reads the item from the list adapter at that position, so the adapter must already be
		// bound.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent startAudioIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			startAudioIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
			startService(startAudioIntent);
			// Dropping the cached title view makes the next updateSeekBar fill the title from the
			// service.
			trackTitleView = null;
			// When the service object is held but not marked connected, the same intent is used to
			// bind again; otherwise the seek bar is refreshed at once.
			if (!serviceConnected) {
				serviceBindRequested = true;
				bindService(startAudioIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		AudioService service = this.audioService;
		// True only when the service is bound and holds this playlist.
		return service != null && playlist != null
			&& playlist.isSamePlaylist(service.getPlaylist());
	}

	private void setAsRingtoneOrSound(final int position, final int type) {
		String state = Environment.getExternalStorageState();
		// Every sound type needs mounted external storage; otherwise a toast names the type that
		// could not be set.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem trackItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					trackItem = playlist.getItem(position);
				}
				if (trackItem != null) {
					// Live streams cannot be used as sounds. A ringtone also needs telephony, but
					// notification and alarm sounds do not.
					if (trackItem.getType().isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// SetRingtoneService receives the item, the playlist folder and the sound
						// type. Its broadcasts go to the receiver registered in onStart.
						final Intent setRingtoneIntent = new Intent(
							this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", trackItem);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queueing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon and stores the
	 * mode's name under REPEAT_MODE, so getRepeatMode returns it later.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		// Save the repeat setting to a preference
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	final RepeatMode getRepeatMode() {
		// Read the repeat setting from a preference
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		RepeatMode mode = null;
		if (settings != null) {
			// Stored values are enum names, and OFF is the default. valueOf throws if the stored
			// text is not a RepeatMode name.
			mode = RepeatMode.valueOf(
				settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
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
	}

	private void setPlaylistMode(PlayOrder playOrder, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			// Choosing shuffle reshuffles the local list each time.
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		AudioService service = this.audioService;
		if (service != null) {
			audioPlaylist = service.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// The service's list is shuffled only when it is a different playlist. When it is
				// the same playlist, only the local list gets shuffled here.
				boolean differentList = true;
				if (playlist != null) {
					differentList = !audioPlaylist.isSamePlaylist(playlist);
				}
				if (differentList) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playOrder);
		// Save the shuffle setting to a preference
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	final PlayOrder getPlaylistMode() {
		// Read the shuffle setting from a preference
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		PlayOrder playOrder = null;
		if (settings != null) {
			// Same scheme as getRepeatMode: the stored enum name, SEQUENTIAL by default, and
			// valueOf throws on an unknown name.
			playOrder = PlayOrder.valueOf(
				settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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

	final void expandPlaylist() {
		final Intent refreshIntent = new Intent(
			"com.dorvitor.english.Audio63676.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio63676_PlaylistManager.class);
		// The new playlist has an id and the current modes but no tracks. It is set as the
		// manager's current playlist before the EXPAND request is sent, together with the four
		// array resource ids, the file name and the save-after-expanding flag.
		Playlist newList =
			new PlaylistBuilder(Audio63676.this)
			.setId("Audio63676/playlist_470565_492409_63676")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (newList != null) {
			Audio63676_PlaylistManager.setCurrentPlaylist(newList);
			refreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63676_track_files);
			refreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63676_track_titles);
			refreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63676_track_descriptions);
			refreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63676_track_types);
			refreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63676_playlist.json");
			refreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(refreshIntent);
			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
			// it.
			showRefreshSpinner();
		} else {
			// If no playlist is built, the list is rebound to the current playlist and the user is
			// told the expansion failed.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	private Intent buildShareIntent() {
		String nowPlayingText = "";
		// A prepared service supplies the text, except when it is the no-track string. Otherwise
		// the current item of the local playlist is used. As a last resort the line names the app
		// title.
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
				&& !trackTitle.equals(getString(R.string.no_track))) {
				int resId = R.string.listening_to;
				nowPlayingText = getString(resId, trackTitle);
			}
			AudioItem trackItem = audioService.getCurrentItem();
			if (trackItem != null && trackItem.shouldShareUri()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += trackItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0) {
			int resId = R.string.listening_to;
			nowPlayingText = getString(resId, ActionBarHelper.getTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}

	private void showRefreshSpinner() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	final void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also drops a remembered request, so the spinner does not appear at the next menu build.
		refreshSpinnerPending = false;
	}

	final void savePlaylistToFile() {
		final Intent saveIntent = new Intent(
			"com.dorvitor.english.Audio63676.PlaylistManager.action.SAVE",
			null, this, Audio63676_PlaylistManager.class);
		saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
			"Audio63676_playlist.json");
		// The list to save is set as the manager's current playlist before the SAVE request is
		// started.
		Audio63676_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private String getRingtoneTypeLabel(int type) {
		String label;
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
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves the activity
	}

}
