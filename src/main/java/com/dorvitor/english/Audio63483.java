/*
 * Shows a fixed list of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. onCreate builds the playlist at once
 * from resource arrays, or, for an expandable playlist, asks Audio63483_PlaylistManager to load a
 * cached copy. The manager's answer arrives through PlaylistManagerReceiver, which installs the
 * playlist with syncServicePlaylist and refreshListContent. onStart binds the service and
 * registers three receivers, and onStop undoes both, so service-driven updates reach the screen
 * only while it is started. Repeat and shuffle modes are stored in shared preferences and pushed
 * to both this screen's playlist and the service's, and context menu choices are dispatched by
 * group id.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Audio63483 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * The file name the playlist manager is given for both loading and saving the expanded
	 * playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio63483_playlist.json";
	
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	
	private static boolean autoStartEnabled = true;
	/**
	 * These keys live in the "com.dorvitor.english.AudioActivity" preferences and hold enum names.
	 * They are read back with valueOf, so renaming a PlayOrder or RepeatMode constant makes a
	 * stored value throw IllegalArgumentException.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	
	/**
	 * Shared by all instances. onCreate asks it whether the action bar shows the home-as-up
	 * affordance.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means not yet resolved. onCreate fills it once from ActionBarHelper, and it then selects
	 * the theme and the app title used in share text.
	 */
	int themeId = -1;
	
	/**
	 * These flags gate both the context menu entries and their handlers. Ringtone, notification
	 * and alarm actions start disabled; share starts enabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareItemEnabled = true;
	private boolean shareProviderEnabled = true;
	
	private View trackInfoView;
	private Audio63483$AudioServiceReceiver audioServiceReceiver;
	private Audio63483$SetRingtoneReceiver ringtoneReceiver;
	private Audio63483$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * True only on a fresh start with no saved state. The first refreshListContent call that has
	 * both a playlist and a service consumes it and may autostart the first track.
	 */
	boolean initialLoadPending;
	/**
	 * Whether the track resources must be expanded by the playlist manager. It decides between
	 * loading a cached playlist and building one directly, saving in onStop, the refresh action,
	 * and restart tracking.
	 */
	private boolean playlistExpandable;
	
	private static final String LIST_STATE_KEY = "listState";
	/**
	 * Held from onRestoreInstanceState until onResume applies it to the list view.
	 */
	private Parcelable listState;
	
	/**
	 * The track info dialog's content and scroll offset. They are saved and restored across
	 * rotation so the dialog reopens unchanged.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The playlist this screen shows. It can differ from the service's playlist when another
	 * playlist is playing, and isPlayingThisPlaylist tells the two apart.
	 */
	Playlist playlist;
	
	private int displayRotation = -1;
	
	/**
	 * Null until the options menu is built with the refresh action. While it is null,
	 * showExpandProgress defers the progress through pendingProgressStart.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean pendingProgressStart;
	
	/**
	 * Added to a list position to get a playlist index, and subtracted when scrolling to a
	 * playlist index.
	 */
	private int listOffset;
	
	/**
	 * Package-visible so the receivers can move it. It is cleared in onStop and looked up again by
	 * refreshSeekBar.
	 */
	SeekBar seekBar;
	boolean showingTrackInfo;
	PlaylistLoader playlistTask;
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. onDestroy cancels it.
	 */
	TrackInfoTask trackInfoLoader;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	boolean blinkHidden = false;
	
	private boolean retainingInstance;
	/**
	 * serviceConnected is set by the connection callback. serviceBindRequested marks a bind in
	 * flight, so onStart does not bind twice and onStop unbinds in either case.
	 */
	boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	
	boolean cacheServiceBound;
	
	private Toast statusToast = null;
	
	AudioCacheService audioCacheService;
	
	private CacheSyncTask20 backgroundTask;
	
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * The last text put into the track title. It is saved across rotation, and the receiver
	 * compares it with the no-track string.
	 */
	String statusText;
	
	/**
	 * Created with the activity on the UI thread, so runnables posted to it run there.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Set by the service connection once bound, and nulled in onDestroy. Callers test it for null
	 * before use.
	 */
	AudioService audioService;
	
	private ServiceConnection audioConnection = new AudioServiceConnection20(this);
	
	private ServiceConnection cacheConnection = new AudioCacheConnection2(this);
	
	/**
	 * Runs BlinkRunnable28 for the paused-time blink. startTimeBlink starts it and stopTimeBlink
	 * stops it.
	 */
	ProgressTicker2 progressTicker = new ProgressTicker2(new BlinkRunnable28(this));
	
	/**
	 * refreshSeekBar posts it on the seek bar 1000 ms later while the service is playing.
	 */
	Runnable positionUpdater = new ProgressUpdater18(this);
    
    /**
     * Hands one track to SetRingtoneService as a ringtone, notification or alarm sound. It refuses
     * with a long toast when external storage is not mounted, when the index holds no item, for
     * live streams, and for ringtones on a device without telephony. type must be one of the three
     * RingtoneManager types, or getSoundTypeLabel throws while the refusal message is built.
     */
    private void setAsSound(int listIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(listIndex)) {
					audioItem = playlist.getItem(listIndex);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						// The folder is sent with the item so the service can locate the track the
						// same way onPrepareDialog does for assets.
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else { // if (audioItem != null)
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} // end if (audioItem != null) else
			} else { // if (playlist != null)
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} // end if (playlist != null) else
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * Points the list at the current playlist, creating the PlaylistAdapter on the first call and
	 * swapping its playlist on later calls. It then restores the scroll position stored by
	 * savePlaybackPosition. Calls made before both the playlist and the service exist leave
	 * initialLoadPending set, so a later call can still decide the autostart.
	 */
	void refreshListContent(ListView listView) {
    	if (listView != null) {
			if (getListAdapter() == null) {
		        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63483));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// For example, listIndex 12 and listTop -30 put row 12 at the top with 30 pixels of it
			// scrolled out of view.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
			    int listIndex = prefs.getInt("listIndex", 0);
			    int listTop = prefs.getInt("listTop", 0);
			    getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (initialLoadPending && (playlist != null) && (audioService != null)) {
				final boolean newPlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts when the service is idle and holds a different playlist.
				if (audioService.isIdle() && !newPlaylist) {
					playTrack(0);
				}
				// Cleared whether or not a track started, so the autostart is tried only once per
				// fresh start.
				initialLoadPending = false;
			} // end if (initialLoadPending)
    	} // end if (listView != null)
	}
	
	/**
	 * Dispatches a context menu choice by group id. The item id carries the list position, so
	 * listOffset plus it gives the playlist index; for example, position 3 with offset 0 acts on
	 * track 3. An item id of -1 and unknown groups go to the superclass. The ringtone,
	 * notification, alarm and share groups still report handled when their flag is off.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
    	boolean handled = itemId != -1;
		if (handled) {
			final int trackIndex = listOffset + itemId;
	    	switch (item.getGroupId()) {
	    	case 1:
		    	if (ringtoneEnabled) {
		    		setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    	} // end if (ringtoneEnabled)
		    	break;
	    	case 2:
	    		if (notificationSoundEnabled) {
		    		setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    		}
	    		break;
	    	case 3:
	    		if (alarmSoundEnabled) {
		    		setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    		}
	    		break;
	    	case 4:
				if (shareItemEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// getItem is called without the isValidIndex check used in setAsSound, so
						// a null item leads to the error toast.
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
	    	case 6:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				audioItem.getType().isLiveStream();
	    				// onPrepareDialog fetches metadata for this item. It is also saved in the
	    				// instance state so a rotation resumes the fetch.
	    				trackInfoItem = audioItem;
	    				showDialog(TRACK_INFO_GET_DIALOG);
	    			}
	    		}
	    		break;
	    	case 11:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			// Only cacheable, non-live items are downloaded; other items are skipped
	    			// without a message.
	    			if ((audioItem != null) && audioItem.isCacheable()
	    					&& !audioItem.getType().isLiveStream()) {
	    				// With the cache service bound, the download starts directly. Otherwise an
	    				// explicit DOWNLOAD intent starts the service, so the request also works
	    				// before binding.
	    				if (audioCacheService != null) {
	    					audioCacheService.startDownload(audioItem.getUri(), false, true); // autoplay
	    				} else {
	    					Intent serviceIntent = new Intent(
	    							"com.dorvitor.english.AudioCache.action.DOWNLOAD",
	    							null, getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
	    					serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
	    					startService(serviceIntent);
	    				}
	    				// Only the autoplay download is counted as a play event.
	    				Analytics.sendEvent("Audio", "Play", "Audio63483");
	    			}
	    		}
	    		break;
	    	case 12:
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if ((audioItem != null) && audioItem.isCacheable()
	    					&& !audioItem.getType().isLiveStream()) {
	    				if (audioCacheService != null) {
	    					audioCacheService.startDownload(audioItem.getUri(), false, false); // no autoplay
	    				} else {
	    					Intent serviceIntent = new Intent(
	    							"com.dorvitor.english.AudioCache.action.DOWNLOAD",
	    							null, getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
	    					serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
	    					startService(serviceIntent);
	    				}
	    			}
	    		}
	    		break;
	    	case 13:
	    		// Cancelling needs the bound cache service; without it, this choice does nothing.
	    		if ((playlist != null) && (audioCacheService != null)) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				audioCacheService.cancelDownload(audioItem.getUri());
	    			}
	    		}
	    		break;
	    	case 14:
		    	playTrack(trackIndex);
		    	Analytics.sendEvent("Audio", "Play", "Audio63483");
	    		break;
	    	case 15:
	    		playTrack(trackIndex);
		    	Analytics.sendEvent("Audio", "Play", "Audio63483");
	    		break;
			case 16:
	    		if (audioService != null) {
	    	    	// Pause acts only when the chosen row is the current track of the playlist the
	    	    	// service holds.
	    	    	boolean currentItem = (playlist != null)
	    	    					&& playlist.isSamePlaylist(audioService.getPlaylist())
			    					&& playlist.isCurrentIndex(trackIndex);
	    	    	if (currentItem) {
	    	    		audioService.refresh();
	    	    		audioService.setAutoResume(false);
						Intent intent = new Intent(this, audioService.getClass());
						intent.setAction(audioService.getPauseAction());
						startService(intent);
	    	    	}
	    		}
	    		break;
			case 17:
    			if ((audioService != null)) {
            		// Stop uses the same current-track rule as pause.
            		boolean currentItem = (playlist != null)
            				&& playlist.isSamePlaylist(audioService.getPlaylist())
						    && playlist.isCurrentIndex(trackIndex);
            		if (currentItem) {
	            		audioService.refresh();
	            		audioService.setAutoResume(false);
						Intent intent = new Intent(this, audioService.getClass());
						intent.setAction(audioService.getStopAction());
						startService(intent);
            		}
    			}
    			break;
			// Clears the saved position under getItemUri: in the service too when it is the
			// current track, and in the cache service when it is bound. The list is redrawn only
			// if something was cleared.
			case 18:
				if ((audioService != null) && (playlist != null)) {
            		boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist())
						    && playlist.isCurrentIndex(trackIndex);
            		boolean clearedPosition = false;
            		if (currentItem) {
	            		audioService.refresh();
	            		audioService.setAutoResume(false);
	        			// For the current track the live playback is also sent back to the start,
	        			// not just the stored position.
	        			audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						}
						clearedPosition = true;
            		} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						clearedPosition = true;
            		}
            		if (clearedPosition) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
            		}
				}
    			break;
			case 19:
				if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
	    			if (audioItem != null) {
	    				// Deletion takes the same bound-or-intent route as a download.
	    				if (audioCacheService != null) {
	    					audioCacheService.deleteCachedFile(audioItem.getUri());
	    				} else {
	    					Intent serviceIntent = new Intent(
	    							"com.dorvitor.english.AudioCache.action.DELETE",
	    							null, getApplicationContext(), AudioCacheService.class);
	    					serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
	    					startService(serviceIntent);
	    				}
	    			}
	    		}
				break;
	    	default:
	    		// Unknown groups still count as handled if the superclass handles them.
	    		handled = super.onContextItemSelected(item);
	    	} // end switch (item.getGroupId())
		} else { // if (itemId != -1)
			handled = super.onContextItemSelected(item);
		} // end if (itemId != -1) else
		return handled;
    } // end onContextItemSelected(MenuItem)
    
    /**
     * Builds the screen and starts getting the playlist. The control bar is inflated into its
     * stub, each control gets this activity as its click listener, and saved state restores the
     * track info and progress flags. When the playlist manager is idle, an expandable playlist
     * triggers a LOAD of the cached file, and a fixed playlist is built from resources at once.
     * When the manager is busy, its result arrives later through the receiver, and only the expand
     * progress is restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflate returns null, the stub is hidden instead.
			View inflatedView = stub.inflate();
			if (inflatedView != null) {
				TextView trackTitle = (TextView) inflatedView.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// If parsing fails, the layout's own text color stays.
						int color = ColorParser.parse("#bebebe");
						trackTitle.setTextColor(color);
					} catch (IllegalArgumentException e) { }
				}
			} else {
				stub.setVisibility(View.GONE);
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

		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
        
		Analytics.initTrackers(this);
		
		// An already set id is kept, so this instance's theme does not change.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
        	ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
    	
    	ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImageView = (ImageView) findViewById(R.id.background_image);
        if (backgroundImageView != null) {
        	BackgroundImageLoader.load(backgroundImageView, getResources(),
        			R.drawable.audio63483_background_image);
        }
        
        // Set when saved state holds a pending track info item; it lifts the cache age limit
        // below.
        boolean pendingDownloadPlaylist = false;
        if (savedInstanceState != null) {
        	// Orientation change/return from background; restore data.
        	showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
        	trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
        	if (trackInfoItem != null) {
        		pendingDownloadPlaylist = true;
        	}
        	trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
        	trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
        	trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
        	trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
        	trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
        	trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
        	trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
        	
        	statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	pendingProgressStart = savedInstanceState.getBoolean(PROGRESS_PENDING_KEY);
        	needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
        	playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        // Only a fresh start may autostart the first track.
        initialLoadPending = savedInstanceState == null;
        
        if (!Audio63483_PlaylistManager.isLoadingOrExpanding(this)) {
        	// The playlist manager is not busy. Decide from the track types and files
        	// whether this playlist needs expanding.
        	playlistExpandable = Playlist.isExpandable(this,
        			R.array.Audio63483_track_types,
        			R.array.Audio63483_track_files);
        	if (playlistExpandable) {
        		// The refresh action is offered only for expandable playlists.
        		needRefreshAction = true;
        		// Load a cached playlist; skip the cache age limit while track info is pending.
	        	long cachePeriod = showingTrackInfo || pendingDownloadPlaylist ? 0L : 86400000L;
	        	// 86400000 ms equals 24 hours; this is the age limit passed to the manager.
	        	Intent serviceIntent = new Intent(
						"com.dorvitor.english.Audio63483.PlaylistManager.action.LOAD",
						null, this, Audio63483_PlaylistManager.class);
				serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", cachePeriod);
				startService(serviceIntent);
        	} else {
	        	// Not using playlist caching mechanism
				playlist = new PlaylistBuilder(this)
	    		.setId("Audio63483/playlist_470565_492409_63483")
	    		.setTracks(this,
	    				R.array.Audio63483_track_files,
	    				R.array.Audio63483_track_titles,
	    				R.array.Audio63483_track_descriptions,
	    				R.array.Audio63483_track_types)
	    		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
	    		.setPlayOrder(getShuffleMode())
	    		.setRepeatMode(getRepeatMode())
	    		.setOwner(getClass().getName())
	    		.build();
				refreshListContent(listView);
        	}
        } else {
        	// After a rotation these flags came from saved state, so they are recomputed only on a
        	// fresh start.
        	if (savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this,
	        			R.array.Audio63483_track_types,
	        			R.array.Audio63483_track_files);
	        	this.needRefreshAction = playlistExpandable;
        	}
        	// A load in progress shows no indicator; only an expansion shows the refresh spinner.
        	if (Audio63483_PlaylistManager.isExpanding(this)) {
        		showExpandProgress();
        	}
        }
        
		// The hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();
		
        EulaChecker.showEulaIfNeeded(this);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
    } // end onCreate(Bundle)
    
    /**
     * Adds entries whose item id is the list position and whose group id selects the action in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing
     * is added for a position outside the playlist, and the ringtone entry also needs telephony.
     * The cast expects the adapter menu info that the registered list view supplies.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int listIndex = info.position + listOffset;
        if ((playlist != null) && playlist.isValidIndex(listIndex)) {
        	AudioItem audioItem = playlist.getItem(listIndex);
        	if (audioItem != null) {
        		menu.setHeaderTitle(audioItem.getTitle());
		        // The track info entry appears only when an item exists at the position.
		        menu.add(6,
		    			info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	
	    	if (ringtoneEnabled && hasTelephony()) {
		    	menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
	    	} // end if (ringtoneEnabled)
	    	if (notificationSoundEnabled) {
		    	menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
	    	}
	    	if (alarmSoundEnabled) {
		    	menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareItemEnabled) {
	    		menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
	    	} // end if (shareItemEnabled)
        } // end if ((playlist != null) && playlist.isValidIndex(listIndex))
    } // end onCreateContextMenu(ContextMenu, View, ContextMenuInfo)
    
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it every time it is shown.
     */
    private static final int TERMS_OF_USE_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GET_DIALOG = 3;

	/**
	 * Builds "title (artist, album, year)" from the parts present, e.g. title "Song", artist "A",
	 * year "1999" gives "Song (A, 1999)". If shouldShareUri, " " and the uri follow. With no title the
	 * uri is used alone.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
    	String nowPlayingText = "";
		if (audioItem != null) {
			String title = audioItem.getTitle();
			if ((title != null) && (title.length() > 0)) {
				nowPlayingText = title;
				String artist = audioItem.getArtist();
		    	String album = audioItem.getAlbum();
		    	String year = audioItem.getYear();
		    	boolean hasArtist = artist != null && artist.length() > 0;
		    	boolean hasAlbum = album != null && album.length() > 0;
		    	boolean hasYear = year != null && year.length() > 0;
		    	if (hasArtist || hasAlbum || hasYear) {
		    		nowPlayingText += " (";
		    		if (hasArtist) {
		    			nowPlayingText += artist;
		    			if (hasAlbum) {
		    				nowPlayingText += ", " + album;
		    				if (hasYear) {
		    					nowPlayingText += ", " + year;
		    				}
		    			} else if (hasYear) {
		    				nowPlayingText += ", " + year;
		    			}
		    		} else if (hasAlbum) {
		    			nowPlayingText += album;
		    			if (hasYear) {
		    				nowPlayingText += ", " + year;
		    			}
		    		} else if (hasYear) {
		    			nowPlayingText += year;
		    		}
		    		nowPlayingText += ")";
		    	} // end if (hasArtist || hasAlbum || hasYear)
		    	
		        // The uri is appended only when the item allows sharing it.
		        if (audioItem.shouldShareUri()) {
		        	if (nowPlayingText.length() > 0) {
		        		nowPlayingText += " ";
		        	}
		        	nowPlayingText += audioItem.getUri();
		        }
			} else {
				String uri = audioItem.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					nowPlayingText = audioItem.getUri();
				}
			}
		} // end if (audioItem != null)
		// Goes through the listening_to format unless the text is empty.
		return (nowPlayingText.length() == 0) ? "" : getString(R.string.listening_to, nowPlayingText);
	}
    
    /**
     * Creates the three managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields. Cancelling it
     * clears showingTrackInfo; the OK button only dismisses.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch (id) {
    	case TERMS_OF_USE_DIALOG:
    		dialog = DialogFactory.create(this);
    		break;
    	case TRACK_INFO_DIALOG:
    		LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		dialog = builder.setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
                	   dialog.dismiss();
                    }
                })
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
        			public void onCancel(DialogInterface dialog) {
        				showingTrackInfo = false;
        			}
        		})
                .create();
    		break;
    	case TRACK_INFO_GET_DIALOG:
    		{
	    		ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog goes through CancelTaskOnCancel2, which is given
				// this activity.
				progressDialog.setOnCancelListener(new CancelTaskOnCancel2(this));
	    	} // end TRACK_INFO_GET_DIALOG
    		break;
    	default:    
			dialog = super.onCreateDialog(id);
    	} // end switch (id)
    	return dialog;
    }

    /**
     * The share provider gets its intent once, built from whatever is playing when the menu is
     * created. The refresh item is kept only when needRefreshAction is set, and a progress request
     * made before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);
		// Capturing refreshMenuItem before showExpandProgress lets the deferred progress attach to
		// it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (pendingProgressStart) {
				showExpandProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menu);
    } // end onCreateOptionsMenu(Menu)
    
    /**
     * Stops the blink ticker, cancels a running metadata task, and drops the service and
     * background image references so the view's drawables are released.
     */
    @Override
    protected void onDestroy() {
    	LifecycleTracker.onDestroy(this);
        super.onDestroy();
        progressTicker.stop();
        
        if (trackInfoLoader != null) {
        	trackInfoLoader.cancel(true);
        	trackInfoLoader = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImageView != null) {
        	backgroundImageView.setImageDrawable(null);
        	backgroundImageView.setBackgroundDrawable(null);
        	backgroundImageView = null;
        }
    }
   
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The index check skips rows whose index would be negative.
    	int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63483");
		}
    	super.onListItemClick(l, v, position, id);
    }
    
    /**
     * Records the title in statusText even when no view is found, so onSaveInstanceState can keep
     * it across rotation. The view is looked up lazily; onStop and playTrack drop it, which forces
     * a new lookup.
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
	 * First uses what a prepared service reports: its now-playing text, unless that is the
	 * no-track message, plus the current item's uri when sharing is allowed. Otherwise it
	 * describes the playlist's current item. As a last resort the text names the app title, so the
	 * intent always carries non-empty text.
	 */
	private Intent createShareIntent() {
    	String nowPlayingText;
    	if (audioService != null && audioService.isPrepared()) {
	        nowPlayingText = "";
	        String trackTitle = audioService.getNowPlayingText();
	        if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
	        	nowPlayingText = getString(R.string.listening_to, trackTitle);
	        }
			AudioItem audioItem = audioService.getCurrentItem();
	        if ((audioItem != null) && audioItem.shouldShareUri()) {
	        	if (nowPlayingText.length() > 0) {
	        		nowPlayingText += " ";
	        	}
	        	nowPlayingText += audioItem.getUri();
	        }
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
    	} else {
    		nowPlayingText = "";
    	}
    	if (nowPlayingText.length() == 0) {
    		nowPlayingText = getString(R.string.listening_to, 
    				ActionBarHelper.getTitle(this, themeId));
    	}
	    
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType("text/plain");
    	shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
    	return shareIntent;
	}
	
    /**
     * Choices not handled here go to ActionBarHelper and then to the superclass. The shuffle
     * choices leave handled false, so the helpers still see them after the mode is applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.stop:
    		if (audioService != null) {
				Intent intent = new Intent(this, audioService.getClass());
				intent.setAction(audioService.getStopAction());
				startService(intent);
    		}
            handled = true;
            break;
        case R.id.refresh:
        	// The list position is saved first so the reloaded list reopens at the same place.
        	savePlaybackPosition();
        	expandPlaylist();
        	Analytics.sendEvent("Audio", "Refresh", "Audio63483");
        	Analytics.trackSecondaryEvent("Audio", "Refresh", null);
        	handled = true;
        	break;
        case R.id.share:
        	startActivity(createShareIntent());
        	handled = true;
        	break;
        case R.id.shuffle_mode_on:
        	applyShuffleMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	applyShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
        {
        	if (playlist != null) {
	        	applyRepeatMode(RepeatMode.OFF, null);
	        	handled = true;
        	}
            break;
        }
        case R.id.repeat_mode_single:
        {
        	if (playlist != null) {
	        	applyRepeatMode(RepeatMode.ONE_TRACK, null);
	        	handled = true;
        	}
            break;
        }
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	        	applyRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	handled = true;
        	}
            break;
        case R.id.goto_current_track:
        {
        	if (playlist != null) {
        		AudioService service = audioService;
        		// isPlayingThisPlaylist has already checked the service for null, so the
        		// getPlaylist calls cannot reach a null service. The current index minus
        		// listOffset gives the row; for example, index 7 with offset 0 scrolls to row 7.
        		if (isPlayingThisPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
        			getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
        			handled = true;
        			break;
        		}
        	}
        	// Reached when there is no playlist, another playlist is playing, or there is no
        	// current track.
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        default:
        	break;
        }
        
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected(MenuItem)
    
    /**
     * Saves the list position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
    	LifecycleTracker.onPause(this);
    	super.onPause();
   
    	savePlaybackPosition();
    	
		retainingInstance = false;
    }
    
	/**
	 * For track info, each of artist, album, year, shoutcast and description shows its heading,
	 * rule and text only when non-empty, and the title falls back to a placeholder. For the
	 * progress dialog it starts the fetch for trackInfoItem: live streams go to
	 * RemoteTrackInfoTask, bundled assets to MetadataRetrieverTask with an opened asset
	 * descriptor, and any other item to MetadataLoadTask by uri. Each callback is given this
	 * activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Skipped when the dialog is reshown after the user closed it, or before the view
			// exists.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
		        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		        View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		        	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
		        	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoArtist);
		        		textView.setVisibility(View.VISIBLE);
		        	}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
		        
		        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		        View albumLine = trackInfoView.findViewById(R.id.album_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		        	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
		        	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoAlbum);
		        		textView.setVisibility(View.VISIBLE);
		        	}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

		        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		        View yearLine = trackInfoView.findViewById(R.id.year_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		        	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
		        	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoYear);
		        		textView.setVisibility(View.VISIBLE);
		        	}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

		        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		        	if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		        	if (descriptionLine!= null) descriptionLine.setVisibility(View.VISIBLE);
		        	if (textView != null) {
		        		textView.setText(trackInfoDescription);
		        		textView.setVisibility(View.VISIBLE);
		        		final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once layout is done.
							scrollView.post(new Runnable() {
								
								@Override
								public void run() {
									scrollView.scrollBy(0, trackInfoScrollY);
								}
							});
						}
		        	}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == TRACK_INFO_GET_DIALOG) {
			if (trackInfoItem != null) {
				final AudioItem audioItem = trackInfoItem;
				if (audioItem.getType().isLiveStream()) {
					trackInfoItem = audioItem;
					AltStreamInfoCallbackImpl streamInfoCallback = new AltStreamInfoCallbackImpl(this, audioItem);
					RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamInfoCallback);
			        trackInfoLoader = remoteTask;
			        remoteTask.execute(new String[] { audioItem.getUri() });
				} else {
					trackInfoItem = audioItem;
					TrackInfoCallback15 trackInfoCallback = new TrackInfoCallback15(this, audioItem);
			    	if (audioItem.isAsset()) {
			    		MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(trackInfoCallback);
						trackInfoLoader = retrieverTask;
						try {
							String url = audioItem.getUri();
							// Assets sit under the playlist folder when one is set; for example,
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(url);
							retrieverTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							// Both are cleared so saved state does not restart a fetch that
							// already failed.
							trackInfoLoader = null;
							trackInfoItem = null;
							// Report the failure on the UI thread.
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoFallback2(this, audioItem));
							}
						} // end try {} catch
			    	} else {
			    		MetadataLoadTask loadTask = new MetadataLoadTask(trackInfoCallback);
				    	trackInfoLoader = loadTask;
						loadTask.execute(new String[] { audioItem.getUri() });
			    	}
			    }
			} else { // if (trackInfoItem != null) else
				// Report the missing item on the UI thread.
				if (mainHandler != null) {
					// Posted rather than run directly, so the failure is reported after this
					// dialog has been prepared.
					mainHandler.post(new UnableToGetInfoRunnable10(this));
				}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == TERMS_OF_USE_DIALOG) {
			DialogFactory.prepare(dialog);
   		} // end if (id) else...
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens. An unrecognised repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
		    	PlayOrder playlistOrder =  getShuffleMode();
				MenuItem item = shuffleMenu.findItem(playlistOrder == PlayOrder.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
		    	RepeatMode repeatMode = getRepeatMode();
		    	int menuItemId;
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
				MenuItem item = repeatMenu.findItem(menuItemId);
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
    	// LifecycleTracker hears about restarts only for expandable playlists.
    	if (playlistExpandable) {
	    	LifecycleTracker.onRestart();
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Kept in listState until onResume applies it to the list view.
    	listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if (listState != null) {
    		getListView().onRestoreInstanceState(listState);
    		listState = null;
    	}
    	
    	LifecycleTracker.onResume(this);
    } // end onResume()
    
    @Override
	public Object onRetainNonConfigurationInstance() {
    	// Marks a retained configuration change; onPause resets the flag.
    	retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

    /**
     * Saves everything onCreate reads back: list scroll, the pending track info item, dialog
     * contents, progress and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);

    	listState = getListView().onSaveInstanceState();
    	savedInstanceState.putParcelable(LIST_STATE_KEY, listState);
    	
    	if (trackInfoItem != null) {
    		// A non-null item tells onCreate that a metadata fetch was pending.
    		savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
    	}
    	savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
    	// The dialog scroll is captured only while the dialog shows; otherwise no value is stored
    	// and onCreate reads 0.
    	if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
    	}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		savedInstanceState.putBoolean(PROGRESS_PENDING_KEY, pendingProgressStart);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    } // end onSaveInstanceState(Bundle)
    
    /**
     * Binds the audio service unless it is already bound or binding, and registers the three
     * receivers, each at most once until onStop clears them. The seek bar is then refreshed, and
     * it stays disabled until the service holds this playlist.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	LifecycleTracker.onStart(this);
    	
    	ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

    	streamType = PodcastPreferences.getPlayerType(this);

    	// The flag is set before bindService so a second onStart before the connection callback
    	// does not bind again.
    	if (!serviceConnected && !serviceBindRequested) {
    		this.serviceBindRequested = true;
    		Intent intent = new Intent("com.dorvitor.english.audio.action.START",
						null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	if (audioServiceReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
    		filter.addAction("com.dorvitor.english.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    audioServiceReceiver = new Audio63483$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null) {
        		registerReceiver(audioServiceReceiver, filter);
        	}
    	}
    	if (ringtoneReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    ringtoneReceiver = new Audio63483$SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null) {
        		registerReceiver(ringtoneReceiver, filter);
        	}
    	}
    	if (playlistManagerReceiver == null) {
    		IntentFilter filter = new
    				IntentFilter("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    playlistManagerReceiver = new Audio63483$PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null) {
        		registerReceiver(playlistManagerReceiver, filter);
        	}
    	}
    	
    	refreshSeekBar();
    	
		Analytics.trackScreen(this, "Audio");
    } // end onStart()
    
    @Override
    protected void onStop() {
    	super.onStop();

    	// An expandable playlist is saved unless the manager is already saving or expanding it, so
    	// two writes of the same file do not overlap.
    	if (playlistExpandable && !Audio63483_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	
    	if (backgroundTask != null) {
    		backgroundTask.cancel(true);
    		backgroundTask = null;
    	}

    	// Unbinding also covers a bind that was only requested, matching the bindService calls
    	// made in onStart and playTrack.
    	if (serviceConnected || serviceBindRequested) {
    		unbindService(audioConnection);
    		serviceConnected = false;
    		serviceBindRequested = false;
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
    	
    	// Cleared so the next onStart or broadcast looks these views up again in the current view
    	// tree.
    	trackTitleView = null;
    	seekBar = null;
    	
    	// A spinner left running would otherwise persist until the next expansion result.
    	hideExpandProgress();
    	
    	LifecycleTracker.onStop(this);
    	
    	Analytics.startSession(this);
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to PLAYLIST_FILENAME afterwards. A playlist built without tracks, carrying this screen's id
     * and stored modes, is handed to the manager first. PlaylistManagerReceiver hides the progress
     * shown here when it receives PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63483.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio63483_PlaylistManager.class);
		
		Playlist priorPlaylist = new PlaylistBuilder(this)
			.setId("Audio63483/playlist_470565_492409_63483")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getShuffleMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		// If build returns null, a toast is shown and the current list is redrawn.
		if (priorPlaylist != null) {
			Audio63483_PlaylistManager.setPlaylist(priorPlaylist);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63483_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63483_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63483_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63483_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			
			showExpandProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListContent(getListView());
		}
    }

    /**
     * Because getString is given the default OFF, value is null only when getSharedPreferences
     * returns null. Only then do the playlist, the service and finally OFF supply the mode.
     */
    final RepeatMode getRepeatMode() {
    	RepeatMode value = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String text = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
			value = RepeatMode.valueOf(text);
		}
    	if (value == null) {
    		if (playlist != null) {
    			value = playlist.getRepeatMode();
    		} else if (audioService != null) {
	        	value = audioService.getRepeatMode();
    		} else {
    			value = RepeatMode.OFF;
    		}
    	}
    	return value;
	}
    
    /**
     * Uses the same rules as getRepeatMode, with SEQUENTIAL as the stored default and final
     * fallback.
     */
    final PlayOrder getShuffleMode() {
    	PlayOrder value = null;
    	
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			String text = prefs.getString(PLAYLIST_MODE_KEY, PlayOrder.SEQUENTIAL.name());
			value = PlayOrder.valueOf(text);
		}
		
    	if (value == null) {
    		if (playlist != null) {
    			value = playlist.getPlayOrder();
    		} else if (audioService != null) {
	    	   	value = audioService.getPlayOrder();
    		} else {
    			value = PlayOrder.SEQUENTIAL;
    		}
    	}
    	
    	return value;
	}

	/**
	 * Applies a repeat mode to the service and the local playlist, updates the icon, and stores
	 * the name so getRepeatMode returns it. A non-empty message is shown as a short toast.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String statusMessage) {
    	if (audioService != null) {
    		audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
    		playlist.setRepeatMode(repeatMode);
    	}
    	updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		        editor.putString(REPEAT_MODE_KEY, repeatMode.name());
		        editor.commit();
			}
		}
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showStatus(statusMessage);
		}
	}
    
    /**
     * Sets the play order on the local playlist and on the service's playlist, reshuffling when
     * shuffle is turned on. The service's list is reshuffled only when its order differs from the
     * local one, so a list shared by both is shuffled once.
     */
    private void applyShuffleMode(PlayOrder shuffleMode, String statusMessage) {
    	if (playlist != null) {
    		playlist.setPlayOrder(shuffleMode);
    		if (shuffleMode == PlayOrder.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (audioPlaylist != null) {
    		audioPlaylist.setPlayOrder(shuffleMode);
    		if ((shuffleMode == PlayOrder.SHUFFLE)
    				&& ((playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true))) {
    			audioPlaylist.shuffle();
    		}
    	}
    	updateShuffleIcon(shuffleMode);
    	
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
			    editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
			    editor.commit();
			}
		}
		
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			showStatus(statusMessage);
		}
	}
    
    /**
     * Reuses one toast so quick repeated taps replace its text instead of queueing a toast per
     * tap.
     */
    private void showStatus(String statusMessage) {
		if ((statusMessage != null) && (statusMessage.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusMessage);
				statusToast.show();
			}
		}
	}
    
    /**
     * Shows pause and hides play while playing, and the reverse otherwise. playing is forced false
     * when the service holds another playlist, so this screen then offers play.
     */
    void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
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
     * path the cache service gives for it.
     */
    boolean isCached(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Makes listIndex current in the local playlist, hands the playlist to the service, and sends
     * the play intent with that index. Nothing is sent when the adapter has no item there or no
     * service is attached. When the service is not connected, the same intent is used to bind;
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int listIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(listIndex);
    	}
    	AudioItem audioItem = (AudioItem) getListAdapter().getItem(listIndex);
    	if (audioItem != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	    	audioService.refresh();
	    	audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", listIndex);
			startService(intent);
			// Clearing it makes refreshSeekBar write the service's now-playing text into the
			// title.
			trackTitleView = null;
    		if (!serviceConnected) {
    			serviceBindRequested = true;
	    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    		} else {
    			refreshSeekBar();
    		}
	    } // end if (audioItem != null && audioService != null)
    }
    
    /**
     * Gives the service a new playlist object while keeping its current track. When the service
     * holds a different object for the same playlist, the index is kept if the item there matches
     * the service's current item; otherwise the item is found with indexOf, then indexOfUri. For
     * example, an item at index 5 that moved to 7 sets index 7. The new list takes the service's
     * player state before the switch, and a service playing another playlist is left unchanged.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if (servicePlaylist != null) {
    			// Compared with the activity's field, not newPlaylist: when the service already
    			// holds this screen's playlist object, no index has to be carried over.
    			if (servicePlaylist != playlist) {
    				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				int currentIndex = servicePlaylist.getCurrentIndex();
    				if (!newPlaylist.isValidIndex(currentIndex)
    						|| !AudioItem.isSame(newPlaylist.getItem(currentIndex),
    								audioService.getCurrentItem())) {
    					AudioItem audioItem = audioService.getCurrentItem();
    					if (audioItem != null) {
    						currentIndex = newPlaylist.indexOf(audioItem);
    						if (currentIndex == -1) {
    							currentIndex = newPlaylist.indexOfUri(audioItem.getUri());
    						}
    					} else {
    						// -1 is not a valid index, so the new playlist keeps its own current
    						// index.
    						currentIndex = -1;
    					}
    				}
    				if (newPlaylist.isValidIndex(currentIndex)) {
    					newPlaylist.setCurrentIndex(currentIndex);
    				}
    			}
    			newPlaylist.setPlayerState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
	private void setTotalTimeText(String totalTimeText) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView) findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		totalTimeView.setText(totalTimeText);
    	}
    }

	/**
	 * A missing TelephonyManager counts as telephony present, so only a reported PHONE_TYPE_NONE
	 * disables the ringtone actions.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Throws for any type other than the three RingtoneManager types that setAsSound receives.
     */
    private String getSoundTypeLabel(int type) {
    	String label;
    	switch (type) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		label = getString(R.string.ringtone);
	    		break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
	    		break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return label;
    }

	void setCurrentTimeText(String currentTimeText) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		currentTimeView.setText(currentTimeText);
    	}
    }
	
	/**
	 * Forces the time text visible in case the blink stopped while it was hidden. Nothing happens
	 * until currentTimeView has been looked up.
	 */
	void stopTimeBlink() {
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	void startTimeBlink() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}
	
	/**
	 * Moves the bar and the current time back to zero without touching the total time.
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
	 * Play starts the service on this screen's playlist at its current index; pause and stop only
	 * send the service's actions. Previous and next go to the service only when it holds this
	 * playlist; otherwise they move the local current index and redraw the list. The indicator
	 * boxes toggle shuffle and cycle repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with
	 * a short toast.
	 */
	@Override
    public void onClick(View v) {
    	if (v != null) {
    		int id = v.getId();
    		if (id == R.id.play) {
    	    	if (audioService != null) {
		    		audioService.setPlaylist(playlist);
		    		audioService.refresh();
  	    		
	    			Intent intent = new Intent(this, audioService.getClass());
	    			intent.setAction(audioService.getPlayAction());
					// With no playlist, index 0 is sent.
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ?
							playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63483");
    	    	} // end if (audioService != null)
    	} else if (id == R.id.pause) {
	    	if (audioService != null) {
				Intent intent = new Intent(this, audioService.getClass());
				intent.setAction(audioService.getPauseAction());
				startService(intent);
	    	}
    	} else if (id == R.id.stop) {
    		if (audioService != null) {
				Intent intent = new Intent(this, audioService.getClass());
				intent.setAction(audioService.getStopAction());
				startService(intent);
    		}
    	} else if (id == R.id.prev) {
    		if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(this, audioService.getClass());
				serviceIntent.setAction(audioService.getPreviousAction());
				startService(serviceIntent);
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
    		if (isPlayingThisPlaylist()) {
				Intent serviceIntent = new Intent(this, audioService.getClass());
				serviceIntent.setAction(audioService.getNextAction());
				startService(serviceIntent);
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
    		if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
    			applyShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		} else {
    			applyShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	} else if (id == R.id.indicator_repeat_box) {
        	RepeatMode repeat = getRepeatMode();
        	switch (repeat) {
			case OFF:
				applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			} // end switch (repeat)
    	} // end if (v.getId() == [indicator box and button])
    } // end if (v != null)
    } // end onClick(View)
 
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
	 * The playlist is passed through a static on the manager, so it is set before startService,
	 * and a later save or expand replaces it.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent(
				"com.dorvitor.english.Audio63483.PlaylistManager.action.SAVE",
				null, this, Audio63483_PlaylistManager.class);
		serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio63483_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}
    
    /**
     * The first argument is a view id and the second a drawable id.
     */
    private void setToggleStateIcon(int resId, int id) {
    	ImageView imageView = (ImageView) findViewById(resId);
    	if (imageView != null) {
    		imageView.setImageDrawable(getResources().getDrawable(id));
    	}
    }
    
    private void updateShuffleIcon(PlayOrder shuffleMode) {
    	switch (shuffleMode) {
		case SEQUENTIAL:
    		setToggleStateIcon(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);
			break;
		case SHUFFLE:
    		setToggleStateIcon(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_on);
			break;
		default:
			setToggleStateIcon(R.id.indicator_shuffle, R.drawable.ic_indicator_shuffle_off);
			break;
    	} // end switch (shuffleMode)
    }

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int imageResId;
			switch (repeatMode) {
			case OFF:
				imageResId = R.drawable.ic_indicator_repeat_off;
				break;
			case ONE_TRACK:
				imageResId = R.drawable.ic_indicator_repeat_one;
				break;
			case ALL_TRACKS:
				imageResId = R.drawable.ic_indicator_repeat_all;
				break;
			default:
				imageResId = R.drawable.ic_indicator_repeat_off;
				break;
			}
			imageView.setImageDrawable(getResources().getDrawable(imageResId));
		}
	}
	
	/**
	 * Brings both indicators in line with the stored modes, for example after a playlist is
	 * loaded.
	 */
	void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Replaces the refresh action with an indeterminate progress view.
	 */
	private void showExpandProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			pendingProgressStart = false;
		} else {
			// Shown once the refresh action exists.
			pendingProgressStart = true;
		}
	}
	
	/**
	 * Restores the refresh icon and cancels a deferred progress start.
	 */
	final void hideExpandProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		pendingProgressStart = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service when it holds this playlist,
	 * and disables the bar otherwise. A position or duration of -1 shows 0:00. While the service
	 * is playing, positionUpdater is posted 1000 ms later to keep the bar moving.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if ((audioService != null) && isPlayingThisPlaylist()) {
    			seekBar.setEnabled(true);
    			if (audioService.isPrepared()) {
    				// The bar's maximum is the service's duration, so progress and position use
    				// the same units.
    				seekBar.setMax(audioService.getDuration());
    				if (trackTitleView == null) {
        				setTrackTitle(audioService.getNowPlayingText());
    				}
    				int currentPosition = audioService.getPosition();
    		    	if (currentPosition != -1) {
    		    		seekBar.setProgress(currentPosition);
    		    		setCurrentTimeText(TimeFormatter.format(currentPosition));
        			} else {
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}
        			int totalPlayTime = audioService.getDuration();
    				if (totalPlayTime != -1) {
        				setTotalTimeText(TimeFormatter.format(totalPlayTime));
    				} else {
    					setTotalTimeText("0:00");
    				}
    				if (audioService.isPlaying()) {
    					seekBar.postDelayed(positionUpdater, 1000L);
    				}
    			} else {
    				seekBar.setProgress(0);
    			}
        		// A new listener object replaces the previous one on every refresh.
        		seekBar.setOnSeekBarChangeListener(new SeekBarListener26(this));
        		
        		updatePlayPauseButtons(audioService.isPlaying());
    		} else {
    			seekBar.setEnabled(false);
    		}
    	}
	}

	/**
	 * Stores the first visible row and its pixel offset for refreshListContent, plus the
	 * playlist's player state and current index.
	 */
	private void savePlaybackPosition() {
		int index = getListView().getFirstVisiblePosition();
    	View firstChild = getListView().getChildAt(0);
    	// The first child's top is zero or negative when the row is partly scrolled off; for
    	// example, -30 when 30 pixels are hidden.
    	int top = firstChild == null ? 0 : firstChild.getTop();
	    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
	 * The gate used by the receivers and the controls: true only when a service and a playlist
	 * exist and the service holds the same playlist.
	 */
	final boolean isPlayingThisPlaylist() {
		return (audioService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onUserLeaveHint() {
	}
} // end Audio63483
