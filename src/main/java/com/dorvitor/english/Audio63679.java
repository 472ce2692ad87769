/*
 * Shows one playlist and keeps its controls in step with a bound AudioService. The playlist is
 * built at once from resource arrays, or is asked of Audio63679_PlaylistManager by LOAD or EXPAND
 * intents, and its answer comes back through the playlist receiver into applyPlaylist. User input
 * hands this playlist to the service and sends it action intents. The service's broadcasts come
 * back through the audio receiver, which calls updateSeekBar, setTrackTitle and the button and
 * blink helpers. Shuffle and repeat live in shared preferences and are read again on each use. The
 * static helpers at the end let outside helpers change this screen's fields.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
 * Screen for one fixed playlist, "At the Library". It lists the tracks, drives AudioService through
 * intents and a binding, offers per-track context actions (track info, ringtone, share, download)
 * and loads expandable playlists through Audio63679_PlaylistManager. The broadcast receivers live
 * only between onStart and onStop.
 */
public class Audio63679 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Shared by all instances; consulted once in onCreate to set up the action bar's home button.
     */
    private static final HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * The file name sent with every LOAD, EXPAND and SAVE request, so a saved playlist is found
     * again on the next load.
     */
    private static final String PLAYLIST_FILE = "Audio63679_playlist.json";
    /**
     * Given to each playlist newPlaylistBuilder builds.
     */
    private static final String PLAYLIST_ID = "Audio63679/playlist_63679";
    /**
     * Analytics category for the screen and its events.
     */
    private static final String CATEGORY = "Audio";
    /**
     * Analytics label sent with this screen's events.
     */
    private static final String GA_LABEL = "Audio63679";
    /** One day: an older stored playlist is expanded again from the resource arrays. */
    private static final long MAX_PLAYLIST_AGE = 24L * 60 * 60 * 1000;
    /** Shared by the screens: the stored shuffle and repeat modes (enum names). */
    private static final String AUDIO_PREFERENCES = "com.dorvitor.english.AudioActivity";
    /**
     * Key of the stored PlayOrder name.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key of the stored RepeatMode name.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Null until it is built in onCreate or applied from the manager; replaced whole by
     * applyPlaylist and compared with the service's playlist through isSamePlaylist.
     */
    Playlist playlist;
    /**
     * Null while unbound; most uses test it first, and the receiver reaches it only after
     * isPlayingCurrentPlaylist has passed.
     */
    AudioService playerService;
    /**
     * While null, downloads go to the cache service as intents instead of direct calls; cleared in
     * onStop.
     */
    AudioCacheService cacheService;
    /**
     * Cleared in onStop along with the cache binding.
     */
    boolean cacheBound;
    /**
     * Cleared in onStop along with bindRequested.
     */
    boolean serviceBound;
    /** True on a fresh start: the first track plays once the service is bound and idle. */
    boolean initialLoad;
    /**
     * Set by updateSeekBar and dropped in onStop, so receivers test it for null.
     */
    SeekBar seekBar;
    /**
     * Looked up by setCurrentTime on first use and kept afterwards.
     */
    TextView timeCurrentView;
    boolean blinkHidden;
    /** Posted by updateSeekBar one second after each refresh while playing. */
    final Runnable progressUpdater = new ProgressUpdateRunnable12(this);
    /** Blinks the current time while paused. */
    final ProgressTicker2 blinker = new ProgressTicker2(new BlinkRunnable18(this));
    /**
     * The same connection object is passed to bindService and unbindService.
     */
    private final ServiceConnection serviceConnection = new PlaybackServiceConnection13(this);
    /** The cache service's connection; while it is not bound, downloads are started by intent. */
    final ServiceConnection cacheConnection = new CacheServiceConnection37(this);
    /**
     * Holds bindService's result, so a failed bind is retried on the next onStart and is never
     * unbound.
     */
    private boolean cacheBindRequested;
    /** The running track info lookup and the track it is for (dialog 3). */
    TrackInfoTask infoTask;
    /**
     * Saved and restored as the "GettingTrackInfo" parcelable.
     */
    AudioItem trackInfoItem;
    /** The track info dialog (2): its flag, its fields and its scroll offset. */
    boolean showingTrackInfo;
    /**
     * Saved as one string array in this order; onCreate reads them back by index 0 to 5, so the
     * two orders must match.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoPath;
    /**
     * Written to the state bundle only while dialog 2 is showing.
     */
    int trackInfoScrollY;
    /**
     * Created on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    /**
     * A new instance is registered in each onStart; onStop unregisters that same instance.
     */
    private Audio63679$AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered and unregistered alongside audioServiceReceiver.
     */
    private Audio63679$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Stops a second bind while the first is pending; reset in onStop.
     */
    private boolean bindRequested;
    /**
     * Decided once in onCreate; it decides whether the refresh item stays in the menu and whether
     * onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * These three flags gate both the context menu entries and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /** A refresh progress asked for before the menu existed; onCreateOptionsMenu shows it. */
    private boolean startRefreshProgress;
    /**
     * Null until the menu is created, and stays null for a playlist that is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * -1 until onCreate reads the theme.
     */
    private int themeId = -1;
    /**
     * Dropped in onStop and playTrack, so the next updateSeekBar takes the title from the service
     * again.
     */
    private TextView trackTitleView;
    /**
     * Inflated with dialog 2; read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // The controls only exist once the stub is inflated, so listeners are attached after this.
        stub.inflate();
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle_box, R.id.indicator_repeat_box }) {
            // The six controls share this activity as listener; onClick tells them apart by view
            // id.
            findViewById(id).setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        // Read once and reused by onStart and by the share text fallback.
        themeId = ActionBarHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
        ActionBarHelper.applyTheme(this, actionBar, themeId);
        // Long-pressing a row opens the per-track context menu.
        registerForContextMenu(getListView());
        BackgroundImageLoader.load((ImageView) findViewById(R.id.background_image), getResources(),
                R.drawable.audio63679_background_image);
        // An ARGB colour whose alpha of 0x7f makes the frosting about half opaque over the
        // background image.
        findViewById(R.id.background_frosting).setBackgroundColor(0x7f333333);
        if (savedInstanceState != null) {
            // Restores the track info state that onSaveInstanceState wrote; that method writes the
            // TrackInfo array on each save, so the index reads below find it.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            trackInfoTitle = info[0];
            trackInfoArtist = info[1];
            trackInfoAlbum = info[2];
            trackInfoYear = info[3];
            trackInfoShoutcast = info[4];
            trackInfoPath = info[5];
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
        }
        // Only a fresh start may auto-play the first track; a recreated screen keeps what the
        // service is doing.
        initialLoad = (savedInstanceState == null);
        // Decided from the track types and track files arrays.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63679_track_types,
                R.array.Audio63679_track_files);
        if (!playlistExpandable) {
            // A playlist without playlist files is built at once from the resource arrays.
            playlist = newPlaylistBuilder().setTracks(this, R.array.Audio63679_track_files,
                    R.array.Audio63679_track_titles, R.array.Audio63679_track_descriptions,
                    R.array.Audio63679_track_types).build();
            // With no service bound yet this only shows the list; the auto-play check runs again
            // when updateListAdapter is next called.
            updateListAdapter();
        } else if (Audio63679_PlaylistManager.isExpanding(this)) {
            // An expand already running only needs its progress shown; its PLAYLIST_EXPANDED
            // answer arrives through the receiver registered in onStart.
            showRefreshProgress();
        } else if (!Audio63679_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED and then it is expanded.
            Intent intent = new Intent("com.dorvitor.english.Audio63679.PlaylistManager.action.LOAD", null,
                    this, Audio63679_PlaylistManager.class);
            // The manager is expected to answer with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
            // which leads to expandPlaylist.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
            // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_PLAYLIST_AGE);
            startService(intent);
        }
        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        // One bind per start; bindRequested stays true until onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBindRequested) {
            // The result is kept, so onStop unbinds only a bind that was accepted.
            cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // State, text, position and error actions; a TRACK_CHANGED broadcast is not received here.
        IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
        filter.addAction("com.dorvitor.english.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new Audio63679$AudioServiceReceiver(this);
        registerReceiver(audioServiceReceiver, filter);
        filter = new IntentFilter();
        // The four actions are built from the same prefix the playlist receiver compares against;
        // the two must stay equal.
        for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction("com.dorvitor.english.Audio63679.PlaylistManager.broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new Audio63679$PlaylistManagerReceiver(this);
        registerReceiver(playlistManagerReceiver, filter);
        // onStop dropped the seek bar, so this looks it up again and catches up with anything
        // missed while stopped.
        updateSeekBar();
        Analytics.trackScreen(this, CATEGORY);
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
        // An expandable playlist is saved, unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio63679_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving here keeps the file current for the next load.
            savePlaylist();
        }
        // Unbinding also covers a bind that was requested but not yet connected.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Only a bind that bindService accepted is unbound.
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheBound = false;
            cacheService = null;
        }
        // Paired with the registration in onStart; broadcasts sent while stopped are missed.
        unregisterReceiver(audioServiceReceiver);
        unregisterReceiver(playlistManagerReceiver);
        // Looked up again, with the title taken from the service, by the next updateSeekBar.
        trackTitleView = null;
        // Receivers and updateSeekBar look the seek bar up again on the next start.
        seekBar = null;
        // Also clears startRefreshProgress, so a menu built later does not show a stale progress.
        hideRefreshProgress();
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
        // Stops the pause blinking before the screen goes away.
        blinker.stop();
        if (infoTask != null) {
            // The running lookup is cancelled and forgotten.
            infoTask.cancel(true);
            infoTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putParcelable("GettingTrackInfo", trackInfoItem);
        // Same order as the index reads in onCreate.
        outState.putStringArray("TrackInfo", new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoPath });
        // The scroll key is written only while dialog 2 is open; otherwise getInt in onCreate
        // yields 0.
        if (showingTrackInfo && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
    }

    /**
     * Play, pause, previous and next go to the service; previous and next only move the highlighted
     * row while the service plays another playlist. The indicators switch shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Play needs a bound service. The playlist is handed over first so the service plays this
        // one, starting at its current index, or 0 when there is no playlist.
        if (id == R.id.play && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.refresh();
            Intent intent = serviceIntent(playerService.getPlayAction());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            startService(intent);
            Analytics.sendEvent(CATEGORY, "Play", GA_LABEL);
        } else if (id == R.id.pause && playerService != null) {
            // Pause is sent to the service even when it plays another playlist.
            startService(serviceIntent(playerService.getPauseAction()));
        } else if (id == R.id.prev || id == R.id.next) {
            // When this playlist is the one playing, previous and next go to the service;
            // otherwise only the highlighted row moves and the list redraws.
            if (isPlayingCurrentPlaylist()) {
                startService(serviceIntent(id == R.id.prev ? playerService.getPreviousAction() : playerService.getNextAction()));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(AdvanceReason.MANUAL);
                }
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                toast(getString(R.string.error_no_playlist));
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Shuffle toggles between its two modes, with a toast.
            if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other value also goes
            // to OFF.
            if (repeatMode == RepeatMode.OFF) {
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (repeatMode == RepeatMode.ONE_TRACK) {
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else {
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position is the track index.
        playTrack(position);
        Analytics.sendEvent(CATEGORY, "Play", GA_LABEL);
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The row's position becomes each entry's item id, so onContextItemSelected can find the
        // track again.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            // Track info and share are offered for each track; the sound entries depend on the
            // allowed flags.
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
     * Item ids are list positions. Groups: 1, 2, 3 ringtone, notification and alarm sound; 4 share;
     * 6 track info; 11 and 12 download to the cache, with and without playing it then.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // Null when there is no playlist or the position has no item; each case below allows for
        // that.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        switch (menuItem.getGroupId()) {
            // The flags are checked again, because the menu might have been built before they
            // changed.
            case 1:
                if (ringtoneAllowed) {
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                }
                return true;
            case 4:
                // Shares the selected track's text, not the playing one's.
                if (item != null) {
                    startActivity(shareIntent(getNowPlayingText(item)));
                }
                return true;
            case 6:
                // onPrepareDialog(3) starts the lookup; the dialog stays up until it reports back.
                trackInfoItem = item;
                showDialog(3);
                return true;
            case 11:
            case 12:
                // Groups 11 and 12 share this code; 11 plays the track once it is downloaded.
                if (item != null && item.isCacheable()) {
                    download(item, menuItem.getGroupId() == 11);
                }
                return true;
            default:
                // Unknown groups go to the default handling.
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // Inflated once with the dialog and kept for onPrepareDialog and the scroll saving.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogOkListener(this))
                    .setOnCancelListener(new DialogCancelListener7(this)).create();
        } else if (id == 3) {
            // An indeterminate spinner shown while the lookup runs; its cancel listener is set
            // below.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new CancelTrackInfoListener3(this));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Dialog 2 shows the fields the lookup filled in; dialog 3 starts the lookup for trackInfoItem.
     * Both run on every show, because the dialogs are reused.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only once a lookup has set showingTrackInfo; an empty or null title shows
        // track_has_no_title.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                    ? trackInfoTitle : getString(R.string.track_has_no_title));
            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            // The scroll position is restored only when the path field is shown. The runnable is
            // posted to the scroll view, so it runs after the dialog's content has been set.
            if (showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoPath)) {
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new ScrollToPositionRunnable12(this, scrollView));
            }
        } else if (id == 3) {
            // Each show of dialog 3 starts a new lookup for the stored item.
            loadTrackInfo(trackInfoItem);
        }
    }

    /** Shows a field with its heading and line when it has text, and hides all three otherwise. */
    private boolean showField(int headingId, int lineId, int textId, String text) {
        // For example, an empty artist hides the artist heading, line and text, and the method
        // returns false.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
        return visibility == View.VISIBLE;
    }

    /**
     * Live streams are asked for their station info, asset tracks are read through a file
     * descriptor of the APK's assets, and other tracks by their uri. The failures are posted, as the
     * progress dialog is still being shown.
     */
    private void loadTrackInfo(AudioItem item) {
        // A null item reports failure by a posted runnable rather than at once.
        if (item == null) {
            handler.post(new TrackInfoUnavailableRunnable3(this));
            Analytics.trackSecondaryEvent(CATEGORY, "Show Track Info", "Error (AudioItem null)");
        } else if (item.getType().isLiveStream()) {
            // Live streams are looked up by their uri with RemoteTrackInfoTask.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoLoadedCallback(this, item));
            infoTask = task;
            task.execute(item.getUri());
        } else if (item.isAsset()) {
            MetadataRetrieverTask task = new MetadataRetrieverTask(new TrackMetadataCallback3(this, item));
            infoTask = task;
            // The folder is prefixed when it has one: folder "tracks" and uri "a.mp3" open
            // "tracks/a.mp3"; an empty folder opens the uri alone.
            String folder = playlist != null ? playlist.getFolder() : "";
            try {
                // openFd throws IOException when the asset cannot be opened as a file descriptor.
                task.execute(getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri()));
            } catch (IOException e) {
                // The task never ran, so it and the item are cleared before the error is posted.
                infoTask = null;
                trackInfoItem = null;
                handler.post(new TrackInfoErrorRunnable12(this, item));
            }
        } else {
            MetadataLoadTask task = new MetadataLoadTask(new TrackMetadataCallback3(this, item));
            infoTask = task;
            // Any other track is looked up by its uri with MetadataLoadTask.
            task.execute(item.getUri());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets the share text as it stands when the menu is created.
        ShareActionProvider shareProvider = (ShareActionProvider) menu.findItem(R.id.share).getActionProvider();
        shareProvider.setShareHistoryFileName("share_history.xml");
        shareProvider.setShareIntent(createShareIntent());
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // The refresh item is kept only for an expandable playlist; a progress asked for before
        // the menu existed is shown now.
        if (playlistExpandable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshProgress) {
                showRefreshProgress();
            }
        } else {
            // A playlist built straight from the arrays has nothing to refresh.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries are read from the preferences each time the menu is shown.
        menu.findItem(getShuffleMode() == PlayOrder.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
        RepeatMode repeatMode = getRepeatMode();
        menu.findItem(repeatMode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(createShareIntent());
                return true;
            // Refresh rebuilds the playlist from the resource arrays through the manager.
            case R.id.refresh:
                expandPlaylist();
                Analytics.sendEvent(CATEGORY, "Refresh", GA_LABEL);
                return true;
            case R.id.stop:
                if (playerService != null) {
                    // Stop goes to the service, whichever playlist it plays.
                    startService(serviceIntent(playerService.getStopAction()));
                }
                return true;
            case R.id.shuffle_mode_on:
                // Menu changes pass no message, so no toast follows.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.goto_current_track:
                // An index of -1 means no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    getListView().setSelection(playlist.getCurrentIndex());
                } else {
                    toast(getString(R.string.no_current_track));
                }
                return true;
            default:
                // Common menu items are handled by the helper first.
                return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    private Intent serviceIntent(String action) {
        // An explicit intent to AudioService carrying the given action.
        return new Intent(action, null, this, AudioService.class);
    }

    /** Moves the highlighted row, hands this playlist to the service and plays that track. */
    void playTrack(int index) {
        if (playlist != null && playerService != null) {
            // The index is set on the playlist before it is handed over, so the service starts
            // from it.
            playlist.setCurrentIndex(index);
            playerService.setPlaylist(playlist);
            playerService.refresh();
            // Auto resume is turned off on the service for this play.
            playerService.setAutoResume(false);
            Intent intent = serviceIntent(playerService.getPlayAction());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view lets updateSeekBar take the title from the service once the
            // track is prepared.
            trackTitleView = null;
            updateSeekBar();
        }
    }

    /** False while unbound or without a playlist; gates the seek bar and the service's broadcasts. */
    boolean isPlayingCurrentPlaylist() {
        // Both sides must be present and isSamePlaylist must match the service's playlist.
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Shows the list, then on a fresh start plays the first track when the service is idle, or
     * paused on another playlist.
     */
    void updateListAdapter() {
        if (getListAdapter() == null) {
            // The first call creates the adapter; later calls give the existing one the new
            // playlist.
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63679));
        } else {
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
        if (initialLoad && playlist != null && playerService != null) {
            // Cleared at the first chance, whether or not a track is played. On a fresh start an
            // idle service plays track 0, a service paused on another playlist also plays track 0,
            // and a service already playing is left alone.
            initialLoad = false;
            if (playerService.isIdle() || (playerService.isPaused() && !isPlayingCurrentPlaylist())) {
                playTrack(0);
            }
        }
    }

    /**
     * Takes a loaded or expanded playlist. While the service plays this playlist it gets the new
     * one, on the track it is playing.
     */
    void applyPlaylist(Playlist newPlaylist) {
        // The stored modes replace whatever the loaded or expanded playlist came with.
        newPlaylist.setRepeatMode(getRepeatMode());
        newPlaylist.setPlayOrder(getShuffleMode());
        playlist = newPlaylist;
        // Checked against the new playlist, so this is true only while the service plays one that
        // isSamePlaylist matches.
        if (isPlayingCurrentPlaylist()) {
            AudioItem current = playerService.getCurrentItem();
            // The playing item is looked for by item first and then by uri. For example, if it
            // moved from position 3 to 5, the new playlist's current index becomes 5; if it is not
            // found, the index is left unchanged.
            int index = current != null ? newPlaylist.indexOf(current) : -1;
            if (index == -1 && current != null) {
                index = newPlaylist.indexOfUri(current.getUri());
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
            // Copies the service's state so the list marks the playing row correctly.
            newPlaylist.setPlayerState(playerService.getState());
            playerService.setPlaylist(newPlaylist);
            playerService.refresh();
        }
        updateListAdapter();
        updateIndicators();
    }

    private PlaylistBuilder newPlaylistBuilder() {
        // Each built playlist gets this screen's id, automatic loading, the stored modes and this
        // class's name as owner.
        return new PlaylistBuilder(this).setId(PLAYLIST_ID).setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName());
    }

    /**
     * Asks the manager to build the playlist again from the resource arrays, expanding its playlist
     * files, and to save it; the refresh progress shows until it answers.
     */
    void expandPlaylist() {
        // The manager is seeded with a playlist that carries this screen's id and modes but has no
        // tracks set, before the EXPAND intent.
        Audio63679_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        Intent intent = new Intent("com.dorvitor.english.Audio63679.PlaylistManager.action.EXPAND", null, this,
                Audio63679_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63679_track_files);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63679_track_titles);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63679_track_descriptions);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63679_track_types);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Saving after the expand lets the next LOAD find the new file.
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown at once, or held back until the menu exists.
        showRefreshProgress();
    }

    /** The playlist reaches the manager through its static setter, before the SAVE intent. */
    private void savePlaylist() {
        // The manager reads the playlist from its static holder, so it is set before the intent is
        // sent.
        Audio63679_PlaylistManager.setCurrentPlaylist(playlist);
        Intent intent = new Intent("com.dorvitor.english.Audio63679.PlaylistManager.action.SAVE", null, this,
                Audio63679_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        startService(intent);
    }

    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
        }
        // The flag is true only when no menu item exists yet, so onCreateOptionsMenu shows the
        // progress later.
        startRefreshProgress = refreshItem == null;
    }

    void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Clears the pending request too.
        startRefreshProgress = false;
    }

    /**
     * Looked up again each time, as onStop drops it. Enabled only while the service plays this
     * playlist; then it shows the position and duration, the title and the play or pause button.
     */
    void updateSeekBar() {
        // Looked up again on each call.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (!isPlayingCurrentPlaylist()) {
            // Disabled while the service plays another playlist, or none.
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // A new listener is attached on each enabled refresh.
        seekBar.setOnSeekBarChangeListener(new SeekProgressListener(this));
        if (playerService.isPrepared()) {
            // The maximum is the service's duration, in the same units as the positions it
            // reports.
            seekBar.setMax(playerService.getDuration());
            if (trackTitleView == null) {
                // The title is taken from the service only when no title view is held.
                setTrackTitle(playerService.getNowPlayingText());
            }
            // A negative position from the service is shown as 0.
            int position = Math.max(playerService.getPosition(), 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(playerService.getDuration()));
            if (playerService.isPlaying()) {
                // Posted on the seek bar one second ahead; the runnable is expected to call back
                // here while playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // An unprepared track shows an empty bar.
            seekBar.setProgress(0);
        }
        // The buttons follow the service's playing state.
        updatePlayPauseButtons(playerService.isPlaying());
    }

    void setCurrentTime(String time) {
        // Looked up on first use and kept.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        timeCurrentView.setText(time);
    }

    void setTrackTitle(String title) {
        // Looked up again after onStop or playTrack dropped it.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        trackTitleView.setText(title);
    }

    /** Exactly one of play and pause shows; pause only while this playlist is playing. */
    void updatePlayPauseButtons(boolean playing) {
        // For example, playing true while the service plays another playlist still shows play.
        playing = playing && isPlayingCurrentPlaylist();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /** Stops the blinking and leaves the current time shown. */
    void stopBlinking() {
        // Stops the blinker and makes sure the time is left visible rather than hidden mid-blink.
        blinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** The shuffle and repeat modes stored in the preferences (SEQUENTIAL and OFF when none). */
    PlayOrder getShuffleMode() {
        // Read from the preferences on each call; a stored name that is not a PlayOrder constant
        // makes valueOf throw.
        return PlayOrder.valueOf(getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE).getString(PLAYLIST_MODE,
                PlayOrder.SEQUENTIAL.name()));
    }

    /**
     * OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE).getString(REPEAT_MODE,
                RepeatMode.OFF.name()));
    }

    /** Reorders this playlist and the service's one, stores the mode and shows the message if any. */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            // Turning shuffle on reorders this playlist at once.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            // The service's playlist is shuffled only when there is no local playlist, or when
            // hasSameOrder reports a different order from this one.
            if (playOrder == PlayOrder.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // commit writes synchronously, so the next read sees the new mode.
        getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE).edit().putString(PLAYLIST_MODE, playOrder.name()).commit();
        updateIndicators();
        if (message != null) {
            toast(message);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (playerService != null) {
            // The service gets the mode directly, whichever playlist it plays.
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        // Stored like the shuffle mode and read back by getRepeatMode.
        getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE).edit().putString(REPEAT_MODE, repeatMode.name()).commit();
        updateIndicators();
        if (message != null) {
            toast(message);
        }
    }

    /**
     * The icons are read from the stored modes, not from the playlist.
     */
    void updateIndicators() {
        ((ImageView) findViewById(R.id.indicator_shuffle)).setImageResource(getShuffleMode() == PlayOrder.SHUFFLE
                ? R.drawable.ic_indicator_shuffle_on : R.drawable.ic_indicator_shuffle_off);
        // One of three repeat icons: one track, all tracks, or off.
        RepeatMode repeatMode = getRepeatMode();
        ((ImageView) findViewById(R.id.indicator_repeat)).setImageResource(repeatMode == RepeatMode.ONE_TRACK
                ? R.drawable.ic_indicator_repeat_one : repeatMode == RepeatMode.ALL_TRACKS
                ? R.drawable.ic_indicator_repeat_all : R.drawable.ic_indicator_repeat_off);
    }

    /**
     * Refused without external storage, for a live stream, and as ringtone without a phone radio;
     * otherwise SetRingtoneService gets the track, its folder and the sound type.
     */
    private void setAsRingtone(AudioItem item, int type) {
        // The sound type's name is put into the refusal messages.
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Checked in order: storage, a null item, a live stream, then the phone radio for
        // ringtones.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            toast(getString(R.string.unable_to_set_no_external_storage, typeName));
        } else if (item == null) {
            // A null item gets its own message.
            toast(getString(R.string.error_could_not_get_selected_item));
        } else if (item.getType().isLiveStream()) {
            toast(getString(R.string.unable_to_set_live_stream, typeName));
        } else if (type == RingtoneManager.TYPE_RINGTONE && telephony != null
                && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            // Only the ringtone type needs a phone radio; notification and alarm sounds skip this
            // check.
            toast(getString(R.string.unable_to_set_ringtone_on_wifi));
        } else {
            // Reached only with an item; the playlist's folder lets the service locate the track.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
            intent.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.getFolder());
            intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
            startService(intent);
        }
    }

    /** Downloads a track into the audio cache, and plays it then when autoplay is set. */
    private void download(AudioItem item, boolean autoplay) {
        if (cacheService != null) {
            // A bound cache service is called directly and the method returns.
            cacheService.startDownload(item.getUri(), false, autoplay);
            return;
        }
        // Without a binding, the download is asked for by a DOWNLOAD intent with the uri and
        // autoplay flag.
        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this,
                AudioCacheService.class);
        intent.putExtra("com.dorvitor.english.extra.FROM_URI", item.getUri());
        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", autoplay);
        startService(intent);
    }

    /**
     * The service's now-playing text while it has a track, else this playlist's current track,
     * else the screen's title.
     */
    private Intent createShareIntent() {
        // Stays empty when neither source has a track, which leads to the fallback below.
        String text = "";
        // The service counts only when it is prepared and its text is not empty.
        if (playerService != null && playerService.isPrepared() && playerService.getNowPlayingText().length() > 0) {
            text = getString(R.string.listening_to, playerService.getNowPlayingText());
            AudioItem item = playerService.getCurrentItem();
            // The track's uri is appended only when the track allows it to be shared.
            if (item != null && item.shouldShareUri()) {
                text += " " + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentItem() != null) {
            text = getNowPlayingText(playlist.getCurrentItem());
        }
        // Falls back to the screen's title in the listening_to text.
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        }
        return shareIntent(text);
    }

    private static Intent shareIntent(String text) {
        // A plain-text ACTION_SEND intent carrying the text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * "Title (Artist, Album, Year)" with the parts the track has, and its uri for a link; the uri
     * alone when it has no title.
     */
    private String getNowPlayingText(AudioItem track) {
        // Starts as the uri, which is used when the title is empty.
        String text = track.getUri();
        if (track.getTitle().length() > 0) {
            StringBuilder details = new StringBuilder();
            for (String part : new String[] { track.getArtist(), track.getAlbum(), track.getYear() }) {
                if (part.length() > 0) {
                    // For example, title "Intro", artist "Band", empty album and album-less year
                    // "" give "Intro (Band)"; with album "Live" they give "Intro (Band, Live)".
                    details.append(details.length() > 0 ? ", " : "").append(part);
                }
            }
            text = track.getTitle() + (details.length() > 0 ? " (" + details + ")" : "")
                    + (track.shouldShareUri() ? " " + track.getUri() : "");
        }
        // Wrapped in the listening_to string whichever form was built.
        return getString(R.string.listening_to, text);
    }

    private void toast(String text) {
        // A long toast, used for every user message here.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    // Called by its helpers under these names; the empty one has nothing to do here.
    static void refreshPlaybackState() { }
    /** The auto-resume setting the service connection hands to the service: off. */
    static boolean isAutoResumeEnabled() { return false; }
    /**
     * Used by the receiver's Paused case to blink the current time.
     */
    static void startBlinking(Audio63679 activity) { activity.blinker.start(); }
    /**
     * Clearing it stops updateListAdapter from auto-playing.
     */
    static void clearInitialLoad(Audio63679 activity) { activity.initialLoad = false; }
    /**
     * Forgets the cache service, so downloads fall back to intents.
     */
    static void clearCacheState(Audio63679 activity) { activity.cacheService = null; }
    /**
     * Forgets the finished or cancelled lookup.
     */
    static void clearInfoTask(Audio63679 activity) { activity.infoTask = null; }
    /**
     * The next track info dialog opens at the top.
     */
    static void resetTrackInfoScroll(Audio63679 activity) { activity.trackInfoScrollY = 0; }
    /**
     * Forgets the track whose info was asked for.
     */
    static void clearTrackInfoItem(Audio63679 activity) { activity.trackInfoItem = null; }
}
