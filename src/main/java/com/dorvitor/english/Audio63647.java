/*
 * Activity that lists a fixed set of audio tracks and controls playback through a bound
 * AudioService. Tracks that need no expansion are built straight from array resources; otherwise
 * Audio63647_PlaylistManager loads or expands them, and its broadcasts come back through the
 * playlist receiver, which installs the result. Service broadcasts on state, position and title
 * reach the playback controls through the service receiver. Shuffle and repeat modes are stored in
 * a shared preferences file and applied to both the activity's playlist and the one the service
 * holds. onStart binds the service and registers the receivers; onStop saves, unbinds, unregisters
 * them and drops cached views.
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

public class Audio63647 extends SherlockListActivity implements
        View.OnClickListener {

    private static boolean sEnabled = true;
    
    /**
     * Shared by all instances; onCreate asks it whether the action bar shows the home-as-up
     * affordance.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
    private CacheRefreshTask7 loadTask;
    private Audio63647$PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the system retains this instance for a configuration change, and reset on every
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * The playlist shown in the list; it can be a different object from the service's playlist, so
     * comparisons go through isSamePlaylist rather than identity.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    /**
     * True when the track resources hold entries that must be expanded; it decides whether onStop
     * saves the playlist and whether onRestart notifies LifecycleTracker, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True only for a first creation without a saved bundle; refreshListAdapter uses it once, then
     * clears it.
     */
    boolean needsPlaylistSync;
    /**
     * Null while no service is bound; most controls do nothing, or only move the local playlist,
     * while it is null.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    
    
    /**
     * -1 means the theme has not been read yet; onCreate fills it from ActionBarHelper and the
     * action bar and share text use it.
     */
    int themeIndex = -1;
    
    /**
     * A spinner is waiting for the refresh menu item to exist; onCreateOptionsMenu shows it then,
     * and it is saved as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    
    /**
     * These three flags gate both the context menu entries and their handling for ringtone,
     * notification and alarm sounds.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    
    private int displayRotation = -1;
    
    private ImageView backgroundImage;
    /**
     * Last text passed to setTrackTitle; the receivers compare it with the no_track string, and it
     * is saved and restored with the instance state.
     */
    String statusText;
    private PlayerType streamType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * A single Toast is reused so quick mode changes replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    
    /**
     * Offset added to adapter positions to get playlist indices; with 0, row 3 maps to playlist
     * index 3, and goto_current_track subtracts it again.
     */
    private int firstIndex;

    /**
     * True while the track info dialog is shown; it makes onPrepareDialog fill the dialog and
     * onSaveInstanceState record its scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Metadata shown in track info dialog 2; these fields are saved in the instance state so a
     * recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and applied by
     * the posted scroll task.
     */
    int trackInfoScrollY;
    
    /**
     * Together with bindRequested this stops onStart from binding twice; onStop unbinds when
     * either flag is set and clears both.
     */
    boolean serviceConnected = false;
    /**
     * Set before each bindService call, so a bind still in progress counts as connected for the
     * guards.
     */
    private boolean bindRequested = false;

    
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * List scroll state saved in onSaveInstanceState, read back in onRestoreInstanceState and
     * applied once in onResume, which then clears it.
     */
    private Parcelable listState;
    
    /**
     * Views in the playback controls are found lazily and cached; onStop clears the title view and
     * the seek bar so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    
    private Audio63647$SetRingtoneReceiver ringtoneReceiver;
    private Audio63647$AudioServiceReceiver audioServiceReceiver;
    boolean finishing;
    boolean userLeaving = false;
    
    /**
     * Metadata task started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose metadata dialog 3 fetches; it is saved as GettingTrackInfo so a recreated
     * activity knows a fetch was pending.
     */
    AudioItem gettingTrackItem;
    
    private ServiceConnection audioConnection = new PlayerServiceConnectionSecond(this);
    private ServiceConnection cacheConnection = new CacheServiceConnectionSecond(this);

    /**
     * Used by onPrepareDialog to post track info error tasks instead of running them inside dialog
     * preparation.
     */
    private final Handler handler = new Handler();
    
    /**
     * Blinks the current time while paused; startBlinking and stopBlinking drive it and onDestroy
     * stops it.
     */
    ProgressTicker2 timeBlinker =
        new ProgressTicker2(new BlinkRunnableSecond(this));
    
    /**
     * Posted by updateSeekBar with a 1000 ms delay while the service is playing.
     */
    Runnable progressRunnable = new ProgressUpdaterSecond(this);

    /**
     * Builds share text for one item as the title with its present artist, album and URI in
     * parentheses, then the URI again if the item asks for it, and formats it through
     * R.string.listening_to. A null item passes an empty string to that format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String speaker = item.getArtist();
                String translator = item.getAlbum();
                String source = item.getUri();
                boolean hasSpeaker =
                        (speaker != null && speaker.length() > 0);
                boolean hasTranslator =
                        (translator != null && translator.length() > 0);
                boolean hasSource =
                        (source != null && source.length() > 0);
                // Present parts are joined with ", " in the fixed order artist, album, URI; for
                // title "T", artist "S", empty album and URI "u.mp3" this gives "T (S, u.mp3)".
                if (hasSpeaker || hasTranslator || hasSource) {
                    text += " (";
                    if (hasSpeaker) {
                        text += speaker;
                        if (hasTranslator) {
                            text += ", " + translator;
                        }
                        if (hasSource) {
                            text += ", " + source;
                        }
                    } else if (hasTranslator) {
                        text += translator;
                        if (hasSource) {
                            text += ", " + source;
                        }
                    } else if (hasSource) {
                        text += source;
                    }
                    text += ")";
                }
                // The URI is appended after the parentheses even when it already appears inside
                // them, so the example becomes "T (S, u.mp3) u.mp3".
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // Without a title the URI alone is used, or an empty string when there is none.
                String url = item.getUri();
                if (url != null && url.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is only set with telephony; the first failed check
     * shows a toast. When all pass, SetRingtoneService gets the item, type and playlist folder,
     * and its result comes back as RINGTONE_SET or ERROR broadcasts. type must be one of the three
     * RingtoneManager types, since getTypeLabel throws for any other.
     */
    private void setAsRingtone(int listIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // live stream - can't be set
                        Toast.makeText(Audio63647.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs a phone radio as reported by hasTelephony.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(Audio63647.this, SetRingtoneService.class);
                            i.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                            i.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            startService(i);
                        } else {
                            Toast.makeText(Audio63647.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio63647.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio63647.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio63647.this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so list views are
     * kept. It then restores the scroll position that savePlaylistState wrote. A null list does
     * nothing, including the one-time sync.
     */
    void refreshListAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63647));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Uses the activity-private preferences from getPreferences, not the shared
            // AudioActivity file that holds the modes.
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                int listIndex = p.getInt("listIndex", 0);
                int top = p.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }
            // Runs once per fresh creation: if the idle service holds a different playlist, this
            // playlist starts from track 0; if the service already plays this playlist it is left
            // alone.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean sync = playlist.isSamePlaylist(audioService.getPlaylist());
                // On a fresh start, track 0 is started when the service is idle on a different
                // playlist.
                if (audioService.isIdle() && !sync) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }
    
    /**
     * Any PlayOrder other than SHUFFLE shows the off icon, as SEQUENTIAL does.
     */
    private void updateShuffleIcon(PlayOrder mode) {
        ImageView shuffle =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, updates the icon
     * and stores the mode name under PLAYLIST_MODE, which getShuffleMode reads. A null or empty
     * notification changes the mode silently, as the options menu does.
     */
    private void setShuffleMode(PlayOrder mode, String notification) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist aPlaylist = null;
        if (audioService != null) {
            aPlaylist = audioService.getPlaylist();
        }
        if (aPlaylist != null) {
            aPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // The service's playlist is shuffled only when hasSameOrder says it differs from
                // the activity's freshly shuffled order; with no activity playlist it is always
                // shuffled.
                boolean sync = true;
                if (playlist != null) {
                    sync = ! aPlaylist.hasSameOrder(playlist);
                }
                if (sync) {
                    aPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Sets the mode on the service and the activity playlist, updates the icon and stores the name
     * under REPEAT_MODE for getRepeatMode; the toast rule matches setShuffleMode.
     */
    private void setRepeatMode(RepeatMode mode, String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Reuses one Toast so each call replaces the visible text; null or empty text shows nothing.
     */
    private void showToast(String notification) {
        if (notification != null && notification.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notification);
                toast.show();
            }
        }
    }

    /**
     * Shows exactly one of the Play and Pause buttons, when both exist in the layout.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        boolean forPlaylist = isPlayingPlaylist();
        // Pause is shown only when playing and the service holds this playlist; with isPlaying
        // true but another playlist in the service, forPlaylist is false and Play stays visible.
        isPlaying = isPlaying && forPlaylist;
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks index as current, gives the playlist to the service with auto-resume off, and starts
     * the service's play action with TRACK_INDEX. A listening connection is bound if none exists
     * yet. The list adapter must already be set, because getItem is called on it directly, and
     * nothing happens while audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if (getListAdapter().getItem(index) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);

                Intent i = new Intent(audioService.getPlayAction(),
                        null, Audio63647.this, audioService.getClass());
                i.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
                
                startService(i);

                // Dropping the cached title view makes updateSeekBar, which sets the title only
                // when this field is null, load the new track's title.
                trackTitleView = null;
                if (! serviceConnected) {
                    // connect to the service
                    bindRequested = true;
                    // The play intent doubles as the bind intent; bindRequested is set first so
                    // onStart does not bind again and onStop knows to unbind.
                    bindService(i, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(int type) {
        String label = null;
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
    
    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the no_track comparisons and
     * the saved state stay correct.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        // set the title field in the music controls
        if (trackTitleView == null) {
            trackTitleView =
                (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Requests expansion from the resources: an empty playlist with this screen's id, modes and
     * owner is put in the manager's static holder, and the EXPAND action gets the four array
     * resource ids, the JSON file name and a request to save after expanding. The spinner stays up
     * until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    final void expandPlaylist() {

        Intent intent = new Intent("com.dorvitor.english.Audio63647.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio63647_PlaylistManager.class);
        // check if we have a valid playlist
        Playlist aPlaylist =
            new PlaylistBuilder(this).
                setId("Audio63647/playlist_470565_492409_63647").
                setLoadMode(PlaylistLoadMode.AUTOMATIC).
                setPlayOrder(getShuffleMode()).
                setRepeatMode(getRepeatMode()).
                setOwner(this.getClass().getName()).build();
        // When the builder returns null nothing is started; the user gets a toast and the list is
        // rebuilt from the current playlist.
        if (aPlaylist != null) {
            // only expand the playlist if it was built
            Audio63647_PlaylistManager.setCurrentPlaylist(aPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63647_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63647_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63647_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63647_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63647_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Reads the stored mode name and defaults to OFF when the key is missing; an unknown stored
     * name makes valueOf throw. The fallback to the playlist, the service and then OFF is reached
     * only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode =
                RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder mode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode =
                PlayOrder.valueOf(
                    settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
     * Stores the first visible row and its top offset in pixels, so refreshListAdapter can call
     * setSelectionFromTop with them; a list scrolled 30 px into row 12 stores 12 and -30. An empty
     * list stores a top of 0. The playlist's player state and current index are stored too when a
     * playlist exists.
     */
    private void savePlaylistState() {
        // save the current position in the list
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor e = p.edit();
            if (e != null) {
                e.putInt("listIndex", listIndex);
                e.putInt("listTop", top);
                if (playlist != null) {
                    e.putString("playerState", playlist.getPlayerState().name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }
                e.commit();
            }
        }
    }
    
    /**
     * True only when a service is bound, a playlist exists and isSamePlaylist matches them; the
     * service receiver and most playback controls depend on it.
     */
    final boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return result;
    }
    
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with a TelephonyManager counts only if it reports a phone type other than
        // PHONE_TYPE_NONE; when no TelephonyManager is returned the method answers true.
        if (telephonyManager != null) {
            // not voice-capable without a phone radio
            int phoneType = telephonyManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. The text comes first from a prepared service, from
     * its now-playing text unless that is the no_track string, plus the current item's URI when
     * the item allows sharing it. Next it comes from the playlist's current item, and finally the
     * listening_to string with the action bar title.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            String titleText = "";
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                titleText = getString(R.string.listening_to, title);
            }
            nowPlaying = titleText;
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when a current index is set; -1 means no track is selected.
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeIndex));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return i;
    }

    private void showRefreshProgress() {
        // Without a menu item yet, the request is kept in refreshInProgress and
        // onCreateOptionsMenu shows the spinner once the item exists.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }
    
    /**
     * Clears the spinner and any pending request, so a later menu rebuild does not show it again.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks up the seek bar on every call, since onStop clears the cached one. The bar is enabled
     * only when the service plays this playlist. When a track is prepared, maximum, progress,
     * current and total time come from the service, with -1 shown as 0 and "0:00". The Play and
     * Pause buttons are updated from the service's playing state.
     */
    final void updateSeekBar() {
        // update the seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a prepared track the bar stays enabled at 0 and the time texts keep
                // their old values.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // set the track title text
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // get the current position for the seek bar and time display
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    
                    // The progress runnable is posted only while playing, so a paused or stopped
                    // service leaves the bar where it is.
                    if (audioService.isPlaying()) {
                        // post delayed runnable to update position
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                     // no track loaded
                     seekBar.setProgress(0);
                }
        
                // set a seek bar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler2(this));
                // A new change listener replaces any earlier one on the bar each time this runs.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * Puts the current playlist in the manager's static holder before starting the SAVE action for
     * the JSON file; the PLAYLIST_SAVED broadcast needs no handling.
     */
    final void savePlaylist() {
        // begin saving the playlist (the current one, wherever it came from)
        Intent intent = new Intent("com.dorvitor.english.Audio63647.PlaylistManager.action.SAVE", null, this,
                Audio63647_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63647_playlist.json");
        Audio63647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    boolean isTrackCached(String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the cache
        // path; the order of the checks keeps getFilePath from seeing a null URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    // hand a (re)loaded playlist to the service, keeping the service's current track
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or a null playlist nothing happens. When the service has no playlist,
        // the new one is handed over as is, without index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist object, index
                // matching is skipped and only the player state is copied.
                if (servicePlaylist != playlist) {
                    // A service playing some other playlist is left alone: the method returns
                    // before setPlaylist, so its playback is not replaced.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 4 of the old copy but the new list has
                    // another item there; indexOf finds the service's item at 5, so the new list's
                    // current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the new list's item there is the item
                    // the service reports as current. Otherwise the item is looked up by identity,
                    // then by URI, and -1 means not found.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no match is found the index stays -1, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets list rows show whether the current track is
                // playing or paused.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    void stopBlinking() {
        // Needs the current time view to be cached already; the view is made visible again so a
        // blink stopped mid-cycle never leaves the time hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the seek bar and current time go back to zero; the total time text is kept.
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

    void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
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
     * Called when a View has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play always gives this playlist to the service and plays its current index, or 0
            // with no playlist, even when the service was playing another playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent i = new Intent(audioService.getPlayAction(),
                            null, Audio63647.this, audioService.getClass());
                    i.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(i);
                    Analytics.sendEvent("Audio", "Play", "Audio63647");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio63647.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio63647.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist the service moves to the previous track;
                // otherwise only the local current index moves and rows are redrawn, without
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio63647.this, audioService.getClass()));
                } else {
                    // user pressed previous in the list
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio63647.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio63647.this, audioService.getClass()));
                } else {
                    // user pressed next in the list
                    if (playlist != null) {
                        // AdvanceReason.MANUAL marks this step as a user action rather than the
                        // end of a track.
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio63647.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between its two modes, and each change shows a toast.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast at each
                // step.
                switch (repeat) {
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
                }
            }
        }
    }

    /**
     * Called when a context item is selected. The item id is the list
     * position of the row that was long-clicked.
     *
     * @param item The context item that was selected.
     * @return true if the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the adapter position and the group id selects the action, as
        // onCreateContextMenu sets them. An id of -1 or an unknown group goes to the superclass.
        boolean result = false;
        int idx = item.getItemId();
        if (idx != -1)
        {
            // Any known group counts as handled, even when its gate flag is false and nothing
            // runs.
            result = true;
            // Adds firstIndex back to turn the row position into a playlist index, as
            // onCreateContextMenu subtracts it.
            int listIndex = firstIndex + idx;
            switch (item.getGroupId()) {
                case 1:
                    // ringtone
                    if (ringtoneAllowed) {
                        setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    // notification sound
                    if (notificationAllowed) {
                        setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    // alarm sound
                    if (alarmAllowed) {
                        setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // share
                    if (shareAllowed) {
                        // Shares one row's item using the same text as buildNowPlayingText; a
                        // missing playlist or item shows an error toast and no share intent is
                        // started.
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeIndex));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(Audio63647.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio63647.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;
                case 6:
                    // show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // Dialog 3 shows a progress spinner, and its onPrepareDialog starts
                            // the metadata fetch for gettingTrackItem, so the field must be set
                            // before showDialog.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        // Only cacheable items that are not live streams are downloaded; the bound
                        // cache service is called directly with autoplay on, otherwise the cache
                        // service is started with a DOWNLOAD intent.
                        if (audioItem != null && audioItem.isCacheable()) {
                            boolean isStream = audioItem.getType().isLiveStream();
                            if (! isStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, true);
                                } else {
                                    // start the audio cache service
                                    Intent intent = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                Analytics.sendEvent("Audio", "Play", "Audio63647");
                            }
                        }
                    }
                    break;
                // Same as the previous download case, with AUTOPLAY false and no analytics event.
                case 12:
                    // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            boolean isStream = audioItem.getType().isLiveStream();
                            if (! isStream) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, false);
                                } else {
                                    // start the audio cache service
                                    Intent intent = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                            audioItem.getUri());
                                     intent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
                                             false);
                                     startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel downloads
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs a bound cache service; without one this case does
                        // nothing.
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    // play this track
                    playTrack(listIndex);
                    // Groups 14 and 15 both play the chosen row and log the same event.
                    Analytics.sendEvent("Audio", "Play", "Audio63647");
                    break;
                case 15:
                    playTrack(listIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63647");
                    break;
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the row is the current track of the playlist the
                        // service holds, so pausing another row does nothing.
                        boolean currentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(listIndex)) {
                                currentTrack = true;
                            }
                        }
                        if (currentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, Audio63647.this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        // Stop follows the same current-track rule as pause.
                        boolean currentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(listIndex)) {
                                currentTrack = true;
                            }
                        }
                        if (currentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, Audio63647.this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    // restart from beginning
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(listIndex)) {
                                currentTrack = true;
                            }
                        }
                        // For the current track, playback seeks to 0 and the stored resume
                        // position is reset; for any other row only the stored position is reset,
                        // which needs the cache service. Rows are redrawn only when something
                        // changed.
                        boolean refresh = false;
                        if (currentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(listIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(listIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete local file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise the
                            // service is started with a DELETE intent for the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.getUri());
                            } else {
                                // start the audio cache service
                                Intent intent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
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
    
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        
        // The content view must be set before any findViewById below, and the controls stub must
        // be inflated before the buttons are looked up.
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            // If inflation returns nothing the stub is hidden and the button lookups below find
            // null and skip their listeners.
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // A parse failure keeps the layout's default text color.
                    try {
                        trackTitle.setTextColor(
                            ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            }
        }

        // The cached play and pause buttons get this activity as click listener; onClick switches
        // on their view ids.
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
        View shuffle = findViewById(R.id.indicator_shuffle_box);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        View repeat = findViewById(R.id.indicator_repeat_box);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        // get the initial theme
        if (themeIndex == -1) {
            // themeIndex starts at -1, so the stored theme is read on every creation.
            themeIndex = ActionBarHelper.getThemeId(this);
        }
        ActionBar aBar = getSupportActionBar();
        if (aBar != null) {
            ActionBarHelper.setupActionBar(aBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, aBar, themeIndex);
        }
        ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio63647_background_image);
        }
        
        
        // A fetch or dialog for track info is pending when the bundle says the dialog was showing
        // or holds the item being looked up.
        boolean trackInfoPending = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // restore the title
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored flags let onCreateOptionsMenu bring back the refresh item and its spinner
            // after a rotation.
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        
        // on the first instance, assume we need to start a service call
        needsPlaylistSync = (bundle == null);

        // load the playlist
        if (! Audio63647_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether the playlist needs expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63647_track_types,
                    R.array.Audio63647_track_files);
            // Expandable entries are not built here; the manager's LOAD action reads the saved
            // JSON file and the playlist arrives through the playlist receiver.
            if (playlistExpandable) {
                // the playlist has entries that need to be expanded
                needRefreshAction = true;
                // don't refresh now if we're tracking track info
                boolean forceReload = false;
                // With no track info dialog involved the load passes a maximum age of
                // DateUtils.DAY_IN_MILLIS (86 400 000 ms); otherwise it passes 0.
                if (!showingTrackInfo && !trackInfoPending) {
                    // otherwise, force a reload if the file is older than a day
                    forceReload = true;
                }
                // start loading the playlist
                Intent intent = new Intent(
                        "com.dorvitor.english.Audio63647.PlaylistManager.action.LOAD", null,
                        this, Audio63647_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63647_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        forceReload ? DateUtils.DAY_IN_MILLIS : 0L);
                startService(intent);
            } else {
                // nothing to expand; build the playlist from the resources
                playlist =
                    new PlaylistBuilder(this).
                        setId("Audio63647/playlist_470565_492409_63647").
                        setTracks(this, R.array.Audio63647_track_files,
                                R.array.Audio63647_track_titles,
                                R.array.Audio63647_track_descriptions,
                                R.array.Audio63647_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).
                        setPlayOrder(getShuffleMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwner(this.getClass().getName()).build();

                // Here the playlist exists now, so the adapter is built at once, and on a first
                // creation the one-time service sync runs.
                refreshListAdapter(listView);
                
            }
        } else {
            // the playlist manager is already active
            if (bundle == null) {
                // While the manager is still busy, the playlist stays null until its broadcast
                // arrives; the expandable flag is recomputed only on a fresh start, since
                // otherwise it came from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63647_track_types,
                        R.array.Audio63647_track_files);
                needRefreshAction = playlistExpandable;
                
            }
            
            // check if the playlist manager is expanding
            if (Audio63647_PlaylistManager.isExpanding(this)) {
                // A rotation during expansion shows the spinner again, since PLAYLIST_EXPANDED
                // will hide it.
                showRefreshProgress();
            }
        }
        
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();
        
        EulaChecker.showEulaIfNeeded(this);

        final Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getRotation is recorded once per creation.
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo is cast to AdapterContextMenuInfo, which is what the registered ListView
        // supplies.
        AdapterView.AdapterContextMenuInfo acmi =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // figure out the playlist index corresponding to this position
        int listIndex = acmi.position + firstIndex;

        // get the playlist item
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            // Entries are added only for a valid index. Each uses the row position as item id and
            // the action as group id, which onContextItemSelected decodes.
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, acmi.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasTelephony, matching the check in setAsRingtone.
            if (ringtoneAllowed) {
                // ringtone
                if (hasTelephony()) {
                    // can't show it if the user doesn't have telephony
                    menu.add(1, acmi.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                // notification sound
                menu.add(2, acmi.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                // alarm
                menu.add(3, acmi.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                // share
                menu.add(4, acmi.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and prepared on every show, so per-show work
        // such as starting the metadata fetch lives in onPrepareDialog.
        switch (id) {
            case 2:
                // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView =
                    factory.inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                                    new DismissOnClickListener4(this)).
                        setOnCancelListener(
                                    new DismissOnCancelListener3(this)).
                        create();
                break;
            case 3:
                // getting metadata
                ProgressDialog metadataDialog = new ProgressDialog(Audio63647.this);
                // The spinner has no determinate progress; cancelling it goes to
                // CancelMetadataListener.
                metadataDialog.setMessage(
                        getString(R.string.getting_track_info));
                metadataDialog.setIndeterminate(true);
                metadataDialog.setOnCancelListener(
                        new CancelMetadataListener(this));
                dialog = metadataDialog;
                break;
            case 0:
                dialog = DialogFactory.create(this);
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
        // The share provider gets an intent built now, so its text shows the playback state as it
        // was when the menu was created.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)
                        shareItem.getActionProvider();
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
        // refreshItem is kept only when a refresh action is needed; a spinner requested earlier is
        // shown now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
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
        // The blinker is stopped and the info task cancelled so neither runs on the destroyed
        // activity.
        timeBlinker.stop();
        
        // cancel orphaned track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {

        // we have clicked on a (visible) list item
        // position is relative to the first row displayed, 
        // so we need to add firstIndex
        int listIndex = firstIndex + position;

        // A negative playlist index is ignored; the superclass is still called.
        if (listIndex >= 0) {
            playTrack(listIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63647");
        }
        super.onListItemClick(listView, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio63647.this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh: {
                // Saving the scroll position before expanding lets refreshListAdapter restore it
                // when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63647");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                result = true;
                break;
            }
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            // The shuffle entries leave result false, so the item still goes to ActionBarHelper
            // and the superclass after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // other handlers.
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
                AudioService aService = audioService;
                if (aService != null && playlist != null
                        && playlist.isSamePlaylist(aService.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    // Jumps to the current track only when the service holds this playlist and an
                    // index is set; the row is the playlist index minus firstIndex.
                    getListView().setSelection(playlist.getCurrentIndex() - firstIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
        }
        // true is returned when this method, ActionBarHelper or the superclass handled the item.
        if (! result && !ActionBarHelper.handleMenuItem(this, item) &&
                ! super.onOptionsItemSelected(item)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so a later refreshListAdapter finds the
        // latest position.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists; each optional
        // field hides its heading, line and text when empty or null.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                
                final TextView trackInfoTitleText = 
                    (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    // A missing title shows the track_has_no_title text rather than hiding the
                    // row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleText.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleText.setText(
                                getString(R.string.track_has_no_title));
                    }
                }

                // artist
                View artistHeading = 
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = 
                    trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistText = 
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                
                // album
                View albumHeading = 
                    trackInfoView.findViewById(R.id.album_heading);
                View albumLine = 
                    trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumText = 
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
        
                // year
                View yearHeading = 
                    trackInfoView.findViewById(R.id.year_heading);
                View yearLine = 
                    trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearText = 
                    (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
        
                // shoutcast
                View shoutcastHeading = 
                    trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = 
                    trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastText = 
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }
        
                // description
                View descriptionHeading = 
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = 
                    trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionText = 
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);
        
                        // restore the scroll position once laid out
                        final ScrollView sv =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the ScrollView can
                        // take the saved offset.
                        if (sv != null) {
                            sv.post(new ScrollToPositionTask7(this, sv));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // track info
            AudioItem item = gettingTrackItem;
            // The fetch depends on the item: a live stream goes to RemoteTrackInfoTask, an asset
            // file to MetadataRetrieverTask and any other URI to MetadataLoadTask. Each result
            // goes to a callback bound to this item.
            if (item != null) {
                boolean isStream = item.getType().isLiveStream();
                if (isStream) {
                    gettingTrackItem = item;
                    TrackInfoCallbackSecond callback =
                            new TrackInfoCallbackSecond(this, item);
                    RemoteTrackInfoTask remoteTask =
                            new RemoteTrackInfoTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { item.getUri() });
                } else {
                    gettingTrackItem = item;
                    ShowTrackInfoCallback2 callback =
                            new ShowTrackInfoCallback2(this, item);
                    if (item.isAsset()) {
                        MetadataRetrieverTask metadataTask =
                                new MetadataRetrieverTask(callback);
                        infoTask = metadataTask;
                 
                        try {
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // URI "t1.mp3" open "audio/t1.mp3", while a null or empty folder opens
                            // "t1.mp3".
                            String fn = item.getUri();
                            String parentFolder = (playlist != null) ? playlist.getFolder() : null;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                fn = parentFolder + "/" + fn;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fn);
                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared so
                            // nothing counts as pending, and the error task is posted to run after
                            // preparation.
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(
                                    new ShowTrackInfoErrorTask(this, item));
                            }
                        }
                     } else {
                        MetadataLoadTask metadataTask =
                                new MetadataLoadTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // item not found
                if (handler != null) {
                    // With no item to look up, an error toast is posted and a secondary analytics
                    // event records the missing AudioItem.
                    handler.post(
                            new TrackInfoErrorToast2(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // Checks the sub-menu entries that match the stored modes each time the menu is
                // shown; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int id = (getShuffleMode() == PlayOrder.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int id;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker hears about a restart only for an expandable playlist.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept here and applied in onResume, after the adapter may have been set
        // again.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The state is applied once and cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    /**
     * Called by the system, as part of destroying an
     * activity due to a configuration change, when it is known that a new
     * instance will immediately be created for the new configuration.
     *
     * @return any Object, or null.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The flag is set before the superclass result is returned; onPause clears it again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The keys written here are the ones onCreate and onRestoreInstanceState read back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise no key is written and
        // onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view =
                        trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle",
            trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        // A spinner shown or pending at save time is recreated after restore through
        // onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady",
                refreshInProgress);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        // apply the preferred theme (might have changed in the preference activity)
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        
        // get the preferred streaming mode
        streamType = PodcastPreferences.getPlayerType(this);
        
        // connect to the audio service
        if (! serviceConnected && ! bindRequested) {
            // Binding uses the START action with player type 0; the guard skips it when a bind
            // from playTrack is already pending or connected.
            bindRequested = true;
            Intent i = new Intent("com.dorvitor.english.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, BIND_AUTO_CREATE);
        }

        // receive broadcasts from the service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters and
            // nulls them, so every start registers one fresh set.
            IntentFilter filter = new IntentFilter(
                "com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63647$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // listen for ringtone updates
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63647$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        // receive broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio63647$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Called after registration so the seek bar, found again after onStop, shows the service's
        // current position.
        updateSeekBar();

        // report the screen view
        Analytics.trackScreen(this, "Audio");
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // save the playlist
        if (playlistExpandable) {
            // An expandable playlist is saved only when the manager is not already saving or
            // expanding.
            if (! Audio63647_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        // cancel orphaned load tasks
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        // disconnect from the audio service
        if (serviceConnected || bindRequested) {
            // Unbinding happens even when the bind is only requested, and clears both flags so the
            // next onStart binds again.
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        
        // cancel receiver listeners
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
        
        // ensure this gets cleared when the activity is stopped
        trackTitleView = null;
        // Cached views are dropped so updateSeekBar and setTrackTitle look them up again, and
        // updateSeekBar also resets the title.
        seekBar = null;
        
        // The spinner is removed when leaving; a new menu shows it again only if a refresh is
        // requested again.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Static members that this screen's service connections and progress updater call.

    static boolean syncPlayerState() {
        return false;
    }

    /**
     * Both static methods return false unconditionally, whatever the activity's state.
     */
    static boolean isAutoResumeEnabled() {
        return false;
    }
}
