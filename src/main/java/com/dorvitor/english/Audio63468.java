/*
 * Shows one fixed audio playlist built from resource arrays, drives a bound AudioService through
 * start-service intents, and mirrors its state in the play and pause buttons, seek bar, time texts
 * and track title. The playlist is either built directly in onCreate or, when expandable, loaded
 * or expanded by Audio63468_PlaylistManager, which reports back through broadcasts to the playlist
 * receiver. onStart binds the service and registers three receivers; onStop saves, unbinds,
 * unregisters them and drops cached views. Shuffle and repeat modes live in SharedPreferences and
 * are read back on every use instead of being kept in fields. The track info dialog loads metadata
 * asynchronously and survives recreation through the saved instance state.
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
 * Also serves as the click listener for every control button; onClick dispatches by view id.
 */
public class Audio63468 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Group ids of the track context menu: onContextItemSelected switches on the group, while the
     * item id carries the list position.
     */
    private static final int MENU_CONTEXT_RINGTONE = 1;
    private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_PLAY_CACHED_MEDIA = 11;
    private static final int MENU_CONTEXT_DOWNLOAD_MEDIA = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY = 14;
    private static final int MENU_CONTEXT_PLAY_ONLINE = 15;
    private static final int MENU_CONTEXT_PLAY_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP_MEDIA = 17;
    private static final int MENU_CONTEXT_RESTART_MEDIA = 18;
    private static final int MENU_CONTEXT_DELETE_MEDIA = 19;

    /**
     * Ids for showDialog; onCreateDialog builds each dialog once, and onPrepareDialog fills it
     * before every show.
     */
    private static final int DIALOG_ACCOUNT_PICKER = 0;
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Static, so one helper is shared by all instances of this screen.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * -1 means not yet resolved; onCreate reads it from ActionBarHelper once.
     */
    int themeIndex = -1;

    private CacheRefreshTask21 backgroundTask;
    private static boolean initialized = true;
    /**
     * Whether the manager service builds the playlist instead of the resource arrays directly;
     * saved across recreation and used by onStop to decide on saving.
     */
    private boolean playlistExpandable;
    /**
     * Set when a spinner is requested before the refresh menu item exists, so onCreateOptionsMenu
     * can show it once the item is built.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set from playlist
     * expandability.
     */
    private boolean needRefreshAction;

    /**
     * True only after a fresh creation; updateListAdapter consumes it to start track 0 once.
     */
    boolean needsInitialSync;

    private Audio63468$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio63468$AudioServiceReceiver audioServiceReceiver;
    private Audio63468$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * List scroll state held from onRestoreInstanceState until onResume applies and clears it.
     */
    private Parcelable savedListState;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * serviceBinding marks a bind call made and not yet undone. onStart binds only when both flags
     * are false, and onStop unbinds and clears both when either is set.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * The share flags control the action bar share provider and the context menu share item.
     */
    private boolean shareProviderEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * With these false, onCreateContextMenu adds none of the three sound items and
     * onContextItemSelected skips their groups.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;

    boolean blinkHidden = false;

    /**
     * Added to list positions to get playlist indices, and subtracted when scrolling to the
     * current track.
     */
    private int listOffset;

    /**
     * playlist is what this screen shows; audioService is the bound playback service and may hold
     * a different playlist.
     */
    Playlist playlist;
    AudioService audioService;
    PlaylistLoader pendingTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so they are
     * found again after a restart. statusText mirrors the last title set and is saved across
     * recreation.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    SeekBar seekBar;
    String statusText;

    private ImageView backgroundImage;

    /**
     * The same connection is used for every bind and unbind of the playback service.
     */
    private ServiceConnection playbackConnection = new PlaybackServiceConnection16(this);

    /**
     * The blinker runs while playback is paused; progressRunnable is posted on the seek bar a
     * second after a refresh while audio plays.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new Audio63468Blinker(this));
    Runnable progressRunnable = new Audio63468ProgressUpdater(this);

    /**
     * File for the shuffle and repeat modes, read with getSharedPreferences; the list position
     * keys below go to the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.dorvitor.english.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_LIST_TOP = "listTop";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Name under which the manager loads, expands and saves this playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio63468_playlist.json";

    /**
     * Defers the track info error tasks until onPrepareDialog has returned.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Identifier set on each playlist this screen builds, whether directly or for expansion.
     */
    private static final String PLAYLIST_ID = "Audio63468/playlist_470565_492409_63468";

    /**
     * audioCacheService is null until connected; cache menu actions then fall back to starting the
     * cache service with an intent.
     */
    AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new CacheConnection2(this);

    /**
     * metadataTask is the running metadata fetch and pendingTrackInfoItem its track; the item is
     * saved across recreation so the fetch can start again.
     */
    TrackInfoTask metadataTask;
    AudioItem pendingTrackInfoItem;
    private View trackInfoView;
    boolean showingTrackInfo;
    boolean serviceReady;

    /**
     * Values shown by the track info dialog, saved and restored across recreation together with
     * the dialog's scroll position.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Screen rotation at creation; -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * Builds "title (album, year, speaker)" and skips the missing parts without leaving stray
     * commas. For example, title "Ch 1", album "Gita", no year, speaker "S" gives "Ch 1 (Gita,
     * S)". A non-empty result is wrapped in the listening_to string; an empty one gives "".
     */
    private String describeItem(final AudioItem item) {
        String message = "";
        if (item != null) {
            final String t = item.getTitle();
            if (t != null && t.length() > 0) {
                final String album = item.getAlbum();
                final String year = item.getYear();
                final String speaker = item.getArtist();
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                final boolean hasSpeaker = speaker != null && speaker.length() > 0;
                if (hasAlbum || hasYear || hasSpeaker) {
                    message = t + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasYear)
                            message += ", " + year;
                        if (hasSpeaker)
                            message += ", " + speaker;
                    } else if (hasYear) {
                        message += year;
                        if (hasSpeaker)
                            message += ", " + speaker;
                    } else if (hasSpeaker) {
                        message += speaker;
                    }
                    message += ")";
                } else {
                    message = t;
                }
                // For items marked to share their URI, the URI follows the description after a
                // space.
                if (item.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.getUri();
                }
            } else {
                // A title-less item is described by its URI alone, still wrapped below; an empty
                // title and empty URI give "".
                final String url = item.getUri();
                if (url != null && url.length() > 0) {
                    message = item.getUri();
                }
            }
        }
        return (message.length() == 0) ? "" : getString(R.string.listening_to, message);
    }

    /**
     * soundType must be one of the three RingtoneManager types, because ringtoneTypeName throws for
     * any other value before a toast can be shown.
     */
    private void setItemAsSound(final int position, final int soundType) {
        // (External) media must be inserted first for the ringtone to be set
        final String state = Environment.getExternalStorageState();
        // External storage is checked first; every refusal here shows a toast and sends nothing to
        // the service.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem itemToBind = null;

        // An out-of-range position leaves the item null and ends in an error toast.
        if (playlist.isValidIndex(position)) {
            itemToBind = playlist.getItem(position);
        }

        if (itemToBind == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot become sounds, whatever the type.
        if (itemToBind.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else {
            // Only the ringtone type needs a phone radio; notification and alarm sounds are still
            // allowed on devices without one.
            if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // The service does the work with the item, its playlist folder and the sound type;
                // its outcome comes back as a broadcast to SetRingtoneReceiver.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", itemToBind);
                intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
        }
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position and, on the first
     * load after a fresh creation, may start playback. A null list view makes the call do nothing
     * at all.
     */
    void updateListAdapter(final ListView lv) {
        if (lv != null) {
            // The first call creates the adapter; later calls swap in the new playlist, so the
            // list keeps the same adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63468));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Position stored by savePlaylistPosition: for example index 12 with top -30 puts row
            // 12 thirty pixels above the list's top edge. Missing values give the first row at the
            // top.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt(PREF_LIST_INDEX, 0);
                final int top = prefs.getInt(PREF_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }
            // Start playing if this is the first time we have loaded the list in
            // this activity
            if (needsInitialSync && playlist != null && audioService != null) {
                final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                // Track 0 starts when the service is idle (stopped) and not on this playlist. A
                // stopped service that still holds this playlist is left alone.
                if (audioService.isIdle()
                        && !isPlaylistPlaying) {
                    playTrackAt(0);
                }
                // Cleared only when the playlist and service are both present, so a call made
                // before the service binds leaves the flag for a later call.
                needsInitialSync = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon; nothing happens when the indicator view is
     * absent.
     */
    void updateShuffleIndicator(final PlayOrder mode) {
        final ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
        }
    }

    /**
     * Applies a play order to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode and optionally toasts. The local playlist is shuffled first so
     * the service's copy can be compared with it.
     */
    private void setShuffleMode(final PlayOrder mode, final String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is shuffled only if hasSameOrder reports its order
                    // differs from the local one just shuffled; with no local playlist it is
                    // always shuffled.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, and getShuffleMode reads preferences on every call, so the
        // new mode is seen at once.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_SHUFFLE_MODE, mode.name());
                ed.commit();
            }
        }
        // Menu items pass null, so changes made from the options menu show no toast.
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Unknown modes fall back to the off icon; a missing view means nothing is drawn.
     */
    void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat == null) {
            return;
        }
        switch (mode) {
            case OFF:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
        }
    }

    /**
     * The service is given the mode directly and the local playlist only stores it; both happen
     * before the indicator and preferences update. No reshuffling is involved, unlike
     * setShuffleMode.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * One Toast is made lazily and reused with its text replaced on each call, so quick toggles
     * update that toast instead of creating a new one each time.
     */
    private void showMessage(final String message) {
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
     * Pause is shown only when requested and this playlist is the service's; for example passing
     * true while the service holds another playlist still shows the play button. When both buttons
     * are found exactly one is visible.
     */
    void updatePlayPauseButtons(final boolean showPauseButton) {
        final boolean playing = showPauseButton && isPlaylistPlaying();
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
     * Makes position current in the local playlist, hands the playlist to the service and asks it
     * to play that index. position is an adapter position and the item is read from the list
     * adapter, so an adapter must be set. Without a service only the local index changes.
     */
    void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final AudioItem itemToPlay = (AudioItem) getListAdapter().getItem(position);
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                final Intent intent = new Intent(audioService
                        .getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                        position);
                startService(intent);
                // Nulling the cached title view makes refreshPlaybackControls set the title from
                // the service's now-playing text.
                trackTitleView = null;
                // If the connection is not up yet, binding with the same intent delivers the
                // service; otherwise the controls refresh right away.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives in the saved
     * state and in the receivers' comparisons.
     */
    final void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild this playlist from the resource arrays and save it
     * under PLAYLIST_FILE_NAME; the result arrives later as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.dorvitor.english.Audio63468.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63468_PlaylistManager.class);
        final Playlist pl = new PlaylistBuilder(this)
                .setId(PLAYLIST_ID)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (pl != null) {
            // The playlist, built without setTracks, is handed over through the manager's static
            // current playlist before the service starts, and the receiver reads the result back
            // from there.
            Audio63468_PlaylistManager.setCurrentPlaylist(pl);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63468_track_files);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63468_track_titles);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63468_track_descriptions);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63468_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILE_NAME);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // The spinner stays until the receiver hides it on an expansion result or expansion
            // error.
            showRefreshSpinner();
        } else {
            // If the builder returns null, the existing playlist stays and is redrawn.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Preferences hold the mode, with OFF as the default when nothing is stored. valueOf throws
     * for an unknown stored name instead of returning null, so the playlist and service fallbacks
     * run only when preferences are unavailable.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder result = null;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = PlayOrder.valueOf(prefs.getString(PREF_SHUFFLE_MODE, PlayOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Records the first visible row and its top offset in pixels, 0 when the list has no child,
     * plus the playlist's player state and current index. updateListAdapter reads the row and
     * offset back.
     */
    private void savePlaylistPosition() {
        final int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        final int top = v == null ? 0 : v.getTop();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt(PREF_LIST_INDEX, index);
                ed.putInt(PREF_LIST_TOP, top);
                if (playlist != null) {
                    ed.putString(PREF_PLAYER_STATE, playlist.getPlayerState().name());
                    ed.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Does not look at playback state: it only checks that the service is bound and holds this
     * playlist, so a paused or stopped service holding it also gives true.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService
                .getPlaylist());
    }

    /**
     * True only when the cache service is bound and a file exists at its path for uri; a null or
     * empty uri gives false.
     */
    final boolean isCached(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Installs newPlaylist in the service, carrying over the current index and player state when
     * the service already holds a matching playlist.
     */
    final void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // No index matching is needed when the service holds this screen's own playlist.
                if (servicePlaylist != playlist) {
                    // Only sync when the service plays the same playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Convert index in current playing service
                    // playlist to equivalent index in new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The old index is kept when it still names the playing item; otherwise the
                    // item is searched by identity, then by URI. For example, with the service at
                    // index 3 and a track inserted before it, the item at 3 differs and indexOf
                    // finds it at 4.
                    if (!newPlaylist.isValidIndex(index)
                            || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no match is found the index stays -1 and the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the service holds this screen's own playlist.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached unless the service holds a non-matching playlist; a service with no playlist
            // gets the new one as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        // Play reloads this playlist into the service and plays its current index, or index 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                final Intent playIntent = new Intent(audioService
                        .getPlayAction(), null, this,
                        audioService.getClass());
                final int index = playlist != null ? playlist
                        .getCurrentIndex() : 0;
                playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                Analytics.sendEvent("Audio", "Play", "Audio63468");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService
                        .getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService
                        .getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist the service moves tracks; otherwise only the
            // local cursor moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying()) {
                final Intent prevIntent = new Intent(audioService
                        .getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                final Intent nextIntent = new Intent(audioService
                        .getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast
                            .makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            final PlayOrder current = getShuffleMode();
            if (current == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            final RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * The item id is the adapter position given in onCreateContextMenu and the group id picks the
     * action; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem aItem) {
        boolean handled = false;
        final int adj = aItem.getItemId();
        if (adj != -1) {
            handled = true;
            // listOffset turns the adapter position back into a playlist index.
            final int position = adj + listOffset;
            switch (aItem.getGroupId()) {
                case MENU_CONTEXT_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_CONTEXT_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_CONTEXT_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem itemToShare = playlist
                                    .getItem(position);
                            if (itemToShare != null) {
                                String textToShare = describeItem(itemToShare);
                                // Falls back to the screen title when the item yields no
                                // description.
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem itemToShow = playlist.getItem(position);
                        if (itemToShow != null) {
                            itemToShow.getType().isLiveStream();
                            // The item is kept for onPrepareDialog, which starts the metadata
                            // fetch when the progress dialog is shown.
                            pendingTrackInfoItem = itemToShow;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_CONTEXT_PLAY:
                    playTrackAt(position);

                    Analytics.sendEvent("Audio", "Play", "Audio63468");
                    break;
                case MENU_CONTEXT_PLAY_ONLINE:
                    // Plays the same way as MENU_CONTEXT_PLAY.
                    playTrackAt(position);

                    Analytics.sendEvent("Audio", "Play", "Audio63468");
                    break;
                case MENU_CONTEXT_PLAY_CACHED_MEDIA:
                    if (playlist != null) {
                        final AudioItem itemToCache = playlist.getItem(position);
                        if (itemToCache != null) {
                            // Only cacheable, non-live items are downloaded; the third
                            // startDownload argument matches the AUTOPLAY extra used when the
                            // cache service is not bound.
                            if (itemToCache.isCacheable()) {
                                if (!itemToCache.getType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(itemToCache.getUri(), false, true);
                                    } else {
                                        final Intent cacheIntent = new Intent(
                                                "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                                itemToCache.getUri());
                                        cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }

                                    // Only this cached-play path logs a play event; the plain
                                    // download below does not.
                                    Analytics.sendEvent("Audio", "Play", "Audio63468");
                                }
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_DOWNLOAD_MEDIA:
                    if (playlist != null) {
                        final AudioItem itemToCache = playlist.getItem(position);
                        if (itemToCache != null) {
                            if (itemToCache.isCacheable()) {
                                if (!itemToCache.getType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        // Same path as the cached play above, with autoplay off.
                                        audioCacheService.startDownload(itemToCache.getUri(), false, false);
                                    } else {
                                        final Intent cacheIntent = new Intent(
                                                "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                                itemToCache.getUri());
                                        cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; unlike download and delete there is
                    // no intent to fall back on.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem itemToCache = playlist.getItem(position);
                        if (itemToCache != null) {
                            audioCacheService.cancelDownload(itemToCache.getUri());
                        }
                    }
                    break;
                case MENU_CONTEXT_DELETE_MEDIA:
                    if (playlist != null) {
                        final AudioItem itemToCache = playlist.getItem(position);
                        if (itemToCache != null) {
                            // Deletion goes straight to a bound cache service, or else through a
                            // DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(itemToCache.getUri());
                            } else {
                                final Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", itemToCache.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_RESTART_MEDIA:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        // For the current track of the playlist the service holds, the service
                        // also seeks to 0; for any other track only the cache's stored position is
                        // reset, which needs the cache service.
                        if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(position), 0);
                                changed = true;
                            }
                        }
                        // The list is redrawn only when something was actually reset.
                        if (changed) {
                            final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_PLAY_PAUSE:
                    if (audioService != null && playlist != null) {
                        final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        // Pause and stop act only on the current track of the playlist the service
                        // holds; other rows do nothing.
                        if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService
                                    .getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case MENU_CONTEXT_STOP_MEDIA:
                    if (audioService != null && playlist != null) {
                        final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService
                                .getPlaylist());
                        if (isPlaylistPlaying && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService
                                    .getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(aItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(aItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflate music controls view stub
        final ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            music_controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it.
            music_controls.setInflatedId(ViewStub.NO_ID);
            final View panel = music_controls.inflate();
            if (panel == null) {
                music_controls.setVisibility(View.GONE);
            } else {
                final TextView titleView = (TextView) panel
                        .findViewById(R.id.track_title);
                if (titleView != null) {
                    // A color that ColorParser rejects leaves the default title color.
                    try {
                        titleView
                                .setTextColor(ColorParser
                                        .parse("#bebebe"));
                    } catch (final IllegalArgumentException e) {
                    }
                }
            }
        }

        // Playback controls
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
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        final View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        Analytics.initTrackers(this);
        // Resolved once; the same index serves the action bar theme and the share fallback title.
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        final ListView listView = getListView();

        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63468_background_image);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, title, spinner request and expandability after
        // recreation. A saved pending item means a metadata fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation autoplays the first track.
        needsInitialSync = savedInstanceState == null;

        // When the manager is idle, the playlist is either built directly from the resource arrays
        // or requested with LOAD; a busy manager will broadcast its result to the receiver
        // registered in onStart.
        if (!Audio63468_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63468_track_types,
                    R.array.Audio63468_track_files);
            if (!playlistExpandable) {
                playlist = new PlaylistBuilder(this)
                        .setId(PLAYLIST_ID)
                        .setTracks(this, R.array.Audio63468_track_files,
                                R.array.Audio63468_track_titles,
                                R.array.Audio63468_track_descriptions,
                                R.array.Audio63468_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            } else {
                needRefreshAction = true;
                // 24 × 3600 × 1000 = 86,400,000 ms, one day; 0 is sent while track info is shown
                // or being fetched.
                long maxAge = 24 * 3600 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                final Intent intent = new Intent(
                        "com.dorvitor.english.Audio63468.PlaylistManager.action.LOAD",
                        null, this, Audio63468_PlaylistManager.class);
                intent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILE_NAME);
                intent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            }
        } else {
            // A restored activity keeps the expandability from its bundle; a fresh one derives it
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63468_track_types,
                        R.array.Audio63468_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only a running expansion shows the spinner; a plain load does not.
            if (Audio63468_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Items carry info.position as their id without listOffset, so onContextItemSelected adds it
     * back. Invalid positions give no items at all; track info is offered only for a non-null
     * item, and the ringtone item also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position + listOffset;
        if (playlist == null || !playlist.isValidIndex(position)) {
            // Bad playlist position
            return;
        }
        final AudioItem itemToDownload = playlist.getItem(position);
        if (itemToDownload != null) {
            menu.setHeaderTitle(itemToDownload.getTitle());
            menu.add(MENU_CONTEXT_TRACK_INFO, info.position, ContextMenu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(MENU_CONTEXT_RINGTONE, info.position, ContextMenu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, info.position, ContextMenu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_CONTEXT_ALARM_SOUND, info.position, ContextMenu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_CONTEXT_SHARE, info.position, ContextMenu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ACCOUNT_PICKER:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_SHOW_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new Audio63468OkListener(this))
                        .setOnCancelListener(
                                new Audio63468CancelListener(this))
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                final ProgressDialog dlgGetTrackInfo = new ProgressDialog(this);
                dialog = dlgGetTrackInfo;
                dlgGetTrackInfo
                        .setMessage(getString(R.string.getting_track_info));
                dlgGetTrackInfo.setIndeterminate(true);
                dlgGetTrackInfo.setOnCancelListener(new Audio63468CancelTaskListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider's intent is built here, so it describes whatever was playing when the
     * menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareProviderEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // The refresh item exists only when a refresh action is needed; a spinner requested before
        // the item existed is shown now.
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker, cancels any metadata fetch with interruption, drops the service reference
     * and clears the background image's drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);

        super.onDestroy();
        timeBlinker.stop();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A click on a row at a non-negative playlist index starts that track and logs a play event.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        final int actualPosition = listOffset + position;
        if (actualPosition >= 0) {
            playTrackAt(actualPosition);

            Analytics.sendEvent("Audio", "Play", "Audio63468");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem aItem) {
        boolean handled = false;
        switch (aItem.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService
                            .getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the list can return to it once the
                // expanded playlist is shown.
                savePlaylistPosition();
                expandPlaylist();

                Analytics.sendEvent("Audio", "Refresh", "Audio63468");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share: {
                startActivity(createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only with a playlist; without one they pass on to
            // ActionBarHelper.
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
                // Scrolls to the service's current index minus listOffset; a service holding
                // another playlist or no current track gives a toast.
                if (isPlaylistPlaying() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, aItem);
            if (!handled) {
                handled = super.onOptionsItemSelected(aItem);
            }
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The position is saved on every pause, so updateListAdapter finds it the next time the
        // list is filled.
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each field's heading, line and text are shown only when its value is non-empty; a
            // missing title shows track_has_no_title instead.
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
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

                final View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                final View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                final View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                final View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                final View scHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                final View scLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                final TextView scText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scLine != null) {
                        scLine.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }

                final View descHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                final View descLine = trackInfoView
                        .findViewById(R.id.description_line);
                final TextView descText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted rather than run at once, so the scroll happens after the new
                            // description text is set.
                            sv.post(new Audio63468ScrollTask(this, sv));
                        }
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried remotely by URI, assets through an asset file
                // descriptor, and other items are loaded by URI.
                if (item.getType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    final TrackInfoCallback10 callback = new TrackInfoCallback10(this, item);
                    final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    metadataTask = task;
                    task.execute(item.getUri());
                } else {
                    pendingTrackInfoItem = item;
                    final Audio63468MetadataCallback callback = new Audio63468MetadataCallback(this, item);
                    if (item.isAsset()) {
                        final MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
                        metadataTask = task;
                        try {
                            // Asset paths are relative to the playlist folder: folder audio and
                            // URI t1.mp3 open audio/t1.mp3. An empty or null folder leaves the URI
                            // as it is.
                            String filePath = item.getUri();
                            final String folder = playlist != null ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(
                                    filePath);
                            task.execute(afd);
                        } catch (final IOException e) {
                            // A missing asset clears the pending fetch and posts an error task for
                            // the item.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio63468ErrorInfoTask(this, item));
                            }
                        }
                    } else {
                        final MetadataLoadTask task = new MetadataLoadTask(callback);
                        metadataTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, the error toast is posted and an analytics event records
                // the failure.
                if (uiHandler != null) {
                    uiHandler.post(new Audio63468ErrorToast(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_ACCOUNT_PICKER) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Checks the submenu items matching the stored modes on each show, so changes made from the
     * indicators appear in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu sm1 = shuffleMenu.getSubMenu();
            if (sm1 != null) {
                final PlayOrder mode = getShuffleMode();
                final MenuItem item1 = sm1.findItem(mode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item1 != null) {
                    item1.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu sm2 = repeatMenu.getSubMenu();
            if (sm2 != null) {
                final RepeatMode mode = getRepeatMode();
                int id;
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
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item2 = sm2.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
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

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        savedListState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list scroll state kept by onRestoreInstanceState is applied here and used once.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state and all the track info dialogs need to come back after
     * recreation. The dialog's scroll offset is written only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        savedListState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", savedListState);
        // The pending item is saved only while a fetch is pending; onCreate treats its presence as
        // a running fetch.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView
                    .findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is held; onStop unregisters and nulls all
        // three, so each start registers new ones.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63468$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63468$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63468$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed from whatever service reference is held now; with none the seek
        // bar is disabled.
        refreshPlaybackControls();

        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio63468_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }
        // Unbinding happens for an established connection and for a bind still pending at stop.
        if (serviceConnected || serviceBinding) {
            unbindService(playbackConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these makes the next refresh look them up again and reset the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // The spinner is hidden when the screen stops.
        hideRefreshSpinner();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Hands the playlist to the manager through its static current playlist, then asks it to save
     * to PLAYLIST_FILE_NAME.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.dorvitor.english.Audio63468.PlaylistManager.action.SAVE", null,
                this, Audio63468_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio63468_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the menu item, only refreshInProgress is set, and onCreateOptionsMenu shows the
     * spinner when it builds the item.
     */
    final void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Also clears any deferred spinner request.
     */
    final void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * A prepared service's now-playing text is preferred, even if the service holds another
     * playlist, and the no_track text is not shared. Otherwise the playlist's current item is
     * described, and the screen title is the last fallback.
     */
    private Intent createShareIntent() {
        // Populate share Intent with audio info
        String messageText = "";
        if (audioService != null && audioService.isPrepared()) {
            final String text = audioService.getNowPlayingText();
            if (text != null && text.length() > 0
                    && !text.equals(getString(R.string.no_track))) {
                messageText = getString(R.string.listening_to, text);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }
                    messageText += item.getUri();
                }
            }
        } else if (playlist != null) {
            final int index = playlist.getCurrentIndex();
            if (index != -1) {
                final AudioItem item = playlist.getCurrentItem();
                messageText = describeItem(item);
            }
        }
        if (messageText.length() == 0) {
            messageText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
        return intent;
    }

    final void refreshPlaybackControls() {
        // The seek bar is looked up on every call, which also restores the field after onStop
        // nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only while the service holds this playlist; otherwise the seek bar
            // is just disabled and the buttons are left alone.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so positions from the service can
                    // be set as progress directly.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when its view was dropped, as after
                    // playTrackAt or onStop.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0 and 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Only a playing service schedules the progress updater, one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // An unprepared track shows progress 0 but keeps the bar enabled.
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every refresh.
                seekBar
                        .setOnSeekBarChangeListener(new Audio63468SeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}
