/*
 * A list screen for a fixed set of audio tracks. From it the user can play, pause, skip, shuffle,
 * repeat, share, view track info, cache or delete downloads, and set a track as ringtone,
 * notification or alarm sound. onCreate either builds the playlist from resource arrays or asks a
 * playlist-manager service to load or expand it. onStart binds to AudioService and registers three
 * receivers, which onStop undoes. Those receivers reach back into this activity's package-private
 * fields and methods to update the views. Shuffle and repeat modes live in named shared
 * preferences and are copied into both the local playlist and the service's playlist.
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

public class Audio63651 extends SherlockListActivity implements View.OnClickListener {

    private static boolean sInitialized = true;
    /**
     * Decides in onCreate whether the action bar shows the home-as-up affordance for this screen.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * Marks that no theme has been chosen yet; onCreate replaces it with the id from
     * ActionBarHelper.getThemeId.
     */
    static final int THEME_DEFAULT = -1;
    /**
     * History file name given to the share action provider in onCreateOptionsMenu.
     */
    static final String AUDIO_HISTORY_XML = "share_history.xml";

    /**
     * File name sent to the playlist manager with every LOAD, EXPAND and SAVE request, so all
     * three refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio63651_playlist.json";
    /**
     * Id given to each playlist this screen builds, in onCreate and expandPlaylist.
     */
    private static final String AUDIO_FOLDER = "Audio63651/playlist_470565_492409_63651";

    private static final String AUDIO_CATEGORY_NAME = "Audio";
    private static final String AUDIO_GA_CATEGORY = "Audio63651";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as the maximum age with the LOAD request,
     * except when onCreate restores a track-info dialog, in which case it sends 0.
     */
    private static final int MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000; // One day

    /**
     * Ids for onCreateDialog and onPrepareDialog. Id 0 is the DialogFactory dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Bundle key for the ListView's own saved state, separate from the LIST_INDEX and LIST_TOP
     * preferences.
     */
    private static final String LIST_STATE = "listState";
    private static final String PLAYER_STATE = "playerState";
    /**
     * LIST_INDEX, LIST_TOP, PLAYER_STATE and CURRENT_TRACK go to getPreferences(MODE_PRIVATE), not to the
     * Bundle, so they outlive the process.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String LIST_TOP = "listTop";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Bundle key for the AudioItem whose info was still loading. Finding it in onCreate makes the
     * LOAD request use a maximum age of 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for the pending-spinner flag, so a spinner requested before the menu existed
     * survives recreation.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String STATUS_TEXT = "StatusText";

    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. getRepeatMode and
     * getShuffleMode read it, and setRepeatMode and setShuffleMode write it.
     */
    private static final String AUDIO_PREFERENCES = "com.dorvitor.english.AudioActivity";

    /**
     * Registered in onStart and cleared in onStop; the null check in onStart keeps it from being
     * registered twice.
     */
    private Audio63651$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop; nothing in this class starts it.
     */
    private CacheRefreshTask8 cacheRefreshTask;
    /**
     * The playlist the screen shows. It may be a different object from the service's playlist, so
     * isPlayingPlaylist compares identities with isSamePlaylist. The playlist receiver replaces it
     * after a load or expansion.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds ListView state from onRestoreInstanceState until onResume applies it and clears it.
     */
    private Parcelable listState;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Added to list positions to get playlist indexes, and subtracted when going back in
     * goto_current_track. This class never assigns it, so it keeps its default of 0 and positions
     * equal indexes.
     */
    private int listOffset;
    int themeId = THEME_DEFAULT;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the resource arrays need the manager to expand them. It chooses between an
     * asynchronous LOAD and building the tracks in place, and it decides whether onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Used to bind AudioService in onStart and in playTrack, and to unbind it in onStop.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection6(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection18(this);
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when needRefreshAction is false.
     * showRefreshProgress falls back to a flag while it is null.
     */
    private MenuItem refreshItem;
    private ImageView backgroundImage;
    private Audio63651$AudioServiceReceiver audioServiceReceiver;
    private Audio63651$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set when a spinner is requested before refreshItem exists; onCreateOptionsMenu starts the
     * spinner and hideRefreshProgress clears the flag.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Created once by showToast and reused, so a quick second message replaces the first instead
     * of queueing behind it.
     */
    private Toast statusToast = null;
    /**
     * True only when onCreate got no saved state. updateListAdapter uses it to auto-play track 0
     * once, clearing it only when both a playlist and a service are present.
     */
    boolean firstStart;
    /**
     * onStop unbinds while this or bindRequested is true and then clears both flags, so the next
     * onStart binds again.
     */
    boolean bound = false;
    boolean blinkHidden = false;
    // Set once bindService has been requested.
    private boolean bindRequested = false;
    /**
     * This flag and the two below it gate both the matching context-menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean retainingInstance;
    /**
     * Gates the share entry of the context menu and its handler.
     */
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the action bar.
     */
    private boolean showShareAction = true;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and kept in the Bundle, so a screen recreated during a load still offers refresh.
     */
    private boolean needRefreshAction;
    /**
     * Created on the thread that builds the activity. Error tasks are posted through it so they
     * run after onPrepareDialog has returned.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds "Title (Artist, Album, Year)" from whichever parts are non-empty, then wraps it in
     * the listening_to format string. For example, title "Song", no artist, album "A" and year
     * "1999" give "Song (A, 1999)". With no title the URI is used, or an empty string if there is
     * none. A null track also produces an empty string.
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlaying = null;
        if (track != null) {
            nowPlaying = track.getTitle();
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The comma chain starts at the first field present, so no leading comma appears;
                // a year on its own gives "(1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // This branch is only reached with a non-empty title, so a space always separates
                // the title text from the shared URI.
                if (track.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.getUri();
                }
            } else {
                // Without a title the URI itself becomes the text, whatever shouldShareUri
                // returns.
                String fileName = track.getUri();
                if (fileName != null && fileName.length() > 0) {
                    nowPlaying = track.getUri();
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls by view id. Play, pause and stop send
     * startService intents to the bound service and do nothing while audioService is null. Prev
     * and next go to the service only while it plays this screen's playlist. Otherwise they move
     * the local playlist's cursor and redraw the list, and with no playlist they show a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The displayed playlist is handed to the service before the intent, so
                // TRACK_INDEX refers to the same list. The index is the local current index, or 0
                // with no playlist.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.sendEvent(
                        AUDIO_CATEGORY_NAME, "Play", AUDIO_GA_CATEGORY);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Any order other than SEQUENTIAL counts as shuffle on, so a click from it switches to
            // SEQUENTIAL.
            if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast that names the new mode.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
                    break;
            }
        }
    }

    /**
     * The group id chooses the action, and the item id is the list position, which listOffset
     * turns into a playlist index; position 3 with offset 0 is track 3. Groups 1–4 and 6 match the
     * entries added in onCreateContextMenu, and the other groups are handled here too. Item id -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int contextId = item.getItemId();
        if (contextId != -1) {
            int adjusted = contextId + listOffset;
            switch (item.getGroupId()) {
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(adjusted, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(adjusted, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(adjusted, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                // Builds a plain-text share intent for the chosen track, the same way
                // createShareIntent does for the playing one. A missing item or playlist shows a
                // toast instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(adjusted);
                            if (audioItem != null) {
                                String nowListeningTo = getNowPlayingText(audioItem);
                                if (nowListeningTo.length() == 0) {
                                    nowListeningTo = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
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
                // Only stores the item and opens the progress dialog; the metadata load itself
                // starts in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adjusted);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // onPrepareDialog reads trackInfoItem and starts the metadata load
                            // for it. The progress dialog stays up until that load reports back.
                            trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Groups 11 and 12 both queue a download of a cacheable, non-live track. 11 passes
                // true both as the third startDownload argument and as the AUTOPLAY extra, and
                // counts as a Play event; 12 passes false. With no bound cache service, a DOWNLOAD
                // intent goes to AudioCacheService instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adjusted);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.getType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.getUri(),
                                                false, true);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.dorvitor.english.extra.FROM_URI",
                                                audioItem.getUri());
                                        intent.putExtra(
                                                "com.dorvitor.english.extra.AUTOPLAY",
                                                true);
                                        startService(intent);
                                    }
                                    Analytics.sendEvent(
                                            AUDIO_CATEGORY_NAME, "Play",
                                            AUDIO_GA_CATEGORY);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adjusted);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.getType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.getUri(),
                                                false, false);
                                    } else {
                                        Intent intent = new Intent(
                                                "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                                "com.dorvitor.english.extra.FROM_URI",
                                                audioItem.getUri());
                                        intent.putExtra(
                                                "com.dorvitor.english.extra.AUTOPLAY",
                                                false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent to fall back on.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(adjusted);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(adjusted);
                    Analytics.sendEvent(AUDIO_CATEGORY_NAME,
                            "Play", AUDIO_GA_CATEGORY);
                    handled = true;
                    break;
                case 15:
                    playTrack(adjusted);
                    Analytics.sendEvent(AUDIO_CATEGORY_NAME,
                            "Play", AUDIO_GA_CATEGORY);
                    handled = true;
                    break;
                // Groups 16 (pause) and 17 (stop) act only when the service holds this screen's
                // playlist and the chosen row is its current index. Auto-resume is switched off
                // first. Any other row is ignored.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService
                                    .getPlaylist());
                            if (isCurrentTrack
                                    && playlist.isCurrentIndex(adjusted)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                                handled = true;
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = playlist.isSamePlaylist(audioService
                                    .getPlaylist());
                            if (isCurrentTrack
                                    && playlist.isCurrentIndex(adjusted)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                                handled = true;
                            }
                        }
                    }
                    break;
                // Group 18 rewinds. For the current track it seeks the player to 0 and, with a
                // cache service, resets the stored position. For any other track it only resets
                // the stored position, which needs the cache service. The list is redrawn only
                // when something was reset.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService
                                    .getPlaylist());
                            if (isCurrent
                                    && playlist.isCurrentIndex(adjusted)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPosition(
                                            playlist.getItemUri(adjusted),
                                            0);
                                }
                                handled = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPosition(
                                        playlist.getItemUri(adjusted),
                                        0);
                                handled = true;
                            }
                            if (handled) {
                                BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                                if (baseAdapter != null) {
                                    baseAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly through the bound cache service or
                // with a DELETE intent when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(adjusted);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group ends here, so the method returns true whether or not that group's
            // guard let its action run.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the layout and music controls, wires the buttons and applies the theme, then gets a
     * playlist in one of three ways. If the manager service is already loading or expanding, it
     * waits for that service's broadcast. If the resource arrays are expandable, it sends a LOAD
     * request. Otherwise it builds the playlist from the arrays and fills the list at once. Saved
     * Bundle state is restored first, because the LOAD request's maximum age depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the ids from their own layout, so the
            // findViewById calls below and in later methods find them.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)musicControls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        int indicatorTextColor = ColorParser.parse("#bebebe");
                        trackTitle.setTextColor(indicatorTextColor);
                    } catch (IllegalArgumentException e) {
                        // shouldn't happen - it's hardcoded
                    }
                }
            }
        }
        // The lookups keep any button already cached; updatePlayPauseButtons uses the same lazy
        // lookup.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        if (themeId == THEME_DEFAULT) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView lv = getListView();
        // Long-pressing a row calls onCreateContextMenu with that row's position.
        registerForContextMenu(lv);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(
                    backgroundImage, getResources(),
                    R.drawable.audio63651_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            // ARGB colour: an alpha of 0x7f makes this dark grey roughly half-transparent over the
            // background image.
            frostingView.setBackgroundColor(0x7f333333);
        }
        boolean needTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The title is restored from the saved text without waiting for the service to
            // reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        firstStart = (savedInstanceState == null);
        // No new request is sent while the manager is already busy; its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the playlist.
        if (!Audio63651_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63651_track_types,
                    R.array.Audio63651_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillisecs = MAX_PLAYLIST_AGE;
                // When a track-info dialog is being restored, the maximum age drops from one day
                // to 0.
                if (showingTrackInfo || needTrackInfo) {
                    maxAgeMillisecs = 0;
                }
                Intent intent = new Intent("com.dorvitor.english.Audio63651.PlaylistManager.action.LOAD",
                        null, this, Audio63651_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(intent);
            } else {
                // A non-expandable playlist is built synchronously with the stored order and
                // repeat mode, and the list is filled immediately.
                Playlist newPlaylist = new PlaylistBuilder(this)
                        .setId(AUDIO_FOLDER)
                        .setTracks(this,
                                R.array.Audio63651_track_files,
                                R.array.Audio63651_track_titles,
                                R.array.Audio63651_track_descriptions,
                                R.array.Audio63651_track_types
                        )
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                playlist = newPlaylist;
                updateListAdapter(lv);
            }
        } else {
            // Only a fresh start recomputes expandability here. After recreation, the Bundle
            // values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63651_track_types,
                        R.array.Audio63651_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63651_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets the flag, and onCreateOptionsMenu
                // shows the spinner later.
                showRefreshProgress();
            }
        }
        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a valid playlist index. Each entry's group id names the action, and
     * its item id carries the list position to onContextItemSelected. A null item still gets the
     * generic header and the permitted entries, but no track-info entry.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int trackIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio (see hasTelephony). Notification and alarm
            // sounds do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Each dialog is created once here; onPrepareDialog fills it again every time it is shown. Id
     * 0 comes from DialogFactory, and unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ErrorDialogClickListenerCopy(this))
                        .setOnCancelListener(new LoadCancelListenerCopy(this))
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CacheCancelListenerCopy(this));
                dialog = progressDialog;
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
        // The share provider gets an intent built from what is playing when the menu is created.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName(AUDIO_HISTORY_XML);
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // The refresh item is kept only when a refresh is possible. A spinner requested before
        // this point is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the time blinker, cancels any metadata task still running, drops the service and
     * pending item references, and detaches the background drawables so the image view no longer
     * holds them.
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
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Negative indexes are ignored. While listOffset is 0, the index equals the row position.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.sendEvent(AUDIO_CATEGORY_NAME, "Play", AUDIO_GA_CATEGORY);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can restore it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent(AUDIO_CATEGORY_NAME, "Refresh", AUDIO_GA_CATEGORY);
                Analytics.trackSecondaryEvent(AUDIO_CATEGORY_NAME, "Refresh", null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The shuffle cases leave handled false, so ActionBarHelper.handleMenuItem and
            // possibly the superclass still see the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            
            // Repeat items count as handled only when a playlist exists; without one, they fall
            // through to the helper and the superclass.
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
                AudioService service = audioService;
                // Scrolls only when the service holds this screen's playlist and has a current
                // index; index minus listOffset gives the row position.
                if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        // Items not handled above are offered first to the shared action-bar helper and then to
        // the superclass.
        handled = handled || ActionBarHelper.handleMenuItem(this, item);
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saves the list position and player state on every pause, so they outlive the process.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * TRACK_INFO_DIALOG shows the fields already loaded into the trackInfo* strings.
     * GETTING_TRACK_INFO_DIALOG starts the load for trackInfoItem. Both run on every show,
     * because the dialogs are reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The fields are filled only while showingTrackInfo is set; otherwise the dialog keeps
            // what it showed last time.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the track_has_no_title placeholder
                        // instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);                            
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional field (artist, album, year, shoutcast, description) shows or
                    // hides its heading, divider and text together, so an empty field leaves no
                    // blank row.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view's queue so it runs after the new
                                // description text has been laid out.
                                scrollView.post(new ScrollToEndTaskCopy(this, scrollView));                                
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }            
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Chooses a loader by track type. Live streams use RemoteTrackInfoTask on the URI.
            // Assets are opened from the APK and read by MetadataRetrieverTask. Other tracks use
            // MetadataLoadTask on the URI. The task is stored in trackInfoTask so onDestroy can
            // cancel it.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    trackInfoItem = audioItem;
                    StreamInfoLoadCallback callback = new StreamInfoLoadCallback(this, audioItem);
                    RemoteTrackInfoTask trackInfoTask = new RemoteTrackInfoTask(callback);
                    this.trackInfoTask = trackInfoTask;
                    trackInfoTask.execute(audioItem.getUri());
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoLoadCallbackCopy callback = new TrackInfoLoadCallbackCopy(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataRetrieverTask trackInfoTask = new MetadataRetrieverTask(callback);
                        this.trackInfoTask = trackInfoTask;
                        try {
                            String assetFileName = audioItem.getUri();
                            String audioFolder = (playlist != null ? playlist.getFolder() : null);
                            // Asset paths are folder-relative; folder "tracks" and URI "a.mp3"
                            // give "tracks/a.mp3". A null or empty folder leaves the URI as it is.
                            if (audioFolder != null && !("".equals(audioFolder))) {
                                assetFileName = audioFolder + "/" + assetFileName;
                            }
                            trackInfoTask.execute(getAssets().openFd(assetFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTaskCopy(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoadTask trackInfoTask = new MetadataLoadTask(callback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(audioItem.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new ToastErrorTaskCopy(this));
                }
                Analytics.trackSecondaryEvent(AUDIO_CATEGORY_NAME, "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; any order other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() != PlayOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = modeMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                MenuItem checkItem = modeMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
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
        // Kept until onResume, which applies it once and then clears it.
        listState = state.getParcelable(LIST_STATE);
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
        // Cleared again in onPause.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the track-info dialog fields, status text and refresh flags that onCreate reads back.
     * trackInfoItem is saved only while a load is pending, and its presence makes the next
     * onCreate request a playlist with a maximum age of 0. The list state is also kept in the
     * field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE, listState);
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken only while the info dialog shows, because otherwise its view
        // may hold a stale position.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, requests at most one bind per start (bindRequested blocks a second
     * request before the connection reports back), registers each receiver only if it is not
     * already registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(
                getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!bound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent(
                        "com.dorvitor.english.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            // The service receiver gets the five playback actions; AudioServiceReceiver drops them
            // unless the service is on this screen's playlist.
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            audioServiceFilter.
                    addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.
                    addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            audioServiceFilter.
                    addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            audioServiceFilter.
                    addAction("com.dorvitor.english.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63651$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63651$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // PLAYLIST_SAVED is registered as well, although the receiver takes no action for it.
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63651$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
        Analytics.trackScreen(this, AUDIO_CATEGORY_NAME);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache refresh, unbinds and unregisters everything onStart set up, and drops
     * cached views so later calls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio63651_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinds even if only a request is pending, then clears both flags so the next onStart
        // binds again.
        if (bound || bindRequested) {
            unbindService(playerConnection);
            bound = false;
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
        // With trackTitleView cleared, the next updateSeekBar rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Also clears the pending-spinner flag, so a stopped screen does not restart a spinner
        // when its menu is rebuilt.
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only with a bound cache service, a non-empty location, and an existing file at the path
     * the service gives for it.
     */
    boolean isTrackCached(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    /**
     * Hands a new or reloaded playlist to the service while keeping track of what is playing. If
     * the service holds a different playlist, by identity, the method returns without changing
     * anything. For the same playlist in a new object, it finds the playing track: first the old
     * current index, if its item still matches the service's current item; then the item's
     * position in the new list; then a match by URI. For example, a current song moved from index
     * 2 to 5 after a reload gives index 5.
     */
    void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null) {
                    // Checked before the isSamePlaylist comparison below.
                    if (currentPlaylist != newPlaylist) {
                        // A different playlist must not be pushed into the service from here.
                        if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }
                        int index = -1;
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentIndex != -1) {
                            AudioItem item = currentPlaylist.getItem(currentIndex);
                            if (AudioItem.isSame(item, currentTrack)) {
                                index = currentIndex;
                            }
                        }
                        if (index == -1) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = newPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(item.getUri());                                    
                                }
                            }
                        }
                        // If no match is found, index stays -1 and the new playlist keeps its own
                        // current index.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's player state is copied whenever the service already had a
                    // playlist; with none, the new list is set as it is.
                    newPlaylist.setPlayerState(audioService.getState());
                }
                audioService.setPlaylist(newPlaylist);
                audioService.refresh();
            }
        }
    }

    /**
     * Stops the blinker before forcing the current time visible, so the blinker does not change it
     * afterwards.
     */
    void stopBlinking() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Gives the localised name used in the live-stream and no-storage toasts. Only the three
     * RingtoneManager types are accepted, and any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text goes into statusText even when the view is missing, so onSaveInstanceState and the
     * receivers' no_track comparisons see it.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this screen's id, order and repeat mode but no tracks, and hands it
     * to the manager through its static setPlaylist before sending EXPAND. The intent carries the
     * resource array ids and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING broadcast hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63651.PlaylistManager.action.EXPAND",
                null,
                Audio63651.this.getApplicationContext(),
                Audio63651_PlaylistManager.class);
        Playlist currentPlaylist =
                new PlaylistBuilder(Audio63651.this)
                        .setId(AUDIO_FOLDER)
                        .setLoadMode(
                        PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(Audio63651.this.getClass().getName())
                        .build();
        if (currentPlaylist != null) {
            Audio63651_PlaylistManager.setPlaylist(currentPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63651_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63651_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63651_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63651_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder returns null, a toast reports it and the list is refilled from the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }        
    }

    /**
     * Reads the stored mode, defaulting to OFF when none is stored; valueOf throws if the stored
     * name matches no constant. The playlist and the service are consulted only if the preferences
     * are unavailable.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs =
                Audio63651.this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;
        SharedPreferences prefs =
                Audio63651.this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlayOrder.valueOf(
                    prefs.getString(PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Prefers the service's now-playing text, leaving out the no_track placeholder, and appends
     * the URI when the current item asks for it. Without a prepared service it uses the local
     * playlist's current item. With neither, it falls back to "listening to" plus the screen
     * title.
     */
    private Intent createShareIntent() {
        String nowListeningTo = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlayingText = audioService.getNowPlayingText();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                if (!nowPlayingText.equals(getString(R.string.no_track))) {
                    nowListeningTo = getString(R.string.listening_to, nowPlayingText);
                }
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (nowListeningTo.length() > 0) {
                    nowListeningTo += " ";
                }
                nowListeningTo += audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowListeningTo = getNowPlayingText(
                    playlist.getCurrentItem());
        }
        if (nowListeningTo.length() == 0) {
            nowListeningTo = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
        return intent;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for an indeterminate progress view. Before the menu exists, it sets
     * the flag that onCreateOptionsMenu and onSaveInstanceState carry forward.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    void resetPlaybackDisplay() {
        // Looked up lazily because onStop clears seekBar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Saves the first visible row and its pixel offset, so setSelectionFromTop can restore the
     * exact scroll. Row 7 scrolled up by 30 px is stored as index 7, top -30. An empty list stores
     * 0 for the top. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int listTop = (view == null ? 0 : view.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt(LIST_INDEX, listIndex);
                prefsEditor.putInt(LIST_TOP, listTop);
                if (playlist != null) {
                    prefsEditor.putString(PLAYER_STATE,
                            playlist.getPlayerState().name());
                    prefsEditor.putInt(CURRENT_TRACK,
                            playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Marks the index as current in the local playlist even without a service. Then, if the
     * adapter has an item there and the service is bound, it hands over the playlist and asks the
     * service to play that index. While unbound it also binds with the same intent; when bound it
     * refreshes the seek bar at once.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        if (getListAdapter().getItem(trackIndex) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next updateSeekBar rewrites the title for the new track.
            trackTitleView = null;
            if (!bound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position saved by saveListPosition. On the first run after a fresh launch, it
     * starts track 0 if the service is idle, or paused on another playlist. firstStart stays set
     * until both the playlist and the service exist, so a later call can still start playback.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63651);
                setListAdapter(listAdapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                int listTop = prefs.getInt(LIST_TOP, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (firstStart) {
                if (playlist != null && audioService != null) {
                    boolean isPlayingPlaylist = 
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isIdle()
                            || (audioService.isPaused() && !isPlayingPlaylist)) {
                        playTrack(0);
                    }
                    firstStart = false;
                }
            }
        }
    }

    void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView image = null;
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist. The service's list is
     * reshuffled only when there is no local playlist, or when hasSameOrder reports false against
     * the local one. The new mode is then shown, saved and announced.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE)  {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                if (playlist == null ?
                        true : !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs =
                Audio63651.this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView image = null;        
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the stored preference.
     * A null or empty message shows no toast, which is how the menu path stays silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs =
                Audio63651.this.getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Identity comparison through isSamePlaylist, so a reloaded copy of the same list still
     * counts.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for TYPE_RINGTONE, a phone radio is present. Each
     * failure shows its own toast. On success SetRingtoneService gets the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();           
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the text shown instead of stacking.
     */
    private void showToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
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
     * Shows exactly one of the two buttons. Pause shows only when visible is true and the service
     * holds this screen's playlist.
     */
    void updatePlayPauseButtons(boolean visible) {
        visible = visible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the bar up on every call because onStop clears it. The bar is enabled only while the
     * service plays this screen's playlist. Once prepared, it takes the service's duration as its
     * maximum, and a position or duration of -1 shows 0:00. While playing, progressRunnable is
     * posted to run one second later.
     */
    void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only after onStop or playTrack has cleared
                    // trackTitleView.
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(
                                TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListenerCopy(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, and the
     * intent carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63651.PlaylistManager.action.SAVE",
                null, this, Audio63651_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio63651_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Started by startBlinking and stopped by stopBlinking and onDestroy; the service receiver
     * drives it through those methods.
     */
    ProgressTicker2 timeBlinker =
            new ProgressTicker2(new BlinkTask(this));
    /**
     * Set by the context menu and read by onPrepareDialog. It is cleared when an asset fails to
     * open and in onDestroy, and saved in the Bundle while set.
     */
    AudioItem trackInfoItem;
    /**
     * Posted by updateSeekBar one second ahead while the service is playing.
     */
    Runnable progressRunnable =
            new ProgressUpdateTask5(this);
    /**
     * The metadata task started by onPrepareDialog; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last title text passed to setTrackTitle. The receivers compare it with no_track, and it is
     * saved in the Bundle.
     */
    String statusText;
    /**
     * Null until a service connection assigns it and again after onDestroy; callers in this class
     * test it before use.
     */
    AudioService audioService;
    /**
     * When null, cache actions fall back to intents sent to AudioCacheService, except cancel and
     * rewind, which then do nothing.
     */
    AudioCacheService audioCacheService;
    boolean showingTrackInfo;
    SeekBar seekBar;
    int trackInfoScrollY;
    String trackInfoTitle;
    boolean cacheBound;

    // Static members that this screen's service connections and progress task call.

    static boolean syncState() {
        // Always false.
        return false;
    }

    static boolean isAutoResumeEnabled() {
        // Always false.
        return false;
    }
}
