/*
 * An Android list screen that shows one fixed audio playlist, plays its tracks through a bound
 * AudioService, and mirrors the service's playback state in the play and pause buttons, seek bar,
 * time labels and track title. onCreate either builds the playlist directly from resource arrays
 * or, for an expandable playlist, asks Audio63504_PlaylistManager to load it from a JSON file. The
 * result comes back as a broadcast to PlaylistManagerReceiver, which installs the playlist,
 * reconciles it with the service's playlist and refreshes the list. onStart binds the audio
 * service and registers the receivers, and onStop unbinds and unregisters them, so broadcasts are
 * handled only while the screen is started. Shuffle and repeat modes live in a shared preferences
 * file and are copied onto both the local and the service playlists whenever they change.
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
 * Acts as the click listener for the play, pause, previous and next buttons and for the shuffle
 * and repeat indicator boxes, all wired up in onCreate and dispatched by view id in onClick.
 */
public class Audio63504 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFirstLaunch = true;

	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isFirstLaunch() {
		return sFirstLaunch;
	}
	/**
	 * Shared by every instance of the screen; onCreate asks it, with the key "button_grid",
	 * whether the action bar should show the home-as-up affordance.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    	Audio63504 activity;
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	// cache service broadcasts need no handling here
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. It keeps an explicit reference to the
     * activity it was created for in onStart, and that reference is used for every view and field
     * it touches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	final Audio63504 activity;
    	
    	public AudioServiceReceiver(Audio63504 pActivity) {
    		activity = pActivity;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
        	// Every broadcast is ignored unless the service is playing this screen's playlist, so
        	// state changes for another screen's playlist never move this screen's buttons, seek
        	// bar or title.
        	if (activity.isPlayingPlaylist()) {
                if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    // The state extra must name a PlayerState constant exactly; valueOf throws for
                    // an unknown name and for a missing extra.
                    switch(PlayerState.valueOf(state)) {
                        // A new track is starting: the title is taken from the service, the pause
                        // button is shown, the blinking time label is stopped and forced visible
                        // (it may have been hidden mid-blink), and the seek bar and clock go back
                        // to 0:00.
                        case Preparing:
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
	                        activity.updatePlayPauseButtons(true);
	                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
	                        	activity.timeBlinker.stop();
	                        	activity.currentTimeView.setVisibility(View.VISIBLE);
	                        }
	                        if (activity.seekBar != null) { 
		                        activity.seekBar.setProgress(0);
	                        }
	                        activity.setCurrentTime("0:00");
                            break;
                            
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // it is reset.
                        case Stopped:
                        	if (activity.seekBar == null) {
                        		activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        	}
	                        if (activity.seekBar != null) { 
		                        activity.seekBar.setProgress(0);
	                        }
	                        activity.setCurrentTime("0:00");
                            activity.updatePlayPauseButtons(false);
                            if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            	activity.timeBlinker.stop();
                            	activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared after a stop unless it already shows the
                            // no-track text, which is left as is.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            	activity.setTrackTitle("");
                            }
                            break;
                            
                        case Playing:
                            // updateSeekBar reads duration and position from the service and posts
                            // progressUpdater, so steady progress updates only begin once the
                            // track is actually playing.
                            activity.updateSeekBar(); // reposts ticker
    	                    activity.updatePlayPauseButtons(true);
    	                    if (activity.timeBlinker != null && activity.currentTimeView != null) {
    	                        activity.timeBlinker.stop();
    	                        activity.currentTimeView.setVisibility(View.VISIBLE);
    	                    }
                            break;

                        // While paused, the ticker toggles the current time label's visibility to
                        // make it blink; the other states stop it and make the label visible
                        // again.
                        case Paused:
                            activity.updatePlayPauseButtons(false);
                            if (activity.timeBlinker != null) {
                            	activity.timeBlinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    
                    // Rows reflect the current track and its state, so the adapter is redrawn
                    // after every state change.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                	if (activity.seekBar != null) {
	                    int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
	                    activity.seekBar.setProgress(seekPosition);
	                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                	}
                } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                	String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                	// An empty text falls back to the no-track string. When the service is stopped
                	// and the title shows anything else, the text is blanked instead, which keeps
                	// the title consistent with the Stopped branch that clears it.
                	if (text == null || text.length() == 0) {
                		text = activity.getString(R.string.no_track);
                	} else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                		text = "";
                	}
                	activity.setTrackTitle(text);
	        	} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
	        		String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
	        		// A broadcast without a message leaves the current title unchanged.
	        		if (message != null) {
	        			activity.setTrackTitle(message);
	        		}
		        }
        	}
        }
    }

    /**
     * Receives the outcome of LOAD, EXPAND and SAVE requests sent to Audio63504_PlaylistManager.
     * The playlist itself is not carried in the intent; it is read from the manager's static
     * current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	final Audio63504 activity;
    	
    	public PlaylistManagerReceiver(Audio63504 pActivity) {
    		activity = pActivity;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		if ("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's playlist
                // with the playlist shown so far; it is also true when the service has no playlist
                // at all. It decides whether the service is handed the newly loaded playlist
                // below.
                boolean isSame = activity.audioService != null
                		&& (activity.audioService.getPlaylist() == null
                		|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)); 
	            // The loaded playlist takes the modes stored in preferences, so the user's current
	            // shuffle and repeat choice overrides whatever the saved file held.
	            RepeatMode repeatMode = activity.getRepeatMode();
	            PlayOrder playlistMode = activity.getPlaylistMode();
	    		Playlist p = Audio63504_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (p != null) {
	        		activity.playlist = p;
	        		activity.playlist.setRepeatMode(repeatMode);
	        		activity.playlist.setPlayOrder(playlistMode);
	        		// Copies the service's current index and player state onto the new playlist
	        		// before the list is redrawn, so the row of the track already playing is
	        		// marked correctly.
	        		activity.syncServicePlaylist(activity.playlist);
	        		activity.refreshList(activity.getListView());
		        	activity.updateShuffleIndicator(activity.getPlaylistMode());
		            activity.updateRepeatIndicator(activity.getRepeatMode());
	            	// Only the load path saves here; the expand request built by expandPlaylist
	            	// already sets SAVE_AFTER_EXPANDING.
	            	activity.savePlaylist();
	
	                // isSame implies a non-null service, so the service can be switched to the new
	                // playlist object without another null check.
	                if (isSame) {
		    			activity.audioService.setPlaylist(activity.playlist);
		    			activity.audioService.refresh();
	    			}

	                activity.updateSeekBar();
	
                	// The blinker belongs to this activity, so after a reload onto a paused
                	// service it is started again to keep the paused time label blinking.
                	if (activity.audioService != null 
                			&& activity.isPlayingPlaylist()
                			&& activity.audioService.getState() == PlayerState.Paused) {
                		if (activity.timeBlinker != null) {
                			activity.timeBlinker.start();
                		}
                	}
           		}
        	} else if ("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
       	       	// No saved playlist could be loaded, so the tracks are expanded from the resource
       	       	// arrays instead, which also shows the refresh spinner.
       	       	activity.expandPlaylist();
            } else if ("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as in the load branch, evaluated before the local playlist is
                // replaced.
                boolean isSame = activity.audioService != null
                		&& (activity.audioService.getPlaylist() == null
                		|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
	            RepeatMode repeatMode = activity.getRepeatMode();
	            PlayOrder playlistMode = activity.getPlaylistMode();
	    		Playlist p = Audio63504_PlaylistManager.getCurrentPlaylist();
	    		
	    		if (p != null) {
	        		activity.playlist = p;
	                activity.playlist.setRepeatMode(repeatMode);
	            	activity.playlist.setPlayOrder(playlistMode);
	            	activity.syncServicePlaylist(activity.playlist);
	        		activity.refreshList(activity.getListView());
		        	activity.updateShuffleIndicator(activity.getPlaylistMode());
		            activity.updateRepeatIndicator(activity.getRepeatMode());

	                if (isSame) {
		    			activity.audioService.setPlaylist(activity.playlist);
		    			activity.audioService.refresh();
	    			}
	        	}
	    		
	        	// Runs whether or not a playlist arrived, ending the spinner that expandPlaylist
	        	// started.
	        	activity.hideRefreshProgress();
            } else if ("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Only an ERROR_EXPANDING status ends the spinner; other statuses leave the screen
            	// as it is. The status string must be a PlaylistStatus constant name, since
            	// valueOf throws otherwise.
            	String string = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            	if (string != null) {
            		PlaylistStatus errorStatus = PlaylistStatus.valueOf(string);
            		
            		switch(errorStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	final Audio63504 activity;
    	
    	public SetRingtoneReceiver(Audio63504 pActivity) {
    		activity = pActivity;
    	}
    	
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // neither result needs handling here
            if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
	/**
	 * -1 means the theme has not been resolved yet. onCreate fills it from ActionBarHelper.
	 */
	int theme = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	
    /**
     * Created lazily by showToast and then reused, so a quick run of mode changes updates one
     * toast's text instead of queueing several toasts.
     */
    private Toast toast = null;
	
	/**
	 * Mirrors the text most recently given to setTrackTitle, even when the title view could not be
	 * found. It is saved in the instance state and compared against the no-track string by the
	 * receiver.
	 */
	String statusText;
	/**
	 * The item whose details the track info dialog is fetching. Context menu group 6 sets it
	 * before showing dialog 3, onPrepareDialog reads it, and it is saved as "GettingTrackInfo" so
	 * a recreated screen knows a request was in flight.
	 */
	AudioItem trackInfoItem;
	
    private View trackInfoView;
    /**
     * Null before a service reference is assigned and again after onDestroy; callers test it
     * directly or go through isPlayingPlaylist, which is false while it is null.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The playlist shown in the list. It stays null while an expandable playlist is still being
	 * loaded, and PlaylistManagerReceiver replaces it with a whole new object after each load or
	 * expand.
	 */
	Playlist playlist;
	/**
	 * True only when the screen is created without saved state. refreshList then starts track 0
	 * once, and only if the service is idle and not on this playlist.
	 */
	boolean initialSync;
	
    /**
     * Whether the track info dialog is showing. It is saved across recreation, and while it is
     * true onCreate asks the playlist manager for a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The track info fields are shown by onPrepareDialog for dialog 2 and are saved and restored
     * with the instance state, so a rotated screen can redraw the open dialog without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    
    /**
     * These two flags together stop onStart and playTrack from binding twice; onStop unbinds when
     * either one is set and then clears both.
     */
    boolean serviceConnected = false;
    boolean serviceBinding = false;
    
    /**
     * These flags gate both the context menu entries and their handlers. With the defaults, only
     * the share and track info entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private ImageView backgroundImage;

	boolean blinkHidden = false;
	boolean cacheBound;
	/**
	 * Used by onPrepareDialog to post the fallback and error runnables, so they run after dialog
	 * preparation has returned.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
    /**
     * Added to list positions to get playlist indexes, and subtracted again when scrolling the
     * list to the current track.
     */
    private int listOffset;
	/**
	 * List scroll state saved in onSaveInstanceState; onResume applies it once and then clears it.
	 */
	private Parcelable savedListState;

	/**
	 * The refresh item is known only after onCreateOptionsMenu. If an expand starts before that,
	 * refreshProgressPending records the request and the menu code shows the spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	/**
	 * The refresh item is kept in the menu only when this flag is set, which onCreate does for
	 * expandable playlists.
	 */
	private boolean needsRefreshAction;
	
	PlaylistLoader playlistLoader;
	
	TrackInfoTask trackInfoTask;
	private PrimaryCacheStateRefreshTask loadTask;
	/**
	 * Whether the tracks go through the playlist manager. It decides whether onStop saves the
	 * playlist and whether onRestart notifies LifecycleTracker.
	 */
	private boolean playlistExpandable;

	private int lastRotation = -1;
	
	/**
	 * bindService and unbindService must receive the same connection object, so it is created once
	 * per activity and reused by onStart, playTrack and onStop.
	 */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);

	private ServiceConnection cacheConnection = new SecondCacheServiceConnection(this);

	/**
	 * Ticker that makes the current time label blink while paused; it is started on Paused and
	 * stopped on Preparing, Stopped, Playing and in onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new AltToggleVisibilityTask(this));
	
	/**
	 * Posted on the seek bar one second after updateSeekBar finds a prepared service.
	 */
	Runnable progressUpdater = new AltProgressUpdater(this);
	
	/**
	 * These view references are looked up lazily. onStop sets seekBar and trackTitleView to null,
	 * and playTrack does the same for trackTitleView so that the next updateSeekBar writes the new
	 * track's title.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Builds the share text for one item. With a title, non-empty artist, album and year are added
	 * in parentheses, in that order and joined by commas. For example, title "Intro", no artist,
	 * album "Book 1" and year "2010" gives "Intro (Book 1, 2010)". If shouldShareUri is set, a
	 * space and the URI are then appended. Without a title the URI alone is used and nothing is
	 * added to it. A null item gives "" before the listening_to wrapping.
	 */
	private String buildNowPlayingText(AudioItem item) {
    	String nowPlayingText = "";
    	
        if (item != null) {
        	nowPlayingText = item.getTitle();
        	if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                String uri = item.getUri();
                if (uri == null || uri.length() <= 0) {
    				nowPlayingText = "";
                } else {
    				nowPlayingText = item.getUri();
                }
        	} else {
        		String artist = item.getArtist();
        		String album = item.getAlbum();
        		String year = item.getYear();
        		
        		boolean hasArtist = artist != null && artist.length() > 0;
        		boolean hasAlbum = album != null && album.length() > 0;
        		boolean hasYear = year != null && year.length() > 0;

        		if (hasArtist || hasAlbum || hasYear) {
        			String text = "";
        			
        			text += nowPlayingText + " (";

        			if (hasArtist) {
        				text += artist;
        				
        				if (hasAlbum) {
        					text += ", " + album;
        				}
        				
        				if (hasYear) {
        					text += ", " + year;
        				}
        			} else if (hasAlbum) {
        				text += album;

        				if (hasYear) {
        					text += ", " + year;
        				}
        			} else if (hasYear) {
        				text += year;
        			}
        			
        			text += ")";
        			nowPlayingText = text;
        		}

        		if (item.shouldShareUri()) {
        			String text = "";
        			
        			if (nowPlayingText.length() > 0) {
        				text += nowPlayingText + " ";
        			}
        			
        			text += item.getUri();
        			nowPlayingText = text;
        		}
        	}
        }
    	
        return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, then phone hardware, which is needed only for TYPE_RINGTONE. The item, the
     * playlist folder and the type then go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver. getRingtoneTypeName throws for any type other than ringtone,
     * notification or alarm.
     */
    private void setAsRingtone(int index, int type) {
    	boolean sdAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	
    	if (sdAvailable) {
    		if (playlist != null) {
    	        AudioItem item = null;

    	        if (playlist.isValidIndex(index)) {
    	        	item = playlist.getItem(index);
    	        }

    	        if (item != null) {
    	        	if (item.getType().isLiveStream()) {
    					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	        	} else {
    	        		if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
			        		Intent intent = new Intent(this, SetRingtoneService.class);
			        		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
			        		intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			        		intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
			        		startService(intent);
    	        		} else { // a ringtone can't be set on a device without phone hardware
    	        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    	        		}
    	        	}
    	        }  else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    	        }
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	} else {
    		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }
	
	/**
	 * The first call creates the adapter; later calls hand the current playlist to the existing
	 * adapter. The scroll position saved by saveListPosition is restored each time. A null list
	 * view does nothing at all, including the initial sync.
	 */
	void refreshList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63504));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				int position = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);

				getListView().setSelectionFromTop(position, top);
			}
			
			// we have the playlist info we need for a force resume
			if (initialSync) {
				// initialSync is cleared only once both the playlist and the service exist, so if
				// the service is not yet available a later refreshList call tries again.
				if (playlist != null && audioService != null) {
        			boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					// Track 0 starts only when the service is idle and not on this playlist, so
					// playback under way is left as is.
					if (audioService.isIdle() && !isSame) {
						playTrack(0);
					}

					initialSync = false;
				}
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			switch(mode) {
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Sets the order on the local playlist, shuffling it for SHUFFLE, and sets it on the service's
	 * playlist too. The service's list is shuffled as well only when it is a different playlist or
	 * there is no local one. The mode is then stored and, if a message was given, shown as a
	 * toast; the options menu passes null, so it shows none.
	 */
	private void setPlaylistMode(PlayOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		
		if (serviceList != null) {
			serviceList.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE && (playlist != null ? !serviceList.isSamePlaylist(playlist) : true)) {
				// we have no local playlist or the local and service playlists don't
				// match so shuffle the service playlist
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		
		// This named preferences file is shared with getRepeatMode and getPlaylistMode. The list
		// position instead goes to the activity-private file from getPreferences. commit writes
		// synchronously, so the next getPlaylistMode call sees the new value.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Maps each repeat mode to its icon; any other value shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (shuffleIndicator != null) {
			switch(mode) {
			case OFF:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Unlike setPlaylistMode, which changes the service's playlist, the repeat mode is set on the
	 * service itself and on the local playlist. It is then stored in the shared preferences file
	 * and shown as a toast when a message is given.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * A null or empty message shows nothing and does not create the toast.
	 */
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
     * The pause button is shown only when asked and when the service is playing this playlist;
     * otherwise the play button is shown. At most one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean switchToPause) {
    	boolean showPause = switchToPause && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * True only when the cache service is available, the URI is non-empty, and a file already
     * exists at the path the cache service gives for that URI.
     */
    boolean isCached(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getFilePath(uri)).exists();
    }

	/**
	 * Requires the list adapter to exist, since the item is read from it at the given index. With
	 * a service, the whole playlist is handed over, auto-resume is turned off and a play intent
	 * carrying the index is started. The same intent then binds the service when no connection
	 * exists yet. Without a service, only the local current index changes.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		Object item = getListAdapter().getItem(index);
		AudioItem mediaItem = (AudioItem) item;
		
		if (mediaItem != null) {
	    	if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.refresh();
	    		audioService.setAutoResume(false);
	    		
	    		Intent intent =	new Intent(audioService.getPlayAction(), null, Audio63504.this, audioService.getClass());
	            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
	            startService(intent);
	            
	            // Clearing the cached title view makes the next updateSeekBar set the title from
	            // the service's now-playing text.
	            trackTitleView = null;

	            if (serviceConnected) {
	            	updateSeekBar();
	            } else {
	    			serviceBinding = true;
	    			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	            }
	    	}
		}
	}

	// keeps the service's current track and state when it already plays the same playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// When the service already holds this exact object, there is nothing to reconcile
				// and only the player state is copied.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// For example, the service was at index 3 playing item X, and the reloaded
					// list has X at index 5. Index 3 is valid but holds another item, so indexOf
					// finds X at 5 and the new playlist's current index becomes 5.
					int currentIndex = servicePlaylist.getCurrentIndex();

					// The service's stored index may not point at the item actually playing in the
					// new playlist. In that case the current item is found in the new playlist by
					// item first, then by its URI as a name. -1 means it was not found.
					if (!newPlaylist.isValidIndex(currentIndex) || !AudioItem.isSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
					// The isValidIndex check lets an index of -1 (track not found) leave the new
					// playlist's own index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's state is copied so that the adapter can mark the current row as
				// playing or paused.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached when the service has no playlist or has the same playlist, because a
			// different playlist returns early above and leaves the service untouched.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}
	
    private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }
    
    /**
     * Supplies the type name used in the "unable to set" toasts; it throws for any type outside
     * the three RingtoneManager types handled.
     */
    private String getRingtoneTypeName(int type) {
    	switch(type) {
    		case RingtoneManager.TYPE_ALARM:
    			return this.getString(R.string.alarm_sound);
    		case RingtoneManager.TYPE_NOTIFICATION:
    			return this.getString(R.string.notification_sound);
    		case RingtoneManager.TYPE_RINGTONE:
    			return this.getString(R.string.ringtone);
    		default:
    			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    }

    void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

    final void setTrackTitle(String text) {
    	// The field is updated even when the view is missing, so the text is still saved with the
    	// instance state.
    	statusText = text; 
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
    }
    
    /**
     * Publishes a new playlist with this screen's id and the current modes as the manager's
     * current playlist, then sends EXPAND with the resource array ids. The manager answers with
     * PLAYLIST_EXPANDED or ERROR, and both end the spinner. If the builder returns null, a toast
     * appears and the existing playlist is redrawn.
     */
    final void expandPlaylist() {
		Intent intent =	new Intent("com.dorvitor.english.Audio63504.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), Audio63504_PlaylistManager.class);
		Playlist pl = new PlaylistBuilder(this)
			.setId("Audio63504/playlist_470565_492409_63504")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		
		if (pl != null) {
			Audio63504_PlaylistManager.setCurrentPlaylist(pl);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63504_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63504_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63504_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63504_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63504_playlist.json");
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
    }
    
    /**
     * The stored preference wins, defaulting to OFF, so mode is non-null whenever the preferences
     * exist. A stored name that is not a RepeatMode constant makes valueOf throw. The playlist,
     * service and OFF fallbacks are used only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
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
    
    /**
     * Same lookup as getRepeatMode, using key PLAYLIST_MODE and falling back to SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else if (audioService != null) {
				mode = audioService.getPlayOrder();
			} else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}

    /**
     * Stores the first visible row and that row's pixel offset from the top, so refreshList can
     * return to the same scroll position, for example row 12 shown 30 pixels above the top edge.
     * With no visible child the offset is 0. The player state and current index are stored too
     * when a playlist exists.
     */
    private void saveListPosition() {
		int position = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putInt("listIndex", position);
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
	 * False when either the service or the playlist is null; otherwise true when the local
	 * playlist counts as the same playlist as the service's.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null ? 
				playlist.isSamePlaylist(audioService.getPlaylist()) : false;
	}

    // checks whether the device has phone hardware
    private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone hardware; only an explicit
		// PHONE_TYPE_NONE disables setting a ringtone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Text comes from the first available source. That is the service's now-playing text, plus the
	 * URI when shouldShareUri is set, if the service is prepared. Otherwise it is the local
	 * current item via buildNowPlayingText when an index is set, and last the screen title wrapped
	 * in listening_to. The no-track placeholder is never shared as a track name.
	 */
	private Intent buildShareIntent() {
		Intent intent = null;
		String message = "";

		if (audioService != null && audioService.isPrepared()) {
			String name = audioService.getNowPlayingText();

			if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, name);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = buildNowPlayingText(playlist.getCurrentItem());
		}

		if (message.length() == 0) {
			message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, theme));
		}

        intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, message);
	    
	    return intent;
	}

	/**
	 * When the menu does not exist yet, the request is remembered and onCreateOptionsMenu shows
	 * the spinner once the refresh item is available.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshProgressPending = false;
		} else {
	        refreshProgressPending = true;
		}
	}
	
    final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a menu item, so a spinner that ended before the menu existed is not
		// shown later.
		refreshProgressPending = false;
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service is playing this
     * playlist. A position or duration of -1 is shown as 0:00. The change listener is replaced on
     * each call, and the buttons follow the service's prepared state.
     */
    final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
    			seekBar.setEnabled(true);
            	if (audioService.isPrepared()) {
            		seekBar.setMax(audioService.getDuration());
            		if (trackTitleView == null) {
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
                	position = audioService.getDuration();
                	if (position != -1) {
	                    setTotalTime(TimeFormatter.format(position));
                	} else {
	                    setTotalTime("0:00");
                	}
                	if (audioService.isPrepared()) {
                	    // The updater is posted one second later, so progress ticks continue only
                	    // while updateSeekBar keeps being reached from a prepared service.
                	    seekBar.postDelayed(progressUpdater, 1000);
                	}
            	} else {
            		seekBar.setProgress(0);
            	}
        		seekBar.setOnSeekBarChangeListener(new PrimarySeekBarListener(this));
        		updatePlayPauseButtons(audioService.isPrepared());
    		} else {
    			seekBar.setEnabled(false);
    		}
		}
    }

	
	/**
	 * The manager reads the playlist from its static current slot, so that slot is set before the
	 * SAVE request is started.
	 */
	final void savePlaylist() {
		Intent intent =	new Intent("com.dorvitor.english.Audio63504.PlaylistManager.action.SAVE", null
				, this, Audio63504_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63504_playlist.json");
		Audio63504_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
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

	/**
	 * Play hands the whole playlist to the service and starts from the local current index, or 0
	 * without a playlist. Previous and next use the service's actions only while it plays this
	 * playlist. Otherwise they move the local index and redraw the list without starting playback.
	 */
	@Override
    public void onClick(View v) {
        if (v != null) {
	        int id = v.getId();
	        
	        if (id == R.id.play) {
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.refresh();
	                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
	                startService(intent);
	                Analytics.sendEvent("Audio", "Play", "Audio63504");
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
	        		BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        		if (adapter != null) {
	        			adapter.notifyDataSetChanged();
	        		}
	        	} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
        	} else if (id == R.id.next) {
        		if (isPlayingPlaylist()) {
            		startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        		PlayOrder shuffleMode = getPlaylistMode();
	    		// Any mode other than SEQUENTIAL counts as shuffled, so one tap switches back to
	    		// sequential.
	    		if (shuffleMode == PlayOrder.SEQUENTIAL) {
	    			setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat_box) {
	    		// cycle through repeat modes
	    		RepeatMode repeatMode = getRepeatMode();
	    		// The order is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
	    		// toast naming the new mode.
	    		switch(repeatMode) {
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
	 * The item id is the list position given to menu.add when the menu was built, and the group id
	 * selects the action. An id of -1 and any unknown group go to the superclass. Each handled
	 * group returns true even when its feature flag or a missing playlist turns it into no action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		
        int itemId = item.getItemId();
        
        if (itemId != -1) {
    		result = true;
    		
        	// For example, a long press on list row 4 with listOffset 0 acts on playlist index 4.
        	int index = listOffset + itemId;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                    	setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                    	setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                    	setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                	    Intent intent = null;
                	    
                		if (playlist != null) {
                	        // Sharing from the menu uses the pressed row's item, not the track
                	        // that is playing.
                	        AudioItem trackInfoItem = playlist.getItem(index);

                	        if (trackInfoItem != null) {
	                    		String message = buildNowPlayingText(trackInfoItem);
	                    		
	                    		if (message.length() == 0) {
	                    			message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, theme));
	                    		}
	                    		
                                intent = new Intent(Intent.ACTION_SEND);
                			    intent.setType("text/plain");
                			    intent.putExtra(Intent.EXTRA_TEXT, message);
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
                	if (playlist != null) {
                        AudioItem mediaItem = playlist.getItem(index);
                        
                        if (mediaItem != null) {
                        	mediaItem.getType().isLiveStream();
            				// Dialog 3 is the progress dialog; its onPrepareDialog starts the
            				// metadata fetch for the item stored here.
            				trackInfoItem = mediaItem;
							showDialog(3);
                        }
                	}
					break;

				// Groups 11 and 12 both download a cacheable, non-live item, through the bound
				// cache service or through a DOWNLOAD intent when no service reference exists.
				// They differ only in the AUTOPLAY extra and the last startDownload argument.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
								startService(intent);
							}
							Analytics.sendEvent("Audio", "Play", "Audio63504");
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.dorvitor.english.extra.FROM_URI",
										audioItem.getUri());
								intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs the bound cache service; without it this group does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;

	        	case 14:
		        	playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63504");
                    break;
	        	case 15:
		        	playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63504");
                    break;
	        	case 16:
	        		// Pause and stop act only when the pressed row is the current track of the
	        		// playlist the service is playing.
	        		if (audioService != null && playlist != null
	        				&& playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(index)) {
	        			audioService.refresh();
	        			audioService.setAutoResume(false);
	        			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        		}
	        		break;
	        	case 17:
	        		if (audioService != null && playlist != null
	        				&& playlist.isSamePlaylist(audioService.getPlaylist())
	        				&& playlist.isCurrentIndex(index)) {
	        			audioService.refresh();
	        			audioService.setAutoResume(false);
	        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        		}
	        		break;
	        	case 18:
	        		// Rewinds the pressed track to 0: the service seeks and the cache's stored
	        		// position is reset when it is the playing track. Otherwise only the cache
	        		// position is reset. The list is redrawn only when something was actually
	        		// reset.
	        		boolean itemReset = false;
	        		if (audioService != null && playlist != null) {
	        			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	        				audioService.refresh();
	        				audioService.setAutoResume(false);
	        				audioService.seekTo(0);
	        				if (audioCacheService != null) {
	        					audioCacheService.setPosition(playlist.getItemUri(index), 0);
	        				}
	        				itemReset = true;
	        			} else {
			            	if (audioCacheService != null) {
			            		audioCacheService.setPosition(playlist.getItemUri(index), 0);
			            		itemReset = true;
			            	}
	        			}
	        		}
	        		if (itemReset) {
	        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        			if (adapter != null) {
	        				adapter.notifyDataSetChanged();
	        			}
	        		}
	        		break;
	        		
	        	case 19:
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(index);
	        			
	        			if (audioItem != null) {
				            // Deletes the cached file through the service when bound, otherwise
				            // through a DELETE intent to the cache service.
				            if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.getUri());
				            } else {
				    			Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    			cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());

				    			startService(cacheIntent);
				            }
	        			}
	        		}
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
	 * The order of steps matters: the controls stub is inflated before any button lookup, the
	 * theme is resolved before the action bar uses it, and saved state is restored before the
	 * playlist decision, since showingTrackInfo changes the cache age requested.
	 */
	@Override
	public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        setContentView(R.layout.audio_list);
		
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID the inflated controls keep the ids from their own layout.
        	// findViewById(R.id.play) and the other lookups depend on that.
        	controlsStub.setInflatedId(View.NO_ID);
        	View controlsView = controlsStub.inflate();
			if (controlsView == null) {
        		controlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) controlsView.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					// An unparsable colour leaves the title's default colour in place.
					try {
						trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {}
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

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
		    shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
		    repeatBox.setOnClickListener(this);
		}

        Analytics.initTrackers(this);

        if (theme == -1) {
			theme = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));

			ActionBarHelper.applyTheme(this, actionBar, theme);
		}
        
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63504_background_image);
		}
		
		// also true while a track info request from the previous instance is still loading
		boolean trackInfoPending;
        // Restores the dialog and refresh state from a previous instance; the title is set right
        // away so it shows before any broadcast arrives.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
        	trackInfoTitle = bundle.getString("TrackInfoTitle");
        	trackInfoAlbum = bundle.getString("TrackInfoAlbum");
        	trackInfoArtist = bundle.getString("TrackInfoArtist");
        	trackInfoYear = bundle.getString("TrackInfoYear");
        	trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
        	trackInfoDescription = bundle.getString("TrackInfoDescription");
        	trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
	        refreshProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
	        needsRefreshAction = bundle.getBoolean("NeedRefreshAction");
	        playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }
		
		// Only a fresh start, with no saved state, may start track 0 on its own in refreshList.
		initialSync = bundle == null;
		
		// When the manager is idle, an expandable playlist is requested through LOAD and a plain
		// one is built right away from the resource arrays. When a load or expand from an earlier
		// instance is still running, no new request is sent and only its spinner is shown again.
		if (!Audio63504_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this
					, R.array.Audio63504_track_types
					, R.array.Audio63504_track_files
					);

			if (playlistExpandable) {
				needsRefreshAction = true;
	
				// 86400000 ms is 24 hours, the cache age normally allowed; 0 is passed instead
				// while track info is shown or pending.
				long duration = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
				
				Intent pmIntent = new Intent("com.dorvitor.english.Audio63504.PlaylistManager.action.LOAD", null
						, this, Audio63504_PlaylistManager.class);
		        pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63504_playlist.json");
		        pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", duration);
				startService(pmIntent);
			} else {
				playlist =	new PlaylistBuilder(this)
						.setId("Audio63504/playlist_470565_492409_63504")
						.setTracks(this, R.array.Audio63504_track_files
								, R.array.Audio63504_track_titles
								, R.array.Audio63504_track_descriptions
								, R.array.Audio63504_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				refreshList(listView);
			}
		} else {
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this
						, R.array.Audio63504_track_types
						, R.array.Audio63504_track_files
						);
				needsRefreshAction = playlistExpandable;
			}
			
			if (Audio63504_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null) {
        	lastRotation = display.getRotation();
        }
	}

	/**
	 * Entries are added only for a valid playlist index, and each entry's id is the list position,
	 * which onContextItemSelected turns back into an index. The ringtone entry also needs phone
	 * hardware.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
	        AudioItem item = playlist.getItem(index);
	        
	        if (item != null) {
		        menu.setHeaderTitle(item.getTitle());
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
     * Dialog ids: 0 comes from DialogFactory, 2 shows track info, 3 is the progress dialog shown
     * while info is fetched. The inflated track info view is kept so that onPrepareDialog and
     * onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
            case 0:
            	dialog = DialogFactory.create(this);
            	break;

			case 2:
		        trackInfoView = LayoutInflater.from(this).inflate
		                (R.layout.audio_track_info, null);
            	dialog = new AlertDialog.Builder(Audio63504.this)
            		.setTitle(R.string.track_info_dialog_title)
            		.setView(trackInfoView)
            		.setPositiveButton(android.R.string.ok, new PrimaryResetFlagClickListener(this))
            		.setOnCancelListener(new PrimaryResetFlagCancelListener(this))
            		.create();
            	break;

            case 3:
            	ProgressDialog progress = new ProgressDialog(this);
        		dialog = progress;
        		progress.setMessage(getString(R.string.getting_track_info));
        		progress.setIndeterminate(true);
            	progress.setOnCancelListener(new PrimaryCancelTaskCancelListener(this));
                break;

            default:
            	dialog = super.onCreateDialog(id);
            	break;
		}
        
        return dialog;
	}
	
	/**
	 * The share provider receives a fresh intent each time the menu is built. The refresh item is
	 * kept only when needsRefreshAction is set, and a spinner requested before the menu existed is
	 * shown here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// corresponding menu handler is onOptionsItemSelected
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateCommonMenu(menuInflater, menu);
		
		if (needsRefreshAction) {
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

	/**
	 * Cancels any metadata fetch with interruption, drops the service reference and the track info
	 * item, and clears the background image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		timeBlinker.stop();


		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
    }
 
	/**
	 * Negative indexes are skipped; any other row starts playback at its playlist index.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int index, long id) {
		int startIndex = index + listOffset;
		
		if (startIndex >= 0) {
			playTrack(startIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63504");
		}
		
		super.onListItemClick(listView, view, index, id);
	}

	/**
	 * The shuffle entries leave result false, so after changing the mode they are still passed to
	 * ActionBarHelper and the superclass. The repeat entries count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
	        case R.id.stop:
	        	result = true;
        		if (audioService != null) {
        			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        		}
        		break;

	        case R.id.refresh:
	        	result = true;
	        	saveListPosition();
	        	expandPlaylist();
				Analytics.sendEvent("Audio", "Refresh", "Audio63504");
				Analytics.trackSecondaryEvent("Audio", "Refresh", null);
				break;
				
	        case R.id.share:
        		startActivity(buildShareIntent());
        		result = true;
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

	        case R.id.goto_current_track:
	        	if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
	        		// Scrolls to the current track's row, which is its playlist index minus
	        		// listOffset.
	        		getListView().setSelection(playlist.getCurrentIndex() - listOffset);
	        	} else {
	        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        	}
	        	result = true;
				break;

	        default:
	        	break;
		}

		if (!result) {
			result = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		
        return result;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The scroll position is written on every pause, so refreshList can restore it after a
		// reload or a new instance.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each field is shown with its heading and divider line when it is non-empty, and all
		// three are hidden otherwise. A missing title shows the "no title" text instead.
		if (id == 2) {
    		if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
		        	} else {
		        		titleView.setText(getString(R.string.track_has_no_title));
		        	}
				}
	        	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        	View artistSpacer = trackInfoView.findViewById(R.id.artist_line);
	        	TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        	
	        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (artistSpacer != null) {
	        			artistSpacer.setVisibility(View.VISIBLE);
	        		}
	        		if (artistView != null) {
	        			artistView.setText(trackInfoArtist);
	        			artistView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (artistHeading != null) {
	        			artistHeading.setVisibility(View.GONE);
	        		}
	        		if (artistSpacer != null) {
	        			artistSpacer.setVisibility(View.GONE);
	        		}
	        		if (artistView != null) {
	        			artistView.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        	View albumSpacer = trackInfoView.findViewById(R.id.album_line);
	        	TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
	        	
	        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (albumSpacer != null) {
	        			albumSpacer.setVisibility(View.VISIBLE);
	        		}
	        		if (albumView != null) {
	        			albumView.setText(trackInfoAlbum);
	        			albumView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (albumHeading != null) {
	        			albumHeading.setVisibility(View.GONE);
	        		}
	        		if (albumSpacer != null) {
	        			albumSpacer.setVisibility(View.GONE);
	        		}
	        		if (albumView != null) {
	        			albumView.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        	View yearSpacer = trackInfoView.findViewById(R.id.year_line);
	        	TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
	        	
	        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (yearSpacer != null) {
	        			yearSpacer.setVisibility(View.VISIBLE);
	        		}
	        		if (yearView != null) {
	        			yearView.setText(trackInfoYear);
	        			yearView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (yearHeading != null) {
	        			yearHeading.setVisibility(View.GONE);
	        		}
	        		if (yearSpacer != null) {
	        			yearSpacer.setVisibility(View.GONE);
	        		}
	        		if (yearView != null) {
	        			yearView.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	View shoutcastSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
	        	TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        	
	        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastSpacer != null) {
	        			shoutcastSpacer.setVisibility(View.VISIBLE);
	        		}
	        		if (shoutcastView != null) {
	        			shoutcastView.setText(trackInfoShoutcast);
	        			shoutcastView.setVisibility(View.VISIBLE);
	        		}
	        	} else {
	        		if (shoutcastHeading != null) {
	        			shoutcastHeading.setVisibility(View.GONE);
	        		}
	        		if (shoutcastSpacer != null) {
	        			shoutcastSpacer.setVisibility(View.GONE);
	        		}
	        		if (shoutcastView != null) {
	        			shoutcastView.setVisibility(View.GONE);
	        		}
	        	}
	        	
	        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        	View descriptionSpacer = trackInfoView.findViewById(R.id.description_line);
	        	TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
	        	
	        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionSpacer != null) {
	        			descriptionSpacer.setVisibility(View.VISIBLE);
	        		}
	        		if (descriptionView != null) {
	        			descriptionView.setText(trackInfoDescription);
	        			descriptionView.setVisibility(View.VISIBLE);
		        		ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        		if (scrollView != null) {
		        			// Posting the scroll runnable lets it run after the dialog has been
		        			// laid out.
		        			scrollView.post(new PrimaryScrollRunnable(this, scrollView));
		        		}
	        		}
	        	} else {
	        		if (descriptionHeading != null) {
	        			descriptionHeading.setVisibility(View.GONE);
	        		}
	        		if (descriptionSpacer != null) {
	        			descriptionSpacer.setVisibility(View.GONE);
	        		}
	        		if (descriptionView != null) {
	        			descriptionView.setVisibility(View.GONE);
	        		}
	        	}
    		}
		} else if (id == 3) {
			AudioItem mediaItem = this.trackInfoItem;
			if (mediaItem != null) {
				// Live streams are queried remotely by URI. Asset items are opened from the assets
				// folder and read with MetadataRetrieverTask. Other items go to MetadataLoadTask
				// with their URI. Each task is stored in trackInfoTask so that onDestroy can
				// cancel it.
				if (mediaItem.getType().isLiveStream()) {
					trackInfoItem = mediaItem;
					StreamInfoHandler trackInfoHandler = new StreamInfoHandler(this, trackInfoItem);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoHandler);
					trackInfoTask = task;
					task.execute(mediaItem.getUri());
				} else {
					trackInfoItem = mediaItem;
					AltMetadataLoadedCallback callback = new AltMetadataLoadedCallback(this, mediaItem);
					
					if (mediaItem.isAsset()) {
						MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						trackInfoTask = task;
						try {
							String uri = mediaItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								// The playlist folder is prefixed when non-empty, for example
								// folder "audio" and URI "a.mp3" open "audio/a.mp3".
								uri = folder + "/" + uri;
							}
							
							task.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							// When the asset cannot be opened, the pending request is dropped and
							// the fallback runnable gets the item through the main handler.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
			    			if (mainHandler != null) {
			    				mainHandler.post(new AltTrackInfoFallbackTask(this, mediaItem));
			    			}
						}
					} else {
						MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						task.execute(mediaItem.getUri());
					}
				}
			} else {
    			// No item was stored before the dialog was shown, so the error runnable is posted
    			// and the event recorded.
    			if (mainHandler != null) {
    				mainHandler.post(new PrimaryTrackInfoErrorRunnable(this));
    			}
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
            DialogFactory.prepare(dialog);
		}
    }

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes; unknown repeat
	 * values mark the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			
			if (shuffleMenu != null) {
				com.actionbarsherlock.view.MenuItem subItem = null;
	
				PlayOrder playlistMode = getPlaylistMode();
				if (playlistMode == PlayOrder.SEQUENTIAL) {
					subItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
	        }
		}

		com.actionbarsherlock.view.MenuItem changeRepeatModeItem = menu.findItem(R.id.repeat_mode);
		if (changeRepeatModeItem != null) {
			SubMenu repeatMenu = changeRepeatModeItem.getSubMenu();
			
			if (repeatMenu != null) {
				com.actionbarsherlock.view.MenuItem subItem = null;
				RepeatMode repeatMode = getRepeatMode();
	
				switch(repeatMode) {
				case OFF:
					subItem = repeatMenu.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					subItem = repeatMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					subItem = repeatMenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					subItem = repeatMenu.findItem(R.id.repeat_mode_off);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// LifecycleTracker hears about the restart only for expandable playlists.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// The list state is only stored here; onResume applies it to the list and then clears it.
		savedListState = bundle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
	
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

        LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark again.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Also saves the track info dialog's scroll offset while it is showing, and every track info
	 * string even when null, so onCreate restores exactly what was displayed.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		
		savedListState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", savedListState);
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		bundle.putBoolean("NeedRefreshAction", needsRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), theme);
		
		streamMode = PodcastPreferences.getPlayerType(this);
		
        // Binds only when neither connected nor already binding; the START intent carries player
        // type 0.
        if (!serviceConnected && !serviceBinding) {
        	serviceBinding = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, which keeps registration and unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
            	registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63504.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
            	registerReceiver(playlistReceiver, filter);
        	}
        }
        
        // Brings the seek bar, times and buttons up to date with the service as soon as the screen
        // starts.
        updateSeekBar();
        
        Analytics.trackScreen(this, "Audio");
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved when the screen stops, unless the manager is already
		// saving or expanding it.
		if (playlistExpandable && !Audio63504_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
 		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
        
        // Unbinds only if a bind was started, then clears both flags so the next onStart binds
        // again.
        if (serviceConnected || serviceBinding) {
    		unbindService(audioConnection);
    		serviceConnected = false;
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
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
        // The cached views are dropped here, so the next start and the receiver look them up
        // again; the refresh spinner and its pending flag are also cleared.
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
