/*
 * Runs a list screen for one fixed playlist of audio tracks, where the user can play, pause, skip,
 * shuffle and repeat tracks, share what is playing, and reach per-track actions such as caching
 * and metadata lookup from a context menu. The playlist is either built here from resource arrays
 * or, when it is expandable, loaded and expanded by a playlist manager service whose results come
 * back through a broadcast receiver. Playback happens in an AudioService that the activity binds
 * in onStart and unbinds in onStop; commands go to it as started-service intents, and its
 * broadcasts drive the seek bar, buttons and title. Shuffle and repeat choices live in shared
 * preferences and are copied onto both the activity's playlist and the service's.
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

public class Audio63625 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Broadcast actions from the audio service; onStart registers the service receiver for all
     * five, and that receiver compares incoming actions against these constants.
     */
    static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String ACTION_POSITION_CHANGED = "com.dorvitor.english.broadcast.POSITION_CHANGED";
    static final String ACTION_STATE_CHANGED = "com.dorvitor.english.broadcast.STATE_CHANGED";
    static final String ACTION_TRACK_CHANGED = "com.dorvitor.english.broadcast.TRACK_CHANGED";
    static final String ACTION_ERROR = "com.dorvitor.english.broadcast.ERROR";

    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state and scroll offset;
     * onCreate reads them back.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Extras on play intents sent to the audio service: the track index to start from and a player
     * type, which this class always sets to 0.
     */
    static final String EXTRA_TRACK_INDEX = "com.dorvitor.english.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.dorvitor.english.extra.PLAYER_TYPE";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Keys for the refresh-progress, refresh-menu and expandable flags, saved and restored with
     * the instance state.
     */
    private static final String EXTRA_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Preference keys for the shuffle and repeat modes, stored in the PREFS_NAME file as enum
     * names and parsed back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.dorvitor.english.AudioActivity";
    private static final String ANALYTICS_LABEL = "Audio63625";
    /**
     * Id given to each playlist this screen builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Audio63625/playlist_470565_492409_63625";
    private static final String PLAYLIST_FILENAME = "Audio63625_playlist.json";

    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ERROR_NO_DATA_CONNECTION = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; onContextItemSelected switches on the group and reads the list
     * position from the item id.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_OFFLINE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_RESET_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_STOP_AND_FORGET_PLAYBACK_POSITION = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOADED_FILE = 19;

    /**
     * -1 means the theme id is not yet resolved; onCreate resolves it once and onStart reuses it.
     */
    int styleId = -1;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string by the service receiver.
     */
    String statusText;
    private View trackInfoView;
    Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstRun = true;

    /**
     * The screen's fixed flag, read by its service connections.
     */
    static boolean isFirstRun() {
        return firstRun;
    }
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private Toast toast = null;

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Package-visible so the receivers can update them directly; onStop nulls seekBar, and the
     * setters look views up again on demand.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The metadata lookup started in onPrepareDialog; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    private SyncPlaybackStateAltTask cacheStateTask;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * bindRequested is set whenever bindService is called. onStart binds only when neither flag is
     * set, and onStop unbinds when either is set, then clears both.
     */
    boolean serviceBound = false;
    boolean cacheBound;
    boolean bindRequested = false;
    /**
     * Gate the ringtone, notification and alarm context items and their handlers; all three start
     * false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the share context item and its handler; shareVisible decides whether the
     * options menu keeps the share action.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Whether the track arrays describe a playlist the manager must expand; it decides loading in
     * onCreate, saving in onStop and tracking in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate on a fresh start and cleared by refreshList once both a playlist and a
     * service are there to decide with.
     */
    boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * progressPending records a request to show expansion progress made while no refresh menu item
     * existed; needRefreshAction decides whether that item is kept in the menu.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    boolean blinkHidden = false;
    /**
     * Added to list positions to get playlist indexes, and subtracted again when scrolling to the
     * current track.
     */
    private int listOffset;
    /**
     * List scroll state from onRestoreInstanceState, held until onResume applies and clears it.
     */
    private Parcelable listState;
    /**
     * Track-info dialog state, kept in fields so onSaveInstanceState can carry it across
     * recreation and onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Created in onStart and nulled in onStop, so null means not registered.
     */
    private Audio63625$AudioServiceReceiver audioServiceReceiver;
    private Audio63625$SetRingtoneReceiver ringtoneReceiver;
    private Audio63625$PlaylistManagerReceiver playlistLoadReceiver;

    /**
     * Created on the thread that builds the activity; onPrepareDialog posts error tasks to it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    PlaylistLoader listTask;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playbackConnection = new PlaybackServiceConnection3(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection9(this);

    /**
     * Blinks the elapsed-time view; the service receiver starts it on Paused and stops it on
     * Playing, Preparing and Stopped.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkVisibilityTask(this));

    /**
     * Posted by updateSeekBar to run one second later while the service is playing.
     */
    Runnable seekBarUpdater = new PlaybackProgressTask(this);

    /**
     * Builds the listening_to text for one item: its title, then in brackets whichever of artist,
     * album and year are non-empty, then the URI if the item allows sharing it. For example, title
     * T with no artist, album A and year Y gives "T (A, Y)". Without a title the URI alone is
     * used, and the share check is skipped. A null item passes an empty argument.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.getTitle();
            if (text == null || text.length() <= 0) {
                // no title from metadata tags
                String s = item.getUri();
                if (s != null && s.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            } else {
                // Got a title from the metadata tags, so the metadata may
                // also include some other useful info.
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean appendArtist = artist != null && artist.length() > 0;
                boolean appendAlbum = album != null && album.length() > 0;
                boolean appendYear = year != null && year.length() > 0;
                if (appendArtist || appendAlbum || appendYear) {
                    text += " (";
                    if (appendArtist) {
                        text += artist;
                        if (appendAlbum) {
                            text += ", " + album;
                        }
                        if (appendYear) {
                            text += ", " + year;
                        }
                    } else if (appendAlbum) {
                        text += album;
                        if (appendYear) {
                            text += ", " + year;
                        }
                    } else if (appendYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.shouldShareUri()) {
                    // Append the track's URI
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist reports as this
     * screen's; most UI handling uses it to ignore playback of other playlists.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Treats the device as phone-capable when the telephony service is missing; otherwise only
     * when its phone type is not PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Builds a plain-text ACTION_SEND intent describing what is playing. With a prepared service,
     * the text comes from its now-playing text, skipped when it equals no_track, plus the current
     * item's URI when that is shareable. Otherwise it describes the playlist's current item. Empty
     * text falls back to the action-bar title.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            // Describe the track that the service reports as now playing
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                // Append the track's URI
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.getUri();
            }
        } else {
            // -1 marks a playlist with no current track, which leaves the text empty.
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeItem(playlist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            // Nothing to describe, so fall back on the activity's title.
            text = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, styleId));
        }

        // create the send intent
        Intent shareIntent =
                new Intent(android.content.Intent.ACTION_SEND);

        // set the type
        shareIntent.setType("text/plain");

        // build the body of the message to be shared
        String msg = text;

        // add the message
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

        return shareIntent;
    }

    /**
     * Sets the ringtone, notification sound, or alarm sound to the selected item.
     *
     * @param index The index of the item to set as the ringtone
     * @param type  The type of sound, ringtone, notification, or alarm, such as
     *              {@link RingtoneManager#TYPE_ALARM}
     */
    private void setRingtoneForItem(int index, int type) {
        // External storage must be mounted, or a toast names the sound type instead.
        // getRingtoneTypeName throws for any type other than the three RingtoneManager types.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {// can read and write files

            if (playlist != null) {
                // An invalid index, or a valid index whose item is null, leaves audioItem null and
                // falls through to the could-not-get-item toast below.
                boolean canSetRingtone = playlist.isValidIndex(index);
                AudioItem audioItem = null;
                if (canSetRingtone) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // only set a ringtone if it's not a live stream
                        if (audioItem.getType().isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                            getRingtoneTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                                // Don't set a ringtone on a device that can't receive calls.
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                // The work goes to SetRingtoneService, with the item, the playlist
                                // folder and the sound type as extras.
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
                                intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                                intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            }
                        }
                    }
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Without external storage no sound can be set.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Constructs a ListAdapter from the audio items in the current playlist.
     * If the ListAdapter is already non-null, simply tells it to reload from
     * the playlist. Restores the list to the saved position.
     *
     * @param listView The list to refresh. If null, does nothing.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63625));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Position saved by saveListPosition under listIndex and listTop; the defaults put the
            // first row at the top.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Auto-play starts track 0 only if the service is idle (stopped) on another
            // playlist, leaving playback that is under way alone. The flag is cleared even when
            // nothing starts, and stays pending until the service and playlist are both present.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() && !isPlaying) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Updates the icon that indicates whether tracks will be shuffled.
     *
     * @param order The current playlist order
     */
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
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the play order for the current playlist and for the playlist in the
     * AudioService, updates the indicator and saves the mode.
     *
     * @param order   The play order to set
     * @param message Short message to display, or null or empty to skip
     */
    private void setPlaylistMode(PlayOrder order, String message) {
        // The activity's playlist is reshuffled each time shuffle is chosen, even if it was
        // already shuffled.
        if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the playlist in the AudioService too
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when its order differs from the
                // activity's, so a service list already in the activity's order keeps it.
                boolean matches = (playlist != null && audioPlaylist.hasSameOrder(playlist));
                if (!matches) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(order);

        // Save the new mode for next time
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, order.name());
                // The stored enum name is what getPlaylistMode reads back.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat icon for the mode; any mode other than ONE_TRACK and ALL_TRACKS shows the
     * off icon.
     */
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

    /**
     * Sets the repeat mode for the AudioService and the current playlist,
     * updates the indicator and saves the mode.
     *
     * @param mode    The repeat mode to set for the current playlist
     * @param message Short message to display, or null or empty to skip
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The service takes the repeat mode directly, while shuffle is applied through the
        // service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        // Save the new mode for next time
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast, created on first use, and swaps its text for each message; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Shows the pause button only when the argument is true and this screen's playlist is the one
     * the service holds; otherwise the play button shows. The two buttons always get opposite
     * visibilities.
     */
    void updatePlayPauseButtons(boolean initialOrActualChange) {
        boolean showPause = (initialOrActualChange && isPlayingPlaylist());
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
     * @param uri The URI of the file to look for
     * @return True if the AudioCacheService has a local copy of the file
     */
    boolean isDownloaded(String uri) {
        // Needs a bound cache service and a non-empty URI; the path to check comes from the cache
        // service.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts playing the track at the specified index in the playlist.
     *
     * @param index The index of the track to play in the playlist
     */
    void playTrack(int index) {
        // The index is stored on the playlist before the service takes the playlist, so the
        // service starts from this track. getListAdapter() is called without a null check, so
        // refreshList must have set the adapter first.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Nulling the title view makes the next updateSeekBar refresh the title from the
            // service, since it sets the title only while this field is null.
            trackTitleView = null;

            // Without a binding, the same intent is used to bind the service and bindRequested is
            // set; with one, the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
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
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is set even when the title view cannot be found, so the title is still saved
     * across recreation.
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

    /**
     * Replaces the manager's current playlist with a newly built one that carries this screen's id
     * and saved modes, then asks the manager service to expand it from the track resource arrays
     * and save the result. The outcome arrives as PLAYLIST_EXPANDED or ERROR at the playlist
     * receiver, which hides the progress shown here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63625.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63625_PlaylistManager.class);
        Playlist newList = new PlaylistBuilder(this).
                setId(PLAYLIST_PATH).
                setLoadMode(PlaylistLoadMode.AUTOMATIC).
                setPlayOrder(getPlaylistMode()).
                setRepeatMode(getRepeatMode()).
                setOwner(getClass().getName()).build();
        if (newList != null) {
            Audio63625_PlaylistManager.setCurrentPlaylist(newList);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63625_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63625_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63625_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63625_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showExpandingProgress();
        } else {
            // If building fails, the list is refreshed with whatever playlist the activity already
            // holds.
            Toast.makeText(Audio63625.this,
                    R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Returns the saved mode, with OFF when none is saved. The fallbacks below run only if the
     * preferences object is null. valueOf throws on a stored name that is not a RepeatMode
     * constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.
                    getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String value = prefs.
                    getString(PREF_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name());
            playOrder = PlayOrder.valueOf(value);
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
     * Stores the first visible row and its pixel offset so refreshList can restore the scroll; for
     * example, row 12 scrolled 30 pixels up is saved as listIndex 12 and listTop -30. With a
     * playlist, its player state and current index are saved too.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listView = getListView().getChildAt(0);
        int listTop = (listView == null) ? 0 : listView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hands the specified playlist to the AudioService. If the service was playing
     * the same playlist, its current item and state are carried over.
     *
     * @param newList The playlist to hand to the service
     */
    void updateServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The comparison uses the activity's playlist field, which may already be newList.
                // A service list that is neither that object nor the same playlist as newList
                // leaves the service untouched.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // For example, if the service is on index 3 and newList's item 3 is the same
                    // item, 3 is kept. Otherwise the item is searched for in newList; if it is not
                    // found, the position becomes -1 and newList keeps its own index.
                    int position = servicePlaylist.getCurrentIndex();
                    // Keeps the service's index only if the new list's item there matches the
                    // service's current item. Otherwise that item is looked up in the new list,
                    // first by item and then by URI.
                    if (!newList.isValidIndex(position) || !AudioItem.isSame(newList.getItem(position),
                            audioService.getCurrentItem())) {
                        // Look the service's current item up in the new playlist,
                        // first by item, then by URI.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newList.indexOf(audioItem);
                            if (position == -1) {
                                position = newList.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newList.isValidIndex(position)) {
                        newList.setCurrentIndex(position);
                    }
                }
                // The service's state is copied onto newList whenever the service has a playlist.
                newList.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newList);
            audioService.refresh();
        }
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
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // Plays from the playlist's current index, or from 0 when there is no
                        // playlist.
                        int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        Analytics.sendEvent("Audio", "Play", ANALYTICS_LABEL);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds another playlist, prev and next only move this
                    // playlist's current index and redraw the list; no playback starts.
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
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
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(AdvanceReason.MANUAL);
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle_box:
                    // Any order other than SEQUENTIAL counts as shuffle and switches back to
                    // SEQUENTIAL.
                    PlayOrder order = getPlaylistMode();
                    if (order == PlayOrder.SEQUENTIAL) {
                        setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                    // step.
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
                    }
                    break;
            }
        }
    }

    /**
     * Is called when a context menu item is selected.
     *
     * @param item The item that was selected
     * @return <code>true</code> if the context menu event was handled, otherwise <code>false</code>
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id carries the list position and the group carries the action; listOffset turns
        // the position into a playlist index. An id of -1 goes to the superclass.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CONTEXT_MENU_PLAY_OFFLINE:
                    if (playlist != null) {
                        // Offline play starts a download with autoplay for cacheable, non-live
                        // items, either through the bound cache service or through a DOWNLOAD
                        // intent when it is not bound.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Audio", "Play", ANALYTICS_LABEL);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play", ANALYTICS_LABEL);
                    break;
                case CONTEXT_MENU_PLAY_NEXT:
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play", ANALYTICS_LABEL);
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing; otherwise nothing is sent.
                    if (audioService != null &&
                            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null &&
                            playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_STOP_AND_FORGET_PLAYBACK_POSITION:
                    // When the item is the service's current track, the service also seeks to 0.
                    // The cached position is reset whenever the cache service is bound, and the
                    // list redraws only if something was done.
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // Cache the zero position
                                audioCacheService.setPosition(playlist.getItemUri(index), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            // Cache the zero position
                            audioCacheService.setPosition(playlist.getItemUri(index), 0);
                            done = true;
                        }
                        if (done) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same checks as offline play, but the download does not start playback.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_RESET_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_DOWNLOADED_FILE:
                    // Deletion goes through the bound cache service, or through a DELETE intent
                    // when it is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    // Nothing to describe, so fall back on the activity's title.
                                    text = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, styleId));
                                }

                                // create the send intent
                                shareIntent =
                                        new Intent(android.content.Intent.ACTION_SEND);

                                // set the type
                                shareIntent.setType("text/plain");

                                // build the body of the message to be shared
                                String msg = text;

                                // add the message
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            gettingTrackInfo = audioItem;
                            // The metadata is fetched when the dialog is prepared
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when its guard skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls layout is swapped into the stub. setInflatedId(View.NO_ID) keeps
        // the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                // Modify track title color
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    int titleColor = 0;
                    try {
                        // A parse failure leaves the title in its layout colour.
                        titleColor = ColorParser.parse("#bebebe");
                        trackTitleView.setTextColor(titleColor);
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // register onClick listener
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton skipPrev = (ImageButton) findViewById(R.id.prev);
        if (skipPrev != null) {
            skipPrev.setOnClickListener(this);
        }

        ImageButton skipNext = (ImageButton) findViewById(R.id.next);
        if (skipNext != null) {
            // register onClick listener
            skipNext.setOnClickListener(this);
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

        // Resolved once here; onStart passes it to ActionBarHelper.updateActionBar.
        if (styleId == -1) {
            styleId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false,
                    homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, styleId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63625_background_image);
        }

        // Restore saved state if possible
        boolean gettingInfo = false;
        // Restores the track-info fields and status text; gettingInfo marks a metadata lookup that
        // was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            gettingInfo = (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.
                    getBoolean(EXTRA_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.
                    getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.
                    getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }

        // Only auto-play on a fresh start, not when state is being restored.
        autoPlayPending = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is loaded from its saved file by the
        // manager service, with results arriving at the playlist receiver; a fixed playlist is
        // built here from the resource arrays and shown at once.
        if (!Audio63625_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63625_track_types, R.array.Audio63625_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist file up to one day old is accepted: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms. While track info is being shown or fetched, the limit is 0
                // instead.
                long maxAge;
                if (!showingTrackInfo && !gettingInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                } else {
                    maxAge = 0;
                }

                // Load playlist
                Intent intent = new Intent("com.dorvitor.english.Audio63625.PlaylistManager.action.LOAD", null,
                        this, Audio63625_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        PLAYLIST_FILENAME);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                playlist = new PlaylistBuilder(this).
                        setId(PLAYLIST_PATH).
                        setTracks(this, R.array.Audio63625_track_files,
                                R.array.Audio63625_track_titles,
                                R.array.Audio63625_track_descriptions,
                                R.array.Audio63625_track_types).
                        setLoadMode(PlaylistLoadMode.AUTOMATIC).
                        setPlayOrder(getPlaylistMode()).
                        setRepeatMode(getRepeatMode()).
                        setOwner(getClass().getName()).build();
                refreshList(listView);
            }
        } else {
            // A restored instance keeps its saved flags; a fresh one recomputes them while the
            // manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63625_track_types, R.array.Audio63625_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63625_PlaylistManager.isExpanding(this)) {
                showExpandingProgress();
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each added item's id is the list position, which onContextItemSelected turns back into
        // an index. The ringtone item also needs a phone-capable device.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + listOffset;
        boolean canSetRingtone = playlist != null && playlist.isValidIndex(index);
        if (canSetRingtone) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(CONTEXT_MENU_TRACK_INFO, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_RINGTONE, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        if (dialogId == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.
                    inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DismissOnClickListener(this)).
                    setOnCancelListener(new DismissOnCancelListener(this)).
                    create();
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new CancelTrackInfoListener(this));
        } else if (dialogId == DIALOG_ERROR_NO_DATA_CONNECTION) {
            dialog = DialogFactory.create(this);
        } else {
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets its intent once, when the menu is built, so it describes what
        // was playing at that moment.
        if (shareVisible) {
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

        // The refresh item is kept only for expandable playlists; progress requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showExpandingProgress();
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
        // Stops the blink ticker and cancels any metadata lookup before dropping the service and
        // background references.
        timeBlinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (audioService != null) {
            audioService = null;
        }
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Play the track that was tapped
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play", ANALYTICS_LABEL);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle items leave handled false, so after setting the mode they also go to
        // ActionBarHelper and the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it when the
                // expanded playlist arrives.
                saveListPosition();

                // Load playlist
                expandPlaylist();

                Analytics.sendEvent("Audio", "Refresh", ANALYTICS_LABEL);
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the helper.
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
                if (playlist != null) {
                    AudioService service = audioService;
                    if (service != null && playlist.isSamePlaylist(service.getPlaylist())
                            && playlist.getCurrentIndex() != -1) {
                        // The current index is turned back into a list position before scrolling;
                        // every other case ends in the no_current_track toast.
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saves the scroll position and current track for the next refreshList.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Each metadata field shows its heading, divider and text only when non-empty, and hides
        // all three otherwise; a missing title shows track_has_no_title.
        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionTask4(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Preparing this dialog starts the lookup. Live streams use a RemoteTrackInfoTask on
            // the URI, assets are opened from the playlist's folder, and other items are loaded by
            // URI. Each task reports through a callback that holds the item.
            AudioItem info = gettingTrackInfo;
            if (info != null) {
                if (info.getType().isLiveStream()) {
                    gettingTrackInfo = info;

                    PlaybackStreamInfoCallback callback =
                            new PlaybackStreamInfoCallback(this, info);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask
                            (callback);
                    trackInfoTask = task;
                    task.execute(info.getUri());
                } else {
                    gettingTrackInfo = info;
                    TrackMetadataCallback callback =
                            new TrackMetadataCallback(this, info);

                    if (info.isAsset()) {
                        // asset
                        MetadataRetrieverTask task = new MetadataRetrieverTask
                                (callback);
                        trackInfoTask = task;
                        try {
                            String path = info.getUri();
                            String container = playlist != null ? playlist.getFolder() : null;
                            // A non-empty folder is prefixed, so folder a and URI b.mp3 give
                            // a/b.mp3.
                            if (container != null && !"".equals(container)) {
                                path = container + "/" + path;
                            }
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // On failure the lookup state is cleared, and the error is posted to
                            // the handler rather than shown during dialog preparation.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(this, info));
                            }
                        }
                    } else {
                        // local file
                        MetadataLoadTask task = new MetadataLoadTask
                                (callback);
                        trackInfoTask = task;
                        task.execute(info.getUri());
                    }
                }
            } else {
                // With no item to look up, a toast task is posted and no lookup starts.
                if (handler != null) {
                    handler.post(new TrackInfoToastTask(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (dialogId == DIALOG_ERROR_NO_DATA_CONNECTION) {
            DialogFactory.prepare(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Update which shuffle mode is checked when menu is opened
                int id;
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Update which repeat mode is checked when menu is opened
                int id;
                RepeatMode mode = getRepeatMode();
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
                MenuItem item = submenu.findItem(id);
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
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list once and then clears it.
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
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfo != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is written only while the dialog is showing; otherwise no
        // scroll key is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_PROGRESS_PENDING, progressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), styleId);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind until onStop unbinds; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!(serviceBound || bindRequested)) {
            bindRequested = true;

            // Bind to the audio service
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only after onStop has cleared it, so repeated
        // starts do not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(ACTION_STATE_CHANGED);
            stateFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            stateFilter.addAction(ACTION_POSITION_CHANGED);
            stateFilter.addAction(ACTION_TRACK_CHANGED);
            stateFilter.addAction(ACTION_ERROR);
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63625$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, stateFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63625$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistLoadReceiver == null) {
            IntentFilter listFilter = new IntentFilter("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_LOADED");
            listFilter.addAction("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            listFilter.addAction("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_SAVED");
            listFilter.addAction("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            listFilter.addAction("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.ERROR");
            listFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistLoadReceiver = new Audio63625$PlaylistManagerReceiver(this);
            if (playlistLoadReceiver != null) {
                registerReceiver(playlistLoadReceiver, listFilter);
            }
        }
        // Refreshes the bar from the service; until the service is bound, the bar is disabled.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio63625_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whenever a bind was requested, then clears both flags so the next onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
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
        if (playlistLoadReceiver != null) {
            unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
        // Dropping the cached views makes the setters and updateSeekBar look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        hideExpandingProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts the progress view on the refresh item, or sets progressPending so onCreateOptionsMenu
     * shows it once the menu exists.
     */
    private void showExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    final void hideExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the bar up again on each call and fills it from the service only while this screen's
     * playlist is the service's; otherwise the bar is disabled. A position or duration of -1 shows
     * 0:00. While playing, seekBarUpdater is posted 1000 ms later. A new change listener is
     * attached on every call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.
                                getNowPlayingText());
                    }
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(this));
                // Uses the service's playing flag, so a prepared but paused track shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands this screen's playlist to the manager through its static current-playlist slot, then
     * starts the SAVE action; the intent itself carries only the filename.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63625.PlaylistManager.action.SAVE", null,
                this, Audio63625_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Audio63625_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
