/*
 * Shows one fixed playlist of audio tracks with player controls and drives playback through a
 * bound audio service. The list either comes straight from resource arrays or, when it is
 * expandable, from a saved file that a separate playlist manager service loads or rebuilds. Those
 * results arrive through broadcast receivers that are registered in onStart and removed in onStop.
 * The activity keeps its own Playlist and hands it to the service on play, and isPlayingPlaylist
 * gates every control update on both holding the same list. Repeat and shuffle modes live in
 * shared preferences, and the list's scroll position lives in the activity's own preferences.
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

public class Audio63477 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Id given to every playlist this activity builds, both from resources and for expansion.
     */
    private static final String PLAYLIST_NAME = "Audio63477/playlist_470565_492409_63477";

    /**
     * File name that the playlist manager is told to load from and save to.
     */
    private static final String PLAYLIST_FILENAME = "Audio63477_playlist.json";

    /**
     * Bundle keys for state written in onSaveInstanceState and read back in onCreate. The list
     * state key is read in onRestoreInstanceState instead.
     */
    private static final String KEY_LIST_STATE = "listState";

    /**
     * Despite the name, this key holds the item whose track info was being fetched, not a flag.
     * Its presence on restore marks a dialog being brought back.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Stores progressPending, which says whether the refresh item should show the spinner once the
     * options menu exists.
     */
    private static final String KEY_PROGRESS_PENDING = "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * View inflated for dialog 2. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track info dialog. A new value is taken only while that dialog is
     * showing.
     */
    int trackInfoScrollY;

    /**
     * Track info fields shown by dialog 2. A null or empty field hides its heading, its separator
     * line and its text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item for which dialog 3 is fetching info. It is saved across recreation and cleared when
     * opening its asset fails or when the activity is destroyed.
     */
    AudioItem pendingInfoItem;

    /**
     * Task fetching info for pendingInfoItem. onDestroy cancels it.
     */
    TrackInfoTask infoTask;

    /**
     * Display rotation, read at the end of onCreate. It is -1 until then.
     */
    private int rotation = -1;

    /**
     * Scroll state taken from the bundle in onRestoreInstanceState. onResume applies it once,
     * after the adapter exists, and then clears it.
     */
    private Parcelable listState;

    /**
     * -1 means no theme has been resolved yet, and onCreate then asks ActionBarHelper for one.
     */
    int themeIndex = -1;

    private Audio63477$PlaylistManagerReceiver playlistManagerReceiver;

    private Audio63477$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True only on a creation without saved state. updateListAdapter may then start track 0 once,
     * after which it clears this flag.
     */
    boolean firstStart;

    private boolean retainingConfig;

    /**
     * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
     * carries the list row.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;

    private static final int CONTEXT_MENU_ALARM_SOUND = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_STREAM = 11;

    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY_CACHED = 14;

    private static final int CONTEXT_MENU_PLAY_STREAMED = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_RESET = 18;

    private static final int CONTEXT_MENU_DELETE = 19;

    private TextView trackTitleView;

    /**
     * Blinks the current time while playback is paused. The two ticker methods start and stop it,
     * and onDestroy stops it as well.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable24(this));

    private ImageView backgroundView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Refresh action item. It is null before the options menu exists and whenever the menu drops
     * the refresh entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when the spinner was requested before the refresh item existed. onCreateOptionsMenu then
     * shows it and clears this flag.
     */
    private boolean progressPending;

    Playlist playlist;

    /**
     * Whether the options menu keeps its refresh entry. It becomes true whenever the playlist is
     * found to be expandable.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;

    /**
     * Posted on the seek bar one second after each updateSeekBar call made while the service is
     * playing.
     */
    Runnable seekUpdater = new ProgressUpdater16(this);

    /**
     * Found by id. onStop clears it, and updateSeekBar and resetSeekBar find it again.
     */
    SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
     * recreation, and the audio receiver compares it with the no_track string.
     */
    String statusText;

    /**
     * One toast reused by every showToast call.
     */
    private Toast toast = null;

    /**
     * Added to list positions to get playlist indices, and subtracted when a row is selected by
     * its playlist index.
     */
    private int playlistOffset;

    private ServiceConnection serviceConnection = new PlaybackServiceConnection23(this);

    private ServiceConnection downloadConnection = new CacheServiceConnection210(this);

    private Audio63477$AudioServiceReceiver audioServiceReceiver;

    /**
     * Null before the service is set and again after onDestroy. isPlayingPlaylist returns false
     * while it is null.
     */
    AudioService audioService;

    AudioCacheService audioCacheService;

    boolean cacheServiceConnected;

    /**
     * True once bindService has been called, before the connection is confirmed. Together with
     * serviceConnected it keeps onStart from binding twice and tells onStop to unbind.
     */
    private boolean bindRequested = false;

    private static boolean sEnabled = true;

    /**
     * Feature switches for the context menu and the share action. The ringtone, notification and
     * alarm entries appear only when their switch is on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    PlaylistLoader expandTask;

    /**
     * True while the track info dialog is showing. It is saved so that onCreate can tell a dialog
     * is being restored.
     */
    boolean showingTrackInfo;

    private CacheRefreshTask22 cacheRefreshTask;

    /**
     * Connection state, read together with bindRequested by onStart, onStop and playTrack.
     */
    boolean serviceConnected = false;

    boolean blinkHidden = false;

    /**
     * Posts the track info error and toast runnables from onPrepareDialog onto the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the "listening to" text. Title "Song", artist "A", no album and year "2001" gives
     * "Song (A, 2001)". Empty details add no brackets, and the URI is appended after a space when
     * the item shows it. An empty title uses the URI alone, and a null item gives an empty
     * string.
     */
    private String formatTrackTitle(AudioItem audioItem) {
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
                // Details are joined with ", " inside a single pair of brackets, in artist, album,
                // year order. For example, album "B" and year "2001" without an artist give "Song
                // (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasAlbum) {
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.getUri();
                }
            } else {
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
        return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Asks SetRingtoneService to set the playlist item at itemIndex as the given RingtoneManager
     * type, passing the item, the playlist folder and the type. Each refusal ends in a toast
     * instead: no mounted external storage, no playlist, an index outside the list, a live stream,
     * or a ringtone on a device without telephony.
     */
    private void setRingtone(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    // The type values are RingtoneManager constants. They are not the CONTEXT_MENU group
                    // ids, which use 1, 2 and 3 for the same three actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                    intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are
     * accepted. Anything else, including TYPE_ALL, throws.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            typeName = getString(R.string.ringtone);
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            typeName = getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            typeName = getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds the list adapter on the first call, or gives the existing adapter the current
     * playlist. It then restores the scroll position that savePlaybackPosition stored, defaulting
     * to row 0 at offset 0. A null list view skips everything, including the first-start playback
     * below.
     */
    void updateListAdapter(ListView podcastListView) {
        if (podcastListView == null) {
            return;
        }
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63477));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            getListView().setSelectionFromTop(listIndex, listTop);
        }
        // firstStart stays set until both the playlist and the service exist, so a later call,
        // such as one from the playlist receiver, can still run this check.
        if (firstStart && playlist != null && audioService != null) {
            boolean correctPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Track 0 starts when the service is idle on a different playlist. Otherwise it is
            // left as it is.
            if (audioService.isIdle() && !correctPlaylist) {
                playTrack(0);
            }
            firstStart = false;
        }
    }

    /** Checks whether the given URI has already been downloaded to the cache. */
    boolean isCached(String uri) {
        // A null or empty URI, or an unbound cache service, counts as not cached. Otherwise the
        // file at the service's path for the URI must exist.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Shows the shuffle-on icon only for SHUFFLE, and the off icon for every other order. A
     * missing indicator view is skipped.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to the activity's playlist and to the service's, stores it under
     * PLAYLIST_MODE, and shows the tip as a toast when one is given. The options menu passes a
     * null tip, so only the shuffle box toggle shows a toast.
     */
    private void setPlaylistMode(PlayOrder mode, String tip) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceListOrNull;
        if (audioService != null) {
            serviceListOrNull = audioService.getPlaylist();
        } else {
            serviceListOrNull = null;
        }
        if (serviceListOrNull != null) {
            serviceListOrNull.setPlayOrder(mode);
            // The service's list is shuffled again only when hasSameOrder reports a difference
            // from the activity's list, or when the activity has no list.
            if (mode == PlayOrder.SHUFFLE) {
                boolean shouldShuffle;
                if (playlist != null) {
                    shouldShuffle = !serviceListOrNull.hasSameOrder(playlist);
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    serviceListOrNull.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The stored name is what getPlaylistMode returns afterwards, and updateModeIndicators and
        // both menus rely on it.
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    /**
     * Maps each RepeatMode to its icon. A mode matched by no case shows the off icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, each only when present.
     * It then updates the icon and stores the name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String tip) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    /**
     * Reuses a single Toast, so repeated calls change the text of one toast rather than building
     * new ones. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when playing is true and
     * the service plays this activity's playlist, so a call with true while the service holds
     * another list still shows play. Each button is looked up on first use and skipped when the
     * layout lacks it.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
     * Makes trackIndex current, hands the playlist to the service with autoResume off, and sends
     * the play action carrying that index. The index moves even when the adapter has no item there
     * and nothing is sent, and with no service only the index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (audioItem == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar read the now-playing
            // text again, because that method sets the title only while this field is null.
            trackTitleView = null;
            // The play intent doubles as the bind intent when no connection exists yet. Otherwise
            // the seek bar is refreshed at once.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track
     * and player state when the service already plays an equivalent playlist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Works in three steps: find the service's current track in the new list, copy the
        // service's player state onto it, then hand it to the service. A track is matched first by
        // the service list's stored index, then by the item itself, then by its URI. Matches by
        // item or URI are needed when that index does not point at the service's current item in
        // the new list.
        // An index of -1, or one outside the new list, leaves the new list's own current index
        // untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's current list object, the index
                // search is skipped and only the player state is copied.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different playlist keeps it, and the new list is not
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Finds and caches the total-time view on first use, and does nothing when the layout has
     * none.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Same cached lookup for the current-time view, which stopProgressTicker also makes visible
     * again.
     */
    void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is set before the view lookup, so the text still reaches the saved state when the
     * controls were not inflated.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager's EXPAND action. A
     * list with this activity's id, modes and owner, built without setTracks, is published with
     * setCurrentPlaylist, and the resource ids go in the intent. The spinner then shows until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63477_PlaylistManager.class);
        Playlist expandInputList = new PlaylistBuilder(this)
        .setId(PLAYLIST_NAME)
        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
        .setPlayOrder(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setOwner(getClass().getName())
        .build();
        if (expandInputList != null) {
            Audio63477_PlaylistManager.setCurrentPlaylist(expandInputList);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63477_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63477_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63477_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63477_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // The manager is asked to save the expanded list itself, which is why the
            // PLAYLIST_EXPANDED branch calls no savePlaylist.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showProgressIndicator();
        } else {
            // When the build returns null, a toast shows and the list is redrawn from the existing
            // playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. valueOf throws for a stored name
     * that matches no constant, so the playlist, service and OFF fallbacks below run only when
     * getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the play order, with SEQUENTIAL as both the stored default and the last
     * fallback.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the scroll position that updateListAdapter restores: the first visible row and that
     * row's top offset in pixels, or 0 when no row is drawn. For example, row 5 scrolled 12 pixels
     * up stores listIndex 5 and listTop -12. With a playlist, it also stores the player state name
     * and the current index.
     */
    private void savePlaybackPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int listTop;
        if (firstView == null) {
            listTop = 0;
        } else {
            listTop = firstView.getTop();
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                edit.putInt("listTop", listTop);
                if (playlist != null) {
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True only when a service and a playlist both exist and isSamePlaylist matches them. The
     * receivers and the control updates use it to ignore playback of other lists.
     */
    final boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /** Stops the time blinking and makes the current time visible again. */
    void stopProgressTicker() {
        // When the current-time view has not been found yet, the blinker is left running.
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * manager also counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text send intent. With a prepared service, the text is listening_to around
     * the now-playing text, plus the item URI when that item shares it. Otherwise it is
     * formatTrackTitle of the playlist's current item. When both give nothing, it is listening_to
     * around the action bar title.
     */
    private Intent createShareIntent() {
        String subject = "";
        if (audioService != null && audioService.isPrepared()) {
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title. Only the URI can then fill the
            // subject.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                subject = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (subject.length() > 0) {
                    subject += " ";
                }
                subject += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            subject = formatTrackTitle(item);
        }
        if (subject.length() == 0) {
            subject = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        return intent;
    }

    /**
     * Puts the indeterminate spinner into the refresh item. Before the options menu exists, the
     * request is kept in progressPending and replayed by onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, finding the bar first when it is not cached.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Clears progressPending even when there is no menu, so a spinner requested earlier is not
     * shown later.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Finds the seek bar again on every call and enables it only while the service plays this
     * activity's playlist. For a prepared track, the maximum is the duration, and the bar and
     * labels show position and duration, with a value of -1 shown as 0:00. While playing,
     * seekUpdater is posted once more after 1000 ms. Each call also installs a new seek listener
     * and syncs the play and pause buttons with isPlaying.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null) {
                        // The title is refreshed only when the cached view was cleared, as
                        // playTrack and onStop do.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new AudioSeekBarListener3(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's list through setCurrentPlaylist before starting the manager's SAVE
     * action for the playlist file.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63477.PlaylistManager.action.SAVE", null, this, Audio63477_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio63477_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Starts the time blinking while playback is paused. */
    void startProgressTicker() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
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

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents. Previous
     * and next go to the service only while it plays this list; otherwise they move the activity's
     * own cursor and redraw the list. The mode boxes toggle shuffle and cycle repeat from OFF to
     * ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent intent = null;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over the activity's list first, so pressing play switches the service
                // to this list. The index is the list's current one, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.sendEvent("Audio", "Play", "Audio63477");
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                AdvanceReason reason = AdvanceReason.MANUAL;
                playlist.next(reason);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        } else if (id == R.id.indicator_shuffle_box) {
            // Any order other than SEQUENTIAL toggles back to SEQUENTIAL.
            PlayOrder currentMode = getPlaylistMode();
            if (currentMode == PlayOrder.SEQUENTIAL) {
                setPlaylistMode(PlayOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlayOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else if (id == R.id.indicator_repeat_box) {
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
            }
            return;
        } else {
            return;
        }
    }

    /**
     * The menu item id is the list row and the group id is the action, and playlistOffset is added
     * to get the playlist index; with offset 0, row 3 acts on item 3. An id of -1, or a group
     * matched by no case, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            position += playlistOffset;
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                // Shares the long-pressed row rather than the playing track. It falls back to the
                // action bar title when formatTrackTitle gives nothing.
                case CONTEXT_MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String subject = formatTrackTitle(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Remembers the item and shows dialog 3, whose onPrepareDialog starts the matching
                // info task.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Streaming and downloading differ only in the autoplay flag. Items that are not
                // cacheable, and live streams, are ignored. Without a bound cache service, the
                // request goes to AudioCacheService as an intent.
                case CONTEXT_MENU_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.getType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.getUri(), false, true);
                                    } else {
                                        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    Analytics.sendEvent("Audio", "Play", "Audio63477");
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.getType().isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.getUri(), false, false);
                                    } else {
                                        Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cached and streamed play both go through playTrack, which sends the same play
                // action.
                case CONTEXT_MENU_PLAY_CACHED:
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63477");
                    break;
                case CONTEXT_MENU_PLAY_STREAMED:
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63477");
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the track that is current in the playlist
                        // the service is playing. For any other row they do nothing.
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingPlaylist) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingPlaylist) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the track the service is playing, reset seeks the service to 0 and also
                // zeroes the cached position. On any other row, only the cached position is
                // zeroed, which needs the cache service. The list is redrawn only when one of
                // these ran.
                case CONTEXT_MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean redraw = false;
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingPlaylist) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            redraw = true;
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            redraw = true;
                        }
                        if (redraw) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly, or through an intent when the cache service is
                // not bound.
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service, and nothing happens without it.
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the player controls, wires the click listeners, applies the theme and background,
     * restores the saved fields and then decides where the playlist comes from. When the manager
     * is idle, an expandable list is requested from file and arrives through
     * PlaylistManagerReceiver, while a fixed list is built from the resource arrays at once. When
     * the manager is busy, no request is sent here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            View stubInflation = stub.inflate();
            if (stubInflation == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)stubInflation.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // keep the default text color
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View box = findViewById(R.id.indicator_shuffle_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if (box != null) {
            box.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        ListView podcastListView = getListView();
        registerForContextMenu(podcastListView);

        backgroundView = (ImageView)findViewById(R.id.background_image);
        if (backgroundView != null) {
            BackgroundImageLoader.load(backgroundView, getResources(), R.drawable.audio63477_background_image);
        }

        // restoring becomes true when a track info dialog was showing or its info was being
        // fetched, and it feeds the maxAge choice below.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            restoring = showingTrackInfo;
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null) {
                restoring = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A saved title is shown again at once, before any broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(KEY_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }
        firstStart = savedInstanceState == null;
        if (!Audio63477_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio63477_track_types,
                R.array.Audio63477_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist is accepted for one day unless a dialog is being restored
                long maxAge = !showingTrackInfo && !restoring ? 86400000L : 0L;
                Intent intent = new Intent("com.dorvitor.english.Audio63477.PlaylistManager.action.LOAD", null, this, Audio63477_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            } else {
                // A list that cannot be expanded is built in place from the four resource arrays
                // with the stored modes, and the adapter is filled right away.
                playlist = new PlaylistBuilder(this)
                .setId(PLAYLIST_NAME)
                .setTracks(this, R.array.Audio63477_track_files, R.array.Audio63477_track_titles, R.array.Audio63477_track_descriptions, R.array.Audio63477_track_types)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
                updateListAdapter(podcastListView);
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are computed here. After recreation they come from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio63477_track_types,
                        R.array.Audio63477_track_files);
            }
            // An expansion that is still running gets its spinner back.
            if (Audio63477_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds the menu for a long-pressed row. The header is the track title, or a generic title
     * when the row has no item, and only rows with an item get the track info entry. Each entry
     * stores the list row as its item id for onContextItemSelected. A missing playlist, or a row
     * outside it, gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int itemIndex = adapterMenuInfo.position + playlistOffset;
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.getTitle());
            menu.add(CONTEXT_MENU_TRACK_INFO, adapterMenuInfo.position, ContextMenu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, adapterMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, adapterMenuInfo.position, ContextMenu.NONE,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 2 shows the track info view with OK and cancel listeners. Dialog 3 is an
     * indeterminate spinner with the getting_track_info message and a cancel listener. Dialog 0
     * comes from DialogFactory, and any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it each time the
                // dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                    null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DismissFlagClickListener6(this))
                    .setOnCancelListener(new DismissFlagCancelListener6(this))
                    .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener6(this));
                break;

            case 0:
                dialog = DialogFactory.create(this);
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu and gives the share provider an intent built now from the current track.
     * The refresh item is kept only when needRefreshAction is set, which happens for expandable
     * playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now.
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the time blinker, cancels any info task, and drops the service, the pending item and
     * the background drawables so that none of them outlives the activity.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (backgroundView != null) {
            backgroundView.setImageDrawable(null);
            backgroundView.setBackgroundDrawable(null);
            backgroundView = null;
        }
    }

    /**
     * A tap plays the tapped row. A negative index, which needs a negative playlistOffset, is
     * ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position,
        long id) {
        int itemIndex = playlistOffset + position;
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63477");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Refresh stores the list position and rebuilds the playlist by expansion. The shuffle entries
     * leave handled false, so the item also passes to ActionBarHelper and then to the superclass.
     * The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63477");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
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

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService service = audioService;
                    // Jumps to the service's current track only when the service plays this list
                    // and has a current index, turning that index into a row by subtracting
                    // playlistOffset. Otherwise the no_current_track toast shows.
                    if (isPlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(service.getPlaylist().getCurrentIndex() - playlistOffset);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Stores the list scroll position on every pause, so updateListAdapter can restore it.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the saved track info fields, or for dialog 3 starts the task that
     * fetches them. In dialog 2, each field with an empty value has its heading, line and text
     * hidden, and a missing title shows track_has_no_title instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView view = null;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView == null) {
                return;
            }
            view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    view.setText(trackInfoTitle);
                } else {
                    String noTitle = getString(R.string.track_has_no_title);
                    view.setText(noTitle);
                }
            }
            View infoElement = trackInfoView.findViewById(R.id.artist_heading);
            View separator = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (infoElement != null) {
                    infoElement.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoElement != null) {
                    infoElement.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            infoElement = trackInfoView.findViewById(R.id.album_heading);
            separator = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (infoElement != null) {
                    infoElement.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoElement != null) {
                    infoElement.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            infoElement = trackInfoView.findViewById(R.id.year_heading);
            separator = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (infoElement != null) {
                    infoElement.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoElement != null) {
                    infoElement.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            infoElement = trackInfoView.findViewById(R.id.shoutcast_heading);
            separator = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (infoElement != null) {
                    infoElement.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (infoElement != null) {
                    infoElement.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            infoElement = trackInfoView.findViewById(R.id.description_heading);
            separator = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (infoElement != null) {
                    infoElement.setVisibility(View.VISIBLE);
                }
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    // With a description present, ScrollToBottomRunnable5 is posted on the scroll
                    // view, so it runs later on the UI thread rather than during preparation.
                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new ScrollToBottomRunnable5(this, scrollView));
                    }
                }
            } else {
                if (infoElement != null) {
                    infoElement.setVisibility(View.GONE);
                }
                if (separator != null) {
                    separator.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks a loader by item type. Live streams use RemoteTrackInfoTask with the URI,
            // assets use MetadataRetrieverTask with an asset file descriptor, and other items use
            // MetadataLoadTask with the URI.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    pendingInfoItem = item;
                    TrackInfoCallback22 callback = new TrackInfoCallback22(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[] {item.getUri()});
                } else {
                    pendingInfoItem = item;
                    TrackInfoCallback13 callback = new TrackInfoCallback13(this, item);
                    if (item.isAsset()) {
                        MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
                        infoTask = task;
                        try {
                            String uri = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // An asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (!(folder == null || "".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable20(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        infoTask = task;
                        task.execute(new String[] {item.getUri()});
                    }
                }
            } else {
                // With no pending item, the toast runnable is posted and the failure is tracked.
                if (handler != null) {
                    handler.post(new TrackInfoToastRunnable5(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. Any order other
     * than SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem checkedItem = shuffleSubMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int id;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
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
        listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state, the pending info item, the dialog and track info fields, the
     * spinner and refresh flags and the title. onCreate reads all of them back except the list
     * state, which goes through onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);
        if (pendingInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog shows. Otherwise nothing is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollV = trackInfoView.findViewById(R.id.scrollview);
            if (scrollV != null) {
                trackInfoScrollY = scrollV.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_PENDING, progressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService unless it is connected or a bind is pending, registers each of the
     * three receivers once, and refreshes the seek bar. The receivers are registered here and
     * removed in onStop, so broadcasts reach the activity only while it is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63477$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio63477$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63477$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Undoes onStart, first saving an expandable playlist unless the manager is already saving or
     * expanding. The unbind also runs when a bind was only requested, and both flags are reset so
     * the next onStart binds again. The cached title view and seek bar are dropped and found again
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio63477_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceConnected || bindRequested) {
            unbindService(serviceConnection);
            serviceConnected = false;
            bindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
