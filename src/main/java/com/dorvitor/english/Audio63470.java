/*
 * Shows a fixed audio playlist in a list and drives its playback through a bound AudioService. The
 * seek bar, the time labels, the track title and the Play/Pause buttons follow the service's
 * state. When the track arrays are not expandable, the playlist is built directly from resource
 * arrays. Otherwise Audio63470_PlaylistManager loads or expands it and answers with broadcasts;
 * PlaylistManagerReceiver then installs the list, syncs it with the service and refreshes the
 * adapter. onStart binds the service and registers three receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters them, so broadcasts are handled only between those two calls.
 * Shuffle and repeat modes are kept in a shared preferences file and reread whenever needed, while
 * scroll position and track info dialog state survive recreation through per-activity preferences
 * and the instance bundle.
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
import android.widget.ListAdapter;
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

public class Audio63470 extends SherlockListActivity implements View.OnClickListener {

	private static boolean autoPlayEnabled = true;

	/**
	 * Shared by all instances of this activity; onCreate asks it whether the action bar's home
	 * button should act as Up, passing "button_grid".
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * -1 means not yet resolved. onCreate fills it once from ActionBarHelper, and it is later used
	 * to theme the action bar and to get the title for fallback share text.
	 */
	int themeId = -1;

	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and then reused, so each mode change updates the text of one
	 * toast object instead of creating another.
	 */
	private Toast statusToast = null;			// Toast for playlist mode and repeat mode changes

	AudioService audioService;					// the remote service to use for playlist playback
	private AudioServiceReceiver audioServiceReceiver;	// broadcast receiver to receive messages from the service
	boolean serviceConnected = false;			// whether the service is bound
	/**
	 * Set whenever bindService is called, from onStart or playTrack, and cleared only in onStop.
	 * Together with serviceConnected it keeps onStart from issuing a second bind while one is
	 * outstanding.
	 */
	private boolean bindRequested = false;		// whether the service is being bound
	private ServiceConnection audioServiceConnection = new Audio63470PlaybackServiceConnection(this);	// the service connection, for binding the media service
	
	/**
	 * Null while the cache service is not bound. Context menu actions then fall back to sending an
	 * intent to AudioCacheService, and isTrackCached reports false.
	 */
	AudioCacheService audioCacheService;
	boolean cacheServiceConnected;
	private ServiceConnection cacheServiceConnection = new Audio63470CacheServiceConnection(this);	// the service connection, for binding the cache service

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
	 * prevents double registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * True only on a fresh creation with no saved state. updateListAdapter uses it up once both
	 * the playlist and the service exist.
	 */
	boolean autoStartPending;					// whether playback should be started after creation

	/**
	 * Mirrors the title text even when the view is missing. It is saved in the instance bundle,
	 * and AudioServiceReceiver compares it with the "no track" string.
	 */
	String statusText;							// text currently in track title view

	PlaylistLoader pendingLoader;

	/**
	 * Started on Preparing and Playing state broadcasts, and stopped on Stopped and Paused ones,
	 * in onDestroy, and when a loaded playlist finds the service paused.
	 */
	ProgressTicker2 progressTimer = new ProgressTicker2(new ProgressTick(this));
	SeekBar seekBar;							// widget showing progress
	TextView currentTimeView;					// time elapsed
	private TextView trackTitleView;					// track title
	private TextView totalTimeView;					// total time
	private ImageButton playButton;					// playback Play button
	private ImageButton pauseButton;				// playback Pause button

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * May be null until it is built in onCreate or delivered by the playlist manager, so almost
	 * every use first checks for null.
	 */
	Playlist playlist;							// the current playlist
	/**
	 * Set by the "track info" context item just before showDialog(3); onPrepareDialog reads it to
	 * start the load. It is saved in the bundle, and its presence after recreation removes the age
	 * limit on the playlist load.
	 */
	AudioItem pendingTrackItem;					// the selected item for which track info is shown
	boolean showingTrackInfo;					// whether the track info dialog is showing
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Captured from the dialog's scroll view in onSaveInstanceState and read back in onCreate, so
	 * a recreated track info dialog can return to the same scroll offset.
	 */
	int trackInfoScrollY;
	/**
	 * Holds whichever metadata task onPrepareDialog started, so onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;					// the task to load the selected track info
	private ImageView backgroundImage;				// the background image
	private View trackInfoView;						// the view for the track info dialog
	boolean recreating = false;
	/**
	 * Used to post track info error runnables, so that they run after onPrepareDialog returns
	 * rather than inside it.
	 */
	private final Handler uiHandler = new Handler();			// for updating UI on main thread
	/**
	 * Cancelled and cleared in onStop if set.
	 */
	private TrackInfoTask loadTask;
	/**
	 * Recorded from the default display at the end of onCreate.
	 */
	private int displayRotation = -1;				// display rotation at creation time

	/**
	 * Registered in onStart for the manager's five broadcast actions and unregistered in onStop.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Decided in onCreate from the track type and file arrays, or restored from the bundle during
	 * a recreation while the manager is still busy. It gates saving in onStop and the tracker call
	 * in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainNonConfigurationInstance and reset to false in every onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The list view's scroll state, taken in onSaveInstanceState and onRestoreInstanceState.
	 * onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * Added to list row positions to get playlist indices, and subtracted when scrolling to a
	 * playlist index; with an offset of 0, row 3 is track 3.
	 */
	private int listOffset;

	// The refresh action item, only displayed if the playlist is expandable
	private MenuItem refreshMenuItem;
	// Flag set if there is a pending request to start progress indicator
	private boolean progressPending;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. It is true for expandable playlists and
	 * restored from the bundle on recreation.
	 */
	private boolean needRefreshAction;
	
	/**
	 * updateSeekBar posts this runnable on the seek bar one second later, but only while the
	 * service reports that it is playing.
	 */
	Runnable seekUpdater = new Audio63470SeekUpdateRunnable(this);
     
    /**
     * Builds share text for one item. The title is used, or the URI when there is no title. A
     * titled item gets any non-empty artist, album and year appended in parentheses, joined by
     * commas, and then the URI if the item asks for it to be shared. For example, title "Song",
     * artist "Band" and album "Live" with no year give "Song (Band, Live)".
     */
    private String buildTrackLabel(AudioItem audioItem) {
    	String label = "";
		if (audioItem != null) {
			label = audioItem.getTitle();
			// With no title, the URI alone (or an empty string) becomes the label, and no metadata
			// or URI suffix is added, since those steps sit in the else branch.
			if (label == null || label.length() <= 0) {
    			String name = audioItem.getUri();
    			if (name != null && name.length() > 0)
    				label = audioItem.getUri();
    			else
    				label = "";
    		} else {
    			final String artist = audioItem.getArtist();
    			final String album = audioItem.getAlbum();
    			final String year = audioItem.getYear();
    			final boolean validArtist = (artist != null && artist.length() > 0);
    			final boolean validAlbum = (album != null && album.length() > 0);
    			final boolean validYear = (year != null && year.length() > 0);
    			// Parentheses appear only when at least one of the three fields is non-empty. The
    			// fields keep the fixed order artist, album, year, and each one after the first is
    			// preceded by ", ".
    			if (validArtist || validAlbum || validYear) {
    				String extra = label + " (";
    				if (validArtist) {
    					extra += artist;
    					if (validAlbum)
    						extra += ", " + album;
    					if (validYear)
    						extra += ", " + year;
    				} else if (validAlbum) {
    					extra += album;
    					if (validYear)
    						extra += ", " + year;
    				} else if (validYear) {
    					extra += year;
    				}
    				extra += ")";
    				label = extra;
    			}
    			// The URI follows the metadata after a single space; no space is added when the
    			// label is still empty.
    			if (audioItem.shouldShareUri()) {
    				if (label.length() > 0)
    					label += " ";
    				label += audioItem.getUri();
    			}
    		}
		}
		// An empty label, as for a null item, gives an empty string.
		return (label.length() == 0) ? "" : getString(R.string.listening_to, label);
    }
	
    // Used as action when user chooses "Set as ringtone" from context menu.
	private void setItemAsSound(int trackIndex, int soundType) {
		// The checks run in a fixed order: storage mounted, a playlist present, a valid index, not
		// a live stream, and telephony for ringtones. The first that fails shows a long toast.
		// Only when all pass are the item, folder and sound type handed to SetRingtoneService,
		// whose outcome comes back as a SetRingtoneReceiver broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The phone has a sdcard and it's mounted.
			if (playlist != null) {
				// An out-of-range index becomes a null item, so it leads to the "could not get
				// selected item" toast rather than an exception from getItem.
				AudioItem audioItem =  playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					// Live stream items are refused with a toast that names the requested sound
					// type.
					if (audioItem.getType().isLiveStream()) {
						String soundTypeName = getSoundTypeName(soundType);
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, soundTypeName),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						// This refusal covers only TYPE_RINGTONE on devices without a phone radio;
						// notification and alarm sounds still proceed.
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants,
			// so soundType must be one of them even on this error path.
			String soundTypeName = getSoundTypeName(soundType);
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, soundTypeName),
					Toast.LENGTH_LONG)
					.show();
		} 
	}
	
	// Creates or updates the list adapter so it gets the current list of tracks.
	void updateListAdapter(ListView listView) {
		// On the first call this creates the adapter; later calls only hand it the current
		// playlist. Either way it then restores the scroll saved by savePlaybackPosition and may
		// trigger the one-time auto start.
		if (listView != null) {											// list view must exist
			if (getListAdapter() == null) {								// list adapter may not exist previously
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63470));	// create
			} else {													// if it exists
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)									// set the playlist so it reflects current shuffle mode, etc.
					adapter.setPlaylist(playlist);
			}
			// Reads the per-activity preferences file; the defaults of 0 and 0 place the first row
			// at the top when nothing was saved yet.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);		// retrieve last scroll state
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);			// ...and scroll to it
			}
			// Auto start needs both a playlist and a bound service. If either is missing, the flag
			// stays set so a later call can still start playback. Once both are present the flag
			// is cleared whether or not playback starts, so it acts at most once per fresh
			// creation.
			if (autoStartPending && playlist != null && audioService != null) {	// if we need to auto-start playback
				boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 is started only when the service is idle, or paused on a different
				// playlist. A service that is playing, or paused on this same playlist, is left
				// alone.
				if (audioService.isIdle() || (audioService.isPaused() && !listMatches)) {	// service is stopped, or paused with a different playlist
					playTrack(0);										// start playback
				}
				autoStartPending = false;
			}
		}
	}
	
	/**
	 * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other order show "off". If the
	 * indicator is absent from the layout, nothing happens.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);	// update the shuffle indicator
		if (shuffle != null) {
			switch (mode) {
			case SEQUENTIAL:												// show shuffle off
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:												// show shuffle on
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, then to the service's playlist, the
	 * indicator and the stored preference, and finally shows the optional toast.
	 */
	private void setShuffleMode(PlayOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);								// set shuffle mode depending on whether shuffle is on
			// Switching to SHUFFLE reorders the activity's list at once through shuffle(), besides
			// recording the order.
			if (mode == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;	// set service's playlist, if it exists
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(mode);
			// The service's list always gets the new order. It is shuffled only when it is not the
			// same playlist as the activity's, or when the activity has no playlist.
			if (mode == PlayOrder.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.isSamePlaylist(playlist) : true)	// re-shuffle, if necessary
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// Modes live in the shared "com.dorvitor.english.AudioActivity" file that getShuffleMode and
		// getRepeatMode read back; the scroll position uses getPreferences, a separate
		// per-activity file.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so that getShuffleMode can rebuild the mode with
				// PlayOrder.valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null here, so only the indicator tap shows a toast.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Each of the three repeat modes has its own icon, and any other value falls back to the "off"
	 * icon. Nothing happens if the indicator is not in the layout.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);		// update the repeat indicator
		if (repeatIcon != null) {
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service's repeat mode is set on the service itself rather than on its
	 * playlist. The mode name is stored under REPEAT_MODE in the same shared file that
	 * getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// As with shuffle, a null or empty message from the menu path suppresses the toast.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
	
	/**
	 * Null or empty messages are ignored. The toast is created once with empty text and then
	 * reused, with only its text replaced before each show.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible. Pause shows only when playback is reported
		// and the service holds this activity's playlist, so playback of some other list leaves
		// Play showing here.
		boolean showPauseButton = playing && isPlaylistPlaying();		// whether to show the Pause button
		// The buttons are normally found in onCreate; this lazy lookup covers the case where they
		// were not.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);	 		// find the Play button
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);					// hide Play button
			else
				playButton.setVisibility(View.VISIBLE);					// show Play button
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);		// find the Pause button
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);				// show Pause button
			else
				pauseButton.setVisibility(View.GONE);					// hide Pause button
		}
	}

	// Whether the given track has a downloaded copy in the audio cache.
	final boolean isTrackCached(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// path the service assigns to that URI. While the service is unbound this returns false
		// even if the file is on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Starts playback of one track. It moves the playlist's current index, gives the playlist to
	 * the service, clears the service's state and auto resume, then sends the play action with
	 * TRACK_INDEX. If the service is not yet connected it also binds; otherwise it refreshes the
	 * seek bar.
	 */
	void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);							// set playlist's current index
		// The item comes from the adapter, so the index must be one the adapter knows; when the
		// adapter returns null, nothing is started.
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);	// make sure it's a valid index
		if (audioItem != null) {
			// Without a bound service no playback starts, but the playlist's current index has
			// already moved.
			if (audioService != null) {										// get the service 
				audioService.setPlaylist(playlist);							// set its playlist
				audioService.refresh();										// stop any existing playback
				audioService.setAutoResume(false);							// cancel auto advance behavior
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	// start PLAY
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar call set the title
				// again from the service's now-playing text.
				trackTitleView = null;
				if (!serviceConnected) {			// if not bound yet
					bindRequested = true;
					// Binding uses the same play intent; bindRequested records the pending bind so
					// onStart does not bind again and onStop knows to unbind.
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);	// bind audio service
				} else {
					updateSeekBar();			// update seek bar to show it's playing
				}
			}
		}
	}

	// Brings a newly loaded playlist in line with the service's playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service or the new list is null. When the service holds no
		// playlist yet, the new list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this very playlist object, the new list keeps its
				// own index; otherwise the service's current track is carried over into the new
				// list.
				if (servicePlaylist != newPlaylist) {
					// A list from a different source is not handed over at all, so the service
					// keeps playing its own playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))		// playlists not generated from same parent?
						return;
					int index = servicePlaylist.getCurrentIndex();	// use service's current index
					// The service's index is trusted only if it points at the item the service is
					// playing in the new list; otherwise the item is looked up in the new list,
					// first by equality, then by URI.
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							// For example, if the service is at index 4 but the reordered new list
							// has another item there, indexOf might find the playing item at 2,
							// making 2 the current index. If neither the item nor its URI is
							// found, the index becomes -1 and the new list keeps its own index.
							index = newPlaylist.indexOf(serviceItem);			// get matching index of AudioItem in playlist
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.getUri());	// fall back to matching the Uri
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's player state is copied into the new list, so it reflects whether
				// the service is playing, paused or stopped.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			// refresh follows setPlaylist, so the service is working with the new list afterwards.
			audioService.refresh();
		}
	}
	
	/**
	 * Maps the ringtone, notification and alarm types to display names and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * The time label is looked up lazily; if it is not in the layout the call does nothing.
	 * AudioServiceReceiver also calls this for position and state updates.
	 */
	void setCurrentTimeText(String value) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(value);		
	}
	
	private void setTotalTimeText(String value) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(value);		
	}
	
	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved title and the
		// receiver's "no track" comparisons stay correct.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);	
		if (trackTitleView != null)
			trackTitleView.setText(title);		
	}
	
	/**
	 * Starts a rebuild of the playlist. It creates an empty list with the persisted modes,
	 * publishes it through the manager's static slot, and sends EXPAND with the resource ids of
	 * the four track arrays and the JSON filename. The manager answers with PLAYLIST_EXPANDED or
	 * ERROR, which PlaylistManagerReceiver handles.
	 */
	final void expandPlaylist() {
		Intent expandIntent = new Intent("com.dorvitor.english.Audio63470.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63470_PlaylistManager.class);			// since we need to expand, start Loader service

		// Create an empty playlist with the specified configuration
		PlaylistBuilder builder = new PlaylistBuilder(this);
		// Uses the same id and owner as the list built in onCreate; setTracks is omitted, so the
		// list starts with no items.
		Playlist newPlaylist = builder
				.setId("Audio63470/playlist_470565_492409_63470")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (newPlaylist != null) {
			// The empty list is published through the manager's static slot before the EXPAND
			// intent is sent.
			Audio63470_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",		// populate extras with the built-in metadata
					R.array.Audio63470_track_files);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63470_track_titles);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63470_track_descriptions);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63470_track_types);
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63470_playlist.json");
			// Save after expanding so the built-in playlist arrays are cached in a single JSON file
			expandIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);											// start expanding
			// Shows the spinner on the refresh item, or marks it pending when the options menu
			// does not exist yet.
			showRefreshIndicator();
		} else {
			// When the builder gives nothing, the user gets a toast and the adapter is refreshed
			// with whatever playlist is already held.
			Toast.makeText(this, 
					R.string.unable_to_expand_playlist, 
					Toast.LENGTH_LONG)
					.show();
			updateListAdapter(getListView());									// update adapter to reflect current playlist
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared mode file, defaulting to OFF. A stored name that is not a
	 * RepeatMode constant makes valueOf throw. The fallback chain below is used only when the
	 * preferences object is unavailable.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getRepeatMode();
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE from the same shared file, defaulting to SEQUENTIAL. As with repeat,
	 * valueOf throws on an unknown stored name, and the fallback chain applies only without
	 * preferences.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.getPlayOrder();
			else if (audioService != null)
				mode = audioService.getPlayOrder();
			else
				mode = PlayOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its pixel offset; for example, row 12 scrolled 30 pixels
	 * past the top is stored as index 12 and top -30, which setSelectionFromTop later restores.
	 * With a playlist, its player state and current track are stored as well.
	 */
	private void savePlaybackPosition() {
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		// An empty list has no child at 0, so the offset falls back to 0.
		int top = (topView == null) ? 0 : topView.getTop();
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
	 * True whenever the bound service holds this activity's playlist, whether it is playing,
	 * paused or stopped. It decides whether buttons and service broadcasts act on this screen.
	 */
	final boolean isPlaylistPlaying() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * A null TelephonyManager is treated as having a phone, so ringtone options stay offered in
	 * that case.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE); // phone
	}

	/**
	 * Builds the text for a share. It prefers the service's now-playing text when a track is
	 * prepared, skipping the "no track" placeholder, and adds the current item's URI when that
	 * item allows sharing. Otherwise it uses buildTrackLabel on the playlist's current item. If
	 * the result is still empty, it shares "listening to" with the screen title.
	 */
	private Intent createShareIntent() {
		String text = "";
		// This branch uses the service's own track even when that track belongs to another
		// playlist.
		if (audioService != null && audioService.isPrepared()) {
			String label = audioService.getNowPlayingText();
			if (label != null && label.length() > 0 && !label.equals(getString(R.string.no_track)))
				text = getString(R.string.listening_to, label);
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (text.length() > 0)
					text += " ";
				text += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackLabel(playlist.getCurrentItem());
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Before the options menu exists there is no refresh item, so only progressPending is set.
	 * onCreateOptionsMenu replays it, and it survives recreation through the bundle.
	 */
	private void showRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * The pending flag is cleared as well, so a menu created later does not start a spinner for
	 * work that has already finished.
	 */
	final void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Syncs the seek bar, the times, the title and the buttons with the service. The bar is looked
	 * up again on every call because onStop clears the reference. It is disabled unless the
	 * service holds this playlist; a prepared track sets the maximum to the duration and the
	 * progress to the position.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying() ) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when the cached title view has been cleared, as
					// onStop and playTrack do.
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// A position or duration of -1 is treated as unknown and shown as "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					// The update runnable is scheduled one second ahead, and only while the
					// service says it is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}					
				seekBar.setOnSeekBarChangeListener(new Audio63470SeekBarListener(this));
				// Button state is set only on this enabled path; when the bar is disabled the
				// buttons keep their current visibility.
				updatePlayPauseButtons(audioService.isPlaying());		// update buttons depending on playback
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot, then sends SAVE with the
	 * same filename the LOAD request uses. The later PLAYLIST_SAVED broadcast needs no handling.
	 */
	final void savePlaylist() {
		Intent saveIntent = new Intent("com.dorvitor.english.Audio63470.PlaylistManager.action.SAVE", null, this, Audio63470_PlaylistManager.class);
		saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63470_playlist.json");
		Audio63470_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The lifecycle tracker is told first; super then does the default back handling.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {							// called when user presses a button
		// Dispatches by view id. Ids not matched here, including a null view, are ignored.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {		// Play button
				if (audioService != null) {
					// Play gives the playlist to the service again and starts at the playlist's
					// current index, or 0 without a playlist. Unlike playTrack it neither binds
					// the service nor turns off auto resume.
					audioService.setPlaylist(playlist);							// set playlist before starting service
					audioService.refresh();										// stop any existing playback
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	// start PLAY
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63470");
				}
			} else if (id == R.id.pause) {// Pause button
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());	// start PAUSE
					startService(intent);
				}
			} else if (id == R.id.stop) {								// Stop button
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());	// start STOP
					startService(intent);
				}
			} else if (id == R.id.prev) {								// Previous button
				// Previous and Next go through the service only when it holds this playlist.
				// Otherwise they just move the playlist's cursor and redraw the rows, and without
				// a playlist they show an error toast.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());	// start PREVIOUS
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();									// just move the playlist back
					// Update the view if the service is not running
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {							// Next button
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());	// start NEXT
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);				// just advance the playlist
					// Update the view if the service is not running
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, 
							R.string.error_no_playlist, 
							Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {			// shuffle indicator
				// The toggle reads the persisted mode rather than the playlist's, so it still
				// works before a playlist is loaded.
				PlayOrder mode = getShuffleMode();
				if (mode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {		// repeat indicator
					// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
					// its own toast.
					RepeatMode mode = getRepeatMode();					// get current repeat mode
					switch (mode) {
					case OFF:													// off?
						setRepeatMode(RepeatMode.ONE_TRACK,					// switch to repeat the current song
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:													// repeating current song?
						setRepeatMode(RepeatMode.ALL_TRACKS,					// switch to repeat all songs
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:													// repeating all songs?
						setRepeatMode(RepeatMode.OFF,						// switch to off
								getString(R.string.repeat_is_off));
						break;
					}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) { 
		boolean handled = false;
		// The item id carries the row position set in onCreateContextMenu, and the group id
		// selects the action; for example, row 5 with an offset of 0 acts on track 5. An id of -1
		// goes to super unchanged.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int listIndex = trackIndex + listOffset;
	        switch (item.getGroupId()) {
	        case 1: {
	        	// The ringtone, notification and alarm items are reported as handled even when
	        	// their flag is off and nothing is done.
	        	if (ringtoneEnabled)
	        		setItemAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
	        	handled = true;
	        	break;
	        }
	        case 2: {
	        	if (notificationEnabled)
	        		setItemAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	handled = true;
	        	break;
	        }
	        case 3: {
	        	if (alarmEnabled)
	        		setItemAsSound(listIndex, RingtoneManager.TYPE_ALARM);
	        	handled = true;
	        	break;
	        }
	        case 4: {
	        	Intent intent = null;
	        	// The share item builds its text with buildTrackLabel for the chosen row, falling
	        	// back to "listening to" plus the screen title, and opens the send chooser only
	        	// when an intent was built.
	        	if (shareEnabled) {
		        	if (playlist != null) {
		        		AudioItem item1 = playlist.getItem(listIndex);
		        		if (item1 != null) {
		        			String text = buildTrackLabel(item1);
		        			if (text.length() == 0)
		        				text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		        			intent = new Intent(Intent.ACTION_SEND);
		        			intent.setType("text/plain");
		        			intent.putExtra(Intent.EXTRA_TEXT, text);
		        		} else {
			        		Toast.makeText(this, 
			        				R.string.error_could_not_get_selected_item, 
			        				Toast.LENGTH_LONG)
			        				.show();
		        		}
		        	} else {
	        			Toast.makeText(this, 
	        					R.string.error_no_playlist, 
	        					Toast.LENGTH_LONG)
	        					.show();
		        	}
		        	if (intent != null)
		        		startActivity(intent);
	        	}
	        	handled = true;
	        	break;
	        }
	        case 6: {					// show track info
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(listIndex);
	        		if (audioItem != null) {
	        			audioItem.getType().isLiveStream();
	        			// The item is stored first because showDialog(3) triggers onPrepareDialog,
	        			// which reads pendingTrackItem to choose and start the metadata task.
	        			pendingTrackItem = audioItem;
	        			showDialog(3);			// loading track info dialog
	        		}
	        	}
	        	handled = true;
	        	break;
	        }
	        case 11: {					// download and play
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(listIndex);
		        	// Only cacheable, non-live items are downloaded. A bound cache service is
		        	// called directly; otherwise the same request goes to AudioCacheService as a
		        	// DOWNLOAD intent with AUTOPLAY true.
		        	if (audioItem != null 
		        			&& audioItem.isCacheable() 
		        			&& !audioItem.getType().isLiveStream()) {
		        		if (audioCacheService != null)  {
		        			audioCacheService.startDownload(audioItem.getUri(), false, true);
		        		} else {
		        			Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
		        			intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
			                startService(intent);
		        		}
	        		    Analytics.sendEvent("Audio", "Play", "Audio63470");
	        		}
	        	}
	        	handled = true;
	        	break;
	        }
	        case 12: {					// download only
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(listIndex);
		        	// The same checks as "download and play", but the intent fallback sets
		        	// AUTOPLAY to false, so the file is only fetched.
		        	if (audioItem != null 
		        			&& audioItem.isCacheable() 
		        			&& !audioItem.getType().isLiveStream()) {
		        		if (audioCacheService != null)  {
		        			audioCacheService.startDownload(audioItem.getUri(), false, false);
		        		} else {
		        			Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
		        			intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
			                startService(intent);
		        		}
	        	     }
	        	}
	        	handled = true;
	        	break;
	        }
	        case 13: {		// Cancel download
	        	if (playlist != null) {
	        		// Cancelling needs a bound cache service; unlike download and delete there is
	        		// no intent fallback.
	        		if (audioCacheService != null) {
	        			AudioItem audioItem = playlist.getItem(listIndex);
			        	if (audioItem != null) {
		        			audioCacheService.cancelDownload(audioItem.getUri());
			        	}
	        		}
	        	}
	        	handled = true;
	        	break;
	        }
	        case 14: {
	        	// Groups 14 and 15 both start playback of the chosen track through playTrack and
	        	// log a play event.
	        	playTrack(listIndex);							// start playback
	        	Analytics.sendEvent("Audio", "Play", "Audio63470");
	        	handled = true;
	        	break;
	        }
	        case 15: {
	            playTrack(listIndex);							// start playback
	        	Analytics.sendEvent("Audio", "Play", "Audio63470");
	        	handled = true;
	        	break;
	        }
	        case 16: {					// pause
	        	if (audioService != null && playlist != null) {
	        		boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());
	        		// Pause acts only when the service holds this playlist and the row index is
	        		// valid. It clears the service's paused selection and auto resume before
	        		// sending the pause action.
	        		if (listMatches && playlist.isValidIndex(listIndex)) {
	        			audioService.refresh();										// clear any paused selection
	        			audioService.setAutoResume(false);							// cancel auto advance behavior
	        			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());	// start PAUSE
	        			startService(intent);
	        		}
	        	}
	        	handled = true;
	        	break;
	        }
	        case 17: {					// stop
	        	if (audioService != null && playlist != null) {
	        		boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());
	        		// Stop follows the same rules as pause, but sends the stop action.
	        		if (listMatches && playlist.isValidIndex(listIndex)) {
	        			audioService.refresh();										// clear any paused selection
	        			audioService.setAutoResume(false);							// cancel auto advance behavior
	        			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());	// start STOP
	        			startService(intent);
	        		}
	        	}
	        	handled = true;
	        	break;
	        }
	        case 18: {					// reset position
	        	if (audioService != null && playlist != null) {
	        		boolean listMatches = playlist.isSamePlaylist(audioService.getPlaylist());
	        		boolean shouldChangeProgress = false;
	        		// When the service holds this playlist, it seeks to 0 and clears the cached
	        		// position for the row. Otherwise only the cached position is cleared, and
	        		// that needs the cache service. Rows are redrawn only if something was
	        		// changed.
	        		if (listMatches && playlist.isValidIndex(listIndex)) {
	        			audioService.refresh();										// clear any paused selection
	        			audioService.setAutoResume(false);							// cancel auto advance behavior
	        			audioService.seekTo(0);
	        			if (audioCacheService != null)
	        				audioCacheService.setPosition(playlist.getItemUri(listIndex), 0); 
	        			shouldChangeProgress = true;
	        		} else if (audioCacheService != null) {
	        			audioCacheService.setPosition(playlist.getItemUri(listIndex), 0); 
	        			shouldChangeProgress = true;
	        		}
	        		if (shouldChangeProgress) {
	        			ListAdapter adapter = getListAdapter();
	        			if (adapter != null)
	        				((BaseAdapter)adapter).notifyDataSetChanged();
	        		}
	        	}
	        	handled = true;
	        	break;
	        }
	        case 19: {					// delete downloaded file
	        	if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(listIndex);
		        	// Deletes the downloaded file, directly when the cache service is bound, or
		        	// otherwise through a DELETE intent to AudioCacheService.
		        	if (audioItem != null) {
		        		if (audioCacheService != null) {
		        			audioCacheService.deleteFile(audioItem.getUri());
		        		} else {
		        			Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
			                startService(intent);
		        		}
		        	}
	        	}
	        	handled = true;
	        	break;
	        }
	        default:
	        	handled = super.onContextItemSelected(item);	// if nothing else works, use super's handler
	        	break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	// called upon activity creation

		// The order matters: the layout and the inflated controls must exist before buttons are
		// found and wired, and saved state is read before the playlist load is set up, since the
		// load's age limit depends on it.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);			// set up view

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the music controls layout; NO_ID leaves the inflated
			// layout's own id unchanged, so its child views are found by their own ids.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
			else {
				TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						// If the colour string cannot be parsed, the exception is swallowed and
						// the title keeps its default colour.
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);	 		// find the Play button
		if (playButton != null)
			playButton.setOnClickListener(this);					// set handler for Play button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);		// find the Pause button
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);					// set handler for Pause button
		ImageButton button = (ImageButton) findViewById(R.id.prev);	// find the Previous button
		if (button != null)
			button.setOnClickListener(this);						// set handler for Previous button
		button = (ImageButton) findViewById(R.id.next);				// find the Next button
		if (button != null)
			button.setOnClickListener(this);						// set handler for Next button

		View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);	// shuffle indicator box
		if (shuffleIndicatorBox != null)
			shuffleIndicatorBox.setOnClickListener(this);
		
		View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);	// repeat indicator box
		if (repeatIndicatorBox != null)
			repeatIndicatorBox.setOnClickListener(this);

		Analytics.initTrackers(this);

        // The theme is resolved only while themeId is still -1, so a value already set is kept.
        if (themeId == -1)
        	themeId = ActionBarHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		ListView listView = getListView();
	
		// Long-pressing a row opens the menu that onCreateContextMenu builds.
		registerForContextMenu(listView);							// create a context menu for an item
			
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63470_background_image);
			
		boolean wantsTrackInfo = false;
		if (savedInstanceState != null) {								// if we're recreating a destroyed activity
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request that was under way before recreation should not be delayed by a
			// stale playlist, so it removes the age limit below.
			if (pendingTrackItem != null)
				wantsTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Auto start is armed only on a fresh launch; a recreated activity never starts playback
		// by itself.
		autoStartPending = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new request is sent. Its result
		// still arrives through the receiver registered in onStart.
		if (!Audio63470_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63470_track_types, R.array.Audio63470_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 milliseconds is 24 × 60 × 60 × 1000, one day.
				long maxAgeMillis = (showingTrackInfo || wantsTrackInfo) ? 0 : 86400000L;	// one day, or no limit while track info is wanted
		        Intent intent = new Intent("com.dorvitor.english.Audio63470.PlaylistManager.action.LOAD", null, this, Audio63470_PlaylistManager.class);			// since we just want to load, start the service
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63470_playlist.json");			// set its filename
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);			// override max age
				// If the load fails, the manager sends PLAYLIST_NOT_LOADED, whose handler calls
				// expandPlaylist to rebuild the list from the resource arrays.
				startService(intent);											// start loading/expanding
			} else {
				// Create the playlist from the built-in resources
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the persisted modes and shown at once.
				playlist = builder
						.setId("Audio63470/playlist_470565_492409_63470")
						.setTracks(
								this,
								R.array.Audio63470_track_files,
								R.array.Audio63470_track_titles,
								R.array.Audio63470_track_descriptions,
								R.array.Audio63470_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			// Only a fresh start recomputes these flags; a recreation keeps the values restored
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio63470_track_types, R.array.Audio63470_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Show the refresh indicator if expanding
			if (Audio63470_PlaylistManager.isExpanding(this))
				showRefreshIndicator();
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Each item's id is the row position, not the playlist index, so onContextItemSelected
		// adds listOffset again. The group ids match the cases there. Nothing is added for an
		// invalid index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int listIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem audioItem = playlist.getItem(listIndex);	// set title based on list item
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is offered only on devices with telephony; setItemAsSound checks
			// this again.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);	// add Ringtone context menu item
			if (notificationEnabled)
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);	// add Notification context menu item
			if (alarmEnabled)
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);	// add Alarm context menu item
			if (shareEnabled)
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);	// add Share context menu item
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Ids used here: 0 licence agreement, 2 track info, 3 loading track info.
		case 0:			// licence agreement dialog
			dialog = DialogFactory.create(this);
			break;
		case 2:			// track info dialog
			// The inflated view is kept in a field so that onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
			.setOnCancelListener(new Audio63470TrackInfoCancelListener(this)).create();
			break;
		case 3:			// loading track info dialog
			// An indeterminate spinner is shown while metadata loads; its cancel listener handles
			// a user who backs out before the load finishes.
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new Audio63470TrackInfoProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is built once, when the menu is created, so the provider shares the
		// track that was current at that moment.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(inflater, menu);

	    // The refresh item stays only for expandable playlists; a spinner requested before the
	    // menu existed is started now that the item can hold it.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshIndicator();
	    } else {
	    	// With no refresh item, show and hide of the spinner fall back to the pending flag.
	    	refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// The timer is stopped and the metadata task cancelled, so neither keeps running for a
		// destroyed activity.
		progressTimer.stop();
		// Cancel the current track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Clean up other resources
		pendingTrackItem = null;
		audioService = null;
		if (backgroundImage != null) {
			// Both the image and the background drawable are cleared before the view reference is
			// dropped.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Row position plus listOffset gives the playlist index; a negative index starts nothing,
		// but super is still called.
		int listIndex = listOffset + position;
		if (listIndex >= 0) {
	        playTrack(listIndex);											// playback is started
	    	Analytics.sendEvent("Audio", "Play", "Audio63470");
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Refresh saves the scroll position and then rebuilds the playlist. The shuffle items do
		// not set handled, so they also fall through to ActionBarHelper and super. The repeat
		// items change the mode only when a playlist exists.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());	// start STOP
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
	    	Analytics.sendEvent("Audio", "Refresh", "Audio63470");
		    Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share: 
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:			// switch shuffle on
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:			// switch shuffle off
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
				// Scrolls to the service's current index minus listOffset; for example, index 7
				// with an offset of 0 selects row 7. Without a current track in this playlist, a
				// toast is shown instead.
				if (isPlaylistPlaying() && service.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);	// scroll to the current track
					handled = true;
					break;
				}
			}
			Toast.makeText(this, 
					R.string.no_current_track, 
					Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}
		// Items not handled above go first to ActionBarHelper's shared menu handling, then to
		// super.
		if (!handled)
			handled = ActionBarHelper.handleMenuItem(this, item);
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
	
		// Save scrolling position
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Case 2 fills the track info dialog. An empty title shows a placeholder, and each other
		// empty field hides its heading, divider and text. Case 3 picks a metadata loader for
		// pendingTrackItem: remote for live streams, an asset descriptor for assets, and the URI
		// otherwise.
		switch (id) {
		case 2:			// track info dialog
			int dialogId = R.id.scrollview;
			if (showingTrackInfo && trackInfoView != null) {									// showing track info dialog?
				{				
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}				
				{
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
				}				
				{
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
				}				
				{
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
				}				
				{
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
				}				
				{
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							ScrollView scrollview = (ScrollView) trackInfoView.findViewById(dialogId);
							if (scrollview != null) {
								// The scroll restore is posted to the scroll view rather than done
								// during preparation.
								scrollview.post(new Audio63470TrackInfoScrollRunnable(this, scrollview));
							} 
						}
					} else {
						if (descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}				
			}
			break;
		case 3:			// loading track info dialog
			AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					pendingTrackItem = audioItem;
					TextTrackInfoCallback callback = new TextTrackInfoCallback(this, audioItem);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					// The task is stored before it runs, so onDestroy can cancel it at any time.
					trackInfoTask = task;														// allow task to be cancelled
					task.execute(audioItem.getUri());
				} else {
					pendingTrackItem = audioItem;
					Audio63470TrackInfoCallback callback = new Audio63470TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						trackInfoTask = task;
						try {
							String path = audioItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// For an asset in a folder, the folder is prefixed; for example,
							// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(afd);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio63470TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.getUri());
					}
				}
		     } else {
					// With no pending item, a "missing track info" runnable is posted and the
					// failure is logged as an analytics event.
					if (uiHandler != null) {
						uiHandler.post(new Audio63470MissingTrackInfoRunnable(this));
					}
					Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		case 0:			// licence agreement dialog
			DialogFactory.prepare(dialog);
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every time the menu is shown, the submenu items are checked to match the persisted
		// shuffle and repeat modes, so changes made by indicator taps also appear here.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);							// select appropriate shuffle mode menu item
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				PlayOrder mode = getShuffleMode();
				int id = (mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on; 
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);								// check selected mode
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);					// select appropriate repeat mode menu item
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off; 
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
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);								// check selected mode
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The tracker is told about restarts only for expandable playlists.
		if (playlistExpandable)
			LifecycleTracker.onRestart();
	}


	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The list state is held in listState until onResume applies it to the list view.
		listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore list state so that we don't lose our list position
		if (listState != null) {
			// The state is applied once and then cleared, so a later resume does not jump back to
			// an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Every key written here is read back in onCreate or onRestoreInstanceState under the same
		// name.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		// Save track info state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the track info dialog is showing; otherwise no
		// TrackInfoScrollY is written, and onCreate reads 0.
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
		
		// Set progress if pending
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		// Store the refreshable state
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start; bindRequested stays set until onStop unbinds the service,
		// so repeated starts do not stack binds.
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			// The bind uses the START action with PLAYER_TYPE 0.
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);	// bind audio service
		}
		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and nulls the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
	
		// Update the seek bar and time texts.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	
		// Save the current playlist, if it's expandable
		if (playlistExpandable && !Audio63470_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		// A connected or requested service is unbound; both flags are reset so the next onStart
		// binds again.
		if (serviceConnected || bindRequested) {
			unbindService(audioServiceConnection);	// unbind service
			serviceConnected = false;
			bindRequested = false;
		}

		// Shut down receivers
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

		// Clear views that won't be reused so they can be garbage collected
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();

		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the playlist manager's broadcasts for the activity it was built with; it is
	 * registered only between onStart and onStop.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio63470 activity;

		public PlaylistManagerReceiver(Audio63470 activity) {
			super();
			this.activity = activity;
		}
	
		@Override
		public void onReceive(Context context, Intent intent) { // called when we receive a message from the playlist manager
			String action = intent.getAction();
			// Order matters in this branch: listMatches compares the service's playlist with the
			// activity's old playlist before it is replaced. The new list then gets the persisted
			// modes, is synced with the service, shown, indicated and saved. It is handed to the
			// service only if the old one matched.
			if ("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean listMatches = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode playerRepeatMode = activity.getRepeatMode();
				PlayOrder playerShuffleMode = activity.getShuffleMode();
				Playlist playlist = Audio63470_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(playerRepeatMode);
					activity.playlist.setPlayOrder(playerShuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					// The freshly loaded list is written back to the same JSON file through
					// savePlaylist.
					activity.savePlaylist();
					if (listMatches) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					activity.updateSeekBar();
					// If the service is paused on this playlist, the progress timer is stopped so
					// the time label does not advance.
					if (activity.audioService != null && activity.isPlaylistPlaying() && activity.audioService.getState() == PlayerState.Paused)
						if (activity.progressTimer != null)
							activity.progressTimer.stop();
				}
			} else if ("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {				// an error occurred or file does not exist?
				// A failed or missing load falls back to rebuilding the playlist from the resource
				// arrays.
				activity.expandPlaylist();
			} else if ("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as for a loaded list, without savePlaylist, because the EXPAND
				// request asked the manager to save after expanding. The spinner is hidden even if
				// no playlist came back.
				boolean listMatches = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
				RepeatMode playerRepeatMode = activity.getRepeatMode();
				PlayOrder playerShuffleMode = activity.getShuffleMode();
				Playlist playlist = Audio63470_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(playerRepeatMode);
					activity.playlist.setPlayOrder(playerShuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.updateListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getShuffleMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());
					if (listMatches) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
				}			
				activity.hideRefreshIndicator();
			} else if ("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.dorvitor.english.Audio63470.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING gets a response, which is hiding the spinner. A status name
				// that is not a PlaylistStatus constant makes valueOf throw.
				String value = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Receives both outcomes of a SetRingtoneService request; neither branch takes any action.
	 */
	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio63470 activity;
	
		public SetRingtoneReceiver(Audio63470 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// ringtone set
			} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
				// failed to set ringtone
			}
		}
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		Audio63470 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the media service's broadcasts to the activity's views. Every broadcast is ignored
	 * unless the service holds this activity's playlist.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Audio63470 activity;
	
		public AudioServiceReceiver(Audio63470 activity) {
			super();
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) { // called when we receive a message from the media service
			String action = intent.getAction();
			if (activity.isPlaylistPlaying()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.dorvitor.english.extra.STATE");
					intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					PlayerState state = PlayerState.valueOf(value);
					// Preparing and Playing show Pause and start the timer. Stopped and Paused
					// show Play and stop it. Preparing and Stopped also reset the seek bar and the
					// time to "0:00".
					switch (state) { // update mode
					case Preparing:
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						activity.updatePlayPauseButtons(true);				// update Play/Pause buttons according to new state
					    // The timer starts only when the time label has been found, since that
					    // label is what it updates.
					    if (activity.progressTimer != null && activity.currentTimeView != null) {
					    	activity.progressTimer.start();
							activity.currentTimeView.setVisibility(View.VISIBLE);
					    }
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);				// reset seek position
						activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar reference may have been cleared by onStop, so it is looked
						// up again before it is reset.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);						// reset seek position
						}
						activity.setCurrentTimeText("0:00");
						activity.updatePlayPauseButtons(false);			// update Play/Pause buttons according to new state				
					    if (activity.progressTimer != null && activity.currentTimeView != null) {
							activity.progressTimer.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
					    }
						// A stopped player clears the title unless the title already shows the "no
						// track" placeholder.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))	// set title according to new state
							activity.setTrackTitle("");
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);				// update Play/Pause buttons according to new state
					    if (activity.progressTimer != null && activity.currentTimeView != null) {
					    	activity.progressTimer.start();
							activity.currentTimeView.setVisibility(View.VISIBLE);
					    }
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);				// update Play/Pause buttons according to new state
					    if (activity.progressTimer != null) {
							activity.progressTimer.stop();
					    }
						break;
					default:
						break;
					}
					// After every state change the rows are redrawn, so the list reflects the new
					// state.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
					// Position updates are dropped when the seek bar reference is null.
					if (activity.seekBar != null) {
						int value = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);	// gets seek position
						activity.seekBar.setProgress(value);
						activity.setCurrentTimeText(TimeFormatter.format(value));
					}
				} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String value = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");	// gets track title
					// An empty title becomes the "no track" placeholder. A non-empty title is
					// blanked while the service is stopped, unless the current title is the
					// placeholder.
					if (value == null || value.length() == 0) {				// null or zero-length title?
						value = activity.getString(R.string.no_track);				// use default track title
					} else {
						if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))	// set title according to new state
							value = "";
					}
					activity.setTrackTitle(value);
				} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
					String value = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (value != null) {
						// Error messages replace the track title; a missing message leaves the
						// title unchanged.
						activity.setTrackTitle(value);
					}
				}
			}
		}
	}

}
