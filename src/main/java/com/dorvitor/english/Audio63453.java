/*
 * Shows one fixed playlist of audio tracks and drives a bound AudioService to play it, with play,
 * pause, previous and next buttons, shuffle and repeat toggles, a seek bar and per-track context
 * actions. In onCreate the playlist is either built directly from string-array resources or, when
 * it is expandable, loaded or expanded by Audio63453_PlaylistManager, whose results come back
 * through the playlist-manager receiver. onStart binds the service and registers three receivers;
 * onStop saves the playlist, unbinds and unregisters them, so broadcasts reach the screen only
 * while it is started. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the activity's playlist and the service's playlist.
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

public class Audio63453 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog both switch on them.
	 */
	private static final int NETWORK_UNAVAILABLE_DIALOG_ID = 0;
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Context-menu group ids. onContextItemSelected dispatches on the group and takes the item id
	 * as the list row position. onCreateContextMenu adds items only in the track-info, ringtone,
	 * notification, alarm and share groups.
	 */
	private static final int RINGTONE_SUBMENU_GROUP_ID = 1;
	private static final int NOTIFICATION_SOUND_SUBMENU_GROUP_ID = 2;
	private static final int ALARM_SOUND_SUBMENU_GROUP_ID = 3;
	private static final int SHARE_SUBMENU_GROUP_ID = 4;
	private static final int TRACK_INFO_SUBMENU_GROUP_ID = 6;
	private static final int DOWNLOAD_PLAY_SUBMENU_GROUP_ID = 11;
	private static final int DOWNLOAD_SUBMENU_GROUP_ID = 12;
	private static final int DOWNLOAD_CANCEL_SUBMENU_GROUP_ID = 13;
	private static final int PLAY_SUBMENU_GROUP_ID = 14;
	private static final int PLAYLIST_NEXT_SUBMENU_GROUP_ID = 15;
	private static final int PAUSE_SUBMENU_GROUP_ID = 16;
	private static final int STOP_SUBMENU_GROUP_ID = 17;
	private static final int RESTART_SUBMENU_GROUP_ID = 18;
	private static final int DOWNLOAD_DELETE_SUBMENU_GROUP_ID = 19;

    /**
     * Static, so every instance of this screen shares one helper.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
	private TrackInfoTask loadTask = null;
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is written to the instance bundle only while the
	 * dialog is showing and is read back in onCreate with a default of 0.
	 */
	int trackInfoScrollY;
	
	/**
	 * Metadata shown by the track-info dialog. onPrepareDialog hides each row whose value is null
	 * or empty, and all of these fields survive recreation through the instance bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being shown or fetched. If it is non-null when state is saved,
	 * onCreate reads that as a fetch in progress and asks for a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	PlaylistLoader listTask;

	/**
	 * True when the track resources must be loaded or expanded by the playlist manager instead of
	 * built directly. It controls saving in onStop and the LifecycleTracker call in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * With these initial values the context menu offers only sharing and track info, because both
	 * onCreateContextMenu and onContextItemSelected check the flags.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Package-visible because the receivers replace it. It stays null until the manager delivers a
	 * playlist when the resources are expandable.
	 */
	Playlist playlist;
	/**
	 * List view state taken from the restore bundle, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a spinner is wanted but the refresh menu item doesn't exist yet;
	 * onCreateOptionsMenu shows the spinner once the item is found.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether the refresh menu item is kept. It is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True only on a fresh create. updateListView uses it to auto-start track 0 once and then
	 * clears it.
	 */
	boolean initialLoad;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	boolean showingTrackInfo;
	AudioService audioService;
	private Audio63453$AudioServiceReceiver audioServiceReceiver;
	AudioCacheService audioCacheService;
	private Audio63453$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63453$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The last text passed to setTrackTitle. The receivers compare it with the no-track string.
	 */
	String statusText;
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Added to list row positions to get playlist indexes, and subtracted when a row is selected
	 * from an index.
	 */
	private int listOffset;
	boolean ready;
	/**
	 * -1 means the theme is not yet resolved; onCreate looks it up once.
	 */
	int themeId = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast statusToast = null;
	boolean serviceBound = false;
	/**
	 * Set as bindService is called, so onStart doesn't bind a second time while the connection is
	 * still pending. onStop unbinds when either this flag or serviceBound is set, then clears
	 * both.
	 */
	private boolean bindRequested = false;
	private boolean retainingConfig;
	private TextView trackTitleView;
	boolean pendingUnbind = false;
	private final Handler handler = new Handler();
	/**
	 * The ticker's listener holds this activity. startProgressUpdates and stopProgressUpdates
	 * start and stop it, and onDestroy also stops it.
	 */
	ProgressTicker2 progressUpdater = new ProgressTicker2(new Audio63453ProgressTickListener(this));
	/**
	 * Posted on the seek bar one second ahead by updateSeekBar while the service is playing.
	 */
	Runnable positionUpdater = new PositionUpdater(this);
	private int lastRotation = -1;
	
	/**
	 * Builds the "listening to" line for one item. The title comes first, then any non-empty
	 * author, composer and publisher in that order inside parentheses, then the URI when the item
	 * asks for it. Example: title "Song", author "A", publisher "P" gives "Song (A, P)". With no
	 * title, the URI alone is used without credits. A null item, or one with neither title nor
	 * URI, gives an empty string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			trackTitle = audioItem.getTitle();
			if ((trackTitle == null || trackTitle.length() == 0)) {
				trackTitle = audioItem.getUri();
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = "";
				} else {
					trackTitle = audioItem.getUri();
				}
			} else {
				// The three credit labels come from the item's album, artist and year getters, in
				// that order.
				String author = audioItem.getAlbum();
				String composer = audioItem.getArtist();
				String publisher = audioItem.getYear();
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasPublisher = publisher != null && publisher.length() > 0;
				if (hasAuthor || hasComposer || hasPublisher) {
					trackTitle += " (";
					if (hasAuthor) {
						trackTitle += author;
						String sep = ", ";
						if (hasComposer) {
							trackTitle += sep + composer;
						}
						if (hasPublisher) {
							trackTitle += sep + publisher;
						}
					} else if (hasComposer) {
						trackTitle += composer;
						String sep = ", ";
						if (hasPublisher) {
							trackTitle += sep + publisher;
						}
					} else if (hasPublisher) {
						trackTitle += publisher;
					}
					trackTitle += ")";
				}
				// URI sharing is applied only to titled items; an untitled item already shows its
				// URI alone.
				if (audioItem.shouldShareUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.getUri();
				}
			}
		}
		return (trackTitle.length() == 0) ? "" : getString(R.string.listening_to, trackTitle);
	}
	
	/**
	 * Makes its checks in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and, for a phone ringtone, the device has telephony.
	 * Each failure shows a long toast. On success it starts SetRingtoneService with the item, the
	 * playlist folder and the type; SetRingtoneReceiver listens for that service's RINGTONE_SET
	 * and ERROR broadcasts.
	 */
	private void setRingtone(int groupItemPosition, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(groupItemPosition)) {
					audioItem = playlist.getItem(groupItemPosition);
				}
				// An invalid index leaves audioItem null, which ends in the could-not-get-item
				// toast.
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Creates the adapter on the first call, and otherwise swaps the playlist into the existing
	 * adapter; then it restores the scroll position saved by saveListPosition. On a fresh create
	 * it starts track 0 when the service is idle, or when it is prepared on a different playlist.
	 * initialLoad is cleared only once both the playlist and the service exist, so if the service
	 * binds late the auto-start can still happen on a later call.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63453));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				// When nothing was saved, both defaults are 0, which scrolls to the first row with
				// no offset.
				getListView().setSelectionFromTop(index, top);
			}
			
	        if (initialLoad && playlist != null && audioService != null) {
	        	boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service already prepared on this same playlist leaves the condition
				// false, so reopening the screen doesn't restart its track.
				if (audioService.isIdle() || (audioService.isPrepared() && !playingThisPlaylist)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}
	
	/**
	 * Any order other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlayOrder shuffleMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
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
	 * Applies the order to the activity's playlist and to the service's playlist, then updates the
	 * indicator, the stored preference and, when a message is given, the toast. For SHUFFLE the
	 * activity's playlist is reshuffled first. The service's playlist is shuffled separately only
	 * when hasSameOrder reports a difference from the activity's playlist, or when the activity
	 * has no playlist.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String statusMsg) {
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist boundPlaylist = null;
		if (audioService != null) {
			boundPlaylist = audioService.getPlaylist();
		}
		if (boundPlaylist != null) {
			boundPlaylist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE && !(playlist != null && boundPlaylist.hasSameOrder(playlist))) {
				boundPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Stored under PLAYLIST_MODE, which getShuffleMode reads; commit writes before it returns.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		// The menu paths pass null, so only the on-screen toggle shows a toast.
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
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
	 * The mode goes to the service itself and to the activity's playlist; it is stored under
	 * REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0) {
			showToast(statusMsg);
		}
	}

	/**
	 * One Toast is created lazily and reused, so each call replaces its text instead of making a
	 * new toast.
	 */
	private void showToast(String statusMsg) {
		if (statusMsg != null && statusMsg.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusMsg);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Pause is shown and play is hidden only when isPlaying is true and the service is on this
	 * screen's playlist; playback of another playlist shows the play button. Both buttons are
	 * looked up once and then cached.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache path for that
	 * URI exists on disk.
	 */
	boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Sets the playlist's current index, passes the playlist to the service and sends the play
	 * action with the track index as a started-service intent. If the service is not bound yet,
	 * the same intent is also used to bind; otherwise the seek bar is refreshed at once.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter must already be set; the item is read from it at the same position, so
		// position is treated as both an adapter position and a playlist index.
		AudioItem trackItem = (AudioItem) getListAdapter().getItem(position);
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar take the title from the
			// service again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	// Hands the reloaded playlist to the service, keeping the track it is on selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist boundPlaylist = audioService.getPlaylist();
			if (boundPlaylist != null) {
				if (boundPlaylist != newPlaylist) {
					// A different playlist leaves the service untouched: no setPlaylist and no
					// refresh.
					if (!boundPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: if the service's playlist is at index 3 and entry 3 of the new
					// playlist is the service's current item, the new playlist is also set to 3.
					// Otherwise the current item is looked up in the new playlist, first as an item
					// and then by URI. An index that fails isValidIndex is not applied.
					int trackIndex = boundPlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(trackIndex) || !AudioItem.isSame(newPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(trackItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's player state is copied whenever the service has a playlist,
				// including when both references are the same object.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service has no playlist, so a bound service with none takes
			// this one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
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
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * The view is looked up on first use. startProgressUpdates needs this field set, so the ticker
	 * can start only after a first call here.
	 */
	void setCurrentTime(String currentTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(currentTime);
		}
	}

	final void setTrackTitle(String trackTitle) {
		// statusText is recorded even when the view can't be found, so the receivers' comparisons
		// still see the latest title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Builds a playlist with the fixed id and the stored modes but no tracks set, registers it as
	 * the manager's current playlist, and asks the manager to expand it from the four track
	 * resource arrays and save the result to the JSON file. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR. If build returns null, a toast is shown and the list is redrawn
	 * with the existing playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63453_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder.setId("Audio63453/playlist_470565_492409_63453").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio63453_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63453_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63453_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63453_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63453_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63453_playlist.json");
			// Asks the manager to save the playlist after expanding it.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	/**
	 * A missing key reads as OFF, so the playlist and service fallbacks are reached only when
	 * getSharedPreferences returns null. A stored string that isn't a RepeatMode name makes
	 * valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
	 * A missing key reads as SEQUENTIAL. As with the repeat mode, the fallbacks apply only when no
	 * preferences object is returned, and an unknown stored name throws.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Records the first visible row and that row's pixel offset so updateListView can restore the
	 * same scroll. Example: row 5 scrolled 12 pixels above the top stores listIndex 5 and listTop
	 * -12. It uses the activity-private preferences, not the named file that holds the modes, and
	 * it also stores the playlist's state and current track.
	 */
	private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View child = getListView().getChildAt(0);
        // With no rows laid out yet, the offset is 0.
        int top = (child == null ? 0 : child.getTop());
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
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
	 * False when the service or the playlist is missing; otherwise it is decided by isSamePlaylist
	 * against the service's playlist, which may itself be null.
	 */
	final boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	void startProgressUpdates() {
		// Does nothing until setCurrentTime or updateSeekBar has looked up timeCurrent.
		if (progressUpdater != null && timeCurrent != null) {
			progressUpdater.start();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Assumes a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;
		
		TelephonyManager tel = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		
		if (tel != null && tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = false;
		}
		
		return hasPhone;
	}
	
	/**
	 * Builds the text in this order of preference: the service's now-playing text, when the
	 * service is prepared and the text is not the no-track string, plus the item's URI if it
	 * allows sharing; otherwise the text for the playlist's current item; otherwise the
	 * listening-to string with the screen title. The result is a plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String shareMessage = "";
		String nowPlaying = "";
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				nowPlaying += getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.getUri();
			}
		} else if (playlist != null) {
			int currentIndex = playlist.getCurrentIndex();
			if (currentIndex != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying += getNowPlayingText(audioItem);
			}
		}
		if (nowPlaying.length() != 0) {
			shareMessage = nowPlaying;
		} else {
			shareMessage = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
		return intent;
	}
	
	/**
	 * Sets the spinner on the menu item at once when the item exists. Otherwise it marks the
	 * spinner as pending, and onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
		    refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		    refreshInProgress = false;
		} else {
			refreshInProgress = true;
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
	 * The pending flag is cleared too, so a spinner asked for before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop clears the field. The bar is
	 * disabled unless the service is playing this playlist. When the player is prepared, max,
	 * progress and times come from the service, and a position or duration of -1 shows 0:00. The
	 * change listener is attached again on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingThisPlaylist = audioService != null ? isPlayingThisPlaylist() : false;
			if (audioService == null || !playingThisPlaylist) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {

					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// Fetches the title from the service only when the cached title view was
					// cleared, for example by playTrack or onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						String seekPositionStr = TimeFormatter.format(seekPosition);
						setCurrentTime(seekPositionStr);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						String totalDurationStr = TimeFormatter.format(totalDuration);
						setTotalTime(totalDurationStr);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// postDelayed on the view runs the updater on the UI thread one second
						// later, and only while the service is playing.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio63453SeekBarListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	
	/**
	 * The intent carries only the filename; the playlist itself is passed through
	 * setCurrentPlaylist just before the service is started.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63453.PlaylistManager.action.SAVE", null, this, Audio63453_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63453_playlist.json");
		Audio63453_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void stopProgressUpdates() {
		if (progressUpdater != null) {
			progressUpdater.stop();
		}
	}

	/**
	 * Both indicators are set from the stored preferences, not from the playlist.
	 */
	void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
        // The tracker is told before the default back handling, which may finish the activity.
        LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play always passes this screen's playlist to the service and plays its current index, or 0
	 * with no playlist. Pause and stop go straight to the service. Previous and next use the
	 * service only while it plays this playlist; otherwise they just move the playlist's current
	 * index and redraw the list, without any playback.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
	            if (audioService != null) {
	            	audioService.setPlaylist(playlist);
	            	audioService.refresh();
	    			Intent intent = new Intent(audioService.getPlayAction(), null, Audio63453.this, audioService.getClass());
	    			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	    			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
	    			startService(intent);
	    			Analytics.sendEvent("Audio", "Play", "Audio63453");
				}
			}
			else if (viewId == R.id.pause) {
	            if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio63453.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio63453.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio63453.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio63453.this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle_box) {
				// The toggle reads the stored mode, so it follows the last value saved by either
				// the button or the menu.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat_box) {
				// Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// ALL_TRACKS back to OFF.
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
	 * The item id is the list row position and becomes a playlist index by adding listOffset. An
	 * id of -1, or a group not listed below, is passed on to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
        if (index != -1) {
        	handled = true;
        	index += listOffset;
            int groupId = item.getGroupId();
            switch (groupId) {
            case SHARE_SUBMENU_GROUP_ID:
            	if (shareTrackEnabled) {
            		Intent intent = null;
            		if (playlist != null) {
            			AudioItem audioItem = playlist.getItem(index);
            			if (audioItem != null) {
            				String shareMessage = "";
	            			String nowPlaying = getNowPlayingText(audioItem);
	            			if (nowPlaying.length() != 0) {
	            				shareMessage = nowPlaying;
	            			} else {
	            				shareMessage = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
	            			}
                			intent = new Intent(Intent.ACTION_SEND);
                			intent.setType("text/plain");
                			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
            	break;
            case RINGTONE_SUBMENU_GROUP_ID:
            	if (ringtoneEnabled) {
            		setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            	}
            	break;
            case NOTIFICATION_SOUND_SUBMENU_GROUP_ID:
            	if (notificationSoundEnabled) {
            		setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            	}
            	break;
            case ALARM_SOUND_SUBMENU_GROUP_ID:
            	if (alarmSoundEnabled) {
            		setRingtone(index, RingtoneManager.TYPE_ALARM);
            	}
            	break;
            case TRACK_INFO_SUBMENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						// The item is kept in trackInfoItem because showDialog takes only an id;
						// onPrepareDialog reads it there to start the fetch.
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			case PLAY_SUBMENU_GROUP_ID:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63453");
				break;
			case PLAYLIST_NEXT_SUBMENU_GROUP_ID:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63453");
				break;
			case PAUSE_SUBMENU_GROUP_ID:
	        	if (audioService != null && playlist != null) {
	        		// Pause and stop act only when the chosen row is the track the service is on
	        		// within this playlist.
	        		boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio63453.this, audioService.getClass());
						startService(intent);
					}
	        	}
				break;
			case STOP_SUBMENU_GROUP_ID:
	        	if (audioService != null && playlist != null) {
	        		boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (playingTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio63453.this, audioService.getClass());
						startService(intent);
					}
	        	}
				break;
			// For the current track, it seeks to 0 and also resets the cached position. For any
			// other row it resets only the cached position, which needs the cache service. The
			// list is redrawn only when something changed.
			case RESTART_SUBMENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean playingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					boolean updated = false;
					if (playingTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}
						updated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
							updated = true;
						}
					}
					if (updated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case DOWNLOAD_DELETE_SUBMENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// With the cache service bound the call is direct; otherwise the same
							// URI goes to it through a started-service DELETE intent.
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			case DOWNLOAD_PLAY_SUBMENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Items that are not cacheable, and live streams, are skipped. This path sets
					// autoplay to true, while the plain download path below sets it to false.
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
								startService(intent);
							}
		        			Analytics.sendEvent("Audio", "Play", "Audio63453");
						}
					}
				}
				break;
			case DOWNLOAD_SUBMENU_GROUP_ID:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable()) {
						if (!audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case DOWNLOAD_CANCEL_SUBMENU_GROUP_ID:
				// Cancelling needs the bound cache service; there is no intent fallback for this
				// action.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
            default:
                handled = false;
            	break;
            }
        }
        if (!handled) {
        	handled = super.onContextItemSelected(item);
        }
        return handled;
	}
	
	/**
	 * Inflates the music controls into the stub, wires the controls to onClick, applies the theme
	 * and action bar, and loads the background. It then restores the track-info and title state
	 * from the bundle and chooses the playlist source: an expand request to the manager, a direct
	 * build from resources, or waiting for a load that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Must set the layout resource before inflating it!
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated layout keep its own id.
			stub.setInflatedId(ViewStub.NO_ID);
			View stubInflated = stub.inflate();
			if (stubInflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) stubInflated.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// A color string the parser rejects throws IllegalArgumentException, and
						// the view keeps its default color.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore illegal colors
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		View boxView = findViewById(R.id.indicator_shuffle_box);
		if (boxView != null) {
			boxView.setOnClickListener(this);
		}
		boxView = findViewById(R.id.indicator_repeat_box);
		if (boxView != null) {
			boxView.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			boolean isPrimary = false;
			
			// Now initialize the action bar.
			ActionBarHelper.setupActionBar(bar, isPrimary, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, bar, themeId);
		}
        
        ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63453_background_image);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A non-null saved item means a track-info fetch was under way; gettingTrackInfo then
			// sets the load's maximum age to 0 below.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (trackInfoItem != null); 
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
			// A spinner that was pending when state was saved is shown again once
			// onCreateOptionsMenu finds the refresh item.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// True only for a fresh create, so recreation after a configuration change doesn't
		// auto-start track 0 again.
		initialLoad = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new request is made; the result
		// comes back through the receiver registered in onStart.
		boolean loadingOrExpanding = Audio63453_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingOrExpanding) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63453_track_types, R.array.Audio63453_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;

				// Passed as MAX_AGE_MILLISECS: 0 while track info is shown or being fetched,
				// otherwise 86,400,000 ms, which is 24 hours.
				long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L;
				
				Intent intent = new Intent("com.dorvitor.english.Audio63453.PlaylistManager.action.LOAD", null, this, Audio63453_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63453_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A playlist that is not expandable is built at once from the resources and shown,
				// with no trip through the manager.
				RepeatMode savedRepeatMode = getRepeatMode();
				PlayOrder savedPlayOrder = getShuffleMode();
				
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setId("Audio63453/playlist_470565_492409_63453")
						.setTracks(this, R.array.Audio63453_track_files, R.array.Audio63453_track_titles,
							 R.array.Audio63453_track_descriptions, R.array.Audio63453_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(savedPlayOrder)
						.setRepeatMode(savedRepeatMode)
						.setOwner(getClass().getName())
						.build();

				updateListView(listView);
			}
		} else {
			// On recreation these flags already came from the bundle, so they are worked out here
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63453_track_types, R.array.Audio63453_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isExpanding = Audio63453_PlaylistManager.isExpanding(this);
			if (isExpanding) {
				// A running expansion shows the spinner again, or marks it pending until the menu
				// exists.
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	/**
	 * Item ids are the raw row position without listOffset, which onContextItemSelected adds
	 * later. Track info is offered only for a non-null item, and the ringtone item also needs
	 * telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(TRACK_INFO_SUBMENU_GROUP_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(RINGTONE_SUBMENU_GROUP_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(NOTIFICATION_SOUND_SUBMENU_GROUP_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(ALARM_SOUND_SUBMENU_GROUP_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled) {
				menu.add(SHARE_SUBMENU_GROUP_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * The track-info dialog's view is kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		
		switch (id) {
		case NETWORK_UNAVAILABLE_DIALOG_ID:
			dialog = DialogFactory.create(this);
			break;
		case TRACK_INFO_DIALOG_ID:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new Audio63453TrackInfoOkListener(this))
			.setOnCancelListener(new Audio63453TrackInfoCancelListener(this));
			dialog = builder.create();
			break;
		case GETTING_TRACK_INFO_DIALOG_ID:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio63453ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets a share intent built when the menu is created. The refresh item is
	 * kept only when needRefreshAction is set, and any spinner still pending is shown as soon as
	 * the item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);

		if (needRefreshAction) {
			// showRefreshProgress and hideRefreshProgress act through this reference; it stays
			// null when the item is removed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the ticker, cancels any track-info task, drops the service reference so later checks
	 * on audioService skip the service, and clears the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		progressUpdater.stop();

		@SuppressWarnings("unused")
		AudioService audioService = this.audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
        	Analytics.sendEvent("Audio", "Play", "Audio63453");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * The shuffle items leave handled false, so they also reach ActionBarHelper.handleMenuItem
	 * and super. The repeat items count as handled only when there is a playlist.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
        	if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio63453.this, audioService.getClass());
				startService(intent);
			}
        	handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so updateListView can restore it once
			// the new playlist arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63453");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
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
			if (playlist != null) {
				AudioService boundService = audioService;
				// Scrolls to the service's current track, converted back to a row with listOffset.
				// Every other case, including a null playlist, falls through to the
				// no-current-track toast.
				if (isPlayingThisPlaylist() && boundService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(boundService.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
    	return handled;
	}

	/**
	 * The list position is saved every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		saveListPosition();
		retainingConfig = false;
	}
	
	/**
	 * For track info, each optional row (artist, album, year, shoutcast, description) shows its
	 * heading, divider line and text only when the value is non-empty. For the progress dialog, it
	 * starts a background fetch chosen by the item: a remote task for live streams,
	 * MetadataRetrieverTask on an asset file descriptor for assets, and MetadataLoadTask by URI
	 * for the rest. A missing item posts NoTrackInfoReporter instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted to run later on the UI thread, after the
								// description text set above.
								scrollView.post(new TrackInfoScroller(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					Audio63453TrackInfoCallback callback = new Audio63453TrackInfoCallback(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					infoTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					Audio63453MetadataCallback callback = new Audio63453MetadataCallback(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						infoTask = task;
						try {
							String audioFileUri = item.getUri();
							String relativePath = playlist != null ? playlist.getFolder() : null;
							// Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
							// or empty folder leaves just "a.mp3".
							String filePath = (relativePath == null || "".equals(relativePath)) ? audioFileUri : relativePath + "/" + audioFileUri;
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorReporter(this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoTrackInfoReporter(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == NETWORK_UNAVAILABLE_DIALOG_ID) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes. SEQUENTIAL checks shuffle-off
		// and any other order checks shuffle-on; an unknown repeat mode checks repeat-off.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.shuffle_mode_on;
				PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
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

		// Only stored here; onResume applies it to the list view.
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
        // Set while a configuration change retains the instance; onPause sets it back to false.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

	/**
	 * The keys written here are the ones onCreate reads back. The dialog's scroll offset is taken
	 * from the live view only while track info is showing; otherwise the last known value is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action only when neither a binding nor a pending bind exists. Each
	 * receiver is created and registered once, guarded by its null field, and the seek bar is then
	 * refreshed from the service state.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
        
        if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio63453$AudioServiceReceiver(Audio63453.this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new Audio63453$SetRingtoneReceiver(Audio63453.this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Audio63453$PlaylistManagerReceiver(Audio63453.this);
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio63453_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

    	if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
    	}
        // Unbinds whenever a bind was requested, even if the connection never reported back, then
        // resets both flags so the next onStart binds again.
        if (serviceBound || bindRequested) {
        	unbindService(playerConnection);
        	
        	serviceBound = false;
        	bindRequested = false;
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
        // Clearing these makes setTrackTitle and updateSeekBar look the views up again after a
        // restart. hideRefreshProgress also drops any pending spinner.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
	}

    @Override
    protected void onUserLeaveHint() {
    	@SuppressWarnings("unused")
		AudioService audioService = this.audioService;
    }
	
	/**
	 * Field initializers run when the instance is constructed, before onCreate, so the connection
	 * exists by the time onStart binds.
	 */
	private ServiceConnection playerConnection = new Audio63453ServiceConnection(this);
	
	private ServiceConnection secondaryConnection = new Audio63453CacheServiceConnection(this);
}
