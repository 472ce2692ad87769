/*
 * Shows one fixed audio playlist in a list with playback controls and drives a bound audio player
 * service, a playlist manager service and an audio cache service through intents and direct calls.
 * In onCreate the playlist is either built at once from resource arrays or, when expandable,
 * requested from the manager, whose broadcasts later install it through the playlist receiver.
 * onStart binds the player service and registers three receivers, and onStop saves, unbinds and
 * unregisters them. The activity, its receivers and its service connection share package-visible
 * fields such as playlist, playerService, seekBar and statusText. Shuffle and repeat modes live in
 * shared preferences, so they outlast any one playlist object.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class Audio63476 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value means no playlist
     * receiver is registered.
     */
    private Audio63476$PlaylistManagerReceiver playlistReceiver;

    private View trackInfoView;

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private CacheStateRefreshTask22 cacheRefreshTask;

    /**
     * Scroll offset of the track info dialog. It is taken from the dialog's scroll view in
     * onSaveInstanceState and read back in onCreate after recreation.
     */
    int trackInfoScrollY;

    /**
     * Metadata shown by dialog 2. A null or empty value hides that field's heading, divider and
     * text there. All of them are saved with the instance state and restored in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information dialog 3 should fetch. It is set by the context menu, kept across
     * recreation, and cleared when an asset cannot be opened and in onDestroy.
     */
    AudioItem pendingTrackInfo;
    /**
     * Running metadata task started by onPrepareDialog; it is cancelled with interruption in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * True when the playlist comes from the playlist manager rather than being built in place. It
     * decides whether onStop saves and whether onRestart reports to LifecycleTracker.
     */
    private boolean playlistExpandable;

    /**
     * True only on a fresh start. refreshAdapter consumes it once both playlist and service exist,
     * to decide whether to auto-play the first track.
     */
    boolean needsServiceSync;

    private boolean retainingConfig;

    /**
     * List scroll state handed from onRestoreInstanceState to onResume, then cleared so it is
     * applied only once.
     */
    private Parcelable listState;

    /**
     * Refresh action item whose action view shows the spinner. It is null before the menu is built
     * or when the menu drops the item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a progress request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * show the spinner later; it is kept across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Whether the track info dialog was open; it is saved and restored so a recreated activity
     * knows info was showing.
     */
    boolean showingTrackInfo;

    /**
     * Playlist indexes are list positions plus this value and the reverse subtracts it. It starts
     * at 0 and is not reassigned in this class, so positions and indexes coincide.
     */
    private int listOffset;

    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and it is reused for the
     * action bar and share titles.
     */
    int themeId = -1;

    /**
     * The activity's playlist, replaced by the playlist receivers when the manager publishes one.
     * syncServicePlaylist compares it by identity with the service's playlist.
     */
    Playlist playlist;

    PlaylistLoader playlistLoader;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One reusable toast for mode messages, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Package-visible so the service receiver can move it. It is nulled in onStop and found again
     * by updateSeekBar or the Stopped broadcast.
     */
    SeekBar seekBar;

    TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True once the player connection is up. Together with bindRequested it keeps onStart and
     * playTrack from calling bindService a second time.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * These gate the ringtone, notification and alarm entries both when the context menu is built
     * and when an entry is chosen; all start false.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled gates the context menu share entry; showShareAction keeps or removes the share
     * item in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    boolean blinkHidden = false;

    /**
     * Last text passed to setTrackTitle. Receivers compare it with the no-track string, and it is
     * saved and reapplied on recreation.
     */
    String statusText;

    /**
     * Bound player service. It is null until connected and again after onDestroy, so almost every
     * use is behind a null check or isPlayingPlaylist().
     */
    AudioService playerService;

    private Audio63476$AudioServiceReceiver audioServiceReceiver;

    private Audio63476$SetRingtoneReceiver ringtoneReceiver;

    boolean serviceBound;

    /**
     * When this is null, cache actions are sent as intents that start AudioCacheService instead of
     * direct calls.
     */
    AudioCacheService cacheService;

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; sent as the maximum age of the stored playlist
     * when loading.
     */
    private final static int MAX_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

    /**
     * File the manager loads from and saves to; the same name is used for LOAD, EXPAND and SAVE
     * requests.
     */
    private final static String PLAYLIST_FILE = "Audio63476_playlist.json";

    /**
     * Parallel resource arrays describing the tracks. They go to the builder or the manager, and
     * the types and files arrays decide whether the playlist is expandable.
     */
    private final static int FILES_RESOURCE_ID = R.array.Audio63476_track_files;
    private final static int TITLES_RESOURCE_ID = R.array.Audio63476_track_titles;
    private final static int DESCRIPTIONS_RESOURCE_ID = R.array.Audio63476_track_descriptions;
    private final static int TRACK_TYPES_RESOURCE_ID = R.array.Audio63476_track_types;

    /**
     * Every playlist this activity builds gets this id, both in onCreate and in expandPlaylist.
     */
    private final static String PLAYLIST_ID = "Audio63476/playlist_470565_492409_63476";

    /**
     * Preference keys for the first visible row and its pixel offset. savePlaybackPosition writes
     * them and refreshAdapter reads them.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    private final static String LIST_TOP_KEY = "listTop";

    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; used to report track info errors after onPrepareDialog returns.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private ServiceConnection playerConnection = new PlaybackServiceConnection18(this);

    private ServiceConnection cacheConnection = new CacheServiceConnection48(
            this);

    /**
     * Drives the blinking time while paused. The Paused broadcast starts it, other states stop it,
     * and onDestroy stops it for good.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(
            new BlinkRunnable23(this));

    /**
     * Posted on the seek bar one second after updateSeekBar when the service is playing.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable17(this);

    /**
     * Builds share text for a track. The title is followed by any artist, album and year in
     * parentheses and, when the track asks for it, its URI; a track with no title uses the URI
     * alone. Example: title "Lesson 1", artist "A", year "2000" gives "Lesson 1 (A, 2000)" before
     * it is wrapped in the listening_to string. When there is nothing to say it returns an empty
     * string, so callers can substitute their own fallback.
     */
    private String describeTrack(AudioItem track) {
        String text = "";

        if (track != null) {
            text = track.getTitle();

            /*
             * Append artist, album and year in parentheses when present
             */
            if (text != null && text.length() > 0) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    text = text + " (";

                    // Commas appear only between parts that are present. Example: album "B" and
                    // year "2000" without an artist give " (B, 2000)".
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            text = text + album;
                            if (haveYear) {
                                text = text + ", " + year;
                            }
                        } else if (haveYear) {
                            text = text + year;
                        }
                    }

                    text = text + ")";
                }

                if (track.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + track.getUri();
                }
            } else {
                // With no title the URI stands alone, and a null or empty URI leaves the text
                // empty.
                text = track.getUri();
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = track.getUri();
                }
            }
        }

        return (text.length() == 0) ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and the device can take a ringtone. The first failure is
     * reported with a long toast. If all checks pass, SetRingtoneService gets the track, the
     * playlist folder and the type. The type must be one of the three RingtoneManager types, or
     * getRingtoneTypeName throws while building a message.
     */
    private void setRingtone(int position, int type) {
        boolean haveExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (haveExternalStorage) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }

                if (track != null) {
                    if (track.getType().isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));

                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(this, message, duration);
                        toast.show();
                    } else if (!(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)) {
                        int duration = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, duration);
                        toast.show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            duration);
                    toast.show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            int duration = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(this, message, duration);
            toast.show();
        }
    }

    /**
     * Creates the playlist adapter on first use or hands the existing one the current playlist. It
     * then restores the saved list position and, on a fresh start, may auto-play track 0 once. A
     * null listView makes it do nothing.
     */
    void refreshAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63476));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                int listTop = prefs.getInt(LIST_TOP_KEY, 0);

                // Restores the row and pixel offset from savePlaybackPosition; both default to 0,
                // the top of the list.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // The flag stays set until playlist and service are both present. Whichever later call
            // to this method has both does the one-time check, and then the flag is cleared
            // whether or not playback starts.
            if (needsServiceSync) {
                if (playlist != null && playerService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                    // Auto-start: the service is idle and not already playing this playlist.
                    if (playerService.isIdle()
                            && !playingPlaylist) {
                        playTrack(0);
                    }

                    needsServiceSync = false;
                }
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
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
            }
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, shuffling each
     * on SHUFFLE. It then updates the icon, stores the order name under PLAYLIST_MODE and shows
     * msg if it is non-empty. Each part runs only if its playlist exists, so the stored preference
     * changes even with no playlist.
     */
    private void setShuffleMode(PlayOrder playOrder, String msg) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);

            switch (playOrder) {
                case SHUFFLE:
                    playlist.shuffle();
                    break;
                default:
                    // Do nothing
            }
        }

        Playlist servicePlaylist = null;

        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);

            switch (playOrder) {
                case SHUFFLE:
                    // When hasSameOrder holds, the service's playlist is left as is, so it keeps
                    // the same order as the activity's freshly shuffled one instead of being
                    // shuffled separately.
                    boolean isSamePlaylist = false;
                    if (playlist != null) {
                        isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                    }

                    if (!isSamePlaylist) {
                        servicePlaylist.shuffle();
                    }

                    break;

                default:
                    // Do nothing
            }
        }

        updateShuffleIndicator(playOrder);

        // getShuffleMode reads this value back, and it feeds every playlist built or loaded later.
        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playOrder.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * The repeat mode goes to the service itself and to the activity's playlist, then to the icon
     * and the REPEAT_MODE preference; msg is shown only if it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {

        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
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

    /**
     * Shows pause instead of play only when the caller reports playing and the service holds this
     * playlist. When both buttons exist, exactly one of them is visible.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes position current, gives the service this playlist and starts playback at that index,
     * binding the service too if no connection exists. A list adapter must already be set, and
     * nothing plays when the adapter item or the service is missing.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item comes from the list adapter, so position must be a valid adapter index;
        // playlist indexes and list positions coincide while listOffset is 0.
        AudioItem trackItem = (AudioItem) getListAdapter().getItem(position);

        if (trackItem != null && playerService != null) {
            playerService.setPlaylist(playlist);

            playerService.refresh();

            playerService.setAutoResume(false);

            Intent svc = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());

            svc.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);

            startService(svc);

            /*
             * Force the title view to be looked up again on the next update
             */
            trackTitleView = null;

            // startService alone does not connect. When no connection exists yet, the same intent
            // is used to bind, and bindRequested keeps onStart from binding again.
            if (!serviceConnected) {
                bindRequested = true;

                bindService(svc, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {

        String typeName = "";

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

    /**
     * The time view is looked up lazily and then kept; if the layout lacks it, the call does
     * nothing.
     */
    void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The title is recorded in statusText even when the view is missing, so it is still saved and
     * reapplied on recreation. trackTitleView is found again after playTrack or onStop null it.
     */
    final void setTrackTitle(String title) {

        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this activity's id, stored modes and owner, publishes it as the
     * manager's current playlist, and asks the manager to expand it from the four resource arrays
     * and save the result. The manager answers with PLAYLIST_EXPANDED or ERROR, and both paths
     * hide the progress indicator shown here. If the builder returns null, the user gets a toast
     * and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        String listAction = "com.dorvitor.english.Audio63476.PlaylistManager.action.EXPAND";
        Intent playlistIntent = new Intent(listAction, null,
                getApplicationContext(),
                Audio63476_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);

        Playlist expandedPlaylist = builder
                .setId(PLAYLIST_ID)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();

        if (expandedPlaylist != null) {

            Audio63476_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    FILES_RESOURCE_ID);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    TITLES_RESOURCE_ID);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    DESCRIPTIONS_RESOURCE_ID);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    TRACK_TYPES_RESOURCE_ID);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(playlistIntent);

            showProgressIndicator();
        } else {
            Toast toast = Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG);
            toast.show();

            refreshAdapter(getListView());
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF. Because getString has
     * a default, repeatMode stays null only when the preferences object is null. Then the
     * playlist, then the service, then OFF decide. A stored name must match a RepeatMode constant
     * for valueOf.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());

            repeatMode = RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE: preferences first with SEQUENTIAL as
     * default, then playlist, service and SEQUENTIAL when no preferences object exists.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            String name = prefs.getString(
                    "PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name());

            playOrder = PlayOrder.valueOf(name);
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (playerService != null) {
                playOrder = playerService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Records the first visible row and the pixel top of its view (0 when the list has no
     * children), plus the playlist's player state and current index. These go to getPreferences,
     * the per-activity file, while the modes live in the shared AudioActivity file. It is called
     * from onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();

        View view = getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, listIndex);
                editor.putInt(LIST_TOP_KEY, listTop);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());

                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when service and playlist both exist and the service's playlist is the same
     * playlist. The receivers use it as their gate, and callers use it to know playerService is
     * non-null.
     */
    final boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist;
        if (playerService != null && playlist != null) {
            isPlayingPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
        } else {
            isPlayingPlaylist = false;
        }

        return isPlayingPlaylist;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only the phone type PHONE_TYPE_NONE
     * counts as having none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's now-playing text (unless it is the no-track string) plus the current
     * item's URI when that item asks to be shared. Without a prepared service it falls back to
     * describeTrack on the playlist's current item, and finally to the listening_to string with
     * the action bar title. It returns a text/plain ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if (playerService != null && playerService.isPrepared()) {
            String trackTitle = playerService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem track = playerService.getCurrentItem();

            if (track != null && track.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }

                shareText = shareText + track.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeTrack(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeId));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

        return intent;
    }

    /**
     * The spinner needs the refresh menu item. If the menu is not built yet, the request is kept
     * in progressPending and onCreateOptionsMenu shows it later.
     */
    void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending also drops any request still waiting, so a later menu build does
     * not bring back a spinner that is no longer wanted.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Finds the seek bar again each time and enables it only while the service holds this
     * playlist. With a prepared service it sets max to the duration and sets progress and labels
     * from the position, where -1 shows as 0:00. It also sets the title if its view is unset and,
     * while playing, posts seekUpdater after 1000 ms. Every enabled call attaches a new seek
     * listener and updates the buttons.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());

                    // A null trackTitleView means the title has not been applied since playTrack
                    // or onStop cleared the view.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int seekPosition = playerService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = playerService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new PlaybackSeekListener22(this));

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // Outside this playlist's playback the bar stays visible but cannot be dragged.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The intent carries only the file name. The playlist itself reaches the manager through the
     * static current playlist set just before the request.
     */
    final void savePlaylist() {
        String listAction = "com.dorvitor.english.Audio63476.PlaylistManager.action.SAVE";

        Intent playlistIntent = new Intent(listAction, null, this,
                Audio63476_PlaylistManager.class);

        playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        Audio63476_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistIntent);
    }

    /*
     * Carries the service's current track and state over to a newly loaded
     * playlist and hands that playlist to the service
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service already holds the activity's own playlist object, no index
                // search is done and only the player state is copied.
                if (servicePlaylist != playlist) {
                    // A service playing a different playlist is left alone: the method returns
                    // before handing it the new one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if the new playlist's item there is
                    // the track actually playing. Otherwise the track is searched for in the new
                    // playlist, first as an item and then by URI.
                    if (!newPlaylist.isValidIndex(trackIndex)
                            || !AudioItem.isSame(newPlaylist.getItem(trackIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem track = playerService.getCurrentItem();

                        if (track != null) {
                            trackIndex = newPlaylist.indexOf(track);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(track.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Example: the service is at index 5, but the new playlist's item 5 differs
                    // and the track is found at 3 by URI, so the current index becomes 3. If it is
                    // not found, -1 fails isValidIndex and the new playlist keeps its own index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.setPlayerState(playerService.getState());
            }

            playerService.setPlaylist(newPlaylist);

            playerService.refresh();
        }
    }

    /*
     * Whether the cache service holds a local copy of the given track
     */
    boolean isCached(String uri) {
        // A null or empty URI, or no bound cache service, counts as not cached; otherwise the
        // cache service's path for the URI must exist on disk.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the service this playlist and starts at its
     * current index, or at 0 without a playlist; pause and stop only send intents. Prev and next
     * go through the service when it plays this playlist, and otherwise only move the local
     * current index and redraw the list. Shuffle toggles between the two orders, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);

                    playerService.refresh();

                    Intent svc = new Intent(playerService.getPlayAction(), null,
                            this, playerService.getClass());

                    svc.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    svc.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(svc);

                    Analytics.sendEvent("Audio", "Play", "Audio63476");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent svc = new Intent(playerService.getPauseAction(), null,
                            this, playerService.getClass());

                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent svc = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());

                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // A true isPlayingPlaylist() guarantees playerService is non-null for the intent
                // below.
                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(playerService.getPreviousAction(), null,
                            this, playerService.getClass());

                    startService(svc);
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent svc = new Intent(playerService.getNextAction(), null,
                            this, playerService.getClass());

                    startService(svc);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * The list position travels as the item id and the action as the group id; position plus
     * listOffset gives the playlist index. Groups 1 to 3 set sounds, 4 shares, 6 opens track info,
     * 11 and 12 download with and without autoplay, and 13 cancels a download. Groups 14 and 15
     * play, 16 to 18 pause, stop or rewind only the service's current track, and 19 deletes the
     * cached file. An item id of -1 and any other group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;

            switch (item.getGroupId()) {
                // The enabled flags are checked again here, not only when the menu entries were
                // added.
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setRingtone(index,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);

                            if (track != null) {
                                String shareText = describeTrack(track);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeId));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);

                        if (track != null) {
                            track.getType().isLiveStream();

                            // Dialog 3 is the progress dialog, and onPrepareDialog starts the
                            // metadata task for this pending track.
                            pendingTrackInfo = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Only cacheable, non-live tracks are downloaded. A bound cache
                            // service is called directly; otherwise a DOWNLOAD intent starts the
                            // cache service with the URI and the autoplay choice.
                            if (track.isCacheable()
                                    && !track.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.getUri(), false,
                                            true);
                                } else {
                                    Intent svc = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    svc.putExtra("com.dorvitor.english.extra.FROM_URI",
                                            track.getUri());

                                    svc.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);

                                    startService(svc);
                                }

                                Analytics.sendEvent("Audio", "Play", "Audio63476");
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isCacheable()
                                    && !track.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.getUri(),
                                            false, false);
                                } else {
                                    Intent svc = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    svc.putExtra("com.dorvitor.english.extra.FROM_URI",
                                            track.getUri());

                                    svc.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);

                                    startService(svc);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);

                    Analytics.sendEvent("Audio", "Play", "Audio63476");
                    break;
                case 15:
                    playTrack(index);

                    Analytics.sendEvent("Audio", "Play", "Audio63476");
                    break;
                case 16:
                    if (playerService != null && playlist != null) {
                        // Pausing applies only when the service plays this playlist and the chosen
                        // index is its current track; other rows do nothing.
                        boolean isCurrentTrack = playlist
                                .isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            playerService.refresh();
                            playerService.setAutoResume(false);
                            Intent svc = new Intent(playerService.getPauseAction(),
                                    null, this,
                                    playerService.getClass());
                            startService(svc);
                        }
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack = playlist
                                .isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        if (isCurrentTrack) {
                            playerService.refresh();
                            playerService.setAutoResume(false);
                            Intent svc = new Intent(playerService.getStopAction(),
                                    null, this,
                                    playerService.getClass());
                            startService(svc);
                        }
                    }

                    break;
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean isCurrentTrack = playlist
                                .isSamePlaylist(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);

                        boolean needsRefresh;

                        // Rewinding the current track resets both the player position and the
                        // cache's stored position for its URI. A non-current track can only have
                        // its stored position reset, which needs the cache service. The list is
                        // redrawn whenever either happened.
                        if (isCurrentTrack) {
                            playerService.refresh();
                            playerService.setAutoResume(false);
                            playerService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getItemUri(index), 0);
                            }

                            needsRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                            needsRefresh = true;
                        } else {
                            needsRefresh = false;
                        }

                        if (needsRefresh) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the cache service with the track's URI.
                            if (cacheService != null) {
                                cacheService.deleteFile(track.getUri());
                            } else {
                                Intent svc = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                svc.putExtra("com.dorvitor.english.extra.FROM_URI",
                                        track.getUri());

                                startService(svc);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Inflates the controls, wires the button listeners, sets up the action bar and restores saved
     * state. It then gets the playlist in one of three ways. If the manager is already loading or
     * expanding, the activity waits for its broadcast. If the playlist is expandable, a LOAD
     * request is sent. Otherwise the playlist is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of replacing it with the stub's.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();

            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) musicControls.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }

        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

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
                    R.drawable.audio63476_background_image);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");

            pendingTrackInfo = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // A pending fetch or an open info dialog counts as track info in progress, which makes
            // the LOAD request below use a maximum age of 0 instead of one day.
            trackInfoPending = pendingTrackInfo != null || showingTrackInfo;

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

            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState
                    .getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play; a recreated activity must not restart playback on its
        // own.
        needsServiceSync = savedInstanceState == null;

        // While the manager is busy, a fresh activity works out expandability itself, and a
        // recreated one already restored it. The spinner is shown only while expanding.
        if (Audio63476_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        TRACK_TYPES_RESOURCE_ID, FILES_RESOURCE_ID);
                needRefreshAction = playlistExpandable;
            }

            if (Audio63476_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        } else if (playlistExpandable = Playlist.isExpandable(this,
                TRACK_TYPES_RESOURCE_ID,
                FILES_RESOURCE_ID)) {
            needRefreshAction = true;

            // Uses one day (86,400,000 ms) normally and 0 when track info was in progress.
            long maxAge = showingTrackInfo || trackInfoPending ? 0
                    : MAX_PLAYLIST_AGE;
            String listAction = "com.dorvitor.english.Audio63476.PlaylistManager.action.LOAD";
            Intent playlistIntent = new Intent(listAction, null, this,
                    Audio63476_PlaylistManager.class);

            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

            startService(playlistIntent);
        } else {
            PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);

            playlist = playlistBuilder
                    .setId(PLAYLIST_ID)
                    .setTracks(this, FILES_RESOURCE_ID, TITLES_RESOURCE_ID,
                            DESCRIPTIONS_RESOURCE_ID, TRACK_TYPES_RESOURCE_ID)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName()).build();

            refreshAdapter(listView);
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds only entries that suit the pressed row. The header is the track title, the info entry
     * (group 6) appears only for a non-null track, and the sound and share entries follow their
     * flags. Every entry's item id is the list position, which onContextItemSelected turns back
     * into a playlist index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int trackIndex = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.getTitle());

                menu.add(6, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also depends on hasTelephony().
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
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
     * Dialog 0 comes from DialogFactory, 2 is the track info AlertDialog around trackInfoView, and
     * 3 is the indeterminate progress shown while info loads. Managed dialogs are created once per
     * id, so their contents are filled in onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener = new DialogDismissListener2(
                        this);

                DialogInterface.OnCancelListener onCancelListener = new DialogCancelListener8(
                        this);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                onClickListener)
                        .setOnCancelListener(onCancelListener).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskDialogListener2(
                        this));
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share provider gets its intent when the menu is built, so it describes the track at that
     * moment. The refresh item is kept only when needRefreshAction is set, and any spinner
     * requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)
                        shareItem.getActionProvider();

                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    Intent intent = createShareIntent();
                    actionProvider.setShareIntent(intent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker, cancels the info task, and drops references to the service and to the
     * background image's drawables. The service was already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();


        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackInfo = null;
        playerService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Plays the tapped row. The index is position plus listOffset, and negative indexes are
     * ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position,
            long id) {
        int index = position + listOffset;

        if (index >= 0) {
            playTrack(index);

            Analytics.sendEvent("Audio", "Play", "Audio63476");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Stop, refresh, share and goto always report handled, and the repeat entries do so when a
     * playlist exists. The shuffle entries set the order without a toast and leave handled false.
     * Anything not handled goes to ActionBarHelper and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (playerService != null) {
                    Intent svc = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());

                    startService(svc);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshAdapter can restore it once the
                // expanded playlist arrives.
                savePlaybackPosition();

                expandPlaylist();
                handled = true;

                Analytics.sendEvent("Audio", "Refresh", "Audio63476");

                Analytics.trackSecondaryEvent("Audio", "Refresh", null);

                break;

            case R.id.share:
                Intent intent = createShareIntent();

                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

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
                if (playlist != null) {
                    AudioService currentService = playerService;
                    // isPlayingPlaylist() ensures currentService is non-null. A current index of
                    // -1 means no current track, which falls through to the toast below.
                    if (isPlayingPlaylist() && currentService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(currentService.getPlaylist().getCurrentIndex() - listOffset);
                        handled = true;
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
        }

        handled = handled
                || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // The list position is saved every time the activity leaves the foreground.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, shows the title or track_has_no_title. Each metadata field shows its heading,
     * divider and text together, or hides all three when empty. For dialog 3, starts a metadata
     * task for pendingTrackInfo: remote for live streams, a file descriptor for assets, and a URI
     * load otherwise. Without a pending track it posts an error toast and logs an analytics event.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo) {

                if (trackInfoView != null) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }

                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posting defers the scroll until the dialog's content has been
                                // laid out.
                                scroller.post(new ScrollToOffsetTask22(this, scroller));
                            }
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            if (pendingTrackInfo != null) {
                // Live streams fetch their info remotely from the stream URI; the callback
                // receives the item so results can be matched to it.
                if (pendingTrackInfo.getType().isLiveStream()) {
                    AudioItem item = pendingTrackInfo;

                    pendingTrackInfo = item;
                    TrackInfoCallback12 callback = new TrackInfoCallback12(this, item);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    infoTask = remoteTask;
                    String url = item.getUri();
                    remoteTask.execute(url);
                } else {
                    AudioItem item = pendingTrackInfo;

                    pendingTrackInfo = item;
                    MediaMetadataCallback8 callback = new MediaMetadataCallback8(this, item);

                    if (item.isAsset()) {

                        MetadataRetrieverTask localTask = new MetadataRetrieverTask(callback);
                        infoTask = localTask;

                        try {
                            String filename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;

                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            localTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackInfo = null;

                            Runnable runnable = new TrackInfoErrorRunnable19(this, item);
                            if (handler != null) {
                                handler.post(runnable);
                            }
                        }
                    } else {
                        MetadataLoadTask localTask = new MetadataLoadTask(callback);
                        infoTask = localTask;

                        String filename = item.getUri();

                        localTask.execute(filename);
                    }
                }
            } else {
                Runnable runnable = new ToastErrorRunnable(this);

                if (handler != null) {
                    handler.post(runnable);
                }

                Analytics.trackSecondaryEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        } else if (dialogId == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Each time the menu is shown, checks the shuffle and repeat submenu items that match the
     * stored modes. Any repeat mode not listed checks the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                PlayOrder mode = getShuffleMode();

                int checkedItem;
                if (mode == PlayOrder.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                } else {
                    checkedItem = R.id.shuffle_mode_on;
                }

                MenuItem item = shuffleModeMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode mode = getRepeatMode();

                int checkedItem;
                switch (mode) {
                    case OFF:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatModeMenu.findItem(checkedItem);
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

        // Only the list state is read here; onResume applies it to the list and clears it.
        listState = savedInstanceState
                .getParcelable("listState");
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
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending track and the dialog flag, and the dialog's current
     * scroll offset when it is open. It also saves the metadata strings, the progress and refresh
     * flags, expandability and the title. onCreate reads all of these back except listState, which
     * onRestoreInstanceState handles.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfo);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The offset is read from the live scroll view only while the dialog shows; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                progressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless it is bound or a bind is pending, and registers the player,
     * ringtone and playlist receivers once each; a null field means not registered. It then
     * refreshes the seek bar. onStop removes these receivers, so broadcasts reach the activity
     * only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !bindRequested) {
            bindRequested = true;

            Intent svc = new Intent("com.dorvitor.english.audio.action.START", null,
                    this, AudioService.class);

            svc.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

            bindService(svc, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");

            iFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio63476$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {

                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio63476$SetRingtoneReceiver(this);

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter;
            iFilter = new IntentFilter(
                    "com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            iFilter.addAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.ERROR");

            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio63476$PlaylistManagerReceiver(this);

            if (playlistReceiver != null) {

                registerReceiver(playlistReceiver, iFilter);
            }
        }

        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the cache refresh task, unbinds and unregisters the receivers. It also nulls the
     * title and seek bar views so they are found again after a restart, and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio63476_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds when the connection was established or a bind is still pending. Both flags are
        // reset so the next onStart binds again.
        if (serviceConnected || bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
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

        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
        LifecycleTracker.onStop(this);

        Analytics.syncOptIn(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
