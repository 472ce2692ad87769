package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio63486 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Receiver for messages from the {@link AudioCacheService}. Right now there
     * is no reason for this receiver to take any action, so its
     * {@link #onReceive(Context, Intent)} method does nothing.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        Audio63486 activity;

        @Override
        public void onReceive(Context context, Intent intent) {

            // Do nothing.
        }
    }

    /**
     * Receiver for Audio player broadcasts.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        /**
         * Hold references to the parent activity.
         */
        final Audio63486 activity;

        /**
         * Create a new AudioServiceReceiver.
         * 
         * @param theActivity
         *            The activity that this object is created by.
         */
        public AudioServiceReceiver(Audio63486 theActivity) {
            super();
            activity = theActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service is playing a playlist
            // compatible with this activity's, so playback started elsewhere never moves these
            // controls.
            if (activity.isPlayingPlaylist()) {
                if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent
                            .getStringExtra("com.dorvitor.english.extra.STATE");
                    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be the exact name of a PlayerState constant; valueOf
                    // throws on null or on any other string.
                    PlayerState state = PlayerState.valueOf(value);
                    switch (state) {
                    case Preparing:
                        if (activity.playerService != null) {
                            // Set the display name of the new track.
                            activity.setTrackTitle(activity.playerService
                                    .getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null &&
                                activity.currentTimeText != null) {
                            activity.timeBlinker.start();
                            activity.currentTimeText
                                    .setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            // Reset the progress bar to the beginning.
                            activity.seekBar.setProgress(0);
                        }

                        // Reset the current time label to 0:00.
                        activity.setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity
                                    .findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            // Reset the progress bar to the beginning.
                            activity.seekBar.setProgress(0);
                        }

                        // Reset the current time label to 0:00.
                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null &&
                                activity.currentTimeText != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeText
                                    .setVisibility(View.VISIBLE);
                        }
                        // The no_track label is kept as it is; any other leftover title is blanked
                        // once playback stops.
                        if (activity.statusText != null &&
                                !activity.statusText
                                        .equals(activity
                                                .getString(R.string.no_track))) {
                            // Reset the status text to blank.
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null &&
                                activity.currentTimeText != null) {
                            activity.timeBlinker.start();
                            activity.currentTimeText
                                    .setVisibility(View.VISIBLE);
                        }

                        break;

                    // Only the ticker is stopped; the seek bar and time label keep their last
                    // values.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.stop();
                        }
                        break;

                    default:
                        break;
                    }

                    // Every state change redraws the rows so they reflect the new player state.
                    BaseAdapter adapter = (BaseAdapter) activity
                            .getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null between onStop and the next updateSeekBar, and position
                    // updates arriving then are dropped.
                    if (activity.seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.dorvitor.english.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        activity
                                .setCurrentTimeText(TimeFormatter
                                        .format(seekPosition));
                    }
                } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String value = intent
                            .getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows no_track. While the service is stopped the
                    // title stays blank, unless no_track is what is currently shown.
                    if (value == null || value.length() == 0) {
                        value = activity.getString(R.string.no_track);
                    } else if (activity.playerService != null &&
                            activity.playerService.getState() ==
                                    PlayerState.Stopped &&
                            activity.statusText != null &&
                            !activity.statusText
                                    .equals(activity
                                            .getString(R.string.no_track))) {
                        // Keep the status text blank while the player is
                        // stopped.
                        value = "";
                    }

                    // Set the display name of the new track.
                    activity.setTrackTitle(value);
                } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do here.
                } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                    String value = intent
                            .getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                    // An error without a message leaves the title unchanged.
                    if (value != null) {
                        // Show the error message in the title area.
                        activity.setTrackTitle(value);
                    }
                }
            }
        }
    }

    /**
     * Receiver for SetRingtone broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        /**
         * Hold references to the parent activity.
         */
        final Audio63486 activity;

        /**
         * Create a new SetRingtoneReceiver.
         * 
         * @param theActivity
         *            The activity that this object is created by.
         */
        public SetRingtoneReceiver(Audio63486 theActivity) {
            super();
            activity = theActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Receiver for messages from the {@link Audio63486_PlaylistManager}.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        /**
         * Hold references to the parent activity.
         */
        final Audio63486 activity;

        /**
         * Create a new PlaylistManagerReceiver.
         * 
         * @param theActivity
         *            The activity that this object is created by.
         */
        public PlaylistManagerReceiver(Audio63486 theActivity) {
            super();
            activity = theActivity;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioService playerService;
            Playlist playlist;
            Playlist existing;
            RepeatMode repeatMode;
            PlayOrder playOrder;
            boolean updateService;
            String action = intent.getAction();
            if ("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                updateService = true;
                playerService = activity.playerService;
                if (playerService == null) {
                    updateService = false;
                } else {
                    // Compatibility is tested against the playlist the activity held before this
                    // broadcast. activity.playlist is replaced only further down, so this check
                    // must stay ahead of that assignment.
                    existing = playerService.getPlaylist();

                    // Only update the service if the current playlist is
                    // compatible with what the service is playing.
                    if (existing != null &&
                            !existing.isSamePlaylist(activity.playlist)) {
                        updateService = false;
                    }
                }

                // Update the playlist.
                repeatMode = activity.getRepeatMode();
                playOrder = activity.getPlaylistMode();
                playlist = Audio63486_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    // The saved repeat and play order preferences are reapplied to the freshly
                    // loaded playlist, so the user's choices win over whatever the stored playlist
                    // carries.
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);

                    // The service's current index and player state are copied in before the list
                    // is rebuilt, so refreshList sees them.
                    Audio63486.attachPlaylist(activity, activity.playlist);

                    activity.refreshList(activity.getListView());
                    activity.updateShuffleIndicator(activity
                            .getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());

                    // Save the playlist in case it was modified.
                    activity.savePlaylist();

                    // Runs only when the service had no playlist or a compatible one; a service
                    // playing another playlist keeps it.
                    if (updateService) {
                        playerService.setPlaylist(activity.playlist);
                        playerService.refresh();
                    }

                    activity.updateSeekBar();

                    // When the service is paused on this playlist, the blink ticker is stopped so
                    // the paused track's status does not keep blinking.
                    if (activity.playerService != null &&
                            activity.isPlayingPlaylist() &&
                            activity.playerService.getState() ==
                                    PlayerState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.stop();
                        }
                    }
                }
            } else if ("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded from its saved file is rebuilt by expanding
                // it from the resource arrays.
                activity.expandPlaylist();
            } else if ("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateService = true;
                playerService = activity.playerService;
                if (playerService == null) {
                    updateService = false;
                } else {
                    existing = playerService.getPlaylist();

                    // Only update the service if the current playlist is
                    // compatible with what the service is playing.
                    if (existing != null &&
                            !existing.isSamePlaylist(activity.playlist)) {
                        updateService = false;
                    }
                }

                // Update the playlist.
                repeatMode = activity.getRepeatMode();
                playOrder = activity.getPlaylistMode();
                playlist = Audio63486_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);

                    Audio63486.attachPlaylist(activity, activity.playlist);

                    activity.refreshList(activity.getListView());
                    activity.updateShuffleIndicator(activity
                            .getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());

                    // Unlike PLAYLIST_LOADED, no savePlaylist call follows here, because
                    // expandPlaylist already passed SAVE_AFTER_EXPANDING to the manager.
                    if (updateService) {
                        playerService.setPlaylist(activity.playlist);
                        playerService.refresh();
                    }
                }
                // The progress indicator is cleared even when no playlist came back, so a failed
                // expansion does not leave it running.
                activity.hideExpandProgress();
            } else if ("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent
                        .getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other string. Only ERROR_EXPANDING changes the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideExpandProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The text showing the elapsed time of the current track.
     */
    TextView currentTimeText;

    /**
     * The text showing the total time of the current track.
     */
    private TextView totalTimeText;

    /**
     * This bit of text shows the name of the track that is currently playing,
     * or will be played when Play is pressed.
     */
    private TextView trackTitleText;

    /**
     * The seek bar showing the progress of the current track.
     */
    SeekBar seekBar;

    /**
     * The theme index used for the action bar.
     */
    int themeId = -1;

    /**
     * The background image. This needs to be cleaned up in {@link #onDestroy()}
     * so we don't leak memory.
     */
    private ImageView backgroundImage;

    /**
     * The Play button used to play the current track stream.
     */
    private ImageButton playButton;

    /**
     * The Pause button used to pause the current track stream.
     */
    private ImageButton pauseButton;

    /**
     * This stores the pending status text before the {@link #trackTitleText}
     * TextView is created.
     */
    String statusText;

    /**
     * The playlist shown in the list.
     */
    Playlist playlist;

    /**
     * The thing that plays the Audio tracks. This will be reset to <b>null</b>
     * in {@link #onDestroy()} so we don't leak memory.
     */
    AudioService playerService;

    /**
     * The playback mode, read from the podcast preferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A Toast used to indicate when the playlist has been set to shuffle or not
     * shuffle.
     */
    private Toast toast = null;

    /**
     * A receiver for Audio player service broadcasts.
     */
    private AudioServiceReceiver serviceReceiver;

    /**
     * A receiver for Set Ringtone service broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * A receiver for playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A background task that is cancelled when the activity stops.
     */
    private Audio63486CacheCleanupTask cacheCleanupTask;

    /**
     * A flag indicating whether the Player service connection has been
     * established.
     */
    boolean serviceConnected = false;

    /**
     * A flag indicating whether the service is binding.
     */
    private boolean serviceBinding = false;

    /**
     * A connection object used to manage the audio service.
     */
    private ServiceConnection serviceConnection = new Audio63486PlayerConnection(this);

    /**
     * A flag indicating whether the Cache service connection has been
     * established.
     */
    boolean cacheServiceConnected;

    /**
     * The audio cache service used to cache audio files and handle downloads.
     */
    AudioCacheService cacheService;

    /**
     * A connection object used to manage the audio cache service.
     */
    private ServiceConnection secondConnection = new Audio63486CacheConnection(this);

    /**
     * Flag specifying whether the ringtone menu item is enabled in the context
     * menu.
     */
    private boolean ringtoneEnabled = false;

    /**
     * Flag specifying whether the notification sound menu item is enabled in
     * the context menu.
     */
    private boolean notificationEnabled = false;

    /**
     * Flag specifying whether the alarm sound menu item is enabled in the
     * context menu.
     */
    private boolean alarmEnabled = false;

    /**
     * Flag specifying whether the share menu item is enabled in the context
     * menu.
     */
    private boolean shareEnabled = true;

    /**
     * Flag specifying whether the share item is shown in the Options menu.
     */
    private boolean menuEnabled = true;

    boolean blinkHidden = false;

    /**
     * A handler used to post work back to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ticker that blinks the current time text, if necessary.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(
            new Audio63486BlinkRunnable(this));

    /**
     * The "background" used to update the current progress. Whenever the audio
     * player is running, this updates the {@link #seekBar} and current time
     * text view.
     */
    Runnable progressRunnable = new Audio63486ProgressRunnable(this);

    /**
     * This is used to save and restore the scroll position.
     */
    private Parcelable listState;

    /**
     * This flag is set to true in {@link #onRetainNonConfigurationInstance()},
     * and reset in {@link #onPause()}.
     */
    private boolean retainingConfig;

    /**
     * The offset added to list positions to get playlist indexes.
     */
    private int listOffset;

    /**
     * Information about the pending track item that is being loaded.
     */
    AudioItem pendingTrackItem;

    /**
     * A flag indicating whether the track info dialog is showing.
     */
    boolean showingTrackInfo = false;

    /** The view used to display track info. */
    private View trackInfoView;

    /**
     * The scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /** The title read from the track info. */
    String trackInfoTitle;

    /** The album information read from the track info. */
    String trackInfoAlbum;

    /** The artist information read from the track info. */
    String trackInfoArtist;

    /** The year information read from the track info. */
    String trackInfoYear;

    /** The Shoutcast information read from the track info. */
    String trackInfoShoutcast;

    /** The description information read from the track info. */
    String trackInfoDescription;

    /** The task that retrieves the metadata for the selected item. */
    TrackInfoTask trackInfoTask;

    PlaylistLoader pendingTask;

    /**
     * This is used to save and restore the progress indicator that should be
     * shown during long-running tasks.
     */
    private boolean progressRequested;

    /**
     * This indicates whether a playlist can be refreshed or not.
     */
    private boolean playlistExpandable;

    /**
     * This indicates whether the Refresh option needs to be added to the
     * Options menu.
     */
    private boolean needsRefreshAction;

    /**
     * This is a reference to the "Refresh" menu item.
     */
    private MenuItem refreshMenuItem;

    /**
     * The home/up button helper, which is used to determine whether a given
     * layout uses an up button or a home button.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * The display rotation read when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * Set when the activity was created without saved state, until the list
     * is first refreshed with a connected service.
     */
    boolean initialLoad;

    @SuppressWarnings("unused")
    private static boolean flagEnabled = true;

    /**
     * Produces a text message describing the user's now playing selection,
     * which is used to share the message.
     * 
     * @param audioItem
     *            The {@link AudioItem} that represents the current selection.
     * @return A text message notifying others what the user is listening to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // A null item yields an empty result, which is returned as "" without listening_to.
        String result = "";

        if (audioItem != null) {
            result = audioItem.getTitle();
            // With no title, the URI alone is used, with no artist, album or year.
            if (result == null || result.length() <= 0) {
                result = audioItem.getUri();
                if (result != null && result.length() > 0) {
                    result = audioItem.getUri();
                } else {
                    result = "";
                }
            } else {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts present are joined, separated by ", ". For example, title T,
                // artist A and album B give "T (A, B)", and title T with only album B gives "T
                // (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // An item that shows its URI gets it appended after a space, e.g. "T (A, B) uri".
                if (audioItem.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.getUri();
                }
            }
        }

        // Fill in the string.
        return (result.length() == 0) ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Sets the specified audio track as a ringtone, notification sound or
     * alarm sound.
     * 
     * @param index
     *            The index of the track to set as a ringtone.
     * @param type
     *            The ringtone type: RingtoneManager.TYPE_RINGTONE,
     *            TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in a fixed order: storage mounted, playlist present, valid item, not live,
        // and then the cellular check for ringtones only. The first failure shows its toast and
        // nothing is started.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                // An index outside the playlist leaves item null, which is reported as
                // could-not-get-item.
                if (item == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.getType().isLiveStream()) {
                    // Live shoutcast streams are not supported.
                    String typeString = getRingtoneTypeName(type);
                    String message = getString(
                            R.string.unable_to_set_live_stream, typeString);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones can not be set on devices that do not have a
                    // cellular phone.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Create and start the ringtone service.
                    Intent serviceIntent = new Intent(Audio63486.this,
                            SetRingtoneService.class);
                    // The item, the folder and the type travel as extras. SetRingtoneReceiver
                    // listens for the RINGTONE_SET and ERROR actions.
                    serviceIntent.putExtra(
                            "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra(
                            "com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder());
                    serviceIntent
                            .putExtra(
                                    "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than the three ringtone types, so
            // callers must pass only those.
            String typeString = getRingtoneTypeName(type);
            String message = getString(
                    R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Refreshes the list by resetting the current list adapter, then restores
     * the saved list position and track (activates the correct track).
     * 
     * @param listView
     *            The current list view.
     */
    void refreshList(ListView listView) {
        // With a null list view nothing happens, not even the initial-load check.
        if (listView != null) {
            // Recreate the list adapter with the new playlist.
            if (getListAdapter() == null) {
                // The adapter is created only once; later calls swap its playlist so the list view
                // keeps the same adapter.
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio63486);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position and current track.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // Restore the last list position.
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // On initialization, make sure we're in the correct mode and play
            // the desired track, if one is active in the playing playlist.
            if (initialLoad && playlist != null && playerService != null) {
                Playlist prevPlaylist = playerService.getPlaylist();
                boolean compatible = playlist.isSamePlaylist(prevPlaylist);
                if (playerService.isIdle()
                        && !compatible) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Updates the shuffle indicator's icon depending on its mode.
     * 
     * @param mode
     *            The current shuffle mode.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView box = (ImageView) findViewById(R.id.indicator_shuffle);
        if (box != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
            case SHUFFLE:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;

            case SEQUENTIAL:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;

            default:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Sets the playlist mode.
     * 
     * @param mode
     *            The mode to set the playlist to (sequential or shuffle).
     * @param message
     *            The message to show in the toast, or <b>null</b> to skip
     *            showing this message.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        // Shuffle (or unshuffle) the playlist associated with this activity.
        if (playlist != null) {
            // Only SHUFFLE calls shuffle here; SEQUENTIAL just sets the play order.
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Shuffle (or unshuffle) the playlist associated with the service.
        AudioService service = playerService;
        Playlist servicePlaylist = null;
        if (service != null) {
            servicePlaylist = service.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);

            if (mode == PlayOrder.SHUFFLE) {
                // With no activity playlist, the service playlist is always shuffled. Otherwise it
                // is shuffled only when it does not match ours, so a matching list is not shuffled
                // twice.
                boolean shuffle = (playlist == null);

                // If the two playlists are not the same, shuffle the service
                // playlist as well.
                if (!shuffle) {
                    shuffle = !servicePlaylist.isSamePlaylist(playlist);
                }

                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the shuffle indicator icon.
        updateShuffleIndicator(mode);

        // Save the preference.
        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        // PLAYLIST_MODE is read back by getPlaylistMode. commit writes synchronously.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        // Show the user what this did.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat indicator's icon depending on its mode.
     * 
     * @param mode
     *            The current repeat mode.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView box = (ImageView) findViewById(R.id.indicator_repeat);
        if (box != null) {
            // Any other mode falls back to the repeat-off icon.
            switch (mode) {
            // Show repeat icon for "repeat off".
            case OFF:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;

            // Show repeat-one icon for "repeat current track".
            case ONE_TRACK:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;

            // Show repeat-all icon for "repeat playlist".
            case ALL_TRACKS:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;

            default:
                box.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     * 
     * @param repeatMode
     *            The mode to set the playlist to (one track, all, or none).
     * @param message
     *            The message to show in the toast, or <b>null</b> to skip
     *            showing this message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Set the repeat mode on the service.
        if (playerService != null) {
            // The mode goes to both the service and the playlist, and is then stored as
            // REPEAT_MODE for getRepeatMode.
            playerService.setRepeatMode(repeatMode);
        }

        // Set the repeat mode on the playlist.
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Update the repeat indicator shown in the UI.
        updateRepeatIndicator(repeatMode);

        // Save the preference.
        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        // Show the user what this did.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a message in a single reused toast.
     * 
     * @param message
     *            The message to show.
     */
    private void showToast(String message) {
        // Show the toast.
        if (message != null && message.length() > 0) {
            // A single toast is reused, so repeated taps replace its text instead of queuing one
            // toast per tap.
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
     * Updates the play and pause button states.
     * 
     * @param isRunning
     *            Whether the player is running or not.
     */
    private void updatePlayPauseButtons(boolean isRunning) {
        // Pause shows only while running and while the service plays this playlist. When both
        // buttons exist, exactly one of them is visible.
        boolean showPauseButton = isRunning && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Streams the specified track.
     * 
     * @param index
     *            The index of the currently selected item.
     */
    private void playTrack(int index) {
        int newPosition = index;

        if (playlist != null) {
            // The current index is set first, even when the adapter has no item or the service is
            // unbound.
            playlist.setCurrentIndex(newPosition);
        }

        // The playlist index is used directly as the adapter position.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.refresh();
            // Auto start is turned off; playback is requested through the play intent below, which
            // carries TRACK_INDEX.
            playerService.setAutoResume(false);

            String action = playerService.getPlayAction();
            Intent intent = new Intent(action, null, this, playerService
                    .getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);

            startService(intent);

            // Forget the title view so that it is looked up again when the
            // title is set.
            trackTitleText = null;

            // When not yet bound, the same play intent is used to bind. serviceBinding keeps
            // onStart from binding a second time.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Connects the currently playing playlist to the service, if any, and
     * attaches the actual {@link Playlist} object associated with this
     * activity.
     * 
     * @param activity
     *            The currently visible activity.
     * @param activityPlaylist
     *            The playlist that we will attach to the service.
     */
    static void attachPlaylist(Audio63486 activity,
            Playlist activityPlaylist) {
        // Nothing happens without a bound service or without a playlist. If the service has no
        // playlist yet, ours is handed over with no index matching or state copy.
        AudioService service = activity.playerService;
        if (service != null && activityPlaylist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                // The cache is cleared whenever the service holds a playlist, before the two lists
                // are compared.

                // When the service already holds a different playlist object, the current index is
                // carried over to ours. If isSamePlaylist fails, the method returns here and leaves
                // the service's state, playlist and pending work untouched.
                if (servicePlaylist != activityPlaylist) {
                    // Leave the service alone if the playlists don't match.
                    if (!servicePlaylist.isSamePlaylist(activityPlaylist)) {
                        return;
                    }

                    // Determine the new index of the current track.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it points at the item the service
                    // reports as current in the new list. Otherwise the current item is searched
                    // for in the new list, first as an item and then by its URI. With no current
                    // item the index becomes -1.
                    if (!activityPlaylist.isValidIndex(newIndex) ||
                            !AudioItem.isSame(
                                    activityPlaylist.getItem(newIndex),
                                    service.getCurrentItem())) {
                        // Find the index of the currently playing item in
                        // the new list.
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = activityPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = activityPlaylist
                                        .indexOfUri(currentItem.getUri());
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (activityPlaylist.isValidIndex(newIndex)) {
                        activityPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Copy the player state to our playlist.
                activityPlaylist.setPlayerState(service.getState());
            }

            // Set the service's playlist to our playlist.
            service.setPlaylist(activityPlaylist);
            service.refresh();
        }
    }

    /**
     * Determines whether the file for the given URI exists in the audio cache.
     * 
     * @param activity
     *            The activity holding the cache service.
     * @param uri
     *            The URI of the track.
     * @return A value indicating whether the cached file exists.
     */
    static boolean isCached(Audio63486 activity, String uri) {
        // The checks short-circuit, so no File is built without a cache service or for a null or
        // empty URI.
        return activity.cacheService != null && uri != null &&
                uri.length() > 0 &&
                new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Shows the total track time.
     * 
     * @param text
     *            The text to use as the label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Gets the displayable name for the specified ringtone type.
     * 
     * @param type
     *            The ringtone type to get the display name of:
     *            RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * @return The displayable name for the ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        String result;

        // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted.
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

    /**
     * Sets the elapsed position text, which is located to the left-hand side of
     * the progress bar.
     * 
     * @param text
     *            The text to show.
     */
    void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Shows the name of the track in the title area.
     * 
     * @param text
     *            The name of the track.
     */
    final void setTrackTitle(String text) {
        // Save the status text in case the text view is not yet visible.
        statusText = text;

        // Put the text into the view.
        if (trackTitleText == null) {
            // The view is looked up lazily because playTrack and onStop clear the cached
            // reference; statusText keeps the text meanwhile.
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Starts the playlist manager to expand the playlist.
     */
    final void expandPlaylist() {
        String action = "com.dorvitor.english.Audio63486.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null,
                getApplicationContext(), Audio63486_PlaylistManager.class);
        // This uses the same playlist id as onCreate, but without track resources. The resource
        // arrays go to the manager as extras instead.
        Playlist thePlaylist = new PlaylistBuilder(this)
                .setId("Audio63486/playlist_470565_492409_63486")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        if (thePlaylist != null) {
            // The playlist is handed over through the static current playlist before the service
            // starts. PlaylistManagerReceiver reads the result back with getCurrentPlaylist.
            Audio63486_PlaylistManager.setCurrentPlaylist(thePlaylist);

            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63486_track_files);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63486_track_titles);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63486_track_descriptions);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63486_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63486_playlist.json");
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Show the progress indicator while expanding.
            showExpandProgress();
        } else {
            Toast.makeText(
                    this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // If no playlist could be built, the list is refreshed with the existing one.
            refreshList(getListView());
        }
    }

    /**
     * Gets the repeat mode.
     * 
     * @return The saved repeat mode, or {@link RepeatMode#OFF} if the
     *         preference has not been set.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;
        SharedPreferences settings =
                getSharedPreferences("com.dorvitor.english.AudioActivity",
                        Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            // valueOf never returns null, so the fallbacks below apply only when no preferences
            // object is returned. A stored name that is not a RepeatMode constant throws.
            result = RepeatMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Gets the play mode.
     * 
     * @return The saved play mode, or {@link PlayOrder#SEQUENTIAL} if the
     *         preference has not been set.
     */
    final PlayOrder getPlaylistMode() {
        String value;
        PlayOrder result = null;
        SharedPreferences settings =
                getSharedPreferences("com.dorvitor.english.AudioActivity",
                        Context.MODE_PRIVATE);
        if (settings != null) {
            value = settings.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name());
            // valueOf never returns null, so the fallbacks below apply only when no preferences
            // object is returned. A stored name that is not a PlayOrder constant throws.
            result = PlayOrder.valueOf(value);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (playerService != null) {
                result = playerService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * This method persists the current list view position, which is the
     * equivalent of the current scrolled position.
     */
    private void saveListPosition() {
        // This saves the first visible row and its pixel offset. For example, row 5 scrolled 30 px
        // up stores listIndex 5 and listTop -30, which setSelectionFromTop restores.
        int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset is 0.
        int listTop = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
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
     * A convenience method used to determine whether the service is playing
     * this activity's playlist or not.
     * 
     * @return A value indicating whether we are playing the playlist.
     */
    final boolean isPlayingPlaylist() {
        // Returns false when unbound or without a playlist. Every service-bound control in this
        // class depends on this check.
        boolean value = false;
        if (playerService != null && playlist != null) {
            value = playlist.isSamePlaylist(playerService.getPlaylist());
        }
        return value;
    }

    /**
     * Detects whether the device has a cellular phone or not. The method assumes
     * that, if {@link TelephonyManager} is not available, the device has a
     * cellular phone.
     * 
     * @return A value indicating whether the device has a cellular phone.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService
                (Context.TELEPHONY_SERVICE);

        // If there's no telephony manager, or if the phone type is anything
        // but none, return true.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates a share intent that notifies others what the user is currently
     * listening to.
     * 
     * @return A share intent.
     */
    private Intent createShareIntent() {
        String result = "";

        // If the service has a track, use the service's now playing text;
        // otherwise use the current item of the playlist.
        if (playerService != null && playerService.isPrepared()) {
            String trackName = playerService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                result = getString(R.string.listening_to, trackName);
            }
            AudioItem audioItem = playerService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += audioItem.getUri();
            }
        } else if (playlist != null &&
                playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            result = buildNowPlayingText(audioItem);
        }

        // Don't share empty text.
        if (result.length() == 0) {
            // Empty text is never shared; the theme name for themeId is used instead.
            String themeName = ActionBarHelper.getTitle(this, themeId);
            result = getString(R.string.listening_to, themeName);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, result);

        return intent;
    }

    /**
     * Starts the indeterminate progress animation (the inline progress bar) on
     * the Refresh item in the ActionBar. If {@link #refreshMenuItem} is not
     * yet initialized, it is deferred until later, checked in
     * {@link #onCreateOptionsMenu(Menu)}.
     */
    private void showExpandProgress() {
        // Before the options menu exists the request is only recorded. onCreateOptionsMenu replays
        // it, and onSaveInstanceState keeps it across recreation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else
            progressRequested = true;
    }

    /**
     * Stops the indeterminate progress animation (the inline progress bar) on
     * the Refresh item in the ActionBar, and clears any deferred request to
     * show it.
     */
    final void hideExpandProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        progressRequested = false;
    }

    /**
     * Updates the player progress bar and buttons to match the service.
     */
    final void updateSeekBar() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean validState = playerService != null &&
                    isPlayingPlaylist();

            // The seek bar is disabled while the service is unbound or playing another playlist.
            if (!validState) {
                // Disable the seek bar.
                seekBar.setEnabled(false);
            } else {
                // Enable the seek bar now that we know we can use it.
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    // The max is set before the progress so a position beyond the previous track's
                    // length is not clamped.
                    seekBar.setMax(playerService.getDuration());

                    if (trackTitleText == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    // Sets the indicators of where we are in the current track.
                    int position = playerService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Progress polling is scheduled 1000 ms later, and only while the service is
                    // running.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new Audio63486SeekBarListener(this));

                // Update the Play/Pause button visibility to match the
                // AudioService.
                updatePlayPauseButtons(playerService.isPlaying());
            }
        }
    }

    /**
     * An intent is sent to the {@link Audio63486_PlaylistManager} in order to
     * save the playlist data.
     */
    final void savePlaylist() {
        String action = "com.dorvitor.english.Audio63486.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this,
                Audio63486_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63486_playlist.json");
        // The static current playlist is overwritten with this activity's playlist before the
        // service starts.
        Audio63486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called when an activity returns a result to us.
     * 
     * @param requestCode
     *            The request code.
     * @param resultCode
     *            The result code (OK, Cancel, etc.).
     * @param data
     *            The intent that was returned.
     */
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
     * Receives the click events for the buttons in the view, and acts
     * accordingly.
     * 
     * @param theView
     *            The clicked {@link View}.
     */
    @Override
    public void onClick(View theView) {
        if (theView != null) {
            int viewID = theView.getId();
            if (viewID == R.id.play) {
                if (playerService != null) {
                    // Without a playlist, track 0 is requested.
                    int theTrack = playlist != null ? playlist.getCurrentIndex() : 0;

                    playerService.setPlaylist(playlist);
                    playerService.refresh();
                    String serviceAction = playerService.getPlayAction();
                    Intent intent = new Intent(serviceAction, null,
                            Audio63486.this, playerService.getClass());
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                            theTrack);
                    intent.putExtra(
                            "com.dorvitor.english.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    Analytics
                            .sendEvent("Audio", "Play", "Audio63486");
                }
            } else if (viewID == R.id.pause) {
                if (playerService != null) {
                    String serviceAction = playerService.getPauseAction();
                    Intent intent = new Intent(serviceAction, null,
                            Audio63486.this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.stop) {
                if (playerService != null) {
                    String serviceAction = playerService.getStopAction();
                    Intent intent = new Intent(serviceAction, null,
                            Audio63486.this, playerService.getClass());
                    startService(intent);
                }
            } else if (viewID == R.id.prev) {
                // A true result implies playerService is bound. Otherwise only the local playlist
                // moves and the rows are redrawn; nothing starts playing.
                if (isPlayingPlaylist()) {
                    String serviceAction = playerService.getPreviousAction();
                    Intent intent = new Intent(serviceAction, null,
                            Audio63486.this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Go back to the previous item.
                        playlist.previous();

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio63486.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.next) {
                // Same rule as prev: the service skips only while it plays this playlist;
                // otherwise the local playlist advances.
                if (isPlayingPlaylist()) {
                    String serviceAction = playerService.getNextAction();
                    Intent intent = new Intent(serviceAction, null,
                            Audio63486.this, playerService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Advance to the next index.
                        playlist.next(AdvanceReason.MANUAL);

                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio63486.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewID == R.id.indicator_shuffle_box) {
                // Determine whether we're shuffling or not, and switch the
                // playlist's mode.
                PlayOrder mode = getPlaylistMode();
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (mode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
                }
            }
        }
    }

    /**
     * Event handler for selected items in the context menu.
     * 
     * @param item
     *            The selected item in the context menu.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Item ids are raw list positions set in onCreateContextMenu, and listOffset turns them
        // into playlist indexes. For example, offset 0 and position 3 give index 3. An id of -1
        // goes to the superclass instead.
        int extraIndex = item.getItemId();
        boolean valid = true;
        boolean result = false;

        if (extraIndex == -1) {
            valid = false;
        } else {
            extraIndex += listOffset;
        }

        if (valid) {
            // The group id selects the action. Groups 1, 2 and 3 map to the three ringtone types.
            switch (item.getGroupId()) {
            case 1:
                // Set as the user's default ringtone, if enabled.
                if (ringtoneEnabled) {
                    setAsRingtone(extraIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Set as the user's default notification sound, if
                // enabled.
                if (notificationEnabled) {
                    setAsRingtone(extraIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                // Set as the user's default alarm sound, if enabled.
                if (alarmEnabled) {
                    setAsRingtone(extraIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                // Share this, if enabled.
                if (shareEnabled) {
                    Intent intent = null;

                    // Get the current playlist item that has been
                    // clicked by the user.

                    if (playlist != null) {
                        // An index with no item is reported with a toast and nothing is shared.
                        AudioItem audioItem = playlist.getItem(extraIndex);
                        if (audioItem != null) {
                            // Inform the user of what song we're listening to.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String themeName = ActionBarHelper.getTitle(this,
                                        themeId);
                                text = getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Show the track info.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(extraIndex);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play the selected item.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(extraIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.getType().isLiveStream()) {
                        // A bound cache service is called directly. Otherwise the service is
                        // started with a DOWNLOAD intent whose AUTOPLAY extra mirrors the last
                        // startDownload argument: true here, false for group 12.
                        if (cacheService != null) {
                            // If we can access the cache service,
                            // begin download/playback immediately.
                            cacheService.startDownload(
                                    audioItem.getUri(), false, true);
                        } else {
                            // If we can't access the cache service, we
                            // will start it manually and pass
                            // auto-start as an extra.
                            String action = "com.dorvitor.english.AudioCache.action.DOWNLOAD";
                            Intent intent = new Intent(action,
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

                        Analytics.sendEvent("Audio", "Play",
                                "Audio63486");
                    }
                }
                break;

            // Download the file, but do not play it.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(extraIndex);
                    if (audioItem != null && audioItem.isCacheable() &&
                            !audioItem.getType().isLiveStream()) {
                        // Same as group 11, but the download is not played afterwards.
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    audioItem.getUri(), false, false);
                        } else {
                            String action = "com.dorvitor.english.AudioCache.action.DOWNLOAD";
                            Intent intent = new Intent(action,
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

            // Cancel download.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(extraIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;

            // Play the selected item.
            case 14:
                playTrack(extraIndex);
                Analytics
                        .sendEvent("Audio", "Play", "Audio63486");
                break;

            // Play the selected item.
            case 15:
                playTrack(extraIndex);
                Analytics
                        .sendEvent("Audio", "Play", "Audio63486");
                break;

            // Pause a current track.
            case 16:
                // Pause only acts on the current item of a playlist compatible with the service's.
                // Pending work and auto start are cleared first.
                if (playerService != null && playlist != null &&
                        playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(extraIndex)) {
                    playerService.refresh();
                    playerService.setAutoResume(false);

                    // Force the service to pause the current track.
                    Intent intent = new Intent(playerService
                            .getPauseAction(), null, Audio63486.this,
                            playerService.getClass());
                    startService(intent);
                }
                break;

            // Stop a current track.
            case 17:
                // Stop follows the same rule as pause: only the current item of a compatible
                // playlist, with pending work and auto start cleared first.
                if (playerService != null && playlist != null &&
                        playlist.isSamePlaylist(playerService.getPlaylist()) &&
                        playlist.isCurrentIndex(extraIndex)) {
                    playerService.refresh();
                    playerService.setAutoResume(false);

                    // Force the service to stop the current track.
                    Intent intent = new Intent(playerService
                            .getStopAction(), null, Audio63486.this,
                            playerService.getClass());
                    startService(intent);
                }
                break;

            // Move the current track back to the beginning.
            case 18:
                boolean seeked = false;
                // The service is seeked only for the current item of its playlist; for any other
                // item only the cache's saved position is reset. Rows are redrawn only when one of
                // these happened.
                if (playerService != null && playlist != null) {
                    if (playlist.isSamePlaylist(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(extraIndex)) {
                        playerService.refresh();
                        playerService.setAutoResume(false);

                        // Seek the current track to the beginning.
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            // Reset the saved position.
                            cacheService.setPosition(playlist
                                    .getItemUri(extraIndex), 0);
                        }
                        seeked = true;
                    } else if (cacheService != null) {
                        // Reset the saved position.
                        cacheService.setPosition(playlist
                                .getItemUri(extraIndex), 0);
                        seeked = true;
                    }

                    // Refresh the list to show the new position.
                    if (seeked) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the file.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(extraIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes at once; otherwise the service is started
                        // with a DELETE intent carrying the URI.
                        if (cacheService != null) {
                            // If we can access the cache service, delete the
                            // file immediately.
                            cacheService
                                    .deleteFile(audioItem.getUri());
                        } else {
                            // If we don't have access to the cache
                            // service yet, start it
                            // manually.
                            String action = "com.dorvitor.english.AudioCache.action.DELETE";
                            Intent intent = new Intent(action, null,
                                    getApplicationContext(),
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
                // Unknown groups return the superclass result directly and skip setting result to
                // true.
                return super.onContextItemSelected(item);
            }

            // If we got this far, the item was handled here.
            result = true;
        } else {

            // If we got this far, assume default handling.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Initializes the activity.
     * 
     * @param savedInstanceState
     *            A dictionary of values set the last time the activity was
     *            shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restoredTrackInfo = false;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Replace the playback controls stub with the actual playback
        // controls in the layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout gives its root instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View theView = stub.inflate();
            if (theView == null) {
                // Hide the stub if the layout could not be inflated.
                stub.setVisibility(View.GONE);
            } else {
                TextView titleText = (TextView) theView
                        .findViewById(R.id.track_title);
                int color = 0;
                if (titleText != null) {
                    // A color that fails to parse leaves the layout's own text color.
                    try {
                        String theColor = "#bebebe";
                        color = ColorParser.parse(theColor);

                        titleText.setTextColor(color);
                    } catch (IllegalArgumentException ex) {
                        // Ignore -- the color could not be parsed.
                    }
                }
            }
        }

        // Initialize play/pause buttons.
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

        // Set the click listeners for the buttons.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Set the click listeners for the indicator boxes.
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        // Initialize the analytics trackers.
        Analytics.initTrackers(this);

        // -1 means no theme has been chosen yet.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            String baseName = "button_grid";
            boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this,
                    baseName);
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        // Add functionality to the list being shown.
        ListView listView = getListView();
        registerForContextMenu(listView);

        // This is here so we can release the image later.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            Resources res = getResources();
            BackgroundImageLoader.load(backgroundImage, res,
                    R.drawable.audio63486_background_image);
        }

        // Restore the state if requested.
        if (savedInstanceState != null) {
            // Restore the show/hide state of the track info dialog.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");

            // A track item saved while its info was loading is restored so dialog 3 can start
            // over.
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // Track info was being shown or loaded.
            restoredTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);

            // Read the original status text.
            statusText = savedInstanceState.getString("StatusText");
            // The restored text is pushed to the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Display the progress indicator if it had been previously
            // requested.
            progressRequested = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play in refreshList.
        initialLoad = savedInstanceState == null;

        // If the playlist is being loaded, the receiver registered in
        // onStart() waits until the loader completes.
        if (!Audio63486_PlaylistManager.isLoading(this)) {
            // Checked only when no load is already running; otherwise the receiver registered in
            // onStart gets the result.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63486_track_types, R.array.Audio63486_track_files);

            if (playlistExpandable) {
                needsRefreshAction = true;

                // A saved playlist may be reused for one day, unless track
                // info is being shown, in which case any age is accepted.
                long maxAge = (!showingTrackInfo && !restoredTrackInfo) ?
                        86400000L : 0;

                // Start loading the playlist.
                String action = "com.dorvitor.english.Audio63486.PlaylistManager.action.LOAD";
                // The maximum age is 86400000 ms, which is 24 × 60 × 60 × 1000, one day. 0 is sent
                // while track info is showing or was restored.
                Intent intent = new Intent(action, null, this,
                        Audio63486_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63486_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);

                startService(intent);
            } else {
                // Create the playlist.
                playlist = new PlaylistBuilder(this)
                        .setId("Audio63486/playlist_470565_492409_63486")
                        .setTracks(
                                this,
                                R.array.Audio63486_track_files,
                                R.array.Audio63486_track_titles,
                                R.array.Audio63486_track_descriptions,
                                R.array.Audio63486_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();

                // Refresh the list -- this attaches the playlist adapter.
                refreshList(listView);
            }
        } else {
            // After recreation these flags come from the saved state instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63486_track_types, R.array.Audio63486_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // Show the in-Actionbar indeterminate progress bar while the
            // playlist is expanding.
            if (Audio63486_PlaylistManager.isExpanding(this)) {
                // The indicator is shown again if an expansion outlived the previous instance.
                showExpandProgress();
            }
        }

        // Allow the user to adjust the volume, even if no media is currently
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        // The rotation is read once, at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the context menu for the selected track.
     * 
     * @param menu
     *            The {@link ContextMenu} object to populate.
     * @param v
     *            The calling view.
     * @param menuInfo
     *            Other information about the context menu to display.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The menu item id is the raw list position, and onContextItemSelected adds listOffset
        // back. Positions outside the playlist get no items.
        int index = adapterMenuInfo.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                // Track info uses group 6, which onContextItemSelected answers by showing progress
                // dialog 3.
                menu.add(6, adapterMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Show these options on the context menu, only if enabled.
            if (ringtoneEnabled && hasCellularPhone()) {
                // The ringtone entry also requires a cellular phone, matching the check in
                // setAsRingtone.
                menu.add(1, adapterMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates a Dialog instance.
     * 
     * @param id
     *            The ID of the {@link Dialog} to display.
     * @return A newly created {@link Dialog} instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case 0:
            result = DialogFactory.create(this);
            break;

        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new Audio63486ClickListener(this))
                    .setOnCancelListener(new Audio63486CancelListener(this))
                    .create();
            break;

        case 3:
            // This dialog only shows progress; the task that fills in track info is started in
            // onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);

            result = progressDialog;

            progressDialog.setMessage(getString(
                    R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new Audio63486CancelTaskListener(this));
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    /**
     * Creates an options menu.
     * 
     * @param menu
     *            The {@link Menu} that will be populated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (!menuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            // Configure the sharing intent of the Share item.
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareActionItem
                        .getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once here, from the state at the time the menu is
                    // created.
                    provider.setShareIntent(createShareIntent());
                }
            }
        }

        // Add the common menu items.
        ActionBarHelper.inflateCommonMenu(mi, menu);

        // Hide the Refresh item if it is not needed.
        if (this.needsRefreshAction) {
            // The Refresh item is kept only when needsRefreshAction is set, and any deferred
            // progress request is replayed now that the item exists.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // Also check for a deferred request to show the progress
            // indicator.

            if (this.progressRequested) {
                showExpandProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finish execution.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();


        // Cancel the track info task.
        if (trackInfoTask != null) {
            // The track info task is cancelled so it cannot report back to a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        // Release the player service.
        this.playerService = null;

        // Release the background image.
        if (backgroundImage != null) {
            // Both the drawable and the background are cleared to release the image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Called when an item in the list is selected; plays the selected track.
     * 
     * @param parent
     *            The parent list view.
     * @param view
     *            The specific view that was selected.
     * @param position
     *            The index within the list.
     * @param id
     *            The id of the item in the list.
     */
    @Override
    protected void onListItemClick(ListView parent, View view, int position,
            long id) {
        int trackPosition = listOffset + position;
        // Negative positions are ignored.
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            Analytics
                    .sendEvent("Audio", "Play", "Audio63486");
        }
        super.onListItemClick(parent, view, position, id);
    }

    /**
     * Responds to the selected options from within the Options menu.
     * 
     * @param item
     *            The selected item.
     * @return A value indicating whether the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (playerService != null) {
                // Force the service to stop the current track.
                String serviceAction = playerService.getStopAction();
                Intent intent = new Intent(serviceAction, null, this,
                        playerService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
            // Expand the playlist.
            saveListPosition();
            expandPlaylist();

            // Send tracking events for the expansion.
            Analytics.sendEvent("Audio", "Refresh", "Audio63486");
            Analytics.trackSecondaryEvent("Audio", "Refresh",
                    null);

            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        // Turn shuffle on.
        case R.id.shuffle_mode_on:
            // The shuffle items leave handled false, so they are also passed to ActionBarHelper.
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;

        // Turn shuffle off.
        case R.id.shuffle_mode_off:
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items count as handled only when a playlist exists.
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
                AudioService service = playerService;
                if (isPlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
                    handled = true;
                    break;
                }
            }
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            // Let the ActionBarHelper handle the common menu items.
            if (!ActionBarHelper.handleMenuItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            } else {
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Saves the list's scroll position.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // Save the current list position so we can recreate it.
        saveListPosition();
        // Cleared on every pause; onRetainNonConfigurationInstance sets it again for a
        // configuration change.
        retainingConfig = false;
    }

    /**
     * Prepares the specified dialog.
     * 
     * @param id
     *            The ID of the dialog to prepare.
     * @param dialog
     *            The dialog object.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // These fields are filled only while showingTrackInfo is set and after onCreateDialog
            // has inflated the view.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (view != null) {
                    String title;
                    // The title row is never hidden; an empty title shows track_has_no_title.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    view.setText(title);
                }

                // Set the artist text.
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, divider line and text of each field are shown or hidden together,
                // and null counts the same as empty.
                boolean hideView = trackInfoArtist == null ||
                        trackInfoArtist.length() <= 0;
                if (!hideView) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set the album text.
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                hideView = trackInfoAlbum == null ||
                        trackInfoAlbum.length() <= 0;
                if (!hideView) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set the year text.
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                hideView = trackInfoYear == null || trackInfoYear.length() <= 0;
                if (!hideView) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set the Shoutcast text.
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                hideView = trackInfoShoutcast == null ||
                        trackInfoShoutcast.length() <= 0;
                if (!hideView) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (view != null) {
                        view.setText(trackInfoShoutcast);

                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set the description text.
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                view = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                hideView = trackInfoDescription == null ||
                        trackInfoDescription.length() <= 0;
                if (!hideView) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // Update the scroll view after it has been laid out.
                        ScrollView scrollView =
                                (ScrollView) trackInfoView
                                        .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Audio63486ScrollRunnable(this,
                                    scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;
            // Each preparation of dialog 3 starts a new task, kept in trackInfoTask so onDestroy
            // can cancel it.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio63486TrackInfoToast(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            } else if (item.getType().isLiveStream()) {
                // Load the track information of a live stream.
                pendingTrackItem = item;
                // Live items are read remotely from their URI.
                TrackInfoStatusCallback callback =
                        new TrackInfoStatusCallback(this, item);
                RemoteTrackInfoTask task =
                        new RemoteTrackInfoTask(callback);

                trackInfoTask = task;
                task.execute(new String[] { item.getUri() });
            } else {
                pendingTrackItem = item;
                Audio63486MetadataListener listener = new Audio63486MetadataListener(
                        this, item);
                if (item.isAsset()) {
                    // Read the metadata from the asset file.
                    MetadataRetrieverTask task = new MetadataRetrieverTask(
                            listener);
                    trackInfoTask = task;
                    AssetFileDescriptor fd;
                    try {
                        String uri = item.getUri();
                        String folder = playlist != null ? playlist.getFolder() : null;
                        // A non-empty folder prefixes the asset path. For example, folder a and
                        // URI b.mp3 open a/b.mp3.
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        fd = getAssets().openFd(uri);
                        task.execute(fd);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // On a failed open both fields are cleared, so onSaveInstanceState no
                        // longer stores the item. The error is posted to run after this callback.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            Runnable runnable =
                                    new Audio63486ErrorInfoRunnable(this, item);
                            handler.post(runnable);
                        }
                    }
                } else {
                    // Items that are neither live nor local are read from their URI.
                    MetadataLoadTask task = new MetadataLoadTask(listener);
                    trackInfoTask = task;

                    task.execute(new String[] { item.getUri() });
                }
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Prepares the Options menu before it's shown. Here's where the checked
     * shuffle and repeat mode items are updated.
     * 
     * @param menu
     *            The {@link Menu} that will be populated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // The submenu entry matching the saved mode is checked; any mode other than
                // SEQUENTIAL checks shuffle on.
                int modeID = (getPlaylistMode() == PlayOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(modeID);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the current repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int modeID;
                // Any other mode checks repeat off.
                switch (mode) {
                case ONE_TRACK:
                    modeID = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeID = R.id.repeat_mode_all;
                    break;
                case OFF:
                    modeID = R.id.repeat_mode_off;
                    break;
                default:
                    modeID = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatItem = subMenu.findItem(modeID);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Notifies the lifecycle tracker of the restart if the playlist is
     * expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    /**
     * Restores the instance state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Restores the current list position.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            // Cleared after use so later resumes keep the current scroll.
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    /**
     * Marks that a configuration change is retaining the instance.
     * 
     * @return The value of the superclass implementation.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Saved only when set; onCreate reads a missing key as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // Save the current position of the {@link ScrollView}.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Written only while the dialog shows; otherwise the key is absent and onCreate
                // falls back to 0.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the value of the progress request. This may be deferred until
        // the next call to onCreateOptionsMenu(Menu).
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);

        // Save whether we have a Refresh item.
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        // Apply the theme to the action bar.
        ActionBarHelper.updateActionBar(getSupportActionBar(),
                themeId);

        // Read the play mode from the preference.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect the Audio player service.
        if (!serviceConnected && !serviceBinding) {
            // Both flags are checked so a bind already started by playTrack is not repeated.
            serviceBinding = true;
            Intent connIntent = new Intent("com.dorvitor.english.audio.action.START",
                    null,
                    Audio63486.this,
                    AudioService.class);
            connIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
                    0);
            bindService(connIntent, serviceConnection,
                    BIND_AUTO_CREATE);
        }

        // Initialize the Audio service state broadcast receiver.
        if (serviceReceiver == null) {
            // Each receiver is registered only when null; onStop unregisters and nulls it, keeping
            // registrations paired.
            IntentFilter playerFilter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.dorvitor.english.broadcast.ERROR");

            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver(this);
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, playerFilter);
            }
        }

        // Initialize the Set Ringtone service receiver.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Initialize the Playlist broadcast receiver.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvitor.english.Audio63486.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Update the play/pause buttons and seek bar to the correct state.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves the playlist if needed, unbinds the service and unregisters the
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved.
        if (playlistExpandable) {
            // An expandable playlist is saved on stop unless a save is already running.
            if (!Audio63486_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache cleanup task.
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        // Unbind Audio service.
        if (serviceConnected || serviceBinding) {
            // Unbinds a connection or a pending bind, and resets both flags so onStart binds
            // again.
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Unregister the Audio service receiver.
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Unregister the Set Ringtone receiver.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager receiver.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleText = null;
        seekBar = null;

        // Clear the progress indicator and any pending request for it.
        hideExpandProgress();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
