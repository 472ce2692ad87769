/*
 * Drives a list screen for one fixed playlist built from the Audio63633 resource arrays. onCreate
 * either builds that playlist at once or, when it is expandable, asks Audio63633_PlaylistManager
 * to load it, and the playlist receiver then fills playlist and the list. onStart binds
 * AudioService and registers the service, ringtone and playlist receivers; onStop saves the
 * playlist, unbinds and unregisters them, so the binding, the receivers and the cached views are
 * rebuilt on each start. Buttons and context-menu entries send the service's action intents
 * through startService, while updatePlaybackUi and the receivers keep the seek bar, time labels,
 * buttons and title in step. Track info runs as a progress dialog that starts a fetch task, and
 * instance state carries the fetched fields across recreation.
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
import android.os.AsyncTask;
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
 * This list activity plays one fixed playlist. Playback runs in the bound AudioService, and
 * Audio63633_PlaylistManager loads, expands and saves the playlist through intents and broadcasts.
 * The shuffle and repeat choices live in the shared "com.dorvitor.english.AudioActivity" preferences
 * and win over the values stored with a playlist. The playlist can arrive by broadcast after
 * onCreate, so playlist and audioService may be null at almost any point, and the methods check
 * both.
 */
public class Audio63633
extends SherlockListActivity
implements View.OnClickListener {
    private static boolean firstLaunch = true;

    /**
     * The screen's fixed flag, read by its service connection.
     */
    static boolean isFirstLaunch() {
        return firstLaunch;
    }
    /**
     * Shared by all instances; in onCreate its answer for "button_grid" is passed to
     * ActionBarHelper.setupActionBar.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private AsyncTask pendingLoadTask;
    private Audio63633$PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    /**
     * Restored in onCreate with a default of 0, and saved as TrackInfoScrollY only while the
     * track-info dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings fill dialog 2 in onPrepareDialog, where a null or empty one hides its
     * heading, line and text; they survive recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item that dialog 3 fetches info for. It is set by context-menu group 6 and saved across
     * recreation, and a restored value makes onCreate ask for a load with max age 0. It is cleared
     * when the asset cannot be opened and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Decides in onCreate whether the playlist goes through Audio63633_PlaylistManager, and later
     * whether onStop saves it and onRestart reports to LifecycleTracker.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity was created without saved state; refreshListAdapter clears it
     * after its first sync check.
     */
    boolean initialSync;
    private boolean retainingConfig = false;
    /**
     * Handed from onRestoreInstanceState to onResume and cleared there, so a saved list scroll
     * state is applied once.
     */
    private Parcelable listState;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed or the menu has not been built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it, and
     * the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Follows playlistExpandable when the screen starts fresh and is restored from saved state
     * otherwise; it decides whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * Restored from saved state here. When true, onCreate asks for a load with max age 0 and
     * onPrepareDialog fills dialog 2.
     */
    boolean showingTrackInfo = false;
    /**
     * Never reassigned in this class, so row positions equal playlist indices. Every row-to-index
     * conversion adds it, and goto_current_track subtracts it.
     */
    private int listOffset = 0;
    /**
     * Null until onCreate builds it or a playlist broadcast delivers the manager's current
     * playlist; most methods check it for null first.
     */
    Playlist playlist;
    PlaylistLoader loadTask;
    /**
     * The cached views are looked up lazily. onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string by the service receiver.
     */
    String statusText;
    /**
     * Set back to null in onDestroy; uses in this class check it for null first, directly or
     * through isPlayingPlaylist.
     */
    AudioService audioService;
    private Audio63633$AudioServiceReceiver audioServiceReceiver;
    boolean serviceBound;
    AudioCacheService audioCacheService;
    private Audio63633$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means not resolved yet; onCreate fills it from ActionBarHelper once.
     */
    int themeId = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused, so each new status replaces the text of the
     * same toast.
     */
    private Toast statusToast = null;
    /**
     * serviceConnected and serviceBinding together guard the AudioService binding. onStart binds
     * only when both are false, and playTrack binds when not connected. onStop unbinds when either
     * is true and then clears both.
     */
    boolean serviceConnected = false;
    boolean serviceBinding = false;
    /**
     * Fixed feature switches. With these values onCreateContextMenu adds at most the track-info
     * and share entries, and the ringtone, notification and alarm groups do nothing if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean blinkHidden = false;
    /**
     * Created with the UI thread's looper when the activity is constructed; onPrepareDialog posts
     * its error toasts through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private ServiceConnection playerConnection = new PlaybackServiceConnectionAlt(this);

    private ServiceConnection audioCacheConnection = new Audio63633CacheConnection(this);

    /**
     * updatePlaybackUi posts seekUpdater with a 1000 ms delay while the service is playing.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new Audio63633BlinkRunnable(this));
    Runnable seekUpdater = new Audio63633ProgressUpdater(this);

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the location
     * when the item allows sharing it, and wraps the result in the listening_to string. For title
     * "T", no album, artist "A" and year "Y" it gives "T (A, Y)". A null item gives an empty
     * string, which is still wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            nowPlayingText = audioItem.getTitle();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.getUri();
                }
            } else {
                // An untitled item falls back to its location alone, without parentheses and
                // without the shareable-location suffix.
                String fileName = audioItem.getUri();
                nowPlayingText = fileName != null && fileName.length() > 0 ? audioItem.getUri() : "";
            }
        }
        nowPlayingText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
        return nowPlayingText;
    }

    /**
     * ringtoneType is one of the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. Any other value makes getRingtoneTypeName throw. Checks run in this order: storage
     * mounted, playlist present, valid index, not a live stream, and phone service for
     * TYPE_RINGTONE. Each refusal shows a long toast instead of starting SetRingtoneService.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        // Read-only or absent storage is refused here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                // An out-of-range position leaves audioItem null, which leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the type; its result
                        // comes back as the broadcasts SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only rebinds it to the current
     * playlist. It then restores the scroll position savePositionState wrote to this activity's
     * preferences. Nothing happens when listView is null; otherwise getListView(), not the
     * argument, is scrolled.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63633));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 and 0 put the list at its first row when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }
            // On a fresh start only, once playlist and service both exist, track 0 starts if the
            // service is idle and holds another playlist. initialSync is cleared even when nothing
            // started, so this check runs at most once per fresh create.
            if (this.initialSync && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() && !samePlaylist) {
                    this.playTrack(0);
                }
                this.initialSync = false;
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the off image; a layout without the indicator is ignored.
     */
    void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playOrder) {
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
                }
            }
        }
    }

    /**
     * Applies the order to the activity playlist, reshuffling it each time SHUFFLE is chosen, and
     * then to the service's playlist. It stores the name under PLAYLIST_MODE so getPlaylistMode
     * returns it. A null or empty statusText, as the options menu passes, leaves only the
     * indicator as visible feedback.
     */
    private void setPlaylistMode(PlayOrder playOrder, String statusText) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist p = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (p != null) {
            p.setPlayOrder(playOrder);
            // The service's playlist is shuffled separately only when there is no activity
            // playlist, or when hasSameOrder reports it does not already follow the activity's
            // order.
            if (playOrder == PlayOrder.SHUFFLE && (this.playlist == null || !p.hasSameOrder(this.playlist))) {
                p.shuffle();
            }
        }
        this.updateShuffleIndicator(playOrder);
        SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playOrder.name());
                prefsEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their images; any other value shows the off image.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist when each is present, updates the
     * indicator and stores the name under REPEAT_MODE for getRepeatMode. The toast appears only
     * for non-empty text.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            this.showToast(statusText);
        }
    }

    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(statusText);
                this.statusToast.show();
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service holds this activity's
     * playlist. In every other case the play button shows.
     */
    void updatePlayPauseButtons(boolean playing) {
        // The buttons are looked up here if onCreate did not find them; a missing button is
        // skipped.
        boolean ui = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (ui) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (ui) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is set, the location is non-empty and a file exists at the
     * path the cache service gives for that location. A null or empty location returns false
     * without calling the service.
     */
    static boolean isCached(Audio63633 activity, String location) {
        return activity.audioCacheService != null && location != null && location.length() > 0
                && new File(activity.audioCacheService.getFilePath(location)).exists();
    }

    /**
     * Marks trackIndex current on the activity playlist. Then, if the adapter has an item there
     * and the service is set, it gives the service this playlist, turns auto-resume off and sends
     * the play action with TRACK_INDEX. The list adapter must already be set, because the item
     * check goes through getListAdapter().
     */
    void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        if ((AudioItem)this.getListAdapter().getItem(trackIndex) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi, when the service is
            // prepared, look the view up again and set the title from the service.
            this.trackTitleView = null;
            // This tests serviceConnected, not serviceBinding.
            // When already connected, the UI is refreshed straight away.
            if (!this.serviceConnected) {
                this.serviceBinding = true;
                // The play intent is also used as the bind intent, with playerConnection receiving
                // the connection.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track it is currently playing selected.
    static void syncServicePlaylist(Audio63633 activity, Playlist playlist) {
        // Needs both the service and a non-null playlist; otherwise nothing happens.
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own playlist object, the index
                // search is skipped and only the player state is copied.
                if (servicePlaylist != activity.playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A service playing a different playlist keeps it, because this returns
                        // before setPlaylist.
                        return;
                    }
                    // The service's index is trusted only if the new playlist's item at that index
                    // is the one actually playing. Otherwise the playing item is looked up in the
                    // new playlist, first by item and then by location. -1 means nothing matched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (!playlist.isValidIndex(index) || !AudioItem.isSame(playlist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service's index is 3, but the playing item now sits at 5 in the
                    // new list. indexOf finds 5 and the new playlist is set to 5. If neither
                    // lookup matches, the new playlist keeps its own index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.setPlayerState(activity.audioService.getState());
            }
            // Also reached when the service has no playlist, which then simply receives this one.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refresh();
        }
    }

    /**
     * time_total is looked up on first use; a layout without it makes this do nothing.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and throws
     * IllegalArgumentException for anything else. The returned name is used inside refusal toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeName;
    }

    /**
     * time_current is looked up on first use and cached in currentTimeView, which the receivers
     * also use for the time display.
     */
    void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so saved state and the receivers
     * still see the latest title.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Registers a new track-less playlist with the fixed id as the manager's current one. It sends
     * EXPAND with the resource-array ids and the JSON file name and asks for a save afterwards.
     * The refresh progress shows until PlaylistManagerReceiver sees EXPANDED or ERROR_EXPANDING.
     * If the builder returns null, a toast appears and the list is refreshed with the existing
     * playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63633.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63633_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist playlist = builder.setId("Audio63633/playlist_470565_492409_63633").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            // The manager's current playlist is set before EXPAND is sent, since the intent
            // carries only resource ids and options.
            Audio63633_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63633_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63633_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63633_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63633_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63633_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListAdapter(this.getListView());
        }
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF when absent, and a stored string that is
     * not a RepeatMode name makes valueOf throw. The playlist, then the service, are asked only
     * when the preferences object is null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = this.playlist != null ? this.playlist.getRepeatMode() : (this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with PLAYLIST_MODE and a default of SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            playOrder = this.playlist != null ? this.playlist.getPlayOrder() : (this.audioService != null ? this.audioService.getPlayOrder() : PlayOrder.SEQUENTIAL);
        }
        return playOrder;
    }

    /**
     * Saves the first visible row and its top pixel offset for refreshListAdapter to restore.
     * Example: row 12 scrolled so its top sits at -30 saves 12 and -30, and
     * setSelectionFromTop(12, -30) puts the list back in the same place. With no visible child the
     * offset saved is 0. The playlist's player state and current index are written too when a
     * playlist exists.
     */
    private void savePositionState() {
        int listIndex = this.getListView().getFirstVisiblePosition();
        View listTop = this.getListView().getChildAt(0);
        int top = listTop == null ? 0 : listTop.getTop();
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Uses the activity playlist's isSamePlaylist test against the service's playlist and is false
     * when either the service or the activity playlist is null. Receivers and controls use it to
     * decide whether the service is playing this screen's playlist.
     */
    final boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (this.audioService != null && this.playlist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            playingPlaylist = this.playlist.isSamePlaylist(audioServicePlaylist);
        }
        return playingPlaylist;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone. A missing TelephonyManager is treated as
     * having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The share text comes from the first source that gives one. First is the service's
     * now-playing text, skipping the no_track placeholder, plus the location when the item allows
     * sharing it. Next is the activity playlist's current item. Last is the action bar title for
     * themeId, used whenever the first two give an empty string.
     */
    private Intent createShareIntent() {
        String text = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String track = this.audioService.getNowPlayingText();
            if (track != null && track.length() > 0 && !track.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, new Object[]{track});
            }
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        String shareText = text;
        if (text.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeId)});
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Puts the indeterminate progress view on the refresh item. When the menu is not built yet, it
     * sets progressPending instead, so onCreateOptionsMenu shows the progress later.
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
     * Clears both the progress view and any pending request, so a later menu build will not show
     * progress.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call and disables it unless the service is playing this
     * playlist. For a prepared service it sets the maximum to the duration, sets the title if the
     * title view was cleared, and fills the position and total time. The seek listener is replaced
     * on each call, and the buttons follow isPlaying.
     */
    final void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    // -1 from getPosition or getDuration shows as 0 and "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // seekUpdater is scheduled one second out only while the service is
                        // playing.
                        this.seekBar.postDelayed(this.seekUpdater, 1000);
                    }
                } else {
                    // An unprepared service zeroes the bar and leaves the time labels and maximum
                    // as they were.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new Audio63633SeekBarListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Registers activity.playlist as the manager's current one before sending SAVE, since the
     * intent names only the file.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63633.PlaylistManager.action.SAVE", null, this, Audio63633_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63633_playlist.json");
        Audio63633_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Routes the control buttons and the shuffle and repeat boxes. Play and pause need the
     * service. Play gives the service this playlist and starts it at the current index, or at 0
     * without a playlist, with player type 0.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Analytics.sendEvent("Audio", "Play", "Audio63633");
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
                // With the service on this playlist, previous and next go to the service.
                // Otherwise only the activity playlist's index moves and the rows redraw, and
                // nothing plays.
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
                // The shuffle box toggles against the stored order, not the playlist's own.
                if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // at each step.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    /**
     * The item id is the row position set in onCreateContextMenu, and listOffset is added back
     * here to get the playlist index. The group id selects the action, and group 3 maps to
     * RingtoneManager.TYPE_ALARM. Groups not listed, and item id -1, go to the superclass, whose
     * result is returned.
     */
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            int listItemIndex = this.listOffset + index;
            switch (item.getGroupId()) {
                case 1: {
                    if (this.ringtoneEnabled) {
                        this.setAsRingtone(listItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        this.setAsRingtone(listItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        this.setAsRingtone(listItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(listItemIndex);
                            if (audioItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(audioItem);
                                String shareText = nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeId)}) : nowPlayingText;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Group 6 stores the item and opens dialog 3, whose onPrepareDialog starts the
                // fetch.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a cacheable item that is not a live stream, with
                // autoplay on for 11 and off for 12. A bound cache service is called directly;
                // otherwise a DOWNLOAD intent starts it.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listItemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63633");
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listItemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                // Groups 14 and 15 do the same thing: play the row's track.
                case 14: {
                    this.playTrack(listItemIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63633");
                    break;
                }
                case 15: {
                    this.playTrack(listItemIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63633");
                    break;
                }
                // Pause (16) and stop (17) act only on the row that is the current track of the
                // playlist the service is playing; other rows are ignored.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listItemIndex)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listItemIndex)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Restart: for the playing row the service seeks to 0 and the cached position
                // resets. For other rows only the cache service's stored position resets. The rows
                // redraw when either happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listItemIndex)) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getItemUri(listItemIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(listItemIndex), 0);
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
                }
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listItemIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    // Groups not listed return super's answer at once instead of reporting the
                    // item as handled.
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The music controls are inflated from a ViewStub, and the stub is hidden if inflation
        // yields nothing.
        ViewStub control = (ViewStub)this.findViewById(R.id.music_controls);
        if (control != null) {
            control.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            control.setInflatedId(View.NO_ID);
            View v = control.inflate();
            if (v == null) {
                control.setVisibility(View.GONE);
            } else {
                TextView textView = (TextView)v.findViewById(R.id.track_title);
                if (textView != null) {
                    // A colour the parser rejects is ignored, so the title keeps its default
                    // colour.
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {}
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
        View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        // A themeId already resolved is kept.
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, Audio63633.homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView listView = this.getListView();
        // Long-pressing a row now opens onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio63633_background_image);
        }
        boolean force = false;
        // Restores the track-info fields, the title, the progress flags and expandability. A
        // restored trackInfoItem means a fetch was under way and sets force.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                force = true;
            }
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
        this.initialSync = savedInstanceState == null;
        // When the manager is not already loading or expanding, an expandable playlist is
        // requested from it with LOAD, and a fixed one is built here from the resource arrays.
        if (!Audio63633_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63633_track_types, R.array.Audio63633_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. While track info is showing or being fetched, the max
                // age is 0 instead.
                long maxAgeMillis = !this.showingTrackInfo && !force ? 86400000 : 0;
                Intent intent = new Intent("com.dorvitor.english.Audio63633.PlaylistManager.action.LOAD", null, this, Audio63633_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63633_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                this.startService(intent);
            } else {
                // The playlist is built here without the manager, and the list fills at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                this.playlist = builder.setId("Audio63633/playlist_470565_492409_63633").setTracks(this, R.array.Audio63633_track_files, R.array.Audio63633_track_titles, R.array.Audio63633_track_descriptions, R.array.Audio63633_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.refreshListAdapter(listView);
            }
        } else {
            // A load or expand is already running, so no new request is sent. A fresh create still
            // works out expandability, and a running expand shows its progress again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63633_track_types, R.array.Audio63633_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio63633_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The volume keys adjust music on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
    }

    /**
     * Row positions become item ids, and listOffset is added to get the playlist index. An invalid
     * index or no playlist gives an empty menu. A null item still gets the enabled entries under a
     * generic header, but no track-info entry.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int listItemIndex = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(listItemIndex)) {
            AudioItem audioItem = this.playlist.getItem(listItemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service, matching the check in setAsRingtone.
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The platform creates each managed dialog once and calls onPrepareDialog on every showing.
     * Dialog 2 therefore keeps its inflated view in trackInfoView for filling and saving, and
     * dialog 3 starts its fetch in onPrepareDialog rather than here.
     */
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Audio63633TrackInfoOkListener(this)).setOnCancelListener(new Audio63633TrackInfoCancelListener(this)).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio63633ProgressCancelListener(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
            }
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built now, so it reflects the track at the time the menu
     * is created. The refresh item is kept only when needRefreshAction is set, and a pending
     * progress request is replayed on it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(this.createShareIntent());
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
     * Stops timeBlinker, cancels any track-info fetch and drops the references to the item, the
     * service and the background image's drawables.
     */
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

    /**
     * A tap plays the row's track; a negative index is ignored.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int listItemIndex = this.listOffset + position;
        if (listItemIndex >= 0) {
            this.playTrack(listItemIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63633");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items this screen handles return true. Any other item goes to ActionBarHelper.handleMenuItem
     * and then to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshListAdapter can restore
                // it when the expanded playlist arrives.
                this.savePositionState();
                this.expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63633");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                    // Scrolls only when the service holds this playlist and an index is set;
                    // otherwise the no_current_track toast appears. Example: index 7 with
                    // listOffset 0 selects row 7.
                    if (service != null && this.playlist.isSamePlaylist(service.getPlaylist()) && this.playlist.getCurrentIndex() != -1) {
                        this.getListView().setSelection(this.playlist.getCurrentIndex() - this.listOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // With no playlist the repeat items do nothing, and the item falls through to the
                // helper and super.
                if (this.playlist == null) break;
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) break;
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saves the list position and track state each time the screen leaves the foreground.
        this.savePositionState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is refilled from the trackInfo strings each time it shows. Dialog 3 starts the
     * fetch for trackInfoItem, with a callback that receives the results. Dialog 0 goes to
     * DialogFactory.prepare.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text show only for a non-empty value and are hidden
            // otherwise, so sections from an earlier track do not linger.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleItem = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleItem != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleItem.setText(this.trackInfoTitle);
                    } else {
                        titleItem.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistItem = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistItem != null) {
                        artistItem.setText(this.trackInfoArtist);
                        artistItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistItem != null) {
                        artistItem.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumItem = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumItem != null) {
                        albumItem.setText(this.trackInfoAlbum);
                        albumItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumItem != null) {
                        albumItem.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearItem = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearItem != null) {
                        yearItem.setText(this.trackInfoYear);
                        yearItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearItem != null) {
                        yearItem.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastItem = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastItem != null) {
                        shoutcastItem.setText(this.trackInfoShoutcast);
                        shoutcastItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastItem != null) {
                        shoutcastItem.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionItem = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionItem != null) {
                        descriptionItem.setText(this.trackInfoDescription);
                        descriptionItem.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted to run later on the scroll view's queue rather than inside
                            // this call.
                            sv.post(new Audio63633ScrollRunnable(this, sv));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionItem != null) {
                        descriptionItem.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams use RemoteTrackInfoTask on the location. Other items use
                // Audio63633MetadataCallback with a task chosen by whether the item is an asset.
                boolean isLive = audioItem.getType().isLiveStream();
                this.trackInfoItem = audioItem;
                if (isLive) {
                    TrackInfoCallbackAlt2 trackInfoCallback = new TrackInfoCallbackAlt2(this, audioItem);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.getUri()});
                } else {
                    Audio63633MetadataCallback trackInfoCallback2 = new Audio63633MetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(trackInfoCallback2);
                        this.trackInfoTask = retrieverTask;
                        try {
                            String fileName = audioItem.getUri();
                            String playlistFolder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Assets are opened under the playlist folder: folder "f" and file
                            // "a.mp3" open "f/a.mp3", and a null or empty folder opens "a.mp3" as
                            // it is.
                            String assetPath = playlistFolder == null || "".equals(playlistFolder) ? fileName : playlistFolder + "/" + fileName;
                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            retrieverTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio63633TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoadTask metadataTask = new MetadataLoadTask(trackInfoCallback2);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else {
                // With no item, a toast runnable is posted and an analytics event records the
                // error.
                if (this.handler != null) {
                    this.handler.post(new Audio63633TrackInfoToast(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Before each showing, checks the shuffle and repeat entries that match the stored modes.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        RepeatMode repeatMode;
        MenuItem shuffleOnOff;
        SubMenu shuffleMenu;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null && (shuffleMenu = shuffleModeMenuItem.getSubMenu()) != null && (shuffleOnOff = shuffleMenu.findItem(this.getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
            shuffleOnOff.setChecked(true);
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatMenu = repeatModeMenuItem.getSubMenu();
            if (repeatMenu != null) {
                repeatMode = this.getRepeatMode();
                int repeatOption = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        repeatOption = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatOption = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatOption = R.id.repeat_mode_all;
                    }
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatOption);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker.onRestart is called only for an expandable playlist.
        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume applies it to the list view.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    public Object onRetainNonConfigurationInstance() {
        // Marks retainingConfig; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back under the same keys. The dialog's scroll offset is
     * read from the live view only while the dialog is showing; otherwise none is written and
     * onCreate falls back to 0.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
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
     * Reads the player-type preference, binds AudioService with START unless a bind is connected
     * or pending, registers the three receivers and refreshes the playback UI.
     */
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBar actionBar = this.getSupportActionBar();
        ActionBarHelper.updateActionBar(actionBar, this.themeId);
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!(this.serviceConnected || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver field means not registered. onStop unregisters and nulls each one, so
        // each start registers exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio63633$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio63633$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio63633$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
        Analytics.trackScreen(this, "Audio");
    }

    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio63633_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.pendingLoadTask != null) {
            this.pendingLoadTask.cancel(true);
            this.pendingLoadTask = null;
        }
        // Unbinding happens when connected or while a bind is pending. A service started with
        // startService keeps running afterwards.
        if (this.serviceConnected || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBinding = false;
            this.serviceConnected = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and any refresh
        // progress is cleared.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    protected void onUserLeaveHint() {
    }
}
