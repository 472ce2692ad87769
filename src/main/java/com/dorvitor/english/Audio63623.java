/*
 * Shows a playlist of audio tracks and lets the user play, pause, seek and step through them, with
 * shuffle and repeat modes kept in shared preferences. onStart binds AudioService and registers
 * three broadcast receivers, and onStop unbinds and unregisters them, so updates from the service
 * reach the screen only while it is started. When the track arrays are not expandable, the
 * playlist is built straight from string-array resources. Otherwise Audio63623_PlaylistManager
 * loads or expands it, and its PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap it in, match
 * it to the service and refresh the list. Context menu items carry a list position plus a group id
 * that picks the ringtone, share, track-info, cache or playback action.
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

public class Audio63623 extends SherlockListActivity implements View.OnClickListener {

	private static boolean featureEnabled = true;

	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isFeatureEnabled() {
		return featureEnabled;
	}

	/**
	 * Holds -1 until onCreate resolves it through ActionBarHelper.getThemeId; it then themes the
	 * action bar and picks the screen title used as the fallback share text.
	 */
	int themeId = -1;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Reloaded from PodcastPreferences on every onStart, so a preference changed on another screen
	 * takes effect when this one returns.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and then reused, so each shuffle or repeat message
	 * replaces the text of the same toast instead of creating a new one.
	 */
	private Toast toast = null;

	/**
	 * Looked up again on every updateSeekBar call and cleared in onStop, so the receivers check it
	 * for null before they move it.
	 */
	SeekBar seekBar;

	/**
	 * Saved and restored across recreation; onPrepareDialog fills the track info dialog (id 2)
	 * only while this is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState find
	 * the dialog's child views through it.
	 */
	private View trackInfoView;

	/**
	 * This and the next five strings feed the track info dialog. onSaveInstanceState writes them
	 * and onCreate reads them back, so a recreated dialog can be refilled. A null or empty value
	 * hides that field's heading, divider line and text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Vertical scroll of the track info description, captured on save only while the dialog is
	 * showing; otherwise the restored value defaults to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose track info is being fetched. Context menu group 6 sets it before showing dialog
	 * 3, and it is saved as "GettingTrackInfo". A restored non-null value also keeps the playlist
	 * load's max age at 0 in onCreate.
	 */
	AudioItem pendingItem;

	/**
	 * Background metadata task started when dialog 3 is prepared; onDestroy cancels it so it stops
	 * working for a destroyed screen.
	 */
	TrackInfoTask infoTask;

	/**
	 * Refresh action item. It stays null until the options menu is built, or when no refresh is
	 * offered; showRefreshProgress defers through refreshProgressPending in that case.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Playlist on screen. It can be null while the playlist manager is still loading it, so nearly
	 * every handler tests it, and PlaylistManagerReceiver replaces it when a load or expansion
	 * finishes.
	 */
	Playlist playlist;

	PlaylistLoader loadingTask;

	private CacheRefreshTask3 cacheStateTask;

	TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageView backgroundImageView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
	 * "StatusText" and compared with the no_track string to decide whether a stopped player blanks
	 * the title.
	 */
	String statusText;

	/**
	 * Bound playback service. onDestroy sets it to null, and controls test it before building
	 * intents from its action getters.
	 */
	AudioService audioService;

	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop, so the same
	 * connection object must be used for both.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnectionB(this);

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * When this is null, the cache actions in the context menu send an intent to AudioCacheService
	 * instead of calling it directly.
	 */
	AudioCacheService audioCacheService;

	/**
	 * True while the cache service is bound; set by the cache service connection.
	 */
	boolean cacheServiceBound;

	private ServiceConnection cacheConnection = new CacheServiceConnectionB(this);

	/**
	 * onStart binds only when this and bindRequested are both false, which prevents a second bind
	 * of the same connection.
	 */
	boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before any connection arrives. onStop unbinds when
	 * either flag is set, so a pending bind is released too.
	 */
	boolean bindRequested = false;

	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding. The playlist
	 * then comes from the playlist manager, onStop saves it, and onRestart notifies
	 * LifecycleTracker.
	 */
	private boolean playlistExpandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
	 * "NeedRefreshAction".
	 */
	private boolean needRefreshAction;

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * This flag and the next two gate both the matching context-menu entry in onCreateContextMenu
	 * and the action in onContextItemSelected. A disabled action still consumes the menu item.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationSoundEnabled = false;

	private boolean alarmSoundEnabled = false;

	private boolean shareEnabled = true;

	/**
	 * Decides whether the options menu keeps the share action; a false value removes R.id.share,
	 * while shareEnabled covers the context-menu share.
	 */
	private boolean shareActionEnabled = true;

	boolean blinkHidden = false;

	/**
	 * Records a refresh spinner request made before refreshMenuItem existed. onCreateOptionsMenu
	 * honours it, and it survives recreation as "StartProgressWhenActionReady".
	 */
	private boolean refreshProgressPending;

	/**
	 * Added to adapter positions to get playlist indexes for clicks and context menus, and
	 * subtracted again when scrolling to the current track.
	 */
	private int listOffset;

	/**
	 * Blinks the elapsed time. The Paused state starts it, Playing, Stopped and Preparing stop it
	 * and make the time visible again, and onDestroy stops it.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnableB(this));

	/**
	 * Posted on the seek bar one second later by updateSeekBar, and only while the service reports
	 * that it is playing.
	 */
	Runnable seekRunnable = new ProgressUpdaterB(this);

	/**
	 * Used by onPrepareDialog to post error runnables, so they run after dialog preparation has
	 * returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * True only for a creation without saved state. refreshListAdapter uses it to autoplay once
	 * and then clears it.
	 */
	boolean firstLoad;

	/**
	 * Display rotation recorded at the end of onCreate; -1 means no display was available.
	 */
	private int lastRotationValue = -1;

	boolean lastRotation;

	/**
	 * List scroll state taken in onSaveInstanceState, read back in onRestoreInstanceState, applied
	 * in onResume and then cleared so it is applied only once.
	 */
	private Parcelable savedListState;

	/**
	 * Builds share text for one item as the title plus an optional year, album and artist suffix,
	 * followed by the URI when the item allows sharing it. The result is passed through the
	 * listening_to format string.
	 */
	private String getTrackDescription(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			description = audioItem.getTitle();
			if (description != null && description.length() > 0) {
				String year = audioItem.getYear();
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				boolean hasYear = false;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				// Parentheses appear only if at least one of year, album and artist is non-empty,
				// with a comma between parts in that order. Example: title "Song", year "1999", no
				// album, artist "Band" gives "Song (1999, Band)".
				if (hasYear || hasAlbum || hasArtist) {
					description += " (";
					if (hasYear) {
						description += year;
						if (hasAlbum) {
							description += ", " + album;
						}
						if (hasArtist) {
							description += ", " + artist;
						}
					} else if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
					} else if (hasArtist) {
						description += artist;
					}
					description += ")";
				}
				// When the item allows sharing its URI, it is appended after a space; an untitled
				// item takes the other branch, where the URI alone is the description.
				if (audioItem.shouldShareUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.getUri();
				}
			} else {
				// With no title, the URI stands in; a null or empty URI leaves an empty
				// description.
				description = audioItem.getUri();
				if (description == null || description.length() <= 0) {
					description = "";
				} else {
					description = audioItem.getUri();
				}
			}
		}

		// Even a null item yields the formatted listening_to string, with an empty argument.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks in order for mounted external storage, a playlist, a valid index, a found item and a
	 * type other than live stream. Each failed check shows a long toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the ringtone type, and its result
	 * comes back as a broadcast that SetRingtoneReceiver listens for.
	 */
	private void setAsRingtone(int listIndex, int whichRingtone) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(listIndex)) {
					audioItem = playlist.getItem(listIndex);
				}
				if (audioItem != null) {
					// Live streams have no fixed file to copy, so every sound type refuses them,
					// and the toast names the requested type.
					if (audioItem.getType().isLiveStream()) {
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(whichRingtone)),
								Toast.LENGTH_LONG);
						toast.show();
					} else if (hasPhoneService() || whichRingtone != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this,
								SetRingtoneService.class);
						ringtoneIntent
								.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
										audioItem);
						ringtoneIntent.putExtra(
								"com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						ringtoneIntent.putExtra(
								"com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
								whichRingtone);
						startService(ringtoneIntent);
					} else {
						Toast toast = Toast
								.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(
					R.string.unable_to_set_no_external_storage, getRingtoneTypeName(whichRingtone)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on the first call and only swaps its playlist on later calls, so
	 * the list keeps its adapter instance. It then scrolls to the position savePlaybackPosition
	 * stored in this screen's own preferences.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63623));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// The defaults 0 and 0 put the first row at the top when nothing has been saved
				// yet.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Autoplay runs at most once per fresh creation, when the service is idle and not
			// already playing this list. firstLoad is
			// cleared only when both the playlist and the service are present, so a later call
			// retries if the service was not yet bound.
			if (firstLoad && playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() && !playlistPlaying) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}

	/**
	 * Any order other than SHUFFLE, including values added later, shows the shuffle-off icon.
	 */
	void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to this screen's playlist and to the service's playlist, updates the icon,
	 * saves the mode and shows the toast if one is given.
	 */
	private void setShuffleMode(PlayOrder playOrder, String toastMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.setPlayOrder(playOrder);

			// The service's list is shuffled only when its order differs from this screen's
			// just-shuffled list. If both hold the same list instance, the second shuffle is
			// skipped and the two orders stay the same; a null local playlist always causes a
			// shuffle.
			if (playOrder == PlayOrder.SHUFFLE
					&& (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true)) {
				currentPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playOrder);

		// The mode goes into the shared "com.dorvitor.english.AudioActivity" preferences, which
		// getShuffleMode reads. It therefore applies to the next playlist built as well.
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to the playlist, each only if present, then updates the
	 * icon and stores "REPEAT_MODE", which getRepeatMode reads back. The menu passes a null
	 * message, so it changes the mode without a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Empty or null messages are ignored, so callers can pass null to skip the toast.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons ends up visible. Pause shows only when the service
	 * is playing and holds this screen's playlist; playing another list still shows play. The
	 * buttons are looked up lazily, and a missing view is skipped.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThis = false;
		if (playing && isPlayingCurrentPlaylist()) {
			playingThis = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * path the cache service derives for it.
	 */
	final boolean isTrackCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Marks the index as current, hands the playlist to the service with auto-resume turned off,
	 * and starts the service with TRACK_INDEX. Starting it as well as binding it keeps the service
	 * running after onStop unbinds. Nothing is sent when the item or the service is null.
	 */
	void playTrack(int listIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(listIndex);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(listIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", listIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text from the service again.
			trackTitleView = null;

			// Before the first bind completes, the seek bar is not refreshed here; once bound, it
			// is refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's playing track current in it.
	 * Example: the service is at index 3 playing item X, but in newPlaylist X has moved to 5. Slot
	 * 3 then fails the isSame test, indexOf finds 5, and index 5 becomes current before the
	 * service takes the list.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Nothing is remapped when the service already holds this same instance. Its player
				// state is still copied, and the service then receives newPlaylist.
				if (currentPlaylist != newPlaylist) {
					// the service is playing another playlist, leave it alone
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's current index is trusted only if that slot of newPlaylist holds
					// the item the service is playing. Otherwise the item is looked up in
					// newPlaylist, first by identity and then by URI. It ends as -1 if neither
					// lookup finds it.
					if (!newPlaylist.isValidIndex(currentIndex)
							|| !AudioItem.isSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied so newPlaylist reports the same state the
				// service is in.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// The service also receives newPlaylist when it held no playlist at all; only a
			// different playlist returns early.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * The view is found once and cached; the cache is not cleared in onStop, unlike the title
	 * view.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Throws IllegalArgumentException for anything other than the three RingtoneManager types; the
	 * callers here pass only those constants.
	 */
	private String getRingtoneTypeName(int whichRingtone) {
		String name = "";
		switch (whichRingtone) {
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
			throw new IllegalArgumentException("Invalid type: " + whichRingtone);
		}
		return name;
	}

	void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text can still be saved and
	 * compared later.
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the two mode indicator boxes. Prev and next go to the
	 * service only when it holds this playlist. Otherwise they move the playlist's own current
	 * index and redraw the list, which changes the highlighted row without playing anything.
	 */
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// Play starts from the playlist's current index, or from 0 when there is no
					// playlist yet.
					int nextTrack = 0;
					if (playlist != null) {
						nextTrack = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
							nextTrack);
					playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63623");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// isPlayingCurrentPlaylist is true only with a non-null audioService, which makes
				// the getter calls in this branch valid.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
				// not on the playlist's mode.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
				// for each step.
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
				}
			}
		}
	}

	/**
	 * The menu item id carries the adapter position (see onCreateContextMenu), and the group id
	 * picks the action. Every known group returns true even when its action does nothing, and an
	 * id of -1 or an unknown group falls through to the superclass.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			// Adding listOffset turns the adapter position back into the playlist index, just as
			// onCreateContextMenu did when it built the menu.
			listIndex += listOffset;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
				}
				result = true;
				break;
			case 2:
				if (notificationSoundEnabled) {
					setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
				break;
			case 3:
				if (alarmSoundEnabled) {
					setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
				}
				result = true;
				break;
			// Shares one track's description through a plain-text ACTION_SEND chooser; a missing
			// playlist or item shows a toast and no activity starts.
			case 4:
				if (shareEnabled) {
					AudioItem audioItem = null;
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String trackDescription = getTrackDescription(audioItem);
							// If the description comes out empty, the action bar title stands in
							// for the track.
							if (trackDescription.length() == 0) {
								String title = ActionBarHelper.getTitle(this,
										themeId);
								trackDescription = getString(
										R.string.listening_to, title);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									trackDescription);
						} else {
							Toast toast = Toast
									.makeText(
											this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG);
							toast.show();
						}
					} else {
						Toast toast = Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
				break;
			// Stores the item and shows progress dialog 3. onPrepareDialog then starts the
			// metadata fetch for pendingItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				result = true;
				break;
			// Groups 11 and 12 both download a cacheable, non-live track and differ only in the
			// autoplay flag (true for 11, false for 12). They use the bound cache service when
			// available and otherwise send a DOWNLOAD intent carrying the URI.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(),
									false, true);
						} else {
							Intent cacheIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent
									.putExtra(
											"com.dorvitor.english.extra.AUTOPLAY",
											true);
							startService(cacheIntent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63623");
					}
				}
				result = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isCacheable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(),
									false, false);
						} else {
							Intent cacheIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							cacheIntent
									.putExtra(
											"com.dorvitor.english.extra.AUTOPLAY",
											false);
							startService(cacheIntent);
						}
					}
				}
				result = true;
				break;
			// Cancelling needs the bound cache service; without it this group does nothing.
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				result = true;
				break;
			// Groups 14 and 15 behave the same: they play the selected row and log a play event.
			case 14:
				playTrack(listIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63623");
				result = true;
				break;
			case 15:
				playTrack(listIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63623");
				result = true;
				break;
			// Pauses only if the row is the current track of the playlist the service holds;
			// auto-resume is turned off first.
			case 16:
				if (audioService != null && playlist != null) {
					boolean wasCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							wasCurrent = true;
						}
					}
					if (wasCurrent) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				result = true;
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean wasCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							wasCurrent = true;
						}
					}
					if (wasCurrent) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				result = true;
				break;
			// Restarts a track from the start. For the current track the service seeks to 0; in
			// both branches the cache service's stored position for the URI is reset to 0. The
			// list is redrawn only if something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean playlistUpdated = false;
					boolean wasCurrent = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(listIndex)) {
							wasCurrent = true;
						}
					}
					if (wasCurrent) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							// The cache service's position is reset as well as the player's, so
							// the track also restarts from 0 when it is next played.
							audioCacheService.setPosition(playlist.getItemUri(listIndex), 0);
						}
						playlistUpdated = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(listIndex), 0);
							playlistUpdated = true;
						}
					}
					if (playlistUpdated) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			// Deletes the cached file for the item, using the DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.getUri());
						} else {
							Intent cacheIntent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the controls and wires their clicks, sets up the action bar, restores saved dialog
	 * and title state, and then either starts a playlist load or builds the playlist directly. The
	 * playlist path depends on whether the playlist manager is already loading and on whether the
	 * track arrays are expandable.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		View musicControls = null;
		// The controls are inflated from a ViewStub; if inflation returns null, the stub is hidden
		// and the later lookups simply find nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) musicControls.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						int color = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException e) {
						// keep the default text color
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
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}

		Analytics.initTrackers(this);
		// The check lets a value already assigned to themeId survive; only -1 triggers the lookup.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean themeUseGrid = false;
			themeUseGrid = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
			ActionBarHelper.setupActionBar(actionBar, false, themeUseGrid);
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		// Registering the list for context menus makes long presses call onCreateContextMenu.
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			BackgroundImageLoader.load(backgroundImageView, getResources(), R.drawable.audio63623_background_image);
		}
		// Records whether a track info fetch was in progress, which changes the max age requested
		// for the playlist load below.
		boolean receivedTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				receivedTrackInfo = true;
			}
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
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		firstLoad = savedInstanceState == null;
		// When the manager is already loading, such as a load begun by an earlier instance, no
		// second LOAD is sent. The screen waits for its broadcast and shows the spinner if an
		// expansion is running.
		boolean managerLoading = Audio63623_PlaylistManager.isLoading(this);
		if (!managerLoading) {
			int typeArrayId = R.array.Audio63623_track_types;
			int urisArrayId = R.array.Audio63623_track_files;
			// An expandable playlist is loaded by the manager from "Audio63623_playlist.json", and
			// the result arrives through PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, typeArrayId, urisArrayId);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 0L;
				String saveFileName = "Audio63623_playlist.json";
				// The max age is 86,400,000 ms, which is 24 hours, unless the track info dialog
				// was showing or being fetched; in that case it stays 0.
				if (!showingTrackInfo && !receivedTrackInfo) {
					maxAge = 86400000L;
				}
				Intent loadIntent = new Intent(
						"com.dorvitor.english.Audio63623.PlaylistManager.action.LOAD", null,
						this, Audio63623_PlaylistManager.class);
				loadIntent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.FILENAME",
						saveFileName);
				loadIntent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(loadIntent);
			} else {
				// A non-expandable playlist is built synchronously from the four track arrays with
				// the stored shuffle and repeat modes, so the adapter can be filled and autoplay
				// checked immediately.
				playlist = new PlaylistBuilder(this)
						.setId("Audio63623/playlist_470565_492409_63623")
						.setTracks(this, R.array.Audio63623_track_files,
								R.array.Audio63623_track_titles,
								R.array.Audio63623_track_descriptions,
								R.array.Audio63623_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshListAdapter(listView);
			}
		} else {
			// On a fresh creation the expandable flag is recomputed here; after recreation the
			// saved values from the bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio63623_track_types,
						R.array.Audio63623_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio63623_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}
	}

	/**
	 * Builds the long-press menu for one row. Each item's id is the adapter position, which
	 * onContextItemSelected turns back into a playlist index. Nothing is added for an invalid
	 * index or a missing playlist.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			String menuTitle = null;
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menuTitle = item.getTitle();
				menu.setHeaderTitle(menuTitle);
				// Track info is offered only when an item was found; the fallback header has no
				// such entry.
				menu.add(6, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry is offered only when hasPhoneService() holds. Notification and
				// alarm entries skip that check, matching setAsRingtone.
				if (hasPhoneService()) {
					menu.add(1, info.position, ContextMenu.NONE,
							R.string.audio_context_menu_ringtone);
				}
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
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id 0 comes from DialogFactory, id 2 is the track info dialog whose view is kept in
	 * trackInfoView, and id 3 is an indeterminate, cancellable progress dialog shown while track
	 * info loads.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new PlaybackDialogClickListener(this))
					.setOnCancelListener(new PlaybackDismissListener(this)).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new PlaybackCancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider gets its intent when the menu is built, so it describes whatever is
	 * playing at that moment. The refresh item is kept only when needRefreshAction is set, and a
	 * spinner requested earlier is applied now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider provider = (ShareActionProvider) menuItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					provider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// showRefreshProgress needs refreshMenuItem, so it is assigned first and the pending
		// request is then replayed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	/**
	 * Stops the blinker, cancels any metadata task, and drops the service and item references. It
	 * also clears both drawables so the image view no longer holds the background image.
	 */
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	/**
	 * A negative playlist index is skipped, but the superclass is still told about the click.
	 */
	protected void onListItemClick(ListView listView, View v, int position,
			long id) {
		int listIndex = position + listOffset;
		if (listIndex >= 0) {
			playTrack(listIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63623");
		}
		super.onListItemClick(listView, v, position, id);
	}

	/**
	 * Handles the screen's own menu items, and anything left unhandled goes to ActionBarHelper and
	 * then to the superclass. The shuffle items leave result false, so they are also offered to
	 * those handlers.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {
		// Scrolls to the current track only when the service holds this playlist and an index is
		// set; otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService currentService = audioService;
				if (currentService != null && playlist.isSamePlaylist(currentService.getPlaylist())
						&& playlist.getCurrentIndex() != -1) {
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			result = true;
			break;
		// Saves the list position before the expansion replaces the playlist, so
		// refreshListAdapter can restore the scroll afterwards.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63623");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		// The repeat items act only when a playlist exists; without one they are left to the other
		// handlers.
		case R.id.repeat_mode_off:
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
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		default:
			break;
		}

		return result || ActionBarHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Each pause saves the list position and playlist state, so the next refreshListAdapter can
	 * restore the scroll.
	 */
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Fills a dialog each time it is shown. Dialog 2 copies the track info fields into its views,
	 * and dialog 3 starts the matching metadata task. Dialog 0 is handed to DialogFactory.prepare.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist, album, year, shoutcast and description each follow the same rule: a
				// non-empty value shows the heading, the line and the text, and an empty value
				// hides all three.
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
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted to run after layout, when the description's height
						// is known and the saved offset can be applied.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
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
		} else if (id == 3) {
			// Picks the fetch by item type: a live stream queries the remote URI, an asset reads
			// metadata from an asset file descriptor, and anything else loads metadata from its
			// URI.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingItem = item;
					StreamInfoReceiverB receiver = new StreamInfoReceiverB(this, item);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(receiver);
					infoTask = remoteTask;
					remoteTask.execute(new String[] { item.getUri() });
				} else {
					pendingItem = item;
					TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(listener);
						infoTask = retrieverTask;
						try {
							String filename = item.getUri();
							// Assets live under the playlist folder when one is set. A playlist
							// still loading gives no folder.
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							// Example: folder "tracks" and URI "intro.mp3" open the asset
							// "tracks/intro.mp3".
							AssetFileDescriptor afd = getAssets().openFd(filename);
							retrieverTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// A failed open clears the task and item and posts an error runnable,
							// so the progress dialog does not wait forever.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable2(this,
										item));
							}
						}
					} else {
						// Non-asset, non-live items pass their URI to MetadataLoadTask, which
						// reports back to the same listener.
						MetadataLoadTask loadTask = new MetadataLoadTask(listener);
						infoTask = loadTask;
						loadTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, such as a dialog restored without one, an error runnable
				// is posted and the case is logged.
				if (handler != null) {
					handler.post(new UnableTrackInfoRunnable(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info",
						"Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * opens, so they follow changes made with the indicator boxes.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = false;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlayOrder playOrder = getShuffleMode();
				int menuItemId = 0;
				if (playOrder == PlayOrder.SEQUENTIAL) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemId = 0;
				switch (repeatMode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * LifecycleTracker is told about restarts only for expandable playlists.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	/**
	 * Only the list state is read here; the other saved fields are read in onCreate.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Applying the saved list state after onResume begins overrides the preference-based scroll
	 * that refreshListAdapter may have set.
	 */
	protected void onResume() {
		super.onResume();
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleTracker.onResume(this);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, any pending info item, the dialog fields, the refresh flags and the
	 * status text, which onCreate and onRestoreInstanceState read back.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedListState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", savedListState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState
				.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState
						.putInt("TrackInfoScrollY", trackInfoScrollY);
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
				refreshProgressPending);
		savedInstanceState
				.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a bind is already pending or complete. It then registers each
	 * receiver that onStop cleared, and finally refreshes the seek bar, which stays disabled until
	 * the service is known.
	 */
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// onStop sets each receiver back to null, so every start registers a fresh instance and
		// the same receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Reads "REPEAT_MODE" from the shared preferences, defaulting to OFF. The playlist, the
	 * service and OFF serve as fallbacks only when no preferences object is available. A stored
	 * name that is no RepeatMode constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Reads "PLAYLIST_MODE" from the shared preferences, defaulting to SEQUENTIAL; setShuffleMode
	 * writes it. The fallbacks apply only when the preferences object is null, and a stored name
	 * that matches no constant makes valueOf throw.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else {
				if (audioService != null) {
					playOrder = audioService.getPlayOrder();
				} else {
					playOrder = PlayOrder.SEQUENTIAL;
				}
			}
		}
		return playOrder;
	}

	/**
	 * Stores the first visible row and its pixel offset from the top, read back by
	 * refreshListAdapter. It also stores the playlist's player state and current index when a
	 * playlist exists.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int listTop = 0;
		if (topView != null) {
			listTop = topView.getTop();
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True when the service's playlist is the same playlist as this screen's. It does not check
	 * whether the service is actually playing.
	 */
	final boolean isPlayingCurrentPlaylist() {
		boolean playingThis = false;
		if (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())) {
			playingThis = true;
		}
		return playingThis;
	}

	/**
	 * This returns false only when the telephony service reports PHONE_TYPE_NONE. A missing
	 * TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Prefers the service's now-playing text while the service is prepared, skipping the no_track
	 * placeholder, and appends the current item's URI when it allows sharing. Without a prepared
	 * service it describes the playlist's current item. An empty result falls back to the action
	 * bar title.
	 */
	private Intent createShareIntent() {
		String trackDescription = "";
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if (title != null
					&& title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				trackDescription = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			trackDescription = getTrackDescription(playlist.getCurrentItem());
		}

		if (trackDescription.length() == 0) {
			String title = ActionBarHelper.getTitle(this, themeId);
			trackDescription = getString(R.string.listening_to, title);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
		return shareIntent;
	}

	/**
	 * Shows the spinner in the refresh item if it exists; otherwise it only records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a later menu build does not show a
	 * stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Enables the seek bar only while the service holds this playlist. When the service is
	 * prepared, the bar's maximum and the time labels come from the service, with -1 shown as
	 * "0:00". A playing service makes seekRunnable run again one second later.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				// An unprepared service leaves the bar at 0, while the listener is still attached
				// and the buttons still updated below.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int milliSecs = audioService.getDuration();
					if (milliSecs != -1) {
						setTotalTimeText(TimeFormatter.format(milliSecs));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar
						.setOnSeekBarChangeListener(new PlaybackSeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It cancels the cache refresh
	 * task, releases the service binding, unregisters the receivers and clears cached views so the
	 * next start looks them up again.
	 */
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio63623_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding also covers a bind that was requested but has not yet connected; both flags
		// are reset so onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	/**
	 * Asks the playlist manager to write the playlist to "Audio63623_playlist.json". The intent
	 * carries only the file name, and the playlist itself is handed over beforehand through
	 * setCurrentPlaylist.
	 */
	final void savePlaylist() {
		String saveFileName = "Audio63623_playlist.json";
		Intent saveIntent = new Intent("com.dorvitor.english.Audio63623.PlaylistManager.action.SAVE", null,
				this, Audio63623_PlaylistManager.class);
		saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", saveFileName);
		Audio63623_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Builds a playlist with the same id and stored modes but no tracks, and hands it to the
	 * playlist manager along with the four track array ids. The manager then expands it and saves
	 * it afterwards. The spinner is hidden by the PLAYLIST_EXPANDED broadcast or by an
	 * ERROR_EXPANDING error.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.dorvitor.english.Audio63623.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63623_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio63623/playlist_470565_492409_63623")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio63623_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63623_track_files);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63623_track_titles);
			expandIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63623_track_descriptions);
			expandIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63623_track_types);
			String saveFileName = "Audio63623_playlist.json";
			expandIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILENAME",
					saveFileName);
			expandIntent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			// Showing the spinner after startService means it is deferred if the options menu has
			// not been built yet.
			showRefreshProgress();
		} else {
			Toast toast = Toast.makeText(this,
					R.string.unable_to_expand_playlist, Toast.LENGTH_LONG);
			toast.show();
			refreshListAdapter(getListView());
		}
	}

	protected void onUserLeaveHint() {
	}

	/**
	 * Reacts to the playlist manager's broadcasts for this screen. Load and expand results replace
	 * the screen's playlist, reapply the stored modes, match it to the service and refresh the
	 * list and indicators. A playlist that could not be loaded is expanded instead.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio63623 activity;

		public PlaylistManagerReceiver(Audio63623 activity) {
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusValue = null;
			PlaylistStatus status = null;
			// correctPlaying ends true when the service is bound and holds either no playlist or
			// this same playlist, checked before the playlist is replaced.
			boolean correctPlaying = false;
			if ("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (activity.audioService != null) {
					correctPlaying = true;
					Playlist currentPlaylist = activity.audioService
							.getPlaylist();
					if (currentPlaylist != null) {
						if (!currentPlaylist.isSamePlaylist(activity.playlist)) {
							correctPlaying = false;
						}
					}
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getShuffleMode();
				Playlist filePlaylist = Audio63623_PlaylistManager
						.getCurrentPlaylist();
				// A null result from the manager leaves the current playlist and list untouched.
				if (filePlaylist != null) {
					activity.playlist = filePlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.syncPlaylistWithService(activity.playlist);
					activity.refreshListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					activity.savePlaylist();
					if (correctPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateSeekBar();
					// If the service is paused on this playlist, the time blinker is restarted,
					// because the list was rebuilt while no Paused state broadcast arrived.
					if (activity.audioService != null
							&& activity.isPlayingCurrentPlaylist()) {
						if (activity.audioService.getState() == PlayerState.Paused) {
							if (activity.timeBlinker != null) {
								activity.timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to rebuilding the playlist from the resource arrays.
				activity.expandPlaylist();
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (activity.audioService != null) {
					correctPlaying = true;
					Playlist currentPlaylist = activity.audioService
							.getPlaylist();
					if (currentPlaylist != null) {
						if (!currentPlaylist.isSamePlaylist(activity.playlist)) {
							correctPlaying = false;
						}
					}
				}
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getShuffleMode();
				Playlist filePlaylist = Audio63623_PlaylistManager
						.getCurrentPlaylist();
				if (filePlaylist != null) {
					activity.playlist = filePlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					activity.syncPlaylistWithService(activity.playlist);
					activity.refreshListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (correctPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
				// The spinner is hidden even when the expanded playlist was null.
				activity.hideRefreshProgress();
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dorvitor.english.Audio63623.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; other statuses are ignored, and a status
				// string that names no PlaylistStatus makes valueOf throw.
				statusValue = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio63623 activity;

		public SetRingtoneReceiver(Audio63623 activity) {
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Updates the controls from AudioService broadcasts. Broadcasts are ignored unless the service
	 * holds this screen's playlist, so playback of another list does not move this seek bar or
	 * title.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {

		final Audio63623 activity;

		public AudioServiceReceiver(Audio63623 activity) {
			this.activity = activity;
		}

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlayingCurrentPlaylist()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.dorvitor.english.extra.STATE");
					intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					// PlayerState.valueOf throws if the STATE extra is missing or names no
					// constant.
					PlayerState playerState = PlayerState.valueOf(stateStr);
					switch (playerState) {
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// While paused, timeBlinker runs; the other states stop it.
					case Paused:
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
						break;
					// Stopped resets the bar and the time to zero. It blanks the title unless it
					// already shows the no_track text, so a stopped player shows neither a stale
					// title nor a blank in place of no_track.
					case Stopped:
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity
									.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The same rule appears for NOW_PLAYING_TEXT_CHANGED below, so a text
						// broadcast that arrives after the stop does not bring the old title back.
						if (activity.statusText != null) {
							if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");
							}
						}
						break;
					// Preparing shows the pause button right away, so the user can cancel before
					// playback begins.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null) {
							if (activity.currentTimeView != null) {
								activity.timeBlinker.stop();
								activity.currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					default:
						break;
					}
					// Every state change redraws the list, so each row can reflect the new player
					// state.
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped while seekBar is null, which is the case
					// between onStop and the next updateSeekBar.
					if (activity.seekBar != null) {
						int seekPosition = intent.getIntExtra(
								"com.dorvitor.english.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track string; a non-empty one is blanked while
					// the service is stopped, unless the title currently shows no_track.
					String title = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
					if (title == null || title.length() == 0) {
						title = activity.getString(R.string.no_track);
					} else if (activity.audioService != null) {
						PlayerState playerState = activity.audioService.getState();
						if (playerState == PlayerState.Stopped) {
							if (activity.statusText != null) {
								if (!activity.statusText.equals(activity
										.getString(R.string.no_track))) {
									title = "";
								}
							}
						}
					}
					activity.setTrackTitle(title);
				} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title; a broadcast without a message leaves
					// the title unchanged.
					String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {

		Audio63623 activity;

		public void onReceive(Context context, Intent intent) {
		}

	}

}
