/*
 * A list screen that shows a playlist of audio tracks and drives an AudioService through start
 * intents and a bound connection. It mirrors playback in a seek bar, time labels, a title and the
 * play and pause buttons. On create it either builds the playlist from resource arrays or asks
 * Audio63464_PlaylistManager to load a saved JSON playlist. The three receivers registered in
 * onStart carry results back, covering playlist loads and expansions as well as player state,
 * position and title changes. Shuffle and repeat modes are stored in the shared preferences file
 * "com.dorvitor.english.AudioActivity" and read back by getShuffleMode and getRepeatMode, which
 * the rest of the class treats as the source of truth. The service binding and all receivers are
 * set up in onStart and released in onStop.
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

public class Audio63464 extends SherlockListActivity implements View.OnClickListener {
	// UI elements
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageView backgroundImage;
	/**
	 * updatePlaybackUi fetches this again on every call and onStop clears it, so every other user
	 * checks it for null first.
	 */
	SeekBar seekBar;

	// Player
	int themeId = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * The activity's own playlist. It can be a different object from the service's playlist even
	 * when isSamePlaylist treats both as the same list, and the playlist manager receiver replaces
	 * it on each load or expansion.
	 */
	Playlist playlist;
	PlaylistLoader pendingLoadTask;
	
	// Menu items
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending holds a spinner request made before the refresh menu item existed.
	 * needRefreshAction decides whether that item stays in the menu. playlistExpandable says
	 * whether the track arrays are handled by the playlist manager rather than built here.
	 */
	private boolean refreshPending,	needRefreshAction, playlistExpandable;

	// Features
	private boolean ringtoneAllowed = false, 
		notificationSoundAllowed = false, alarmSoundAllowed = false,
		shareAllowed = true;
	private boolean showShareAction = true;
	
	// Miscellaneous
	private boolean retainingConfig;
	/**
	 * True only on a fresh start. refreshListAdapter uses it once to start track 0, then clears
	 * it.
	 */
	boolean initialLoad;
	boolean blinkHidden = false;
	/**
	 * Added to list positions to get playlist indexes, and subtracted when scrolling to the
	 * current track. Nothing in this class assigns it, so it keeps its default of 0.
	 */
	private int listOffset;
	/**
	 * A single toast is reused, so quick repeated taps replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;
	private int screenRotation = -1;

	// Track info
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoLoader;
	private AltCacheRefreshTask2 trackInfoTask;
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	
	// Track information
	private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitle. It is kept even when no title view exists, so the
	 * receivers can compare it with the no_track string.
	 */
	String statusText;
	private ImageButton playButton, pauseButton;
	
	// Audio service
	AudioService audioService;
	AudioCacheService audioCacheService;
	private Audio63464$AudioServiceReceiver audioServiceReceiver;
	private Audio63464$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63464$PlaylistManagerReceiver playlistManagerReceiver;
	boolean serviceBound = false, cacheBound;
	/**
	 * Set when bindService is called. Together with serviceBound it prevents a second bind and
	 * tells onStop whether it must unbind.
	 */
	private boolean serviceBinding = false;
	/**
	 * Created on the main thread with the activity; it posts the track info fallback and error
	 * tasks.
	 */
	private final Handler handler = new Handler();
	
	// Static state
	private static boolean isFirstLaunch = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * List scroll state captured in onSaveInstanceState, picked up in onRestoreInstanceState and
	 * applied once in onResume.
	 */
	private Parcelable listState;
	
	/**
	 * Service connection for audio service
	 */
	private ServiceConnection trackServiceConnection = new AudioServiceConnection14(this);
	
	/**
	 * Service connection for audio cache service
	 */
	private ServiceConnection cacheServiceConnection = 
			new CacheServiceConnection42(this);
	
	/**
	 * Timer started while a track plays and stopped when it is paused
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkTask4(this));

	/**
	 * Task used to update progress bar and times
	 */
	Runnable progressRunnable = new ProgressUpdateTask11(this);
	
	/**
	 * Set currently playing flag and text
	 */
	final void setTrackTitle(String newTitle) {
		// statusText is stored first, so the text survives even before the layout contains
		// track_title.
		statusText = newTitle;
		// playTrack and onStop clear the cached view, so it is looked up again here.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}
	
	/**
	 * Builds a playlist with the fixed id and the saved modes and makes it the manager's current
	 * playlist. It then asks Audio63464_PlaylistManager to fill it from the four track resource
	 * arrays and save it to Audio63464_playlist.json. The answer arrives as PLAYLIST_EXPANDED or
	 * ERROR, and the receiver removes the spinner in both the expanded case and the
	 * ERROR_EXPANDING case.
	 */
	final void expandPlaylist() {
		Intent i = new Intent("com.dorvitor.english.Audio63464.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63464_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist playlist = builder
				.setId("Audio63464/playlist_470565_492409_63464")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName()).build();
		if (playlist != null) {
			// The static current playlist is set before the service starts, and the receiver reads
			// it back with getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
			Audio63464_PlaylistManager.setCurrentPlaylist(playlist);

			i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63464_track_files);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63464_track_titles);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63464_track_descriptions);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63464_track_types);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63464_playlist.json");
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			// The spinner appears at once if the refresh item exists; otherwise the request is
			// deferred to onCreateOptionsMenu.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// With nothing to expand, the list is bound again to whatever playlist the activity
			// already holds.
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Makes the activity's playlist the manager's current playlist, then asks the manager to write
	 * it to Audio63464_playlist.json. The PLAYLIST_SAVED answer causes no change in the receiver.
	 */
	final void savePlaylist() {
		Intent i = new Intent("com.dorvitor.english.Audio63464.PlaylistManager.action.SAVE", null, this,
				Audio63464_PlaylistManager.class);
		i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
				"Audio63464_playlist.json");
		Audio63464_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}
	
	/**
	 * Example: title "Song", performer "A", album "B" gives "Song (A, B)". With shouldShareUri
	 * true and Uri "x.mp3" it gives "Song (A, B) x.mp3". With no title, only the Uri is used.
	 * Non-empty text is wrapped in the listening_to string; a null item gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.getTitle();
			// An item with no title falls back to its Uri alone. The details in brackets and the
			// Uri suffix are added only when a title exists.
			if (title == null || title.length() <= 0) {
				title = item.getUri();
				if (title != null && title.length() > 0) {
					title = item.getUri();
				} else {
					title = "";
				}
			} else {
				String performer = item.getArtist();
				String year = item.getYear();
				String album = item.getAlbum();
				boolean havePerformer = (performer != null && performer.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				// Present details are joined with ", " in the order performer, year, album. For
				// example, year "1999" and album "B" with no performer give "Song (1999, B)".
				if (havePerformer || haveYear || haveAlbum) {
					title += " (";
					if (havePerformer) {
						title += performer;
						if (haveYear) {
							title += ", " + year;
						}
						if (haveAlbum) {
							title += ", " + album;
						}
					} else if (haveYear) {
						title += year;
						if (haveAlbum) {
							title += ", " + album;
						}
					} else if (haveAlbum) {
						title += album;
					}
					title += ")";
				}
	
				// Check option setting whether to show the filename
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			}
		}
		return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
	}

	/**
	 * Makes index the current track of the activity playlist, hands that playlist to the service
	 * and starts playback with a TRACK_INDEX extra. The adapter item is fetched only to check that
	 * the row exists. Nothing happens while the service is not connected.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
				startService(intent);
				// updatePlaybackUi sets the title only while this cache is null, so clearing it
				// makes the title refresh from the service's now-playing text.
				trackTitleView = null;
				// When the activity is not bound, the play intent also serves as the bind intent.
				// Only an already bound activity refreshes its playback controls here.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, trackServiceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
	
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service.  If the service is
	 * playing the same playlist, the new playlist is moved to the track that
	 * is currently playing.
	 * @param newPlaylist Newly loaded playlist
	 */
	void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				// When the service already holds the activity's own playlist object, no
				// realignment is needed; only the player state is copied and the new list handed
				// over.
				if (current != playlist) {
					// A service playing some other list is left untouched: the method returns
					// without handing newPlaylist over.
					if (current.isSamePlaylist(newPlaylist)) {
						int currentIndex = current.getCurrentIndex();
						boolean sameTrack = false;
						// isValidIndex guards getItem when the new list is shorter than the old
						// one.
						if (newPlaylist.isValidIndex(currentIndex)) {
							AudioItem currentAudioItem = newPlaylist.getItem(currentIndex);
							sameTrack =
									(AudioItem.isSame(currentAudioItem, audioService.getCurrentItem()));
						}
						
						// Keeps the service on the track it is playing. The old index is reused
						// when the new list's item there is the service's current item. Otherwise
						// the item is looked up in the new list, first as an object and then by Uri.
						int newIndex = -1;
						if (!sameTrack) {
							AudioItem serviceAudioItem = audioService.getCurrentItem();
							if (serviceAudioItem != null) {
								newIndex = newPlaylist.indexOf(serviceAudioItem);
								if (newIndex == -1) {
									newIndex =
											newPlaylist.indexOfUri(serviceAudioItem.getUri());
								}
							}
						} else {
							newIndex = currentIndex;
						}
						// If the playing item is not found in the new list, newIndex stays -1 and
						// the new list keeps its own current index.
						if (newPlaylist.isValidIndex(newIndex)) {
							newPlaylist.setCurrentIndex(newIndex);
						}
					} else {
						return;
					}
				}
				// The service's state is copied onto the new playlist before that playlist
				// replaces the service's one.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Does nothing until timeCurrentView has been found, so a call made before setTimeCurrent has
	 * ever run starts no blinking.
	 */
	void startBlinking() {
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Removes the spinner action view and drops any deferred request. It is called on expansion
	 * success, on ERROR_EXPANDING and from onStop.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	/**
	 * When the menu has not been created yet, refreshPending keeps the request until
	 * onCreateOptionsMenu calls this again with the item present.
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
	 * Pushes the mode to the service and to the activity playlist, redraws the indicator, and
	 * stores REPEAT_MODE for getRepeatMode to read back. The toast appears only for non-empty
	 * text, so menu choices pass null to stay silent.
	 */
	private void applyRepeatMode(RepeatMode newMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		
		updateRepeatIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				// commit writes synchronously, so a getRepeatMode call right after this already
				// sees the new mode.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Sets the play order on the activity playlist and on the service playlist, and shuffles each
	 * when switching to SHUFFLE. It then stores PLAYLIST_MODE for getShuffleMode and shows the
	 * toast only for non-empty text.
	 */
	private void applyShuffleMode(PlayOrder newMode, String toastMsg) {
		if (playlist != null) {
			playlist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(newMode);
			if (newMode == PlayOrder.SHUFFLE) {
				// The service list is shuffled only when there is no activity list or hasSameOrder
				// reports an order different from it.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and telephony is present for the ringtone type. Each failure
	 * shows its own toast. On success the item, the playlist folder and the type go to
	 * SetRingtoneService, whose answer is broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
						        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds pass on any device; only TYPE_RINGTONE
						// needs a phone radio as reported by hasTelephony.
						if (hasTelephony() || 
								!(type == RingtoneManager.TYPE_RINGTONE)) {
							Intent setRingtoneIntent = new Intent(this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", 
									playlist.getFolder());
							setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	void stopBlinking() {
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
	}

	/**
	 * Refreshes the ListView adapter and restores the saved list position.
	 */
	void refreshListAdapter(ListView l) {
		if (l != null) {
			// The adapter is created once; later calls only swap its playlist, so the ListView
			// keeps the same adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio63464));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is the activity's private file written by saveListPosition. With
			// nothing saved, the list goes to row 0 at offset 0.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			// On a fresh start, track 0 plays automatically if the service is idle and not already
			// on this playlist. The flag is cleared whether or not playback started, but it stays
			// set while the service is still unconnected, so a later call can still start
			// playback.
			if (initialLoad && playlist != null && audioService != null) {
				boolean isServiceTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle()
						&& !isServiceTrack) {
					playTrack(0);
				}
				initialLoad = false;
			}			
		}
	}

	/**
	 * The seek bar is looked up again here because onStop clears it.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	void setTimeCurrent(String s) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(s);
		}
	}

	private void setTimeTotal(String s) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(s);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int type) {
		String result = null;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Uses isSamePlaylist rather than reference equality, so distinct playlist objects can still
	 * match. The result is false while the service is unconnected or no playlist exists.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Whether the audio cache holds a local file for the given Uri.
	 */
	boolean isCachedFile(String uri) {
		// A null or empty Uri, or a missing cache service, gives false without touching the file
		// system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Stores the first visible row and its pixel offset, which refreshListAdapter restores with
	 * setSelectionFromTop. When a playlist exists, it also stores the player state and the current
	 * track.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no first child, so offset 0 is stored.
		int top = (v == null) ? 0 : v.getTop();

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
	 * Rebuilds the playback controls from the service. The seek bar is enabled only while the
	 * service plays this activity's playlist. When the service is prepared, its duration, position
	 * and total time are copied, and progressRunnable is posted again one second later while
	 * playing. It is called from onStart, from the Playing state and after playlist loads.
	 */
	final void updatePlaybackUi() {
		// Looked up on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, for
					// example after playTrack or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 from the service means it has none, and the display shows 0
					// and "0:00"; a missing duration likewise shows "0:00".
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					int audioLength = audioService.getDuration();
					if (audioLength != -1) {
						setTimeTotal(TimeFormatter.format(audioLength));
					} else {
						setTimeTotal("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new change listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new AltSeekBarChangeHandler(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Exactly one of play and pause is shown. Pause appears only if the caller reports playing and
	 * the service is on this playlist, so another list playing in the service still shows the play
	 * button.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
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

	/**
	 * Preferences take priority: when they exist, the stored REPEAT_MODE, defaulting to OFF, is
	 * returned, and the playlist and service values serve only as fallbacks. A stored name that is
	 * not an enum constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		SharedPreferences prefs = 
				getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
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
	 * Works like getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as the key and default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder result = null;
		SharedPreferences prefs = 
				getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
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
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Chooses the share text in priority order. First comes the prepared service's now-playing
	 * text, unless it equals no_track, followed by the current Uri when that item allows sharing
	 * it. Next comes the activity playlist's current item formatted by buildNowPlayingText. Last
	 * comes the activity title wrapped in listening_to.
	 */
	private Intent createShareIntent() {
		Intent intent = null;
		String shareItem = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				shareItem = getString(R.string.listening_to, trackTitle);
			}
			AudioItem current = audioService.getCurrentItem();
			if (current != null && current.shouldShareUri()) {
				if (shareItem.length() > 0) {
					shareItem += " ";
				}
				shareItem += current.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem current = playlist.getCurrentItem();
			shareItem = buildNowPlayingText(current);
		}
		// Reached when the chosen source produced nothing, for example a prepared service whose
		// text is no_track and whose item does not share its Uri.
		if (shareItem.length() == 0) {
			shareItem = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		// Add data to the intent, the receiving app will decide what to do with it.
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareItem);			
		return intent;
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Picks the drawable for each mode; any mode not listed shows the off icon.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_all));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Reads both modes from preferences, so the indicators follow what applyShuffleMode and
	 * applyRepeatMode stored rather than the playlist's own fields.
	 */
	final void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
	    super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's playlist to the service first. Pressing
					// play while another list sits in the service therefore switches to this one,
					// at its current index or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService
									.getClass());
					int playlistIndex = 0;
					if (playlist != null) {
						playlistIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", 
						playlistIndex);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63464");
					// The early return skips nothing that follows; without a service, a press on
					// play does nothing.
					return;
				}		
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist.
				// Otherwise only the activity playlist's index moves, and the list redraws to show
				// it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter a = (BaseAdapter) getListAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter a = (BaseAdapter) getListAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					applyShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(PlayOrder.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// for each new mode.
				switch (currentMode) {
					case OFF:
						applyRepeatMode(RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Handles the choices of the track context menu.  The group id tells
	 * which action was chosen.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		int index = item.getItemId();
		// The item id holds the list position set in onCreateContextMenu, and listOffset turns it
		// into a playlist index.
		if (index != -1) {
			index += listOffset;
			int type = item.getGroupId();
			// onCreateContextMenu adds groups 1 to 4 and 6, and the other groups are handled here
			// as well. Each feature flag is checked again, so a disabled action does nothing even
			// if its item exists.
			switch (type) {
				case 1:
					// Set as ringtone
					if (ringtoneAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					// Set as notification sound
					if (notificationSoundAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					// Set as alarm sound
					if (alarmSoundAllowed) {
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					// Share
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null) {
								String shareItem =
									buildNowPlayingText(item1);
								if (shareItem.length() == 0) {
									shareItem = getString(R.string.listening_to, ActionBarHelper.getTitle(
											this, themeId));
								}
								// Add data to the intent, the receiving app will decide what to do with it.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareItem);			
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
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem indexedItem = playlist.getItem(index);
						if (indexedItem != null) {
							indexedItem.getType().isLiveStream();
							trackInfoItem = indexedItem;
							// Dialog 3 is the fetch progress; onPrepareDialog starts the loader
							// for trackInfoItem when it is shown.
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem indexedItem = playlist.getItem(index);
						if (indexedItem != null && indexedItem.isCacheable() && 
								!indexedItem.getType().isLiveStream()) {
							// With a bound cache service the download starts directly. Otherwise
							// an intent starts AudioCacheService with the Uri and AUTOPLAY true;
							// the Download case below is the same with AUTOPLAY false.
							if (audioCacheService != null) {
								audioCacheService.startDownload(indexedItem.getUri(), 
										false, true);
							} else {
								Intent downloadIntent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.dorvitor.english.extra.FROM_URI",
										indexedItem.getUri());
								downloadIntent.putExtra(
										"com.dorvitor.english.extra.AUTOPLAY",
										true);
								startService(downloadIntent);
							}
							Analytics.sendEvent("Audio", "Play", "Audio63464");
						}
					}
					break;
				case 12:
					// Download
					if (playlist != null) {
						AudioItem indexedItem = playlist.getItem(index);
						if (indexedItem != null && indexedItem.isCacheable() &&
								!indexedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(indexedItem.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.dorvitor.english.extra.FROM_URI",
										indexedItem.getUri());
								downloadIntent.putExtra(
										"com.dorvitor.english.extra.AUTOPLAY",
										false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem indexedItem = playlist.getItem(index);
						if (indexedItem != null) {
							// Cancelling needs a bound cache service; there is no intent fallback
							// as there is for download and delete.
							audioCacheService.cancelDownload(indexedItem.getUri());
						}
					}
					break;
				case 14:
					playTrack(index);
					Analytics.sendEvent("Audio", "Play", "Audio63464");
					break;
				case 15:
					playTrack(index);
					Analytics.sendEvent("Audio", "Play", "Audio63464");
					break;
				case 16:
					// Pause
					if (audioService != null) {
						// Pause and stop act only when the clicked row is the service's current
						// track on this playlist; clicks on other rows do nothing.
						boolean isClickedTrackPlaying =
								(playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						if (isClickedTrackPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);									
							startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
						}
					}
					break;
				case 17:
					// Stop
					if (audioService != null) {
						boolean isClickedTrackPlaying =
								(playlist != null &&
								playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						if (isClickedTrackPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
						}
					}
					break;
				case 18:
					// Restart from the beginning
					if (audioService != null && playlist != null) {
						boolean needsRefresh = false;
						boolean isClickedTrackPlaying =
								(playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index));
						if (isClickedTrackPlaying) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(index), 0);
							}
							needsRefresh = true;
						} else if (audioCacheService != null) {
							needsRefresh = true;
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}
						// The list redraws so rows showing a saved position reflect the reset.
						if (needsRefresh) {
							BaseAdapter a = (BaseAdapter) getListAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Remove from cache
					if (playlist != null) {
						AudioItem indexedItem = playlist.getItem(index);
						if (indexedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(indexedItem.getUri());
							} else {
								Intent deleteIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra(
										"com.dorvitor.english.extra.FROM_URI",
										indexedItem.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					// An unknown group returns the superclass result at once, skipping result =
					// true.
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    // Sets up the controls and the action bar, restores the saved fields, and then either
	    // requests a playlist load from the manager or builds the playlist here from resources.
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.audio_list);
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if (stub != null) {
	    	stub.setLayoutResource(R.layout.music_controls);
	    	// NO_ID leaves the inflated root's own id in place; the ids inside music_controls are
	    	// then found by findViewById below.
	    	stub.setInflatedId(ViewStub.NO_ID);
	    	View panelView = stub.inflate();
	    	if (panelView == null) {
	    		stub.setVisibility(View.GONE);
	    	} else {
	    		TextView testView = (TextView)
	    				panelView.findViewById(R.id.track_title);
				if (testView != null) {
					// If the colour fails to parse, the layout's own colour stays.
					try {
						testView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException iae) {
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
	    View indicator = findViewById(R.id.indicator_shuffle_box);
	    if (indicator != null) {
	    	indicator.setOnClickListener(this);
	    }
	    indicator = findViewById(R.id.indicator_repeat_box);
	    if (indicator != null) {
	    	indicator.setOnClickListener(this);
	    }
	    Analytics.initTrackers(this);
		// A theme already resolved is kept.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, 
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
	    
		ListView l = getListView();
		registerForContextMenu(l);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63464_background_image);
		}

		boolean showingTrackFetchDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// A saved trackInfoItem means an info fetch was under way, which also sets the age
				// check below to 0.
				showingTrackFetchDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = 
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may trigger the automatic first play in refreshListAdapter.
		initialLoad = (savedInstanceState == null);

		// When the manager is idle, an expandable track list gets a LOAD request and a
		// non-expandable one is built here. While the manager is busy, nothing new is requested.
		if (!Audio63464_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63464_track_types,
					R.array.Audio63464_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while a track info dialog is being restored, and 60 * 60 *
				// 24 * 1000 = 86,400,000 ms (24 hours) otherwise. A PLAYLIST_NOT_LOADED answer
				// leads the receiver to call expandPlaylist.
				long ageToCheck = 0;
				if (!(showingTrackInfo || showingTrackFetchDialog)) {
					ageToCheck = 60 * 60 * 24 * 1000;
				}
				
				// Check if our playlist is old enough to expand
				Intent i = new Intent("com.dorvitor.english.Audio63464.PlaylistManager.action.LOAD",
						null, this, Audio63464_PlaylistManager.class);
				i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
						"Audio63464_playlist.json");
				i.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						ageToCheck);
				startService(i);
			} else {
				// Playlist cannot be expanded, so create it here
				playlist = new PlaylistBuilder(this)
					.setId("Audio63464/playlist_470565_492409_63464")
					.setTracks(
							this, 
							R.array.Audio63464_track_files, 
							R.array.Audio63464_track_titles, 
							R.array.Audio63464_track_descriptions, 
							R.array.Audio63464_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
					.setPlayOrder(getShuffleMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(this.getClass().getName()).build();

				refreshListAdapter(l);
			}
		} else {
			if (savedInstanceState == null) {
				// Only computed on a fresh start, otherwise restored from the saved state
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63464_track_types,
						R.array.Audio63464_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is still expanding, the spinner is shown again, or deferred until
			// the menu exists.
			if (Audio63464_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// The volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			screenRotation = d.getRotation();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids carry info.position, which onContextItemSelected offsets again. Rows outside
		// the playlist get no items.
		super.onCreateContextMenu(menu, view, menuInfo);		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		boolean shouldShowEditItems = false;
		int index = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				shouldShowEditItems = true;
			}
		}
		if (shouldShowEditItems) {
			// Track info is offered only when the item exists; otherwise the header falls back to
			// a generic title.
			AudioItem indexedItem = playlist.getItem(index);
			if (indexedItem != null) {
				menu.setHeaderTitle(indexedItem.getTitle());
				menu.add(6,
						info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item also needs telephony, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasTelephony()) { 				
				menu.add(1,
						info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2,
						info.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3,
						info.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4,
						info.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
	    View view = null;
	    Dialog dialog = null;
	    // Dialog ids: 0 is the licence agreement, 3 is the progress shown while track info is
	    // fetched, 2 shows the result. onPrepareDialog uses the same ids.
	    switch (id) {
	        case 0:
	        	dialog = DialogFactory.create(this);
	        	break;
	        case 3:
	        {
    	        ProgressDialog fetchTrackInfoDialog = new ProgressDialog(this);
    	        dialog = fetchTrackInfoDialog;
    	        fetchTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
    	        fetchTrackInfoDialog.setIndeterminate(true);
    	        fetchTrackInfoDialog.setOnCancelListener(
    	        		new AltCancelTrackInfoOnCancelListener(this));
    	        break;
	        }
	        case 2: {
                LayoutInflater li = LayoutInflater.from(this);
                view = li.inflate(R.layout.audio_track_info, null);
	        	// The view is kept so onPrepareDialog can fill its fields and onSaveInstanceState
	        	// can read its scroll position.
	        	trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                	.setTitle(R.string.track_info_dialog_title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok,
                            new AltResetFlagOnClickListener(this))
                    .setOnCancelListener(
                            new AltResetFlagOnCancelListener(this)).create();
        		break;
	        }
	        default:
	            dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item
						.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once, when the menu is created, so its text
					// reflects the track at that moment.
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// The refresh item stays only for expandable playlists, and a spinner request made before
		// the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
			}
		} else {
			// With a null item, showRefreshProgress only records a pending request.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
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
		trackInfoItem = null;
		// Clearing the reference makes every method that checks audioService treat the service as
		// absent.
		this.audioService = null;
		
		// The background drawables are released with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Offset of the list position in the playlist
		int index = position + listOffset;
		// Each row click plays that row's track and is reported to Analytics.
		if (index >= 0) {
			playTrack(index);
			Analytics.sendEvent("Audio", "Play", "Audio63464");
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles action view and overflow item clicks.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true when handled here; otherwise ActionBarHelper's shared menu is tried, then
		// the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
			   if (audioService != null) {
			       startService(new Intent(audioService.getStopAction(), null,
			               this, audioService.getClass()));
			   }
			   handled = true;
			   break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshListAdapter can restore
				// it when the expanded list arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63464");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
	            startActivity(createShareIntent());
	            handled = true;
	            break;
			case R.id.shuffle_mode_on:
				// The shuffle choices leave handled false, so the click also goes on to
				// ActionBarHelper and the superclass.
				applyShuffleMode(PlayOrder.SHUFFLE, null);								
				break;
			case R.id.shuffle_mode_off:
				applyShuffleMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat choices count as handled only when a playlist exists; applyRepeatMode is
				// skipped without one.
				if (playlist != null) {
					applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// Selects the service's current index minus listOffset; with the offset at 0,
				// index 7 selects row 7.
				if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
				else
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
		}
		return handled || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Saved here so refreshListAdapter can restore the scroll position after the next load.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	* Prepares the track info, track info fetch and loading dialogs.
	*/
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	    if (id == 2) {
	    	// Each metadata field shows its heading, divider and text only when non-empty; an
	    	// empty title shows track_has_no_title instead.
	    	if (showingTrackInfo && trackInfoView != null) {
	    		TextView titleText =
	    			(TextView) trackInfoView.findViewById(R.id.title_text);
	    		if (titleText != null) {
	    			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	    				titleText.setText(trackInfoTitle);
	    			} else {
	    				titleText.setText(getString(R.string.track_has_no_title));
	    			}
	    		}
	    		View artistHeading =
	    			trackInfoView.findViewById(R.id.artist_heading);
	    		View artistLine =
	    			trackInfoView.findViewById(R.id.artist_line);
	    		TextView artistText =
	    			(TextView) trackInfoView.findViewById(R.id.artist_text);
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
	    		View albumHeading =
	    			trackInfoView.findViewById(R.id.album_heading);
	    		View albumLine =
	    			trackInfoView.findViewById(R.id.album_line);
	    		TextView albumText =
	    			(TextView) trackInfoView.findViewById(R.id.album_text);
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
	    		View yearHeading =
	    			trackInfoView.findViewById(R.id.year_heading);
	    		View yearLine =
	    			trackInfoView.findViewById(R.id.year_line);
	    		TextView yearText =
	    			(TextView) trackInfoView.findViewById(R.id.year_text);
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
	    		View shoutcastHeading =
	    			trackInfoView.findViewById(R.id.shoutcast_heading);
	    		View shoutcastLine =
	    			trackInfoView.findViewById(R.id.shoutcast_line);
	    		TextView shoutcastText =
	    			(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
	    		View descriptionHeading =
	    			trackInfoView.findViewById(R.id.description_heading);
	    		View descriptionLine =
	    			trackInfoView.findViewById(R.id.description_line);
	    		TextView descriptionText =
	    			(TextView) trackInfoView.findViewById(R.id.description_text);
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
	    				
	    				ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	    				if (sv != null) {
	    					// The saved scroll position is applied in a posted task, after the
	    					// current layout work, rather than immediately.
	    					sv.post(new AltScrollToPositionTask(this, sv));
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
	    	if (trackInfoItem != null) {
	    		// Live streams fetch stream info remotely by Uri. Assets are read through an
	    		// AssetFileDescriptor under the playlist folder, and other items load metadata
	    		// from their Uri.
	    		if (trackInfoItem.getType().isLiveStream()) {
	    			AudioItem item = trackInfoItem;
					trackInfoItem = item;
					ShoutcastInfoCallback2 callback =
							new ShoutcastInfoCallback2(this, item);
					trackInfoLoader = new RemoteTrackInfoTask(callback);
					((RemoteTrackInfoTask) trackInfoLoader).execute(item.getUri());
	    		} else {
	    			AudioItem item = trackInfoItem;
	    			trackInfoItem = item;
	    			AltTrackInfoMetadataListener callback =
	    					new AltTrackInfoMetadataListener(this, item);
					if (item.isAsset()) {
						trackInfoLoader = new MetadataRetrieverTask(callback);
						try {
							String uri = item.getUri();
							String audioFolder = playlist != null ? playlist.getFolder() : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								// For example, folder "audio" and Uri "a.mp3" open the asset
								// "audio/a.mp3".
								uri = audioFolder + "/" + uri;
							}
							((MetadataRetrieverTask) trackInfoLoader).execute(
									getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the loader and item are cleared and
							// a fallback task is posted instead.
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(
										new AltTrackInfoFallbackTask2(this, item));
							}
						}
					} else {
						trackInfoLoader = new MetadataLoadTask(callback);
						((MetadataLoadTask) trackInfoLoader).execute(
								item.getUri());
					}
	    		}
		    } else {
        		// With no item to look up, an error toast is posted and an analytics event is
        		// logged.
        		if (handler != null) {
        			handler.post(new AltTrackInfoErrorToast(this));
        		}
        		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
        				"Error (AudioItem null)");
		    }
	    } else if (id == 0) {
			DialogFactory.prepare(dialog);
	    }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, the submenu entries matching the stored modes are checked;
		// an unlisted repeat mode keeps the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemToMark = R.id.shuffle_mode_on;
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					itemToMark = R.id.shuffle_mode_off;
				}
				MenuItem itemToCheck = subMenu.findItem(itemToMark);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int itemToMark = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						itemToMark = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemToMark = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemToMark = R.id.repeat_mode_all;
						break;
				}
				MenuItem itemToCheck = subMenu.findItem(itemToMark);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onRestart()
	 */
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
		// The state is kept until onResume, which runs after this call and applies it to the list
		// once.
		listState = savedInstanceState.getParcelable("listState");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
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

	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list state is also kept in the field, so onResume can reuse it.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only while the info dialog is showing. Otherwise no value is
		// put, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getPlayerType(this);
		// The service is bound once per start. serviceBinding blocks a second bind while the first
		// is pending, and onStop resets both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, trackServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when onStop has cleared it, so a repeated
		// onStart never registers it twice.
		if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Audio63464$AudioServiceReceiver(this);
    		if (audioServiceReceiver != null) {
    			registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	if (setRingtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		setRingtoneReceiver = new Audio63464$SetRingtoneReceiver(this);
    		if (setRingtoneReceiver != null) {
    			registerReceiver(setRingtoneReceiver, filter);
    		}
    	}
		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Audio63464$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
	                registerReceiver(playlistManagerReceiver, filter);
	        }
		}
	    // Brings the controls in line with a service that may already be connected.
	    updatePlaybackUi();
		Analytics.trackScreen(this, "Audio");
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved at each stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio63464_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Unbinding also covers a bind that is still pending, matching the flags set in onStart
		// and playTrack.
		if (serviceBound || serviceBinding) {
			unbindService(trackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The cached views are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
