/*
 * Shows one playlist of tracks as a list with player controls and drives a bound audio service
 * from it. onCreate either asks the playlist manager service to load or expand the playlist, or
 * builds it directly from resource arrays; loaded results come back through the playlist-manager
 * receiver, which replaces playlist and calls updateListView. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so all broadcast-driven UI
 * updates happen between those calls. Play hands the activity's playlist to the service, while
 * prev, next and several context actions go to the service only when hasPlaylistActive() shows the
 * service already holds that playlist. Repeat and shuffle choices live in shared preferences and
 * are applied to both the activity's playlist and the service's.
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

public class Audio63462 extends SherlockListActivity implements View.OnClickListener {
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    private static boolean sFirstLaunch = true;

    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in from ActionBarHelper
     * once, and it is reused for action bar styling and share text.
     */
    int themeId = -1;
    AudioService audioService;
    /**
     * This flag and the two below it gate both the context-menu entries built in
     * onCreateContextMenu and their handling in onContextItemSelected. With the initial values,
     * only track info and share are offered.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareEnabled = true;
    private CacheRefreshTask20 pendingLoadTask;
    /**
     * True only for a fresh start without saved state. updateListView uses it to auto-play track 0
     * and clears it once a service is available.
     */
    boolean initialLoad;
    boolean blinkHidden = false;
    AudioCacheService cacheService;
    private boolean retainingInstance;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * True when the track resources describe a playlist that the manager service has to expand. It
     * picks the load path in onCreate, gates the save in onStop and gates the LifecycleTracker
     * call in onRestart.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records a spinner request made before the options menu existed, and
     * onCreateOptionsMenu replays it. needRefreshAction decides whether the refresh item stays in
     * the menu. Both flags survive recreation through the bundle.
     */
    private boolean refreshInProgress, needRefreshAction;
    /**
     * Scroll state taken from the bundle in onRestoreInstanceState and applied once in onResume,
     * after which it is cleared.
     */
    private Parcelable savedListState;
    private ImageView backgroundImageView;
    PlaylistLoader playlistTask;

    private Audio63462$AudioServiceReceiver audioServiceReceiver;
    private Audio63462$SetRingtoneReceiver ringtoneReceiver;
    private Audio63462$PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            default:
                super.onActivityResult(requestCode, resultCode, result);
                break;
        }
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
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the activity's playlist to the service, so it takes the
                    // service over even when the service held another playlist. TRACK_INDEX is the
                    // playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                            .getClass());
                    serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    Analytics.sendEvent("Audio", "Play", "Audio63462");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it moves the track. Otherwise only the
                // local index moves and the list is redrawn, with no playback; with no playlist at
                // all a toast is shown.
                if (hasPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (hasPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any other order counts as
                // shuffled and switches back to SEQUENTIAL.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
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
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;

        int index = item.getItemId();
        // An id of -1 carries no row position, so such items go straight to the superclass.
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case 1:
                    // The sound flags are checked here as well as when the menu is built.
                    if (ringtoneAllowed) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4: {
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String nowPlaying = buildTrackLabel(item2);
                                // buildTrackLabel returns "" for an item with neither title nor
                                // uri. The share text then falls back to the listening_to string
                                // with the action bar title.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        // startActivity runs only when an item was found; the failures were
                        // reported by toast above.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                    break;

                case 6: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.getType().isLiveStream();
                            // Track info keeps the item in pendingItem and shows dialog 3.
                            // onPrepareDialog(3) then starts the lookup task for that item.
                            pendingItem = item2;
                            showDialog(3);
                        }
                    }
                }
                    break;
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        // Live streams and items that can't be cached are skipped. With a bound
                        // cache service the download is started directly. Otherwise a DOWNLOAD
                        // intent starts the service with the uri. Groups 11 and 12 differ only in
                        // the last startDownload argument and the AUTOPLAY extra, which are true
                        // here and false in group 12.
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", item2.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63462");
                        }
                    }
                }
                    break;
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.getType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", item2.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                    break;
                case 13: {
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one the item is left as
                        // it is.
                        if (cacheService != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                cacheService.cancelDownload(item2.getUri());
                            }
                        }
                    }
                }
                    break;
                case 14: {
                    // Groups 14 and 15 both play the row's track and log the same analytics event.
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63462");
                }
                    break;
                case 15: {
                    playTrack(index);
                    Analytics.sendEvent("Audio", "Play", "Audio63462");
                }
                    break;
                case 16: {
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist. Auto-resume is switched off before the command is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                    break;

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                    break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean data;
                        // Restart from zero. For the current track, the service seeks to 0 and the
                        // cache's stored position is reset as well. For any other track only the
                        // stored position is reset, which needs the cache service. data records
                        // whether anything changed, so the list is redrawn only in that case.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getItemUri(index), 0);
                            }
                            data = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                            data = true;
                        } else {
                            data = false;
                        }
                        if (data) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                    break;
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                // Delete goes directly through a bound cache service, or through a
                                // DELETE intent that starts the service.
                                cacheService.deleteCachedFile(item2.getUri());
                            } else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", item2.getUri());
                                startService(intent);
                            }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The player controls are inflated into the stub. View.NO_ID as inflated id keeps the
        // layout's own ids, which the lookups below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // ColorParser may throw IllegalArgumentException; in that case the title
                        // keeps its layout colour.
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // The button fields are looked up only when null, the same lazy pattern used by
        // setTrackTitle and updatePlayPauseButtons.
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

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        // Analytics trackers are initialised here, before any of the sendEvent calls made from
        // clicks and menus.
        Analytics.initTrackers(this);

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
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImageView = (ImageView) findViewById(R.id.background_image);
        if (backgroundImageView != null) {
            BackgroundImageLoader.load(backgroundImageView, getResources(), R.drawable.audio63462_background_image);
        }

        boolean trackInfoPending;
        // After recreation, a track-info lookup in progress or a dialog that was showing counts as
        // pending. This sets the cache age sent with a load below to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // initialLoad is true only on a fresh start and never after a recreation that carries a
        // bundle.
        initialLoad = (savedInstanceState == null);

        // When no load or expand is running, the resources decide: expandable playlists are loaded
        // by the manager service, and the rest are built here synchronously. When one is already
        // running, as after a rotation, only the spinner is restored, and the result arrives
        // through the playlist-manager receiver.
        if (!Audio63462_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63462_track_types,
                    R.array.Audio63462_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 1 × 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. 0 stays in place while
                    // track info is showing or pending.
                    maxAge = 1 * 1000 * 60 * 60 * 24;
                }
                Intent intent = new Intent("com.dorvitor.english.Audio63462.PlaylistManager.action.LOAD", null, this,
                        Audio63462_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                        "Audio63462_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);

            } else {
                // Non-expandable playlist: built from the four resource arrays with the saved
                // shuffle and repeat modes and shown right away. The id matches the one
                // expandPlaylist uses.
                playlist = new PlaylistBuilder(this).setId("Audio63462/playlist_470565_492409_63462")//
                        .setTracks(this, R.array.Audio63462_track_files, R.array.Audio63462_track_titles,
                                R.array.Audio63462_track_descriptions, R.array.Audio63462_track_types)//
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)//
                        .setPlayOrder(getShuffleMode())//
                        .setRepeatMode(getRepeatMode())//
                        .setOwner(getClass().getName())//
                        .build();

                updateListView(listView);
            }
        } else {
            // Without a bundle the flags are recomputed; with one they were already restored
            // above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63462_track_types,
                        R.array.Audio63462_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63462_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();
        EulaChecker.showEulaIfNeeded(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The cast holds because only the list view is registered for context menus in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Items are added with info.position as their id. onContextItemSelected adds listOffset
        // again to reach the playlist index.
        int i = info.position + listOffset;
        // No items are added for a row outside the playlist, so the menu is empty in that case.
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem selected = playlist.getItem(i);

            if (selected != null) {
                menu.setHeaderTitle(selected.getTitle());
                // Track info is offered only when the row's item exists.
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; hasTelephony counts a missing
            // TelephonyManager as having one.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 3: {
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new CancelTrackInfoOnCancelListener(this));
                dialog = d;
            }
                break;

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new ResetFlagOnClickListener3(this))
                        .setOnCancelListener(new ResetFlagOnCancelListener4(this)).create();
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

        // The share provider gets an intent built from the playback state at the moment the menu
        // is created.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);
        // refreshMenuItem is kept only while the refresh action is wanted. A spinner request made
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        timeBlinker.stop();
        // Cancelling with interruption allowed stops a metadata or remote lookup whose result
        // would otherwise target a destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImageView != null) {
            // Both drawables are cleared so the view no longer holds the background image.
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play", "Audio63462");
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean done = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding so that updateListView can restore
                // it when the expanded list arrives.
                saveListPosition();

                expandPlaylist();

                Analytics.sendEvent("Audio", "Refresh", "Audio63462");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                done = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                done = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                done = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    done = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    done = false;
                }
                break;

            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                    // The list jumps only when the service holds this playlist and has a current
                    // track. The break inside the if skips the toast below.
                    if (hasPlaylistActive() && audioService.getPlaylist().getCurrentIndex() != -1) {
                        // The selection is the playlist index minus listOffset, the reverse of the
                        // mapping used for clicks.
                        getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                done = false;
        }

        if (done) {
            handled = true;
        } else if (ActionBarHelper.handleMenuItem(this, item)) {
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);

        super.onPause();

        // On every pause, the scroll position and, with a playlist, its player state and current
        // index are written to preferences.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows track_has_no_title instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional field below follows one rule. With a non-empty value, its
                    // heading, line and text views are shown; otherwise all three are hidden, so
                    // an empty artist leaves no gap in the dialog.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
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


                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that it runs after the dialog is laid out. The task
                                // gets the activity, which holds the restored trackInfoScrollY.
                                scrollView.post(new ScrollToPositionTask11(this, scrollView));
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
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Live streams are queried remotely by uri. Other items read their metadata, from
                // an asset file descriptor for assets and by uri otherwise. Each task is stored in
                // pendingInfoTask so that onDestroy can cancel it.
                if (pendingItem.getType().isLiveStream()) {
                    ShowStreamInfoAltListener resultListener = new ShowStreamInfoAltListener(this,
                            pendingItem);
                    RemoteTrackInfoTask pendingInfoTask = new RemoteTrackInfoTask(resultListener);
                    this.pendingInfoTask = pendingInfoTask;
                    pendingInfoTask.execute(pendingItem.getUri());
                } else {
                    TrackInfoMetadataListener5 resultListener = new TrackInfoMetadataListener5(
                            this, pendingItem);
                    if (pendingItem.isAsset()) {
                        MetadataRetrieverTask metadataTask = new MetadataRetrieverTask(
                                resultListener);
                        this.pendingInfoTask = metadataTask;
                        try {
                            String path = pendingItem.getUri();
                            // Asset paths are prefixed with the playlist folder unless the folder
                            // is null or empty: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String assetsFolder = playlist != null ? playlist.getFolder() : null;
                            if (assetsFolder != null) {
                                if (!"".equals(assetsFolder)) {
                                    path = assetsFolder + "/" + path;
                                }
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);

                            metadataTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingInfoTask = null;
                            AudioItem item = pendingItem;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask4(this, item));
                            }
                        }
                    } else {
                        MetadataLoadTask pendingInfoTask = new MetadataLoadTask(resultListener);
                        this.pendingInfoTask = pendingInfoTask;
                        pendingInfoTask.execute(pendingItem.getUri());
                    }
                }
            } else {
                // Without an item, an error toast is posted and the failure is reported to
                // analytics.
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast6(this));
                }
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            DialogFactory.prepare(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int data1;
                if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    data1 = R.id.shuffle_mode_off;
                } else {
                    data1 = R.id.shuffle_mode_on;
                }
                MenuItem found = submenu.findItem(data1);
                if (found != null) {
                    found.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode currentMode = getRepeatMode();
                int data1;
                switch (currentMode) {
                    case OFF:
                        data1 = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        data1 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        data1 = R.id.repeat_mode_all;
                        break;
                    default:
                        data1 = R.id.repeat_mode_off;
                        break;
                }
                MenuItem found = submenu.findItem(data1);
                if (found != null) {
                    found.setChecked(true);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Only the list's scroll state is read here; the other keys are read in onCreate.
        savedListState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The scroll state is applied here, after the list exists, and then cleared so it is used
        // only once.
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleTracker.onResume(this);

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // retainingInstance is set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // pendingItem is saved only while a lookup is running, and onCreate treats its presence as
        // a pending dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The dialog's scroll offset is captured only while it is showing. Otherwise
                    // no TrackInfoScrollY is written, and onCreate reads 0.
                    trackInfoScrollY = scrollView.getScrollY();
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

        // The key name differs from the field, but it carries the stored spinner request back into
        // refreshInProgress.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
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

        boolean connected = serviceConnected;
        // The service is bound only when neither connected nor already binding. The flag is set
        // before bindService so that a second call skips the bind, and BIND_AUTO_CREATE creates
        // the service if it isn't running.
        if ((!connected) && !bindingInProgress) {
            bindingInProgress = true;
            Intent service = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            // Broadcasts that carry no category still match this filter; broadcasts with
            // categories missing from it don't.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio63462$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio63462$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio63462$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While no service is bound yet, this only disables the bar.
        updateSeekBar();

        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, loading or expanding the
        // playlist.
        if (playlistExpandable) {
            if (!Audio63462_PlaylistManager.isSavingOrExpanding(this) && !Audio63462_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (pendingLoadTask != null) {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }

        boolean connected = serviceConnected;
        // Unbinding when connected or still binding; both flags are cleared so the next onStart
        // binds again.
        if (connected || bindingInProgress) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindingInProgress = false;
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

        // Both views are dropped; setTrackTitle and updateSeekBar look them up again when next
        // needed.
        trackTitleView = null;
        seekBar = null;

        // Hiding also clears refreshInProgress, so a spinner request isn't replayed by the next
        // menu creation.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);

        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The last title passed to setTrackTitle. The receivers compare it with no_track, and it is
     * saved across recreation.
     */
    String statusText;

    private Toast toast = null;

    /**
     * Read before each bind and cleared in onStop together with bindingInProgress.
     */
    boolean serviceConnected = false;
    private boolean bindingInProgress = false;
    boolean showingTrackInfo;
    private ServiceConnection playerConnection = new AudioServiceConnectionAlt2(this);
    private ServiceConnection cacheConnection = new AudioCacheConnectionAlt(this);
    /**
     * Started while the player is paused and stopped in every other state and in onDestroy.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkIndicatorAlt(this));
    /**
     * Posted on the seek bar one second after updateSeekBar sees the service playing.
     */
    Runnable progressUpdater = new ProgressUpdaterAlt3(this);

    /**
     * The item whose track info is being fetched. It is set by the context menu, used by
     * onPrepareDialog(3) and saved across recreation.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    TrackInfoTask pendingInfoTask;
    private TextView trackTitleView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView timeCurrentView;
    private TextView timeTotalView;
    SeekBar seekBar;

    Playlist playlist;
    /**
     * Added to list row positions to get playlist indices, and subtracted for the reverse mapping.
     */
    private int listOffset;
    boolean playerReady;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Sets the playlist's current index, hands the playlist to the service with auto-resume off,
     * and sends a play intent with TRACK_INDEX. The item is read from the list adapter at
     * trackIndex, so a list adapter must be set and trackIndex must be one of its positions.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem selected = (AudioItem) getListAdapter().getItem(trackIndex);
        if (selected != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);

                // Dropping the view makes the next setTrackTitle look it up again, and it lets
                // updateSeekBar set the title from the service.
                trackTitleView = null;

                // If the service isn't connected, the same play intent is used to bind; otherwise
                // the seek bar is refreshed straight away.
                if (!serviceConnected) {
                    bindingInProgress = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist and a valid
     * item, that the item isn't a live stream and, for ringtones, that there is a phone radio.
     * Each failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selected = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null) {
                    if (selected.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", selected);
                            intent
                                    .putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
                                            playlist.getFolder());
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other type throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
            }
                break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
            }
                break;
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
            }
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

    /**
     * The view is looked up once and cached; when it is missing, the text is silently not shown.
     * setCurrentTime follows the same pattern.
     */
    private void setTotalTime(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    final void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title survives until the
        // view exists and is saved across recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // The two buttons swap visibility: pause shows only when playing and the service holds
        // this playlist, and play shows in every other case.
        boolean showPause = playing && hasPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service holds a downloaded copy of the given uri.
    boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Hands loadedPlaylist to the service while keeping its playback position. If the service
     * holds a different object that isn't the same playlist, the method returns without touching
     * the service. If the service holds the same playlist under another object, the current index
     * is carried over. Whenever the service has a playlist, its player state is copied.
     */
    void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {

                if (p != playlist) {
                    if (!p.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it points at the service's current
                    // item in the loaded list. Otherwise the item is looked up in the loaded list,
                    // first as an item, then by uri.
                    int currentTrack = p.getCurrentIndex();
                    // Example: the service's index is 4, but loaded item 4 isn't the service's
                    // current item, and that item's uri sits at loaded index 6. The index becomes
                    // 6.
                    if (!loadedPlaylist.isValidIndex(currentTrack) || !AudioItem.isSame(loadedPlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrack = loadedPlaylist.indexOf(currentAudioItem);
                            // When the item itself isn't found, its uri is searched. If both
                            // searches give -1, the loaded index is left unchanged.
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentAudioItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                loadedPlaylist.setPlayerState(audioService.getState());
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Builds the share text from the best available source. The first choice is a prepared
     * service's now-playing text plus the track uri where sharing it is allowed. Next comes the
     * playlist's current item through buildTrackLabel, and last the listening_to string with the
     * action bar title. A prepared service always leaves a non-null string, so the playlist branch
     * runs only without a prepared service.
     */
    private Intent createShareIntent() {
        String nowPlaying = null;
        if (audioService != null) {
            if (audioService.isPrepared()) {
                nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null) {
                    if (nowPlaying.length() > 0) {
                        // The no_track placeholder is never shared as a title; it becomes "".
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, nowPlaying);
                        } else {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = "";
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.shouldShareUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.getUri();
                    }
                }
            }
        }
        if (nowPlaying == null) {
            if (playlist != null) {
                if (playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildTrackLabel(audioItem);
                }
            }
        }
        if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return intent;
    }

    /**
     * For example title "T", album "A", no artist, year "1990" gives "T (A, 1990)". The uri is
     * appended after a space when it may be shared. With no title, the uri alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one gives "".
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.getTitle();
            if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                nowPlaying = audioItem.getUri();
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = "";
                } else {
                    nowPlaying = audioItem.getUri();
                }
            } else {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (audioItem.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.getUri();
                }
            }
        }

        return (nowPlaying.length() == 0) ? "" : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Without a menu item yet, the request is stored in refreshInProgress and replayed by
     * onCreateOptionsMenu. With one, the spinner replaces the refresh icon immediately.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up again on every call and enables it only when the service holds this
     * playlist. With a prepared player, it sets the max from the duration and the progress from
     * the position, where -1 means unknown and shows as "0:00". While playing, it posts
     * progressUpdater once, one second later.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && hasPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalSeconds = audioService.getDuration();
                    if (totalSeconds != -1) {
                        String totalTime = TimeFormatter.format(totalSeconds);
                        setTotalTime(totalTime);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new change listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeHandler3(this));
                // The button state follows the service here, even when the player isn't prepared.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist. It then
     * restores the scroll saved under listIndex and listTop, which default to row 0 at offset 0.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63462));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, top);
            }

            // Auto-play on a fresh start: track 0 plays only when the service is idle and isn't
            // already on this playlist. initialLoad stays true while no service is bound, so a
            // later call can still auto-play.
            if (initialLoad) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean loadedIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isIdle()
                                && !loadedIsPlaying) {
                            playTrack(0);
                        }
                        initialLoad = false;
                    }
                }
            }
        }
    }

    /**
     * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A single Toast is reused, so repeated mode changes update one toast. Null or empty text is
     * ignored.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the icon, and stores
     * the enum name under REPEAT_MODE, where getRepeatMode reads it back.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    void updateRepeatIndicator(RepeatMode mode) {
        // The cast assumes indicator_repeat is an ImageView. An unknown mode shows the off icon.
        View view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            android.content.res.Resources res = getResources();
            ImageView image = (ImageView) view;

            switch (mode) {
                case OFF:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }


    /**
     * Reads REPEAT_MODE and defaults to OFF. valueOf throws IllegalArgumentException for a stored
     * name that isn't a RepeatMode. The playlist and service fallbacks run only when no
     * preferences object comes back.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String savedMode = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(savedMode);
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
     * Sets the order on both the activity's playlist and the service's. The service's list is
     * reshuffled only when its order differs from the just-shuffled activity list, or when there
     * is no activity list, so a shared object isn't shuffled twice.
     */
    private void setShuffleMode(PlayOrder mode, String toastMessage) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                boolean shuffle;
                if (playlist != null) {
                    shuffle = !p.hasSameOrder(playlist);
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    void updateShuffleIndicator(PlayOrder mode) {
        // The cast assumes indicator_shuffle is an ImageView. An unknown order shows the off icon.
        View view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ImageView image = (ImageView) view;
            android.content.res.Resources res = getResources();

            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    image.setImageDrawable(res.getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL. valueOf throws for an unknown stored name,
     * and the fallbacks run only without a preferences object.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder mode = null;
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String savedMode = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            mode = PlayOrder.valueOf(savedMode);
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
     * The playlist is placed in the manager's static field before the SAVE intent starts the
     * manager, so the manager finds this list when the request arrives.
     */
    final void savePlaylist() {
        Intent serviceIntent = new Intent("com.dorvitor.english.Audio63462.PlaylistManager.action.SAVE", null, this,
                Audio63462_PlaylistManager.class);
        serviceIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                "Audio63462_playlist.json");
        Audio63462_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the first visible row and its top offset, which is 0 when the list has no child view;
     * updateListView reads both back. With a playlist, it also stores the player state and current
     * index.
     */
    private void saveListPosition() {
        int itemIndex = getListView().getFirstVisiblePosition();
        View topView = getListView().getChildAt(0);
        int top = (topView == null) ? 0 : topView.getTop();

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", itemIndex);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when a service exists and holds a playlist that isSamePlaylist matches to the
     * activity's. Most controls and both player and playlist receivers check this before acting on
     * the service.
     */
    final boolean hasPlaylistActive() {
        return (audioService != null//
                && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Builds a playlist without tracks, using the fixed id and the current modes, and places it in
     * the manager's static field. It then sends EXPAND with the resource array ids, the filename
     * and a request to save afterwards. The spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63462.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63462_PlaylistManager.class);

        Playlist p = new PlaylistBuilder(this)//
                .setId("Audio63462/playlist_470565_492409_63462")//
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)//
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (p != null) {
            Audio63462_PlaylistManager.setPlaylist(p);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63462_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63462_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63462_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63462_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63462_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If the build returned null, a toast is shown and the list is redrawn with the
            // current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

}
