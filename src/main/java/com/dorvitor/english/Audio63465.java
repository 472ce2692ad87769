/*
 * Drives the track list screen. onCreate either builds the playlist from resource arrays at once
 * or asks the playlist manager service to load it; onStart binds the playback service and
 * registers the three receivers; onStop saves, unbinds and unregisters them. The receivers and
 * helper runnables call back into package-private members such as playlist, seekBar, timeBlinker,
 * setTrackTitle and syncServicePlaylist, so those members form the state shared across the files.
 * Playback commands reach the service as started intents built from the service's own action
 * strings, while list taps, context menu entries and option items choose the track or mode. Repeat
 * and shuffle are read first from shared preferences through getRepeatMode and getShuffleMode.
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

/**
 * Track list screen for one fixed playlist built from the Audio63465 resource arrays. It binds to
 * AudioService for playback and talks to Audio63465_PlaylistManager through intents and broadcasts
 * to load, expand and save the list. Shuffle and repeat settings live in the shared
 * "com.dorvitor.english.AudioActivity" preferences, so they outlive this activity.
 */
public class Audio63465 extends SherlockListActivity implements
        View.OnClickListener {

    private static boolean sStartAtFirst = true;
    /**
     * One static helper shared by every instance; onCreate asks it whether the action bar's home
     * button should act as up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private Audio63465$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask15 trackInfoLoader;
    private View trackInfoView;

    /**
     * Track info dialog state. These fields are written to the saved-state bundle and read back in
     * onCreate, so the dialog's text and scroll offset survive a rebuild of the activity.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched or shown. Dialog 3's onPrepareDialog reads it, and it is
     * saved under GettingTrackInfo so a rebuilt activity knows a fetch was running.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onStop saves the list and whether onRestart reports to LifecycleTracker.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh start. refreshListAdapter clears it once the service is bound, after
     * deciding whether to autoplay track 0.
     */
    boolean firstLoad;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and dropped.
     */
    private Parcelable savedListState;
    /**
     * refreshMenuItem stays null until the options menu exists, and refreshRequested remembers a
     * spinner request made before then. needRefreshAction decides whether the refresh item stays
     * in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshRequested;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indices, and subtracted for the reverse mapping in
     * goto_current_track.
     */
    private int listOffset;

    /**
     * The screen's own playlist. The playlist receiver replaces it after a load or expansion, and
     * it is the list compared against the service's list.
     */
    Playlist playlist;
    PlaylistLoader playlistLoader;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet. onCreate fills it once from ActionBarHelper.getThemeId, and the value
     * is then passed to the action bar and share-title helpers.
     */
    int themeId = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
     * saved in the instance state and checked by the service receiver.
     */
    String statusText;

    AudioService audioService;
    private Audio63465$AudioServiceReceiver audioServiceReceiver;
    boolean cacheBound;
    /**
     * serviceConnected and serviceBinding together stop onStart and playTrackAt from binding
     * twice; onStop unbinds when either is set and then clears both.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;

    AudioCacheService audioCacheService;

    private Audio63465$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Gates for the context menu's sound and share entries, checked both when the menu is built
     * and when an entry is picked.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    boolean blinkHidden = false;

    /**
     * Posts the error and toast runnables from onPrepareDialog, so they run after the current
     * callback returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 means none was read.
     */
    private int lastDisplayRotation = -1;

    /**
     * Both connections receive this activity. playerConnection is the one bound in onStart and
     * playTrackAt and unbound in onStop.
     */
    private ServiceConnection playerConnection = new PlaybackServiceConnection15(
            this);

    private ServiceConnection cacheConnection = new CacheServiceConnection43(
            this);
    /**
     * timeBlinker drives the blinking time display while paused. progressUpdater is the seek bar
     * refresh that updateSeekBar posts one second ahead.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(
            new BlinkRunnable21(this));
    Runnable progressUpdater = new ProgressRunnable3(this);

    /**
     * Builds the text used to share one item. With title "Chapter 2", reader "R" and composer "C"
     * it gives "Chapter 2 (R, C)", followed by a space and the path when the item shares its path.
     * A blank title falls back to the path alone, with no credits. A null item gives an empty
     * description. A non-empty result is wrapped in the listening_to string; an empty one gives "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        String reader, presenter, composer;

        if (item != null) {
            description = item.getTitle();
            // A blank title makes the path the whole description. Credits and the shared path are
            // added only after a real title.
            if (description == null || description.length() <= 0) {
                description = item.getUri();
                if (description == null || description.length() <= 0) {
                    description = "";
                } else {
                    description = item.getUri();
                }
            } else {
                // The three credits come from album, year and artist, in that order, and only the
                // non-empty ones are joined with ", ". With title T, reader empty, presenter P and
                // composer C the text becomes "T (P, C)"; with none of the three set, no brackets
                // are added.
                reader = item.getAlbum();
                presenter = item.getYear();
                composer = item.getArtist();

                boolean hasReader = reader != null && reader.length() > 0;
                boolean hasPresenter = presenter != null
                        && presenter.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;

                if (hasReader || hasPresenter || hasComposer) {
                    description += " (";
                    if (hasReader) {
                        description += reader;
                        if (hasPresenter) {
                            description += ", " + presenter;
                        }

                        if (hasComposer) {
                            description += ", " + composer;
                        }
                    } else {
                        if (hasPresenter) {
                            description += presenter;
                            if (hasComposer) {
                                description += ", " + composer;
                            }
                        } else {
                            if (hasComposer) {
                                description += composer;
                            }
                        }
                    }

                    description += ")";
                }

                // With title T, no credits and a shared path u, the text before wrapping is "T u".
                if (item.shouldShareUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.getUri();
                }
            }
        }

        // Only a non-empty description is wrapped, so callers can test for "" and choose their own
        // fallback text.
        return (description.length() == 0) ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream, and shows a toast for the first check that fails. Only
     * when all of them pass is the item, the playlist's folder and the sound type handed to
     * SetRingtoneService, whose outcome goes to SetRingtoneReceiver. soundType must be one of the
     * three RingtoneManager types, because soundTypeName throws IllegalArgumentException for any
     * other value on the toast paths.
     */
    private void setAsSound(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            Playlist playlist = this.playlist;
            if (playlist != null) {
                // An invalid position leaves item null, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only ringtones depend on hasTelephony. Notification and alarm sounds skip
                        // this check.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position; a null
     * listView makes the call do nothing.
     */
    void refreshListAdapter(ListView listView)
    {
        if (listView != null) {
            ListAdapter listAdapter = getListAdapter();
            // The first call creates the adapter, and later calls hand the existing adapter the
            // new list, so that adapter must be a PlaylistAdapter.
            if (listAdapter == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio63465));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)listAdapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from the activity's private preferences written by
            // saveListPosition; with nothing saved, the list starts at row 0 with offset 0.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // firstLoad stays true until a call finds the service bound, so a call made before
            // binding can still start playback later. Track 0 is played only when the service is
            // idle and does not already hold this playlist; if it holds it, playback is left
            // alone.
            if (firstLoad) {
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                    if (audioService != null) {
                        Playlist tempPlaylist = playlist;
                        boolean samePlaylist = tempPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean shouldPlay = (audioService.isIdle()
                                && !samePlaylist);
                        if (shouldPlay) {
                            playTrackAt(0);
                        }

                        firstLoad = false;
                    }
                }
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the order on this playlist and on the service's list, updates the icon, stores the mode
     * under PLAYLIST_MODE in the shared preferences that getShuffleMode reads, and shows
     * statusMessage when it is non-empty.
     */
    private void setShuffleMode(PlayOrder mode, String statusMessage) {
        Playlist playlist, serviceList = null;
        playlist = this.playlist;

        if (playlist != null) {
            playlist.setPlayOrder(mode);

            // Choosing SHUFFLE reshuffles this playlist every time, even when it was already
            // shuffled.
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        AudioService audioService = this.audioService;
        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            // The service's list takes the same order whichever playlist it holds.
            serviceList.setPlayOrder(mode);

            if (mode == PlayOrder.SHUFFLE) {
                if (playlist != null) {
                    // Only reshuffle the service's list if its order differs from this playlist
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                }
                else {
                    // No playlist here to compare with, so shuffle the service's list
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the value at once on this thread.
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatus(statusMessage);
        }
    }

    void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode is set on the service itself and then on this playlist, and
     * it is stored under REPEAT_MODE for getRepeatMode. The null statusMessage that the menu
     * handlers pass shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String statusMessage) {
        AudioService audioService = this.audioService;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showStatus(statusMessage);
        }
    }

    /**
     * A single Toast is created on first use and reused, so each message replaces the text of that
     * toast instead of creating another.
     */
    private void showStatus(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is made visible. flag asks for the playing look, which shows
     * only when the service also holds this playlist: with flag true while the service plays
     * another list, play stays visible. Each button is looked up once and cached.
     */
    void updatePlayPauseButtons(boolean flag) {
        boolean pushPlay = flag && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (pushPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (pushPlay)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the cache service already holds a file for this path
    boolean isCached(String path) {
        // A null or empty path, or an unbound cache service, gives false before the file system is
        // checked.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Starts playback of the track at index, a playlist index already adjusted by listOffset.
     */
    void playTrackAt(int index) {
        if (playlist != null) {
            // Select the track in the playlist before passing it to the service
            playlist.setCurrentIndex(index);
        }

        // Start playback
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        // The item is read through the list adapter. When it is null, or the service is not bound,
        // nothing is sent, though the playlist's current index has already moved.
        if (item != null) {
            if (audioService != null) {
                // The service is handed this playlist and refreshed before the play intent
                // carrying TRACK_INDEX is started.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);

                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar reload the title
                // from the service, because it does so only when this field is null.
                trackTitleView = null;
                // Without a live connection the same intent is also bound, and serviceBinding
                // keeps onStart from binding again until onStop clears it.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track where possible
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes unless the service is bound and newPlaylist is non-null. The playlist
        // receiver assigns activity.playlist before calling, so the identity check below
        // compares against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // When the service already holds this activity's playlist object, index mapping is
                // skipped and only the player state is copied.
                if (currentPlaylist != playlist) {
                    // A different playlist on the service is left untouched and not replaced.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the equivalent index in the new playlist
                    int newIndex = currentPlaylist.getCurrentIndex();

                    // The stored index is trusted only while it points at the item the service is
                    // playing in the new list. Otherwise the item is searched in the new list,
                    // first as an object and then by path. If both searches give -1, the new
                    // list's current index is left as it was.
                    if (!newPlaylist.isValidIndex(newIndex) || !AudioItem.isSame(
                            newPlaylist.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        // Example: the service plays item X at index 4 of its list and the new
                        // list holds X at 6. Index 4 fails the check above, indexOf finds 6, and 6
                        // becomes current.
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            newIndex = newPlaylist.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.getUri());
                            }
                        }
                        else
                            newIndex = -1;
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Reached when the service's list is this screen's playlist or an equivalent one,
                // so the new list takes over the service's player state.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // Also reached when the service held no list, so a bound service without a list is
            // given the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * The view is looked up once and cached; a layout without it makes the call a no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Same lazy lookup as setTotalTimeText; the service receiver calls this for each position and
     * state change.
     */
    void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Gives the display name used in the storage and live-stream toasts; any type other than
     * ringtone, notification or alarm throws.
     */
    private String soundTypeName(int type) {
        String result = "";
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
     * statusText is written before the view lookup, so it holds the text even when no title view
     * exists. playTrackAt and onStop null trackTitleView, so the next call finds the view again.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it as
     * Audio63465_playlist.json. The placeholder list carrying the id, modes and owner is stored as
     * the manager's static current playlist before the service is started. The result comes back
     * to the playlist receiver as PLAYLIST_EXPANDED or ERROR.
     */
    final void expandPlaylist() {
        // Ask the PlaylistManager to expand the playlist
        Intent intent = new Intent(
                "com.dorvitor.english.Audio63465.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio63465_PlaylistManager.class);

        Playlist tempPlaylist = new PlaylistBuilder(this)
                .setId("Audio63465/playlist_470565_492409_63465")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        if (tempPlaylist != null) {
            Audio63465_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63465_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63465_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63465_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63465_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63465_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // The spinner stays until the receiver handles PLAYLIST_EXPANDED or ERROR_EXPANDING,
            // or until onStop hides it.
            showRefreshProgress();
        } else {
            // When the builder returns null the user is told, and the list shows whatever playlist
            // is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * The stored preference wins. With nothing stored, the default name OFF is read, so the
     * playlist and service fallbacks run only when the preferences object is null. valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            Playlist playlist;
            if (this.playlist != null) {
                playlist = this.playlist;
                mode = playlist.getRepeatMode();
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Mirrors getRepeatMode with the PLAYLIST_MODE key and a SEQUENTIAL default.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder mode = null;

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            mode = PlayOrder.valueOf(modeName);
        }

        if (mode == null) {
            Playlist playlist;
            if (this.playlist != null) {
                playlist = this.playlist;
                mode = playlist.getPlayOrder();
            } else {
                AudioService audioService = this.audioService;
                if (audioService != null) {
                    mode = audioService.getPlayOrder();
                } else {
                    mode = PlayOrder.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Stores the scroll position and playback position in the activity's private preferences,
     * which are kept apart from the shared mode preferences.
     */
    private void saveListPosition() {
        // Save scroll position
        int listIndex = getListView().getFirstVisiblePosition();

        View firstView = getListView().getChildAt(0);
        // listTop is the pixel offset of the first visible row, negative when that row is partly
        // scrolled off. First row 5 at top -12 is stored as 5 and -12 and later restored by
        // setSelectionFromTop(5, -12); with no rows the offset is 0.
        int listTop = (firstView == null) ? 0 : firstView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);

                Playlist playlist = this.playlist;
                if (playlist != null) {
                    // The playlist's player state and current index are stored alongside the
                    // scroll position.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Tests only that the service is bound and holds a list that isSamePlaylist accepts as this
     * one, so a paused or stopped service on this list also gives true.
     */
    final boolean isPlayingPlaylist() {
        AudioService audioService = this.audioService;
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(currentPlaylist);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds a plain-text ACTION_SEND intent. A prepared service supplies its now-playing text,
     * ignored when it equals the no_track string, plus the current item's path when that item
     * should be shared. Otherwise the playlist's current item goes through describeItem. If both
     * give nothing, the action bar title fills the listening_to text.
     */
    private Intent createShareIntent() {
        String curTrackInfo = "";
        String shareString = null;
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                curTrackInfo = getString(R.string.listening_to, nowPlaying);
            }

            // Example: now playing "Song" with a shared path u gives the listening_to text for
            // "Song", then a space, then u.
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri()) {
                    if (curTrackInfo.length() > 0) {
                        curTrackInfo += " ";
                    }

                    curTrackInfo += item.getUri();
                }
            }
        } else {
            if (playlist != null) {
                // -1 marks a playlist with no current item, which leaves the text empty for the
                // fallback below.
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    curTrackInfo = describeItem(item);
                }
            }
        }

        if (curTrackInfo.length() == 0) {
            curTrackInfo = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, themeId));
        }

        shareString = curTrackInfo;

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareString);

        return intent;
    }

    /**
     * Until onCreateOptionsMenu has found the refresh item, the request is only recorded in
     * refreshRequested, and onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshRequested = false;
        }
        else {
            refreshRequested = true;
        }
    }

    /**
     * Clears both the shown spinner and any pending request, so a spinner asked for before the
     * menu existed is not shown later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshRequested = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop nulls the field.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is live only while the service holds this playlist; otherwise it is disabled
            // and its progress is left as it was.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Max and progress both use the service's duration and position units, so
                // POSITION_CHANGED values fit the same scale.
                if (audioService.isPrepared()) {
                    // Initialise the progress bar
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is known, and the bar and text then show the
                    // start.
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The one-second delayed post happens only while the service is playing, so a
                    // paused track schedules no progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener21(this));

                // Here the buttons follow the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * As in expandPlaylist, the list is placed in the manager's static current playlist before the
     * SAVE intent naming the same json file is started.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.dorvitor.english.Audio63465.PlaylistManager.action.SAVE", null, this,
                Audio63465_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63465_playlist.json");
        Audio63465_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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
    public void onClick(View v) {
        // A null view is ignored; each control id maps to a service intent or a mode change.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the service this playlist, then resumes from the playlist's current
                // index, or from 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    Playlist currentPlaylist = playlist;
                    int currentIndex = 0;
                    if (currentPlaylist != null) {
                        currentIndex = currentPlaylist.getCurrentIndex();
                    }

                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.sendEvent("Audio", "Play", "Audio63465");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whichever playlist the service holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, the step goes through the service.
                // Otherwise only this playlist's current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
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
                // Any order other than SEQUENTIAL switches back to SEQUENTIAL.
                PlayOrder currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == PlayOrder.SEQUENTIAL)
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode currentRepeatMode = getRepeatMode();

                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
                // for each new mode.
                switch (currentRepeatMode) {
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
            }
        }
    }

    /**
     * Context entries carry the list position as their item id and the action as their group id,
     * as set in onCreateContextMenu, and listOffset turns the position into a playlist index.
     * Unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        AudioItem audioItem = null;
        boolean handled = true;

        int position = item.getItemId();
        if (position != -1) {
        	position += listOffset;

        	switch (item.getGroupId()) {
                case 1:
                    // The allowed flags are checked here again, as well as when the menu was
                    // built.
                    if (ringtoneAllowed) {
                        setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                case 2:
                    if (notificationAllowed) {
                        setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                case 4:
                    if (shareAllowed) {
                        // The share text comes from describeItem; when the item describes as
                        // empty, the listening_to text for the action bar title is used. A missing
                        // item or playlist shows a toast and starts no activity.
                        Intent shareIntent= null;
                        String shareString = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                shareString = describeItem(audioItem);

                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeId));
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                                shareString = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareString != null) {
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // The item is stored and dialog 3 is opened, and that dialog's
                            // onPrepareDialog starts the info fetch for it.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Groups 11 and 12 download only cacheable, non-live items and differ
                            // only in the autoplay flag: true for 11, false for 12. Without a
                            // bound cache service, the request goes to AudioCacheService as a
                            // DOWNLOAD intent carrying the same flag.
                            if (audioItem.isCacheable()) {
                                TrackType container = audioItem.getType();
                                boolean remote = container.isLiveStream();
                                if (!remote) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.getUri(), false, true);
                                    } else {
                                        Intent startIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                        startIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                        startService(startIntent);
                                    }

                                    Analytics.sendEvent("Audio", "Play", "Audio63465");
                                }
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                TrackType container = audioItem.getType();
                                boolean remote = container.isLiveStream();
                                if (!remote) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.getUri(), false, false);
                                    } else {
                                        Intent startIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                        startIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                        startService(startIntent);
                                    }
                                }
                            }
                        }
                    }

                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(position);
                            // Cancelling needs the bound cache service; without it this entry does
                            // nothing.
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }

                    break;
                case 14:
                    // Groups 14 and 15 both play the item at position.
                    playTrackAt(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63465");

                    break;
                case 15:
                    playTrackAt(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63465");

                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            // Pause and stop act only when the service holds this playlist and
                            // position is its current track, so neither touches a different track.
                            if (samePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);

                                startService(new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (samePlaylist && playlist.isCurrentIndex(position)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);

                                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
                            }
                        }
                    }

                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = false;

                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // For the current track of this playlist, the service seeks to 0 and the
                        // cached position is reset. For any other track, only the cache service's
                        // stored position is reset, and only when that service is bound. The rows
                        // are redrawn only if something was reset.
                        if (samePlaylist && playlist.isCurrentIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            }

                            reset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(position), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                // Without a bound cache service, the delete is sent as a DELETE
                                // intent carrying the item's path.
                                Intent startIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                startService(startIntent);
                            }
                        }
                    }

                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // The stub is filled with the music controls. setInflatedId(View.NO_ID)
        // keeps the id from the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Keep the default colour if the value can't be parsed
                    }
                }
            }
        }

        // The button lookups follow the stub inflation, so views from the music controls layout
        // can be found.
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

        View indicatorButton = findViewById(R.id.indicator_shuffle_box);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        indicatorButton = findViewById(R.id.indicator_repeat_box);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        // getThemeId runs only while themeId still holds its -1 start value.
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
        // A long press on a row opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Load background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio63465_background_image);
        }

        boolean getTrackInfo = false;

        // Restores the track info and refresh state saved in onSaveInstanceState; a non-null
        // GettingTrackInfo item means a fetch was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");

            trackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                getTrackInfo = true;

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

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Passing the restored text through setTrackTitle puts the old title back on
                // screen at once.
                setTrackTitle(statusText);
            }

            refreshRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may autoplay track 0 in refreshListAdapter.
        firstLoad = (savedInstanceState == null);

        // While the manager service is already loading or expanding, no new request is sent and
        // the list is left to the playlist receiver.
        if (!Audio63465_PlaylistManager.isLoadingOrExpanding(this)) {
            // Get cached playlist or generate one from resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63465_track_types,
                    R.array.Audio63465_track_files);
            // An expandable playlist is loaded asynchronously by the manager, and the refresh
            // action is enabled for it.
            if (playlistExpandable) {
            	needRefreshAction = true;

                long maxAge = 0;
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while track info is showing
                // or being fetched.
                if (!showingTrackInfo && !getTrackInfo) {
                    // One day
                    maxAge = 24 * 60 * 60 * 1000;
                }

                // Ask the PlaylistManager to load the playlist
                Intent intent = new Intent(
                        "com.dorvitor.english.Audio63465.PlaylistManager.action.LOAD", null, this,
                        Audio63465_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63465_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
                startService(intent);
            } else {
                // A playlist that is not expandable is built from the resource arrays at once and
                // shown without waiting for a broadcast.
                playlist = new PlaylistBuilder(this)
                        .setId("Audio63465/playlist_470565_492409_63465")
                        .setTracks(this, R.array.Audio63465_track_files, R.array.Audio63465_track_titles,
                                R.array.Audio63465_track_descriptions, R.array.Audio63465_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                refreshListAdapter(listView);
            }
        } else {
            // On a recreated activity these flags were already restored from the bundle, so only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63465_track_types, R.array.Audio63465_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a load in progress does not.
            if (Audio63465_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);

        // The current rotation is kept in lastDisplayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
                lastDisplayRotation = display.getRotation();
    }

    /**
     * Adds the entries for the pressed row; each uses its group id as the action and
     * info.position, before listOffset, as its item id. A row whose playlist index is invalid gets
     * no entries and no header. Track info is offered only when the item exists.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        AudioItem item = null;
        int position = info.position + listOffset;

        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasTelephony, the same check setAsSound makes.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it. Dialog 3
     * is an indeterminate progress dialog whose cancel listener receives this activity. Other ids
     * go to the superclass.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 0: {
                dialog = DialogFactory.create(this);
                break;
            }
            // Track info
            case 2: {
            	LayoutInflater factory = LayoutInflater.from(this);
            	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            	dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
            	        .setView(trackInfoView)
            	        .setPositiveButton(android.R.string.ok,
            	                new ResetOnClickListener(this))
            	        .setOnCancelListener(new ResetOnCancelListener(this))
            	        .create();
            	break;
            }
            // Fetching track info
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new CancelTaskOnCancelListener5(this));
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built from the track playing at the moment the menu is
     * created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.
                        getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    provider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier is shown as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshRequested) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker, cancels any info fetch, and drops the service and background image
     * references, clearing the image's drawables so the view no longer holds them.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();


        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The tapped row plus listOffset gives the playlist index. A negative result plays
        // nothing, though the superclass is still told of the click.
        int adjustedPosition = position + listOffset;
        if (adjustedPosition >= 0) {
            playTrackAt(adjustedPosition);
            Analytics.sendEvent("Audio", "Play", "Audio63465");
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshListAdapter can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63465");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.share: {
                Intent intent = createShareIntent();
                startActivity(intent);
                break;
            }
            // The shuffle items apply the mode but report unhandled, so ActionBarHelper and the
            // superclass also receive them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items are applied only when there is a playlist; without one they fall
                // through to the common handlers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                    // The service's current index minus listOffset is the row to select. The break
                    // inside skips the toast, which shows only when nothing could be selected.
                    if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }
            default: {
                handled = false;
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

        // The scroll and player positions are saved on every pause.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, dialog 3 starts the fetch that fills them, and
     * dialog 0 is prepared by DialogFactory.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
        	// The fields are filled only while showingTrackInfo is set and the view exists.
        	if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView
                               .findViewById(R.id.title_text);

                if (text != null) {
                   if (trackInfoTitle != null
                             && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text instead of hiding the
                        // row.
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView
                        .findViewById(R.id.artist_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // The artist, album, year, shoutcast and description sections each show their
                // heading, line and text only when the value is non-empty, and hide all three
                // otherwise.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView
                        .findViewById(R.id.album_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = trackInfoView
                        .findViewById(R.id.year_heading);
                line = trackInfoView
                        .findViewById(R.id.year_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                view = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView
                        .findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        ScrollView sv = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (sv != null) {
                            // ScrollRunnable5 is posted to the scroll view, so it runs after the
                            // current message, once the new text is set.
                            sv.post(new ScrollRunnable5(this, sv));
                        }
                    }
                } else {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            AudioItem item = trackInfoItem;

            if (item != null) {
            	TrackType container = item.getType();

                boolean isRemote = container.isLiveStream();

                // A live stream is queried through RemoteTrackInfoTask with its path. A packaged
                // asset goes to MetadataRetrieverTask as an open file descriptor, and any other
                // item goes to MetadataLoadTask with its path. Each task is kept in trackInfoTask
                // so onDestroy can cancel it.
                if (isRemote) {
                    trackInfoItem = item;
                    AltShoutcastInfoCallback callback =
                            new AltShoutcastInfoCallback(
                            this, item);

                    RemoteTrackInfoTask trackInfoLoader =
                        new RemoteTrackInfoTask(
                            callback);
                    trackInfoTask = trackInfoLoader;
                    trackInfoLoader.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback9
                            callback9 = new TrackInfoCallback9(
                            this, item);

                    boolean packaged = item.isAsset();

                    if (packaged) {
                        MetadataRetrieverTask loader =
                                new MetadataRetrieverTask(callback9);
                        trackInfoTask = loader;

                        try {
                            String filename = item.getUri();
                            String path = filename;
                            // Packaged items are read from the assets, under the playlist's audio
                            // folder when one is set: folder "audio" and file "a.mp3" open
                            // "audio/a.mp3". A null playlist adds no folder.
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            loader.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and item are dropped and an
                            // error runnable for this item is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoErrorRunnable16(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask loader = new MetadataLoadTask(callback9);
                        trackInfoTask = loader;
                        loader.execute(item.getUri());
                    }
                }
            } else {
                // A null item means no fetch can start, so a toast runnable is posted and the
                // failure is reported to Analytics.
                if (uiHandler != null) {
                    uiHandler.post(new ToastFailedRunnable(this));
                }

                Analytics.trackSecondaryEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
         }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes, which are
        // read from the preferences each time the menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                PlayOrder shuffle = getShuffleMode();
                shuffleItem = null;
                if (shuffle == PlayOrder.SEQUENTIAL)
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
                else
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                int resid = R.id.repeat_mode_off;
                switch (repeat) {
                    case OFF:
                        resid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resid = R.id.repeat_mode_all;
                        break;
                    default:
                        resid = R.id.repeat_mode_off;
                        break;
                }

                repeatItem = subMenu.findItem(resid);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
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
        // Held until onResume, where the list view applies it.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            // The state is applied once and the field cleared, so a later resume does not reapply
            // it.
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in savedListState; the keys below are the ones onCreate
        // reads back.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // The item is written only when set, so a restored activity sees null and starts no fetch.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the dialog only while it is showing; otherwise no
        // TrackInfoScrollY value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshRequested);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when there is neither a connection nor a pending bind; playTrackAt may
        // already have started one.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value the play button sends.
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start, because onStop unregisters it
        // and nulls the field.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63465$AudioServiceReceiver(
                    this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63465$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63465$PlaylistManagerReceiver(
                    this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar up to date with the service's current track and position when the
        // screen returns.
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio63465_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        // Unbinds a connection or a pending bind. Both flags are reset so the next onStart binds
        // again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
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

        // The cached views are dropped so later lookups find them again, and hiding the spinner
        // also clears any pending request.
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
