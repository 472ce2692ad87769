/*
 * Drives a list-based player screen for one built-in playlist. onCreate either builds the playlist
 * straight from resource arrays or asks a playlist manager service to load or expand it, and the
 * result arrives through a receiver registered in onStart. The activity binds to the audio service
 * from onStart to onStop and turns list clicks, control buttons, context menus and options menus
 * into service calls or intents for the audio, cache and ringtone services. Shuffle and repeat
 * choices are stored in shared preferences, and getShuffleMode and getRepeatMode read them back
 * first. The receivers share audioService, playlist, seekBar and statusText, so broadcast-driven
 * updates and direct updates use the same setters.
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

public class Audio63677 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * These ids go to showDialog; id 0 is also handled in onCreateDialog and onPrepareDialog
	 * through DialogFactory.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MNU_RING_FROM_STREAM = 1;
	private static final int MNU_NOTIFY_FROM_STREAM = 2;
	private static final int MNU_ALARM_FROM_STREAM = 3;
	private static final int MNU_SHARE = 4;
	private static final int MNU_TRACK_INFO = 6;
	private static final int MNU_CACHE_AUDIO = 11;
	private static final int MNU_CACHE_AUDIO_BACKGROUND = 12;
	private static final int MNU_STOP_DOWNLOAD = 13;
	private static final int MNU_PLAY = 14;
	private static final int MNU_PLAY_IN_BACKGROUND = 15;
	private static final int MNU_PAUSE = 16;
	private static final int MNU_STOP = 17;
	private static final int MNU_SET_BEGINNING = 18;
	private static final int MNU_DELETE_AUDIO = 19;

	private ImageView backgroundImage;

	// Handles to play and pause buttons so we can show/hide them
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Null until the options menu has been created, and also when the menu drops the refresh
	 * action; showRefreshProgress uses refreshProgressPending to defer the spinner while it is
	 * null.
	 */
	private MenuItem refreshMenuItem;

	// Reference to the Audio Player Service
	AudioService audioService;
	
	/**
	 * When this is null, the cache menu actions fall back to starting AudioCacheService with an
	 * intent, while stop-download and set-beginning do nothing to the cache.
	 */
	AudioCacheService audioCacheService;

	// Receiver interested in events from the Audio Player Service
	private Audio63677$AudioServiceReceiver audioServiceReceiver;
	private Audio63677$SetRingtoneReceiver ringtoneReceiver;
	private Audio63677$PlaylistManagerReceiver playlistManagerReceiver;

	// Playlist we are playing
	Playlist playlist;
	
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it only in that state.
	 */
	int themeId = -1;
	
	private static boolean firstLaunch = true;

	// Where to play from
	private PlayerType sourceType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * onStop unbinds when either this or serviceBindRequested is set and then clears both, so the
	 * next onStart binds again.
	 */
	boolean serviceBound = false;

	private boolean serviceBindRequested = false;

	/**
	 * Set when the track resources need the playlist manager to expand them. It is kept across
	 * recreation in the bundle and decides whether onStop saves the playlist and onRestart
	 * notifies LifecycleTracker.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean refreshProgressPending;

	/**
	 * Holds the list scroll state from onRestoreInstanceState until onResume applies it once and
	 * clears it.
	 */
	private Parcelable listState;

	PlaylistLoader currentTask;

	/**
	 * True only on a fresh start with no saved bundle. The first refreshList that has both a
	 * playlist and a service clears it, and may auto-start track 0.
	 */
	boolean needsInitialSync;

	private boolean retainingConfig;

	/**
	 * These flags gate the ringtone, notification and alarm context actions. With these initial
	 * values, only track info and share are added to the context menu.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item and its action provider.
	 */
	private boolean shareActionEnabled = true;
	
	/**
	 * Read by onPrepareDialog to fill the info dialog, and by onCreate to request a fresh playlist
	 * load with a max age of 0.
	 */
	boolean showingTrackInfo;

	boolean audioCacheServiceBound;
	
	/**
	 * Looked up lazily and cleared in onStop, so the next start finds the current view again.
	 */
	SeekBar seekBar;
	boolean blinkHidden = false;

	TextView timeCurrentView;

	private TextView timeTotalView;

	private TextView trackTitleView;

	private final Handler uiHandler = new Handler();

	/**
	 * Holds the last text given to setTrackTitle. It is saved in the bundle and compared with the
	 * no_track placeholder by AudioServiceReceiver.
	 */
	String statusText;

	/**
	 * Added to list positions to get playlist indexes and subtracted to go back; this class never
	 * assigns it, so positions and indexes are equal.
	 */
	private int listOffset;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private int screenRotation = -1;

	TrackCacheSyncTask backgroundTask;

	private View trackInfoView;

	/**
	 * These values fill the track info dialog and are saved and restored so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Holds the item whose info is being fetched. It is saved as a parcel, so after recreation
	 * onCreate treats info as still loading.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Holds the running metadata task; onDestroy cancels it.
	 */
	TrackInfoTask infoLoadTask;

	private ServiceConnection serviceConnection = new PlaybackServiceConnectionAlt2(this);
	
	private ServiceConnection cacheServiceConnection = new CacheServiceConnectionAlt2(this);

	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnableAlt2(this));

	/**
	 * updateSeekBar posts this on the seek bar 1000 ms later while the service is playing.
	 */
	Runnable seekUpdater = new ProgressUpdateRunnableAlt(this);
	
	/**
	 * Builds a "listening to" text describing the item.
	 */
	private String getItemDescription(AudioItem item) {
		String description = "";
		// The title takes priority. With no title, the bare URI is used and no artist, album, year
		// or share URI is added.
		if (item != null) {
			description = item.getTitle();
			if (description == null || description.length() <= 0) {
				description = item.getUri();
				if (description == null || description.length() <= 0) {
					description = "";
				} else {
					description = item.getUri();
				}
			} else {
				String publisher = item.getArtist();
				String reciter = item.getAlbum();
				String series = item.getYear();
				boolean havePublisher = publisher != null
						&& publisher.length() > 0;
				boolean haveReciter = reciter != null && reciter.length() > 0;
				boolean haveSeries = series != null && series.length() > 0;
				// The non-empty fields are joined with ", " inside parentheses, in the order
				// artist, album, year. For example, title "T", artist "P", empty album and year
				// "S" give "T (P, S)".
				if (havePublisher || haveReciter || haveSeries) {
					description += " (";
					if (havePublisher) {
						description += publisher;
						if (haveReciter) {
							description += ", " + reciter;
						}
						if (haveSeries) {
							description += ", " + series;
						}
					} else {
						if (haveReciter) {
							description += reciter;
							if (haveSeries) {
								description += ", " + series;
							}
						} else {
							if (haveSeries) {
								description += series;
							}
						}
					}
					description += ")";
				}
				// When the item allows sharing its URI, the URI is appended after a space.
				if (item.shouldShareUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
		}
		// A null item still returns the listening_to string, with an empty description inside it.
		return getString(R.string.listening_to, description);
	}

	

	/**
	 * Requires mounted external storage, a playlist, a valid index and an item that is not a live
	 * stream. A ringtone also requires a device with telephony. The request goes to
	 * SetRingtoneService with the item, the playlist folder and the type, and its result comes
	 * back as a broadcast. Every failed check shows a long toast instead.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds skip the telephony check; isPhone also
						// returns true when no TelephonyManager is available.
						if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra(
									"com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Tells the list view to get its data from the current playlist. This will
	 * rebuild the list view.
	 */
	void refreshList(ListView listView) {
		// A null list view skips everything, including the initial sync. The adapter is created
		// once and later given the current playlist through setPlaylist.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63677));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the row and pixel offset that saveListPosition stored in this activity's
			// private preferences, or the top of the list when none are stored.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// On a fresh start, track 0 of this list starts if the service is idle on another
			// playlist. The flag stays set until a playlist and a service are both present, so a
			// later call can still perform the sync.
			if (needsInitialSync && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() && !isSamePlaylist) {
					playTrack(0);
				}
				needsInitialSync = false;
			}
		}
	}

	private void updateShuffleIndicator(PlayOrder order) {
		ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// Any order other than SHUFFLE shows the shuffle-off icon.
			switch (order) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist, shuffling it when needed, and then to the
	 * service's playlist. The service's list is reshuffled only when hasSameOrder says it differs
	 * from the activity's list, or when there is no activity list. The order is then stored under
	 * PLAYLIST_MODE for getShuffleMode, and the toast appears only for non-empty text.
	 */
	private void setPlaylistMode(PlayOrder order, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(order);
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The constant's name is stored and later parsed with valueOf, so renaming a
				// PlayOrder constant makes previously stored values throw.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the playlist when each exists, updates the indicator,
	 * and stores the name under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast instance is created on first use and reused, and each call replaces its
			// text before showing it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when playback is running on this activity's playlist; in every other
		// case play is shown.
		boolean isThisPlaylist = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the given track has already been downloaded to the
	 * cache.
	 */
	boolean isFileCached(String uri) {
		// Returns false without a cache service or a URI; otherwise it checks for a file at the
		// path the cache service gives for the URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts playing a specific track.
	 * 
	 * @param index
	 *            the index of the track to play
	 */
	private void playTrack(int index) {
		// The index is set before the item is read, and the adapter must already exist or getItem
		// throws. The service is given this playlist with auto-resume off and is started with the
		// index in TRACK_INDEX.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updateSeekBar look it up again and
			// refill the title from the service.
			trackTitleView = null;
			// Binds when no binding has been recorded; otherwise the seek bar is refreshed at
			// once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the track the
	 * service is on when both lists hold the same tracks.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this exact activity object, its index is not
				// touched and only the player state is copied.
				if (servicePlaylist != playlist) {
					// A service on a different list is left unchanged, and the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, if the service is at index 3 playing item X and the new list
					// holds X at 5, the check on index 3 fails, indexOf returns 5, and the new
					// list's current index becomes 5.
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it points at the item being played in the
					// new list. Otherwise the item is searched for by object, then by URI. A result
					// of -1 leaves the new list's index unchanged.
					if (!newPlaylist.isValidIndex(position)
							|| !AudioItem.isSame(newPlaylist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// Copies the service's play state into the new list so its rows can show it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// This is also reached when the service holds no playlist, so a fresh service receives
			// the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setTotalTime(String duration) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(duration);
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = this.getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types are accepted; any other value throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	void setCurrentTime(String duration) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(duration);
		}
	}

	final void setTrackTitle(String text) {
		// statusText is set even when the view is missing, so the text is still saved and compared
		// later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks Audio63677_PlaylistManager to expand the playlist.
	 */
	final void expandPlaylist() {
		// Registers a new playlist with no tracks as the manager's current one. It then sends
		// EXPAND with the resource array ids and the file name, asking the manager to save
		// afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver,
		// which hides the spinner shown here.
		Intent intent = new Intent(
				"com.dorvitor.english.Audio63677.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63677_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio63677/playlist_470565_492409_63677")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		// If the builder gives no playlist, a toast is shown and the list is redrawn from the
		// existing playlist.
		if (newPlaylist != null) {
			Audio63677_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63677_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63677_track_titles);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63677_track_descriptions);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63677_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63677_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		// The stored name wins, with OFF as the default, and valueOf throws on unknown names. The
		// playlist and service fallbacks run only when getSharedPreferences returns null.
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	final PlayOrder getShuffleMode() {
		PlayOrder order = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		// Same lookup as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
		if (prefs != null) {
			order = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else {
				if (audioService != null) {
					order = audioService.getPlayOrder();
				} else {
					order = PlayOrder.SEQUENTIAL;
				}
			}
		}
		return order;
	}

	private void saveListPosition() {
		// Stores the first visible row and its top pixel offset for refreshList's
		// setSelectionFromTop; an empty list stores 0 for the offset. These go to the activity's
		// private preferences, not the named file that holds the modes.
		final int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		final int listTop = view == null ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist
							.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// False unless the service, the activity's playlist and isSamePlaylist all agree.
		boolean isPlayingThisPlaylist = false;
		if (audioService != null) {
			if (playlist != null) {
				final Playlist audioServicePlaylist = audioService
						.getPlaylist();
				isPlayingThisPlaylist = playlist
						.isSamePlaylist(audioServicePlaylist);
			}
		}
		return isPlayingThisPlaylist;
	}

	void stopTimeBlink() {
		// Makes the time visible again in case the blink left it hidden. Nothing happens before
		// the time view has been looked up.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPhone() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text plus a shareable link. Next it uses this playlist's
	 * current item, and last the action bar title for themeId.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		// The service's text is used only once the service is prepared, and the no_track
		// placeholder is never shared. This branch uses the service's item even when it belongs to
		// another playlist.
		if (audioService != null && audioService.isPrepared()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null
					&& nowPlayingText.length() > 0
					&& nowPlayingText
							.equals(getString(R.string.no_track)) == false) {
				shareText = getString(R.string.listening_to, nowPlayingText);
			}
			AudioItem nowPlayingItem = audioService
					.getCurrentItem();
			if (nowPlayingItem != null) {
				if (nowPlayingItem.shouldShareUri()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += nowPlayingItem.getUri();
				}
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getItemDescription(playlist.getCurrentItem());
			}
		}
		// The last fallback names the screen's action bar title for themeId.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	private void showRefreshProgress() {
		// Without the menu item, the request is remembered until onCreateOptionsMenu finds it.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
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

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	final void updateSeekBar() {
		// The view is looked up on every call, and the bar is enabled only when the service is on
		// this playlist. A position or duration of -1 shows as 0:00. While playing, seekUpdater is
		// posted to run 1000 ms later, and a new change listener is attached on every call.
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enableSeekBar = false;
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					enableSeekBar = true;
				}
			}
			if (enableSeekBar) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService
							.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter
								.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int length = audioService.getDuration();
					if (length != -1) {
						setTotalTime(TimeFormatter
								.format(length));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener7(
						this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		// Registers the activity's playlist with the manager and requests a SAVE to the same JSON
		// file that the load and expand requests use.
		final Intent intent = new Intent(
				"com.dorvitor.english.Audio63677.PlaylistManager.action.SAVE", null, this,
				Audio63677_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63677_playlist.json");
		Audio63677_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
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
			final int id = view.getId();
			// Plays the playlist's current index, or 0 when there is no playlist, after handing
			// the list to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63677");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it is on this playlist; otherwise
				// they move the local current index and redraw the rows without playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter base = (BaseAdapter) getListAdapter();
						if (base != null) {
							base.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter base = (BaseAdapter) getListAdapter();
						if (base != null) {
							base.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The toggle reads the stored mode, not the playlist, so it follows the last saved
				// choice.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// onCreateContextMenu sets the item id to the list row, so adding listOffset gives the
		// playlist index, while the group id selects the action.
		final int index = item.getItemId();
		if (index != -1) {
			final int typeIndex = listOffset + index;
			AudioItem audioItem;
			switch (item.getGroupId()) {
			// Play and play-in-background behave the same.
			case MNU_PLAY:
				playTrack(typeIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63677");
				break;
			case MNU_PLAY_IN_BACKGROUND:
				playTrack(typeIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63677");
				break;
			case MNU_PAUSE:
				// Pause and stop act only when this index is the current track of the list the
				// service is playing.
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentTrack = isPlayingThisPlaylist()
								&& playlist.isCurrentIndex(typeIndex);
						if (isCurrentTrack) {
							audioService.refresh();
							audioService.setAutoResume(false);
							final Intent intent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case MNU_STOP:
				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentTrack = isPlayingThisPlaylist()
								&& playlist.isCurrentIndex(typeIndex);
						if (isCurrentTrack) {
							audioService.refresh();
							audioService.setAutoResume(false);
							final Intent intent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case MNU_RING_FROM_STREAM:
				if (ringtoneAllowed) {
					setAsRingtone(typeIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case MNU_NOTIFY_FROM_STREAM:
				if (notificationAllowed) {
					setAsRingtone(typeIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case MNU_ALARM_FROM_STREAM:
				if (alarmAllowed) {
					setAsRingtone(typeIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case MNU_SHARE:
				if (shareAllowed) {
					String shareText;
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(typeIndex);
						if (audioItem != null) {
							shareText = getItemDescription(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										ActionBarHelper.getTitle(
												this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(
									this,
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
				break;
			case MNU_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(typeIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			// Downloads need a cacheable item that is not a live stream. A bound cache service is
			// called directly; otherwise a DOWNLOAD intent carries the URI and an AUTOPLAY flag,
			// true here and false in the background variant.
			case MNU_CACHE_AUDIO:
				if (playlist != null) {
					audioItem = playlist.getItem(typeIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63677");
					}
				}
				break;

			case MNU_CACHE_AUDIO_BACKGROUND:
				if (playlist != null) {
					audioItem = playlist.getItem(typeIndex);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(),
									false,
									false);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case MNU_DELETE_AUDIO:
				if (playlist != null) {
					audioItem = playlist.getItem(typeIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							final Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			case MNU_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(typeIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// For the current track, the service seeks to 0 and any stored cache position is
			// reset. For other tracks, only the stored position is reset, which requires the cache
			// service. Rows redraw only when something changed.
			case MNU_SET_BEGINNING:
				if (audioService != null) {
					if (playlist != null) {
						boolean needRefresh = false;
						boolean isCurrentTrack = isPlayingThisPlaylist()
								&& playlist.isCurrentIndex(typeIndex);
						if (isCurrentTrack) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(typeIndex), 0);
							}
							needRefresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(typeIndex), 0);
								needRefresh = true;
							}
						}
						if (needRefresh) {
							final BaseAdapter base = (BaseAdapter) getListAdapter();
							if (base != null) {
								base.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Unknown groups return super's result directly, skipping the handled flag.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.audio_list);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The stub inflates the control bar layout. If inflation yields no view, the stub is
		// hidden instead.
		if (stub != null) {
			// The inflated ViewStub will become the music controls view. The
			// ViewStub itself is discarded.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			final View controlsView = stub.inflate();
			if (controlsView != null) {
				final TextView textView = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (textView != null) {
					try {
						// A color that ColorParser rejects leaves the title's default color.
						textView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// set nothing
					}
				}
			} else {
				stub.setVisibility(View.GONE);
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
		View view = findViewById(R.id.indicator_shuffle_box);
		if (view != null) {
			view.setOnClickListener(this);
		}
		view = findViewById(R.id.indicator_repeat_box);
		if (view != null) {
			view.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		// themeId is resolved only while it still holds -1.
		boolean starting = themeId == -1;
		if (starting) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();

		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63677_background_image);
		}

		boolean gettingTrackInfo = false;

		// Restores the track info, status text and refresh flags saved in onSaveInstanceState. A
		// restored pending item marks info as still loading.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// Restore AudioItem we were loading track info for
			pendingInfoItem = bundle
					.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = bundle
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		// If the saved instance is not null, we had an initial sync sometime in
		// the past and shouldn't do any more.
		needsInitialSync = bundle == null;

		// When the manager is idle, an expandable playlist is requested through LOAD, and the
		// result arrives in PlaylistManagerReceiver. A non-expandable one is built from the
		// resource arrays and listed at once.
		if (Audio63677_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Load playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63677_track_types,
					R.array.Audio63677_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, computed in int and small enough not to
				// overflow.
				final long ONE_DAY_IN_MILLISECONDS = 1000 * 60 * 60 * 24;
				long maxAge;
				// While track info is showing or loading, the load passes a max age of 0 instead
				// of one day.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = ONE_DAY_IN_MILLISECONDS;
				}
				final Intent intent = new Intent(
						"com.dorvitor.english.Audio63677.PlaylistManager.action.LOAD", null, this,
						Audio63677_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63677_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				playlist = new PlaylistBuilder(this)
						.setId("Audio63677/playlist_470565_492409_63677")
						.setTracks(this, R.array.Audio63677_track_files,
								R.array.Audio63677_track_titles,
								R.array.Audio63677_track_descriptions,
								R.array.Audio63677_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(listView);
			}
		} else {
			// While the manager is busy, only a fresh start recomputes whether the list is
			// expandable; the running job's broadcast will deliver the playlist.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63677_track_types,
						R.array.Audio63677_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63677_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu item ids are raw row positions; onContextItemSelected adds listOffset again.
		final int index = adapterMenuInfo.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(MNU_TRACK_INFO, adapterMenuInfo.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneAllowed) {
				if (isPhone()) {
					menu.add(MNU_RING_FROM_STREAM, adapterMenuInfo.position, ContextMenu.NONE,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationAllowed)
				menu.add(MNU_NOTIFY_FROM_STREAM, adapterMenuInfo.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(MNU_ALARM_FROM_STREAM, adapterMenuInfo.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(MNU_SHARE, adapterMenuInfo.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog passes control to CancelTrackInfoTask.
			progressDialog.setOnCancelListener(new CancelTrackInfoTask(this));
			break;
		}
		case 0: {
			dialog = DialogFactory.create(this);
			break;
		}
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(
					trackInfoView).setPositiveButton(
					android.R.string.ok,
					new ClearLoadingFlagOnClick(this))
					.setOnCancelListener(
							new ClearLoadingFlagOnCancel(this))
					.create();
			dialog = alertDialog;
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu,
				menu);
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) menuItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it reflects the
					// player state at that moment.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// The refresh item is kept only when needed, and a deferred spinner is started as soon as
		// the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// Cancels the info task, drops the service reference and releases the background image
		// drawables.
		timeBlinker.stop();
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays a track when the user selects that track in the list.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		final int typeIndex = listOffset + position;
		// Negative indexes are skipped, and the row click is always passed on to super.
		if (typeIndex >= 0) {
			playTrack(typeIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63677");
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			AudioService service = audioService;
			// Scrolls to the current track only when the service is on this playlist and has a
			// current index.
			if (service != null && playlist != null
					&& playlist.isSamePlaylist(service.getPlaylist())
					&& playlist.getCurrentIndex() != -1) {
				getListView().setSelection(
						playlist.getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		// The shuffle items leave handled false, so ActionBarHelper and then super also receive
		// them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Without a playlist, the repeat items do nothing here and fall through to
			// ActionBarHelper.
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
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so the refreshList call after the
			// manager's reply restores it.
			saveListPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63677");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;
		}
		handled = handled || ActionBarHelper.handleMenuItem(this, item);
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();

		// Saves the list position and player state each time the activity leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Each optional field shows its heading, rule line and text only when non-empty. A
			// missing title shows track_has_no_title instead.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						if (title != null && title.length() > 0) {
							textView.setText(title);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View view = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String artist = trackInfoArtist;
					if (artist != null && artist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					String album = trackInfoAlbum;
					if (album != null && album.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(album);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					String year = trackInfoYear;
					if (year != null && year.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(year);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					String shoutcast = trackInfoShoutcast;
					if (shoutcast != null && shoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(shoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					view = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					String description = trackInfoDescription;
					if (description != null && description.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// its text.
								scrollView.post(new ScrollToPosition(
										this, scrollView));
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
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
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// Live streams fetch remote info from the URI. Assets open a file descriptor under
				// the playlist folder when one is set. Every other item loads metadata from its
				// URI.
				if (item.getType().isLiveStream()) {

					pendingInfoItem = item;
					StreamInfoDialogListenerAlt listener = new StreamInfoDialogListenerAlt(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(
							listener);
					infoLoadTask = task;
					task.execute(item.getUri());
				} else {
					pendingInfoItem = item;
					ShowInfoOnMetadata listener = new ShowInfoOnMetadata(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(
								listener);
						infoLoadTask = task;
						try {
							String filename = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if (folder != null && folder.equals("") == false) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							pendingInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ShowInfoOnError(this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						infoLoadTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, an error toast is posted and the failure is reported to
				// analytics.
				if (uiHandler != null) {
					uiHandler.post(new ToastTrackInfoError(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}
		case 0: {
			DialogFactory.prepare(dialog);
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int subId;
		MenuItem subMenuParent = menu.findItem(R.id.shuffle_mode);
		if (subMenuParent != null) {
			SubMenu subMenu = subMenuParent.getSubMenu();
			if (subMenu != null) {
				// The checked radio items follow the stored modes, not the playlist's own
				// settings.
				boolean shuffleOff = getShuffleMode() == PlayOrder.SEQUENTIAL;
				if (shuffleOff) {
					subId = R.id.shuffle_mode_off;
				} else {
					subId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		subMenuParent = menu.findItem(R.id.repeat_mode);
		if (subMenuParent != null) {
			SubMenu subMenu = subMenuParent.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					subId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subId = R.id.repeat_mode_all;
					break;
				default:
					subId = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(subId);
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
		// LifecycleTracker is told of restarts only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);

		// Kept until onResume, which applies it after the list has its data.
		listState = bundle.getParcelable("listState");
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
		retainingConfig = true;
		Object result = super.onRetainNonConfigurationInstance();
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The scroll offset of the info dialog is saved only while it is showing.
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);
		if (pendingInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo",
					pendingInfoItem);
		}
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Save scroll position of info popup
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// sourceType is refreshed from preferences on each start.
		sourceType = PodcastPreferences.getPlayerType(this);

		// Binds once per start; the flags stay set until onStop unbinds.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and clears them, so every start registers fresh ones.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63677$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63677$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63677$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// If the service is not connected yet, this leaves the seek bar disabled.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio63677_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Drops the cached views so the next start finds them again, and hides the refresh
		// spinner.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
