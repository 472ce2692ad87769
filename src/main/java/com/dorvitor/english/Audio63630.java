/*
 * Shows one bundled audio playlist in a list and drives a bound playback service with intents that
 * carry the service's play, pause, stop, next and previous actions. The playlist is either built
 * from resource arrays or loaded, expanded and saved by a playlist manager service, whose
 * broadcasts replace the playlist field. Three receivers, registered in onStart and removed in
 * onStop, bring manager and player updates back to the screen. Shuffle and repeat choices live in
 * shared preferences and are read again on each use. Track info is fetched when dialog 3 is
 * prepared and shown in dialog 2.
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

public class Audio63630 extends SherlockListActivity implements
		View.OnClickListener {
	/**
	 * Shared by every instance; onCreate asks it whether the action bar should show home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Started when the player pauses and stopped for every other player state, and in onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(
			new BlinkIndicatorTask(this));
	/**
	 * updateSeekBar posts this runnable to the seek bar with a 1000 ms delay whenever the service
	 * is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateTask2(this);
	/**
	 * Looked up again on each updateSeekBar call and set to null in onStop, so it never points at
	 * views of a stopped screen.
	 */
	SeekBar seekBar;
	private UpdateCacheStateTask cacheStateTask;
	/**
	 * The activity's own copy of the playlist. The manager receiver replaces it, and
	 * isSamePlaylist against the service's playlist decides whether player broadcasts and controls
	 * apply to it.
	 */
	Playlist playlist;
	/**
	 * List scroll state written in onSaveInstanceState, read back in onRestoreInstanceState, and
	 * applied once in onResume before being cleared.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
	 * shows the spinner and clears the flag.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
	 * comes from the manager.
	 */
	private boolean needRefreshAction;

	private ImageView backgroundImageView;
	/**
	 * True only for a creation without saved state. refreshListAdapter uses it to start track 0
	 * once, then clears it.
	 */
	boolean initialLoad;

	AudioCacheService audioCacheService;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * -1 means no theme has been resolved yet; onCreate fills it in on first creation.
	 */
	int themeId = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType streamingMode = PlayerType.STREAM;
	/**
	 * One toast is reused, so quick repeated mode changes replace its text instead of queueing
	 * several toasts.
	 */
	private Toast statusToast = null;

	private View trackInfoView;

	private Audio63630$PlaylistManagerReceiver playlistManagerReceiver;
	private boolean playlistExpandable;
	PlaylistLoader pendingTask;

	boolean audioCacheServiceBound;
	AudioService audioService;
	private Audio63630$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Together with bindingStarted, keeps onStart and playTrack from binding twice. onStop unbinds
	 * when either is set and resets both.
	 */
	boolean serviceConnected = false;
	boolean bindingStarted = false;
	private Audio63630$SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * No method here sets these three flags, so the context menu and its handler skip the
	 * ringtone, notification and alarm entries unless their values change.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkHidden = false;

	// Used to post error messages while getting track info.
	private final Handler uiHandler = new Handler();

	private int displayRotation = -1;

	private ServiceConnection audioConnection = new PlaybackServiceConnection5(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection11(this);
	private static boolean defaultEnabled = true;

	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isDefaultEnabled() {
		return defaultEnabled;
	}

	/**
	 * Delegates to TimeFormatter. The receivers use it to format SEEK_POSITION values for the
	 * current-time label.
	 */
	static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Builds the share text for one item. The title is followed by a parenthesised list of the
	 * non-empty artist, album and year values, joined by commas, and then by the URI if the item
	 * allows sharing it. With title "Lesson 1", artist "A", no album and year "2001" the argument
	 * is "Lesson 1 (A, 2001)". Without a title only the URI is used, and a null item gives an
	 * empty argument.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			description = item.getTitle();

			if (description != null && description.length() > 0) {
				String location = item.getArtist();
				String city = item.getAlbum();
				String state = item.getYear();
				boolean haveLocation = (location != null && location.length() > 0);
				boolean haveCity = (city != null && city.length() > 0);
				boolean haveState = (state != null && state.length() > 0);

				if (haveLocation || haveCity || haveState) {
					description += " (";

					if (haveLocation) {
						description += location;

						if (haveCity) {
							description += ", " + city;
						}

						if (haveState) {
							description += ", " + state;
						}
					} else if (haveCity) {
						description += city;

						if (haveState) {
							description += ", " + state;
						}
					} else if (haveState) {
						description += state;
					}

					description += ")";
				}

				if (item.shouldShareUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.getUri();
				}
			} else {
				String fileName = item.getUri();

				if (fileName != null && fileName.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Needs mounted external storage, and type must be one of the three RingtoneManager types:
	 * getSoundTypeName throws for any other value on the toast paths. Live streams are refused.
	 * Only TYPE_RINGTONE also needs hasPhoneService to be true.
	 */
	private void setItemAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Intent serviceIntent;
			AudioItem item = null;

			if (playlist != null) {
				// An index outside the playlist leaves item null, which leads to the
				// could-not-get-item toast.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								Audio63630.this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
						serviceIntent = new Intent(Audio63630.this,
								SetRingtoneService.class);
						serviceIntent.putExtra(
								"com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra(
								"com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						serviceIntent.putExtra(
								"com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					} else {
						Toast.makeText(Audio63630.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio63630.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio63630.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio63630.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it. It
	 * then restores the list position that savePlaybackState stored in the activity's private
	 * preferences. A null list view skips all of this.
	 */
	private void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio63630.this, playlist,
						R.layout.audio_list_row_audio63630));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the stored list position.
			int index;
			int top;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null) {
				index = preferences.getInt("listIndex", 0);
				top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// After a fresh start, jump to the first track if the service is
			// idle, or busy with a playlist other than ours.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isPlaying;
				// Here "playing" only means that the service holds a playlist matching ours.
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle() && !isPlaying) {
					playTrack(0);
				}

				// Cleared only once both the playlist and the service are present, so the
				// auto-start check waits for a later call if either one is still missing.
				initialLoad = false;
			}
		}
	}

	/**
	 * Static entry point that lets the receivers reach the private refreshListAdapter.
	 */
	static void refreshList(Audio63630 activity, ListView listView) {
		activity.refreshListAdapter(listView);
	}

	/**
	 * Updates the shuffle mode indicator on the UI.
	 * 
	 * @param newOrder
	 *            The new shuffle mode.
	 */
	private void updateShuffleIndicator(PlayOrder newOrder) {
		ImageView imageView = (ImageView) Audio63630.this
				.findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			switch (newOrder) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Updates the shuffle mode of the local and the service's playlist,
	 * updates the indicator on the UI, saves the current setting and displays
	 * a Toast with the specified text (or does not display anything, if the
	 * text is null or empty).
	 * 
	 * @param newOrder
	 *            The new shuffle mode.
	 * @param text
	 *            The text to display in a Toast message, or null or an empty
	 *            string to not display a Toast.
	 */
	private void setPlaylistMode(PlayOrder newOrder, String text) {
		if (playlist != null) {
			playlist.setPlayOrder(newOrder);
			if (newOrder == PlayOrder.SHUFFLE) {
				// Only a switch to SHUFFLE reorders the tracks; going back to SEQUENTIAL changes
				// only the order flag.
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(newOrder);

			// The service's playlist is shuffled as well unless it is
			// related to ours.
			if (newOrder == PlayOrder.SHUFFLE) {
				// With no local playlist, the service's playlist counts as unrelated and is
				// shuffled.
				boolean unrelated = (playlist != null ? !servicePlaylist
						.isSamePlaylist(playlist) : true);

				if (unrelated) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newOrder);

		// Save the current shuffle mode for next time.
		SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newOrder.name());
				// Writes the preference synchronously, so getPlaylistMode sees the new value at
				// once.
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			// Show a Toast with the new shuffle setting.
			showToast(text);
		}
	}

	/**
	 * Updates the repeat mode indicator on the UI.
	 * 
	 * @param newMode
	 *            The new repeat mode.
	 */
	private void updateRepeatIndicator(RepeatMode newMode) {
		ImageView imageView = (ImageView) Audio63630.this
				.findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (newMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Updates the repeat mode on the service and the local playlist, updates
	 * the indicator on the UI, saves the current setting and displays a Toast
	 * with the specified text (or does not display anything, if the text is
	 * null or empty).
	 * 
	 * @param newMode
	 *            The new repeat mode.
	 * @param text
	 *            The text to display in a Toast message, or null or an empty
	 *            string to not display a Toast.
	 */
	private void setRepeatMode(RepeatMode newMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}

		updateRepeatIndicator(newMode);

		// Save the current repeat mode for next time.
		SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			// Show a Toast with the new repeat setting.
			showToast(text);
		}
	}

	/**
	 * Shows a toast with the specified text.
	 * 
	 * @param text
	 *            The toast to display.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created with empty text the first time and reused after that.
			if (statusToast == null) {
				statusToast = Toast.makeText(Audio63630.this, "",
						Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows the pause button only when newState is true and the service holds our playlist;
	 * otherwise it shows the play button. Exactly one of the two is visible once both views are
	 * found.
	 */
	private void updatePlayPauseButtons(boolean newState) {
		boolean isPlaying = (newState && isPlayingPlaylist());

		// Handle the Play and Pause buttons.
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

	// Constant flags; callers ignore their values.
	static boolean isPlaybackLogEnabled() {
		return true;
	}

	/**
	 * True only when the cache service is set, the URI is non-empty, and a file exists at the path
	 * the cache service gives for that URI.
	 */
	static boolean isCached(Audio63630 activity, String uri) {
		return activity.audioCacheService != null && uri != null
				&& uri.length() > 0
				&& new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Needs the list adapter to be set, because the item is read from it. The method marks the
	 * track as current, hands the whole playlist to the service with auto-resume off, and starts
	 * the service's play action with the track index.
	 */
	private void playTrack(int trackIndex) {
		Intent audioIntent;
		AudioItem item = null;

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		item = (AudioItem) getListAdapter().getItem(trackIndex);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			audioIntent = new Intent(audioService.getPlayAction(), null, Audio63630.this,
					audioService.getClass());
			audioIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
					trackIndex);
			startService(audioIntent);
			// Clearing the cached title view makes the next updateSeekBar fetch the view again and
			// set the service's now-playing text as the title.
			trackTitleView = null;

			// Without a connection the service is bound first and the screen refreshes later; with
			// one, the seek bar is refreshed right away.
			if (!serviceConnected) {
				bindingStarted = true;
				bindService(audioIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the current track and
	 * player state when the service is playing a version of the same playlist.
	 */
	static void syncServicePlaylist(Audio63630 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist != null) {

				// When the service already holds our current playlist object, no index mapping is
				// needed and only the player state is copied.
				if (servicePlaylist != activity.playlist) {
					// A service playing another playlist keeps it untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only when it points at the item the service
					// is actually playing. Otherwise the new playlist is searched, first by item
					// and then by URI. For example, if the service is playing item X and X sits at
					// index 5 of the new playlist, index 5 becomes current.
					if (trackIndex == -1
							|| !AudioItem.isSame(
									servicePlaylist.getItem(trackIndex),
									activity.audioService.getCurrentItem())) {
						// Try to find the service's current track in the new
						// playlist, first by item and then by URI.
						AudioItem currentTrack = activity.audioService
								.getCurrentItem();

						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentTrack
										.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}

					// A search that found nothing leaves the index at -1, which fails this check,
					// so the new playlist keeps its own index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copies the service's state so the list can draw the current row as playing or
				// paused.
				newPlaylist.setPlayerState(activity.audioService.getState());
			}

			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refresh();
		}
	}

	static void setPlayPauseState(Audio63630 activity, boolean newState) {
		activity.updatePlayPauseButtons(newState);
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	static boolean isPositionLogEnabled() {
		return false;
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int soundType) {
		String result = null;

		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return result;
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	static boolean isNowPlayingLogEnabled() {
		return true;
	}

	/**
	 * Static helper for the dialog listeners; it clears the item whose info was requested and
	 * returns null.
	 */
	static AudioItem clearTrackInfoItem(Audio63630 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	/**
	 * The last title passed to setTrackTitle. It is saved in the instance state, restored in
	 * onCreate, and compared with the no-track text by the service receiver.
	 */
	String statusText;

	/**
	 * Records the title even before the view exists, so the text survives until the view is found
	 * and across rotation.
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

	static boolean isCacheLogEnabled() {
		return false;
	}

	static int resetTrackInfoScrollY(Audio63630 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Builds an empty playlist shell with the fixed id, saved modes and owner, and publishes it as
	 * the manager's current playlist. It then asks the manager to expand it from the four track
	 * resource arrays and save the result. The spinner shown here is hidden by the manager
	 * receiver. If the builder returns null, a toast is shown and the list is redrawn with the
	 * playlist already held.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.dorvitor.english.Audio63630.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio63630_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist loadedPlaylist;

		builder = builder.setId("Audio63630/playlist_470565_492409_63630");
		loadedPlaylist = builder.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();

		if (loadedPlaylist != null) {
			Audio63630_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63630_track_files);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63630_track_titles);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63630_track_descriptions);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63630_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63630_playlist.json");
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(Audio63630.this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	static TrackInfoTask clearTrackInfoTask(Audio63630 activity) {
		activity.trackInfoAsyncTask = null;
		return null;
	}

	/**
	 * The saved name, defaulting to OFF, is read first, and valueOf throws if the stored name is
	 * not a RepeatMode constant. valueOf never returns null, so the fallbacks to the playlist, the
	 * service and OFF run only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			result = RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder result = null;
		SharedPreferences preferences = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (preferences != null) {
			result = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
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
	 * Stores the first visible row and the pixel offset of its top, which refreshListAdapter
	 * restores with setSelectionFromTop. For example, row 12 at the top with 30 px scrolled out of
	 * view is stored as index 12 and top -30.
	 */
	private void savePlaybackState() {
		// Save the list position so it can be restored later.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				// Remember the current player state and active track.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	static void setCurrentTime(Audio63630 activity, String time) {
		activity.setCurrentTimeText(time);
	}

	/**
	 * The gate most of the UI code uses: true only when both the service and the playlist exist
	 * and the service holds a matching playlist.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Does nothing until the current-time view has been looked up. When it runs, it stops the
	 * ticker and forces the view visible.
	 */
	static void stopBlinking(Audio63630 activity) {
		if (activity.timeBlinker != null
				&& activity.currentTimeView != null) {
			activity.timeBlinker.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false only when the device reports PHONE_TYPE_NONE. It is also true when no
	 * TelephonyManager is available.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Text is chosen in this order: the service's now-playing text (unless it is the no-track
	 * text) plus the item URI when sharing is allowed; then, if the service is not prepared, the
	 * local current item through describeItem; finally the action bar title. The result is a
	 * plain-text ACTION_SEND intent.
	 */
	private Intent createShareIntent() {
		String text = "";
		AudioItem item;

		if (audioService != null && audioService.isPrepared()) {
			// Use just the title of the current track.
			String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, title);
			}

			item = audioService.getCurrentItem();

			if (item != null && item.shouldShareUri()) {
				if (text.length() > 0) {
					text += " ";
				}

				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}

		if (text.length() == 0) {
			String listeningTo = getString(
					R.string.listening_to,
					ActionBarHelper.getTitle(this, themeId));

			text = listeningTo;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * When the menu item does not exist yet, the request is remembered in refreshPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Finds the seek bar if needed, moves it to 0 and sets the current time to "0:00".
	 */
	static void resetSeekBar(Audio63630 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}

		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}

		activity.setCurrentTimeText("0:00");
	}

	/**
	 * Also clears a deferred request, so a spinner asked for before the menu existed never appears
	 * afterwards.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		refreshPending = false;
	}

	/**
	 * Fetches the seek bar each time. It is enabled only while the service holds our playlist.
	 * When the service is prepared, the maximum becomes the duration, and a position or duration
	 * of -1 is shown as "0:00". The change listener and the play/pause buttons are set again on
	 * every enabled call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int position;
					String durationText;

					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when the view is not cached, which
					// playTrack and onStop arrange by clearing it.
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

					position = audioService.getDuration();

					if (position != -1) {
						durationText = TimeFormatter.format(position);
						setTotalTimeText(durationText);
					} else {
						setTotalTimeText("0:00");
					}

					// The progress runnable is scheduled only while playing, so a paused or
					// stopped player leaves the bar still.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler(
						this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes the playlist in the same static slot that expandPlaylist fills and the receiver
	 * reads, then starts the manager's SAVE action with the playlist file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.dorvitor.english.Audio63630.PlaylistManager.action.SAVE", null,
				this, Audio63630_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63630_playlist.json");
		Audio63630_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void startBlinking(Audio63630 activity) {
		if (activity.timeBlinker != null) {
			activity.timeBlinker.start();
		}
	}

	/**
	 * Both indicators follow the saved preferences rather than the playlist's own fields.
	 */
	static void updateModeIndicators(Audio63630 activity) {
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio63630 activity) {
		activity.playTrack(0);
	}

	/**
	 * Static helpers for the connection and loader classes; each clears one field and returns its
	 * cleared value.
	 */
	static boolean clearInitialLoad(Audio63630 activity) {
		activity.initialLoad = false;
		return false;
	}

	static PlaylistLoader clearPendingTask(Audio63630 activity) {
		activity.pendingTask = null;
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

	/**
	 * Play sends the whole playlist and its current index (0 when there is no playlist) to the
	 * service. Previous and next go to the service only while it holds our playlist; otherwise
	 * only the local cursor moves and the list redraws, with nothing played. The shuffle box
	 * toggles between the two orders, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then
	 * OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				Intent serviceIntent;

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					serviceIntent = new Intent(audioService.getPlayAction(), null,
							Audio63630.this, audioService.getClass());
					serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra(
							"com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					Analytics
							.sendEvent("Audio", "Play", "Audio63630");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							Audio63630.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Audio63630.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							Audio63630.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio63630.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							Audio63630.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio63630.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Get the current shuffle mode and toggle it.
				PlayOrder newMode;
				String msg;
				PlayOrder mode = getPlaylistMode();

				if (mode == PlayOrder.SEQUENTIAL) {
					newMode = PlayOrder.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = PlayOrder.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}

				// Set the new mode, display a toast message, etc.
				setPlaylistMode(newMode, msg);
			} else if (id == R.id.indicator_repeat_box) {
				// Get the current repeat mode and cycle to the next one.
				RepeatMode newMode;
				String msg;
				RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					newMode = RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					newMode = RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					newMode = RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					break;
				default:
					newMode = null;
					msg = null;
					break;
				}

				// Set the new mode, display a toast message, etc.
				if (newMode != null) {
					setRepeatMode(newMode, msg);
				}
			}
		}
	}

	/**
	 * Menu item ids carry the list row, and listOffset turns a row into a playlist index. Each
	 * handled group returns true even when its feature flag is off, so the event is consumed
	 * rather than passed to the superclass. Groups 16 to 18 act on the playing track only when the
	 * service holds our playlist and the row is its current index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id = -1;
		boolean result = false;
		String text;

		id = item.getItemId();

		if (id != -1) {
			id += listOffset;

			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setItemAsSound(id, RingtoneManager.TYPE_RINGTONE);
				}

				result = true;
				break;
			case 2:
				if (notificationSoundEnabled) {
					setItemAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
				}

				result = true;
				break;
			case 3:
				if (alarmSoundEnabled) {
					setItemAsSound(id, RingtoneManager.TYPE_ALARM);
				}

				result = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					AudioItem audioItem;

					if (playlist != null) {
						audioItem = playlist.getItem(id);

						if (audioItem != null) {
							text = describeItem(audioItem);

							if (text.length() == 0) {
								String listeningTo = getString(
										R.string.listening_to,
										ActionBarHelper.getTitle(this,
												this.themeId));

								text = listeningTo;
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Audio63630.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio63630.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				result = true;
				break;
			case 6:
				// Show a dialog while the track info is being fetched.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}

				result = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					// Groups 11 and 12 differ only in the autoplay flag. With the cache service
					// bound the download starts directly; otherwise a DOWNLOAD intent is sent to
					// the cache service.
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false,
									true);
						} else {
							Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}

						Analytics
								.sendEvent("Audio", "Play", "Audio63630");
					}
				}

				result = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false,
									false);
						} else {
							Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				result = true;
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}

				result = true;
				break;
			case 14:
				// Play
				playTrack(id);

				Analytics
						.sendEvent("Audio", "Play", "Audio63630");
				result = true;
				break;
			case 15:
				// Play
				playTrack(id);

				Analytics
						.sendEvent("Audio", "Play", "Audio63630");
				result = true;
				break;
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null,
							Audio63630.this, audioService.getClass()));
				}

				result = true;
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(id)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null,
							Audio63630.this, audioService.getClass()));
				}

				result = true;
				break;
			case 18:
				boolean changed = false;

				// On the playing track, the service seeks to 0 and the cached resume position is
				// reset. On any other row only the cached position is reset, and only when the
				// cache service is bound. The list redraws only if something changed.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(id), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(id), 0);
						changed = true;
					}

					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				result = true;
				break;
			case 19:
				// Delete
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}

				result = true;
				break;
			}
		}

		if (!result) {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Inflates the control bar, wires the buttons, applies the theme and restores the track info
	 * fields. It then picks the playlist source: with the manager idle, an expandable playlist is
	 * loaded through it and any other playlist is built from the resources. With the manager busy,
	 * nothing new is started and the result arrives later through the manager receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View controlsView;
		ViewStub viewStub;

		setContentView(R.layout.audio_list);
		viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			controlsView = viewStub.inflate();

			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controlsView
						.findViewById(R.id.track_title);

				if (titleView != null) {
					try {
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ignoreIt) {
						// Keep the default color from the XML.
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

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper
					.setupActionBar(actionBar,
							false,
							homeAsUpHelper
									.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImageView = (ImageView) findViewById(R.id.background_image);

		if (backgroundImageView != null) {
			BackgroundImageLoader.load(backgroundImageView, getResources(),
					R.drawable.audio63630_background_image);
		}

		boolean typePreservedByConfigChange = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A track whose info was being fetched before rotation also lifts the age limit on the
			// saved playlist below.
			typePreservedByConfigChange = (trackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start lets refreshListAdapter start the first track automatically.
		initialLoad = (savedInstanceState == null);

		if (!Audio63630_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio63630_track_types,
							R.array.Audio63630_track_files);

			if (playlistExpandable) {
				// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
				long maxAge = 1000 * 60 * 60 * 24;
				Intent intent = new Intent(
						"com.dorvitor.english.Audio63630.PlaylistManager.action.LOAD",
						null, this, Audio63630_PlaylistManager.class);

				needRefreshAction = true;

				// While track info is shown or being fetched, any saved
				// playlist is accepted regardless of its age.
				if (showingTrackInfo || typePreservedByConfigChange) {
					maxAge = 0;
				}

				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
						"Audio63630_playlist.json");
				intent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(intent);
			} else {
				// The playlist is not expandable, so build it from the
				// bundled track resources.
				PlaylistBuilder builder = new PlaylistBuilder(this);

				builder = builder.setId("Audio63630/playlist_470565_492409_63630");
				playlist = builder
						.setTracks(Audio63630.this,
								R.array.Audio63630_track_files,
								R.array.Audio63630_track_titles,
								R.array.Audio63630_track_descriptions,
								R.array.Audio63630_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshListAdapter(listView);
			}
		} else {
			// After a rotation the restored values are kept; only a fresh start recomputes whether
			// the playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63630_track_types,
						R.array.Audio63630_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The playlist manager is already busy; show the progress
			// indicator if it is expanding.
			if (Audio63630_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Items get the raw list position as their id, and onContextItemSelected adds listOffset
	 * again. Entries are offered only for a row that maps to a valid playlist index.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int itemIndex = info.position;
		AudioItem itemAtIndex = null;

		itemIndex += listOffset;

		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			itemAtIndex = playlist.getItem(itemIndex);

			if (itemAtIndex != null) {
				menu.setHeaderTitle(itemAtIndex.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are only offered on devices with a phone.
			if (ringtoneEnabled && hasPhoneService()) {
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

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads. Dialog 3 is the indeterminate progress shown while info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);

			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DismissDialogListener(this))
					.setOnCancelListener(new ProgressCancelListener2(this))
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);

			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new CancelLoadingListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share intent is built once, when the menu is created. The refresh item exists only when
	 * needRefreshAction is set, and a spinner requested earlier is shown as soon as the item is
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();

				if (shareActionProvider != null) {
					Intent intent;

					// Set history filename
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					intent = createShareIntent();
					shareActionProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track info task and drops the service, item and background image so they
	 * are not held after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();


		if (trackInfoAsyncTask != null) {
			trackInfoAsyncTask.cancel(true);
			trackInfoAsyncTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	/**
	 * Negative indexes are ignored. Every click still reaches the superclass.
	 */
	@Override
	protected void onListItemClick(ListView listView, View selectedView,
			int position, long id) {
		int trackIndex = position + listOffset;

		if (trackIndex >= 0) {
			playTrack(trackIndex);

			Analytics
					.sendEvent("Audio", "Play", "Audio63630");
		}

		super.onListItemClick(listView, selectedView, position, id);
	}

	/**
	 * Shuffle items leave result false, so they are also offered to ActionBarHelper and the
	 * superclass. Repeat items are handled only while a playlist exists. Go-to-current selects the
	 * current index minus listOffset, and shows a toast when the service is not on our playlist or
	 * there is no current track.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}

			result = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();

			Analytics
					.sendEvent("Audio", "Refresh", "Audio63630");
			Analytics.trackSecondaryEvent("Audio",
					"Refresh", null);
			result = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;
		case R.id.shuffle_mode_on:
		case R.id.shuffle_mode_off:
			setPlaylistMode((item.getItemId() == R.id.shuffle_mode_on ? PlayOrder.SHUFFLE
					: PlayOrder.SEQUENTIAL), null);
			break;
		case R.id.repeat_mode_off:
		case R.id.repeat_mode_single:
		case R.id.repeat_mode_all:
			RepeatMode mode;

			if (playlist != null) {
				switch (item.getItemId()) {
				case R.id.repeat_mode_off:
					mode = RepeatMode.OFF;
					break;
				case R.id.repeat_mode_single:
					mode = RepeatMode.ONE_TRACK;
					break;
				case R.id.repeat_mode_all:
					mode = RepeatMode.ALL_TRACKS;
					break;
				default:
					mode = RepeatMode.OFF;
					break;
				}

				setRepeatMode(mode, null);
				result = true;
			}

			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				if (service != null && playlist.isSamePlaylist(service.getPlaylist())
						&& playlist.getCurrentIndex() != -1) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}

			Toast.makeText(Audio63630.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		}

		if (result || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
			result = true;
		}

		return result;
	}

	/**
	 * Saving on every pause lets the list position survive both rotation and leaving the screen.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Track info shown in dialog 2. These fields are written elsewhere in this program, saved in
	 * onSaveInstanceState and read back in onCreate.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoAsyncTask;

	/**
	 * For dialog 2, each field shows its heading, divider and text when non-empty and hides all
	 * three otherwise. For dialog 3, live streams are queried by URI with a remote task; asset
	 * items are opened through the AssetManager, with the playlist folder as prefix (folder
	 * "audio", URI "a.mp3" opens "audio/a.mp3"); any other item is read from its URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View view;
		TextView textView;
		ScrollView scrollView;

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);

				View lineView = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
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

				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);

				View lineView2 = trackInfoView.findViewById(R.id.album_line);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView2 != null) {
						lineView2.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView2 != null) {
						lineView2.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				View lineView3 = trackInfoView.findViewById(R.id.year_line);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView3 != null) {
						lineView3.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView3 != null) {
						lineView3.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);

				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				View lineView4 = trackInfoView.findViewById(R.id.shoutcast_line);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView4 != null) {
						lineView4.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView4 != null) {
						lineView4.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);

				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);

				View lineView5 = trackInfoView
						.findViewById(R.id.description_line);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView5 != null) {
						lineView5.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll the description once the scroll view has
						// been laid out.
						scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						// Posting waits for layout, so the restored trackInfoScrollY can be
						// applied to a measured view.
						if (scrollView != null) {
							scrollView
									.post(new ScrollToPositionTask5(this,
											scrollView));
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView5 != null) {
						lineView5.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;

					ShowOnlineTrackInfoListener listener = new ShowOnlineTrackInfoListener(
							this, item);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
							listener);
					trackInfoAsyncTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;

					ShowMetadataInfoListener listener = new ShowMetadataInfoListener(
							this, item);

					if (item.isAsset()) {
						MetadataRetrieverTask loadTask = new MetadataRetrieverTask(
								listener);

						trackInfoAsyncTask = loadTask;

						try {
							String path = item.getUri();
							String subDir = (playlist != null ? playlist.getFolder() : null);
							AssetFileDescriptor afd = null;

							// Assets are opened through the AssetManager.
							if (subDir != null && !"".equals(subDir)) {
								path = subDir + "/" + path;
							}

							afd = getAssets().openFd(path);
							loadTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoAsyncTask = null;
							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new ShowErrorInfoTask(this,
												item));
							}
						}
					} else {
						MetadataLoadTask loadTask = new MetadataLoadTask(
								listener);

						trackInfoAsyncTask = loadTask;
						loadTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item there is nothing to fetch, so an error message is posted and the
				// failure is tracked.
				if (uiHandler != null) {
					uiHandler.post(new UnableToGetInfoTask(this));
				}

				Analytics.trackSecondaryEvent(
						"Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	/*
	 * Checks the menu items that match the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu subItem = item.getSubMenu();

			if (subItem != null) {
				int itemId = (getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem modeItem = subItem.findItem(itemId);

				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			SubMenu subItem = item.getSubMenu();

			if (subItem != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				MenuItem modeItem;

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

				modeItem = subItem.findItem(id);

				if (modeItem != null) {
					modeItem.setChecked(true);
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

	/**
	 * The stored list state is applied once, then dropped so later resumes do not jump back to it.
	 */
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
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The description scroll position is captured only while the info dialog is showing; otherwise
	 * the last value is not written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the service's START action only when neither a connection nor a bind is in
	 * progress. Each receiver is registered only when its field is null, which onStop restores. It
	 * then refreshes the seek bar from any service that is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);

		streamingMode = PodcastPreferences.getPlayerType(this);

		if (!serviceConnected && !bindingStarted) {
			bindingStarted = true;

			Intent intent = new Intent(
					"com.dorvitor.english.audio.action.START", null,
					Audio63630.this, AudioService.class);

			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio63630$AudioServiceReceiver(this);

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio63630$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter(
					"com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio63630$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();
		Analytics
				.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it came from the manager, and only when the manager is
		// not already saving or expanding.
		if (playlistExpandable
				&& !Audio63630_PlaylistManager
						.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds once a bind was requested or a connection was made, and resets both flags so
		// the next onStart binds again.
		if (serviceConnected || bindingStarted) {
			unbindService(audioConnection);
			serviceConnected = false;
			bindingStarted = false;
		}

		// The receivers are unregistered and cleared so the next onStart registers fresh ones, and
		// the cached views are dropped so the next lookups find them again.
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean retainingConfig;

	/**
	 * Added to list rows to get playlist indexes and subtracted when selecting a row for a
	 * playlist index.
	 */
	private int listOffset;
}
