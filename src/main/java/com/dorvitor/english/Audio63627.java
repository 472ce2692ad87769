/*
 * Runs a list screen for one fixed audio playlist and keeps it in step with a bound AudioService,
 * which does the actual playback. In onCreate the playlist is either built at once from four
 * resource arrays or requested from Audio63627_PlaylistManager, whose broadcasts later hand over
 * the loaded or expanded list through PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers; onStop saves an expandable list, unbinds and unregisters them. Button
 * taps and menu picks reach the service as start-service intents. The service reports state,
 * position, now-playing text and errors back through AudioServiceReceiver, which drives the seek
 * bar, the time labels, the play/pause buttons and the title. Shuffle and repeat modes are kept in
 * shared preferences and copied into both the screen's playlist and the service.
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
 * The activity is its own click listener: onCreate registers it on the play, pause, prev and next
 * buttons and on the shuffle and repeat indicator boxes, and onClick tells them apart by view id.
 */
public class Audio63627 extends SherlockListActivity implements View.OnClickListener {

    private static boolean startupFlag = true;

    /**
     * The screen's fixed flag, read by its service connections.
     */
    static boolean isStartupFlag() {
        return startupFlag;
    }

    /**
     * Static, so every instance of this screen shares it. onCreate asks it whether the action bar
     * should show the home-as-up affordance before handing that answer to
     * ActionBarHelper.setupActionBar.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * Non-null only while registered. onStart creates and registers it when the field is null, and
     * onStop unregisters it and nulls the field, so each start registers a fresh receiver and a
     * stop never unregisters one twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When set, onStop cancels it with interruption and clears the field, so a stopped screen
     * leaves no load running.
     */
    private CacheSyncTask4 loadTask;

    /**
     * Added to adapter row positions to turn them into playlist indexes, and subtracted again when
     * scrolling to the current track. With an offset of 1, list row 4 maps to track 5 and track 5
     * maps back to row 4.
     */
    private int listOffset;
    /**
     * True when the track resource arrays describe a list that the playlist manager must expand.
     * It decides whether onStop saves the list and whether onRestart notifies LifecycleTracker,
     * and it survives recreation through the saved-state bundle under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * The track-info dialog's scroll offset and text fields. onSaveInstanceState writes them into
     * the bundle and onCreate reads them back, so onPrepareDialog can refill dialog 2 after the
     * screen is recreated, for example after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated by onCreateDialog for id 2 and read by onPrepareDialog and onSaveInstanceState. It
     * stays null until that dialog has been created once, and every reader checks it for null.
     */
    private View trackInfoView;
    /**
     * The metadata lookup in flight, if any. onPrepareDialog for id 3 stores the task it starts
     * here, and onDestroy cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The track whose info is being fetched. Group 6 of the context menu sets it before
     * showDialog(3), and onPrepareDialog reads it to pick the lookup. It is saved as
     * GettingTrackInfo, so a recreated screen knows a lookup was under way and loads the playlist
     * with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * When true, onPrepareDialog fills the dialog 2 views from the trackInfo fields; when false,
     * it leaves them untouched.
     */
    boolean showingTrackInfo;

    /**
     * True only after a fresh create with no saved bundle. updateListAdapter uses it for a
     * one-time auto-play check and then clears it.
     */
    boolean initialLoad;
    /**
     * Carries the list view's own scroll state from onRestoreInstanceState to onResume, which
     * applies it once and drops it.
     */
    private Parcelable listState;
    /**
     * The refresh action while the options menu includes it, otherwise null. showRefreshProgress
     * needs it in order to swap in the spinner layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * replays the request once refreshMenuItem is found, and hideRefreshProgress clears the flag.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper.getThemeId.
     */
    int themeId = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast. It is created on first use with empty text and relabelled for
     * each later message, so each message updates the same toast.
     */
    private Toast toast = null;

    /**
     * Follows the same lifecycle as playlistManagerReceiver: it is registered in onStart when
     * null, then unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Per-feature switches for the track context menu. Each of the first three gates both adding
     * its item in onCreateContextMenu and acting on it in onContextItemSelected, and the ringtone
     * item also needs telephony. shareEnabled gates the per-track share item, while
     * shareMenuEnabled gates the share action in the options menu. With the values given here,
     * only the share items and the always-present track-info item appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is being built, so it is bound to the main looper. The runnables
     * that onPrepareDialog posts therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read at the end of onCreate; -1 until then or when no default display
     * is returned.
     */
    private int displayRotation = -1;
    /**
     * Set by onRetainNonConfigurationInstance during a configuration change and cleared again by
     * each onPause.
     */
    private boolean retainingConfig;

