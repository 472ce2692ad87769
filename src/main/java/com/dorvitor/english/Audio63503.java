/*
 * Runs a playlist screen: it builds or loads a Playlist, shows it in a list, and drives
 * AudioService playback through direct calls on the bound service and start intents, with
 * AudioCacheService for downloads. When the track list holds a playlist file,
 * Audio63503_PlaylistManager loads it in onCreate, expands it after a not-loaded reply or a
 * refresh, and saves it in onStop. Most controls first compare this playlist with the service's
 * through isPlayingPlaylist and act on the service only when they match. Shuffle and repeat modes
 * are read back from shared preferences each time they are needed.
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
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.io.IOException;

/**
 * The "Emergency Phrases" playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and has Audio63503_PlaylistManager load, expand and save its playlist when the
 * track list holds a playlist file; the results come back through its two receivers, which are
 * registered from onStart to onStop.
 */
public class Audio63503 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Given to both playlist builders, the direct one in onCreate and the empty one in
     * expandPlaylistFile.
     */
    private static final String PLAYLIST_ID = "Audio63503/playlist_470565_492409_63503";
    /**
     * The file the manager loads from, saves to and expands into.
     */
    private static final String PLAYLIST_FILE = "Audio63503_playlist.json";
    private static final String MANAGER = "com.dorvitor.english.Audio63503.PlaylistManager";
    /**
     * Prefix of every extra key sent to the manager; the key name is appended, as in EXTRA +
     * "FILENAME".
     */
    private static final String EXTRA = "com.dorvitor.english.PlaylistManager.extra.";
    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlayOrder and
     * setRepeatMode and read by loadPlayOrder and loadRepeatMode.
     */
    private static final String PREFS = "com.dorvitor.english.AudioActivity";
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static HomeAsUpHelper homeAsUp = new HomeAsUpHelper();

    /** The screen's index in the launcher's list, looked up once in onCreate. */
    private int themeId = -1;
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new AudioServiceBinding(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection5(this);
    /**
     * Set when bindService is called and cleared in onStop, so onStart binds at most once per
     * start and onStop unbinds only a binding it asked for.
     */
    private boolean bindRequested;
    private boolean cacheBindRequested;
    /**
     * These three flags gate the ringtone, notification and alarm entries, both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private Audio63503$AudioServiceReceiver audioServiceReceiver;
    private Audio63503$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null-checked before use in each method here, or used only after isPlayingPlaylist, which
     * needs it non-null, has returned true.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * Cleared in onStop together with bindRequested; onStart skips binding while it is set.
     */
    boolean serviceConnected;
    boolean cacheBound;
    Playlist playlist;
    /** True when the track list holds a playlist file: it is then loaded, expanded and saved. */
    boolean playlistExpandable;
    /** Set when onCreate gets no saved state: the first track then plays once the list is shown. */
    boolean initialLoad;
    SeekBar seekBar;
    TextView toggleView;
    /** Which way the next blink turns the current time while paused. */
    boolean blinkHidden;
    /**
     * Started by showPaused(true), stopped by showPaused(false) and by onStop.
     */
    ProgressTicker2 ticker = new ProgressTicker2(new ToggleVisibilityTask(this));
    /**
     * Posted on the seek bar one second ahead by updateSeekBar while playing; updateSeekBar and
     * onStop remove any pending post first.
     */
    Runnable progressUpdater = new Audio63503ProgressUpdater(this);
    /**
     * The menu's refresh entry: null until onCreateOptionsMenu finds it, and null again after
     * onStop.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshing call made while refreshItem was null, so onCreateOptionsMenu can
     * show the progress once the item exists.
     */
    private boolean progressPending;
    private View trackInfoView;
    /** The track whose info dialog 3 is fetching; kept across recreation. */
    AudioItem pendingItem;
    /**
     * The running track info lookup, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * showingTrackInfo and the trackInfo fields below are written in onSaveInstanceState and read
     * back in onCreate, so dialog 2 can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoComment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The controls must be inflated from the stub before the findViewById calls below, which
        // would return null for views still inside the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.inflate();
        // All six control views share this activity as click listener; onClick tells them apart by
        // id.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
            findViewById(id).setOnClickListener(this);
        }
        toggleView = (TextView) findViewById(R.id.time_current);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener2(this));
        Analytics.initTrackers(this);
        themeId = ActionBarHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.setupActionBar(actionBar, false, homeAsUp.shouldUseHomeAsUp(this, "button_grid"));
        ActionBarHelper.applyTheme(this, actionBar, themeId);
        registerForContextMenu(getListView());
        BackgroundImageLoader.load((ImageView) findViewById(R.id.background_image), getResources(),
                R.drawable.audio63503_background_image);
        // Keys match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoComment = savedInstanceState.getString("TrackInfoComment");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
        }
        initialLoad = savedInstanceState == null;
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63503_track_types,
                R.array.Audio63503_track_files);
        // While the manager is already loading or expanding, no new request is sent; only an
        // expansion shows progress here.
        if (Audio63503_PlaylistManager.isLoadingOrExpanding(this)) {
            if (Audio63503_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else if (playlistExpandable) {
            // The reply to LOAD comes as a broadcast to playlistManagerReceiver, which is
            // registered in onStart.
            Intent intent = new Intent(MANAGER + ".action.LOAD", null, this, Audio63503_PlaylistManager.class);
            intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
            // The max age is 0 while track info is showing or being fetched, otherwise 86400000
            // ms, which is 24 hours.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", showingTrackInfo || pendingItem != null ? 0L : 86400000L);
            startService(intent);
        } else {
            // With no playlist file the playlist is built at once from the resource arrays, with
            // the stored play order and repeat mode, and shown.
            playlist = new PlaylistBuilder(this).setId(PLAYLIST_ID)
                    .setTracks(this, R.array.Audio63503_track_files, R.array.Audio63503_track_titles,
                            R.array.Audio63503_track_descriptions, R.array.Audio63503_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(loadPlayOrder())
                    .setRepeatMode(loadRepeatMode()).setOwner(getClass().getName()).build();
            showPlaylist();
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        // serviceConnected also skips the bind when a connection is already up.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A fresh receiver each start; onStop unregisters this same instance, so each onStart
        // needs one matching onStop.
        audioServiceReceiver = new Audio63503$AudioServiceReceiver(this);
        registerReceiver(audioServiceReceiver, filter);
        filter = new IntentFilter(MANAGER + ".broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + ".broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + ".broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new Audio63503$PlaylistManagerReceiver(this);
        registerReceiver(playlistManagerReceiver, filter);
        // With no service reference yet, this only disables the seek bar and shows the play
        // button.
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving or expanding, since an expansion
        // sent by expandPlaylistFile also saves afterwards (SAVE_AFTER_EXPANDING).
        if (playlistExpandable && playlist != null && !Audio63503_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        // Resetting the request flags lets the next onStart bind again.
        if (bindRequested) {
            unbindService(audioConnection);
            bindRequested = false;
            serviceConnected = false;
        }
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
        }
        // These must pair with the registrations in onStart; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistManagerReceiver);
        ticker.stop();
        seekBar.removeCallbacks(progressUpdater);
        // The item belongs to the menu of this start; with it cleared, showRefreshing only sets
        // progressPending until the menu is created again.
        refreshItem = null;
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LifecycleTracker.onRestart();
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        // Cancels a lookup still running when the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the value
        // restored in onCreate is written back unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoComment", trackInfoComment);
    }

    /** Shows the playlist in the list; on a fresh start it plays the first track if nothing plays. */
    void showPlaylist() {
        // The first call creates the adapter; later calls point it at the current playlist, which
        // the manager receiver may have replaced.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63503));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
        // Autoplay needs a fresh start, a playlist and a service. If the service is still missing,
        // initialLoad stays set and a later call can still start playback.
        if (initialLoad && playlist != null && audioService != null) {
            // Only an idle service not already holding this playlist starts track 0; playback that
            // is running is left alone.
            if (audioService.isIdle() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                playTrack(0);
            }
            initialLoad = false;
        }
        updateIndicators();
    }

    /** Hands a newly loaded or expanded playlist to the service when the service plays this one. */
    void syncServicePlaylist() {
        // Runs only when the service holds the same playlist. The new instance takes over the
        // index of the service's current item (-1 when there is none) and the player state, then
        // replaces the service's copy.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            AudioItem current = audioService.getCurrentItem();
            playlist.setCurrentIndex(current != null ? playlist.indexOf(current) : -1);
            playlist.setPlayerState(audioService.getState());
            audioService.setPlaylist(playlist);
            audioService.refresh();
        }
    }

    /**
     * Sets the index, hands the playlist to the service and refreshes it before the play intent
     * with TRACK_INDEX is started. Does nothing while the playlist or service is missing.
     */
    private void playTrack(int position) {
        if (playlist != null && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
            startService(intent);
            Analytics.sendEvent("Audio", "Play", "Audio63503");
        }
    }

    /**
     * Commands go out as start intents carrying the action the service supplies; nothing is sent
     * while audioService is null.
     */
    private void sendToService(String action) {
        if (audioService != null) {
            audioService.setAutoResume(false);
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    /** Follows the service: seek bar, times, title and the play or pause button. */
    void updateSeekBar() {
        // here is true only when the service holds this playlist; otherwise the seek bar is
        // disabled and the play button shown.
        boolean here = isPlayingPlaylist();
        seekBar.setEnabled(here);
        seekBar.removeCallbacks(progressUpdater);
        if (here && audioService.isPrepared()) {
            // A negative position is clamped to 0, so -1 shows 0:00.
            int position = Math.max(audioService.getPosition(), 0);
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(audioService.getDuration()));
            setTrackTitle(audioService.getNowPlayingText());
            if (audioService.isPlaying()) {
                // The progress updater is scheduled only while playing, one second ahead.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        showPlaying(here && audioService.isPlaying());
    }

    void showPlaying(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    void setCurrentTime(String time) {
        toggleView.setText(time);
    }

    void setTrackTitle(String title) {
        ((TextView) findViewById(R.id.track_title)).setText(title);
    }

    /** The blink while paused: on with Paused, off (time shown) otherwise. */
    void showPaused(boolean paused) {
        if (paused) {
            ticker.start();
        } else {
            ticker.stop();
            toggleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False whenever either side is missing; otherwise the answer comes from isSamePlaylist
     * against the service's playlist.
     */
    boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing preference falls back to SEQUENTIAL; valueOf throws IllegalArgumentException on a
     * stored name that is not a PlayOrder constant.
     */
    PlayOrder loadPlayOrder() {
        return PlayOrder.valueOf(getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * A missing preference falls back to OFF, and the same valueOf rule applies.
     */
    RepeatMode loadRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Applies the order to this playlist and, when it is another instance, to the service's
     * playlist. SHUFFLE also reshuffles each list, SEQUENTIAL only sets the order; the choice is
     * then committed for updateIndicators to read back.
     */
    private void setPlayOrder(PlayOrder order, int message) {
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // If both refer to one object the array becomes {playlist, null}, so a shared list is
        // shuffled once and the null is skipped.
        for (Playlist list : new Playlist[] { playlist, servicePlaylist != playlist ? servicePlaylist : null }) {
            if (list != null) {
                list.setPlayOrder(order);
                if (order == PlayOrder.SHUFFLE) {
                    list.shuffle();
                }
            }
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", order.name()).commit();
        updateIndicators();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The repeat mode is set on the service itself and on this playlist, then stored.
     */
    private void setRepeatMode(RepeatMode mode, int message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        updateIndicators();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The icons follow the stored preferences, not a playlist, so they are right even before any
     * playlist exists.
     */
    void updateIndicators() {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(loadPlayOrder() == PlayOrder.SHUFFLE
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        RepeatMode mode = loadRepeatMode();
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(mode == RepeatMode.ONE_TRACK
                ? R.drawable.ic_indicator_repeat_one : mode == RepeatMode.ALL_TRACKS
                ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
    }

    /** Has the manager build the playlist again from the track list, expanding its playlist files. */
    void expandPlaylistFile() {
        // The manager gets a new playlist carrying only id, load mode, order, repeat mode and
        // owner, then an EXPAND request naming the resource arrays and the file. Its reply reaches
        // the manager receiver, which reads getCurrentPlaylist.
        Audio63503_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(this).setId(PLAYLIST_ID)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(loadPlayOrder())
                .setRepeatMode(loadRepeatMode()).setOwner(getClass().getName()).build());
        Intent intent = new Intent(MANAGER + ".action.EXPAND", null, this, Audio63503_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio63503_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio63503_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio63503_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio63503_track_types);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until the manager receiver sees a loaded, expanded or error broadcast.
        showRefreshing();
    }

    /**
     * The manager saves its current playlist, so this one is set on it before SAVE is sent.
     */
    void savePlaylistFile() {
        Audio63503_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent(MANAGER + ".action.SAVE", null, this, Audio63503_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    void showRefreshing() {
        // With no menu item yet the request is only remembered; onCreateOptionsMenu calls this
        // again once refreshItem exists.
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
    }

    void hideRefreshing() {
        progressPending = false;
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Play starts from the playlist's current index through playTrack, which also hands
            // the playlist to the service.
            if (playlist != null) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (id == R.id.pause && audioService != null) {
            sendToService(audioService.getPauseAction());
        } else if ((id == R.id.prev || id == R.id.next) && isPlayingPlaylist()) {
            sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
        } else if (id == R.id.prev || id == R.id.next) {
            if (playlist != null && (id == R.id.prev ? playlist.previous() : playlist.next(AdvanceReason.MANUAL))) {
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // The shuffle box toggles: SEQUENTIAL becomes SHUFFLE and any other stored order
            // becomes SEQUENTIAL.
            boolean shuffle = loadPlayOrder() == PlayOrder.SEQUENTIAL;
            setPlayOrder(shuffle ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL,
                    shuffle ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat_box) {
            // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            RepeatMode mode = loadRepeatMode();
            if (mode == RepeatMode.OFF) {
                setRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
            } else if (mode == RepeatMode.ONE_TRACK) {
                setRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
            } else {
                setRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        playTrack(position);
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Each entry's item id is the row position and its group id picks the action in
        // onContextItemSelected. Track info and share are added for any item, the sound entries
        // only when their flag is set.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            if (ringtoneAllowed) {
                menu.add(1, position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            menu.add(4, position, ContextMenu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info, 11 download
     * into the audio cache; the item id is the track's position.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The track is looked up again from the position in the item id; a null result shows an
        // error and goes to the superclass.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // The flags are checked again here, as when the menu was built.
                if (ringtoneAllowed) {
                    setSound(item, RingtoneManager.TYPE_RINGTONE, R.string.ringtone);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    setSound(item, RingtoneManager.TYPE_NOTIFICATION, R.string.notification_sound);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    setSound(item, RingtoneManager.TYPE_ALARM, R.string.alarm_sound);
                }
                break;
            case 4:
                startActivity(shareIntent(describe(item)));
                break;
            case 6:
                pendingItem = item;
                // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
                // pendingItem.
                showDialog(3);
                break;
            case 11:
                // Only cacheable items that are not live streams are downloaded: through the bound
                // cache service when present, otherwise by a DOWNLOAD intent carrying FROM_URI.
                if (item.isCacheable() && !item.getType().isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(item.getUri(), false, false);
                    } else {
                        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this,
                                AudioCacheService.class);
                        intent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, that the item is not a live stream, and
     * for ringtones that the device has a phone radio. The first failing check shows its toast;
     * only when all pass is SetRingtoneService started with the item, folder and type.
     */
    private void setSound(AudioItem item, int type, int typeName) {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getString(typeName)),
                    Toast.LENGTH_LONG).show();
        } else if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getString(typeName)),
                    Toast.LENGTH_LONG).show();
        } else if (type == RingtoneManager.TYPE_RINGTONE && telephony != null
                && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
            intent.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.getFolder());
            intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
            startService(intent);
        }
    }

    /**
     * When shouldShareUri is true, the URI follows the title after a space inside the listening_to
     * text.
     */
    private String describe(AudioItem item) {
        return getString(R.string.listening_to, item.shouldShareUri() ? item.getTitle() + " " + item.getUri()
                : item.getTitle());
    }

    private Intent shareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * Prefers the service's current item when it plays this playlist and is prepared, then this
     * playlist's current item, and finally the screen's title.
     */
    private Intent createShareIntent() {
        AudioItem item = isPlayingPlaylist() && audioService.isPrepared() ? audioService.getCurrentItem()
                : playlist != null ? playlist.getCurrentItem() : null;
        return shareIntent(item != null ? describe(item)
                : getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The view is kept so populateTrackInfo and onSaveInstanceState can reach it.
            trackInfoView = getLayoutInflater().inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissFlagOnClick(this))
                    .setOnCancelListener(new DismissFlagOnCancel(this)).create();
        } else if (id == 3) {
            // Cancelling this indeterminate dialog goes to CancelMetadataLoadListener.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new CancelMetadataLoadListener(this));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the fields only while showingTrackInfo is set.
        if (id == 2 && showingTrackInfo) {
            populateTrackInfo();
        } else if (id == 3) {
            // One lookup per source, each stored in trackInfoTask: RemoteTrackInfoTask for live
            // streams, MetadataRetrieverTask on an asset file descriptor for assets, and
            // MetadataLoadTask by URI for the rest.
            AudioItem item = pendingItem;
            if (item == null) {
                // The missing item is handled by a posted task, which runs after this preparation
                // returns.
                handler.post(new TrackInfoUnavailableTask(this));
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            } else if (item.getType().isLiveStream()) {
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new StreamInfoDisplayCallback(this, item));
                trackInfoTask = task;
                task.execute(item.getUri());
            } else if (item.isAsset()) {
                MetadataRetrieverTask task = new MetadataRetrieverTask(new MetadataLoadedCallback(this, item));
                trackInfoTask = task;
                String folder = playlist != null ? playlist.getFolder() : "";
                try {
                    // Folder and URI are joined with a slash, so folder "audio" and URI "a.mp3"
                    // give "audio/a.mp3"; an empty folder uses the URI alone.
                    task.execute(getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri()));
                } catch (IOException e) {
                    trackInfoTask = null;
                    handler.post(new TrackInfoFallbackTask(this, item));
                }
            } else {
                MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadedCallback(this, item));
                trackInfoTask = task;
                task.execute(item.getUri());
            }
        }
    }

    /** Fills the track info dialog from the trackInfo fields, and scrolls it as it was. */
    void populateTrackInfo() {
        // Nothing to fill until dialog 2 has been created.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null
                && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Each optional field hides its heading, line and text when its value is null or empty.
        showInfo(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showInfo(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showInfo(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showInfo(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showInfo(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoComment);
        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // The scroll is restored in a posted task, after the current pass of work rather than
        // during it.
        scrollView.post(new ScrollToPositionTask2(this, scrollView));
    }

    private void showInfo(int headingId, int lineId, int textId, String text) {
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        ShareActionProvider provider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        provider.setShareHistoryFileName("share_history.xml");
        // The share action gets its intent once, built from the current track when the menu is
        // created.
        provider.setShareIntent(createShareIntent());
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // Refresh exists only for a playlist file; a progress request made before the menu existed
        // is applied now.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshing();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio items mirror the stored preferences each time the menu is prepared.
        menu.findItem(loadPlayOrder() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        RepeatMode mode = loadRepeatMode();
        menu.findItem(mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.stop) {
            if (audioService != null) {
                sendToService(audioService.getStopAction());
            }
        } else if (id == R.id.refresh) {
            expandPlaylistFile();
            Analytics.sendEvent("Audio", "Refresh", "Audio63503");
        } else if (id == R.id.share) {
            startActivity(createShareIntent());
        } else if (id == R.id.shuffle_mode_on || id == R.id.shuffle_mode_off) {
            setPlayOrder(id == R.id.shuffle_mode_on ? PlayOrder.SHUFFLE : PlayOrder.SEQUENTIAL,
                    id == R.id.shuffle_mode_on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off);
        } else if (id == R.id.repeat_mode_off) {
            setRepeatMode(RepeatMode.OFF, R.string.repeat_is_off);
        } else if (id == R.id.repeat_mode_single) {
            setRepeatMode(RepeatMode.ONE_TRACK, R.string.repeating_current_song);
        } else if (id == R.id.repeat_mode_all) {
            setRepeatMode(RepeatMode.ALL_TRACKS, R.string.repeating_all_songs);
        } else if (id == R.id.goto_current_track) {
            // Jumps only when the service plays this playlist and an index is set; -1 means no
            // current track.
            if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                getListView().setSelection(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            // Unhandled ids go to the common menu helper first, then to the superclass.
            return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return true;
    }

    static String getFormattedTime(int millis) {
        return TimeFormatter.format(millis);
    }

    static void onPlaybackPaused(Audio63503 activity) {
        activity.showPaused(true);
    }

    static void onServiceReady(Audio63503 activity) {
        activity.updateIndicators();
    }

    /**
     * With the reference cleared, a download from the context menu falls back to a DOWNLOAD
     * intent.
     */
    void clearCacheState() {
        audioCacheService = null;
    }

    /** The lookup of the pending track is over, answered or cancelled. */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * With the reference cleared, onDestroy has no lookup left to cancel.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }
}
