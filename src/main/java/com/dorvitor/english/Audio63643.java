/*
 * Shows a fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound AudioService by sending it start intents. The playlist is either
 * built directly from four resource arrays or loaded and expanded by Audio63643_PlaylistManager,
 * whose results come back through PlaylistManagerReceiver and pass through that manager's static
 * playlist slot. Player state, position and title broadcasts come back through
 * AudioServiceReceiver, which calls the update methods here. Shuffle and repeat choices are stored
 * in shared preferences and pushed to both this screen's playlist and the service's. Binding and
 * receiver registration happen in onStart and are undone in onStop, while the list position is
 * saved in onPause and restored whenever the adapter is refreshed.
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

public class Audio63643 extends SherlockListActivity implements View.OnClickListener {
  /**
   * -1 means not yet resolved; onCreate fills it from ActionBarHelper, and the share text and
   * action bar updates pass it back to ActionBarHelper.
   */
  int actionBarStyle = -1;
  /**
   * Item whose info dialog 3 is fetching; saved under GettingTrackInfo so a recreated activity
   * knows a fetch was under way.
   */
  AudioItem pendingTrackInfoItem;
  private boolean alarmSoundEnabled;
  /**
   * Null-checked before most uses and cleared in onDestroy; many controls do nothing while it is
   * null.
   */
  AudioService playerService;
  boolean blinkHidden;
  private boolean notificationSoundEnabled;
  private boolean shareEnabled;
  TextView currentTimeView;
  String infoDescription;
  private boolean shareMenuVisible;
  /**
   * True while the info dialog is open; it is saved across recreation and makes onCreate pass a
   * maximum age of 0 when loading the playlist.
   */
  boolean showingTrackInfo;
  SeekBar seekBar;
  private int displayRotation;
  /**
   * Drives the blinking of the current time while paused; started by startBlinkingTime and stopped
   * by stopBlinkingTime and onDestroy.
   */
  ProgressTicker2 timeBlinker;
  private MenuItem refreshMenuItem;
  /**
   * Added to each list position to get a playlist index in the click handler, the context menu and
   * rewind actions, and subtracted again by go-to-current-track.
   */
  private int listOffset;
  private ImageView backgroundImage;
  private ImageButton pauseButton;
  private static HomeAsUpHelper homeAsUpHelper;
  private View trackInfoView;
  /**
   * Whether the playlist comes through Audio63643_PlaylistManager rather than straight from the
   * resource arrays; it also decides whether onStop saves the playlist and whether onRestart
   * reports to LifecycleTracker.
   */
  private boolean playlistExpandable;
  String infoAlbum;
  /**
   * True only for a fresh create; refreshListAdapter uses it once to start the first track.
   */
  boolean initialLoad;
  private boolean retainingInstance;
  /**
   * serviceBound and serviceBinding together keep onStart from binding twice; onStop unbinds when
   * either is set.
   */
  boolean serviceBound;
  private ImageButton playButton;
  AudioCacheService cacheService;
  private boolean serviceBinding;
  boolean cacheAvailable;
  String infoTitle;
  private ServiceConnection cacheConnection;
  private TextView trackTitleView;
  private static boolean defaultFlag;
  String infoArtist;
  Playlist playlist;
  PlaylistLoader playlistLoader;
  private TextView totalTimeView;
  /**
   * Whether the refresh menu item is kept; set for expandable playlists and saved across
   * recreation.
   */
  private boolean needsRefreshAction;
  private boolean ringtoneEnabled;
  /**
   * Scroll offset of the info dialog, saved under TrackInfoScrollY.
   */
  int scrollPosition;
  private Toast toast;
  private PlayerType mediaSourceType;
  private Audio63643$SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Created with the activity, so its posts run on the thread that constructed the activity.
   */
  private final Handler mainHandler;
  private Audio63643$PlaylistManagerReceiver playlistManagerReceiver;
  private SecondCacheStateUpdateTask cacheUpdateTask;
  private Audio63643$AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when the spinner is requested before the options menu exists; onCreateOptionsMenu shows it
   * once refreshMenuItem is found.
   */
  private boolean refreshPending;
  /**
   * Posted by updateSeekBar one second after a refresh while the service is playing.
   */
  Runnable seekBarUpdater;
  /**
   * ListView state carried from onRestoreInstanceState to onResume and then dropped.
   */
  private Parcelable listState;
  private ServiceConnection playerConnection;
  /**
   * Last text given to setTrackTitle, kept even when no title view exists; saved as StatusText and
   * compared with the no-track string by AudioServiceReceiver.
   */
  String statusText;
  String infoShoutcast;
  /**
   * Running track-info loader, started by onPrepareDialog and cancelled in onDestroy.
   */
  TrackInfoTask infoTask;
  String infoYear;
  
  static { 
    // Shared by every instance of the screen.
    defaultFlag = true;
    homeAsUpHelper = new HomeAsUpHelper();
  }
  
  /**
   * Starts with the stream player type, share turned on and the ringtone, notification and alarm
   * entries turned off. The service connections, the blinker and the seek bar updater are created
   * once per instance.
   */
  public Audio63643() {
    mediaSourceType = PlayerType.STREAM;
    toast = null;
    serviceBound = false;
    serviceBinding = false;
    ringtoneEnabled = false;
    notificationSoundEnabled = false;
    alarmSoundEnabled = false;
    shareEnabled = true;
    shareMenuVisible = true;
    blinkHidden = false;
    mainHandler = new Handler();
    displayRotation = -1;
    playerConnection = new AudioServiceConnection5(this);
    cacheConnection = new CacheServiceConnection14(this);
    timeBlinker = new ProgressTicker2(new VisibilityToggler(this));
    seekBarUpdater = new ProgressUpdater4(this);
  }
  
  /**
   * Builds the share label for one item. Album, year and artist that are non-empty follow a
   * non-empty title in parentheses, joined by commas: title Song, empty album, year 1999 and
   * artist Bob give Song (1999, Bob). Without a title the URI alone is used, and a null item or an
   * empty URI gives an empty label; every result is wrapped in the listening_to string.
   */
  private String getTrackLabel(AudioItem item) {
    String title;
    if (item != null) {
      title = item.getTitle();
      if ((title != null) && (title.length() > 0)) {
        String album = item.getAlbum();
        String year = item.getYear();
        String artist = item.getArtist();
        int albumFlag = (album != null) && (album.length() > 0) ? 1 : 0;
        int yearFlag = (year != null) && (year.length() > 0) ? 1 : 0;
        int artistFlag = (artist != null) && (artist.length() > 0) ? 1 : 0;
        if ((albumFlag != 0) || (yearFlag != 0) || (artistFlag != 0)) {
          title = new StringBuilder().append(title).append(" (").toString();
          if (albumFlag != 0) {
            title = new StringBuilder().append(title).append(album).toString();
            if (yearFlag != 0) {
              title = new StringBuilder().append(title).append(", ").append(year).toString();
            }
            if (artistFlag != 0) {
              title = new StringBuilder().append(title).append(", ").append(artist).toString();
            }
          } else if (yearFlag != 0) {
            title = new StringBuilder().append(title).append(year).toString();
            if (artistFlag != 0) {
              title = new StringBuilder().append(title).append(", ").append(artist).toString();
            }
          } else if (artistFlag != 0) {
            title = new StringBuilder().append(title).append(artist).toString();
          }
          title = new StringBuilder().append(title).append(")").toString();
        }

        // The URI is appended only on the titled path, after a space; an untitled item already
        // shows its URI.
        if (item.shouldShareUri()) {
          if (title.length() > 0) {
            title = new StringBuilder().append(title).append(" ").toString();
          }
          title = new StringBuilder().append(title).append(item.getUri()).toString();
        }
      } else {
        String uri = item.getUri();
        if ((uri != null) && (uri.length() > 0)) {
          title = item.getUri();
        } else {
          title = "";
        }
      }
    } else {
      title = "";
    }
    return getString(R.string.listening_to, title);
  }
  
  /**
   * ringtoneType is one of RingtoneManager's ringtone, notification and alarm types. The work is
   * handed to SetRingtoneService, and its outcome comes back as a broadcast to
   * SetRingtoneReceiver. Live streams are refused. The ringtone type is also refused on devices
   * without telephony.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    // Any other storage state, including read-only, ends in the toast at the bottom of this
    // method.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = null;
        // An out-of-range position leaves item null and ends in the could-not-get-item toast.
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.getType().isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The item, the playlist folder and the type travel in the intent, and the service
            // does the file work.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Attaches a PlaylistAdapter on the first call and swaps in the current playlist afterwards,
   * then scrolls back to the position saveListState stored. Nothing happens without a list view.
   */
  void refreshListAdapter(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63643);
        setListAdapter(adapter);
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // getPreferences is private to this activity; missing keys put the list at its top.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        int top = prefs.getInt("listTop", 0);
        getListView().setSelectionFromTop(index, top);
      }
      
      if ((initialLoad) && (playlist != null) && (playerService != null)) {
        boolean music = playlist.isSamePlaylist(playerService.getPlaylist());
        // Starts track 0 when the service is idle and holds a different playlist. A service
        // already holding this playlist is left alone.
        if ((playerService.isIdle()) && (!music)) {
          playTrackAt(0);
        }
        // initialLoad is cleared only after a check with both playlist and service present;
        // otherwise a later call makes the check.
        initialLoad = false;
      }
    }
  }
  
  /**
   * Any order other than SHUFFLE shows the off icon.
   */
  private void updateShuffleIcon(PlayOrder sort) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      switch (sort) {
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
   * Applies the order to this screen's playlist and to the service's playlist, updates the
   * indicator, stores the choice and shows message when it is non-empty.
   */
  private void setShuffleMode(PlayOrder sort, String message) {
    if (playlist != null) {
      playlist.setPlayOrder(sort);
      if (sort == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (playerService != null) {
      servicePlaylist = playerService.getPlaylist();
    }
    // The service's playlist takes the order in every case but is reshuffled only when it is a
    // different playlist; when it matches, only this screen's playlist was shuffled above.
    if (servicePlaylist != null) {
      servicePlaylist.setPlayOrder(sort);
      if (sort == PlayOrder.SHUFFLE) {
        boolean music = true;
        if (this.playlist != null) {
          music = !servicePlaylist.isSamePlaylist(this.playlist);
        }
        if (music) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(sort);
    // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads back; commit writes
    // before returning, so a read right after sees the new value.
    SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", sort.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showMessage(message);
    }
  }
  
  /**
   * Any mode other than the three handled cases shows the off icon.
   */
  private void updateRepeatIcon(RepeatMode repeat) {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (repeat) {
      case OFF:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      case ONE_TRACK:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;
      case ALL_TRACKS:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;
      default:
        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
      }
    }
  }
  
  /**
   * The repeat mode goes to the service directly and to this screen's playlist, then to the
   * indicator and to REPEAT_MODE in preferences, which getRepeatMode reads back.
   */
  private void setRepeatMode(RepeatMode repeat, String message) {
    if (playerService != null) {
      playerService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.setRepeatMode(repeat);
    }
    updateRepeatIcon(repeat);
    SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeat.name());
        edit.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showMessage(message);
    }
  }
  
  /**
   * One Toast is created lazily and reused, so repeated messages change its text rather than
   * creating a new toast each time.
   */
  private void showMessage(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }
  
  /**
   * The pause button shows only when playing is true and the service is playing this activity's
   * playlist; otherwise play shows. The buttons are looked up once and cached in their fields.
   */
  void updatePlayPauseButtons(boolean playing) {
    int i = (playing) && (isPlaylistPlaying()) ? 1 : 0;
    android.view.View button = playButton;
    if (button == null) {
      button = findViewById(R.id.play);
      playButton = ((ImageButton)button);
    }
    if (playButton != null) {
      if (i != 0) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    button = pauseButton;
    if (button == null) {
      button = findViewById(R.id.pause);
      pauseButton = ((ImageButton)button);
    }
    if (pauseButton != null) {
      if (i != 0) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the URI is non-empty and a file exists at the cache
   * path for it.
   */
  boolean isTrackCached(String uri) {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Starts the track at an index. The index is set on this playlist first, so the service receives
   * a playlist already pointing at it, and the play intent then carries the same index. The
   * adapter is queried without a null check, so it must already be set.
   */
  void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioItem item = (AudioItem)getListAdapter().getItem(position);
    if (item != null && playerService != null) {
      playerService.setPlaylist(playlist);
      playerService.refresh();
      playerService.setAutoResume(false);
      Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
      intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
      startService(intent);
      // Dropping the cached view makes the next updateSeekBar look it up again and refill the
      // title from the service.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // The same play intent is reused for the bind.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Already bound, so only the seek bar needs refreshing.
        updateSeekBar();
      }
    }
  }
  
  /**
   * Hands playlist2 to the service. If the service holds a different object that is still the same
   * playlist, its current track is carried over to playlist2; if it holds another playlist
   * altogether, nothing changes. Example: service index 3 whose item equals the service's current
   * item gives playlist2 index 3; if they differ, the current item is searched in playlist2 by
   * equality and then by URI.
   */
  void applyPlaylist(Playlist playlist2) {
    AudioService playerService = this.playerService;
    if ((playerService != null) && (playlist2 != null)) {
      Playlist servicePlaylist = playerService.getPlaylist();
      if (servicePlaylist != null) {
        // When the service already holds this screen's own playlist object there is no index to
        // carry over.
        if (servicePlaylist != this.playlist) {
          if (!servicePlaylist.isSamePlaylist(playlist2)) {
            return;
          }
          int iTrackIndex = servicePlaylist.getCurrentIndex();
          if (iTrackIndex != -1) {
            AudioItem track = servicePlaylist.getItem(iTrackIndex);
            if (!AudioItem.isSame(track, playerService.getCurrentItem())) {
              iTrackIndex = -1;
            }
          }
          
          if (iTrackIndex == -1) {
            AudioItem item = playerService.getCurrentItem();
            if (item != null) {
              iTrackIndex = playlist2.indexOf(item);
              if (iTrackIndex == -1) {
                iTrackIndex = playlist2.indexOfUri(item.getUri());
              }
            }
          }
          
          // An index still -1 after both searches leaves playlist2's own index unchanged.
          if (playlist2.isValidIndex(iTrackIndex)) {
            playlist2.setCurrentIndex(iTrackIndex);
          }
        }
        // The player state is copied so the new playlist reports the state the service is in.
        playlist2.setPlayerState(playerService.getState());
      }
      playerService.setPlaylist(playlist2);
      playerService.refresh();
    }
  }
  
  /**
   * The view is looked up once and cached; setCurrentTimeText and setTrackTitle use the same
   * pattern.
   */
  private void setTotalTimeText(String time) {
    android.view.View textview = totalTimeView;
    if (textview == null) {
      textview = findViewById(R.id.time_total);
      totalTimeView = ((TextView)textview);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  /**
   * Maps the types used by setAsRingtone to display names. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    String string;
    switch (type) {
    case RingtoneManager.TYPE_RINGTONE:
      string = getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      string = getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      string = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException(new StringBuilder().append("Invalid type: ").append(type).toString());
    }
    return string;
  }
  
  void setCurrentTimeText(String time) {
    android.view.View v = currentTimeView;
    if (v == null) {
      v = findViewById(R.id.time_current);
      currentTimeView = ((TextView)v);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }
  
  /**
   * statusText is recorded before the view lookup, so the title is kept for saving even when no
   * view exists yet.
   */
  final void setTrackTitle(String title) {
    statusText = title;
    android.view.View v = this.trackTitleView;
    if (v == null) {
      v = findViewById(R.id.track_title);
      trackTitleView = ((TextView)v);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }
  
  /**
   * Asks Audio63643_PlaylistManager to rebuild the playlist from the four track resource arrays.
   * An empty playlist with the same id and the saved modes goes into the manager's static slot
   * first, and the SAVE_AFTER_EXPANDING extra asks for a save afterwards. The spinner stays until
   * PlaylistManagerReceiver hides it.
   */
  final void expandPlaylist() {
    Intent intent = new Intent("com.dorvitor.english.Audio63643.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63643_PlaylistManager.class);
    Playlist playlistEmpty = new PlaylistBuilder(this).setId("Audio63643/playlist_470565_492409_63643").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
    if (playlistEmpty != null) {
      Audio63643_PlaylistManager.setCurrentPlaylist(playlistEmpty);
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63643_track_files);
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63643_track_titles);
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63643_track_descriptions);
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63643_track_types);
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63643_playlist.json");
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshSpinner();
    } else {
      // If no playlist could be built, the list is refreshed with whatever playlist is already
      // held.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      refreshListAdapter(getListView());
    }
  }
  
  /**
   * The stored preference wins, with OFF when the key is missing. The later fallbacks to the
   * playlist, the service and OFF apply only when the preferences object is null. A stored value
   * that is not a RepeatMode name makes valueOf throw.
   */
  final RepeatMode getRepeatMode() {
    SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    RepeatMode mode = null;
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    
    if (mode == null) {
     if (playlist != null) {
        mode = playlist.getRepeatMode();
      } else if (playerService != null) {
        mode = playerService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  /**
   * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
   */
  final PlayOrder getShuffleMode() {
    SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    PlayOrder mode = null;
    if (prefs != null) {
      mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    }
    
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.getPlayOrder();
      } else if (playerService != null) {
        mode = playerService.getPlayOrder();
      } else {
        mode = PlayOrder.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Stores the first visible row and its top offset so refreshListAdapter can return to the same
   * place: row 12 scrolled 30 pixels above the top gives listIndex 12 and listTop -30. With a
   * playlist, its player state and current index are stored too.
   */
  private void saveListState() {
    int index = getListView().getFirstVisiblePosition();
    android.view.View childAt = getListView().getChildAt(0);
    int top = 0;
    if (childAt != null) {
      top = childAt.getTop();
    }
    
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putInt("listIndex", index);
        edit.putInt("listTop", top);
        if (playlist != null) {
          edit.putString("playerState", playlist.getPlayerState().name());
          edit.putInt("currentTrack", playlist.getCurrentIndex());
        }
        edit.commit();
      }
    }
  }
  
  /**
   * True whenever the service holds a playlist matching this screen's, whether that playlist is
   * playing, paused or stopped.
   */
  final boolean isPlaylistPlaying() {
    boolean music = false;
    if ((playerService != null) && (playlist != null)) {
      music = playlist.isSamePlaylist(playerService.getPlaylist());
    }
    return music;
  }

  /**
   * The time is made visible after stopping, since the blinker may have left it hidden.
   */
  void stopBlinkingTime() {
    if ((timeBlinker != null) && (currentTimeView != null)) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True when the device has telephony, or when that cannot be determined.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Builds the text for a share intent. A prepared service gives its now-playing text plus the
   * item URI when that item shares it; otherwise the playlist's current item gives a label through
   * getTrackLabel; failing both, the action bar title is used.
   */
  private Intent createShareIntent() {
    String text = "";
    if ((playerService != null) && (playerService.isPrepared())) {
      String taskname = playerService.getNowPlayingText();
      // The no-track placeholder is never shared as a title.
      if ((taskname != null) && (taskname.length() > 0) && (!taskname.equals(getString(R.string.no_track)))) {
        text = getString(R.string.listening_to, new Object[] { taskname });
      }
      
      AudioItem item = playerService.getCurrentItem();
      if ((item != null) && (item.shouldShareUri())) {
        if (text.length() > 0) {
          text = new StringBuilder().append(text).append(" ").toString();
        }
        text = new StringBuilder().append(text).append(item.getUri()).toString();
      }
    } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
      text = getTrackLabel(playlist.getCurrentItem());
    }

    if (text.length() == 0) {
      text = getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, actionBarStyle) });
    }

    Intent i = new Intent(Intent.ACTION_SEND);
    i.setType("text/plain");
    i.putExtra(Intent.EXTRA_TEXT, text);
    return i;
  }
  
  /**
   * Without a menu item yet, the request is deferred through refreshPending.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshPending = false;
    } else {
      refreshPending = true;
    }
  }

  /**
   * Unlike updateSeekBar, this reuses a cached seek bar when there is one.
   */
  void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Also clears a deferred request, so a later menu creation does not show the spinner.
   */
  final void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshPending = false;
  }
  
  /**
   * Re-reads the seek bar, then enables it only while the service holds this playlist. With a
   * prepared player the maximum is the duration and a position or duration of -1 shows 0:00; while
   * playing, seekBarUpdater is posted once for one second later. The change listener and the play
   * and pause buttons are refreshed on every enabled call.
   */
  final void updateSeekBar() {
    android.view.View v;
    v = findViewById(R.id.seekbar);
    seekBar = ((SeekBar)v);
    if (seekBar != null) {
      if ((playerService != null) && (isPlaylistPlaying())) {
        seekBar.setEnabled(true);
        if (playerService.isPrepared()) {
          seekBar.setMax(playerService.getDuration());
          // A null cached title view, as after playTrackAt or onStop, makes the title refill from
          // the service.
          if (trackTitleView == null) {
            setTrackTitle(playerService.getNowPlayingText());
          }
          int l = playerService.getPosition();
          if (l != -1) {
            seekBar.setProgress(l);
            setCurrentTimeText(TimeFormatter.format(l));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          l = playerService.getDuration();
          if (l != -1) {
            setTotalTimeText(TimeFormatter.format(l));
          } else {
            setTotalTimeText("0:00");
          }
          if (playerService.isPlaying()) {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener2(this));
        updatePlayPauseButtons(playerService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * The playlist is passed through the manager's static slot, which is set before the SAVE intent
   * starts the manager.
   */
  final void savePlaylistToFile() {
    Intent intent = new Intent("com.dorvitor.english.Audio63643.PlaylistManager.action.SAVE", null, this, Audio63643_PlaylistManager.class);
    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63643_playlist.json");
    Audio63643_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  void startBlinkingTime() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Indicators follow the stored preferences, not the playlist's own modes.
   */
  void updateModeIndicators() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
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
   * Play pushes this playlist to the service and starts at its current index, or 0 without a
   * playlist; pause and stop go straight to the service. Prev and next go to the service when it
   * holds this playlist; otherwise they only move this playlist's selection and redraw the rows.
   */
  @Override
  public void onClick(android.view.View view) {
    if (view != null) {
      int button = view.getId();
      if (button == R.id.play) {
        if (playerService != null) {
          playerService.setPlaylist(playlist);
          playerService.refresh();
          Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
          intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
          startService(intent);
          Analytics.sendEvent("Audio", "Play", "Audio63643");
        }
      } else if (button == R.id.pause) {
        if (playerService != null) {
          startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
        }
      } else if (button == R.id.stop) {
        if (playerService != null) {
          startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
        }
      } else if (button == R.id.prev) {
        if (isPlaylistPlaying()) {
          startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (button == R.id.next) {
        if (isPlaylistPlaying()) {
          startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
        } else if (playlist != null) {
          playlist.next(AdvanceReason.MANUAL);
          BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
          if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (button == R.id.indicator_shuffle_box) {
        // Any order other than SEQUENTIAL counts as shuffle and is switched off.
        if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
          setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (button == R.id.indicator_repeat_box) {
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
        // mode.
        RepeatMode mode = getRepeatMode();
        switch (mode) {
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
   * The item id carries the row's list position and the group id the action, as
   * onCreateContextMenu sets them; listOffset turns the position into a playlist index. An id of
   * -1 or an unknown group goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem menuItem) {
    boolean result = true;
    int position = menuItem.getItemId();
    if (position != -1) {
      final int menuPosition = position + listOffset;
      Intent intent = null;
      switch (menuItem.getGroupId()) {
        case 1:
          // Each sound-type entry checks its flag again before acting.
          if (ringtoneEnabled) {
            setAsRingtone(menuPosition, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if (notificationSoundEnabled) {
            setAsRingtone(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if (alarmSoundEnabled) {
            setAsRingtone(menuPosition, RingtoneManager.TYPE_ALARM);
          }
          break;
        case 4:
          if (shareEnabled) {
            // Shares a label for the chosen row, falling back to the action bar title when the
            // label is empty; a missing playlist or item only shows a toast.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(menuPosition);
              if (audioItem != null) {
                String text = getTrackLabel(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, new Object[] { ActionBarHelper.getTitle(this, actionBarStyle) });
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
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
        // showDialog(3) shows the progress dialog, and onPrepareDialog starts the fetch for
        // pendingTrackInfoItem.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuPosition);
            if (audioItem != null) {
              audioItem.getType().isLiveStream();
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        // Downloads with autoplay, through the bound cache service when present and otherwise
        // through a DOWNLOAD intent; live streams and non-cacheable items are skipped.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuPosition);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.getUri(), false, true);
              } else {
                Intent intent2 = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                intent2.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                startService(intent2);
              }
              Analytics.sendEvent("Audio", "Play", "Audio63643");
            }
          }
          break;
        // Same as the previous case but without autoplay and without an analytics event.
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuPosition);
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
              if (cacheService != null) {
                cacheService.startDownload(audioItem.getUri(), false, false);
              } else {
                Intent intent2 = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, 
                    getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                intent2.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                startService(intent2);
              }
            }
          }
          break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(menuPosition);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.getUri());
            }
          }
          break;
        case 14:
          playTrackAt(menuPosition);
          Analytics.sendEvent("Audio", "Play", "Audio63643");
          break;
        case 15:
          playTrackAt(menuPosition);
          Analytics.sendEvent("Audio", "Play", "Audio63643");
          break;
        // Pause and stop apply only when the chosen row is the current track of the playlist the
        // service holds.
        case 16:
          if (playerService != null && playlist != null) {
            boolean isSelected = playlist.isSamePlaylist(playerService.getPlaylist());
            if (isSelected) {
              isSelected = playlist.isCurrentIndex(menuPosition);
              if (isSelected) {
                playerService.refresh();
                playerService.setAutoResume(false);
                intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                startService(intent);
              }
            }
          }
          break;
        case 17:
          if (playerService != null && playlist != null) {
            boolean isSelected = playlist.isSamePlaylist(playerService.getPlaylist());
            if (isSelected) {
              isSelected = playlist.isCurrentIndex(menuPosition);
              if (isSelected) {
                playerService.refresh();
                playerService.setAutoResume(false);
                intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                startService(intent);
              }
            }
          }
          break;
        // Rewind: the current track of the service's playlist is sought to 0 and its cached
        // position reset; any other row only has its cached position reset, which needs the cache
        // service. Rows are redrawn only when something changed.
        case 18:
          if (playerService != null && playlist != null) {
            boolean st = false;
            boolean isSelected = playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.isCurrentIndex(menuPosition);
            if (isSelected) {
              playerService.refresh();
              playerService.setAutoResume(false);
              playerService.seekTo(0);
              if (cacheService != null) {
                cacheService.setPosition(playlist.getItemUri(menuPosition), 0);
              }
              st = true;
            } else if (cacheService != null) {
              cacheService.setPosition(playlist.getItemUri(menuPosition), 0);
              st = true;
            }
            if (st) {
              BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
              if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file, directly or through a DELETE intent when the cache service is
        // not bound.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(menuPosition);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.getUri());
              } else {
                intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                startService(intent);
              }
            }
          }
          break;
        default:
          result = super.onContextItemSelected(menuItem);
          break;
      }
    } else {
      result = super.onContextItemSelected(menuItem);
    }
    return result;
  }
  
  /**
   * Sets up views and controls, restores saved state, then either asks Audio63643_PlaylistManager
   * for the playlist or builds it directly; a requested playlist arrives later through
   * PlaylistManagerReceiver.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      android.view.View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      } else {
        TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
        if (trackTitle != null) {
          try {
            trackTitle.setTextColor(ColorParser.parse("#bebebe"));
          }
          catch (IllegalArgumentException e)
          {
            // Keep the layout's own text color.
          }
        }
      }
    }

    // Buttons are looked up and cached here so updatePlayPauseButtons can reuse them; every
    // control reports to onClick.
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
    
    ImageButton prev = (ImageButton)findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    
    ImageButton next = (ImageButton)findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }
    
    android.view.View control = findViewById(R.id.indicator_shuffle_box);
    if (control != null) {
      control.setOnClickListener(this);
    }
    
    control = findViewById(R.id.indicator_repeat_box);
    if (control != null) {
      control.setOnClickListener(this);
    }
    
    Analytics.initTrackers(this);
    
    if (actionBarStyle == -1) {
      actionBarStyle = ActionBarHelper.getThemeId(this);
    }
    
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
      ActionBarHelper.applyTheme(this, actionBar, actionBarStyle);
    }

    android.widget.ListView listView = getListView();
    registerForContextMenu(listView);
    
    backgroundImage = ((ImageView)findViewById(R.id.background_image));
    if (backgroundImage != null) {
      BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63643_background_image);
    }
    
    boolean hasPendingTrackInfoItem = false;
    // Restores the track-info fields, the title and the refresh flags written by
    // onSaveInstanceState.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        hasPendingTrackInfoItem = true;
      }
      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      String statusText = this.statusText;
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // initialLoad is true only without saved state, so recreation does not start track 0 again.
    initialLoad = (savedInstanceState == null);
    // When the manager is not already loading or expanding, the playlist is either loaded from its
    // file or built from resources.
    if (!Audio63643_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio63643_track_types, R.array.Audio63643_track_files);
      if (playlistExpandable) {
        needsRefreshAction = true;
        long ll;
        if ((showingTrackInfo) || (hasPendingTrackInfoItem)) {
          ll = 0L;
        } else {
          // 86400000 ms is one day (24 × 60 × 60 × 1000), passed as the file's maximum age; 0 is
          // passed instead while track info is showing or pending.
          ll = 86400000L;
        }
        Intent intent = new Intent("com.dorvitor.english.Audio63643.PlaylistManager.action.LOAD", null, this, Audio63643_PlaylistManager.class);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63643_playlist.json");
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", ll);
        startService(intent);
      } else {
        // A non-expandable playlist is built at once from the four resource arrays and shown
        // without waiting for the manager.
        playlist = new PlaylistBuilder(this).setId("Audio63643/playlist_470565_492409_63643").setTracks(this, R.array.Audio63643_track_files, R.array.Audio63643_track_titles, R.array.Audio63643_track_descriptions, R.array.Audio63643_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        refreshListAdapter(listView);
      }
    } else {
      // The manager is mid-load or mid-expansion: restored flags are kept, a fresh start
      // recomputes them, and an expansion in progress shows the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63643_track_types, R.array.Audio63643_track_files);
        needsRefreshAction = playlistExpandable;
      }
      if (Audio63643_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // The volume keys adjust music volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LifecycleTracker.onCreate();
    EulaChecker.showEulaIfNeeded(this);
    // Records the display rotation at creation.
    WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = manager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }
  
  /**
   * Offers entries only for a valid playlist index. Each entry's item id is the raw list position,
   * which onContextItemSelected offsets again, and the ringtone entry also needs telephony.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
    final int position = adapterInfo.position + listOffset;
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.getTitle());
        menu.add(6, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, adapterInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog to fill; dialog
   * 3 is an indeterminate progress dialog whose cancel listener gets this activity; dialog 0 comes
   * from DialogFactory.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Object object;
      switch (id) {
          case 2: {
              this.trackInfoView = LayoutInflater.from(this)
                      .inflate(R.layout.audio_track_info, null);
              object = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                      .setView(this.trackInfoView)
                      .setPositiveButton(android.R.string.ok, new ResetFlagOnClickListener2(this))
                      .setOnCancelListener(new ResetFlagOnCancelListener3(this)).create();
              break;
          }
          case 3: {
              ProgressDialog progressDialog = new ProgressDialog(this);
              progressDialog.setMessage(this.getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              progressDialog.setOnCancelListener(new CancelTaskOnCancelListener2(this));
              object = progressDialog;
              break;
          }
          case 0: {
              object = DialogFactory.create(this);
              break;
          }
          default: {
              object = super.onCreateDialog(id);
          }
      }
      return ((Dialog) object);
  }

  /**
   * The share intent is built when the menu is created, so it reflects the track at that moment.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        ShareActionProvider provider = (ShareActionProvider)shareMenuItem.getActionProvider();
        if (provider != null) {
          provider.setShareHistoryFileName("share_history.xml");
          provider.setShareIntent(createShareIntent());
        }
      }
    } else {
        menu.removeItem(R.id.share);
    }
    ActionBarHelper.inflateCommonMenu(inflater, menu);
    // refreshMenuItem is kept only when the refresh action is wanted, and a spinner requested
    // earlier is shown now.
    if (needsRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menu);
  }
  
  /**
   * Stops the blinker, cancels any track-info task and drops references to the service, the
   * pending item and the background drawables.
   */
  @Override
  protected void onDestroy() {
    LifecycleTracker.onDestroy(this);
    super.onDestroy();
    timeBlinker.stop();
    
    TrackInfoTask task = infoTask;
    if (task != null) {
      task.cancel(true);
      infoTask = null;
    }
    
    pendingTrackInfoItem = null;
    playerService = null;
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }
  
  @Override
  protected void onListItemClick(android.widget.ListView l, android.view.View v, int position, long id) {
    int adjustedPosition = position + listOffset;
    // Negative playlist indexes are ignored.
    if (adjustedPosition >= 0) {
        playTrackAt(adjustedPosition);
        Analytics.sendEvent("Audio", "Play", "Audio63643");
    }
    super.onListItemClick(l, v, position, id);
  }
  
  /**
   * Items that set consumeEvent stop here; the rest, including the shuffle items, go on to
   * ActionBarHelper and then the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumeEvent = false;
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.stop:
        if (playerService != null) {
          Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
          startService(intent);
        }
        consumeEvent = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding so refreshListAdapter can return to it once
        // the new playlist arrives.
        saveListState();
        expandPlaylist();
        Analytics.sendEvent("Audio", "Refresh", "Audio63643");
        Analytics.trackSecondaryEvent("Audio", "Refresh", null);
        consumeEvent = true;
        break;
      case R.id.share:
        Intent intent = createShareIntent();
        startActivity(intent);
        consumeEvent = true;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(PlayOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlayOrder.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items are consumed only with a playlist; without one they fall through to the
        // other handlers.
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          consumeEvent = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          consumeEvent = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          consumeEvent = true;
        }
        break;
      case R.id.goto_current_track:
        if (playlist != null) {
          AudioService service = this.playerService;
          // Selects the service's current index shifted back by listOffset; otherwise the
          // no-current-track toast shows.
          if (isPlaylistPlaying() && (service.getPlaylist().getCurrentIndex() != -1)) {
            getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
            consumeEvent = true;
            break;
          }
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumeEvent = true;
        break;
      default:
        break;
    }

    return consumeEvent || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onPause() {
    LifecycleTracker.onPause(this);
    super.onPause();
    // Saves the list position and playback fields each time the screen leaves the foreground.
    saveListState();
    retainingInstance = false;
  }
  
  /**
   * Dialog 2 is filled from the info fields, hiding each heading, line and text whose value is
   * empty. Dialog 3 starts the loader for pendingTrackInfoItem, and dialog 0 is prepared by
   * DialogFactory.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
        // Fields are filled only while showingTrackInfo is set and the view exists.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if ((infoTitle != null) && (infoTitle.length() > 0)) {
                    titleText.setText(infoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if ((infoArtist != null) && (infoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(infoArtist);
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
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(infoAlbum);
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
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if ((infoYear != null) && (infoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(infoYear);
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
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(infoShoutcast);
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
            View descHeading = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if ((infoDescription != null) && (infoDescription.length() > 0)) {
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(infoDescription);
                    descText.setVisibility(View.VISIBLE);
                    ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out.
                        scrollView.post(new ScrollToPositionRunnable6(this, scrollView));
                    }
                }
            } else {
                if (descHeading != null) {
                    descHeading.setVisibility(View.GONE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.GONE);
                }
                if (descText != null) {
                    descText.setVisibility(View.GONE);
                }
            }
        }
    } else if (id == 3) {
        AudioItem selectedItem = pendingTrackInfoItem;
        if (selectedItem != null) {
            // Live streams are queried remotely by URI, assets are read through an asset file
            // descriptor, and other items are read by URI with MetadataLoadTask.
            if (selectedItem.getType().isLiveStream()) {
                pendingTrackInfoItem = selectedItem;
                StreamTrackInfoCallback2 callback = new StreamTrackInfoCallback2(this, selectedItem);
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                infoTask = task;
                task.execute(new String[] {selectedItem.getUri()});
            } else {
                pendingTrackInfoItem = selectedItem;
                MediaMetadataCallback4 callback = new MediaMetadataCallback4(this, selectedItem);
                if (selectedItem.isAsset()) {
                    MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
                    infoTask = task;
                    try {
                        String filename = selectedItem.getUri();
                        String folder = (playlist != null) ? playlist.getFolder() : null;
                        // A folder prefix is added to asset paths. Example: folder "audio" with
                        // URI "a.mp3" opens "audio/a.mp3". A null playlist gives no folder.
                        if ((folder != null) && (!"".equals(folder))) {
                            filename = new StringBuilder().append(folder).append("/")
                                    .append(filename).toString();
                        }
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                    } catch (IOException ioe) {
                        // On failure the task and item are cleared and the error is reported
                        // through the main handler.
                        ioe.printStackTrace();
                        infoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new ErrorInfoRunnable(this, selectedItem));
                        }
                    }
                } else {
                    MetadataLoadTask task = new MetadataLoadTask(callback);
                    infoTask = task;
                    task.execute(new String[] {selectedItem.getUri()});
                }
            }
        } else {
            // With no item to query a message is posted and the failure is recorded as an
            // analytics event.
            if (mainHandler != null) {
                mainHandler.post(new UnableToGetInfoRunnable3(this));
            }
            Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    } else if (id == 0) {
        DialogFactory.prepare(dialog);
    }
  }
  
  /**
   * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        int shuffleModeId;
        if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
          shuffleModeId = R.id.shuffle_mode_off;
        } else {
          shuffleModeId = R.id.shuffle_mode_on;
        }
        MenuItem item = shuffleMenu.findItem(shuffleModeId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        int repeatModeId;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
          {
            repeatModeId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK:
          {
            repeatModeId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            repeatModeId = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            repeatModeId = R.id.repeat_mode_off;
            break;
          }
        }
        MenuItem item = repeatMenu.findItem(repeatModeId);
        if (item != null) {
          item.setChecked(true);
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
    // The list state is kept here and applied to the list in onResume.
    listState = savedInstanceState.getParcelable("listState");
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
    // Set when the activity is kept across a configuration change and cleared in onPause.
    retainingInstance = true;
    return super.onRetainNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the list state, the track-info fields, the refresh flags and the title; the dialog's
    // scroll offset is saved only while the info dialog is showing.
    super.onSaveInstanceState(outState);
    android.widget.ListView listView = getListView();
    listState = listView.onSaveInstanceState();
    outState.putParcelable("listState", listState);
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    View view;
    View svView;
    if (showingTrackInfo) {
      view = trackInfoView;
      if (view != null) {
        svView = view.findViewById(R.id.scrollview);
        if (svView != null) {
          scrollPosition = svView.getScrollY();
          outState.putInt("TrackInfoScrollY", scrollPosition);
        }
      }
    }
    
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needsRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart() {
    // Binds to AudioService unless already bound or binding, registers the three receivers once
    // each, then refreshes the seek bar. A null receiver field means it is not registered, which
    // is how onStop leaves it.
    super.onStart();
    LifecycleTracker.onStart(this);
    ActionBarHelper.updateActionBar(getSupportActionBar(), actionBarStyle);
    // The player type is re-read on every start.
    mediaSourceType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!serviceBinding)) {
      serviceBinding = true;
      Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE also creates the service if needed.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
      filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
      filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
      filter.addAction("com.dorvitor.english.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new Audio63643$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new Audio63643$SetRingtoneReceiver(this);
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new Audio63643$PlaylistManagerReceiver(this);
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateSeekBar();
    Analytics.trackScreen(this, "Audio");
  }
  
  @Override
  protected void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding, cancels the
    // cache update task, unbinds, and unregisters the receivers.
    super.onStop();
    if ((playlistExpandable) && (!Audio63643_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistToFile();
    }
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    if (serviceBound || serviceBinding) {
      // Unbinding also covers a bind still in flight, since serviceBinding is set before
      // bindService.
      unbindService(playerConnection);
      serviceBound = false;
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
    // The cached title view and seek bar are dropped so they are looked up again after the next
    // start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
    LifecycleTracker.onStop(this);
    Analytics.startSession(this);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }

  // Members that this screen's service connections and progress updater call.

  boolean refreshProgress() {
    // Returns false unconditionally.
    return false;
  }

  boolean isAutoResumeEnabled() {
    // Returns false unconditionally.
    return false;
  }
}
