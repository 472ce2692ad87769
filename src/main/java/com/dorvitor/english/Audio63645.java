/*
 * Runs the playlist screen for one fixed set of tracks: it lists the tracks, drives playback
 * through a bound audio service, and offers track info, sharing, downloads, ringtone setting and
 * shuffle or repeat modes. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded, expanded and saved by a playlist manager service that reports back
 * through broadcasts. onStart binds the audio service and registers the three receivers, and
 * onStop unbinds and unregisters them, so screen updates only arrive while the screen is started.
 * Shuffle and repeat choices live in shared preferences, and the list scroll position lives in the
 * screen's own preferences.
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
 * The screen is also the click listener for play, pause, previous, next and the two mode indicator
 * boxes, and onClick tells them apart by view id.
 */
public class Audio63645 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_ABOUT          = 0;
    private static final int DIALOG_TRACK_INFO     = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id
     * carries the list position of the row.
     */
    private static final int CONTEXT_RINGTONE           =  1;
    private static final int CONTEXT_NOTIFICATION_SOUND =  2;
    private static final int CONTEXT_ALARM_SOUND        =  3;
    private static final int CONTEXT_SHARE              =  4;
    private static final int CONTEXT_TRACK_INFO         =  6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY  = 11;
    private static final int CONTEXT_DOWNLOAD           = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD    = 13;
    private static final int CONTEXT_PLAY               = 14;
    private static final int CONTEXT_STREAM             = 15;
    private static final int CONTEXT_PAUSE              = 16;
    private static final int CONTEXT_STOP               = 17;
    private static final int CONTEXT_RESET_POSITION     = 18;
    private static final int CONTEXT_DELETE_FROM_CACHE  = 19;

    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; onCreate asks it whether the action bar's home button should act as
     * up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * The screen's playlist. The playlist receiver replaces it after a load or expansion, and it
     * can be null until then, so most uses check it first.
     */
    Playlist playlist;
    /**
     * Cancelled and cleared in onStop whenever it is set.
     */
    private CacheRefreshTask6 cacheRefreshTask;
    /**
     * Scroll offset of the track info dialog. It is saved across recreation and applied again by a
     * posted scroll task after the dialog is laid out.
     */
    int infoScrollY;
    /**
     * Track info fields shown by onPrepareDialog; each null or empty one hides its heading, rule
     * line and text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched. It is saved in the instance state so a recreated screen
     * can start the fetch again.
     */
    AudioItem trackForInfo;
    /**
     * The running info task; onDestroy cancels it.
     */
    TrackInfoTask infoLoader;
    /**
     * When true, onPrepareDialog fills the info dialog and onCreate loads the playlist with a
     * maximum age of zero.
     */
    boolean showingTrackInfo;
    PlaylistLoader pendingTask;
    /**
     * Refresh menu item. It exists only when refreshActionNeeded is set, and while it is null a
     * progress request is remembered in showProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read at the end of onCreate; it stays -1 if no display is found.
     */
    private int screenRotation = -1;
    private Audio63645$PlaylistManagerReceiver playlistReceiver;
    private Audio63645$SetRingtoneReceiver ringtoneReceiver;
    private Audio63645$AudioServiceReceiver audioReceiver;
    /**
     * Switches for the context menu entries. A disabled entry is not added to the menu, and it is
     * not acted on if it is selected anyway.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean cacheServiceBound;
    /**
     * serviceBound and bindRequested together stop onStart and playTrack from binding twice, and
     * tell onStop whether it must unbind.
     */
    boolean serviceBound = false;
    boolean blinkHidden = false;

    private boolean bindRequested = false;
    /**
     * True only on a fresh start, when refreshListAdapter may start track 0 once before clearing
     * it.
     */
    boolean firstLoad;
    /**
     * Saved and restored across recreation; onRestart and onStop only do their extra work when it
     * is set.
     */
    private boolean playlistExpandable;
    /**
     * Set when progress was asked for before the refresh menu item existed, so onCreateOptionsMenu
     * can show it later.
     */
    private boolean showProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item at all.
     */
    private boolean refreshActionNeeded;
    /**
     * List state restored in onRestoreInstanceState, then applied and cleared in onResume after
     * the list has been rebuilt.
     */
    private Parcelable listState;
    /**
     * Added to each list position to get the playlist index, and subtracted again when scrolling
     * to the current track.
     */
    private int listOffset;
    private View trackInfoView;

    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing and is
     * saved in the instance state.
     */
    String statusText;
    /**
     * Package-visible so the service receiver can make the time visible again after the blinker
     * stops.
     */
    TextView currentTimeView;
    /**
     * Cached seek bar; onStop clears it and updateSeekBar looks it up again on each call.
     */
    SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast reused by showMessage, so fast mode changes replace the visible text instead
     * of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * The bound audio service. It is cleared in onDestroy, and the code checks it for null before
     * use.
     */
    AudioService audioService;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Used by the binds in onStart and playTrack and by the unbind in onStop.
     */
    private ServiceConnection serviceConnection = new PlayerServiceConnection5(this);

    /**
     * When null, download and delete requests are sent as intents that start the cache service
     * instead of direct calls.
     */
    AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new CacheServiceConnection15(this);

    /**
     * Started in the Paused state to blink the current time, and stopped in every other state and
     * in onDestroy.
     */
    ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkIndicatorTask3(this));
    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing.
     */
    Runnable progressUpdater = new ProgressUpdateTask3(this);

    /**
     * Main-thread handler that onPrepareDialog uses to post track info error and failure tasks.
     */
    final private Handler handler = new Handler();
    
    /**
     * Stays -1 until onCreate reads the theme from ActionBarHelper.
     */
    int themeId = -1;

    /**
     * Create the string that describes the full name of the current track,
     * including the artist, album and year when they are known.
     */
    private String buildNowPlayingText(AudioItem currentTrack)
    {
        // Example: title Song with artist A, no album and year 1999 gives Song (A, 1999); with
        // only album B it gives Song (B); with none of the three it gives just Song. A null track
        // leaves the text empty.
        String nowPlayingText = "";
        
        if (currentTrack != null)
        {
            nowPlayingText  = currentTrack.getTitle();
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
            {
                String artist = currentTrack.getArtist();
                String album  = currentTrack.getAlbum();
                String year   = currentTrack.getYear();

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The bracket is opened only when at least one of artist, album or year is
                // present, and it is closed under the same test below.
                if (hasArtist || hasAlbum || hasYear)
                    nowPlayingText += " (";
    
                if (hasArtist)
                {
                    nowPlayingText += artist;
    
                    if (hasAlbum)
                        nowPlayingText += ", " + album;
                    
                    if (hasYear)
                        nowPlayingText += ", " + year;
                }
                else if (hasAlbum)
                {
                    nowPlayingText += album;
                    
                    if (hasYear)
                        nowPlayingText += ", " + year;
                }
                else if (hasYear)
                {
                    nowPlayingText += year;
                }
                
                if (hasArtist || hasAlbum || hasYear)
                    nowPlayingText += ")";
                
                // A shareable URI is added after a space, so Song (A) becomes Song (A) followed by
                // the URI.
                if (currentTrack.shouldShareUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentTrack.getUri();
                }
            }
            else
            {
                // Without a title the URI alone is used, or an empty string when the URI is null
                // or empty.
                nowPlayingText = currentTrack.getUri();
                if ( (nowPlayingText == null) || (nowPlayingText.length() <= 0))
                    nowPlayingText = "";
                else
                    nowPlayingText = currentTrack.getUri();
            }
        }
        
        // The result is always wrapped in the listening_to string, even when the track text is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Set an audio item as a ringtone, notification sound or alarm sound.
     * 
     * @param position
     *            The position in the list of the audio file that will be used.
     * @param type
     *            The type of sound that will be set, either: 
     *            RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
     *            or RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int position, int type)
    {
        // The checks run in order: storage mounted, playlist present, index valid, then live
        // stream and phone hardware. Each failure shows its own long toast instead of starting the
        // service, and only a ringtone needs a phone.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem selection = null;
                if (playlist.isValidIndex(position))
                    selection = playlist.getItem(position);

                if (selection != null)
                {
                    if (selection.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( ! hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        // Cannot set ringtone if the device doesn't have a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item, the playlist folder and the sound type are sent as extras to
                        // the ringtone service, which does the work outside this screen.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorvitor.english" + ".SetRingtoneService.AUDIO_ITEM",
                                selection);
                        intent.putExtra("com.dorvitor.english" + ".SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.dorvitor.english" + ".SetRingtoneService.RINGTONE_TYPE",
                                type);

                        startService(intent);
                    }
                }
                else
                {
                    // Error! Could not determine what audio item was selected
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Error! Could not get playlist
                Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No external storage mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position and, on a fresh start, may begin playback. Nothing happens when
     * the list view is null.
     */
    void refreshListAdapter(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63645));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) getListAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(playlist);
            }
            
            // Set selection in list
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                // Written by saveListPosition; the defaults put the first row at the very top.
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
    
            if ((firstLoad) && (playlist != null) && (audioService != null))
            {
                // Track 0 starts when the service is prepared, or when it is idle and holds a
                // different playlist; an idle service already on this playlist is left alone.
                // firstLoad is cleared only when the playlist and the service both existed, so a
                // later call can still start playback once they do.
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Start this playlist from the beginning when the service is
                // active, or when it is stopped with another playlist.
                if (audioService.isPrepared() || (audioService.isIdle() && ! currentPlaylist))
                    playTrack(0);
                
                firstLoad = false;
            }
        }
    }
    
    void updateShuffleIndicator(PlayOrder order)
    {
        // Any order other than SHUFFLE shows the off icon, and a layout without the indicator is
        // skipped.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch (order)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                default:
                    shuffleView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
        
    }

    /**
     * Sets the current shuffle mode to the value of the parameter.
     * 
     * @param order The shuffle mode to use.
     */
    private void setShuffleMode(PlayOrder order, String message)
    {
        // The order is applied to the screen's playlist and then separately to the service's
        // playlist, before the icon is updated, the choice is stored and the optional toast is
        // shown.
        if (playlist != null)
        {
            playlist.setPlayOrder(order);
            
            if (order == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist currentPlaylist = null;
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            currentPlaylist.setPlayOrder(order);
            
            if (order == PlayOrder.SHUFFLE)
            {
                if (playlist != null)
                {
                    // The service's playlist is shuffled here only when it differs from the
                    // screen's playlist, or when the screen has none; a matching playlist is not
                    // shuffled a second time.
                    if ( ! currentPlaylist.isSamePlaylist(playlist))
                        currentPlaylist.shuffle();
                }
                else
                {
                    currentPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(order);
        
        // Save setting
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored by enum name so that getShuffleMode can read it back with valueOf.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showMessage(message);
    }
    
    void updateRepeatIndicator(RepeatMode mode)
    {
        // OFF, ONE_TRACK and ALL_TRACKS each have their own icon, and any other value shows the
        // off icon.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                    
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                    
                default:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the current repeat mode to the value of the parameter.
     * 
     * @param mode The repeat mode to use.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        // The service and the playlist are each updated only when present, but the preference is
        // written either way, so the choice still holds when neither exists yet.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        
        if (playlist != null)
            playlist.setRepeatMode(mode);
        
        updateRepeatIndicator(mode);

        // Save setting
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                // Stored by name under REPEAT_MODE, the key getRepeatMode reads.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showMessage(message);
    }
    
    private void showMessage(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created once with empty text and reused, so a repeated message replaces
            // the visible one.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown only when isPlaying is true and the service holds this screen's playlist;
        // in every other case play is shown. When both buttons exist, exactly one of them is
        // visible.
        boolean showPause = false;

        if (isPlaying && isPlayingCurrentPlaylist())
            showPause = true;
        
        // Update the play and pause buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether the cache holds a downloaded file for the given URI.
     */
    boolean isTrackCached(String uri)
    {
        // The checks run left to right, so getFilePath is never called with no cache service
        // or with a null or empty URI.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

	/**
	 * Starts playback of the track at the indicated position in the current list.
	 */
    private void playTrack(int position)
    {
        // The index is set before the adapter lookup, so the service receives the playlist already
        // pointing at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The adapter has to be set by this point, because the position indexes it directly.
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);
        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);

            // Play track
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            // The chosen index travels in the play intent.
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
            // Once the service is started, the cached title view is dropped, so the next
            // setTrackTitle finds it again and updateSeekBar refills it from the service.
            startService(intent);
            
            // Reinitialize the title text view
            trackTitleView = null;

            // Update the view
            if (!serviceBound)
            {
                // Without a binding, the same intent is used to bind, and bindRequested stops
                // onStart from binding again; with a binding, the seek bar is refreshed at once.
                bindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Before handing a playlist to the service, copies over the service's current track and player
     * state when the service holds a matching playlist. If the service holds a different playlist
     * it returns without touching the service, and it does nothing at all when the service or the
     * playlist is null.
     */
    static void attachPlaylist(Audio63645 activity, Playlist playlist)
    {
        if ((activity.audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Was the service playing the playlist that we're about
                // to attach?
                boolean isSamePlaylist = (servicePlaylist == activity.playlist);
                // When the service holds exactly the screen's current object, no index search is
                // needed and only the state is copied.
                if (!isSamePlaylist)
                {
                    // A playlist that differs from the service's is not attached, so the service
                    // keeps playing its own.
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;
                    // Example: the service is at index 3. If item 3 of the new playlist matches
                    // the service's current item, the index stays 3; otherwise the item is
                    // searched by reference and then by URI, and -1 from both leaves the
                    // playlist's index unchanged.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Try the easy case first: the current position of the playlist
                    // playing in the service has the same track in the new playlist.
                    if (!playlist.isValidIndex(currentTrack) || (!AudioItem.isSame(playlist.getItem(currentTrack),
                            activity.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Try to find the current track using the same object
                            // reference
                            currentTrack = playlist.indexOf(currentItem);
                            if (currentTrack == -1)
                            {
                                // There was no identity match...so now try
                                // to find the current track by its URI instead
                                currentTrack = playlist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                            currentTrack = -1;
                    }
                    if (playlist.isValidIndex(currentTrack))
                        playlist.setCurrentIndex(currentTrack);
                }
                // The player state is copied so rows of the new playlist can reflect what the
                // service is doing.
                playlist.setPlayerState(activity.audioService.getState());
            }

            // Set playlist in service
            activity.audioService.setPlaylist(playlist);
            activity.audioService.refresh();
        }
    }

    /**
     * Looks up the total time view on first use and caches it; a layout without it is skipped.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        String typeName;
        
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
                
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
    }

    /**
     * Looks up the current time view on first use and caches it; a layout without it is skipped.
     */
    void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when the view
     * is missing and onSaveInstanceState can save it.
     */
    final void setTrackTitle(String trackTitle)
    {
        this.statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    final void expandPlaylist()
    {
        // Ask the playlist manager to expand the playlist if possible.
        Intent intent = new Intent("com.dorvitor.english.Audio63645.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio63645_PlaylistManager.class);

        // Builds a playlist without tracks under the same id and modes that onCreate uses, and it
        // becomes the manager's current playlist while the expansion runs.
        Playlist tmpPlaylist = new PlaylistBuilder(this)
            .setId("Audio63645/playlist_470565_492409_63645")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
            .setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
            .build();

        // If the builder gives null, a toast is shown, no progress appears, and the adapter is
        // refreshed with the playlist the screen already has.
        if (tmpPlaylist != null)
        {
            // Stored in the manager's static slot before the service starts; the playlist receiver
            // later reads the same slot back.
            Audio63645_PlaylistManager.setCurrentPlaylist(tmpPlaylist);
            
            // Add the resource IDs to the intent
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio63645_track_files);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio63645_track_titles);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio63645_track_descriptions);
            intent.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio63645_track_types);
            
            // The file name matches the one used for loading in onCreate and for saving in
            // savePlaylist, and the manager is asked to save once it has expanded.
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63645_playlist.json");
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            
            // Show that we're working
            showRefreshAction();
        }
        else
        {
            // Error! Can't expand playlist
            Toast.makeText(this, R.string.unable_to_expand_playlist, 
                    Toast.LENGTH_LONG).show();
            
            // Force a list adapter refresh
            refreshListAdapter(getListView());
        }
    }

    final RepeatMode getRepeatMode()
    {
	    // The stored preference wins, and a missing key gives OFF. The playlist and then the
	    // service are asked only when no mode was read, with OFF as the last default. A stored
	    // string that is not a RepeatMode name makes valueOf throw.
	    RepeatMode mode = null;
	    
	    SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
	            Context.MODE_PRIVATE);
	    if (settings != null)
	        mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	    
    	if (mode == null)
    	{
	        if (playlist != null)
	            mode = playlist.getRepeatMode();
	        else if (audioService != null)
	            mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
    	}
    	
    	return mode;
    }

    final PlayOrder getShuffleMode()
    {
        // Same order as getRepeatMode: the stored PLAYLIST_MODE wins with SEQUENTIAL as its
        // default, and the playlist, then the service, are asked only when nothing was read.
        PlayOrder order = null;
        
        SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null)
            order = PlayOrder.valueOf
                (settings.getString("PLAYLIST_MODE",
                                    PlayOrder.SEQUENTIAL.name()));
        
        if (order == null)
        {
            if (playlist != null)
                order = playlist.getPlayOrder();
            else if (audioService != null)
                order = audioService.getPlayOrder();
            else
                order = PlayOrder.SEQUENTIAL;
        }
        
        return order;
    }

    private void saveListPosition()
    {
        // Saves the first visible row and its pixel offset. For example, row 12 scrolled 30 pixels
        // up is stored as index 12 and top -30, and refreshListAdapter restores it with
        // setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        // An empty list has no child at position 0, so the offset falls back to 0.
        int top = (view == null) ? 0 : view.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Player state and current index are saved only when a playlist exists.
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingCurrentPlaylist()
    {
    	// False when either the service or the screen's playlist is null; otherwise the playlist
    	// decides whether it matches the service's playlist.
    	boolean result = false;
    	
        if (audioService != null && playlist != null)
        {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        
        return result;
    }

    private boolean hasPhoneHardware()
    {
        // A phone is assumed when the telephony service is unavailable, and none is reported only
        // for PHONE_TYPE_NONE.
        boolean available = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();
            available = (type != TelephonyManager.PHONE_TYPE_NONE);
        }

        return available;
    }

    /**
     * Create an intent that will be used when the user wants to share the
     * current content.
     */
    private Intent createShareIntent()
    {
        // Prefers the service's now-playing text and URI while it is prepared, then the current
        // item of the screen's playlist, and finally the screen title, so the text is not left
        // empty.
        String text = "";

        if (audioService != null && audioService.isPrepared())
        {
            String trackTitle = audioService.getNowPlayingText();
            // The no-track placeholder is never shared as a title.
            if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
                text = getString(R.string.listening_to, trackTitle);

            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null)
            {
                if (currentTrack.shouldShareUri())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentTrack.getUri();
                }
            }
        }
        else if (playlist != null)
        {
            // An index of -1 means there is no current item, so nothing is built from it.
            if (playlist.getCurrentIndex() != -1)
                text = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (text.length() == 0)
            text = getString(R.string.listening_to, 
                    ActionBarHelper.getTitle(this, themeId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        
        return shareIntent;
    }

    private void showRefreshAction()
    {
        // Swaps the refresh item for a progress view. Before the menu exists the request is only
        // recorded, and onCreateOptionsMenu replays it.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showProgressWhenReady = false;
        }
        else
        {
            showProgressWhenReady = true;
        }
    }

    final void hideRefreshAction()
    {
        // The flag is cleared even without a menu item, so a deferred progress request is dropped
        // as well.
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        showProgressWhenReady = false;
    }

    final void updateSeekBar()
    {
        // Looked up again on each call, because onStop clears the field. The seek bar is enabled
        // only when the service holds this screen's playlist.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                
                // When the service is prepared, the maximum, progress and both time labels come
                // from the service; an unprepared service just puts progress back to 0.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                                
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
        
                    int currentTime = audioService.getPosition();
                    // A position of -1 means none is known, so progress 0 and the label 0:00 are
                    // shown; a duration of -1 likewise shows 0:00 as the total.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    int maxTime = audioService.getDuration();
                    if (maxTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(maxTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // While the service plays, the progress updater is posted one second
                        // later; each call posts it once.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call, replacing the one set before.
                seekBar.setOnSeekBarChangeListener(new SecondarySeekBarProgressListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }


    final void savePlaylist()
    {
        // The screen's playlist is placed in the manager's static slot and the manager is asked to
        // write it to the JSON file; the PLAYLIST_SAVED reply needs no handling.
        Intent intent = new Intent("com.dorvitor.english.Audio63645.PlaylistManager.action.SAVE", null,
                this, Audio63645_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63645_playlist.json");
        
        Audio63645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        // LifecycleTracker hears about the back press before the default handling runs.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View v)
    {
        // A null view is ignored, and an unknown id does nothing.
        if (v != null)
        {
            final int id = v.getId();
    
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands the service this screen's playlist, so pressing play
                    // switches the service to it and starts at the playlist's current index, or at
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    
                    Analytics.sendEvent("Audio", "Play", "Audio63645");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it holds this playlist, which also
                // guarantees the service is not null. Otherwise they only move the playlist's
                // current index and redraw the list without playing.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        
                        BaseAdapter baseAdapter = (BaseAdapter) 
                                getListAdapter();
                        if (baseAdapter != null)
                            baseAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(AdvanceReason.MANUAL);
                        
                        BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
                        if (baseAdapter != null)
                            baseAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, showing a toast that names the
                // new state.
                PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL)
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode)
                {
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
            
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean result;
        
        int itemId = item.getItemId();

        // The item id holds the list position given in onCreateContextMenu, and listOffset turns
        // it into a playlist index. An id of -1 goes to the default handling.
        if (itemId != -1)
        {
            int track = listOffset + itemId;

            switch (item.getGroupId())
            {
                // Each sound entry acts only while its switch is on, which matches the entries
                // onCreateContextMenu adds.
                case CONTEXT_RINGTONE:
                    if (ringtoneEnabled)
                        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
    
                case CONTEXT_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                        setAsSound(track,
                                RingtoneManager.TYPE_NOTIFICATION);
                    break;
    
                case CONTEXT_ALARM_SOUND:
                    if (alarmEnabled)
                        setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
    
                case CONTEXT_SHARE:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        
                        // Create item content to share
                        if (playlist != null)
                        {
                            AudioItem currentItem = playlist.getItem(track);
                            if (currentItem != null)
                            {
                                // The shared text is built from the selected row's item, not from
                                // the one that is playing.
                                String text = buildNowPlayingText(currentItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
    
                // This only records the track and opens the progress dialog; onPrepareDialog for
                // that dialog starts the fetch.
                case CONTEXT_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist.getItem(track);
                        if (trackInfoItem != null)
                        {
                            trackInfoItem.getType().isLiveStream();
                            trackForInfo = trackInfoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
    
                case CONTEXT_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(track);
                        // Only cacheable items that are not live streams can be downloaded. With
                        // the cache service bound it is called directly; otherwise an intent
                        // carrying the URI and an autoplay flag starts the service.
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.getType().isLiveStream())
                        {
                            // This entry passes true where the plain download entry passes false,
                            // both to startDownload and as the AUTOPLAY extra.
                            if (cacheService != null)
                            {
                                // Call the service directly
                                cacheService.startDownload(selectedItem.getUri(), false, true);
                            }
                            else
                            {
                                // Cache service is not bound, so ask the
                                // AudioCacheService to start and download the
                                // audio file
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            
                            Analytics.sendEvent("Audio", "Play", "Audio63645");
                        }
                    }
                    break;

                case CONTEXT_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null && selectedItem.isCacheable()
                                && !selectedItem.getType().isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                // Call the service directly
                                cacheService.startDownload(selectedItem.getUri(), false, false);
                            }
                            else
                            {
                                // Cache service is not bound, so ask the
                                // AudioCacheService to start and download the
                                // audio file
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", selectedItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.getUri());
                    }
                    break;
                    
                case CONTEXT_PLAY:
                    // The play and stream entries both start the row through playTrack and log the
                    // same event.
                    playTrack(track);
                    Analytics.sendEvent("Audio", "Play", "Audio63645");
                    break;

                case CONTEXT_STREAM:
                    playTrack(track);
                    Analytics.sendEvent("Audio", "Play", "Audio63645");
                    break;

                case CONTEXT_PAUSE:
                    // Pause and stop act only on the track the service is currently on in this
                    // playlist; any other row is ignored.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track))
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case CONTEXT_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track))
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
    
                case CONTEXT_RESET_POSITION:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean doRefresh;
                        // For the service's current track, the service seeks to 0 and the cached
                        // position is cleared too. For another track only the cached position is
                        // cleared. Without a cache service nothing changes there, and the list is
                        // not redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(track))
                        {
                            // The track is the current one in the audio
                            // service, so reset its position there too.
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setPosition(playlist.getItemUri(track), 0);
                            doRefresh = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getItemUri(track), 0);
                            doRefresh = true;
                        }
                        else
                        {
                            doRefresh = false;
                        }
                        
                        // Check if we need to refresh the list view
                        if (doRefresh)
                        {
                            BaseAdapter baseAdapter = 
                                    (BaseAdapter) getListAdapter();
                            if (baseAdapter != null)
                                baseAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
    
                case CONTEXT_DELETE_FROM_CACHE:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null)
                        {
                            // With the cache service bound the file is deleted directly; otherwise
                            // a DELETE intent carrying the URI starts the service.
                            if (cacheService != null)
                                cacheService.deleteCachedFile(selectedItem.getUri());
                            else
                            {
                                Intent intent =
                                        new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, 
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.dorvitor.english.extra.FROM_URI",
                                        selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the default result at once and skip setting result to
                    // true.
                    return super.onContextItemSelected(item);
            }

            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        // Connect music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated into the stub, and NO_ID keeps the inflated layout's own
        // root id. If inflation gives null, the stub is hidden instead.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                // Set the look of the track title text in the top playback
                // area
                TextView trackTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (trackTitle != null)
                {
                    try
                    {
                        int statusTextColor = ColorParser.parse("#bebebe");
                        trackTitle.setTextColor(statusTextColor);
                    }
                    catch(IllegalArgumentException e)
                    {
                        // Keep the default color if the value can't be parsed
                    }
                }
            }
        }
        
        // Each control that exists is wired to this activity's onClick, and missing ones are
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        
        View shuffleView = findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null)
            shuffleView.setOnClickListener(this);
        View repeatView = findViewById(R.id.indicator_repeat_box);
        if (repeatView != null)
            repeatView.setOnClickListener(this);
        
        // Initialize analytics trackers
        Analytics.initTrackers(this);
        
        // Initialize theme
        if (themeId == -1)
            themeId = ActionBarHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The home-as-up choice and the theme are applied to the action bar only when it
            // exists.
            boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid");
            ActionBarHelper.setupActionBar(actionBar, false, useHomeAsUp);
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        
        // Register context menu with listview
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63645_background_image);

        // restoringTrackInfo is true when a fetch or the info dialog was active before recreation;
        // it forces a fresh playlist load below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) 
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackForInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (trackForInfo != null) || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service connects again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            showProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a fresh start, with no saved state, may start playback in refreshListAdapter.
        firstLoad = (savedInstanceState == null);
        
        // Check if the playlist manager is doing anything with the playlist. We
        // do this so that the screen correctly shows the progress bar.
        if ( ! Audio63645_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded by the manager, and the receiver handles its loaded
            // or not-loaded reply; any other playlist is built here straight from the resource
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio63645_track_types, R.array.Audio63645_track_files);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                // Maximum age of one day in milliseconds (24 × 60 × 60 × 1000 = 86400000), set to
                // zero while track info is shown or being restored.
                long maxAge = 86400000L;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAge = 0;

                Intent intent = new Intent("com.dorvitor.english.Audio63645.PlaylistManager.action.LOAD", null, this,
                        Audio63645_PlaylistManager.class);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63645_playlist.json");
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    
                startService(intent);
            }
            else
            {
                // Create a new playlist from the resource IDs
    	        playlist = new PlaylistBuilder(this)
    	            .setId("Audio63645/playlist_470565_492409_63645")
    	            .setTracks(this,
    	                    R.array.Audio63645_track_files,
    	                    R.array.Audio63645_track_titles,
    	                    R.array.Audio63645_track_descriptions,
    	                    R.array.Audio63645_track_types)
    	            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
    	            .setPlayOrder(getShuffleMode())
    	            .setRepeatMode(getRepeatMode())
    	            .setOwner(getClass().getName())
    	            .build();

                // The adapter is set now, because no manager reply will arrive for this playlist.
                refreshListAdapter(listView);
            }
        }
        else
        {
            // The playlist is busy, so show the progress in the top ActionBar
            // if the playlist is currently being expanded.
            if (savedInstanceState == null)
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio63645_track_types, R.array.Audio63645_track_files);
            // On a fresh start the flags are worked out again; progress shows only when the
            // manager is expanding, since a load alone shows none.
            if (Audio63645_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        
        // Allow volume keys to control music stream type even when music is
        // stopped:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate();

        EulaChecker.showEulaIfNeeded(this);

        // Get screen rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is read from the default display when one is returned.
        if (display != null)
        {
            screenRotation = display.getRotation();
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        // Entries are added only for valid indexes. Each item id is the raw list position, and
        // onContextItemSelected adds listOffset to it again.
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int track = listOffset + info.position;
        if (playlist != null)
        {
            if (playlist.isValidIndex(track))
            {
                AudioItem contextItem = playlist.getItem(track);
                
                if (contextItem != null)
                {
	                menu.setHeaderTitle(contextItem.getTitle());
	                // The track info entry and the item's title as header appear only when the
	                // item exists; otherwise a generic header is used.
	                menu.add(CONTEXT_TRACK_INFO, info.position, ContextMenu.NONE,
	                        R.string.audio_context_menu_track_info);
                }
                else
                {
    	            menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                if (ringtoneEnabled)
                {
                    // The ringtone entry also requires phone hardware.
                    if (hasPhoneHardware())
                        menu.add(CONTEXT_RINGTONE, info.position, ContextMenu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
   
                if (notificationEnabled)
                    menu.add(CONTEXT_NOTIFICATION_SOUND, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
    
                if (alarmEnabled)
                    menu.add(CONTEXT_ALARM_SOUND, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
                
                if (shareEnabled)
                    menu.add(CONTEXT_SHARE, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once per id and refilled in onPrepareDialog; the info layout is
        // kept in trackInfoView for that step.
        Dialog appDialog = null;
        
        switch (id)
        {
            case DIALOG_ABOUT:
                appDialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                appDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new SecondaryDialogClickResetListener(this))
                    .setOnCancelListener(new SecondaryDialogCancelResetListener(this))
                    .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                appDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The cancel listener lets the user abandon a running info fetch.
                progressDialog.setOnCancelListener(new SecondaryTrackInfoCancelListener(this));
                break;

            default:
                appDialog = super.onCreateDialog(id);
        }
        
        return appDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets its intent once here, from the state at the time the menu is
        // created.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider shareProvider = 
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        ActionBarHelper.inflateCommonMenu(inflater, menu);

        // The refresh item is kept only when it is needed, and a progress request deferred earlier
        // is replayed now that the item exists.
        if (refreshActionNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);

        super.onDestroy();
        // Blinking stops so that no later tick touches the views.
        timeBlinker.stop();
        
        
        if (infoLoader != null)
        {
            // We don't need to keep the task running
            infoLoader.cancel(true);
            infoLoader = null;
        }
        
        trackForInfo = null;
        // Only the reference is dropped here; unbinding happens in onStop.
        this.audioService = null;
        
        // Release the background image memory
        if (backgroundImage != null)
        {
            // Both the image and the background drawable are released, and the field is cleared.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view,
            int position, long id)
    {
        // Negative indexes are skipped; any other tapped row plays.
        int localPosition = listOffset + position;
        if (localPosition >= 0)
        {
            playTrack(localPosition);
            Analytics.sendEvent("Audio", "Play", "Audio63645");
        }
        
        super.onListItemClick(listView, view, position, id);
    }
            
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
                // Shuffle items leave result false, so after the mode is set the item still goes
                // to ActionBarHelper and the superclass.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                result = false;
                break;
                
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                result = false;
                break;
                
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one they fall through to the
                // common handlers.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
                
            case R.id.goto_current_track:
            {
                AudioService audioService = this.audioService;
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1)
                {
                    // Scrolls to the current track by turning the playlist index back into a list
                    // position.
                    getListView().setSelection(playlist.getCurrentIndex() - listOffset);
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            }
                
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshListAdapter can restore
                // it when the new list arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.sendEvent("Audio", "Refresh", "Audio63645");
                Analytics.trackSecondaryEvent("Audio", "Refresh", null);
                result = true;
                break;
                
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
                
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        
        // Items not handled above go first to ActionBarHelper and then to the superclass.
        if (!result && ActionBarHelper.handleMenuItem(this, item))
            result = true;

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);

        super.onPause();

        // Scroll position and player state are saved on every pause.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each of the five optional fields shows its heading, rule line and
        // text only when non-empty, and an empty title falls back to a no-title string. Nothing is
        // filled unless showingTrackInfo is set.
        super.onPrepareDialog(id, dialog);
        
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        if (infoTitle != null && infoTitle.length() > 0)
                            titleView.setText(infoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }
                    
                    View aboutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View aboutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView aboutView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (aboutHeading != null)
                            aboutHeading.setVisibility(View.VISIBLE);
                        if (aboutLine != null)
                            aboutLine.setVisibility(View.VISIBLE);
                        if (aboutView != null)
                        {
                            aboutView.setText(infoShoutcast);
                            aboutView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (aboutHeading != null)
                            aboutHeading.setVisibility(View.GONE);
                        if (aboutLine != null)
                            aboutLine.setVisibility(View.GONE);
                        if (aboutView != null)
                            aboutView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null)
                        {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            
                            // Restore the scroll position after the layout pass
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new SecondaryScrollToPositionTask(this, scrollView));
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO)
        {
            // The progress dialog's prepare step starts the fetch: live streams use a remote info
            // task, assets are opened through the asset manager, and any other item loads metadata
            // from its URI. The running task is kept in infoLoader.
            final AudioItem listItem = trackForInfo;
            if (listItem != null)
            {
                if (listItem.getType().isLiveStream())
                {
                    trackForInfo = listItem;
                    StreamInfoCallback3 streamCallback = new StreamInfoCallback3(this, listItem);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamCallback);
                    infoLoader = remoteTask;
                    remoteTask.execute(listItem.getUri());
                }
                else
                {
                    trackForInfo = listItem;
                    SecondaryTrackInfoCallback2 infoTaskCallback = new SecondaryTrackInfoCallback2(this, listItem);
                    if (listItem.isAsset())
                    {
                        MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(infoTaskCallback);
                        infoLoader = retrieverTask;
                        try
                        {
                            String filename = listItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Example: folder audio and file a.mp3 give audio/a.mp3; a null or
                            // empty folder leaves just the file name.
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // clears the task and track and posts an error task.
                            retrieverTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // Report the error and reset the info loader
                            // in case this is called again.  Post an error message to the user too. 
                            e.printStackTrace();
                            infoLoader = null;
                            trackForInfo = null;
                            if (handler != null)
                                handler.post(new SecondaryTrackInfoErrorTask(this, listItem));
                        }
                    }
                    else
                    {
                        MetadataLoadTask loadTask = new MetadataLoadTask(infoTaskCallback);
                        infoLoader = loadTask;
                        loadTask.execute(listItem.getUri());
                    }
                }
            }
            else
            {
                // Update screen from a posted event
                if (handler != null)
                    handler.post(new SecondaryTrackInfoFailureToast(this));

                // Update analytics
                Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT)
        {
            DialogFactory.prepare(dialog);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu item that matches the stored shuffle mode is
        // checked.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem menuItem = subMenu.findItem(
                        (getShuffleMode() == PlayOrder.SEQUENTIAL)
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedItemId;
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                        
                    case OFF:
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // Only an expandable playlist reports the restart to LifecycleTracker.
        if (playlistExpandable)
            LifecycleTracker.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, after the list has been rebuilt.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (listState != null)
        {
            // The state is applied once and then cleared, so later resumes do not scroll back.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The list state is saved together with every track info field, so a recreated screen can
        // reopen the info dialog as it was.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (trackForInfo != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackForInfo);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while info is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    infoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        LifecycleTracker.onStart(this);

        // Set theme color for action bar
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

        // The player type is read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent. bindRequested is set first, so neither playTrack nor a later
        // onStart binds again.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            
            // Create a connection to the AudioService class
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and released in onStop, so a null
        // field marks one that is not registered.
        if (audioReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
	        filter.addAction("com.dorvitor.english.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create service receiver
	        audioReceiver = new Audio63645$AudioServiceReceiver(this);
	        if (audioReceiver != null)
	        {
	            // Register this receiver
	            registerReceiver(audioReceiver, filter);
	        }
        }
        
        if (ringtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create service receiver
	        ringtoneReceiver = new Audio63645$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null)
	        {
	            // Register this receiver
	            registerReceiver(ringtoneReceiver, filter);
	        }
        }

        if (playlistReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dorvitor.english.Audio63645.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        // Create service receiver
	        playlistReceiver = new Audio63645$PlaylistManagerReceiver(this);
	        if (playlistReceiver != null)
	        {
	            // Register this receiver
	            registerReceiver(playlistReceiver, filter);
	        }
        }

        // The seek bar is refreshed at start; it stays disabled until the service holds this
        // playlist.
        updateSeekBar();
        
        Analytics.trackScreen(this, "Audio");
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            // If the playlist is not in the process of being saved or expanded,
            // then proceed with the save.
            if (! Audio63645_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The cache refresh task is cancelled on stop so it does not keep running while the
        // activity is not visible.
        if (cacheRefreshTask != null)
        {
            // We don't need to keep the task running
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        
        // Unbinds even when only a bind was requested, then clears both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested)
        {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            // Unregister the update receiver
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        
        
        if (ringtoneReceiver != null)
        {
            // Unregister the update receiver
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            // Unregister the update receiver
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are cleared so they are looked up again after a restart, and any
        // progress in the refresh item is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
        LifecycleTracker.onStop(this);
        
        Analytics.startSession(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Static members that this screen's service connections and progress task call.

    static boolean isLoggingEnabled()
    {
        // Fixed switches that return false for the service connections and progress task that call
        // them.
        return false;
    }

    static boolean isAutoResumeEnabled()
    {
        return false;
    }

    static void updateModeIndicators(Audio63645 activity)
    {
        // Redraws both indicators from the stored preferences.
        activity.updateShuffleIndicator(activity.getShuffleMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
}
