/*
 * Shows one fixed playlist as a list screen and plays its tracks through a bound playback service.
 * Playback state is mirrored in the seek bar, time labels, play/pause buttons and shuffle/repeat
 * indicators. The playlist is either built directly from array resources or, when expandable,
 * loaded and expanded by a separate playlist manager service. That service's broadcasts swap in
 * the new playlist and merge it with whatever the playback service already holds. Shuffle and
 * repeat choices persist in a named preferences file, while scroll position and current track go
 * into the activity's own preferences. onStart binds the player and registers three receivers, and
 * onStop undoes both; the receivers and helper objects reach back into package-private fields such
 * as audioService, playlist and seekBar.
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
 * Implements View.OnClickListener so onCreate can register the activity itself on the transport
 * buttons and the shuffle and repeat indicator boxes, all routed through onClick by view id.
 */
public class Audio63662 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFirstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance; onCreate asks it whether the action bar
	 * home button should act as up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * -1 means no theme resolved yet; onCreate fills it once from ActionBarHelper, and later calls
	 * reuse the same value for the action bar and share fallback text.
	 */
	int themeStyle = -1;
	/**
	 * Overwritten from preferences on each onStart, so the initializer only matters before the
	 * first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused, so consecutive shuffle and repeat messages go
	 * through a single Toast object.
	 */
	private Toast toast = null;
	
	boolean serviceBound = false;
	/**
	 * Set whenever bindService has been called and not yet undone; onStart and playTrack check it
	 * together with serviceBound so a bind is requested at most once, and onStop unbinds when
	 * either flag is set.
	 */
	private boolean serviceRequested = false;
	/**
	 * True only for a launch without saved state; updateListAdapter clears it after its first pass
	 * with a connected service, so the autoplay there runs once per fresh launch.
	 */
	boolean firstLoad;

	/**
	 * Decides whether the playlist comes from the playlist manager service (load, expand, save) or
	 * is built in place from resources, and whether onStop saves it.
	 */
	private boolean playlistIsExpandable;
	/**
	 * These feature switches are fixed by their initializers; with the ringtone, notification and
	 * alarm switches false, onCreateContextMenu adds none of those items and onContextItemSelected
	 * ignores them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	
	boolean blinkHidden = false;

	/**
	 * Offset between list row positions and playlist indices: handlers add it to a row position to
	 * get the playlist index, and goto_current_track subtracts it to get back to a row.
	 */
	private int listOffset;

	PlaylistLoader playlistLoadTask;
	Playlist playlist;
	String statusText;

	/**
	 * Started when the player reports Paused and stopped in the other states; stopTimeBlink also
	 * makes the current time label visible again.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable13(this));
	/**
	 * Posted by updateSeekBar one second after a refresh, and only while the service reports it is
	 * playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable8(this);
	
	AudioService audioService;
	SeekBar seekBar;
	
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	boolean cacheServiceBound;
	
	/**
	 * Inflated by onCreateDialog for the track info dialog and kept so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState only while the
	 * dialog is showing and read back in onCreate.
	 */
	int trackInfoScrollY;
	
	boolean showingTrackInfo;
	/**
	 * Item whose details are being fetched or shown; it is saved in the instance state so a
	 * recreated screen can fetch them again.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task of any of the three kinds; kept so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
	AudioCacheService cacheService;
	
	AltCacheRefreshTask cacheRefreshTask;
	
	/**
	 * Carries the list's scroll state from onRestoreInstanceState to onResume, where it is applied
	 * once and cleared.
	 */
	private Parcelable savedListState;
	
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item; showProgressIndicator needs it to
	 * swap in the spinning action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is also saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist is expandable; onCreateOptionsMenu removes the refresh item when it
	 * is false.
	 */
	private boolean needRefreshAction;
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Set true when the system asks to retain a configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingConfiguration;
	
	/**
	 * Ids passed to showDialog and routed through onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_LICENSE = 0;
	private static final int DIALOG_TRACKINFO = 2;
	private static final int DIALOG_GET_TRACKINFO = 3;
	
	/**
	 * Name of the preference file holding repeat and shuffle modes; it is separate from the
	 * getPreferences file that stores list position and current track.
	 */
	private static final String PREFS_NAME = "com.dorvitor.english.AudioActivity";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	/**
	 * Context menu group ids; the group picks the action in onContextItemSelected, while the item
	 * id carries the list row position.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACKINFO = 6;
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_TRACK = 14;
	private static final int MENU_PLAY_FROM_CACHE = 15;
	private static final int MENU_PLAYER_PAUSE = 16;
	private static final int MENU_PLAYER_STOP = 17;
	private static final int MENU_PLAYER_RESTART_TRACK = 18;
	private static final int MENU_DELETE_FILE = 19;
	
	/**
	 * Used to post the track info error runnables so they run after onPrepareDialog has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection objects passed to bindService; playerConnection is also the one onStop unbinds.
	 */
	private ServiceConnection playerConnection = new PlaybackServiceConnection10(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection27(this);
	
	/**
	 * Builds share text as the title followed by whichever of artist, album and year are
	 * non-empty, comma separated in parentheses, with the URI appended when the item asks for it.
	 * For example, title "Intro", empty artist, album "Lessons" and year "2010" give "Intro
	 * (Lessons, 2010)". Without a title the URI alone is used, or an empty string; the result is
	 * then formatted into the listening_to resource.
	 */
	private String getTrackDescription(final AudioItem audioItem) {
		String itemTitle;
		if (audioItem != null) {
			itemTitle = audioItem.getTitle();
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String year = audioItem.getYear();
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				// The parentheses are added only when at least one of the three fields is present,
				// so a bare title stays unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					
					if (hasArtist) {
						itemTitle += artist;
						
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasAlbum) {
						itemTitle += album;
						
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}
					
					itemTitle += ")";
				}
				
				// The URI is appended only in the titled branch; untitled items already use the
				// URI as their whole text.
				if (audioItem.shouldShareUri()) {
			        if (itemTitle.length() > 0) {
			            itemTitle += " ";
			        }
			        itemTitle += audioItem.getUri();
				}
			}
			else {
				String uri = audioItem.getUri();
				if ((uri != null) && uri.length() > 0) {
					itemTitle = audioItem.getUri();
				}
				else {
					itemTitle = "";
				}
			}
		}
		else {
			itemTitle = "";
		}
		
		return getString(R.string.listening_to, itemTitle);
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for the ringtone type only, that the device has telephony;
	 * each failed check shows its own toast and stops.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
	
			if (playlist != null) {
				// An out-of-range index becomes null so it falls into the could-not-get-item toast
				// instead of reaching getItem.
				selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// Hand the selected track to the background service that sets it as a ringtone:
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
						serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						// The service does the work; its outcome comes back as RINGTONE_SET or
						// ERROR broadcasts to SetRingtoneReceiver.
						startService(serviceIntent);
					}
				} else { // No item selected:
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else { // No playlist exists:
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the playlist adapter on the first call and afterwards only swaps its playlist, so
	 * the list keeps its adapter across loads and expansions. Each call also restores the scroll
	 * position stored by savePreferences, which lets a refresh return to where the user was.
	 */
	void updateListAdapter(final ListView listView) {

		if (listView != null) {
		
			// create and set the playlist adapter
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63662));
			}
			else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				// The stored values are a row index and that row's pixel offset from the top; for
				// example 5 and -20 put row 5 with its top 20 pixels scrolled off.
				getListView().setSelectionFromTop(index, top);
			}
			
			if (firstLoad && (playlist != null) && (audioService != null)) {
				boolean isPlayerTracking = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Starts track 0 when the service is idle and holds a playlist
				// this screen does not contain.
				if (audioService.isIdle() && !isPlayerTracking) {
					playTrack(0);
				}

				// Cleared only after a connected service has been checked; if the service was not
				// yet bound, a later call still gets the chance to autoplay.
				firstLoad = false;
			}
		}
		
	}
	
	/**
	 * Any play order other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(final PlayOrder playOrder) {

		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (playOrder) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}

	}
	
	/**
	 * Applies the order to the screen's playlist and, when connected, to the playlist the service
	 * holds, which may be a different object. The screen's list is reshuffled whenever shuffle is
	 * chosen; the service's list is reshuffled only when hasSameOrder reports that it differs from
	 * the screen's list, so matching lists keep the order just produced.
	 */
	private void setPlaylistMode(final PlayOrder playOrder, final String message) {
		
		Playlist mainPlaylist = null;
		Playlist servicePlaylist = null;
		
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			mainPlaylist = playlist;
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				if (!((mainPlaylist != null) && servicePlaylist.hasSameOrder(mainPlaylist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playOrder);

		// commit writes synchronously, so getPlaylistMode reads the new value right away, for
		// example in onPrepareOptionsMenu.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, playOrder.name());
				editor.commit();
			}
		}
		
		// Menu callers pass null and get no toast; the indicator box passes a message.
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
		
	}
	
	private void updateRepeatIndicator(final RepeatMode repeatMode) {
		
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to the service and to the screen's playlist, updates the indicator and
	 * stores the mode name, so getRepeatMode returns it afterwards even when no playlist exists.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
		
	}
	
	/**
	 * A null or empty text is ignored. The Toast is created once with empty text, and each later
	 * call only replaces its text and shows it.
	 */
	private void showToast(final String text) {
		
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
		
	}
	
	/**
	 * The pause button is shown only when playback is running and the service is playing this
	 * screen's playlist; in every other case the play button is shown. When both buttons are
	 * found, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {

		boolean usePauseButton = isPlaying && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (usePauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (usePauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}
	
	// Tells whether the track at the given URI has already been downloaded to the cache.
	boolean isCachedFile(final String uri) {
		// The checks short-circuit, so getFilePath is called only with a connected cache service
		// and a non-empty URI.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
			&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Moves the playlist cursor first, then looks up the item through the adapter; with no item or
	 * no connected service it stops after that. Otherwise the service is given the playlist with
	 * auto-resume off, and a play action carrying the index is started.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		// Don't do anything if we didn't find the selected item in the data map:
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if ((item == null) || (audioService == null)) return;
		
		audioService.setPlaylist(playlist);
		audioService.refresh();
		audioService.setAutoResume(false);
		
		// The play intent targets the service's own class and play action, so it reaches the
		// service instance this screen talks to.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
		startService(intent);
		
		// Clearing the cached view makes the next updateSeekBar look it up again and reset the
		// title from the service's now-playing text.
		trackTitleView = null;
		
		// Bind to the service:
		if (!serviceBound) {
			serviceRequested = true;
			// The same play intent is reused for binding; once connected, the service connection
			// takes over updating the controls.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
		
	}

	/**
	 * Hands the given playlist to the service unless the service is already on a different
	 * playlist that does not contain it; in that case the service keeps its own and nothing
	 * changes. If the service's current index does not point at its current item in the given
	 * playlist, the index is recovered by searching the given playlist, first by item and then
	 * by URI. A result of -1 leaves the index unchanged.
	 */
	private void mergePlaylist(final Playlist playlist) {
		
		if ((audioService != null) && (playlist != null)) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			int index;
			
			if (servicePlaylist != null) {
				
				// When the service already holds this very playlist object, index recovery is
				// skipped and only the player state is copied.
				if (servicePlaylist != this.playlist) {
					if (servicePlaylist.isSamePlaylist(playlist)) {
						index = servicePlaylist.getCurrentIndex();
						
						// For example, with the service at index 4 and the given list holding a
						// different item there, the item is searched for, then its URI; if both
						// give -1, the given list keeps its own index.
						if (!playlist.isValidIndex(index) || !AudioItem.isSame(playlist.getItem(index), audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = playlist.indexOf(currentItem);
								if (index == -1) {
									index = playlist.indexOfUri(currentItem.getUri());
								}
							}
							else {
								index = -1;
							}
						}
						
						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					}
					else {
						return;
					}					
				}

			    // Reached whenever the service had a playlist that is this object or the same
			    // playlist, so the list rows can show the live player state.
			    playlist.setPlayerState(audioService.getState());
			}
			
			// Also runs when the service had no playlist at all, in which case the given one is
			// simply handed over.
			audioService.setPlaylist(playlist);
			audioService.refresh();
		}

	}
	
	/**
	 * Looks the view up lazily and caches it; a missing view leaves the text unset without
	 * failing.
	 */
	private void setTotalTime(final String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
		
		return;
	}
	
	/**
	 * Only the three RingtoneManager types have names here; any other value throws, and
	 * setAsRingtone's callers pass those three constants.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		String ringtoneName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneName;
	}
	
	void setCurrentTime(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
		
		return;
	}

	/**
	 * statusText is updated even when the view is missing, because it is saved in the instance
	 * state and compared against the no_track text by the service receiver.
	 */
	final void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Builds an empty playlist shell with the same id and current modes, stages it in the
	 * manager's static slot and asks the manager to fill it from the four array resources and save
	 * it. The progress spinner stays up until an EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63662.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63662_PlaylistManager.class);
		
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Audio63662/playlist_470565_492409_63662")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		
		if (newPlaylist != null) {
			Audio63662_PlaylistManager.setCurrentPlaylist(newPlaylist);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63662_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63662_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63662_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63662_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63662_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			showProgressIndicator();
		} else {
			// If no playlist could be built, the adapter is refreshed so the list still shows the
			// current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Reads the stored mode name, defaulting to OFF. The name is turned into the enum with
	 * valueOf, which throws if the stored text is not one of the constant names. The playlist,
	 * service and OFF fallbacks run only when the preferences object is null.
	 */
	final RepeatMode getRepeatMode() {
		
		RepeatMode repeatMode = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL from the same preferences file.
	 */
	final PlayOrder getPlaylistMode() {
		
		PlayOrder playOrder = null;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			playOrder = PlayOrder.valueOf(settings.getString(PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		
		return playOrder;
	}

	/**
	 * Stores the first visible row and its top offset, the pair that updateListAdapter passes back
	 * to setSelectionFromTop. A list with no children gives an offset of 0. Player state and
	 * current index are written only when a playlist exists.
	 */
	private void savePreferences() {
		
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString(PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
		
	}
	
	/**
	 * True only when a service is connected and reports the same playlist as this screen;
	 * transport buttons and broadcast handling branch on it.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null)
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	// True unless the device reports that it has no phone radio.
	private boolean hasTelephony() {
		TelephonyManager mgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Picks share text in order of preference: the prepared service's now-playing text, unless it
	 * is the no_track placeholder, followed by the item URI when the item allows sharing it;
	 * otherwise the playlist's current item as described by getTrackDescription; otherwise the
	 * screen title. The share action provider receives the intent built when the menu is created,
	 * while the share menu item builds a fresh one.
	 */
	private Intent createShareIntent() {

		String trackInfo = "";
		
		if ((audioService != null) && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				trackInfo = getString(R.string.listening_to, title);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if ((audioItem != null) && (audioItem.shouldShareUri())) {
		        if (trackInfo.length() > 0) {
		        	trackInfo += " ";
		        }
		        trackInfo += audioItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
		    AudioItem currentItem = playlist.getCurrentItem();
			trackInfo = getTrackDescription(currentItem);
		}
		
		if (trackInfo.length() == 0) {
			trackInfo = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeStyle));
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
		
		return sendIntent;
	}
	
	/**
	 * If the menu has not been created yet there is no item to spin, so the request is kept in
	 * progressPending for onCreateOptionsMenu to replay.
	 */
	private void showProgressIndicator() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
		
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * Always clears the pending flag, so a request made before the menu existed is dropped as
	 * well.
	 */
	final void hideProgressIndicator() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
		
	}
	
	/**
	 * Unlike the other view helpers it always looks the seek bar up again, because onStop clears
	 * the cached reference. The bar is enabled only while the service plays this screen's
	 * playlist; otherwise it stays disabled and the buttons are left as they are.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Set up the seek bar range:
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the track duration, so progress values are the same position
					// units that POSITION_CHANGED broadcasts carry.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Set the current position:
					int position = audioService.getPosition();
					// -1 stands for an unknown position and is shown as 0:00, and an unknown
					// duration is handled the same way.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
				    int duration = audioService.getDuration();
				    if (duration != -1) {
				    	setTotalTime(TimeFormatter.format(duration));
				    }
				    else {
				    	setTotalTime("0:00");
				    }

					// Playing, so start the progress ticker:
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
			
				// A new listener is installed on every refresh; the listener object is given the
				// activity.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener12(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Stages the current playlist in the manager's static slot before starting the service, since
	 * the intent only carries the file name, the same one used for LOAD and EXPAND.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63662.PlaylistManager.action.SAVE", null, this,
				Audio63662_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63662_playlist.json");
		Audio63662_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void refreshIndicators() {

		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
		
	}
	
	void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}
	
	/**
	 * Making the label visible again keeps a blink that ended in its hidden phase from leaving the
	 * time invisible.
	 */
	private void stopTimeBlink() {
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, or at 0 without a
	 * playlist. Previous and next go through the service when it is playing this playlist;
	 * otherwise they only move the playlist cursor and redraw the rows. Shuffle toggles between
	 * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63662");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = this.getRepeatMode();
				
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list row given to menu.add in onCreateContextMenu, and listOffset turns
	 * it into a playlist index. Any group not handled here is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		final int position = item.getItemId();
		
		if (position != -1) {
			boolean processed = true;
			final int realPosition = listOffset + position;
			final int groupId = item.getGroupId();
	
			switch (groupId) {
	
			case MENU_RINGTONE:
				if (ringtoneEnabled) {
					setAsRingtone(realPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
	
			case MENU_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					setAsRingtone(realPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
	
			case MENU_ALARM_SOUND:
				if (alarmSoundEnabled) {
					setAsRingtone(realPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
	
			case MENU_SHARE:
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						// The text falls back to the screen title when the description comes out
						// empty.
						final AudioItem audioItem = playlist.getItem(realPosition);
						
						if (audioItem != null) {
							String trackDescription = getTrackDescription(audioItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeStyle));
							}
						
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
	
			case MENU_TRACKINFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(realPosition);
					
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						
						trackInfoItem = audioItem;
						
						// Only stores the item and shows the progress dialog; onPrepareDialog
						// starts the actual fetch for trackInfoItem.
						showDialog(DIALOG_GET_TRACKINFO);
					}
				}
				break;

			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(realPosition);
					// Live streams and items that are not cacheable are ignored. A connected cache
					// service is called directly; otherwise the download is queued through a
					// service intent, and the third argument and the AUTOPLAY extra carry the same
					// choice.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						}
						else {
							Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63662");
					}
				}
				break;
				
			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(realPosition);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						}
						else {
							Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
				
			case MENU_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(realPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
				
			case MENU_PLAY_TRACK:
				playTrack(realPosition);
				Analytics.sendEvent("Audio", "Play", "Audio63662");
				break;
				
			case MENU_PLAY_FROM_CACHE:
				playTrack(realPosition);
				Analytics.sendEvent("Audio", "Play", "Audio63662");
				break;
				
			case MENU_PLAYER_PAUSE:
				// Pause and stop act only when the service is playing this playlist and the chosen
				// row is its current track, so they never touch another screen's playback.
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(realPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			case MENU_PLAYER_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(realPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				
			// For the current track the service seeks to 0 and the cached position is reset. For
			// any other row, or when the service plays a different playlist, only the cache
			// service's stored position for that URI is reset. Rows are redrawn only when
			// something changed.
			case MENU_PLAYER_RESTART_TRACK:
				if ((audioService != null) && (playlist != null)) {
					boolean updatesMade = false;
					
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(realPosition)) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							
						    if (cacheService != null) {
						    	cacheService.setPosition(playlist.getItemUri(realPosition), 0);
						    }
						    
						    updatesMade = true;
						}
						else if (cacheService != null) {
					    	cacheService.setPosition(playlist.getItemUri(realPosition), 0);
							updatesMade = true;
						}
					}
					else if (cacheService != null) {
				    	cacheService.setPosition(playlist.getItemUri(realPosition), 0);
						updatesMade = true;
					}
					
					if (updatesMade) {
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case MENU_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(realPosition);
					if (audioItem != null) {
						
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.getUri());
						}
						else {
							Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
				
			default:
				processed = false;
				break;
			}
	
			if (processed) {
				return true;
			} else {
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set first, since every findViewById below and getListView depend on
		// it.
		setContentView(R.layout.audio_list);
		
		// Show the media controls:
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which the play,
			// pause and seek bar lookups rely on.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
			else {		
				TextView trackTitleTextView = (TextView)controlsView.findViewById(R.id.track_title);
				if (trackTitleTextView != null) {
					// A color the parser rejects is ignored and the title keeps its layout color.
					try {
						trackTitleTextView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Do nothing
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		Analytics.initTrackers(this);
		
		// Resolved once, so later action bar updates in onStart reuse the same theme.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63662_background_image);
		}
		
		// Restores the track info fields and the progress and refresh flags saved by
		// onSaveInstanceState, so a pending fetch or open dialog and a pending spinner survive
		// recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// With saved state this is false, so a recreated screen never autoplays track 0.
		firstLoad = (savedInstanceState == null);
		
		// New load or build requests are made only when the manager is not already loading or
		// expanding; otherwise its pending broadcast will deliver the playlist to
		// PlaylistManagerReceiver.
		if (!Audio63662_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio63662_track_types, R.array.Audio63662_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A saved playlist may be up to one day old, unless track info is being shown or fetched:
				long maxAge = (!showingTrackInfo && (trackInfoItem == null)) ? 86400000L : 0;
				
				Intent intent = new Intent("com.dorvitor.english.Audio63662.PlaylistManager.action.LOAD", null, this,
						Audio63662_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63662_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
				// the second leads to expandPlaylist.
				startService(intent);
			} else {
				// A fixed playlist is built in place from the four arrays with the stored modes,
				// so the list is filled immediately with no service round trip.
				playlist = new PlaylistBuilder(this).setId("Audio63662/playlist_470565_492409_63662")
					.setTracks(this, R.array.Audio63662_track_files, R.array.Audio63662_track_titles,
							R.array.Audio63662_track_descriptions, R.array.Audio63662_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		}
		else {
			// Without saved state these flags would otherwise keep their defaults, so they are
			// recomputed; with saved state the restored values stand.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63662_track_types,
						R.array.Audio63662_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio63662_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		
		LifecycleTracker.onCreate();
		
		EulaChecker.showEulaIfNeeded(this);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    lastRotation = display.getRotation();
		}
		
	}

	/**
	 * Adds items only for a valid playlist index. The track info entry needs a non-null item, and
	 * the ringtone entry also needs telephony. The row position, not the playlist index, is stored
	 * as the item id.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int realPosition = info.position + listOffset;

		if ((playlist != null) && playlist.isValidIndex(realPosition)) {
			final AudioItem selectedItem = playlist.getItem(realPosition);
			
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(MENU_TRACKINFO, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_RINGTONE, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(MENU_NOTIFICATION_SOUND, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(MENU_ALARM_SOUND, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_SHARE, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LICENSE:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACKINFO:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field because onPrepareDialog fills this view each time the dialog is
			// shown, and onSaveInstanceState reads its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView).setPositiveButton(android.R.string.ok, new OnOkClickListener(this)).
				setOnCancelListener(new OnCancelDismissListener(this)).create();
			break;
		case DIALOG_GET_TRACKINFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to a listener given the activity, which can
			// reach trackInfoTask.
			progressDialog.setOnCancelListener(new CancelTaskListener5(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is enabled, the action provider gets a share intent built now; otherwise
		// the share item is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		// Keeping the refresh item and replaying progressPending here covers a spinner requested
		// before the menu existed.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressPending) {
				showProgressIndicator();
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
		// Stopped after super.onDestroy so no further blink callbacks run for this destroyed
		// screen.
		timeBlinker.stop();


		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		// Dropping the service reference lets later null checks treat the screen as disconnected.
		audioService = null;
		
		// Clearing both drawables releases the background bitmap along with this screen.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView l, final View v, final int position,
			final long id) {
		// Same row-to-index conversion as the context menu; negative results are ignored.
		final int realPosition = listOffset + position;

		if (realPosition >= 0) {
			this.playTrack(realPosition);
			Analytics.sendEvent("Audio", "Play", "Audio63662");
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Cases that set processed true return true. Otherwise ActionBarHelper gets the item first,
	 * and the superclass result is returned only if the helper also declines. The shuffle items
	 * apply their mode but report false, so they still pass through that chain.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean processed;
		
		switch (item.getItemId()) {
		
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			processed = true;
			break;
		case R.id.refresh:
			// The list position is saved first so that updateListAdapter, run when the expansion
			// finishes, scrolls back to it.
			this.savePreferences();
			this.expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63662");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			processed = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			processed = true;
			break;
			
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			processed = false;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			processed = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			else {
				processed = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			else {
				processed = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			else {
				processed = false;
			}
			break;
			
		case R.id.goto_current_track:
			if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
				// The playlist index is turned back into a list row by subtracting listOffset.
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
			
		default:
			processed = false;
			break;
			
		}
		
		if (!processed && !ActionBarHelper.handleMenuItem(this, item)) {
			processed |= super.onOptionsItemSelected(item);
		}
		else {
			processed = true;
		}
		
		return processed;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		// Saving on every pause keeps the stored scroll position and current track fresh for the
		// next updateListAdapter call.
		savePreferences();

		retainingConfiguration = false;
	}

	/**
	 * For the info dialog, each of the artist, album, year, stream and description sections shows
	 * its heading, rule and text only when its value is non-empty, and hides all three otherwise.
	 * For the fetch dialog it starts one of three tasks depending on the item.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACKINFO) {
			if (showingTrackInfo && (trackInfoView != null)) {		
				
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)  artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)  artistHeading.setVisibility(View.GONE);
					if (artistLine != null)  artistLine.setVisibility(View.GONE);
					if (artistTextView != null)  artistTextView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)  albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)  albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)  albumHeading.setVisibility(View.GONE);
					if (albumLine != null)  albumLine.setVisibility(View.GONE);
					if (albumTextView != null)  albumTextView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)  yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)  yearHeading.setVisibility(View.GONE);
					if (yearLine != null)  yearLine.setVisibility(View.GONE);
					if (yearTextView != null)  yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)  shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)  shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)  shoutcastTextView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)  descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
					    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					    if (scrollView != null) {
					    	// Posting the scroll waits until the dialog has laid out, so the
					    	// restored offset can be applied to content that exists.
					    	scrollView.post(new ScrollToPositionRunnable9(this, scrollView));
					    }
					}
				}
				else {
					if (descriptionHeading != null)  descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)  descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)  descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACKINFO) {
			AudioItem trackAudioItem = trackInfoItem;
			
			if (trackAudioItem != null) {
				// Live streams are queried remotely by URI, assets are read through an asset file
				// descriptor, and every other item is loaded from its URI.
				if (trackAudioItem.getType().isLiveStream()) {
					trackInfoItem = trackAudioItem;
					ShowTrackInfoListener showInfoListener = new ShowTrackInfoListener(this, trackAudioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(showInfoListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(trackAudioItem.getUri());
				}
				else {
					trackInfoItem = trackAudioItem;
					TrackMetadataCallback2 metadataCallback = new TrackMetadataCallback2(this, trackAudioItem);
					
					if (trackAudioItem.isAsset()) {
						MetadataRetrieverTask localTask = new MetadataRetrieverTask(metadataCallback);
						trackInfoTask = localTask;
						try {
							String path = trackAudioItem.getUri();
							// A null playlist gives no folder. A non-empty folder is prefixed, for
							// example folder "audio" and URI "a.mp3" give "audio/a.mp3".
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if ((folder != null) && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							localTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new FileInfoErrorRunnable(this, trackAudioItem));
							}
						}
					}
					else {
						MetadataLoadTask loadTask = new MetadataLoadTask(metadataCallback);
						trackInfoTask = loadTask;
						loadTask.execute(trackAudioItem.getUri());
					}
				}
			} else {
				// Without an item nothing can be fetched, so an unavailable message is posted and
				// an analytics event records it.
				if (handler != null) {
					handler.post(new TrackInfoUnavailableRunnable2(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_LICENSE) {
			DialogFactory.prepare(dialog);
		}
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes, so the menu
	 * reflects the latest preference values each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null) {
				PlayOrder playOrder = this.getPlaylistMode();
				int itemId = (playOrder == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				
				MenuItem item = shuffleSubMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int itemId;
				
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
					break;
				}
				
				MenuItem item = repeatSubMenu.findItem(itemId);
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

		// The lifecycle tracker's restart hook runs only for expandable playlists.
		if (playlistIsExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied in onResume and then cleared, so the saved scroll state is restored once and not
		// on every later resume.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
	    // The list state is kept in the field as well as put into the bundle.
	    savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read only while the dialog is shown and its view exists; otherwise
		// the previous value is left out of the bundle.
		if (showingTrackInfo && (trackInfoView != null)) {
		    final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the playback service with a START action and registers the three receivers. Each
	 * receiver is registered only while its field is null, and onStop unregisters it and clears
	 * the field again. The closing updateSeekBar disables the seek bar if the service is not
	 * connected yet.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceRequested) {
			serviceRequested = true;
			Intent serviceIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			
			serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// All five player broadcasts go to one receiver, which filters on the action string.
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			
			audioServiceIntentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter extractFilter = new IntentFilter("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			extractFilter.addAction("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			extractFilter.addAction("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			extractFilter.addAction("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			extractFilter.addAction("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.ERROR");
			extractFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, extractFilter);
			}
		}
		
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (this.playlistIsExpandable && !Audio63662_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Unbinding is tied to either flag, and both flags are cleared so the next onStart binds
		// again.
		if (serviceBound || serviceRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceRequested = false;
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
		
		// Clearing the cached views makes the next start look them up afresh.
		trackTitleView = null;
		seekBar = null;
		
		this.hideProgressIndicator();
		
		LifecycleTracker.onStop(this);
		
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	
	/**
	 * Handles the playback service broadcasts only while the service plays this screen's playlist,
	 * so broadcasts about another playlist leave the controls alone. Every state change ends by
	 * redrawing the list rows so they show the new player state.
	 */
	class AudioServiceReceiver extends BroadcastReceiver {
		final Audio63662 activity;
		
        public AudioServiceReceiver(final Audio63662 activity) {
        	this.activity = activity;
        }
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if (activity.isPlayingPlaylist()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra holds an enum constant name; valueOf throws if it is missing
					// or does not match a constant.
					PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.dorvitor.english.extra.STATE"));
					
					switch (state) {
	
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						activity.updatePlayPauseButtons(true);
	
						activity.stopTimeBlink();
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						
						break;
	
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
	
						activity.stopTimeBlink();
	
						// Stopping blanks a real track title but leaves the no_track placeholder
						// in place.
						if ((activity.statusText != null)
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
	
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
	
						activity.stopTimeBlink();
							
						break;
	
					// The paused state starts the time blinker, and stopTimeBlink ends it in the
					// other states.
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
						
					default:
						break;
					}
	
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingTextMessage = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
					// An empty message becomes the no_track text. A real message is blanked while
					// the player is stopped and the title already shows something other than
					// no_track, so a stopped player keeps an empty title.
					if ((nowPlayingTextMessage == null) || (nowPlayingTextMessage.length() == 0)) {
						nowPlayingTextMessage = activity.getString(R.string.no_track);
					}
					else if (activity.audioService != null) {
						if ((activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null)
								&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingTextMessage = "";
						}
					}
					activity.setTrackTitle(nowPlayingTextMessage);
				} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio63662 activity;
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Cache broadcasts need no handling in this screen.
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded playlist replaces the screen's
	 * playlist, takes the stored repeat and shuffle modes, is merged with the service and redrawn.
	 * A playlist that could not be loaded triggers an expansion, and expansion results or
	 * expansion errors hide the spinner.
	 */
	class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio63662 activity;
		
        public PlaylistManagerReceiver(final Audio63662 activity) {
        	this.activity = activity;
        }
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Computed before the playlist is replaced, so it tells whether the service was
				// following the old playlist, or had none, and should therefore switch to the new
				// one.
				boolean playerTracking = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null)
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
				Playlist newPlaylist = Audio63662_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					// The stored modes override those carried by the loaded playlist, so the
					// user's last choice wins over the saved file.
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					
					activity.mergePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.refreshIndicators();
					// A freshly loaded playlist is saved again right away under the same file
					// name.
					activity.savePlaylist();
					
					if (playerTracking) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					
					activity.updateSeekBar();
					
					// A paused player gets its blinking time back after the reload, since
					// updateSeekBar does not start the blinker.
					if ((activity.audioService != null) && activity.isPlayingPlaylist() && (activity.audioService.getState() == PlayerState.Paused)) {
						activity.startTimeBlink();
					}
				}
			}
	        else if ("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expansion follows when no saved playlist could be loaded.
				activity.expandPlaylist();
			}
	        else if ("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					
				boolean playerTracking = (activity.audioService != null)
						&& ((activity.audioService.getPlaylist() == null)
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getPlaylistMode();
	
				Playlist newPlaylist = Audio63662_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);
					
					activity.mergePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.refreshIndicators();
					
					if (playerTracking) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}
			
				activity.hideProgressIndicator();
			}
	        else if ("com.dorvitor.english.Audio63662.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra holds a PlaylistStatus constant name; only ERROR_EXPANDING
					// changes the screen, by hiding the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
						
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop; neither action changes screen state.
	 */
	class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio63662 activity;
		
        public SetRingtoneReceiver(final Audio63662 activity) {
        	this.activity = activity;
        }
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
}
