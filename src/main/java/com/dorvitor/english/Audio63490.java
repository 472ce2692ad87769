/*
 * Screen that lists this module's fixed set of audio tracks and controls a separately running
 * AudioService, both through intents and through a bound reference. onCreate either asks
 * Audio63490_PlaylistManager to load or expand the playlist file, or builds the playlist straight
 * from resource arrays and binds it to the list. onStart binds the service and registers three
 * receivers that push service and manager events back into this activity's fields; onStop unbinds
 * and unregisters them. Repeat mode and play order live in shared preferences and are copied to
 * both the local playlist and the service's copy. Context and options menus add per-track actions
 * such as ringtone, share, track info, download, cache control, pause, stop and rewind.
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
import android.text.format.DateUtils;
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

public class Audio63490 extends SherlockListActivity implements View.OnClickListener {
	
	private static boolean staticFlag = true;
	/**
	 * Shared by all instances. onCreate asks it whether the action bar's home button should act as
	 * "up".
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means the theme is not yet resolved. onCreate fetches it once, and later calls reuse the
	 * value.
	 */
	int themeId = -1;

	/**
	 * Keys for the saved-instance bundle. onSaveInstanceState writes them and onCreate reads them
	 * back.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	
	/**
	 * Dialog ids for showDialog, resolved in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_EULA = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOAD_TRACK_INFO = 3;
	
	/**
	 * Preferences file that holds play order and repeat mode. It is separate from getPreferences,
	 * which stores the list scroll position.
	 */
	private static final String PREFS_NAME = "com.dorvitor.english.AudioActivity";

	/**
	 * PLAYER_STATE and CURRENT_TRACK are written by saveListPosition into getPreferences.
	 * PLAY_ORDER and REPEAT_MODE are written to PREFS_NAME as enum names.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAY_ORDER = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	
	// UI elements
	private ImageView backgroundImage = null; 
	private View trackInfoView = null;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists
	 * and survives recreation through the bundle.
	 */
	private boolean needRefreshAction = false;
	/**
	 * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu then
	 * shows the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady = false;
	private MenuItem refreshMenuItem = null;
	
	// Display info
	private int rotation = -1;
	
	// Data classes
	Playlist playlist = null;
	/**
	 * Null until the service connection supplies it, and cleared in onDestroy. Callers check it,
	 * or check isPlayingPlaylist, which implies it is non-null.
	 */
	AudioService audioService = null;
	/**
	 * When null, the download and delete actions fall back to sending intents to AudioCacheService
	 * instead of calling it directly.
	 */
	AudioCacheService cacheService = null;
	
	// Loaders and tasks
	PlaylistLoader playlistLoader = null;
	private CacheRefreshTaskAlt3 cacheRefreshTask = null;
	
	// Broadcast receivers
	private Audio63490$AudioServiceReceiver audioServiceReceiver = null;
	private Audio63490$SetRingtoneReceiver setRingtoneReceiver = null;
	private Audio63490$PlaylistManagerReceiver playlistManagerReceiver = null;
	
	// Audio state variables
	private boolean bindRequested = false;
	/**
	 * These default to false, so the ringtone, notification and alarm items are neither added to
	 * the context menu nor acted on. Share defaults to true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Added to a list position to get the playlist index, and subtracted going the other way. It
	 * is 0 and nothing in this class changes it, so positions and indices match.
	 */
	private int listOffset = 0;
	
	
	// Player information
	private Parcelable listState;
	/**
	 * Last text passed to setTrackTitle. The service receiver compares it with the "no track"
	 * string, and it is saved as "StatusText".
	 */
	String statusText;
	private ImageButton playButton = null;
	private ImageButton pauseButton = null; 
	private TextView trackTitleView = null;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * onStop then saves the file, and onRestart reports to LifecycleTracker.
	 */
	private boolean playlistExpandable = false;

	
	// Flags
	boolean blinkHidden = false;
	boolean cacheServiceBound;
	
	// Get a handler that can be used to post to the main thread
	private final Handler handler = new Handler();

	// Service connection
	private ServiceConnection serviceConnection = new AudioServiceConnection21(this);
	/**
	 * bindRequested stops onStart and playTrack from issuing a second bindService while one is
	 * pending. onStop clears both flags, whether the binding completed or is still pending.
	 */
	boolean serviceBound = false;
	private ServiceConnection cacheConnection = new CacheServiceConnection55(this);
	/**
	 * True only for a fresh start with no saved state. bindPlaylist uses it once to start track 0
	 * when the service is idle on another list.
	 */
	boolean firstLoad = false;
	
	// TextViews (no need to get references until needed)
	TextView timeCurrent = null;
	private TextView timeTotal = null;
	
	// SeekBar
	SeekBar seekBar = null;
	
	// Track Info
	boolean showingTrackInfo = false;
	/**
	 * The background metadata task currently running, if any. onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask = null;
	/**
	 * Item whose info the loading dialog should fetch. It is set before
	 * showDialog(DIALOG_LOAD_TRACK_INFO) and saved across recreation so the load can be restarted.
	 */
	AudioItem pendingTrackItem = null;
	private boolean retainingInstance = false;
	String trackInfoTitle = null;
	String trackInfoAlbum = null;
	String trackInfoArtist = null;
	String trackInfoYear = null;
	String trackInfoShoutcast = null;
	String trackInfoDescription = null;
	int trackInfoScrollY = 0;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast is reused, so quick taps on the shuffle or repeat box replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

	/**
	 * Builds the "listening to" text for one item. Example: title "Song", artist "A", no album,
	 * year "2001" gives "Song (A, 2001)", then " " plus the path when shouldShareUri. A null item
	 * still goes through the listening_to format with an empty name.
	 */
	private String describeItem(AudioItem item) {
		String itemName = "";
		if (item != null) {
			itemName = item.getTitle();
			// With no title, the name is the path alone; artist, album and year are then not
			// shown.
			if (itemName == null || itemName.length() <= 0) {
				// A title-less item falls back to its uri, or to "" when the uri is empty too. The
				// share-uri suffix below is then not added.
				itemName = item.getUri();
				if (itemName != null && itemName.length() > 0) {
					itemName = item.getUri();
				} else {
					itemName = "";
				}
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
	
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
	
				// The parenthesis appears only when at least one part is present. Parts go in the
				// order artist, album, year, separated by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					itemName += " (";
					if (hasArtist) {
						itemName += artist;
						if (hasAlbum) {
							itemName += ", " + album;
						}
						if (hasYear) {
							itemName += ", " + year;
						}
					} else if (hasAlbum) {
						itemName += album;
						if (hasYear) {
							itemName += ", " + year;
						}
					} else if (hasYear) {
						itemName += year;
					}
					itemName += ")";
				}
	
				if (item.shouldShareUri()) {
					if (itemName.length() > 0) {
						itemName += " ";
					}
					itemName += item.getUri();
				}
			}
		}
		String txt = getString(R.string.listening_to, itemName);
		return txt;
	}

	/**
	 * Shows the pause button and hides play only when the caller says "playing" and the service
	 * holds this activity's playlist; in every other case it does the reverse. Buttons are looked
	 * up on first use and cached.
	 */
	void updatePlayControls(boolean playing) {
		if (playing && isPlayingPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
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
	 * True only when the cache service is bound, the uri is non-empty, and a file exists at the
	 * path the service maps that uri to.
	 */
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Asks SetRingtoneService to apply the track at position as the given RingtoneManager type. It
	 * checks, in order: external storage is mounted, a playlist exists, the index holds an item,
	 * the item is not a live stream, and for TYPE_RINGTONE the device has a phone radio. Each
	 * failed check shows a toast instead. The intent carries the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int position, int type) {
		String sdCardStatus = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// It is a live stream, cannot set as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent serviceIntent = new Intent(
									this,
									SetRingtoneService.class);
							serviceIntent.putExtra(
									"com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
									item);
							serviceIntent.putExtra(
									"com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							serviceIntent.putExtra(
									"com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
									type);
							this.startService(serviceIntent);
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

	/**
	 * Attaches the playlist to the list. The first call creates a PlaylistAdapter; later calls
	 * swap the playlist into the existing adapter, which is assumed to be a PlaylistAdapter. A
	 * null listView skips everything, including the firstLoad check.
	 */
	void bindPlaylist(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
							R.layout.audio_list_row_audio63490));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restores the scroll position that saveListPosition stored as first visible row and
			// its pixel offset. Both default to 0, meaning the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// If the service is not connected yet, firstLoad stays true, so a later call can still
			// do the one-time autostart.
			if (firstLoad && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only when the service is idle and holds a different playlist.
				if (audioService.isIdle()
						&& !samePlaylist) {
					playTrack(0);
				}
				firstLoad = false;
			}
		}
	}
	
	void updateShuffleIndicator(PlayOrder order) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (order) {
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
	 * Applies the order to the activity's playlist and to the service's playlist, reshuffling each
	 * one on SHUFFLE. It then updates the indicator, stores the order's name under PLAY_ORDER, and
	 * toasts. A null or empty toastText, as the options menu passes, shows no toast.
	 */
	private void setShuffleMode(PlayOrder mode, String toastText) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist oldServicePlaylist = null;
		if (audioService != null) {
			oldServicePlaylist = audioService.getPlaylist();
		}
		if (oldServicePlaylist != null) {
			oldServicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// The service's list is not reshuffled when isSamePlaylist reports it matches the
				// activity's list; that list was already shuffled above.
				boolean sameList = false;
				if (playlist != null) {
					sameList = oldServicePlaylist.isSamePlaylist(playlist);
				} else {
					sameList = false;
				}
				if (!sameList) {
					oldServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PLAY_ORDER, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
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
	 * Sets the mode on the service and on the local playlist independently, so either one may be
	 * absent. The stored REPEAT_MODE is what getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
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
	 * Starts playback at position. It marks the index current, hands the playlist to the service,
	 * and starts the service with the play action and TRACK_INDEX. The item is read from the list
	 * adapter, so an adapter must already be set. Without a bound service nothing is sent,
	 * although the playlist's current index still moves.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem trackItem = (AudioItem) getListAdapter().getItem(
				position);
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService
							.getClass());
			audioIntent.putExtra(
					"com.dorvitor.english.extra.TRACK_INDEX", position);
			startService(audioIntent);
			// Clearing the cached view makes refreshSeekBar set the title from the service's
			// now-playing text again.
			trackTitleView = null;
			// If not bound yet, binds with the same intent and sets bindRequested, so onStart does
			// not issue a second bind while this one is pending.
			if (!serviceBound) {
				bindRequested = true;
				bindService(audioIntent, serviceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Hands p to the service while keeping the service's place in it. If the service holds a
	 * different object that isSamePlaylist with p, the current index is copied when the item there
	 * still equals the service's current item; otherwise it is found by item, then by uri.
	 * Example: the service is on index 3 playing X, and the reloaded p has X at 5. If the
	 * service's index-3 item is no longer X, p.indexOf(X) gives 5. If the service holds an
	 * unrelated list, the method returns without touching the service.
	 */
	void mergePlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if (oldServicePlaylist != null) {
				// Service is maintaining playlist, needs special handling.
				if (oldServicePlaylist != playlist) {
					if (oldServicePlaylist.isSamePlaylist(p)) {
						int newPosition = oldServicePlaylist.getCurrentIndex();
						if (newPosition != -1) {
							AudioItem prevItem = oldServicePlaylist
									.getItem(newPosition);
							if (!AudioItem.isSame(prevItem, audioService
									.getCurrentItem())) {
								// Don't consider position valid.
								newPosition = -1;
							}
						}

						// Find the last item that was played:
						if (newPosition == -1) {
							AudioItem prevItem = audioService.getCurrentItem();
							if (prevItem != null) {
								newPosition = p.indexOf(prevItem);
								if (newPosition == -1) {
									String prevPath = prevItem.getUri();
									newPosition = p.indexOfUri(prevPath);
								}
							}
						}
						// An index of -1, or one past the end of p, leaves p's current index
						// unchanged.
						if (p.isValidIndex(newPosition)) {
							p.setCurrentIndex(newPosition);
						}
					} else {
						return;
					}
				}
				// Copies the service's player state into p, so list rows show play or pause for
				// the merged list.
				p.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(p);
			audioService.refresh();
		}
	}
	
	void setTotalTimeText(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}
	
	/**
	 * Counts as a phone unless telephony reports PHONE_TYPE_NONE. A missing TelephonyManager also
	 * counts as a phone.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = true;
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Only the three RingtoneManager types are accepted. Any other value throws
	 * IllegalArgumentException, including when it is used just to build a toast message.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	void setCurrentTimeText(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}
	
	/**
	 * statusText is stored even when the view cannot be found, so saved state and the receivers
	 * still see the latest title.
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
	
	/**
	 * Builds the text to share in three steps. First, when the service is prepared, it uses the
	 * service's now-playing text (skipping an empty or "no track" value), plus the current item's
	 * uri if it may be shared. Otherwise, if the local playlist has a current index, it uses
	 * describeItem on that item. If the text is still empty, it falls back to "listening to" plus
	 * the action bar title.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = null;
		
		// Get item description
		String nowPlayingTxt = "";
		if (audioService != null && audioService.isPrepared()) {
			// Something is currently playing
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null) {
				if (nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					nowPlayingTxt = getString(R.string.listening_to, nowPlaying);
				}
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri()) {
				if (nowPlayingTxt.length() > 0) {
					nowPlayingTxt += " ";
				}
				nowPlayingTxt += currentItem.getUri();
			}
		} else if (playlist != null) {
			// List is being displayed (maybe highlight has been changed by scrolling, but something might be loaded)
			if (playlist.getCurrentIndex() != -1) {
				nowPlayingTxt = describeItem(playlist.getCurrentItem());
			}
		}
		if (nowPlayingTxt.length() == 0) {
			nowPlayingTxt = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		
		shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingTxt);
		
		return shareIntent;
	}

	/**
	 * When the refresh item does not exist yet, only the flag is set, and onCreateOptionsMenu
	 * calls this again once the item is found.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Clears the deferred flag too, so a menu created later does not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds an empty playlist with this screen's fixed id and current modes, and publishes it as
	 * the manager's current playlist. It then asks the manager to fill it from the four resource
	 * arrays and save it to the json file afterwards. The answer reaches PlaylistManagerReceiver
	 * as PLAYLIST_EXPANDED or ERROR, and the refresh spinner stays on until then.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.dorvitor.english.Audio63490.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio63490_PlaylistManager.class);
		Playlist p = new PlaylistBuilder(
				this)
				.setId(
						"Audio63490/playlist_470565_492409_63490")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder()).setRepeatMode(
						getRepeatMode()).setOwner(
						getClass().getName()).build();
		if (p != null) {
			Audio63490_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63490_track_files);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63490_track_titles);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63490_track_descriptions);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63490_track_types);
			intent.putExtra(
					"com.dorvitor.english.PlaylistManager.extra.FILENAME",
					"Audio63490_playlist.json");
			intent
					.putExtra(
							"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindPlaylist(getListView());
		}
	}
	
	/**
	 * Stored preferences win. getString returns the OFF name when nothing is stored, and valueOf
	 * never returns null, so the playlist and service fallbacks are only reached when
	 * getSharedPreferences returns null. Stored text that names no constant makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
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
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder
					.valueOf(prefs.getString(
							PLAY_ORDER,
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
	 * Records the first visible row and its top offset in pixels. Example: row 7 scrolled 20 px
	 * above the list edge is stored as listIndex 7, listTop -20, which bindPlaylist passes back to
	 * setSelectionFromTop. The playlist's player state and current index are also stored when a
	 * playlist exists.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Publishes the activity's playlist to the manager before starting it, because the SAVE intent
	 * names only the file, not the list.
	 */
	final void savePlaylistFile() {
		Intent intent = new Intent(
				"com.dorvitor.english.Audio63490.PlaylistManager.action.SAVE",
				null,
				this,
				Audio63490_PlaylistManager.class);
		intent
				.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.FILENAME",
						"Audio63490_playlist.json");
		Audio63490_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * False when either side is null. Otherwise it is decided by Playlist.isSamePlaylist, not by
	 * object identity.
	 */
	final boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	
	/**
	 * Looks the bar up on every call, because onStop clears the reference. When the service holds
	 * this playlist and is prepared, max becomes the duration and the time texts come from the
	 * service, with -1 shown as 0:00. While playing, progressRunnable is posted after 1000 ms. The
	 * change listener is reinstalled on each call, and the bar is disabled when another list or no
	 * service is active.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();

					seekBar.setMax(duration);
					// The title is set only when the cached view was cleared, for example by
					// playTrack or onStop, so a title shown meanwhile is not overwritten on every
					// refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int prog = audioService.getPosition();
					if (prog != -1) {
						seekBar.setProgress(prog);
						setCurrentTimeText(TimeFormatter.format(prog));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Schedule a seek bar update if already playing.
						seekBar.postDelayed(progressRunnable,
								1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar
						.setOnSeekBarChangeListener(new ProgressSeekListenerAlt(this));
				// Runs whether or not the service is prepared, so the buttons match isPlaying even
				// before a duration is known.
				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Unlike refreshSeekBar, this reuses the cached bar and only zeroes the progress and current
	 * time.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * stopBlinking stops this ticker and forces the current-time view visible.
	 * startBlinking starts it, and the service receiver calls that for the Paused state.
	 */
	ProgressTicker2 progressTicker = new ProgressTicker2(
			new ToggleVisibilityRunnable(this));

	/**
	 * Does nothing until setCurrentTimeText has found timeCurrent. In that case the ticker keeps
	 * running.
	 */
	void stopBlinking() {
		if (progressTicker != null && timeCurrent != null) {
			progressTicker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	void startBlinking() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Posted by refreshSeekBar one second after playback is seen.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable20(
			this);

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
	 * Routes the player bar and indicator taps. Play pushes the playlist to the service and starts
	 * it at the playlist's current index, or 0 without a playlist. Pause and stop just send the
	 * service's actions. Prev and next move the service when it holds this playlist; otherwise
	 * they only move the local highlight and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					// Tell service to start playing audio track
					Intent audioIntent = new Intent(audioService.getPlayAction(),
							null, this, audioService
									.getClass());
					// Set player state
					audioIntent.putExtra(
							"com.dorvitor.english.extra.TRACK_INDEX",
							(playlist != null) ? playlist
									.getCurrentIndex() : 0);
					audioIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63490");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					// isPlayingPlaylist returned true, so audioService is non-null here.
					Intent i = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
				PlayOrder playOrder = getPlayOrder();
				if (playOrder == PlayOrder.SEQUENTIAL) {
					playOrder = PlayOrder.SHUFFLE;
				} else {
					playOrder = PlayOrder.SEQUENTIAL;
				}
				String text = "";
				if (playOrder == PlayOrder.SHUFFLE) {
					text = getString(R.string.audio_shuffle_is_on);
				} else {
					text = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(playOrder, text);
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
				// naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * A menu item's id is the list position it was added with, and adding listOffset gives the
	 * playlist index. The group id picks the action. Every listed group counts as handled even
	 * when its permission flag or a null playlist blocks it; other groups, and id -1, go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		if (id != -1) {
			id += listOffset;
			switch (item.getGroupId()) {
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each gated
				// by its permission flag.
				case 1:
					// Set as ringtone
					if (ringtoneAllowed) {
						setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				case 2:
					// Set as notification sound
					if (notificationAllowed) {
						setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				case 3:
					// Set as alarm sound
					if (alarmAllowed) {
						setRingtone(id, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				case 4:
					// Shares this item's own description rather than the now-playing text that
					// createShareIntent would use.
					if (shareAllowed) {
						Intent i = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String nowPlayingTxt = describeItem(audioItem);
								if (nowPlayingTxt.length() == 0) {
									nowPlayingTxt = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, nowPlayingTxt);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					handled = true;
					break;
				// Stores the item and shows the loading dialog. onPrepareDialog then starts the
				// metadata task for pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							pendingTrackItem = audioItem;
							showDialog(DIALOG_LOAD_TRACK_INFO);
						}
					}
					handled = true;
					break;
				// Download and then play. Live streams and non-cacheable items are skipped. The
				// bound cache service is called directly, otherwise a DOWNLOAD intent with
				// AUTOPLAY true is sent.
				case 11:
					// Download & play:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.getUri(), false,
											true);
								} else {
									Intent intent = new Intent(
											"com.dorvitor.english.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.dorvitor.english.extra.FROM_URI",
											audioItem.getUri());
									intent.putExtra(
											"com.dorvitor.english.extra.AUTOPLAY",
											true);
									startService(intent);
								}
								Analytics.sendEvent("Audio", "Play", "Audio63490");
							}
						}
					}
					handled = true;
					break;
				// Same as group 11, but with autoplay off, and no analytics event is sent.
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(audioItem.getUri(), false,
											false);
								} else {
									Intent intent = new Intent(
											"com.dorvitor.english.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.dorvitor.english.extra.FROM_URI",
											audioItem.getUri());
									intent.putExtra(
											"com.dorvitor.english.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					handled = true;
					break;
				// Groups 14 and 15 both play the chosen track and log the same event.
				case 14:
					playTrack(id);
					Analytics.sendEvent("Audio", "Play", "Audio63490");
					handled = true;
					break;
				case 15:
					playTrack(id);
					Analytics.sendEvent("Audio", "Play", "Audio63490");
					handled = true;
					break;
				// Pauses only when the service holds this playlist and the chosen row is its
				// current track; any other row does nothing.
				case 16:
					if (audioService != null && playlist != null) {
						Playlist oldServicePlaylist = audioService.getPlaylist();
						boolean playListMatched = playlist
								.isSamePlaylist(oldServicePlaylist);
						boolean isSelectedItem = false;
						if (playListMatched) {
							isSelectedItem = playlist.isCurrentIndex(id);
						}
						if (playListMatched && isSelectedItem) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent i = new Intent(
									audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(i);
						}
					}
					handled = true;
					break;
				// Stop follows the same rule as pause: it acts only on the service's current track
				// of this playlist.
				case 17:
					if (audioService != null && playlist != null) {
						Playlist oldPlaylist = audioService.getPlaylist();
						boolean playListMatched = playlist
								.isSamePlaylist(oldPlaylist);
						boolean isSelectedItem = false;
						if (playListMatched) {
							isSelectedItem = playlist.isCurrentIndex(id);
						}
						if (playListMatched && isSelectedItem) {
							audioService.refresh();
							audioService.setAutoResume(false);
							Intent i = new Intent(
									audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(i);
						}
					}
					handled = true;
					break;
				// Rewinds to 0. For the service's current track it seeks the player and resets the
				// cached position. For other rows only the cached position is reset, which needs
				// the cache service. The list redraws only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						Playlist oldPlaylist = audioService.getPlaylist();
						boolean updated = false;
						boolean playListMatched = playlist
								.isSamePlaylist(oldPlaylist);
						boolean isSelectedItem = false;
						if (playListMatched) {
							isSelectedItem = playlist.isCurrentIndex(id);
						}
						if (playListMatched && isSelectedItem) {
							// Set playback position to the beginning
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPosition(playlist
										.getItemUri(id), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(
									id), 0);
							updated = true;
						}
						if (updated) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when the service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent(
										"com.dorvitor.english.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.dorvitor.english.extra.FROM_URI",
										audioItem.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the layout and player bar, wires the buttons, applies the theme, and restores saved
	 * dialog and title state. It then obtains the playlist in one of three ways: a LOAD request to
	 * the manager, a direct build from resources, or waiting on a manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		// Inflates the player controls into the stub. If inflation yields no view, the stub is
		// hidden, and the lookups below then find no buttons and skip them.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View playBar = stub.inflate();
			if (playBar == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView tv = (TextView)playBar.findViewById(R.id.track_title);
				if (tv != null) {
					try {
						// A parse failure is ignored, and the title keeps its layout color.
						tv.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {
						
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
		
		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicatorBox != null) {
			shuffleIndicatorBox.setOnClickListener(this);
		}

		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicatorBox != null) {
			repeatIndicatorBox.setOnClickListener(this);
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

		boolean gotTrackInfo = false;

		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(),
					R.drawable.audio63490_background_image);
		}

		// Track info is restored field by field. showingTrackInfo or a pending item marks
		// gotTrackInfo, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(SHOWING_TRACK_INFO)) {
				showingTrackInfo = savedInstanceState
						.getBoolean(SHOWING_TRACK_INFO);
				if (showingTrackInfo) {
					gotTrackInfo = true;
				}
			}
			if (savedInstanceState.containsKey(GETTING_TRACK_INFO)) {
				pendingTrackItem = (AudioItem) savedInstanceState
						.getParcelable(GETTING_TRACK_INFO);
				if (pendingTrackItem != null) {
					gotTrackInfo = true;
				}
			}
			if (savedInstanceState.containsKey(TRACK_INFO_TITLE)) {
				trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			}
			if (savedInstanceState.containsKey(TRACK_INFO_ALBUM)) {
				trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			}
			if (savedInstanceState.containsKey(TRACK_INFO_ARTIST)) {
				trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			}
			if (savedInstanceState.containsKey(TRACK_INFO_YEAR)) {
				trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			}
			if (savedInstanceState.containsKey(TRACK_INFO_SHOUTCAST)) {
				trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			}
			if (savedInstanceState.containsKey(TRACK_INFO_DESCRIPTION)) {
				trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			}
			if (savedInstanceState.containsKey(TRACK_INFO_SCROLL_Y)) {
				trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y);
			} else {
				trackInfoScrollY = 0;
			}

			if (savedInstanceState.containsKey("StatusText")) {
				statusText = savedInstanceState
						.getString("StatusText");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
			}
			if (savedInstanceState
					.containsKey(START_PROGRESS_WHEN_ACTION_READY)) {
				startProgressWhenReady = savedInstanceState
						.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			}
			if (savedInstanceState.containsKey(NEED_REFRESH_ACTION)) {
				needRefreshAction = savedInstanceState
						.getBoolean(NEED_REFRESH_ACTION);
			}
			if (savedInstanceState.containsKey(PLAYLIST_IS_EXPANDABLE)) {
				playlistExpandable = savedInstanceState
						.getBoolean(PLAYLIST_IS_EXPANDABLE);
			}
		}
		
		// Only a fresh start may autoplay; recreation after rotation must not restart playback.
		if (savedInstanceState == null) {
			firstLoad = true;
		}

		// When the manager is idle and the track list is expandable, a LOAD is requested, and the
		// result arrives in PlaylistManagerReceiver. maxAge is 0 when track info was showing or
		// loading, otherwise one day (86,400,000 ms).
		if (!Audio63490_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean builtIn = Playlist
					.isExpandable(
							this,
							R.array.Audio63490_track_types,
							R.array.Audio63490_track_files);
			playlistExpandable = builtIn;
			if (playlistExpandable) {
				// If there are any streamed items in the list, and there is
				// refresh
				// functionality enabled, show the refresh button
				needRefreshAction = true;

				// Refresh the playlist in background, unless showing or
				// reloading track info.
				long maxAge = ((showingTrackInfo || gotTrackInfo) ? 0
						: DateUtils.DAY_IN_MILLIS);
				
				Intent intent = new Intent(
						"com.dorvitor.english.Audio63490.PlaylistManager.action.LOAD", null,
						this, Audio63490_PlaylistManager.class);
				intent
						.putExtra(
								"com.dorvitor.english.PlaylistManager.extra.FILENAME",
								"Audio63490_playlist.json");
				intent
						.putExtra(
								"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
								maxAge);
				startService(intent);
			} else {
				// A non-expandable list is built straight from the four resource arrays and bound
				// at once, with no manager round trip.
				playlist = new PlaylistBuilder(
						this)
						.setId(
								"Audio63490/playlist_470565_492409_63490")
						.setTracks(
								this,
								R.array.Audio63490_track_files,
								R.array.Audio63490_track_titles,
								R.array.Audio63490_track_descriptions,
								R.array.Audio63490_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlayOrder()).setRepeatMode(
								getRepeatMode()).setOwner(
								getClass().getName()).build();
				bindPlaylist(listView);
			}
		} else {
			// The manager is already loading or expanding and will broadcast its result. Only on a
			// fresh start are the refresh flags recomputed, since otherwise they came from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist
						.isExpandable(
								this,
								R.array.Audio63490_track_types,
								R.array.Audio63490_track_files);
				playlistExpandable = needRefreshAction;
			}
			// Restores the spinner for an expansion still in progress, deferred until the menu
			// exists.
			if (Audio63490_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();


		EulaChecker.showEulaIfNeeded(this);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
	}

	/**
	 * Adds per-track items for a valid playlist index, each with the row position as its id and
	 * the group number that onContextItemSelected switches on. Track info needs a non-null item,
	 * and the ringtone item also needs a phone device.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int id = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(id)) {
			AudioItem item = playlist.getItem(id);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE,
							R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isPhoneDevice()) {
				menu.add(1, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider)
						item.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					actionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);	
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds each dialog once. Per-show content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_EULA:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				AlertDialog.Builder audioTrackInfoDialogBuilder = new AlertDialog.Builder(
						this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(
								android.R.string.ok, new ClickResetListenerAlt(this))
						.setOnCancelListener(new CancelResetListenerAlt(this));
				dialog = audioTrackInfoDialogBuilder.create();
				break;
			case DIALOG_LOAD_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new CancelLoadListenerAlt(this));
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
  /**
   * Stops the blink ticker, cancels any metadata task, and drops the background image's drawables
   * along with the service reference.
   */
  @Override
  protected void onDestroy() {
    LifecycleTracker.onDestroy(this);
    super.onDestroy();
    progressTicker.stop();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * Taps play the tapped row's track immediately.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    int index = position + listOffset;
    if (index >= 0) {
      playTrack(index);
      Analytics.sendEvent("Audio", "Play", "Audio63490");
    }
    super.onListItemClick(l, v, position, id);
  }

	/**
	 * Handles the options menu. The shuffle items leave itemMatched false, so they still pass on
	 * to ActionBarHelper and the superclass. The repeat items count as matched only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemMatched = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i);
				}
				itemMatched = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				
				Analytics.sendEvent("Audio", "Refresh", "Audio63490");
				
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				
				itemMatched = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				itemMatched = true;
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
					itemMatched = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					itemMatched = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					itemMatched = true;
				}
				break;
			case R.id.goto_current_track:
				// Scrolls to the service's current track, converting its playlist index back to a
				// list position.
				if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				itemMatched = true;
				break;
		}
		if (!itemMatched) {
			if (ActionBarHelper.handleMenuItem(this, item)) {
				itemMatched = true;
			} else {
				itemMatched = super.onOptionsItemSelected(item);
			}
		}
		return itemMatched;
	}
	
  /**
   * Saves the scroll position and track state on every pause, so bindPlaylist can restore them
   * later.
   */
  @Override
  protected void onPause() {
    LifecycleTracker.onPause(this);
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
	
  /**
   * Fills dialogs each time they are shown. For DIALOG_TRACK_INFO, each metadata section's
   * heading, divider and text are hidden when the value is empty, and shown and filled otherwise.
   * For DIALOG_LOAD_TRACK_INFO, a background task matching the item's kind is started, so every
   * showDialog call starts a new task.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView
              .findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          // Album
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = ((TextView) trackInfoView
              .findViewById(R.id.album_text));
          if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          // Artist
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = ((TextView) trackInfoView
              .findViewById(R.id.artist_text));
          if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          // Shoutcast
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = ((TextView) trackInfoView
              .findViewById(R.id.shoutcast_text));
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
        	  if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
              }
              if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
              }
              if (shoutcastTextView != null) {
            	  shoutcastTextView.setVisibility(View.GONE);
              }
          } else {
              if (shoutcastHeading != null) {
            	  shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
            	  shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastTextView != null) {
            	  shoutcastTextView.setText(trackInfoShoutcast);
            	  shoutcastTextView.setVisibility(View.VISIBLE);
              }
          }
          // Year
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = ((TextView) trackInfoView
              .findViewById(R.id.year_text));
          if (trackInfoYear == null || trackInfoYear.length() <= 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          // Description
          View descriptionHeading = trackInfoView
              .findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView
              .findViewById(R.id.description_line);
          TextView descriptionTextView = ((TextView) trackInfoView
              .findViewById(R.id.description_text));
          if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setVisibility(View.GONE);
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              
              // Restore scroll position of the dialog:
              ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              // The saved offset can only be applied after layout, so it is posted to the scroll
              // view's queue.
              if (scrollView != null) {
            	// Need to wait until dialog has fully layed out before
            	// setting to last scroll position
            	scrollView.post(new ScrollToRunnableAlt(this, scrollView));
              }
            }
          }
        }
        break;
      case DIALOG_LOAD_TRACK_INFO:
        AudioItem item = pendingTrackItem;
        if (item != null) {
          // Live streams go to RemoteTrackInfoTask with their uri. Assets are read through a file
          // descriptor, and other items through MetadataLoadTask with their uri.
          if (item.getType().isLiveStream()) {
            // Load the stream metadata in a background task
            pendingTrackItem = item;
            ShowOnlineInfoCallback showOnlineInfo = new ShowOnlineInfoCallback(this, item);
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(showOnlineInfo);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] {
              item.getUri()
            });
          } else {
            pendingTrackItem = item;
            // Load the track metadata in a background task
            ShowMetadataCallback2 showDialog = new ShowMetadataCallback2(this, item);
            if (item.isAsset()) {
              // Asset
              MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(showDialog);
              trackInfoTask = retrieverTask;
              try {
                // Example: playlist folder "audio" and uri "a.mp3" give the asset path
                // "audio/a.mp3". A null or empty folder leaves the uri as it is.
                String assetPath = item.getUri();
                String assetFolder = playlist != null ? playlist.getFolder() : null;
                if (assetFolder != null && !"".equals(assetFolder)) {
                  assetPath = assetFolder + "/" + assetPath;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                retrieverTask.execute(new AssetFileDescriptor[] {
                  afd
                });
              } catch (IOException e) {
                // If the asset cannot be opened, the task and pending item are cleared, and the
                // error is shown by a posted runnable after this call returns.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  ShowTrackInfoErrorTaskAlt3 task = new ShowTrackInfoErrorTaskAlt3(this, item);
                  handler.post(task);
                }
              }
            } else {
              // Remote
              MetadataLoadTask loadTask = new MetadataLoadTask(showDialog);
              trackInfoTask = loadTask;
              loadTask.execute(new String[] {
                item.getUri()
              });
            }
          }
        } else {
          // No item to load: a posted runnable reports it, and analytics records the case.
          if (handler != null) {
            handler.post(new TrackInfoToastRunnableAlt2(this));
          }
          Analytics
              .trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
      case DIALOG_EULA:
        DialogFactory.prepare(dialog);
        break;
    }
  }

	/**
	 * Checks the submenu entries that match the stored play order and repeat mode each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int shuffleMode = (getPlayOrder() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem checkedMenuItem = subMenu.findItem(shuffleMode);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int repeatItem = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItem = R.id.repeat_mode_all;
					break;
				}
				MenuItem checkedMenuItem = subMenu.findItem(repeatItem);
				if (checkedMenuItem != null) {
					checkedMenuItem.setChecked(true);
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
	
  /**
   * The list's own saved state is kept until onResume, which applies it once and clears it.
   */
  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
    listState = state.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (listState != null) {
      // restore listView state
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }
    LifecycleTracker.onResume(this);
  }

  /**
   * Marks a configuration-change recreation; onPause clears the flag again.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }

  // Save the activity state when it's going to stop.
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);

    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
    }
    savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
    	View scrollView = trackInfoView.findViewById(R.id.scrollview);
    	if (scrollView != null) {
    		// Save scroll position
    		trackInfoScrollY = scrollView.getScrollY();
    		savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
    	}
    }
    savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
    savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
        startProgressWhenReady);
    savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
    savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

	/**
	 * Binds the service when no binding exists or is pending, using the START action. It registers
	 * each receiver only if its field is null; onStop resets those fields, so each start registers
	 * them exactly once. It ends with refreshSeekBar, so the controls reflect the service as soon
	 * as it is available.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		// Get the current player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Get the audio service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.dorvitor.english.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63490$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register Setting Ringtone broadcast receiver
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63490$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register Audio Playlist manager broadcast receiver
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63490$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update audio player controls
		refreshSeekBar();

		Analytics.trackScreen(this, "Audio");
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It
	 * cancels the cache task and unbinds even a pending binding, leaving the service itself
	 * running. It unregisters all three receivers and clears the cached title and seek bar views
	 * so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Save playlist if needed:
		if (playlistExpandable) {
			if (!Audio63490_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Leave service running & only unbind
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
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

	@Override
	protected void onUserLeaveHint() {
	}
}
