/*
 * Runs a single audio playlist screen: a list of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls. Playback itself is done by a bound AudioService. The playlist is
 * either built directly from resource arrays or, when expandable, loaded, expanded and saved by
 * the Audio63498_PlaylistManager service, which answers through broadcasts. onStart binds the
 * service and registers three receivers that write service and manager events back into the fields
 * here; onStop unbinds and unregisters them. Shuffle and repeat modes persist in shared
 * preferences and are copied onto both this screen's playlist and the service's.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio63498 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Set to true at load and not reassigned in this class.
     */
    private static boolean enabledFlag = true;

    /**
     * The screen's fixed flag, read by its service connection.
     */
    static boolean isEnabledFlag() {
        return enabledFlag;
    }
    /**
     * Shared by every instance; onCreate asks it whether the action bar shows home-as-up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private Audio63498$PlaylistManagerReceiver playlistReceiver;
    private CacheRefreshTask loadTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate and reset through resetTrackInfoScroll.
     */
    int trackInfoScrollY;
    /**
     * Metadata shown by dialog 2. A null or empty value hides that field's heading, divider and
     * text as a group in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved under GettingTrackInfo so a recreated
     * screen knows a fetch was under way, and it is cleared when an asset can't be opened and in
     * onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist comes through the manager service rather than being built from
     * resources. It decides how onCreate gets the playlist and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state; updateList uses it to auto-play once.
     */
    boolean firstLoad;
    private boolean retainingInstance;
    /**
     * List scroll state passed from onRestoreInstanceState to onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when needRefreshAction
     * is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the menu existed. onCreateOptionsMenu replays it, and it
     * survives recreation.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indices and subtracted to go back. It stays at 0 in
     * this class, so positions and indices coincide.
     */
    private int listOffset;
    /**
     * The playlist this screen shows. It may be null until the direct build in onCreate or a
     * manager broadcast supplies one.
     */
    Playlist playlist;
    PlaylistLoader listLoader;
    /**
     * Package-visible so the receivers can update it. refreshPlaybackControls looks it up again,
     * and onStop clears it.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle. The receivers compare it with the no-track string, and
     * it is saved across recreation.
     */
    String statusText;
    /**
     * The playback service. It is cleared in onDestroy, and code here treats null as not
     * connected.
     */
    AudioService audioService;
    private Audio63498$AudioServiceReceiver audioServiceReceiver;
    boolean audioCacheServiceBound;
    /**
     * When this is null, download and delete fall back to starting AudioCacheService with an
     * intent, while cancel and position resets are skipped.
     */
    AudioCacheService audioCacheService;
    private Audio63498$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 is the unresolved marker; onCreate replaces it with ActionBarHelper's theme id.
     */
    int themeId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused toast, so quick taps replace the shown message instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    /**
     * onStart binds only when both flags are false, and playTrack binds when not connected. onStop
     * unbinds if either flag is set and then clears both.
     */
    boolean serviceConnected = false;
    boolean bindRequested = false;
    /**
     * Each flag controls both whether its context-menu entry is added and whether choosing it does
     * anything.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAvailable = true;
    boolean blinkHidden = false;
    /**
     * Created on the thread that constructs the activity. onPrepareDialog uses it to post
     * track-info fallbacks and failure toasts.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Each connection is created once per activity, so the same instance reaches both bindService
     * and unbindService.
     */
    private ServiceConnection connection = new Audio63498ServiceConnection(this);
    private ServiceConnection audioCacheConnection = new Audio63498CacheConnection(this);
    /**
     * Runs the blink runnable while playback is paused. startBlinking and stopBlinking drive it,
     * and onDestroy stops it.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new Audio63498BlinkRunnable(this));
    /**
     * Posted on the seek bar one second ahead by refreshPlaybackControls while the service is
     * playing.
     */
    Runnable progressRunnable = new Audio63498ProgressUpdater(this);

    // Static helpers used by the receivers and callbacks of this screen.
    static String formatTime(int millis) {
        // The receivers use this to turn a seek position into the label text. "0:00" is written
        // directly wherever the time resets.
        return TimeFormatter.format(millis);
    }

    /**
     * Builds the share line for an item. It takes the title, adds the non-empty parts of artist,
     * album and year in parentheses, then adds the URI when the item asks for it. Example: title
     * Song, artist A, no album, year 1999 gives "Song (A, 1999)". Without a title, the URI alone
     * is used whether or not shouldShareUri is set. A null item yields "". The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * type is one of the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM;
     * getSoundTypeName throws for any other value. The checks run in this order: storage, playlist, item, live
     * stream, telephony. Only the first one that fails shows its toast.
     */
    private void setTrackAs(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work, and SetRingtoneReceiver is registered
                        // for its RINGTONE_SET and ERROR actions. The playlist folder travels with
                        // the item.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Does nothing without a list view. Otherwise it creates the adapter on first use or swaps the
     * playlist into the existing one, then restores the scroll position stored by
     * saveListPosition. getPreferences is private to this activity and separate from the
     * AudioActivity preferences that hold the modes.
     */
    private void updateList(ListView view) {
        if (view != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63498));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                // The position is restored after the adapter is set, so the selection applies to
                // the current rows.
                getListView().setSelectionFromTop(index, top);
            }
            // Auto-play is tried only once per fresh creation. Playback starts at track 0 if the
            // service is idle and not on this playlist.
            if (firstLoad && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() && !isCurrent) {
                    playTrack(0);
                }
                firstLoad = false;
            }
        }
    }

    /**
     * Static wrappers like this give the receivers and callbacks access to private methods of the
     * activity.
     */
    static void refreshList(Audio63498 audio, ListView view) {
        audio.updateList(view);
    }

    private void updateShuffleIndicator(PlayOrder order) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (order) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the screen's playlist, reshuffling it for SHUFFLE. The service's
     * playlist gets the same order, and for SHUFFLE it is reshuffled only when there is no local
     * playlist or its order differs from the local one. Afterwards the indicator updates,
     * PLAYLIST_MODE is stored and a non-empty message is toasted.
     */
    private void setShuffleMode(PlayOrder order, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name and read back by getShuffleMode with valueOf, so renaming a
                // PlayOrder constant makes old stored values throw.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * The mode goes to the service itself rather than to its playlist, then to this screen's
     * playlist. The indicator, the stored REPEAT_MODE and the optional toast follow the same
     * pattern as setShuffleMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing is requested and the service is on this playlist. A
        // service playing another screen's playlist therefore shows play here. Exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * True only when a cache service is connected, the URI is non-empty and the file path the
     * cache service maps it to exists. Without a cache service it reports false.
     */
    static boolean isCached(Audio63498 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Marks the index current on this playlist, hands the playlist to the service and starts
     * playback of that index by intent. getListAdapter() is dereferenced before any null check, so
     * the adapter has to be set by updateList first.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackControls take the title
            // from the service again.
            trackTitleView = null;
            // Binds only if not already connected; bindRequested stops onStart from binding a
            // second time. BIND_AUTO_CREATE creates the service if it is not running.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, connection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    /**
     * Hands a new copy of the playlist to the service while keeping which item is current and the
     * player state. If the service holds a different playlist, it returns without touching the
     * service. If the service holds this very object, only the state is copied. Example: the
     * service's index is 4, but in the new copy the playing item sits at 6. Index 4 fails the
     * isSame check, indexOf finds 6, and 6 becomes current.
     */
    static void syncServicePlaylist(Audio63498 audio, Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            Playlist current = audio.audioService.getPlaylist();
            if (current != null) {
                if (current != audio.playlist) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only when it is set and points at the
                    // item actually playing in the new playlist. Otherwise the playing item is
                    // looked up in the new playlist, first by item and then by URI.
                    if (!playlist.isValidIndex(index)
                            || !AudioItem.isSame(playlist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            // A URI match is the second chance when the item isn't found as an
                            // object in the new copy.
                            if (index == -1) {
                                index = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index still at -1 leaves the new playlist's own current index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.setPlayerState(audio.audioService.getState());
            }
            audio.audioService.setPlaylist(playlist);
            audio.audioService.refresh();
        }
    }

    static void showPlayingState(Audio63498 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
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
     * Maps the RingtoneManager types used by setTrackAs to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Clears the item whose info was being fetched; the return value is always null.
     */
    static AudioItem clearTrackInfoItem(Audio63498 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * statusText changes even if the title view can't be found, so the latest text is still saved
     * and compared by the receivers.
     */
    final void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static int resetTrackInfoScroll(Audio63498 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Puts a playlist built without tracks, carrying the stored modes, into the manager's slot. It
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file,
     * with the spinner showing meanwhile. If the builder returns null, it toasts and redraws the
     * list with the current playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63498_PlaylistManager.class);
        // Same id and owner as the direct build in onCreate, so both paths describe the same
        // playlist.
        Playlist expanded = new PlaylistBuilder(this).setId("Audio63498/playlist_470565_492409_63498")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (expanded != null) {
            Audio63498_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63498_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63498_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63498_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63498_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63498_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    static TrackInfoTask clearTrackInfoTask(Audio63498 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Reads REPEAT_MODE from the AudioActivity preferences, defaulting to OFF. The playlist and
     * service fallbacks apply only when the preferences object is null, because valueOf returns a
     * value or throws. A stored name that matches no RepeatMode constant throws
     * IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder order = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            order = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlayOrder();
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Stores the first visible row and its pixel offset, which updateList reads back with
     * setSelectionFromTop. It also stores the playlist's state and current index when a playlist
     * exists. The offset is 0 when the list has no child views.
     */
    private void saveListPosition() {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    static void showCurrentTime(Audio63498 audio, String text) {
        audio.setCurrentTime(text);
    }

    final boolean isPlayingThisPlaylist() {
        // True only when both sides exist and isSamePlaylist matches them. The two playlists may
        // be different objects, as syncServicePlaylist shows.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the ticker and shows the current time, only once the current-time view has been looked
     * up; otherwise it does nothing.
     */
    static void stopBlinking(Audio63498 audio) {
        if (audio.timeBlinker != null && audio.currentTimeView != null) {
            audio.timeBlinker.stop();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PHONE_TYPE_NONE means no telephony. A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the service is prepared, the text is its now-playing text (unless that is empty or the
     * no-track text) plus the item's URI when the item shares it. Example: now-playing X with a
     * sharing item at URI u gives listening_to(X) followed by a space and u. Otherwise the
     * playlist's current item is described, and an empty result falls back to the screen title.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = describeTrack(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Before the options menu exists there is no refresh item to spin. The request is then kept in
     * refreshPending and replayed by onCreateOptionsMenu, and it is also saved across
     * recreation.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Unlike the other timing helpers, this one looks the seek bar up if needed. It then zeroes
     * both the bar and the time label.
     */
    static void resetProgress(Audio63498 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        audio.setCurrentTime("0:00");
    }

    /**
     * refreshPending is cleared even without a menu item, so an earlier request won't make the
     * spinner reappear when the menu is built.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Everything is re-read from the service. The seek bar is enabled only when the service is on
     * this playlist, and max and progress come from duration and position. A value of -1 shows as
     * 0:00. The title is filled in if the view was dropped by playTrack or onStop. A new
     * SeekBarProgressListener is attached on each call.
     */
    final void refreshPlaybackControls() {
        // Looked up afresh on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max is set before progress, since a ProgressBar clamps progress to its
                    // current max.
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress runnable is only posted while playing; a paused or stopped
                    // service keeps a static bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static slot and asks the manager to write
     * it. The file name matches the one onCreate loads from and expandPlaylist saves to.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63498.PlaylistManager.action.SAVE", null, this,
                Audio63498_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63498_playlist.json");
        Audio63498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static void startBlinking(Audio63498 audio) {
        if (audio.timeBlinker != null) {
            audio.timeBlinker.start();
        }
    }

    /**
     * Both modes come from preferences, so the indicators show the stored values even before a
     * playlist exists.
     */
    static void refreshModeIndicators(Audio63498 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio63498 audio) {
        audio.playTrack(0);
    }

    /**
     * Turns off the one-time auto-play in updateList; the return value is always false.
     */
    static boolean clearFirstLoad(Audio63498 audio) {
        audio.firstLoad = false;
        return false;
    }

    static PlaylistLoader clearListLoader(Audio63498 audio) {
        audio.listLoader = null;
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
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Pause and stop go to the service whatever playlist it holds. Previous and next go
     * to the service only when it is on this playlist; otherwise they just move the local current
     * index and redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.sendEvent("Audio", "Play", "Audio63498");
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap moves from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the
                // new mode.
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

    /**
     * Item ids are adapter positions as added in onCreateContextMenu, so listOffset is added back
     * to get the playlist index. Groups 1–3 map to the RingtoneManager types, group 4 shares and
     * group 6 shows track info. onCreateContextMenu here adds only those groups; groups 11–19 are
     * handled here as well.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            // With listOffset 0, the item id for row 5 selects playlist index 5.
            int index = listOffset + itemId;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(index);
                            if (selected != null) {
                                String text = describeTrack(selected);
                                String shareText = text.length() == 0
                                        ? getString(R.string.listening_to,
                                                ActionBarHelper.getTitle(this, this.themeId))
                                        : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            selected.getType().isLiveStream();
                            trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 differ only in autoplay: true here and false in 12, both as the
                // direct call's last argument and as the AUTOPLAY extra of the intent fallback.
                // Items that aren't cacheable, and live streams, are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", selected.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63498");
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null && selected.isCacheable() && !selected.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selected.getUri(), false, false);
                                // Leaving the switch here skips the intent fallback once the
                                // connected cache service has taken the download.
                                break;
                            }
                            Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvitor.english.extra.FROM_URI", selected.getUri());
                            intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63498");
                    break;
                case 15:
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63498");
                    break;
                case 16:
                    // Pause and stop act only when the service is on this playlist and the chosen
                    // row is its current item; any other row is ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the service's current track, the player seeks to 0 and the cached position
                // resets to 0. For any other track, only the cached position resets. The list
                // redraws only when one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.getUri());
                                break;
                            }
                            Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dorvitor.english.extra.FROM_URI", selected.getUri());
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass's answer directly instead of reporting
                    // the item as handled.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the music controls, wires the click listeners, sets up the action bar and
     * background, and restores saved state. It then gets the playlist: from the manager service
     * when the playlist is expandable and the manager isn't already busy, or built directly from
     * resources. While the manager is already loading or expanding, this instance starts no
     * request and waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default colour if the value cannot be parsed.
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
        // -1 means the theme hasn't been resolved yet.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.setupActionBar(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, supportActionBar, themeId);
        }
        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63498_background_image);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo is true when a fetch was under way (GettingTrackInfo was saved)
            // or the info dialog was showing.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null ? true : wasShowing;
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
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A recreation carries a bundle, so firstLoad stays false and a rotation does not trigger
        // auto-play.
        firstLoad = bundle == null;
        if (!Audio63498_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63498_track_types,
                    R.array.Audio63498_track_files);
            if (playlistExpandable) {
                this.needRefreshAction = true;
                // Reuse a saved playlist for up to a day unless track info is being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                // PlaylistManagerReceiver handles the answer. PLAYLIST_LOADED shows the loaded
                // playlist, and PLAYLIST_NOT_LOADED calls expandPlaylist.
                Intent intent = new Intent("com.dorvitor.english.Audio63498.PlaylistManager.action.LOAD", null, this,
                        Audio63498_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63498_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A playlist that isn't expandable needs no service round trip and is shown at
                // once.
                playlist = new PlaylistBuilder(this).setId("Audio63498/playlist_470565_492409_63498")
                        .setTracks(this, R.array.Audio63498_track_files,
                                R.array.Audio63498_track_titles,
                                R.array.Audio63498_track_descriptions,
                                R.array.Audio63498_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                updateList(listView);
            }
        } else {
            // A fresh instance arriving mid-load recomputes the flags; a restored one keeps the
            // values read from the bundle.
            if (bundle == null) {
                this.needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63498_track_types, R.array.Audio63498_track_files);
            }
            if (Audio63498_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * The item id is the adapter position, and the group id names the action for
     * onContextItemSelected. Nothing is added for an index outside the playlist. The ringtone
     * entry needs telephony, just as setTrackAs refuses ringtones without it.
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
            if (ringtoneEnabled && hasTelephony()) {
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
     * Dialog ids: 0 comes from DialogFactory, 2 is the track info result and 3 is the progress
     * shown while metadata is fetched. Dialog 2 is inflated once and filled in onPrepareDialog
     * each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                // The view is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new ClearFlagOnClickListener(this))
                        .setOnCancelListener(new ClearFlagOnCancelListener(this)).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelMetadataOnCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider's intent reflects the state when the menu is created. The refresh item is
     * kept only when needRefreshAction is set, and any pending spinner is replayed onto it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater supportMenuInflater = getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(supportMenuInflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker and cancels any metadata task with interruption. It also drops the fetch
     * item and the service reference and removes the background drawables from the image view.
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

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Only negative indices are skipped; validity against the playlist size is not checked
        // here.
        int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play", "Audio63498");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * A result of 1 marks the item handled. For 0, ActionBarHelper and then the superclass get a
     * chance. The shuffle items apply their change and still return 0, while the repeat items
     * return 0 only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int result;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                result = 1;
                break;
            case R.id.refresh:
                // The list position is saved first, so updateList can restore it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63498");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                result = 1;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = 1;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                result = 0;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                result = 0;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = 1;
                    break;
                }
                result = 0;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = 1;
                    break;
                }
                result = 0;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = 1;
                    break;
                }
                result = 0;
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = this.audioService;
                    if (service != null && playlist.isSamePlaylist(service.getPlaylist())
                            && playlist.getCurrentIndex() != -1) {
                        // The playlist index goes back to a list position by subtracting
                        // listOffset.
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        result = 1;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = 1;
                break;
            default:
                result = 0;
                break;
        }
        return result != 0 || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)
                ? true : handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saved on every pause, so the next updateList reopens the list at the same row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, it fills or hides each metadata field group. For dialog 3, it starts a
     * metadata fetch for trackInfoItem. Live streams use a remote lookup, assets use a retriever
     * over the opened asset file, and anything else uses a loader given the URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set; otherwise the dialog keeps its
            // earlier content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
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
                            // Scrolling is posted so it runs after the new text has been laid out.
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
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
        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    Audio63498StreamInfoCallback callback = new Audio63498StreamInfoCallback(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    trackInfoItem = item;
                    ShowTrackInfoCallback callback = new ShowTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The asset path is relative to the playlist folder when one is set.
                            // Example: folder audio and uri a.mp3 give audio/a.mp3, and an empty
                            // or null folder uses the uri as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset can't be opened, the fetch state is cleared and
                            // ShowTrackInfoFallback is posted with the item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item to fetch, a failure toast runnable is posted and the error is
                // tracked.
                if (handler != null) {
                    handler.post(new TrackInfoFailureToast(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Each time the menu opens, the submenu entry matching the stored mode is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // The list state is applied later in onResume.
        listState = bundle.getParcelable("listState");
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
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back; the key names must match those in onCreate and
     * onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        listState = getListView().onSaveInstanceState();
        bundle.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog only while it is showing;
                // otherwise the last stored value is saved.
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless already connected or pending, registers the three receivers
     * once each, then refreshes the controls. audioService may still be null here while a bind is
     * pending; refreshPlaybackControls then just disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            // Player type 0, the same value the play button sends.
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new Audio63498$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new Audio63498$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63498.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new Audio63498$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackControls();
        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * unbinds, unregisters the receivers and drops cached views, so the next onStart starts from
     * scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio63498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds when connected or while the bind is pending and resets both flags, so the next
        // onStart binds again.
        if (serviceConnected || bindRequested) {
            unbindService(connection);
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
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these forces fresh lookups. The next refreshPlaybackControls therefore takes
        // the title from the service again.
        trackTitleView = null;
        seekBar = null;
        // Clears refreshPending as well, so a spinner request is not carried past the stop.
        hideProgressIndicator();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
