/*
 * Shows the fixed Audio63472 track set as a list and drives AudioService through start intents
 * plus a binding. onCreate either builds the playlist straight from resource arrays, or, for an
 * expandable set, asks Audio63472_PlaylistManager to load a saved JSON file; the result arrives
 * later through PlaylistManagerReceiver. onStart binds the service and registers three receivers,
 * and onStop unbinds, unregisters, saves the playlist and drops cached views, so each start and
 * stop must stay paired. Button, menu and list actions become service intents, and service
 * broadcasts flow back through AudioServiceReceiver into refreshPlayerControls,
 * updatePlayPauseButtons and setTrackTitle.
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
 * Playlist screen for the Audio63472 track set. It shows the tracks in a list and drives
 * AudioService through start intents plus a binding. Shuffle and repeat choices are kept in the
 * shared preferences file "com.dorvitor.english.AudioActivity", so every screen reading that file sees
 * the same modes.
 */
public class Audio63472 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate or
     * onRestoreInstanceState. Each put and get must use the same key. STATE_GETTING_TRACK_INFO
     * stores the pending AudioItem parcelable, not a flag.
     */
    private static final String STATE_LIST = "listState";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * KEY_LIST_* and the player keys go to the per-activity getPreferences file. The two mode keys
     * go to the shared "com.dorvitor.english.AudioActivity" file. Modes are stored as enum names, so
     * renaming an enum constant makes valueOf throw on text stored earlier.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * The list keys hold the first visible row and its pixel offset, as written by savePosition
     * and read by updateList.
     */
    private static final String KEY_LIST_TOP = "listTop";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog
     * refills it every time it is shown; for DIALOG_GETTING_TRACK_INFO, preparing the dialog is
     * what starts the lookup.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context menu group ids. The item id carries the row position instead, and
     * onContextItemSelected switches on the group, so these values must stay distinct.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_FROM_START = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_STREAM_FROM_CACHE = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_STOP_CACHING = 13;
    private static final int CONTEXT_MENU_DELETE_CACHE = 19;

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * -1 means the theme is not yet resolved. onCreate resolves it once, and later calls reuse the
     * value for the action bar and share fallbacks.
     */
    int themeId = -1;
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One Toast is reused by showMessage, so repeated mode changes replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Package-visible so the receiver classes can reach it. It is null until assigned and reset to
     * null in onDestroy, so nearly every use checks it first.
     */
    AudioService audioService;
    /**
     * isBinding is set before each bindService call so onStart does not bind a second time while a
     * connection is pending. onStop clears both flags together.
     */
    boolean isServiceBound = false;
    private boolean isBinding = false;

    /**
     * Gate both the context menu entries and their handlers. A false flag both hides the entry and
     * ignores its group if selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    boolean blinkHidden = false;

    /**
     * Posts the track-info fallback and failure runnables so they run after onPrepareDialog has
     * returned.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Started only for a paused player and stopped on Playing, Stopped, Preparing and in
     * onDestroy, so the elapsed time flashes only while paused.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new AltIndicatorBlinker(this));

    private Audio63472$AudioServiceReceiver audioServiceReceiver;
    private Audio63472$SetRingtoneReceiver ringtoneReceiver;
    private Audio63472$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The screen's playlist. It is null until the manager's reply arrives for an expandable set,
     * and PlaylistManagerReceiver replaces it on every load or expansion.
     */
    Playlist playlist;
    /**
     * When non-null, cache actions call it directly. Otherwise the same actions go to
     * AudioCacheService as start intents.
     */
    AudioCacheService audioCacheService;
    /**
     * Carries the list's saved scroll state from onRestoreInstanceState to onResume, which applies
     * it once and clears it.
     */
    private Parcelable listState;
    /**
     * Offset between list rows and playlist indexes: an index is the row position plus listOffset,
     * and goto_current_track subtracts it again.
     */
    private int listOffset;

    /**
     * Cancelled and cleared in onStop.
     */
    private TrackInfoTask activeTask;
    PlaylistLoader playlistLoader;
    /**
     * Track-info dialog state. It is saved to the bundle so the dialog can be rebuilt with the
     * same text and scroll position after recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup task started in onPrepareDialog. onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    private ImageView backgroundImage;

    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved in the bundle and compared against no_track by AudioServiceReceiver.
     */
    String statusText;

    /**
     * True when the track arrays need expanding through the playlist manager. This turns on the
     * refresh action, saving in onStop and LifecycleTracker.onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh create. updateList clears it after its first check against a bound
     * service.
     */
    boolean pendingInitialSync;
    private boolean retainingInstance;
    /**
     * Records a showProgress call made before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner once the item is created.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh menu item. When false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;

    // Playback UI
    boolean cacheBound = false;
    /**
     * Views looked up lazily on first use. onStop clears trackTitleView and seekBar so the next
     * lookup finds the current layout's views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Posted on the seek bar one second after refreshPlayerControls runs with a playing service.
     */
    Runnable progressRunnable = new AltProgressUpdater3(this);

    /**
     * Rotation recorded in onCreate; -1 until a display is available.
     */
    private int lastRotation = -1;

    private ServiceConnection playerConnection = new AltAudioServiceConnection(this);

    private ServiceConnection cacheConnection = new AltCacheServiceConnection4(this);

    /**
     * Builds share text as "Title (Artist, Album, Year)", keeping only the parts that are present.
     * For example, title "Gita", artist "A" and year "2001" give "Gita (A, 2001)". A track without
     * a title falls back to its URI alone, with no bracketed part and no extra shared URI. A null
     * track gives an empty string.
     */
    private String describeTrack(AudioItem track) {
        // Starts empty, so a null track reaches the final check with length 0 and returns "".
        String title = "";
        if (track != null) {
            title = track.getTitle();
            if (title == null || title.length() <= 0) {
                String titleTmp = track.getUri();
                if (titleTmp != null && titleTmp.length() > 0)
                    title = track.getUri();
                else
                    title = "";
            } else {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " ("; //$NON-NLS-1$
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album; //$NON-NLS-1$
                        if (haveYear)
                            title += ", " + year; //$NON-NLS-1$
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year; //$NON-NLS-1$
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")"; //$NON-NLS-1$
                }
                if (track.shouldShareUri()) {
                    if (title.length() > 0)
                        title += " "; //$NON-NLS-1$
                    title += track.getUri();
                }
            }
        }
        // An empty result stays "" rather than "listening to" with nothing, so callers can detect
        // it and substitute the screen title.
        return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for ringtones, that the device has a phone radio. Each
     * failed check shows a long toast and stops. Only then does it start SetRingtoneService with
     * the item, folder and type; the outcome comes back as a SetRingtoneReceiver broadcast.
     * ringtoneTypeName throws for any type other than ringtone, notification or alarm.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean goAhead = true;

                        // Ringtones need telephony; notification and alarm sounds skip this check.
                        if (!isTelephonyActive() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            goAhead = false;
                        }

                        if (goAhead) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches a PlaylistAdapter on the first call and afterwards swaps the new playlist into the
     * existing adapter. It then restores the scroll position savePosition stored and, once per
     * fresh create, may start track 0. A null ListView makes it do nothing.
     */
    void updateList(ListView lv) {

        if (lv != null) {

            // Populate list.

            if (getListAdapter() == null) {
                // The adapter must exist before the sync block below, because playTrack reads the
                // track from getListAdapter().
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63472));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Defaults of 0 and 0 put the list at its first row when nothing has been saved.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt(KEY_LIST_INDEX, 0);
                final int listTop = settings.getInt(KEY_LIST_TOP, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Track 0 starts when the service is idle (stopped) on another playlist. A
            // service playing, paused, or stopped on this same playlist is left alone. The flag is
            // cleared even when nothing starts, so this runs at most once.
            if (pendingInitialSync && playlist != null && audioService != null) {
                // Once the flag is cleared here it is never set again, so later reloads from
                // PlaylistManagerReceiver never autoplay.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() && !samePlaylist)
                    playTrack(0);
                pendingInitialSync = false;
            }
        }

    }

    /**
     * SEQUENTIAL and any other order share the off icon; only SHUFFLE shows the on icon.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            switch (mode) {
                case SEQUENTIAL:
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
            }
        }
    }

    /**
     * Sets the order on the screen's playlist and on the service's playlist, reshuffling when
     * SHUFFLE is chosen. It then updates the icon, stores the mode name in the shared preferences
     * and shows the hint if one is given. Menu callers pass a null hint, so they get no toast.
     */
    private void applyPlaylistMode(PlayOrder mode, String hint) {
        Playlist playlistTmp = null;

        // Shuffle UI playlist only if shuffle on.
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        // Shuffle service playlist only if shuffle on and if different
        // from the UI playlist.
        if (audioService != null)
            playlistTmp = audioService.getPlaylist();
        if (playlistTmp != null) {
            playlistTmp.setPlayOrder(mode);
            // When the service holds a different playlist object, it is reshuffled only if its
            // order does not already match the screen's. A null screen playlist always reshuffles
            // the service's copy.
            if (mode == PlayOrder.SHUFFLE && (playlist == null || !playlistTmp.hasSameOrder(playlist)))
                playlistTmp.shuffle();
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously, so a getPlaylistMode call right after this one reads the
        // new value.
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
            showMessage(hint);
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons. OFF and anything else show the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case OFF:
                default:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the screen's playlist, updates the icon and stores the
     * mode name in the shared preferences. It shows the hint only when one is given.
     */
    private void applyRepeatMode(RepeatMode mode, String hint) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (hint != null && hint.length() > 0)
            showMessage(hint);
    }

    /**
     * Null or empty messages are ignored. Otherwise the single Toast is created on first use and
     * its text replaced each time.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); //$NON-NLS-1$
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is true and this
     * screen's playlist is the service's. For example, playing=true while the service plays
     * another list still shows play.
     */
    void updatePlayPauseButtons(boolean playing) {

        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the URI is null or empty. Otherwise it tests
     * whether the cache's file for that URI exists on disk.
     */
    boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Requires the list adapter set by updateList, since the track is read from it. It marks the
     * index current, installs this playlist in the service with auto-resume off, and sends the
     * play action with TRACK_INDEX. If the service is not bound yet, it binds with the same
     * intent; otherwise it refreshes the controls at once. Nothing happens when the adapter
     * returns null or the service is unbound.
     */
    void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem track = (AudioItem) getListAdapter().getItem(index);
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            Intent playerIntent = new Intent(audioService.getPlayAction());
            playerIntent.setClass(this, audioService.getClass());
            playerIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
            startService(playerIntent);

            // Clearing the title view makes refreshPlayerControls set the title from the service's
            // now-playing text on its next run.
            trackTitleView = null;

            if (!isServiceBound) {
                isBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Installs newPlaylist in the service unless the service already plays a different playlist,
     * in which case it returns untouched. When the service holds another object for the same
     * playlist, the service's current track is carried into the new copy. The service's player
     * state is always copied when it has a playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // The index lookup is skipped when the service holds the screen's own field
                // object. PlaylistManagerReceiver replaces that field before calling, so reloads
                // normally take this branch.
                if (currentPlaylist != playlist) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = currentPlaylist.getCurrentIndex();
                    // The old index is kept if it still points at the same item. Otherwise the
                    // item is searched by identity, then by URI. For example, with the service at
                    // index 3 and the item now at 5 in the new copy, indexOf gives 5. If nothing
                    // matches, the new playlist keeps its own current index.
                    if (!newPlaylist.isValidIndex(index)
                            || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Looks the view up lazily and ignores the text if the layout has no total-time view.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Gives the localized name for the three RingtoneManager types used by setAsSound. Any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * Looks the view up lazily. If the layout has no current-time view, the text is dropped.
     */
    void setCurrentTime(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * statusText is updated before the view lookup, so the title is remembered for the bundle and
     * the receiver even when no view exists.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Builds an empty subscription playlist carrying the id, current modes and owner, and places
     * it in the manager's static slot before startService is called. It then sends EXPAND with the
     * resource ids of the four track arrays and the JSON filename. SAVE_AFTER_EXPANDING has the
     * manager save the result. The reply comes back as PLAYLIST_EXPANDED or ERROR, and both hide
     * the spinner shown here.
     */
    final void expandPlaylist() {

        Intent pmIntent = new Intent("com.dorvitor.english.Audio63472.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63472_PlaylistManager.class);

        Playlist subscription = new PlaylistBuilder(this)
                .setId("Audio63472/playlist_470565_492409_63472")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();

        if (subscription != null) {

            Audio63472_PlaylistManager.setLoadedPlaylist(subscription);
            pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63472_track_files);

            pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63472_track_titles);
            pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63472_track_descriptions);
            pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63472_track_types);
            pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63472_playlist.json");

            pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(pmIntent);

            showProgress();
        } else {
            // A null build leaves the current playlist and simply redraws the list with it.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            updateList(getListView());
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF when none is stored. valueOf throws if the
     * stored text is not a RepeatMode constant. The playlist, service and OFF fallbacks are
     * reached only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeText = settings.getString(KEY_REPEAT_MODE,
                    RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeText);
        }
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
     * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL. Stored text must
     * be a PlayOrder constant name.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeText = settings.getString(KEY_PLAYLIST_MODE,
                    PlayOrder.SEQUENTIAL.name());
            mode = PlayOrder.valueOf(modeText);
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
     * Stores the first visible row and its top edge in pixels. For example, if row 4 is scrolled
     * 12 pixels above the top, it stores index 4 and top -12, which updateList passes to
     * setSelectionFromTop. The playlist's player state and current index are stored when a
     * playlist exists.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                editor.putInt(KEY_LIST_TOP, top);
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The common gate for controls and broadcasts. It is true only when the service is bound, a
     * playlist exists and both describe the same playlist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A device with no TelephonyManager counts as having telephony; otherwise any phone type
     * except NONE does.
     */
    private boolean isTelephonyActive() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Prefers the service's now-playing text when a track is prepared, ignoring the no_track text,
     * and appends the URI when the item allows sharing it. Otherwise it describes the screen's
     * current item. When both give nothing, it shares "listening to" with the screen title.
     */
    private Intent createShareIntent() {
        String playing = ""; //$NON-NLS-1$
        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                playing = getString(R.string.listening_to, trackName);
            }
            AudioItem track = audioService.getCurrentItem();
            if (track != null && track.shouldShareUri()) {
                if (playing.length() > 0)
                    playing += " "; //$NON-NLS-1$
                playing += track.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem track = playlist.getCurrentItem();
            playing = describeTrack(track);
        }

        if (playing.length() == 0) {
            playing = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain"); //$NON-NLS-1$
        intent.putExtra(Intent.EXTRA_TEXT, playing);
        return intent;
    }

    /**
     * When the refresh item does not exist yet, which is the case in onCreate before the options
     * menu is built, it records the request in refreshPending for onCreateOptionsMenu to replay.
     */
    private void showProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending too, so a spinner requested before the menu existed is not shown
     * later.
     */
    final void hideProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Looks the seek bar up again on every call. The bar is enabled only while the service plays
     * this screen's playlist. A prepared player sets maximum, position, times and the title; a
     * position or duration of -1 shows "0:00". A new SeekListener7 is attached and the play/pause
     * buttons follow isPlaying on each call.
     */
    final void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00"); //$NON-NLS-1$
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00"); //$NON-NLS-1$
                    }

                    // Progress updates are scheduled only while playing. A paused player relies on
                    // timeBlinker instead.
                    if (audioService.isPlaying()) {
                        // Scheduled once per call, one second ahead; progressRunnable receives
                        // this activity at construction.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekListener7(this));
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Places the current playlist in the manager's static slot, then starts the SAVE action for
     * the same JSON file that loading reads. Completion is reported as PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent pmIntent = new Intent("com.dorvitor.english.Audio63472.PlaylistManager.action.SAVE", null, this,
                Audio63472_PlaylistManager.class);

        pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63472_playlist.json");
        Audio63472_PlaylistManager.setLoadedPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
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
     * Handles the music controls. Play installs this playlist in the service and starts from its
     * current index, or 0 without a playlist. Pause and stop send the service's own actions. Prev
     * and next move the service when it plays this playlist, otherwise only the screen's pointer.
     * The shuffle box flips the stored order, and the repeat box cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is installed before the play intent is sent, so the index
                    // refers to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent playerIntent = new Intent(audioService.getPlayAction());
                    playerIntent.setClass(this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
                    playerIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);

                    Analytics.sendEvent("Audio", "Play", "Audio63472");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction());
                    pauseIntent.setClass(this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent pauseIntent = new Intent(audioService.getPreviousAction());
                    pauseIntent.setClass(this, audioService.getClass());
                    startService(pauseIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent pauseIntent = new Intent(audioService.getNextAction());
                    pauseIntent.setClass(this, audioService.getClass());
                    startService(pauseIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (id == R.id.indicator_shuffle_box) {
                final PlayOrder shuffleMode = getPlaylistMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL)
                    applyPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    applyPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the list row, and adding listOffset turns it into a playlist index. The group
     * id picks the action. An id of -1 or an unknown group goes to the superclass. Every known
     * group reports the item as consumed, even when a gate flag or null check stops the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = false;
        int identifier = item.getItemId();
        if (identifier != -1) {
            int group = item.getGroupId();
            int position = identifier + listOffset;
            consumed = true;
            Intent intent = null;
            switch (group) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneAllowed)
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmAllowed)
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                case CONTEXT_MENU_SHARE:
                    // Shares the selected row's description, or the screen title when the
                    // description is empty.
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String msg = describeTrack(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain"); //$NON-NLS-1$
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        // Only records the item and opens the progress dialog; onPrepareDialog
                        // starts the actual lookup.
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.getType().isLiveStream();
                            trackInfoItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_STREAM_FROM_CACHE:
                case CONTEXT_MENU_CACHE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable()) {
                            if (!item1.getType().isLiveStream()) {
                                // Both cache groups download the file; only STREAM_FROM_CACHE asks
                                // for autoplay and counts as a play event. Live streams and
                                // non-cacheable items are skipped.
                                boolean autoplay = group == CONTEXT_MENU_STREAM_FROM_CACHE;
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            item1.getUri(), false, autoplay);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", item1
                                            .getUri());
                                    cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", autoplay);
                                    startService(cacheIntent);
                                }
                                if (autoplay)
                                    Analytics.sendEvent("Audio", "Play", "Audio63472");
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_CACHING:
                    // Cancelling needs the bound cache service. Unlike download and delete, there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String uri = item1.getUri();
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63472");
                    break;
                case CONTEXT_MENU_PLAY_FROM_START:
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63472");
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the row is the service's current track on this
                    // playlist. Any other row is ignored.
                    if (audioService != null) {
                        boolean current = playlist != null
                                && playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist
                                .isCurrentIndex(position);
                        if (current) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null) {
                        boolean current = playlist != null
                                && playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist
                                .isCurrentIndex(position);
                        if (current) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction());
                            intent.setClass(this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track, playback seeks to 0 and the cache position is reset. For
                // other rows only the cache position is reset. With no cache service and a
                // non-current row, nothing changes and the rows are not redrawn.
                case CONTEXT_MENU_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean current = playlist.isSamePlaylist(audioService
                                .getPlaylist())
                                && playlist
                                .isCurrentIndex(position);

                        boolean keepGoing;

                        if (current) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService
                                        .setPosition(playlist.getItemUri(position), 0);
                            }
                            keepGoing = true;
                        } else if (audioCacheService != null) {
                            audioCacheService
                                    .setPosition(playlist.getItemUri(position), 0);
                            keepGoing = true;
                        } else {
                            keepGoing = false;
                        }

                        if (keepGoing) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates the layout and music controls and wires the buttons. It then resolves the theme and
     * action bar, registers the list for context menus, sets the background and restores the saved
     * dialog and status fields. Finally it chooses where the playlist comes from. The bundle must
     * be restored before that choice, because showingTrackInfo and trackInfoItem decide the saved
     * playlist's maximum age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Music controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A layout without the music_controls stub skips inflation; a null inflate result hides
        // the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated != null) {
                TextView tView = (TextView) inflated.findViewById(R.id.track_title);
                if (tView != null) {
                    try {
                        // A rejected color string leaves the layout's own text color.
                        tView.setTextColor(ColorParser.parse("#bebebe")); //$NON-NLS-1$
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton buttonTmp;
        buttonTmp = (ImageButton) findViewById(R.id.prev);
        if (buttonTmp != null)
            buttonTmp.setOnClickListener(this);
        buttonTmp = (ImageButton) findViewById(R.id.next);
        if (buttonTmp != null)
            buttonTmp.setOnClickListener(this);

        View viewTmp;
        viewTmp = findViewById(R.id.indicator_shuffle_box);
        if (viewTmp != null)
            viewTmp.setOnClickListener(this);
        viewTmp = findViewById(R.id.indicator_repeat_box);
        if (viewTmp != null)
            viewTmp.setOnClickListener(this);

        Analytics.initTrackers(this);

        // Theme

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        // Customize look and feel

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            boolean titleTextVisible = false;
            ActionBarHelper.setupActionBar(bar, titleTextVisible, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, bar, themeId);
        }

        // Set up list

        ListView listView = getListView();
        registerForContextMenu(listView);

        // Set background picture

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63472_background_image);
        }

        // Restore previous state

        if (savedInstanceState != null) {
            // Restores the track-info dialog state and the title. The bundle's refresh flags
            // override the defaults, so a spinner pending at save time is shown again once the
            // menu exists.
            showingTrackInfo = savedInstanceState
                    .getBoolean(STATE_SHOWING_TRACK_INFO);
            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable(STATE_GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState
                    .getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState
                    .getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState
                    .getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState
                    .getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState
                    .getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(
                    STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // Load, expand, or use local playlist

        pendingInitialSync = savedInstanceState == null;

        // When the manager is already loading or expanding, no second request is sent; the pending
        // reply reaches PlaylistManagerReceiver after onStart registers it.
        if (!Audio63472_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63472_track_types,
                    R.array.Audio63472_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist may be up to a day old unless track info is being shown.
                long maxAgeMillisecs = 0;
                // A pending or shown track-info dialog leaves the age at 0 instead of the one-day
                // value.
                if (!showingTrackInfo && trackInfoItem == null)
                    maxAgeMillisecs = 86400000;

                Intent pmIntent = new Intent("com.dorvitor.english.Audio63472.PlaylistManager.action.LOAD", null, this,
                        Audio63472_PlaylistManager.class);
                pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63472_playlist.json");
                pmIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(pmIntent);

            } else {
                // Non-expandable sets are built directly from the four resource arrays and listed
                // at once, with no refresh action.
                playlist = new PlaylistBuilder(this)
                        .setId("Audio63472/playlist_470565_492409_63472")
                        .setTracks(this, R.array.Audio63472_track_files,
                                R.array.Audio63472_track_titles,
                                R.array.Audio63472_track_descriptions,
                                R.array.Audio63472_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(
                                getRepeatMode()).setOwner(getClass().getName()).build();
                updateList(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // Re-check if the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63472_track_types,
                        R.array.Audio63472_track_files);
                // Recomputed only on a fresh create; after a recreation the bundle's values are
                // kept.
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, or leaves it pending until the menu exists.
            if (Audio63472_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Handle volume controls

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        // Get screen rotation

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation gives one of the Surface rotation constants.
        if (display != null)
            lastRotation = display.getRotation();
    }

    /**
     * Items are added with the row position as id, not the playlist index, so
     * onContextItemSelected adds listOffset back. A row outside the playlist gets no items at all.
     * Track info is offered only for a non-null track, and the sound and share entries follow
     * their flags, with ringtone also needing telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = mi.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());
                menu.add(CONTEXT_MENU_TRACK_INFO, mi.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isTelephonyActive())
                menu.add(CONTEXT_MENU_RINGTONE, mi.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, mi.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, mi.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, mi.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds each dialog once per id. The track-info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields and scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new AltDismissInfoOnClick(this))
                        .setOnCancelListener(new AltDismissInfoOnCancel(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new AltCancelLoadingOnCancel(this));
                dialog = progressDialog;
                break;
            case DIALOG_ERROR:
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built when the menu is created, so it reflects the track
     * at that moment. The refresh item is kept only when needRefreshAction is set; a spinner
     * requested earlier is shown as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item
                        .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the track-info lookup, drops the service reference and detaches the background image
     * drawables.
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
        }
        backgroundImage = null;
    }

    /**
     * A negative playlist index is ignored; the superclass still receives the click.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play", "Audio63472");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items handled here return true directly. The shuffle items return false after applying the
     * mode, and the repeat items do so when there is no playlist; those cases go on to
     * ActionBarHelper and the superclass. goto_current_track scrolls to the service's index minus
     * listOffset, or shows no_current_track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction());
                    stopIntent.setClass(this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so updateList can restore it when
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63472");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                applyPlaylistMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                applyPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                else
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position so updateList can restore it the next time the list is filled.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * For track info, each section's heading, divider line and text are shown only when its value
     * is non-empty; an empty title shows track_has_no_title. For the loading dialog, it starts one
     * lookup task: remote stream info for live streams, MetadataRetrieverTask on an opened asset
     * for asset items, and MetadataLoadTask for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading;
                    View line;
                    TextView description;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    description = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoArtist);
                            description.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    description = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoAlbum);
                            description.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    description = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoYear);
                            description.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    description = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoShoutcast);
                            description.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Scrolling is posted, so it runs after the dialog has laid out the
                            // new text.
                            final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new ScrollToBottom3(this, scroller));
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null) {

                    if (trackInfoItem.getType().isLiveStream()) {
                        final AudioItem item = trackInfoItem;
                        RemoteTrackInfoTask trackInfoTaskTmp = new RemoteTrackInfoTask(new StreamInfoCallback5(this, item));
                        trackInfoTask = trackInfoTaskTmp;
                        trackInfoTaskTmp.execute(item.getUri());
                    } else {
                        final AudioItem trackInfoItemTmp = trackInfoItem;
                        AltTrackInfoMetadataCallback callback = new AltTrackInfoMetadataCallback(this, trackInfoItemTmp);
                        if (trackInfoItemTmp.isAsset()) {
                            MetadataRetrieverTask trackInfoTaskTmp = new MetadataRetrieverTask(callback);
                            trackInfoTask = trackInfoTaskTmp;
                            AssetFileDescriptor fd = null;
                            try {
                                String trackFilename = trackInfoItemTmp.getUri();
                                String audioFolderTmp = playlist != null ? playlist.getFolder() : null;
                                // A non-empty folder is prefixed to the asset name. For example,
                                // folder "audio" and URI "t1.mp3" open "audio/t1.mp3".
                                if (audioFolderTmp != null && !"".equals(audioFolderTmp)) { //$NON-NLS-1$
                                    trackFilename = audioFolderTmp + "/" + trackFilename; //$NON-NLS-1$
                                }
                                fd = getAssets().openFd(trackFilename);
                                trackInfoTaskTmp.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null)
                                    mainHandler.post(new AltTrackInfoFallbackRunnable(this, trackInfoItemTmp));
                            }
                        } else {
                            MetadataLoadTask trackInfoTaskTmp = new MetadataLoadTask(callback);
                            trackInfoTask = trackInfoTaskTmp;
                            trackInfoTaskTmp.execute(trackInfoItemTmp.getUri());
                        }
                    }

                } else {
                    // With no item to look up, the failure runnable is posted and an analytics
                    // error event is sent.
                    if (mainHandler != null)
                        mainHandler.post(new AltTrackInfoFailureRunnable(this));
                    Analytics.trackSecondaryEvent("Audio",
                            "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            case DIALOG_ERROR:
                DialogFactory.prepare(dialog);
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entry matching the stored shuffle and repeat modes is
     * checked. Unknown repeat modes mark OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Indicate shuffle mode

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                final PlayOrder mode = getPlaylistMode();
                final int id = (mode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        // Indicate repeat mode

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                final RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subitem = submenu.findItem(id);
                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        boolean prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // LifecycleTracker.onRestart is called only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    /**
     * The list state is only held here; onResume applies it once the list is ready.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable(STATE_LIST);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            ListView lv = getListView();
            lv.onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The track-info scroll position is read live from the dialog's scroll view, and only while it
     * is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView lv = getListView();
        listState = lv.onSaveInstanceState();
        outState.putParcelable(STATE_LIST, listState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);

    }

    /**
     * Binds only when neither bound nor binding, and registers each receiver only when its field
     * is null. onStop clears those fields, so each start and stop keeps registration paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);

        // Customize look and feel

        ActionBar bar = getSupportActionBar();
        ActionBarHelper.updateActionBar(bar, themeId);
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The START intent passes player type 0, the same value the play button sends.
        if (!isServiceBound && !isBinding) {
            Intent playerIntent = new Intent("com.dorvitor.english.audio.action.START");
            playerIntent.setClass(this, AudioService.class);
            playerIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            isBinding = true;
            bindService(playerIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Prepare receivers

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio63472$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio63472$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio63472$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs after the receivers are registered, so later state broadcasts continue from the
        // refreshed controls.
        refreshPlayerControls();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves the playlist when it is expandable and the manager is not already saving or expanding.
     * It then cancels activeTask, unbinds the service and unregisters all three receivers. Finally
     * it clears cached views and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio63472_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (activeTask != null) {
            activeTask.cancel(true);
            activeTask = null;
        }

        // Unbinding happens when bound or binding. Both flags drop so the next onStart binds again.
        if (isServiceBound || isBinding) {
            // Unbinding while a bind is still pending also cancels that pending connection.
            unbindService(playerConnection);
            isServiceBound = false;
            isBinding = false;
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

        // The next onStart or refresh looks these views up again instead of using stale
        // references.
        trackTitleView = null;

        seekBar = null;

        hideProgress();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