    /**
     * The list this screen shows. It can be a different object, or a different playlist, from the
     * one the service holds. isPlayingCurrentPlaylist compares the two, and many controls act on
     * the service only when they match.
     */
    Playlist playlist;
    PlaylistLoader pendingLoader;
    /**
     * The blink phase, read and flipped only by BlinkVisibilityRunnable.
     */
    boolean blinkHidden = false;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and a stop clears the
     * title only when this text is not the no_track placeholder.
     */
    String statusText;
    /**
     * Null until a service connection supplies it, and nulled in onDestroy. bindService completes
     * asynchronously after onStart returns, so every use checks it for null first.
     */
    AudioService audioService;
    private ServiceConnection audioConnection = new PlaybackServiceConnection4(this);
    private ServiceConnection playlistConnection = new CacheServiceConnection10(this);
    /**
     * May be null. Cache actions then fall back to start-service intents sent to
     * AudioCacheService, and actions that have no such fallback, like cancelling a download, are
     * skipped.
     */
    AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * bindRequested marks a bindService call already made, so onStart and playTrack do not bind a
     * second time. onStop unbinds when either flag is set and then clears both.
     */
    boolean serviceBound = false;
    boolean bindRequested = false;
    boolean audioCacheServiceBound;

    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so that
     * onStart finds them again. playTrack also nulls trackTitleView, which makes the next
     * updateSeekBar reset the title from the service.
     */
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    SeekBar seekBar;
    /**
     * Started while the service is paused. It is stopped on Preparing, Playing and Stopped, and
     * each of those stops forces the time view visible again so it is not left hidden halfway
     * through a blink.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkVisibilityRunnable(this));
    /**
     * updateSeekBar posts this one second ahead on the seek bar, but only while the service
     * reports that it is playing.
     */
    Runnable progressRunnable = new PlaybackProgressTicker(this);

    /**
     * When both buttons exist, updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * onDestroy clears both of its drawables and nulls the field, so the view no longer holds on
     * to the background image.
     */
    private ImageView backgroundImage;

