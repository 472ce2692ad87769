/*
 * Runs a list screen for one playlist, identified by a fixed id, and controls a bound AudioService
 * that plays it. onCreate either builds the playlist from resource arrays or asks
 * Audio63628_PlaylistManager to load or expand it; the manager's broadcasts then install the
 * result through mergePlaylist and showPlaylist. onStart binds the service and registers three
 * receivers that onStop removes, and playback broadcasts drive updatePlaybackUi, the play/pause
 * buttons and the progress ticker. Shuffle and repeat choices live in one preferences file and are
 * applied to both the local and the service playlist. Click and menu handlers start service
 * intents for playback, caching, sharing and track info.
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

public class Audio63628 extends SherlockListActivity implements View.OnClickListener {
    private static boolean enabledFlag = true;

    /**
     * The screen's fixed flag, read by its service connections.
     */
    static boolean isEnabledFlag() {
        return enabledFlag;
    }

    /**
     * Shared by every instance; onCreate asks it whether the action bar shows home-as-up for the
     * "button_grid" key.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from
     * ActionBarHelper.getThemeId only while it is still -1.
     */
    int themeId = -1;

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The screen's own playlist. It is null until onCreate builds it or a manager broadcast
     * delivers it, and most checks compare it with the service's playlist through isSamePlaylist
     * rather than by identity.
     */
    Playlist playlist;

    PlaylistLoader loadTask;

    /**
     * Null whenever no service is attached, including after onDestroy, so every use is guarded.
     */
    AudioService audioService;

    /**
     * When null, download and delete actions start AudioCacheService with an intent instead of
     * calling it directly.
     */
    AudioCacheService cacheService;

    /**
     * A single toast is reused, so quick repeated mode changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Together with bindRequested, this keeps onStart from binding twice and tells onStop whether
     * an unbind is owed.
     */
    boolean serviceConnected = false;

    boolean bindRequested = false;

    /**
     * The ringtone, notification and alarm flags gate both the matching context-menu entries and
     * their handlers.
     */
    private boolean canSetRingtone = false;

    private boolean canSetNotification = false;

    private boolean canSetAlarm = false;

    /**
     * canShare gates the share context entry, while showShareAction decides whether the action-bar
     * share item is kept.
     */
    private boolean canShare = true;

    private boolean showShareAction = true;

    boolean blinkHidden = false;

    /**
     * Created with the activity, so runnables posted from onPrepareDialog's error paths run on the
     * activity's thread.
     */
    private final Handler handler = new Handler();

    private ImageView backgroundImage;

    private ImageButton playButton;

    private ImageButton pauseButton;

    String statusText;

    SeekBar seekBar;

    TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private View trackInfoView;

    /**
     * True only on a fresh start; updateListView auto-plays track 0 once and then clears it.
     */
    boolean initialLoad;

    /**
     * Whether the track arrays must be expanded through the playlist manager; kept from saved
     * state when a load is already running.
     */
    private boolean playlistExpandable;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean progressPending;

    /**
     * List scroll state saved in onSaveInstanceState, taken back in onRestoreInstanceState and
     * applied once in onResume.
     */
    private Parcelable listState;

    /**
     * Added to every list position to get a playlist index, and subtracted when scrolling to a
     * track.
     */
    private int listOffset;

    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Stays -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private Audio63628$AudioServiceReceiver audioServiceReceiver;

    private Audio63628$SetRingtoneReceiver setRingtoneReceiver;

    private Audio63628$PlaylistManagerReceiver playlistManagerReceiver;

    boolean audioCacheServiceBound;

    /**
     * The same object is passed to bindService in onStart and playTrack and to unbindService in
     * onStop, which needs the instance that was bound.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection3(
            this);

    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(
            this);

    // The current track that we are retrieving info for
    AudioItem pendingTrackItem;

    // Info for the track information dialog
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    boolean showingTrackInfo;

    /**
     * Scroll offset of the track-info dialog. It is saved across recreation and restored by a
     * posted runnable when the description is shown.
     */
    int trackInfoScrollY;

    // Asynchronous handling for track info
    TrackInfoTask trackInfoTask;

    /**
     * Cancelled with interruption in onStop.
     */
    private CacheSyncBackupTask pendingTask;

    // Progress Ticker
    ProgressTicker2 progressTicker = new ProgressTicker2(
            new BlinkRunnable6(this));

    /**
     * Posted on the seek bar with a one-second delay by updatePlaybackUi while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdateRunnable4(this);

    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds the share text for a track. With a title, any non-empty artist, album and year follow
     * in parentheses, comma-separated in that order; for example, title "Lesson 1", empty artist,
     * album "Unit A" and empty year give "Lesson 1 (Unit A)". If the item asks to share its URI, a
     * space and the URI are appended. Without a title only the URI is used, and a null item or
     * missing URI counts as an empty string. The result is always passed through the listening_to
     * format string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.getTitle();
            if ((result != null) && (result.length() > 0)) {
                String duration = item.getArtist();
                String category = item.getAlbum();
                String date = item.getYear();
                boolean hasDuration = (duration != null)
                        && (duration.length() > 0);
                boolean hasCategory = (category != null)
                        && (category.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                // The parentheses appear only if at least one of the three parts is non-empty, so
                // no empty "()" is produced.
                if (hasDuration || hasCategory || hasDate) {
                    result += " (";
                    if (hasDuration) {
                        result += duration;
                        if (hasCategory) {
                            result += ", " + category;
                        }
                        if (hasDate) {
                            result += ", " + date;
                        }
                    } else if (hasCategory) {
                        result += category;
                        if (hasDate) {
                            result += ", " + date;
                        }
                    } else if (hasDate) {
                        result += date;
                    }
                    result += ")";
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.getUri();
                }
            } else {
                // Empty or null title: falls back to the URI, and a null or empty URI becomes "".
                result = item.getUri();
                if ((result == null) || (result.length() <= 0)) {
                    result = "";
                } else {
                    result = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Asks SetRingtoneService to install the track at position as the given sound type. A long
     * toast refuses the request when external storage is not mounted, when there is no playlist or
     * the index is invalid, when the item is a live stream, or when a ringtone is requested on a
     * device without phone service. type must be one of the three RingtoneManager constants,
     * because getSoundTypeName throws for any other value on the error paths.
     */
    private void setAsSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if ((hasPhoneService() == false)
                            && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type;
                        // its outcome comes back as SetRingtoneReceiver broadcasts.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the playlist in the list. It creates a PlaylistAdapter on first use and otherwise
     * swaps the playlist into the existing adapter. A null listView does nothing.
     */
    private void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63628);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restores the first visible row and its pixel offset written by savePlaybackState;
            // both default to 0 on a first run.
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int index = sharedPrefs.getInt("listIndex", 0);
                int top = sharedPrefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // initialLoad is cleared only when both the playlist and the service are present, so
            // the auto-play check is retried on a later call until then.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                // Plays track 0 if the service is idle and not already playing this playlist.
                if (audioService.isIdle() && (playingPlaylist == false)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    static void showPlaylist(Audio63628 activity, ListView listView) {
        activity.updateListView(listView);
    }

    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the play order to the local playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist streamPlaylist = null;
        if (audioService != null) {
            streamPlaylist = audioService.getPlaylist();
        }
        if (streamPlaylist != null) {
            streamPlaylist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                // The service playlist is reshuffled only if its order differs from the freshly
                // shuffled local one. With no local playlist, it is always reshuffled.
                boolean reshuffleStream = true;
                if (playlist != null) {
                    reshuffleStream = !streamPlaylist.hasSameOrder(playlist);
                }
                if (reshuffleStream) {
                    streamPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);
        // Uses the same preferences file and key that getShuffleMode reads, so the choice survives
        // restarts and is reapplied when a playlist is loaded.
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playOrder.name());
                ed.commit();
            }
        }
        // Menu items pass null and so change the mode silently; the indicator tap passes a
        // confirmation message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the indicator, and
     * stores the mode under REPEAT_MODE for getRepeatMode. A non-empty message is also toasted.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // Created lazily with empty text, then reused for every later message.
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
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = (playing && isPlayingPlaylist());

        // Looked up here only if onCreate did not already find the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed flags read by the broadcast receivers
    static boolean isPlayingUpdateEnabled() {
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * service gives for that URI.
     */
    static boolean isCached(Audio63628 activity, String uri) {
        return (activity.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playback of the given track index on the service, after making this screen's playlist
     * the service's playlist. Nothing is sent when the adapter has no item there or no service is
     * attached, though the local current index is still updated.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Auto-resume is switched off before the play intent, as the pause and stop context
            // actions also do.
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing the cached view makes updatePlaybackUi set the title again from the
            // service, since it only does so while this reference is null.
            trackTitleView = null;
            // If the service is not connected yet, the play intent is also used to bind;
            // bindRequested keeps onStart from binding a second time.
            if (serviceConnected == false) {
                bindRequested = true;
                bindService(serviceIntent, playerConnection,
                        BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Makes localPlaylist the service's playlist while keeping the service's position in it. If
     * the service holds a playlist other than activity.playlist that isSamePlaylist rejects, it
     * returns without changes. If it holds an equal but separate copy, the current index and
     * player state move to the local copy before the swap and refresh. With no service playlist,
     * the local one is simply set.
     */
    static void mergePlaylist(Audio63628 activity, Playlist localPlaylist) {
        // Merge the stream and local playlists
        if ((activity.audioService != null) && (localPlaylist != null)) {
            Playlist streamPlaylist = activity.audioService
                    .getPlaylist();
            if (streamPlaylist != null) {
                // If the service already holds the activity's own playlist object, its index is
                // already right, so only the player state is copied.
                if (streamPlaylist != activity.playlist) {
                    if (streamPlaylist.isSamePlaylist(localPlaylist) == false) {
                        return;
                    }
                    int currentIndex = streamPlaylist.getCurrentIndex();
                    // Trusts the service playlist's index only when the local list's item there
                    // matches what the service is actually playing. Otherwise it looks the playing
                    // item up in the local list.
                    if ((localPlaylist.isValidIndex(currentIndex) == false)
                            || (AudioItem.isSame(localPlaylist.getItem(currentIndex),
                                    activity.audioService.getCurrentItem()) == false)) {
                        AudioItem streamItem = activity.audioService.getCurrentItem();
                        if (streamItem != null) {
                            // Match by item first, then by URI
                            currentIndex = localPlaylist.indexOf(streamItem);
                            // Example: the service plays item "b" with index 3, but the local list
                            // has "c" at 3. indexOf finds "b" at 5; if it returns -1, the URI
                            // lookup is tried, and -1 from both leaves the local index as it was.
                            if (currentIndex == -1) {
                                currentIndex = localPlaylist.indexOfUri(streamItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(currentIndex)) {
                        localPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Also runs for the identical-object case, so the list's row indicators reflect
                // the service's state.
                localPlaylist.setPlayerState(activity.audioService.getState());
            }
            // Set the new (local) playlist
            activity.audioService.setPlaylist(localPlaylist);
            // Reset the service player
            activity.audioService.refresh();
        }
    }

    static void refreshPlayPauseButtons(Audio63628 activity, boolean playing) {
        activity.updatePlayPauseButtons(playing);
    }

    /**
     * Looked up once and cached; a missing time_total view makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    static boolean isPositionFallbackEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    static AudioItem clearPendingTrackItem(Audio63628 activity) {
        activity.pendingTrackItem = null;
        return null;
    }

    /**
     * Keeps statusText in step with the visible title. statusText is saved across recreation and
     * compared with the no_track string by the receivers.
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

    static boolean isCacheUpdateEnabled() {
        return false;
    }

    static int resetTrackInfoScrollY(Audio63628 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Asks Audio63628_PlaylistManager to rebuild the playlist from the resource arrays. A playlist
     * built without setTracks, carrying the fixed id and the stored modes, becomes the manager's
     * current playlist. The intent then carries the array resource ids and the JSON file name and
     * asks for a save after expansion. The manager answers with PLAYLIST_EXPANDED or ERROR, which
     * the playlist receiver handles.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.dorvitor.english.Audio63628.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63628_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this).setId("Audio63628/" + "playlist_470565_492409_63628")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        // If the builder returns null, the user is told and the existing playlist is shown again.
        if (playlist != null) {
            Audio63628_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63628_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63628_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63628_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63628_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63628_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // The spinner stays until the receiver calls hideRefreshProgress.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    static TrackInfoTask clearTrackInfoTask(Audio63628 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Returns the stored repeat mode, or OFF when none was saved. A stored value that is not a
     * RepeatMode name makes valueOf throw. The playlist, service and OFF fallbacks below apply
     * only if getSharedPreferences returned null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs
                    .getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Works like getRepeatMode, but reads the play order under PLAYLIST_MODE and defaults to
     * SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            playOrder = PlayOrder.valueOf(prefs
                    .getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL
                            .name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the list scroll position for updateListView, plus the playlist's player state and
     * current index, in this activity's private preferences.
     */
    private void savePlaybackState() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // top is the first visible row's offset in pixels, or 0 when no row is laid out. Together
        // with the index, it lets setSelectionFromTop restore a partly scrolled row.
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Save the page and scroll position
                ed.putInt("listIndex", index);
                ed.putInt("listTop", top);
                // Save the playlist settings
                if (playlist != null) {
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    static void showCurrentTime(Audio63628 activity, String text) {
        activity.setCurrentTime(text);
    }

    /**
     * The main test of whether this screen controls playback: the service must be attached and
     * hold a playlist that isSamePlaylist accepts.
     */
    final boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Does nothing until the current-time view has been found; otherwise it stops the ticker and
     * leaves that view visible.
     */
    static void stopProgressTicker(Audio63628 activity) {
        if ((activity.progressTicker != null)
                && (activity.currentTimeView != null)) {
            activity.progressTicker.stop();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A device with no telephony manager counts as having phone service, so setting a ringtone is
     * refused only when the phone type is reported as NONE.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            result = (phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Builds a text/plain ACTION_SEND intent. With a prepared service, it uses the now-playing
     * text (unless it is the no_track string) and, when the item allows, its URI. Otherwise it
     * describes the local current item. If both give nothing, the screen title is used.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if ((audioService != null) && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if ((trackName != null) && (trackName.length() > 0)
                    && (trackName.equals(getString(R.string.no_track)) == false)) {
                shareText = getString(R.string.listening_to, trackName);
            }
            AudioItem streamItem = audioService.getCurrentItem();
            if ((streamItem != null) && streamItem.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += streamItem.getUri();
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            // Used only when the local current index is not -1.
            shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Shows the spinner on the refresh item. Before the options menu exists, it records the
     * request in progressPending for onCreateOptionsMenu instead.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Finds the seek bar if it is not yet known, then sets its progress to zero and the time text
     * to "0:00".
     */
    static void resetSeekBar(Audio63628 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    /**
     * Also drops any pending request, so a spinner asked for earlier does not appear later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service.
     */
    final void updatePlaybackUi() {
        // Looked up again on every call because onStop nulls the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingPlaylist()) {
                // Seeking is only possible while this playlist is playing
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Use the maximum seek position when the track is prepared
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title if its view has not been found yet
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTimeMs = audioService.getPosition();
                    // A -1 from getPosition or getDuration means the value is unknown and is shown
                    // as "0:00".
                    if (currentTimeMs != -1) {
                        seekBar.setProgress(currentTimeMs);
                        setCurrentTime(TimeFormatter.format(currentTimeMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTimeMs = audioService.getDuration();
                    if (totalTimeMs != -1) {
                        setTotalTime(TimeFormatter.format(totalTimeMs));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The delayed runnable keeps the time moving only while audio is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every enabled refresh; the play/pause buttons are
                // refreshed only in this enabled branch.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener4(
                        this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Writes the current playlist to the JSON file through the playlist manager. The playlist
     * reaches the manager through its static setCurrentPlaylist rather than the intent, so it is
     * set before the service is started.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.dorvitor.english.Audio63628.PlaylistManager.action.SAVE",
                null, this, Audio63628_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63628_playlist.json");
        Audio63628_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    static void startProgressTicker(Audio63628 activity) {
        if (activity.progressTicker != null) {
            activity.progressTicker.start();
        }
    }

    /**
     * Refreshes both indicators from the stored modes, not from the playlist itself.
     */
    static void updateIndicators(Audio63628 activity) {
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }

    static void playFirstTrack(Audio63628 activity) {
        activity.playTrack(0);
    }

    static boolean clearInitialLoad(Audio63628 activity) {
        activity.initialLoad = false;
        return false;
    }

    static PlaylistLoader clearLoadTask(Audio63628 activity) {
        activity.loadTask = null;
        return null;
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
     * Dispatches taps on the playback controls and on the shuffle and repeat boxes, by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vid = v.getId();
            if (vid == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, so pressing play moves
                    // the service off any other playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Resumes from the local current index, or from 0 without a playlist.
                    serviceIntent
                            .putExtra(
                                    "com.dorvitor.english.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist
                                            .getCurrentIndex() : 0);
                    // Player type 0, the same value onStart binds with.
                    serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                    Analytics.sendEvent("Audio", "Play", "Audio63628");
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (vid == R.id.prev) {
                // When this playlist is playing, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    // Same split as prev; the local move is marked as a manual advance.
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (vid == R.id.indicator_shuffle_box) {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and confirms the change
                // with a toast.
                PlayOrder mode = getShuffleMode();
                if (mode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Tapping cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                    // Do nothing
                    break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row's context menu. The item id carries the row's list
     * position, which listOffset turns into a playlist index, and the group id selects the action.
     * Known groups return true even when their guard fails; unknown groups and an item id of -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId != -1) {
            // Example: a long press on list row 2 with listOffset 0 acts on playlist index 2.
            int position = listOffset + itemId;
            switch (item.getGroupId()) {
            case 1:
                if (canSetRingtone) {
                    // Set selected item as ringtone
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (canSetNotification) {
                    // Set selected item as notification sound
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (canSetAlarm) {
                    // Set selected item as alarm sound
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem streamItem = playlist.getItem(position);
                        if (streamItem != null) {
                            // Shares the chosen row's own description, not the now-playing text
                            // that createShareIntent uses.
                            String shareText = describeItem(streamItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to,
                                        ActionBarHelper.getTitle(this,
                                                themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent
                                    .putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(
                                    this,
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
                // Show Track Info dialog
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // The fetch does not start here. showDialog(3) leads to onPrepareDialog,
                        // which reads pendingTrackItem and starts the matching task.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable items that are not live streams can be downloaded.
                    if ((audioItem != null) && audioItem.isCacheable()
                            && audioItem.getType().isLiveStream() == false) {
                        // The bound and unbound paths ask for the same behaviour: this group
                        // passes true for the last argument and for AUTOPLAY, and group 12 passes
                        // false for both.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.getUri(),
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
                        Analytics.sendEvent("Audio", "Play", "Audio63628");
                    }
                }
                break;
            case 12:
                // Download Only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isCacheable()
                            && audioItem.getType().isLiveStream() == false) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.getUri(),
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
                break;
            case 13:
                // Cancel Download
                if ((playlist != null) && (cacheService != null)) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the track.
            case 14:
                playTrack(position);
                Analytics.sendEvent("Audio", "Play", "Audio63628");
                break;
            case 15:
                playTrack(position);
                Analytics.sendEvent("Audio", "Play", "Audio63628");
                break;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    boolean playingPlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    // Pause, like stop below, acts only when the row is the current track of the
                    // playlist the service is playing.
                    if (playingPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18:
                // Rewinds a track. The saved cache position is reset to 0, and if the row is the
                // service's current track, the player also seeks to 0. The rows are redrawn only
                // when something changed.
                boolean needsRefresh = false;
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(
                                    playlist.getItemUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.getUri());
                        } else {
                            Intent intent = new Intent(
                                    "com.dorvitor.english.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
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
                // Returns directly and skips the result = true that the other groups reach.
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Sets up the layout and controls, restores dialog and status state, then either builds the
     * playlist or starts a manager load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflates the music controls into the stub; a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from the music_controls layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // Inflate did not work, so hide the stub
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) view
                        .findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default color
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        // Resolved only once per instance, following the -1 rule on themeId.
        if (themeId == -1) {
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
            BackgroundImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio63628_background_image);
        }
        boolean gettingTrackInfo = false;
        // Restores the track-info fields saved by onSaveInstanceState; a saved pending item means
        // a track-info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may auto-play track 0 in updateListView.
        initialLoad = (savedInstanceState == null);
        // When no manager load is running, expandable arrays are loaded through the manager from
        // the JSON file. Other arrays are turned into a playlist right here and shown.
        if (Audio63628_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63628_track_types,
                    R.array.Audio63628_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge = 0;
                // While a track-info dialog is open or being fetched, the maximum age passed stays
                // 0.
                if ((showingTrackInfo == false) && gettingTrackInfo == false) {
                    // One day
                    maxPlaylistAge = 86400000L;
                }
                Intent intent = new Intent(
                        "com.dorvitor.english.Audio63628.PlaylistManager.action.LOAD",
                        null, this, Audio63628_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63628_playlist" + ".json");
                intent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxPlaylistAge);
                startService(intent);
            } else {
                // Built from the four parallel resource arrays with the stored play order and
                // repeat mode.
                playlist = new PlaylistBuilder(this).setId("Audio63628/" + "playlist_470565_492409_63628").setTracks(this,
                        R.array.Audio63628_track_files,
                        R.array.Audio63628_track_titles,
                        R.array.Audio63628_track_descriptions,
                        R.array.Audio63628_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                updateListView(listView);
            }
        } else {
            // A load is already running. After a restore the saved flags are kept; on a fresh
            // start they are recomputed. The spinner is shown only while an expansion runs.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63628_track_types,
                        R.array.Audio63628_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63628_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds context-menu entries for the long-pressed row. Each entry's item id is the raw row
     * position, and onContextItemSelected adds listOffset again; the group ids match the cases
     * there.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        // Positions outside the playlist get nothing beyond what the superclass added.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // The track-info entry is added only when the row has an item; otherwise the header
            // uses the generic context-menu title.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, // groupId
                            info.position, // itemId
                            ContextMenu.NONE, // order
                            R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires phone service, matching the check in setAsSound.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, // groupId
                        info.position, // itemId
                        ContextMenu.NONE, // order
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, // groupId
                        info.position, // itemId
                        ContextMenu.NONE, // order
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, // groupId
                        info.position, // itemId
                        ContextMenu.NONE, // order
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, // groupId
                        info.position, // itemId
                        ContextMenu.NONE, // order
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 is the track-info view, and 3 is the progress dialog
     * shown while track info loads; onPrepareDialog fills each before it appears.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case 0: {
            result = DialogFactory.create(this);
            break;
        }
        case 2: {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DismissOnClickListener2(this))
                    .setOnCancelListener(
                            new ResetFlagOnCancelListener2(this));
            result = builder.create();
            break;
        }
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new CancelTaskListener2(this));
            result = progressDialog;
            break;
        }
        default: {
            result = super.onCreateDialog(id);
            break;
        }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem
                        .getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // The share provider gets its intent only when the menu is created, so the
                    // intent reflects the playback state at that moment.
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // The refresh item exists only while needRefreshAction is set; a spinner requested before
        // this point is applied now.
        if (needRefreshAction) {
            // Create a "Refresh" action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases what the screen holds: the ticker, any running track-info task, the service
     * reference and the background drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        progressTicker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = listOffset + position;
        // Negative indexes are ignored; any other tapped row is played.
        if (index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play", "Audio63628");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles the options menu. Items the switch leaves with a false result go on to
     * ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();
        switch (itemId) {
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        }
        case R.id.refresh: {
            savePlaybackState();
            expandPlaylist();
            Analytics.sendEvent("Audio", "Refresh", "Audio63628");
            Analytics.trackSecondaryEvent("Audio", "Refresh", null);
            result = true;
            break;
        }
        case R.id.share: {
            startActivity(createShareIntent());
            result = true;
            break;
        }
        // The shuffle items leave result false, so ActionBarHelper and the superclass still see
        // them.
        case R.id.shuffle_mode_on: {
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Repeat items have an effect only when a playlist is present.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        }
        case R.id.goto_current_track: {
            if (playlist != null) {
                AudioService streamService = audioService;
                if (streamService != null && playlist.isSamePlaylist(streamService.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the current track's row by turning the playlist index back into a
                    // list position. With this playlist not on the service, or no current index, a
                    // toast is shown instead.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                    result = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        }
        default: {
            // Do nothing
            break;
        }
        }
        // Short-circuits, so a true result skips ActionBarHelper and the superclass.
        result = result || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saves the scroll position on every pause so updateListView can restore it.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show: dialog 2 gets the stored track fields, dialog 3 starts
     * the track-info fetch, and dialog 0 is handed to DialogFactory.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field below follows the same rule: heading, divider line and text are shown for
            // a non-empty value and hidden otherwise. Only the title is always shown, with
            // track_has_no_title as its fallback.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);

                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after layout has sized
                            // the text.
                            scrollView.post(new ScrollToPositionRunnable4(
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried remotely by URI, assets through an AssetFileDescriptor,
                // and other items by URI. The chosen task is kept in trackInfoTask so onDestroy
                // can cancel it.
                if (item.getType().isLiveStream()) {
                    pendingTrackItem = item;
                    StreamInfoCallback2 callback = new StreamInfoCallback2(
                            this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                            callback);
                    trackInfoTask = task;
                    task.execute(new String[] { item.getUri() });
                } else {
                    pendingTrackItem = item;
                    MediaMetadataCallback2 callback = new MediaMetadataCallback2(
                            this, item);
                    if (item.isAsset()) {
                        MetadataRetrieverTask task = new MetadataRetrieverTask(
                                callback);
                        trackInfoTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String filename = item.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty
                            // or null folder opens the URI as it is.
                            if ((folder != null) && ("".equals(folder) == false)) {
                                filename = folder + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure both references are cleared and the error is reported by
                            // a runnable posted to the handler.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable4(
                                        this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(
                                callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            } else {
                // There was a problem with the selected item, so report it
                if (handler != null) {
                    // A null pending item leads to a posted error message and an analytics event.
                    handler.post(new UnableToGetInfoRunnable(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Each time the menu is shown, checks the submenu items that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the appropriate shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                int id = ((getShuffleMode() == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                item = m.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Select the appropriate repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu m = item.getSubMenu();
            if (m != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = -1;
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
                item = m.findItem(id);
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
        // The lifecycle tracker's restart hook runs only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume once the list exists.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and then dropped, so later resumes keep the user's current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the restart as a configuration change until the next onPause.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the track-info fields and the menu flags that onCreate and
     * onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the ListView state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The pending item is saved only when set; onCreate treats its presence as a fetch in
        // progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is shown and its view exists.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the three receivers and refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if ((serviceConnected == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.dorvitor.english.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if absent, so repeated starts never
        // register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63628$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63628$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63628$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the seek bar and buttons up to date, and disables seeking while no service is
        // attached yet.
        updatePlaybackUi();
        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Unbinds when connected or when a bind is still pending. The receivers are unregistered in the reverse of the order
     * onStart registered them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist on each stop unless the manager is already saving.
        if (playlistExpandable
                && Audio63628_PlaylistManager
                        .isSaving(this) == false) {
            savePlaylist();
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        // Either flag means a bind is outstanding, so unbindService is owed; both are reset so the
        // next onStart binds again.
        if (serviceConnected || bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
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
        // Clear references to views
        trackTitleView = null;
        // Cleared so the next updatePlaybackUi and setTrackTitle look the views up again.
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.syncOptIn(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
