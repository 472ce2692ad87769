/*
 * Runs a list screen for one playlist of tracks and drives an audio service and a cache service
 * from it. When the playlist is not expandable it is built straight from string-array resources.
 * Otherwise a playlist manager service loads or expands it, and the result comes back through a
 * broadcast receiver; the player's state, position and text come back through another receiver.
 * Shuffle and repeat modes are kept in a named preferences file and read back on each query, while
 * the list scroll and player state go to the activity's own preferences. The service is bound and
 * the receivers are registered in onStart and released in onStop, and the receivers write this
 * class's package-visible fields directly.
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

public class Audio63491 extends SherlockListActivity implements View.OnClickListener {

	private static boolean sFirstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private CacheStatusTask3 backgroundTask;
	private View trackInfoView;
	/**
	 * The track-info fields hold what the info dialog shows. They go into the instance state and
	 * come back in onCreate, so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. When it is non-null in onCreate, the playlist load
	 * asks for a max age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Recomputed from the track-type and file arrays unless the manager is busy and the state was
	 * restored. It decides between the manager path and the direct build, and whether onStop saves
	 * the playlist.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareProviderEnabled = true;
	/**
	 * True only on a launch with no saved state, and refreshList clears it the first time both the
	 * playlist and the service exist.
	 */
	boolean firstLoad;
	private boolean retainingConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Holds a spinner request made while refreshMenuItem is still null. onCreateOptionsMenu
	 * replays it once the item exists.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Added to list positions to get playlist indexes and subtracted when selecting a row. No code
	 * here assigns it, so it holds 0.
	 */
	private int listOffset;
	/**
	 * -1 means the theme is not yet resolved. onCreate fills it from ActionBarHelper.
	 */
	int themeId = -1;
	Playlist playlist;
	PlaylistLoader playlistTask;
	private PlayerType streamType = PlayerType.STREAM;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	boolean serviceBound = false;
	/**
	 * Marks a bindService call made in this start cycle, so onStart does not bind a second time
	 * and onStop knows to unbind.
	 */
	private boolean bindRequested = false;
	/**
	 * The last text given to setTrackTitle. The receivers compare it with the no-track string, and
	 * it is saved in and restored from the instance state.
	 */
	String statusText;
	AudioService audioService;
	boolean blinkHidden = false;
	private Audio63491$AudioServiceReceiver audioServiceReceiver;
	private Audio63491$SetRingtoneReceiver ringtoneReceiver;
	private Audio63491$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A Handler with no arguments attaches to the looper of the thread that creates the activity.
	 * It posts the info-error runnables from onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	boolean cacheServiceBound;
	AudioCacheService cacheService;
	private ServiceConnection playerConnection = new PlayerServiceConnection16(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection56(this);
	
	/**
	 * The receivers start this blinker while the player is paused and stop it in the other states.
	 * onDestroy stops it.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable30(this));

	/**
	 * Builds "title (artist, album, year)", using only the non-empty parts. For example, title
	 * "Ch 1" with artist "A" and year "2001" gives "Ch 1 (A, 2001)". The result is always wrapped
	 * by R.string.listening_to, even when the inner text is empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		
		String nowPlaying = "";

		if (audioItem != null) {
			nowPlaying = audioItem.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// A shareable URI is added after a space, for example "Ch 1 (A, 2001) <uri>". This
				// addition is inside the titled branch only.
				if (audioItem.shouldShareUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.getUri();
				}
			} else {
				// An untitled item falls back to its URI alone, with no artist, album or year. A
				// blank URI leaves the inner text empty.
				String title = audioItem.getUri();
				if (title != null && title.length() > 0) {
					nowPlaying = audioItem.getUri();
				} else {
					nowPlaying = "";
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying); 
	}

	/**
	 * Checks, in this order, that external storage is mounted, that a playlist exists, that the
	 * index is valid, that the item is not a live stream, and, for ringtones only, that the device
	 * has phone service. It shows a toast for the first check that fails. Only when every check
	 * passes does it start SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						// getRingtoneTypeName throws IllegalArgumentException for any type other
						// than the three RingtoneManager constants, so a bad type fails here
						// instead of showing a toast.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						startIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						startIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(startIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the current playlist into the
	 * existing adapter. It then restores the scroll that saveListPosition stored. Nothing happens
	 * when listView is null.
	 */
	void refreshList(ListView listView) {
		
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63491));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is this activity's own file. It is separate from the
			// "com.dorvitor.english.AudioActivity" file that holds the shuffle and repeat modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// The stored row and pixel offset both default to 0, which scrolls to the top. The
				// values written by saveListPosition, for example row 12 at -30, put row 12 30 px
				// above the list's top edge.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Auto-play of track 0 happens at most once per fresh launch. It needs the service
			// idle and not already on this playlist. firstLoad stays set until both the playlist and the service are present,
			// so a later call can still trigger it.
			if (firstLoad && playlist != null && audioService != null) {
				boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						&& !isPlaylistPlaying) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	void updateServicePlaylist(Playlist newPlaylist) {
		
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// If the service already holds this activity's own playlist object, index matching
				// is skipped and only the player state is copied.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// The service is on a different playlist, so it is left untouched,
						// including its state and playlist.
						return;
					}
					int nowPlayingIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it points at the service's current
					// item in the new playlist. Otherwise the item is looked up in the new
					// playlist, first by item and then by URI, and -1 means not found.
					if (!newPlaylist.isValidIndex(nowPlayingIndex) || !AudioItem.isSame(newPlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
							if (nowPlayingIndex == -1) {
								nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.getUri());
							}
						} else {
							nowPlayingIndex = -1;
						}
					}
					// For example, the playing item moves from index 4 to 2 after a reload. isSame
					// fails at 4, indexOf finds 2, and 2 becomes current. A result of -1 leaves
					// the new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(nowPlayingIndex)) {
						newPlaylist.setCurrentIndex(nowPlayingIndex);
					}
				}
				// The service's state is copied onto the new playlist before that playlist
				// replaces the service's own.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// This is also reached when the service has no playlist at all, and then it simply
			// installs the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	void updateShuffleIndicator(PlayOrder shuffleMode) {
		
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any order other than SHUFFLE shows the off icon.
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
	 * Applies the play order to both the activity's playlist and the service's playlist, and
	 * shuffles each one when shuffle is turned on. It then updates the icon, stores the mode under
	 * PLAYLIST_MODE, and shows the toast only when text is given. Each part is skipped when its
	 * object is null.
	 */
	private void setPlaylistMode(PlayOrder shuffleMode, String toastText) {
		
		if (playlist != null) {
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE) {
				// The service's playlist is shuffled on its own only when there is no activity
				// playlist or when hasSameOrder reports that its order differs from the one just
				// shuffled.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes the change before returning, so getShuffleMode reads the new mode
				// right away.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Any repeat mode other than ONE_TRACK or ALL_TRACKS shows the off icon.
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
	 * Follows the same steps as setPlaylistMode for repeat: it updates the service, then the
	 * playlist, then the icon, the REPEAT_MODE preference and the optional toast. The service is
	 * updated even when no playlist exists.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Reuses a single Toast and changes its text on each call instead of making a new toast each
	 * time.
	 */
	private void showToast(String toastText) {
		
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean showPauseButton) {
		
		// A pause request shows the pause button only when the service holds this playlist; in
		// every other case the play button is shown.
		showPauseButton = showPauseButton && isPlayingPlaylist();

		// Show/hide the play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) { // hide the play button
				playButton.setVisibility(View.GONE);
			} else { // show the play button
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show/hide the pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) { // show the pause button
				pauseButton.setVisibility(View.VISIBLE);
			} else { // hide the pause button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cache service has a file on disk for the given track
	boolean isCachedLocally(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the position as current, hands the playlist to the service, sends the play action with
	 * the track index, and binds if not yet bound. Without a service only the index changes.
	 */
	private void playTrack(int position) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// getListAdapter must already be set here. The adapter's item is used only to check that
		// the row has an item before playback starts.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				Intent intentService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intentService.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
				startService(intentService);
				// Clearing the cached view makes the next updateSeekBar find a null view and reset
				// the title from the service's now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					// The play intent is reused for binding, and bindRequested stops onStart from
					// binding again before the connection reports.
					bindService(intentService, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private void setTotalTime(String totalTime) {
		
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		
		String ringtoneTypeName = "";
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

	void setCurrentTime(String currentTime) {
		
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	final void setTrackTitle(String statusText) {
		
		// The text is stored even when the view cannot be found, so instance state and the
		// receivers still see it.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Makes a playlist with the id, load mode, modes and owner but no tracks, and publishes it as
	 * the manager's current playlist. It then starts the EXPAND action with the file, title,
	 * description and type arrays, the JSON file name and a request to save afterwards. The
	 * spinner shows until an expanded or error broadcast hides it.
	 */
	final void expandPlaylist() {
		
		Intent startIntent = new Intent("com.dorvitor.english.Audio63491.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio63491_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this).setId("Audio63491/playlist_470565_492409_63491").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			Audio63491_PlaylistManager.setCurrentPlaylist(playlist);
			startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63491_track_files);
			startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63491_track_titles);
			startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63491_track_descriptions);
			startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63491_track_types);
			startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63491_playlist.json");
			startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(startIntent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The default is OFF, and valueOf either returns a constant or throws for an unknown
			// stored name. So the fallbacks below run only if getSharedPreferences returns null.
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

	final PlayOrder getShuffleMode() {
		
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Works the same way as the repeat lookup: SEQUENTIAL is the default, and the playlist
			// and service fallbacks run only without a preferences object.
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
	 * Stores the first visible row and its top offset in pixels, so refreshList can restore the
	 * exact scroll. With no child views the offset is 0. The player state and current index are
	 * stored only when a playlist exists.
	 */
	private void saveListPosition() {
		
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * The central test for whether service events and controls belong to this screen. It is false
	 * while unbound or before any playlist exists.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasPhoneService() {
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so only a device that reports
		// PHONE_TYPE_NONE is refused a ringtone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A prepared service supplies its live now-playing text, plus the item's URI when the item
	 * allows sharing. Without a prepared service, the playlist's current item is described
	 * instead. If neither gives any text, the share falls back to the listening-to string built
	 * from the action bar title.
	 */
	private Intent createShareIntent() {
		
		String nowPlaying = "";
		if (audioService != null && audioService.isPrepared()) {
			String currentTrackTitle = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a track title.
			if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, currentTrackTitle);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

		return intent;
	}

	/**
	 * Before the options menu has made refreshMenuItem, the request is held in refreshPending
	 * instead of being lost.
	 */
	private void showRefreshProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(com.dorvitor.english.R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu creation does not show
	 * a spinner that is no longer wanted.
	 */
	final void hideRefreshProgress() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * Looks up the seek bar on every call. The bar is enabled and filled only when the service
	 * holds this playlist. The maximum and progress come from the service, and the labels come
	 * from TimeFormatter, with -1 shown as 0:00. While playing it posts progressRunnable after
	 * 1000 ms, and it installs a new seek listener on each call.
	 */
	final void updateSeekBar() {
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// Sets the title only when the view was cleared, as playTrack and onStop
						// do, so a title set by the receivers is not overwritten.
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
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
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// An unprepared track shows zero progress, but the bar stays enabled and the
					// listener is still installed below.
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener4(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	Runnable progressRunnable = new ProgressUpdater20(this); 
	
	/**
	 * Publishes the activity's playlist as the manager's current one and starts the SAVE action.
	 * It uses the same file name that onCreate passes to LOAD.
	 */
	final void savePlaylist() {
		
		Intent startIntent = new Intent("com.dorvitor.english.Audio63491.PlaylistManager.action.SAVE", null, this, Audio63491_PlaylistManager.class);
		startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63491_playlist.json");
		Audio63491_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
	}

   @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	   
	   super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed() {
	   
	   LifecycleTracker.onBackPressed(this);
	   super.onBackPressed();
   }
   
/**
 * Play sends the playlist and the current index along with player type 0. Previous and next go
 * through the service only when it holds this playlist; otherwise they move the playlist's index
 * and redraw the list. The shuffle box switches between the two orders, and the repeat box steps
 * from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
 */
@Override
   public void onClick(View view) {

	   if (view != null) {
		   int childViewId = view.getId();
		   
		   if (childViewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
					int pos = 0;
					if (playlist != null) {
						// With no playlist the index stays 0. Otherwise getCurrentIndex is sent as
						// it is, even when it is -1.
						pos = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", pos);
					int ptype = 0;
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", ptype);
					startService(intent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63491");
				}
		   } else if (childViewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
		   } else if (childViewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
		   } else if (childViewId == R.id.prev) {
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
		   } else if (childViewId == R.id.next) {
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
		   } else if (childViewId == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else { 
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
		   } else if (childViewId == R.id.indicator_repeat_box) {
				switch (getRepeatMode()) {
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
  
   /**
    * The item id carries the list position, and listOffset is added to it; the group id carries
    * the action. Groups 11 and 12 download a cacheable item that is not a live stream, with
    * autoplay on or off. Group 13 cancels a download, 14 and 15 play, and 16 and 17 pause or stop
    * only the current track of the service's playlist. Group 18 rewinds to 0, 19 deletes the
    * cached file, 1 to 4 set a sound or share, and 6 fetches info. Every listed group returns
    * true; other groups go to the superclass.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) {
       
	   boolean consumed = false;
	   int itemId = item.getItemId();
	   if (itemId != -1) {
	       int position = listOffset + itemId;
	       int groupId = item.getGroupId();
	       switch (groupId) {
	       case 11: 
				if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()) {
				if (!audioItem.getType().isLiveStream()) {
						// With a cache service object the download starts directly. Otherwise an
						// intent starts AudioCacheService with the same URI and autoplay flag.
						if (cacheService != null) {
								cacheService.startDownload(audioItem.getUri(), false, true);
						} else {
						Intent startIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
						startIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
						startService(startIntent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63491");
										}
					}
				}
			    break;
		   case 12:
				if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable()) {
				if (!audioItem.getType().isLiveStream()) {
				if (cacheService != null) {
						cacheService.startDownload(audioItem.getUri(), false, false);
					} else {
						Intent startIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
						startIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);											
						startService(startIntent);									
					}
				}
				}
			   }
			   break;
		   case 13:
				if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
				cacheService.cancelDownload(audioItem.getUri());
				}
				}
			   break;
		   case 14:
				playTrack(position);
	
				Analytics.sendEvent("Audio", "Play", "Audio63491");
			   break;
		   case 15:
				playTrack(position);
	
				Analytics.sendEvent("Audio", "Play", "Audio63491");
			   break;
		   case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			   break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refresh();
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:
				boolean modified = false;
				if (audioService != null && playlist != null) {
					int playbackPosition = 0;
					// For the current track of the service's playlist, the player seeks to 0 and
					// the cache's stored position resets too. For any other track only the cache's
					// stored position is reset, and only when the cache service exists.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(playbackPosition);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(position), playbackPosition);
						}
						modified = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getItemUri(position), playbackPosition);
						modified = true;
					}
					// The list is redrawn only when a position actually changed, so rows can show
					// the reset progress.
					if (modified) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
        	    break;
            case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent startIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(startIntent);
						}
					}
				}
				break;
            case 1: // Ringtone
				// ringtoneEnabled, notificationEnabled and alarmEnabled start false and nothing
				// here sets them, while shareEnabled starts true.
				if (ringtoneEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
	            }
        	    break;
            case 2: // Notification sound
				if (notificationEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
	            }
        	    break;
            case 3: // Alarm sound
				if (alarmEnabled) {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
	            }
        	    break;
            case 4: // Share
				if (shareEnabled) {
	                Intent shareIntent = null;
	                if (playlist != null) {
	                	AudioItem audioItem = playlist.getItem(position);
	        			if (audioItem != null) {
                        	String nowPlaying = buildNowPlayingText(audioItem);
        				    if (nowPlaying.length() == 0) {
        				    	nowPlaying = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        				    }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
	        			} else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}
	                } else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }
	                if (shareIntent != null) {
	                	startActivity(shareIntent);
	                }
	            }
	   	        break;
 	       case 6: // Get info
 				if (playlist != null) {
 					AudioItem audioItem = playlist.getItem(position);
 					if (audioItem != null) {
 						audioItem.getType().isLiveStream();
 						trackInfoItem = audioItem;
 						// Dialog 3 is the progress dialog. onPrepareDialog starts the fetch for
 						// trackInfoItem when the dialog is shown.
 						showDialog(3);
 					}
 				}
 	   			break;
 	       default:
				return super.onContextItemSelected(item);
	       }
	       consumed = true;
	   } else {
			consumed = super.onContextItemSelected(item);
	   }
	   return consumed;
   }

   /**
    * Inflates the music controls, wires the click listeners, sets up the action bar and
    * background, and restores the dialog and status state from the bundle. It then gets a
    * playlist. An expandable playlist is loaded through the manager service, and a fixed one is
    * built from resources and shown at once. If the manager is already loading or expanding, only
    * the expandable flags and the spinner are restored.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
       
	   super.onCreate(savedInstanceState);
	   setContentView(R.layout.audio_list);

	   ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
	   if (musicControlsStub != null) {
		   musicControlsStub.setLayoutResource(R.layout.music_controls);
		   // With View.NO_ID the inflated controls keep their own root id.
		   musicControlsStub.setInflatedId(View.NO_ID);
		   View inflatedViewRoot = musicControlsStub.inflate();
		   if (inflatedViewRoot == null) { 
			   musicControlsStub.setVisibility(View.GONE); 
		   } else {			
			   TextView trackTitle = (TextView) inflatedViewRoot.findViewById(R.id.track_title);
			   if (trackTitle != null) {			
				   try {
					   trackTitle.setTextColor(ColorParser.parse("#bebebe"));
				   } catch (IllegalArgumentException e) {
					   // No biggie			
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
		   ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
		   ActionBarHelper.applyTheme(this, actionBar, themeId);
	   }
       
       ListView listView = getListView();
       registerForContextMenu(listView);

       backgroundImage = (ImageView) findViewById(R.id.background_image);
       if (backgroundImage != null) {
    	   BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63491_background_image);
       }

       // Restore display if application is being restored after being destroyed after stopping
       if (savedInstanceState != null) {
    	   showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    	   trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
    	   
    	   refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    	   needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    	   playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }

       // Only a launch without saved state may auto-play track 0 in refreshList.
       firstLoad = savedInstanceState == null;
       
       if (!Audio63491_PlaylistManager.isLoadingOrExpanding(this)) {
    	   
    	   // Determine whether the playlist is expandable
    	   playlistExpandable = Playlist.isExpandable(this, R.array.Audio63491_track_types, R.array.Audio63491_track_files);
    	   
    	   if (playlistExpandable) {
    		   needRefreshAction = true;
    		   long maxAge;
    		   // When track info is showing or pending the max age is 0. Otherwise it is 24 * 60 *
    		   // 60 * 1000 = 86,400,000 ms, passed as MAX_AGE_MILLISECS.
    		   if (showingTrackInfo || trackInfoItem != null) {
    			   maxAge = 0;
    		   } else {
    		   	   maxAge = 24 * 60 * 60 * 1000;
    		   }
    		   Intent startIntent = new Intent("com.dorvitor.english.Audio63491.PlaylistManager.action.LOAD", null, this, Audio63491_PlaylistManager.class);
    		   startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63491_playlist.json");
    		   startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    		   startService(startIntent);
    	   } else { // Build the playlist and display it
    	       playlist = new PlaylistBuilder(this).setId("Audio63491/playlist_470565_492409_63491").setTracks(this, 
		    		R.array.Audio63491_track_files, R.array.Audio63491_track_titles, 
		    		R.array.Audio63491_track_descriptions, R.array.Audio63491_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).
		    		setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
    		   refreshList(listView);
    	   }
       } else {
    	   // After recreation these flags came from the bundle, so they are recomputed only on a
    	   // fresh launch.
    	   if (savedInstanceState == null) {
        	   playlistExpandable = Playlist.isExpandable(this, R.array.Audio63491_track_types, R.array.Audio63491_track_files);
        	   needRefreshAction = playlistExpandable;
    	   }
    	   if (Audio63491_PlaylistManager.isExpanding(this)) {
	    	   showRefreshProgress();
    	   }
       }
       
	   setVolumeControlStream(AudioManager.STREAM_MUSIC);
	   
	   LifecycleTracker.onCreate();
	   EulaChecker.showEulaIfNeeded(this);
	   
	   Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
       if (display != null) {
    	   lastRotation = display.getRotation();
       }
	}

   /**
    * Each item added uses the list position as its id and the action as its group, which is what
    * onContextItemSelected decodes. Nothing is added when the position is not a valid playlist
    * index, and the ringtone entry also needs phone service.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	   
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		AudioItem audioItem;
		if (playlist != null && playlist.isValidIndex(position)) {
			audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhoneService()) {
				 menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				 menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				 menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

   /**
    * Id 3 is the indeterminate progress shown while info loads, and 0 comes from DialogFactory. Id
    * 2 is the info dialog, whose view is kept in trackInfoView so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
	   
		Dialog dialog = null;
		switch (id) {
			case 3:
				ProgressDialog progDlg = new ProgressDialog(this);
				dialog = progDlg;
				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(new LoadingDialogCancelListener(this));
				break;
			case 0:
				dialog = DialogFactory.create(this);
				break;
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
											.setPositiveButton(android.R.string.ok, new InfoDialogClickListener4(this))
											.setOnCancelListener(new InfoDialogCancelListener5(this)).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built at menu creation, so it holds the player's text as
					// it was at that moment.
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);

		// Without needRefreshAction the refresh item is removed and refreshMenuItem is null, so
		// spinner requests only set refreshPending.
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
	 * Stops the blinker, cancels any running info task with interruption, and drops the references
	 * to the item, the service and the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();


		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
	    	backgroundImage.setImageDrawable(null);
	    	backgroundImage.setBackgroundDrawable(null);
	    	backgroundImage = null;
	    }
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		
		int realPosition = listOffset + position;
		// A negative result, which is possible only if listOffset goes below zero, skips playback.
		if (realPosition >= 0) {
			playTrack(realPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63491");
		}
		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * The shuffle items leave consumed false, so after setting the mode they also pass to
	 * ActionBarHelper and the superclass. The repeat items count as consumed only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean consumed = false;
		Intent intent = null;
		switch (item.getItemId()) {
			case R.id.stop:
			
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			
				consumed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
		
				Analytics.sendEvent("Audio", "Refresh", "Audio63491");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
					
				consumed = true;
				break;
			case R.id.share:
		
				intent = createShareIntent();
				startActivity(intent);
	
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
	   	
				setPlaylistMode(PlayOrder.SHUFFLE, null);
			
				break;
			case R.id.shuffle_mode_off:
			
				setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			
				break;
			case R.id.repeat_mode_off:
	
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
	
				break;
			case R.id.repeat_mode_single:
		
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
			
				break;
			case R.id.repeat_mode_all:
		
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				
				break;
			case R.id.goto_current_track:
			
				if (playlist != null) {
					AudioService service = audioService;
					if (isPlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
						// The service's index minus listOffset gives the list row to select.
						getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
						consumed = true;
						break;
					}
				}
			
				// Reached when there is no playlist, when the service does not hold it, or when
				// its index is -1.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
			
				break;
			default:
				break;
		}
		consumed = consumed || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		return consumed;
   	}

   @Override
   protected void onPause() {

	   LifecycleTracker.onPause(this);
	   super.onPause();
	   
	   // Saving on every pause keeps the stored scroll current for refreshList after any reload.
	   saveListPosition();
	   
	   retainingConfig = false;
   }

   /**
    * For dialog 2, each field's heading, line and text are shown only when its value is non-empty,
    * and the title alone falls back to a no-title string. For dialog 3, the fetch depends on the
    * item's kind and stores the running task in infoTask, so onDestroy can cancel it.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
	   
	   super.onPrepareDialog(id, dialog);
	   if (id == 2) {
		   if (showingTrackInfo && trackInfoView != null) {
			   TextView infoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
			   if (infoTitle != null) {
				   if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					   infoTitle.setText(trackInfoTitle);
				   } else {
					   infoTitle.setText(getString(R.string.track_has_no_title));
				   }
			   }
 
			   View artistHead = trackInfoView.findViewById(R.id.artist_heading);
			   View artistLine = trackInfoView.findViewById(R.id.artist_line);
			   TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			   if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				   if (artistHead != null) {
					   artistHead.setVisibility(View.VISIBLE);
				   }
				   if (artistLine != null) {
					   artistLine.setVisibility(View.VISIBLE);
				   }
				   if (artistText != null) {
					   artistText.setText(trackInfoArtist);
					   artistText.setVisibility(View.VISIBLE);					   					   
				   }
			   } else {
				   if (artistHead != null) {
					   artistHead.setVisibility(View.GONE);
				   }
				   if (artistLine != null) {
					   artistLine.setVisibility(View.GONE);
				   }
				   if (artistText != null) {
					   artistText.setVisibility(View.GONE);					   
				   }
			   }
 
			   View albumHead = trackInfoView.findViewById(R.id.album_heading);
			   View albumLine = trackInfoView.findViewById(R.id.album_line);
			   TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			   if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				   if (albumHead != null) {
					   albumHead.setVisibility(View.VISIBLE);
				   }
				   if (albumLine != null) {
					   albumLine.setVisibility(View.VISIBLE);
				   }
				   if (albumText != null) {
					   albumText.setText(trackInfoAlbum);
					   albumText.setVisibility(View.VISIBLE);					   
				   }
			   } else {
				   if (albumHead != null) {
					   albumHead.setVisibility(View.GONE);
				   }
				   if (albumLine != null) {
					   albumLine.setVisibility(View.GONE);
				   }
				   if (albumText != null) {
					   albumText.setVisibility(View.GONE);					   
				   }
			   }

			   View yearHead = trackInfoView.findViewById(R.id.year_heading);
			   View yearLine = trackInfoView.findViewById(R.id.year_line);
			   TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			   if (trackInfoYear != null && trackInfoYear.length() > 0) {
				   if (yearHead != null) {
					   yearHead.setVisibility(View.VISIBLE);
				   }
				   if (yearLine != null) {
					   yearLine.setVisibility(View.VISIBLE);
				   }
				   if (yearText != null) {
					   yearText.setText(trackInfoYear);
					   yearText.setVisibility(View.VISIBLE);					   
				   }
			   } else {
				   if (yearHead != null) {
					   yearHead.setVisibility(View.GONE);
				   }
				   if (yearLine != null) {
					   yearLine.setVisibility(View.GONE);
				   }
				   if (yearText != null) {
					   yearText.setVisibility(View.GONE);					   
				   }
			   }
			   
			   View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
			   View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			   TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			   if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				   if (shoutcastHead != null) {
					   shoutcastHead.setVisibility(View.VISIBLE);
				   }
				   if (shoutcastLine != null) {
					   shoutcastLine.setVisibility(View.VISIBLE);
				   }
				   if (shoutcastText != null) {
					   shoutcastText.setText(trackInfoShoutcast);
					   shoutcastText.setVisibility(View.VISIBLE);					   					   
				   }
			   } else {
				   if (shoutcastHead != null) {
					   shoutcastHead.setVisibility(View.GONE);
				   }
				   if (shoutcastLine != null) {
					   shoutcastLine.setVisibility(View.GONE);
				   }
				   if (shoutcastText != null) {
					   shoutcastText.setVisibility(View.GONE);					   
				   }
			   }

			   View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
			   View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			   TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			   if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				   if (descriptionHead != null) {
					   descriptionHead.setVisibility(View.VISIBLE);
				   }
				   if (descriptionLine != null) {
					   descriptionLine.setVisibility(View.VISIBLE);
				   }
				   if (descriptionText != null) {
					   descriptionText.setText(trackInfoDescription);
					   descriptionText.setVisibility(View.VISIBLE);
					   
					   ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					   if (infoScrollView != null) {
						   // Posted so the saved scroll offset is applied after the description
						   // text is laid out, not while it is still unmeasured.
						   infoScrollView.post(new ScrollToRunnable3(this, infoScrollView));
					   }
				   }
			   } else {
				   if (descriptionHead != null) {
					   descriptionHead.setVisibility(View.GONE);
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
		   if (trackInfoItem != null) {
			   final AudioItem audioItem = trackInfoItem;
			   if (audioItem.getType().isLiveStream()) {
				   trackInfoItem = audioItem;
					TrackInfoCallback17 callback = new TrackInfoCallback17(this, audioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
					infoTask = remoteTask;
					remoteTask.execute(new String[] { audioItem.getUri() });
			   } else {
				   trackInfoItem = audioItem;
					MetadataCallback7 callback = new MetadataCallback7(this, audioItem);
					// An asset's path is the playlist folder joined with the URI; for example,
					// folder "audio" and URI "a.mp3" give "audio/a.mp3". Any other non-live item
					// is loaded by URI through MetadataLoadTask.
					if (audioItem.isAsset()) {
						MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(callback);
						infoTask = retrieverTask;
				    	try {
				    		String fileName = audioItem.getUri();
				    		String audioFolder = playlist != null ? playlist.getFolder() : null;
				    		if (audioFolder != null && !"".equals(audioFolder)) {
				    			fileName = audioFolder + "/" + fileName;
				    		}
					    	AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
							retrieverTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
				            if (handler != null) {
				            	handler.post(new FileInfoErrorRunnable2(this, audioItem));
				            }
						}
					} else {
					   MetadataLoadTask loadTask = new MetadataLoadTask(callback);
					   infoTask = loadTask;
					   loadTask.execute(new String[] { audioItem.getUri() });
					}
			   }
		   } else {
	            if (handler != null) {
	            	handler.post(new UnableToGetInfoRunnable11(this));
	            }
			   Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		   }
	   } else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
   }

   /**
    * Runs each time the menu is shown, checking the submenu entries that match the stored shuffle
    * and repeat modes.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
       
	   MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
	   if (shuffleMenuItem != null) {
		   SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
		   if (shuffleSubMenu != null) {
			   int selection = -1; 
			   PlayOrder playOrder = getShuffleMode();
			   selection = playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
			   MenuItem item = shuffleSubMenu.findItem(selection);
			   if (item != null) {
				   item.setChecked(true);
			   }
		   }
	   }
	   MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
	   if (repeatMenuItem != null) {
		   SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
		   if (repeatSubMenu != null) {
			   int selection = -1; 
			   RepeatMode repeatMode = getRepeatMode();
			   switch (repeatMode) {
			   case OFF: 
				   selection = R.id.repeat_mode_off;
				   break;
			   case ONE_TRACK: 
				   selection = R.id.repeat_mode_single;
				   break;
			   case ALL_TRACKS: 
				   selection = R.id.repeat_mode_all;
				   break;
			   default:
				   selection = R.id.repeat_mode_off;
			   }
			   MenuItem item = repeatSubMenu.findItem(selection);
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
	protected void onRestoreInstanceState(Bundle state) {
		
		super.onRestoreInstanceState(state);
		// The list state is held until onResume, which applies it to the list and clears the
		// field.
		listState = state.getParcelable("listState");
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
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, the info item, the dialog texts and scroll offset, and the refresh and
	 * status flags that onCreate reads back. The scroll is read only while the dialog is showing;
	 * otherwise the last stored value is written.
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
	    	View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
	    	if (trackInfoScrollView != null) {
	    		trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    * Binds the audio service at most once per start, guarded by both flags. It registers each of
    * the three receivers that is not already registered, then syncs the seek bar.
    */
   @Override
   protected void onStart() {
	   
	   super.onStart();
	   
	   LifecycleTracker.onStart(this);
	   
	   ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
	   
	   streamType = PodcastPreferences.getPlayerType(this);
	   
	   if (!serviceBound && !bindRequested) {
		   bindRequested = true;
		   Intent startIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
		   startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
	       bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
	   }
       
       if (audioServiceReceiver == null) {
           IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
           intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
           intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
           intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
           intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
           intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
           audioServiceReceiver = new Audio63491$AudioServiceReceiver(this);
           if (audioServiceReceiver != null) {
        	   registerReceiver(audioServiceReceiver, intentFilter);
           }       
       }
       
       if (ringtoneReceiver == null) {
           IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
           intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
           intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
           ringtoneReceiver = new Audio63491$SetRingtoneReceiver(this);
           if (ringtoneReceiver != null) {
        	   registerReceiver(ringtoneReceiver, intentFilter);
           }
       }
       
       if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63491$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
            	registerReceiver(playlistManagerReceiver, intentFilter);
            }
       }

       // A first start may reach this before the service connection reports, and then the bar is
       // disabled until a later update.
       updateSeekBar();
	   
	   Analytics.trackScreen(this, "Audio");
	}

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
    * the background task. It then unbinds, unregisters every receiver, and drops the cached views
    * so they are looked up again after the next start.
    */
   @Override
   protected void onStop() {
	   
	   super.onStop();

		if (playlistExpandable && !Audio63491_PlaylistManager.isSavingOrExpanding(this)) {
		   savePlaylist();
	   }

	   if (backgroundTask != null) {
		   backgroundTask.cancel(true);
		   backgroundTask = null;
	   }
	   
	   // Unbinds when bound or while a bind is pending, and resets both flags so the next onStart
	   // binds again.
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

       if (playlistManagerReceiver != null) {
    	   unregisterReceiver(playlistManagerReceiver);
    	   playlistManagerReceiver = null;
       }
       
       trackTitleView = null; // Will get title again when we resume
       seekBar = null; 
       
       hideRefreshProgress();
	   
	   LifecycleTracker.onStop(this);
	   Analytics.startSession(this);
   }

   @Override
   protected void onUserLeaveHint() {

   }

}
