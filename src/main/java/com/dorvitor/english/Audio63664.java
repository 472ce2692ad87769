/*
 * Shows one fixed playlist as a list and controls its playback through a bound AudioService, with
 * separate services for playlist storage, audio caching and ringtones. At creation the playlist is
 * reused from Audio63664_PlaylistManager's static current playlist, requested from that service,
 * or built straight from resource arrays; a requested playlist arrives through the playlist
 * receiver. onStart binds the audio service and registers three broadcast receivers, and onStop
 * undoes both, so service updates reach the screen only between the two. Shuffle and repeat modes
 * live in a shared preferences file and are copied into both the activity's playlist and the
 * service's playlist whenever they change.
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
import android.content.SharedPreferences.Editor;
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

public class Audio63664 extends SherlockListActivity implements View.OnClickListener {
    private static boolean flagEnabled = true;
    /**
     * One helper shared by all instances; onCreate passes its shouldUseHomeAsUp answer into the
     * action bar setup.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private Audio63664$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    CacheSyncTask10 cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState while the dialog
     * shows and restored in onCreate.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings fill the track info dialog in onPrepareDialog; a null or empty one
     * hides that field's section, and all six survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3, saved as GettingTrackInfo so a recreated
     * activity can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled with interruption in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource track lists can be expanded by the playlist manager; such playlists
     * are loaded and saved through that service instead of being built directly.
     */
    private boolean playlistIsExpandable;
    /**
     * Set only on a fresh start; refreshList uses it to play the first track once.
     */
    boolean autoPlayPending;
    private boolean isChangingConfig;
    /**
     * List scroll state from the framework callbacks; onResume applies it once and then clears it.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; when false the item is removed.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to a list position to get a playlist index, and subtracted again when selecting a row.
     */
    private int listOffset;
    Playlist playlist;
    PlaylistLoader pendingRequest;
    /**
     * Looked up again by updateSeekBar and resetSeekBar and nulled in onStop, so it can be null
     * between those calls.
     */
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setStatusText, kept even when the title view is missing and saved across
     * recreation.
     */
    String statusText;
    /**
     * Bound playback service or null; callers check it or isServicePlaylist before use, and
     * onDestroy clears it.
     */
    AudioService audioService;
    private Audio63664$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    AudioCacheService audioCacheService;
    private Audio63664$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not resolved yet. onCreate fills it once from ActionBarHelper and keeps a value
     * restored across recreation.
     */
    int screenId = -1;
    private PlayerType playbackSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * serviceBound and serviceBinding together keep onStart and playTrackAt from binding twice;
     * onStop unbinds when either is set and resets both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers, so an entry that was not
     * added is also refused if its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    boolean blinkHidden = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * The same connection object is used for every bind and unbind, which unbindService requires.
     */
    private ServiceConnection audioServiceConnection = new ThirdPlaybackServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new AltCacheServiceConnection3(this);
    /**
     * Blinks the elapsed time while paused; startTimeBlink starts it, and stopTimeBlink and
     * onDestroy stop it.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new AltBlinkRunnable2(this));
    /**
     * Posted to the seek bar one second ahead by updateSeekBar while the service is playing.
     */
    Runnable seekBarUpdater = new ProgressUpdater10(this);

    /**
     * Formats a position for the time labels, in the same units the service reports for the seek
     * bar.
     */
    static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Builds the share line for one item: the title plus a parenthesised list of whichever of
     * artist, album and year are non-empty, then the URI when the item asks for it to be shared,
     * all wrapped in the listening_to string. With title T, artist A, no album and year Y, the
     * inner text is T (A, Y).
     */
    private String getNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && text.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }

                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }

                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }

                // Parentheses appear only when at least one detail exists; a title alone stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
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

                    text = details + ")";
                }

                // The URI follows after a space, since the title is non-empty on this path.
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.getUri();
                }
            } else {
                // Without a title the URI stands in, or an empty string when the URI is empty too.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // Wrapped in listening_to even when the inner text is empty.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Asks SetRingtoneService to install a playlist item as the ringtone, notification or alarm
     * sound named by a RingtoneManager type. Checks run in this order: external storage mounted, a
     * playlist present, a valid index, not a live stream, and telephony for the ringtone type. The
     * first failure shows a long toast and stops. The service reports its outcome as broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtoneSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range index becomes null and leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type travel to the service
                        // as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the activity's playlist in the list, restores the saved scroll position and, once per
     * fresh start, begins playback. Does nothing when the list view is null.
     */
    private void refreshList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls swap the playlist into the existing
            // one, which is cast to PlaylistAdapter.
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63664));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(MODE_PRIVATE) is this activity's private file, separate from the
            // "com.dorvitor.english.AudioActivity" file that holds the shuffle and repeat modes.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Reads back the first visible row and its pixel offset written by
                // saveListPosition; with nothing saved, the list goes to the top.
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only if the service is idle and not on this playlist.
                // Playback of this same playlist is left alone.
                if (this.audioService.isIdle() && !isServicePlaylist) {
                    this.playTrackAt(0);
                }

                // Cleared even when playback did not start, so auto-play is tried once. It stays
                // pending only while the playlist or the service is still missing, leaving it for
                // a later refresh.
                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Static entry point the receivers use to reach the private refreshList.
     */
    static void refreshListFor(Audio63664 audio, ListView listView) {
        audio.refreshList(listView);
    }

    /**
     * Picks the shuffle icon for the mode; any value other than SHUFFLE shows the off icon, and a
     * missing indicator view is skipped.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }

    }

    /**
     * Applies a play order to the activity's playlist, the service's playlist, the indicator and
     * the PLAYLIST_MODE preference, then toasts the message if it is non-empty.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(playOrder);
            // Turning shuffle on reshuffles right away; going back to sequential does not reorder
            // anything here.
            if (playOrder == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(playOrder);
            // The service's playlist is shuffled too unless it isSamePlaylist with the activity's;
            // with no activity playlist it is always shuffled.
            if (playOrder == PlayOrder.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSamePlaylist(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(playOrder);
        SharedPreferences preferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name so getShuffleMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }

    }

    /**
     * Same pattern as setShuffleMode for repeat modes, stored under REPEAT_MODE; here the service
     * receives the mode directly rather than through its playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already showing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Exactly one of play and pause is visible: pause shows only while playing and the service
     * plays this screen's playlist. A service playing another playlist still leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isServicePlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            // Button lookups are kept after the first success; a missing button is looked up again
            // on the next call.
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    static boolean isPlayRefreshEnabled() {
        return true;
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for that URI.
     */
    static boolean isCached(Audio63664 audio, String uri) {
        return audio.audioCacheService != null && uri != null && uri.length() > 0
                && new File(audio.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Makes index the current track and asks the service to play it. The list adapter must already
     * be set, since its item at index is checked first; with no item or no bound service, only the
     * playlist's index moves, if a playlist exists.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        if ((AudioItem) this.getListAdapter().getItem(index) != null && this.audioService != null) {
            // The service receives this playlist and has auto-resume turned off before the play
            // intent is sent with TRACK_INDEX.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the stored title view makes the next updateSeekBar reload the now-playing
            // text into the status line.
            this.trackTitleText = null;
            // The play intent doubles as the bind intent when not yet bound; when already bound,
            // the seek bar is refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * Hands a newly loaded playlist to the service without losing the service's place in it. If
     * the service holds a different object that is not the same playlist, nothing changes and the
     * service keeps its own. Otherwise the service's current track is located in the new playlist,
     * its player state copied, and the new playlist installed. Example: the service is on index 3,
     * and the new list holds a different item at 3 but the service's item at 5, so 3 fails the
     * check and indexOf gives 5.
     */
    static void syncServicePlaylist(Audio63664 audio, Playlist playlist) {
        if (audio.audioService != null && playlist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != audio.playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it points at the service's
                    // current item in the new playlist. Otherwise the item is searched in the new
                    // playlist, first as an item and then by URI. A result of -1 leaves the current
                    // index unchanged.
                    if (!playlist.isValidIndex(index) || !AudioItem.isSame(playlist.getItem(index), audio.audioService.getCurrentItem())) {
                        AudioItem item = audio.audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Runs whenever the service holds any playlist, including when it holds this very
                // object.
                playlist.setPlayerState(audio.audioService.getState());
            }

            // Also reached when the service has no playlist yet, which simply installs the new
            // one.
            audio.audioService.setPlaylist(playlist);
            audio.audioService.refresh();
        }
    }

    static void showPlayingButtons(Audio63664 audio, boolean playing) {
        audio.updatePlayPauseButtons(playing);
    }

    /**
     * Looks up the total-time label lazily and skips the update when it is absent.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    static boolean isPositionLoggingEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, and every caller in this class passes one of the three types.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    static boolean isNowPlayingUpdateEnabled() {
        return true;
    }

    static AudioItem clearTrackInfoItem(Audio63664 audio) {
        audio.trackInfoItem = null;
        return null;
    }

    /**
     * Records the text first, so it is saved with the instance state even when the title view is
     * missing, then writes it to the lazily found view.
     */
    final void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }

    }

    static boolean isCacheUpdateEnabled() {
        return false;
    }

    static int resetTrackInfoScroll(Audio63664 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A playlist
     * built without tracks, carrying this screen's id, the persisted modes and the owner, is
     * published as the manager's current playlist before the EXPAND request starts, and the
     * service saves it afterwards. PLAYLIST_EXPANDED or ERROR comes back to the playlist receiver.
     * If the builder returns null, a toast appears and the existing playlist is shown again.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63664.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio63664_PlaylistManager.class);
        Playlist newPlaylist = (new PlaylistBuilder(this)).setId("Audio63664/playlist_470565_492409_63664")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(this.getShuffleMode())
                .setRepeatMode(this.getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        if (newPlaylist != null) {
            Audio63664_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63664_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63664_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63664_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63664_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63664_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }

    }

    static TrackInfoTask clearTrackInfoTask(Audio63664 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF; valueOf throws on a stored name that is
     * not a RepeatMode. The fallback to the playlist, then the service, then OFF is reached only
     * when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same scheme for the play order under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences preferences = this.getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            playOrder = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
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
     * Stores the list scroll position as the first visible row and its top pixel offset, read back
     * by refreshList. Example: row 5 shown with its top 12 pixels above the list edge saves 5 and
     * -12; a list with no child rows saves top 0. Player state and current track are saved
     * alongside when a playlist exists.
     */
    private void saveListPosition() {
        int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        View firstChild = this.getListView().getChildAt(0);
        int top;
        if (firstChild == null) {
            top = 0;
        } else {
            top = firstChild.getTop();
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    static void showCurrentTime(Audio63664 audio, String text) {
        audio.setCurrentTimeText(text);
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist with this screen's; false
     * while unbound or before the playlist exists.
     */
    final boolean isServicePlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Stops the blink and makes the elapsed time visible again, since a blink can leave it hidden;
     * nothing happens until the time label has been looked up.
     */
    static void stopTimeBlink(Audio63664 audio) {
        if (audio.timeBlinker != null && audio.currentTimeText != null) {
            audio.timeBlinker.stop();
            audio.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Having no TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the text/plain share intent. A prepared service supplies its now-playing text, unless
     * that equals the no-track text, plus the item URI when the item asks for sharing; otherwise
     * the activity playlist's current item is described. Empty text falls back to listening to the
     * screen title.
     */
    private Intent buildShareIntent() {
        String text = "";
        if (this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.getNowPlayingText(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0
                ? this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.screenId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view, or, before the options menu
     * exists, sets a flag so onCreateOptionsMenu does it later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }

    }

    /**
     * Puts the seek bar and elapsed time back to zero, looking up the seek bar first if needed.
     */
    static void resetSeekBar(Audio63664 audio) {
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }

        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }

        audio.setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start a spinner for a
     * finished job.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenActionReady = false;
    }

    /**
     * Refreshes the seek bar and time labels from the service, finding the seek bar again each
     * time because onStop nulls it. The bar is enabled only when the service plays this screen's
     * playlist. Then a prepared player sets max to the duration and progress to the position, with
     * -1 shown as 0:00, and a playing one schedules seekBarUpdater one second later. An unprepared
     * player leaves the bar at 0.
     */
    final void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // A null title view means playTrackAt or onStop dropped it, so the status line
                    // is reloaded from the service.
                    if (this.trackTitleText == null) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListener13(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published to the manager before the SAVE request starts, because the request
     * itself carries only the file name; the receiver takes no action on the resulting
     * PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63664.PlaylistManager.action.SAVE", null, this, Audio63664_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63664_playlist.json");
        Audio63664_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    static void startTimeBlink(Audio63664 audio) {
        if (audio.timeBlinker != null) {
            audio.timeBlinker.start();
        }
    }

    /**
     * Both indicators follow the persisted preferences, not the playlist's own modes.
     */
    static void updateIndicators(Audio63664 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Static access to playTrackAt for code outside this class, always starting at index 0.
     */
    static void playFirstTrack(Audio63664 audio) {
        audio.playTrackAt(0);
    }

    static boolean clearAutoPlay(Audio63664 audio) {
        audio.autoPlayPending = false;
        return false;
    }

    static PlaylistLoader clearPendingRequest(Audio63664 audio) {
        audio.pendingRequest = null;
        return null;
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
     * Handles the transport buttons and the two mode indicators. Previous and next go to the
     * service only when it plays this playlist; otherwise they just move this playlist's cursor
     * and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play resends the playlist and its current index, or 0 when there is no playlist,
                // so pressing play also switches the service to this screen's playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Analytics.sendEvent("Audio", "Play", "Audio63664");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service as action intents whether or not it plays this
                // playlist.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isServicePlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The toggle reads the persisted mode, not the playlist's.
                if (this.getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = this.getRepeatMode();
                // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new
                // mode.
                switch (repeatMode) {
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
     * Runs a context menu action. The item id carries the list row, turned into a playlist index
     * by adding listOffset, and the group id picks the action: 1 to 4 set sounds or share, 6
     * fetches track info, 11 to 13 download or cancel, 14 and 15 play, 16 to 18 pause, stop or
     * rewind the current track, and 19 deletes the cached file. Unknown groups and an id of -1 go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            int index = this.listOffset + itemId;
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        this.setRingtoneSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        this.setRingtoneSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        this.setRingtoneSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            // Shares the long-pressed item rather than the playing one;
                            // getNowPlayingText's URI rule applies.
                            AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                String text = this.getNowPlayingText(shareItem);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, this.screenId)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(index);
                        if (infoItem != null) {
                            infoItem.getType().isLiveStream();
                            this.trackInfoItem = infoItem;
                            // showDialog(3) leads to onPrepareDialog, which starts the fetch for
                            // the item stored just above.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        // Only cacheable, non-live items download. A bound cache service is called
                        // directly; otherwise a DOWNLOAD intent starts the service, with AUTOPLAY
                        // true in this group and false in group 12.
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", downloadItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            Analytics.sendEvent("Audio", "Play", "Audio63664");
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(downloadItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", downloadItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; while it is unbound the request is
                    // dropped.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null) {
                            this.audioCacheService.cancelDownload(downloadItem.getUri());
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63664");
                    break;
                case 15:
                    this.playTrackAt(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63664");
                    break;
                case 16:
                    // Pause and stop act only when the pressed row is the current track of the
                    // playlist the service is playing; other rows are ignored.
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
                        boolean positionReset;
                        // Rewinding the playing track seeks the player to 0 and zeroes its cached
                        // position; any other row only zeroes the cached position, which needs the
                        // cache service. The rows are redrawn only when a position was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setPosition(this.playlist.getItemUri(index), 0);
                            }

                            positionReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setPosition(this.playlist.getItemUri(index), 0);
                            positionReset = true;
                        } else {
                            positionReset = false;
                        }

                        if (positionReset) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem cachedItem = this.playlist.getItem(index);
                        if (cachedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(cachedItem.getUri());
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", cachedItem.getUri());
                                this.startService(intent);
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
     * Inflates the layout and controls, wires the buttons, restores the saved fields and obtains
     * the playlist in one of three ways: from the manager's static current playlist, by a LOAD
     * request for an expandable playlist, or by building it straight from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own id instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) controls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // An IllegalArgumentException from parsing is swallowed, leaving the
                        // default text color.
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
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

        Analytics.startSession(this);
        if (this.screenId == -1) {
            this.screenId = ActionBarHelper.getThemeId(this);
        }

        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            ActionBarHelper.setupActionBar(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, supportActionBar, this.screenId);
        }

        ListView listView = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio63664_background_image);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is true when a fetch was under way or the dialog was showing;
            // either case switches the max age below to 0.
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh start, not a recreation, auto-plays.
        this.autoPlayPending = savedInstanceState == null;
        // With no playlist in the manager yet, an expandable playlist is requested from the
        // manager service and arrives through the playlist receiver, while a plain one is built
        // and shown immediately.
        if (Audio63664_PlaylistManager.getCurrentPlaylist() == null) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63664_track_types, R.array.Audio63664_track_files);
            if (this.playlistIsExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                this.needRefreshAction = true;
                // Only reuse a saved playlist younger than a day unless track info is being restored
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent intent = new Intent("com.dorvitor.english.Audio63664.PlaylistManager.action.LOAD", null, this, Audio63664_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63664_playlist.json");
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                this.startService(intent);
            } else {
                this.playlist = (new PlaylistBuilder(this)).setId("Audio63664/playlist_470565_492409_63664")
                        .setTracks(this, R.array.Audio63664_track_files, R.array.Audio63664_track_titles,
                                R.array.Audio63664_track_descriptions, R.array.Audio63664_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(this.getShuffleMode())
                        .setRepeatMode(this.getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                this.refreshList(listView);
            }
        } else {
            // The manager still holds a playlist, so it is reused directly. On a fresh start the
            // expandable flags are recomputed; on recreation the saved values stand.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio63664_track_types, R.array.Audio63664_track_files);
            }

            this.playlist = Audio63664_PlaylistManager.getCurrentPlaylist();
            this.refreshList(listView);

            // An expansion still running shows its spinner again.
            if (Audio63664_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);
        // The rotation is read once per creation.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

    }

    /**
     * Builds the long-press menu for a row whose playlist index is valid. Items use the row
     * position as their id, which onContextItemSelected turns back into an index by adding
     * listOffset; the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // An item that cannot be fetched gets the generic header and no track-info entry,
                // but the other entries still appear.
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

            if (this.shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Creates dialog 0 from DialogFactory, dialog 2 showing track details, and dialog 3, an
     * indeterminate progress dialog used while track details load. Dialog 2's view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener5(this))
                        .setOnCancelListener(new DismissOnCancelListener4(this))
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CacheSyncCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built now, so it describes the track as of menu creation.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(this.buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker, cancels a running metadata task and drops the references to the service,
     * the item and the background image.
     */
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

    /**
     * Tapping a row plays it; a negative index is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = this.listOffset + position;
        if (index >= 0) {
            this.playTrackAt(index);
            Analytics.sendEvent("Audio", "Play", "Audio63664");
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles the action bar items. Shuffle items stay unhandled after setting the mode, and
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63664");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                this.startActivity(this.buildShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(PlayOrder.SHUFFLE, null);
                // handled stays false, so the item is also offered to ActionBarHelper and the
                // superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                AudioService service = this.audioService;
                if (service != null && this.playlist != null && this.playlist.isSamePlaylist(service.getPlaylist())
                        && this.playlist.getCurrentIndex() != -1) {
                    // Scrolls to the current track's row, turning the playlist index back into a
                    // list position.
                    this.getListView().setSelection(this.playlist.getCurrentIndex() - this.listOffset);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items go to the shared ActionBarHelper items first, then to the superclass.
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so refreshList can restore it later.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        this.saveListPosition();
        this.isChangingConfig = false;
    }

    /**
     * Fills dialog 2 from the stored trackInfo fields, and for dialog 3 starts the task that
     * fetches them. Each section of dialog 2 is shown only when its text is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The fields are applied only while showingTrackInfo is set and the dialog view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        // A missing title shows a placeholder, while the other fields hide their
                        // heading, divider and text instead.
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue so it runs after the dialog's
                            // current layout pass.
                            scrollView.post(new ScrollToPositionRunnable10(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are queried remotely by URI; other items read metadata from an
                // asset file descriptor or from the URI.
                if (item.getType().isLiveStream()) {
                    this.trackInfoItem = item;
                    AltShowTrackInfoListener shoutcastListener = new AltShowTrackInfoListener(this, item);
                    RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(shoutcastListener);
                    this.trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.getUri()});
                } else {
                    this.trackInfoItem = item;
                    TrackInfoMetadataCallback listener = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        MetadataRetrieverTask assetTask = new MetadataRetrieverTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = item.getUri();
                            String folder = (this.playlist != null) ? this.playlist.getFolder() : null;
                            // The asset path joins the playlist folder and file name with a slash,
                            // so folder f and name n give f/n; a null or empty folder leaves just
                            // n.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A file that cannot be opened clears the task and the item, and an
                            // error runnable is posted to the handler.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoErrorRunnable10(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask streamTask = new MetadataLoadTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // With no item to describe, a toast runnable is posted and the error is tracked.
                if (this.handler != null) {
                    this.handler.post(new TrackInfoToastRunnable(this));
                }

                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the persisted modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Restarts are reported to the tracker only for expandable playlists.
        if (this.playlistIsExpandable) {
            LifecycleTracker.onRestart();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Applies the list state restored in onRestoreInstanceState once and clears it, so later
     * resumes keep the current scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        this.isChangingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll, the track-info fields, the menu flags and the status text. The
     * dialog's scroll offset is read and written only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless it is already bound or binding, registers the service,
     * ringtone and playlist receivers if they are not registered, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.screenId);
        this.playbackSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // PLAYER_TYPE 0 is the same value that onClick sends with play.
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio63664$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Audio63664$SetRingtoneReceiver(this);
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio63664$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync task, unbinds, and unregisters the receivers, nulling
     * their fields so onStart registers fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio63664_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The stored views are dropped so the next lookups use the current layout, and the spinner
        // is hidden.
        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
