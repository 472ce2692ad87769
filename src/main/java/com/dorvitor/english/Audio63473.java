/*
 * Runs the list screen for tracks named in resource arrays and drives playback through
 * AudioService. The playlist is either built straight from those arrays or loaded and expanded by
 * Audio63473_PlaylistManager, whose results come back as broadcasts. onStart binds the service and
 * registers three receivers, and onStop undoes both. The playlist and audioService fields, which
 * those receivers and helper objects read and write, are therefore kept current only between those
 * two calls. Shuffle and repeat are applied to both the activity's playlist and the service's
 * playlist. Buttons, list taps and menus all end in intents sent to the services.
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

/**
 * List screen for one audio playlist. It binds to AudioService for playback and loads or expands
 * the playlist through Audio63473_PlaylistManager. Shuffle and repeat choices are kept in the
 * shared preferences file "com.dorvitor.english.AudioActivity", so they outlast the activity.
 */
public class Audio63473 extends SherlockListActivity
        implements View.OnClickListener {
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set as soon as bindService is requested. Together with serviceBound it stops onStart from
     * binding twice and tells onStop that an unbind is due. onStop resets it after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * -1 means the theme hasn't been resolved yet, and onCreate then asks ActionBarHelper once.
     * The value is also passed to ActionBarHelper.getTitle when building fallback share text.
     */
    int themeId = -1;
    /**
     * The item whose track info is being fetched. Context menu group 6 sets it before showing
     * dialog 3, and onPrepareDialog starts the fetch from it. It is saved across recreation, and a
     * restored value makes onCreate request the playlist with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    boolean cacheBound;
    boolean blinkHidden = false;
    /**
     * Read with serviceBinding by onStart, playTrack and onStop. onStop sets both to false after
     * unbinding.
     */
    boolean serviceBound = false;
    private Audio63473$AudioServiceReceiver audioServiceReceiver;
    private Audio63473$SetRingtoneReceiver setRingtoneReceiver;
    private Audio63473$PlaylistManagerReceiver playlistManagerReceiver;
    private TrackInfoTask trackInfoTask;
    /**
     * Task started by onPrepareDialog for dialog 3. onDestroy cancels it with interruption
     * allowed, while onStop cancels only trackInfoTask.
     */
    TrackInfoTask trackInfoAsyncTask;
    /**
     * showToast reuses this one Toast, so quick mode toggles replace the visible message instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * True when the track arrays need expansion by the playlist manager. It decides between
     * loading through the manager and building the playlist directly. It also makes onStop save
     * the playlist and onRestart notify the tracker.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item. It is null until onCreateOptionsMenu finds it, and null again when
     * that menu removes the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is asked for before the refresh item exists. onCreateOptionsMenu replays
     * it, and the flag survives recreation through the saved state.
     */
    private boolean refreshProgressPending;
    private int lastRotation = -1;
    /**
     * These three flags start false and gate both the context menu entries and the handlers for
     * groups 1, 2 and 3.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * List scroll state taken from the saved bundle and applied once in onResume, then cleared so
     * it isn't applied again.
     */
    private Parcelable savedListState;
    /**
     * Added to list positions to get playlist indices, and subtracted to go the other way. It is
     * private and nothing here assigns it, so it stays 0 and positions equal indices.
     */
    private int listOffset;
    /**
     * Scroll offset of the track info dialog. It is saved only while that dialog is showing and is
     * read back in onCreate, defaulting to 0.
     */
    int trackInfoScrollY;

    /**
     * When false, both the Share context menu entry and its handler are off.
     */
    private boolean canShare = true;


    /**
     * When false, onCreateOptionsMenu removes the share action instead of giving it an intent.
     */
    private boolean showShareAction = true;


    /**
     * Whether the refresh action belongs in the options menu. It is set alongside
     * playlistExpandable and carried through recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set to true when onRetainNonConfigurationInstance runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;


    private static boolean sFirstLaunch = true;

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();


    // Handle called back when asynchronous tasks make progress
    private final Handler handler = new Handler();

    /**
     * Connection helper given this activity. The same object is passed to every bindService and to
     * unbindService, so the unbind matches the binding.
     */
    private ServiceConnection audioServiceConnection = new Audio63473AudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new PlaylistServiceConnection(this);

    // Housekeeping for updating the seekbar

    ProgressTicker2 timeBlinker = new ProgressTicker2(
            new Audio63473ProgressTickerCallback(this));
    /**
     * updateSeekBar posts this on the seek bar one second ahead while the service is playing.
     */
    Runnable progressUpdater = new Audio63473ProgressUpdateRunnable(this);
    private View trackInfoView;
    private ImageView backgroundImage;
    /**
     * The activity's own playlist. It can be a different object from the service's playlist even
     * when both describe the same list, which is why comparisons use isSamePlaylist.
     * PlaylistManagerReceiver replaces it when a load or expansion completes.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    AudioCacheService audioCacheService;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until the service connection supplies it, and null again after onDestroy. Callers check
     * it for null or go through isPlayingCurrentPlaylist, which does.
     */
    AudioService audioService;
    private TextView trackTitleView;
    /**
     * Cleared in onStop. updateSeekBar looks it up again on every call, and resetSeekBar looks it
     * up when it is missing.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * True only on a fresh creation. It lets refreshList auto-start track 0 once.
     */
    boolean firstLoad;
    /**
     * The last text given to setTrackTitle. It is saved across recreation, and the receivers
     * compare it with the no_track text to decide whether to blank the title.
     */
    String statusText;

    /**
     * Builds the share text for one item. With a title, the artist, album and year are added in
     * brackets, joined by commas, with empty parts skipped. The URI follows when the item asks to
     * share it. For example, title Song, artist Ann and year 1999 give Song (Ann, 1999). An empty
     * result comes back as an empty string rather than wrapped in listening_to, so callers can
     * detect it and fall back.
     */
    private String describeItem(AudioItem audioItem) {
        String status;
        if (audioItem == null) {
            status = "";
        } else {
            status = audioItem.getTitle();
            // A missing title falls back to the URI alone. In that case no artist details and no
            // extra shared URI are added.
            if (status == null || status.length() <= 0) {
                String streamName = audioItem.getUri();
                if (streamName == null || streamName.length() <= 0) {
                    status = "";
                } else {
                    status = audioItem.getUri();
                }
            } else {
                String artistName = audioItem.getArtist();
                String albumName = audioItem.getAlbum();
                String trackYear = audioItem.getYear();

                boolean hasArtist = false;
                if (artistName != null && artistName.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (albumName != null && albumName.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (trackYear != null && trackYear.length() > 0) {
                    hasYear = true;
                }

                if (hasArtist || hasAlbum || hasYear) {
                    status += " (";
                    if (hasArtist) {
                        status += artistName;
                        if (hasAlbum) {
                            status += ", " + albumName;
                        }
                        if (hasYear) {
                            status += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        status += albumName;
                        if (hasYear) {
                            status += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        status += trackYear;
                    }
                    status += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += audioItem.getUri();
                }
            }
        }
        return (status.length() == 0) ? "" : getString(R.string.listening_to, status);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item isn't a live stream, and a phone radio is present for the phone ringtone
     * type. The first check that fails shows its own long toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the ringtone type. Its
     * outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(final int selectedIndex,
                               final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which is reported with the same toast as a
                // null item.
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(Audio63473.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneServiceAvailable()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio63473.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio63473.this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra(
                                "com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio63473.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio63473.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio63473.this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call; later calls only swap the playlist into it,
     * so the list keeps a single adapter. The scroll position stored by savePosition is reapplied
     * each time. On the first load of a fresh activity it starts track 0, but only when the
     * service is idle and holds a different playlist, so playback that is already running is left
     * alone.
     */
    void refreshList(ListView list) {
        if (list != null) {
            // Refresh the list
            if (getListAdapter() == null) {
                PlaylistAdapter adapter;
                adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63473);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter;
                adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is storage private to this activity, separate from the shared
            // "com.dorvitor.english.AudioActivity" file used for modes. The defaults of 0 and 0 scroll
            // to the top.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex,
                        listTop);
            }

            if (firstLoad && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());
                if (audioService.isIdle()
                        && !samePlaylist) {
                    playTrack(0);
                }
                // firstLoad is cleared only when both the playlist and the service were present,
                // so a call made before the service connects can still auto-start later.
                firstLoad = false;
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder playlistMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist. It stores the name under PLAYLIST_MODE for getPlaylistMode and refreshes
     * the indicator. A toast is shown only when a message is given; menu callers pass null.
     */
    private void setPlaylistMode(PlayOrder newPlaylistMode,
                                 String toastMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(newPlaylistMode);
            if (newPlaylistMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.setPlayOrder(newPlaylistMode);
            // The service's playlist is shuffled separately only when there is no activity
            // playlist or hasSameOrder reports a different order. A list that already matches is
            // therefore not shuffled a second time.
            if (newPlaylistMode == PlayOrder.SHUFFLE) {
                if (playlist == null) {
                    serviceList.shuffle();
                } else {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(newPlaylistMode);

        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                // commit writes before returning, so a later getPlaylistMode reads the new value.
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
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
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat mode is pushed to the service itself as well as to the activity's
     * playlist. It is then stored under REPEAT_MODE for getRepeatMode, and the indicator and
     * optional toast follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast's text is replaced and the
     * toast is shown again.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio63473.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A true argument counts only if the service is playing this activity's playlist. When both
     * buttons are found, exactly one is visible afterwards: pause while playing, play otherwise.
     */
    void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the location is non-empty, and the file path
     * the cache service gives for that location exists on disk.
     */
    boolean isTrackCached(String location) {
        return audioCacheService != null && location != null && location.length() > 0
                && new File(audioCacheService.getFilePath(location)).exists();
    }

    /**
     * Moves the playlist cursor to the position, hands the playlist to the service with
     * auto-resume off, and starts the service's play action with TRACK_INDEX. The item is read
     * through the list adapter, so refreshList must have set one first. With a null item or no
     * service, nothing happens beyond the cursor move.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio63473.this, audioService.getClass());
                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view matters because updateSeekBar sets the title only
                // while this field is null. The next updateSeekBar therefore writes the new
                // track's title.
                if (trackTitleView != null) {
                    trackTitleView = null;
                }

                // The play intent doubles as the bind intent when the service isn't bound yet. The
                // seek bar is refreshed here only when it is already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // Carries the service's current track and state over to the given playlist
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service's list is the
        // activity's own object, the index matching is skipped. When it is another object for a
        // different list, the method returns and the service keeps its list. A service with no
        // playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item actually
                    // playing in the new list. Otherwise the playing item is looked up in the new
                    // list, first as an item and then by location. Example: a service index of 3
                    // whose item sits at 5 in the new list gives a current index of 5.
                    if (!newPlaylist.isValidIndex(trackIndex)
                            || !AudioItem.isSame(newPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = newPlaylist.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playingItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied in both the same-object case and the matching-list
                // case.
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException. setAsRingtone is only ever called with those three, from context
     * menu groups 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
        return ringtoneTypeName;
    }

    void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the title still survives
     * recreation through onSaveInstanceState.
     */
    final void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks Audio63473_PlaylistManager to rebuild the playlist from the track arrays. First, a
     * playlist with the same id and the current modes, built without the track arrays, is placed
     * in the manager's static slot. The EXPAND intent then carries the array resource ids, the
     * JSON file name and a request to save afterwards. The refresh progress stays on until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.dorvitor.english.Audio63473.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio63473_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(Audio63473.this)
                .setId("Audio63473/playlist_470565_492409_63473")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName()).build();
        if (playlist != null) {
            Audio63473_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    com.dorvitor.english.R.array.Audio63473_track_files);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    com.dorvitor.english.R.array.Audio63473_track_titles);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    com.dorvitor.english.R.array.Audio63473_track_descriptions);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    com.dorvitor.english.R.array.Audio63473_track_types);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63473_playlist.json");
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the builder yields nothing, a toast explains the failure and the current playlist
            // is shown again instead.
            Toast.makeText(Audio63473.this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * The stored REPEAT_MODE name wins, defaulting to OFF when absent. Enum.valueOf never returns
     * null, so the playlist and service fallbacks below are reached only when getSharedPreferences
     * returns null. A stored name that is no RepeatMode constant throws instead.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            result = RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode, read from PLAYLIST_MODE and defaulting to SEQUENTIAL until a
     * mode has been stored.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder result = null;

        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            result = PlayOrder.valueOf(settings.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
     * Stores the first visible row and its pixel offset so refreshList can pass them to
     * setSelectionFromTop. For example, row 7 scrolled 20 pixels above the top stores 7 and -20.
     * The playlist's player state and current index are stored too. Called from onPause and before
     * a refresh.
     */
    private void savePosition() {
        // Save current position
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        // An empty list has no child, so the offset is stored as 0.
        int top = (topView == null) ? 0 : topView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlayerState()
                            .name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a reloaded copy of the same list still
     * counts.
     */
    final boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stops the blinker started by blinkCurrentTime and forces the time visible, whatever state
     * the blinking left it in. Nothing happens until the time view has been looked up.
     */
    void showCurrentTime() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as available. Only a phone type of NONE, which means the
     * device has no cellular phone, blocks the ringtone option.
     */
    private boolean isPhoneServiceAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Picks the share text from one source. When the service is prepared, it uses the now-playing
     * text (unless that is the no_track text) plus the item's URI if shareable. Otherwise it uses
     * the description of the playlist's current item. If the chosen source gives nothing, it falls
     * back to listening_to with the action bar title. The result is a plain-text ACTION_SEND
     * intent.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeItem(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(Audio63473.this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Before the options menu exists the request is only remembered. onCreateOptionsMenu calls
     * this again once refreshMenuItem has been set.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Used for the Stopped state: the position and the time label both go back to zero.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears the pending flag, so a menu created later won't start the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Looks the seek bar up on every call because onStop clears the cached reference. The bar is
     * disabled unless the service is playing this playlist. When the service is prepared, the
     * maximum becomes the duration, and a position or duration of -1 shows as 0:00. While playing,
     * progressUpdater is posted one second ahead to keep the display moving. The change listener
     * is installed again and the buttons follow the service's playing flag.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekTime = audioService.getPosition();
                    if (seekTime != -1) {
                        seekBar.setProgress(seekTime);
                        setCurrentTime(TimeFormatter.format(seekTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");

                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio63473SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * The current playlist is placed in the manager's static slot, as expandPlaylist does, before
     * the SAVE intent names the JSON file.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.dorvitor.english.Audio63473.PlaylistManager.action.SAVE",
                null, this, Audio63473_PlaylistManager.class);
        intent.putExtra(
                "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63473_playlist.json");
        Audio63473_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing if the blinker is null. showCurrentTime is what stops it.
     */
    void blinkCurrentTime() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, Audio63473.this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex()
                            : 0;
                    serviceIntent.putExtra(
                            "com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);
                    Analytics
                            .sendEvent("Audio", "Play", "Audio63473");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null,
                            Audio63473.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                // Pressing the Stop button stops entire playback
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio63473.this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null,
                            Audio63473.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio63473.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null,
                            Audio63473.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio63473.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between the two orders. Any mode other than SEQUENTIAL counts as on, so
                // the next tap turns shuffle off.
                PlayOrder currentPlaylistMode = getPlaylistMode();
                if (currentPlaylistMode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(
                            PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
    }

    /**
     * The item id carries the list position, and listOffset turns it into a playlist index; the
     * group id picks the action. onCreateContextMenu here adds groups 1, 2, 3, 4 and 6, but the
     * other groups are handled as well. Every listed group reports the item as handled even when
     * its checks fail and nothing happens. Other groups, and an id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int index = listOffset + itemId;
            switch (item.getGroupId()) {
                // Downloads a cacheable, non-live item with autoplay on. It uses the connected
                // cache service, or without one a DOWNLOAD intent that starts the cache service.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.getUri(),
                                            false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.dorvitor.english.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra(
                                            "com.dorvitor.english.extra.AUTOPLAY",
                                            true);
                                    startService(intent);
                                }
                                Analytics.sendEvent(
                                        "Audio",
                                        "Play", "Audio63473");
                            }
                        }
                    }
                }
                handled = true;
                break;

                // Cancelling needs the connected cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                }
                handled = true;
                break;

                // Groups 15 and 14 both play the track at the index.
                case 15: {
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play",
                            "Audio63473");
                }
                handled = true;
                break;

                case 14: {
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play",
                            "Audio63473");
                }
                handled = true;
                break;

                // Stop, like pause below, applies only when the index is the current track of the
                // playlist the service is playing.
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                Audio63473.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), null,
                                Audio63473.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                handled = true;
                break;

                // Restarts the item from the beginning. For the playing track the service seeks to
                // 0, and in either case the cache service's stored position for that URI is reset
                // to 0. Without a cache service, an item other than the current one is left as it
                // is and the rows aren't redrawn.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateList;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(
                                        playlist.getItemUri(index),
                                        0);
                            }
                            updateList = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(
                                    playlist.getItemUri(index),
                                    0);
                            updateList = true;
                        } else {
                            updateList = false;
                        }
                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                handled = true;
                break;

                // Same as group 11 but with autoplay off and no analytics event.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService
                                            .startDownload(audioItem
                                                    .getUri(), false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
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
                    }
                }
                handled = true;
                break;

                // Deletes the cached file through the connected cache service, or through a DELETE
                // intent that starts it.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService
                                        .deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent(
                                        "com.dorvitor.english.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                }
                handled = true;
                break;

                // Each ringtone group checks its own flag before acting.
                case 1: {
                    if (canSetRingtone) {
                        setAsRingtone(index,
                                RingtoneManager.TYPE_RINGTONE);
                    }
                }
                handled = true;
                break;

                case 2: {
                    if (canSetNotification) {
                        setAsRingtone(index,
                                RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                handled = true;
                break;

                case 3: {
                    if (canSetAlarm) {
                        setAsRingtone(index,
                                RingtoneManager.TYPE_ALARM);
                    }
                }
                handled = true;
                break;

                // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                // gettingTrackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                handled = true;
                break;

                // Shares the selected item's description, or the action bar title when the
                // description is empty. A missing playlist or item shows a toast and no activity
                // is started.
                case 4: {
                    if (canShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist
                                    .getItem(index);
                            if (selectedItem != null) {
                                String shareText = describeItem(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            ActionBarHelper
                                                    .getTitle(
                                                            Audio63473.this,
                                                            themeId));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                Toast.makeText(
                                        Audio63473.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio63473.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up views and listeners, restores the saved state, and then decides where the playlist
     * comes from. Binding to the service and registering the receivers wait until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);

            // With View.NO_ID the inflated view keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView text = (TextView) view
                        .findViewById(R.id.track_title);
                if (text != null) {
                    try {
                        int textColor = ColorParser
                                .parse("#bebebe");
                        text.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // Color string parsing failed, don't apply any
                        // changes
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

        ImageButton priorButton = (ImageButton) findViewById(R.id.prev);
        if (priorButton != null) {
            priorButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean categoryChosen = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");

            ActionBarHelper.setupActionBar(actionBar, false,
                    categoryChosen);
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView list = getListView();
        registerForContextMenu(list);


        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63473_background_image);
        }

        // Becomes true when the saved state shows that track info was being fetched or shown.
        boolean resumeWithTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            gettingTrackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                resumeWithTrackInfo = true;
            } else if (showingTrackInfo) {
                resumeWithTrackInfo = true;
            }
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
            refreshProgressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start may auto-play in refreshList; a recreated activity leaves the current
        // playback alone.
        firstLoad = (savedInstanceState == null);

        // When the manager is idle, an expandable playlist is requested with LOAD and arrives
        // later through PlaylistManagerReceiver. A plain playlist is built from the arrays here
        // and shown at once.
        if (!Audio63473_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Audio63473_track_types,
                            R.array.Audio63473_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;

                if (showingTrackInfo || resumeWithTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an
                    // int before it is widened to long.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                Intent intent = new Intent(
                        "com.dorvitor.english.Audio63473.PlaylistManager.action.LOAD",
                        null, Audio63473.this,
                        Audio63473_PlaylistManager.class);
                intent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63473_playlist.json");
                intent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(intent);
            } else {
                playlist = new PlaylistBuilder(Audio63473.this)
                        .setId("Audio63473/playlist_470565_492409_63473")
                        .setTracks(Audio63473.this, R.array.Audio63473_track_files,
                                R.array.Audio63473_track_titles,
                                R.array.Audio63473_track_descriptions,
                                R.array.Audio63473_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();
                refreshList(list);
            }
        } else {
            // While the manager is still loading or expanding, no new request is sent. A fresh
            // start only recomputes the flags, and the spinner is shown if an expansion is in
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio63473_track_types,
                                R.array.Audio63473_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63473_PlaylistManager
                    .isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }



    /**
     * Builds the long-press menu only for a valid playlist index. Item ids are list positions, not
     * playlist indices, and onContextItemSelected adds listOffset back. Track info is offered only
     * when the item exists, otherwise the header falls back to a generic title. The ringtone entry
     * also requires a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneServiceAvailable()) {
                menu.add(1, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused, so this only creates them; onPrepareDialog
     * fills in the data each time one is shown. The track info view is kept in trackInfoView for
     * that step.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater
                        .from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(
                        this);
                trackInfoBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new Audio63473TrackInfoOkListener(this))
                        .setOnCancelListener(
                                new Audio63473TrackInfoCancelListener(this));
                dialog = trackInfoBuilder.create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio63473TrackInfoProgressCancelListener(this));
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built at menu creation, so its text reflects the track at
     * that moment. The refresh item stays only when needRefreshAction is set, and a pending
     * progress request is applied as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu from XML
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareAction = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (shareAction != null) {
                    shareAction.setShareHistoryFileName("share_history.xml");
                    shareAction.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker, cancels any track info task, and drops the service reference and the
     * background drawables held by this activity.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();
        if (trackInfoAsyncTask != null) {
            trackInfoAsyncTask.cancel(true);
            trackInfoAsyncTask = null;
        }

        gettingTrackInfoItem = null;

        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A tap plays the tapped row, with listOffset mapping the row to a playlist index. Negative
     * indices are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = listOffset + position;

        if (index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play",
                    "Audio63473");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Cases that leave result false, which includes both shuffle items and the repeat items when
     * there is no playlist, go on to ActionBarHelper.handleMenuItem and then the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.stop:
                // Pressing the Stop button stops entire playback
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio63473.this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;

            // The scroll position is saved before expanding so that refreshList can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh",
                        "Audio63473");
                Analytics.trackSecondaryEvent("Audio", "Refresh",
                        null);
                result = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                result = true;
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
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Scrolls to the service's current track when the service is playing this playlist;
            // the inner break skips the toast. In every other case the no_current_track toast is
            // shown.
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                    if (isPlayingCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                        result = true;
                        break;
                    }
                }
                Toast.makeText(Audio63473.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            if (ActionBarHelper.handleMenuItem(this, item)) {
                result = true;
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * Saves the scroll position and current track for refreshList, and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePosition();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, but only while showingTrackInfo is set. Dialog
     * 3 starts the fetch for gettingTrackInfoItem. Dialog 0 is handed to DialogFactory.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView infoView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (infoView != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            infoView.setText(trackInfoTitle);
                        } else {
                            infoView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, shoutcast and description sections all follow one
                    // rule: an empty value hides the heading, the separator line and the text
                    // together.
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The runnable is posted so it runs after the new description text has
                            // been laid out.
                            ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Audio63473ScrollToBottomRunnable(this, scroller));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are read remotely by URI, bundled assets through an asset file
            // descriptor, and anything else by URI with MetadataLoadTask. Each task reports
            // through a callback tied to this activity and the item.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    gettingTrackInfoItem = item;
                    Audio63473TrackInfoStreamCallback callback = new Audio63473TrackInfoStreamCallback(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(
                            callback);
                    trackInfoAsyncTask = task;
                    task.execute(item.getUri());
                } else {
                    gettingTrackInfoItem = item;
                    Audio63473TrackInfoResultCallback callback = new Audio63473TrackInfoResultCallback(this, item);
                    if (item.isAsset()) {
                        MetadataRetrieverTask task = new MetadataRetrieverTask(
                                callback);
                        trackInfoAsyncTask = task;
                        AssetFileDescriptor assetFd = null;
                        try {
                            String assetPath = item
                                    .getUri();
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder audio and URI t1.mp3 open audio/t1.mp3.
                            String folder = (playlist != null) ? playlist
                                    .getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetFd = getAssets()
                                    .openFd(assetPath);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            // If the asset can't be opened, the fetch state is cleared and the
                            // error is reported by a runnable posted to the handler rather than
                            // inline.
                            e.printStackTrace();
                            trackInfoAsyncTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio63473TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(
                                callback);
                        trackInfoAsyncTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no item to fetch, an error runnable is posted and the failure is recorded
                // with Analytics.
                if (handler != null) {
                    handler.post(new NullItemErrorRunnable(this));
                }
                Analytics.trackSecondaryEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens, so they
     * follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                PlayOrder playlistMode = getPlaylistMode();
                MenuItem menuItem = shuffleMenu
                        .findItem((playlistMode == PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The tracker is told about a restart only for an expandable playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    /**
     * The list state is held until onResume, when the list view applies it.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the track info being fetched or shown, and the flags that
     * onCreate reads back. The dialog's scroll offset is read from its view only while it is
     * showing; otherwise nothing is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroller = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scroller != null) {
                    trackInfoScrollY = scroller.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, registers the three receivers and refreshes the seek bar. onStop
     * sets the receiver fields back to null, so each start registers fresh receivers, and the null
     * checks prevent a second registration within one start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binding uses a START intent that names AudioService with player type 0.
            // BIND_AUTO_CREATE creates the service if it isn't running.
            Intent intent = new Intent("com.dorvitor.english.audio.action.START",
                    null, Audio63473.this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE",
                    0);
            bindService(intent, audioServiceConnection,
                    BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63473$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63473$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63473$PlaylistManagerReceiver(
                    this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels trackInfoTask, unbinds the service and unregisters the receivers, the reverse of
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio63473_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // The cached title view and seek bar are dropped so the next start looks them up again,
        // and the refresh spinner and its pending flag are cleared.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
