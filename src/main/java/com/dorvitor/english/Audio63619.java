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
 * Implements OnClickListener so that the activity itself receives clicks from the play, pause,
 * previous, next, shuffle box and repeat box views that onCreate wires up; onClick tells them
 * apart by view id.
 */
public class Audio63619 extends SherlockListActivity implements
        View.OnClickListener {
    /**
     * Ids for the managed dialogs used with showDialog; onCreateDialog builds each one once and
     * onPrepareDialog runs before every showing, which is where the track info dialog is filled
     * and where the getting-track-info dialog starts its retrieval task.
     */
    private static final int DIALOG_COMMON = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context menu items. onContextItemSelected switches on the group id, while the
     * item id carries the list row, so the same row number appears under several groups.
     * onCreateContextMenu adds entries only for track info, ringtone, notification sound, alarm
     * sound and share.
     */
    private static final int CONTEXT_PLAY_RINGTONE = 1;
    private static final int CONTEXT_PLAY_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_PLAY_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_AUDIO_FILE = 14;
    private static final int CONTEXT_PLAY_VIDEO_FILE = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REPLAY = 18;
    private static final int CONTEXT_DELETE_FILE = 19;

    /**
     * Static, so it is shared by every instance of this activity in the process rather than reset
     * on each creation.
     */
    private static boolean sFirstLaunch = true;

    /**
     * The screen's fixed flag, read by its service connections.
     */
    static boolean isFirstLaunch() {
        return sFirstLaunch;
    }
    /**
     * One helper shared by all instances; onCreate asks it whether the action bar's home button
     * should act as up for this screen.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * Registered in onStart and unregistered and set to null in onStop; the null check in onStart
     * keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private SecondaryCacheStateRefreshTask pendingTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the description scroll offset from it.
     */
    private View trackInfoView;
    /* Values from track info retrieval. */
    int trackInfoScrollY;
    /**
     * Track details shown in the track info dialog. They are written to the saved state bundle and
     * read back in onCreate so the dialog can be rebuilt after rotation; a null or empty value
     * hides that row in onPrepareDialog, except the title, which shows a no-title text instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /* The AudioItem object for which track info is being retrieved. Required
     * to support re-enabling dialog after rotation. */
    AudioItem pendingTrackInfoItem;
    /* The TrackInfoTask in use. Need to cancel it when activity is finished. */
    TrackInfoTask trackInfoTask;
    /* Indicates whether the refresh action should be visible. */
    private boolean playlistExpandable;
    /**
     * True only when onCreate runs without saved state; refreshListAdapter uses it once both the
     * playlist and the service are available, possibly starting track 0, and then clears it.
     */
    boolean needsPlaylistSync;
    /* Whether or not the activity is retaining configuration through an orientation change. */
    private boolean retainingConfiguration;
    /* The state of the listview, saved and restored in orientation changes. */
    private Parcelable listState;
    /* The actionbar item that indicates we're expanding the playlist. */
    private MenuItem refreshMenuItem;
    /* Whether we need to show progress for refresh after activity is restored. */
    private boolean progressRequested;
    /* Whether or not the refresh action item needs to be shown. */
    private boolean needRefreshAction;
    /* Whether we're showing the Track Information dialog. */
    boolean showingTrackInfo;
    /* Needed when handling context menu click. */
    private int playlistOffset;
    /**
     * The playlist shown in the list. It is replaced when the playlist manager reports a load or
     * an expansion and can stay null until then, which is why handlers check it before use.
     */
    Playlist playlist;
    PlaylistLoader playlistTask;
    /**
     * Set by updateSeekBar and resetSeekBar and cleared in onStop; the broadcast receiver checks
     * it for null before moving the progress.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText and restored in onCreate,
     * and the receiver compares it with the no_track string to decide whether to blank the title
     * when playback stops.
     */
    String statusText;
    /**
     * Cleared in onDestroy; uses check it for null first, either directly or through
     * isPlaylistPlaying.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by SecondaryCacheServiceConnection while the cache service is connected. Nothing reads
     * it.
     */
    boolean audioCacheServiceBound;
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means the theme has not been resolved yet; onCreate fetches the theme id only in that
     * case.
     */
    int themeIndex = -1;
    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is kept so a new message replaces the text of the one already shown instead
     * of creating another toast each time.
     */
    private Toast toast = null;
    /**
     * serviceBinding is set just before bindService in onStart and playTrack. onStop unbinds when
     * either flag is set and clears both, so each bind is released once and onStart binds again
     * after a restart.
     */
    boolean serviceConnected = false;
    boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected;
     * with the values set here the ringtone, notification and alarm entries are not offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /* To support menu key. */
    private boolean shareAllowed = true;
    /* To support share breadcrumb. */
    private boolean shareVisible = true;
    boolean blinkHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; onPrepareDialog uses it to report track info errors after the preparation has
     * returned.
     */
    private final Handler handler = new Handler();
    /* The screen rotation at creation time. */
    private int screenRotation = -1;
    /**
     * The same connection object is passed to bindService in onStart and playTrack and to
     * unbindService in onStop; Android requires that same instance for unbinding.
     */
    private ServiceConnection audioServiceConnection = new SecondaryServiceConnection(this);
    private ServiceConnection audioCacheServiceConnection = new SecondaryCacheServiceConnection(this);
    /**
     * Blinks the current time while playback is paused. It is started and stopped as the player
     * state changes in AudioServiceReceiver.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new SecondaryBlinkRunnable(this));
    /**
     * Posted to the seek bar with a 1000 ms delay by updateSeekBar whenever the service is
     * playing.
     */
    Runnable progressRunnable = new SecondaryProgressRunnable(this);

    /**
     * Builds the "listening to" text for the specified track.
     *
     * @param item The track to describe.
     * @return The text to share.
     */
    private String buildTrackLabel(AudioItem item) {
        // Worked examples for a title "T". With artist "A", album "B" and year "Y" the label is "T
        // (A, B, Y)". With only the year it is "T (Y)". With no details it is just "T". If
        // shouldShareUri is true, a space and the URI are appended. With no title, the label is the
        // URI alone, or empty if there is no URI. The result is always wrapped in the listening_to
        // format.
        String label;
        // A null item produces an empty label before wrapping.
        if (item != null) {
            label = item.getTitle();
            if (label != null && label.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = label + " (";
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
                    label = details + ")";
                }
                // The URI is appended only when there is a title; an item without a title uses the
                // URI as the whole label whether or not shouldShareUri is true.
                if (item.shouldShareUri()) {
                    if (label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    label = item.getUri();
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Sets the specified track as a ringtone, notification or alarm sound.
     *
     * @param playlistPosition The index of the track.
     * @param audioType        The RingtoneManager type of audio.
     */
    private void setTrackAsSound(int playlistPosition, int audioType) {
        /* Ringtones must be saved to external storage so the phone can access them. */
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in a fixed order: mounted storage, a playlist, a valid index, a present
            // item, then live streams are refused for any sound type and ringtones are refused on
            // devices without a phone radio; only after all of them is SetRingtoneService started.
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(playlistPosition)) {
                    audioItem = playlist.getItem(playlistPosition);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; SetRingtoneReceiver, registered in onStart, listens for this
                        // service's RINGTONE_SET and ERROR broadcasts.
                        Intent serviceIntent =
                                new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        serviceIntent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
                                audioType);
                        startService(serviceIntent);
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
            // getTypeLabel accepts only the three RingtoneManager types, which are the only values
            // the context menu handler passes here.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the current playlist into
     * the existing one, then restores the saved scroll position and, once after a fresh start,
     * syncs playback. Nothing happens at all when listView is null.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63619));
            } else {
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            /* Get the restored position in the list. */
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // listIndex and listTop are written by saveListPosition; with nothing saved the list
            // goes to row 0 at offset 0.
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // The sync flag stays set while the playlist or the service is still null, so a later
            // call can still perform it.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean sameCurrentTrack =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback of track 0 starts automatically only when the service is stopped on a
                // different playlist. A paused or playing service is left alone.
                if (audioService.isIdle() && !sameCurrentTrack) {
                    playTrack(0);
                }

                // Cleared whether or not playback was started, so track 0 is auto-started at most
                // once per fresh creation.
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Updates shuffle play indicator on screen.
     *
     * @param mode Whether shuffle is on or off.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        // Any order other than SHUFFLE shows the off icon, including the default branch.
        ImageView shuffleIndicator =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets shuffle on or off.
     *
     * @param mode    Whether shuffle should be off or on.
     * @param message The message to show, or null for none.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        // Choosing shuffle reshuffles the shown playlist every time, even if it was already
        // shuffled.
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service may hold a different playlist from the one shown here; its play order is
        // changed as well so the two stay in step.
        Playlist serviceListPlaying = null;
        if (audioService != null) {
            serviceListPlaying = audioService.getPlaylist();
        }
        if (serviceListPlaying != null) {
            serviceListPlaying.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // A second shuffle of the service playlist is skipped when hasSameOrder reports
                // that its order already matches the activity playlist.
                if (playlist == null || !serviceListPlaying.hasSameOrder(playlist)) {
                    serviceListPlaying.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Stored as the enum name in the preferences file that getPlaylistMode reads; commit
        // writes synchronously before returning.
        SharedPreferences prefs =
                getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so change the mode silently; the on-screen shuffle box
        // passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates repeat mode indicator on screen.
     *
     * @param mode The play mode for repeat.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets repeat mode for playlist and service.
     *
     * @param mode    Whether repeat should be off or on for current track or for all tracks.
     * @param message The message to show, or null for none.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // The service and the shown playlist get the same mode, and the stored preference is what
        // getRepeatMode reads back, so the indicator and the menu check marks follow the saved
        // value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows a toast to user with specified message.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass null to mean no message.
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
     * Updates play and pause buttons to current state.
     *
     * @param isPlaying Whether the audio service is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service reports playing and is playing the list shown here;
        // a service playing some other playlist leaves this screen showing play.
        boolean showPause = (isPlaying && isPlaylistPlaying());

        // The button views are looked up lazily on first use and then kept.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Returns whether the track with the specified URI is in the audio cache.
     *
     * @param uri The URI of the track.
     * @return Whether the cached file exists.
     */
    boolean isCached(String uri) {
        // The checks short-circuit in order, so getFilePath is called only with a connected cache
        // service and a non-empty URI; in every other case the result is false.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays specified track in playlist.
     *
     * @param position The index of the track to play.
     */
    void playTrack(int position) {
        // The position is marked current in the shown playlist first, then the item is read
        // through the list adapter, so getListAdapter must already be set by refreshListAdapter
        // before any track can be played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
        if (audioItem != null && audioService != null) {
            /* Set playlist and position in playlist. */
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Passing the play action through startService keeps the service running beyond the
            // binding, and the index goes in the TRACK_INDEX extra.
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio63619.this, audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar call set the title from
            // the service's now-playing text.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; once connected the seek bar is
            // refreshed immediately instead.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * current track if the service is playing the same playlist.
     *
     * @param newPlaylist The playlist that was loaded.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Three cases: with no service playlist the new one is handed over as is; with the same
        // object the player state is copied; with a different object the new one is handed over
        // only if isSamePlaylist matches, carrying over the current track.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                if (oldPlaylist != playlist) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The current index is kept if the item at that index is still the service's
                    // current item. Example: old index 3 holding item X while the service plays Y
                    // leads to searching the new playlist for Y, then for Y's URI.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.isSame(
                            oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as a failed search, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's player state onto the new playlist; this is skipped when
                // the service had no playlist before.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Sets the total time text field to display the time of the current track
     * as part of status display.
     *
     * @param totalTime The time of the current track, expressed as a string.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Returns the set ringtone message type portion of message.
     *
     * @param type The RingtoneManager type of sound.
     * @return The String to use as the sound type in the message.
     */
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of these.
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * Sets the current time text field to display the position in the current track.
     *
     * @param currentTime The position in the current track, expressed as a string.
     */
    void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the text display for the current playing track, or sets the text
     * for current status.
     *
     * @param text The title for current track, or the current status text.
     */
    final void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text can still be saved and
        // restored across rotation.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    final void expandPlaylist() {
        // Builds a playlist with the same id and the current saved modes but no tracks, publishes
        // it through the manager's static slot and starts the EXPAND action with the four resource
        // arrays; the result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
        Intent intent = new Intent("com.dorvitor.english.Audio63619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63619_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistBuilder(this)
                .setId("Audio63619/playlist_470565_492409_63619")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        // If the builder returns null, no request is sent and the list is refreshed with whatever
        // playlist is already shown, without the progress spinner.
        if (expandedPlaylist != null) {
            Audio63619_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63619_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63619_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63619_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63619_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63619_playlist.json");
            // Asks the manager to write the expanded playlist to the same JSON file that the LOAD
            // action in onCreate reads.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showExpandingProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Returns the repeat mode for the audio being played.
     *
     * @return The previous repeat mode, or the default of RepeatMode.OFF.
     */
    final RepeatMode getRepeatMode() {
        // The stored preference wins; the playlist and service fallbacks only run if the
        // preferences object is unavailable. valueOf throws IllegalArgumentException for a stored
        // string that names no constant.
        RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String enumString = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(enumString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns the shuffle play mode for the audio being played.
     *
     * @return The previous shuffle play mode, or the default of PlayOrder.SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
        // Mirrors getRepeatMode for play order, with SEQUENTIAL as the stored default and last
        // fallback.
        PlayOrder result = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            String enumString = prefs.getString("PLAYLIST_MODE",
                    PlayOrder.SEQUENTIAL.name());
            result = PlayOrder.valueOf(enumString);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.getPlayOrder();
            } else if (audioService != null) {
                result = audioService.getPlayOrder();
            } else {
                result = PlayOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Saves current list position so it can be restored in case of
     * orientation change.
     */
    private void saveListPosition() {
        // Records the first visible row and its pixel offset from the list top. For example, row 5
        // scrolled 30 pixels out of view is stored as index 5 and top -30, which
        // setSelectionFromTop in refreshListAdapter restores exactly.
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = (topView == null ? 0 : topView.getTop());

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // The player state name and current track index are stored in this activity's
                // private preferences alongside the list position.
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
     * Returns whether the playlist shown in the ListView is playing.
     *
     * @return Whether the playlist shown in the ListView is playing.
     */
    final boolean isPlaylistPlaying() {
        // Decides whether controls and service broadcasts apply to this screen: true only when the
        // service holds a playlist that isSamePlaylist matches with the shown one.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stops the blinking ticker and shows the current time.
     */
    private void stopBlinking() {
        // Skipped entirely, including stopping the ticker, while currentTimeView has not yet been
        // looked up.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the device has a phone radio.
     *
     * @return Whether the device has telephony, or true if unknown.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the intent for sharing what is being listened to.
     *
     * @return The share intent.
     */
    private Intent createShareIntent() {
        // Prefers the service's now-playing text when a track is prepared, treating text equal to
        // no_track as none; for example a now-playing text "Song" with a shared URI u gives the
        // listening_to text followed by a space and u. Without a prepared service, the shown
        // playlist's current item is labelled instead.
        String text = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 &&
                    !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            text = buildTrackLabel(playlist.getCurrentItem());
        }
        // When both sources yield nothing, the activity's action bar title is shared.
        String shareText = text.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Displays progress throbber in action bar.
     */
    private void showExpandingProgress() {
        // If the refresh menu item does not exist yet, the request is remembered in
        // progressRequested and replayed by onCreateOptionsMenu; the flag is also saved across
        // rotation.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(
                    R.layout.actionbar_indeterminate_progress);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Resets the seek bar and current time to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Hides progress throbber in action bar.
     */
    final void hideExpandingProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even when there is no menu item, so a pending request is dropped.
        progressRequested = false;
    }

    /**
     * Updates the seek bar and time texts to the state of the audio service.
     */
    final void updateSeekBar() {
        // The view is looked up on every call. The bar is enabled only while the shown playlist is
        // the one being played, and its maximum is the track duration in the same units as the
        // position that TimeFormatter formats.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // The progress runnable is posted only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SecondarySeekBarListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    final void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // static setter, so setCurrentPlaylist must run before the service is started.
        Intent intent = new Intent("com.dorvitor.english.Audio63619.PlaylistManager.action.SAVE", null, this,
                Audio63619_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63619_playlist.json");
        Audio63619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinking ticker.
     */
    void startBlinking() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the saved modes.
     */
    void updateIndicators() {
        // Reads the saved preferences rather than the playlist, so the indicators show what
        // setPlaylistMode and setRepeatMode stored.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Overridden method onBackPressed.
     * Called when the activity should be exited.
     */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Overridden method onClick.
     * Called when a button is clicked.
     *
     * @param view A reference back to the button that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play first hands the shown playlist to the service, so pressing it switches playback to
        // this list and resumes at the playlist's current index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio63619.this, audioService.getClass());
                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.sendEvent("Audio", "Play", "Audio63619");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio63619.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio63619.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this list, previous and next only move the shown
            // playlist's current index and redraw the rows, without starting playback.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Audio63619.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Audio63619.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter =
                            (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Toggles between the two orders based on the saved mode and announces the new state
            // with a toast.
            if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Cycles from off to one track, to all tracks, and back to off, showing a toast for
            // each step.
            RepeatMode repeatMode = getRepeatMode();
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
                    break;
            }
        }
    }

    /**
     * Overridden method onContextItemSelected.
     * Called when context menu item is clicked.
     *
     * @param item The context menu item that was clicked.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list row given in onCreateContextMenu; adding playlistOffset turns it
        // into a playlist index. An id of -1 and any unknown group go to the superclass.
        boolean handled;
        int id = item.getItemId();
        if (id != -1) {
            int playlistPosition = playlistOffset + id;
            switch (item.getGroupId()) {
                case CONTEXT_PLAY_RINGTONE:
                    // The allowed flags are checked again here, not only when the menu is built.
                    if (ringtoneAllowed) {
                        setTrackAsSound(playlistPosition,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case CONTEXT_PLAY_NOTIFICATION_SOUND:
                    if (notificationSoundAllowed) {
                        setTrackAsSound(playlistPosition,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case CONTEXT_PLAY_ALARM_SOUND:
                    if (alarmSoundAllowed) {
                        setTrackAsSound(playlistPosition,
                                RingtoneManager.TYPE_ALARM);
                    }
                    break;

                // Labels the long-pressed row rather than the track being played, and falls back
                // to the activity title when the label is empty.
                case CONTEXT_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(playlistPosition);
                            if (audioItem != null) {
                                String breadcrumb = buildTrackLabel(audioItem);
                                if (breadcrumb.length() == 0) {
                                    breadcrumb = getString(
                                            R.string.listening_to,
                                            ActionBarHelper.getTitle(
                                                    this, themeIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT,
                                        breadcrumb);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Only remembers the item and shows the progress dialog; the retrieval itself
                // starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only cacheable, non-live items are downloaded. With the cache service connected
                // the download is requested directly; otherwise a DOWNLOAD intent starts the
                // service with AUTOPLAY set.
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63619");
                        }
                    }
                    break;

                // Same as download-and-play, but the fallback intent sets AUTOPLAY to false and no
                // analytics event is sent.
                case CONTEXT_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null && audioItem.isCacheable()
                                && !audioItem.getType().isLiveStream()) {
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

                // Cancelling needs the connected cache service; there is no intent fallback as
                // there is for downloading and deleting.
                case CONTEXT_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;

                // Audio and video entries both start the row through playTrack.
                case CONTEXT_PLAY_AUDIO_FILE:
                    playTrack(playlistPosition);
                    Analytics.sendEvent("Audio", "Play", "Audio63619");
                    break;

                case CONTEXT_PLAY_VIDEO_FILE:
                    playTrack(playlistPosition);
                    Analytics.sendEvent("Audio", "Play", "Audio63619");
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise nothing happens but the selection is still
                // reported as handled.
                case CONTEXT_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(playlistPosition)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);

                        Intent intent =
                                new Intent(
                                        audioService.getPauseAction(), null, Audio63619.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(
                                    audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(playlistPosition)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);

                        Intent intent =
                                new Intent(
                                        audioService.getStopAction(), null,
                                        Audio63619.this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the track being played, the service seeks to 0 and the cached position is
                // reset; for any other row only the cached position is reset, which needs the
                // cache service. The rows are redrawn only when something was reset.
                case CONTEXT_REPLAY:
                    if (audioService != null && playlist != null) {
                        boolean restarted;
                        if (playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(playlistPosition)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(
                                        playlist.getItemUri(playlistPosition),
                                        0);
                            }

                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.getItemUri(playlistPosition),
                                    0);

                            restarted = true;
                        } else {
                            restarted = false;
                        }
                        if (restarted) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file for the row, directly through the connected cache
                // service or otherwise through a DELETE intent.
                case CONTEXT_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistPosition);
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
     * Overridden method onCreate.
     * Called when activity starts up.
     *
     * @param savedInstanceState Saved state for orientation change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls layout is inflated into the stub; NO_ID lets the inflated view keep its own
        // id from the layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        /* Just leave it the default color. */
                    }
                }
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them later; the other controls only need their listener.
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

        ImageButton activityButton = (ImageButton) findViewById(R.id.prev);
        if (activityButton != null) {
            activityButton.setOnClickListener(this);
        }

        activityButton = (ImageButton) findViewById(R.id.next);
        if (activityButton != null) {
            activityButton.setOnClickListener(this);
        }

        View activityButtonView = findViewById(R.id.indicator_shuffle_box);
        if (activityButtonView != null) {
            activityButtonView.setOnClickListener(this);
        }

        activityButtonView = findViewById(R.id.indicator_repeat_box);
        if (activityButtonView != null) {
            activityButtonView.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        // Long-pressing a row opens the menu built in onCreateContextMenu.
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio63619_background_image);
        }

        boolean retrieveTrackInfo;
        if (savedInstanceState != null) {
            /* Restore show state of dialog. */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            /* Get track info from saved bundle. */
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Retrieval has to resume after rotation when an item was pending or the dialog was
            // showing; this also shortens the playlist age limit below.
            retrieveTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            /* Get stored values in case user rotates screen. */
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            /* Restore actionbar status. */
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            retrieveTrackInfo = false;
        }

        // Only a fresh start, with no saved state, asks refreshListAdapter to sync playback.
        needsPlaylistSync = savedInstanceState == null;
        // When the manager is already loading or expanding, no new request is sent; its result
        // reaches the receiver registered in onStart.
        if (!Audio63619_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded by the manager from the saved JSON file; the others
            // are built directly from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63619_track_types,
                    R.array.Audio63619_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                /* One day, unless track info has to be restored. */
                long maxAgeMs = !showingTrackInfo && !retrieveTrackInfo ? 86400000L : 0L;
                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
                // receiver expands the playlist in the second case.
                Intent intent = new Intent("com.dorvitor.english.Audio63619.PlaylistManager.action.LOAD",
                        null, this, Audio63619_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63619_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
                startService(intent);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setId("Audio63619/playlist_470565_492409_63619")
                        .setTracks(this,
                                R.array.Audio63619_track_files,
                                R.array.Audio63619_track_titles,
                                R.array.Audio63619_track_descriptions,
                                R.array.Audio63619_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                // Only this branch fills the list at once; the other two wait for the manager's
                // broadcast, leaving playlist null until then.
                refreshListAdapter(listView);
            }
        } else {
            // After rotation these flags come from the saved bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63619_track_types, R.array.Audio63619_track_files);
            }
            if (Audio63619_PlaylistManager.isExpanding(this)) {
                showExpandingProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
    }

    /**
     * Overridden method onCreateContextMenu.
     * Called when context menu is created.
     *
     * @param menu     The menu to be created.
     * @param v        The view that invoked the context menu.
     * @param menuInfo Extra information about the menu item selected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The item ids added below carry the list row; the group ids select the action in
        // onContextItemSelected. Rows outside the playlist get no menu entries.
        int playlistPosition = info.position + playlistOffset;
        if (playlist != null && playlist.isValidIndex(playlistPosition)) {
            AudioItem audioItem = playlist.getItem(playlistPosition);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                // Track info is offered only for an existing item; the ringtone entry additionally
                // needs a phone radio.
                menu.add(CONTEXT_TRACK_INFO, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_PLAY_RINGTONE, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(CONTEXT_PLAY_NOTIFICATION_SOUND, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(CONTEXT_PLAY_ALARM_SOUND, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_SHARE, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Overridden method onCreateDialog.
     * Called when activity creates any dialogs.
     *
     * @param id The ID of the dialog.
     * @return The dialog to be displayed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The platform calls this once per dialog id and reuses the dialog; content and tasks are
        // set in onPrepareDialog, which runs before each showing.
        Dialog dialog;
        switch (id) {
            case DIALOG_COMMON:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new SecondaryResetFlagClickListener(this))
                        .setOnCancelListener(new SecondaryResetFlagCancelListener(this))
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog =
                        new ProgressDialog(Audio63619.this);
                dialog = progressDialog;
                progressDialog.
                        setMessage(getString(
                                R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new SecondaryCancelTaskCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Overridden method onCreateOptionsMenu.
     * Called when activity creates options menu.
     *
     * @param menu The menu the options are to be added to.
     * @return Whether or not the menu should be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built when the menu is created, so its text reflects the track at
        // that moment.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");

                    Intent shareIntent = createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /* Use shared method. */
        ActionBarHelper.inflateCommonMenu(inflater, menu);

        // refreshMenuItem is captured so showExpandingProgress can put the spinner on it; a
        // request made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showExpandingProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Overridden method onDestroy.
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Stops the blink ticker, cancels any running track info task with interruption, and drops
        // references to the service and the background image drawables.
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();


        /* This will cancel the task and exit thread. */
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Overridden method onListItemClick.
     * Called when an item from the list is clicked.
     *
     * @param l        The ListView that was clicked.
     * @param v        The view within the ListView that was clicked.
     * @param position The position of the view that was clicked.
     * @param id       The main row ID of item that was clicked.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Any non-negative playlist index starts playback of that row.
        int playlistPosition = playlistOffset + position;
        if (playlistPosition >= 0) {
            playTrack(playlistPosition);
            Analytics.sendEvent("Audio", "Play", "Audio63619");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Overridden method onOptionsItemSelected.
     * Called when option menu item is clicked.
     *
     * @param item The option item that was clicked.
     * @return Whether the item was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here set handled; others fall through to the common action bar helper and
        // then to the superclass. The shuffle items, and repeat items without a playlist, leave
        // handled false and so also reach those fallbacks.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio63619.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The list position is saved before expanding so refreshListAdapter can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                Analytics.sendEvent("Audio", "Refresh", "Audio63619");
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

            // Scrolls to the current track only when the shown playlist is the one being played
            // and has a current index; otherwise a toast says there is no current track.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService thisService = audioService;
                    if (thisService != null && playlist.isSamePlaylist(thisService.getPlaylist())
                            && playlist.getCurrentIndex() != -1) {
                        // Subtracting playlistOffset turns the playlist index back into a list
                        // row.
                        getListView().setSelection(playlist.getCurrentIndex() - playlistOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Overridden method onPause.
     * Called when activity is paused, to save current list position.
     */
    @Override
    protected void onPause() {
        // Saving the position on every pause lets refreshListAdapter restore it when the user
        // returns, not only after rotation.
        LifecycleTracker.onPause(this);
        super.onPause();

        /* Save list position so we can restore it if user returns. */
        saveListPosition();

        // Reset here and set again by onRetainNonConfigurationInstance.
        retainingConfiguration = false;
    }

    /**
     * Overridden method onPrepareDialog.
     * Called before dialog is shown.
     *
     * @param id     The ID of the dialog that is to be shown.
     * @param dialog The dialog to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional field (artist, album, year, shoutcast, description) shows its heading,
        // divider line and text together, or hides all three when its value is null or empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }

                View artistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description has
                        // its height; it applies the saved offset once and then resets it to 0.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                    trackInfoScrollY = 0;
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Showing this dialog starts retrieval: live streams are queried remotely by URI,
            // assets are opened by path and read through a file descriptor, and other items are
            // loaded by URI. Each path stores its task in trackInfoTask so onDestroy can cancel
            // it.
            AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    pendingTrackInfoItem = audioItem;

                    SecondaryTrackInfoCallback callback = new SecondaryTrackInfoCallback(this, audioItem);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.getUri());
                } else {
                    pendingTrackInfoItem = audioItem;

                    SecondaryMediaMetadataCallback callback =
                            new SecondaryMediaMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(callback);
                        trackInfoTask = retrieverTask;
                        try {
                            String uri = audioItem.getUri();
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            // Assets under a playlist folder are opened as folder/uri; for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                            // folder uses the uri alone.
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + uri : uri;
                            AssetFileDescriptor resource = getAssets().openFd(assetPath);
                            retrieverTask.execute(resource);
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and pending item are
                            // cleared and the error is reported by a runnable posted to the
                            // handler, so it runs after preparation returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new SecondaryAssetErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        trackInfoTask = loadTask;
                        loadTask.execute(audioItem.getUri());
                    }
                }
            } else {
                // A missing item is reported the same way and logged as an analytics event.
                if (handler != null) {
                    handler.post(new SecondaryTrackInfoErrorRunnable(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_COMMON) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Overridden method onPrepareOptionsMenu.
     * Called right before option menu is displayed, to check the current modes.
     *
     * @param menu The menu to be prepared.
     * @return Whether or not the Options Menu should be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is about to show, the submenu entries matching the saved shuffle and
        // repeat modes are checked.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                PlayOrder playMode = getPlaylistMode();
                int id = (playMode == PlayOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem playModeItem = subMenu.findItem(id);
                if (playModeItem != null) {
                    playModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                int id;
                switch (repeat) {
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

                MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Overridden onRestart method.
     * Called when activity is restarted.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // The lifecycle tracker is told about restarts only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    /**
     * Overridden method onRestoreInstanceState.
     * Called before onResume to retrieve state of views.
     *
     * @param savedInstanceState Saved state information.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The list state is applied in onResume rather than here.
        super.onRestoreInstanceState(savedInstanceState);
        /* Get saved position of listview. */
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Overridden method onResume.
     * Called when activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();

        /* Restore listview position. */
        if (listState != null) {
            // Cleared after use so a later resume does not jump back to an old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    /**
     * Overridden method onRetainNonConfigurationInstance.
     * Called when activity is being destroyed for orientation change.
     *
     * @return The object returned by the superclass.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Overridden method onSaveInstanceState.
     * Called to save state before the activity may be destroyed.
     *
     * @param outState State information saved by this method.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here match those read in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // The pending item is stored only while retrieval is in progress, which makes onCreate
        // restart it after rotation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view so onPrepareDialog can restore it.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        /* Actionbar options. */
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Overridden method onStart.
     * Called when activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayerType(this);

        /* Bind the service in case it is running. */
        if (!serviceConnected && !serviceBinding) {
            // Marked before binding so a second onStart does not bind again while the first bind
            // is pending; onStop clears it.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not already running.
            Intent intent =
                    new Intent("com.dorvitor.english.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so broadcasts are handled only
        // while the activity is visible.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dorvitor.english.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.dorvitor.english.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.dorvitor.english.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.dorvitor.english.Audio63619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the seek bar, times and buttons up to date with the service when the screen comes
        // back.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Overridden method onStop.
     * Called when activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio63619_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Unbinds with the same connection used to bind, and clears both flags so onStart binds
        // again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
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

        // The view references are cleared so they are looked up again after a restart.
        trackTitleView = null;

        seekBar = null;

        hideExpandingProgress();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    /**
     * Overridden method onUserLeaveHint.
     * Called when user presses the Home button.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**********************************************************************
     * Inner class to handle audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**********************************************************************
     * Inner class to handle audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's state, position, now-playing text, track and error
         * broadcasts registered in onStart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /* Only show status for the playlist that is being played. */
            if (isPlaylistPlaying()) {
                // The state arrives as an enum name parsed with valueOf. Preparing and Playing
                // show the pause button, Stopped and Paused show play, and only Paused starts the
                // time blinking.
                if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("com.dorvitor.english.extra.STATE");
                    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    switch (PlayerState.valueOf(stateString)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // On stop the seek bar is reset and the title blanked, unless the title
                        // already shows the no-track text.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change.
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time move to the broadcast position, or to 0 when the extra
                    // is missing.
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra(
                                        "com.dorvitor.english.extra.SEEK_POSITION",
                                        0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(
                                TimeFormatter.format(position));
                    }
                } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty now-playing text shows no_track. While the service is stopped and
                    // the title shows something other than no_track, the text is replaced with an
                    // empty string.
                    String currentText =
                            intent.getStringExtra(
                                    "com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                    if (currentText == null || currentText.length() == 0) {
                        currentText =
                                getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(
                                    R.string.no_track))) {
                        currentText = "";
                    }
                    setTrackTitle(currentText);
                } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                        && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED leads to no action; ERROR replaces the title with its message
                    // when one is present.
                    String statusString =
                            intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                    if (statusString != null) {
                        setTrackTitle(statusString);
                    }
                }
            }
        }
    }

    /**********************************************************************
     * Inner class to be notified of playlist loading, expanding and saving.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's load, save, expand and error results for this screen's
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist is swapped: true when the service is bound and either
            // holds no playlist or holds the same playlist as the one shown so far.
            if ("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                // The saved modes are read before the swap and reapplied, so a loaded playlist
                // keeps the user's shuffle and repeat settings instead of the ones it came with.
                RepeatMode oldRepeatMode = getRepeatMode();
                PlayOrder oldPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio63619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.setRepeatMode(oldRepeatMode);
                    playlist.setPlayOrder(oldPlaylistMode);
                    updateServicePlaylist(playlist);
                    refreshListAdapter(getListView());
                    updateIndicators();

                    // A loaded playlist is saved right away; the expanded branch below does not
                    // save, since EXPAND was asked to save after expanding.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }

                    updateSeekBar();

                    // updateSeekBar does not start the ticker, so a paused service needs it started
                    // explicitly.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it.
                expandPlaylist();
            } else if ("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load branch, but without saving and without restarting the blinker.
                boolean syncService = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode oldRepeatMode = getRepeatMode();
                PlayOrder oldPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Audio63619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.setRepeatMode(oldRepeatMode);
                    playlist.setPlayOrder(oldPlaylistMode);
                    updateServicePlaylist(playlist);
                    refreshListAdapter(getListView());
                    updateIndicators();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideExpandingProgress();
            } else if (!"com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvitor.english.Audio63619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a status name parsed with valueOf; only ERROR_EXPANDING changes
                // the screen, by hiding the spinner.
                String statusString =
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideExpandingProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**********************************************************************
     * Inner class to be notified when Ringtone has been set or there is a problem setting ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
