/*
 * One playlist's list-based player screen: it builds or loads the playlist, binds to the playback
 * service and turns buttons, list taps and menu choices into start intents for that service.
 * Loading goes through Audio63461_PlaylistManager. onCreate either builds the playlist from
 * resource arrays or asks the manager to load or expand it, and the playlist receiver registered
 * in onStart brings the result back into the playlist field. Shuffle and repeat modes live in
 * shared preferences and are copied into both this screen's playlist and the service's. The
 * binding, the three receivers and the refresh indicator are set up in onStart and released in
 * onStop, which also clears some view references, so views are looked up again when needed.
 */
package com.dorvitor.english;

import android.app.Activity;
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

/**
 * List-based audio player screen for a single playlist.
 */
public class Audio63461 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Static, so one helper is shared by every instance of this screen.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	private final Handler uiHandler = new Handler();
	
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes it when
	 * false.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh indicator was requested before the menu item existed;
	 * onCreateOptionsMenu then shows it. Saved in the bundle under StartProgressWhenActionReady.
	 */
	private boolean refreshInProgress;
	private MenuItem refreshItem;
	
	private boolean retainingConfig;
	
	/**
	 * True when the track resource arrays mark the playlist as expandable. It decides between
	 * asking the manager and building directly, and whether onRestart and onStop do their extra
	 * work.
	 */
	private boolean playlistExpandable;

	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * This screen's playlist. It can be null until the manager's broadcast arrives, and the
	 * playlist receiver replaces it with the manager's copy.
	 */
	Playlist playlist;
	
	private CacheRefreshTask19 pendingTask;
	private static boolean initialized = true;
	
	/**
	 * Playlist index = list position + listOffset; for example list row 3 with an offset of 2 is
	 * track 5. Going the other way subtracts it.
	 */
	private int listOffset;  // Number of items that appear before the first item in the current list in the overall playlist
	/**
	 * Scroll state taken from the bundle in onRestoreInstanceState and applied once in onResume,
	 * after which it is cleared.
	 */
	private Parcelable listState;
	
	/**
	 * Set as soon as bindService is called, so a second onStart before the connection reports back
	 * does not bind again. onStop unbinds if this or serviceBound is set.
	 */
	private boolean bindRequested = false;

	private int rotation = -1;

	/**
	 * True only on a fresh create with no saved state; updateListAdapter uses it once to decide
	 * whether to auto-start track 0.
	 */
	boolean pendingSync;

	/**
	 * Track-info dialog contents and scroll offset, written to the bundle so the dialog can be
	 * rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	
	private Audio63461$AudioServiceReceiver    serviceReceiver;
	private Audio63461$SetRingtoneReceiver     ringtoneReceiver;
	private Audio63461$PlaylistManagerReceiver playlistReceiver;
	
	TrackInfoTask trackInfoTask;
	
	private Toast toast = null;
	
	SeekBar seekBar;
	
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;
	
	// Feature flags
	private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
	private boolean shareEnabled = true, shareMenuEnabled = true;
	
	/**
	 * showingTrackInfo marks the info dialog as open; it is saved and read back in onCreate.
	 */
	boolean showingTrackInfo, serviceBound = false, blinkHidden = false, ready;
	
	String statusText; // Text shown in title field of the player controls
	
	/**
	 * Started by the receivers when playback pauses and stopped on other states and in onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkIndicator(this));
	/**
	 * Posted on the seek bar with a 1000 ms delay by updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater14(this);
	
	/**
	 * Playback service reference. Each use checks it for null, directly or through
	 * isPlayingThisPlaylist, and onDestroy drops it.
	 */
	AudioService playerService;
	AudioCacheService cacheService;
	
	PlaylistLoader playlistLoader;
	
	int themeId = -1;
	
	/**
	 * Passed to bindService in onStart and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection13(this);
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	/**
	 * Builds the share text for one item, wrapped in the listening_to string. Example:
	 * title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)". A null item,
	 * or one with neither title nor URI, gives an empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// The text is built in three parts: the title, an optional parenthesised detail list, then
		// an optional URI.
		String nowPlayingText = null;
		
		if (item != null) {
			String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				
				nowPlayingText = title;
				
				// Details join with ", " in the fixed order album, artist, year. For example,
				// artist "Ann" with year "2001" and no album gives "Title (Ann, 2001)".
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
				
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
				
				// When the item asks for its URI to be shared, the URI follows after one space,
				// e.g. "Song (Live, 1999)", then a space, then the URI.
				if (item.shouldShareUri()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			} else {
				// With no title the bare URI is used, and shouldShareUri is not checked.
				String url = item.getUri();
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.getUri();
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}
		
		// Only non-empty text is wrapped in listening_to. Callers treat the empty result as the
		// cue to fall back to the screen title.
		return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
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
		if ((view != null)) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					// Play always hands this screen's playlist to the service first, so pressing
					// play takes over from any other playlist. TRACK_INDEX is the playlist's
					// current index, or 0 when there is no playlist.
					playerService.setPlaylist(playlist);
					playerService.refresh();
					Intent serviceIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					Analytics.sendEvent("Audio", "Play", "Audio63461");
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					// Pause and stop go to the service whatever playlist it is playing.
					Intent serviceIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist the command goes to the service. Otherwise
				// only the local cursor moves and the list is redrawn, and no playback starts.
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(playerService.getPreviousAction(), null, this, playerService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent serviceIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						// The local step passes AdvanceReason.MANUAL, the same reason a
						// user-driven skip uses.
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
				// with its toast.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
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
		// The menu item id carries the list row and the group id chooses the action. found makes
		// sure only unknown groups reach the superclass.
		boolean found = false;
		
		int trackIndex = item.getItemId();
		// An id of -1 carries no row, so nothing is handled here and the item goes to super.
		if (trackIndex != -1) {
			// With listOffset 0, row 2 becomes track index 2; the reverse shift happens when the
			// menu is built.
			trackIndex += listOffset;  // Adjust for the list offset
			
			switch (item.getGroupId()) {
				case 1: // Ringtone
					// A disabled feature still counts as handled, so super is not asked.
					if (ringtoneEnabled) {
						setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					found = true;
					break;
					
				case 2: // Notification sound
					if (notificationSoundEnabled) {
						setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					found = true;
					break;
					
				case 3: // Alarm sound
					if (alarmSoundEnabled) {
						setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					found = true;
					break;
					
				case 4: // Share
					if (shareEnabled) {
						Intent intent = null;
						
						// Get the selected item
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								// An item that yields no text is shared as listening_to with the
								// action bar title.
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
								}
								
								// Create intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
					found = true;
					break;
					
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							TrackType info = audioItem.getType();
							
							// Both branches record the item and open dialog 3. onPrepareDialog
							// then picks the fetch task by stream type.
							if (info.isLiveStream()) {
								// Fetch the stream info in the background
								trackInfoItem = audioItem;
								showDialog(3);
							} else {
								// Fetch the local track info in the background
								trackInfoItem = audioItem;
								showDialog(3);
							}
						}
					}
					found = true;
					break;
				
				case 12: // Download
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						// Downloads apply only to cacheable, non-live items. With the cache
						// service bound it is called directly; otherwise a DOWNLOAD intent starts
						// the service with AUTOPLAY false.
						if ((track != null) && track.isCacheable()) {
							TrackType info = track.getType();
							if (!info.isLiveStream()) {
								if (cacheService != null) {
									cacheService.startDownload(track.getUri(), false, false);
								} else {
									Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", track.getUri());
									serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
									startService(serviceIntent);
								}
							}
						}
					}
					found = true;
					break;
					
				case 11: // Download and play
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if ((track != null) && track.isCacheable()) {
							TrackType info = track.getType();
							if (!info.isLiveStream()) {
								if (cacheService != null) {
									// Same as group 12 but with autoplay true, and it also counts
									// as a play event.
									cacheService.startDownload(track.getUri(), false, true);
								} else {
									Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", track.getUri());
									serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
									startService(serviceIntent);
								}
								
								Analytics.sendEvent("Audio", "Play", "Audio63461");
							}
						}
					}
					found = true;
					break;
					
				case 13: // Stop download
					// Cancelling needs the bound cache service; unlike download and delete, there
					// is no intent fallback.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							cacheService.cancelDownload(track.getUri());
						}
					}
					found = true;
					break;
					
				case 19: // Delete cached copy
					if (playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if (track != null) {
							if (cacheService != null) {
								// Without a bound cache service, a DELETE intent carries the URI
								// to the service instead.
								cacheService.deleteCachedFile(track.getUri());
							} else {
								Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", track.getUri());
								startService(serviceIntent);
							}
						}
					}
					found = true;
					break;
				
				case 14: // Play
					// Play and play-next both go through playTrack with the same index.
					playTrack(trackIndex);
					Analytics.sendEvent("Audio", "Play", "Audio63461");
					found = true;
					break;
					
				case 15: // Play next
					playTrack(trackIndex);
					Analytics.sendEvent("Audio", "Play", "Audio63461");
					found = true;
					break;
					
				case 16: // Pause
					if (playerService != null) {
						boolean isUs = false;
						if (playlist != null) {
							// Pause acts only when the service holds this playlist and the chosen
							// row is its current track; otherwise the choice is ignored.
							// Auto-resume is turned off before the pause intent.
							isUs = (playlist.isSamePlaylist(playerService.getPlaylist()))
								   && playlist.isCurrentIndex(trackIndex);
						}
						
						if (isUs) {
							playerService.refresh();
							playerService.setAutoResume(false);
							Intent serviceIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
							startService(serviceIntent);
						}
					}
					found = true;
					break;
					
				case 17: // Stop
					if (playerService != null) {
						boolean isUs = false;
						if (playlist != null) {
							// Stop uses the same current-track test as pause.
							isUs = (playlist.isSamePlaylist(playerService.getPlaylist()))
									&& playlist.isCurrentIndex(trackIndex);
						}
						
						if (isUs) {
							playerService.refresh();
							playerService.setAutoResume(false);
							Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
							startService(serviceIntent);
						}
					}
					found = true;
					break;
					
				case 18: // Replay from the start
					if ((playerService != null) && (playlist != null)) {
						boolean isUs = false, handled = false;
						if (playlist != null) {
							isUs = (playlist.isSamePlaylist(playerService.getPlaylist()))
									&& playlist.isCurrentIndex(trackIndex);
						}
						
						// For the current track, the player seeks to 0 and the cached position is
						// reset when the cache service is bound. For any other track only the
						// cached position is reset. The list is redrawn only when one of these
						// ran.
						if (isUs) {
							playerService.refresh();
							playerService.setAutoResume(false);
							playerService.seekTo(0);
							handled = true;
							if (cacheService != null) {
								cacheService.setPosition(playlist.getItemUri(trackIndex), 0);
								handled = true;
							}
						} else if (cacheService != null) {
							cacheService.setPosition(playlist.getItemUri(trackIndex), 0);
							handled = true;
						}
						
						if (handled) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					found = true;
					break;
					
				default:
					break;
			}
		}
		
		if (!found) {
			found = super.onContextItemSelected(item);
		}
				
		return found;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
		
        // Inflate the music controls layout
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated once. A null result hides the stub; otherwise the title
        // text gets a fixed colour, and a parse failure keeps the layout's colour.
        if (controls != null) {
        	controls.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated root keeps the id from its own layout and is not
        	// renamed.
        	controls.setInflatedId(View.NO_ID);
        	
        	View v = controls.inflate();
        	if (v == null) {
        		controls.setVisibility(View.GONE);
        	} else {
                TextView v2 = (TextView) v.findViewById(R.id.track_title);
        		if (v2 != null) {
            		try {
            			v2.setTextColor(ColorParser.parse("#bebebe"));
        			} catch (IllegalArgumentException e) {
        			}
        		}
        	}
        }
		
        // Set up the play/pause buttons
        if (playButton == null) {
        	// Each control is wired to onClick, which dispatches on view id; a control missing
        	// from the layout is skipped.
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
        
        // Set up the previous/next buttons
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
        	imageButton.setOnClickListener(this);
        }
        
        // Set up the mode indicators
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
        	box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
        	box.setOnClickListener(this);
        }
	    
	    // Initialize analytics
	    Analytics.initTrackers(this);
	    
	    // -1 marks the theme as not resolved yet, so a value already set is kept.
	    if (themeId == -1) {
    	    themeId = ActionBarHelper.getThemeId(this);
	    }
	    
	    // Set up the action bar
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
	    	ActionBarHelper.applyTheme(this, actionBar, themeId);
	    }
	    
	    ListView list = getListView();
	     
	    // Long-press menus on list rows go to onCreateContextMenu and onContextItemSelected.
	    registerForContextMenu(list);
	    
	    // Set up the optional background image
	    backgroundImage = (ImageView) findViewById(R.id.background_image);
	    if (backgroundImage != null) {
		    BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63461_background_image);
	    }

	    // Restore control flags and trackInfoItem if we are recovering from a configuration change
	    boolean forceFreshCopy = false;
	    if (savedInstanceState != null) {
		    // Restore member variables
		    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		    // A saved trackInfoItem means info was being fetched, and that forces maxAge 0 below.
		    forceFreshCopy = forceFreshCopy || (trackInfoItem != null);
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    statusText = savedInstanceState.getString("StatusText");
		    // setTrackTitle both shows the saved text and writes it back into statusText.
		    if (statusText != null) {
		    	setTrackTitle(statusText);
		    }
	
		    // Restore control state
		    refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    // Only a fresh start, with no bundle, may auto-play in updateListAdapter.
	    pendingSync = savedInstanceState == null;
	    
	    // Create the playlist
	    if (!Audio63461_PlaylistManager.isLoadingOrExpanding(this)) {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio63461_track_types, R.array.Audio63461_track_files);
		    if (playlistExpandable) {
		    	// Expandable playlists keep the refresh action and are loaded by the manager, so
		    	// playlist stays null until PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives.
		    	needRefreshAction = true;
		    	
		        // Default timeout to one day; no cached copy is used while track info is being restored
		        long maxAge = 86400000L;
		        if (showingTrackInfo || forceFreshCopy) {
		        	// For example, reopening with the info dialog showing sends 0 rather than
		        	// 86400000 ms (24 × 60 × 60 × 1000).
		        	maxAge = 0;
		        }
		        
		        // Load the playlist from cache, or fetch a fresh copy
		    	Intent serviceIntent = new Intent("com.dorvitor.english.Audio63461.PlaylistManager.action.LOAD", null, this, Audio63461_PlaylistManager.class);
		    	// Load, save and expand all use this same file name.
		    	serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63461_playlist.json");
		    	serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(serviceIntent);
		    } else {
				// A fixed playlist is built at once from four resource arrays, with the stored
				// shuffle and repeat modes, and attached to the list.
				playlist = new PlaylistBuilder(this)
								.setId("Audio63461/playlist_470565_492409_63461")
								.setTracks(this,
									R.array.Audio63461_track_files,
									R.array.Audio63461_track_titles,
									R.array.Audio63461_track_descriptions,
									R.array.Audio63461_track_types)
								.setLoadMode(PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(getPlaylistMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();
				updateListAdapter(list);
		    }
	    } else {
	    	// After recreation the bundle's flags are kept. A fresh start during a load works them
	    	// out again from the resources.
	    	if (savedInstanceState == null) {
	    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio63461_track_types, R.array.Audio63461_track_files);
	    		needRefreshAction = playlistExpandable;
	    	}
	    	
	    	// Shows the indicator only for an expansion in progress, not for a plain load.
	    	if (Audio63461_PlaylistManager.isExpanding(this)) {
	    		showRefreshIndicator();
	    	}
	    }

        // Let the user use the volume buttons to adjust music volume
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    LifecycleTracker.onCreate();

	    EulaChecker.showEulaIfNeeded(this);
	    
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded at creation.
			rotation = display.getRotation();
		}
    }
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// The cast holds because only the list view is registered for context menus.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Items carry info.position, not the track index; onContextItemSelected adds listOffset
		// back.
		int trackIndex = info.position + listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
				// Track info is offered only for an existing item; otherwise a generic header is
				// shown.
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone choice also requires a phone radio; notification and alarm do not.
			if (ringtoneEnabled && hasPhoneRadio()) {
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

	/**
	 * Dialog ids: 0 is the licence agreement, 2 shows track info, 3 is the progress dialog while info is fetched.
	 * The view for dialog 2 is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 0: // Licence agreement
				dialog = DialogFactory.create(this);
				break;
		
			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    	dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClearFlagOnClick2(this))
					.setOnCancelListener(new ClearFlagOnCancel2(this))
					.create();
				break;
				
			case 3: // Getting track info
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new CancelTrackInfoOnCancel(this));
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
        
        // The share intent is built when the menu is created, so it reflects the track playing at
        // that moment.
        if (shareMenuEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	    		ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
	    		if (shareProvider != null) {
	    			shareProvider.setShareHistoryFileName("share_history.xml");
	    			
	    			Intent shareIntent = createShareIntent();
	    			shareProvider.setShareIntent(shareIntent);
	    	    }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        
	    ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		// Stash a reference to the refresh item, if menu includes one, so that it can be animated
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		// Stops the blinker, cancels any track-info task and drops the service and image
		// references so they are not held past the activity.
		timeBlinker.stop();
		

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		playerService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = position + listOffset;
		
		// A negative index is skipped, but the click still reaches the superclass.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63461");
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (playerService != null) {
				Intent serviceIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(serviceIntent);
			}
			handled = true;
	    } else if (id == R.id.refresh) {
			// The scroll spot is saved first so updateListAdapter can restore it after expansion
			// replaces the list.
			savePlaybackPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63461");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
	    } else if (id == R.id.share) {
	    	Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
	    } else if (id == R.id.shuffle_mode_on) {
	    	// Shuffle items leave handled false, so they also reach ActionBarHelper.handleMenuItem
	    	// and super.
	    	setShuffleMode(PlayOrder.SHUFFLE, null);
	    } else if (id == R.id.shuffle_mode_off) {
	    	setShuffleMode(PlayOrder.SEQUENTIAL, null);
	    } else if (id == R.id.repeat_mode_off) {
	    	// Repeat items count as handled only when a playlist exists.
	    	if (playlist != null) {
	    		setRepeatMode(RepeatMode.OFF, null);
				handled = true;
	    	}
	    } else if (id == R.id.repeat_mode_single) {
	    	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
	    	}
	    } else if (id == R.id.repeat_mode_all) {
	    	if (playlist != null) {
	    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
	    	}
	    } else if (id == R.id.goto_current_track) {
	    	AudioService service = playerService;
	    	if (isPlayingThisPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
	    		// Scrolls to the service's current track, shifted by listOffset to get the row,
	    		// e.g. track 7 with offset 2 selects row 5.
	    		getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
	    	} else {
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	}
	    	handled = true;
		}
		
		if (!handled) {
			// The helper is tried first, and super runs only if the helper declines.
			handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
		// Scroll spot, player state and current track go to preferences on every pause.
		savePlaybackPosition();
		
	    retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled from the trackInfo fields. The title falls back to
		// track_has_no_title, and each optional section hides its heading, rule and text when the
		// value is empty.
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View v1 = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (v1 != null) v1.setVisibility(View.VISIBLE);
					if (v2 != null) v2.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the current UI work, once the
							// description has been laid out.
							scrollView.post(new ScrollToPosition2(this, scrollView));
						}
					}
				} else {
					if (v1 != null) v1.setVisibility(View.GONE);
					if (v2 != null) v2.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts a fetch each time it is prepared. Live streams are read remotely,
			// assets through a file descriptor, and anything else by URI.
			if (trackInfoItem != null) {
				TrackType info = trackInfoItem.getType();
				if (info.isLiveStream()) {
					// Save copy of track item in case user rotates screen before it is populated
					AudioItem trackCopy = trackInfoItem;
					
					// Fetch and display stream info in the background
					ShowStreamInfoListener2 listener = new ShowStreamInfoListener2(this, trackCopy);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(trackCopy.getUri());
				} else {
					// Save copy of track item in case user rotates screen before it is populated
					AudioItem trackCopy = trackInfoItem;
					
					// Fetch and display local track info in the background
					ShowMediaMetadataListener listener = new ShowMediaMetadataListener(this, trackCopy);
		    		if (trackCopy.isAsset()) {
		    			// Extract the metadata (this may take a few seconds)
		    			MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
		    			trackInfoTask = task;
		        		try {
				    		String fileName = trackCopy.getUri();
				    		String albumPath = playlist != null ? playlist.getFolder() : null;
				    		// The playlist folder is prefixed when set, e.g. folder "album" with
				    		// URI "t.mp3" opens "album/t.mp3".
				    		if ((albumPath != null) && !"".equals(albumPath)) {
				    			fileName = albumPath + "/" + fileName;
				    		}
				    		
		    				AssetFileDescriptor afd = getAssets().openFd(fileName);
		        			task.execute(afd);
		        		} catch (IOException e) {
		        			// On a failed open the task and item are cleared and an error is
		        			// posted to the UI thread.
		        			e.printStackTrace();
		        			
		        			trackInfoTask = null;
		        			trackInfoItem = null;
		        			if (uiHandler != null) {
		        				uiHandler.post(new ShowAssetErrorTask(this, trackCopy));
		        			}
		        		}
		    		} else {
		    			MetadataLoadTask task = new MetadataLoadTask(listener);
		    			trackInfoTask = task;
		    			task.execute(trackCopy.getUri());
		    		}
				}
			} else {
				if (uiHandler != null) {
					// With no item to describe, an error is posted and logged instead of starting
					// a fetch.
					uiHandler.post(new TrackInfoErrorRunnable15(this));
				}

				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry that matches the stored shuffle mode.
				int menuId = ((getPlaylistMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int menuId;
				switch (mode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						// A repeat mode with no entry checks the off item.
						menuId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(menuId);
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
		
		// Restart tracking is reported only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it to the list once.
		listState = savedInstanceState.getParcelable("listState");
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
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// List scroll state is saved and restored in onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		// trackInfoItem is saved only while a fetch is pending; onCreate reads it back to force a
		// fresh playlist copy.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog and its view exist; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		// These keys are the ones onCreate reads to restore the refresh and playlist flags.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
    @Override
    protected void onStart() {
	    super.onStart();
	    
	    LifecycleTracker.onStart(this);

	    ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
	    
	    // The player type is read from preferences on every start.
	    playbackType = PodcastPreferences.getPlayerType(this);
	    
	    // Binds only when neither bound nor already requested; onStop resets both flags.
	    if ((!serviceBound) && (!bindRequested)) {
		    bindRequested = true;
		    Intent serviceIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
		    serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
		    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }
	    
	    // Each receiver is created and registered only when null, and onStop unregisters and nulls
	    // it, so there is at most one registration per start.
	    if (serviceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    serviceReceiver = new Audio63461$AudioServiceReceiver(this);
		    if (serviceReceiver != null) {
			    registerReceiver(serviceReceiver, filter);
		    }
	    }
	    
	    if (ringtoneReceiver == null) {
		    IntentFilter ringtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new Audio63461$SetRingtoneReceiver(this);
		    if (ringtoneReceiver != null) {
			    registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
	    }

	    if (playlistReceiver == null) {
		    IntentFilter playlistFilter = new IntentFilter("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistFilter.addAction("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistFilter.addAction("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistFilter.addAction("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new Audio63461$PlaylistManagerReceiver(this);
		    if (playlistReceiver != null) {
			    registerReceiver(playlistReceiver, playlistFilter);
		    }
	    }
	    
		// Brings the seek bar, times and buttons up to date with the service state.
		updateSeekBar();   // Displays track title and handles unbound service
    	
	    Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
    	super.onStop();

	    // The playlist is saved unless the manager is already saving or expanding it.
	    if (playlistExpandable && !Audio63461_PlaylistManager.isSavingOrExpanding(this)) {
	    	savePlaylist();
	    }

	    if (pendingTask != null) {
	    	pendingTask.cancel(true);
	    	pendingTask = null;
	    }
	    
  		// Unbinds whenever a bind was requested, even if the connection never reported back.
  		if (serviceBound || bindRequested) {
  			unbindService(playerConnection);
  			serviceBound = false;
  			bindRequested = false;
  		}
  		
  		if (serviceReceiver != null) {
  			unregisterReceiver(serviceReceiver);
  			serviceReceiver = null;
  		}
  		
  		if (ringtoneReceiver != null) {
  			unregisterReceiver(ringtoneReceiver);
  			ringtoneReceiver = null;
  		}
  		
  		if (playlistReceiver != null) {
  			unregisterReceiver(playlistReceiver);
  			playlistReceiver = null;
  		}
  		
  		// These references are dropped; setTrackTitle and updateSeekBar look them up again.
  		trackTitleView = null;

  		this.seekBar = null;
  		
  		// Also resets refreshInProgress, so a spinner does not return from saved state after the
  		// stop.
  		hideRefreshIndicator();
        
        LifecycleTracker.onStop(this);
        
    	Analytics.startSession(this);
    }
    
	@Override
    protected void onUserLeaveHint() {
    }

	boolean isTrackCached(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the
		// service's path for that URI.
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	void playTrack(int trackIndex) {
		if (playlist != null) {
			// The current index is set before the service is given the playlist, so the service
			// sees the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}
		
		if (getListAdapter().getItem(trackIndex) != null) {
			Intent serviceIntent = null;
			
			boolean available = false;
			AudioService svc = playerService;
			if (svc != null) {
				available = true;
				
				svc.setPlaylist(playlist);
				svc.refresh();
				svc.setAutoResume(false);
				// The service is told not to auto-resume and is sent a play intent with the track
				// index.
				serviceIntent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
				serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
			}
			
			if (available) {
		    	startService(serviceIntent);
				// Nulling trackTitleView makes updateSeekBar reload the now-playing title instead
				// of keeping the old one.
				trackTitleView = null;
				if (serviceBound) {
					updateSeekBar();
				} else {
					bindRequested = true;
		        	// When unbound, the same play intent is used to bind, and updateSeekBar runs
		        	// later.
		        	bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void savePlaybackPosition() {
		// Save the first visible item and its vertical offset
		int position = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				// commit writes synchronously, so the values are stored before onPause returns.
				editor.commit();
			}
		}
	}

	final void setTrackTitle(String title) {
    	// statusText keeps the text so onSaveInstanceState can restore it, even when the view is
    	// missing.
    	statusText = title;

		if (trackTitleView == null) {
	    	trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	final void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dorvitor.english.Audio63461.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63461_PlaylistManager.class);
		// Builds a playlist with the same id but no tracks and hands it to the manager with the
		// four resource ids. SAVE_AFTER_EXPANDING asks the manager to save the result, which comes
		// back as PLAYLIST_EXPANDED.
		Playlist playlist = new PlaylistBuilder(this)
			.setId("Audio63461/playlist_470565_492409_63461")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		// If the builder gives no playlist, a toast is shown and the list is refreshed with the
		// current playlist.
		if (playlist != null) {
			Audio63461_PlaylistManager.setPlaylist(playlist);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63461_track_files);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63461_track_titles);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63461_track_descriptions);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63461_track_types);
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63461_playlist.json");
			serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			
			showRefreshIndicator();
		} else {
	    	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	
	    	updateListAdapter(getListView());
		}
	}

	void updateListAdapter(ListView list) {
		if (list != null) {
	    	// The adapter is created once; later calls only swap in the current playlist.
	    	if (getListAdapter() == null) {
		    	// Set up the list with all audio items
		    	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63461));
	    	} else {
	    		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
	    		if (adapter != null) {
	    			adapter.setPlaylist(playlist);
	    		}
	    	}
			
			// Load the first visible item and its vertical offset and scroll
	        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
	        if (prefs != null) {
				// Restores the scroll spot saved by savePlaybackPosition, defaulting to row 0 at
				// offset 0.
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				
				ListView v = getListView();
		        v.setSelectionFromTop(position, top);
	        }
	        
	        // If needed, synchronize the playlist object with the service object
	        if (pendingSync && (playlist != null) && (playerService != null)) {
				boolean isPlayingUs = playlist.isSamePlaylist(playerService.getPlaylist());

				// On a fresh start, track 0 plays if the service is idle or is preparing another
				// playlist.
				if (playerService.isIdle()
						|| ((playerService.getState() == PlayerState.Preparing) && !isPlayingUs)) {
					playTrack(0);
				}
				
				// Cleared only after the check has run, so a missing playlist or service leaves it
				// to be retried on a later call.
				pendingSync = false;
	        }
		}
	}

	void updateShuffleIndicator(PlayOrder order) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
	    if (imageView != null) {
	    	switch (order) {
		    	case SEQUENTIAL:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		    		break;
		    	case SHUFFLE:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
		    		break;
		    	default:
		    		// Unknown orders show the off icon.
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
		    		break;
	    	}
	    }
	}

	private void setShuffleMode(PlayOrder order, String text) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				// The local playlist is reshuffled whenever shuffle is turned on.
				playlist.shuffle();
			}
		}
    	
		Playlist pl = playerService != null ? playerService.getPlaylist() : null;
    	if (pl != null) {
    		pl.setPlayOrder(order);
			// The service's playlist is shuffled only when there is no local playlist or
			// hasSameOrder reports a different order.
			if ((order == PlayOrder.SHUFFLE)
					&& ((playlist == null)
						|| !pl.hasSameOrder(playlist))) {
				pl.shuffle();
			}
    	}
    	
		updateShuffleIndicator(order);
		// Stored under PLAYLIST_MODE in the shared file that getPlaylistMode reads.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name()); 
				editor.commit();
			}
		}
		
		// Menu callers pass null, so only the indicator taps show a toast.
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
	    if (imageView != null) {
	    	switch (mode) {
		    	case OFF:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		    		break;
		    	case ONE_TRACK:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
		    		break;
		    	case ALL_TRACKS:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
		    		break;
		    	default:
		    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
		    		break;
	    	}
	    }
	}

	private void setRepeatMode(RepeatMode mode, String text) {
		if (playerService != null) {
			// Repeat mode goes to the service, the local playlist and preferences, under
			// REPEAT_MODE.
			playerService.setRepeatMode(mode);
		}
    	
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((text != null) && (text.length() > 0)) {
			showToast(text);
		}
	}
	
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			// A single Toast is reused, so repeated taps update its text instead of creating more
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service holds this playlist; for example, with
		// another playlist playing, play stays visible.
		boolean available = isPlaying && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (available) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (available) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	final void updateSeekBar() {
		// Always looked up again, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean available = false;
			if ((playerService != null) && isPlayingThisPlaylist()) {
				available = true;
			}
			
			if (available) {
				seekBar.setEnabled(true);
				
				if (playerService.isPrepared()) {
					// The bar's range is the track duration, and progress is the service position.
					seekBar.setMax(playerService.getDuration());
					// The title is refreshed only when the view reference was cleared, for example
					// by playTrack.
					if (trackTitleView == null) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					
					int pos = playerService.getPosition();
					// -1 means unknown, shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					pos = playerService.getDuration();
					if (pos != -1) {
						setTotalTimeText(TimeFormatter.format(pos));
					} else {
						setTotalTimeText("0:00");
					}
					
					if (playerService.isPlaying()) {
						// While playing, the progress updater is posted to run 1000 ms later.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener20(this));
				
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// Disabled whenever the service is missing or plays another playlist.
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private String getRingtoneTypeName(int type) {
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
			default:
				// Only the three RingtoneManager types are accepted, and the callers pass only
				// those.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	private void setRingtoneForItem(int trackIndex, int type) {
		// External storage must be mounted. Live streams are refused, and the ringtone type also
		// needs a phone radio.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					TrackType streamInfo = audioItem.getType();
					if (streamInfo.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((hasPhoneRadio() || (type != RingtoneManager.TYPE_RINGTONE))) {
				    	Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				    	// The item, its folder and the type go to SetRingtoneService, whose result
				    	// broadcasts reach ringtoneReceiver.
				    	ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
				    	ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				    	ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
			    } else {
			    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			} else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}		
	}

	void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
    	SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
			// RepeatMode.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null) {
			// The playlist or the service is asked only when preferences gave no mode.
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (playerService != null) {
				mode = playerService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
    	}
		
		return mode;
	}

	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		
    	SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", Activity.MODE_PRIVATE);
		if (prefs != null) {
			// Same lookup as getRepeatMode, with SEQUENTIAL as the default.
			mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		
		if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.getPlayOrder();
	    	} else if (playerService != null) {
	    		mode = playerService.getPlayOrder();
	    	} else {
	    		mode = PlayOrder.SEQUENTIAL;
	    	}
		}
		
		return mode;
	}

	final boolean isPlayingThisPlaylist() {
		// Compares with isSamePlaylist rather than by reference, so the manager's copy and the
		// service's copy can both match.
		return (playerService != null)
				&& (playlist != null)
				&& playlist.isSamePlaylist(playerService.getPlaylist());
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
 		// A missing TelephonyManager counts as having a radio.
 		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private Intent createShareIntent() {
		String nowPlayingText = "";
		
		// A prepared service's now-playing text is preferred, whatever playlist it plays, and
		// no_track is not shared. Otherwise the local current item is described.
		if ((playerService != null) && playerService.isPrepared()) {
			String text = playerService.getNowPlayingText();
			if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, text);
			}
			
			AudioItem track = playerService.getCurrentItem();
			if ((track != null) && track.shouldShareUri()) {
				if (nowPlayingText.length() > 0) {
					nowPlayingText += " ";
				}
				nowPlayingText += track.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem track = playlist.getCurrentItem();
			nowPlayingText = buildNowPlayingText(track);
		}
		
		if (nowPlayingText.length() == 0) {
			// With nothing to describe, the screen title is shared.
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return shareIntent;
	}
	
	private void showRefreshIndicator() {
		// Before the menu exists, only the flag is set, and onCreateOptionsMenu shows the spinner
		// later.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}
	
	final void hideRefreshIndicator() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// The flag is cleared even without a menu item, so a pending request is dropped.
		refreshInProgress = false;
	}

	final void savePlaylist() {
		Intent serviceIntent = new Intent("com.dorvitor.english.Audio63461.PlaylistManager.action.SAVE", null, this, Audio63461_PlaylistManager.class);
		serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63461_playlist.json");

		// The playlist goes to the manager through its static setter before the SAVE intent, and
		// may be null.
		Audio63461_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}
}
