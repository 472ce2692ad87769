/*
 * Activity that lists a playlist's tracks, plays them through a bound AudioService and downloads
 * or deletes cached copies through AudioCacheService. For an expandable playlist, onCreate asks
 * the Audio63475_PlaylistManager service to load a saved copy, and the result comes back through
 * the playlist receiver; otherwise the playlist is built at once from resource arrays. onStart
 * binds the player service and registers three receivers, and onStop unbinds and unregisters them,
 * so broadcast-driven updates happen only between those two calls. Repeat and shuffle modes live
 * in shared preferences and are pushed to both the activity's playlist and the service's playlist.
 * isPlayingPlaylist decides whether the controls reflect the service, and track info is loaded
 * behind dialog 3 and shown in dialog 2.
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

/**
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio63475 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugEnabled = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private final Handler handler = new Handler();
	/**
	 * Fields shown in the track-info dialog (id 2). They are saved and restored with the instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String infoTitle, infoAlbum, infoArtist, infoYear, infoShoutcast, infoDescription;
	/**
	 * Vertical scroll of the info dialog. It is saved only while that dialog is showing.
	 */
	int infoScrollY;
	private View infoView;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private TrackInfoTask3 cacheRefreshTask;
	/**
	 * Metadata task started when dialog 3 is prepared. onDestroy cancels it.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * Track whose info is being fetched. It is saved as "GettingTrackInfo", and onCreate uses it
	 * to ask the manager for a fresh load instead of a cached one.
	 */
	AudioItem pendingItem;
	boolean showingTrackInfo;

	/**
	 * True only when created without saved state. refreshList uses it once, then clears it.
	 */
	boolean firstLoad;
	private boolean refreshInProgress;		///< true if progress should be shown once the refresh item exists
	private boolean needRefreshAction;		///< true if the options menu needs a refresh item
	private boolean playlistExpandable;		///< true if the playlist can be expanded
	/**
	 * Added to a list position to get a playlist index, and subtracted again when scrolling to a
	 * track.
	 */
	private int listOffset;
	/**
	 * List scroll state from onRestoreInstanceState. onResume applies it once and clears it.
	 */
	private Parcelable listState;

	/**
	 * -1 means the theme has not been resolved yet.
	 */
	int themeId = -1;
	/**
	 * The menu's refresh item, or null when the menu lacks it or has not been built. showProgress
	 * and hideProgress set its spinner.
	 */
	private MenuItem refreshItem;
	boolean ready;

	/**
	 * Bound player service. It is null until the connection provides it, and again after
	 * onDestroy.
	 */
	AudioService playerService;
	AudioCacheService cacheService;
	Playlist playlist;
	PlaylistLoader playlistTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private ImageView backgroundImage;
	private TextView titleView;
	private ImageButton playButton, pauseButton;
	String statusText;

	/**
	 * bindRequested stops onStart from binding twice before the connection callback arrives.
	 * onStop resets both flags when it unbinds.
	 */
	private boolean bindRequested = false;
	boolean serviceBound = false;
	boolean blinkHidden = false;

	/**
	 * Feature switches for the context-menu entries and for sharing. They are checked both when
	 * the menu is built and when an entry is handled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Set true in onRetainNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation at creation, or -1 when no display was returned.
	 */
	private int rotation = -1;

	private Audio63475$AudioServiceReceiver audioServiceReceiver;
	private Audio63475$SetRingtoneReceiver ringtoneReceiver;
	private Audio63475$PlaylistManagerReceiver playlistReceiver;

	private ServiceConnection playerConnection = new PlayerServiceConnectionSecondary(this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionSecondary2(this);

	/**
	 * Started by the receivers when playback is paused on this playlist and stopped in the other
	 * states and in onDestroy.
	 */
	ProgressTicker2 progressTicker = new ProgressTicker2(new ControlBlinkRunnableSecondary(this));

	/**
	 * updateSeekBar posts it on the seek bar one second later while the service is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnableSecondary2(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// True when the restored state held a pending item. It only affects the max age chosen
		// below.
		boolean gettingTrackInfo = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Include the play controls layout
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The layout may have no stub. If inflation returns null, the stub is hidden instead.
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id it has in its own layout.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
				controls.setVisibility(View.GONE);
			else {
				TextView title = (TextView)inflated.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// A parse failure is swallowed and the title keeps its default color.
						title.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {}
				}
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton previous = (ImageButton)findViewById(R.id.prev);
		if (previous != null)
			previous.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null)
			repeat.setOnClickListener(this);
		Analytics.initTrackers(this);

		// The theme is resolved only while themeId is still -1.
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63475_background_image);

		// Track-info fields and flags come back from the bundle. A restored status text is also
		// written to the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				gettingTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		firstLoad = savedInstanceState == null;
		// While the manager is idle, an expandable playlist is requested from it with a LOAD
		// intent, and the result arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A
		// non-expandable playlist is built here at once.
		if (!Audio63475_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63475_track_types, R.array.Audio63475_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				/// one day, or 0 while track info is shown or being loaded
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
				Intent intent = new Intent("com.dorvitor.english.Audio63475.PlaylistManager.action.LOAD", null, this, Audio63475_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63475_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			}
			else {
				// Built from the four track resource arrays, with the modes saved in preferences.
				playlist = new PlaylistBuilder(this).
					setId("Audio63475/playlist_470565_492409_63475").
					setTracks(this, R.array.Audio63475_track_files, R.array.Audio63475_track_titles, R.array.Audio63475_track_descriptions, R.array.Audio63475_track_types).
					setLoadMode(PlaylistLoadMode.AUTOMATIC).
					setPlayOrder(getShuffleMode()).
					setRepeatMode(getRepeatMode()).
					setOwner(getClass().getName()).
					build();
				refreshList(list);
			}
		}
		else {
			// The manager is still busy with an earlier load or expansion. Only a fresh start
			// recomputes the flags; a restored bundle keeps them.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio63475_track_types, R.array.Audio63475_track_files);
			// If the refresh menu item does not exist yet, showProgress only records the request
			// for onCreateOptionsMenu.
			if (Audio63475_PlaylistManager.isExpanding(this))
				showProgress();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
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
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					// Play hands the activity's playlist to the service and asks it to start at
					// the playlist's current index, or 0 when there is no playlist.
					playerService.setPlaylist(playlist);
					playerService.refresh();
					Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63475");
				}
			}
			else if (id == R.id.pause) {
				if (playerService != null)
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
			}
			else if (id == R.id.stop) {
				if (playerService != null)
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, with no
				// playback.
				if (isPlayingPlaylist())
					startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist())
					startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so a click switches it off.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box) {
				// Each click advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
				// back to OFF, with a toast naming the new mode.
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

					default:
						break;
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Context-menu entries carry the list position as their item id and the action as their
		// group id. onContextItemSelected adds listOffset back in the same way.
		int track = info.position + listOffset;
		AudioItem item;

		if (playlist != null && playlist.isValidIndex(track)) {
			item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The track-info entry (group 6) is added only when the item exists.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a telephony-capable device.
			if (ringtoneEnabled && isTelephonyAvailable())
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// The share intent is built once, here, so its text reflects the playback state at
				// the time the menu is created.
				ShareActionProvider shareProvider = (ShareActionProvider)item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		// The refresh item is kept only when needed. A spinner request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress)
				showProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the radio entry that matches the saved mode. Any mode other than
				// SEQUENTIAL checks "on".
				MenuItem checked = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int checkedId;
				switch (repeatMode) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checked = subMenu.findItem(checkedId);
				if (checked != null)
					checked.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (playerService != null) {
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved first so refreshList can restore it once the expanded
				// playlist arrives.
				savePosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63475");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				handled = true;
				break;

			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// The shuffle entries leave handled false, so the item is also passed to
				// ActionBarHelper.handleMenuItem and to the superclass.
				setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat entries count as handled only when a playlist exists. Otherwise they are
				// passed on like unknown items.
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
					AudioService player = playerService;
					// isPlayingPlaylist guarantees that player is non-null here. The list scrolls
					// to the service's current index minus listOffset, and every other case shows
					// the no-current-track toast.
					if (isPlayingPlaylist() && player.getPlaylist().getCurrentIndex() != -1) {
						getListView().setSelection(player.getPlaylist().getCurrentIndex() - listOffset);
						handled = true;
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled)
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// The ticker is stopped so that it does not keep running for a destroyed activity.
		progressTicker.stop();

		/// stop loading track info, if any
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingItem = null;

		playerService = null;
		// Both drawables are dropped so the view no longer refers to the background bitmap.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		int track = position + listOffset;
		// Negative indexes are skipped, and the click still reaches the superclass.
		if (track >= 0) {
			playTrack(track);
			Analytics.sendEvent("Audio", "Play", "Audio63475");
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		// An item id of -1 carries no list position and goes straight to the superclass.
		if (itemId != -1) {
			int track = listOffset + itemId;
			AudioItem selected;
			switch (item.getGroupId()) {
				case 1:		// ringtone
					if (ringtoneEnabled)
						setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:		// notification sound
					if (notificationEnabled)
						setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:		// alarm sound
					if (alarmEnabled)
						setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;

				case 4:		// share
					if (shareEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							selected = playlist.getItem(track);
							if (selected != null) {
								String text = describeTrack(selected);
								// An item with no describable fields falls back to the
								// listening_to text with the screen title.
								if (text.length() == 0)
									text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case 6:		// track info
					if (playlist != null) {
						selected = playlist.getItem(track);
						if (selected != null) {
							selected.getType().isLiveStream();
							// Track info stores the item and shows progress dialog 3. Preparing
							// that dialog is what starts the metadata load.
							pendingItem = selected;
							showDialog(3);
						}
					}
					break;

				case 11:	// download and play
					if (playlist != null) {
						selected = playlist.getItem(track);
						// Only cacheable, non-live items are downloaded. A bound cache service is
						// called directly; otherwise a DOWNLOAD intent with autoplay true starts
						// the service.
						if (selected != null && selected.isCacheable() && !selected.getType().isLiveStream()) {
							if (cacheService != null)
								cacheService.startDownload(selected.getUri(), false, true);
							else {
								Intent downloadIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI", selected.getUri());
								downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
							Analytics.sendEvent("Audio", "Play", "Audio63475");
						}
					}
					break;

				case 12:	// download
					if (playlist != null) {
						selected = playlist.getItem(track);
						if (selected != null && selected.isCacheable() && !selected.getType().isLiveStream()) {
							// Same as the previous case, but with autoplay false and no analytics
							// event.
							if (cacheService != null)
								cacheService.startDownload(selected.getUri(), false, false);
							else {
								Intent downloadIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI", selected.getUri());
								downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case 13:
					if (playlist != null && cacheService != null) {
						selected = playlist.getItem(track);
						if (selected != null)
							cacheService.cancelDownload(selected.getUri());
					}
					break;

				case 14:
					playTrack(track);
					Analytics.sendEvent("Audio", "Play", "Audio63475");
					break;

				case 15:
					playTrack(track);
					Analytics.sendEvent("Audio", "Play", "Audio63475");
					break;

				case 16:	// pause
					// Pause and stop act only when the service holds this playlist and the chosen
					// track is its current one. Auto-resume is switched off first.
					if (playerService != null && playlist != null &&
						playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						playerService.refresh();
						playerService.setAutoResume(false);
						Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
						startService(pauseIntent);
					}
					break;

				case 17:	// stop
					if (playerService != null && playlist != null &&
						playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						playerService.refresh();
						playerService.setAutoResume(false);
						Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
						startService(stopIntent);
					}
					break;

				case 18:	// reset position
					if (playerService != null && playlist != null) {
						boolean changed;
						// For the playing track, the service seeks to 0 and the cached position is
						// reset. For any other track, only the cached position is reset, which
						// needs the cache service. The list is redrawn only when something
						// changed.
						if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							playerService.refresh();
							playerService.setAutoResume(false);
							playerService.seekTo(0);
							if (cacheService != null)
								cacheService.setPosition(playlist.getItemUri(track), 0);
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(track), 0);
							changed = true;
						}
						else
							changed = false;

						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:	// delete cached copy
					if (playlist != null) {
						selected = playlist.getItem(track);
						if (selected != null) {
							// A bound cache service deletes the copy directly; otherwise a DELETE
							// intent starts the service.
							if (cacheService != null)
								cacheService.deleteCachedFile(selected.getUri());
							else {
								Intent deleteIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
								);
								deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", selected.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			// Every recognised group counts as handled, even when its guard skipped the action.
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The list position, player state and current track are written on every pause.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The saved list state is applied once, after the list has been repopulated.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The lifecycle tracker is notified of a restart only for expandable playlists.
		if (playlistExpandable)
			LifecycleTracker.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The state is also kept in the field, so onResume can reapply it if the activity is not
		// recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing. Otherwise the last
		// saved value is kept.
		if (showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// The player type preference is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor pending. The connection object delivers the service to
		// playerService.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// A receiver is registered only when its field is null. onStop clears the fields, so each
		// start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63475$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63475$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio63475$PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Brings the seek bar and buttons up to date once, because no broadcast may arrive until
		// the state changes.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio63475_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds when bound or when a bind is still pending, so the connection is never left
		// registered after stop.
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
		// Cleared so that the next update looks the views up again.
		titleView = null;
		seekBar = null;
		// Removes the refresh spinner and drops any pending spinner request.
		hideProgress();

		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Dialog 2 is filled from the info fields. Each section's heading, line and text are
		// hidden when that field is null or empty.
		if (dialogId == 2) {
			if (showingTrackInfo && infoView != null) {
				TextView infoTextView;
				View infoheading;
				View infoLine;
				ScrollView scrollView;
				TextView descriptionView;

				infoTextView = (TextView)infoView.findViewById(R.id.title_text);
				if (infoTextView != null) {
					// An empty title falls back to the no-title message rather than being hidden.
					if (infoTitle != null && infoTitle.length() > 0)
						infoTextView.setText(infoTitle);
					else
						infoTextView.setText(getString(R.string.track_has_no_title));
				}

				infoheading = infoView.findViewById(R.id.artist_heading);
				infoLine = infoView.findViewById(R.id.artist_line);
				infoTextView = (TextView)infoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (infoheading != null)
						infoheading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoTextView != null) {
						infoTextView.setText(infoArtist);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoheading != null)
						infoheading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoTextView != null)
						infoTextView.setVisibility(View.GONE);
				}
				
				infoheading = infoView.findViewById(R.id.album_heading);
				infoLine = infoView.findViewById(R.id.album_line);
				infoTextView = (TextView)infoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (infoheading != null)
						infoheading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoTextView != null) {
						infoTextView.setText(infoAlbum);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoheading != null)
						infoheading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoTextView != null)
						infoTextView.setVisibility(View.GONE);
				}

				infoheading = infoView.findViewById(R.id.year_heading);
				infoLine = infoView.findViewById(R.id.year_line);
				infoTextView = (TextView)infoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (infoheading != null)
						infoheading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoTextView != null) {
						infoTextView.setText(infoYear);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoheading != null)
						infoheading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoTextView != null)
						infoTextView.setVisibility(View.GONE);
				}

				infoheading = infoView.findViewById(R.id.shoutcast_heading);
				infoLine = infoView.findViewById(R.id.shoutcast_line);
				infoTextView = (TextView)infoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (infoheading != null)
						infoheading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (infoTextView != null) {
						infoTextView.setText(infoShoutcast);
						infoTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (infoheading != null)
						infoheading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (infoTextView != null)
						infoTextView.setVisibility(View.GONE);
				}
			
				infoheading = infoView.findViewById(R.id.description_heading);
				infoLine = infoView.findViewById(R.id.description_line);
				descriptionView = (TextView)infoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (infoheading != null)
						infoheading.setVisibility(View.VISIBLE);
					if (infoLine != null)
						infoLine.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(infoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that it runs on the scroll view's queue after the new
							// description text has been laid out.
							scrollView.post(new ScrollToEndRunnable5(this, scrollView));
						}
					}
				}
				else {
					if (infoheading != null)
						infoheading.setVisibility(View.GONE);
					if (infoLine != null)
						infoLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == 3) {
			// Each time dialog 3 is prepared, a load starts. Live streams use RemoteTrackInfoTask
			// on the URI, asset items use MetadataRetrieverTask on an opened file descriptor, and
			// other items use MetadataLoadTask on the URI.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingItem = item;
					StreamInfoCallback6 callback = new StreamInfoCallback6(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					infoLoadTask = task;
					task.execute(new String[] { item.getUri() });
				}
				else {
					pendingItem = item;
					TrackInfoMetadataCallbackSecondary callback = new TrackInfoMetadataCallbackSecondary(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						infoLoadTask = task;
						try {
							String file = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// A folder "audio" with the file "a.mp3" gives "audio/a.mp3". A null
							// or empty folder leaves the file name as it is.
							if (folder != null && !"".equals(folder))
								file = folder + "/" + file;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
						}
						catch (final IOException e) {
							// If the asset cannot be opened, the task and pending item are cleared
							// and an error runnable is posted to the handler.
							e.printStackTrace();
							infoLoadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnableSecondary(this, item));
							}
						}
					}
					else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoLoadTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				// Without a pending item, a toast runnable is posted and the failure is recorded
				// in analytics.
				if (handler != null) {
					handler.post(new TrackInfoToastRunnableSecondary(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (dialogId == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;

		switch (dialogId) {
			case 0:
				dialog = DialogFactory.create(this);
				break;

			case 2:		// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll.
				infoView = inflater.inflate(R.layout.audio_track_info, null);
				String title = getString(R.string.track_info_dialog_title);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(title)
					.setView(infoView)
					.setPositiveButton(android.R.string.ok, new DismissFlagClickListenerSecondary(this))
					.setOnCancelListener(new DismissFlagCancelListenerSecondary(this));
				dialog = builder.create();
				break;

			case 3:		// getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog is handled by a listener that receives this
				// activity.
				progressDialog.setOnCancelListener(new CancelMetadataTaskListenerSecondary(this));
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}

		return dialog;
	}

	void refreshList(ListView list) {
		if (list != null) {
			// The adapter is created once. Later calls only give it the current playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63475));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the position written by savePosition, defaulting to the top of the
				// list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// On a fresh start, an idle service that holds a different playlist starts track 0 of
			// this one. The flag is then cleared so this happens at most once.
			if (firstLoad && playlist != null && playerService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
				if (playerService.isIdle() && !samePlaylist)
					playTrack(0);
				firstLoad = false;
			}
		}
	}

	/**
	 * Hands the given playlist to the player service, keeping the service's
	 * current track selected if the playlists match.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			Playlist servicePlaylist = playerService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this activity's own playlist object, no index
				// mapping is needed.
				if (servicePlaylist != playlist) {
					// A different playlist leaves the service untouched, because the method
					// returns before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service's index is reused only while it points at the item being played
					// in the new playlist. Otherwise the item is looked up in the new playlist,
					// first by item, then by file. The result is -1 if it is not found.
					int index = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.getUri());
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes on the service's current player state.
				newPlaylist.setPlayerState(playerService.getState());
			}
			playerService.setPlaylist(newPlaylist);
			playerService.refresh();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service gives for it.
	 */
	boolean isCached(String file) {
		return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
	}

	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}

	/**
	 * The mode is applied to the service and to the playlist, shown on the indicator, and
	 * committed to preferences. A toast is shown only for a non-empty text; menu callers pass
	 * null.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String readableMode) {
		if (playerService != null)
			playerService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (readableMode != null && readableMode.length() > 0)
			showToast(readableMode);
	}

	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playOrder) {
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;

				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * The service's playlist is shuffled only when its order differs from the activity's playlist,
	 * so one that already matches is not reshuffled.
	 */
	private void setPlaylistMode(PlayOrder playOrder, String readableMode) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (playerService != null)
			servicePlaylist = playerService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playOrder);

		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		if (readableMode != null && readableMode.length() > 0)
			showToast(readableMode);
	}
	
	/**
	 * One Toast instance is reused, so quick mode changes replace its text instead of queuing new
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name must match a constant. OFF is the default when nothing is stored.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (playerService != null)
				repeatMode = playerService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}

	final PlayOrder getShuffleMode() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name must match a constant. SEQUENTIAL is the default when nothing is
			// stored.
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.getPlayOrder();
			else if (playerService != null)
				playOrder = playerService.getPlayOrder();
			else
				playOrder = PlayOrder.SEQUENTIAL;
		}
		return playOrder;
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this playlist. Exactly one of the two
		// buttons stays visible.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		// Reads the item from the list adapter, so refreshList must have installed an adapter
		// before this is called.
		AudioItem item = (AudioItem)getListAdapter().getItem(track);
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			playerService.refresh();
			playerService.setAutoResume(false);
			Intent startIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			startIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", track);
			startService(startIntent);
			// Cleared so that updateSeekBar writes the new track's now-playing text.
			titleView = null;
			// If not yet bound, the start intent is also used to bind. The seek bar is refreshed
			// later, once the connection arrives.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	final boolean isPlayingPlaylist() {
		return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
	}

	private boolean isTelephonyAvailable() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as available. Only PHONE_TYPE_NONE reports no
		// telephony.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type) {
		String name;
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
				// Only the ringtone, notification and alarm types have a name, and any other type
				// throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private String describeTrack(AudioItem track) {
		String description = "";
		if (track != null) {
			// Title "Ch 1", artist "A" and album "B" give "Ch 1 (A, B)". A remote track appends
			// its file after a space. Without a title, the file alone is used. A non-empty
			// result is wrapped in the listening_to string.
			description = track.getTitle();
			if (description != null && description.length() > 0) {
				String artist = track.getArtist();
				String album = track.getAlbum();
				String year = track.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// With only a year the result is "Ch 1 (1999)". With an artist and a year it is
				// "Ch 1 (A, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					description += " (";
					if (hasArtist) {
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasAlbum) {
						description += album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}

				if (track.shouldShareUri())
					description += (description.length() > 0 ? " " : "") + track.getUri();
			}
			else {
				description = track.getUri();
				if (description == null || description.length() <= 0)
					description = "";
				else
					description = track.getUri();
			}
		}
		return (description.length() == 0) ? "" : getString(R.string.listening_to, description);
	}

	private void setAsSound(int track, int type) {
		final String state = Environment.getExternalStorageState();
		// External storage must be mounted. After that, live streams are refused, and ringtones
		// are refused when the device has no telephony.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem selected;
				if (playlist.isValidIndex(track))
					selected = playlist.getItem(track);
				else
					selected = null;
				if (selected != null) {
					if (selected.getType().isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else {
						// The item, the playlist folder and the sound type go to
						// SetRingtoneService, which reports back through the ringtone receiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so it is saved with the instance
		// state and compared by the receivers.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	void setCurrentTime(String position) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(position);
	}

	final void expandPlaylist() {
		// The playlist is built without tracks being set here and placed in the manager's static
		// slot. The resource array ids are sent so the service can fill it and save the result
		// afterwards.
		Intent intent = new Intent("com.dorvitor.english.Audio63475.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63475_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).
			setId("Audio63475/playlist_470565_492409_63475").
			setLoadMode(PlaylistLoadMode.AUTOMATIC).
			setPlayOrder(getShuffleMode()).
			setRepeatMode(getRepeatMode()).
			setOwner(getClass().getName()).
			build();
		if (newPlaylist != null) {
			Audio63475_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63475_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63475_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63475_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63475_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63475_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	private void showProgress() {
		// Before the menu exists, only the request is recorded, and onCreateOptionsMenu shows the
		// spinner later.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	final void hideProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshInProgress = false;
	}

	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63475.PlaylistManager.action.SAVE", null, this, Audio63475_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63475_playlist.json");
		// The playlist goes through the manager's static setter; only the file name travels in the
		// intent.
		Audio63475_PlaylistManager.setPlaylist(this.playlist);
		startService(intent);
	}

	private void savePosition() {
		int firstVisibleItem = getListView().getFirstVisiblePosition();
		View firstItemView = getListView().getChildAt(0);
		// A first visible row 12 whose top is at -30 is saved as 12 and -30, and refreshList
		// restores it with setSelectionFromTop(12, -30). An empty list saves a top of 0.
		int firstItemTop = firstItemView == null ? 0 : firstItemView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				editor.putInt("listTop", firstItemTop);
				if (playlist != null) {
					// The player state and current index are saved as well, but only when a
					// playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private Intent createShareIntent() {
		String text = "";

		// A prepared service provides its now-playing text plus the item's URI when that should be
		// shared. Otherwise the playlist's current item is described. The final fallback is the
		// listening_to text with the screen title.
		if (playerService != null && playerService.isPrepared()) {
			String description = playerService.getNowPlayingText();
			if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, description);
			}
			AudioItem item = playerService.getCurrentItem();
			if (item != null && item.shouldShareUri())
				text += (text.length() > 0 ? " " : "") + item.getUri();
		}
		else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
		}

		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		return sendIntent;
	}

	final void updateSeekBar() {
		int maxPosition;
		int currentPosition;

		// Looked up on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist. A prepared track
			// sets the bar's maximum to its duration and the bar's progress to its position, and a
			// value of -1 shows 0:00.
			if (playerService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.isPrepared()) {
					seekBar.setMax(playerService.getDuration());
					if (titleView == null)
						setTrackTitle(playerService.getNowPlayingText());

					currentPosition = playerService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					maxPosition = playerService.getDuration();
					if (maxPosition != -1)
						setTotalTime(TimeFormatter.format(maxPosition));
					else
						setTotalTime("0:00");

					// While playing, the progress updater runs one second later.
					if (playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// A new listener is set on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener2(this));
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
				seekBar.setEnabled(false);
		}
	}
}
