/*
 * Runs the screen for one fixed audio playlist: it lists the tracks, steers a separately running
 * audio service with start-service intents, and mirrors the service's state in a seek bar, time
 * labels, play and pause buttons, and shuffle and repeat indicators. onStart binds to the service
 * and registers three broadcast receivers that call back into this activity's package-visible
 * fields and methods; onStop unbinds, unregisters them and drops cached views. The playlist is
 * either built directly from resource arrays or, when it is expandable, loaded or expanded by a
 * playlist manager service, which hands the result over through its static holder and announces it
 * by broadcast. Commands that move or show playback first check isPlaylistPlaying, so the service
 * is steered only while it holds an equivalent playlist. Shuffle and repeat choices persist in a
 * named shared-preferences file and are read back from it.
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

/**
 * Implements View.OnClickListener so the control buttons and the mode boxes wired in onCreate all
 * go through onClick.
 */
public class Audio63637 extends SherlockListActivity 
        implements View.OnClickListener {

    /**
     * Starts at -1 and is replaced in onCreate with ActionBarHelper's theme id, which then drives
     * the action bar theme and the fallback share title. Several methods declare a local of the
     * same name that holds a playlist index instead.
     */
    int selectedIndex = -1;
    /**
     * The list shown on screen. It is null until onCreate builds it or PlaylistManagerReceiver
     * swaps in a loaded or expanded one, so most methods check it first.
     */
    Playlist playlist;
    
    private CacheSyncTask5 trackInfoTask;
    /**
     * Null while no service is available, and cleared in onDestroy. Code here null-checks it or
     * relies on isPlaylistPlaying, which returns false while it is null.
     */
    AudioService audioService;
    private PlayerType playbackType = PlayerType.STREAM;
    PlaylistLoader playlistHolder;
    /**
     * One toast reused by showMessage, so a new message replaces the text of the previous one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    
    /**
     * Set by the service connection; onStop unbinds when this or bindRequested is true and then
     * clears both flags.
     */
    boolean connected = false;
    /**
     * Set when bindService is called, before the connection reports back. It stops onStart from
     * binding twice and lets onStop unbind a bind that has not yet connected.
     */
    private boolean bindRequested = false;
    /**
     * These three flags decide whether onCreateContextMenu offers the ringtone, notification and
     * alarm entries, and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry of the context menu; shareMenuEnabled decides whether the
     * options menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
     * onSaveInstanceState for the dialog's scroll offset.
     */
    private View trackInfoView;
    /**
     * The track-info dialog's visibility, scroll offset and field texts. They are written to the
     * saved-instance bundle and read back in onCreate, so the dialog can be refilled after the
     * activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    private boolean retainingConfig;
    
    /**
     * The item whose information is being fetched for dialog 3. It is saved as GettingTrackInfo,
     * and a non-null value on restore counts like a visible info dialog when onCreate picks the
     * playlist's maximum age.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    
    boolean blinkHidden = false;
    /**
     * True when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu shows the spinner once it finds the refresh item.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * survives recreation.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays. It picks the load path in onCreate and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation; refreshList uses it once to auto-start the first track.
     */
    boolean firstLoad;
    private int rotationValue = -1;
    
    /**
     * Created with the activity, so it posts to the main thread; onPrepareDialog uses it to post
     * error feedback that runs after it returns.
     */
    private final Handler handler = new Handler();
    
    /**
     * Looked up lazily by setCurrentTime; stopTimeBlink does nothing until this label has been
     * found.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible so the receivers and the progress runnable can update it. onStop clears it
     * and updateSeekBar looks it up again.
     */
    SeekBar seekBar;
    /**
     * The same connection object is used for every bind and for unbindService in onStop, since
     * unbinding needs the instance that was bound.
     */
    private ServiceConnection audioConnection = 
            new AudioActivityServiceConnection(this);
    private ServiceConnection cacheConnection = 
            new AudioActivityCacheServiceConnection(this);
    
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. The
     * receivers compare it with the no-track string, and it survives recreation as StatusText.
     */
    String statusText;
    private Audio63637$AudioServiceReceiver audioServiceReceiver;
    private Audio63637$SetRingtoneReceiver ringtoneReceiver;
    private Audio63637$PlaylistManagerReceiver playlistReceiver;
    
    private MenuItem refreshMenuItem;
    
    /**
     * List scroll state taken in onRestoreInstanceState and applied once in onResume.
     */
    private Parcelable listState;
    
    AudioCacheService audioCacheService;
    
    boolean cacheServiceBound;
    
    /**
     * Added to list positions to form playlist indices, and subtracted again when scrolling to the
     * current track.
     */
    private int firstVisibleOffset;
    
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
    private static boolean sEnabled = true;
    
    /**
     * Blinks the current-time label. It is started for a paused track and stopped on play, stop,
     * preparing and destroy.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(
            new AudioActivityBlinkRunnable(this));
    
    /**
     * Posted from updateSeekBar to run one second later while the service is playing.
     */
    Runnable seekUpdater = new AudioActivityProgressRunnable(this);
    
    /**
     * Builds the share text for one item from its title and whichever of artist, album and year
     * are non-empty. When the item has no title, it falls back to the item's URI.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        boolean artistOkay = false;
        boolean albumOkay = false;
        boolean yearOkay = false;
        
        if (item != null) {
            String trackTitle = item.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                description = trackTitle;
                String artist = item.getArtist();
                if (artist != null && artist.length() > 0) {
                    artistOkay = true;
                }
                String album = item.getAlbum();
                if (album != null && album.length() > 0) {
                    albumOkay = true;
                }
                String year = item.getYear();
                if (year != null && year.length() > 0) {
                    yearOkay = true;
                }
                // Example: title "T", artist "Ar", no album and year "Y" give "T (Ar, Y)". Only an
                // album "Al" gives "T (Al)". With no extra fields, no brackets are added.
                if (artistOkay || albumOkay || yearOkay) {
                    description += " (";
                    if (artistOkay) {
                        description += artist;
                        if (albumOkay) {
                            description += ", " + album;
                        }
                        if (yearOkay) {
                            description += ", " + year;
                        }
                    } else if (albumOkay) {
                        description += album;
                        if (yearOkay) {
                            description += ", " + year;
                        }
                    } else if (yearOkay) {
                        description += year;
                    }
                    description += ")";
                }
                
                // Titled items flagged shouldShareUri get their URI appended after a space.
                // Untitled items get only the URI, whatever the flag says.
                if (item.shouldShareUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                String location = item.getUri();
                if (location != null && location.length() > 0) {
                    description = item.getUri();
                }
            }
        } 
        
        // The description, which is empty when the item is null or has neither title nor URI, is
        // formatted into the listening_to string.
        String listening = getString(R.string.listening_to,
                description);
        return listening;
    }
    
    /**
     * Starts SetRingtoneService for the playlist item at index. The type must be RingtoneManager's
     * ringtone, notification or alarm type, because soundTypeLabel throws for any other value on
     * the error paths.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Guards run in this order: external storage mounted, a playlist, a valid index, not a
        // live stream, and, for ringtones only, a device with a phone. Each failure shows a long
        // toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem itemToRingtone = null;
                if (playlist.isValidIndex(index)) {
                    itemToRingtone = playlist.getItem(index);
                }
                
                if (itemToRingtone != null) {
                    if (itemToRingtone.getType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, 
                                soundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the sound type travel as extras. The
                        // service's result arrives as a broadcast at SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, 
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", itemToRingtone);
                        ringtoneIntent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
     
    /**
     * Shows the current playlist in the list. It creates a PlaylistAdapter the first time and
     * swaps the playlist into the existing adapter later; a null list argument does nothing.
     */
    void refreshList(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio63637);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // getPreferences is this activity's private file, separate from the named file that
            // holds shuffle and repeat; savePosition writes listIndex and listTop to it.
            SharedPreferences prefs = 
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // With nothing saved, both values are 0, so the list starts at its top row.
                getListView().setSelectionFromTop(index, top);
            }
            
            if (firstLoad && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean similar = playlist.isSamePlaylist(servicePlaylist);
                // Auto-start plays track 0 only when the service is idle and not already holding
                // an equivalent playlist.
                if (audioService.isIdle() && !similar) {
                    playTrack(0);
                }
                // Cleared only once both the playlist and the service were available. A refresh
                // that runs before the service binds leaves auto-start for a later call.
                firstLoad = false;
            }
        }
    }
    
    /**
     * SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon.
     */
    private void updateShuffleIcon(PlayOrder shuffleMode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Applies a play order to both the activity's playlist and the service's playlist, then
     * updates the icon, persists the order and shows the message when it is non-empty.
     */
    private void setShuffleMode(PlayOrder shuffleMode, 
            String message) {
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                // Turning shuffle on reshuffles the activity's list every time, even when shuffle
                // was already on.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(shuffleMode);
            // The service's list is reshuffled only if hasSameOrder says it does not already match
            // the activity's list; with no activity playlist it is always reshuffled.
            if (shuffleMode == PlayOrder.SHUFFLE) {
                boolean match = false;
                if (playlist != null) {
                    match = servicePlaylist.hasSameOrder(playlist);
                }
                if (!match) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        
        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = 
                prefs.edit();
            if (editor != null) {
                // Stored by enum name. getShuffleMode reads it back with valueOf, so renaming a
                // PlayOrder constant breaks values stored earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }
    
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service and on the playlist, whichever exist, then updates the
     * icon and the REPEAT_MODE preference. A null or empty message shows no toast, which is what
     * the options-menu paths pass.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        
        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = 
                prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }
    
    /**
     * The toast is created with empty text on first use, and afterwards only its text changes.
     */
    private void showMessage(String message) {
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
     * Exactly one of play and pause ends up visible: pause only when isPlaying is true and the
     * service holds this playlist, play otherwise. Example: another screen's track is playing, so
     * isPlaying is true but isPlaylistPlaying is false, and play is shown.
     */
    void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        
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
     * True only with a bound cache service, a non-empty location, and an existing file at the path
     * the cache service gives for that location.
     */
    boolean isCached(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }
    
    /**
     * Makes index current in the activity's playlist and asks the service to play it. The list
     * adapter must already be set, because its item is read before any check.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                // The activity's playlist replaces whatever the service held, so tapping a row
                // takes over playback from any other list.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent startIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra(
                        "com.dorvitor.english.extra.TRACK_INDEX", 
                        index);
                startService(startIntent);
                // Clearing the cached title view makes the next updateSeekBar look it up again and
                // rewrite it from the service's now-playing text.
                trackTitleView = null;
                // When no connection exists yet, it binds with the same intent and marks the bind
                // as requested so onStop unbinds it. Otherwise the seek bar is refreshed straight
                // away.
                if (!connected) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            } 
        } 
    }
    
    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and state when it is playing an equivalent playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service, or with a null list, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service already holds the activity's current playlist object, the index
                // is left alone and only the state is copied.
                if (current != playlist) {
                    // A non-equivalent playlist means the service is busy with another list. The
                    // service keeps that list, and newPlaylist is not handed over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the new list's item there equals the
                    // item it is actually playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its location.
                    int index = current.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves newPlaylist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state. When the service holds no
                // playlist at all, this step and the index logic are skipped and the list is
                // handed over as it is.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their labels for toast messages; any other value
     * throws IllegalArgumentException.
     */
    private String soundTypeLabel(int type) {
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
    
    /**
     * Looks the label up lazily; if the layout has no such view, the call is ignored.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    final void setTrackTitle(String title) {
        // statusText is updated before the view check, so the receivers and onSaveInstanceState
        // see the latest title even when no view exists.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild this screen's playlist from the resource arrays. The
     * result arrives at PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        
        Intent startIntent = new Intent(
                "com.dorvitor.english.Audio63637.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), 
                Audio63637_PlaylistManager.class);
        boolean expandedList = false;
        
        // An empty playlist with the same id and owner as the list built in onCreate, carrying the
        // current modes. It is placed in the manager's static holder for the manager to fill.
        Playlist initialList = new PlaylistBuilder(this)
            .setId("Audio63637/playlist_470565_492409_63637")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (initialList != null) {
            Audio63637_PlaylistManager.setCurrentPlaylist(initialList);
            
            startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio63637_track_files);
            startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio63637_track_titles);
            startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio63637_track_descriptions);
            startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio63637_track_types);
            startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
                    "Audio63637_playlist.json");
            // Saving is requested as part of the expansion, which is why the expanded-broadcast
            // handler does not save.
            startIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(startIntent);
            
            // Shows the spinner now or, before the menu exists, marks it as pending.
            showRefreshProgress();
            expandedList = true;
        } 
        
        // Reached only if the builder returned null; the existing playlist is then shown again.
        if (!expandedList) {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    /**
     * Returns the persisted repeat mode from the named preferences file, defaulting to OFF when
     * nothing is stored. valueOf throws if the stored text is not a RepeatMode name.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeat = null;
        
        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeat = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
                    RepeatMode.OFF.name()));
        }
        // Reached only when the preferences object is null. The fallback order is the playlist,
        // then the service, then OFF.
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = RepeatMode.OFF;
            }
        }
        
        return repeat;
    }
    
    /**
     * Uses the same scheme as getRepeatMode for the play order, stored under PLAYLIST_MODE and
     * defaulting to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffle = null;
        
        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffle = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", 
                    PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffle = audioService.getPlayOrder();
            } else {
                shuffle = PlayOrder.SEQUENTIAL;
            }
        }
        
        return shuffle;
    }
    
    /**
     * Records the first visible row and the pixel top of the first child, 0 for an empty list, so
     * refreshList can restore scrolling. Example: row 5 partly hidden 12 px above the top gives
     * listIndex 5 and listTop -12. The player state and current index are added when a playlist
     * exists.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        int top = 0;
        View v = getListView().getChildAt(0);
        top = (v == null) ? 0 : v.getTop();
        
        SharedPreferences prefs = 
            getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            } 
        } 
    }
    
    /**
     * True whenever the service holds a playlist equivalent to the activity's, whether it is
     * playing, paused or stopped. It is false without a service or a playlist.
     */
    final boolean isPlaylistPlaying() {
        boolean ourPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            ourPlaylist = playlist.isSamePlaylist(servicePlaylist);
        }
        
        return ourPlaylist;
    }
    
    /**
     * Does nothing until the time label has been found. After stopping, the label is forced
     * visible so blinking cannot leave it hidden.
     */
    void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE, as on devices
     * without telephony, gives false.
     */
    private boolean hasPhoneService() {
        
        boolean hasPhone = true;   
        TelephonyManager manager = 
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        
        return hasPhone;
    }
    
    /**
     * Builds a plain-text ACTION_SEND intent that describes what is playing.
     */
    private Intent createShareIntent() {
        Intent shareIntent;
        
        String listening = "";
        // A prepared service wins, whatever playlist it holds. Its now-playing text is used unless
        // it is the no-track placeholder, plus the current item's URI when the item allows sharing
        // it.
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                listening = getString(R.string.listening_to, title);
            }
            AudioItem playingItem = audioService.getCurrentItem();
            if (playingItem != null && playingItem.shouldShareUri()) {
                if (listening.length() > 0) {
                    listening += " ";
                }
                listening += playingItem.getUri();
            }
        } else if (playlist != null) {
            // Otherwise the activity's current item is described, provided an index is set.
            int currentIndex = playlist.getCurrentIndex();
            if (currentIndex != -1) {
                AudioItem item = playlist.getCurrentItem();
                listening = describeItem(item);
            }
        }
        
        // When nothing was found, the share text names the screen's title for the theme index.
        if (listening.length() == 0) {
            listening = getString(R.string.listening_to, 
                    ActionBarHelper.getTitle(this, selectedIndex));
        }
        
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listening);
        
        return shareIntent;
    }
    
    /**
     * Puts an indeterminate spinner in the refresh item's place. Before the menu exists, it
     * records the request in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }
    
    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the label.
     */
    void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * Also clears any pending request, so a menu built later does not show the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    
    final void updateSeekBar() {
        
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only with a service that holds this playlist. A disabled bar
            // leaves the buttons and labels as they are.
            boolean seekBarEnabled = true;
            if (audioService == null) {
                seekBarEnabled = false;
            }
            boolean ourPlaylist = isPlaylistPlaying();
            if (!ourPlaylist) {
                seekBarEnabled = false;
            }
            if (!seekBarEnabled) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                
                // Before the service is prepared, only the progress is zeroed; the duration, title
                // and time labels are left unchanged.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    
                    // The title is rewritten only when the view reference was cleared, as
                    // playTrack and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 resets the matching label to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String currentTime = 
                            TimeFormatter.format(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = 
                            TimeFormatter.format(duration);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, the progress runnable is posted to run one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
    
                // A new listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(
                        new AudioActivitySeekBarListener(this));
                
                updatePlayButtons(audioService.isPlaying());
            }
        } 
    }
    
    /**
     * Asks the playlist manager to write the playlist to its JSON file. The intent carries only
     * the file name; the list itself is passed through the manager's static holder, which is set
     * just before.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dorvitor.english.Audio63637.PlaylistManager.action.SAVE", null,
                this, Audio63637_PlaylistManager.class);
        saveIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
                "Audio63637_playlist.json");
        Audio63637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }
    
    void updateModeIcons() {
        // The icons follow the persisted modes, not the playlist's own settings.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void onBackPressed() {        
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service, taking over from any other
                // list. It plays the playlist's current index, or 0 without a playlist, and always
                // sends PLAYER_TYPE 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    startIntent.putExtra(
                            "com.dorvitor.english.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.dorvitor.english.extra.PLAYER_TYPE", 
                            0);
                    startService(startIntent);
                    Analytics.sendEvent("Audio", "Play", "Audio63637");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whichever playlist the service holds.
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(), null, this, 
                            audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service moves to the previous track.
                // Otherwise only the activity's own current index moves and the list is redrawn;
                // playback does not change.
                if (isPlaylistPlaying()) {
                    Intent startIntent = new Intent(
                            audioService.getPreviousAction(), 
                             null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) 
                        getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Works like previous, stepping forward instead.
                if (isPlaylistPlaying()) {
                    Intent startIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) 
                        getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(
                            PlayOrder.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            PlayOrder.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(
                                RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                
            }
        }
    }
    
    /**
     * Item ids are the list positions that onCreateContextMenu stored, and group ids pick the
     * action. An id of -1 goes to the superclass.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            // The offset plus the list position gives the playlist index. This local hides the
            // field, so the share fallback names this.selectedIndex explicitly.
            int selectedIndex = firstVisibleOffset + index;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Each sound entry is acted on only while its flag is set.
                    if (ringtoneAllowed) {
                        setAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setAsSound(selectedIndex, 
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = 
                                playlist.getItem(selectedIndex);
                            if (selectedItem != null) {
                                String listening = describeItem(selectedItem);
                                
                                if (listening.length() == 0) {
                                    listening =  getString(R.string.listening_to, 
                                            ActionBarHelper.getTitle(this, this.selectedIndex));
                                }
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT, listening);
                            } else {
                                Toast.makeText(this, 
                                        R.string.error_could_not_get_selected_item,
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
                        AudioItem itemToShowInfoFor = playlist.getItem(selectedIndex);
                        if (itemToShowInfoFor != null) {
                            itemToShowInfoFor.getType().isLiveStream();
                            // Dialog 3's preparation reads pendingItem and starts the fetch.
                            pendingItem = itemToShowInfoFor;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: 
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            // Downloads only cacheable, non-live items; group 11 asks for autoplay
                            // and group 12 does not. A bound cache service is called directly;
                            // otherwise a DOWNLOAD intent starts the service.
                            if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            selectedItem.getUri(), false, true);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), 
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.dorvitor.english.extra.FROM_URI", 
                                            selectedItem.getUri());
                                    downloadIntent.putExtra(
                                            "com.dorvitor.english.extra.AUTOPLAY", 
                                            true);
                                    startService(downloadIntent);
                                }
                                Analytics.sendEvent("Audio", "Play", "Audio63637");
                            }
                        }
                    }
                    break;
                case 12: 
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.getUri(), false, false);
                                } else {
                                    Intent downloadIntent = 
                                        new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), 
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(
                                            "com.dorvitor.english.extra.FROM_URI", 
                                            selectedItem.getUri());
                                    downloadIntent.putExtra(
                                            "com.dorvitor.english.extra.AUTOPLAY", 
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: 
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(selectedIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 14: 
                    playTrack(selectedIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63637");
                    break;
                case 15: 
                    playTrack(selectedIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63637");
                    break;
                case 16: 
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause (16), stop (17) and rewind (18) act on the service only when it
                        // holds this playlist and the row is its current track.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(
                                    audioService.getPauseAction(), null, this, 
                                    audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 17: 
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(
                                    audioService.getStopAction(), null, this, 
                                    audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                case 18: 
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean changed = false;
                        // Rewinding the playing track also seeks the service to 0. Any other row
                        // only has its stored cache position reset to 0, which needs the cache
                        // service. The list redraws when either happened.
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(
                                        playlist.getItemUri(selectedIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.getItemUri(selectedIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)
                                getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: 
                    if (playlist != null) {
                        AudioItem originalItem = playlist.getItem(selectedIndex);
                        if (originalItem != null) {
                            // Deletes the cached file directly, or through a DELETE intent when
                            // the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(originalItem.getUri());
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI", 
                                        originalItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }    
    
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.audio_list);
        
        // The control views exist only after this stub is inflated, so the button and label
        // lookups below must come after it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(
                        R.id.track_title);
                if (trackTitle != null) {
                    // If the parse fails, the title keeps the layout's default colour.
                    try {
                        String colorString = "#bebebe";
                        int colorValue = 
                            ColorParser.parse(colorString);
                        trackTitle.setTextColor(colorValue);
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

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.initTrackers(this);
        
        // -1 means no theme has been chosen yet.
        if (selectedIndex == -1) {
            selectedIndex = ActionBarHelper.getThemeId(this);
        }
        
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, selectedIndex);
        }
         
        ListView list = getListView();
        
        registerForContextMenu(list);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), 
                    R.drawable.audio63637_background_image);
        }
        
        boolean wasShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. An info fetch that was in progress counts as a
        // showing dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = 
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = 
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = 
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            progressPending = 
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        
        
        firstLoad = (savedInstanceState == null);
        // When the manager is idle, an expandable list is loaded through it, while a fixed list is
        // built right here from the four resource arrays and shown at once.
        if (!Audio63637_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio63637_track_types, 
                    R.array.Audio63637_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0L;
                // maxAge is 0 when the info dialog was open, otherwise 86,400,000 ms (24 × 60 × 60
                // × 1000, one day). It goes to the manager as MAX_AGE_MILLISECS.
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    maxAge = 86400000L;
                }
                Intent startIntent = new Intent(
                        "com.dorvitor.english.Audio63637.PlaylistManager.action.LOAD", null,
                        this, Audio63637_PlaylistManager.class);
                startIntent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.FILENAME", 
                        "Audio63637_playlist.json");
                startIntent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(startIntent);
            } else {
                playlist = new PlaylistBuilder(this)
                    .setId("Audio63637/playlist_470565_492409_63637")
                    .setTracks(this, R.array.Audio63637_track_files, 
                            R.array.Audio63637_track_titles,
                            R.array.Audio63637_track_descriptions,
                            R.array.Audio63637_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                refreshList(list);
            }
        } else {
            // While the manager is still busy, no new request is sent. A fresh start only
            // recomputes the flags, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63637_track_types,
                    R.array.Audio63637_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio63637_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate();
        
        EulaChecker.showEulaIfNeeded(this);
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotationValue = display.getRotation();
        }
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast holds because the list is the only view registered for a context menu in
        // onCreate.
        AdapterView.AdapterContextMenuInfo info = 
            (AdapterView.AdapterContextMenuInfo) menuInfo;

        AudioItem selectedItem = null;
        int selectedIndex = firstVisibleOffset + info.position;
        if (playlist != null) {
            // An invalid index gives a menu with no header and no entries. Each item id carries
            // the list position so onContextItemSelected can recover the row.
            boolean available = playlist.isValidIndex(selectedIndex);
            if (available) {
                selectedItem = playlist.getItem(selectedIndex);
                if (selectedItem != null) {
                    String trackTitle = selectedItem.getTitle();
                    menu.setHeaderTitle(trackTitle);
                    
                    menu.add(6, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                // The ringtone entry also needs a phone, matching the check in setAsSound.
                if (ringtoneAllowed && hasPhoneService()) {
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
    }
    
    protected Dialog onCreateDialog(int id) {
        
        Dialog dialog;
        
        // Dialog 0 comes from DialogFactory. Dialog 2 shows track info in a view kept in
        // trackInfoView for onPrepareDialog to fill. Dialog 3 is an indeterminate progress dialog
        // whose cancel listener belongs to the info fetch.
        switch (id) {
            case 0: 
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = 
                    factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(
                        android.R.string.ok, 
                        new AudioActivityClickListener(this))
                    .setOnCancelListener(
                        new AudioActivityCancelListener(this))
                    .create();
                break;
            case 3: 
                final ProgressDialog loadingDialog =
                    new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(
                        getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(
                        new AudioActivityTaskCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share provider gets its intent only here, so the intent describes the state at the
        // time the menu was built.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        
        // The refresh item is kept only for refreshable playlists, and a spinner requested earlier
        // is shown now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        handled = super.onCreateOptionsMenu(menu);
        
        return handled;
    }
    
    protected void onDestroy() {
        // Stops the blinker, cancels any info fetch and drops the references to the service and
        // the background drawables.
        LifecycleTracker.onDestroy(this);

        super.onDestroy();
        timeBlinker.stop();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
        
    protected void onListItemClick(ListView list, View v,
            int position, long id) {
        // Tapping a row plays that track.
        int selectedIndex = firstVisibleOffset + position;
        if (selectedIndex >= 0) {
            playTrack(selectedIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63637");
        }
        super.onListItemClick(list, v, position, id);
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, 
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it when the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63637");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            // Shuffle items apply the mode but leave handled false, so the item still reaches
            // ActionBarHelper and then the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through unhandled.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the service's current index minus the offset when the service holds
                // this playlist and has a current track. Otherwise a toast says there is none.
                if (playlist != null) {
                    AudioService service = audioService;
                    if (isPlaylistPlaying() && service.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - firstVisibleOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // Saves the list position and playback details whenever the screen leaves the foreground.
        savePosition();
        retainingConfig = false;
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2) {
            // Each optional field shows its heading, divider line and text only when non-empty,
            // and hides all three otherwise. An empty title shows a placeholder instead.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            titleText.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }
                    
                    View artistHeading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById(
                            R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(
                            R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if (trackInfoAlbum != null && 
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeading = trackInfoView.findViewById(
                            R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(
                            R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if (trackInfoYear != null && 
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) 
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && 
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    
                    View descriptionHeading = trackInfoView.findViewById(
                            R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(
                            R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if (trackInfoDescription != null && 
                            trackInfoDescription.length() > 0) {
                        
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the current message, once the
                                // dialog content is in place.
                                scrollView.post(
                                        new AudioActivityScrollRunnable(
                                                this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }  
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that matches the item: a remote task for live streams, a
            // metadata retriever on an asset file descriptor for assets, and a metadata load task
            // on the URI for everything else.
            AudioItem itemToFetch = pendingItem;
            if (itemToFetch != null) {
                if (itemToFetch.getType().isLiveStream()) {
                    pendingItem = itemToFetch;
                    AudioActivityTrackInfoStatusCallback callback = 
                        new AudioActivityTrackInfoStatusCallback(
                            this, itemToFetch);
                    RemoteTrackInfoTask task = 
                        new RemoteTrackInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[] { itemToFetch.getUri() });
                } else {
                    pendingItem = itemToFetch;
                    
                    AudioActivityTrackInfoCallback callback = 
                        new AudioActivityTrackInfoCallback(
                            this, itemToFetch);

                    if (itemToFetch.isAsset()) {
                        MetadataRetrieverTask task = 
                            new MetadataRetrieverTask(callback);
                        infoTask = task;
                        try {
                            String resourceString = itemToFetch.getUri();
                            // Asset paths are the playlist folder joined to the item's URI with
                            // "/". Example: folder "f" and URI "a.mp3" open "f/a.mp3". An empty or
                            // missing folder leaves the URI as it is.
                            String path = (playlist != null) ? playlist.getFolder() : null;
                            if (path != null && !"".equals(path)) {
                                resourceString = path + "/" + resourceString;
                            }
                            AssetFileDescriptor fd = 
                                getAssets().openFd(resourceString);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // A missing asset clears the fetch state, and the error task is posted
                            // so it runs after this method returns.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(
                                    new AudioActivityTrackInfoErrorTask(this, 
                                            itemToFetch));
                            }
                        } 
                    } else {
                        MetadataLoadTask task = 
                            new MetadataLoadTask(callback);
                        infoTask = task;
                        task.execute(new String[] { itemToFetch.getUri() });
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so a toast is posted and the error is
                // counted.
                if (handler != null) {
                    handler.post(
                        new AudioActivityTrackInfoToast(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } 
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Each time the menu opens, the submenu entries that match the persisted shuffle and
        // repeat modes are checked.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                int shuffleMenuId = R.id.shuffle_mode_on;
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    shuffleMenuId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = submenu.findItem(shuffleMenuId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int repeatModeId;
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatModeId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    protected void onRestart() {
        super.onRestart();
        
        // LifecycleTracker hears about restarts only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        // The list state is kept until onResume, which applies it once and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    protected void onResume() {
        super.onResume();
        
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }
    
    public Object onRetainNonConfigurationInstance() {
        
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Writes every key that onCreate reads back.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The dialog's scroll offset is refreshed only while the info dialog is shown and its
        // scroll view exists; otherwise the last stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
                
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        
        ActionBarHelper.updateActionBar(getSupportActionBar(),
            selectedIndex);
        
        playbackType = PodcastPreferences.getPlayerType(this);
        
        // Binds with a START intent unless a connection exists or a bind is already pending.
        // bindRequested stays set until onStop unbinds.
        if (!connected && !bindRequested) {
            bindRequested = true;
            
            Intent startIntent = new Intent(
                    "com.dorvitor.english.audio.action.START", null, this, 
                    AudioService.class);
            startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 
                    0);
            bindService(startIntent, audioConnection, 
                        Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls them, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63637$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63637$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.dorvitor.english.Audio63637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio63637$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Brings the controls in line with the service as soon as the screen is visible.
        updateSeekBar();
        
        Analytics.trackScreen(this, "Audio");
    }
    
    protected void onStop() {
        
        super.onStop();
        
        // Expandable playlists are saved only when the manager is neither saving nor expanding, so
        // this save does not overlap a running job.
        if (playlistExpandable && !Audio63637_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Unbinding happens once the connection has come up or while a bind is pending. Both flags
        // are reset so onStart binds again.
        if (connected || bindRequested) {
            unbindService(audioConnection);
            connected = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // The cached views are dropped; setTrackTitle and updateSeekBar look them up again.
        trackTitleView = null;
        seekBar = null;

        // Any spinner, whether shown or pending, is cleared.
        hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
        
        Analytics.startSession(this);
    }
    
    protected void onUserLeaveHint() {
    }

    // Static members that this screen's service connections and progress runnable call.

    static boolean isLoggingEnabled() {
        // Both switches return false here.
        return false;
    }

    static boolean isAutoResumeEnabled() {
        return false;
    }
}
