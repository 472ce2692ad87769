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
import android.widget.ListAdapter;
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

public class Audio63488 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; any other
     * id is left to the superclass.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id given to every PlaylistBuilder in this class. It is used both when the playlist is
     * built from resource arrays and when it is expanded, so both kinds of playlist carry the same
     * id.
     */
    private static final String PLAYLIST_ID = "Audio63488/playlist_470565_492409_63488";
    private static boolean isFirstLaunch = true;
    /**
     * Shared by every instance, and asked in onCreate whether the action bar should offer the grid
     * button.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * -1 means no theme has been resolved yet; onCreate fills it from ActionBarHelper only when it
     * is still -1, and the value is then used for the action bar and the share fallback title.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The playlist this screen shows. It is null until it is built in onCreate or supplied by the
     * playlist manager receiver, which replaces the object outright, so other code should not keep
     * its own reference to an older one.
     */
    Playlist playlist;
    /**
     * True only when onCreate got no saved state. updateListAdapter uses it to start track 0 once
     * and then clears it, but only after both the playlist and the service are present.
     */
    boolean isFreshStart;
    /**
     * True when the track resources describe a playlist that must be expanded by the manager. It
     * is then loaded asynchronously and saved in onStop, and it is kept across recreation through
     * the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is restored from the bundle
     * so a recreated screen keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Records a request for the refresh spinner made before the refresh menu item existed, so
     * onCreateOptionsMenu can show the spinner once the item is available.
     */
    private boolean progressPending;
    /**
     * Inflated again each time onCreateDialog builds the track info dialog; onPrepareDialog fills
     * its sections and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, saved only while that dialog is showing and restored
     * in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is requested. It must be set before the progress dialog is shown, because
     * onPrepareDialog reads it to choose the metadata task.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, if any; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    PlaylistLoader playlistTask;
    /**
     * Null until the options menu is created, and null again when the menu drops the refresh item,
     * in which case spinner requests are stored in progressPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * List view state taken in onSaveInstanceState or onRestoreInstanceState; onResume applies it
     * once and then clears it.
     */
    private Parcelable savedListState;
    /**
     * Added to a list position to get a playlist index, and subtracted in goto_current_track for
     * the reverse. No method here assigns it, so it stays 0 and positions equal indices.
     */
    private int listOffset;
    /**
     * One toast, made on first use and reused, so a new message replaces the text of the same
     * toast.
     */
    private Toast statusToast = null;
    /**
     * The views below are looked up lazily with findViewById and cached. onStop clears
     * trackTitleView and seekBar so that the next start looks them up again.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText", and the service receiver compares it with the no_track string.
     */
    String statusText;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when the field is null, and onStop unregisters it and sets it to null.
     */
    private Audio63488$AudioServiceReceiver audioServiceReceiver;
    private Audio63488$SetRingtoneReceiver ringtoneReceiver;
    private Audio63488$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until the playback connection delivers the service, and set back to null in onDestroy;
     * callers check it directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    /**
     * When this is null, context-menu download and delete actions fall back to starting
     * AudioCacheService with an intent. Cancel has no such fallback.
     */
    AudioCacheService audioCacheService;
    /**
     * onStart binds only when neither flag is set, which prevents a second bind while one is
     * pending. onStop unbinds when either flag is set.
     */
    boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in every onPause.
     */
    private boolean configChanging;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTaskAlt cacheSyncTask;
    /**
     * Feature switches for the context menu, checked both when entries are added and when a choice
     * is handled. With these initial values, and no assignment anywhere in this class, only the
     * share and track info entries appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareItemEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean cacheServiceBound;
    boolean blinkHidden = false;
    /**
     * Used to post error runnables from onPrepareDialog so they run in a later pass of the main
     * loop rather than inside dialog preparation.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int displayRotation = -1;
    private ServiceConnection playerConnection = new PlaybackServiceConnection24(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection54(this);
    /**
     * Started only for the Paused state, whether that comes from the state broadcast or from
     * reattaching a playlist, stopped for every other handled state, and stopped again in
     * onDestroy.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkTask5(this));
    /**
     * Posted with a 1000 ms delay from updatePlaybackControls while the service reports it is
     * playing.
     */
    Runnable seekRunnable = new ProgressUpdater19(this);
    
    /**
     * Builds the share text for one item. Artist, album and year are added in brackets, only the
     * non-empty ones, separated by commas. The URI is appended after a space when shouldShareUri()
     * is true. With no title, the text falls back to the URI, and then to an empty string. A null
     * item gives an empty string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String title;
        if (audioItem != null) {
            title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999". The artist branch
                // appends "A", skips the album, appends ", 1999", and the closing bracket gives
                // "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // The URI is added after the bracketed details, separated by a single space.
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.getUri();
                }
            } else {
                // With no title, the raw URI is used, without artist, album or year.
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    title = audioItem.getUri();
                } else {
                    title = "";
                }
            }
        } else {
            title = "";
        }
        // An empty result is returned as "" rather than being formatted, so callers can tell it
        // apart and substitute the screen title.
        return (title.length() == 0) ? "" : this.getString(R.string.listening_to, new Object[] { title });
    }
    
    /**
     * The checks run in this order: external storage mounted, playlist present, valid position,
     * item not a live stream, and for TYPE_RINGTONE a true hasTelephony(). Only when all pass is
     * SetRingtoneService started, with the item, the playlist folder and the type. Each failure
     * shows a long toast instead. ringtoneType must be one of the three RingtoneManager types,
     * because getRingtoneTypeName throws for anything else.
     */
    private void setRingtone(int position, int ringtoneType) {
        boolean externalStorageReady;
        String state = Environment.getExternalStorageState();
        // Storage mounted read-only fails this check.
        externalStorageReady = Environment.MEDIA_MOUNTED.equals(state);
        if (externalStorageReady) {
            if (this.playlist != null) {
                AudioItem item = null;
                // An out-of-range position leaves item null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        String typeStr = this.getRingtoneTypeName(ringtoneType);
                        String message = this.getString(R.string.unable_to_set_live_stream, new Object[] { typeStr });
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent with the item, presumably so the service can resolve
                        // the item's location relative to the playlist folder.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The type name is computed here as well, so an invalid type throws even when storage
            // is missing.
            String typeStr = this.getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[] { typeStr });
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates a PlaylistAdapter on first use and otherwise swaps the current playlist into the
     * existing one, so the list always shows this.playlist. It then restores the saved scroll
     * position and, on a fresh start, may start playback. A null list view makes the whole call do
     * nothing.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            ListAdapter adapter = this.getListAdapter();
            if (adapter == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63488));
            } else {
                // The cast relies on this class only ever installing a PlaylistAdapter.
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // When nothing has been saved yet, both defaults are 0, which puts row 0 at the
                // top of the list.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // The position is applied to getListView(), not to the parameter; both refer to
                // the activity's list here.
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
            if (this.isFreshStart && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Read as: idle and holding a different playlist. A service that already holds
                // this playlist is left alone.
                if (this.audioService.isIdle() && !samePlaylist) {
                    this.playTrack(0);
                }
                // Cleared only inside this branch, so if the service was not yet bound on the
                // first call, a later call can still start track 0.
                this.isFreshStart = false;
            }
        }
    }
    
    /**
     * Shows the "on" icon for SHUFFLE and the "off" icon for SEQUENTIAL or any other order. A
     * layout without the indicator makes this a no-op.
     */
    void updateShuffleIndicator(PlayOrder order) {
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (order) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Applies the order to the activity's playlist and to the service's playlist. The service's
     * playlist is shuffled only when it does not match the activity's, so a matching one is not
     * shuffled a second time. The choice is saved under PLAYLIST_MODE in the shared
     * "com.dorvitor.english.AudioActivity" preferences, which getPlaylistMode reads back. A null or
     * empty message shows no toast, which is what the options-menu callers pass.
     */
    private void setPlaylistMode(PlayOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(order);
            // Shuffles again every time SHUFFLE is applied, even when the playlist was already in
            // shuffle order.
            if (order == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                boolean playlistsMatch = false;
                if (this.playlist != null) {
                    playlistsMatch = servicePlaylist.isSamePlaylist(this.playlist);
                }
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(order);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getPlaylistMode called right afterwards already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons and uses the off icon for anything else.
     * Nothing happens when the layout lacks the indicator.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service itself, and on the playlist so that it survives when the
     * playlist is later handed to the service. It then updates the icon, persists the mode under
     * REPEAT_MODE for getRepeatMode, and shows the message only when one is given.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Empty or null messages are dropped before the toast is created. The toast is first made with
     * empty text and then given the real text, so the same object can be reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }
    
    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service is playing this activity's playlist; for example, when the service plays another
     * playlist, the play button is shown even though isPlaying is true.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    boolean isCached(String uri) {
        // The checks short-circuit in order, so getFilePath is called only with a bound service
        // and a non-empty URI. The result is true only when the cached file exists on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * The list adapter must already be set, because its item is read without a null check. The
     * service receives this activity's playlist before the play intent, so TRACK_INDEX refers to
     * this playlist.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = (AudioItem)this.getListAdapter().getItem(index);
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            // Auto-resume is turned off before the explicit play request.
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
            // The play command is sent with startService first, so it reaches the service even
            // when the bind below is still pending.
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackControls call
            // setTrackTitle with the service's now-playing text.
            this.trackTitleView = null;
            if (!this.serviceConnected) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackControls();
            }
        }
    }
    
    // Hands the given playlist to the service, keeping the service's current track where possible.
    void attachPlaylistToService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before every comparison below.
                // When the service already holds the activity's current playlist, the track
                // mapping is skipped and only the player state is copied.
                if (servicePlaylist != this.playlist) {
                    // When the service holds a different playlist, the method returns before
                    // setPlaylist, so the service keeps the playlist it already has.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // If the service's stored index does not point at the item it is playing in
                    // the new playlist, the item is looked up there: first as an item, then by URI.
                    // The result is -1 when it is found in neither way, or when the service has no
                    // current item.
                    if (!newPlaylist.isValidIndex(currentTrack) || !AudioItem.isSame(newPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Example: the service's index is 3, but its playing item is at 5 in the new
                    // playlist; indexOf returns 5 and that becomes the current index. When the
                    // lookup gives -1, the new playlist's own index is left as it is.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playing, paused or stopped state, so the new playlist
                // reports the same state as the service.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            // A service that had no playlist at all receives the new one directly, with no index
            // mapping.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }
    
    /**
     * The share text comes from the first source that applies: the prepared service's now-playing
     * text (ignored when it equals no_track) plus the item URI when the item allows sharing it,
     * then the playlist's current item, then the screen title. The method always returns a
     * text/plain ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        Intent intent = null;
        String listeningToText = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String s = this.audioService.getNowPlayingText();
            if (s != null && s.length() > 0 && !s.equals(this.getString(R.string.no_track))) {
                listeningToText = this.getString(R.string.listening_to, new Object[] { s });
            }
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null) {
                if (audioItem.shouldShareUri()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    // Example: now-playing text "Song" and a shareable URI give the listening_to
                    // text for "Song", a space, and then the URI. An empty now-playing text gives
                    // the URI alone.
                    listeningToText += audioItem.getUri();
                }
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = this.playlist.getCurrentItem();
            listeningToText = this.getListeningToText(audioItem);
        }
        if (listeningToText.length() == 0) {
            listeningToText = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, this.themeId) });
        }
        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
        return intent;
    }
    
    /**
     * Without a menu item yet, the request is only recorded. onCreateOptionsMenu calls this method
     * again once the item exists, and the call then clears the pending flag.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }
    
    /**
     * Clears the pending flag as well, so a menu created later does not start a spinner for work
     * that has already finished.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }
    
    /**
     * Does nothing when the layout has no current-time view; the same holds for the total-time
     * setter below.
     */
    void setTimeCurrent(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }
    
    private void setTimeTotal(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }
    
    /**
     * Looks up the seek bar again on every call, because onStop clears it. Controls are enabled
     * only while the service plays this activity's playlist, and otherwise the bar is simply
     * disabled. The receivers call this method after Playing broadcasts and after a playlist is
     * reattached.
     */
    final void updatePlaybackControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                boolean playerHasMedia = this.audioService.isPrepared();
                if (playerHasMedia) {
                    // Max and progress use the service's own units for getDuration and
                    // getPosition. A value of -1 is shown as 0:00.
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setTimeCurrent(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setTimeCurrent("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        this.setTimeTotal("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Schedules the periodic seek update only while the service reports it is
                        // playing; a paused or stopped player gets no update.
                        this.seekBar.postDelayed(seekRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every call and replaces the one from the previous
                // call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarProgressListenerAlt4(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * statusText is stored before the view lookup, so the title is saved in the bundle even when
     * the view is missing.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    /**
     * Builds an empty playlist with the fixed id and the current order and repeat mode, and
     * registers it as the manager's current playlist. It then asks the manager to fill it from the
     * four resource arrays and shows the refresh spinner. The playlist manager receiver's expanded
     * branch reads the result back through getCurrentPlaylist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63488.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63488_PlaylistManager.class);
        Playlist newPlaylist = new PlaylistBuilder(this).setId(Audio63488.PLAYLIST_ID).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (newPlaylist != null) {
            Audio63488_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63488_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63488_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63488_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63488_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63488_playlist.json");
            // Requests that the expanded playlist also be written to the same JSON file that LOAD
            // and SAVE use.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        } else {
            // When the builder returns null, the list is refreshed with whatever playlist the
            // activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListAdapter(this.getListView());
        }
    }
    
    /**
     * The stored preference wins, and OFF is used when no mode is stored. Stored strings come only
     * from mode.name() in setRepeatMode, so valueOf can parse them. The playlist, service and OFF
     * fallbacks are reached only when getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Works the same way as getRepeatMode: the PLAYLIST_MODE string written by setPlaylistMode
     * wins, with SEQUENTIAL as its default, and the other fallbacks apply only without
     * preferences.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder order = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            order = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.getPlayOrder();
            } else if (this.audioService != null) {
                order = this.audioService.getPlayOrder();
            } else {
                order = PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }
    
    /**
     * Saves the first visible row and the pixel offset of its top edge. The offset is negative
     * when the row is partly scrolled off, and updateListAdapter passes it to setSelectionFromTop.
     * getPreferences is this activity's own file, separate from the shared
     * "com.dorvitor.english.AudioActivity" file.
     */
    private void saveListPosition() {
        int listIndex = this.getListView().getFirstVisiblePosition();
        int offset = 0;
        View itemView = this.getListView().getChildAt(0);
        if (itemView != null) {
            offset = itemView.getTop();
        }
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", offset);
                // Without a playlist only the list position is written, and the player state and
                // current track keys keep their earlier values.
                if (this.playlist != null) {
                    ed.putString("playerState", this.playlist.getPlayerState().name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }
    
    /**
     * True only when the service is bound and its playlist isSamePlaylist as this activity's. The
     * receivers and the buttons use it to decide whether the service's state belongs to this
     * screen.
     */
    final boolean isPlayingPlaylist() {
        boolean result = false;
        if (this.audioService != null) {
            if (this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }
    
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as lacking it.
        return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Maps the three RingtoneManager types to display names for toasts and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }
    
    final void savePlaylist() {
        // The intent carries only the file name, so the playlist is handed over through
        // setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.dorvitor.english.Audio63488.PlaylistManager.action.SAVE", null, this, Audio63488_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63488_playlist.json");
        Audio63488_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Play hands the activity's playlist to the service and plays its current index. Prev and next
     * go through the service only while it plays this playlist; otherwise they move the local
     * selection and redraw the list. Shuffle toggles between two orders, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, track index 0 is requested.
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Analytics.sendEvent("Audio", "Play", "Audio63488");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL is treated as shuffle, so one click switches
                // back to SEQUENTIAL.
                if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * The menu item id is the list position that onCreateContextMenu used, so the playlist index
     * is listOffset plus that id. The group id selects the action, and an unknown group is passed
     * to the superclass instead of being counted as handled.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // An item without an id goes straight to the superclass.
        if (itemId != -1) {
            int index = this.listOffset + itemId;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (this.shareItemEnabled) {
                        Intent sendIntent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String listeningToText = this.getListeningToText(audioItem);
                                // Falls back to the screen title when the item has neither a title
                                // nor a URI.
                                if (listeningToText.length() == 0) {
                                    listeningToText = this.getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, this.themeId) });
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                sendIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // trackInfoItem must be set before showDialog, because onPrepareDialog
                            // for the progress dialog reads it to decide which metadata task to
                            // start.
                            this.trackInfoItem = audioItem;
                            this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only cacheable items that are not live streams can be downloaded. A
                        // bound cache service is called directly; otherwise the cache service is
                        // started with an intent carrying the same URI and AUTOPLAY flag.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                this.startService(serviceIntent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63488");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Same as the previous group, but AUTOPLAY is false, so the download does
                        // not start playback.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service, because there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    this.playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63488");
                    break;
                case 15:
                    this.playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63488");
                    break;
                case 16:
                    // Pause, and stop in the next group, act only when the chosen row is the
                    // current track of the playlist the service is playing; any other row is
                    // ignored.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            // For the current track, playback seeks to 0 and the cached resume
                            // position is reset. For any other row only the cached position is
                            // reset, which needs a bound cache service. The list is redrawn only
                            // when something changed.
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getItemUri(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                // Delete uses the bound cache service directly when present, and
                                // otherwise starts the service with a DELETE intent.
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                this.startService(serviceIntent);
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
     * Sets up the layout, controls, action bar and context menu, and restores track info and flags
     * from the bundle. It then obtains a playlist in one of three ways: a LOAD request for an
     * expandable playlist, a direct build from resources, or, when the manager is already loading,
     * waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout already declares, so lookups of the track
            // title and the buttons by their own ids still work.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // When the colour string fails to parse, the exception is ignored and the
                        // title keeps its layout colour.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // ignore
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleButton = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        View repeatButton = this.findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            boolean userPrefersToDisplayGrid = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            ActionBarHelper.setupActionBar(actionBar, false, userPrefersToDisplayGrid);
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = this.getListView();
        // Registration lets a long press on a row call onCreateContextMenu.
        registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio63488_background_image);
        }
        boolean hasTrackInfoToSet = false;
        // These keys mirror those written in onSaveInstanceState. A restored title is shown at
        // once through setTrackTitle, which also restores statusText.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when either an info request was in progress or the info dialog was open; this
            // removes the load age limit below.
            hasTrackInfoToSet = this.trackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.isFreshStart = (savedInstanceState == null);

        if (!Audio63488_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63488_track_types, R.array.Audio63488_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist of any age is accepted while track info is being shown.
                long maxAge = !this.showingTrackInfo && !hasTrackInfoToSet ? 86400000L : 0L;
                // 86400000 ms is 24 hours: on a normal start a saved playlist older than that is
                // not accepted, and with track info pending any saved playlist is accepted.
                Intent serviceIntent = new Intent("com.dorvitor.english.Audio63488.PlaylistManager.action.LOAD", null, this, Audio63488_PlaylistManager.class);
                serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63488_playlist.json");
                serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(serviceIntent);
            } else {
                // The non-expandable playlist is built synchronously from the four resource arrays
                // with the same id used for expanded playlists, so the list can be filled
                // immediately.
                this.playlist = new PlaylistBuilder(this).setId(Audio63488.PLAYLIST_ID).setTracks(this, R.array.Audio63488_track_files, R.array.Audio63488_track_titles, R.array.Audio63488_track_descriptions, R.array.Audio63488_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.updateListAdapter(listView);
            }
        } else {
            // While the manager is already loading, the flags are recomputed only on a fresh
            // create, because otherwise they have already been restored from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63488_track_types, R.array.Audio63488_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio63488_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys then control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Adds entries only for a row whose index is valid in the current playlist. Each entry uses
     * the row position as its item id and its group id to select the action in
     * onContextItemSelected. The ringtone entry also requires telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        
        // The cast assumes the menu comes from the list view registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int trackNumber = info.position + this.listOffset;
        
        if (this.playlist != null && this.playlist.isValidIndex(trackNumber)) {
            AudioItem audioItem = this.playlist.getItem(trackNumber);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareItemEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * The activity creates each dialog once per id and then reuses it, calling onPrepareDialog
     * before every show, so the content is filled in there rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_ERROR:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // Create track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogClickListener8(this))
                .setOnCancelListener(new DialogCancelListener10(this))
                .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog goes to a dedicated listener.
                progressDialog.setOnCancelListener(new CancelTrackInfoListener5(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * The share intent is built when the menu is created, so it reflects the playback state at
     * that moment. The refresh item is kept only when needRefreshAction is true, and a spinner
     * requested earlier is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent sendIntent = this.buildShareIntent();
                    provider.setShareIntent(sendIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Stops the blinker, cancels any metadata task and drops references to the service, the info
     * item and the background drawables after the superclass has been destroyed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        int index = this.listOffset + position;
        // A negative index is skipped, but the click is still passed to the superclass.
        if (index >= 0) {
            this.playTrack(index);
            Analytics.sendEvent("Audio", "Play", "Audio63488");
        }
        super.onListItemClick(listView, v, position, id);
    }
    
    /**
     * The shuffle entries leave handled false, so ActionBarHelper and the superclass still see
     * them after the mode is applied. The repeat entries count as handled only when a playlist
     * exists, and goto_current_track scrolls to the service's current index converted back to a
     * list position.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63488");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                Intent sendIntent = this.buildShareIntent();
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (this.isPlayingPlaylist() && this.audioService.getPlaylist().getCurrentIndex() != -1) {
                    // Example: a service index of 7 with listOffset 0 selects row 7.
                    this.getListView().setSelection(this.audioService.getPlaylist().getCurrentIndex() - this.listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saving on every pause keeps the scroll position for updateListAdapter, even when the
        // activity is later destroyed without another callback.
        this.saveListPosition();
        this.configChanging = false;
    }
    
    /**
     * For the info dialog, each section's heading, divider and text are shown or hidden together
     * according to whether its string is non-empty, and only while showingTrackInfo is set. For
     * the progress dialog, the kind of item picks the task: a live stream gets a remote task, an
     * asset gets a file-descriptor task, and anything else gets a URI task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String text;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        } else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(text);
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out its content.
                                scrollView.post(new ScrollToPositionTaskAlt6(this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        // Get stream metadata
                        this.trackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener(this, audioItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(audioItem.getUri());
                    } else {
                        // Get metadata from the file's tags
                        this.trackInfoItem = audioItem;
                        TrackMetadataListener2 listener = new TrackMetadataListener2(this, audioItem);
                        if (audioItem.isAsset()) {
                            MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
                            this.trackInfoTask = task;
                            try {
                                String path = audioItem.getUri();
                                // Without a playlist no folder is added. Example: folder "tracks" and uri
                                // "a.mp3" give "tracks/a.mp3". An empty folder leaves the URI as
                                // it is.
                                String folder = this.playlist != null ? this.playlist.getFolder() : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset cannot be opened. The
                                // handler below then clears the task and the item and posts an
                                // error runnable instead of starting the task.
                                task.execute(this.getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.mainHandler != null) {
                                    ErrorTrackInfoTask runnable = new ErrorTrackInfoTask(this, audioItem);
                                    this.mainHandler.post(runnable);
                                }
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            this.trackInfoTask = task;
                            task.execute(audioItem.getUri());
                        }
                    }
                } else {
                    // A null item shows an error toast through a posted runnable and records an
                    // analytics event; no task is started.
                    if (this.mainHandler != null) {
                        UnableToGetInfoToast runnable = new UnableToGetInfoToast(this);
                        this.mainHandler.post(runnable);
                    }
                    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            case DIALOG_ERROR:
                DialogFactory.prepare(dialog);
                break;
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu
     * reflects the current choice each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem actionItem = null;
        MenuItem subItem = null;
        SubMenu subMenu = null;
        actionItem = menu.findItem(R.id.shuffle_mode);
        if (actionItem != null) {
            subMenu = actionItem.getSubMenu();
            if (subMenu != null) {
                subItem = subMenu.findItem(this.getPlaylistMode() == PlayOrder.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        actionItem = menu.findItem(R.id.repeat_mode);
        if (actionItem != null) {
            subMenu = actionItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = this.getRepeatMode();
                int resId;
                switch (mode) {
                    // Any mode other than ONE_TRACK or ALL_TRACKS, including OFF, checks the
                    // repeat-off entry.
                    default: resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK: resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS: resId = R.id.repeat_mode_all;
                        break;
                }
                subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // The lifecycle tracker hears about a restart only for an expandable playlist.
        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is held here and applied in onResume, after the list has been set up.
        this.savedListState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (this.savedListState != null) {
            this.getListView().onRestoreInstanceState(savedListState);
            this.savedListState = null;
        }
        LifecycleTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // List state, track info, the spinner flag, the refresh flag, the expandable flag and the
        // title are written under the keys that onCreate reads back.
        super.onSaveInstanceState(outState);
        this.savedListState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.savedListState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the
        // previously stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the playback service when no bind is live or pending, and registers each of the three
     * receivers only if it is not already registered. It then refreshes the controls with whatever
     * service state is already available.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            // The filter has the default category, so broadcasts are matched on both their action
            // and their category.
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio63488$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, stateFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio63488$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio63488$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, managerFilter);
            }
        }

        this.updatePlaybackControls();
        Analytics.trackScreen(this, "Audio");
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // Write first, then release, then close receivers.

        if (this.playlistExpandable && !Audio63488_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds a live or pending connection. Clearing both flags lets the next onStart bind again.
        if (this.serviceConnected || this.serviceBindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so that the next onStart and updatePlaybackControls look
        // them up again, and the refresh spinner and its pending flag are cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
}
