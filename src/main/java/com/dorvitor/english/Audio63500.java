/*
 * Screen that lists one built-in audio playlist and controls its playback through AudioService.
 * onCreate inflates the controls and either builds the playlist from four resource arrays or asks
 * the playlist manager service to load or expand a cached copy, whose reply arrives in
 * PlaylistManagerReceiver. onStart binds to AudioService and registers three receivers, which call
 * back into the static helpers at the end. onStop saves, unbinds and unregisters. Buttons, list
 * taps and menus become intents for AudioService, the cache service or the ringtone service.
 * Shuffle and repeat are kept in the shared "com.dorvitor.english.AudioActivity" preferences,
 * scroll and player state in getPreferences, and dialog state in the instance Bundle.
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

public class Audio63500 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means not yet resolved. onCreate replaces it once with ActionBarHelper.getThemeId, and
	 * the action bar, share text and onStart reuse that value.
	 */
	int                                           themeStyle = -1;

	/**
	 * One connection object serves both the onStart bind and the playTrackAt bind; onStop unbinds
	 * it while serviceBound is true or a bind is still pending.
	 */
	private ServiceConnection                     audioConnection = new AudioServiceConnection(this);   
    /**
     * When false, playTrackAt binds with its play intent; when true, it just refreshes the seek
     * bar. onStop clears it after unbinding.
     */
    boolean                                       serviceBound    = false;
    /**
     * Marks a bindService call made before the connection reports back. onStart binds only if both
     * flags are false, so one activity never holds two outstanding binds on audioConnection.
     */
    boolean                                       bindRequested   = false;
    private Audio63500$AudioServiceReceiver 	    audioServiceReceiver;
    private Audio63500$SetRingtoneReceiver         setRingtoneReceiver;
    private Audio63500$PlaylistManagerReceiver     playlistManagerReceiver;

    private PlayerType                            playbackSource = PlayerType.STREAM;

	// the Handler for error messages and the ticker for the blinking time text
    private final Handler				                handler 		  = new Handler();
    /**
     * Ticks the blinking of the elapsed-time text while paused. startBlinking starts it, and
     * stopBlinking and onDestroy stop it.
     */
    ProgressTicker2                             progressTicker  = new ProgressTicker2(new BlinkRunnable2(this));

	// the runnable for the seek bar
    Runnable			                              updateSeekBar	  = new ProgressUpdater(this);

	// UI elements
    SeekBar		                                  seekBar;
    /**
     * Package-private because stopBlinking uses it; it stays null until setCurrentTimeText looks
     * it up, and stopBlinking does nothing before that.
     */
    TextView                                      currentTimeView;
    private TextView                              totalTimeView;
	private TextView                              trackTitleView;

	private ImageButton                           playButton;
    private ImageButton		                        pauseButton;
    private ImageView                             backgroundImage;
    
    /**
     * Null until the service connection provides it, and null again after onDestroy. Almost every
     * use checks it first, and prev/next rely on isPlayingThisPlaylist for that check.
     */
    AudioService                                  audioService;

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private static boolean 	                    firstRun = true;

	/**
	 * One toast is reused by showToast, so a fast run of mode changes replaces the visible message
	 * instead of queuing one toast per tap.
	 */
	private Toast                                 statusToast = null;

	private View			                        trackInfoView;
    boolean		                                  audioCacheServiceBound;

    // flags to determine if ringtone, notification, alarm, or share
    // are available
    private boolean		                            ringtoneAllowed = false;
    private boolean			                        notificationAllowed = false;
    private boolean		                            alarmAllowed = false;
    private boolean			                        shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action. The context-menu Share row is
     * governed separately by shareAllowed.
     */
    private boolean		                            shareEnabled = true;
    boolean                                       blinkHidden = false;
    
    /**
     * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
     * and carried across rotation in the Bundle.
     */
    private boolean                               needRefreshAction;
    
    /**
     * True only for a launch without saved state. refreshListAdapter uses it to autoplay track 0
     * once the service is available, then clears it.
     */
    boolean                                       initialLoad;
    Playlist			                                playlist;
    /**
     * True when the manager can expand the track arrays. It routes loading through the manager,
     * makes onStop save the playlist file, and gates LifecycleTracker.onRestart.
     */
    private boolean                               playlistExpandable;
    /**
     * Added to list positions to get playlist indexes, and subtracted to go back. It starts at 0,
     * and no method here changes it, so rows and indexes coincide.
     */
    private int                                   listOffset;
    /**
     * Held from onRestoreInstanceState until onResume, where it is applied to the ListView once
     * and cleared.
     */
    private Parcelable                            listState;
    AudioCacheService			                        audioCacheService;
    private int                                   displayRotation = -1;

    /**
     * Null before the menu is created or when the menu has no refresh item. showRefreshSpinner
     * then only sets refreshPending for onCreateOptionsMenu to replay.
     */
    private MenuItem		                            refreshMenuItem;

    /**
     * Set in onRetainNonConfigurationInstance during a configuration change and cleared at the
     * next onPause.
     */
    private boolean	                                retainingConfig = false;
	
    private ServiceConnection                     cacheConnection = new CacheServiceConnection3(this);
	
	/**
	 * Builds a track label from the track title, adding artist, album and year
	 * if available, and the track's URI for link items
	 * 
	 * @param item an AudioItem which may or may not have a title
	 * @return a String describing the track
	 */
	private String buildTrackLabel(final AudioItem     item) {
	    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With
	    // only album "B", the result is "Song (B)". With no artist, album or year, it is just
	    // "Song". The label is then passed through the listening_to format string.
	    String      trackLabel = "";
	    
	    if (item != null) {
	        String          trackName = item.getTitle();
	        
	        if (trackName != null && trackName.length() > 0) {
	            String          trackArtist = item.getArtist();
	            String          trackAlbum  = item.getAlbum();
	            String          trackYear   = item.getYear();
	            boolean         haveArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean         haveAlbum  = (trackAlbum != null && trackAlbum.length() > 0);
	            boolean         haveYear   = (trackYear != null && trackYear.length() > 0);

	            trackLabel = trackName;
	            
	            // The parenthesis is added only when at least one of artist, album or year is
	            // non-empty, so an item with a bare title gets no empty "()".
	            if (haveArtist || haveAlbum || haveYear) {
	                trackLabel += " (";
	                
	                if (haveArtist) {
	                    trackLabel += trackArtist;
	                    
	                    if (haveAlbum) {
	                        trackLabel += ", " + trackAlbum;
	                    }
	                    
	                    if (haveYear) {
	                        trackLabel += ", " + trackYear;
	                    }
	                } else if (haveAlbum) {
	                    trackLabel += trackAlbum;
	                    
	                    if (haveYear) {
	                        trackLabel += ", " + trackYear;
	                    }
	                } else if (haveYear) {
	                    trackLabel += trackYear;
	                }
	                
	                trackLabel += ")";
	            }

	            // For items that ask for it, the URI is appended after a space, once the title and
	            // any parenthesis are in place.
	            if (item.shouldShareUri()) {
	                if (trackLabel.length() > 0) {
	                    trackLabel += " ";
	                }
	                
	                trackLabel += item.getUri();
	            }
	        } else {
	            // An item without a title falls back to its URI. With neither, the empty label is
	            // still passed to the format string.
	            trackName = item.getUri();
	            if (trackName != null && trackName.length() > 0) {
	                trackLabel = item.getUri();
	            }
	        }
	    }
	    
	    return getString(R.string.listening_to, trackLabel);
	}
	
	/**
	 * Request to set the ringtone / notification / alarm tone to the
	 * specified playlist item. 
	 * 
	 * @param listPos the List item number
	 * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
	 */
	private void requestSetSound(   final int     listPos,
	                                final int     type) {
	    // The checks run in this order: external storage mounted, a playlist, a valid index, then
	    // the item type. Each failure shows its own toast, and no service is started.
	    String      status = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(status)) {
	        if (playlist != null) {
	            AudioItem		item = null;
	            
	            if (playlist.isValidIndex(listPos)) {
	                item = playlist.getItem(listPos);
	            }
	            
	            if (item != null) {
	                // Live streams cannot become a sound. getSoundTypeName, used in these
	                // messages, throws for anything but the three RingtoneManager types.
	                if (item.getType().isLiveStream()) {
	                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
	                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
	                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG).show();
	                } else {
	                    // The service receives the item, the playlist's folder and the sound type.
	                    // Its outcome returns as a RINGTONE_SET or ERROR broadcast, which
	                    // SetRingtoneReceiver ignores.
	                    Intent      ringtoneIntent = new Intent(this, SetRingtoneService.class);
	                    
	                    ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
	                    ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	                    ringtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
	                    
	                    startService(ringtoneIntent);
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
	                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * Refresh the adapter with the current playlist
	 * 
	 * @param list the ListView to restore to the last-saved position
	 */
	private void refreshListAdapter(ListView list) {
	    // The adapter is created on the first call, and later calls only swap its playlist, so the
	    // ListView keeps a single PlaylistAdapter. A null list skips everything, including the
	    // autoplay step.
	    if (list != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter    adapter = new PlaylistAdapter(
                       this,
                        playlist,
                        R.layout.audio_list_row_audio63500);

                setListAdapter(adapter);
            } else {
                PlaylistAdapter    adapter = ((PlaylistAdapter)getListAdapter());

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // scroll to the last-saved position
            SharedPreferences	settings = getPreferences(MODE_PRIVATE);

            // Restores the row and pixel offset that savePlaybackState wrote. Both default to 0,
            // the top of the list, on a first launch.
            if (settings != null) {
                int     listIndex = settings.getInt("listIndex", 0);
                int		listTop   = settings.getInt("listTop", 0);
            
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // if just-created, start playing the first track
            if (initialLoad && playlist != null && audioService != null) {
                // If audioService is still null at this point, the block is skipped and
                // initialLoad stays true, so a later call after the service connects retries.
                boolean     thisIsCurrentSource = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Track 0 autoplays only when the service is idle, or paused on a different
                // playlist; a paused session on this playlist is left alone. initialLoad is
                // cleared either way, so this runs at most once per launch.
                if (audioService.isIdle() ||
                        (audioService.isPaused() && !thisIsCurrentSource)) {
                    playTrackAt(0);
                }

                initialLoad = false;
            }
        }
	}
	
	/**
	 * Updates the shuffle mode icon
	 * 
	 * @param   mode        the new playlist PlayOrder
	 * 
	 */
	private void updateShuffleIcon(final PlayOrder    mode) {
	    ImageView           indicator = (ImageView)findViewById(R.id.indicator_shuffle);
	    
	    if (indicator != null) {
	        // Only SHUFFLE shows the "on" drawable; SEQUENTIAL and any other order show "off".
	        switch (mode) {
	            case SEQUENTIAL:
	                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	                break;
	                
	            case SHUFFLE:
	                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
	                break;

	            default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
	        }
	    }
	}
	
	/**
	 * Sets shuffle / sequential mode
	 */
	private void setShuffleMode( final PlayOrder        mode,
                                 final String           toastMsg) {
	    // Every switch to SHUFFLE reshuffles this screen's playlist, even if it was already
	    // shuffled.
	    if (playlist != null) {
	        playlist.setPlayOrder(mode);
	        
	        if (mode == PlayOrder.SHUFFLE) {
	            playlist.shuffle();
	        }
	    }
	    
	    Playlist    serviceList = audioService != null ? audioService.getPlaylist() :
	        null;
	    
	    // The service's list gets the same order. It is shuffled on its own only when there is no
	    // screen playlist or the two are not the same playlist, so a shared list is not shuffled
	    // twice.
	    if (serviceList != null) {
	        serviceList.setPlayOrder(mode);
	        
	        if (mode == PlayOrder.SHUFFLE) {
	            if (playlist == null || !serviceList.isSamePlaylist(playlist)) {
	                serviceList.shuffle();
	            }
	        }
	    }
	    
	    updateShuffleIcon(mode);
	    
	    // The mode is stored in the shared "com.dorvitor.english.AudioActivity" file, not in
	    // getPreferences, because getShuffleModeSetting and every PlaylistBuilder call read it
	    // back from there.
	    SharedPreferences   settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
	                                            Context.MODE_PRIVATE);
	    
	    if (settings != null) {
	        SharedPreferences.Editor    editor = settings.edit();
	        
	        if (editor != null) {
	            // Stored by enum name, which getShuffleModeSetting parses back with
	            // PlayOrder.valueOf.
	            editor.putString("PLAYLIST_MODE",
	                    mode.name());
	            editor.commit();
	        }
	    }
	    
        // The options menu passes null, so mode changes from there are silent, while the indicator
        // buttons pass a message.
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
	}
	
	
	/**
	 * Updates the repeat mode icon
	 * 
	 * @param   mode        the new playlist RepeatMode
	 * 
	 */
	private void updateRepeatIcon(final RepeatMode    mode) {
	    ImageView           indicator = (ImageView)findViewById(R.id.indicator_repeat);
	    
	    if (indicator != null) {
	        // Each RepeatMode maps to its own drawable, with the "off" drawable as the fallback.
	        switch (mode) {
	            case OFF:
	                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	                break;
	                
	            case ONE_TRACK:
	                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	                break;

	            case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;

	            default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
	        }
	    }
	}
	
	/**
	 * Sets repeat mode (off vs. repeat)
	 */
	private void setRepeatMode(    final RepeatMode       mode,
                                   final String           toastMsg) {
	    // Unlike setShuffleMode, the service receives the repeat mode directly rather than through
	    // its playlist.
	    if (audioService != null) {
	        audioService.setRepeatMode(mode);
	    }
	    
	    if (playlist != null) {
	        playlist.setRepeatMode(mode);
	    }
	    
	    updateRepeatIcon(mode);
	    
	    SharedPreferences   settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
	                                            Context.MODE_PRIVATE);
	    
	    if (settings != null) {
	        SharedPreferences.Editor    editor = settings.edit();
	        
	        if (editor != null) {
	            // Same shared file as PLAYLIST_MODE, stored by enum name for getRepeatModeSetting
	            // to parse.
	            editor.putString("REPEAT_MODE",
	                    mode.name());
	            editor.commit();
	        }
	    }
	    
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
	}
	
    private void showToast(String     toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            // Created lazily with empty text and then reused through setText, so each new message
            // replaces the one on screen.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (statusToast != null) {
                statusToast.setText(toastMsg);
                statusToast.show();
            }
        }
    }

	/**
	 * Switches between the Play and Pause button
	 *
	 * @param playing true if the player is playing, meaning the "Pause" button
	 * becomes visible, and the Play button becomes hidden.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
	    // Pause shows only when playing is true and the service is on this playlist; otherwise
	    // Play shows. Example: playing=true while another playlist runs still shows Play.
	    boolean		    amPlaying = (playing && isPlayingThisPlaylist());
	 
	    // The buttons are looked up lazily and cached. A layout without one of them just skips
	    // that half.
	    if (playButton == null) {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
        
	    if (playButton != null) {
	        if (amPlaying) {
                playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
	    }
	    
	    if (pauseButton == null) {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
        
	    if (pauseButton != null) {
	        if (amPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
	        } else {
	            pauseButton.setVisibility(View.GONE);
	        }
	    }
	}
    
    /**
     * Starts playing the track at the given list position
     *
     * @param listPos the position of the track in the playlist
     */
    void playTrackAt(  final int     listPos) {
        // The index is moved even when the service is missing and nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(listPos);
        }
        
        // Reads the item through the adapter, so refreshListAdapter must have installed it first.
        // A null item or a missing service skips playback, but the index change above stays.
        AudioItem               item = (AudioItem)getListAdapter().getItem(listPos);
        final AudioService      myService = audioService;
        
        if (item != null && myService != null) {
            // The service gets this playlist, a refresh and auto-resume off before the play intent
            // is sent, and the intent names the track through TRACK_INDEX.
            myService.setPlaylist(playlist);
            myService.refresh();
            myService.setAutoResume(false);

            Intent      newIntent = new Intent(
                    myService.getPlayAction(),
                    null,
                    this,
                    myService.getClass());

            newIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", listPos);
            startService(newIntent);
            
            // Cleared so the next updateSeekBar looks the view up again and retitles it from the
            // service's now-playing text.
            trackTitleView = null;
            
            // bind to the service if not bound yet, else refresh the seek bar now
            if (!serviceBound) {
                // The play intent doubles as the bind intent. bindRequested stops onStart from
                // binding a second time, and onStop unbinds on either flag.
                bindRequested = true;
                bindService(
                    newIntent,
                    audioConnection,
                    BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
	/**
	 * Updates the total track time
	 */
	private void setTotalTimeText( final String    totalTime) {
	    // Looked up lazily; when the layout has no total-time view, the call does nothing.
	    if (totalTimeView == null) {
	        totalTimeView = (TextView)findViewById(R.id.time_total);
	    }

	    if (totalTimeView != null) {
	        totalTimeView.setText(totalTime);
	    }
	}
	
	private String getSoundTypeName(final int   type) {
	    String      result = null;
	    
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
	            // Any value other than the three RingtoneManager types throws. requestSetSound
	            // calls this while building its toast messages.
	            throw new IllegalArgumentException("Invalid type: " + type);
	    }
	    
	    return result;
	}
	
	/**
	 * Updates the elapsed track time
	 */
	private void setCurrentTimeText( final String    currentTime) {
	    if (currentTimeView == null) {
	        currentTimeView = (TextView)findViewById(R.id.time_current);
	    }
	    
	    if (currentTimeView != null) {
	        currentTimeView.setText(currentTime);
	    }
	}
	
	/**
	 * Updates the title text view
	 * 
	 * @param   title       a String containing the new title
	 */
	final void setTrackTitle(final String   title) {
	    // statusText is updated even without a view. The receivers compare it with the no_track
	    // string, and onSaveInstanceState keeps it.
	    statusText = title;
	    
	    if (trackTitleView == null) {
	        trackTitleView = (TextView)findViewById(R.id.track_title);
	    }

	    if (trackTitleView != null) {
	        trackTitleView.setText(title);
	    }
	}
	
	/**
	 * String to hold title text
	 */
	   String                  statusText;
	   /**
	    * The item whose info the progress dialog is fetching. The track-info menu sets it, it is
	    * saved across rotation, and it is cleared on an asset read failure or in onDestroy.
	    */
	   AudioItem        		pendingTrackItem;
	   /**
	    * These fields hold the last fetched track info. onPrepareDialog shows them and
	    * onSaveInstanceState keeps them, and a null or empty field hides its section of the
	    * dialog.
	    */
	   String                  trackInfoTitle;
	   String                  trackInfoAlbum;
	   String                  trackInfoArtist;
	   String                  trackInfoYear;
	   String                  trackInfoShoutcast;
	   String                  trackInfoDescription;
	   /**
	    * The description's scroll offset, read from the live view in onSaveInstanceState and
	    * restored by onCreate.
	    */
	   int                     trackInfoScrollY;
	   /**
	    * onPrepareDialog fills the info views only while this is set. onSaveInstanceState also
	    * uses it to decide whether to read the scroll offset.
	    */
	   boolean                 showingTrackInfo;
	   
	
	/**
	 * Flag to indicate whether the refresh button turns on the
	 * progress indicator in the ActionBar
	 */
	private boolean			                refreshPending;

	PlaylistLoader       loader;
	
	/**
	 * Holds whichever of the three fetch tasks onPrepareDialog started last. onDestroy cancels it.
	 */
	TrackInfoTask                      trackInfoTask;
	
	   /**
     * Expands the playlist in the playlist manager service.
     */
    final void expandPlaylist() {
        // Only resource ids are sent, so the manager service reads the four track arrays itself.
        final int           nameListRes  = R.array.Audio63500_track_titles;
        final int           descListRes  = R.array.Audio63500_track_descriptions;
        final int           fileListRes  = R.array.Audio63500_track_files;
        final int           typeListRes = R.array.Audio63500_track_types;

        Intent            saveIntent = new Intent(
                "com.dorvitor.english.Audio63500.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio63500_PlaylistManager.class);
        
        // Built without setTracks, so only the id, load mode, saved modes and owner are set.
        // It reaches the manager through setLastPlaylist before the EXPAND start.
        Playlist oldPlaylist = new PlaylistBuilder(this)
            .setId("Audio63500/playlist_470565_492409_63500")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getShuffleModeSetting())
            .setRepeatMode(getRepeatModeSetting())
            .setOwner(getClass().getName())
            .build();

        // If build() returns null, a toast is shown and the current playlist is redisplayed, and
        // the service is not started.
        if (oldPlaylist != null) {
            Audio63500_PlaylistManager.setLastPlaylist(oldPlaylist);
    
            saveIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    fileListRes);
            saveIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    nameListRes);
            saveIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    descListRes);
            saveIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    typeListRes);
            // The same JSON file name that onCreate's LOAD and savePlaylistFile use, so the
            // expanded result is what the next launch loads.
            saveIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63500_playlist.json");
            // Asks the manager to save right after expanding. This is why PlaylistManagerReceiver
            // does not save on EXPANDED.
            saveIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            
            startService(saveIntent);
            
            // The spinner stays up until the receiver gets PLAYLIST_EXPANDED or an ERROR with
            // status ERROR_EXPANDING.
            showRefreshSpinner();
        } else {
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Gets the saved repeat mode
     */
    final RepeatMode getRepeatModeSetting() {
        RepeatMode          modeSetting = null;
        SharedPreferences   settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
                                                Context.MODE_PRIVATE);
        
        if (settings != null) {
            // A missing key defaults to OFF. A stored name that is not a RepeatMode constant makes
            // valueOf throw.
            modeSetting = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                                                    RepeatMode.OFF.name()));
        }
        
        // Reached only when getSharedPreferences returned null. The mode then comes from the
        // playlist, else the service, else OFF.
        if (modeSetting == null) {
            if (playlist != null) {
                modeSetting = playlist.getRepeatMode();
            } else if (audioService != null) {
                modeSetting = audioService.getRepeatMode();
            } else {
                modeSetting = RepeatMode.OFF;
            }
        }
        
        return modeSetting;
    }

    /**
     * Gets the saved shuffle mode
     */
    final PlayOrder getShuffleModeSetting() {
        PlayOrder           orderSetting = null;
        SharedPreferences   settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
                                                Context.MODE_PRIVATE);
        
        if (settings != null) {
            // Mirrors getRepeatModeSetting, with SEQUENTIAL as both the default and the last
            // fallback.
            orderSetting = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE",
                                                    PlayOrder.SEQUENTIAL.name()));
        }
        
        if (orderSetting == null) {
            if (playlist != null) {
                orderSetting = playlist.getPlayOrder();
            } else if (audioService != null) {
                orderSetting = audioService.getPlayOrder();
            } else {
                orderSetting = PlayOrder.SEQUENTIAL;
            }
        }
        
        return orderSetting;
    }

	/**
	 * Save the player state for future re-creation.
	 */
	private void savePlaybackState() {
	    // Saves the first visible row and its top offset in pixels, so refreshListAdapter can
	    // restore the exact scroll. An empty list stores offset 0.
	    int				    listPos = getListView().getFirstVisiblePosition();
	    View				firstVis = getListView().getChildAt(0);
	    int					listTop  = firstVis == null ? 0 : firstVis.getTop();

	    SharedPreferences   settings = getPreferences(MODE_PRIVATE);
     
	    if (settings != null) {
	        SharedPreferences.Editor          editor = settings.edit();

	        if (editor != null) {
	            editor.putInt("listIndex", listPos);
	            editor.putInt("listTop", listTop);

	            // Player state and current track are stored only when a playlist exists. With
	            // none, the older values stay in the file.
	            if (playlist != null) {
	                editor.putString("playerState", 
	                        playlist.getPlayerState().name());
	                editor.putInt("currentTrack", playlist.getCurrentIndex());
	            }
	            
	            editor.commit();
	        }
        }
	}

	/**
	 * Returns true if this playlist matches the playlist of the AudioService, if any
	 *
	 * @return	true, if the player is playing THIS show
	 */
	final boolean isPlayingThisPlaylist() {
	    // False if the service or the playlist is missing. Otherwise Playlist.isSamePlaylist
	    // against the service's list decides.
	    boolean result = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
	    
	    return result;
	}

    /**
     * Returns true if no TelephonyManager is available or the device has a phone type
     */
    private boolean hasPhoneService() {
        TelephonyManager    tm = ((TelephonyManager)getSystemService(
                                        Context.TELEPHONY_SERVICE));
        
        // A missing TelephonyManager counts as having phone service, so only a device reporting
        // PHONE_TYPE_NONE is refused a ringtone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds and returns an Intent for sharing the current track or playlist
     */
    private Intent buildShareIntent() {
        String          shareText = "";
        final AudioService myService = audioService;

        // Sources in order: the service's now-playing text when prepared and not no_track, plus
        // the URI for items that share it; else the label of this playlist's current item; else
        // the action bar title, all in the listening_to format.
        if (myService != null && myService.isPrepared()) {
            String          trackName = myService.getNowPlayingText();
            
            if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, trackName);
            }
            
            AudioItem    item = myService.getCurrentItem();
            
            if (item != null && item.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                
                shareText += item.getUri();
            }
        } else if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
            shareText = buildTrackLabel(playlist.getCurrentItem());
        }
        
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeStyle));
        }
        
        Intent          shareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
        
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                shareText);

        return shareIntent;
    }
	
    /**
     * Shows the progress indicator on the refresh item, or marks it pending
     * until the menu item exists
     */
    private void showRefreshSpinner() {
        // Before onCreateOptionsMenu runs there is no item to animate. The request is kept in
        // refreshPending, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
	
    /**
     * Removes the progress indicator from the refresh item
     */
    final void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        
        // Cleared even without a menu item, which cancels any spinner request still waiting for
        // the menu.
        refreshPending = false;
    }

    /**
	 * Updates the seek position / playback position bar
	 */
	final void updateSeekBar() {
	    final AudioService  myService = audioService;
	    
	    // Looked up on every call, since onStop nulls seekBar.
	    seekBar = (SeekBar)findViewById(R.id.seekbar);

	    if (seekBar != null) {
	        // The bar is enabled only while the service plays this playlist. Otherwise it is
	        // disabled, and its progress is left as it was.
	        if (myService != null && isPlayingThisPlaylist()) {
	            seekBar.setEnabled(true);

	            if (myService.isPrepared()) {
	                seekBar.setMax(myService.getDuration());

	                // playTrackAt and onStop null trackTitleView, so the first update after either
	                // one resets the title from the service.
	                if (trackTitleView == null) {
	                    setTrackTitle(myService.getNowPlayingText());
	                }

	                int     seekPos = myService.getPosition();

                    // A return of -1 from getPosition or getDuration means unknown and shows
                    // "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int     duration = myService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The runnable is queued one second ahead only while playing, so the periodic
                    // updates stop once playback pauses or stops.
                    if (myService.isPlaying()) {
                        seekBar.postDelayed(updateSeekBar, 1000L);
                    }
	            } else {
	                seekBar.setProgress(0);
	            }
	            
	            // A fresh SeekBarListener is attached on every call.
	            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

	            // Playing here means playing, and the service is on this playlist, so the buttons
	            // agree with the bar.
	            updatePlayPauseButtons(myService.isPlaying());
	        } else {
	            seekBar.setEnabled(false);
	        }
	    }
	}
	
    /**
     * Saves the current playlist in the playlist manager service.
     */
    final void savePlaylistFile() {
        Intent            saveIntent = new Intent(
                "com.dorvitor.english.Audio63500.PlaylistManager.action.SAVE",
                null,
                this,
                Audio63500_PlaylistManager.class);
        
        saveIntent.putExtra(
                "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63500_playlist.json");
        // The intent carries only the file name. The playlist itself is handed over through
        // setLastPlaylist just before the service starts.
        Audio63500_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }
    
	@Override
    protected void onActivityResult(
       final int         requestCode,
       final int         resultCode,
       final Intent      data) {
       super.onActivityResult(
           requestCode,
           resultCode,
           data);
    }

	/**
	 * The Android back button handler
	 */
	@Override
	public void onBackPressed() {
	    LifecycleTracker.onBackPressed(this);
	    
        super.onBackPressed();
    }

    /**
	 * Handles Android View clicks: Play/Pause/Stop, Next/Prev, and the shuffle
	 * and repeat indicators.
	 */
	@Override
	public void onClick(final View view) {
	    if (view != null) {
	        final int		id = view.getId();

			// Play hands the service this playlist and starts at its current index, or 0 without a
			// playlist, with player type 0.
			if (id == R.id.play) {
			    final AudioService  myService = audioService;

			    if (myService != null) {
			        myService.setPlaylist(playlist);
			        myService.refresh();

			        Intent      newIntent = new Intent(
                                            myService.getPlayAction(),
                                            null,
                                            this,
                                            myService.getClass());
			        
			        
			        newIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
			                (playlist != null) ? playlist.getCurrentIndex() : 0);
			        newIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
                            0);

			        startService(newIntent);

			        Analytics.sendEvent("Audio",
                            "Play",
                            "Audio63500");
			    }
			} else if (id == R.id.pause) {
			    // Pause and stop go to whatever the service is playing, even another playlist.
			    final AudioService  myService = audioService;

			    if (myService != null) {
			        startService(new Intent(
			                myService.getPauseAction(),
			                null,
				            this,
				            myService.getClass()));
			    }
			} else if (id == R.id.stop) {
		        final AudioService  myService = audioService;

			    if (myService != null) {
			        startService(new Intent(
			                myService.getStopAction(),
			                null,
				            this,
				            myService.getClass()));
			    }
			} else if (id == R.id.prev) {
			    // While the service plays this playlist, prev and next go to the service.
			    // Otherwise only the local current index moves and the list redraws, without
			    // starting playback.
			    if (isPlayingThisPlaylist()) {
			        final AudioService  myService = audioService;

			        startService(new Intent(
			                myService.getPreviousAction(),
			                null,
			                this,
			                myService.getClass()));
			    } else if (playlist != null) {
			        playlist.previous();
			        
			        BaseAdapter     adapter = (BaseAdapter)getListAdapter();
			        
			        if (adapter != null) {
			            adapter.notifyDataSetChanged();
			        }
			    } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
			} else if (id == R.id.next) {
		        if (isPlayingThisPlaylist()) {
                    final AudioService  myService = audioService;

		            startService(new Intent(
		                    myService.getNextAction(),
                            null,
                            this,
                            myService.getClass()));
		        } else if (playlist != null) {
		            playlist.next(AdvanceReason.MANUAL);

		            BaseAdapter     adapter = (BaseAdapter)getListAdapter();
                        
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
		        } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        }
			} else if (id == R.id.indicator_shuffle_box) {
			    // Toggles based on the saved setting, not on the playlist's own order, and shows a
			    // toast naming the new state.
			    if (getShuffleModeSetting() == PlayOrder.SEQUENTIAL) {
			        setShuffleMode(PlayOrder.SHUFFLE,
			                getString(R.string.audio_shuffle_is_on));
			    } else {
			        setShuffleMode(PlayOrder.SEQUENTIAL,
			                getString(R.string.audio_shuffle_is_off));
			    }
			} else if (id == R.id.indicator_repeat_box) {
			    RepeatMode      curMode = getRepeatModeSetting();

			    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			    switch (curMode) {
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
			        
			        default:
			            // no-op
			    }
			}
		}
	}

	/**
	 * Handles ContextMenu item clicks
	 *
	 * @param	item the selected menu item
	 *
	 * @return	true if the item was handled
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    boolean	result = true;
	    // onCreateContextMenu uses the list position as each item's id, so the id plus listOffset
	    // is the playlist index. An id of -1 goes to the superclass.
	    int     listPos = item.getItemId();

	    if (listPos != -1) {
	        listPos += listOffset;

	        switch (item.getGroupId()) {
	            case MENU_GROUP_RINGTONE:
	                // Each sound group rechecks its flag, so a sound is requested only while that
	                // flag is true.
	                if (ringtoneAllowed) {
	                    requestSetSound(listPos, RingtoneManager.TYPE_RINGTONE);
	                }
	                break;

	            case MENU_GROUP_NOTIFICATION:
	                if (notificationAllowed) {
	                    requestSetSound(listPos, RingtoneManager.TYPE_NOTIFICATION);
	                }
	                break;

	            case MENU_GROUP_ALARM:
	                if (alarmAllowed) {
	                    requestSetSound(listPos, RingtoneManager.TYPE_ALARM);
	                }
	                break;

	            case MENU_GROUP_TRACK_INFO:
	                if (playlist != null) {
	                    AudioItem    item2 = playlist.getItem(listPos);

	                    if (item2 != null) {
	                        item2.getType().isLiveStream();
	                        // The item is held in pendingTrackItem because the fetch starts later,
	                        // in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
	                        pendingTrackItem = item2;
	                        showDialog(DIALOG_GETTING_TRACK_INFO);
	                    }
	                }
	                break;

	            case MENU_GROUP_SHARE:
	                if (shareAllowed) {
	                    Intent          intent = null;
	                    
	                    if (playlist != null) {
	                        AudioItem    item2 = playlist.getItem(listPos);

	                        if (item2 != null) {
	                            // Uses the same label as buildTrackLabel produces for the current
	                            // track. The share sheet opens only when an item was found.
	                            String          shareText = buildTrackLabel(item2);

	                            if (shareText.length() == 0) {
	                                shareText = getString(R.string.listening_to,
	                                        ActionBarHelper.getTitle(this, themeStyle));
	                            }

	                            intent = new Intent(
	                                    android.content.Intent.ACTION_SEND);
	                            intent.setType("text/plain");
	                            intent.putExtra(android.content.Intent.EXTRA_TEXT,
	                                    shareText);
	                        } else {
	                            Toast.makeText(
	                                    this,
	                                    R.string.error_could_not_get_selected_item,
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

	            case MENU_GROUP_NEW_PLAY_TRACK:
	                // Both play groups do the same thing: playTrackAt, then an analytics Play
	                // event.
	                playTrackAt(listPos);
	                Analytics.sendEvent("Audio",
                            "Play",
                            "Audio63500");
	                break;

	            case MENU_GROUP_NEW_PLAY_STREAM:
	                playTrackAt(listPos);
                    Analytics.sendEvent("Audio",
                            "Play",
                            "Audio63500");
                    break;

	            case MENU_GROUP_NEW_PAUSE:
	                // Pause and stop act only when the service plays this playlist and listPos is
	                // its current track. Otherwise the tap does nothing.
	                if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listPos)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
	                    startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
	                }
	                break;

	            case MENU_GROUP_NEW_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listPos)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
	                break;

	            case MENU_GROUP_NEW_RESET:
	                if (audioService != null && playlist != null) {
	                    // Reset rewinds. The playing track of this playlist seeks to 0 and has its
	                    // cached position zeroed. Any other track only gets its cached position
	                    // zeroed, which needs the cache service. Example: listPos 5 while track 2
	                    // plays leaves playback alone and stores position 0 for item 5.
	                    boolean     res = false;
	                    
	                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listPos)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
	                        audioService.seekTo(0);
	                        
	                        if (audioCacheService != null) {
	                            audioCacheService.setPosition(
	                                    playlist.getItemUri(listPos),
	                                    0);
	                        }
	                        
	                        res = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.getItemUri(listPos),
                                    0);
	                        res = true;
	                    }
	                    
	                    // The rows redraw only if something was actually reset.
	                    if (res) {
                            BaseAdapter     adapter = (BaseAdapter)getListAdapter();
                            
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
	                    }
	                }
                    break;

	            case MENU_GROUP_NEW_GET:
	                if (playlist != null) {
                        AudioItem     item2 = playlist.getItem(listPos);
                        
                        // Only cacheable, non-live items are downloaded. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent starts the
                        // service. GET asks for autoplay.
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.getUri(),
                                        false,
                                        true);
                            } else {
                                Intent      intent = new Intent(
                                                        "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(), 
                                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI",
                                        item2.getUri());
                                intent.putExtra(
                                        "com.dorvitor.english.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            
                            Analytics.sendEvent("Audio",
                                    "Play",
                                    "Audio63500");
                        }
	                }
	                break;
	                
	            case MENU_GROUP_NEW_FETCH:
                    if (playlist != null) {
                        AudioItem     item2 = playlist.getItem(listPos);
                        
                        // Same path as GET, except autoplay is false in both the direct call and
                        // the intent.
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.getUri(),
                                        false,
                                        false);
                            } else {
                                Intent      intent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI",
                                        item2.getUri());
                                intent.putExtra(
                                        "com.dorvitor.english.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
	                break;

	            case MENU_GROUP_NEW_CANCEL:
	                // Cancel needs the bound cache service; unlike download and delete, it sends
	                // no intent when the service is not bound.
	                if (playlist != null && audioCacheService != null) {
	                    AudioItem   item2 = playlist.getItem(listPos);
	                    
	                    if (item2 != null) {
                            audioCacheService.cancelDownload(item2.getUri());
	                    }
	                }
	                break;

	            case MENU_GROUP_NEW_REMOVE:
                    if (playlist != null) {
                        AudioItem     item2 = playlist.getItem(listPos);
                        
                        if (item2 != null) {
                            // Delete falls back to a DELETE intent when the cache service is not
                            // bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.getUri());
                            } else {
                                Intent      intent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI",
                                        item2.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
	                result = super.onContextItemSelected(item);
	        }
	    } else {
	        result = super.onContextItemSelected(item);
	    }
	    
	    return result;
	}
	
	/**
	 * Handles creating the view
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // audio_list must contain the ListView that ListActivity requires, plus the music_controls
        // stub.
        setContentView(R.layout.audio_list);
		
	    ViewStub   stub = (ViewStub)findViewById(R.id.music_controls);
        
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout, and
            // the lookups below find them by it.
            stub.setInflatedId(View.NO_ID);
            
            View    view = stub.inflate();
            
            if (view != null) {
                TextView    trackTitle = (TextView)view.findViewById(R.id.track_title);
                
                if (trackTitle != null) {
                    try {
                        // A color string that ColorParser rejects leaves the text color at its
                        // layout default.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // no-op
                    }
                }
            } else {
                // If inflation yields no view, the stub is hidden so it takes no space.
                stub.setVisibility(View.GONE);
            }
        }

		// wire up the controls to the click handler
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

        ImageButton     prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton     nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        View			shuffleIndicatorView = findViewById(R.id.indicator_shuffle_box);
        
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setOnClickListener(this);
        }
        
        View			repeatIndicatorView = findViewById(R.id.indicator_repeat_box);
        
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        // theme the ActionBar
        if (themeStyle == -1) {
            // Resolved once per instance; later calls reuse the stored id.
            themeStyle = ActionBarHelper.getThemeId(this);
        }
        
        ActionBar       actionBar = getSupportActionBar();
        
        if (actionBar != null) {
            boolean     useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            
            ActionBarHelper.setupActionBar(actionBar,
                    false,
                    useHomeAsUp);
            ActionBarHelper.applyTheme(this,
                    actionBar,
                    themeStyle);
        }

        ListView        listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63500_background_image);
        }
        
        boolean     trackInfoPending;
        
        if (savedInstanceState != null) {
            // restore the state and control button indicators
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item or an open info dialog both count as track info in progress.
            // That sets the cache age used below.
            trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                // Restores the title view from the saved text before the service reconnects and
                // sends new text.
                setTrackTitle(statusText);
            }
            
            refreshPending = savedInstanceState.getBoolean(KEY_REFRESH_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Only a fresh launch autoplays; a recreated screen leaves the service doing whatever it
        // was doing.
        initialLoad = (savedInstanceState == null);
        
        // When the manager is idle, an expandable playlist is loaded through it, and the reply
        // reaches PlaylistManagerReceiver. A fixed playlist is built right here from the four
        // resource arrays.
        if (!Audio63500_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio63500_track_types,
                    R.array.Audio63500_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true; 

                // load the cached playlist off the UI thread
                long    maxAge = 1000L * 60L* 60L * 24L;    // 24 hour expiration

                if (showingTrackInfo || trackInfoPending) {
                    maxAge= 0; // no expiration while track info is shown or pending
                }
                
                // maxAge is 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 when track info is involved.
                // If the manager answers PLAYLIST_NOT_LOADED, the receiver calls expandPlaylist.
                Intent      loadIntent = new Intent(
                                        "com.dorvitor.english.Audio63500.PlaylistManager.action.LOAD",
                                        null,
                                        this,
                                        Audio63500_PlaylistManager.class);

                loadIntent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63500_playlist.json");
                
                loadIntent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(loadIntent);
            } else {
                // Built with the saved shuffle and repeat settings and shown at once, so no
                // broadcast is involved for a fixed playlist.
                playlist = new PlaylistBuilder(this)
                    .setId("Audio63500/playlist_470565_492409_63500")
                    .setTracks(
                            this,
                            R.array.Audio63500_track_files,
                            R.array.Audio63500_track_titles,
                            R.array.Audio63500_track_descriptions,
                            R.array.Audio63500_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleModeSetting())
                    .setRepeatMode(getRepeatModeSetting())
                    .setOwner(getClass().getName())
                    .build();
            
                refreshListAdapter(listView);
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the two flags; a recreated
            // screen keeps the restored ones. playlist stays null until the manager's broadcast
            // arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio63500_track_types,
                        R.array.Audio63500_track_files);
              
                needRefreshAction = playlistExpandable; 
            }
            
            if (Audio63500_PlaylistManager.isExpanding(this)) {
                // we're in the middle of expanding the playlist, restart the progress animation
                showRefreshSpinner();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);
        
        // save the display rotation
        WindowManager   windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display         display = windowMgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
	}

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(
                menu,
                v,
                menuInfo);
        
        AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // AdapterContextMenuInfo is cast without a check, so the menu must come from the ListView
        // registered in onCreate.
        final int               listPos = info.position + listOffset;

        if (playlist != null &&
                playlist.isValidIndex(listPos)) {
            AudioItem  item = playlist.getItem(listPos);
            
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Each item's id is the raw list position, and onContextItemSelected adds
                // listOffset back.
                menu.add(
                        MENU_GROUP_TRACK_INFO,
                        info.position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                // Without an item, only a generic header shows. The sound and share rows still
                // follow if their flags allow.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone row appears under the same hasPhoneService() test that requestSetSound
            // applies. No code in this class sets ringtoneAllowed, notificationAllowed or
            // alarmAllowed, so with their initial values only Track info and Share appear.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(
                        MENU_GROUP_RINGTONE,
                        info.position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(
                        MENU_GROUP_NOTIFICATION,
                        info.position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(
                        MENU_GROUP_ALARM,
                        info.position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareAllowed) {
                menu.add(
                        MENU_GROUP_SHARE,
                        info.position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
	protected Dialog onCreateDialog(final int id) {
		Dialog      dialog = null;

		switch(id) {
		case DIALOG_ACTIVATE:
            dialog = DialogFactory.create(this);
			break;
			
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);

            dialog = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok,
                   new DialogClickListener(this))
              .setOnCancelListener(new DialogCancelListener(this))
              .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // The dialog only shows progress. The fetch begins in onPrepareDialog, and
            // CancelTaskListener handles cancelling it.
            ProgressDialog      pd = new ProgressDialog(this);

            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new CancelTaskListener(this));
            break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Creates the Options (drop-down) menu
	 *
	 * @param	menu The Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareEnabled) {
            MenuItem        menuItem = menu.findItem(R.id.share);
            
            if (menuItem != null) {
                // The share intent is built when the menu is created, so its text reflects the
                // track at that moment.
                ShareActionProvider     provider = (ShareActionProvider)menuItem.getActionProvider();
                
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // theme the ActionBar
        ActionBarHelper.inflateCommonMenu(inflater,
                menu);

        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                showRefreshSpinner();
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
        // Also cancels any info fetch and drops the service, pending item and background image
        // references.
        progressTicker.stop();
        
        
        // cancel the background task that's getting track info, if necessary
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        audioService = null;
        
        // Both drawables and the field are cleared, so this activity no longer references the
        // background image.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}

	/**
	 * Handles the click event on one of the list items
	 * @param	listView The listView in which the item was clicked
	 * @param	view The View that was clicked
	 * @param	position The zero-based position of the clicked item
	 * @param	id The id of the clicked item
	 */
	@Override
	protected void onListItemClick(
		ListView	listView,
		View 		view,
		int 		position,
		long 		id) {
	    // Any row with a non-negative index plays, and the superclass is still called afterwards.
	    final int       listPos = position + listOffset;

	    if (listPos >= 0) {
	        playTrackAt(listPos);
            Analytics.sendEvent("Audio",
                    "Play",
                    "Audio63500");
	    }
		
		super.onListItemClick(
			listView,
			view,
			position,
			id);
	}

	/**
	 * Handles an OptionsItem selection event from the Options (drop-down) menu
	 *
	 * @param	item The selected menu item
	 *
	 * @return	true if the menu event was handled
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    boolean result = false;

		switch (item.getItemId()) {
		    case R.id.stop:
		        if (audioService != null) {
                    startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()));
		        }
		        // Stop counts as handled even with no service.
		        result = true;
		        break;

		    case R.id.refresh:
			    // Refresh saves scroll and player state first, then rebuilds the playlist through
			    // the manager.
			    savePlaybackState();
			    expandPlaylist();
			    Analytics.sendEvent("Audio",
                        "Refresh",
                        "Audio63500");
				Analytics.trackSecondaryEvent("Audio",
                        "Refresh",
                        null);
				result = true;
			    break;

            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
                break;

		    case R.id.shuffle_mode_on:
		        // The shuffle items leave result false, so they also pass through
		        // ActionBarHelper.handleMenuItem and then the superclass.
		        setShuffleMode(
		                PlayOrder.SHUFFLE,
		                null);
			    break;

		    case R.id.shuffle_mode_off:
                setShuffleMode(
                        PlayOrder.SEQUENTIAL,
                        null);
                break;

		    case R.id.repeat_mode_off:
		        // Repeat items take effect, and count as handled, only when a playlist exists.
		        if (playlist != null) {
		            setRepeatMode(
                            RepeatMode.OFF,
                            null);
		            result = true;
		        }
			    break;

		    case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
		        break;

		    case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;

		    case R.id.goto_current_track: {
		        if (playlist != null) {
                    AudioService	currentService = audioService;
                    // Jumps to the current track only when the service is on this playlist and has
                    // an index. The break inside the if skips the toast, and every other case
                    // shows no_current_track.
                    if (currentService != null && playlist.isSamePlaylist(currentService.getPlaylist())
                            && playlist.getCurrentIndex() != -1) {
                        // The playlist index minus listOffset gives the list row.
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        result = true;
                        break;
                    }
		        }
		        
		        Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
		        result = true;
		        break;
		    }
		}

        // Unhandled items go to ActionBarHelper before the superclass.
        if (!result) {
            result = ActionBarHelper.handleMenuItem(this,
                item);
        }

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Called before the application goes into the pause state
	 */
	@Override
	protected void onPause() {
	    LifecycleTracker.onPause(this);

	    super.onPause();

		// Scroll and player state are written on every pause; refreshListAdapter restores the
		// scroll from them.
		savePlaybackState();
		
		retainingConfig = false;
	}

    /**
     * Populates the track info dialog, or starts getting the track info, just
     * before the dialog is displayed.
     */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    
	    if (id == DIALOG_TRACK_INFO) {
            // The title always shows, falling back to track_has_no_title. The artist, album, year,
            // Shoutcast and description sections each show heading, rule and text only when their
            // field is non-empty, and are GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView        textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // show the artist heading only if we have one
                View    headingView = trackInfoView.findViewById(R.id.artist_heading);
                View    hrView = trackInfoView.findViewById(R.id.artist_line);
                
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show the album heading only if we have one
                headingView = trackInfoView.findViewById(R.id.album_heading);
                hrView = trackInfoView.findViewById(R.id.album_line);
                
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show the year heading only if we have one
                headingView = trackInfoView.findViewById(R.id.year_heading);
                hrView = trackInfoView.findViewById(R.id.year_line);
                
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show the Shoutcast heading only if we have one
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                hrView = trackInfoView.findViewById(R.id.shoutcast_line);
                
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // show the description heading only if we have a description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                hrView = trackInfoView.findViewById(R.id.description_line);
                
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView  scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted to the scroll view's queue, so the saved offset is applied
                            // after this method has returned.
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    
                    if (hrView != null) {
                        hrView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // start getting the metadata for the pending entry, also after an orientation change

            AudioItem   myItem = pendingTrackItem;

            if (myItem != null) {
                // Live streams fetch info remotely from the URI. Other items read metadata,
                // through an asset file descriptor for assets or from the URI otherwise. Each path
                // records its task in trackInfoTask so onDestroy can cancel it.
                if (myItem.getType().isLiveStream()) {
                    pendingTrackItem = myItem;

                    StreamInfoCallback  callback = new StreamInfoCallback(
                            this,
                            myItem);

                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { myItem.getUri() });
                } else {
                    pendingTrackItem = myItem;
                    
                    MetadataCallback  callback = new MetadataCallback(
                            this,
                            myItem);

                    if (myItem.isAsset()) {
                        MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(callback);
                        trackInfoTask = retrieverTask;
                        
                        try {
                            String      fileName = myItem.getUri();
                            String      assetFolder = playlist != null ? playlist.getFolder() : null;
                            
                            // Assets are opened under the playlist folder when it is non-empty.
                            // Example: folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                fileName = assetFolder + "/" + fileName;
                            }
                            
                            retrieverTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, nothing is fetched; the task and
                            // pending item are cleared and an error runnable is posted instead.
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            
                            if (handler != null) {
                                handler.post(new AssetErrorInfoRunnable(this, myItem));
                            }
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(new String[] { myItem.getUri() });
                    }
                }
            } else {
                // With no pending item, an error toast is posted and an analytics error event is
                // sent.
                if (handler != null) {
                    handler.post(new ShowTrackErrorToast(this));
                }

                Analytics.trackSecondaryEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (id == DIALOG_ACTIVATE) {
	        DialogFactory.prepare(dialog);
		}	     
	    
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem    item = menu.findItem(R.id.shuffle_mode);
        
        if (item != null) {
            SubMenu     subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                // The checked entry follows the saved shuffle setting, so changes made from the
                // indicator buttons show up in the submenu.
                item = subMenu.findItem(getShuffleModeSetting() == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        
        if (item != null) {
            SubMenu     subMenu = item.getSubMenu();
            
            if (subMenu != null) {
                RepeatMode  repeatMode = getRepeatModeSetting();
                // OFF, and any mode not listed below, leave the Off entry checked.
                int         resId = R.id.repeat_mode_off;
                
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                
                item = subMenu.findItem(resId);
                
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept in the field and applied in onResume rather than here.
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
        // Marks a configuration change in progress; the next onPause clears it.
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle    savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The list state also goes into the field, which onResume applies and clears if the
        // activity resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // Saved only when set; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View            scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_REFRESH_PENDING, refreshPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

	/**
	 * Called before the application goes into the started state
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeStyle);

		playbackSource = PodcastPreferences.getPlayerType(this);
        
        // Binds only if neither bound nor a bind is outstanding, asking for player type 0. onStop
        // undoes this.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent      newIntent = new Intent(
                    "com.dorvitor.english.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            
            newIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(
                    newIntent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

		// link up the handler for messages from the AudioService
		if (audioServiceReceiver == null) {
		    // Each receiver is registered at most once per start. onStop unregisters it and nulls
		    // the field, so the next onStart registers it again.
		    IntentFilter        filter = new IntentFilter(
		                                        "com.dorvitor.english.broadcast.STATE_CHANGED");
		    
		    filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
		    filter.addAction("com.dorvitor.english.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    audioServiceReceiver = new Audio63500$AudioServiceReceiver(this);
		    
		    if (audioServiceReceiver != null) {
		        registerReceiver(audioServiceReceiver, filter);
		    }
		}
		
		if (setRingtoneReceiver == null) {
		    IntentFilter        filter = new IntentFilter(
		                                        "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
		    
		    filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);

		    setRingtoneReceiver = new Audio63500$SetRingtoneReceiver(this);
		    
		    if (setRingtoneReceiver != null) {
		        registerReceiver(setRingtoneReceiver, filter);
		    }
		}
		
		if (playlistManagerReceiver == null) {
            IntentFilter        filter = new IntentFilter("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio63500$PlaylistManagerReceiver(this);
            
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

		// Called after binding was requested. If the service is not connected yet, this only
		// disables the bar.
		updateSeekBar();
		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		
        // An expandable playlist is written to file unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio63500_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
		
		// stop the currently-running task, if any
		if (loadTask != null) {
		    // Cancels any CacheSyncTask held in loadTask and drops it.
		    loadTask.cancel(true);
		    loadTask = null;
		}

        // Unbinds for a finished or a pending bind alike, and resets both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
		// unregister from broadcasts 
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
        
		// Cached views are dropped, so updateSeekBar and setTrackTitle look them up afresh after
		// the next start.
		trackTitleView = null;
		seekBar = null;
        
        // Also clears refreshPending, so a spinner request does not carry into the next start.
        hideRefreshSpinner();
        
        LifecycleTracker.onStop(this);
        
        Analytics.startSession(this);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    //--------------------------------------------------------------
    // Helpers used by the broadcast receivers
    //--------------------------------------------------------------

    /**
     * The screen's fixed flag, read by its service connections.
     */
    static boolean isFirstRun() {
        return firstRun;
    }

    static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    static void refreshList(final Audio63500 activity, final ListView list) {
        activity.refreshListAdapter(list);
    }

    static boolean isTrackCached(final Audio63500 activity, final String uri) {
        // True only when the cache service is bound, the URI is non-empty and the cache path for
        // it exists on disk.
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands the given playlist to the AudioService, keeping the service's current
     * track and player state if it was playing the same source
     */
    static void syncServicePlaylist(final Audio63500 activity, final Playlist newList) {
        if (activity.audioService != null && newList != null) {
            Playlist        serviceList = activity.audioService.getPlaylist();

            if (serviceList != null) {

                // When the service already holds this screen's playlist object, its index is left
                // alone. A different list that is not the same playlist returns early, and the
                // service keeps it.
                if (serviceList != activity.playlist) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // Example: if the service list is at index 3 and index 3 of newList holds the
                    // service's current item, newList is moved to 3 as well. If the index is not in
                    // newList or holds another item, the current item is looked up in newList,
                    // first with indexOf and then by URI. If it is not found, newList keeps its own
                    // index.
                    int         index = serviceList.getCurrentIndex();

                    if (!newList.isValidIndex(index) || !AudioItem.isSame(newList.getItem(index),
                            activity.audioService.getCurrentItem())) {
                        AudioItem   currentItem = activity.audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);

                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's player state whenever the service had a list.
                newList.setPlayerState(activity.audioService.getState());
            }

            // Reached when the service had no list, held this object, or held the same playlist.
            // In each case the service gets newList and a refresh.
            activity.audioService.setPlaylist(newList);
            activity.audioService.refresh();
        }
    }

    static void updateButtons(final Audio63500 activity, final boolean playing) {
        activity.updatePlayPauseButtons(playing);
    }

    static void showCurrentTime(final Audio63500 activity, final String time) {
        activity.setCurrentTimeText(time);
    }

    static void stopBlinking(final Audio63500 activity) {
        // Nothing happens until the time view has been looked up. Stopping also forces the text
        // visible, so it does not stay hidden partway through a blink.
        if (activity.progressTicker != null && activity.currentTimeView != null) {
            activity.progressTicker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(final Audio63500 activity) {
        // Looks the bar up again if onStop cleared it, then zeroes the bar and the time text.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTimeText("0:00");
    }

    static void startBlinking(final Audio63500 activity) {
        if (activity.progressTicker != null) {
            activity.progressTicker.start();
        }
    }

    static void updateModeIcons(final Audio63500 activity) {
        // The icons follow the saved settings rather than the playlist's own modes.
        activity.updateShuffleIcon(activity.getShuffleModeSetting());
        activity.updateRepeatIcon(activity.getRepeatModeSetting());
    }

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_REFRESH_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private CacheSyncTask loadTask;

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    static final int            DIALOG_ACTIVATE             = 0;
    static final int            DIALOG_TRACK_INFO           = 2;
    static final int            DIALOG_GETTING_TRACK_INFO   = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and uses the item id as
     * the list position.
     */
    static final int            MENU_GROUP_RINGTONE         = 1;
    static final int            MENU_GROUP_NOTIFICATION     = 2;
    static final int            MENU_GROUP_ALARM            = 3;
    static final int        	MENU_GROUP_NEW_PLAY_TRACK   = 14;
    static final int        	MENU_GROUP_NEW_PLAY_STREAM  = 15;
    static final int        	MENU_GROUP_NEW_PAUSE        = 16;
    static final int        	MENU_GROUP_NEW_STOP         = 17;
    static final int        	MENU_GROUP_NEW_RESET        = 18;
    static final int            MENU_GROUP_TRACK_INFO       = 6;
    static final int			MENU_GROUP_NEW_GET			= 11;
    static final int			MENU_GROUP_NEW_FETCH		= 12;
    static final int			MENU_GROUP_NEW_CANCEL		= 13;
    static final int			MENU_GROUP_NEW_REMOVE		= 19;
    static final int			MENU_GROUP_SHARE            = 4;
}
