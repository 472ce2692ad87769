/*
 * List activity that plays a playlist built from the Audio63485 resource arrays through a bound
 * AudioService, with transport buttons, a seek bar and shuffle/repeat indicators. onCreate either
 * builds the playlist directly or, when the tracks are expandable, asks Audio63485_PlaylistManager
 * to load a cached JSON file; the PlaylistManagerReceiver later swaps the result in. onStart binds
 * the service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so broadcasts reach the screen only between those calls. Shuffle and repeat
 * modes are persisted in shared preferences, which the getters read first, and are pushed into
 * both this playlist and the service's. Context menu actions, dialogs and sharing address items by
 * list position plus listOffset.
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

public class Audio63485 extends SherlockListActivity implements View.OnClickListener
{
	private static boolean	initialFlag = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private boolean				retainingConfig;
	/**
	 * Scroll state captured in onSaveInstanceState and restored by onRestoreInstanceState.
	 * onResume applies it once and then clears it.
	 */
	private Parcelable			listState;
	/**
	 * True when the track resources must be expanded by the playlist manager. It gates saving in
	 * onStop and LifecycleTracker.onRestart, and is carried across recreation.
	 */
	private boolean				playlistExpandable;
	/**
	 * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * applies it once the item is found.
	 */
	private boolean				refreshProgressPending;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean				needRefreshAction;
	private MenuItem			refreshMenuItem;
	
    /**
     * Added to list positions to get playlist indexes, and subtracted when scrolling back. It is 0
     * and never reassigned in this class, so positions and indexes currently match.
     */
    private int                 listOffset = 0;

	private TextView			trackTitleView;
	private TextView			totalTimeView;
	TextView					currentTimeView;
	/**
	 * Package-visible for the service receiver. onStop nulls it and updateSeekBar looks it up
	 * again.
	 */
	SeekBar						seekBar;
	private ImageButton			playButton, pauseButton;
	private ImageView			backgroundImage;

	// Track info
	private View				trackInfoView;				// Track info dialog view
	boolean						showingTrackInfo;			// Track info dialog showing?
	/**
	 * Item whose track info is being fetched. onPrepareDialog starts the task for it, and it is
	 * saved across recreation so the fetch can resume.
	 */
	AudioItem					pendingTrackInfoItem;

	/**
	 * True only for a fresh create (no saved state). updateList clears it once a bound service has
	 * been compared with the playlist.
	 */
	boolean						needsInitialSync;
	
	// Saved dialog state
	String						trackInfoTitle;
	String						trackInfoAlbum;
	String						trackInfoArtist;
	String						trackInfoYear;
	String						trackInfoShoutcast;
	String						trackInfoDescription;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. The receiver
	 * compares it with no_track, and it is restored in onCreate.
	 */
	String						statusText;

	private static final int						DIALOG_ABOUT = 0, GETTING_TRACK_INFO_DIALOG = 3, TRACK_INFO_DIALOG=2;
	
    /**
     * File name the playlist manager uses for loading, saving and saving after expansion.
     */
    private static final String DATA_FILENAME = "Audio63485_playlist.json";
    /**
     * Id given to every playlist this activity builds.
     */
    private static final String PLAYLIST_ID = "Audio63485/playlist_470565_492409_63485";

	/**
	 * May be null until the manager delivers the playlist for expandable tracks; most callers
	 * check for it.
	 */
	Playlist					playlist;
	/**
	 * Nulled in onDestroy; callers check it before use.
	 */
	AudioService				audioService;
    PlaylistLoader              playlistLoadTask;
    TrackInfoTask               trackInfoTask;
    private CacheStateUpdateTask5 cacheUpdateTask;
    AudioCacheService           audioCacheService;
	boolean						cacheServiceBound;
	int							trackInfoScrollY;

	private PlayerType			streamType = PlayerType.STREAM;	   // Type of player to use to play stream
	
	/**
	 * One reused toast, so a quick run of mode changes replaces its text instead of queuing
	 * several toasts.
	 */
	private Toast	            statusToast = null;
	boolean						serviceBound = false;
	/**
	 * Set when bindService has been called but the connection may not be up yet; it stops onStart
	 * and playTrack from binding twice. onStop clears it together with serviceBound.
	 */
	private boolean				bindRequested = false;

	private Audio63485$AudioServiceReceiver		audioServiceReceiver;
	private Audio63485$SetRingtoneReceiver		setRingtoneReceiver;
	private Audio63485$PlaylistManagerReceiver	playlistManagerReceiver;
	
	/**
	 * These three flags are never set to true in this class, so the ringtone, notification and
	 * alarm menu entries never appear.
	 */
	private boolean				ringtoneAllowed = false;
	private boolean				notificationAllowed = false;
	private boolean				alarmAllowed = false;
	private boolean				shareAllowed = true;
    private boolean             showShareAction = true;
    boolean						blinkHidden = false;

	/**
	 * -1 until onCreate asks ActionBarHelper for the theme.
	 */
	int							themeId = -1;
	/**
	 * Created with the activity on the main thread, so runnables posted to it touch views on that
	 * thread.
	 */
	private	final Handler		handler = new Handler();
	private int					displayRotation = -1;

	/**
	 * Builds the "listening to" text for the given item.
	 * @param item Item to describe.
	 */
	private String describeItem(AudioItem item)
	{
		// Example: title "A", artist "B", no album, year "1999" gives "A (B, 1999)". The URI is
		// appended after a space when the item allows it. An empty title falls back to the URI
		// alone, and a null item to empty text. Non-empty text passes through
		// R.string.listening_to.
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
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
					text = details + ")";
				}
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Asks the SetRingtoneService to set the given track as a ringtone, notification or alarm sound.
	 * @param index Track index in the playlist.
	 * @param type RingtoneManager type.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Setting a sound needs mounted external storage. Otherwise the toast names the sound
		// type, and getRingtoneTypeName throws for any type other than ringtone, notification or
		// alarm.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot be stored as a sound, and a ringtone is refused when
					// hasTelephony reports no phone radio.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work with the item, the playlist folder and
						// the type; its result is broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Set up the list, which will be filled with data from the service.
	 * @param listview Reference to ListView.
	 */
	void updateList(ListView listview) 
	{
		if (listview != null) {
			// The adapter is created once. Later calls only hand the current playlist to the
			// existing one, and the cast assumes it is a PlaylistAdapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63485));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) { 
					adapter.setPlaylist(playlist);
				}
			}
	    	// Restores the first visible row and its pixel offset stored by saveListPosition; both
	    	// default to 0.
	    	SharedPreferences settings = getPreferences(MODE_PRIVATE);
	    	if (settings != null) {
	    		int listIndex = settings.getInt("listIndex", 0);
	    		int listTop = settings.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(listIndex, listTop);
	    	}
	    	// Fresh start only. Track 0 is started when the service is idle and holding a
	    	// different playlist. If the service is not bound yet the flag stays set, so a later
	    	// call after binding performs the sync.
	    	if (needsInitialSync && playlist != null) {
	    		if (audioService != null) {
		    		boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
		        	if (audioService.isIdle() 
		        	&& !isServicePlaylist) 
		        	{
		        		playTrack(0);
		        	}
					// Cleared only inside the non-null service branch, so the initial sync runs at
					// most once per fresh create.
					needsInitialSync = false;
	    		}
            }
	    }
	}
	
	private void updateShuffleIndicator(PlayOrder order) 
	{
		ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {
			switch (order) {
			case SEQUENTIAL:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	private void setShuffleMode(PlayOrder order, String msg) 
	{
		if (playlist != null) {
			playlist.setPlayOrder(order);
			// The activity's playlist is reshuffled each time shuffle is chosen.
			if (order == PlayOrder.SHUFFLE) {
    			// Shuffle this one
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
    		servicePlaylist.setPlayOrder(order);
    		if (order == PlayOrder.SHUFFLE) {
        		// When the service holds the same playlist, only its play order is set, so the
        		// order it is playing is left alone. A different playlist, or any service playlist
        		// when this one is null, is reshuffled.
        		if (playlist != null) {
        			if (!servicePlaylist.isSamePlaylist(playlist)) {
        	    		// Reshuffle this one; it's a different playlist
        				servicePlaylist.shuffle();
        			}
        		} else {
        			// Shuffle this one
        			servicePlaylist.shuffle();
        		}
    		}
        }
		updateShuffleIndicator(order);
    	// Stored under PLAYLIST_MODE, which getShuffleMode reads before anything else; commit
    	// writes synchronously.
    	SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("PLAYLIST_MODE", order.name());
    			editor.commit();
    		}
    	}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode mode) 
	{
		ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			switch (mode) {
			case OFF:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Refresh the shuffle and repeat indicators from the saved modes.
	 */
	void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void setRepeatMode(RepeatMode mode, String msg) 
	{
		// Both the service and the playlist get the mode, then it is persisted under REPEAT_MODE
		// for getRepeatMode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		} 
	    if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
    	SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("REPEAT_MODE", mode.name());
    			editor.commit();
    		}
    	}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0) {
			// The toast is created lazily with empty text and then reused by replacing its text.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(msg);
				statusToast.show();
			}
		}
	}
	
	void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when playing is true and the service holds this playlist. If another
		// playlist is playing, Play stays visible here.
		boolean isServicePlaylist = (playing && isServicePlayingPlaylist());

		// If we're playing, show the Pause button, else show the Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the cache service has a local copy of the given URI.
	 * @param uri URI of the track.
	 */
	boolean isCached(String uri)
	{
		// True only when the cache service is bound, the URI is non-empty and the file at the
		// service's path for it exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Start playing the given track from the current playlist.
	 * @param trackNum Track to play.
	 */
	private void playTrack(int trackNum) 
	{
		if (playlist != null) {
			// The playlist's current index is set first, so the service is handed a playlist that
			// already points at the chosen track.
			playlist.setCurrentIndex(trackNum);
		}
		final AudioItem item = (AudioItem) getListAdapter().getItem(trackNum);
		if (item != null && audioService != null) {
			// The service gets the playlist and refreshes before the play intent is sent, so
			// TRACK_INDEX is read against this playlist.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
	        Intent intent = new Intent(audioService.getPlayAction(), null);
	        intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackNum);
	    	intent.setClass(this, audioService.getClass());
	        startService(intent);
	        // Dropping the cached title view makes the next updateSeekBar look it up again and
	        // fill in the service's now-playing text.
	        trackTitleView = null;
	        // When not yet bound, the service is bound with the same intent. Otherwise the seek
	        // bar is refreshed right away.
	        if (!serviceBound) {
	    		bindRequested = true;
	        	bindService(intent, playerConnection, BIND_AUTO_CREATE);
	        } else {
	        	updateSeekBar();
			}
		}			
	}
	
	private void setTotalTime(String time) 
	{
		// Look the view up lazily, it may not exist yet
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private String getRingtoneTypeName(int type) 
	{
		String name = null;
		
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
		default: {
			// Callers pass only the three RingtoneManager types; any other value is a programming
			// error.
			throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}
	
	void setCurrentTime(String time)
	{
		// Look the view up lazily, it may not exist yet
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Stores the status text and shows it in the track title view.
	 * @param title New title to use for current track.
	 */
	final void setTrackTitle(String title)
	{
		// statusText is kept even if the view does not exist yet, so onSaveInstanceState still
		// preserves it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Expand current playlist 
	 */
	final void expandPlaylist()
	{
		// The manager fills the playlist from the four resource arrays. It reads the new playlist
		// from its static current slot, so that slot is set before the service starts.
		Intent intent = new Intent("com.dorvitor.english.Audio63485.PlaylistManager.action.EXPAND", null, 
		        getApplicationContext(), Audio63485_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setId(PLAYLIST_ID)
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlayOrder(getShuffleMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
		if (newPlaylist != null) {
			Audio63485_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63485_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63485_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63485_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63485_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", DATA_FILENAME);
			// Asks the manager to save the expanded playlist to DATA_FILENAME, so the next
			// onCreate can load it.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When the builder returns null, the list is shown with whatever playlist already
			// exists.
			updateList(getListView());
		}
	}
	
	final RepeatMode getRepeatMode() 
	{
		RepeatMode mode = null;

		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// With a non-null preferences object the default OFF makes mode non-null. valueOf
			// throws on a stored name that is not a RepeatMode, and the fallback below runs only
			// when getSharedPreferences returns null.
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.getRepeatMode();
	    	} else if (audioService != null) {
	    		mode = audioService.getRepeatMode();
	    	} else {
	    		mode = RepeatMode.OFF;
	    	}
    	}
		return mode;
	}
	
	final PlayOrder getShuffleMode() 
	{
		PlayOrder order = null;

		// Get saved play order, if set
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			// As with repeat mode, the SEQUENTIAL default means the playlist and service are
			// consulted only without preferences.
			order = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		// Else get it from the playlist or service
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
	 * Save the list position so we can restore it when the playlist file is
	 * done reloading.
	 */
	private void saveListPosition() 
	{
    	// The first visible position and its top child's pixel offset let updateList put the list
    	// back at the same scroll point.
    	int listIndex = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	int listTop = 0;
    	if (view != null) {
    		listTop = view.getTop();
    	}
    	
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
    			editor.putInt("listIndex", listIndex);
    			editor.putInt("listTop", listTop);
    			if (playlist != null) {
    				// Player state and current index are saved with the list position when a
    				// playlist exists.
    				editor.putString("playerState", playlist.getPlayerState().name());
	    			// Also save the current track position
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			editor.commit();
	    	}
		}
	}
	
	final boolean isServicePlayingPlaylist() 
	{
		// True while the service holds the same playlist, whether playing, paused or stopped; it
		// says nothing about actual playback.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True unless the device reports that it has no phone radio
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private Intent createShareIntent()
	{
        Intent shareIntent = null;
        String shareMsg = "";
        // A prepared service supplies the text even if it is playing another playlist. Without
        // one, the playlist's current item is described, and empty text falls back to the action
        // bar title.
        if (audioService != null && audioService.isPrepared()) {
    		String itemTitle = audioService.getNowPlayingText();
    		if (itemTitle != null && itemTitle.length() > 0) {
    			// The no_track placeholder is never shared as a title.
    			if (!itemTitle.equals(getString(R.string.no_track))) {
    				shareMsg = getString(R.string.listening_to, itemTitle);            	
    			}
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.shouldShareUri()) {
    			if (shareMsg.length() > 0) {
    				shareMsg += " ";
    			}
    			shareMsg += item.getUri();
    		}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        	shareMsg = describeItem(playlist.getCurrentItem());
        }
		if (shareMsg.length() == 0) {
			shareMsg = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
        return shareIntent;
	}
	
	private void showRefreshProgress()
	{
		// Before the options menu exists there is no item to put the spinner on, so the request is
		// kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshProgressPending = false;
	}

	/**
	 * Stop the progress ticker and show the current time.
	 */
	void stopProgressTicker()
	{
		// The time view is forced visible whenever the ticker stops. Until setCurrentTime has
		// looked the view up, this call does nothing.
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Reset the seek bar and current time to the start.
	 */
	void resetSeekBar()
	{
		// Looks the seek bar up lazily because onStop nulls it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Start the progress ticker.
	 */
	void startProgressTicker()
	{
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Link the service to the given playlist, keeping the service's current item selected
	 * when the new playlist is the same as the one being played.
	 * @param newPlaylist Playlist to hand to the service.
	 */
	void linkPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds this very playlist object, its index and state
				// are left as they are.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service on a different playlist keeps it; the new one is not handed
						// over.
						return;
					}
					// The service's index is trusted only while it points at the service's current
					// item in newPlaylist. Otherwise the item is looked up in newPlaylist by
					// identity, then by URI. If not found (-1), the current index of newPlaylist
					// stays as it was.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but item 3 of newPlaylist is another track.
					// The current item is not in newPlaylist by identity, but its URI is at 5, so
					// newPlaylist's index becomes 5.
					if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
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
				// The new playlist takes the service's player state, so row indicators match
				// actual playback.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
	final void updateSeekBar()
	{
		// Always re-found, since onStop nulls the field and the view may be new after recreation.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {  // if we're playing or paused
					// The bar's max is the duration, so positions from the service and from
					// POSITION_CHANGED map directly onto it.
					seekBar.setMax(audioService.getDuration());
					// The title is filled from the service only when the cached view was dropped
					// (by playTrack or onStop).
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					// -1 from the service means no position, so the bar and time show the start.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// The position refresh is scheduled 1000 ms ahead only while actually playing;
					// paused playback is covered by the ticker.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is attached on every call, replacing the one before.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekBarListenerAlt(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled whenever the service is missing or holds another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

    final void savePlaylist()
    {
        // savePlaylist publishes this playlist as the manager's current playlist before starting
        // it, since the manager saves whatever that slot holds.
        Intent intent = new Intent("com.dorvitor.english.Audio63485.PlaylistManager.action.SAVE", null, this,
                Audio63485_PlaylistManager.class);
        // Include the filename of the playlist data file.
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", DATA_FILENAME);
        // Give the Audio63485_PlaylistManager the playlist to save
        Audio63485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
	// Connection to the playback service
	private ServiceConnection 	playerConnection = new PlaybackServiceConnection21(this);

	// Connection to the cache service
	private ServiceConnection 	cacheConnection = new CacheServiceConnection53(this);

	/**
	 * The ticker drives the blinking runnable during pause; receivers start and stop it.
	 */
	ProgressTicker2 progressTicker = new ProgressTicker2(new BlinkRunnable29(this));
	/**
	 * Posted on the seek bar by updateSeekBar while playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable19(this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() 
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) 
	{
		if (view != null) {
			int id = view.getId();

			// Play hands the service this playlist and resumes at its current index, or index 0
			// when no playlist exists.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent svcIntent = new Intent(audioService.getPlayAction(), null);
			        svcIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null? playlist.getCurrentIndex(): 0));
			        svcIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				   	svcIntent.setClass(this, audioService.getClass());
				   	startService(svcIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63485");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getPauseAction(), null);
				   	svcIntent.setClass(this, audioService.getClass());
				   	startService(svcIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent svcIntent = new Intent(audioService.getStopAction(), null);
				   	svcIntent.setClass(this, audioService.getClass());
				   	startService(svcIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it handles previous and next. Otherwise
				// only the local current index moves, and the rows are redrawn.
				if (isServicePlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getPreviousAction(), null);
				   	svcIntent.setClass(this, audioService.getClass());
				   	startService(svcIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) { 
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent svcIntent = new Intent(audioService.getNextAction(), null);
				   	svcIntent.setClass(this, audioService.getClass());
				   	startService(svcIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) { 
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between the two orders, taking the current one from preferences.
				PlayOrder mode = getShuffleMode();
				if (mode == PlayOrder.SEQUENTIAL) {
		    		setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		    	} else {
		    		setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		    	}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(mode) {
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

	/*
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		boolean handled = false;
		
		// onCreateContextMenu uses the list position as the item id and the action as the group
		// id. Ids of -1 fall through to the superclass.
		if (item.getItemId() != -1) {
			handled = true;
			// Example: a long-press on row 4 with listOffset 0 gives playlist index 4.
			int index = listOffset + item.getItemId();
			
			switch(item.getGroupId()) {
			// onCreateContextMenu adds only groups 1, 2, 3, 4 and 6. The others are handled here
			// too, and groups 1 to 3 are checked again against their flags.
			case 1: { // Set Ringtone
				if (ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				}
			case 2: { // Set Notification Sound
				if (notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				}
			case 3: { // Set Alarm Sound
				if (alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
				}
			case 4: { // Share Link 
				if (shareAllowed) {
					String link = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							link = describeItem(selectedItem);
							if (link.length() == 0) {
								link = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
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
				}
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// fetch task.
			case 6: { // Track Info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						selectedItem.getType().isLiveStream();
						pendingTrackInfoItem = selectedItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
				}
			// Live streams and items that are not cacheable are skipped. A bound cache service is
			// called directly; otherwise an intent starts AudioCacheService, with AUTOPLAY true
			// here and false for the plain download.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							if (!selectedItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.getUri(), false, true);
								} else {
					    	        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
					    					getApplicationContext(), AudioCacheService.class);
					    	        intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
					    	        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
					    	        startService(intent);
					    		}
								Analytics.sendEvent("Audio", "Play", "Audio63485");
							}
						}
					}
				}
				break;
				}
			case 12: { // Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							if (!selectedItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.getUri(), false, false);
								} else {
					    	        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
					    					getApplicationContext(), AudioCacheService.class);
					    	        intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
					    	        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
					    	        startService(intent);
					    		}
							}
						}
					}
				}
				break;
				}
			case 13: { // Cancel Download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
				}
			case 14: { // Play
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63485");
				break;
				}
			case 15: { // Play
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63485");
				break;
				}
			case 16: { // Pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
				}
			case 17: { // Stop
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
				}
			// On the track being played, the service seeks to 0 and the cached resume position is
			// cleared. For any other track only the cached position is cleared, which needs the
			// cache service.
			case 18: { // Reset to Beginning
				if (audioService != null && playlist != null) {
					boolean done = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						done = true;
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(index), 0);
						done = true;
					}
					// Rows are redrawn only when something was actually reset.
					if (done) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) { 
							adapter.notifyDataSetChanged();
						}
	
					}
				}
				break;
				}
			case 19: { // Delete Audio File
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
			    	        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, 
			    					getApplicationContext(), AudioCacheService.class);
			    	        intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
			    		}
					}
				}
				break;
				}
			default: {
				handled = super.onContextItemSelected(item);
				break;
				}
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/*
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
	
		// The control bar is inflated into the stub. When inflation returns no view, the stub is
		// hidden.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls != null) {
				// Set any custom text colours specified for this theme.
		        TextView textView = (TextView) controls.findViewById(R.id.track_title);
		        if (textView != null) {
		        	// A colour that cannot be parsed leaves the theme's default colour.
		        	try {
		        		textView.setTextColor(ColorParser.parse("#bebebe"));
		        	} catch(IllegalArgumentException e) {
		        	}
		        }
			} else {
				stub.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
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
		View indicatorBox = findViewById(R.id.indicator_shuffle_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		indicatorBox = findViewById(R.id.indicator_repeat_box);
		if (indicatorBox != null) {
			indicatorBox.setOnClickListener(this);
		}
		// Set up listeners for tracking analytics
        Analytics.initTrackers(this);
		if (themeId == -1) {
			// Get the theme resource set for this activity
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
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63485_background_image);
        }
        boolean restoringTrackInfo = false;
		// Saved state restores dialog contents, the status text and the menu flags.
		// restoringTrackInfo marks a track info dialog that was open or loading.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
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
		// The initial sync in updateList is wanted only on a fresh launch, not after recreation.
		needsInitialSync = (savedInstanceState == null);
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (!Audio63485_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63485_track_types, R.array.Audio63485_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
		        // Load the playlist from the cached file; it is expanded once loaded.
		        long maxAgeMillis = 24 * 60 * 60 * 1000;
		        // The default age limit is 24*60*60*1000 = 86,400,000 ms, one day; it drops to 0
		        // while a track info dialog is being restored.
		        if (showingTrackInfo || restoringTrackInfo) {
		        	maxAgeMillis = 0;
		        }
		        Intent intent = new Intent("com.dorvitor.english.Audio63485.PlaylistManager.action.LOAD", null, this, Audio63485_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", DATA_FILENAME);
		        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		        startService(intent);
			} else {
				// Non-expandable tracks are built straight from the resource arrays and shown
				// right away, without the manager.
				playlist = new PlaylistBuilder(this).setId(PLAYLIST_ID).
		        	setTracks(this, R.array.Audio63485_track_files, R.array.Audio63485_track_titles, R.array.Audio63485_track_descriptions, R.array.Audio63485_track_types).
		        	setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).
		        	setOwner(getClass().getName()).build();
			    updateList(listView);
	        }
		} else {
			// After recreation the flags come from the bundle; on a fresh create they are
			// recomputed from the resources.
			if (savedInstanceState == null) { 
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63485_track_types, R.array.Audio63485_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restores the spinner for an expansion still in progress; it stays pending until the
			// menu exists.
			if (Audio63485_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // so phone volume controls apply
		
		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}


	/*
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu item ids hold the raw position; onContextItemSelected adds listOffset again.
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}


	/*
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
    {
		Dialog dialog = null;
        switch(id) {
        case DIALOG_ABOUT:
            dialog = DialogFactory.create(this);
            break;
        case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new ResetFlagOnClickListenerAlt(this))
			.setOnCancelListener(new ResetFlagOnCancelListenerAlt(this))
			.create();
        	break;
        case GETTING_TRACK_INFO_DIALOG: 
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	// Cancelling the progress dialog goes to a listener built with this activity.
        	progressDialog.setOnCancelListener(new CancelTaskOnCancelListenerAlt2(this));
			dialog = progressDialog;
        	break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
	
	/*
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider share = (ShareActionProvider) item.getActionProvider();
                if (share != null) {
                    share.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it describes the
                    // track current at that moment.
                    share.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// The refresh item is kept only for expandable playlists. Any spinner requested earlier is
		// applied now that the item exists.
		if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshProgressPending) {
	        	showRefreshProgress();
	        }
		} else {
			refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
	}

	/*
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() 
	{
        LifecycleTracker.onDestroy(this);

		super.onDestroy();
		// The ticker is stopped and the info task cancelled so neither keeps running after the
		// activity is gone.
		progressTicker.stop();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	
	/*
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		int index = position + listOffset;
		// Every click starts that track, then the superclass handles the click.
		if (index >= 0) {
			playTrack(index);
			Analytics.sendEvent("Audio", "Play", "Audio63485");
		}
		super.onListItemClick(l, v, position, id);
	}

	
	/*
	 * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
    	boolean handled = false;
        
		switch (item.getItemId()) {
		case R.id.stop: {
			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getStopAction(), null);
			   	svcIntent.setClass(this, audioService.getClass()); 
			    startService(svcIntent);
			}
			handled = true;
		    break;
			}
		case R.id.refresh: {
			saveListPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63485");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
            handled = true;
		    break;
			}
		case R.id.share: {
	        startActivity(createShareIntent());
            handled = true;
		    break;
			}
		// The shuffle items leave handled false, so after setting the mode they also reach
		// ActionBarHelper and the superclass.
		case R.id.shuffle_mode_on: {
			setShuffleMode(PlayOrder.SHUFFLE, null);
		    break;
			}
		case R.id.shuffle_mode_off: {
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
		    break;
			}
		case R.id.repeat_mode_off: {
			// The repeat items act, and count as handled, only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
		    break;
			}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		    break;
			}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		    break;
			}
		case R.id.goto_current_track: {
	    	if (playlist != null) {
	    		AudioService service = audioService;
	    		// Scrolls to the service's current track only when the service holds this playlist
	    		// and has a current index; otherwise the toast below is shown.
	    		if (isServicePlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
	    			getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
	    			handled = true;
	    			break;
	    		}
	    	}
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
		    break;
			}
		}
		// Unhandled items go to ActionBarHelper first, then to the superclass.
		return (handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() 
	{
    	LifecycleTracker.onPause(this);

		super.onPause();
		// Save the list state for next time
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{    	
		super.onPrepareDialog(id, dialog);
	    
		if (id == TRACK_INFO_DIALOG) 
	    {
	    	// Fills the dialog from the saved strings. Artist, album, year, shoutcast and
	    	// description each hide their heading, divider and text when empty.
	    	if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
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
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the current layout pass has placed
						// the text.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToLineRunnable2(this, scrollView));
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
	    } else if (id == GETTING_TRACK_INFO_DIALOG) { 
	    	if (pendingTrackInfoItem != null) {
	    		final AudioItem fItem = pendingTrackInfoItem;
	    		// Live streams are queried through RemoteTrackInfoTask. Other items are read from
	    		// an asset descriptor or loaded from their URI.
	    		if (fItem.getType().isLiveStream()) {
	    			TrackInfoCallback16 callback = new TrackInfoCallback16(this, fItem);
	    			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
	    			trackInfoTask = remoteTask;
	    			remoteTask.execute(fItem.getUri());
	    		} else {
	    			MetadataCallback6 callback = new MetadataCallback6(this, fItem);
	    			if (fItem.isAsset()) {
	    				MetadataRetrieverTask localTask = new MetadataRetrieverTask(callback);
	    				trackInfoTask = localTask;
	    				try {
	    					String filename = fItem.getUri();
	    					String path = (playlist != null)? playlist.getFolder(): null;
	    					// Example: folder "audio" and URI "a.mp3" open the asset
	    					// "audio/a.mp3"; an empty folder opens the URI as is.
	    					if (path != null && !"".equals(path)) {
	    						filename = path + '/' + filename;
	    					}
	    					AssetFileDescriptor fd = getAssets().openFd(filename);
	    					localTask.execute(fd);
	    				} catch (IOException e) {
							// When the asset cannot be opened, the task and pending item are
							// cleared and a fallback runnable is posted with the item.
							e.printStackTrace();
	    					trackInfoTask = null;
		    				pendingTrackInfoItem = null;
		    				// Report the failure via the handler
		    	        	if (handler != null) {
		    	        		handler.post(new TrackInfoFallbackRunnable2(this, fItem));
		    	        	}
	    				}
	    			} else {
	    				MetadataLoadTask localTask = new MetadataLoadTask(callback);
	    				trackInfoTask = localTask;
	    				localTask.execute(fItem.getUri());
	    			}
	    		}
	    	} else {
	    		// Report the missing item via the handler
            	if (handler != null) {
            		// With no pending item a toast runnable is posted and the error is reported to
            		// analytics.
            		handler.post(new ToastTrackInfoErrorRunnable(this));
	            }
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
	    	}
	    } else if (id == DIALOG_ABOUT) {
            DialogFactory.prepare(dialog);
	    }
	}

	/*
	 * @see com.actionbarsherlock.app.SherlockListActivity#onPrepareOptionsMenu(com.actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
			    // Checks the submenu entry that matches the saved play order.
			    int selectedItemId = (getShuffleMode() == PlayOrder.SEQUENTIAL)?
			    		R.id.shuffle_mode_off: R.id.shuffle_mode_on;
			    MenuItem selectedItem = submenu.findItem(selectedItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int selectedItemId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				// Checks the submenu entry that matches the saved repeat mode, with OFF as the
				// default.
				switch(mode) {
				case OFF: selectedItemId = R.id.repeat_mode_off; break;
				case ONE_TRACK: selectedItemId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: selectedItemId = R.id.repeat_mode_all; break;
				default: selectedItemId = R.id.repeat_mode_off; break;
				}
				MenuItem selectedItem = submenu.findItem(selectedItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/*
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// LifecycleTracker.onRestart is called only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	/*
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list view exists with its adapter.
		listState = savedInstanceState.getParcelable("listState");		
	}

	/*
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		if (listState != null) {
			// Applied once, then dropped so a later resume does not jump back.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	/*
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/*
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// Save list view state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Save the scroll position of the track info dialog
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					// The dialog's scroll offset is saved only while it is showing.
					trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner request and the menu flags are saved so onCreate can restore them without
        // asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
		
	@Override
	protected void onStart() 
	{
		super.onStart();
		LifecycleTracker.onStart(this);
		// Match action bar color in case user has selected a different theme.
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        streamType = PodcastPreferences.getPlayerType(this);
		// Get the service bound
    	if (!serviceBound && !bindRequested) {
			bindRequested = true;
	        Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
    	}
		// Make sure we're listening for player state updates from the player service
		if (audioServiceReceiver == null) {
			// Receivers are registered here and unregistered in onStop, so their broadcasts are
			// handled only while the activity is started.
			IntentFilter filter  = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63485$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Listen for messages from setting ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter filter  = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63485$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Listen for playlist loaded/error notifications
		if (playlistManagerReceiver == null) {
			IntentFilter filter  = new IntentFilter("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63485$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
        // Syncs the seek bar with the service in case playback changed while stopped.
        updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	/*
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio63485_PlaylistManager.isSavingOrExpanding(this)) {
        	// Save the latest playlist so it can be reloaded when the user
        	// comes back to the activity. 
        	savePlaylist();
        }
		// The cache update task is cancelled and dropped so a later start begins with none.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Unbinds when bound or binding, then clears both flags so the next onStart binds again.
		if (serviceBound || bindRequested) {
        	unbindService(playerConnection);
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
        // Cached views are dropped so later updates look them up again.
        trackTitleView = null;
        seekBar = null;
        
        // Remove the progress indicator from the refresh action.
        hideRefreshProgress();
        
    	LifecycleTracker.onStop(this);
		
        Analytics.startSession(this);
	}

    /*
	 * @see android.app.Activity#onUserLeaveHint()
	 */
    @Override
    protected void onUserLeaveHint() 
    { 
    }

}
