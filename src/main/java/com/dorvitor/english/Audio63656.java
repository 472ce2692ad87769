/*
 * Audio player screen for one fixed track list: it builds or loads a Playlist, shows it in a list
 * and drives AudioService with startService intents built from the service's own action strings.
 * Results come back through three broadcast receivers, registered in onStart and removed in
 * onStop, which call the package-private update methods here for the seek bar, times, title and
 * play/pause buttons. Shuffle and repeat modes are stored in the
 * "com.dorvitor.english.AudioActivity" preferences and override playlist values, while the list
 * scroll position lives in the activity's own preferences. Expandable lists pass to and from
 * Audio63656_PlaylistManager through its static setPlaylist and getPlaylist.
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

public class Audio63656 extends SherlockListActivity implements View.OnClickListener {
  /**
   * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog shows
   * and reapplied by ScrollToOffsetTask.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog (id 2); onPrepareDialog hides the heading, line and text of
   * any that is null or empty, and all of them are carried across recreation in the saved state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info the progress dialog (id 3) is fetching; set from the context menu, consumed
   * in onPrepareDialog, and cleared on an asset open failure and in onDestroy.
   */
  AudioItem pendingInfoItem;
  /**
   * onPrepareDialog fills the info dialog only while this is set, and a restored true value makes
   * onCreate request the playlist with a max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Running info fetch, cancelled with interruption in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * -1 means the theme is not resolved yet; onCreate looks it up only then.
   */
  int themeId = -1;
  /**
   * Cached view, dropped in onStop; updateSeekBar and the Stopped broadcast look it up again.
   */
  SeekBar seekBar;
  TextView currentTimeView;
  Playlist playlist;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; compared with the
   * no_track string to decide whether to blank the title, and saved across recreation.
   */
  String statusText;
  /**
   * Bound player service; every use here is null-checked, and onDestroy clears it.
   */
  AudioService audioService;
  boolean cacheServiceBound;
  /**
   * Together with bindRequested this makes onStart bind at most once and lets onStop unbind only
   * after a bind was asked for.
   */
  boolean serviceBound = false;
  boolean blinkHidden = false;
  /**
   * Blinks the current time: started on a Paused broadcast or a paused reload, stopped on
   * Preparing, Playing, Stopped and in onDestroy.
   */
  ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkTask2(this));
  /**
   * Posted on the seek bar 1000 ms after updateSeekBar finds the service playing.
   */
  Runnable progressUpdater = new ProgressUpdater8(this);
  AudioCacheService audioCacheService;
  PlaylistLoader playlistLoader;
  /**
   * True only when the screen is created without saved state; updateListAdapter uses it for a
   * one-time autoplay check and then clears it.
   */
  boolean firstLoad;
  /**
   * Whether the list is loaded and expanded through Audio63656_PlaylistManager rather than built
   * directly from the resource arrays; it decides saving in onStop and tracking in onRestart.
   */
  private boolean playlistExpandable;
  private View trackInfoView;
  /**
   * List scroll state read in onRestoreInstanceState and applied once in onResume.
   */
  private Parcelable listState;
  private PlayerType streamingMode = PlayerType.STREAM;
  /**
   * Added to list positions to get playlist indexes, and subtracted when scrolling to the current
   * track.
   */
  private int listOffset;
  private CacheRefreshTask10 cacheRefreshTask;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * One Toast reused by showToast, so quick repeated taps replace its text instead of queueing new
   * toasts.
   */
  private Toast toast = null;
  private boolean bindRequested = false;
  private final Handler handler = new Handler();
  private Audio63656$AudioServiceReceiver audioServiceReceiver;
  private Audio63656$SetRingtoneReceiver setRingtoneReceiver;
  private Audio63656$PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * These flags gate both the context menu entries and their handlers; with these values only the
   * track info and share entries are offered.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  /**
   * Decides whether onCreateOptionsMenu keeps the share action with its provider or removes it.
   */
  private boolean showShareAction = true;
  /**
   * Whether the refresh action is shown in the options menu.
   */
  private boolean needRefreshAction;
  /**
   * Set when showRefreshIndicator runs before the refresh menu item exists; onCreateOptionsMenu
   * shows the indicator once the item is found, and the flag survives recreation.
   */
  private boolean progressPending;
  private ServiceConnection serviceConnection = new AudioServiceConnection7(this);
  private ServiceConnection cacheServiceConnection = new CacheServiceConnection21(this);
  /**
   * Refresh menu item; null until the menu is built, or when the refresh action was removed.
   */
  private MenuItem refreshItem;

  /**
   * Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". A public URI
   * is appended after a space. With no title, the URI alone is used. A null item yields the
   * listening_to text with an empty title.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String title = "";
    String itemTitle = "";
    String album = "";

    if (audioItem != null) {
      itemTitle = audioItem.getTitle();

      if (itemTitle != null && itemTitle.length() > 0) {
        album = audioItem.getAlbum();
        String artist = audioItem.getArtist();
        String year = audioItem.getYear();

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title = itemTitle + " (";

          if (hasAlbum) {
            title += album;

            if (hasArtist) {
              title += ", " + artist;
            }

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;

            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        } else {
          title = itemTitle;
        }

        if (audioItem.shouldShareUri()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += audioItem.getUri();
        }
      } else {
        String uri = audioItem.getUri();

        if (uri != null && uri.length() > 0) {
          title = audioItem.getUri();
        }
      }
    }

    return getString(R.string.listening_to, title);
  }

  /**
   * Position is a playlist index; an invalid index only shows an error toast. External storage
   * must be mounted and live streams are refused. The actual work is handed to
   * SetRingtoneService, which reports back by broadcast.
   */
  private void setAsRingtone(int position, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position)
            ? playlist.getItem(position)
            : null;

        if (audioItem != null) {
          if (audioItem.getType().isLiveStream()) {
            // getRingtoneTypeName throws for any type other than the three RingtoneManager
            // constants, so ringtoneType must be one of them.
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          } else {
            // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are allowed on
            // devices without one.
            if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
              intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    } else {
      String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * On the first call this installs a PlaylistAdapter, and afterwards it points the existing
   * adapter at the current playlist, so the cast assumes any adapter was set here. It then
   * restores the position written by saveListPosition, defaulting to row 0 at offset 0.
   */
  void updateListAdapter(ListView listView) {
    if (listView != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63656));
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
        getListView().setSelectionFromTop(index, top);
      }

      // Autoplays track 0 when the service is idle and not already on this playlist, so
      // returning to a playing list does not restart it.
      if (firstLoad && playlist != null && audioService != null) {
        boolean serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isIdle() && !serviceHasPlaylist) {
          playTrack(0);
        }

        // Cleared only once both playlist and service exist, so a call made before the service is
        // bound leaves the autoplay check for a later call.
        firstLoad = false;
      }
    }
  }

  /**
   * Any order other than SHUFFLE shows the off icon; a null playOrder would throw
   * NullPointerException in the switch, and a missing indicator view is skipped.
   */
  void updateShuffleIcon(PlayOrder playOrder) {
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (playOrder) {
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
   * Applies the order to the screen's playlist and to the service's playlist, which may be a
   * different object, then updates the icon and commits PLAYLIST_MODE so getPlaylistMode returns
   * it. A null or empty toastMessage, as the options menu passes, shows nothing.
   */
  private void setShuffleMode(PlayOrder playOrder, String toastMessage) {
    if (playlist != null) {
      playlist.setPlayOrder(playOrder);

      if (playOrder == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist audioServicePlaylist = null;

    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }

    if (audioServicePlaylist != null) {
      audioServicePlaylist.setPlayOrder(playOrder);

      // The service's list is reshuffled only when hasSameOrder reports it differs from the local
      // list just shuffled, or when there is no local list.
      if (playOrder == PlayOrder.SHUFFLE) {
        boolean reshuffle = playlist != null
            ? !audioServicePlaylist.hasSameOrder(playlist)
            : true;

        if (reshuffle) {
          audioServicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIcon(playOrder);
    SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity",
        Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {
        // Stored by enum name; getPlaylistMode parses it back with valueOf.
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }

    boolean hasToastMessage = toastMessage != null && toastMessage.length() > 0;

    if (hasToastMessage) {
      showToast(toastMessage);
    }
  }

  void updateRepeatIcon(RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      switch (repeatMode) {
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
   * Mirrors setShuffleMode for repeat: the service and local playlist get the mode, the icon is
   * updated, and REPEAT_MODE is committed, which getRepeatMode then prefers over both.
   */
  private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.setRepeatMode(repeatMode);
    }

    updateRepeatIcon(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity",
        Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    boolean hasToastMessage = toastMessage != null && toastMessage.length() > 0;

    if (hasToastMessage) {
      showToast(toastMessage);
    }
  }

  private void showToast(String message) {
    // Null or empty messages show nothing.
    boolean hasMessage = message != null && message.length() > 0;

    if (hasMessage) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Exactly one of the two buttons is visible: pause only when isPlaying is true and the service
   * holds this screen's playlist, play otherwise. Buttons are looked up lazily, so a layout
   * without them makes this do nothing.
   */
  void updatePlayPauseVisibility(boolean isPlaying) {
    boolean thisPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (thisPlaylistIsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (thisPlaylistIsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns whether the given track has been downloaded to the audio cache.
   */
  boolean isCached(String uri) {
    // False when the cache service is not bound or the URI is null or empty; otherwise checks for
    // the file at the path the cache service gives for the URI.
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getFilePath(uri)).exists();
  }

  /**
   * A list adapter must already be set, since getListAdapter() is dereferenced without a check.
   * Nothing is sent unless the service is bound and the adapter returns an item for index.
   */
  void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);

    if (audioItem != null && audioService != null) {
      // The playlist goes to the service before the play intent, so TRACK_INDEX points into the
      // same list the service plays.
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);

      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar call fetch the now-playing
      // text from the service again.
      trackTitleView = null;

      // If not yet bound, the same intent is bound so the connection arrives later; otherwise the
      // seek bar is refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track and state.
   */
  void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {

        // When the service already holds this screen's own playlist object, the index remapping is
        // skipped.
        if (servicePlaylist != playlist) {
          // A playlist of another identity is not handed over: the method returns and the service
          // keeps its list.
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();

          // If the service's index does not point at the item it is playing in the new playlist,
          // look that item up in the new playlist, first by item and then by URI. A result of -1
          // leaves the current track unchanged.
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

          // Example: the service was at index 3 playing item X, and X is at 5 in the new list;
          // index 3 fails the check, indexOf gives 5, and the new list's current index becomes 5.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The service's state is copied even when no remapping happened, so the list can show
        // whether the current track is playing or paused.
        newPlaylist.setPlayerState(audioService.getState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.refresh();
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;

    switch (ringtoneType) {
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

  void setCurrentTime(String text) {
    // The view is looked up lazily, and the call does nothing if the layout lacks it.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  final void setTrackTitle(String text) {
    // statusText is updated before the view lookup, so the receivers' no_track comparisons and the
    // saved state see the latest text even without a view.
    statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Refreshes the list through Audio63656_PlaylistManager: a seed playlist carrying only id, load
   * mode, order, repeat mode and owner goes in through setPlaylist, while the track resource
   * arrays and file name travel as extras. The manager's PLAYLIST_EXPANDED or ERROR
   * (ERROR_EXPANDING) reply hides the refresh indicator shown here, and the manager is asked to
   * save the result.
   */
  final void expandPlaylist() {
    Intent startIntent = new Intent("com.dorvitor.english.Audio63656.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio63656_PlaylistManager.class);
    Playlist seedPlaylist = new PlaylistBuilder(this)
        .setId("Audio63656/playlist_470565_492409_63656")
        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
        .setPlayOrder(getPlaylistMode())
        .setRepeatMode(getRepeatMode())
        .setOwner(getClass().getName())
        .build();

    if (seedPlaylist != null) {
      Audio63656_PlaylistManager.setPlaylist(seedPlaylist);
      startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63656_track_files);
      startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63656_track_titles);
      startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio63656_track_descriptions);
      startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio63656_track_types);
      startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63656_playlist.json");
      startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(startIntent);
      showRefreshIndicator();
    } else {
      // Without a seed playlist the list is redrawn from whatever playlist the screen already
      // holds.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      updateListAdapter(getListView());
    }
  }

  /**
   * The stored REPEAT_MODE name wins, defaulting to OFF. valueOf throws IllegalArgumentException
   * on an unknown stored name, so the fallback through playlist, service and OFF runs only if
   * getSharedPreferences returns null.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity",
        Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      String repeatModeText = sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
      repeatMode = RepeatMode.valueOf(repeatModeText);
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
   * Same resolution as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default.
   */
  final PlayOrder getPlaylistMode() {
    PlayOrder playOrder = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.dorvitor.english.AudioActivity",
        Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      String playlistModeText = sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
      playOrder = PlayOrder.valueOf(playlistModeText);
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
   * Stores the first visible row index and its top pixel offset (0 with no rows), which
   * updateListAdapter reads back, plus the player state and current track when a playlist exists.
   */
  private void saveListPosition() {
    int index = getListView().getFirstVisiblePosition();
    View firstItemView = getListView().getChildAt(0);
    int top = firstItemView == null ? 0 : firstItemView.getTop();
    SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);

    if (savedPreferences != null) {
      SharedPreferences.Editor savedPreferencesEditor = savedPreferences.edit();

      if (savedPreferencesEditor != null) {
        savedPreferencesEditor.putInt("listIndex", index);
        savedPreferencesEditor.putInt("listTop", top);

        if (playlist != null) {
          savedPreferencesEditor.putString("playerState", playlist.getPlayerState().name());
          savedPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        savedPreferencesEditor.commit();
      }
    }
  }

  /**
   * True only when both playlist and service exist and isSamePlaylist matches the service's list.
   */
  final boolean isPlayingThisPlaylist() {
    boolean isPlaying = false;

    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      isPlaying = playlist.isSamePlaylist(servicePlaylist);
    }

    return isPlaying;
  }

  /**
   * A missing TelephonyManager counts as having a phone, so the ringtone option stays available.
   */
  private boolean hasPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Picks the share text in this order: the service's now-playing text plus a shareable URI when
   * the service is prepared; else the local current track through buildNowPlayingText; else a
   * listening_to line with the action bar title.
   */
  private Intent createShareIntent() {
    String message = "";

    if (audioService != null && audioService.isPrepared()) {
      String title = audioService.getNowPlayingText();

      if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
        message = getString(R.string.listening_to, title);
      }

      AudioItem audioItem = audioService.getCurrentItem();

      if (audioItem != null && audioItem.shouldShareUri()) {
        if (message.length() > 0) {
          message += " ";
        }

        message += audioItem.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      message = buildNowPlayingText(playlist.getCurrentItem());
    }

    if (message.length() == 0) {
      message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, message);

    return intent;
  }

  /**
   * Before the menu exists only the pending flag is set, and onCreateOptionsMenu applies it later.
   */
  private void showRefreshIndicator() {
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }

  /**
   * The pending flag is cleared even without a menu item, so a later menu creation shows no stale
   * indicator.
   */
  final void hideRefreshIndicator() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }

    progressPending = false;
  }

  /**
   * Always looks the seek bar up again because onStop drops the cached one. It is enabled only
   * when the service plays this screen's list; max and progress come from the service, and -1 for
   * position or duration shows 0:00. The listener is reinstalled on each call and the play/pause
   * buttons are synced.
   */
  final void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());

          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentTime = audioService.getPosition();

          if (currentTime != -1) {
            seekBar.setProgress(currentTime);
            setCurrentTime(TimeFormatter.format(currentTime));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int totalTime = audioService.getDuration();

          if (totalTime != -1) {
            setTotalTime(TimeFormatter.format(totalTime));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Progress polling starts one second later, and only while the service is playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBarListener10(this));
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseVisibility(isPlaying);
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Hands the current playlist to the manager through setPlaylist and asks it to write
   * Audio63656_playlist.json, the same file onCreate loads from.
   */
  final void savePlaylist() {
    Intent intent = new Intent("com.dorvitor.english.Audio63656.PlaylistManager.action.SAVE", null, this,
        Audio63656_PlaylistManager.class);
    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63656_playlist.json");

    Audio63656_PlaylistManager.setPlaylist(playlist);

    startService(intent);
  }

  private static boolean debugMode = true;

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
        // Play resends this playlist with its current index, or 0 without a playlist, so it also
        // switches the service over to this screen's list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.refresh();

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", playlist != null
              ? playlist.getCurrentIndex()
              : 0);
          intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

          startService(intent);
          Analytics.sendEvent("Audio", "Play", "Audio63656");
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Pause and stop need only a bound service and act on whatever it is playing.
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // Prev and next drive the service only when it plays this list; otherwise they just move
        // the local playlist cursor and redraw the rows.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        PlayOrder playOrder = getPlaylistMode();

        // Any order other than SEQUENTIAL counts as shuffle on, so the tap turns it off.
        if (playOrder == PlayOrder.SEQUENTIAL) {
          setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

      } else if (id == R.id.indicator_repeat_box) {
        RepeatMode repeatMode = getRepeatMode();

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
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

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = false;
    // Menu item ids are the list positions set in onCreateContextMenu, so adding listOffset gives
    // the playlist index, and the group id picks the action. Every listed group returns true, even
    // when its flag or a null check makes it do nothing; unknown groups go to the superclass.
    int itemId = item.getItemId();

    if (itemId != -1) {
      int index = itemId + listOffset;
      int groupId = item.getGroupId();

      switch (groupId) {
        case 1:
          if (canSetRingtone) {
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
          }

          break;
        case 2:
          if (canSetNotificationSound) {
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          }

          break;
        case 3:
          if (canSetAlarmSound) {
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
          }

          break;
        case 4:
          if (canShare) {
            Intent intent = null;

            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);

              if (audioItem != null) {
                String message = buildNowPlayingText(audioItem);

                if (message.length() == 0) {
                  message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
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
        default:
          return super.onContextItemSelected(item);
        case 6:
          // Showing progress dialog 3 starts the info fetch in onPrepareDialog, which reads
          // pendingInfoItem.
          AudioItem audioItem = null;

          if (playlist != null) {
            audioItem = playlist.getItem(index);

            if (audioItem != null) {
              audioItem.getType().isLiveStream();
              pendingInfoItem = audioItem;
              showDialog(3);
            }
          }

          break;
        case 11:
          if (playlist != null) {
            audioItem = playlist.getItem(index);

            // Downloads skip live streams and items that are not cacheable. With the cache service
            // bound the call is direct; otherwise a DOWNLOAD intent starts the service, with
            // AUTOPLAY true here and false in group 12.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.getUri(), false, true);
              } else {
                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
                startService(intent);
              }

              Analytics.sendEvent("Audio", "Play", "Audio63656");
            }
          }

          break;
        case 12:
          if (playlist != null) {
            audioItem = playlist.getItem(index);

            if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.getUri(), false, false);
              } else {
                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;
        case 13:
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            audioItem = playlist.getItem(index);

            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.getUri());
            }
          }

          break;
        case 14:
          // Groups 14 and 15 both start the chosen track.
          playTrack(index);
          Analytics.sendEvent("Audio", "Play", "Audio63656");
          break;
        case 15:
          playTrack(index);
          Analytics.sendEvent("Audio", "Play", "Audio63656");
          break;
        case 16:
          if (audioService != null && playlist != null) {
            // Pause, stop and rewind act only when the index is the current track of this playlist
            // and the service holds that list.
            boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index);

            if (isSameTrack) {
              audioService.refresh();
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index);

            if (isSameTrack) {
              audioService.refresh();
              audioService.setAutoResume(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }

          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(index);
            // Rewind seeks the playing track to 0, and whenever the cache service is bound it also
            // resets the stored position for that URI to 0; the rows are redrawn if either
            // happened.
            boolean needUpdate = false;

            if (isSameTrack) {
              audioService.refresh();
              audioService.setAutoResume(false);
              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getItemUri(index), 0);
              }

              needUpdate = true;
            } else {
              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getItemUri(index), 0);
                needUpdate = true;
              }
            }

            if (needUpdate) {
              BaseAdapter adapter = (BaseAdapter) getListAdapter();

              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }

          break;
        case 19:
          if (playlist != null) {
            audioItem = playlist.getItem(index);

            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.getUri());
              } else {
                // Without a bound cache service, the deletion is requested through a DELETE intent
                // carrying the track's URI.
                Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                startService(intent);
              }
            }
          }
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
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id from its own layout.
      viewStub.setInflatedId(View.NO_ID);
      View inflatedView = viewStub.inflate();

      if (inflatedView == null) {
        viewStub.setVisibility(View.GONE);
      } else {
        TextView textView = (TextView) inflatedView.findViewById(R.id.track_title);

        if (textView != null) {
          try {
            // A color that fails to parse leaves the layout's color in place.
            textView.setTextColor(ColorParser.parse("#bebebe"));
          } catch (IllegalArgumentException error) {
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

    View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);

    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    View repeatIndicator = findViewById(R.id.indicator_repeat_box);

    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    Analytics.initTrackers(this);

    if (themeId == -1) {
      themeId = ActionBarHelper.getThemeId(this);
    }

    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
      ActionBarHelper.applyTheme(this, actionBar, themeId);
    }

    ListView listView = getListView();
    // Long-pressing a row opens the menu built in onCreateContextMenu.
    registerForContextMenu(listView);
    backgroundImage = (ImageView) findViewById(R.id.background_image);

    if (backgroundImage != null) {
      BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63656_background_image);
    }

    boolean trackInfoPending = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored info dialog, shown or still loading, makes the LOAD request below use a max age
      // of 0.
      trackInfoPending = showingTrackInfo || pendingInfoItem != null;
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

      // Restores the pending indicator and menu flags so the menu built later matches the previous
      // instance.
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Saved state means recreation, so the autoplay check in updateListAdapter is skipped.
    firstLoad = savedInstanceState == null;

    // If the manager is already loading or expanding, no new request is sent here.
    if (!Audio63656_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio63656_track_types,
          R.array.Audio63656_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge;

        if (showingTrackInfo || trackInfoPending) {
          maxAge = 0;
        } else {
          // 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms, passed to the manager as
          // MAX_AGE_MILLISECS.
          maxAge = 24 * 60 * 60 * 1000;
        }

        Intent startIntent = new Intent("com.dorvitor.english.Audio63656.PlaylistManager.action.LOAD", null, this,
            Audio63656_PlaylistManager.class);
        startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63656_playlist.json");
        startIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
      } else {
        // A list that is not expandable is built at once from the four resource arrays and shown
        // immediately.
        playlist = new PlaylistBuilder(this)
            .setId("Audio63656/playlist_470565_492409_63656")
            .setTracks(this, R.array.Audio63656_track_files, R.array.Audio63656_track_titles,
                R.array.Audio63656_track_descriptions, R.array.Audio63656_track_types)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();

        updateListAdapter(listView);
      }
    } else {
      // On recreation the restored flags are kept; only a fresh start recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63656_track_types,
            R.array.Audio63656_track_files);

        needRefreshAction = playlistExpandable;
      }

      if (Audio63656_PlaylistManager.isExpanding(this)) {
        // A running expansion shows the indicator, or marks it pending until the menu exists.
        showRefreshIndicator();
      }
    }

    // The hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LifecycleTracker.onCreate();
    EulaChecker.showEulaIfNeeded(this);
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
    // The index is checked against the playlist, but entries are added with the raw list position
    // as id, because onContextItemSelected adds listOffset itself. An invalid index gives a menu
    // with no entries.
    int index = contextMenuInfo.position + listOffset;
    AudioItem audioItem = null;

    if (playlist != null && playlist.isValidIndex(index)) {
      audioItem = playlist.getItem(index);

      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.getTitle());
        menu.add(6, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone, matching the check in setAsRingtone.
      if (canSetRingtone && hasPhone()) {
        menu.add(1, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
      }

      if (canSetNotificationSound) {
        menu.add(2, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
      }

      if (canSetAlarmSound) {
        menu.add(3, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
      }

      if (canShare) {
        menu.add(4, contextMenuInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog, and 3 is the
    // indeterminate progress shown while info loads. The info view is kept in trackInfoView
    // because onPrepareDialog fills it each time the dialog is shown.
    Dialog dialog;

    switch (id) {
      case 0:
        dialog = DialogFactory.create(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new InfoDialogClickListener(this))
            .setOnCancelListener(new InfoDialogCancelListener(this))
            .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new InfoTaskCancelListener(this));
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getSupportMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();

        if (shareActionProvider != null) {
          shareActionProvider.setShareHistoryFileName("share_history.xml");
          // The share intent is built once here, so it carries the track that was current when the
          // menu was created.
          shareActionProvider.setShareIntent(createShareIntent());
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    ActionBarHelper.inflateCommonMenu(menuInflater, menu);

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      // Applies an indicator request that arrived before the menu existed.
      if (progressPending) {
        showRefreshIndicator();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    LifecycleTracker.onDestroy(this);
    super.onDestroy();
    // The blinker is stopped and any info fetch is cancelled with interruption, then the pending
    // item, the service and the background drawables are released.
    timeBlinker.stop();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingInfoItem = null;
    this.audioService = null;

    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    int index = position + listOffset;

    // Negative indexes are ignored; any other position starts playback through playTrack.
    if (index >= 0) {
      playTrack(index);
      Analytics.sendEvent("Audio", "Play", "Audio63656");
    }

    super.onListItemClick(listView, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        Intent intent;

        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved first so updateListAdapter can restore it when the refreshed
        // list arrives.
        saveListPosition();
        expandPlaylist();
        Analytics.sendEvent("Audio", "Refresh", "Audio63656");
        Analytics.trackSecondaryEvent("Audio", "Refresh", null);
        handled = true;
        break;
      case R.id.share:
        startActivity(createShareIntent());
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        // Shuffle items leave handled false, so after the mode is set the item is still offered to
        // ActionBarHelper and the superclass.
        setShuffleMode(PlayOrder.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(PlayOrder.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Without a playlist, repeat items do nothing here and fall through to the common
        // handlers.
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
        AudioService audioService = this.audioService;

        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
            && playlist.getCurrentIndex() != -1) {
          // Converts the playlist index back to a list position; e.g. index 7 with offset 0
          // selects row 7.
          getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        handled = true;
        break;
    }

    if (!handled) {
      handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    LifecycleTracker.onPause(this);
    super.onPause();
    saveListPosition();
    // retainingConfiguration is true only between onRetainNonConfigurationInstance and the next
    // onPause.
    retainingConfiguration = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      TextView textView;
      View headingView;
      View lineView;

      // The info dialog is filled only while showingTrackInfo is set. The title falls back to
      // track_has_no_title, and artist, album, year, shoutcast and description each show heading,
      // line and text only when non-empty, hiding all three otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
              // Posting defers the scroll until the description has been laid out, then restores
              // trackInfoScrollY.
              scrollView.post(new ScrollToOffsetTask(this, scrollView));
            }
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      if (pendingInfoItem != null) {
        AudioItem audioItem = pendingInfoItem;
        boolean isLive = audioItem.getType().isLiveStream();

        pendingInfoItem = audioItem;

        // Live streams fetch their info remotely by URI; other tracks are read from an asset file
        // or loaded by URI.
        if (isLive) {
          StreamInfoDialogCallback2 streamInfoDialogCallback = new StreamInfoDialogCallback2(this, audioItem);
          RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamInfoDialogCallback);
          trackInfoTask = remoteTask;
          remoteTask.execute(new String[]{audioItem.getUri()});
        } else {
          MediaMetadataCallback5 trackInfoDialogCallback = new MediaMetadataCallback5(this, audioItem);

          if (audioItem.isAsset()) {
            MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(trackInfoDialogCallback);
            trackInfoTask = retrieverTask;

            try {
              String fullPath;
              String filename = audioItem.getUri();
              String folder = (playlist != null) ? playlist.getFolder() : null;

              // Example: folder "audio" and URI "a.mp3" open the asset "audio/a.mp3"; a null or
              // empty folder opens "a.mp3".
              if (folder != null && !"".equals(folder)) {
                fullPath = folder + "/" + filename;
              } else {
                fullPath = filename;
              }

              AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
              retrieverTask.execute(new AssetFileDescriptor[]{descriptor});
            } catch (IOException error) {
              // On failure the fetch state is cleared and the error task is posted to the main
              // handler rather than run inline.
              error.printStackTrace();
              trackInfoTask = null;
              pendingInfoItem = null;
              if (handler != null) {
                handler.post(new StreamInfoErrorTask(this, audioItem));
              }
            }
          } else {
            MetadataLoadTask loadTask = new MetadataLoadTask(trackInfoDialogCallback);
            trackInfoTask = loadTask;
            loadTask.execute(new String[]{audioItem.getUri()});
          }
        }
      } else {
        // With no pending item an error toast is posted and the failure is tracked.
        if (handler != null) {
          handler.post(new TrackInfoErrorToast3(this));
        }

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    } else if (id == 0) {
      DialogFactory.prepare(dialog);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the stored modes each time the menu opens; any order
    // other than SEQUENTIAL checks shuffle on, and an unrecognised repeat mode checks off.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();

      if (subMenu != null) {
        PlayOrder mode = getPlaylistMode();
        int checkedId = mode == PlayOrder.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on;

        MenuItem checkedItem = subMenu.findItem(checkedId);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();

      if (subMenu != null) {
        RepeatMode mode = getRepeatMode();
        int checkedId;

        switch (mode) {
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

    if (playlistExpandable) {
      LifecycleTracker.onRestart();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (listState != null) {
      // Applied after onCreate has set up the adapter, then cleared so later resumes keep the
      // user's scroll.
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    LifecycleTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks that this instance is handing over for a configuration change; onPause resets the
    // flag.
    retainingConfiguration = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The list state is kept both in the bundle and in listState.
    listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);

    if (pendingInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }

    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        // The offset is read from the live dialog only while it shows; otherwise none is written
        // and a restore reads 0.
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    LifecycleTracker.onStart(this);
    ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
    streamingMode = PodcastPreferences.getPlayerType(this);

    // Binds only when no bind is active or pending; playTrack sets the same flags when it binds.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered at most once per start: the null check skips a live one, and
    // onStop nulls them so the next start registers new ones.
    if (audioServiceReceiver == null) {
      IntentFilter audioIntentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
      audioIntentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioIntentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
      audioIntentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
      audioIntentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
      audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Audio63656$AudioServiceReceiver(this);

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, audioIntentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new Audio63656$SetRingtoneReceiver(this);

      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new Audio63656$PlaylistManagerReceiver(this);

      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Syncs the seek bar now in case the service is already bound and playing this list.
    updateSeekBar();
    Analytics.trackScreen(this, "Audio");
  }

  @Override
  protected void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio63656_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheRefreshTask != null) {
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // Unbinding also covers a bind that was requested but not yet connected, and resetting both
    // flags lets onStart bind again.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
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

    // Cached views are dropped so they are looked up again after a restart, and the refresh
    // indicator and its pending flag are cleared.
    trackTitleView = null;
    seekBar = null;
    hideRefreshIndicator();
    LifecycleTracker.onStop(this);
    Analytics.startSession(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private int displayRotation = -1;
  private boolean retainingConfiguration;

  /**
   * Scrolls the info dialog's scroll view to the saved offset when run from the view's message
   * queue.
   */
  private class ScrollToOffsetTask implements Runnable {
    private Audio63656 audio63656;
    private ScrollView scrollView;

    ScrollToOffsetTask(Audio63656 audio63656, ScrollView scrollView) {
      this.audio63656 = audio63656;
      this.scrollView = scrollView;
    }

    public void run() {
      scrollView.scrollTo(0, audio63656.trackInfoScrollY);
    }
  }

  // Static members that this screen's service connections, progress updater and seek bar
  // listener call.

  static boolean isLoggingEnabled() {
    return false;
  }

  static boolean isAutoResumeEnabled() {
    return false;
  }

  static void setCurrentTimeText(Audio63656 activity, CharSequence time) {
    // time must not be null; its text goes through the lazy lookup in setCurrentTime.
    activity.setCurrentTime(time.toString());
  }

  static void updateModeIcons(Audio63656 activity) {
    // Reads both modes from preferences again and refreshes the two indicators.
    activity.updateShuffleIcon(activity.getPlaylistMode());
    activity.updateRepeatIcon(activity.getRepeatMode());
  }
}