    /**
     * Builds the share label for an item. A titled item gives the title followed by a
     * parenthesised list of its non-empty album, artist and year, in that order; an untitled item
     * gives its URI alone. For example, title "Intro" with only album "Book 2" set gives "Intro
     * (Book 2)", and the result is always wrapped in the listening_to string.
     */
    private String getTrackLabel(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            message = audioItem.getTitle();
            if (message != null && message.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                // When the item allows its URI to be shared, the URI follows the label after a
                // single space, for example "Intro (Book 2) " followed by the URI.
                if (audioItem.shouldShareUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.getUri();
                }
            } else {
                // Items without a title fall back to their URI, or to an empty string when the URI
                // is also empty. The shouldShareUri step is skipped on this path because the URI
                // already forms the whole label.
                String url = audioItem.getUri();
                if (url != null && url.length() > 0) {
                    message = audioItem.getUri();
                } else {
                    message = "";
                }
            }
        }
        // A null item reaches this line with an empty argument, so the result still contains the
        // listening_to template text.
        return getString(R.string.listening_to, message);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream and, for ringtones only, that the
     * device has telephony. Each failure shows its own long toast. On success the item, the
     * playlist folder and the ringtone type go to SetRingtoneService in one intent; its outcome
     * comes back as broadcasts to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(Audio63627.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds may still be set on a device without
                        // telephony; only TYPE_RINGTONE is refused here.
                        if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio63627.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(Audio63627.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serviceIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio63627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio63627.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps the playlist inside
     * it, so the list keeps the same adapter across reloads and expansions. It then restores the
     * scroll position that savePlaybackState stored in the activity's private preferences,
     * defaulting to row 0 at offset 0. Nothing happens when the list view is null.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63627));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int index = sharedPreferences.getInt("listIndex", 0);
                int top = sharedPreferences.getInt("listTop", 0);
                // Applied on every call, so the list returns to the row saved just before a
                // refresh once the expanded list arrives.
                getListView().setSelectionFromTop(index, top);
            }
            // Runs once, after a fresh create. If the service is idle on a different set of
            // tracks, playback starts at track 0 of this playlist; playback under way is left
            // alone. initialLoad is cleared only once both playlist and service exist, so an
            // unbound service defers the check to a later call.
            if (initialLoad && playlist != null && audioService != null) {
                Playlist trackList = audioService.getPlaylist();
                boolean sameTracks = playlist.isSamePlaylist(trackList);
                if (audioService.isIdle() && !sameTracks) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other mode show the "off" icon.
     */
    void updateShuffleIndicator(PlayOrder shuffleMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and, separately, to the service's playlist,
     * reshuffling each when the mode is SHUFFLE. It then updates the indicator, stores the mode
     * name under PLAYLIST_MODE and shows the toast when one is given. The menu passes null and
     * therefore gets no toast, while the indicator box passes a message.
     */
    private void setShuffleMode(PlayOrder shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist trackList = (audioService != null ? audioService.getPlaylist() : null);
        if (trackList != null) {
            trackList.setPlayOrder(shuffleMode);
            // The service's list is shuffled only when it is not the same playlist as the
            // screen's, or when the screen has no playlist. A shared list, already shuffled just
            // above, is therefore not shuffled a second time.
            if (shuffleMode == PlayOrder.SHUFFLE && (playlist != null ? !trackList.isSamePlaylist(playlist) : true)) {
                trackList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefs = sharedPreferences.edit();
            if (prefs != null) {
                // Stored as the enum constant's name, which getShuffleMode parses back with
                // valueOf.
                prefs.putString("PLAYLIST_MODE", shuffleMode.name());
                prefs.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their own icons; any other value shows the "off" icon.
     */
    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Unlike the shuffle mode, the repeat mode goes to the service itself and to the screen's
     * playlist, not to the service's playlist object. The indicator, the REPEAT_MODE preference
     * and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefs = sharedPreferences.edit();
            if (prefs != null) {
                prefs.putString("REPEAT_MODE", repeatMode.name());
                prefs.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A null or empty message shows nothing. Otherwise the shared short toast is created once with
     * empty text and then relabelled and shown for each message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio63627.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when the caller reports that playback is running and the
     * service's playlist is this screen's. Playback of another screen's list therefore leaves the
     * play button up. Both buttons are looked up lazily, because onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isAudioPlaying = false;
        if (isPlaying) {
            isAudioPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isAudioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isAudioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the given track has a downloaded copy in the audio cache.
    boolean hasCacheFile(String url) {
        // False when no cache service is bound or the URL is null or empty. Otherwise the file at
        // the path the cache service gives for that URL must exist.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Marks the position as current in the screen's playlist, hands that playlist to the service
     * and sends the play action carrying the index. When the service isn't bound yet, the play
     * intent is also used to bind; otherwise the seek bar is refreshed at once. The list adapter
     * must already be set, because the item is fetched from it. Nothing is sent without a service
     * reference.
     */
    void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem listItem = (AudioItem) getListAdapter().getItem(position);
        if (listItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio63627.this, audioService.getClass());
            playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes updateSeekBar read the now-playing text again
            // for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Moves a freshly loaded or expanded list into the service. If the service holds a different
     * object that is not the same playlist, the method returns without touching the service, so
     * playback of another list carries on. If it holds the same playlist in another object, the
     * loaded list takes over the service's current track and player state before replacing it. If
     * the service holds no playlist, the loaded list is set directly.
     */
    private void applyLoadedPlaylist(Playlist audioList) {
        if (audioService != null) {
            if (audioList != null) {
                Playlist serviceTrackList = audioService.getPlaylist();
                if (serviceTrackList != null) {
                    if (serviceTrackList != playlist) {
                        if (serviceTrackList.isSamePlaylist(audioList)) {
                            int serviceTrackIndex = serviceTrackList.getCurrentIndex();
                            int newTrackIndex = serviceTrackIndex;
                            // A service index of -1, or one whose item in the loaded list differs
                            // from the item now playing, is treated as stale, and the playing item
                            // is looked up in the loaded list instead. For example, with index 3
                            // but the playing item now at 5, the new index is 5.
                            if (!audioList.isValidIndex(serviceTrackIndex) || !AudioItem.isSame(audioList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                                AudioItem audioItem = audioService.getCurrentItem();
                                if (audioItem != null) {
                                    newTrackIndex = audioList.indexOf(audioItem);
                                    if (newTrackIndex == -1) {
                                        newTrackIndex = audioList.indexOfUri(audioItem.getUri());
                                    }
                                } else {
                                    newTrackIndex = -1;
                                }
                            }
                            // When the playing item cannot be found in the loaded list, the index
                            // is -1 and the loaded list keeps its own current index.
                            if (audioList.isValidIndex(newTrackIndex)) {
                                audioList.setCurrentIndex(newTrackIndex);
                            }
                        } else {
                            return;
                        }
                    }
                    // Copies the service's player state, so the new list reports the same state as
                    // the one it replaces.
                    audioList.setPlayerState(audioService.getState());
                }
                audioService.setPlaylist(audioList);
                audioService.refresh();
            }
        }
    }

    /**
     * Looks up and caches the total-time label on first use; nothing is shown when the layout
     * lacks it.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Caches the current-time label on first use; AudioServiceReceiver and updateSeekBar call this
     * on each position update.
     */
    void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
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
     * Builds a playlist with the same id, load mode, modes and owner as the one onCreate builds,
     * but without calling setTracks. It publishes this list through the manager's static slot,
     * then asks the manager to fill it from the four resource arrays and save it to the JSON file.
     * The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     * If build returns null, the existing list is shown again with an error toast.
     */
    final void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dorvitor.english.Audio63627.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63627_PlaylistManager.class);
        Playlist audioList = new PlaylistBuilder(this)
            .setId("Audio63627/playlist_470565_492409_63627")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (audioList != null) {
            // The list is shared through a static field on the manager rather than put in the
            // intent, and it is set before the intent is sent.
            Audio63627_PlaylistManager.setCurrentPlaylist(audioList);
            serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63627_track_files);
            serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63627_track_titles);
            serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63627_track_descriptions);
            serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63627_track_types);
            serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63627_playlist.json");
            serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(serviceIntent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The stored preference wins, and it defaults to OFF when nothing has been saved. The
     * playlist, the service and then OFF are consulted only when no preferences object comes back.
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL,
     * and then the playlist, the service and SEQUENTIAL only when no preferences object is
     * returned.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first visible row and its pixel offset. For example, row 12 scrolled up by 30 px
     * saves listIndex 12 and listTop -30, which updateListAdapter passes back to
     * setSelectionFromTop. When no rows are laid out, the offset is 0. The player state and
     * current index are also stored when a playlist exists.
     */
    private void savePlaybackState() {
        int listIndex = getListView().getFirstVisiblePosition();
        View childView = getListView().getChildAt(0);
        int listTop = (childView == null ? 0 : childView.getTop());
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putInt("listIndex", listIndex);
                sharedPrefsEditor.putInt("listTop", listTop);
                if (playlist != null) {
                    sharedPrefsEditor.putString("playerState", playlist.getPlayerState().name());
                    sharedPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * False whenever the service or the screen's playlist is null; otherwise the result is
     * whatever isSamePlaylist reports for the two lists.
     */
    final boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        isPlayingCurrentPlaylist = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        return isPlayingCurrentPlaylist;
    }

    /**
     * A missing TelephonyManager counts as telephony being present, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Prefers the service's now-playing text when the service is prepared, ignoring the no_track
     * placeholder, and appends the track URI when the item allows it. Without a prepared service
     * it labels the screen's current item through getTrackLabel. If both give nothing, it falls
     * back to the screen title. For example, a prepared service showing "Intro" with a shareable
     * URI gives listening_to("Intro"), a space, and then the URI.
     */
    private Intent createShareIntent() {
        String shareMessage = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                shareMessage = getString(R.string.listening_to, trackTitle);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.shouldShareUri()) {
                if (shareMessage.length() > 0) {
                    shareMessage += " ";
                }
                shareMessage += audioItem.getUri();
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                shareMessage = getTrackLabel(playlist.getCurrentItem());
            }
        }
        if (shareMessage.length() == 0) {
            shareMessage = getString(R.string.listening_to, ActionBarHelper.getTitle(Audio63627.this, themeId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        return shareIntent;
    }

    /**
     * Before the options menu exists, the request is parked in progressPending, and
     * onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a finished refresh is not replayed when
     * the menu is built later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again on every call, because onStop nulls it. The bar is enabled only
     * while the service plays this screen's list. When the service is prepared, the bar's maximum
     * is the duration and its progress is the position, and a -1 from the service shows as "0:00".
     * The change listener is reattached and the play/pause buttons are synced on every call.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is reset from the service only after playTrack or onStop has
                    // cleared the cached view, so an error or status text already shown is
                    // otherwise left alone.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playbackPosition = audioService.getPosition();
                    if (playbackPosition != -1) {
                        seekBar.setProgress(playbackPosition);
                        setTimeCurrent(TimeFormatter.format(playbackPosition));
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
                        // Queues the next tick one second (1000 ms) ahead; nothing is queued while
                        // paused or stopped.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new PlaybackSeekBarListenerAlt(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the screen's list through the manager's static slot and asks the manager to write
     * Audio63627_playlist.json. PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    final void savePlaylist() {
        Intent playlistIntent = new Intent("com.dorvitor.english.Audio63627.PlaylistManager.action.SAVE", null, Audio63627.this, Audio63627_PlaylistManager.class);
        playlistIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63627_playlist.json");
        Audio63627_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * LifecycleTracker is told before the superclass handles the back press.
     */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play hands the screen's playlist to the service and starts its current index, or index 0
     * without a playlist. Pause and stop are forwarded to the service. Each action needs the
     * service reference and does nothing without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio63627.this, audioService.getClass());
                    playIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    Analytics.sendEvent("Audio", "Play", "Audio63627");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio63627.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio63627.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service only when it plays this screen's list.
                // Otherwise they move only the screen's own current index and redraw the rows, or
                // show a toast when there is no list.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Audio63627.this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio63627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio63627.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio63627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as on, so a click while in such a mode
                // turns shuffle off.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Each click advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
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
                }
            }
        }
    }

    /**
     * The item id carries the adapter row, as set by onCreateContextMenu, and the group id picks
     * the action. The row plus listOffset gives the playlist index. An id of -1 and unknown groups
     * go to the superclass. Every listed group reports the item handled, even when its own guard
     * skips the action.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean handled = true;
        int position = menuItem.getItemId();
        if (position != -1) {
            position += listOffset;
            switch (menuItem.getGroupId()) {
                case 1: {
                    {
                        // The feature flag is checked again here as well as when the menu is
                        // built, and setAsRingtone validates the index itself.
                        if (ringtoneEnabled) {
                            setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                    }
                }
                case 2: {
                    {
                        if (notificationEnabled) {
                            setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                    }
                }
                case 3: {
                    {
                        if (alarmEnabled) {
                            setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                        }
                        break;
                    }
                }
                // Builds a plain-text send intent from getTrackLabel for the chosen row and starts
                // the chooser activity only when an item was found; a missing list or item shows a
                // toast instead.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = getTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ActionBarHelper.getTitle(Audio63627.this, themeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio63627.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio63627.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and opens dialog 3. onPrepareDialog for that id then starts the
                // lookup, and a null item opens nothing.
                case 6: {
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;
                    }
                }
                // Downloads a cacheable track that is not a live stream, either through the bound
                // cache service or, without one, through a DOWNLOAD intent to AudioCacheService.
                // Group 12 does the same, except that the third startDownload argument and the
                // AUTOPLAY extra are false there.
                case 11: {
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.getUri(), false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                    serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                Analytics.sendEvent("Audio", "Play", "Audio63627");
                            }
                        }
                        break;
                    }
                }
                case 12: {
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.getUri(), false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                    serviceIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    }
                }
                // Cancelling needs a bound cache service; there is no intent fallback here, so
                // nothing happens without one.
                case 13: {
                    {
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                        break;
                    }
                }
                // Groups 14 and 15 do the same thing: play the row and log the same analytics
                // event.
                case 14: {
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63627");
                    break;
                }
                case 15: {
                    playTrack(position);
                    Analytics.sendEvent("Audio", "Play", "Audio63627");
                    break;
                }
                // Pause, and stop in group 17, act only when the service plays this list and the
                // row is a valid index. The command goes to the service as a whole, not to the
                // chosen row.
                case 16: {
                    {
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio63627.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;
                    }
                }
                case 17: {
                    {
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio63627.this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;
                    }
                }
                // Rewinds a row. When the service plays this list, the service's current track
                // seeks to 0 and the cached position for the row's URI is reset as well. Otherwise
                // only the cached position is reset, which needs a cache service. The rows are
                // redrawn only when something changed.
                case 18: {
                    {
                        boolean updated = false;
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                updated = true;
                                if (cacheService != null) {
                                    cacheService.setPosition(playlist.getItemUri(position), 0);
                                }
                            } else if (cacheService != null) {
                                cacheService.setPosition(playlist.getItemUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                }
                // Deletes the row's cached file, either through the bound cache service or through
                // a DELETE intent to AudioCacheService when none is bound.
                case 19: {
                    {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteFile(audioItem.getUri());
                                } else {
                                    Intent serviceIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                    startService(serviceIntent);
                                }
                            }
                        }
                        break;
                    }
                }
                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the listeners, sets up the action bar and background, and
     * restores the track-info and refresh state from the bundle. It then obtains the playlist in
     * one of three ways. If the manager is already loading, it waits for the broadcast. If the
     * track arrays describe an expandable list, it asks the manager to load the saved JSON.
     * Otherwise it builds the list from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // The transport controls live in a ViewStub that is inflated here, before any of the
        // button lookups below, since those views exist only after inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id from its own XML.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Leave as XML color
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }
        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The answer depends on this activity and the "button_grid" key and decides whether
            // the action bar shows the up affordance.
            final boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Registering the list means a long press on a row calls onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63627_background_image);
        }
        // True when the bundle shows that a track-info lookup was in flight or the info dialog was
        // open; either way the load below asks for a max age of 0.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackItem != null ? true : showingTrackInfo);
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen never auto-starts playback; updateListAdapter runs its one-time check
        // only after a fresh create.
        initialLoad = (savedInstanceState == null);
        // When the manager is already loading for this screen, no new request is sent. The result
        // arrives through PlaylistManagerReceiver, which onStart registers.
        if (!Audio63627_PlaylistManager.isLoading(Audio63627.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63627_track_types, R.array.Audio63627_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved list older than 86400000 ms (one day) is not reused. While
                // track info is shown or being restored, 0 is passed instead.
                long maxAge = (showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
                Intent serviceIntent = new Intent("com.dorvitor.english.Audio63627.PlaylistManager.action.LOAD", null, Audio63627.this, Audio63627_PlaylistManager.class);
                serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63627_playlist.json");
                serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(serviceIntent);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown immediately, without any round trip through the manager.
                Playlist audioList = new PlaylistBuilder(this)
                    .setId("Audio63627/playlist_470565_492409_63627")
                    .setTracks(this, R.array.Audio63627_track_files, R.array.Audio63627_track_titles, R.array.Audio63627_track_descriptions, R.array.Audio63627_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                playlist = audioList;
                updateListAdapter(listView);
            }
        } else {
            // Without a bundle, the expandable flag and the refresh action are not restored above,
            // so they are derived here from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63627_track_types, R.array.Audio63627_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion brings the spinner back; if the menu does not exist yet, the
            // request waits in progressPending.
            if (Audio63627_PlaylistManager.isExpanding(Audio63627.this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(Audio63627.this);
        // The rotation is read after all setup, from the window manager's default display.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds items only for a valid playlist index. Each item uses the unshifted adapter row as its
     * id, and onContextItemSelected shifts it by listOffset again. The track-info item appears
     * only when the item exists, and the ringtone item also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // For example, a long press on row 2 with an offset of 1 inspects playlist item 3.
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * onCreateDialog runs once per id, and onPrepareDialog refills the content each time the
     * dialog is shown. Dialog 2 shows trackInfoView with an OK button and a cancel listener.
     * Dialog 3 is an indeterminate progress dialog whose cancel listener is bound to this
     * activity. Dialog 0 comes from DialogFactory.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(Audio63627.this);
                break;
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio63627.this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new ClearFlagOnClickListenerAlt(Audio63627.this))
                    .setOnCancelListener(new ClearFlagOnCancelListenerAlt(Audio63627.this))
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio63627.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTrackInfoTaskListenerAlt(Audio63627.this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built at menu creation, so its text reflects the track at
     * that moment. The refresh item is kept only when needRefreshAction is set, and a progress
     * request made earlier is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(menuInflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops the blinker, cancels any metadata lookup with interruption, and drops the references
     * to the pending item, the service and the background drawables.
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
        pendingTrackItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Tapping a row plays that track; an index that is negative after adding listOffset is
     * ignored, but the superclass is still called.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int trackIndex = position + listOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            Analytics.sendEvent("Audio", "Play", "Audio63627");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * The shuffle items leave handled false, so they also fall through to ActionBarHelper and the
     * superclass. The repeat items count as handled only when a playlist exists. Go-to-current
     * scrolls to the playing row only when the service plays this list and has a current index;
     * otherwise it shows no_current_track.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio63627.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share: {
                handled = true;
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh: {
                handled = true;
                savePlaybackState();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63627");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                if (playlist != null) {
                    AudioService service = audioService;
                    if (service != null && playlist.isSamePlaylist(service.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                        // Subtracting listOffset turns the playlist index back into a list row,
                        // for example index 5 with an offset of 1 selects row 4.
                        getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                        break;
                    }
                }
                Toast.makeText(Audio63627.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        return handled || ActionBarHelper.handleMenuItem(Audio63627.this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position is saved on every pause, so updateListAdapter can restore it after a
     * reload or in a new instance.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(Audio63627.this);
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each of artist, album, year, shoutcast and description is shown together with
     * its heading and rule when non-empty, and hidden with them when empty. The title always
     * shows, using a placeholder when empty. For dialog 3, a lookup matching the item's type is
     * started. Dialog 0 is passed to DialogFactory.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastLabelTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLabelTextView != null) {
                            shoutcastLabelTextView.setText(trackInfoShoutcast);
                            shoutcastLabelTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastLabelTextView != null) {
                            shoutcastLabelTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the runnable delays the scroll to a later pass of the UI
                                // loop, after this text change has been applied.
                                scrollView.post(new ScrollToPositionRunnableAlt(Audio63627.this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionRule != null) {
                            descriptionRule.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            if (id == 3) {
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // Live streams get their info from a remote lookup on the URI. Other items use
                    // media metadata, read from an asset file descriptor when isAsset is true and
                    // from the URI otherwise.
                    boolean useShoutcast = audioItem.getType().isLiveStream();
                    if (useShoutcast) {
                        pendingTrackItem = audioItem;
                        ShoutcastTrackInfoCallback resultCallback = new ShoutcastTrackInfoCallback(Audio63627.this, audioItem);
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(resultCallback);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(audioItem.getUri());
                    } else {
                        pendingTrackItem = audioItem;
                        MediaMetadataInfoCallbackAlt metadataInfoCallback = new MediaMetadataInfoCallbackAlt(Audio63627.this, audioItem);
                        boolean isLocal = audioItem.isAsset();
                        if (isLocal) {
                            MetadataRetrieverTask metadataRetrieverTask = new MetadataRetrieverTask(metadataInfoCallback);
                            trackInfoTask = metadataRetrieverTask;
                            try {
                                String url = audioItem.getUri();
                                String folderName = playlist != null ? playlist.getFolder() : null;
                                // The asset path is folder/uri, or just the uri when the folder is
                                // null or empty. For example, folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3".
                                String fullPath = (folderName == null || "".equals(folderName) ? url : folderName + "/" + url);
                                metadataRetrieverTask.execute(getAssets().openFd(fullPath));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the error is reported through a runnable posted to the handler,
                                // so it runs after this callback returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable3(Audio63627.this, audioItem));
                                }
                            }
                        } else {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataInfoCallback);
                            trackInfoTask = metadataLoadTask;
                            metadataLoadTask.execute(audioItem.getUri());
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so a posted toast reports
                    // it and a secondary analytics event records the error.
                    if (handler != null) {
                        handler.post(new TrackInfoUnavailableToastAlt(Audio63627.this));
                    }
                    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            } else {
                if (id == 0) {
                    DialogFactory.prepare(dialog);
                }
            }
        }
    }

    /**
     * Each time the menu opens, the submenu item matching the stored modes is checked. Any shuffle
     * mode other than SEQUENTIAL checks the "on" item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subItem = shuffleItem.getSubMenu();
            if (subItem != null) {
                MenuItem shuffleModeItem = null;
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        shuffleModeItem = subItem.findItem(R.id.shuffle_mode_off);
                        break;
                    default:
                        shuffleModeItem = subItem.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subItem = repeatItem.getSubMenu();
            if (subItem != null) {
                MenuItem repeatModeItem = null;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeItem = subItem.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = subItem.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = subItem.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = subItem.findItem(R.id.repeat_mode_off);
                        break;
                }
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
        // LifecycleTracker is notified of a restart only for expandable playlists.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is held until onResume, which applies it to the list after the adapter has had
        // a chance to be set.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(Audio63627.this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onPause clears this flag again.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list's own scroll state together with the track-info fields, the refresh flags and
     * the title. The dialog's scroll offset is written only while it is showing and its view
     * exists; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY= scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is already bound or a bind is pending, registers the three
     * receivers when absent, and refreshes the seek bar. The bind result arrives later through
     * audioConnection, so updateSeekBar here only finds a service reference left from an earlier
     * binding.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(Audio63627.this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        streamingMode = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so that a play tap arriving before the connection
            // completes does not bind again.
            bindRequested = true;
            final Intent startIntent = new Intent("com.dorvitor.english.audio.action.START", null, Audio63627.this, AudioService.class);
            startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Listens for the playback service's state, now-playing text, position, track-change
            // and error broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            // Listens for SetRingtoneService's success and error broadcasts.
            IntentFilter ringtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts
            // for this screen's playlist.
            IntentFilter playlistFilter = new IntentFilter("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless a save is already running. It then releases the
        // binding and all three receivers, and clears the cached title view and seek bar so
        // onStart finds them again. Unbinding also happens when a bind was only requested, since
        // bindService was called in that case too.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio63627_PlaylistManager.isSaving(Audio63627.this)) {
                savePlaylist();
            }
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(Audio63627.this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's current list,
     * reapply the stored modes, push the list into the service and refresh the list view and
     * indicators. LOADED also saves the list and resumes the pause blink, and EXPANDED ends the
     * refresh spinner. NOT_LOADED starts an expansion instead, and an ERROR with status
     * ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist currentList = null;
                boolean playAfterLoading = false;
                // Decided before playlist is replaced: the service follows the new list only when
                // it has no playlist or already plays this screen's old list.
                if (audioService != null) {
                    playAfterLoading = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                final RepeatMode repeatMode = getRepeatMode();
                final PlayOrder shuffleMode = getShuffleMode();
                currentList = Audio63627_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlayOrder(shuffleMode);
                    applyLoadedPlaylist(playlist);
                    updateListAdapter(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the list back with the modes just
                    // reapplied.
                    savePlaylist();
                    // audioService is non-null here, because playAfterLoading starts false and is
                    // set only when the service reference exists.
                    if (playAfterLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlayerState playerState = audioService.getState();
                        // A paused service keeps the time display blinking after the list is
                        // swapped in.
                        if (playerState == PlayerState.Paused && timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterExpanding = false;
                if (audioService != null) {
                    // Same rule as for LOADED: the service takes the expanded list only when it
                    // has none or was playing the list it replaces.
                    playAfterExpanding = (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                final RepeatMode repeatMode = getRepeatMode();
                final PlayOrder shuffleMode = getShuffleMode();
                Playlist currentList = Audio63627_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setPlayOrder(shuffleMode);
                    applyLoadedPlaylist(playlist);
                    updateListAdapter(getListView());
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playAfterExpanding) {
                        audioService.setPlaylist(playlist);
                        audioService.refresh();
                    }
                }
                hideRefreshProgress();
            } else if ("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dorvitor.english.Audio63627.PlaylistManager.broadcast.ERROR".equals(action)) {
                String actionStatus = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
                if (actionStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(actionStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. State changes update the
     * title, buttons, seek bar and blink and then redraw the rows. Position updates move the bar
     * and the time label. Now-playing text updates the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String statusMessage = null;
            final String action = intent.getAction();
            final boolean playingCurrentList = isPlayingCurrentPlaylist();
            boolean restartadapter = false;
            if (playingCurrentList) {
                if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                    restartadapter = true;
                    final String stateExtra = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                    // A missing STATE extra makes valueOf throw NullPointerException, and an
                    // unknown name makes it throw IllegalArgumentException.
                    final PlayerState playerState = PlayerState.valueOf(stateExtra);
                    switch (playerState) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && timeCurrentView != null) {
                                timeBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (timeBlinker != null && timeCurrentView != null) {
                                timeBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null && timeCurrentView != null) {
                                timeBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is blanked unless it already shows the
                            // no_track placeholder.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    final String nowPlaying = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                    String text = "";
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        text = nowPlaying;
                        // While stopped, incoming text is suppressed unless the current title is
                        // the no_track placeholder, which matches the Stopped case above. Empty or
                        // missing text shows no_track instead.
                        if (audioService != null && audioService.getState() == PlayerState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                    // don't do anything
                } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                    statusMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        setTrackTitle(statusMessage);
                    }
                }
                if (restartadapter) {
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
