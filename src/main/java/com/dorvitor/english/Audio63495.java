/*
 * Runs a list screen for one fixed audio playlist whose tracks come from resource arrays, with
 * play, pause, step, shuffle and repeat controls driving a bound AudioService. The playlist is
 * either built directly in onCreate or loaded and expanded by Audio63495_PlaylistManager, whose
 * results arrive through a receiver registered in onStart. Receivers for player, playlist and
 * ringtone broadcasts hold this activity and call its package-visible methods and static helpers
 * to update buttons, seek bar, times and title. Shuffle and repeat choices are written at once to
 * shared preferences and read back from there by getShuffleMode and getRepeatMode. Service binding
 * and all receivers are set up in onStart and torn down in onStop.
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

public class Audio63495 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean debugFlag = true;
	
	/**
	 * Shared by all instances; onCreate asks it whether the action bar should show home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	// Handler for PlaylistManager messages
	private Audio63495$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTaskAlt2 pendingCacheTask;
	
	// Track information dialog state
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog; saved in onSaveInstanceState, restored in onCreate
	 * and zeroed by resetTrackInfoScroll.
	 */
	int trackInfoScrollY;
	/**
	 * These track info strings are saved to and restored from the instance bundle; in
	 * onPrepareDialog a null or empty value hides that row of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched. When non-null at save time, the next onCreate
	 * counts the restart as a configuration change and keeps the playlist load's maximum age at 0
	 * instead of 24 hours.
	 */
	AudioItem trackInfoItem;
	// Background task that retrieves the track information. Keep a
	// reference to the task in case it needs to be cancelled.
	TrackInfoTask trackInfoTask;
	
	/**
	 * True when the track arrays need the playlist manager; it decides whether onStop saves the
	 * list and whether onRestart notifies LifecycleTracker.
	 */
	private boolean playlistExpandable;
	
	/* PRIVATE - If true, the playlist is out of sync with the audio player and it must be
	 * changed by the player to start from the beginning.
	 */
	boolean pendingSync;
	/* PRIVATE - True if the config is being retained for a new instance of the activity. */
	private boolean configRetained;
	
	/** - The list state saved in onSaveInstanceState() and restored
	 *  in onResume(). */
	private Parcelable listState;
	/* PRIVATE - The refresh menu item. */
	private MenuItem refreshMenuItem;
	/* PRIVATE - Whether the progress indicator should be shown once the refresh action exists. */
	private boolean refreshPending;
	/* PRIVATE - Whether the refresh action is shown. */
	private boolean needRefreshAction;
	/* PRIVATE - True if the track information dialog is being shown */
	boolean showingTrackInfo;
	/** - Index of the upper-most visible position in the top ListView */
	private int listOffset;
	/* PRIVATE - The current Playlist instance. */
	Playlist playlist;
	/**
	 * Cleared through clearPendingLoadTask.
	 */
	PlaylistLoader pendingLoadTask;
	/* PRIVATE - The playback progress bar. */
	SeekBar progressBar;
	/* PRIVATE - The current time within the track. */
	TextView currentTimeView;
	/* PRIVATE - The total time of the track. */
	private TextView totalTimeView;
	/* PRIVATE - The title bar. */
	private TextView trackTitleView;
	/**
	 * Released in onDestroy by clearing both its image and background drawables.
	 */
	private ImageView backgroundImage;
	/* PRIVATE - The ImageButton play button. */
	private ImageButton playButton;
	/* PRIVATE - The ImageButton pause button. */
	private ImageButton pauseButton;
	/** - The current text in the title box. */
	String statusText;
	/* PRIVATE - The background audio player service. */
	AudioService audioService;
	/* PRIVATE - Receiving object for service results. */
	private Audio63495$AudioServiceReceiver audioServiceReceiver;
	/* PRIVATE - Whether the cache service is bound. */
	boolean cacheServiceBound;
	/**
	 * Null when unset; context actions then fall back to starting AudioCacheService with an
	 * intent, and cancel does nothing.
	 */
	AudioCacheService audioCacheService;
	/* PRIVATE - Receiving object for SetRingtoneService updates. */
	private Audio63495$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means not yet resolved; onCreate looks the theme up once per instance.
	 */
	int themeId = -1;
	/* PRIVATE - Playback mode read from the podcast preferences. */
	private PlayerType playerType = PlayerType.STREAM;
	// A Toast used for showing non-modal messages to the user
	private Toast toast = null;
	/* PRIVATE - True if the service has been bound to, false otherwise */
	boolean serviceBound = false;
	/* PRIVATE - True if the service bind has been requested, false otherwise */
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches for context menu entries. With ringtone, notification and alarm off, only
	 * track info and share entries are added, and only sharing acts when chosen.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkHidden = false;
	/**
	 * Created on the main thread; onPrepareDialog posts track info error reports through it so
	 * they run after preparation returns.
	 */
	private final Handler handler = new Handler();
	/* PRIVATE - Rotation of the display when the activity was created. */
	private int displayRotation = -1;
	/* PRIVATE - The background service connection. */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection23(this);
	/* PRIVATE - The background service connection for the audio cache. */
	private ServiceConnection cacheServiceConnection = new AudioCacheConnection3(this);
	/* PRIVATE - Makes the current time blink while paused */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable31(this));
	/* PRIVATE - Keeps the seek bar progressing while playing */
	Runnable seekUpdater = new ProgressUpdateRunnable21(this);

	/**
	 * Delegates to TimeFormatter; the player receiver uses it for seek positions.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Returns the "listening to" text for the given item.
	 */
	private String describeItem(AudioItem item) {
		// Result shapes: a title with extras gives "Title (performer, year, album)". A title
		// with no extras gives "Title". No title gives the bare URI. A null item, or one with no
		// title and no URI, gives "". The result is always wrapped in the listening_to string,
		// even when empty.
		String trackName = "";
		if(item != null) {
			trackName = item.getTitle();
			if(trackName == null || trackName.length() <= 0) {
				String fileName = item.getUri();
				if(fileName == null || fileName.length() <= 0) {
					trackName = "";
				} else {
					trackName = item.getUri();
				}
			} else {
				String performer = item.getArtist();
				String year = item.getYear();
				String album = item.getAlbum();

				boolean hasPerformer = performer != null && performer.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;

				// Now create the summary string
				if(hasPerformer || hasYear || hasAlbum) {
					// The parentheses are added only if at least one extra is non-empty. Extras
					// always appear in the order performer, year, album, separated by ", ".
					// Example: performer "A", no year, album "B" gives " (A, B)".
					trackName += " (";
					if(hasPerformer) {
						trackName += performer;
						if(hasYear) {
							trackName += ", " + year;
						}
						if(hasAlbum) {
							trackName += ", " + album;
						}
					} else if(hasYear) {
						trackName += year;
						if(hasAlbum) {
							trackName += ", " + album;
						}
					} else if(hasAlbum) {
						trackName += album;
					}
					trackName += ")";
				}
				// The URI is appended only when a title exists, after a space. Example: title "T",
				// no extras and a shareable URI "u" give "T u".
				if(item.shouldShareUri()) {
					if(trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}

	/** Sets the selected track as the ringtone, notification sound or
	 *  alarm sound, depending on the type.
	 */
	private void setAsRingtone(int selectedIndex, int type) {
		// Mounted external storage is checked first; without it the toast names the type through
		// getRingtoneTypeName.
		String mounted = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(mounted)) {
			Playlist playlist = this.playlist;
			if(playlist!=null) {
				AudioItem item = null;
				// An out-of-range index leaves item null, which reports that the selected item
				// could not be read.
				if(playlist.isValidIndex(selectedIndex)) {
					item = playlist.getItem(selectedIndex);
				}
				if(item!=null) {
					// Live streams are refused. getRingtoneTypeName throws for any type other than
					// ringtone, notification or alarm, so callers pass only those three.
					if(item.getType().isLiveStream()) {
						String typeLabel = getRingtoneTypeName(type);
						String message = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// Only TYPE_RINGTONE is subject to this check. Notification and alarm
						// sounds go through whatever hasPhoneService() returns.
						if(!this.hasPhoneService() && type==RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							
							// The work goes to SetRingtoneService with the item, the playlist's
							// folder and the type; its result broadcasts reach
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", 
									(playlist!=null) ? playlist.getFolder() : null);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getRingtoneTypeName(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Sets or updates the list adapter for the current playlist and
	 * restores the saved scroll position.
	 */
	private void updateListAdapter(ListView listView) {
		if(listView!=null) {
			// The first call creates the adapter; later calls point the existing adapter at the
			// current playlist, which a load or expansion may have replaced.
			if(this.getListAdapter()==null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63495);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if(adapter!=null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			
			// Restore the scroll position of the list
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs!=null) {
				// Read from the per-activity preferences written by saveListPosition; both default
				// to 0, the top of the list.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// pendingSync is set only on a launch with no saved state and is consumed here once a
			// playlist and the service are both present; it stays set while either is missing.
			if(pendingSync && playlist!=null && audioService!=null) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				// Starts track 0 when the service is idle on a different list. A service that is
				// playing, or on this same list, is left untouched.
				if(audioService.isIdle() && !isSame) {
					playTrack(0);
				}
				pendingSync = false;
			}
		}
	}

	/**
	 * Static bridge used by the playlist manager receiver.
	 */
	static void refreshList(Audio63495 activity, ListView listView) {
		activity.updateListAdapter(listView);
	}

	/**
	 * Shows the shuffle indicator image for the given mode.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(imageView!=null) {
			// mode must be non-null because the switch dereferences it; any mode other than
			// SHUFFLE shows the off image.
			switch(mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * Turns the shuffle mode on or off according to the argument and
	 * updates the appropriate status boxes.
	 */
	private void setShuffleMode(PlayOrder newMode, String message) {
		// The activity's list is reshuffled every time SHUFFLE is chosen, even if it was already
		// in shuffle order.
		if(playlist!=null) {
			playlist.setPlayOrder(newMode);
			if(newMode==PlayOrder.SHUFFLE) {
				// Generate a new shuffle list
				playlist.shuffle();
			}
		}
		// The service's list gets the same play order but is only reshuffled when it is not the
		// same list as the activity's.
		Playlist servicePlaylist = (audioService!=null) ? audioService.getPlaylist() : null;
		if(servicePlaylist!=null) {
			servicePlaylist.setPlayOrder(newMode);
			if(newMode==PlayOrder.SHUFFLE) {
				// Generate a new shuffle list
				boolean isSame = (playlist!=null)
					? servicePlaylist.isSamePlaylist(playlist) : false;
				if(!isSame) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		// Store the state immediately so it can be read
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if(message!=null && message.length()>0) {
			showToast(message);
		}
	}
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if(imageView!=null) {
			switch(mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	/**
	 * Sets the repeat mode according to the argument and
	 * updates the appropriate status boxes.
	 */
	private void setRepeatMode(RepeatMode newMode, String message) {
		// The service takes the repeat mode directly, while shuffle reaches it only through its
		// playlist.
		if(audioService!=null) {
			audioService.setRepeatMode(newMode);
		}
		if(playlist!=null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);

		// Store the state immediately so it can be read
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if(message!=null && message.length()>0) {
			showToast(message);
		}
	}
	/** Shows the specified message in a toast message immediately.
	 */
	private void showToast(String message) {
		if(message!=null && message.length()>0) {
			// One Toast is reused, so a new message replaces the text of the shown one instead of
			// queueing another toast.
			if(toast==null) {
				toast = Toast.makeText(Audio63495.this, "", Toast.LENGTH_SHORT);
			}
			if(toast!=null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Shows the pause button while this activity's playlist is playing,
	 * otherwise the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the caller reports playing and the service is on this
		// activity's list; otherwise play is shown, so one of the two is visible when both views
		// exist.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

		// Looked up on first use and cached.
		if(playButton==null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton==null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	static boolean isPlayingUpdateEnabled() {
		return true;
	}

	/**
	 * True only when the cache service is present, the URI is non-empty and a file exists at the
	 * path the service gives for that URI.
	 */
	static boolean isCached(Audio63495 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Plays the item with the specified index using the audio service.
	 */
	private void playTrack(int selectionIndex) {
		// The current index is set before the list is handed to the service, so the service holds
		// the chosen track as current.
		if(playlist!=null) {
			playlist.setCurrentIndex(selectionIndex);
		}
		// The item comes from the list adapter, so the adapter must exist and selectionIndex must
		// be a valid adapter position.
		AudioItem item = (AudioItem)this.getListAdapter().getItem(selectionIndex);
		if(item!=null) {
			if(audioService!=null) {
				audioService.setPlaylist(playlist);
				
				audioService.refresh();
				audioService.setAutoResume(false);
				
				// Play is requested with a start intent carrying the index, addressed to the
				// service's runtime class and its own play action.
				Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", selectionIndex);
				this.startService(intent);
	
				// Clearing the cached title view makes updateSeekBar set the title from the
				// service again, as it only does so while this cache is null.
				trackTitleView = null;
				// Without a binding a bind is requested with the same intent and the seek bar
				// waits; when already bound it is refreshed now.
				if(!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Points the service at the given playlist, keeping its current
	 * track if the service is playing the same list.
	 */
	static void syncServicePlaylist(Audio63495 activity, Playlist playlist) {
		if(activity.audioService!=null && playlist!=null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if(servicePlaylist!=null) {
				// When the service already holds this activity's current playlist object, the
				// index lookup is skipped and only the player state is copied.
				if(servicePlaylist!=activity.playlist) {
					// A different list leaves the service untouched: the method returns before
					// setPlaylist and refresh.
					if(!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is kept when it points at the item being played in the
					// new list. Otherwise the playing item is looked up in the new list, first with
					// indexOf and then by URI. It is -1 when nothing is playing.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3 but the playing item sits at 5 in the new
					// list; indexOf returns 5 and the new list's current index becomes 5. If
					// neither lookup finds it, the index stays -1 and the current index is left as
					// is.
					if(!playlist.isValidIndex(index) || !AudioItem.isSame(playlist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if(item!=null) {
							index = playlist.indexOf(item);
							if(index==-1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if(playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service has a playlist, so the new list carries the
				// service's playing, paused or stopped state.
				playlist.setPlayerState(activity.audioService.getState());
			}
			// Reached when the service had no playlist or the lists match; the service then adopts
			// the given object.
			activity.audioService.setPlaylist(playlist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Static bridge for the receivers.
	 */
	static void setPlayingButtons(Audio63495 activity, boolean isPlaying) {
		activity.updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Looked up on first use; a missing view makes this a no-op.
	 */
	private void setTotalTime(String time) {
		if(totalTimeView==null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView!=null) {
			totalTimeView.setText(time);
		}
	}

	static boolean isPositionLoggingEnabled() {
		return false;
	}

	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types
	 * handled here.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch(type) {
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

	private void setCurrentTime(String time) {
		if(currentTimeView==null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView!=null) {
			currentTimeView.setText(time);
		}
	}

	static boolean isNowPlayingUpdateEnabled() {
		return true;
	}

	static AudioItem clearTrackInfoItem(Audio63495 activity) {
		return activity.trackInfoItem = null;
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and the receivers'
	 * comparisons with the no-track string see the latest title.
	 */
	final void setTrackTitle(String text) {
		this.statusText = text;
		if(trackTitleView==null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView!=null) {
			trackTitleView.setText(text);
		}
	}

	static boolean isCacheLoggingEnabled() {
		return false;
	}

	static int resetTrackInfoScroll(Audio63495 activity) {
		return activity.trackInfoScrollY = 0;
	}

	/**
	 * Asks the playlist manager to expand the playlist in the background.
	 */
	final void expandPlaylist() {
		// The list is built without setTracks, using the fixed id and the stored modes, and
		// published through the manager's static current slot; the manager gets the track resource
		// arrays to fill it in the background.
		Intent intent = new Intent("com.dorvitor.english.Audio63495.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio63495_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistBuilder(this)
			.setId("Audio63495/playlist_470565_492409_63495")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		// If the builder returns null, a toast is shown, the existing list is redrawn and no
		// spinner starts.
		if(expandedPlaylist!=null) {
			Audio63495_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio63495_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio63495_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio63495_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio63495_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63495_playlist.json");
			// The manager saves after expanding; onStop skips its own save while the manager
			// reports saving or expanding.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Ended by hideRefreshIndicator when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
			// arrives.
			showRefreshIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	static TrackInfoTask clearTrackInfoTask(Audio63495 activity) {
		return activity.trackInfoTask = null;
	}

	/** Returns the stored repeat mode, falling back to the playlist or service. */
	final RepeatMode getRepeatMode() {
		// Preferences normally answer, defaulting to OFF when the key is missing. valueOf never
		// returns null, so the playlist and service fallbacks are used only if
		// getSharedPreferences returns null; an unknown stored name throws
		// IllegalArgumentException.
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs!=null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if(repeatMode==null) {
			if(playlist!=null) {
				repeatMode = playlist.getRepeatMode();
			} else if(audioService!=null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/** Returns the stored play order, falling back to the playlist or service. */
	final PlayOrder getShuffleMode() {
		// Same order as getRepeatMode: preferences with a SEQUENTIAL default, then playlist,
		// service and SEQUENTIAL only if no preferences object exists.
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if(prefs!=null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if(playOrder==null) {
			if(playlist!=null) {
				playOrder = playlist.getPlayOrder();
			} else if(audioService!=null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/** Stores the list scroll position and the playlist state. */
	private void saveListPosition() {
		// The first child's top offset lets updateListAdapter restore a partly scrolled row with
		// setSelectionFromTop; an empty list stores 0.
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor!=null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				// Player state and current track are written alongside only when a playlist
				// exists.
				if(playlist!=null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Static bridge for the receivers.
	 */
	static void showCurrentTime(Audio63495 activity, String time) {
		activity.setCurrentTime(time);
	}

	/** True if the service is playing this activity's playlist. */
	final boolean isPlayingThisPlaylist() {
		// Sameness is decided by Playlist.isSamePlaylist; false whenever the service is unbound or
		// no playlist is loaded yet.
		return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	static void stopBlinking(Audio63495 activity) {
		// Skipped entirely until the time view has been looked up; after stopping the ticker the
		// view is made visible.
		if(activity.timeBlinker!=null && activity.currentTimeView!=null) {
			activity.timeBlinker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** True unless the device reports no phone radio. */
	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having a phone, so only a device reporting
		// PHONE_TYPE_NONE is treated as phoneless.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Builds the intent used to share what is being listened to. */
	private Intent buildShareIntent() {
		String text = "";
		// A prepared service supplies the now-playing text, skipping the no-track string, plus the
		// URI of a shareable item; otherwise the activity's current item is described.
		if(audioService!=null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			if(nowPlaying!=null && nowPlaying.length()>0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if(item!=null && item.shouldShareUri()) {
				if(text.length()>0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else if(playlist!=null && playlist.getCurrentIndex()!=-1) {
			text = describeItem(playlist.getCurrentItem());
		}
		// An empty text falls back to the listening_to string with the action bar title.
		String shareText = text.length()==0
			? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void showRefreshIndicator() {
		if(refreshMenuItem!=null) {
			// The refresh item's view becomes an indeterminate progress layout until
			// hideRefreshIndicator clears it.
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			// Start the indicator once the menu has been created
			refreshPending = true;
		}
	}

	static void resetSeekBar(Audio63495 activity) {
		// The bar is looked up again if onStop cleared it.
		if(activity.progressBar==null) {
			activity.progressBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if(activity.progressBar!=null) {
			activity.progressBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	/**
	 * refreshPending is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * start the spinner.
	 */
	final void hideRefreshIndicator() {
		if(refreshMenuItem!=null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Syncs the seek bar and time views with the service's current track.
	 */
	final void updateSeekBar() {
		// Looked up on every call rather than reused, so it is valid again after onStop nulls it.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if(progressBar!=null) {
			// Only this activity's list enables seeking; a different list playing, or no service,
			// disables the bar.
			if(audioService!=null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if(audioService.isPrepared()) {
					// The duration from the service is used as the maximum as returned; when it is
					// -1 the total time text still shows 0:00.
					progressBar.setMax(audioService.getDuration());
					if(trackTitleView==null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 shows the bar at 0 and the time as 0:00.
					if(position!=-1) {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if(duration!=-1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if(audioService.isPlaying()) {
						// seekUpdater is posted once, one second ahead, only while the service is
						// playing.
						progressBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				// A new listener is attached on every call that finds this list playing.
				progressBar.setOnSeekBarChangeListener(new SeekBarListener27(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/** Saves the playlist through the playlist manager service. */
	final void savePlaylist() {
		// The manager reads the playlist from its static current slot, so the slot is set before
		// the SAVE intent starts the service.
		Intent intent = new Intent("com.dorvitor.english.Audio63495.PlaylistManager.action.SAVE", null,
			Audio63495.this, Audio63495_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63495_playlist.json");
		Audio63495_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startBlinking(Audio63495 activity) {
		// No-op if the blinker is null.
		if(activity.timeBlinker!=null) {
			activity.timeBlinker.start();
		}
	}

	/**
	 * Both modes come from preferences, so the indicators show the stored choice.
	 */
	static void updateIndicators(Audio63495 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio63495 activity) {
		activity.playTrack(0);
	}

	static boolean clearPendingSync(Audio63495 activity) {
		return activity.pendingSync = false;
	}

	static PlaylistLoader clearPendingLoadTask(Audio63495 activity) {
		return activity.pendingLoadTask = null;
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
	/**
	 * Handles clicks on the music control buttons and indicators.
	 */
	@Override
	public void onClick(View view) {
		if(view==null) return;
		int id = view.getId();

		// Handle main buttons
		if(id==R.id.play) {
			if(audioService!=null) {

				// Play always hands the service this activity's list and starts at its current
				// index, or 0 without a list, so playback switches to this list if another was
				// playing.
				audioService.setPlaylist(playlist);

				audioService.refresh();
				Intent intent = new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist!=null) ?
					playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Analytics.sendEvent("Audio","Play","Audio63495");
			}
		} else if(id==R.id.pause) {
			if(audioService!=null) {
				Intent intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
				this.startService(intent);
			}
		} else if(id==R.id.stop) {
			if(audioService!=null) {
				Intent intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				this.startService(intent);
			}
		} else if(id==R.id.prev) {
			// With the service on this list, prev and next go to the service; otherwise only the
			// list's current index moves and the rows redraw, without playback.
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
				this.startService(intent);
			} else {
				if(playlist!=null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String emsg = getString(R.string.error_no_playlist);
					Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id==R.id.next) {
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),null,this,audioService.getClass());
				this.startService(intent);
			} else {
				if(playlist!=null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					String emsg = getString(R.string.error_no_playlist);
					Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
				}
			}
		} else if(id==R.id.indicator_shuffle_box) {
			// The toggle reads the stored mode: SEQUENTIAL becomes SHUFFLE and any other value
			// becomes SEQUENTIAL.
			if(getShuffleMode()==PlayOrder.SEQUENTIAL) {
				String message = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(PlayOrder.SHUFFLE, message);
			} else {
				String message = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(PlayOrder.SEQUENTIAL, message);
			}
		} else if(id==R.id.indicator_repeat_box) {
			RepeatMode repeatMode = getRepeatMode();
			String message;
			// Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch(repeatMode) {
			case OFF:
				message = getString(R.string.repeating_current_song);
				setRepeatMode(RepeatMode.ONE_TRACK, message);
				break;
			case ONE_TRACK:
				message = getString(R.string.repeating_all_songs);
				setRepeatMode(RepeatMode.ALL_TRACKS, message);
				break;
			case ALL_TRACKS:
				message = getString(R.string.repeat_is_off);
				setRepeatMode(RepeatMode.OFF, message);
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Responds to context menu clicks. The group id selects the action,
	 * the item id the list position.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// An item id of -1 goes to the superclass unhandled.
		if(item.getItemId() == -1) return super.onContextItemSelected(item);

		// Item ids hold the row position set in onCreateContextMenu; adding listOffset maps it to
		// a playlist index. Example: offset 0 and row 2 give index 2.
		final int selectedIndex = listOffset + item.getItemId();
		int groupId = item.getGroupId();
		Intent intent;
		AudioItem selectedItem;
		switch(groupId) {
		case 1: // Set as ringtone
			// Each set-as group acts only while its feature switch is on; the event is still
			// consumed when it is off.
			if(ringtoneEnabled) {
				this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Set as notification sound
			if(notificationSoundEnabled) {
				this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Set as alarm sound
			if(alarmSoundEnabled) {
				this.setAsRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 4: // Share
			if(shareEnabled) {
				intent = null;
				Playlist playlist = this.playlist;
				if(playlist!=null) {
					selectedItem = playlist.getItem(selectedIndex);
					if(selectedItem!=null) {
						String trackLabel = describeItem(selectedItem);
						String shareText = trackLabel;
						if(trackLabel.length()==0) {
							String sourceName = ActionBarHelper.getTitle(
								this, themeId);
							shareText = getString(R.string.listening_to,
								sourceName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						String emsg = this.getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
					}
				} else {
					String emsg = getString(R.string.error_no_playlist);
					Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
				}
				if(intent!=null) {
					this.startActivity(intent);
				}
			}
			break;
		case 11: // Download and play
			if(playlist!=null) {
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if(audioItem!=null) {
					// Only cacheable, non-live items are downloaded; the bound cache service is
					// called directly, otherwise a DOWNLOAD intent starts it.
					if(audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if(audioCacheService!=null) {
							// The last argument matches the AUTOPLAY extra of the intent path:
							// true for download and play, false for download only.
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						Analytics.sendEvent("Audio","Play","Audio63495");
					}
				}
			}
			break;
		case 12: // Download only
			if(playlist!=null) {
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if(audioItem!=null) {
					if(audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if(audioCacheService!=null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
			}
			break;
		case 13:
			if(this.playlist!=null) {
				// Cancelling needs the bound cache service; without it nothing happens.
				if(audioCacheService!=null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					if(audioItem!=null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
			}
			break;
		case 14: // Play selected track
			{
				this.playTrack(selectedIndex);
				Analytics.sendEvent("Audio","Play","Audio63495");
			}
			break;
		case 15: // Play track
			this.playTrack(selectedIndex);
			Analytics.sendEvent("Audio","Play","Audio63495");
			break;
		case 16: // Pause current track
			if(audioService!=null && playlist!=null) {
				// Pause and stop act only when the service is on this list and the chosen row is
				// its current track.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		case 17: // Stop current track
			if(audioService!=null && playlist!=null) {
				if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					intent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		case 18: // Rewind track to the beginning
			if(audioService!=null && playlist!=null) {
				boolean sync = false;
				// A playing row is rewound in the service and its stored cache position reset; any
				// other row only has its cache position reset, which needs the cache service. Rows
				// redraw only when something was reset.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(selectedIndex)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if(audioCacheService!=null) {
						audioCacheService.setPosition(playlist.getItemUri(selectedIndex), 0);
					}
					sync = true;
				} else if(audioCacheService!=null) {
					audioCacheService.setPosition(playlist.getItemUri(selectedIndex), 0);
					sync = true;
				}

				if(sync) {
					BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if(adapter!=null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // Delete
			if(playlist!=null) {
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if(audioItem!=null) {
					if(audioCacheService!=null) {
						// Delete the item using the Service
						audioCacheService.deleteCachedFile(audioItem.getUri());
					} else {
						// If the service is not running, start it so
						// it can delete the download
						intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
						this.startService(intent);
					}
				}
			}
			break;
		case 6: // Show information about track
			if(playlist!=null) {
				AudioItem audioItem = playlist.getItem(selectedIndex);
				if(audioItem!=null) {
					audioItem.getType().isLiveStream();
					// Stored for onPrepareDialog, which starts the information fetch when dialog 3
					// is prepared.
					this.trackInfoItem = audioItem;
					// Progress dialog that loads the track information
					showDialog(3);
				}
			}
			break;
		default:
			// Return and don't consume the event
			return super.onContextItemSelected(item);
		}
		// Every handled group consumes the event, even when its guards stopped any action.
		return true;
	}
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);

		setContentView(R.layout.audio_list);
		
		// The controls stub is inflated from the music_controls layout; a null result hides the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if(stub!=null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated==null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) 
						inflated.findViewById(R.id.track_title);
				if(trackTitleView!=null) {
					try {
						// A parse failure leaves the title's default color.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch(IllegalArgumentException e) {}
				}
			}
		}
		
		// Get buttons and add the listener so they can respond to clicks
		if(playButton==null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton!=null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton==null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton!=null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton!=null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton!=null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if(shuffleBox!=null) {
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if(repeatBox!=null) {
			repeatBox.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		// Resolved once per instance; the value feeds the action bar theme and the share fallback
		// title.
		if(themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null) {
			ActionBarHelper.setupActionBar(actionBar, false,
				homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);
		
		// Set the background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if(backgroundImage!=null) {
			BackgroundImageLoader.load(backgroundImage, this.getResources(), 
				R.drawable.audio63495_background_image);
		}
		
		boolean configChanged = false;
		// The bundle brings back the dialog flags, track info, title, refresh state and expandable
		// flag; configChanged marks that an info fetch or the info dialog was active.
		if(instanceState!=null) {
			showingTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
			configChanged = (trackInfoItem!=null) || showingTrackInfo;
			trackInfoTitle = instanceState.getString("TrackInfoTitle");
			trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
			trackInfoArtist = instanceState.getString("TrackInfoArtist");
			trackInfoYear = instanceState.getString("TrackInfoYear");
			trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = instanceState.getString("TrackInfoDescription");
			trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = instanceState.getString("StatusText");
			if(statusText!=null) {
				setTrackTitle(statusText);
			}
			this.refreshPending = instanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = instanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
		}

		// A launch with no saved state lets updateListAdapter start track 0 when the service is
		// idle on another list.
		this.pendingSync = (instanceState==null);

		// If the manager is already loading or expanding, no request is sent; its broadcast
		// delivers the playlist, and the spinner comes back only for an expansion.
		if(!Audio63495_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio63495_track_types, R.array.Audio63495_track_files);
			// Expandable lists are loaded from the saved JSON file by the manager; other lists are
			// built right here from the resource arrays and shown at once.
			if(playlistExpandable) {
				needRefreshAction = true;
				
				long maxAge = 0;
				// Expire the saved playlist after 24 hours unless the
				// track information is being restored
				if(!showingTrackInfo && !configChanged) {
					// 1000*60*60*24 = 86,400,000 ms, one day; it fits in an int before widening to
					// long. Otherwise the maximum age stays 0.
					maxAge = 1000*60*60*24;
				}
				Intent intent = new Intent("com.dorvitor.english.Audio63495.PlaylistManager.action.LOAD", null,
					Audio63495.this, Audio63495_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63495_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(intent);
			} else {
				playlist = new PlaylistBuilder(this)
					.setId("Audio63495/playlist_470565_492409_63495")
					.setTracks(this, R.array.Audio63495_track_files,
						R.array.Audio63495_track_titles,
						R.array.Audio63495_track_descriptions,
						R.array.Audio63495_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(this.getShuffleMode())
					.setRepeatMode(this.getRepeatMode())
					.setOwner(getClass().getName())
					.build();
				this.updateListAdapter(listView);
			}
		} else {
			// Recomputed only on a launch with no saved state; after a restart the flags restored
			// from the bundle are kept.
			if(instanceState==null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63495_track_types, R.array.Audio63495_track_files);
			}
			if(Audio63495_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		// Show the EULA if necessary
		EulaChecker.showEulaIfNeeded(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display!=null) {
			this.displayRotation = display.getRotation();
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// menuInfo is cast without a check, so the menu must come from the list registered in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int selectedIndex = listOffset + info.position;
		if(playlist!=null) {
			// A missing playlist or an invalid index leaves the menu with no entries.
			if(this.playlist.isValidIndex(selectedIndex)) {
				AudioItem selectedItem = playlist.getItem(selectedIndex);
				if(selectedItem!=null) {
					menu.setHeaderTitle(selectedItem.getTitle());
					// Each entry's item id is the row position and its group id the action;
					// onContextItemSelected decodes the pair.
					menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only when hasPhoneService() is true. This matches the
				// condition under which setAsRingtone proceeds for TYPE_RINGTONE.
				if(ringtoneEnabled && this.hasPhoneService()) {
					menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
				}
				if(notificationSoundEnabled) {
					menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if(alarmSoundEnabled) {
					menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if(shareEnabled) {
					menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// These ids must match the values passed to showDialog, such as 3 from the track info
		// context action.
		final int DIALOG_PLAYER_ERROR = 0, DIALOG_TRACK_INFO = 2, DIALOG_WORKING = 3;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null); 
		        dialog = new AlertDialog.Builder(this)
			        .setTitle(R.string.track_info_dialog_title)
			        .setView(trackInfoView)
			        .setPositiveButton(android.R.string.ok, 
			        	new DialogClickListener9(this))
			        .setOnCancelListener(new DialogCancelListener11(this))
			        .create();
				break;
			case DIALOG_PLAYER_ERROR:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_WORKING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new CancelTaskDialogListener3(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the menu items
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Set up the share action provider
		if(shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem!=null) {
				ShareActionProvider actionProvider = (ShareActionProvider)
					shareMenuItem.getActionProvider();
				if(actionProvider!=null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it carries what was
					// playing at that moment.
					actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);

		// The refresh item exists only for expandable playlists; otherwise it is removed and the
		// cached item cleared.
		if(this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshPending) {
				// This was requested before the menu existed so start the animation
				showRefreshIndicator();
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
		// The blinker is stopped and any info task cancelled with interruption, then the
		// references are dropped.
		timeBlinker.stop();

		if(trackInfoTask!=null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		// Clean up the background image
		if(backgroundImage!=null) {
			// Both drawables are cleared so the view holds no image after the activity goes.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored; any other row click plays that track.
		int selectedIndex = listOffset + position;
		if(selectedIndex>=0) {
			this.playTrack(selectedIndex);
			Analytics.sendEvent("Audio","Play","Audio63495");
		}
		super.onListItemClick(l, v, position, id);
	}
	/** Handle choice from options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean consume = true;
		switch(item.getItemId()) {
		case R.id.repeat_mode_off:
			// Repeat items are consumed only when a playlist exists; otherwise they go on to
			// ActionBarHelper and the superclass.
			if(playlist!=null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consume = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist!=null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consume = false;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist!=null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consume = false;
			}
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			// Shuffle items change the mode but still report not consumed, so the helper and
			// superclass also see them.
			consume = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			consume = false;
			break;
		case R.id.goto_current_track:
			if(playlist!=null) {
				AudioService audioService = this.audioService;
				// The row selected is the service's current index minus listOffset; without a
				// current track a toast says so.
				if(isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex()!=-1) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex()-listOffset);
					break;
				}
			}
			String emsg = getString(R.string.no_current_track);
			Toast.makeText(this, emsg, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter restores it when the
			// expanded list arrives.
			this.saveListPosition();
			expandPlaylist();
			
			Analytics.sendEvent("Audio","Refresh","Audio63495");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			break;
		case R.id.share:
			intent = buildShareIntent();
			this.startActivity(intent);
			break;
		case R.id.stop:
			if(audioService!=null) {
				Intent audioIntent = new Intent(audioService.getStopAction(),null,this,audioService.getClass());
				this.startService(audioIntent);
			}
			break;
		default:
			consume = false;
			break;
		}
		// A consumed item skips ActionBarHelper and the superclass through short-circuit
		// evaluation.
		return consume || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();
		
		// Saved on every pause, for the next updateListAdapter.
		this.saveListPosition();
		
		// Cleared here and set in onRetainNonConfigurationInstance.
		configRetained = false;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		final int DIALOG_PLAYER_ERROR = 0, DIALOG_TRACK_INFO = 2,
			DIALOG_WORKING = 3;
		switch(id) {
			case DIALOG_TRACK_INFO:
				// Each field row of heading, line and text is shown only when its value is
				// non-empty and hidden otherwise; a missing title shows the no-title text instead.
				if(showingTrackInfo && trackInfoView!=null) {
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(textView!=null) {
						if(trackInfoTitle!=null && trackInfoTitle.length()>0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist!=null && trackInfoArtist.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum!=null && trackInfoAlbum.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear!=null && trackInfoYear.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast!=null && trackInfoShoutcast.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription!=null && trackInfoDescription.length()>0) {
						if(headingView!=null)
							headingView.setVisibility(View.VISIBLE);
						if(lineView!=null)
							lineView.setVisibility(View.VISIBLE);
						if(textView!=null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView!=null) {
								// Restore the scroll position once the layout has settled
								scrollView.post(new ScrollToPositionRunnable19(this, scrollView));
							}
						}
					} else {
						if(headingView!=null)
							headingView.setVisibility(View.GONE);
						if(lineView!=null)
							lineView.setVisibility(View.GONE);
						if(textView!=null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_WORKING:
				AudioItem item = trackInfoItem;
				if(item!=null) {
					// Live streams use RemoteTrackInfoTask on the URI, assets open a file
					// descriptor, and other items use MetadataLoadTask on the URI; the running
					// task is kept in trackInfoTask so it can be cancelled.
					if(item.getType().isLiveStream()) {
						this.trackInfoItem = item;
						TrackInfoListener2 trackListener = new TrackInfoListener2(this, item);
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						this.trackInfoItem = item;
						
						MetadataInfoListener metadataListener = new MetadataInfoListener(
							this, item);
						if(item.isAsset()) {
							// Asset tracks are read through a file descriptor
							MetadataRetrieverTask task = new MetadataRetrieverTask(
								metadataListener);
							trackInfoTask = task;
							try {
								AssetFileDescriptor assetFd = null;
								String filename = item.getUri();
								String assetFolder = (playlist!=null) ? playlist.getFolder() : null;
								// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens the URI as it is.
								if(assetFolder!=null && !"".equals(assetFolder)) {
									filename = assetFolder + "/" + filename;
								}
								assetFd = getAssets().openFd(filename);
								task.execute(assetFd);
							} catch(IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the task and item are cleared and
								// the error is reported through the handler.
								trackInfoTask = null;
								trackInfoItem = null;
								if(handler!=null) {
									handler.post(new ErrorTrackInfoRunnable4(
										this, item));
								}
							}
						} else {
							MetadataLoadTask task = new MetadataLoadTask(
								metadataListener);
							trackInfoTask = task;
							task.execute(item.getUri());
						}
					}
				} else {
					// With no item stored, failure is reported through the handler and an
					// analytics event is sent.
					if(handler!=null) {
						handler.post(new UnableToGetInfoRunnable12(this));
					}
					Analytics.trackSecondaryEvent("Audio","Show Track Info","Error (AudioItem null)");
				}
				break;
			case DIALOG_PLAYER_ERROR:
				// Falls through into default, which only breaks.
				DialogFactory.prepare(d);
			default: // Do nothing
				break;
		}
	}
	/** 
	 * Checks the current shuffle and repeat modes in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem!=null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu!=null) {
				PlayOrder currentMode = this.getShuffleMode();
				// One item per submenu is checked, taken from the stored modes; a repeat value
				// outside the three cases checks Off.
				int defaultId = (currentMode==PlayOrder.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(defaultId);
				if(item!=null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem!=null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu!=null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int defaultId = R.id.repeat_mode_off;
				
				switch(repeatMode) {
				case OFF:
					defaultId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					defaultId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					defaultId = R.id.repeat_mode_all;
					break;
				default:
					defaultId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = repeatMenu.findItem(defaultId);
				if(item!=null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// LifecycleTracker hears of restarts only for expandable playlists.
		if(playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Store the restored position to be loaded in the ListView in onResume()
		this.listState = state.getParcelable("listState");
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		if(listState!=null) {
			// Restore the saved list position
			getListView().onRestoreInstanceState(listState);
			// Cleared after use so a later resume without a new save does not jump back to it.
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
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		// Kept in the field as well as the bundle.
		listState = getListView().onSaveInstanceState();
		state.putParcelable("listState", listState);

		// If a task is active, make sure to restart it when the
		// Activity is recreated
		if(trackInfoItem!=null) {
			// A non-null item makes the next onCreate treat the restart as a configuration change.
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView!=null) {
			// Remember the scroll position of the track information
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView!=null) {
				// Read from the live view and saved so the recreated dialog can scroll back to it.
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save track information
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		state.putString("StatusText", statusText);
	}
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// A bind is requested once; serviceBindRequested blocks a second request while the first
		// is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Bind to the service so the UI can communicate with it
			Intent intent = new Intent("com.dorvitor.english.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, 
				Context.BIND_AUTO_CREATE);
		}

		// Start listening to service messages
		if(audioServiceReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63495$AudioServiceReceiver(this);
			if(audioServiceReceiver!=null) {
				this.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		// Start listening to SetRingtoneService messages
		if(this.setRingtoneReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63495$SetRingtoneReceiver(this);
			if(setRingtoneReceiver!=null) {
				this.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		// Start listening for status broadcasts from the PlaylistManager
		if(playlistManagerReceiver==null) {
			IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63495$PlaylistManagerReceiver(this);
			if(playlistManagerReceiver!=null) {
				this.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Runs right after the bind request; with no service yet the bar is disabled until a later
		// update.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving or expanding.
		if(playlistExpandable)
			if(!Audio63495_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		if(pendingCacheTask!=null) {
			pendingCacheTask.cancel(true);
			pendingCacheTask = null;
		}
		
		// An established or pending binding is released here.
		if(serviceBound || serviceBindRequested) {
			// Both flags are reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(audioServiceReceiver!=null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver!=null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver!=null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped view caches are looked up again on next use; updateSeekBar and resetSeekBar
		// re-find the bar.
		trackTitleView = null;
		progressBar = null;
		// hideRefreshIndicator also clears refreshPending, so no pending spinner survives the
		// stop.
		hideRefreshIndicator();

		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}
	@Override
	protected void onUserLeaveHint() {
	}
}
