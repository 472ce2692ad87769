/*
 * Shows one audio playlist as a list screen with transport controls, a seek bar, shuffle and
 * repeat toggles, per-row context actions and a track info dialog. Playback is delegated to
 * AudioService and downloads to AudioCacheService, each reached through a bound reference when it
 * is set and through startService intents when it is not. The playlist is either built directly
 * from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio63454_PlaylistManager, which hands it back through a static field and a broadcast.
 * Receivers registered in onStart and unregistered in onStop carry service state, playlist results
 * and ringtone results back to the activity. Shuffle and repeat choices are stored in a shared
 * preferences file and pushed to both the activity's playlist and the service's playlist.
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

public class Audio63454
    extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * onPrepareDialog uses it to report track info failures after the current dialog callback
     * returns.
     */
    private final Handler handler = new Handler();
    
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheRefreshTask17 taskRunner;
    
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared against the no_track string by AudioServiceReceiver to decide
     * whether to blank the title.
     */
    String statusText;
    
    /**
     * Holds the list view's own saved state between onRestoreInstanceState and the next onResume,
     * which applies it once and clears it.
     */
    private Parcelable listState;
    
    /**
     * Read by playTrack to decide whether to bind again; onStop clears it together with
     * bindRequested.
     */
    boolean serviceBound = false;
    
    /**
     * Set just before each bindService call so onStart does not bind a second time while a bind is
     * outstanding; onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    
    /**
     * Dropped to null in onDestroy. Callers check it for null, or go through isCurrentPlaylist,
     * before sending intents built from its action names.
     */
    AudioService audioService;
    
    /**
     * When this is null, the download, delete and autoplay actions fall back to intents sent to
     * AudioCacheService instead of direct calls.
     */
    AudioCacheService audioCacheService;
    
    /**
     * Added to adapter positions to get playlist indexes and subtracted when selecting the current
     * track's row.
     */
    private int listOffset;
    
    /**
     * Each of the share, ringtone, notification and alarm flags gates both the context menu entry
     * and the handler for its group.
     */
    private boolean shareEnabled = true;
    
    private boolean ringtoneEnabled;
    
    private boolean notificationEnabled;
    
    private boolean alarmEnabled;
    
    /**
     * Chooses whether onCreateOptionsMenu wires the share action provider or removes the share
     * item.
     */
    private boolean shareVisible = true;
    
    /**
     * The track info fields are saved and restored across recreation; onPrepareDialog hides each
     * field's heading, divider and text when its value is null or empty.
     */
    String trackAlbum;
    
    String trackArtist;
    
    String trackYear;
    
    String trackShoutcast;
    
    String trackDescription;
    
    /**
     * The list shown on screen; replaced either by the PlaylistBuilder result in onCreate or by
     * Audio63454_PlaylistManager.getCurrentPlaylist when a load or expand broadcast arrives.
     */
    Playlist playlist;
    
    PlaylistLoader playlistTask;
    
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    
    /**
     * Started when the service reports Paused and stopped for every other handled state and in
     * onDestroy; after stopping it the receiver makes currentTimeView visible again.
     */
    ProgressTicker2 delayedTimer = new ProgressTicker2(new BlinkCallback(this));
    
    /**
     * Item whose track info is being fetched. It is saved as "GettingTrackInfo", so a recreated
     * activity still knows a request was in progress, and onPrepareDialog for dialog 3 consumes
     * it.
     */
    AudioItem pendingItem;
    
    /**
     * The running info task of whichever kind onPrepareDialog chose; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    
    private Toast toast = null;
    
    /**
     * Looked up again on each updateSeekBar call and cleared in onStop, so a stale view is not
     * kept across a stop.
     */
    SeekBar seekBar;
    
    boolean cacheServiceBound;
    
    boolean blinkHidden = false;
    
    /**
     * Records a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found, and it survives recreation through
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    
    /**
     * True when the resource arrays describe an expandable playlist; it selects the manager load
     * path in onCreate and the save in onStop.
     */
    private boolean playlistExpandable;
    
    /**
     * Found only while needRefreshAction is true; otherwise null, and the spinner calls just
     * record or clear progressPending.
     */
    private MenuItem refreshItem;
    
    private boolean needRefreshAction;
    
    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog refills its fields on each
     * showing and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    
    private boolean retainingConfig;
    
    /**
     * True only on a fresh create, so the first refreshAdapter that sees both a playlist and a
     * bound service can start track 0, and later calls cannot.
     */
    boolean needsInitialSync;
    
    /**
     * Each receiver field is non-null exactly while its receiver is registered; onStart registers
     * when null and onStop unregisters and clears.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    private PlaylistManagerReceiver playlistReceiver;
    
    private ServiceConnection serviceConnection = new Audio63454AudioServiceConnection(this);
    
    /**
     * Scroll offset of the track info scroll view, carried across recreation under
     * "TrackInfoScrollY" and defaulting to 0 when absent.
     */
    int scrollY;
    
    private ServiceConnection cacheServiceConnection = new Audio63454CacheServiceConnection(this);
    
    /**
     * Stays -1 unless onCreate obtains the default display.
     */
    private int displayRotation = -1;
    
    /**
     * Builds the "listening to" text for one item. Non-empty artist, album and year go in brackets
     * after the title, comma separated. For example, title "Intro", artist "Reader", album "Vol 1"
     * and no year give "Intro (Reader, Vol 1)". Without a title the URI is used, or an empty
     * string if that is empty too. A null item also gives an empty string.
     */
    private String buildTitleText(AudioItem aAudioItem)
    {
        String s = "";
        if (aAudioItem != null) {
            s = aAudioItem.getTitle();
            if ((s != null) && (s.length() > 0))
            {
                String s2 = aAudioItem.getArtist();
                String s3 = aAudioItem.getAlbum();
                String s4 = aAudioItem.getYear();
                boolean bool2 = (s2 != null) && (s2.length() > 0);
                boolean bool3 = (s3 != null) && (s3.length() > 0);
                boolean bool4 = (s4 != null) && (s4.length() > 0);
                if ((bool2) || (bool3) || (bool4))
                {
                    String s5 = s + " (";
                    if (bool2)
                    {
                        s5 = s5 + s2;
                        if (bool3) {
                            s5 = s5 + ", " + s3;
                        }
                        if (bool4) {
                            s5 = s5 + ", " + s4;
                        }
                    }
                    else if (bool3)
                    {
                        s5 = s5 + s3;
                        if (bool4) {
                            s5 = s5 + ", " + s4;
                        }
                    }
                    else if (bool4)
                    {
                        s5 = s5 + s4;
                    }
                    s = s5 + ")";
                }
                // The URI is appended after a space when the item asks for it, so title "Intro"
                // with nothing else gives "Intro" followed by a space and the URI. With no title
                // the URI is already the whole text, so it is not added twice.
                if (aAudioItem.shouldShareUri())
                {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + aAudioItem.getUri();
                }
            }
            else
            {
                s = aAudioItem.getUri();
                if ((s == null) || (s.length() <= 0)) {
                    s = "";
                } else {
                    s = aAudioItem.getUri();
                }
            }
        }
        // An empty result stays empty rather than being wrapped in listening_to, which lets
        // callers detect it and substitute the app title.
        return (s.length() == 0) ? "" : getString(R.string.listening_to, new Object[] { s });
    }
    
    /**
     * Asks SetRingtoneService to install the item at aPos as the RingtoneManager type aType:
     * ringtone, notification or alarm sound. This needs mounted external storage, a playlist, a
     * valid index and a non-live item, and each failure shows its own long toast. The service
     * reports the result later as a broadcast.
     */
    private void setRingtone(int aPos, int aType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem localAudioItem = null;
                if (playlist.isValidIndex(aPos)) {
                    localAudioItem = playlist.getItem(aPos);
                }
                if (localAudioItem != null)
                {
                    if (localAudioItem.getType().isLiveStream())
                    {
                        Toast.makeText(
                            this, 
                            getString(R.string.unable_to_set_live_stream, 
                            		new Object[] { getRingtoneLabel(aType) }), 
                            		Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony()) || (aType != RingtoneManager.TYPE_RINGTONE))
                    {
                        // The item, its playlist folder and the RingtoneManager type all travel in
                        // the intent; the activity keeps no record of the request.
                        Intent localIntent = new Intent(this, SetRingtoneService.class);
                        localIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", 
                        		localAudioItem);
                        localIntent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", 
                        		playlist.getFolder());
                        localIntent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", 
                        		aType);
                        startService(localIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this, 
                getString(R.string.unable_to_set_no_external_storage, 
                		new Object[] { getRingtoneLabel(aType) }), 
                		Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into the existing
     * one, so the list view keeps its adapter. It then restores the saved scroll position and, on
     * a fresh create, may start playback. A null list view makes the whole call do nothing.
     */
    void refreshAdapter(ListView listView)
    {
        if (listView != null)
        {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(
                    this, 
                    playlist, 
                    R.layout.audio_list_row_audio63454));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // Restores the scroll position written by saveListPosition. getPreferences() is
            // private to this activity class, unlike the shared mode file.
            SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
            if (localSharedPreferences != null)
            {
                int lineNum = localSharedPreferences.getInt("listIndex", 0);
                int paddingTop = localSharedPreferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(lineNum, paddingTop);
            }
            // Auto-play of track 0 happens only once per fresh create, and only if the service is
            // idle and not already holding this playlist, so it never interrupts something the
            // user is already playing.
            if ((needsInitialSync) && (playlist != null) && (audioService != null))
            {
                boolean bool = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isIdle()) && (!bool)) {
                    playTrack(0);
                }
                needsInitialSync = false;
            }
        }
    }
    
    /**
     * The order must not be null, because a switch on a null enum throws NullPointerException; any
     * constant other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder order)
    {
        ImageView localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (localImageView != null) {
            switch (order)
            {
            case SEQUENTIAL: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }
    
    /**
     * Applies the order to the activity's playlist first, shuffling it when needed, and then to
     * the service's playlist. The service list is reshuffled only when hasSameOrder says it does
     * not already match the activity list, or when there is no activity playlist. The indicator,
     * the stored preference and an optional toast follow.
     */
    private void setPlaylistMode(PlayOrder order, String text)
    {
        if (playlist != null)
        {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null)
        {
            localPlaylist.setPlayOrder(order);
            if ((order == PlayOrder.SHUFFLE) && 
                (playlist != null ? !localPlaylist.hasSameOrder(playlist) : true)) {
                localPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        // Shuffle and repeat modes live in the shared "com.dorvitor.english.AudioActivity" preferences
        // file, so every screen using that name sees them. commit() writes synchronously.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putString("PLAYLIST_MODE", order.name());
                localEditor.commit();
            }
        }
        // Menu callers pass null text, so only the tap on the shuffle box shows a toast.
        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }
    
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (localImageView != null) {
            switch (mode)
            {
            case OFF: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default: 
                localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            }
        }
    }
    
    /**
     * Updates the service first, then the activity playlist, then the indicator and the stored
     * preference, which later getRepeatMode calls read back; null or empty status text skips the
     * toast.
     */
    private void setRepeatMode(RepeatMode mode, String statusText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }
    
    /**
     * One Toast is reused so quick toggles replace the message instead of queueing. Null or empty
     * text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * The pause button shows only while playing with the service holding this screen's playlist.
     * Otherwise the play button shows.
     */
    private void updatePlayPause(boolean isPlaying)
    {
        boolean isPlayingChannel = (isPlaying) && (isCurrentPlaylist());
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null)
        {
            if (isPlayingChannel) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            if (isPlayingChannel) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * -1 until onCreate reads the theme index. It is also passed to ActionBarHelper for the app
     * label.
     */
    int themeId = -1;
    
    /**
     * The position is used both as the playlist index and as the adapter position, so the adapter
     * must already be set or getListAdapter() returns null and the call fails. The service
     * receives this playlist before the play intent carrying TRACK_INDEX is sent, and auto-resume
     * is switched off first.
     */
    void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem localAudioItem = (AudioItem)getListAdapter().getItem(position);
        if ((localAudioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar reload the title from
            // the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    
    private TextView totalTimeView;
    
    /**
     * Also serves as a flag: playTrack and onStop set it to null so updateSeekBar fetches a fresh
     * title.
     */
    private TextView trackTitleView;
    
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    
    /**
     * Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int type)
    {
        String labelName = null;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE: 
            labelName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION: 
            labelName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM: 
            labelName = getString(R.string.alarm_sound);
            break;
        default: 
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return labelName;
    }
    
    /**
     * Stays null until setCurrentTime first runs, so AudioServiceReceiver skips its timer stop and
     * visibility reset until then.
     */
    TextView currentTimeView;
    
    void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }
    
    /**
     * statusText is assigned before the view lookup so the text is kept for saving even when the
     * layout has no title view.
     */
    final void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * Builds an empty playlist with the same id and current modes, parks it in
     * Audio63454_PlaylistManager, and asks that service to expand it from the resource arrays and
     * then save it to "Audio63454_playlist.json". The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast to PlaylistManagerReceiver, which hides the spinner. If build returns null,
     * a toast is shown and the list is redrawn with the current playlist.
     */
    final void expandPlaylist()
    {
        Intent localIntent = new Intent(
            "com.dorvitor.english.Audio63454.PlaylistManager.action.EXPAND", 
            null, 
            getApplicationContext(), 
            Audio63454_PlaylistManager.class);
        
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        Playlist playlist = playlistBuilder.setId("Audio63454/playlist_470565_492409_63454")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName()).build();
        if (playlist != null)
        {
            Audio63454_PlaylistManager.setCurrentPlaylist(playlist);
            
            localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63454_track_files);
            localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63454_track_titles);
            localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63454_track_descriptions);
            localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63454_track_types);
            localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63454_playlist.json");
            localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(localIntent);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshAdapter(getListView());
        }
    }
    
    /**
     * The stored string must be a RepeatMode name as written by setRepeatMode, because valueOf
     * throws IllegalArgumentException for any other name; a missing key gives OFF. The playlist
     * and service fallbacks apply only when the preferences object is null.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default when "PLAYLIST_MODE" has not
     * been stored yet.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    
    /**
     * Stores the first visible row and its pixel offset. For example, row 5 scrolled up by 30
     * pixels stores listIndex 5 and listTop -30, and refreshAdapter's setSelectionFromTop(5, -30)
     * puts it back at the same spot. With no children the offset is 0.
     */
    private void saveListPosition()
    {
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        View firstView = getListView().getChildAt(0);
        int lineTop = firstView == null ? 0 : firstView.getTop();
        SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
        if (localSharedPreferences != null)
        {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null)
            {
                localEditor.putInt("listIndex", firstVisiblePosition);
                localEditor.putInt("listTop", lineTop);
                // Player state and current index are stored only when a playlist exists; both are
                // written to the same per-activity preferences.
                if (playlist != null)
                {
                    localEditor.putString("playerState", playlist.getPlayerState().name());
                    localEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                localEditor.commit();
            }
        }
    }
    
    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist matches; most
     * control and receiver paths use this to ignore another playlist's playback.
     */
    final boolean isCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Looks for the file at the path the cache service maps the URI to; without a bound cache
     * service or with an empty URI it answers false without touching the disk.
     */
    boolean isCached(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
            && (new File(audioCacheService.getFilePath(uri)).exists());
    }
    
    /**
     * True when no TelephonyManager is returned or the device reports a phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Uses the service's now-playing text when the service is prepared, skipping the no_track
     * placeholder, and appends the current item's URI when that item asks for it. Otherwise the
     * playlist's current item goes through buildTitleText, and if all of that is empty the app
     * title from ActionBarHelper is used. The service branch is taken even when the service holds
     * another playlist.
     */
    private Intent buildShareIntent()
    {
        String shareText = "";
        if ((audioService != null) && (audioService.isPrepared()))
        {
            String trackTitle = audioService.getNowPlayingText();
            if ((trackTitle != null) && (trackTitle.length() > 0) && 
                (!trackTitle.equals(getString(R.string.no_track)))) {
                shareText = getString(R.string.listening_to, new Object[] { trackTitle });
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && (item.shouldShareUri()))
            {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + item.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
            shareText = buildTitleText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
            shareText = getString(
                R.string.listening_to, 
                new Object[] { ActionBarHelper.getTitle(this, themeId) });
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        
        return intent;
    }
    
    /**
     * Replaces the refresh icon with an indeterminate progress layout; before the menu exists it
     * only sets progressPending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    
    /**
     * Restores the refresh icon and always clears progressPending, so an earlier request is not
     * replayed later.
     */
    final void hideRefreshProgress()
    {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }
    
    Runnable progressUpdater = new Audio63454SeekBarUpdater(this);
    
    /**
     * The bar is enabled only while the service holds this playlist. Max and progress use the
     * service's duration and position values, and -1 from either shows "0:00". While playing,
     * progressUpdater is posted one second later. The listener is attached again on each call.
     * When this playlist is not current, the bar is disabled and the play and pause buttons are
     * left as they are.
     */
    final void updateSeekBar()
    {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener17(this));
                updatePlayPause(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The playlist reaches the manager through its static setter rather than the intent, so
     * setCurrentPlaylist must run before startService. PlaylistManagerReceiver has no branch for
     * the PLAYLIST_SAVED reply.
     */
    final void savePlaylist()
    {
        
        Intent intent = new Intent("com.dorvitor.english.Audio63454.PlaylistManager.action.SAVE", null, this, 
        		Audio63454_PlaylistManager.class);
        
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63454_playlist.json");
        
        Audio63454_PlaylistManager.setCurrentPlaylist(playlist);
        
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
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Pause and stop only send the service's own action intents.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
                    intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.sendEvent("Audio", "Play", "Audio63454");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, 
                            audioService.getClass());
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
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local current index moves and the list redraws, and nothing
                // starts playing.
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(
                        PlayOrder.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                        PlayOrder.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Each tap advances the cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for the new mode.
                switch (getRepeatMode())
                {
                case OFF: 
                    setRepeatMode(
                        RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: 
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: 
                    setRepeatMode(
                        RepeatMode.OFF, 
                        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    private ImageView backgroundImage;
    
    /**
     * The item id is the adapter row set in onCreateContextMenu, so listOffset is added back to
     * get the playlist index. The group id selects the action; unknown groups and id -1 go to the
     * superclass. Pause and stop act only when the row is the service's current track in this
     * playlist.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean retValue = true;
        int id = item.getItemId();
        if (id != -1)
        {
            int pos = listOffset + id;
            switch (item.getGroupId())
            {
            case 14: 
                playTrack(pos);
                Analytics.sendEvent("Audio", "Play", "Audio63454");
                break;
            case 15: 
                playTrack(pos);
                Analytics.sendEvent("Audio", "Play", "Audio63454");
                break;
            case 16: 
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && 
                        (playlist.isCurrentIndex(pos));
                    if (isCurrentTrack)
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, 
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: 
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && 
                        (playlist.isCurrentIndex(pos));
                    if (isCurrentTrack)
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, 
                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track the service seeks to 0 and the cached resume position is
            // reset; for any other row only the cached position is reset. Without a cache service
            // and not the current track, nothing changes and the list is not redrawn.
            case 18: 
                if ((audioService != null) && (playlist != null))
                {
                    boolean forceUpdate = false;
                    boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && 
                        (playlist.isCurrentIndex(pos));
                    if (isCurrentTrack)
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(pos), 0);
                        }
                        forceUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setPosition(playlist.getItemUri(pos), 0);
                        forceUpdate = true;
                    }
                    if (forceUpdate)
                    {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 6: 
                if (playlist != null)
                {
                    AudioItem localAudioItem = playlist.getItem(pos);
                    if (localAudioItem != null)
                    {
                        localAudioItem.getType().isLiveStream();
                        // onPrepareDialog for dialog 3 reads pendingItem to decide which info task
                        // to start, so it must be set before showDialog.
                        pendingItem = localAudioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: 
                if (playlist != null)
                {
                    AudioItem localAudioItem = playlist.getItem(pos);
                    if ((localAudioItem != null) && (localAudioItem.isCacheable()))
                    {
                        // Non-cacheable items and live streams are skipped without a message. The
                        // third startDownload argument matches the AUTOPLAY extra that the
                        // fallback intent sends, true here and false for group 12.
                        if (!localAudioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(localAudioItem.getUri(), false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", localAudioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.sendEvent("Audio", "Play", "Audio63454");
                        }
                    }
                }
                break;
            case 12: 
                if (playlist != null)
                {
                    AudioItem localAudioItem = playlist.getItem(pos);
                    if ((localAudioItem != null) && (localAudioItem.isCacheable()))
                    {
                        if (!localAudioItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(localAudioItem.getUri(), false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                                intent.putExtra("com.dorvitor.english.extra.FROM_URI", localAudioItem.getUri());
                                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 19: 
                if (playlist != null)
                {
                    AudioItem localAudioItem = playlist.getItem(pos);
                    if (localAudioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(localAudioItem.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, 
                                getApplicationContext(), 
                                AudioCacheService.class);
                            intent.putExtra("com.dorvitor.english.extra.FROM_URI", localAudioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback for this
            // group.
            case 13: 
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem localAudioItem = playlist.getItem(pos);
                    if (localAudioItem != null)
                    {
                        audioCacheService.cancelDownload(localAudioItem.getUri());
                    }
                }
                break;
            case 4: 
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem localAudioItem = playlist.getItem(pos);
                        if (localAudioItem != null)
                        {
                            // Shares only this row's text built by buildTitleText, falling back to
                            // the app title when that text is empty.
                            String shareText = buildTitleText(localAudioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(
                                    R.string.listening_to, 
                                    new Object[] { ActionBarHelper.getTitle(
                                    this, 
                                    themeId) });
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 1: 
                if (ringtoneEnabled)
                {
                    setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: 
                if (notificationEnabled)
                {
                    setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Group 3 maps to TYPE_ALARM, the alarm sound.
            case 3: 
                if (alarmEnabled)
                {
                    setRingtone(pos, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: 
                retValue = super.onContextItemSelected(item);
            }
        }
        else
        {
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }
    
    /**
     * Builds the control bar from a stub, wires the buttons, applies the theme and action bar, and
     * restores the dialog, title and spinner state before obtaining the playlist. When the manager
     * is idle, an expandable playlist is requested with a LOAD intent and anything else is built
     * at once from the resource arrays. When the manager is busy, only the flags are recomputed,
     * on a fresh start, and the spinner is shown if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            // If inflation yields no view, the stub is hidden and the buttons looked up below are
            // simply not found.
            if (controlView == null)
            {
                controlStub.setVisibility(View.GONE);
            }
            else
            {
                TextView localTextView = (TextView)controlView.findViewById(R.id.track_title);
                if (localTextView != null) {
                    // A parse failure is ignored and the title keeps the colour from its layout.
                    try
                    {
                        localTextView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException localIllegalArgumentException) {}
                }
            }
        }
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        localImageButton = (ImageButton)findViewById(R.id.next);
        if (localImageButton != null) {
            localImageButton.setOnClickListener(this);
        }
        View localView = findViewById(R.id.indicator_shuffle_box);
        if (localView != null) {
            localView.setOnClickListener(this);
        }
        localView = findViewById(R.id.indicator_repeat_box);
        if (localView != null) {
            localView.setOnClickListener(this);
        }
        Analytics.initTrackers(this);
        // themeId is read once per instance from ActionBarHelper.getThemeId.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        ActionBar localActionBar = getSupportActionBar();
        if (localActionBar != null)
        {
            ActionBarHelper.setupActionBar(
                localActionBar, 
                false, 
                homeAsUpHelper
                    .shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, localActionBar, themeId);
        }
        ListView localListView = getListView();
        registerForContextMenu(localListView);
        backgroundImage = ((ImageView)findViewById(R.id.background_image));
        if (backgroundImage != null) {
            BackgroundImageLoader.load(
                backgroundImage, 
                getResources(), 
                R.drawable.audio63454_background_image);
        }
        boolean taskPending = false;
        if (savedInstanceState != null)
        {
            // taskPending becomes true when an info request was pending or the info dialog was
            // showing before recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingItem != null) {
                taskPending = true;
            } else {
                taskPending = showingTrackInfo;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        needsInitialSync = (savedInstanceState == null);
        if (!Audio63454_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, 
                R.array.Audio63454_track_types, 
                R.array.Audio63454_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // MAX_AGE is 86,400,000 ms, that is 24 hours, except while track info is showing
                // or pending, when 0 is sent instead.
                long maxPlaylistAgeMillis = 0L;
                if ((!showingTrackInfo) && (!taskPending)) {
                    maxPlaylistAgeMillis = 86400000L;
                }
                Intent localIntent = new Intent("com.dorvitor.english.Audio63454.PlaylistManager.action.LOAD", 
                    null, 
                    this, 
                    Audio63454_PlaylistManager.class);
                localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63454_playlist.json");
                localIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
                startService(localIntent);
            }
            else
            {
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlist = playlistBuilder.setId("Audio63454/playlist_470565_492409_63454")
                    .setTracks(
                    this, 
                    R.array.Audio63454_track_files, 
                    R.array.Audio63454_track_titles, 
                    R.array.Audio63454_track_descriptions, 
                    R.array.Audio63454_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName()).build();
                refreshAdapter(localListView);
            }
        }
        else
        {
            // On recreation the saved flags are kept rather than recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio63454_track_types, 
                    R.array.Audio63454_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio63454_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate();
        
        EulaChecker.showEulaIfNeeded(this);
        
        // The default display's rotation is recorded once per create.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    
    /**
     * Builds the per-row menu only for a valid playlist index. Each item's id is the row position
     * and its group is the action read in onContextItemSelected. Track info needs a non-null item,
     * and the ringtone entry also needs hasTelephony().
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        // menuInfo is an AdapterContextMenuInfo because the menu is registered on the list view.
        // Items use info.position as their id, and onContextItemSelected adds listOffset again.
        int pos = info.position + listOffset;
        if ((playlist != null) && (playlist.isValidIndex(pos)))
        {
            AudioItem localAudioItem = playlist.getItem(pos);
            if (localAudioItem != null)
            {
                menu.setHeaderTitle(localAudioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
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
    
    String trackTitle;
    
    boolean showingTrackInfo;
    
    /**
     * Managed dialogs are created once per id and activity instance, then passed through
     * onPrepareDialog before each showing. Id 0 comes from DialogFactory, 2 is the track info
     * sheet and 3 is the cancelable progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog localDialog;
        switch (id)
        {
        case 0: 
            localDialog = DialogFactory.create(this);
            break;
        case 2: 
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                new DismissDialogOnClick(this))
                .setOnCancelListener(
                new DismissDialogOnCancel(this));
            AlertDialog localAlertDialog = localBuilder.create();
            localDialog = localAlertDialog;
            break;
        case 3: 
            ProgressDialog localProgressDialog = new ProgressDialog(this);
            localDialog = localProgressDialog;
            localProgressDialog.setMessage(getString(R.string.getting_track_info));
            localProgressDialog.setIndeterminate(true);
            localProgressDialog.setOnCancelListener(new CancelLoadOnCancel(this));
            break;
        default: 
            localDialog = super.onCreateDialog(id);
        }
        return localDialog;
    }
    
    /**
     * The share provider gets a fresh intent each time the menu is built. The refresh item is kept
     * only when needRefreshAction is set, and any spinner requested earlier is shown now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateCommonMenu(inflater, menu);
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Stops the timer, cancels any info task and drops service and item references after the
     * superclass runs. The background ImageView's drawables are cleared so the view no longer
     * holds the loaded image.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        delayedTimer.stop();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        int pos = listOffset + position;
        if (pos >= 0)
        {
            playTrack(pos);
            Analytics.sendEvent("Audio", "Play", "Audio63454");
        }
        super.onListItemClick(listView, view, position, id);
    }
    
    /**
     * Refresh saves the scroll position first, so refreshAdapter can restore it after the expanded
     * playlist arrives. Go to current track selects the service's current index minus listOffset,
     * or shows a toast when nothing is current. The shuffle choices, and repeat choices without a
     * playlist, stay unhandled and fall through below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop: 
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, 
                    audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh: 
            saveListPosition();
            expandPlaylist();
            Analytics.sendEvent("Audio", "Refresh", "Audio63454");
            Analytics.trackSecondaryEvent(
                "Audio", 
                "Refresh",
                null);
            handled = true;
            break;
        case R.id.share: 
            startActivity(buildShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on: 
            setPlaylistMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off: 
            setPlaylistMode(PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off: 
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single: 
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all: 
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track: 
            if (isCurrentPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
                getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        // Items not marked handled, including the shuffle choices, also pass through
        // ActionBarHelper.handleMenuItem and then the superclass.
        if ((!handled) && 
            (!ActionBarHelper.handleMenuItem(this, item)))
        {
            handled = super.onOptionsItemSelected(item);
        }
        else
        {
            handled = true;
        }
        return handled;
    }
    
    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, so refreshAdapter can restore it in a later
        // instance.
        saveListPosition();
        retainingConfig = false;
    }
    
    /**
     * Dialog 2 fills each metadata row from the track info fields. Dialog 3 picks an info task: a
     * live stream is queried remotely by URI, an asset is opened with openFd, and any other item
     * is read by URI. A missing pendingItem or an asset that cannot be opened is reported through
     * a runnable posted to the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView v;
        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        
                        // The scroll restore is posted so it runs after the dialog lays out its
                        // text.
                        v = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            v.post(new ScrollToPositionRunnable13(this, v));
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingItem != null)
            {
                AudioItem item = null;
                item = pendingItem;
                
                if (item.getType().isLiveStream())
                {
                    pendingItem = item;
                    
                    Audio63454StreamInfoCallback callback = new Audio63454StreamInfoCallback(this, item);
                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[] { item.getUri() });
                }
                else
                {
                    pendingItem = item;
                    
                    TrackInfoLoadedCallback3 callback = new TrackInfoLoadedCallback3(this, item);
                    if (item.isAsset())
                    {
                        MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            // Assets are opened relative to the playlist folder when it has one,
                            // so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String itemPath = item.getUri();
                            String playlistFolder = playlist != null ? playlist.getFolder() : null;
                            if ((playlistFolder != null) && (!"".equals(playlistFolder)))
                            {
                                itemPath = playlistFolder + "/" + itemPath;
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(
                                itemPath);
                            task.execute(new AssetFileDescriptor[] { assetFD });
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are cleared before the error
                            // runnable is posted, so a later save does not record a request that
                            // never started.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable13(this, item));
                            }
                        }
                    }
                    else
                    {
                        MetadataLoadTask task = new MetadataLoadTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
            else
            {
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable7(this));
                }
                Analytics.trackSecondaryEvent(
                    "Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == 0)
        {
            DialogFactory.prepare(dialog);
        }
    }
    
    /**
     * Checks the submenu entries matching the stored shuffle and repeat preferences each time the
     * menu is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null)
        {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if (subMenu != null)
            {
                MenuItem targetItem = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }
        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null)
        {
            SubMenu subMenu = repeatSubmenu.getSubMenu();
            if (subMenu != null)
            {
                int repeatId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case OFF: 
                    repeatId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK: 
                    repeatId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS: 
                    repeatId = R.id.repeat_mode_all;
                    break;
                default: 
                    repeatId = R.id.repeat_mode_off;
                }
                MenuItem targetItem = subMenu.findItem(repeatId);
                if (targetItem != null) {
                    targetItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only kept here, because the adapter may not be set yet; onResume
        // applies it.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Writes every key that onCreate reads back. The scroll offset is refreshed from the live view
     * only while the info dialog is showing; otherwise the key is absent and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    /**
     * Binds to AudioService once per start, registers the three receivers if they are not
     * registered yet, and finishes with updateSeekBar so the controls reflect a service that is
     * already connected.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleTracker.onStart(this);
        
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested keeps a bind from repeating while one is pending.
        if ((!serviceBound) && (!bindRequested))
        {
            bindRequested = true;
            Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, 
                AudioService.class);
            intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter localIntentFilter = new IntentFilter(
                    "com.dorvitor.english.broadcast.STATE_CHANGED");
            localIntentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localIntentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
            localIntentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            localIntentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, localIntentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                "com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBar();
        Analytics.trackScreen(this, "Audio");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if ((playlistExpandable) && 
            (!Audio63454_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (taskRunner != null)
        {
            taskRunner.cancel(true);
            taskRunner = null;
        }
        // A bind that was requested but has not connected still has to be unbound, so either flag
        // triggers unbindService.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner is not replayed when the menu is built again.
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.startSession(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        // Nothing to do when the user leaves the activity.
    }
    
    /**
     * Shared by all instances of this activity.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    
    private static boolean sFirstLaunch = true;
    
    public static class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        Audio63454 activity;
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache service broadcasts need no handling here.
        }
    }
    
    /**
     * Ignores every broadcast unless the service holds this activity's playlist. STATE_CHANGED
     * needs a STATE extra naming a PlayerState constant, since valueOf throws otherwise. Stopped
     * resets the bar and shows play; Paused starts the timer; Preparing shows the now-playing text
     * and pause; Playing refreshes the seek bar. Each handled or unhandled state ends with an
     * adapter redraw.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        final Audio63454 activity;
        
        public AudioServiceReceiver(Audio63454 paramAudio63454)
        {
            activity = paramAudio63454;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (activity.isCurrentPlaylist())
            {
                if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                    PlayerState state = PlayerState.valueOf(stateText);
                    switch (state)
                    {
                    case Stopped: 
                        if (activity.seekBar == null) {
                            activity.seekBar = ((SeekBar)activity.findViewById(R.id.seekbar));
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPause(false);
                        if ((activity.delayedTimer != null) && (activity.currentTimeView != null))
                        {
                            activity.delayedTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked unless it is null or already shows the
                        // no_track text.
                        if ((activity.statusText == null) || 
                            (activity.statusText.equals(activity.getString(R.string.no_track)))) break;
                        activity.setTrackTitle("");
                        break;
                    case Paused: 
                        activity.updatePlayPause(false);
                        if (activity.delayedTimer != null) {
                            activity.delayedTimer.start();
                        }
                        break;
                    case Preparing: 
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPause(true);
                        if ((activity.delayedTimer != null) && (activity.currentTimeView != null))
                        {
                            activity.delayedTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Playing: 
                        activity.updateSeekBar();
                        activity.updatePlayPause(true);
                        if ((activity.delayedTimer != null) && (activity.currentTimeView != null))
                        {
                            activity.delayedTimer.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default: 
                        break;
                    }
                    BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are applied only when the seek bar has been looked up.
                    if (activity.seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                        
                        activity.seekBar.setProgress(seekPosition);
                        activity.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Non-empty text is blanked when the
                    // service is stopped and the title shows anything other than no_track, so a
                    // stopped player does not keep showing a track.
                    if ((text == null) || (text.length() == 0))
                    {
                        text = activity.getString(R.string.no_track);
                    }
                    else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) && 
                        (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                        text = "";
                    }
                    activity.setTrackTitle(text);
                }
                else if ("com.dorvitor.english.broadcast.ERROR".equals(action))
                {
                    String errorText = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        activity.setTrackTitle(errorText);
                    }
                }
            }
        }
    }
    
    /**
     * Applies the manager's results. For a loaded or expanded playlist it decides, against the old
     * playlist, whether the service may be given the new one, adopts the new playlist with the
     * stored modes, syncs the service copy and redraws. A load that finds nothing triggers an
     * expansion. Only an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        final Audio63454 activity;
        
        public PlaylistManagerReceiver(Audio63454 paramAudio63454)
        {
            activity = paramAudio63454;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before activity.playlist is replaced, so it compares the service with
                // the playlist the activity showed until now; it is false when there is no service
                // or the service plays a different playlist.
                if ((activity.audioService == null) || 
                    ((activity.audioService.getPlaylist() != null) && (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))) {
                    updateService = false;
                }
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlaylistMode();
                Playlist playlist = Audio63454_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    updateServicePlaylist(activity.playlist);
                    activity.refreshAdapter(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // After a load, the adopted playlist is saved again; an expand already asked
                    // the manager to save.
                    activity.savePlaylist();
                    if (updateService)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                    activity.updateSeekBar();
                    // When the service is paused on this playlist, the timer is restarted because
                    // the paused state may have been reported before this playlist was adopted.
                    if ((activity.audioService != null) && (activity.isCurrentPlaylist()) && 
                        (activity.audioService.getState() == PlayerState.Paused) && 
                        (activity.delayedTimer != null)) {
                        activity.delayedTimer.start();
                    }
                }
            }
            else if ("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                activity.expandPlaylist();
            }
            else if ("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if ((activity.audioService == null) || 
                    ((activity.audioService.getPlaylist() != null) && (!activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)))) {
                    updateService = false;
                }
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getPlaylistMode();
                Playlist playlist = Audio63454_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    activity.playlist = playlist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    updateServicePlaylist(activity.playlist);
                    activity.refreshAdapter(activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    if (updateService)
                    {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refresh();
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                activity.hideRefreshProgress();
            }
            else if ("com.dorvitor.english.Audio63454.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                    case ERROR_EXPANDING: 
                        activity.hideRefreshProgress();
                        break;
                    default: 
                    	break;
                    }
                }
            }
        }
        
        /**
         * Moves the new playlist's current index onto the item the service is playing and copies
         * the service state into it, then gives it to the service. When the service has no
         * playlist it simply receives the new one. When the service plays an unrelated playlist
         * the method returns without touching it.
         */
        private void updateServicePlaylist(Playlist localPlaylist)
        {
            if ((activity.audioService != null) && (localPlaylist != null))
            {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                if (servicePlaylist != null)
                {
                    // Both callers assign activity.playlist = localPlaylist just before calling,
                    // so this checks whether the service holds a different copy than the new playlist.
                    if (servicePlaylist != localPlaylist)
                    {
                        // A different playlist is playing in the service; leave it alone.
                        if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                            return;
                        }
                        // The service playlist's own index is trusted only when the new playlist
                        // holds the item the service reports as current there. -1 means there is
                        // no current track.
                        int pos = servicePlaylist.getCurrentIndex();
                        boolean isValidPos = localPlaylist.isValidIndex(pos) && (AudioItem.isSame(localPlaylist.getItem(pos), activity.audioService.getCurrentItem()));
                        if (!isValidPos)
                        {
                            AudioItem serviceItem = activity.audioService.getCurrentItem();
                            if (serviceItem != null)
                            {
                                // An item that moved is found by identity first and then by URI.
                                // For example, the service's item at index 3 in its copy may be at
                                // index 5 in the new list. If neither search finds it, the index
                                // stays -1 and the new list keeps its own current index.
                                pos = localPlaylist.indexOf(serviceItem);
                                if (pos == -1) {
                                    pos = localPlaylist.indexOfUri(serviceItem.getUri());
                                }
                            }
                            else
                            {
                                pos = -1;
                            }
                        }
                        if (localPlaylist.isValidIndex(pos)) {
                            localPlaylist.setCurrentIndex(pos);
                        }
                    }
                    // The service state is copied even when both references are the same object,
                    // so list rows can show the player state.
                    localPlaylist.setPlayerState(activity.audioService.getState());
                }
                activity.audioService.setPlaylist(localPlaylist);
                activity.audioService.refresh();
            }
        }
    }
    
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        final Audio63454 activity;
        
        public SetRingtoneReceiver(Audio63454 paramAudio63454)
        {
            activity = paramAudio63454;
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ringtone results need no handling here.
            String action = intent.getAction();
            if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            
            else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
    
}
