/*
 * Runs a list screen that plays a fixed set of audio tracks. It builds or loads a Playlist, shows
 * it through a PlaylistAdapter, and sends playback commands to AudioService by starting the
 * service with action intents. onStart binds the player service and registers three broadcast
 * receivers, whose callbacks update the seek bar, buttons and title; onStop undoes both, so the
 * two must stay paired. Shuffle and repeat choices are stored in shared preferences and copied
 * onto both the local and the service playlists. When the track list is expandable, loading,
 * expanding and saving are handed to a playlist manager service, which returns the playlist
 * through a static field and announces it with a broadcast.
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

public class Audio63636 extends SherlockListActivity implements View.OnClickListener {
    /**
     * The track-info fields are shown by dialog 2 and written to and restored from the instance
     * state, so an open info dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This is null until the player connection delivers the service, and onDestroy clears it
     * again. Callers check it for null directly or through isPlayingPlaylist.
     */
    AudioService audioService;
    private Audio63636$AudioServiceReceiver audioServiceReceiver;
    private Audio63636$SetRingtoneReceiver ringtoneReceiver;
    private Audio63636$PlaylistManagerReceiver playlistManagerReceiver;
    AudioCacheService audioCacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private LegacyAudioCacheSyncTask loadTask;
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * This flag stops onStart from binding a second time while a bind from onStart or playTrack
     * has not yet connected. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private boolean playlistExpandable;
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean retainedForConfigChange;
    boolean blinkHidden = false;
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    /**
     * The offset is added to list positions to get playlist indices and subtracted when scrolling
     * to a playlist index.
     */
    private int listOffset;
    private ImageView backgroundImage;
    private static boolean sFirstLaunch = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    int scrollY;
    /**
     * This is the item whose info dialog 3 is loading. It is saved in the instance state, and if
     * it comes back in onCreate the playlist load runs with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    SeekBar seekBar;
    private TextView totalTimeView;
    TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The flag records a request to show the refresh progress made before the refresh menu item
     * existed; onCreateOptionsMenu then shows the progress.
     */
    private boolean refreshPending;
    /**
     * The flag decides whether the options menu keeps the refresh item at all, and it is kept
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The flag is true only on a fresh create. The first refreshList call that has both a playlist
     * and a service clears it.
     */
    boolean needsInitialLoad;
    PlaylistLoader playlistLoadTask;
    /**
     * The field mirrors the last text passed to setTrackTitle, even when no title view exists. The
     * receiver compares it with the no-track string.
     */
    String statusText;
    boolean showingTrackInfo;
    boolean cacheBound;
    Playlist playlist;
    /**
     * The blinker makes the elapsed time blink while playback is paused. It is started and stopped
     * by the receivers and stopped for good in onDestroy.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new AltBlinkRunnable(this));
    /**
     * updateSeekBar posts this one second later, only while the service reports that it is
     * playing.
     */
    Runnable seekUpdateRunnable = new AltProgressUpdater2(this);

    /**
     * The value -1 means the theme is not yet resolved; onCreate fills it in once.
     */
    int themeId = -1;

    private ServiceConnection playerConnection = new AltPlayerServiceConnection(Audio63636.this);

    private ServiceConnection cacheConnection = new AltCacheServiceConnection(Audio63636.this);

    /**
     * @param item An audio item
     * @return A "listening to" text describing the item.
     */
    private String describeTrack(final AudioItem item) {
        // A null item leaves the text empty, so only the listening_to frame is returned.
        String s = "";

        if(item != null) {
            s = item.getTitle();

            // Without a title the URI is used on its own, with no metadata and no appended URI;
            // when the URI is empty too the text stays empty.
            if(s == null || s.length() <= 0) {
                s = item.getUri();

                if(s == null || s.length() <= 0) {
                    s = "";
                }
                else {
                    s = item.getUri();
                }
            } else {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked example: title Song, album A, no artist and year 1999 gives Song (A,
                // 1999). Title Song with artist B only gives Song (B). A title with no metadata
                // stays Song, with no brackets.
                if(hasAlbum || hasArtist || hasYear) {
                    String itemInfo = s + " (";

                    if(hasAlbum) {
                        itemInfo += album;

                        if(hasArtist) {
                            itemInfo += ", " + artist;
                        }

                        if(hasYear) {
                            itemInfo += ", " + year;
                        }
                    } else {
                        if(hasArtist) {
                            itemInfo += artist;

                            if(hasYear) {
                                itemInfo += ", " + year;
                            }
                        } else {
                            if(hasYear) {
                                itemInfo += year;
                            }
                        }
                    }

                    itemInfo += ")";

                    s = itemInfo;
                }

                // On this titled path s is never empty, so the URI always follows a space, for
                // example Song (A, 1999) followed by a space and the URI.
                if(item.shouldShareUri()) {
                    if(s.length() > 0) {
                        s += " ";
                    }

                    s += item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * @param position The position of the desired track in the current playlist.
     * @param ringtoneType {@link RingtoneManager#TYPE_ALARM}, {@link RingtoneManager#TYPE_NOTIFICATION} or
     * {@link RingtoneManager#TYPE_RINGTONE}
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        // Make sure the SD card is available.
        String state = Environment.getExternalStorageState();

        // Ringtones are written to external storage, so an unmounted card ends with a toast naming
        // the sound type.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;

                // An out-of-range position leaves the item null and shows the could-not-get-item
                // toast, not an exception.
                if(playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if(item != null) {
                    // Live streams have no file to use as a sound, so they are refused with a
                    // toast naming the sound type.
                    if (!item.getType().isLiveStream()) {
                        boolean phone = hasTelephony();

                        // Without telephony only the ringtone type is refused. For example,
                        // TYPE_NOTIFICATION on a device with no phone still reaches the service,
                        // while TYPE_RINGTONE shows the wifi toast.
                        if(phone || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService does the job.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the type. The
                            // ringtone receiver listens for its RINGTONE_SET and ERROR broadcasts.
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                        Toast.LENGTH_LONG)
                             .show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * A null list view makes this a no-op, and the auto-play check below is skipped too.
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            // The first call creates the adapter; later calls only hand the current playlist to
            // the existing one, so the list keeps its adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63636));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // This is the activity's own preferences file, separate from the shared AudioActivity
            // file that holds the modes. savePlaybackPosition writes the listIndex and listTop
            // keys read here.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Restore the list's scroll position.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Auto-play happens only on a fresh create, and only when the service is idle while
            // holding a different playlist. It never interrupts a playlist that is
            // running. If playlist or service is still null, the flag stays set and a later call
            // retries.
            if(needsInitialLoad && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isIdle()  &&  !currentPlaylist) {
                    playTrack(0);
                }

                needsInitialLoad = false;
            }
        }
    }

    void updateShuffleIcon(PlayOrder shuffleMode) {
        // The indicator is looked up on every call, so the method is a no-op when the controls
        // layout lacks it. Any order other than SHUFFLE shows the off icon.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if(shuffleIndicator != null) {
            switch(shuffleMode) {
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

    private void setShuffleMode(PlayOrder shuffleMode, String message) {
        if(playlist != null) {
            // The local list is reshuffled each time SHUFFLE is chosen, even when it was already
            // shuffled.
            playlist.setPlayOrder(shuffleMode);

            if(shuffleMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.setPlayOrder(shuffleMode);

            // The service playlist is reshuffled only when hasSameOrder reports it differs
            // from the freshly shuffled local list. With no local playlist it is always
            // reshuffled.
            if(shuffleMode == PlayOrder.SHUFFLE) {
                if(playlist != null) {
                    if(!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // getShuffleMode reads PLAYLIST_MODE back from this file, so the stored name must stay a
        // PlayOrder constant.
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so they change the mode without a toast; the indicator taps pass
        // a message.
        if(message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    void updateRepeatIcon(RepeatMode repeatMode) {
        // The indicator is looked up on every call. ONE_TRACK and ALL_TRACKS have their own icons,
        // and any other value shows the off icon.
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if(repeatIndicator != null) {
            switch(repeatMode) {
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
     * The mode is applied to the service and the local playlist, then the icon and REPEAT_MODE in
     * preferences follow, and getRepeatMode reads that key back.
     */
    private void setRepeatMode(RepeatMode repeatMode, final String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(final String message) {
        if(message != null  &&  message.length() > 0) {
            // One Toast is created lazily and reused, so quick repeated toggles update its text
            // instead of creating a new toast each time.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseVisibility(final boolean playing) {
        // The pause button shows only when playback is on and the service holds this playlist, so
        // exactly one of the two buttons is visible at any time.
        boolean showPause = playing && isPlayingPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start playing the track at the given position of the current playlist.
     *
     * @param position Position of the track in the playlist
     */
    private void playTrack(final int position) {
        if(playlist != null) {
            // The index is set before the service receives the playlist so that the playlist's
            // current item matches the track requested below.
            playlist.setCurrentIndex(position);
        }

        // The adapter must already be set. Its item at the position only decides whether the
        // command goes out.
        AudioItem item = (AudioItem) getListAdapter().getItem(position);

        if(item != null && audioService != null) {
            // This doesn't actually start the media player, just tells the service to do it.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // A track chosen here starts fresh rather than resuming.
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar reload the title from
            // the service's now-playing text.
            trackTitleView = null;

            // Without a connection a bind is requested, and the connection takes over later. When
            // already bound the seek bar is refreshed at once.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTime(String s) {
        // The total-time view is looked up once and cached; without it the call does nothing.
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private String ringtoneTypeName(int ringtoneType) {
        String ringtoneTypeName = null;

        // Only the three RingtoneManager types have names, and any other value throws, including
        // on the toast paths of setAsRingtone.
        switch(ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    void setCurrentTime(String s) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * @param title The title to show.
     */
    final void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so it is saved in the instance state even
        // when the view is missing.
        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expand the current playlist by asking the playlist manager service to do it in the background,
     * and show the refresh progress meanwhile.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dorvitor.english.Audio63636.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63636_PlaylistManager.class);

        // Built without setTracks; only the cache path, modes and owner are set here, carrying
        // the current shuffle and repeat choices.
        Playlist currentPlaylist = new PlaylistBuilder(this)
                .setId("Audio63636/playlist_470565_492409_63636")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        // The empty playlist goes to the manager through its static current playlist, and the
        // track resources go as resource ids in the extras. The manager answers with
        // PLAYLIST_EXPANDED or ERROR, and both handlers hide the progress shown here.
        if (currentPlaylist != null) {
            Audio63636_PlaylistManager.setCurrentPlaylist(currentPlaylist);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63636_track_files);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63636_track_titles);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63636_track_descriptions);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63636_track_types);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63636_playlist.json");
            // The expanded list is saved by the manager itself, which is why the receiver's
            // expansion path does not call savePlaylist.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // When the builder gives nothing, the list is redrawn with whatever playlist is
            // already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // OFF is the default when nothing is stored, and valueOf throws if the stored text is
            // not a RepeatMode name.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so this fallback chain runs only when no preferences object
        // is returned.
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);

        if (prefs != null) {
            // SEQUENTIAL is the default when nothing is stored, and an unknown stored name makes
            // valueOf throw. As in getRepeatMode, the fallbacks run only without a preferences
            // object.
            shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            }
            else if(audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            }
            else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Save the list's scroll position and the playlist's state.
     */
    private void savePlaybackPosition() {
        // The first visible row and its pixel offset from the top are stored, so refreshList can
        // restore the exact scroll with setSelectionFromTop.
        int currentPosition = getListView().getFirstVisiblePosition();
        View currentView = getListView().getChildAt(0);
        // An empty list has no child view, which counts as offset 0.
        int currentTop = currentView == null ? 0 : currentView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putInt("listIndex", currentPosition);
                editor.putInt("listTop", currentTop);

                if(playlist != null) {
                    // The player state and current index are stored only when a playlist exists;
                    // the scroll keys are written either way.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The result tells whether the service holds this playlist, not whether audio is sounding, so
     * a paused or stopped service still gives true.
     */
    final boolean isPlayingPlaylist() {
        boolean actuallyPlaying = false;

        if(audioService != null) {
            if(playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())) {
                actuallyPlaying = true;
            }
        }

        return actuallyPlaying;
    }

    /**
     * @return true if the device appears to have a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option is kept in that
        // case.
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * @return An Intent to share what is being listened to.
     */
    private Intent createShareIntent() {
        String text = "";

        // When the service is missing or not prepared, the text comes from the local playlist's
        // current item through describeTrack. With no current index, index -1, the text stays
        // empty.
        if(audioService == null ||  !audioService.isPrepared()) {
            if(playlist != null  &&  playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                text = describeTrack(item);
            }
        }
        else {
            String trackTitle = audioService.getNowPlayingText();

            // The service's now-playing text is used unless it is empty or the no-track
            // placeholder; the URI may still be appended after it.
            if(trackTitle != null  &&  trackTitle.length() > 0  &&  !trackTitle.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackTitle);
            }

            AudioItem item = audioService.getCurrentItem();

            if(item != null) {
                if(item.shouldShareUri()) {
                    if(text.length() > 0) {
                        text += " ";
                    }

                    text += item.getUri();
                }
            }
        }

        // An empty result falls back to listening to the screen's action bar title, so a share
        // text is never blank.
        if(text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarHelper.getTitle(Audio63636.this, themeId));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        return shareIntent;
    }

    private void showRefreshProgress() {
        // Without the menu item the request is remembered, and onCreateOptionsMenu replays it once
        // the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        // The pending flag is cleared even without a menu item, so a request made earlier cannot
        // show the progress later.
        refreshPending = false;
    }

    /**
     * Update the seek bar.
     */
    final void updateSeekBar() {
        // The bar is looked up on every call because onStop clears the field; the result is also
        // stored for the receivers.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null) {
            // The bar stays disabled unless the service holds this playlist, so the user cannot
            // seek in another screen's track.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop clear the cached title view, which makes this reload
                    // the title from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // The service reports -1 when the position is unknown. That case shows 0 and
                    // 0:00 instead of a negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 means unknown, and the total label then shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater is scheduled only while audio is playing, so a paused track's
                    // time stays still.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdateRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new LegacyAudioSeekBarListener(this));
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // The manager reads the playlist from its static current playlist, so that field is set
        // before the service starts. Its PLAYLIST_SAVED reply is ignored by the receiver.
        Intent intent = new Intent("com.dorvitor.english.Audio63636.PlaylistManager.action.SAVE", null, Audio63636.this, Audio63636_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63636_playlist.json");
        Audio63636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand the given playlist to the audio service, keeping the service's current track selected in it
     * where both playlists come from the same source.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                // When the service already holds this exact object its index is left as it is;
                // only a different object is matched against the new list.
                if (servicePlaylist != playlist) {
                    // A service playlist from another source is left in place, and nothing is
                    // handed over or refreshed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int trackNum = servicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only if it points at the service's
                    // current item in the new list. Otherwise the item is looked up in the new list
                    // by item, then by URI.
                    if (!newPlaylist.isValidIndex(trackNum) || !AudioItem.isSame(newPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        // Worked example: the service's index is 3, but its current item sits at 5
                        // in the new list. indexOf gives 5, or the URI lookup does if the items
                        // differ only by object. If neither lookup finds it, the result is -1 and
                        // the new list's index stays unchanged.
                        if (item != null) {
                            trackNum = newPlaylist.indexOf(item);

                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            trackNum = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }

                // The service's player state is copied onto the new list so its rows show the same
                // state.
                newPlaylist.setPlayerState(audioService.getState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * @return true if the file behind the given URI is in the audio cache.
     */
    boolean isCached(String uri) {
        // The result is true only when the cache service is bound, the URI is not empty and the
        // cache path for it exists on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();

            // Play sends the local current index, or 0 without a playlist, together with player
            // type 0; the service decides how to start.
            if (id == R.id.play) {
                if(audioService != null) {
                    // This doesn't actually start the media player, just tells the service to do it.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio63636.this, audioService.getClass());
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.sendEvent("Audio", "Play", "Audio63636");
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio63636.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio63636.this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // When the service holds this playlist the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn.
                boolean advanced = false;

                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio63636.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.previous();
                    advanced = true;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(advanced) {
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else if(id == R.id.next) {
                boolean advanced = false;

                // The same split as for previous: the service advances its own playlist, or the
                // local cursor moves with reason MANUAL.
                if(isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio63636.this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    advanced = true;
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(advanced) {
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

                    if(listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else if(id == R.id.indicator_shuffle_box) {
                // Tapping the indicator switches between the two orders; any order other than
                // SEQUENTIAL is treated as shuffled.
                PlayOrder playOrder = getShuffleMode();

                if(playOrder == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles the mode: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
                // and ALL_TRACKS becomes OFF, each with a toast.
                switch(repeatMode) {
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

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean status = false;
        // onCreateContextMenu uses the list position as the item id, so listOffset is added to get
        // the playlist index. The group id then selects the action.
        int menuItemIndex = item.getItemId();

        if (menuItemIndex != -1) {
            menuItemIndex += listOffset;
            switch(item.getGroupId()) {
                case 1:
                    if(ringtoneAllowed) {
                        setAsRingtone(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                case 2:
                    if(notificationSoundAllowed) {
                        setAsRingtone(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                case 3:
                    if(alarmSoundAllowed) {
                        setAsRingtone(menuItemIndex, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                // The share text comes from describeTrack, which never returns an empty string, so
                // the title fallback below does not change it.
                case 4: {
                    if(shareAllowed) {
                        Intent shareIntent = null;

                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);

                            if(audioItem != null) {
                                String text = describeTrack(audioItem);

                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, ActionBarHelper.getTitle(Audio63636.this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(Audio63636.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(Audio63636.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                    break;
                case 6: {
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if(audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // Dialog 3 shows a progress spinner, and onPrepareDialog starts
                            // loading the info for the stored item.
                            showDialog(3);
                        }
                    }
                }
                    break;
                case 11: { // Play now -- and need to cache
                    if(playlist != null) {
                        final AudioItem audioItem = playlist.getItem(menuItemIndex);

                        // Only cacheable items that are not live streams are downloaded. The bound
                        // cache service is used when present, and a DOWNLOAD intent with AUTOPLAY
                        // true is sent otherwise.
                        if(audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.getType().isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Analytics.sendEvent("Audio", "Play", "Audio63636");
                        }
                    }
                    break;
                }
                case 12: // Download only -- and still need to cache
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        // Same as play now, except that the intent asks for no autoplay.
                        if(audioItem != null  &&  audioItem.isCacheable()  &&  !audioItem.getType().isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Purge
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        // Purging needs a bound cache service; without one nothing happens here,
                        // unlike Clear below, which falls back to an intent.
                        if(audioCacheService != null  &&  audioItem != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        }

                    }
                    break;
                case 14: // Play
                    // Groups 14 and 15 both start the track at the chosen index.
                    playTrack(menuItemIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63636");
                    break;
                case 15:
                    playTrack(menuItemIndex);
                    Analytics.sendEvent("Audio", "Play", "Audio63636");
                    break;
                case 16: // Pause - only applies if it's the current track.
                    if(audioService != null) {
                        // Pausing applies only when the service holds this playlist and the chosen
                        // row is its current track.
                        if(playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio63636.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // Stop - only applies if it's the current track.
                    if(audioService != null) {
                        // Stopping applies only when the service holds this playlist and the
                        // chosen row is its current track.
                        if(playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.refresh();
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, Audio63636.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // Reset - only applies if it's the current track, or if we're caching it.
                    if(audioService != null) {
                        boolean playlistChanged = false;

                        if(playlist != null) {
                            if(playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(menuItemIndex)) {
                                audioService.refresh();
                                audioService.setAutoResume(false);

                                // Start the track from the beginning next time.
                                audioService.seekTo(0);

                                if(audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getItemUri(menuItemIndex), 0);
                                }

                                playlistChanged = true;
                            }
                            else {
                                // For any other row only the cached resume position is reset. The
                                // rows are redrawn only when something actually changed.
                                if(audioCacheService != null) {
                                    audioCacheService.setPosition(playlist.getItemUri(menuItemIndex), 0);
                                    playlistChanged = true;
                                }
                            }

                            if(playlistChanged) {
                                BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

                                if(listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19: // Clear
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);

                        if(audioItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                // No audio cache service -- need to use an intent to delete the file entry.
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super without setting status.
                    return super.onContextItemSelected(item);
            }

            status = true;
        }
        else {
            // An item id of -1 is passed to super untouched.
            status = super.onContextItemSelected(item);
        }

        return status;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if(stub != null) {
            // An inflated id of View.NO_ID keeps the id from the inflated layout, which the
            // findViewById lookups below rely on.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if(inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView)inflated.findViewById(R.id.track_title);

                if(trackTitleView != null) {
                    try {
                        // If the colour cannot be parsed, the title keeps the layout's colour.
                        int titleColor = ColorParser.parse("#bebebe");
                        trackTitleView.setTextColor(titleColor);
                    } catch(IllegalArgumentException iae) {
                    }
                }
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);

        if(shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox = findViewById(R.id.indicator_repeat_box);

        if(repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        Analytics.initTrackers(this);

        // The theme is resolved only while it is still -1, so a value already set is kept.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if(backgroundImage != null) {
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63636_background_image);
        }

        boolean gettingTrackInfo = false;

        // The track-info state, title, refresh flags and expandability come back from the saved
        // state, so a rotation keeps an open info dialog and the refresh progress.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsInitialLoad = (savedInstanceState == null);

        // When the manager is not busy, an expandable list is requested from it and arrives later
        // through the receiver; otherwise the playlist is built from the resource arrays and shown
        // at once.
        if(!Audio63636_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio63636_track_types, R.array.Audio63636_track_files);

            if(playlistExpandable) {
                needRefreshAction = true;
                // The list may be at most 86400000 ms (24 hours) old, or 0 while track info is
                // shown or loading.
                long maxAgeMillis = (showingTrackInfo  ||  gettingTrackInfo) ? 0L : 86400000L;

                Intent intent = new Intent("com.dorvitor.english.Audio63636.PlaylistManager.action.LOAD", null, Audio63636.this, Audio63636_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63636_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            }
            else {
                playlist = new PlaylistBuilder(this)
                    .setId("Audio63636/playlist_470565_492409_63636")
                    .setTracks(this, R.array.Audio63636_track_files, R.array.Audio63636_track_titles, R.array.Audio63636_track_descriptions, R.array.Audio63636_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();

                refreshList(listView);
            }
        }
        else {
            // While the manager is busy its broadcast will deliver the playlist. A fresh create
            // recomputes the flags, and a running expansion shows the progress now.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio63636_track_types, R.array.Audio63636_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio63636_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Items are added with the list position as their id; onContextItemSelected adds
        // listOffset again to reach the playlist index.
        int menuItemIndex = info.position + listOffset;

        // Rows outside the playlist get no header and no items.
        if(playlist != null  &&  playlist.isValidIndex(menuItemIndex)) {
            AudioItem audioItem = playlist.getItem(menuItemIndex);

            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());

                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if(hasTelephony()) {
                    menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if(notificationSoundAllowed) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmSoundAllowed) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareAllowed) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        // Dialog 0 comes from DialogFactory, dialog 2 shows track info and dialog 3 is the loading
        // spinner. All of them are filled in by onPrepareDialog.
        switch (id) {
            case 0: {
                result = DialogFactory.create(this);
                break;
            }
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new LegacyAudioClickListener(this));
                builder.setOnCancelListener(new LegacyAudioCancelListener(this));
                result = builder.create();
                break;
            case 3: { // Loading track info
                ProgressDialog p = new ProgressDialog(this);
                result = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new LegacyAudioTaskCancelListener(this));
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();

                if(shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, so it describes the
                    // track current at that moment.
                    shareActionProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateCommonMenu(inflater, menu);

        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        // The blinker is stopped, a running info task is cancelled and references are dropped, so
        // nothing posts to this activity after it is gone.
        timeBlinker.stop();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The click is turned into a playlist index, and negative results are ignored.
        int index = position + listOffset;
        if(index >= 0) {
            playTrack(index);
            Analytics.sendEvent("Audio", "Play", "Audio63636");
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean status = false;

        switch (item.getItemId()) {
            case R.id.stop:
                status = true;

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio63636.this, audioService.getClass());
                    startService(intent);
                }

                break;
            case R.id.refresh:
                status = true;
                savePlaybackPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63636");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                break;
            case R.id.share:
                status = true;
                startActivity(createShareIntent());
                break;
            // The shuffle cases leave status false, so the item is also offered to ActionBarHelper
            // and super. The repeat cases count as handled only when a playlist exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    status = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }

                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    status = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }

                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    status = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }

                break;
            }
            case R.id.goto_current_track: {
                // The service's current index is turned back into a list position by subtracting
                // listOffset.
                if (isPlayingPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1) {
                    getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
                } else {
                    Toast.makeText(Audio63636.this, R.string.no_current_track, Toast.LENGTH_LONG)
                         .show();
                }
                status = true;

                break;
            }
            default: {
                break;
            }
        }

        if (!status) {
            status = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }

        return status;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so refreshList can restore it.
        savePlaybackPosition();
        retainedForConfigChange = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is filled only while info is shown. Each of the five sections appears with
            // its heading and rule when its text is non-empty and is hidden otherwise; only the
            // title falls back to a no-title text.
            if(showingTrackInfo  &&  trackInfoView != null) {
                TextView textView = null;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if(trackInfoTitle != null  &&  trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if(trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if(scrollView != null) {
                            // The scroll restore is posted so it runs after the dialog is laid
                            // out.
                            scrollView.post(new LegacyAudioScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else {
            if(id == 3) {
                final AudioItem item = pendingTrackInfoItem;

                if(item != null) {
                    // Live streams are queried through RemoteTrackInfoTask with their URI. Other
                    // items go through a metadata task, and the callback receives the results.
                    if (item.getType().isLiveStream()) {
                        pendingTrackInfoItem = item;
                        AltTrackInfoCallback streamCallback = new AltTrackInfoCallback(this, item);
                        RemoteTrackInfoTask t = new RemoteTrackInfoTask(streamCallback);
                        trackInfoTask = t;
                        t.execute(item.getUri());
                    } else {
                        pendingTrackInfoItem = item;
                        LegacyAudioTrackInfoCallback callback = new LegacyAudioTrackInfoCallback(this, item);

                        if(item.isAsset()) {
                            MetadataRetrieverTask t = new MetadataRetrieverTask(callback);
                            trackInfoTask = t;

                            try {
                                String filename = item.getUri();
                                String folder = (playlist != null) ? playlist.getFolder() : null;

                                // Asset names are relative to the playlist folder; for example,
                                // folder audio and URI a.mp3 open audio/a.mp3.
                                if(folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                t.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if(mainHandler != null) {
                                    mainHandler.post(new LegacyAudioTrackInfoErrorTask(this, item));
                                }
                            }
                        }
                        else {
                            MetadataLoadTask t = new MetadataLoadTask(callback);
                            trackInfoTask = t;
                            t.execute(item.getUri());
                        }
                    }
                } else {
                    // Without an item a toast is posted and the failure is recorded as an
                    // analytics event.
                    if(mainHandler != null) {
                        mainHandler.post(new LegacyAudioTrackInfoToast(this));
                    }

                    Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            else if (id == 0) {
                DialogFactory.prepare(dialog);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The checked submenu entries follow the stored modes, so the menu reflects changes made
        // with the indicator taps.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null) {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null) {
                PlayOrder shuffleMode = getShuffleMode();
                if(shuffleMode == PlayOrder.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null) {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;

                switch(repeatMode) {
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

                item = subMenu.findItem(id);

                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The lifecycle tracker is told of the restart only for expandable playlists.
        if(playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is applied later in onResume, once the list has its content.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is captured here and written to the bundle; onRestoreInstanceState reads
        // it back.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The info dialog's scroll position is taken only while it is shown; otherwise the earlier
        // scrollY is not written.
        if(showingTrackInfo  &&  trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if(view != null) {
                scrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(Audio63636.this);

        // The bind happens only when the service is neither connected nor already being bound,
        // which onStop resets.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent playerIntent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null. onStop unregisters it and clears
        // the field, so it is registered once per start.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvitor.english.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63636$AudioServiceReceiver(this);

            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63636$SetRingtoneReceiver(this);

            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63636$PlaylistManagerReceiver(this);

            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The seek bar is brought up to date right away, without waiting for a broadcast.
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding.
        if(playlistExpandable) {
            if(!Audio63636_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds when bound or while a bind is pending, and clears the request flag so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that the lazy lookups fetch them again after a restart.
        trackTitleView = null;

        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Static members that this screen's service connections and progress updater call.

    static boolean refreshControls() {
        // This always returns false.
        return false;
    }

    static boolean isAutoResumeEnabled() {
        // This always returns false.
        return false;
    }

    /** A paused player makes the current time blink. */
    static void startBlinking(Audio63636 activity) {
        activity.timeBlinker.start();
    }

    /**
     * Once the service is connected, the indicators are redrawn from the stored modes.
     */
    static void finishServiceConnect(Audio63636 activity) {
        activity.updateShuffleIcon(activity.getShuffleMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
    }
}
