/*
 * A list screen that shows one playlist of audio tracks, plays them through a bound AudioService
 * and offers per-track context actions such as set as sound, share, track info, download, reset
 * and delete from cache. onCreate either builds the playlist from resource arrays or asks
 * Audio63646_PlaylistManager to load or expand it; those results return through the playlist
 * receiver, which calls syncServicePlaylist and updateListAdapter. onStart binds the service and
 * registers three receivers, and onStop undoes both, so the receivers, the cached seek bar and the
 * bound service are active only between those calls. Shuffle and repeat modes live in a shared
 * preferences file and are reapplied whenever a playlist is built, loaded or expanded.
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

public class Audio63646 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Group IDs of the per-track context menu. onCreateContextMenu adds each item with the list
     * position as its item ID; onContextItemSelected switches on the group to choose the action
     * and adds listOffset to the item ID to find the track.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_GET_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_FROM_LIST = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * IDs for showDialog; onCreateDialog builds and onPrepareDialog fills the dialog matching
     * each.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Identifier set on every playlist this screen builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_TAG = "Audio63646/playlist_470565_492409_63646";

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private Audio63646$AudioServiceReceiver audioServiceReceiver;
    private Audio63646$SetRingtoneReceiver setRingtoneReceiver;
    private Audio63646$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means not read yet, in which case onCreate asks ActionBarHelper for the theme. The value
     * also picks the title used as the fallback share text.
     */
    private int themeIndex = -1;
    /**
     * Added to list positions to get playlist indexes and subtracted again for goto_current_track;
     * with its default 0, a row position and a track index are the same.
     */
    private int listOffset;

    private ImageView backgroundImage;

    /**
     * True only for a start without saved state. updateListAdapter clears it once both the
     * playlist and the service exist, which allows at most one automatic start of track 0 per
     * instance.
     */
    boolean initialLoad;
    boolean blinkHidden = false;
    private boolean retainingInstance;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * then shows the progress. Saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; onCreate sets it
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    boolean cacheBound;
    /**
     * Set whenever this screen calls bindService, so onStart does not bind again before the
     * connection reports back. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBindRequested = false;
    boolean serviceBound = false;
    /**
     * True when the track resource arrays describe a playlist that Audio63646_PlaylistManager has
     * to load or expand; saved across recreation.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState and applied once by
     * onResume.
     */
    private Parcelable listState;

    private MenuItem refreshMenuItem;
    Playlist playlist;
    AudioService audioService;
    private View trackInfoView;
    private TextView trackTitleView;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;

    private CacheRefreshTaskSecond cacheRefreshTask;
    /**
     * Track whose info the progress dialog is fetching. It is kept in saved state so a recreated
     * screen knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    PlaylistLoader playlistLoader;
    TrackInfoTask trackInfoLoader;
    AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Posts the track info error runnables from onPrepareDialog so they run after it returns.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so quick mode changes replace the message instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    private PlayerType playbackSource = PlayerType.STREAM;

    private ServiceConnection audioServiceConnection = new PlayerServiceConnection6(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection16(this);
    /**
     * Seek bar progress updater; updateSeekBar posts it one second ahead while audio plays.
     */
    Runnable progressRunnable = new ProgressUpdater5(this);
    /**
     * Blinks the elapsed time. The audio service and playlist receivers start it for a paused
     * track and stop it otherwise, and onDestroy stops it.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable10(this));

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string by the audio receiver.
     */
    String statusText;
    /**
     * Fields of the track info dialog. onPrepareDialog shows a section only when its field is
     * non-empty, and all of these are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private static boolean firstLaunch = true;
    private int screenRotation = -1;

    /**
     * Builds share text for one track. With a title, the text is the title plus a bracket of
     * whichever of artist, album and year are non-empty, then the URI when shouldShareUri is set.
     * Without a title the URI alone is used, and a null track gives an empty description. Example:
     * title Intro, artist Ann, no album and year 1999 give Intro (Ann, 1999).
     */
    private String buildTrackDescription(AudioItem track) {
        String desc = "";

        if (track != null) {
            desc = track.getTitle();
            if (desc == null || desc.length() <= 0) {
                desc = track.getUri();
                if (desc == null || desc.length() <= 0) {
                    desc = "";
                }
                else {
                    desc = track.getUri();
                }
            }
            else {
                String artistName = track.getArtist();
                String albumName = track.getAlbum();
                String trackYear = track.getYear();
                boolean hasArtist, hasAlbum, hasYear;

                if (artistName != null && artistName.length() > 0) {
                    hasArtist = true;
                }
                else {
                    hasArtist = false;
                }
                if (albumName != null && albumName.length() > 0) {
                    hasAlbum = true;
                }
                else {
                    hasAlbum = false;
                }
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }
                else {
                    hasYear = false;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artistName;
                        if (hasAlbum) {
                            desc += ", " + albumName;
                        }
                        if (hasYear) {
                            desc += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        desc += albumName;
                        if (hasYear) {
                            desc += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        desc += trackYear;
                    }
                    desc += ")";
                }

                // The URI is appended only on the titled path; the untitled path already uses the
                // URI as the whole description.
                if (track.shouldShareUri()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += track.getUri();
                }
            }
        }

        // The description is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, desc);
    }

    /**
     * Asks SetRingtoneService to install a playlist track as ringtone, notification or alarm
     * sound. Checks run in this order: external storage mounted, playlist present, index valid,
     * not a live stream, and a phone present for ringtones; each failure shows a toast. On success
     * the track, the playlist folder and the type go to the service, whose broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setAsSound(int item, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem track = null;
                // An invalid index leaves track null, which leads to the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(item)) {
                    track = playlist.getItem(item);
                }
                if (track != null) {
                    if (track.getType().isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, so callers must pass one of those.
                        String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    // Ringtones can only be set on devices that have a phone.
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", track);
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current playlist in the list. The first call creates the adapter and later calls
     * point the existing one at the playlist. It then restores the scroll position saved by
     * savePlaybackPosition; the preference keys listIndex and listTop default to 0, which scrolls
     * to the top.
     */
    void updateListAdapter(ListView lv) {
        if (lv != null) {
            PlaylistAdapter adapter = null;
            if (getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63646);
                setListAdapter(adapter);
            }
            else {
                adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                int index = p.getInt("listIndex", 0);
                int top = p.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Auto-plays track 0 on a fresh start when the service is idle on a different
            // playlist. initialLoad is cleared only when both playlist
            // and service exist, so a call made before the service connects leaves the check for a
            // later call.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isPlaylistMine = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isIdle() && !isPlaylistMine) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the shuffle-off icon; a layout without the indicator
     * makes this a no-op.
     */
    void updateShuffleIcon(PlayOrder playOrder) {
        ImageView v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to both the screen's playlist and the service's playlist, updates the
     * icon, stores the order under PLAYLIST_MODE and toasts msg when it is non-empty. The screen's
     * playlist is reshuffled each time SHUFFLE is chosen. The service's playlist is reshuffled
     * only when its order differs from the screen's or there is no screen playlist, so a service
     * that shares the freshly shuffled order is left alone.
     */
    private void setShuffleMode(PlayOrder playOrder, String msg) {
        // Save the new mode.
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                boolean rebuild = false;
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        rebuild = true;
                    }
                }
                else {
                    rebuild = true;
                }
                if (rebuild) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playOrder);
        // Save the playlist mode to the preferences so it can be applied when the playlist is
        // loaded.
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // Show a toast confirming the new mode.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Maps each repeat mode to its indicator icon; an unexpected mode shows the off icon.
     */
    void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode directly on the service and on the screen's playlist, then updates the
     * icon and stores the mode under REPEAT_MODE for getRepeatMode. A null or empty msg suppresses
     * the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        // Save the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIcon(repeatMode);
        // Save the repeat mode to the preferences so it can be applied when the playlist is
        // loaded.
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // Show a toast confirming the new mode.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The Toast is created once with empty text and reused, with setText followed by show
     * replacing what is displayed. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows the pause button only when playback is true and the service holds this screen's
     * playlist; in every other case the play button shows. Example: playback true while the
     * service plays another playlist shows play. Both buttons are looked up once and cached.
     */
    void updatePlayPauseButtons(boolean playback) {
        boolean servicePlaying = true;

        if (!playback || !isServicePlayingPlaylist()) {
            servicePlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (servicePlaying) {
                // Make the play button hidden and the pause button visible.
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (servicePlaying) {
                // Make the pause button visible and the play button hidden.
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts track trackIndex through the service. It marks the track current in the screen's
     * playlist, hands the playlist to the service, turns auto-resume off and sends the play action
     * with TRACK_INDEX. The list adapter must already be set, since the track is taken from it.
     * While the service is not connected nothing is sent, but the index is still recorded.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem trackInfo = (AudioItem) getListAdapter().getItem(trackIndex);
        if (trackInfo != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar call setTrackTitle with the
            // service's now-playing text, because it only does so while that reference is null.
            trackTitleView = null;
            // If the service was not bound yet, the same intent is used to bind it and the seek
            // bar update is left for later; otherwise the seek bar is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected
     * when both playlists hold the same tracks.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service already holds this screen's own playlist object, no index
                // matching is needed and only the player state is copied. The playlist receiver
                // calls this after assigning playlist, so there this compares the service with the
                // new playlist itself.
                if (svcPlaylist != playlist) {
                    // A service playing a different set of tracks keeps its playlist; returning
                    // here skips both the state copy and setPlaylist.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3. If item 3 of the new playlist is the
                    // same track, 3 is kept; otherwise indexOf and then indexOfUri search for it,
                    // and -1 marks not found.
                    int currTrackIndex = svcPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it points at the service's current track
                    // in the new playlist. Otherwise the track is searched in the new playlist,
                    // first by item, then by path.
                    if (!newPlaylist.isValidIndex(currTrackIndex)
                        || !AudioItem.isSame(newPlaylist.getItem(currTrackIndex), audioService.getCurrentItem())) {
                        // Find the index of the service's current track in the new playlist.
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            currTrackIndex = newPlaylist.indexOf(track);
                            if (currTrackIndex == -1) {
                                currTrackIndex = newPlaylist.indexOfUri(track.getUri());
                            }
                        }
                        else {
                            currTrackIndex = -1;
                        }
                    }
                    // The service's index is applied only when it is valid for the new playlist,
                    // so a track missing from it leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(currTrackIndex)) {
                        newPlaylist.setCurrentIndex(currTrackIndex);
                    }
                }
                // Update the playlist state from the service.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Replace the service's playlist with the new one.
            audioService.setPlaylist(newPlaylist);
            // refresh follows setPlaylist here, as at every other place in these files that hands
            // the service a playlist.
            audioService.refresh();
        }
    }

    /**
     * Looks up the total time view once and caches it; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Returns the localized name used in the set-as-sound toasts; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException.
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

    /**
     * Caches the elapsed time view on first use; the audio receiver calls this for every position
     * broadcast.
     */
    void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view lookup, so saved state and the audio receiver's
     * no_track comparisons see the title even when the view is missing.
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
     * Asks Audio63646_PlaylistManager to expand this screen's playlist from the track resource
     * arrays. A playlist is built with the saved modes but without setTracks and published as the
     * manager's current playlist. The EXPAND request then names the arrays, the JSON file and
     * saving afterwards. The result comes back as PLAYLIST_EXPANDED or as an ERROR with
     * ERROR_EXPANDING, and both end the spinner started here.
     */
    final void expandPlaylist() {
        Intent shortRefreshIntent = new Intent("com.dorvitor.english.Audio63646.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63646_PlaylistManager.class);

        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist pl = builder.setId(PLAYLIST_TAG).setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getPlaybackOrder()).setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName()).build();

        if (pl != null) {
            // Published before the service is started; the playlist receiver later reads it back
            // with getCurrentPlaylist.
            Audio63646_PlaylistManager.setCurrentPlaylist(pl);
            // The playlist is expandable.
            shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio63646_track_files);
            shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio63646_track_titles);
            shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio63646_track_descriptions);
            shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio63646_track_types);
            shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63646_playlist.json");
            shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(shortRefreshIntent);
            showRefreshProgress();
        }
        else {
            // If no playlist could be built, the existing one is shown again and no spinner
            // starts.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. Enum.valueOf either
     * returns a constant or throws IllegalArgumentException for an unknown stored name. The
     * fallback to the playlist, then the service, then OFF is therefore reached only when no
     * preferences object comes back.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
     * setShuffleMode writes the stored value.
     */
    final PlayOrder getPlaybackOrder() {
        PlayOrder playOrder = null;

        // Try to get the playlist mode from the preferences (so it can be applied when the
        // playlist is loaded).
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playOrder = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE",
                PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first visible row and the pixel offset of its top, which updateListAdapter passes
     * to setSelectionFromTop. Example: row 5 first and scrolled 12 pixels out of view gives
     * listIndex 5 and listTop -12. With a playlist, its player state name and current index are
     * stored too.
     */
    private void savePlaybackPosition() {
        // Save the position of the list view.
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                if (playlist != null) {
                    // Save the current player state.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Compares playlists only, not playback. It is true while the service is paused or stopped on
     * this screen's playlist, and false when either side is missing.
     */
    final boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns true for any reported phone type, and also when no TelephonyManager is returned. Only
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        boolean hasPhone = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Builds the ACTION_SEND text/plain share intent. A prepared service supplies its now-playing
     * text, skipping the no_track placeholder, plus the track URI when shouldShareUri is set.
     * Otherwise buildTrackDescription describes the screen playlist's current track. Empty text
     * falls back to listening_to with the action bar title.
     */
    private Intent createShareIntent() {
        Intent shareIntent = null;
        String shareText = "";

        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }

            AudioItem trackInfo = audioService.getCurrentItem();
            if (trackInfo != null && trackInfo.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += trackInfo.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem track = playlist.getCurrentItem();
            shareText = buildTrackDescription(track);
        }

        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. Before
     * onCreateOptionsMenu has stored the item, the request is remembered in refreshPending and
     * replayed there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            // The refresh action has not been created yet, so wait until it is created and then
            // display the progress action view.
            refreshPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending request, so a later
     * onCreateOptionsMenu does not show progress.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Brings the seek bar, time texts and play/pause buttons in line with the service. The seek
     * bar is looked up every time because onStop clears the field, and it is enabled only when the
     * service holds this screen's playlist. For a prepared track, max is the duration and progress
     * the position; -1 from the service is shown as 0:00, and progressRunnable is posted one
     * second ahead while playing. A new SeekBarListener6 is attached on each call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // Make sure the text box is set.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Start updating the seekbar.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // An unprepared track leaves the seek bar enabled but at 0, with max and the
                    // time texts unchanged.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener6(this));

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the screen's playlist as the manager's current playlist and asks the manager to
     * write it to Audio63646_playlist.json; the receiver ignores the PLAYLIST_SAVED reply.
     */
    final void savePlaylist() {
        Intent shortRefreshIntent = new Intent("com.dorvitor.english.Audio63646.PlaylistManager.action.SAVE", null,
                this, Audio63646_PlaylistManager.class);
        shortRefreshIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63646_playlist.json");
        Audio63646_PlaylistManager.setCurrentPlaylist(playlist);
        startService(shortRefreshIntent);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onActivityResult(int,
     * int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleTracker is told first, then the default back handling finishes the activity.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the two mode indicators by view ID. Play hands the
     * playlist to the service and starts the play action at the playlist's current index, or at 0
     * without a playlist. Pause and stop only send the service's action. Previous and next go to
     * the service only when it holds this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // Use the current track index.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    svc.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(svc);
                    Analytics.sendEvent("Audio", "Play", "Audio63646");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Without the service on this playlist, only the current index moves and the
                    // list is redrawn; nothing starts playing.
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // SEQUENTIAL switches to SHUFFLE; any other stored order switches back to
                // SEQUENTIAL.
                PlayOrder playOrder = getPlaybackOrder();
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onContextItemSelected
     * (android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Runs the per-track action picked from the context menu. The item ID is the row position
        // set by onCreateContextMenu, the group ID picks the action, and listOffset turns the row
        // into a playlist index. An item ID of -1 or an unknown group goes to the superclass.
        boolean handled = true;

        int contextMenuItemIndex = item.getItemId();
        if (contextMenuItemIndex != -1) {
            // Use the context menu group ID to distinguish between submenu type choices.
            int groupID = item.getGroupId();

            // Calculate the index of the selected item based on the list offset.
            int selectedItemIndex = listOffset + contextMenuItemIndex;

            switch (groupID) {
                case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
                    // Each sound action is gated by the same flag that decides whether
                    // onCreateContextMenu offers it.
                    if (ringtoneEnabled) {
                        setAsSound(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setAsSound(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_SET_ALARM:
                    if (alarmEnabled) {
                        setAsSound(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Shares the chosen row's track, not the current one, using buildTrackDescription.
                // A missing playlist or track shows a toast and nothing is started.
                case CONTEXT_MENU_GROUP_ID_SHARE: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selectedItemIndex);
                            if (track != null) {
                                String shareText = buildTrackDescription(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
                                        themeIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_GET_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedItemIndex);
                        if (track != null) {
                            // The track info is loaded when the progress dialog is prepared.
                            if (track.getType().isLiveStream()) {
                                pendingTrackItem = track;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            else {
                                pendingTrackItem = track;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Only cacheable tracks that are not live streams are downloaded. With the cache
                // service bound, the request goes through it; otherwise a DOWNLOAD intent with
                // FROM_URI and AUTOPLAY true starts AudioCacheService. The DOWNLOAD case below
                // differs by passing AUTOPLAY false.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedItemIndex);
                        if (track != null && track.isCacheable()) {
                            if (!track.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.getUri(),
                                        false, true);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                        track.getUri());
                                    downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                Analytics.sendEvent("Audio", "Play", "Audio63646");
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedItemIndex);
                        if (track != null && track.isCacheable()) {
                            if (!track.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.getUri(), false, false);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI",
                                        track.getUri());
                                    downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY",
                                        false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(selectedItemIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ID_PLAY:
                    playTrack(selectedItemIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63646");
                    break;

                case CONTEXT_MENU_GROUP_ID_PLAY_FROM_LIST:
                    playTrack(selectedItemIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63646");
                    break;

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored without a message.
                case CONTEXT_MENU_GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean isPlaylistMine = playlist.isSamePlaylist(svcPlaylist);
                        boolean isMyTrack = playlist.isCurrentIndex(selectedItemIndex);

                        if (isPlaylistMine && isMyTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }

                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_STOP:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        boolean isPlaylistMine = playlist.isSamePlaylist(svcPlaylist);
                        boolean isMyTrack = playlist.isCurrentIndex(selectedItemIndex);

                        if (isPlaylistMine && isMyTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // For the current track of this playlist in the service, reset rewinds playback to
                // 0 and clears the cached position. For any other track only the cached position
                // is cleared, which needs the cache service. The list is redrawn only when
                // something was reset.
                case CONTEXT_MENU_GROUP_ID_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistMine = false;
                        boolean isMyTrack = false;
                        boolean handledReset = false;

                        Playlist svcPlaylist = audioService.getPlaylist();
                        isPlaylistMine = playlist.isSamePlaylist(svcPlaylist);
                        isMyTrack = playlist.isCurrentIndex(selectedItemIndex);

                        if (isPlaylistMine && isMyTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            handledReset = true;
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(selectedItemIndex), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(selectedItemIndex), 0);
                            handledReset = true;
                        }
                        if (handledReset) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // when that service is not bound.
                case CONTEXT_MENU_GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selectedItemIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.getUri());
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                    "com.dorvitor.english.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", track.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires listeners and theme, and restores dialog and title state.
        // It then gets the playlist in one of three ways. If the manager is already loading or
        // expanding, nothing new is started. An expandable playlist is requested with a LOAD
        // intent. Otherwise the playlist is built at once from the resource arrays.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        View container = null;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Keep the ID of the inflated layout.
            stub.setInflatedId(View.NO_ID);
            // inflate replaces the stub with the music_controls layout; a null result hides the
            // stub instead.
            container = stub.inflate();
            if (container == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView) container.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // ColorParser.parse throws IllegalArgumentException for a bad string, in
                        // which case the layout's color is kept.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore the exception.
                    }
                }
            }
        }

        // The buttons and indicator boxes all route to onClick, which dispatches by view ID; any
        // view missing from the layout is skipped.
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
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        View box2 = findViewById(R.id.indicator_repeat_box);
        if (box2 != null) {
            box2.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        if (themeIndex == -1) {
            // Get the theme index from the preferences.
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView lv = getListView();
        // Register the list for context menus.
        registerForContextMenu(lv);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63646_background_image);
        }

        // Set when saved state carries a pending track info fetch. Together with showingTrackInfo,
        // it makes the LOAD request below use a maximum age of 0 instead of a day.
        boolean restoreLoadTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoreLoadTask = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again right away instead of waiting for the next
                // now-playing broadcast.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Remember whether this is a fresh start, so playback can be started once the list and
        // the service are ready.
        initialLoad = (savedInstanceState == null);
        // While the manager is still busy with this playlist, no new request is started; its
        // broadcast to the playlist receiver delivers the result.
        boolean thisisprobabalyncessceary = Audio63646_PlaylistManager.isLoadingOrExpanding(this);
        if (!thisisprobabalyncessceary) {
            // See if the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63646_track_types,
                R.array.Audio63646_track_files);
            if (playlistExpandable) {
                // Always refresh the action bar when the playlist is expandable. Otherwise, the
                // refresh button will not be visible.
                needRefreshAction = true;
                // In the non-zero case the age is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAgeMillisec = 0L;
                if (!showingTrackInfo && !restoreLoadTask) {
                    // The track info dialog was not showing, so debounce the loading by using a
                    // maximum age of 1 day.
                    maxAgeMillisec = (24 * 60 * 60 * 1000L);
                }
                Intent getPlaylistIntent = new Intent("com.dorvitor.english.Audio63646.PlaylistManager.action.LOAD",
                        null, this, Audio63646_PlaylistManager.class);
                getPlaylistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63646_playlist.json");
                getPlaylistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    maxAgeMillisec);
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                startService(getPlaylistIntent);
            }
            else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved modes and shown at once.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder.setId(PLAYLIST_TAG).setTracks(this,
                        R.array.Audio63646_track_files,
                        R.array.Audio63646_track_titles,
                        R.array.Audio63646_track_descriptions,
                        R.array.Audio63646_track_types
                    ).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaybackOrder())
                    .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

                // On a new instance audioService is still null here because binding starts in
                // onStart, so the initial auto-play check waits for a later updateListAdapter
                // call.
                updateListAdapter(lv);
            }
        }
        else {
            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                // Determine whether the playlist can be expanded, so that the refresh action can
                // be shown.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63646_track_types,
                    R.array.Audio63646_track_files);

                // Always refresh the action bar when the playlist is expandable. Otherwise, the
                // refresh button will not be visible.
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, which the receiver hides on PLAYLIST_EXPANDED
            // or on an expand error.
            if (Audio63646_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onCreateContextMenu(
     * android.view.ContextMenu, android.view.View,
     * android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Offers track info and the enabled sound and share actions for a valid row. Each item
        // gets the row position as its item ID, so onContextItemSelected can add listOffset back.
        // Example: the third row with listOffset 0 gives item ID 2 and track index 2.
        super.onCreateContextMenu(menu, v, menuInfo);

        // Display the context menu for the currently selected item.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The cast holds because onCreate registers the context menu on the list view.
        int selectedItemPosition = info.position + listOffset;

        if (playlist != null) {
            if (playlist.isValidIndex(selectedItemPosition)) {
                AudioItem trackInfo = playlist.getItem(selectedItemPosition);
                if (trackInfo != null) {
                    menu.setHeaderTitle(trackInfo.getTitle());
                    menu.add(CONTEXT_MENU_GROUP_ID_GET_TRACK_INFO, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Only offer the ringtone item on devices that have a phone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, info.position, ContextMenu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ID_SHARE, info.position, ContextMenu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Creates the about, progress and track info dialogs. The progress dialog only shows a
     * message, and the fetch itself starts in onPrepareDialog. The inflated track info view is
     * kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new CancelTaskOnCancelListener3(this));
                dialog = progressDlg;
                break;

            case DIALOG_TRACK_INFO:
                // Display the track info.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                            new DismissOnClickListener3(this))
                        .setOnCancelListener(new DismissOnCancelListener2(this)).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockListActivity#onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share provider's intent is built only here, so its text reflects playback at the
        // time the menu was created.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        // Keeps the refresh item for showRefreshProgress and shows progress now if it was
        // requested before the menu existed; otherwise the item is removed and the reference
        // cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Stops the blinker, cancels a running track info task with interruption allowed, and
        // drops the service and background image references.
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * com.actionbarsherlock.app.SherlockListActivity#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row position plus listOffset gives the track index. Negative results are ignored, but
        // the superclass is still called.
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63646");
        }
        super.onListItemClick(l, v, position, id);
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockListActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles stop, refresh, share, the modes and jumping to the current track. Shuffle items
        // leave handled false, so after setting the mode they still pass through
        // ActionBarHelper.handleMenuItem and the superclass. Repeat items count as handled only
        // when there is a playlist.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets updateListAdapter restore it after the
                // expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63646");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Toggle the shuffle mode setting.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Toggle the shuffle mode setting.
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Set the repeat mode.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Set the repeat mode.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Set the repeat mode.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                AudioService ps = audioService;
                if (ps != null && playlist != null && playlist.isSamePlaylist(ps.getPlaylist())
                        && playlist.getCurrentIndex() != -1) {
                    // Jumps only when the service holds this playlist and a track is current; the
                    // row is the track index minus listOffset.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (ActionBarHelper.handleMenuItem(this, item)) {
                handled = true;
            }
            else {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // List position and playlist state are saved on every pause.
        LifecycleTracker.onPause(this);
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the trackInfo fields. Each of artist, album, year,
     * shoutcast and description is shown with its heading and line only when non-empty, and an
     * empty title shows track_has_no_title. For the progress dialog, it starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View view = trackInfoView;

                    TextView tv = (TextView) view.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);
                    tv = (TextView) view.findViewById(R.id.artist_text);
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
                    }
                    else {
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

                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);
                    tv = (TextView) view.findViewById(R.id.album_text);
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
                    }
                    else {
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

                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);
                    tv = (TextView) view.findViewById(R.id.year_text);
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
                    }
                    else {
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

                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    tv = (TextView) view.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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

                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);
                    tv = (TextView) view.findViewById(R.id.description_text);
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

                            ScrollView sv = (ScrollView) view.findViewById(R.id.scrollview);
                            if (sv != null) {
                                ScrollToRunnable r = new ScrollToRunnable(this, sv);
                                // Post to a handler to finish scrolling after the view is laid out.
                                sv.post(r);
                            }
                        }
                    }
                    else {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Live streams are queried remotely by URI, assets are opened from the package
                // under the playlist folder, and other tracks load metadata by URI. Each task is
                // stored in trackInfoLoader so onDestroy can cancel it.
                AudioItem track = pendingTrackItem;
                if (track != null) {
                    if (track.getType().isLiveStream()) {
                        pendingTrackItem = track;
                        TrackInfoCallback6 callback = new TrackInfoCallback6(this, track);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoLoader = task;
                        task.execute(track.getUri());
                    }
                    else {
                        pendingTrackItem = track;
                        MetadataLoadCallback callback = new MetadataLoadCallback(this, track);
                        if (track.isAsset()) {
                            MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
                            trackInfoLoader = task;
                            try {
                                String trackFilename = track.getUri();
                                String audioFolderName = (playlist != null) ? playlist.getFolder() : null;
                                String assetFilename;
                                // Example: folder audio and file a.mp3 give audio/a.mp3; a null or
                                // empty folder gives a.mp3.
                                if (audioFolderName != null && !"".equals(audioFolderName)) {
                                    assetFilename = audioFolderName + "/" +
                                        trackFilename;
                                }
                                else {
                                    assetFilename = trackFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                task.execute(afd);
                            }
                            catch (IOException e) {
                                // On an open failure the pending state is cleared and the error
                                // runnable is posted, so it runs after this preparation returns.
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable8(this, track));
                                }
                            }
                        }
                        else {
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            trackInfoLoader = task;
                            task.execute(track.getUri());
                        }
                    }
                }
                else {
                    // Without a pending track, an error runnable is posted and the failure is sent
                    // to analytics.
                    if (handler != null) {
                        handler.post(new UnableToGetInfoRunnable4(this));
                    }
                    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            case DIALOG_ABOUT:
                DialogFactory.prepare(dialog);
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored order and repeat mode each time the menu is
        // shown; any order other than SEQUENTIAL checks shuffle-on.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffModeMenu;
        if (modeItem != null) {
            shuffModeMenu = modeItem.getSubMenu();
            if (shuffModeMenu != null) {
                PlayOrder playOrder = getPlaybackOrder();
                MenuItem item = shuffModeMenu.findItem(playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemID = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    default:
                        itemID = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatModeMenu.findItem(itemID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // LifecycleTracker hears about restarts only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onRestoreInstanceState(
     * android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held in listState and applied once by onResume, which then clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockListActivity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onRetainNonConfigurationInstance
     * ()
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set when the framework asks for a retained instance; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockListActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves list scroll, the pending track info fetch, the dialog's fields and scroll, the
        // refresh flags and the title. onCreate reads all of these back except listState, which
        // onRestoreInstanceState takes.
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is written only while the dialog is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already done or requested,
     * registers the three receivers when not yet registered, and refreshes the seek bar and
     * buttons.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        // Load the player type from the preferences.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if it is not already bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.dorvitor.english.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered here only when null; onStop unregisters and nulls
        // them, so each start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63646$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63646$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio63646$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update the seek bar and play/pause buttons based on the current playback state.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding
     * it, cancels the cache refresh task, unbinds the service, unregisters the receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio63646_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Cached views are dropped so later lookups find the views again; updateSeekBar and the
        // audio receiver's Stopped branch look the seek bar up when needed.
        trackTitleView = null;
        seekBar = null;

        // The spinner is cleared because the playlist receiver that would hide it stays
        // unregistered until the next start.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint() {
    }

    // Static members that this screen's service connections and progress updater call.

    static boolean isAutoResumeEnabled() {
        // Returns the constant false.
        return false;
    }

    /**
     * Reapplies the shuffle and repeat icons from the stored modes of the given activity.
     */
    static void updateControls(Audio63646 activity) {
        activity.updateShuffleIcon(activity.getPlaybackOrder());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }
}
