/*
 * Drives one audio list screen. It builds or loads a fixed playlist from resource arrays, shows it
 * in a list, and passes play, pause, stop, next, previous, shuffle and repeat requests to a bound
 * AudioService as action intents. onStart binds the service and registers three broadcast
 * receivers, which push player state, position, title text and playlist-manager results back into
 * the activity's fields and views; onStop unbinds and unregisters them. When the playlist is
 * expandable, loading, expanding and saving go through Audio63661_PlaylistManager, with the
 * playlist handed over through that class's static current-playlist slot. Shuffle and repeat modes
 * are stored in shared preferences and copied onto both the activity's playlist and the service's.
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
import android.graphics.drawable.Drawable;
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
 * List screen for one playlist. Most state below is shared with the nested receivers and helper
 * callbacks, which read and write these package-private fields directly.
 */
public class Audio63661 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means the theme has not been resolved yet; onCreate asks ActionBarHelper for it only
	 * while the value is still -1.
	 */
	int themeId = -1;

	private static boolean shouldAutoPlay = true;

	/**
	 * Item whose track info was requested from the context menu. It is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), read by onPrepareDialog to start a loader, saved
	 * under "GettingTrackInfo" and cleared in onDestroy.
	 */
	AudioItem pendingItem;

	/**
	 * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Static, so a single helper instance is shared by every instance of this screen.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Rotation of the default display, recorded at the end of onCreate; stays -1 if no display was
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Chooses how the playlist is obtained. When true, it goes through the playlist manager (load,
	 * expand, save); when false, it is built directly from the resource arrays. The value is kept
	 * across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;

	/**
	 * The activity's own playlist. It can be null until the manager broadcasts PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED, and those broadcasts replace the whole object.
	 */
	Playlist playlist;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved under
	 * "StatusText", and the service receiver compares it with the no_track string.
	 */
	String statusText;

	/**
	 * Inflated once by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;

	private Toast toast = null;

	/**
	 * True while the track info dialog is meant to be visible. It also sets the playlist reload
	 * age in onCreate to zero.
	 */
	boolean trackInfoShowing;
	/**
	 * Metadata shown by the track info dialog. onPrepareDialog hides any row whose value is null
	 * or empty, and each value is saved and restored across recreation.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog, captured only while the dialog is showing.
	 */
	int trackInfoScrollY;

	/**
	 * True only for a creation without saved state. refreshListView uses it once to start track 0,
	 * and clears it only after both the playlist and the service are present.
	 */
	boolean firstRestore;

	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshInProgress;

	/**
	 * Whether the options menu keeps its refresh item. Only expandable playlists need it.
	 */
	private boolean needsRefresh;

	/**
	 * Each receiver field is non-null only between onStart and onStop, and the null check in
	 * onStart prevents registering the same receiver twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * True from a bindService call until onStop. Together with serviceBound it prevents binding
	 * twice in onStart, and it makes onStop unbind even if the connection was never delivered.
	 */
	private boolean serviceStarting = false;

	/**
	 * Bound playback service. Every use checks it for null, and onDestroy drops the reference.
	 */
	AudioService service;
	AudioCacheService cacheService;
	boolean serviceBound = false;

	/**
	 * Looked up again by refreshSeekBar and cleared in onStop, so the receiver code checks it for
	 * null before use.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageView backgroundView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Menu item whose action view becomes an indeterminate progress bar during a refresh. It is
	 * null before the menu is created and when the menu removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Gates both adding the context-menu share entry and acting on it.
	 */
	private boolean shareEnabled = true;
	/**
	 * When false, the share item is removed from the options menu.
	 */
	private boolean shareVisible = true;

	/**
	 * These three flags gate both adding the matching context-menu entry and handling its
	 * selection.
	 */
	private boolean notificationEnabled = false;

	private boolean ringtoneEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Added to list positions to turn them into playlist indices, and subtracted again when
	 * scrolling to the current track.
	 */
	private int listOffset;

	/**
	 * List scroll state saved in onSaveInstanceState and read back in onRestoreInstanceState.
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;

	/**
	 * Cancelled and dropped in onStop.
	 */
	CacheRefreshTask12 cacheRefreshTask;

	boolean blinkHidden;

	boolean cacheServiceBound = false;

	PlaylistLoader playlistProvider;

	TrackInfoTask trackInfoLoader;

	/**
	 * Main-thread handler used to post track-info error and failure callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * The same instance is passed to bindService and unbindService; unbinding needs that identity.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection9(
			this);

	private ServiceConnection cacheConnection = new CacheServiceConnection26(
			this);

	/**
	 * Started when the player pauses. It is stopped on Playing, Stopped and Preparing, and each of
	 * those also forces the current-time view visible again.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkTask3(this));

	/**
	 * Posted on the seek bar one second later by refreshSeekBar while the service is playing.
	 */
	Runnable progressTicker = new ProgressUpdateTask6(this);

	// context menu groups
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PLAYBACK_POSITION = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static protected final int DIALOG_GETTING_TRACK_INFO = 3;
	static protected final int DIALOG_GHO_SERVICE_STARTING = 0;
	static protected final int DIALOG_TRACK_INFO = 2;

	/**
	 * Our playlist counts as active when a service is bound and its playlist passes isSamePlaylist
	 * with ours; an identical object is not required. Most UI updates and all service broadcasts
	 * are gated on this check.
	 */
	final boolean isPlaylistActive() {
		if (service != null && playlist != null
				&& playlist.isSamePlaylist(service.getPlaylist())) {
			return true;
		}
		return false;
	}

	/**
	 * The pause button shows only when the player is playing and the active playlist is ours; in
	 * every other case the play button shows instead. Both buttons are looked up lazily, and a
	 * layout without them is tolerated.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPauseButton = playing && isPlaylistActive();

		// Show/hide the play/pause buttons appropriately,
		// depending on whether we're playing or paused.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Chooses the share text in order of preference. First comes a prepared service's now-playing
	 * text, unless it is the no_track placeholder, followed by the current item's URI when that
	 * item allows sharing it. Next comes a description of our playlist's current item. Last comes
	 * the screen title. Example: now-playing "Song" and a shareable URI "u" give
	 * listening_to("Song") + " u".
	 */
	private Intent createShareIntent() {
		String sharedText = "";
		Intent shareIntent = null;

		if (service != null && service.isPrepared()) {
			String title = service.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& !title.equals(getString(R.string.no_track))) {
				sharedText = getString(R.string.listening_to, title);
			}
			AudioItem track = service.getCurrentItem();
			if (track != null && track.shouldShareUri()) {
				if (sharedText.length() > 0) {
					sharedText += " ";
				}
				sharedText += track.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			sharedText = describeItem(playlist.getCurrentItem());
		}
		// Also covers a prepared player whose text is the placeholder and whose item withholds its
		// URI.
		if (sharedText.length() == 0) {
			sharedText = getString(R.string.listening_to, ActionBarHelper
					.getTitle(this, themeId));
		}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
		return shareIntent;
	}

	/**
	 * Builds "Title (Album, Year, Artist)" and leaves out empty parts together with their comma.
	 * Example: an empty album, year "1999" and artist "Ann" give "Title (1999, Ann)". An item
	 * without a title falls back to its URI. The result is always wrapped in listening_to, even
	 * for a null item.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.getTitle();
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String itemAlbum = item.getAlbum();
				String itemYear = item.getYear();
				String itemArtist = item.getArtist();
				boolean showAlbum = (itemAlbum != null)
						&& (itemAlbum.length() > 0);
				boolean showYear = (itemYear != null)
						&& (itemYear.length() > 0);
				boolean showArtist = (itemArtist != null)
						&& (itemArtist.length() > 0);
				if (showAlbum || showYear || showArtist) {
					title = itemTitle + " (";
					if (showAlbum) {
						title += itemAlbum;
						if (showYear) {
							title += ", " + itemYear;
						}
						if (showArtist) {
							title += ", " + itemArtist;
						}
					} else if (showYear) {
						title += itemYear;
						if (showArtist) {
							title += ", " + itemArtist;
						}
					} else if (showArtist) {
						title += itemArtist;
					}
					title += ")";
				} else {
					title = itemTitle;
				}
				// The URI follows the title after a single space, only for items that allow
				// sharing it.
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				String fileName = item.getUri();
				if (fileName != null && fileName.length() > 0) {
					title = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Needs a bound cache service. It checks whether a file exists at the path the cache service
	 * maps the URI to.
	 */
	boolean isTrackCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Hands a newly obtained playlist object to the service. If the service holds a different
	 * object for the same playlist, the service's current track is carried over into the new
	 * object first, along with the service's player state. A service playing an unrelated playlist
	 * is left untouched. A service with no playlist simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (service != null && newPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds our playlist object itself, no index needs
				// carrying over.
				if (servicePlaylist != playlist) {
					// leave the service alone if it's playing an unrelated playlist
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If the service's index does not point at the track it is actually playing in
					// the new playlist, the track is looked up in the new playlist instead. The
					// lookup goes by item first and falls back to its URI.
					int currentPosition = servicePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(currentPosition)
							|| !AudioItem.isSame(newPlaylist.getItem(currentPosition),
									service.getCurrentItem())) {
						AudioItem serviceItem = service.getCurrentItem();
						if (serviceItem != null) {
							currentPosition = newPlaylist.indexOf(serviceItem);
							if (currentPosition == -1) {
								// try matching URI
								currentPosition = newPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							currentPosition = -1;
						}
					}
					// An index that could not be found (-1) leaves the new playlist's own current
					// index in place.
					if (newPlaylist.isValidIndex(currentPosition)) {
						newPlaylist.setCurrentIndex(currentPosition);
					}
				}
				// Copies the player state so the list rows show the same playing or paused status
				// as the service.
				newPlaylist.setPlayerState(service.getState());
			}
			service.setPlaylist(newPlaylist);
			service.refresh();
		}
	}

	/**
	 * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any
	 * other type throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		// Used in toast messages that name the kind of sound being set.
		final String name;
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * A telephony manager reporting PHONE_TYPE_NONE means the device has no phone radio, so no
	 * ringtone can be set.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Requires mounted external storage and a valid index. Live streams are refused. The ringtone
	 * type additionally requires hasTelephony().
	 */
	private void setAsRingtone(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem item = null;
			// A missing playlist stops here with a toast. An invalid index instead leaves item
			// null, which leads to the error toast further down.
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				// Live streams cannot become a sound; the message names the requested type, such
				// as the alarm sound.
				if (item.getType().isLiveStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream,
									ringtoneTypeName(type)), Toast.LENGTH_LONG)
							.show();

				} else if ((type != RingtoneManager.TYPE_RINGTONE) || hasTelephony()) {
					// Set the selected sound as the system's default ringtone,
					// notification sound, or alarm sound depending on user's
					// choice.
					Intent setRingtoneIntent = new Intent(this,
							SetRingtoneService.class);
					setRingtoneIntent.putExtra(
							"com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra(
							"com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(setRingtoneIntent);
				} else {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}

		} else {
			// ringtoneTypeName also runs on this path, so callers must pass one of the three
			// accepted types even when storage is missing.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Creates the list adapter on first use and later only swaps in the current playlist. It then
	 * restores the scroll position that savePosition wrote. On a fresh creation it starts track 0
	 * once, but only if the service is idle and not already playing our playlist, so a running
	 * session is not interrupted.
	 */
	void refreshListView(ListView list) {
		if (list == null) {
			return;
		}
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63661));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Defaults of 0 and 0 scroll to the top when nothing has been saved yet.
			int i = prefs.getInt("listIndex", 0);
			int y = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(i, y);
		}

		// If the service is not bound yet, firstRestore stays true, so a later call after the
		// manager's broadcast can still start playback.
		if (firstRestore && playlist != null && service != null) {
			boolean playingOurPlaylist = playlist.isSamePlaylist(
					service.getPlaylist());
			if (service.isIdle()
					&& !playingOurPlaylist) {
				playTrack(0);
			}
			firstRestore = false;
		}
	}

	/**
	 * SEQUENTIAL and any other non-SHUFFLE order show the shuffle-off icon.
	 */
	void updateShuffleIcon(PlayOrder playOrder) {
		ImageView modeIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (modeIcon != null) {
			final int id;
			switch (playOrder) {
			case SEQUENTIAL:
				id = R.drawable.ic_indicator_shuffle_off;
				break;

			case SHUFFLE:
				id = R.drawable.ic_indicator_shuffle_on;
				break;

			default:
				id = R.drawable.ic_indicator_shuffle_off;
				break;
			}
			Drawable icon = getResources().getDrawable(id);
			modeIcon.setImageDrawable(icon);
		}
	}

	/**
	 * Sets the order on our playlist and reshuffles it when the order is SHUFFLE. The service's
	 * playlist also gets the order, but it is reshuffled only when it is a different playlist from
	 * ours, or when we have none. The mode is stored under "PLAYLIST_MODE" in the preferences file
	 * that getPlaylistMode reads. The options menu passes a null message, so no toast appears.
	 */
	private void setShuffleMode(PlayOrder playOrder, String statusMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (service != null) {
			servicePlaylist = service.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if ((playOrder == PlayOrder.SHUFFLE)
					&& ((playlist != null) ? !servicePlaylist
							.isSamePlaylist(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(playOrder);
		// This named preferences file is shared by both mode setters and both mode getters. It is
		// separate from the activity-private file that savePosition uses.
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", playOrder.name());
				ed.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showToast(statusMessage);
		}
	}

	/**
	 * OFF and any unlisted mode show the repeat-off icon.
	 */
	void updateRepeatIcon(RepeatMode mode) {
		ImageView modeIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (modeIcon != null) {
			final int id;
			switch (mode) {
			case OFF:
				id = R.drawable.ic_indicator_repeat_off;
				break;

			case ONE_TRACK:
				id = R.drawable.ic_indicator_repeat_one;
				break;

			case ALL_TRACKS:
				id = R.drawable.ic_indicator_repeat_all;
				break;

			default:
				id = R.drawable.ic_indicator_repeat_off;
				break;
			}
			Drawable icon = getResources().getDrawable(id);
			modeIcon.setImageDrawable(icon);
		}
	}

	/**
	 * Applies the mode to the service and to our playlist, updates the icon, and stores the mode's
	 * name under "REPEAT_MODE" for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (service != null) {
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast so that rapid toggles replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Starts a refresh of the playlist's contents. An empty playlist with the same id and the
	 * current modes goes into the manager's static slot, and an EXPAND intent carries the four
	 * resource array ids, the file name and a save-after-expanding flag. The field is not replaced
	 * here, because the local variable shadows it; the new list arrives through the
	 * PLAYLIST_EXPANDED broadcast, and the spinner stays on until that broadcast or an
	 * ERROR_EXPANDING one.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent(
				"com.dorvitor.english.Audio63661.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63661_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
		.setId("Audio63661/playlist_470565_492409_63661")
		.setLoadMode(
				PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
				.setRepeatMode(
						getRepeatMode()).setOwner(
						getClass().getName()).build();
		if (playlist != null) {
			Audio63661_PlaylistManager.setCurrentPlaylist(playlist);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63661_track_files);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63661_track_titles);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63661_track_descriptions);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63661_track_types);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63661_playlist.json");
			serviceIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			showRefreshSpinner();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/**
	 * The stored preference wins, with OFF as its default, so the playlist and service modes are
	 * consulted only when getSharedPreferences returns null. valueOf throws
	 * IllegalArgumentException if the stored text is not a RepeatMode constant name.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		// default to repeat mode setting that's in the preferences
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		// if there's no setting in the preferences either, then default to the
		// playlist's setting, if there is one loaded
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			// if there's no loaded playlist, check if the service has a setting
			else if (service != null) {
				mode = service.getRepeatMode();
			}
			// if not, then just default to off
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same order of sources as getRepeatMode: stored preference first with SEQUENTIAL as its
	 * default, then the playlist, then the service. A stored name that is not a PlayOrder constant
	 * makes valueOf throw.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		// default to shuffle mode setting that's in the preferences
		if (prefs != null) {
			shuffleMode = PlayOrder.valueOf(prefs.getString(
					"PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		// if there's no setting in the preferences either, then default to the
		// playlist's setting, if there is one loaded
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlayOrder();
			}
			// if there's no loaded playlist, check if the service has a setting
			else if (service != null) {
				shuffleMode = service.getPlayOrder();
			}
			// if not, then just default to sequential
			else {
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Records the first visible row and that row's pixel top. The top is negative when the row is
	 * partly scrolled off; for example, -20 puts the row 20 px above the list edge.
	 * refreshListView passes both back to setSelectionFromTop. The playlist's player state and
	 * current index are stored in the same activity-private preferences.
	 */
	private void savePosition() {
		// save current list position/scroll offset
		int i = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int y = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", i);
				ed.putInt("listTop", y);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState()
							.name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * If the refresh item exists, its action view becomes the spinner at once. Otherwise the
	 * request is recorded in refreshInProgress for onCreateOptionsMenu to replay. The flag
	 * therefore means a spinner still waiting to be shown, not one already showing.
	 */
	private void showRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears both the visible spinner and any pending request, so a request still waiting is not
	 * replayed by a later menu creation.
	 */
	final void hideRefreshSpinner() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar again on each call and syncs it with the service when our playlist is
	 * active; otherwise the bar is disabled. With a prepared player, max is set to the duration
	 * and progress to the position. A position or duration of -1 shows as "0:00". The change
	 * listener is installed again on each call, and the progress ticker is restarted one second
	 * later while playing.
	 */
	final void refreshSeekBar() {
		// if the media service is playing our playlist, then refresh
		// controls from it
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				if (service.isPrepared()) {
					seekBar.setMax(service.getDuration());
					// show service's track title if it isn't already being
					// shown
					if (titleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}
					// show correct player position both in seekbar itself, and
					// the current time title
					int position = service.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = service.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// restart the progress ticker while playing
					if (service.isPlaying()) {
						// The ticker is posted only here while playing. Pausing leaves it unposted
						// until this method runs again.
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListenerB(
						this));
				updatePlayButtons(service.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The time and title views are looked up lazily and cached. A missing view turns the call into
	 * a no-op.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is recorded before the view lookup so the text survives recreation even if no
	 * view exists yet.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so the slot must be filled before the
	 * SAVE intent is started. The PLAYLIST_SAVED reply needs no handling.
	 */
	final void savePlaylistToFile() {
		Intent saveIntent = new Intent(
				"com.dorvitor.english.Audio63661.PlaylistManager.action.SAVE", null,
				this, Audio63661_PlaylistManager.class);
		saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63661_playlist.json");
		Audio63661_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Moves our current index to the given position and takes the item from the list adapter, so
	 * the adapter must already be set. A bound service gets our playlist, has auto-resume turned
	 * off and receives a play intent with TRACK_INDEX. If the service reference is null, only the
	 * index moves. If the service is not marked bound, it is bound again with the play intent;
	 * otherwise the seek bar is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem song = (AudioItem) getListAdapter().getItem(
				index);
		if (song != null) {
			if (service != null) {
				service.setPlaylist(playlist);
				service.refresh();
				service.setAutoResume(false);
				Intent playIntent = new Intent(service.getPlayAction(),
						null, this, service.getClass());
				playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Cleared so that refreshSeekBar fetches the new track's title from the service.
				titleView = null;
				if (!serviceBound) {
					serviceStarting = true;
					bindService(playIntent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshSeekBar();
				}
			}
		}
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
	 * Dispatches on the id of the clicked control. Play sends our playlist's current index, or 0
	 * without a playlist, with PLAYER_TYPE 0. Previous and next go to the service when our
	 * playlist is active; otherwise they move our local index and redraw the list so the highlight
	 * follows. Shuffle toggles between the two orders, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.refresh();
					Intent playIntent = new Intent(service.getPlayAction(),
							null, this, service.getClass());
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63661");
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					startService(new Intent(service.getPauseAction(),
							null, this, service.getClass()));
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					startService(new Intent(service.getStopAction(),
							null, this, service.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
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
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list position recorded by onCreateContextMenu, and listOffset turns it
	 * into a playlist index. The group id selects the action. Every handled group returns true,
	 * and unknown groups or an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int menuIndex = item.getItemId();
		if (menuIndex != -1) {
			// Adjust track index to account for the list offset
			menuIndex += listOffset;

			switch (item.getGroupId()) {
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(menuIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					setAsRingtone(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					setAsRingtone(menuIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			case GROUP_SHARE:
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem menuSong = playlist.getItem(menuIndex);
						if (menuSong != null) {
							String sharedText = describeItem(menuSong);
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// actual loader.
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem menuSong = playlist.getItem(menuIndex);
					if (menuSong != null) {
						menuSong.getType().isLiveStream();
						pendingItem = menuSong;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Only cacheable, non-live items are downloaded. A bound cache service is called
			// directly; otherwise a DOWNLOAD intent with AUTOPLAY set to true starts the cache
			// service.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem menuSong = playlist.getItem(menuIndex);
					if (menuSong != null && menuSong.isCacheable()
							&& !menuSong.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(menuSong.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.dorvitor.english.extra.FROM_URI",
									menuSong.getUri());
							downloadIntent.putExtra(
									"com.dorvitor.english.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63661");
					}
				}
				break;

			case GROUP_DOWNLOAD_ONLY:
				if (playlist != null) {
					AudioItem menuSong = playlist.getItem(menuIndex);
					if (menuSong != null && menuSong.isCacheable()
							&& !menuSong.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(menuSong.getUri(), false, false);
							// This break leaves the switch and skips the intent fallback below,
							// which is used only when no cache service is bound.
							break;
						}
						Intent downloadIntent = new Intent(
								"com.dorvitor.english.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.dorvitor.english.extra.FROM_URI",
								menuSong.getUri());
						downloadIntent.putExtra(
								"com.dorvitor.english.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;

			// Needs a bound cache service; unlike downloads, there is no intent fallback.
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem menuSong = playlist.getItem(menuIndex);
					if (menuSong != null) {
						cacheService.cancelDownload(menuSong.getUri());
					}
				}
				break;

			case GROUP_PLAY:
				playTrack(menuIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63661");
				break;

			case GROUP_PLAY_TRACK:
				playTrack(menuIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63661");
				break;

			// Pause and stop act only when the selected row is the current track of our active
			// playlist; other rows are ignored.
			case GROUP_PAUSE:
				if (service != null && playlist != null
						&& playlist.isSamePlaylist(service.getPlaylist())
						&& playlist.isCurrentIndex(menuIndex)) {
					service.refresh();
					service.setAutoResume(false);
					startService(new Intent(service.getPauseAction(),
							null, this, service.getClass()));
				}
				break;

			case GROUP_STOP:
				if (service != null && playlist != null
						&& playlist.isSamePlaylist(service.getPlaylist())
						&& playlist.isCurrentIndex(menuIndex)) {
					service.refresh();
					service.setAutoResume(false);
					startService(new Intent(service.getStopAction(),
							null, this, service.getClass()));
				}
				break;

			// For the current track of our active playlist, the service seeks to 0 and the cached
			// position is cleared. For any other row, only the cached position is cleared, and
			// only when a cache service is bound. Rows are redrawn whenever something was reset.
			case GROUP_RESET_PLAYBACK_POSITION:
				if (service != null && playlist != null) {
					// Reset the player position, and the cached position of
					// the selected track.
					boolean changedTracks;
					if (playlist.isSamePlaylist(service.getPlaylist())
							&& playlist.isCurrentIndex(menuIndex)) {
						service.refresh();
						service.setAutoResume(false);
						service.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(menuIndex),
									0);
						}
						changedTracks = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(menuIndex),
								0);
						changedTracks = true;
					} else {
						changedTracks = false;
					}

					if (changedTracks) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// As with downloads, a bound cache service deletes the file directly; otherwise a
			// DELETE intent is sent to the cache service.
			case GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem song = playlist.getItem(menuIndex);
					if (song != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(song.getUri());
							break;
						}
						Intent deleteIntent = new Intent(
								"com.dorvitor.english.AudioCache.action.DELETE", null,
								getApplicationContext(),
								AudioCacheService.class);
						deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", song.getUri());
						startService(deleteIntent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Sets up views and listeners, restores dialog and refresh state, then either asks the
	 * playlist manager to load the playlist or builds it directly. Binding the service and
	 * registering receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// Inflates the music controls into the stub. NO_ID lets the inflated layout keep its own
		// ids, which the button lookups below depend on.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if  (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If the color text cannot be parsed, the IllegalArgumentException is
						// swallowed and the title keeps its layout color.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// keep the layout's default color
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null) {
			BackgroundImageLoader.load(backgroundView, getResources(),
							R.drawable.audio63661_background_image);
		}

		boolean justExpanded;
		// A pending track-info request or an open info dialog counts as justExpanded, which makes
		// the load below accept a saved playlist of any age (age 0).
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			justExpanded = (pendingItem != null) ? true : trackInfoShowing;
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
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			justExpanded = false;
		}

		firstRestore = (savedInstanceState == null);

		// When the manager is not already busy with this playlist, an expandable playlist is
		// requested with a LOAD intent. The max age is 24*60*60*1000 = 86,400,000 ms, or 0 when
		// dialog state was restored. The manager replies with PLAYLIST_LOADED, or with
		// PLAYLIST_NOT_LOADED, which triggers expandPlaylist. A non-expandable playlist is built
		// directly from the four resource arrays and shown at once.
		if (!Audio63661_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63661_track_types,
					R.array.Audio63661_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// reload the saved playlist if it's less than a day old
				long age = (!trackInfoShowing && !justExpanded) ? 24 * 60 * 60 * 1000L : 0L;
				Intent serviceIntent = new Intent(
						"com.dorvitor.english.Audio63661.PlaylistManager.action.LOAD", null,
						this, Audio63661_PlaylistManager.class);
				serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
						"Audio63661_playlist.json");
				serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						age);
				startService(serviceIntent);
			} else {
				// load directly
				playlist = new PlaylistBuilder(this)
						.setId("Audio63661/playlist_470565_492409_63661")
						.setTracks(
								this,
								R.array.Audio63661_track_files,
								R.array.Audio63661_track_titles,
								R.array.Audio63661_track_descriptions,
								R.array.Audio63661_track_types)
						.setLoadMode(
								PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(getPlaylistMode())
						.setRepeatMode(
								getRepeatMode()).setOwner(getClass().getName())
						.build();
				refreshListView(listView);
			}
		} else {
			// The manager is already working. Expandability is computed only for a fresh creation,
			// because a restored instance read it from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio63661_track_types,
								R.array.Audio63661_track_files);
				needsRefresh = playlistExpandable;
			}
			if (Audio63661_PlaylistManager.isExpanding(this)) {
				// Only records or shows a spinner request, since the options menu may not exist
				// yet.
				showRefreshSpinner();
			}
		}

		// We want the volume control buttons to always control the media
		// channel, not ringtone, etc.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-row menu only for rows that map to a valid playlist index. Each entry stores
	 * the unadjusted list position as its item id, and onContextItemSelected adds listOffset
	 * again. Track info appears only when the row's item is non-null. The other entries depend on
	 * their enable flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		super.onCreateContextMenu(menu, v, menuInfoIn);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		int position = info.position + listOffset;

		if ((playlist == null) ||
				!playlist.isValidIndex(position)) {
			// do not add menus for invalid items
			return;
		}

		AudioItem menuSong = playlist.getItem(position);
		// place the track's name there
		if (menuSong != null) {
			menu.setHeaderTitle(menuSong.getTitle());
			menu.add(GROUP_TRACK_INFO,
					info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone only appears when hasTelephony() is true, which also holds when there is no
		// telephony manager at all.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(GROUP_RINGTONE, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(GROUP_NOTIFICATION_SOUND, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(GROUP_ALARM_SOUND, info.position, ContextMenu.NONE,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(GROUP_SHARE,
					info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * With showDialog, this runs once per id and the dialog is then reused. Content that changes
	 * from one showing to the next is filled in by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new InfoLoadCancelListenerB(this));
			break;

		case DIALOG_GHO_SERVICE_STARTING:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// child views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new InfoDialogOkListenerB(this))
					.setOnCancelListener(new InfoDialogCancelListenerB(this));
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider receives an intent built now, so it reflects the state at the moment the
	 * menu is created. The refresh item is kept only when needsRefresh is set, and a spinner
	 * requested earlier is shown as soon as the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		// keep a handle to the refresh item so its progress view can be
		// switched on and off
		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;	
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinker, cancels any running track-info loader, drops the service reference and
	 * detaches the background drawables from the image view.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		this.service = null;
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * Handles item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled here, including the two shuffle items that leave result false, fall
		// through to ActionBarHelper and then to the superclass.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (service != null) {
				startService(new Intent(service.getStopAction(),
						null, this, service.getClass()));
			}
			result = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expanding so refreshListView can restore it when
			// the expanded playlist arrives.
			savePosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63661");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			result = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			result = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat items act only when a playlist is loaded; otherwise they fall through to
			// the helpers below.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.goto_current_track:
			AudioService service = this.service;
			if (service != null && playlist != null
					&& playlist.isSamePlaylist(service.getPlaylist())
					&& playlist.getCurrentIndex() != -1) {
				// Converts the playlist index back to a list position by subtracting listOffset.
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
		}

		// launch help or report problem activities
		if (!result) {
			result = ActionBarHelper.handleMenuItem(this, item);
			if (!result) {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A negative playlist index is ignored; other positions start playback through playTrack.
		int fullPosition = position + listOffset;
		if (fullPosition >= 0) {
			// start playing the clicked track
			playTrack(fullPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63661");
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();

		// update listview position/offset for next time we launch
		savePosition();

		retainingConfig = false;
	}

	/**
	 * For the info dialog, each of the five metadata fields shows or hides its heading, divider
	 * and text together. An empty title shows track_has_no_title instead. For the progress dialog,
	 * a loader is started based on the pending item's kind.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeader = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistStatus = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistStatus != null) {
						artistStatus.setText(trackInfoArtist);
						artistStatus.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistStatus != null) {
						artistStatus.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumStatus = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumStatus != null) {
						albumStatus.setText(trackInfoAlbum);
						albumStatus.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumStatus != null) {
						albumStatus.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearStatus = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearStatus != null) {
						yearStatus.setText(trackInfoYear);
						yearStatus.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearStatus != null) {
						yearStatus.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastStatus = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastStatus != null) {
						shoutcastStatus.setText(trackInfoShoutcast);
						shoutcastStatus.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastStatus != null) {
						shoutcastStatus.setVisibility(View.GONE);
					}
				}

				View descriptionHeader = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionStatus = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionStatus != null) {
						descriptionStatus.setText(trackInfoDescription);
						descriptionStatus.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted instead of scrolling right away; ScrollToOffsetTaskB receives
							// the activity and the scroll view.
							scrollView.post(new ScrollToOffsetTaskB(this, scrollView));
						}
					}
				} else {
					if (descriptionHeader != null) {
						descriptionHeader.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionStatus != null) {
						descriptionStatus.setVisibility(View.GONE);
					}
				}

			}
			break;

		// A live stream goes to RemoteTrackInfoTask with its URI. An asset is opened as a file
		// descriptor, with the playlist folder prefixed when it is non-empty. Any other item goes
		// to MetadataLoadTask with its URI. Each loader reports to a handler built around the
		// item.
		case DIALOG_GETTING_TRACK_INFO:
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// create and start new loader
					pendingItem = item;
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
							new ShoutcastInfoHandlerB(this, item));
					trackInfoLoader = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });

				} else {
					pendingItem = item;
					MediaMetadataHandlerB mmhb = new MediaMetadataHandlerB(
							this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask mmrTask = new MetadataRetrieverTask(mmhb);
						trackInfoLoader = mmrTask;
						try {
							String fileName = item.getUri();
							String folderName = (playlist != null) ? playlist.getFolder() : null;
							if (folderName != null && !"".equals(folderName)) {
								// Example: folder "audio" and URI "a.mp3" open the asset
								// "audio/a.mp3".
								fileName = folderName + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							mmrTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorTaskB(this, item));
							}
						}
					} else {

						MetadataLoadTask ctlt = new MetadataLoadTask(mmhb);
						trackInfoLoader = ctlt;
						ctlt.execute(new String[] { item.getUri() });

					}
				}
			} else {
				// Reached when no pending item survived. A failure toast task is posted and an
				// analytics event records the missing item.
				if (handler != null) {
					handler.post(new TrackInfoFailToastB(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;

		case DIALOG_GHO_SERVICE_STARTING:
			DialogFactory.prepare(dialog);
			break;
		}
	}

	/**
	 * Runs before each display of the menu and checks the shuffle and repeat submenu entries that
	 * match the current modes read from preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
		if (shuffleGroup != null) {
			SubMenu shuffleSubMenu = shuffleGroup.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem toggleItem = null;
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					toggleItem = shuffleSubMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					toggleItem = shuffleSubMenu
							.findItem(R.id.shuffle_mode_on);
				}
				if (toggleItem != null) {
					toggleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
		if (repeatGroup != null) {
			SubMenu repeatSubMenu = repeatGroup.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode mode = getRepeatMode();
				final int id;
				switch (mode) {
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
				MenuItem modeItem = repeatSubMenu.findItem(id);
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
		// The lifecycle tracker is told about restarts only for expandable playlists.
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
		// Applied once and then cleared, so later resumes do not jump back to an old scroll
		// position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		Object obj = super.onRetainNonConfigurationInstance();
		return obj;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The scroll offset of the info dialog is captured only while it is showing; otherwise the
		// last recorded value is not written.
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service unless a bind is already done or in progress, and registers the
	 * three receivers. It then syncs the controls, so a service that is already running shows its
	 * title and time right away.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent(
					"com.dorvitor.english.audio.action.START", null,
					this, AudioService.class);
			// The same PLAYER_TYPE value 0 is sent by the play button.
			serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dorvitor.english.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter();
			filter
					.addAction("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter
					.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter
					.addAction("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter
					.addAction("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter
					.addAction("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter
					.addAction("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter
					.addAction("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// if the player service is already running, this will display the
		// current status, with track title and time
		refreshSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// if the current playlist is expandable, save it when closing the
		// activity, unless the playlist manager is already busy with it
		if (playlistExpandable) {
			// Saves an expandable playlist when the screen stops, unless the manager is already
			// saving or expanding it.
			if (!Audio63661_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinding is also needed while a bind is still pending, because bindService was already
		// called with this connection.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes refreshSeekBar and setTrackTitle look them up again
		// after a restart.
		titleView = null;
		seekBar = null;

		// Clears any pending spinner request, so a new menu does not show a stale spinner.
		hideRefreshSpinner();
		
		LifecycleTracker.onStop(this);

		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Ignores every service broadcast unless our playlist is the active one. A state change turns
	 * the state name into a PlayerState with valueOf, which throws on a null or unknown name. It
	 * then updates the buttons, seek bar, time and blinker and redraws the rows. Position
	 * broadcasts move the seek bar and time label, text broadcasts set the title, and error
	 * broadcasts show their message as the title.
	 */
	private static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio63661 activity;

		public AudioServiceReceiver(Audio63661 parentActivity) {
			super();
			activity = parentActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlaylistActive()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
					intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					switch (PlayerState.valueOf(state)) {
					case Playing:
						activity.refreshSeekBar();
						activity.updatePlayButtons(true);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					case Paused:
						activity.updatePlayButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
						break;

					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayButtons(false);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// Keeps the no_track text visible instead of blanking it.
						if (activity.statusText != null) {
							// don't blank out "No track"
							if (!activity.statusText
									.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
						}
						break;

					// Preparing shows the pause button in advance and resets the displayed time to
					// "0:00".
					case Preparing:
						if (activity.service != null) {
							activity.setTrackTitle(activity.service.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					default:
						break;
					}
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int newPosition = intent.getIntExtra(
								"com.dorvitor.english.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(newPosition);
						activity.setCurrentTime(TimeFormatter.format(newPosition));
					}
				} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String newText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, any other text is
					// replaced with an empty string unless the current title is no_track. Example:
					// title "Song", state Stopped, new text "Other" shows "". With title no_track,
					// "Other" is shown.
					if (newText == null || newText.length() == 0) {
						newText = activity.getString(R.string.no_track);
					} else if (activity.service != null
							&& activity.service.getState() == PlayerState.Stopped
							&& activity.statusText != null) {
						// don't blank out "No track" entirely
						if (!activity.statusText.equals(activity
								.getString(R.string.no_track))) {
							newText = "";
						}
					}
					activity.setTrackTitle(newText);
				} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to update here
				} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
					// A missing message leaves the title unchanged.
					String broadcastErrorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (broadcastErrorMessage != null) {
						activity.setTrackTitle(broadcastErrorMessage);
					}
				}
			}
		}
	}
	
	private static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio63661 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
			// cache broadcasts are not handled on this screen
		}
	}

	/**
	 * Listens for both ringtone outcomes and takes no action on either.
	 */
	private static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio63661 activity;

		public SetRingtoneReceiver(Audio63661 parentActivity) {
			super();
			activity = parentActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. A loaded or expanded playlist replaces ours, takes
	 * the stored modes and is synced with the service. A failed load starts an expansion. An
	 * expansion error hides the spinner.
	 */
	private static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio63661 activity;

		public PlaylistManagerReceiver(Audio63661 parentActivity) {
			super();
			activity = parentActivity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced, because it compares the
				// service's playlist with the old one. A service with no playlist also counts as
				// ours.
				boolean wasPlaylistActive = (activity.service != null &&
						(activity.service.getPlaylist() == null || activity.service.getPlaylist()
								.isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder shuffleMode = activity.getPlaylistMode();
				Playlist loaderPlaylist = Audio63661_PlaylistManager
						.getCurrentPlaylist();
				if (loaderPlaylist != null) {
					activity.playlist = loaderPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);

					activity.refreshListView(activity.getListView());
					activity.updateShuffleIcon(activity.getPlaylistMode());
					activity.updateRepeatIcon(activity.getRepeatMode());
					// A loaded playlist is written back to the file right away.
					activity.savePlaylistToFile();

					// if our playlist was playing, hand the refreshed playlist
					// to the service
					if (wasPlaylistActive) {
						activity.service
								.setPlaylist(activity.playlist);
						activity.service.refresh();
					}
					activity.refreshSeekBar();
					// If our playlist is paused in the service, the blinker is started again,
					// because no new state broadcast will come to start it.
					if (activity.service != null && activity.isPlaylistActive()
							&& activity.service.getState() == PlayerState.Paused) {
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
					}
				}
			} else if ("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// load unsuccessful, expand the playlist
				activity.expandPlaylist();
			} else if ("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handover as for a loaded playlist, but without a save here; the EXPAND
				// intent carried the save-after-expanding flag.
				boolean wasPlaylistActive = (activity.service != null &&
						(activity.service.getPlaylist() == null || activity.service.getPlaylist()
								.isSamePlaylist(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder shuffleMode = activity.getPlaylistMode();
				Playlist loaderPlaylist = Audio63661_PlaylistManager
						.getCurrentPlaylist();
				if (loaderPlaylist != null) {
					activity.playlist = loaderPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);

					activity.refreshListView(activity.getListView());
					activity.updateShuffleIcon(activity.getPlaylistMode());
					activity.updateRepeatIcon(activity.getRepeatMode());

					// if our playlist was playing, hand the refreshed playlist
					// to the service
					if (wasPlaylistActive) {
						activity.service
								.setPlaylist(activity.playlist);
						activity.service.refresh();
					}
				}
				// Runs even when the manager's slot was empty, so the spinner never stays on after
				// an expansion reply.
				activity.hideRefreshSpinner();
			} else if ("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.dorvitor.english.Audio63661.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string becomes a PlaylistStatus through valueOf. Only ERROR_EXPANDING
				// needs UI work, which is hiding the spinner.
				String statusCode = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusCode);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}
}
