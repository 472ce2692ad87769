/*
 * Shows a playlist built from resource arrays in a list, with play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService and an AudioCacheService mostly through
 * start-service intents. onCreate either builds the playlist directly or, for an expandable one,
 * asks Audio63669_PlaylistManager to load it and waits for the broadcasts. Those broadcasts call
 * back into applyPlaylist, refreshListAdapter, updateSeekBar and the title helpers here.
 * Package-private fields such as audioService, playlist, seekBar and statusText are shared with
 * the receivers and helper objects. Before each play request the displayed playlist is handed to
 * the service with setPlaylist followed by refresh.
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

/**
 * List screen for the Audio63669 playlist. It binds to AudioService and registers three broadcast
 * receivers in onStart, and releases all of them in onStop. Repeat and shuffle modes are stored as
 * enum names in the "com.dorvitor.english.AudioActivity" preferences file.
 */
public class Audio63669 extends SherlockListActivity implements
		View.OnClickListener {
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private static boolean autoStartEnabled = true; 
	/**
	 * -1 means the theme has not been resolved yet; onCreate fills it in from ActionBarHelper only
	 * once.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	private Audio63669$AudioServiceReceiver audioServiceReceiver;
	private Audio63669$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63669$PlaylistManagerReceiver playlistManagerReceiver;
	private Toast toast = null;
	/**
	 * Null until the service connection provides it and again after onDestroy, so callers here
	 * check it before use.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection reports back, so onStart and
	 * playTrack don't bind twice; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean blinkHidden = false;
	boolean cacheServiceBound;
	/**
	 * True only after an onCreate without saved state; refreshListAdapter consumes it once to
	 * decide whether to start the first track.
	 */
	boolean needsPlaylistSync;
	
	private final Handler handler = new Handler();
	AudioCacheService audioCacheService;
	Playlist playlist;

	PlaylistLoader activeTask;

	/**
	 * Added to list positions to get playlist indices, and subtracted again when scrolling the
	 * list to a track.
	 */
	private int listOffset;
	CacheRefreshTask13 cacheRefreshTask;
	/**
	 * List scroll state taken in onRestoreInstanceState and applied once in onResume, then
	 * cleared.
	 */
	private Parcelable listState;
	/**
	 * Stays -1 until updateDisplayRotation reads the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The view fields below are looked up lazily on first use; onStop drops trackTitleView and
	 * seekBar so the next use looks them up again.
	 */
	private TextView timeTotalView;
	TextView timeCurrentView;
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress made before the options menu created
	 * refreshMenuItem; onCreateOptionsMenu honours it.
	 */
	private boolean refreshInProgress;

	/**
	 * Copy of the title last set through setTrackTitle; it is saved in instance state, and the
	 * receivers compare it with the no-track string.
	 */
	String statusText;
	/**
	 * Whether the playlist comes from Audio63669_PlaylistManager rather than straight from the
	 * resource arrays; it decides the refresh action and the save in onStop.
	 */
	private boolean playlistExpandable;

	// Variables for track info dialog
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and restored through
	 * ScrollRestoreRunnable when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog for dialog 3 reads it, and it is saved in
	 * instance state so a recreated activity knows a fetch was under way.
	 */
	AudioItem pendingTrackItem;
	private View trackInfoDialogView;
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the options menu keeps the refresh item; false removes it and leaves refreshMenuItem
	 * null.
	 */
	private boolean needRefreshAction;

	private ServiceConnection audioServiceConnection = new PlayerServiceConnection12(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection32(this);
	ProgressTicker2 ticker = new ProgressTicker2(new BlinkIndicatorTask4(this));
	Runnable progressUpdater = new ProgressUpdateTask8(this);

	/**
	 * Builds the "listening to" text for the specified item
	 */
	private String formatItemLabel(AudioItem item) {
		String label;
		if (item != null) {
			label = item.getTitle();
			if (label != null && label.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only non-empty parts go inside the brackets, comma-separated. For example, title
				// "Song" with album "Live" and year "1999" but no artist gives "Song (Live,
				// 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String details = label + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					label = details + ")";
				}
				// The URI is appended after a space only for titled items that ask for it.
				// Untitled items use the bare URI instead, or an empty label when there is none.
				if (item.shouldShareUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		} else {
			label = "";
		}
		// Always wrapped in the listening_to format, so even an empty label yields that string's
		// surrounding text.
		return getString(R.string.listening_to, label);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into the existing
	 * one. It then restores the scroll position that saveListPosition stored in this activity's
	 * preferences.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63669));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			/*
			 * Restore list position if it was saved in the preferences
			 */
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// With nothing saved, both default to 0, which scrolls the list to its first row.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			/*
			 * On a fresh start, play from the first track if the audio service is
			 * loading or is paused on another playlist.
			 */
			if (needsPlaylistSync && playlist != null && audioService != null) {
				boolean sameSource = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() &&
					!sameSource) {
					playTrack(0);
				}
				// Cleared only when playlist and service are both available, so a call made before
				// the service binds leaves the first-track check for a later call.
				needsPlaylistSync = false;
			}
		}
	}

	private void updateShuffleIndicator(PlayOrder order) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// Any order other than SHUFFLE shows the off icon.
			switch (order) {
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
	 * Applies the order to the displayed playlist and to the service's playlist, updates the icon,
	 * stores the choice and optionally shows a toast.
	 */
	private void setShuffleMode(PlayOrder order, String imageText) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					// When the service plays a playlist from the same source as the displayed one,
					// it is not reshuffled here, since the displayed playlist was just shuffled
					// above.
					shuffle = !audioPlaylist.isSamePlaylist(playlist);
				}
				if (shuffle) {
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(order);
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored as the enum name; getShuffleMode reads it back with valueOf, so the key
				// and the names written here must match the reader.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		if (imageText != null && imageText.length() > 0) {
			showToast(imageText);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and on the displayed playlist, updates the icon and stores the
	 * mode name where getRepeatMode reads it.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String imageText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (imageText != null && imageText.length() > 0) {
			showToast(imageText);
		}		
	}

	/**
	 * Shows the specified text in a toast message
	 */
	private void showToast(String text) {
		// A single Toast is reused, so rapid taps replace its text instead of queuing a row of
		// messages.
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
	
	void updatePlayPauseButtons(boolean playing) {
		/*
		 * Hide the play button if the selected track is playing,
		 * leaving the pause button visible so it can be hit again. 
		 */
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			// Exactly one of the two buttons is visible at a time: pause while this playlist is
			// playing, play otherwise.
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Checks whether the cache service holds a downloaded file for the URI
	 */
	boolean isTrackCached(String uri) {
		// False when the cache service is not bound or the URI is empty; otherwise true only if a
		// file exists at the path the cache service gives for that URI.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Plays the specified track in the list
	 */
	void playTrack(int index) {
		// Takes a playlist index. It marks that track as current, hands the playlist to the
		// service, turns off auto-resume and sends the play action with TRACK_INDEX. Nothing
		// happens when the service is not yet bound.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar set the title from
				// the service's now-playing text.
				trackTitleView = null;
				// Binding with the play intent covers the case where onStart's bind has not
				// completed; once bound, the seek bar is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();	
				}
			}
		}
	}

	void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sourcePlaylist = audioService.getPlaylist();
			if (sourcePlaylist != null) {
				
				/*
				 *  sourcePlaylist is the current audio service playlist,
				 *  newPlaylist is the newly loaded or expanded one and
				 *  playlist is the one currently displayed in the list.
				 *
				 *  If the service isn't playing the displayed playlist, carry
				 *  its current track over to the new playlist when both come
				 *  from the same source.
				 */
				if (sourcePlaylist != playlist) {
					if (!sourcePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Worked case: the service is on index 3. If the new playlist holds the same
					// item at index 3, index 3 is kept. Otherwise the item is searched for by
					// identity and then by URI, and if it is found at 5, the new playlist's
					// current index becomes 5.
					int currentIndex = sourcePlaylist.getCurrentIndex();
					/*
					 * If the service's current item isn't at the currentIndex
					 * of the new playlist, scan the new playlist for it.
					 */
					if (!newPlaylist.isValidIndex(currentIndex) ||
						!AudioItem.isSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
					// isValidIndex rejects -1 and out-of-range values, so an item that can't be found
					// leaves the new playlist's index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's player state is copied for both same-source and displayed
				// playlists; only a different-source playlist returns early, above.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached also when the service has no playlist yet, so the new playlist becomes the
			// service's first one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Callers must pass one of the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name = null;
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
	
	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * statusText is updated even when the view can't be found, so saved state and the receivers
	 * still see the latest title.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Starts a PlaylistManager service to expand the playlist
	 */
	final void expandPlaylist() {
		// Builds a playlist with the fixed id, the stored modes and this class as owner, and
		// places it in the manager's static slot. The intent then carries the resource arrays from
		// which the manager fills it.
		Intent intent = new Intent("com.dorvitor.english.Audio63669.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63669_PlaylistManager.class);
		
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setId("Audio63669/playlist_470565_492409_63669")
		    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
		    .setPlayOrder(getShuffleMode())
		    .setRepeatMode(getRepeatMode())
		    .setOwner(getClass().getName())
		    .build();
		
		if (newPlaylist != null) {
			Audio63669_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63669_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63669_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63669_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63669_track_types);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63669_playlist.json");
			// The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
			// branch of the receiver does not call savePlaylist.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Gets the current repeat mode
	 */
	final RepeatMode getRepeatMode() {
		// Preferences win and default to OFF when the key is absent. valueOf never returns null,
		// so the fallback below runs only when preferences is null; it tries the displayed
		// playlist, then the service, then OFF.
		RepeatMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// The stored string has to be a RepeatMode constant name, as setRepeatMode writes it.
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else  if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Gets the current shuffle mode
	 */
	final PlayOrder getShuffleMode() {
		// Same lookup as getRepeatMode, for the PLAYLIST_MODE key: default SEQUENTIAL, then the
		// playlist, then the service.
		PlayOrder order = null;
		
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			order = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		
		return order;
	}
	
	/**
	 * Saves the list position to the preferences
	 */
	private void saveListPosition() {
		// Stores the first visible row and the pixel offset of its top. For example, row 12
		// scrolled 30 px up is saved as listIndex 12 and listTop -30, which setSelectionFromTop in
		// refreshListAdapter restores exactly.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// The player state and current track are saved alongside the scroll only when
					// a playlist exists.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Compares playlists by source with isSamePlaylist, not by object identity, so a reloaded copy
	 * of the same playlist still counts.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));		
	}
	
	void startTicker() {
		// Does nothing until the time label has been looked up, which setCurrentTimeText does on
		// first use.
		if (ticker != null && timeCurrentView != null) {
			ticker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a device reporting
		// PHONE_TYPE_NONE counts as without it.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private Intent buildShareIntent() {
		String msgformat = "";
		Intent intent = null;
		// A prepared service supplies the text and URI of what is actually playing. Otherwise the
		// label of the playlist's current item is used, and failing both, the screen title.
		if (audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is not shared as if it were a track title.
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
				msgformat = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (msgformat.length() > 0) {
					msgformat += " ";
				}
				msgformat += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			msgformat = formatItemLabel(playlist.getCurrentItem());
		}
		if (msgformat.length() == 0) {
			msgformat = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		// A plain-text ACTION_SEND intent with the message as EXTRA_TEXT, used both by the menu
		// item and by the share action provider.
		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msgformat);
		return intent;
	}
	
	private void showRefreshProgress() {
		/*
		 * If the action item has been created, show the progress circle.
		 * Otherwise, remember that it was called and wait for it to be
		 * created.
		 */
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			// The request has just been carried out, so the pending flag is cleared.
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");		
	}
	
	/**
	 * Clears the pending flag as well, so a menu created later won't bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;				
	}
	
	final void updateSeekBar() {
		// Looked up on every call rather than cached, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is interactive only while the service plays the displayed playlist;
			// otherwise it is disabled and left as is.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// Fills the title only when playTrack or onStop has dropped the title view, so
					// a title set by a broadcast is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 means the position is unknown, and both bar and label then show the start
					// of the track.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					// A progress update is scheduled one second (1000 ms) ahead only while
					// playing; a paused track gets no further updates.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener14(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the indicators at the bottom repeat and shuffle buttons
	 */
	void refreshIndicators() {
		// Both icons are taken from the stored preferences, not from the playlist objects.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Saves the current playlist
	 */
	final void savePlaylist() {
		// The playlist travels through the manager's static slot, set just before the SAVE intent
		// is sent; the intent itself carries only the file name.
		Intent intent = new Intent("com.dorvitor.english.Audio63669.PlaylistManager.action.SAVE", null, this, Audio63669_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63669_playlist.json");
		
		Audio63669_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void stopTicker() {
		if (ticker != null) {
			ticker.stop();
		}
	}
	
	private void updateDisplayRotation() {
		Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play sends the displayed playlist's current index, or 0 without a playlist,
				// after handing the playlist to the service.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63669");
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
				// When the service plays this playlist it moves the track itself. Otherwise only
				// the displayed playlist's selection moves, and the list redraws to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean processed = false;
		// The item id holds the list position given in onCreateContextMenu, and the group id picks
		// the action.
		int index = item.getItemId();
		// An id of -1 is not a list row, so the item goes to the superclass.
		if (index != -1) {
			processed = true;
			// Turns the list position into a playlist index.
			index += listOffset;
			switch (item.getGroupId()) {
				case 1:
					/*
					 * Set the item as the ringtone
					 */
					if (ringtoneEnabled) {
						setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					/*
					 * Set the item as the notification sound
					 */
					if (notificationSoundEnabled) {
						setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					/*
					 * Set the item as the alarm sound
					 */
					if (alarmSoundEnabled) {
						setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String msgformat = formatItemLabel(audioItem);
								if (msgformat.length() == 0) {
									msgformat = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msgformat);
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
					/*
					 *  Show info about the track item
					 */
					if (playlist != null) {
						AudioItem trackitem = playlist.getItem(index);
						if (trackitem != null) {
							pendingTrackItem = trackitem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the info
							// fetch for pendingTrackItem when it opens.
							showDialog(3);
						}
					}				
					break;
				case 11:
					/*
					 * Play the track item and cache the download
					 */
					if (playlist != null) {
						AudioItem trackitem = playlist.getItem(index);
						if (trackitem != null && trackitem.isCacheable()) {
							// Live streams are never downloaded, so the cache actions below do
							// nothing for them.
							if (!trackitem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									// The last argument is true here, for play and cache, and
									// false in group 12, for cache only, matching the AUTOPLAY
									// extra used when the service is not bound.
									audioCacheService.startDownload(trackitem.getUri(), false, true);
								} else {
									// Let the cache service start the download and play it when done
									Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvitor.english.extra.FROM_URI", trackitem.getUri());
									intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
									startService(intent);
								}
								Analytics.sendEvent("Audio", "Play", "Audio63669");
							}
						}
					}
					break;
				case 12:
					/*
					 * Cache the download
					 */
					if (playlist != null) {
						AudioItem trackitem = playlist.getItem(index);
						if (trackitem != null && trackitem.isCacheable()) {
							if (!trackitem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(trackitem.getUri(), false, false);
								} else {
									// Let the cache service start the download without playing it
									Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dorvitor.english.extra.FROM_URI", trackitem.getUri());
									intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					/*
					 * Cancel the download
					 */
					if (playlist != null && audioCacheService != null) {
						AudioItem trackitem = playlist.getItem(index);
						if (trackitem != null) {
							audioCacheService.cancelDownload(trackitem.getUri());
						}
					}
					break;
				case 14:
					/*
					 * Play this item
					 */
					playTrack(index);
					Analytics.sendEvent("Audio", "Play", "Audio63669");
					break;
				case 15:
					/*
					 * Play the track item
					 */
					playTrack(index);
					Analytics.sendEvent("Audio", "Play", "Audio63669");
					break;
				case 16:
					if (audioService != null && playlist != null) {
						// Pauses only if the selected row is the current track of the playlist the
						// service is playing; other rows are ignored.
						boolean pause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (pause) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean stop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (stop) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						// If the row is the track playing now, the service seeks to 0 and the
						// cache's stored position is reset as well. For any other row only the
						// cache's stored position is reset, which needs the cache service to be
						// bound.
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playing) {
							audioService.refresh();
							audioService.setAutoResume(false);
							/*
							 * Reset the position to 0 and set it in the audio cache service
							 */
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getItemUri(index), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
							refresh = true;
						}
						/*
						 * Refresh the list so the time reads 0 seconds
						 */
						if (refresh) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					/*
					 * Delete the cached item
					 */
					if (playlist != null) {
						AudioItem trackitem = playlist.getItem(index);
						if (trackitem != null) {
							if (audioCacheService != null) {
								// A bound cache service deletes the file directly; otherwise a
								// DELETE intent asks the cache service to do it.
								audioCacheService.deleteFile(trackitem.getUri());
							} else {
								Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI", trackitem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass, which decides whether the item was
					// handled.
					processed = super.onContextItemSelected(item);
					break;
			}
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// The control bar is inflated into the stub; if inflation yields no view, the stub is
		// hidden so no empty space is left.
		ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated layout keep its own id.
			viewstub.setInflatedId(View.NO_ID);
			View layout = viewstub.inflate();
			if (layout != null) {
				TextView trackTitle = (TextView)layout.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If the colour can't be parsed, the exception is swallowed and the
						// layout's own text colour stays.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			} else {
				viewstub.setVisibility(View.GONE);
			}
		}
		
		// Play, pause, previous, next and the two indicator boxes all route to onClick.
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
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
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

		// The theme is resolved only while themeId is still -1.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView menu = getListView();
		registerForContextMenu(menu);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage,
				getResources(), R.drawable.audio63669_background_image);
		}

		boolean trackInfoRequested = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info fetch was under way or the dialog was open; it shortens the saved
			// playlist's allowed age below.
			trackInfoRequested = pendingTrackItem != null || showingTrackInfo;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start, one with no saved state, may auto-play the first track through
		// refreshListAdapter.
		needsPlaylistSync = (savedInstanceState == null);

		/*
		 * If the Playlist Manager is not working, try to load the playlist.
		 * Otherwise, wait for the broadcast.
		 */
		if (!Audio63669_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio63669_track_types,
				R.array.Audio63669_track_files);
			if (playlistExpandable) {
				/*
				 * An expandable playlist gets a refresh action
				 */
				needRefreshAction = true;
				
				/*
				 * Max age of the saved playlist: a day, or 0 while
				 * track info is being shown or fetched
				 */
				long maxAge = 0;
				if (!showingTrackInfo && !trackInfoRequested) {
					// 60 × 60 × 24 × 1000 = 86,400,000 ms, which is one day.
					maxAge = 60L * 60 * 24 * 1000;
				}
				Intent intent = new Intent("com.dorvitor.english.Audio63669.PlaylistManager.action.LOAD", null, this, Audio63669_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63669_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown at once, with no manager round trip.
				playlist = new PlaylistBuilder(this)
					.setId("Audio63669/playlist_470565_492409_63669")
					.setTracks(this,
						R.array.Audio63669_track_files,
						R.array.Audio63669_track_titles,
						R.array.Audio63669_track_descriptions,
						R.array.Audio63669_track_types)
					.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				    .setPlayOrder(getShuffleMode())
				    .setRepeatMode(getRepeatMode())
				    .setOwner(getClass().getName())
				    .build();
				refreshListAdapter(menu);
			}
		} else {
			/*
			 * Only a fresh start needs the expandability flag; a restored
			 * state already has it.
			 */
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio63669_track_types,
					R.array.Audio63669_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			/*
			 * Show the refresh progress while the Playlist Manager expands the playlist
			 */
			if (Audio63669_PlaylistManager.isExpanding(this)) {
				// The spinner comes back when the activity is recreated during an expansion; the
				// receiver hides it when the expansion ends.
				showRefreshProgress();
			}
		}
		// Makes the volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		
		updateDisplayRotation();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Each item's id is the list position, not the playlist index; onContextItemSelected adds
		// listOffset back.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		/*
		 *  The first item selection may be an item relative to the listOffset
		 */
		int selectedIndex = info.position + listOffset;
		// An index outside the playlist produces no menu entries at all.
		if (playlist != null && playlist.isValidIndex(selectedIndex)) {
			AudioItem selectedItem = playlist.getItem(selectedIndex);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				/*
				 * Add menu item to show info about the track
				 */
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			/*
			 * Add items to set the ringtone, notification sound, and alarm sound
			 */
			if (ringtoneEnabled && hasTelephony()) {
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

	@Override
	protected Dialog onCreateDialog(int which) {
		Dialog dialog = null;
		// Dialog ids: 0 is the EULA, 2 the track info and 3 the progress dialog shown while info
		// is fetched.
		switch (which) {
			case 0:
				// EULA dialog
				dialog = DialogFactory.create(this);
				break;
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoDialogView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener6(this))
					.setOnCancelListener(new DialogCancelListener6(this))
					.create();
				dialog = dlg;
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new TrackInfoCancelListener3(this));
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(which);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it describes the
					// track that was current at that moment.
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		/*
		 * Save a reference to the Refresh menu item so that the progress
		 * can be started and stopped.
		 * 
		 * If the flag is set to show the progress circle, set it as the
		 * action view for the menu item.
		 */
		if (needRefreshAction) {
			// The reference lets showRefreshProgress and hideRefreshProgress swap the action view;
			// a pending request is carried out now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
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
		// The ticker is stopped only after the superclass has run; any running info fetch is then
		// cancelled.
		ticker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		// Dropping these references lets late callbacks find no service and the image drawable be
		// released.
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// Taps map to playlist indices through listOffset; a negative result is ignored.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);

			Analytics.sendEvent("Audio", "Play", "Audio63669");
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.refresh:
				processed = true;
				// The scroll position is saved first, so refreshListAdapter can restore it once
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63669");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				break;
			case R.id.share:
				processed = true;
				startActivity(buildShareIntent());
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
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.goto_current_track:
				AudioService audioService = this.audioService;
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.getCurrentIndex() != -1) {
					// Playlist index back to list position; without a current track of the
					// service's playlist, only a toast is shown.
					getListView().setSelection(playlist.getCurrentIndex() - listOffset);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				processed = true;
				break;
		}
		if (!processed) {
			processed = ActionBarHelper.handleMenuItem(this, item);
		}
		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The scroll position is stored each time the screen leaves the foreground, for
		// refreshListAdapter to restore.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section is filled only when its field is non-empty; an empty field hides the
			// heading, the divider and the text together.
			if (showingTrackInfo && trackInfoDialogView != null) {
				TextView textView = (TextView)trackInfoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View header = trackInfoDialogView.findViewById(R.id.artist_heading);
				View divider = trackInfoDialogView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				header = trackInfoDialogView.findViewById(R.id.album_heading);
				divider = trackInfoDialogView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				header = trackInfoDialogView.findViewById(R.id.year_heading);
				divider = trackInfoDialogView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				header = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoDialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				header = trackInfoDialogView.findViewById(R.id.description_heading);
				divider = trackInfoDialogView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (header != null) header.setVisibility(View.VISIBLE);
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the saved scroll offset is applied after the dialog has
							// been laid out.
							scrollView.post(new ScrollRestoreRunnable(this, scrollView));
						}
					}
				} else {
					if (header != null) header.setVisibility(View.GONE);
					if (divider != null) divider.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// The fetch method depends on the item: live streams use RemoteTrackInfoTask,
				// bundled assets read metadata from an asset file descriptor, and anything else
				// uses MetadataLoadTask on the URI.
				if (item.getType().isLiveStream()) {
					pendingTrackItem = item;
					TrackInfoCallback7 callback = new TrackInfoCallback7(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					pendingTrackItem = item;
					MetadataCallback3 callback = new MetadataCallback3(this, item);
					if (item.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						trackInfoTask = task;
						try {
							String uri = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								// For example, folder "audio" and URI "a.mp3" open the asset
								// "audio/a.mp3".
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// If the asset can't be opened, the fetch state is cleared and an
							// error is posted, so the progress dialog is not left waiting.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new ErrorInfoRunnable2(this, item));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending item, an error toast is posted and an analytics event records
				// it.
				if (handler != null) {
					handler.post(new TrackInfoErrorToast5(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		/*
		 * Highlight the current shuffle mode
		 */
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				// Any order other than SHUFFLE checks the off entry, as does the default label
				// placed before SEQUENTIAL.
				switch (getShuffleMode()) {
					default:
					case SEQUENTIAL:
						id = R.id.shuffle_mode_off;
						break;
					case SHUFFLE:
						id = R.id.shuffle_mode_on;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		/*
		 * Highlight the current repeat mode
		 */
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(id);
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
		// The lifecycle tracker is told about a restart only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// The restored list state is applied once and then cleared, so later resumes don't
			// jump back to it.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Flags a configuration change in progress; onPause clears it.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is kept in the field too, and onResume applies it if it is still set.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoDialogView != null) {
			View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's scroll offset is read only while it is showing; otherwise the last
				// stored value is written.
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Bind to the audio service
		 */
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		/*
		 * Prepare for a broadcast from the service
		 */
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio63669$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio63669$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio63669$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the seek bar into line with the service, in case the service was already bound.
		updateSeekBar();
		
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		/*
		 * Save the playlist to file if it is expandable and
		 * the Playlist Manager is not working.
		 */
		if (playlistExpandable &&
			!Audio63669_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// Unbinds even if the bind was only requested, then clears both flags so onStart binds
		// afresh.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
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
		
		// View references are dropped so the next setTrackTitle and updateSeekBar look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		
		// Clears both the spinner and any pending request, since the menu may be rebuilt before
		// the next expansion broadcast.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Sets the indicated item as the ringtone or related sound 
	 * @param listId list item ID
	 * @param ringtoneType a type of ring tone. Can be RingtoneManager.TYPE_RINGTONE,
	 * RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM
	 */
	private void setRingtoneForItem(int listId, int ringtoneType) {
		// The checks run in order: external storage mounted, a playlist present, a valid index,
		// not a live stream, and telephony for the ringtone type. Each failure shows its own toast
		// instead of starting SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(listId)
					? playlist.getItem(listId)
					: null;
				if (selectedItem != null) {
					if (!selectedItem.getType().isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the phone ringtone needs it.
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
}
