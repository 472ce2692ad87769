/*
 * Runs the screen that lists one fixed set of audio tracks, shows play, pause, previous, next,
 * shuffle and repeat controls with a seek bar, and drives playback through AudioService. The
 * activity binds to the service in onStart and unbinds in onStop, and registers its three
 * broadcast receivers in the same window: AudioServiceReceiver updates the controls, and
 * PlaylistManagerReceiver installs playlists that Audio63642_PlaylistManager loads or expands from
 * resource arrays. When the tracks are not expandable, onCreate builds the playlist directly
 * instead. Shuffle and repeat modes live in a shared preferences file and are copied into both the
 * local and the service playlist. Track info goes through two managed dialogs, and their state and
 * metadata survive rotation in the saved bundle.
 */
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
 * Main activity for showing and playing audio. Uses a {@link ListView} with a
 * custom adapter ({@link PlaylistAdapter}).
 */
public class Audio63642 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Array of titles for the playlist.
     */
    private static final int TITLES_RES = R.array.Audio63642_track_titles;

    /** Array of files for each track. */
    private static final int FILES_RES = R.array.Audio63642_track_files;

    /** Keys used to store values in the bundle. */
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Each key is written in onSaveInstanceState and read back in onCreate, except LIST_STATE_KEY,
     * which is read in onRestoreInstanceState; renaming a key on only one side loses that value
     * after rotation.
     */
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String LIST_STATE_KEY = "listState";

    /** ID for the "Getting Track Info" dialog. */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /** ID for the "Track Info" dialog. */
    private static final int TRACK_INFO_DISPLAY_DIALOG_ID = 2;

    /**
     * Dialog ids 0, 2 and 3 are the cases that onCreateDialog and onPrepareDialog switch on, so
     * they must stay distinct; id 0 is built and prepared through DialogFactory.
     */
    private static final int EULA_CHECK_DIALOG_ID = 0;

    private static boolean initialized = true;

    /**
     * Instance of {@link HomeAsUpHelper} for managing the "Home as Up" option.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * Receiver for handling messages from the {@link Audio63642_PlaylistManager}.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption allowed and set to null in onStop whenever it is non-null.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * View (layout) containing track information.
     */
    private View trackInfoView;

    /**
     * Saved scroll position of the track info dialog.
     */
    int trackInfoScrollY;

    /**
     * Track title from metadata.
     */
    String trackTitle;

    /**
     * Album from metadata.
     */
    String trackAlbum;

    /**
     * Artist from metadata.
     */
    String trackArtist;

    /**
     * Year from metadata.
     */
    String trackYear;

    /**
     * Shoutcast from metadata.
     */
    String trackShoutcast;

    /**
     * Description from metadata.
     */
    String trackDescription;

    /**
     * The last track whose info was retrieved (or is being retrieved). Used for
     * recovering from rotation.
     */
    AudioItem gettingTrackInfo;

    /**
     * Task used for getting the track info.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Whether playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Whether the activity was just created without saved state (and where
     * auto-play should therefore occur).
     */
    boolean firstLoad;

    /** Whether the instance is being retained across a configuration change. */
    private boolean retaining;

    /** Saved list state. */
    private Parcelable listState;

    /** Menu item for refresh. */
    private MenuItem refreshItem;

    /**
     * Whether to start the progress bar for the refresh action when the action
     * bar is ready or not.
     */
    private boolean startProgressWhenReady;

    /** Whether we need a refresh action in the action bar or not. */
    private boolean needRefreshAction;

    /**
     * Whether or not the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /** Position offset. */
    private int positionOffset;

    /** Playlist. */
    Playlist playlist;

    /**
     * Playlist loader.
     */
    PlaylistLoader playlistLoader;

    /** Seek bar. */
    SeekBar seekBar;

    /** Current time. */
    TextView currentTimeView;

    /** Total time. */
    private TextView totalTimeView;

    /** Track title. */
    private TextView trackTitleView;

    /** Background image. */
    private ImageView backgroundImage;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Status text. Must be examined even when no service is present. */
    String statusText;

    /** Audio service. */
    AudioService audioService;

    /**
     * Receiver for handling messages from the {@link AudioService}.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /** True while the cache service is bound. */
    boolean cacheBound;

    /** Cache file service. */
    AudioCacheService cacheService;

    /**
     * Receiver for handling messages from the {@link SetRingtoneService}.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Current theme ID.
     */
    int themeId = -1;

    /**
     * Type of player.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * {@link Toast} for displaying informational text.
     */
    private Toast toast = null;

    /** Whether the service is bound or not. */
    boolean serviceBound = false;

    /** Whether a bind has been requested or not. */
    private boolean bindRequested = false;

    /** Whether or not to show the "Set Ringtone" context menu item. */
    private boolean ringtoneAllowed = false;

    /** Whether or not to show the "Set Notification Sound" context menu item. */
    private boolean notificationAllowed = false;

    /** Whether or not to show the "Set Alarm Sound" context menu item. */
    private boolean alarmAllowed = false;

    /** Whether or not to show the "Share" context menu item. */
    private boolean shareAllowed = true;

    /**
     * Whether or not to show the share action. The share action must be present
     * in the menu XML, but may be removed afterwards.
     */
    private boolean showShareAction = true;

    boolean blinkHidden = false;

    /** Handler. */
    private final Handler handler = new Handler();

    /**
     * Display rotation at creation time.
     */
    private int displayRotation = -1;

    /** Audio service connection. */
    private ServiceConnection audioConnection = new AudioServiceConnection4(this);

    /** Cache file service connection. */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection3(this);

    /** Blinks the current time while paused. */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new AudioBlinkRunnable(this));

    /**
     * Progress runnable that updates the seek bar at regular intervals.
     */
    Runnable progressRunnable = new AudioProgressRunnable(this);

    /**
     * Returns the text "Listening to TITLE (ARTIST, ALBUM, YEAR)"
     * depending on track info.
     * 
     * @param audioItem
     *            {@link AudioItem}
     * @return Text for current track info.
     */
    private String getListeningText(AudioItem audioItem) {
        // Examples: title "T", artist "A", year "Y" gives "T (A, Y)". Title only gives "T".
        // Album only gives "T (B)". A web link appends " " and the URI. With no title, the URI
        // alone is used, web link or not.
        String listeningText;

        // With no item the listening text is empty, and only the surrounding listening_to format
        // remains.
        if (audioItem != null) {
            listeningText = audioItem.getTitle();

            // A non-empty title selects the composed form; a null or empty title falls to the
            // URI-only branch, which ignores artist, album and year even when they are present.
            if ((listeningText != null) && (listeningText.length() > 0)) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                // Each part counts only when it is non-null and non-empty, so an empty artist
                // string is treated the same as a missing one.
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null)
                        && (year.length() > 0);

                // The parenthesis opens only if at least one of the three parts is present, so a
                // bare title never gets an empty "()".
                if (haveArtist || haveAlbum || haveYear) {
                    listeningText += " (";

                    // Parts are joined in the fixed order artist, album, year, with ", " between
                    // them; the else branch keeps that order without a leading separator when
                    // artist is absent, so album "B" and year "Y" give "T (B, Y)".
                    if (haveArtist) {
                        listeningText += artist;

                        if (haveAlbum) {
                            listeningText += ", " + album;
                        }

                        if (haveYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            listeningText += album;
                            if (haveYear) {
                                listeningText += ", " + year;
                            }
                        } else if (haveYear) {
                            listeningText += year;
                        }
                    }

                    listeningText += ")";
                }

                // This branch is reached only with a non-empty title, so the length check always
                // adds the separating space before the URI here.
                if (audioItem.shouldShareUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += audioItem.getUri();
                }
            } else {
                String uri = audioItem.getUri();

                // An item with neither title nor URI yields an empty listening text.
                if ((uri != null) && (uri.length() > 0)) {
                    listeningText = audioItem.getUri();
                } else {
                    listeningText = "";
                }
            }
        } else {
            listeningText = "";
        }

        // The composed text is passed as the format argument of R.string.listening_to, so callers
        // receive the formatted string rather than the raw text.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Either sets the ringtone, notification sound, or alarm sound.
     * 
     * @param position
     *            Position of the track in the playlist.
     * @param type
     *            Must be either {@link RingtoneManager#TYPE_RINGTONE},
     *            {@link RingtoneManager#TYPE_NOTIFICATION} or
     *            {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setRingtone(int position, int type) {
        // The checks run in a fixed order: mounted external storage, a loaded playlist, a valid
        // index, then the track type. The first failure shows its own long toast and nothing is
        // started.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;

                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    // Live streams are refused for every sound type; the toast names the type
                    // through getTypeLabel, which throws IllegalArgumentException for any type
                    // other than the three RingtoneManager constants.
                    if (audioItem.getType().isLiveStream()) {
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // A device without telephony cannot take a ringtone, but notification and
                        // alarm sounds are still allowed on it.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The work goes to SetRingtoneService with the item, the playlist's folder
                        // and the type as extras; RINGTONE_SET and ERROR are the actions that
                        // SetRingtoneReceiver registers for in onStart.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.getFolder());
                        setRingtoneIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                } else {
                    // Reached when the index is outside the playlist or getItem returned null.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Unmounted, read-only or missing storage all end here, since only MEDIA_MOUNTED
            // passes the check.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the {@link ListView} with a {@link PlaylistAdapter} instance,
     * creating the adapter if one does not already exist. Sets the list's
     * index and scrolled position to those stored in the activity's
     * preferences.
     * 
     * @param list
     *            {@link ListView} to update.
     */
    void updateList(ListView list) {
        if (list != null) {
            // The adapter is created once and afterwards is only given the new playlist, so the
            // same adapter instance survives playlist reloads.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist,
                        R.layout.audio_list_row_audio63642));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }

            // Set first visible index and position
            SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);

            // getPreferences is this activity's private file, separate from the AudioActivity file
            // that holds the play modes. saveListPosition writes the listIndex and listTop read
            // here, and both default to 0, the top of the list.
            if (appPreferences != null) {
                int listIndex = appPreferences.getInt("listIndex", 0);
                int listTop = appPreferences.getInt("listTop", 0);

                // Example: saved values 12 and -30 put row 12 first, with its top 30 pixels above
                // the list's edge, which restores a partly scrolled row.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Auto-play is considered once, on the first call after a launch without saved state
            // that has both a playlist and a bound service; firstLoad is then cleared even when no
            // track is started.
            if (this.firstLoad && (this.playlist != null)
                    && (this.audioService != null)) {
                boolean playerHasPlaylist = this.playlist.isSamePlaylist(this.audioService
                        .getPlaylist());

                // Auto-play starts at track 0, whatever index was saved, when the service is idle;
                // it is skipped when the service already holds this playlist.
                if (this.audioService.isIdle() && !playerHasPlaylist) {
                    playTrack(0);
                }

                this.firstLoad = false;
            }
        }
    }

    /**
     * Updates the shuffle mode indicator.
     * 
     * @param playOrder
     *            {@link PlayOrder}
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // Any order other than SHUFFLE shows the off icon.
            switch (playOrder) {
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
     * Sets the shuffle mode, shuffling the playlists if playOrder is
     * {@link PlayOrder#SHUFFLE}. Also updates the shuffle mode indicator and
     * stores the mode in the preferences.
     * 
     * @param playOrder
     *            {@link PlayOrder}
     * @param message
     *            Message to show, or <code>null</code>.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        // The local playlist changes first; with SHUFFLE it is reshuffled on each call, even when
        // shuffle was already on.
        if (this.playlist != null) {
            this.playlist.setPlayOrder(playOrder);

            if (playOrder == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);

            // The service playlist is shuffled only when hasSameOrder reports that its order
            // differs from the just-shuffled local list.
            if (playOrder == PlayOrder.SHUFFLE) {
                boolean playlistsAreDifferent = true;

                if (this.playlist != null) {
                    playlistsAreDifferent = !servicePlaylist.hasSameOrder(this.playlist);
                }

                if (playlistsAreDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);

        // Stored as the enum constant's name under PLAYLIST_MODE, and commit writes it
        // synchronously. getShuffleMode reads it back with PlayOrder.valueOf, so renaming a
        // constant makes old stored values throw IllegalArgumentException there.
        SharedPreferences appPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // A null or empty message, as passed from the options menu, changes the mode without a
        // toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the repeat mode indicator.
     * 
     * @param repeatMode
     *            {@link RepeatMode}
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // Unknown modes fall back to the off icon, the same as OFF.
            switch (repeatMode) {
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
     * Sets the repeat mode, updates the application preferences, and the
     * indicator.
     * 
     * @param repeatMode
     *            {@link RepeatMode}
     * @param message
     *            Message to show, or <code>null</code>.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // The service, the local playlist, the indicator and the REPEAT_MODE preference are
        // updated in that order; either object may be absent, and the indicator and preference
        // still change.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences appPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                // Stored as the constant's name; getRepeatMode reads it back through
                // RepeatMode.valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Displays a {@link Toast} with the given message. Creates a new instance
     * only if one does not already exist.
     * 
     * @param message
     *            Text message to display.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused, so repeated toggles replace the visible text
            // instead of queueing a new toast per tap; the empty text given here is overwritten
            // before show.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Updates the play/pause buttons. The pause button is only shown if this
     * activity's playlist is the one being played.
     * 
     * @param playing
     *            <code>true</code> if playing; <code>false</code> if paused.
     */
    private void updatePlayPause(boolean playing) {
        // A playing flag counts only when the service holds this screen's playlist; otherwise the
        // play button stays visible, and pressing it hands this list to the service.
        boolean isPlaying = (playing ? isCurrentPlaylistPlaying() : false);

        // Both buttons are looked up lazily and cached; when both exist, exactly one of them is
        // visible after this method.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the given URI has a cached file.
     * 
     * @param uri
     *            URI of the track.
     * @return <code>true</code> if the cached file exists.
     */
    boolean isCached(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise the
        // result is whether the path the service maps the URI to exists on disk.
        return (this.cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Plays the track at the given position.
     * 
     * @param position
     *            Position of item in list.
     */
    private void playTrack(int position) {
        // The playlist's current index is set even when no service is bound.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);

        // The service is given this playlist, and auto-resume is turned off before the play intent
        // is sent, so the TRACK_INDEX extra indexes into this list.
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);

            // startService keeps the service running apart from the binding, so playback is not
            // tied to the unbind in onStop.
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateControls call setTrackTitle with
            // the service's now-playing text, because it does so only while this field is null.
            this.trackTitleView = null;

            // bindRequested marks the pending bind, so onStart does not bind again and onStop
            // still unbinds.
            if (this.serviceBound == false) {
                this.bindRequested = true;
                bindService(serviceIntent, this.audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and state where the playlists match.
     * 
     * @param newPlaylist
     *            {@link Playlist}
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist; a service with no playlist skips
        // straight to receiving the new one.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service already holds this activity's own playlist object, the index is
                // not recomputed and only the player state is copied.
                if (servicePlaylist != this.playlist) {
                    // A service playing some other playlist is left alone: the method returns
                    // before handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is kept only while the new list's item at that index is
                    // the service's current item. If the order changed, the item is looked up in
                    // the new list, first by identity and then by URI. Example: the new list holds
                    // track X at service index 3, but the service plays Y, and Y sits at 5 in the
                    // new list, so index becomes 5.
                    if (!newPlaylist.isValidIndex(index)
                            || !AudioItem.isSame(newPlaylist.getItem(index),
                                    this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            // When the item object is not found in the new list, its URI is looked
                            // up instead; a result of -1 leaves the new list's own index in place,
                            // because of the validity check that follows.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's player state, whichever branch above ran.
                newPlaylist.setPlayerState(this.audioService.getState());
            }

            // Reached with a service that holds no playlist, this same playlist object, or a
            // playlist that isSamePlaylist matches.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    /**
     * Sets the total time to the specified text in the total time TextView.
     * 
     * @param totalTimeText
     *            Text to set.
     */
    private void setTotalTime(String totalTimeText) {
        // Looked up once and cached; onStop does not clear this field, unlike trackTitleView and
        // seekBar.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Gets the label of the ringtone, notification sound, or alarm sound to be
     * set.
     * 
     * @param type
     *            Type from {@link RingtoneManager}.
     * @return Label of the sound type.
     * @throws IllegalArgumentException
     *             if <code>type</code> is not equal to
     *             {@link RingtoneManager#TYPE_RINGTONE},
     *             {@link RingtoneManager#TYPE_NOTIFICATION} or
     *             {@link RingtoneManager#TYPE_ALARM}.
     */
    private String getTypeLabel(int type) {
        String typeLabel = null;

        // Only these three constants are accepted; any other value throws instead of returning a
        // null label.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * Sets the current time to the given text in the current time TextView.
     * 
     * @param currentTimeText
     *            Text to set.
     */
    void setCurrentTime(String currentTimeText) {
        // stopBlink also reads currentTimeView, and does nothing until this lookup has set it.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Updates the track title.
     */
    final void setTrackTitle(String title) {
        // statusText is stored before the view lookup, so the text survives in the saved bundle
        // even when the layout has no title view.
        this.statusText = title;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Expands the playlist. Shows the "refresh" progress in the action bar and
     * starts the playlist service via an intent constructed to request
     * playlist expansion.
     */
    final void expandPlaylist() {
        Intent playlistIntent = new Intent("com.dorvitor.english.Audio63642.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio63642_PlaylistManager.class);

        // The new playlist carries only an id, a load mode, the stored play modes and an owner,
        // and no tracks. It uses the same id as the playlist onCreate builds, and it is published
        // through the manager's static setCurrentPlaylist before the EXPAND intent is started.
        Playlist newPlaylist = new PlaylistBuilder(this).setId(
                "Audio63642/playlist_470565_492409_63642")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(
                        getShuffleMode()).setRepeatMode(
                        getRepeatMode()).setOwner(
                        getClass().getName()).build();

        if (newPlaylist != null) {
            Audio63642_PlaylistManager.setCurrentPlaylist(newPlaylist);

            // The intent passes the same four resource arrays, by id, that onCreate uses for a
            // direct build, with the JSON file name used by the LOAD and SAVE intents, and it sets
            // SAVE_AFTER_EXPANDING to true.
            playlistIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    FILES_RES);
            playlistIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    TITLES_RES);
            playlistIntent
                    .putExtra(
                            "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio63642_track_descriptions);
            playlistIntent
                    .putExtra(
                            "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Audio63642_track_types);
            playlistIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    "Audio63642_playlist.json");
            playlistIntent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            // The refresh indicator starts now; PlaylistManagerReceiver hides it on
            // PLAYLIST_EXPANDED, or on an ERROR broadcast whose status is ERROR_EXPANDING.
            startService(playlistIntent);
            showRefreshProgress();
        } else {
            // If build returns null, the list is redrawn from the current playlist and no progress
            // is shown.
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Gets the repeat mode, either from the application preferences, from the
     * playlist or by querying the audio service.
     * 
     * @return The current repeat mode.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences appPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        // The stored name defaults to OFF, so whenever the preferences object exists the result is
        // non-null; the playlist, service and OFF fallbacks apply only when it is null. A stored
        // name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
        if (appPreferences != null) {
            repeatMode = RepeatMode.valueOf(appPreferences.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Gets the shuffle mode, either from the application preferences, from the
     * playlist or by querying the audio service.
     * 
     * @return The current shuffle mode.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;

        SharedPreferences appPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        // Same pattern as getRepeatMode, with SEQUENTIAL as the stored default, so the
        // PLAYLIST_MODE value written by setShuffleMode is what is normally returned.
        if (appPreferences != null) {
            playOrder = PlayOrder.valueOf(appPreferences.getString(
                    "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.getPlayOrder();
            } else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Saves the list position to the activity's preferences.
     */
    private void saveListPosition() {
        // Saves the index of the first visible row and the pixel offset of its top; an empty list
        // has no child at 0, which gives a top of 0.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null ? 0 : view.getTop());
        SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);

        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);

                // When a playlist exists, the player state name and the current index are stored
                // with the scroll position.
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Whether the current playlist is playing or not. If no audioService is
     * defined, assume the current playlist is not playing.
     * 
     * @return <code>true</code> if current playlist is playing;
     *         <code>false</code> otherwise.
     */
    final boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSamePlaylist matches to this one,
        // whether it is playing, paused or stopped; the player state is not checked.
        return ((this.audioService != null) && (this.playlist != null))
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stops blinking the current time and makes it visible again.
     */
    private void stopBlink() {
        // Needs both the blinker and the time view; until setCurrentTime has found the view, this
        // does nothing.
        if ((this.timeBlinker != null) && (this.currentTimeView != null)) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Whether the device has telephony.
     * 
     * @return <code>true</code> if there is no telephony manager or the phone
     *         type is not {@link TelephonyManager#PHONE_TYPE_NONE};
     *         <code>false</code> otherwise.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none, which blocks ringtones in setRingtone and hides the ringtone item in the context
        // menu.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Picks the share text in this order: the service's now-playing text while the service is
     * prepared, skipping the no_track placeholder and adding the URI when the item allows it; then
     * the local playlist's current item through getListeningText; then the screen title. The share
     * provider gets an intent built when the options menu is created, while the share case in
     * onOptionsItemSelected builds a fresh one.
     */
    private Intent createShareIntent() {
        String listeningText = "";

        if ((this.audioService != null) && this.audioService.isPrepared()) {
            String serviceText = this.audioService.getNowPlayingText();

            // Example: service text "Song" with a shareable URI gives the listening_to text for
            // "Song", a space and the URI; service text equal to no_track leaves the URI alone.
            if (serviceText != null && serviceText.length() > 0
                    && !serviceText.equals(getString(R.string.no_track))) {
                listeningText = getString(R.string.listening_to, serviceText);
            }

            AudioItem audioItem = this.audioService.getCurrentItem();

            if ((audioItem != null) && audioItem.shouldShareUri()) {
                if (listeningText.length() > 0) {
                    listeningText += " ";
                }

                listeningText += audioItem.getUri();
            }
        } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
            listeningText = getListeningText(this.playlist.getCurrentItem());
        }

        // Reached when neither branch above produced any text.
        if (listeningText.length() == 0) {
            listeningText = getString(R.string.listening_to,
                    ActionBarHelper.getTitle(this, this.themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

        return shareIntent;
    }

    /**
     * Shows the refresh progress indicator in the action bar's refresh action,
     * or remembers to do so once the action is available.
     */
    private void showRefreshProgress() {
        // Before onCreateOptionsMenu has stored refreshItem, the request is kept in
        // startProgressWhenReady, which onSaveInstanceState also saves, so a rotation keeps it.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetProgress() {
        // Resets only the seek bar and the current time; the total time and the title keep their
        // text.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Hides the refresh progress indicator in the action bar's refresh action.
     */
    final void hideRefreshProgress() {
        // The flag is cleared even without a menu item, so the next onCreateOptionsMenu does not
        // replay a pending start.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, track title and play/pause buttons from the
     * audio service.
     */
    final void updateControls() {
        // The seek bar is looked up again on every call rather than taken from the field, because
        // onStop clears it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // The controls stay disabled while the service is unbound or holds another playlist,
            // so the seek bar cannot move another list's track.
            if ((this.audioService != null) && isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {
                    // The bar's max is the service's duration and its progress the service's
                    // position, so the bar's fraction matches playback; a position of -1 sets
                    // progress to 0, and -1 for either value shows "0:00".
                    this.seekBar.setMax(this.audioService.getDuration());

                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Progress polling is scheduled one second ahead only while the player is
                    // playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    // Before the player is prepared only the progress is zeroed; the times and the
                    // title keep their previous text.
                    this.seekBar.setProgress(0);
                }

                // A new seek bar listener is attached on each call, and the play and pause buttons
                // are then set from the service's playing flag.
                this.seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener(this));
                updatePlayPause(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    final void savePlaylistFile() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // static setCurrentPlaylist call before the service is started.
        Intent playlistIntent = new Intent("com.dorvitor.english.Audio63642.PlaylistManager.action.SAVE", null,
                this, Audio63642_PlaylistManager.class);

        playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63642_playlist.json");
        Audio63642_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(playlistIntent);
    }

    /**
     * Starts blinking the current time.
     */
    void startBlink() {
        // Paired with stopBlink, which also makes the time view visible again.
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Updates the shuffle and repeat indicators from the stored modes.
     */
    void updateIndicators() {
        // Both modes are read from preferences, so the icons follow the stored values rather than
        // the playlist objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before super.onBackPressed, which by default finishes the activity.
        LifecycleTracker.onBackPressed(this);

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                // Play button
                if (this.audioService != null) {
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index, or at 0 without a playlist; unlike playTrack, it changes neither
                    // auto-resume nor the current index.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();

                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    int trackIndex = (this.playlist != null ? this.playlist
                            .getCurrentIndex() : 0);

                    serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                            trackIndex);
                    serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    Analytics.sendEvent("Audio", "Play", "Audio63642");
                }
            } else if (viewId == R.id.pause) {
                // Pause button
                if (this.audioService != null) {
                    // Pause and stop act on whatever the service is playing, even another
                    // playlist, because they skip the isCurrentPlaylistPlaying check.
                    Intent serviceIntent = new Intent(this.audioService
                            .getPauseAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                // Stop button
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService
                            .getStopAction(), null, this, this.audioService.getClass());

                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous track
                if (isCurrentPlaylistPlaying()) {
                    // A true isCurrentPlaylistPlaying means audioService is non-null here.
                    Intent serviceIntent = new Intent(this.audioService
                            .getPreviousAction(), null, this, this.audioService
                            .getClass());

                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    // Presently listening to another playlist
                    this.playlist.previous();
                    // While the service plays another list, previous and next only move this
                    // list's current index and redraw the rows; nothing starts playing.
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Next track
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(this.audioService
                            .getNextAction(), null, this, this.audioService
                            .getClass());

                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    // Presently listening to another playlist
                    this.playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggle the shuffle mode. Show a toast indicating whether it's
                // on or off.
                PlayOrder playOrder = getShuffleMode();

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (playOrder == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycle the repeat mode. Show a toast indicating the new mode.
                RepeatMode repeatMode = getRepeatMode();

                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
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

    /**
     * Context menu items use the platform android.view.MenuItem type, not the library type used by
     * the options menu. Each item's id holds the adapter row, and its group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean processed = false;
        // Example: row 4 with positionOffset 0 gives playlist index 4; onCreateContextMenu stored
        // the raw row as the id, so the offset is added only here.
        int position = menuItem.getItemId();

        // An item id of -1 is not treated as a row and goes straight to the superclass.
        if (position != -1) {
            processed = true;
            position += this.positionOffset;

            // Groups 1 to 4 and 6 match the items that onCreateContextMenu adds; each sound-type
            // case checks its allowed flag again before acting.
            switch (menuItem.getGroupId()) {
            case 1:
                if (this.ringtoneAllowed) {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;

                    // Shares the pressed row's track rather than the playing one; the text comes
                    // from getListeningText, with the screen title as fallback, and nothing starts
                    // when the item cannot be found.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null) {
                            String listeningText = getListeningText(audioItem);

                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to,
                                        ActionBarHelper.getTitle(this, this.themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // gettingTrackInfo to choose which metadata task to start.
                        this.gettingTrackInfo = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            case 11:
                // Download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    // Downloads are offered only for cacheable items that are not live streams.
                    // With the cache service bound the call goes straight to it; otherwise an
                    // intent starts AudioCacheService with the URI and an AUTOPLAY flag, true
                    // here.
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.getType().isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(
                                    audioItem.getUri(), false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem
                                    .getUri());
                            cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }

                        Analytics.sendEvent("Audio", "Play", "Audio63642");
                    }
                }
                break;
            case 12:
                // Download without playing
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    // Same as the case above, except that AUTOPLAY is false, the third
                    // startDownload argument is false to match, and no analytics event is sent.
                    if ((audioItem != null) && audioItem.isCacheable()
                            && !audioItem.getType().isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(
                                    audioItem.getUri(), false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem
                                    .getUri());
                            cacheIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if ((this.playlist != null) && (this.cacheService != null)) {
                    // Cancelling needs the bound cache service; without it this case does nothing.
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track through playTrack.
            case 14:
                playTrack(position);
                Analytics.sendEvent("Audio", "Play", "Audio63642");
                break;
            case 15:
                playTrack(position);
                Analytics.sendEvent("Audio", "Play", "Audio63642");
                break;
            case 16:
                // Pause
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    // Pause and stop from the menu act only when the row is the current track of
                    // the playlist the service holds; auto-resume is turned off before the intent
                    // is sent.
                    this.audioService.refresh();
                    this.audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(
                            this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            case 17:
                // Stop
                if ((this.audioService != null) && (this.playlist != null)
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    this.audioService.refresh();
                    this.audioService.setAutoResume(false);

                    Intent serviceIntent = new Intent(
                            this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());

                    startService(serviceIntent);
                }
                break;
            case 18:
                // Reset position
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean updated;

                    // For the playing track, both the live position and the stored position go to
                    // 0; for any other row only the stored position is reset, and only while the
                    // cache service is bound. The rows redraw only when something changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        this.audioService.refresh();
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);

                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                        }

                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getItemUri(position), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }

                    if (updated) {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        // Deletion goes to the bound cache service, or by a DELETE intent to
                        // AudioCacheService when it is not bound.
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.getUri());
                        } else {
                            Intent cacheIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem
                                    .getUri());
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups report false, so the superclass gets the item.
                processed = false;
            }
        }

        return processed || super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters here: the layout is set before any lookup, the controls stub is inflated
     * before the buttons inside it are looked up, and saved state is restored before the playlist
     * manager check, because that check reads showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Configure the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            // NO_ID makes the inflated layout keep its own id instead of taking an inflated id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);

            View musicControls = controlsStub.inflate();

            if (musicControls == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) musicControls
                        .findViewById(R.id.track_title);

                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException iae) {
                        // Keep the layout's color
                    }
                }
            }
        }

        // Every control sends its clicks to onClick, with this activity as the listener; missing
        // views are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Setup the shuffle and repeat boxes
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);

        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);

        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        // -1 marks the theme as not yet resolved, so a value set before onCreate is kept.
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, Audio63642.homeAsUpHelper
                    .shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView listView = getListView();

        // Registering the list makes a long press call onCreateContextMenu.
        registerForContextMenu(listView);

        this.backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (this.backgroundImage != null) {
            BackgroundImageLoader.load(this.backgroundImage, getResources(),
                    R.drawable.audio63642_background_image);
        }

        boolean trackInfoPending;

        // Restores the track info state and metadata that onSaveInstanceState wrote;
        // trackInfoPending is true when a lookup was running or the info dialog was open.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);
            this.gettingTrackInfo = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = (this.gettingTrackInfo != null) || this.showingTrackInfo;

            this.trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            this.trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            this.trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            this.trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            this.trackShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_KEY);
            this.trackDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            this.trackInfoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_Y_KEY, 0);
            this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // A restored status text goes back into the title view at once, before any service
            // broadcast arrives.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_READY_KEY);
            this.needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION_KEY);
            this.playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        // Only a launch without saved state may auto-play in updateList.
        this.firstLoad = (savedInstanceState == null);

        // Check state of Playlist Manager
        if (!Audio63642_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached when the manager is idle. An expandable playlist is requested from the
            // manager through a LOAD intent; otherwise it is built here from four resource arrays
            // and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63642_track_types, FILES_RES);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // A cached playlist older than one day is reloaded unless
                // track info is being shown
                long maxAgeMillis = (!this.showingTrackInfo && !trackInfoPending ? 86400000L
                        : 0L);

                // 86400000 is 24 × 60 × 60 × 1000 milliseconds; while track info is pending, the
                // maximum age passed is 0 instead.
                Intent playlistIntent = new Intent(
                        "com.dorvitor.english.Audio63642.PlaylistManager.action.LOAD",
                        null, this, Audio63642_PlaylistManager.class);

                playlistIntent.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63642_playlist.json");
                playlistIntent
                        .putExtra(
                                "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                maxAgeMillis);
                startService(playlistIntent);
            } else {
                // Uses the same playlist id as expandPlaylist and the stored play modes; the list
                // is filled at once, since this path sends no intent to the manager.
                this.playlist = new PlaylistBuilder(this).setId(
                        "Audio63642/playlist_470565_492409_63642")
                        .setTracks(
                                this,
                                FILES_RES,
                                TITLES_RES,
                                R.array.Audio63642_track_descriptions,
                                R.array.Audio63642_track_types)
                        .setLoadMode(
                                PlaylistLoadMode.AUTOMATIC).setPlayOrder(
                                getShuffleMode()).setRepeatMode(
                                getRepeatMode()).setOwner(
                                getClass().getName()).build();

                updateList(listView);
            }
        } else {
            // While the manager is busy, a fresh launch works out expandability itself, and a
            // restored one keeps the values read from the bundle.
            if (savedInstanceState == null) {
                // Check whether the playlist is or will be expandable at some
                // point
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio63642_track_types, FILES_RES);
            }

            // Need to update the UI if expanding
            if (Audio63642_PlaylistManager.isExpanding(this)) {
                // Progress is shown only for an expansion, not for a load in progress.
                showRefreshProgress();
            }
        }

        // Setup the audio volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        // Stores the rotation at creation time in displayRotation; -1 remains if no display is
        // returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(menu, view, contextMenuInfo);

        // The cast holds because the context menu is registered only on the list view.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        // The offset is added for the playlist lookup, but each item's id is the raw row, because
        // onContextItemSelected adds the offset again.
        int position = adapterContextMenuInfo.position + this.positionOffset;

        // Rows outside the playlist get no menu items at all.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6,
                        adapterContextMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                // Without an item the header is generic and the track info item is left out, but
                // the ringtone, sound and share items are still added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony; the notification and alarm items depend only
            // on their flags.
            if (this.ringtoneAllowed && hasPhone()) {
                menu.add(1,
                        adapterContextMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2,
                        adapterContextMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3,
                        adapterContextMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4,
                        adapterContextMenuInfo.position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and then reused, so the content for each showing is
     * filled in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
        default: {
            dialog = super.onCreateDialog(id);
        }
            break;
        case TRACK_INFO_DISPLAY_DIALOG_ID: {
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(
                    R.string.track_info_dialog_title).setView(
                    this.trackInfoView).setPositiveButton(
                    android.R.string.ok,
                    new AudioDialogClickListener(this)).setOnCancelListener(
                    new AudioDialogCancelListener(this)).create();
        }
            break;
        case GETTING_TRACK_INFO_DIALOG_ID: {
            // An indeterminate spinner with a cancel listener; the metadata task itself starts in
            // onPrepareDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new AudioMetadataDialogCancelListener(
                            this));
        }
            break;
        case EULA_CHECK_DIALOG_ID: {
            dialog = DialogFactory.create(this);
        }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider keeps its own history file and receives an intent built now, so its
        // text reflects the state when the menu was created.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem
                        .getActionProvider();

                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(menuInflater, menu);

        // refreshItem is kept only when a refresh action is needed, and a progress request made
        // earlier is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // With refreshItem cleared, later showRefreshProgress calls only set the flag.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The tracker is told before super.onDestroy runs.
        LifecycleTracker.onDestroy(this);

        super.onDestroy();
        // The blinker is stopped, and any running track info task is cancelled with interruption
        // and dropped.
        timeBlinker.stop();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;

        // The background drawables are detached, so the image view no longer refers to them after
        // destruction.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Example: row 3 with offset 0 plays track 3; a negative index after adding the offset
        // plays nothing.
        int trackIndex = position + this.positionOffset;

        // Play track
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63642");
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;

        // Cases that set processed to true stop here; the rest also reach
        // ActionBarHelper.handleMenuItem and then the superclass.
        switch (menuItem.getItemId()) {
        case R.id.stop: {
            processed = true;

            if (this.audioService != null) {
                Intent serviceIntent = new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService
                                .getClass());

                startService(serviceIntent);
            }
        }
            break;
        case R.id.refresh: {
            processed = true;
            // The list position is saved before expanding, so updateList can restore it when
            // PLAYLIST_EXPANDED arrives.
            saveListPosition();
            expandPlaylist();
            Analytics.sendEvent("Audio", "Refresh", "Audio63642");
            Analytics.trackSecondaryEvent("Audio", "Refresh", null);
        }
            break;
        case R.id.share: {
            processed = true;
            startActivity(createShareIntent());
        }
            break;
        case R.id.shuffle_mode_on: {
            setShuffleMode(PlayOrder.SHUFFLE, null);
        }
            break;
        case R.id.shuffle_mode_off: {
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
        }
            break;
        // Repeat items count as handled only when a playlist exists; without one the mode is not
        // changed either.
        case R.id.repeat_mode_off: {
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                processed = true;
            }
        }
            break;
        case R.id.repeat_mode_single: {
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        }
            break;
        case R.id.repeat_mode_all: {
            if (this.playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        }
            break;
        // A true isCurrentPlaylistPlaying means the service is present here. Example: service
        // index 7 with offset 0 selects row 7; an index of -1 shows the no-current-track toast.
        case R.id.goto_current_track: {
            if (this.isCurrentPlaylistPlaying()
                    && (this.audioService.getPlaylist().getCurrentIndex() != -1)) {
                this.getListView().setSelection(
                        this.audioService.getPlaylist().getCurrentIndex() - this.positionOffset);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
            }
            processed = true;
        }
            break;
        }

        return processed || ActionBarHelper.handleMenuItem(this, menuItem)
                || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);

        super.onPause();

        // The scroll position is written on every pause, so updateList can restore it on the next
        // launch or reload.
        saveListPosition();
        this.retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The track info dialog is filled only while showingTrackInfo is set; otherwise it keeps
        // whatever the view held before.
        if (id == TRACK_INFO_DISPLAY_DIALOG_ID) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {
                TextView titleTextView = (TextView) this.trackInfoView
                        .findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text instead of a blank
                    // field.
                    if ((this.trackTitle != null) && (this.trackTitle.length() > 0)) {
                        titleTextView.setText(this.trackTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // Each optional field's heading, line and text are shown or hidden together, so an
                // empty artist leaves no heading behind; album, year, shoutcast and description
                // follow the same rule.
                if ((this.trackArtist != null) && (this.trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackArtist);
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

                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackAlbum != null) && (this.trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackAlbum);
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

                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackYear != null) && (this.trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackYear);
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

                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackShoutcast != null) && (this.trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackShoutcast);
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

                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackDescription != null) && (this.trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted rather than done inline, so it runs after this
                        // method returns and the new text is in place.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new AudioScrollToEndRunnable(this,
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

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Picks the metadata task from the item stored by the context menu or restored in
            // onCreate: a remote task for live streams, a file-descriptor retriever for assets,
            // and a loader by URI otherwise. Each task is kept in trackInfoTask so onDestroy can
            // cancel it.
            AudioItem audioItem = this.gettingTrackInfo;

            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    this.gettingTrackInfo = audioItem;

                    AudioStreamInfoListener streamInfoListener = new AudioStreamInfoListener(
                            this, audioItem);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                            streamInfoListener);

                    this.trackInfoTask = remoteTask;
                    // The stream's URI is the only task argument; results come back through
                    // AudioStreamInfoListener.
                    remoteTask.execute(new String[] { audioItem.getUri() });
                } else {
                    this.gettingTrackInfo = audioItem;

                    AudioMetadataCallback metadataCallback = new AudioMetadataCallback(
                            this, audioItem);

                    if (audioItem.isAsset()) {
                        MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(
                                metadataCallback);

                        this.trackInfoTask = retrieverTask;

                        try {
                            String fileName = audioItem.getUri();
                            String audioFolder = (this.playlist != null) ? this.playlist.getFolder() : null;
                            // Example: folder "audio" and file "t1.mp3" give "audio/t1.mp3". A
                            // null or empty folder gives "t1.mp3", as does a playlist not loaded
                            // yet (null).
                            String assetPath = (audioFolder != null) && !"".equals(audioFolder)
                                    ? audioFolder + "/" + fileName : fileName;

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor; the catch then clears the task and the
                            // pending item and posts an error runnable.
                            retrieverTask.execute(new AssetFileDescriptor[] { getAssets().openFd(
                                    assetPath) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;

                            if (this.handler != null) {
                                this.handler.post(new AudioTrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(
                                metadataCallback);

                        this.trackInfoTask = loadTask;
                        // Items that are neither streams nor assets are read by URI; results come
                        // back through AudioMetadataCallback.
                        loadTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            } else {
                // A null item posts a toast runnable and records an analytics event instead of
                // starting a task.
                if (this.handler != null) {
                    this.handler.post(new AudioTrackInfoToastRunnable(this));
                }

                Analytics.trackSecondaryEvent("Audio",
                        "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == EULA_CHECK_DIALOG_ID) {
            // The EULA dialog is filled through DialogFactory.prepare each time it is shown.
            DialogFactory.prepare(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);

        if (subMenuItem != null) {
            SubMenu shuffleSubMenu = subMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // Checks the radio item for the stored mode: SEQUENTIAL maps to the off item, any
                // other order to the on item.
                PlayOrder playOrder = getShuffleMode();
                int menuItemId = (playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(menuItemId);

                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        // Check current repeat mode
        subMenuItem = menu.findItem(R.id.repeat_mode);

        if (subMenuItem != null) {
            SubMenu repeatSubMenu = subMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                // Any mode not listed maps to the off item.
                switch (repeatMode) {
                case OFF:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    menuItemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem repeatMenuItem = repeatSubMenu.findItem(menuItemId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The tracker hears about restarts only for expandable playlists.
        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Kept in a field rather than applied here; onResume applies it to the list view.
        this.listState = savedInstanceState.getParcelable(LIST_STATE_KEY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared after it is applied, so only the first resume after a restore scrolls the list.
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // retaining stays true from here until the next onPause resets it.
        this.retaining = true;

        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list's own state is saved in addition to the index and offset that saveListPosition
        // writes to preferences.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_KEY, this.listState);

        // gettingTrackInfo is stored only while non-null, so when no lookup was running onCreate
        // reads null and trackInfoPending depends on showingTrackInfo alone.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, this.gettingTrackInfo);
        }

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);

        // The scroll offset is saved only while the dialog is showing and its view exists;
        // otherwise onCreate reads the default of 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }

        // Metadata strings are saved even when null, and onCreate restores them as null.
        outState.putString(TRACK_INFO_TITLE_KEY, this.trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), this.themeId);

        // Retrieve the player type from application preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!this.serviceBound && !this.bindRequested) {
            // bindRequested is set before bindService, so another onStart before the connection
            // arrives does not bind twice; BIND_AUTO_CREATE creates the service if it is not
            // running.
            this.bindRequested = true;

            Intent audioStartIntent = new Intent(
                    "com.dorvitor.english.audio.action.START", null, this,
                    AudioService.class);

            audioStartIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(audioStartIntent, this.audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters all three
        // and sets them to null, so each start registers each receiver once.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // The controls are refreshed last, after the receivers are in place; with no bound service
        // they stay disabled.
        updateControls();

        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist file is saved on stop only for expandable playlists, and only when the
        // manager is not already saving or expanding.
        if (this.playlistExpandable && !Audio63642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Unbinds when bound or when a bind is pending, since bindService registered the
        // connection in both cases; both flags are cleared so the next onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next updateControls looks them up again, and any refresh
        // progress is hidden together with its pending flag.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves
    }

    /**
     * Receives broadcasts from the audio cache service; none need handling
     * here.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio63642 audio;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts while this
     * activity's playlist is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of another list does not change these controls.
            String action = intent.getAction();

            if (isCurrentPlaylistPlaying()) {
                if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the exact name of a PlayerState constant; valueOf
                    // throws for any other value, including null.
                    String stateText = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                    switch (PlayerState.valueOf(stateText)) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops, and the progress and time reset before the track starts.
                    case Preparing:
                        if (Audio63642.this.audioService != null) {
                            setTrackTitle(Audio63642.this.audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        stopBlink();

                        if (Audio63642.this.seekBar != null) {
                            Audio63642.this.seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped: the progress resets, the play button shows, and the title is
                    // blanked unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlink();

                        if ((Audio63642.this.statusText != null)
                                && !Audio63642.this.statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing: updateControls reads the duration and position again and schedules
                    // progress polling again.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    // Paused: the play button comes back and the current time starts blinking.
                    case Paused:
                        updatePlayPause(false);
                        startBlink();
                        break;
                    default:
                        break;
                    }

                    // The rows redraw after every state change, whatever the state.
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio63642.this.seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0, which moves the bar to the
                        // start.
                        int position = intent.getIntExtra(
                                "com.dorvitor.english.extra.SEEK_POSITION", 0);

                        Audio63642.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes the no_track placeholder; non-empty text is
                    // replaced by an empty title while the service is stopped, unless the title
                    // already shows the placeholder.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        // Keep the title blank if the service has stopped
                        if ((Audio63642.this.audioService != null)
                                && (Audio63642.this.audioService.getState() == PlayerState.Stopped)
                                && (Audio63642.this.statusText != null)
                                && !Audio63642.this.statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");

                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the results of setting a ringtone; they need no handling here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlists loaded or expanded by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // updateService is decided against the playlist in place before the loaded one
            // replaces it, so it is true when the service has no playlist or holds one that
            // matches the old local list.
            if ("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or the
                // same playlist
                boolean updateService = (Audio63642.this.audioService != null)
                        && ((Audio63642.this.audioService.getPlaylist() == null)
                                || Audio63642.this.audioService.getPlaylist().isSamePlaylist(
                                        Audio63642.this.playlist));
                // The stored modes override whatever modes the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder playlistMode = getShuffleMode();
                Playlist playlist = Audio63642_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio63642.this.playlist = playlist;
                    Audio63642.this.playlist.setRepeatMode(repeatMode);
                    Audio63642.this.playlist.setPlayOrder(playlistMode);
                    // The list is synced to the service, shown, and saved back to its file; the
                    // setPlaylist call that follows repeats the hand-over when updateService was
                    // true.
                    syncServicePlaylist(Audio63642.this.playlist);

                    // Update the list display with the list of tracks
                    updateList(getListView());
                    updateIndicators();
                    savePlaylistFile();

                    if (updateService) {
                        Audio63642.this.audioService.setPlaylist(Audio63642.this.playlist);
                        Audio63642.this.audioService.refresh();
                    }

                    updateControls();

                    // When the service is paused on this list, the current time starts blinking
                    // right away.
                    if ((Audio63642.this.audioService != null) && isCurrentPlaylistPlaying()
                            && Audio63642.this.audioService.getState() == PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A not-loaded result falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that the file is not saved and the controls
                // are not refreshed here; the refresh indicator is hidden even when no playlist
                // was published.
                boolean updateService = (Audio63642.this.audioService != null)
                        && ((Audio63642.this.audioService.getPlaylist() == null)
                                || Audio63642.this.audioService.getPlaylist().isSamePlaylist(
                                        Audio63642.this.playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlayOrder playlistMode = getShuffleMode();
                Playlist playlist = Audio63642_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio63642.this.playlist = playlist;
                    Audio63642.this.playlist.setRepeatMode(repeatMode);
                    Audio63642.this.playlist.setPlayOrder(playlistMode);
                    syncServicePlaylist(Audio63642.this.playlist);

                    // Update the list display with the list of tracks
                    updateList(getListView());
                    updateIndicators();

                    if (updateService) {
                        Audio63642.this.audioService.setPlaylist(Audio63642.this.playlist);
                        Audio63642.this.audioService.refresh();
                    }
                }

                hideRefreshProgress();
            } else if ("com.dorvitor.english.Audio63642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING hides the refresh indicator, and other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);

                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Static members that this screen's service connections and progress runnable call.

    static boolean isLoggingEnabled() {
        // Returns a constant; no preference or setting is read.
        return false;
    }

    static boolean isAutoResumeEnabled() {
        // Returns a constant, so auto-resume reported here is off whatever the preferences hold.
        return false;
    }
}
