/*
 * Runs a list screen for one fixed audio playlist. It shows the tracks and turns taps, menu items
 * and control-bar clicks into intents for a bound AudioService. It mirrors the service's state in
 * a seek bar, time labels, play/pause buttons and a title line. The playlist is either built
 * straight from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio63481_PlaylistManager, which answers through broadcasts handled by PlaylistManagerReceiver.
 * Service updates arrive through AudioServiceReceiver, and binding plus all three receivers live
 * between onStart and onStop. Shuffle and repeat choices are kept in shared preferences and
 * reapplied to every playlist the activity adopts.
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

/**
 * The activity is its own View.OnClickListener, so the play, pause, previous and next buttons and
 * the shuffle and repeat boxes all go through the single onClick below, which tells them apart by
 * view id.
 */
public class Audio63481 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
	 * fills it in every time it is shown.
	 */
	private static final int RINGTONE_DIALOG_ID = 0;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	protected static final int GET_TRACK_INFO_PROGRESS_DIALOG_ID = 3;
	
	/**
	 * The same ServiceConnection instance has to be given to bindService and unbindService, which
	 * is why it is a field and not created per call.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection20(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection51(this);
	
	/**
	 * -1 means the theme has not been resolved yet. onCreate asks ActionBarHelper only while it is
	 * -1, and onStart reuses the stored id.
	 */
	int themeId = -1;
	
	/**
	 * Started when the player reports Paused and stopped on Playing, Preparing, Stopped and in
	 * onDestroy.
	 */
	ProgressTicker2 progressTicker = new ProgressTicker2(new ToggleVisibilityTask2(this));
	/**
	 * Added to a list row position to get a playlist index, and subtracted again when a playlist
	 * index is turned back into a row (goto_current_track). Every row-to-track mapping here goes
	 * through it.
	 */
	private int positionOffset;
	
	private ImageView backgroundView;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType sourceType = PlayerType.STREAM;
	
	private AudioServiceReceiver audioReceiver;
	/**
	 * Can be null, and onDestroy sets it to null, so every use in this class checks it first.
	 * isPlayingPlaylist is the usual gate.
	 */
	AudioService audioService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	private View trackInfoView;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask19 cacheTask;
	/**
	 * The item whose track info is being loaded. It is saved under "GettingTrackInfo" so a load
	 * interrupted by recreation is noticed in onCreate, and onPrepareDialog reads it to start the
	 * loader.
	 */
	AudioItem pendingItem;
	/**
	 * List scroll state. It is captured in onSaveInstanceState, read back in
	 * onRestoreInstanceState and applied once in onResume, after the adapter exists, then cleared.
	 */
	private Parcelable listState;
	/**
	 * The refresh action-bar item. It is null before the options menu is built and when
	 * onCreateOptionsMenu removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that progress was requested while refreshItem did not exist yet. onCreateOptionsMenu
	 * shows the spinner once the item appears, and the flag is saved across recreation.
	 */
	private boolean refreshing;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists only.
	 */
	private boolean needsRefresh;
	private boolean playlistExpandable;
	/**
	 * True only after a start without saved state. refreshListAdapter uses it once to decide
	 * whether to start playback, then clears it.
	 */
	boolean needsPlaylistSync;
	
	/**
	 * A single Toast reused by showMessage.
	 */
	private Toast toast = null;
	
	// Track info
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Vertical scroll of the track-info text. It is saved while the dialog is open so the dialog
	 * can reopen at the same spot after recreation.
	 */
	int infoScrollY;
	/**
	 * True while the track-info dialog is up. It is saved and restored with the other track-info
	 * fields.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The running track-info loader, kept so onDestroy can cancel it.
	 */
	TrackInfoTask infoLoader;
	
	/**
	 * serviceConnected and bindRequested together keep onStart from calling bindService twice.
	 * Both are reset only in onStop, after unbinding.
	 */
	boolean serviceConnected = false;
	private boolean bindRequested = false;
	private boolean configChanging;
	
	/**
	 * Used directly when non-null. Otherwise the context-menu cache actions fall back to sending
	 * intents to AudioCacheService.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * The playlist shown in the list. It may be a different object from the service's playlist,
	 * and isSamePlaylist decides when the two count as the same list.
	 */
	Playlist playlist;
	
	/**
	 * The last text given to setTrackTitle. It is saved under "StatusText" so the title line is
	 * restored after recreation.
	 */
	String statusText;
	
	/**
	 * onCreateContextMenu checks these flags before adding the ringtone, notification, alarm and
	 * share entries, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action item stays in the menu.
	 */
	private boolean shareEnabled = true;
	
	boolean blinkHidden = false;
	
	private TextView trackTitleView;
	/**
	 * Looked up again by updateSeekBar and set to null in onStop.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 * onPrepareDialog uses it to report track-info errors after dialog preparation returns.
	 */
	private final Handler handler = new Handler();
	private static boolean isFirstLaunch = true;
	private int displayRotation = -1;
	PlaylistLoader playlistLoader;
	
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * True only when both the service and the playlist exist and the service's playlist
	 * isSamePlaylist with this one. Broadcast handling, seek-bar updates, skip buttons and the
	 * play/pause buttons all depend on it.
	 */
	final boolean isPlayingPlaylist() {
		boolean result;
		
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			result = playlist.isSamePlaylist(servicePlaylist);
		} else {
			result = false;
		}
		
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// LifecycleTracker is told before super runs, since super may finish the activity.
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Hands over the on-screen playlist before the play intent, so the service
					// plays from this list. TRACK_INDEX is the playlist's current index, or 0 when
					// there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null ?
							playlist.getCurrentIndex() : 0));
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					// Playback is driven by startService intents even though the activity is
					// bound; the binding is used only to read state and set options.
					startService(intent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63481");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the on-screen current index moves and the list redraws,
				// and no playback starts. With no playlist, a toast is shown.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service skips ahead when it plays this list,
				// otherwise the playlist advances locally with AdvanceReason.MANUAL.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles shuffle. Any order other than SEQUENTIAL switches back to SEQUENTIAL,
				// and each switch shows a confirming toast.
				PlayOrder currentMode = getShuffleMode();
				if (currentMode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				
				// Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per
				// tap, each step with its own toast.
				switch (currentMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int position = item.getItemId();
		
		// An id of -1 means no row, so the item goes to super.
		if (position != -1) {
			// Turns the row position into a playlist index.
			position += positionOffset;
			
			switch (item.getGroupId()) {
			case 1: {
				if (ringtoneAllowed) {
					setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
				}
				
				result = true;
				break;
			}
			case 2: {
				if (notificationAllowed) {
					setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				result = true;
				break;
			}
			case 3: {
				if (alarmAllowed) {
					setAudioAs(position, RingtoneManager.TYPE_ALARM);
				}
				
				result = true;
				break;
			}
			// Deletes the cached copy of the track. It calls the cache service when bound;
			// otherwise it sends a DELETE intent carrying the track URI.
			case 19: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					
					if (currentItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(currentItem.getUri());
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", currentItem.getUri());
							startService(intent);
						}
					}
				}
				
				result = true;
				break;
			}
			// Starts a download without autoplay. Items that are not cacheable, and live streams,
			// are skipped. The last startDownload argument mirrors the AUTOPLAY extra of the
			// intent path.
			case 12: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					
					if (currentItem != null && currentItem.isCacheable() &&
							!currentItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(currentItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", currentItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				
				result = true;
				break;
			}
			// Cancelling needs a bound cache service; unlike delete and download, there is no
			// intent fallback.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.getUri());
					}
				}
				
				result = true;
				break;
			}
			// Plays the chosen track, the same as a plain row tap.
			case 14: {
				playTrackAt(position);
				Analytics.sendEvent("Audio", "Play", "Audio63481");
				result = true;
				break;
			}
			// Download with autoplay. The play analytics event is sent only when a download was
			// actually requested.
			case 11: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					
					if (currentItem != null && currentItem.isCacheable() &&
							!currentItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(currentItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", currentItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						Analytics.sendEvent("Audio", "Play", "Audio63481");
					}
				}
				
				result = true;
				break;
			}
			case 15: {
				playTrackAt(position);
				Analytics.sendEvent("Audio", "Play", "Audio63481");
				result = true;
				break;
			}
			// Pauses only when the row is the track the service is on in the same playlist.
			// Autoresume is turned off before the pause intent.
			case 16: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				
				result = true;
				break;
			}
			// Stops under the same conditions as pause.
			case 17: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					
					if (playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				
				result = true;
				break;
			}
			// Rewinds the track. The service seeks to 0 when the row is its current track, and the
			// cache service's stored position for the URI is set to 0. The list redraws only when
			// that stored position was changed.
			case 18: {
				if (audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean updateList = false;
					
					if (playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
					}
					
					if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(position), 0);
						updateList = true;
					}
					
					if (updateList) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				
				result = true;
				break;
			}
			// Shares the track as plain text from buildTrackLabel. An empty label falls back to
			// "listening to" plus the action-bar title.
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						
						if (currentItem != null) {
							CharSequence text = buildTrackLabel(currentItem);
							
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						startActivity(intent);
					}
				}
				
				result = true;
				break;
			}
			// Remembers the item and shows the progress dialog. onPrepareDialog then starts the
			// loader, and its callbacks take over from there.
			case 6: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					
					if (currentItem != null) {
						currentItem.getType().isLiveStream();
						
						pendingItem = currentItem;
						
						showDialog(GET_TRACK_INFO_PROGRESS_DIALOG_ID);
					}
				}
				
				result = true;
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
				break;
			}
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// Inflate the music controls bar.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			
			// With NO_ID the inflated root keeps the id it has in the music_controls layout
			// instead of taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			
			View view = stub.inflate();
			
			// If inflation yields no view, the stub is hidden; otherwise the track title gets its
			// colour, and a parse failure leaves the default colour.
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleTextView = (TextView) view.findViewById(R.id.track_title);
				
				if (titleTextView != null) {
					try {
						titleTextView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore
					}
				}
			}
		}
		
		// The buttons live in the inflated music_controls layout, which is why they are looked up
		// only after the stub is inflated.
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
		
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		// Set the theme
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		final ListView listView = getListView();
		
		// A long press on a row opens onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundView = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundView != null) {
			BackgroundImageLoader.load(backgroundView, getResources(), R.drawable.audio63481_background_image);
		}
		
		// Becomes true when the activity is recreated in the middle of a track-info load. It is
		// used below to choose the playlist's maximum age.
		boolean pendingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				pendingTrackInfo = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The title line is in the control bar, which is already inflated, so it can be
			// restored here.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restores a pending spinner request and whether the refresh item is wanted, for
			// onCreateOptionsMenu to apply.
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a start without saved state may start playback automatically in refreshListAdapter.
		needsPlaylistSync = (savedInstanceState == null);
		
		// When the manager is idle, an expandable playlist is requested with a LOAD intent, and
		// any other playlist is built from resource arrays right here.
		if (!Audio63481_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63481_track_types, R.array.Audio63481_track_files);
			
			if (playlistExpandable) {
				needsRefresh = true;
				
				// The maximum age is 86400000 ms, that is 24 hours. 0 is sent instead while the
				// track-info dialog is shown or being loaded.
				long maxAge = 0;
				if (!showingTrackInfo && !pendingTrackInfo) {
					maxAge = 86400000L;
				}
				Intent intent = new Intent("com.dorvitor.english.Audio63481.PlaylistManager.action.LOAD", null,
						this, Audio63481_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63481_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// Builds the playlist from the four resource arrays, with play order and repeat
				// mode taken from the saved preferences and the activity class name as owner.
				playlist = new PlaylistBuilder(this).setId("Audio63481/playlist_470565_492409_63481").setTracks(this,
						R.array.Audio63481_track_files, R.array.Audio63481_track_titles,
						R.array.Audio63481_track_descriptions, R.array.Audio63481_track_types).setLoadMode(
						PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(
						this.getClass().getName()).build();
				
				// No manager broadcast follows in this branch, so the adapter is set up now.
				refreshListAdapter(listView);
			}
		} else {
			// The manager is already loading or expanding, so no second request is sent.
			// Expandability is recomputed only on a fresh start, and a running expansion shows the
			// spinner until PlaylistManagerReceiver gets the result.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63481_track_types, 
						R.array.Audio63481_track_files);
				needsRefresh = playlistExpandable;
			}
			
			if (Audio63481_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);
		
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		if (display != null) {
			// Records the display rotation at creation time.
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The row position is turned into a playlist index to check and read the item.
		int position = info.position + positionOffset;
		
		if (playlist != null &&
				playlist.isValidIndex(position)) {
			AudioItem currentItem = playlist.getItem(position);
			
			if (currentItem != null) {
				String title = currentItem.getTitle();
				
				menu.setHeaderTitle(title);
				
				// The item id stores the row position, not the playlist index;
				// onContextItemSelected adds positionOffset itself.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed) {
				// The ringtone entry needs hasTelephony() to return true.
				if (hasTelephony()) {
					menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			
			if (notificationAllowed) {
				// Entries are added only when their flag is set, and each uses the group id that
				// onContextItemSelected switches on.
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog result;
		
		switch (dialogId) {
		case RINGTONE_DIALOG_ID: {
			result = DialogFactory.create(this);
			break;
		}
		case TRACK_INFO_DIALOG_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView =
				inflater.inflate(R.layout.audio_track_info, null);
			
			result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DismissFlagOnClickAlt(this))
				.setOnCancelListener(new DismissFlagOnCancelAlt(this)).create();
			
			break;
		}
		case GET_TRACK_INFO_PROGRESS_DIALOG_ID: {
			// An indeterminate dialog with a cancel listener that gets the activity. The actual
			// load starts in onPrepareDialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			result = progressDialog;
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelMetadataLoadListenerAlt(this));
			
			break;
		}
		default: {
			result = super.onCreateDialog(dialogId);
			break;
		}
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				// The share provider gets a history file and an intent built from what is playing
				// at this moment.
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		// The refresh item is kept only when needsRefresh is true. A spinner requested earlier
		// (refreshing) is shown now that the item exists.
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			
			if (refreshing) {
				showProgress();
			}
		} else {
			// With the item removed, refreshItem is null, so later showProgress calls only set the
			// flag.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		progressTicker.stop();
		
		
		if (infoLoader != null) {
			// Passing true lets the running loader be interrupted.
			infoLoader.cancel(true);
			infoLoader = null;
		}
		
		pendingItem = null;
		
		audioService = null;

		// Drops both drawables so the background bitmap is no longer held by this view.
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int index = position + positionOffset;
		if (index >= 0) {
			playTrackAt(index);
			Analytics.sendEvent("Audio", "Play", "Audio63481");
		}
		
		super.onListItemClick(list, view, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			result = true;
			
			break;
		}
		case R.id.refresh: {
			// The list position is stored before expanding because refreshListAdapter restores it
			// from those preferences when the expanded playlist arrives.
			savePlaybackPosition();
			
			expandPlaylist();
			
			result = true;
			
			Analytics.sendEvent("Audio", "Refresh", "Audio63481");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			break;
		}
		case R.id.share: {
			startActivity(createShareIntent());
			
			result = true;
			break;
		}
		// Both shuffle items return false even after acting, so the item still reaches
		// ActionBarHelper and super.
		case R.id.shuffle_mode_on: {
			setShuffleMode(PlayOrder.SHUFFLE, null);
			result = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			result = false;
			break;
		}
		// Repeat items act only when a playlist exists; without one they fall through to the
		// helpers.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			} else {
				result = false;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			} else {
				result = false;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			} else {
				result = false;
			}
			break;
		}
		// Scrolls to the service's current track when it plays this playlist and has a current
		// index. Otherwise a no_current_track toast is shown.
		case R.id.goto_current_track: {
			if (playlist != null) {
				// Held in a local variable because isPlayingPlaylist has just checked it for null.
				AudioService tempService = audioService;
				if (isPlayingPlaylist() && tempService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(tempService.getPlaylist().getCurrentIndex() - positionOffset);
					result = true;
					break;
				}
			}
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		}
		default: {
			result = false;
			break;
		}
		}
		
		if (!result) {
			// Let the common menu helper handle the item first
			//
			if (ActionBarHelper.handleMenuItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		savePlaybackPosition();
		
		// Clears the flag set by onRetainNonConfigurationInstance.
		configChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		
		if (dialogId == TRACK_INFO_DIALOG_ID) {
			// The title always shows and falls back to track_has_no_title. Artist, album, year,
			// shoutcast and description each have a heading, a divider line and a text that are
			// shown together when the value is non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (infoTitle != null && infoTitle.length() > 0) {
						textView.setText(infoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (infoArtist != null && infoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(infoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(infoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (infoYear != null && infoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(infoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(infoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (infoDescription != null && infoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(infoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restoring the scroll is posted to the scroll view, so it runs after this
						// call returns and the new text is in place.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPositionTaskAlt5(this, scrollView));
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == GET_TRACK_INFO_PROGRESS_DIALOG_ID) {
			// The loader is chosen by item kind: a remote task for live streams, a metadata
			// retriever on an asset file descriptor for assets, and a URI-based loader for
			// anything else. Each is stored in infoLoader so onDestroy can cancel it.
			if (pendingItem != null) {
				String uri = null;
				
				AudioItem item = pendingItem;
				
				if (item.getType().isLiveStream()) {
					pendingItem = item;
					
					StreamInfoCallback8 callback = new StreamInfoCallback8(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					infoLoader = task;
					
					uri = item.getUri();
					
					task.execute(uri);
				} else {
					pendingItem = item;
					
					TrackInfoCallbackAlt5 callback = new TrackInfoCallbackAlt5(this, item);
					
					// An asset path is prefixed with the playlist folder when that folder is
					// non-empty. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						infoLoader = task;
						
						try {
							uri = item.getUri();
							String assetPrefix = (playlist != null ? playlist.getFolder() : null);
							if (assetPrefix != null && !"".equals(assetPrefix)) {
								uri = assetPrefix + "/" + uri;
							}
							AssetFileDescriptor fileDescriptor =
								getAssets().openFd(uri);
							task.execute(fileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							
							infoLoader = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoErrorTaskAlt(this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoLoader = task;
						
						uri = item.getUri();
						
						task.execute(uri);
					}
				}
			} else {
				// With no pending item there is nothing to load, so an error toast is posted and
				// an analytics event is recorded.
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorToastAlt(this));
				}
				
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (dialogId == RINGTONE_DIALOG_ID) {
			DialogFactory.prepare(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null) {
				PlayOrder currentOrder = getShuffleMode();
				MenuItem subItem;
				
				if (currentOrder == PlayOrder.SEQUENTIAL) {
					subItem = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null) {
				RepeatMode currentMode = getRepeatMode();
				
				MenuItem subItem = null;
					
				switch (currentMode) {
				case OFF: {
					subItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				case ONE_TRACK: {
					subItem = submenu.findItem(R.id.repeat_mode_single);
					break;
				}
				case ALL_TRACKS: {
					subItem = submenu.findItem(R.id.repeat_mode_all);
					break;
				}
				default: {
					subItem = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				}
				
				if (subItem != null) {
					subItem.setChecked(true);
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
		configChanging = true;
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// Stored only while a load is pending. onCreate treats the presence of this key as an
		// interrupted load.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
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
		
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}


	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		// Set the theme
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		sourceType = PodcastPreferences.getPlayerType(this);
		
		// BIND_AUTO_CREATE creates the service if it is not running. bindRequested is set before
		// the call so a second onStart before the connection arrives does not bind again.
		if (!serviceConnected &&
				!bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		IntentFilter filter = null;
		
		// Registered only when the field is null; onStop unregisters and clears it, so every
		// onStart registers a fresh receiver.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver(this);

			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver(this);

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Receives LOAD and EXPAND results from the playlist manager, including those for requests
		// sent in onCreate before this point.
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Brings the seek bar, times and buttons in line with the service each time the screen
		// becomes visible.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Audio");
	}


	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable &&
				!Audio63481_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind when connected or still binding. Both flags are reset only here, so the next
		// onStart binds again.
		if (serviceConnected || bindRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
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

		// Cleared so that setTrackTitle and updateSeekBar look the views up again next time.
		trackTitleView = null;
		seekBar = null;
		// Clears both the spinner and the pending request.
		hideProgress();
		LifecycleTracker.onStop(this);

		Analytics.startSession(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Builds "title (artist, album, year)", putting only the non-empty parts in the brackets, and
	 * adds the URI when the item allows sharing it. Example: title "Ch 1", artist "A", no album
	 * and year "2001" give "Ch 1 (A, 2001)". Without a title the URI is used, or "" if there is
	 * none. A non-empty result is wrapped in the listening_to text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String result = "";
		
		if (item != null) {
			String temp = item.getTitle();
			
			boolean hasYear = false;
			boolean hasArtist = false;
			boolean hasAlbum = false;
			
			if (temp != null && temp.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				
				if (hasArtist || hasAlbum || hasYear) {
					String additionalInfo =
						"" + '(';
					
					if (hasArtist) {
						additionalInfo += artist;
						if (hasAlbum) {
							additionalInfo += ", " + album;
						}
						
						if (hasYear) {
							additionalInfo += ", " + year;
						}
					} else if (hasAlbum) {
						additionalInfo += album;
						
						if (hasYear) {
							additionalInfo += ", " + year;
						}
					} else if (hasYear) {
						additionalInfo += year;
					}
					
					additionalInfo += ')';
					
					temp += " " + additionalInfo;
				}
				
				// Only titled items get the URI, appended after the bracket part, for example "Ch
				// 1 (A, 2001) uri".
				boolean addition = item.shouldShareUri();
				
				if (addition) {
					temp += " " + item.getUri();
				}
			} else {
				temp = item.getUri();
				
				if (temp == null || temp.length() <= 0) {
					temp = "";
				} else {
					temp = item.getUri();
				}
			}
			
			result = temp;
		}
		
		// Wrapped only when not empty, so a null item gives "" and the caller's fallback applies.
		result = (result.length() == 0) ? "" : getString(R.string.listening_to, result);
		
		return result;
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays, save it,
	 * and broadcast PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63481.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63481_PlaylistManager.class);
		
		// The playlist is built without tracks. The manager gets it through the static setPlaylist
		// before startService, and gets the resource array ids in the intent.
		Playlist defaultPlaylist = new PlaylistBuilder(this).setId(
						"Audio63481/playlist_470565_492409_63481").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(
				getRepeatMode()).setOwner(this.getClass().getName()).build();
		
		if (defaultPlaylist != null) {
			Audio63481_PlaylistManager.setPlaylist(defaultPlaylist);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63481_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63481_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63481_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63481_track_types);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63481_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			// Make sure our in-memory list (if any) gets updated.
			refreshListAdapter(getListView());
		}
	}
	
	/**
	 * Removes the spinner when the item exists and always clears the pending request, so a later
	 * onCreateOptionsMenu shows no spinner.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		
		refreshing = false;
	}
	
	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as telephony.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		
		result = (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		
		return result;
	}
	
	/**
	 * Prefers the service's now-playing text while the service has a prepared track, skipping the
	 * no_track placeholder and appending the item URI when the item allows it. Otherwise it uses
	 * buildTrackLabel on the playlist's current item, and as a last resort "listening to" plus the
	 * action-bar title.
	 */
	private Intent createShareIntent() {
		Intent result = null;
		String title = "";
		
		if (audioService != null &&
				audioService.isPrepared()) {
			String nowPlayingText = audioService.getNowPlayingText();
			
			if (nowPlayingText != null && nowPlayingText.length() > 0 &&
					!nowPlayingText.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, nowPlayingText);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null &&
					item.shouldShareUri()) {
				// A space separates the now-playing text from the URI only when there is text; a
				// URI alone is used as it is.
				if (title.length() > 0) {
					title += ' ';
				}
				
				title += item.getUri();
			}
		} else if (playlist != null &&
				playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			String listeningToText = buildTrackLabel(item);
			
			title = listeningToText;
		}
		
		if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		
		result = new Intent(Intent.ACTION_SEND);
		result.setType("text/plain");
		result.putExtra(Intent.EXTRA_TEXT, title);
		
		return result;
	}
	
	/**
	 * Reads REPEAT_MODE from the preferences file that setRepeatMode writes, with OFF as the
	 * default. Because of that default, the playlist, service and OFF fallbacks apply only when
	 * getSharedPreferences returns null. A stored string that is not a RepeatMode name makes
	 * valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			
			result = RepeatMode.valueOf(mode);
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getRepeatMode();
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default, using the same pattern and fallback
	 * order as getRepeatMode.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder result = null;
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name());
			result = PlayOrder.valueOf(mode);
		}
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlayOrder();
			} else if (audioService != null) {
				result = audioService.getPlayOrder();
			} else {
				result = PlayOrder.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service gives for it.
	 */
	boolean isTrackCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Sets the current index before handing the playlist to the service, so the service receives a
	 * list already pointing at the chosen track. The item is read through the list adapter, so the
	 * adapter must already be set.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so updateSeekBar fetches the view again and fills the title from the new
			// now-playing text.
			trackTitleView = null;
			
			// If the service is not connected, the same intent is also used to bind; otherwise the
			// controls are refreshed at once.
			if (!serviceConnected) {
				bindRequested = true;
				
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Hands a newly loaded playlist to the service while keeping the service on the track it is
	 * playing. If the service holds a different playlist that is not the same list, nothing is
	 * sent.
	 */
	private void sendPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				// Matching runs only when the service holds a different object than the activity's
				// playlist; the player state is copied in either case.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Keep the track the service is on selected in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					
					// Find the track the service is on. Use its playlist index while that index
					// points at the item being played in the new list. Otherwise search the new
					// list by item, then by URI. An index of -1 leaves the new list's current
					// index unchanged.
					if (!newPlaylist.isValidIndex(index) ||
							!AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The new list takes over the service's current player state, so the rows draw the
				// right playing or paused marks.
				newPlaylist.setPlayerState(audioService.getState());
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	/**
	 * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist. It then
	 * restores the scroll position saved by savePlaybackPosition and, once after a fresh start,
	 * may start playback.
	 */
	void refreshListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63481));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore the user's position in the list
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			
			if (prefs != null) {
				int pos = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(pos, top);
			}
			
			// Runs only while needsPlaylistSync is set and both the playlist and the service
			// exist, and clears the flag, so a later playlist broadcast never starts playback
			// again.
			if (needsPlaylistSync &&
					playlist != null &&
					audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
				
				// Resume when the service is idle on a different playlist. Playback restarts
				// from track 0.
				boolean resumePlayback = false;
				if (!resumePlayback) {
					if (audioService.isIdle() &&
							!isSamePlaylist) {
						resumePlayback = true;
					}
				}
				
				if (resumePlayback) {
					// Start playback from the first track.
					//
					playTrackAt(0);
				}
				
				needsPlaylistSync = false;
			}
		}
	}
	
	/**
	 * Saves through the manager. The playlist is handed over statically first, because the intent
	 * carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63481.PlaylistManager.action.SAVE", null,
			Audio63481.this, Audio63481_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63481_playlist.json");
		Audio63481_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Stores the first visible row and its top offset in pixels; for example, row 5 scrolled 12 px
	 * up is stored as listIndex 5 and listTop -12, which setSelectionFromTop reproduces. The
	 * player state and current track index are stored too when there is a playlist.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int listTop = firstChild == null ? 0 : firstChild.getTop();
		
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	private void setAudioAs(int position, int ringtoneType) {
		// External storage must be mounted; otherwise a toast naming the sound type is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem theSelectedItem = null;
				
				if (playlist.isValidIndex(position)) {
					theSelectedItem = playlist.getItem(position);
				}
				
				if (theSelectedItem != null) {
					// Live streams cannot be used as a sound and get a toast naming the type.
					if (theSelectedItem.getType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean isMobileNetwork = false;
						
						if (hasTelephony()) {
							isMobileNetwork = true;
						}
						
						boolean isRingtone = false;
						if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							isRingtone = true;
						}
						
						// Ringtones are refused when hasTelephony() returned false.
						// Notification and alarm sounds are not affected by it.
						if (!isMobileNetwork &&
								isRingtone) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The item, the playlist folder and the type go to SetRingtoneService,
							// which answers through the broadcasts SetRingtoneReceiver listens
							// for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", theSelectedItem);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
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
					getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The text is stored even when the view is missing, so it can be saved and restored later.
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
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_ALARM: {
			result = getString(R.string.alarm_sound);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			result = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_RINGTONE: {
			result = getString(R.string.ringtone);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		
		return result;
	}
	
	/**
	 * Applies the mode to the service and the playlist, updates the indicator and saves it as
	 * REPEAT_MODE. A null or empty message, as used by the menu items, shows no toast.
	 */
	private void setRepeatMode(RepeatMode mode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		
		if (messageText != null &&
				messageText.length() > 0) {
			showMessage(messageText);
		}
	}
	
	/**
	 * The activity's playlist is reshuffled each time SHUFFLE is chosen. The order is then applied
	 * to the service's playlist as well, and saved as PLAYLIST_MODE.
	 */
	private void setShuffleMode(PlayOrder mode, String messageText) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				servicePlaylist.setPlayOrder(mode);
				
				// The service's playlist is shuffled only when there is no activity playlist or
				// hasSameOrder reports that the two orders differ, so a list already shuffled
				// above is not shuffled a second time.
				if (mode == PlayOrder.SHUFFLE &&
						(playlist == null ||
						!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (messageText != null &&
				messageText.length() > 0) {
			showMessage(messageText);
		}
	}
	
	/**
	 * Looks up the view on first use and ignores the call when the layout has no such view.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * Reusing one Toast means each new message replaces the text of the same toast instead of
	 * creating another one.
	 */
	private void showMessage(String messageText) {
		if (messageText != null &&
				messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}
	
	/**
	 * With the refresh item present, the spinner is shown at once and the flag cleared. Without
	 * it, the request is only remembered for onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(
					R.layout.actionbar_indeterminate_progress);
			
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	
	/**
	 * The seek bar is looked up again on every call, since onStop clears the field.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist. Before the track is
			// prepared, the bar is reset to 0.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					// The maximum is the track duration, so the progress values from getPosition
					// and the POSITION_CHANGED broadcast share its units.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// progressUpdater is scheduled for 1000 ms later only while audio is
						// actually playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is attached on every call, bound to this activity.
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListenerAlt3(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	Runnable progressUpdater = new ProgressUpdateTask12(this);
	
	/**
	 * Exactly one of the two buttons is visible: pause only when the service is playing and its
	 * playlist is this one, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playlistIsPlaying = false;
		
		if (isPlaying &&
				isPlayingPlaylist()) {
			playlistIsPlaying = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playlistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playlistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Any mode outside the three known ones shows the repeat-off icon.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (indicatorView != null) {
			switch (mode) {
			case OFF: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			case ONE_TRACK: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			}
			case ALL_TRACKS: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			}
			default: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
			}
		}
	}
	
	/**
	 * Any order other than SEQUENTIAL or SHUFFLE shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlayOrder order) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (indicatorView != null) {
			switch (order) {
			case SEQUENTIAL: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
			case SHUFFLE: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			}
			default: {
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio63481 activity;
		
		public AudioServiceReceiver(Audio63481 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored unless the service is playing this playlist, so a
			// different list playing in the service leaves this screen alone.
			if (activity.isPlayingPlaylist()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
					intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					
					PlayerState state = null;
					
					if (stateString != null) {
						try {
							// A missing or unknown state name ends handling through the return
							// below, so the list is not redrawn for it.
							state = PlayerState.valueOf(stateString);
						} catch (IllegalArgumentException e) {
							state = null;
						}
					}
					
					if (state == null) {
						return;
					}
					
					switch (state) {
					// Playing stops the ticker and keeps the current-time label visible; both
					// happen only when that label has been found.
					case Playing: {
						updateSeekBar();
						
						updatePlayPauseButtons(true);
						
						if (progressTicker != null &&
								currentTimeView != null) {
							progressTicker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						break;
					}
					// Paused starts the ticker.
					case Paused: {
						updatePlayPauseButtons(false);
						
						if (progressTicker != null) {
							progressTicker.start();
						}
						break;
					}
					// Preparing already shows the pause button and resets the progress to 0:00
					// before playback starts.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						if (progressTicker != null &&
								currentTimeView != null) {
							progressTicker.stop();
							
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						
						break;
					}
					// The seek bar is fetched here if needed, because onStop may have cleared the
					// field.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						
						updatePlayPauseButtons(false);
						
						if (progressTicker != null &&
								currentTimeView != null) {
							progressTicker.stop();
							
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						// The title is blanked when playback stops, unless it already shows the
						// no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					}
					default: {
						break;
					}
					}

					// Redraw the list so the rows show the new player state
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while there is no seek bar.
					if (seekBar != null) {
						int seekPos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes no_track. Text that arrives while the service is stopped
					// blanks the title instead, unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() ==
								PlayerState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					
					setTrackTitle(nowPlayingText);
					
				} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
					// A non-null error message replaces the title line.
					String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio63481 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio63481 activity;
		
		public PlaylistManagerReceiver(Audio63481 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before activity.playlist is replaced, so it compares the service's
				// playlist with the old list. A service without a playlist counts as the same.
				boolean isSamePlaylist =
					(activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				
				// The saved modes are read before the swap so the loaded playlist takes the user's
				// current shuffle and repeat choices.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getShuffleMode();
				
				Playlist managerPlaylist = Audio63481_PlaylistManager.getPlaylist();
				if (managerPlaylist != null) {
					activity.playlist = managerPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					
					// Hand the new playlist to the audio service
					activity.sendPlaylistToService(activity.playlist);
					
					activity.refreshListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// A loaded playlist is written back through the manager right away.
					activity.savePlaylist();
					
					if (isSamePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					
					activity.updateSeekBar();
					
					// If the service is already paused on this list, the ticker starts as it would
					// on a Paused broadcast.
					if (activity.audioService != null &&
							activity.isPlayingPlaylist() &&
							activity.audioService.getState() == PlayerState.Paused) {
						if (activity.progressTicker != null) {
							activity.progressTicker.start();
						}
					}
				}
			} else if ("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, it falls back to expanding from the resource arrays.
				activity.expandPlaylist();
			} else if ("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, since the
				// expand request asked the manager to save, and the seek bar is not refreshed.
				boolean isSamePlaylist =
					(activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
				
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getShuffleMode();
				
				Playlist managerPlaylist = Audio63481_PlaylistManager.getPlaylist();
				if (managerPlaylist != null) {
					activity.playlist = managerPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					
					// Hand the new playlist to the audio service
					activity.sendPlaylistToService(activity.playlist);
					
					activity.refreshListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					
					if (isSamePlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				
				// The spinner is hidden even when the manager had no playlist to hand back.
				activity.hideProgress();
			} else if ("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvitor.english.Audio63481.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistStatus status;
					
					try {
						status = PlaylistStatus.valueOf(statusString);
					} catch (IllegalArgumentException e) {
						// A status name that is not a PlaylistStatus constant is ignored.
						return;
					}
					
					switch (status) {
					// Only an expansion error ends the spinner; other statuses leave the screen
					// unchanged.
					case ERROR_EXPANDING: {
						activity.hideProgress();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio63481 activity;
		
		public SetRingtoneReceiver(Audio63481 activity) {
			super();
			
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
