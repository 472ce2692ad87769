/*
 * Drives the audio list screen, which shows a playlist built from the track resource arrays and
 * plays it through a bound AudioService. Playback state is mirrored in the seek bar, time labels,
 * title and play/pause buttons. An expandable playlist is loaded or rebuilt by
 * Audio63478_PlaylistManager in the background and reported back by broadcast; otherwise it is
 * built in place. onStart binds the service and registers three receivers, and onStop undoes both
 * and saves the playlist. Shuffle and repeat modes live in a shared preferences file and are
 * copied to the screen's playlist and the service.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio63478 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog id of the progress dialog shown while track info is fetched; id 2 shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * File name under which the playlist manager loads, expands into and saves this screen's
     * playlist.
     */
    private static final String FILE_PLAYLIST_DEFAULT = "Audio63478_playlist.json";
    private static boolean enabled = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private Audio63478$PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 until onCreate asks ActionBarHelper for the theme id; it is then used for the action bar
     * and the share fallback title.
     */
    int themeId = -1;
    private CacheStatusTask2 cacheStatusTask;
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the last fetched metadata for the result dialog (id 2).
     * onSaveInstanceState saves them and onCreate restores them, so the dialog can be refilled
     * after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Dialog 3 reads it in onPrepareDialog to start the
     * fetch, and it is saved as GettingTrackInfo across recreation.
     */
    AudioItem pendingInfoItem;
    /**
     * True while the track-info result is shown. Together with a pending fetch, it makes onCreate
     * ask for a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Whether the track types allow expanding the playlist. This chooses between the manager and
     * building in place, and decides whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean configChanging;
    boolean initialLoad;
    /**
     * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * shows the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item, which holds the spinner; true for
     * expandable playlists.
     */
    private boolean refreshPending;
    /**
     * Offset between list rows and playlist indices: an adapter position plus listOffset gives the
     * playlist index, and the reverse is used for goto_current_track.
     */
    private int listOffset;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, applied there once and
     * then cleared.
     */
    private Parcelable listState;
    /**
     * Mirror of the title text. setTrackTitle keeps it in step and the receivers compare it with
     * the no-track placeholder.
     */
    String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The playlist shown on this screen. isPlaylistActive compares it with the service's playlist
     * to decide whether playback broadcasts and controls apply here.
     */
    Playlist playlist;
    PlaylistLoader pendingLoad;
    /**
     * The refresh item while the options menu has one, else null; the progress spinner is set as
     * its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The seekBar and currentTimeView are looked up lazily and shared with the receivers. onStop
     * nulls seekBar so it is fetched again on the next start.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundView;
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One reused toast, so rapid taps on shuffle or repeat replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound and bindRequested decide binding. onStart binds only when both are false,
     * playTrack binds when not bound, and onStop unbinds when either is true and then clears both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    AudioService audioService;
    AudioCacheService audioCacheService;
    private Audio63478$AudioServiceReceiver audioServiceReceiver;
    private Audio63478$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Switches for the context-menu entries. They start with ringtone, notification and alarm off
     * and sharing on, and this class never changes them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    boolean cacheServiceBound;
    boolean blinkHidden = false;
    /**
     * Main-thread handler used to post track-info error and toast runnables after onPrepareDialog
     * returns.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * The connections are created once per activity, so the same instance that was bound can later
     * be passed to unbindService.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection18(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection49(this);
    /**
     * The service receiver starts this timer on Preparing and Playing and stops it on Paused and
     * Stopped; onDestroy stops it as well.
     */
    ProgressTicker2 progressTimer = new ProgressTicker2(new BlinkRunnable25(this));
    /**
     * Posted on the seek bar one second after refreshPlaybackUi finds the service playing.
     */
    Runnable progressRunnable = new ProgressUpdaterAlt4(this);

    /**
     * Type codes are the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM,
     * sent as RINGTONE_TYPE. Any other value throws, so every caller of setRingtone must pass one
     * of these.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the share text "title (album, artist, year) uri", leaving out the empty parts. Title
     * "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". With no title only the URI
     * is used, with no metadata after it. A null item gives an empty
     * string.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            trackInfo = item.getTitle();
            if (trackInfo == null || trackInfo.length() <= 0) {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.getUri();
                } else {
                    trackInfo = "";
                }
            } else {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = trackInfo + " (";
                    if (hasAlbum) {
                        trackInfo = trackInfo + album;
                        if (hasArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo = trackInfo + artist;
                        if (hasYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo = trackInfo + year;
                    }
                    trackInfo = trackInfo + ")";
                }
                // The URI goes after the metadata only when the item allows sharing it; "Song (A,
                // 2001)" becomes "Song (A, 2001) " followed by the URI.
                if (item.shouldShareUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.getUri();
                }
            }
        }
        // The text is wrapped in the listening_to string; callers test for an empty result to pick
        // the screen-title fallback.
        return (trackInfo.length() == 0) ? "" : getString(R.string.listening_to, new Object[]{trackInfo});
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for TYPE_RINGTONE. Only when all pass is
     * SetRingtoneService started. Each failure shows its own long toast.
     */
    private void setRingtone(int position, int type) {
        // The no-storage message still calls getTypeLabel, so an invalid type throws even here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            boolean allowRingtone = true;
            if (this.playlist != null) {
                // An out-of-range position yields a null item and the could-not-get-item toast,
                // not an exception.
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        allowRingtone = false;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        allowRingtone = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    // The ringtone receiver registered in onStart listens for this service's
                    // RINGTONE_SET and ERROR actions.
                    if (allowRingtone) {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        svc.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(svc);
                        return;
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeLabel(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Attaches or refreshes the adapter for the current playlist, restores the saved scroll
     * position, and on a fresh start may begin playback. A null listView skips all of it.
     */
    void updateList(ListView listView) {
        if (listView != null) {
            // The adapter is created once; later calls pass the new playlist to the existing
            // adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63478));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // Activity-private preferences hold the scroll position. The shuffle and repeat modes
            // live in the separate "com.dorvitor.english.AudioActivity" file.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                // Restores the first visible row and its pixel offset that saveListPosition
                // stored; with nothing stored, 0 and 0 show the top of the list.
                getListView().setSelectionFromTop(index, top);
            }
            // initialLoad is true only for a fresh, not restored, creation. It starts track 0
            // once, when the service is idle on a different playlist, and is then
            // cleared.
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean differentPlaylist = !this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isIdle() && differentPlaylist) {
                    playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the shuffle-on icon; SEQUENTIAL and any other order show it off. A null
     * order throws in the switch, and a missing indicator view is skipped.
     */
    void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    return;
            }
        }
    }

    /**
     * Applies a play order to this screen's playlist and the service's playlist, updates the icon,
     * persists the order as PLAYLIST_MODE and shows an optional toast.
     */
    private void setPlaylistMode(PlayOrder playOrder, String toast) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                // Each switch to SHUFFLE reshuffles this screen's playlist.
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.setPlayOrder(playOrder);
            // A service playlist that is the same playlist as this screen's is not shuffled a
            // second time. A different one is, and so is any service playlist when this screen has
            // none.
            if (playOrder == PlayOrder.SHUFFLE && (this.playlist != null ? !svcPlaylist.isSamePlaylist(this.playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name, which getPlaylistMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS have their own icons, and OFF or any other value shows the off
     * icon. A null mode throws in the switch.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    return;
            }
        }
    }

    /**
     * Unlike the play order, repeat is set on the service itself rather than on its playlist, as
     * well as on this screen's playlist. It is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the single cached toast gets the new text and is
     * shown again, so repeated calls reuse one toast.
     */
    private void showToast(String toast) {
        if (toast != null && toast.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and
     * this screen's playlist is the service's; play shows otherwise. Each button is looked up once
     * and then cached.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playing2 = false;
        if (playing && isPlaylistActive()) {
            playing2 = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service holds a local file for the given URI.
    boolean isCached(String uri) {
        // With no cache service reference, or a null or empty URI, the result is false without
        // touching the file system.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes the given index current, hands this screen's playlist to the service, and starts
     * playback there by intent with TRACK_INDEX.
     */
    private void playTrack(int track) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(track);
        }
        // The item comes from the list adapter, so updateList must have set an adapter before this
        // runs.
        AudioItem item = (AudioItem) getListAdapter().getItem(track);
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svcIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", track);
            startService(svcIntent);
            // Dropping the cached title view makes refreshPlaybackUi set the title from the
            // service's now-playing text again.
            this.trackTitleView = null;
            // When not yet bound, the start intent is also used to bind and bindRequested stops
            // onStart from binding twice. When already bound, the controls refresh at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(svcIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track when it is the same list.
    void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service already holds this exact playlist object, there is no index to
                // carry over and only the player state is copied.
                if (svcPlaylist != this.playlist) {
                    // A service playing a different playlist is left alone entirely, and the
                    // method returns before setPlaylist.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // If the service's index is -1 or does not point at the item actually
                    // playing in the new list, the playing item is searched for in the new list,
                    // first as an item and then by URI. With nothing playing the index stays -1.
                    if (!newPlaylist.isValidIndex(index) || !AudioItem.isSame(newPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Example: the service is on index 4, but the reloaded list has that track at
                    // 2. isSame fails, indexOf finds 2, and the new list's current index becomes
                    // 2. An index of -1 leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refresh();
        }
    }

    private void setTotalTime(String label) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(label);
        }
    }

    void setCurrentTime(String label) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(label);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the receivers' placeholder checks
     * always see the latest title.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
     * save it to the playlist file, showing the spinner meanwhile. If the builder returns null, a
     * toast shows and the list refreshes with the old playlist.
     */
    final void expandPlaylist() {
        boolean scheduled;
        Intent svcIntent = new Intent("com.dorvitor.english.Audio63478.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63478_PlaylistManager.class);
        // Same id, owner and modes as the playlist built in onCreate, but without tracks. It is
        // published as the manager's current playlist before the expand request is sent.
        Playlist tempPlaylist = new PlaylistBuilder(this).setId("Audio63478/playlist_470565_492409_63478").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (tempPlaylist != null) {
            Audio63478_PlaylistManager.setCurrentPlaylist(tempPlaylist);
            scheduled = true;
        } else {
            scheduled = false;
        }
        if (scheduled) {
            svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63478_track_files);
            svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63478_track_titles);
            svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63478_track_descriptions);
            svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63478_track_types);
            svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", FILE_PLAYLIST_DEFAULT);
            svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(svcIntent);
            showProgressAction();
            return;
        }
        Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        updateList(getListView());
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file with OFF as the default. valueOf throws
     * on a stored name that is not a RepeatMode and never returns null, so the fallbacks below run
     * only if getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default and the
     * playlist, then the service, as fallbacks.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            playOrder = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
     * Stores the first visible row and its top pixel offset for updateList to restore, plus the
     * playlist's player state and current index. With no child views, the top offset is stored as
     * 0.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = topView == null ? 0 : topView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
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
     * True only when there is a service reference and its playlist isSamePlaylist as this
     * screen's. The receivers, buttons and menus use it to tell whether the service is playing
     * this list.
     */
    final boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds a plain-text share intent. A prepared service supplies its now-playing text wrapped
     * in listening_to, skipped when empty or the no-track placeholder, plus the current URI when
     * it may be shared. Otherwise the playlist's current item goes through describeItem, and with
     * neither the text names the screen title.
     */
    private Intent createShareIntent() {
        String item = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String title = this.audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                item = getString(R.string.listening_to, new Object[]{title});
            }
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
                if (item.length() > 0) {
                    item = item + " ";
                }
                item = item + currentItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            item = describeItem(this.playlist.getCurrentItem());
        }
        if (item.length() == 0) {
            item = getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeId)});
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, item);
        return intent;
    }

    /**
     * Puts the indeterminate progress view on the refresh item. If the menu is not built yet,
     * progressPending defers it until onCreateOptionsMenu.
     */
    private void showProgressAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Clears the spinner and any deferred request for it, even when the menu item does not exist.
     */
    final void hideProgressAction() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is disabled unless this screen's
     * playlist is the active one. When the service is prepared, the bar gets the duration as its
     * maximum and the current position, and both time labels are set; -1 from getPosition or
     * getDuration shows 0:00. A fresh seek-bar listener is attached on each call.
     */
    final void refreshPlaybackUi() {
        // Always looked up again, so a seekBar nulled in onStop is restored here.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is filled from the service only when no title view is cached,
                    // which playTrack and onStop arrange by nulling it.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position2 = this.audioService.getPosition();
                    if (position2 != -1) {
                        this.seekBar.setProgress(position2);
                        setCurrentTime(TimeFormatter.format(position2));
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
                    if (this.audioService.isPlaying()) {
                        // The first progress update runs one second later, and only while the
                        // service is playing.
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new AudioSeekBarListenerAlt(this));
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the save intent is sent.
     */
    final void savePlaylist() {
        Intent svcIntent = new Intent("com.dorvitor.english.Audio63478.PlaylistManager.action.SAVE", null, this, Audio63478_PlaylistManager.class);
        svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", FILE_PLAYLIST_DEFAULT);
        Audio63478_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svcIntent);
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts at its current
                // index, or at 0 when there is no playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    svcIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    Analytics.sendEvent("Audio", "Play", "Audio63478");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, prev and next go to the service. Otherwise only
                // the screen's playlist index moves and the list redraws, without starting
                // playback; with no playlist, a toast shows.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter2 = (BaseAdapter) getListAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles from the stored order, so any order other than SEQUENTIAL turns
                // shuffle off.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The menu item id carries the adapter position and the group picks the action. Groups 1, 2
     * and 3 map to the three RingtoneManager sound types. listOffset is added back to get the
     * playlist index.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = true;
        int index = item.getItemId();
        // An id of -1 does not name a row, so the superclass handles the item.
        if (index != -1) {
            int position = this.listOffset + index;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationSoundEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmSoundEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            // Shares the tapped row's description. An empty description falls back
                            // to the screen title, and a missing playlist or item shows a toast
                            // instead.
                            AudioItem tempItem = this.playlist.getItem(position);
                            if (tempItem != null) {
                                String subject = describeItem(tempItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.themeId)});
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The fetch itself starts when dialog 3 is prepared, which reads this
                            // pending item.
                            this.pendingInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem2 = this.playlist.getItem(position);
                        // Groups 11 and 12 download a cacheable, non-live item; 11 passes true and
                        // 12 false, both as startDownload's last argument and as AUTOPLAY. Without
                        // a cache service reference, the request goes as a DOWNLOAD intent
                        // instead.
                        if (audioItem2 != null && audioItem2.isCacheable() && !audioItem2.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem2.getUri(), false, true);
                            } else {
                                Intent svcIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem2.getUri());
                                svcIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(svcIntent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63478");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem3 = this.playlist.getItem(position);
                        if (audioItem3 != null && audioItem3.isCacheable() && !audioItem3.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem3.getUri(), false, false);
                                break;
                            } else {
                                Intent svcIntent2 = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent2.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem3.getUri());
                                svcIntent2.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                startService(svcIntent2);
                                break;
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem4 = this.playlist.getItem(position);
                        if (audioItem4 != null) {
                            // Cancelling needs a cache service reference; otherwise nothing
                            // happens.
                            this.audioCacheService.cancelDownload(audioItem4.getUri());
                            break;
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the row and log the same analytics event.
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63478");
                    break;
                case 15:
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63478");
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause (16) and stop (17) act only when the row is the current track of
                        // the playlist the service is playing, and both turn auto-resume off
                        // first.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        // Rewind (18): the playing row seeks to 0 and its cached position resets;
                        // any other row only resets the cached position, which needs the cache
                        // service. The list redraws only when one of these happened.
                        boolean refresh = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
                            }
                            refresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            BaseAdapter adapter3 = (BaseAdapter) getListAdapter();
                            if (adapter3 != null) {
                                adapter3.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem5 = this.playlist.getItem(position);
                        if (audioItem5 != null) {
                            if (this.audioCacheService != null) {
                                // Delete goes to the cache service reference, or as a DELETE
                                // intent when there is none.
                                this.audioCacheService.deleteFile(audioItem5.getUri());
                                break;
                            } else {
                                Intent svcIntent3 = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent3.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem5.getUri());
                                startService(svcIntent3);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean pendingInfo;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The player controls are inflated into the stub from music_controls; a stub that inflates
        // nothing is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated != null) {
                TextView text = (TextView) inflated.findViewById(R.id.track_title);
                if (text != null) {
                    // A parse failure is swallowed and leaves the layout's text color.
                    try {
                        text.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            } else {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        if (this.themeId == -1) {
            this.themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, this.themeId);
        }
        ListView list = getListView();
        // The row context menu is built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(list);
        this.backgroundView = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundView != null) {
            BackgroundImageLoader.load(this.backgroundView, getResources(), R.drawable.audio63478_background_image);
        }
        // Restores the track-info and title state so the info dialog can be refilled after
        // recreation; pendingInfo marks a fetch that was in progress at save time.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingInfo = this.pendingInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingInfo = false;
        }
        this.initialLoad = savedInstanceState == null;
        // When the manager is idle, this activity starts the work: an expandable playlist is
        // loaded from its file, and otherwise one is built in place and shown at once. When the
        // manager is busy, no new request is sent, and only the refresh flag and spinner are set.
        if (!Audio63478_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63478_track_types, R.array.Audio63478_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // Maximum age of the saved playlist: one day, or none while track info is shown.
                long ms = (this.showingTrackInfo || pendingInfo) ? 0L : 86400000L;
                Intent svcIntent = new Intent("com.dorvitor.english.Audio63478.PlaylistManager.action.LOAD", null, this, Audio63478_PlaylistManager.class);
                svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", FILE_PLAYLIST_DEFAULT);
                svcIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
                startService(svcIntent);
            } else {
                // Built without the manager, so no playlist file is read or saved for it.
                this.playlist = new PlaylistBuilder(this).setId("Audio63478/playlist_470565_492409_63478").setTracks(this, R.array.Audio63478_track_files, R.array.Audio63478_track_titles, R.array.Audio63478_track_descriptions, R.array.Audio63478_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
                updateList(list);
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio63478_track_types, R.array.Audio63478_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            if (Audio63478_PlaylistManager.isExpanding(this)) {
                showProgressAction();
            }
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Each entry's item id is the adapter position, not the playlist index;
        // onContextItemSelected adds listOffset back.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + this.listOffset;
        // Rows outside the playlist get no entries beyond what the superclass adds.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // Track info appears only for a real item. The other entries depend on the feature
                // switches, and the ringtone entry also needs telephony.
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory, 2 shows the track-info result, and 3 is the progress
     * dialog shown while fetching; cancelling 3 goes to CancelTaskListenerAlt2.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DismissFlagClickListenerAlt3(this)).setOnCancelListener(new DismissFlagCancelListenerAlt3(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new CancelTaskListenerAlt2(this));
                dialog = dialog2;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // The share intent is built when the menu is created, so it describes what was
                // playing at that moment.
                ShareActionProvider shareProvider = (ShareActionProvider) menuItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // The refresh item stays only when refreshPending is set, and a spinner requested earlier
        // is shown now that the item exists. Otherwise the item is removed and its reference
        // cleared.
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showProgressAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the timer, cancels a running info fetch with interruption, and drops the service and
     * background-image references once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        progressTimer.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        if (this.backgroundView != null) {
            this.backgroundView.setImageDrawable(null);
            this.backgroundView.setBackgroundDrawable(null);
            this.backgroundView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Plays the tapped row at its playlist index; a negative index is ignored.
        int position2 = this.listOffset + position;
        if (position2 >= 0) {
            playTrack(position2);
            Analytics.sendEvent("Audio", "Play", "Audio63478");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * The shuffle entries leave consumed false, so the item still passes to
     * ActionBarHelper.handleMenuItem and the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateList can return to it once the
                // rebuilt playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63478");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one they stay unconsumed and pass on to
                // the helpers.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService tempService = this.audioService;
                    // Scrolls to the service's current track, shifted by listOffset to a list row.
                    // Without a current track on this screen's active playlist, a toast says so.
                    if (isPlaylistActive() && tempService.getPlaylist().getCurrentIndex() != -1) {
                        getListView().setSelection(tempService.getPlaylist().getCurrentIndex() - this.listOffset);
                        consumed = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        return consumed || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills each field from the stored track info. An empty field hides its heading,
        // divider and text, and a missing title shows the no-title text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll view is moved only after the new text has been
                            // laid out.
                            scrollView.post(new ScrollToBottomRunnableAlt2(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Dialog 3 starts the fetch. Live streams go to RemoteTrackInfoTask with the URI,
            // assets to MetadataRetrieverTask with a file descriptor, and other items to
            // MetadataLoadTask with the URI.
            if (this.pendingInfoItem != null) {
                AudioItem item = this.pendingInfoItem;
                this.pendingInfoItem = item;
                boolean isStream = this.pendingInfoItem.getType().isLiveStream();
                if (isStream) {
                    RemoteTrackInfoTask rtiTask = new RemoteTrackInfoTask(new StreamInfoCallback7(this, item));
                    this.trackInfoTask = rtiTask;
                    rtiTask.execute(new String[]{item.getUri()});
                } else {
                    MetadataRetrieverTask mrtTask = null;
                    TrackInfoCallbackAlt4 callback = new TrackInfoCallbackAlt4(this, item);
                    if (item.isAsset()) {
                        mrtTask = new MetadataRetrieverTask(callback);
                        this.trackInfoTask = mrtTask;
                    }
                    if (mrtTask != null) {
                        try {
                            String fileName = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist folder; folder "audio"
                                // and URI "a.mp3" open "audio/a.mp3".
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            mrtTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoErrorRunnableAlt2(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask mlTask = new MetadataLoadTask(callback);
                        this.trackInfoTask = mlTask;
                        mlTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item to fetch, a toast runnable is posted and the error is sent to
                // analytics.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoToastRunnableAlt(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat entries that match the stored modes are
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu2 = repeat.getSubMenu();
            if (subMenu2 != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item2 = subMenu2.findItem(id);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // LifecycleTracker hears of a restart only for expandable playlists.
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, where it is applied once to the list view.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the pending fetch, the track-info fields, the spinner and refresh
     * flags and the title under the keys onCreate reads. The info dialog's scroll offset is read
     * live only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), this.themeId);
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already requested; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent svcIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered once per start; onStop unregisters and nulls it,
        // so the next onStart registers it again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio63478$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio63478$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio63478$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter3);
            }
        }
        // Updates the controls from whatever service reference is held; with none yet, the seek
        // bar is disabled.
        refreshPlaybackUi();
        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio63478_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinds even when the bind was only requested, then clears both flags so onStart binds
        // again.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up afresh, and the spinner is cleared
        // because the menu may not survive.
        this.trackTitleView = null;
        this.seekBar = null;
        hideProgressAction();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
