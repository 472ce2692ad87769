/*
 * List screen that shows one audio playlist, drives the bound AudioService through start-service
 * intents, and mirrors its state in a seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. onCreate either builds the playlist straight from resource arrays or, when the
 * tracks are expandable, asks Audio63496_PlaylistManager to load or expand it; the result arrives
 * through the playlist-manager receiver. onStart binds the service and registers the three
 * receivers, and onStop saves, unbinds and unregisters them, so the receivers exist only between
 * those calls. Shuffle and repeat choices are kept in shared preferences and read back on every
 * query. A context menu offers per-track ringtone, share, info, download and playback actions.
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

public class Audio63496
extends SherlockListActivity
implements View.OnClickListener
{

	private static boolean sInitialized = true;

	/**
	 * Shared by all instances; onCreate asks it whether the action bar home button should act as
	 * up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private Audio63496$PlaylistManagerReceiver playlistManagerReceiver;
	private InfoLoadTask2 cacheRefreshTask;
	private View trackInfoView;

	/**
	 * Scroll offset and text of the track info dialog. onSaveInstanceState writes them and
	 * onCreate reads them back, so the dialog reappears with the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Context menu entry 6 sets it before showing dialog 3,
	 * onPrepareDialog starts the fetch for it, and it is saved across recreation under
	 * GettingTrackInfo.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running metadata task, kept so onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * True when the track arrays must go through Audio63496_PlaylistManager. It selects the load
	 * path in onCreate, triggers a save in onStop and gates tracking in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a create without saved state; refreshList clears it after its one chance to
	 * auto-play the first track.
	 */
	boolean initialLoad;
	private boolean retainingConfig;

	/**
	 * List scroll state from the saved bundle. onResume applies it once and then drops it, so
	 * later resumes keep the user's own scrolling.
	 */
	private Parcelable listState; 
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner was requested before the menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh action stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to get playlist indices; at its default of 0 the two are the
	 * same.
	 */
	private int listOffset;
	Playlist playlist;
	PlaylistLoader playlistLoadTask;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	AudioService audioService;
	private Audio63496$AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	private Audio63496$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 marks the theme as not yet resolved; onCreate resolves it once and keeps any value
	 * already set.
	 */
	int themeId = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * bindRequested keeps onStart and playTrack from binding twice while a bind is pending. onStop
	 * unbinds when either flag is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	boolean blinkHidden = false;
	/**
	 * Created with the activity on its thread; used to post track-info error handling.
	 */
	private final Handler handler = new Handler();
	private int lastRotationValue = -1;
	private ServiceConnection playerConnection = new AudioServiceConnectionAlt3(this);
	private ServiceConnection cacheConnection = new AudioCacheConnectionAlt2(this);

	// Blinks the current time display while playback is paused
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnableAlt5(this));
	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable seekUpdater = new ProgressUpdateRunnableAlt3(this);

	/**
	 * Static entry point so the receivers can format a position for the time label.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the "listening to" text for a track, adding artist, year and
	 * album where available.
	 */
	private String buildTrackLabel(AudioItem item) {
		String title = "";

		// A null item keeps the empty title, so the result is the listening_to text wrapped around
		// an empty string.
		if (null != item) {
			title = item.getTitle();
			if (null != title && title.length() > 0) {

				final String artist = item.getArtist();
				final String year = item.getYear();
				final String album = item.getAlbum();
				final boolean useArtist = (null != artist && artist.length() > 0);
				final boolean useYear = (null != year && year.length() > 0);
				final boolean useAlbum = (null != album && album.length() > 0);

				// Parentheses are added only if at least one of artist, year or album is
				// non-empty, and commas go only between parts that are present. Example: title
				// "Intro", artist "X", no year, album "Live" gives "Intro (X, Live)".
				if ( useArtist || useYear || useAlbum) {
					title += " (";

					if (useArtist) {
						title += artist;
						if (useYear) {
							title += ", ";
							title += year;
						}
						if (useAlbum) {
							title += ", ";
							title += album;
						}
					} else if (useYear) {
						title += year;
						if (useAlbum) {
							title += ", ";
							title += album;
						}
					} else if (useAlbum) {
						title += album;
					}

					title += ")";
				}
				// Only titled items get the URI appended; an untitled item already uses the URI
				// itself as its title.
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				final String filename = item.getUri();
				if (null != filename && filename.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			}
		}
		// Every path ends here, so the label always goes through the listening_to string resource.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Checks external storage, the playlist, the index and live-stream status in turn, showing a
	 * toast and stopping at the first failure. It then passes the item, folder and type to
	 * SetRingtoneService, whose result comes back as a broadcast to the ringtone receiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			AudioItem item = null;
			if (null == playlist) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// An out-of-range position leaves item null, and the next check reports it.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (null == item) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (item.getType().isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}

			// Don't allow ringtone if not the phone
			if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {

				// Notification and alarm sounds get here even on devices without telephony; only
				// the ringtone type is refused there.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);
			}

		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the list adapter or hands it the current playlist, restores
	 * the saved scroll position and, on the first load, may start playback.
	 */
	private void refreshList(ListView lv) {
		if (lv != null) {
			// The adapter is created once and then handed each new playlist, so a reload keeps the
			// same adapter on the list.
			if (getListAdapter() == null) {
				setListAdapter(
						new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63496));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (null != settings) {

				// Set the list's scroll position
				final int oldIndex = settings.getInt("listIndex", 0);
				// The scroll position comes from savePosition in the activity's own preferences;
				// with nothing stored, the list opens at row 0 with offset 0.
				final int oldTop = settings.getInt("listTop", 0);
				ListView myList = getListView();
				myList.setSelectionFromTop(oldIndex, oldTop);
			}

			// Auto-play waits until both the playlist and the service exist. initialLoad is
			// cleared only inside this block, so a call made before the service is bound leaves
			// the chance open for a later call.
			if (initialLoad && null != playlist && null != audioService) {
				final boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
				// Applies only when the service is idle and not already on this playlist.
				// Playback always starts at index 0.
				if (audioService.isIdle() 
						&& !isSelected) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	static void refreshListView(Audio63496 activity, ListView lv) {
		activity.refreshList(lv);
	}

	/**
	 * Any order other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != indicator) {
			switch (playOrder) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, updates the
	 * icon, stores the order name as PLAYLIST_MODE and shows the message when it is non-empty.
	 */
	private void setShuffleMode(PlayOrder playOrder, String message) {
		if (null != playlist) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// Every switch to SHUFFLE reshuffles, even if the playlist was already shuffled.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (null != servicePlaylist) {
			servicePlaylist.setPlayOrder(playOrder);
			// Don't shuffle the service's playlist twice when it shares the order of ours
			if (playOrder == PlayOrder.SHUFFLE
					&& (null != playlist ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				// With no activity playlist there is nothing to compare against, so the service's
				// playlist is always shuffled.
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(playOrder);
		// This named preferences file holds PLAYLIST_MODE and REPEAT_MODE and is read back by
		// getShuffleMode and getRepeatMode; the list position lives in the separate getPreferences
		// file.
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				// commit writes synchronously, so an immediate getShuffleMode already returns the
				// new order.
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != indicator) {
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
	 * Unlike shuffle, the repeat mode is set on the service itself rather than on its playlist. It
	 * is then set on the activity's playlist and stored as REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so every message goes through the same Toast object
	 * with its text replaced.
	 */
	private void showToast(String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service is on this playlist; otherwise play shows.
		// Once both buttons are found, exactly one of them is visible.
		final boolean showPause = playing && isPlayingPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPause) {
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
	 * True only when the cache service is bound, the filename is non-empty and a file exists at
	 * the path the cache service gives for it.
	 */
	static boolean isCached(Audio63496 activity, String filename) {
		return null != activity.audioCacheService && null != filename && filename.length() > 0
				&& new File(activity.audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Selects the position in the activity's playlist, hands that playlist to the service and
	 * starts it with TRACK_INDEX. The item is read from the list adapter, so the adapter must
	 * already be set.
	 */
	private void playTrack(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		// Nothing starts when the adapter has no item at that position or no service is bound.
		if (null != item && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached view makes updateSeekBar look it up again and refresh the title
			// from the service.
			trackTitleView = null;
			// When not yet bound, the same play intent is used to bind. When bound, the seek bar
			// is updated right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the
	 * service's current track selected where it can be found.
	 */
	static void syncServicePlaylist(Audio63496 activity, Playlist newPlaylist) {
		if (null != activity.audioService && null != newPlaylist) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (null != servicePlaylist) {
				// If the service already holds this same playlist instance, its selection is
				// kept. If it plays an unrelated playlist, the service is left untouched and the
				// method returns.
				if (servicePlaylist != activity.playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only while it points at the current item in the
					// new playlist. Otherwise the item is looked up in the new playlist, first as
					// an object and then by filename; -1 means not found.
					int index = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index),
							activity.audioService.getCurrentItem())) {
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (null != currentItem) {
							// Example: the service index is 3, but the new list's item 3 is
							// another track. If the current item sits at 5, indexOf gives 5 and
							// that becomes the selection. If neither lookup matches, the new
							// playlist keeps its own index.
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
				// Runs for every service that had a playlist, including the same-instance case, so
				// the new playlist carries the player's current state.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}
			// A service that had no playlist always receives the new one.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	/**
	 * Static bridge so the receivers can reach the private button update.
	 */
	static void setPlayingButtons(Audio63496 activity, boolean playing) {
		activity.updatePlayPauseButtons(playing);
	}

	private void setTotalTime(String time) {
		if (null == timeTotalView) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (null != timeTotalView) {
			timeTotalView.setText(time);
		}
	}

	static boolean isPositionLoggingEnabled() {
		return false;
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	private void setCurrentTime(String time) {
		if (null == timeCurrentView) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (null != timeCurrentView) {
			timeCurrentView.setText(time);
		}
	}

	static boolean isNowPlayingUpdateEnabled() {
		return true;
	}

	/**
	 * Clears the field and returns null, the value it now holds.
	 */
	static AudioItem clearPendingInfoItem(Audio63496 activity) {
		activity.pendingInfoItem = null;
		return null;
	}

	/**
	 * statusText is stored even when the view is missing; the receivers compare it with the
	 * no_track text, and onSaveInstanceState keeps it.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	static boolean isCacheLoggingEnabled() {
		return false;
	}

	/**
	 * Resets the dialog scroll offset and returns 0, the value it now holds.
	 */
	static int resetTrackInfoScroll(Audio63496 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Starts an EXPAND request for a fresh, empty playlist that carries this screen's id, owner
	 * and stored modes, and shows the refresh spinner. The result comes back as PLAYLIST_EXPANDED
	 * or as an ERROR with ERROR_EXPANDING status, and both hide the spinner.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63496.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63496_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setId("Audio63496/playlist_470565_492409_63496")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlayOrder(getShuffleMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
		if (null != newPlaylist) {
			// Registered as the manager's current playlist before the service starts; the receiver
			// reads the expanded result back through getCurrentPlaylist.
			Audio63496_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63496_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63496_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63496_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63496_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63496_playlist.json");
			// Asks the manager to save after expanding, which is why the EXPANDED handler does no
			// save of its own.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, a toast tells the user and whatever playlist is held is
			// shown as it is.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Clears the field and returns null, the value it now holds.
	 */
	static TrackInfoTask clearInfoTask(Audio63496 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * The stored name wins, with OFF as default, so whenever preferences are available the
	 * fallback below is not reached. valueOf throws if the stored string names no RepeatMode.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.getRepeatMode();
			} else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, using the key PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder playOrder = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (null != settings) {
			playOrder = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (null == playOrder) {
			if (null != playlist) {
				playOrder = playlist.getPlayOrder();
			} else if (null != audioService) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Stores the first visible row and its top pixel offset, which refreshList feeds to
	 * setSelectionFromTop, plus the playlist's player state and current index.
	 */
	private void savePosition() {
		final int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// With no rows laid out, the offset is 0.
		final int top = (null == firstChild) ? 0 : firstChild.getTop();
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (null != playlist) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void showCurrentTime(Audio63496 activity, String time) {
		activity.setCurrentTime(time);
	}

	/**
	 * Uses isSamePlaylist, not object identity; false whenever the service or the playlist is
	 * null.
	 */
	final boolean isPlayingPlaylist() {
		return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing until the time view has been found. Otherwise it stops the ticker and leaves
	 * the label visible, so a stop never leaves it hidden mid-blink.
	 */
	static void stopBlinking(Audio63496 activity) {
		if (null != activity.timeBlinker && null != activity.timeCurrentView) {
			activity.timeBlinker.stop();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
	 * telephony.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Picks the share text in this order: a prepared service's now-playing text plus the current
	 * item's URI when that URI may be shared; then the label of the activity playlist's current
	 * item; then listening_to around the screen title.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (null != audioService && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The no_track placeholder is never shared as a title.
			if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (null != currentItem && currentItem.shouldShareUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += currentItem.getUri();
			}
		} else if (null != playlist && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}
		// Example: if a prepared service reports no_track and its item may not share its URI, text
		// stays empty and the screen title is used.
		final String textToShare = (text.length() == 0)
				? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId)) : text;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
		return shareIntent;
	}

	private void showRefreshProgress() {
		if (null != refreshItem) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			// The menu is not ready yet; show the progress once it is
			refreshPending = true;
		}
	}

	static void resetSeekBar(Audio63496 activity) {
		// Looks the seek bar up again if onStop cleared it, then zeroes the bar and the time
		// label.
		if (null == activity.seekBar) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (null != activity.seekBar) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	final void hideRefreshProgress() {
		if (null != refreshItem) {
			refreshItem.setActionView(null);
		}
		// Cleared even without a menu item, so a menu built later does not start a stale spinner.
		refreshPending = false;
	}

	/**
	 * Looks the seek bar up on every call because onStop drops it. The bar is enabled only while
	 * the service plays this playlist. When the service is prepared, the bar takes its duration
	 * and position, where -1 means unknown and shows 0:00.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (null != audioService && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title must be refreshed, as after playTrack or
					// onStop.
					if (null == trackTitleView) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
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
					if (audioService.isPlaying()) {
						// The updater is posted only while playing, once, one second ahead.
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on every call, and the buttons follow the service's
				// playing flag.
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener12(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Registers the activity's playlist as the manager's current playlist, then asks the manager
	 * to write Audio63496_playlist.json; the PLAYLIST_SAVED reply needs no handling.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63496.PlaylistManager.action.SAVE", null, this,
				Audio63496_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63496_playlist.json");
		Audio63496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startBlinking(Audio63496 activity) {
		if (null != activity.timeBlinker) {
			activity.timeBlinker.start();
		}
	}

	/**
	 * Both indicators are driven from the stored preferences, not from the playlist.
	 */
	static void updateIndicators(Audio63496 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	/**
	 * Static bridge that plays index 0.
	 */
	static void playFirstTrack(Audio63496 activity) {
		activity.playTrack(0);
	}

	/**
	 * Clears the flag and returns false, the value it now holds.
	 */
	static boolean clearInitialLoad(Audio63496 activity) {
		activity.initialLoad = false;
		return false;
	}

	/**
	 * Clears the field and returns null, the value it now holds.
	 */
	static PlaylistLoader clearPlaylistLoadTask(Audio63496 activity) {
		activity.playlistLoadTask = null;
		return null;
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

	public void onClick(View view) {
		if (null != view) {
			final int id = view.getId();
			if (id == R.id.play) {

				if (null != audioService) {
					// Play hands the activity's playlist to the service and starts it at the
					// playlist's current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startTrack = 0;
					if (null != playlist) {
						startTrack = playlist.getCurrentIndex();
					} 
					i.putExtra("com.dorvitor.english.extra.TRACK_INDEX", startTrack);
					i.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(i);
					Analytics.sendEvent("Audio", "Play", "Audio63496");
				}
			} else if (id == R.id.pause) {
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service when it plays this playlist. Otherwise only the
				// activity's selection moves and the rows are redrawn.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (null != playlist) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {

				// Any order other than SEQUENTIAL counts as on, so the toggle always lands on one
				// of the two modes.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat_box) {

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// each new mode.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	/**
	 * Menu items carry the row position as item id and the action as group id, and the row plus
	 * listOffset gives the playlist index. Handled groups return true even when their action is
	 * skipped. An id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;

		final int itemId = item.getItemId();

		if (itemId != -1) {
			final int groupId = item.getGroupId();

			// Compute the item's absolute index by adding
			// the position assigned by the context menu
			// with the current offset of the list.
			final int absPosition = listOffset + itemId;

			switch (groupId) {
			case 1: // ringtone
				// The ringtone, notification and alarm entries act only when their feature flag is
				// set.
				if (ringtoneEnabled) {
					setRingtone(absPosition, RingtoneManager.TYPE_RINGTONE);
				}
				result = true;
				break;

			case 2: // notification sound
				if (notificationSoundEnabled) {
					setRingtone(absPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
				break;

			case 3: // alarm sound
				if (alarmSoundEnabled) {
					setRingtone(absPosition, RingtoneManager.TYPE_ALARM);
				}
				result = true;
				break;

			case 4: // share
				if (shareEnabled) {
					Intent shareIntent = null;

					if (null == playlist) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						// Shares the track label, falling back to the screen title if the label is
						// empty.
						AudioItem audioItem = playlist.getItem(absPosition);

						if (null != audioItem) {
							String titleToShare = buildTrackLabel(audioItem);
							if (0 == titleToShare.length()) {
								titleToShare = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, titleToShare);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;

			case 6: // track info
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(absPosition);

					if (null != audioItem) {
						audioItem.getType().isLiveStream();
						// Stores the item for onPrepareDialog, which starts the fetch when dialog
						// 3 is shown.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				result = true;
				break;

			case 11: // download and play
				if (null != playlist ){

					AudioItem audioItem = playlist.getItem(absPosition);
					// Downloads apply only to cacheable items that are not live streams. A bound
					// cache service is called directly; otherwise the request goes out as a
					// DOWNLOAD intent. The two download entries differ only in the autoplay flag.
					if (null != audioItem && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.startDownload(
									audioItem.getUri(), false, 
									true);
						} else {
							Intent i = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
									this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							i.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(i);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63496");
					}
				}
				result = true;
				break;

			case 12: // download
				if (null != playlist ){

					AudioItem audioItem = playlist.getItem(absPosition);
					if (null != audioItem && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.startDownload(
									audioItem.getUri(), false, 
									false);
						} else {
							Intent i = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
									this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							i.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				result = true;
				break;

			case 13: // cancel download
				// Cancelling needs a bound cache service; without one nothing happens.
				if (null != playlist && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(absPosition);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				result = true;
				break;

			case 14: // play
				playTrack(absPosition);
				Analytics.sendEvent("Audio", "Play", "Audio63496");
				result = true;
				break;

			case 15: // continue
				// Continue plays the row the same way Play does.
				playTrack(absPosition);
				Analytics.sendEvent("Audio", "Play", "Audio63496");
				result = true;
				break;

			case 16: // pause
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				if ((null != audioService)
						&& (null != playlist)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(absPosition)
				) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			case 17: // stop
				if ((null != audioService)
						&& (null != playlist)
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(absPosition)
				) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			case 18: // clear resume position
				// Resets the stored resume position to 0. For the current track of the service's
				// playlist it also seeks to 0. For other rows only the cache service can reset it,
				// so without one nothing changes and the rows are not redrawn.
				if ((null != audioService) && (null != playlist)) {
					boolean modified = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(absPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (null != audioCacheService) {
							final String filename = playlist.getItemUri(absPosition);
							audioCacheService.setPosition(filename, 0);
						}
						modified = true;
					} else if (null != audioCacheService) {

						final String filename = playlist.getItemUri(absPosition);
						audioCacheService.setPosition(filename, 0);
						modified = true;
					}
					if (modified) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;

			case 19: // delete download
				if (null != playlist ){
					AudioItem audioItem = playlist.getItem(absPosition);
					if (null != audioItem) {
						if (null != audioCacheService) {
							// Deletes the cached file directly, or through a DELETE intent when
							// the cache service is not bound.
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent i = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, 
									this.getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(i);
						}
					}
				}
				result = true;
				break;

			default:
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return (result);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The controls are inflated into the stub; if inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (null != titleView) {
					try {
						// A parse failure leaves the layout's own text color.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {}
				}
			}
		}

		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (null != shuffleButton) {
			shuffleButton.setOnClickListener(this);
		}

		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (null != repeatButton) {
			repeatButton.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		if (-1 == themeId) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (null != bar) {
			ActionBarHelper.setupActionBar(bar, false, 
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();

		// Long presses on rows open the context menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (null != backgroundImage) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63496_background_image);
		}

		// Restore the track info dialog state, if there is one.
		boolean showTrackInfo = false;
		if (null != savedInstanceState) {
			// A pending fetch or an open info dialog both mean the dialog should reappear.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingInfoItem) {
				showTrackInfo = true;
			} else if (showingTrackInfo) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown right away; setTrackTitle also stores it back in
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a create without saved state may auto-play the first track in refreshList.
		initialLoad = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new request is made, and its result
		// arrives through the playlist receiver.
		if (!Audio63496_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63496_track_types,
					R.array.Audio63496_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				// The age limit passed to LOAD is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It
				// stays 0 when a track info dialog is being restored.
				long maxAge = 0;
				if (!showingTrackInfo && !showTrackInfo) {
					// 24-hour maxage on file
					maxAge = 1000 * 60 * 60 * 24;
				}
				// Load the playlist.
				Intent mlintent = new Intent("com.dorvitor.english.Audio63496.PlaylistManager.action.LOAD", null, this,
						Audio63496_PlaylistManager.class);
				// The LOAD reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
				// an expansion.
				mlintent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63496_playlist.json");
				mlintent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(mlintent);

			} else {
				// Non-expandable tracks are built straight from the resource arrays and shown at
				// once.
				playlist = new PlaylistBuilder(this)
				.setId("Audio63496/playlist_470565_492409_63496")
				.setTracks(
						this, 
						R.array.Audio63496_track_files, 
						R.array.Audio63496_track_titles, 
						R.array.Audio63496_track_descriptions, 
						R.array.Audio63496_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();

				refreshList(listView);
			}
		} else {

			// Expandability is computed only for a fresh create; after recreation the saved flag
			// is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63496_track_types,
						R.array.Audio63496_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already in progress keeps the refresh spinner requested, even before
			// the menu is built.
			if (Audio63496_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		// Save the current orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			// Records the display's rotation at creation time.
			lastRotationValue = display.getRotation();
		}
	}

	/**
	 * For a valid row, adds track info when the item exists, then ringtone (phones only),
	 * notification, alarm and share according to their flags. The item id is the row position, not
	 * the playlist index, so onContextItemSelected adds listOffset.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// Compute the absolute index
		final int absPosition = info.position + listOffset;

		if (null != playlist && playlist.isValidIndex(absPosition)) {
			AudioItem audioItem = playlist.getItem(absPosition);
			if (null != audioItem) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);	
			}
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory, 2 shows the track info layout, and 3 is a cancellable
	 * spinner shown while info is fetched; onPrepareDialog fills them each time they appear.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;

		case 2: // track info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
			// fields and the scroll view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder d = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogClickListener10(this))
			.setOnCancelListener(new DialogCancelListener12(this));
			dialog = d.create();
			break;

		case 3: // fetching track info
			ProgressDialog p = new ProgressDialog(this);
			dialog = p;
			p.setMessage(getString(R.string.getting_track_info));
			p.setIndeterminate(true);
			p.setOnCancelListener(new CancelMetadataListener2(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so its text reflects the track at the time the
	 * menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (null != item) {
				ShareActionProvider mShareActionProvider 
				= (ShareActionProvider) item.getActionProvider();
				if (null != mShareActionProvider) {
					mShareActionProvider.setShareHistoryFileName("share_history.xml");
					mShareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		// The refresh item is kept only when needRefreshAction is set; a spinner requested earlier
		// is started now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinker, cancels any info fetch with interruption, and drops references to the
	 * service, the pending item and the background image drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		timeBlinker.stop();

		if (null != infoTask) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;

		if (null != backgroundImage) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A tap plays the row's playlist index; negative indices are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Compute the absolute position:
		final int absPosition = position + listOffset;

		// Play the selected item
		if (absPosition >= 0) {
			playTrack(absPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63496");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not marked as handled also pass to ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			ret = true;
			break;

		case R.id.refresh:
			savePosition();
			expandPlaylist();

			Analytics.sendEvent("Audio", "Refresh", "Audio63496");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);

			ret = true;
			break;

		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			ret = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat changes from the menu need a loaded playlist.
			if (null != playlist) {
				setRepeatMode(RepeatMode.OFF, null);
				ret = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				ret = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (null != playlist) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
			break;

		case R.id.goto_current_track:
			// Scrolls to the service's current index minus listOffset; an index of -1 or another
			// playlist shows a toast instead.
			if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			ret = true;
			break;

		default:
			break;
		}

		if (!ret) {
			ret = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();

		// Scroll position and playback index are stored on every pause, so refreshList can restore
		// them.
		savePosition();

		retainingConfig = false;

	}

	/**
	 * Dialog 2 is filled from the trackInfo fields each time it is shown, dialog 3 starts the
	 * metadata fetch for pendingInfoItem, and dialog 0 is prepared by DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {

		case 2: // track info

			// A missing title shows track_has_no_title. Every other field shows its heading,
			// divider and text together, or hides all three when its value is empty.
			if (showingTrackInfo && null != trackInfoView) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != titleText) {
					if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (null != artistText) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != artistHeading) {
						artistHeading.setVisibility(View.GONE);
					}
					if (null != artistLine) {
						artistLine.setVisibility(View.GONE);
					}
					if (null != artistText) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (null != albumText) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != albumHeading) {
						albumHeading.setVisibility(View.GONE);
					}
					if (null != albumLine) {
						albumLine.setVisibility(View.GONE);
					}
					if (null != albumText) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (null != yearText) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != yearHeading) {
						yearHeading.setVisibility(View.GONE);
					}
					if (null != yearLine) {
						yearLine.setVisibility(View.GONE);
					}
					if (null != yearText) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (null != shoutcastText) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != shoutcastHeading) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (null != shoutcastLine) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (null != shoutcastText) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (null != descriptionText) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (null != scrollView) {
							// Scrolling is posted so it runs after the text has been laid out.
							scrollView.post(new ScrollToPositionTask14(this, scrollView));
						}	
					}
				} else {
					if (null != descriptionHeading) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (null != descriptionLine) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (null != descriptionText) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3: // fetching track info

			if (null != pendingInfoItem) {
				final AudioItem audioItem = pendingInfoItem;
				pendingInfoItem = audioItem;

				// Live streams are queried remotely by URI. Other items use a local metadata task,
				// opened as an asset descriptor for bundled items or by URI otherwise. infoTask
				// holds whichever task runs so it can be cancelled.
				if (audioItem.getType().isLiveStream()) {

					MetadataInfoListenerAlt trackInfoTaskCallback =
							new MetadataInfoListenerAlt(this, audioItem);
					RemoteTrackInfoTask rtit = new RemoteTrackInfoTask(trackInfoTaskCallback);
					infoTask = rtit;
					rtit.execute(audioItem.getUri());

				} else {

					TrackInfoMetadataCallback6 trackInfoTaskCallback =
							new TrackInfoMetadataCallback6(this, audioItem);

					if (audioItem.isAsset()) {
						MetadataRetrieverTask trackInfoTask = new MetadataRetrieverTask(trackInfoTaskCallback);

						infoTask = trackInfoTask;

						try {

							String path = audioItem.getUri();
							final String folder = (null != playlist) ? playlist.getFolder() : null;
							if (null != folder && !"".equals(folder)) {
								// Example: folder "audio" and URI "a.mp3" open the asset
								// "audio/a.mp3"; an empty folder uses the URI alone.
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);

							trackInfoTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							// A failed open clears the fetch state and posts the error handling
							// instead of running the task.
							infoTask = null;
							pendingInfoItem = null;
							if (null != handler) {
								handler.post(new TrackInfoErrorTask7(this, audioItem));
							}
						}
					} else {
						MetadataLoadTask trackInfoTask = new MetadataLoadTask(trackInfoTaskCallback);

						infoTask = trackInfoTask;

						trackInfoTask.execute(audioItem.getUri());
					}
				}
			} else {
				// Show an error
				if (null != handler) {
					// With no pending item there is nothing to fetch, so an error toast is posted
					// and the case is reported to analytics.
					handler.post(new ShowTrackInfoErrorToast2(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;

		case 0:
			DialogFactory.prepare(dialog);
			break;

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes; any order other than SEQUENTIAL
	 * checks shuffle-on, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeItem) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (null != shuffleModeMenu) {
				MenuItem item;
				final PlayOrder playOrder = getShuffleMode();
				if (PlayOrder.SEQUENTIAL == playOrder) {
					item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
				}

				if (null != item) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeItem) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (null != repeatModeMenu) {

				final RepeatMode repeatMode = getRepeatMode();

				int itemId = -1;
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
				}

				MenuItem item;
				item = repeatModeMenu.findItem(itemId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Restart tracking is reported only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Get the stored list scroll position
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore the scroll position
		if (null != listState) {
			// Applied once; clearing it keeps later resumes from jumping back.
			getListView().onRestoreInstanceState(listState);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the scroll position
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (null != pendingInfoItem) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Track info scroller
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
				// The scroll offset is read only from an open dialog; otherwise the key is absent
				// and onCreate restores 0.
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

		// These keys match the ones onCreate reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		sourceType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start, since bindRequested blocks a second bind while one is
		// pending.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				Intent audioServiceIntent 
				= new Intent("com.dorvitor.english.audio.action.START", null,
						this, AudioService.class);

				audioServiceIntent.putExtra(
						"com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// Bind to the service
				bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);

			}
		}

		// Each receiver is registered only while null, and onStop unregisters and nulls it, so a
		// start never registers one twice.
		if (null == audioServiceReceiver) {

			// Broadcast received when the state (started, stopped, paused)
			// changes
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");

			audioServiceIntentFilter
			.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");

			// Broadcast received when the seek position changes
			audioServiceIntentFilter
			.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");

			// Broadcast received when another track is selected
			audioServiceIntentFilter
			.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");

			// Broadcast received on an error
			audioServiceIntentFilter
			.addAction("com.dorvitor.english.broadcast.ERROR");

			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio63496$AudioServiceReceiver(this);

			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}

		if (null == setRingtoneReceiver) {

			// Receive status updates from the ringtone service
			IntentFilter ringtoneServiceIntentFilter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");

			ringtoneServiceIntentFilter
			.addAction("com.dorvitor.english.SetRingtoneService.ERROR");

			ringtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio63496$SetRingtoneReceiver(this);

			if (null != setRingtoneReceiver) {
				registerReceiver(setRingtoneReceiver, ringtoneServiceIntentFilter);
			}
		}

		if (null == playlistManagerReceiver) {

			// Receive status updates from the playlist manager
			IntentFilter playlistManagerIntentFilter 
			= new IntentFilter("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerIntentFilter
			.addAction("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

			playlistManagerIntentFilter
			.addAction("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_SAVED");

			playlistManagerIntentFilter
			.addAction("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			// Broadcast received on an error
			playlistManagerIntentFilter
			.addAction("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.ERROR");

			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio63496$PlaylistManagerReceiver(this);

			if (null != playlistManagerReceiver) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}
		// Brings the seek bar, time and buttons up to date from the service every time the screen
		// starts.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Let the playlist manager save the playlist in the background.
		if (playlistExpandable) {
			// No save starts while the manager is already saving or expanding.
			if (!Audio63496_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (null != cacheRefreshTask) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbind from the service
		if (serviceBound || bindRequested) {
			// Unbinds even when a bind was only requested, and clears both flags so the next
			// onStart binds again.
			unbindService(playerConnection);

			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the broadcast receivers.
		if (null != audioServiceReceiver) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are dropped so the next start looks them up again and updateSeekBar refreshes the
		// title.
		trackTitleView = null;

		seekBar = null;

		// Also clears refreshPending, so no spinner is replayed for work requested before the
		// stop.
		hideRefreshProgress();

		LifecycleTracker.onStop(this);

		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
