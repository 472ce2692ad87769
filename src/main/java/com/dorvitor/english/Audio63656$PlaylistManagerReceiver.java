/*
 * Applies Audio63656_PlaylistManager broadcasts to the audio screen. For a loaded or expanded list
 * it takes the playlist from the manager's static getPlaylist, reapplies the stored repeat and
 * shuffle modes, hands the list to the service, and redraws the list and mode icons. A missing
 * stored list triggers expansion, and expansion results or expansion errors hide the refresh
 * indicator.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63656$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio63656 activity;

  public Audio63656$PlaylistManagerReceiver(Audio63656 audio63656) {
    activity = audio63656;
  }

  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before activity.playlist is replaced, so it compares the service's list with the
      // old one: the service is given the new list only if it had none or held this screen's list.
      boolean updateService = activity.audioService != null
          && (activity.audioService.getPlaylist() == null
          || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
      // The modes stored in preferences override whatever the loaded playlist carried, so the
      // user's choices survive a reload.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlayOrder playOrder = activity.getPlaylistMode();
      Playlist playlist = Audio63656_PlaylistManager.getPlaylist();

      // A null playlist from the manager leaves the screen unchanged.
      if (playlist != null) {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlayOrder(playOrder);
        activity.syncServicePlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());
        // A loaded list is written back here; expanded lists are not, because expandPlaylist
        // already asks the manager to save after expanding.
        activity.savePlaylist();

        if (updateService) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }

        activity.updateSeekBar();
        // If the service is paused on this list, the time starts blinking as the Paused broadcast
        // would have done.
        boolean paused = activity.audioService != null && activity.isPlayingThisPlaylist()
            && activity.audioService.getState() == PlayerState.Paused;

        if (paused && activity.timeBlinker != null) {
          activity.timeBlinker.start();
        }
      }
    } else if ("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // With no stored list yet, one is built by expanding the track resources.
      activity.expandPlaylist();
    } else if ("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean updateService = activity.audioService != null
          && (activity.audioService.getPlaylist() == null
          || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
      RepeatMode repeatMode = activity.getRepeatMode();
      PlayOrder playOrder = activity.getPlaylistMode();
      Playlist playlist = Audio63656_PlaylistManager.getPlaylist();

      if (playlist != null) {
        activity.playlist = playlist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlayOrder(playOrder);
        activity.syncServicePlaylist(activity.playlist);
        activity.updateListAdapter(activity.getListView());
        activity.updateShuffleIcon(activity.getPlaylistMode());
        activity.updateRepeatIcon(activity.getRepeatMode());

        if (updateService) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refresh();
        }
      }
      // Hidden whether or not a playlist came back.
      activity.hideRefreshIndicator();
    } else if ("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    } else if ("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.ERROR".equals(action)) {
      String errorName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

      PlaylistStatus errorType = null;

      // A missing or unknown status name is ignored, and of the known ones only ERROR_EXPANDING
      // hides the refresh indicator.
      if (errorName != null) {
        try {
          errorType = PlaylistStatus.valueOf(errorName);
        } catch (IllegalArgumentException error) {
          errorType = null;
        }
      }

      if (errorType != null) {
        switch (errorType) {
          case ERROR_EXPANDING:
            activity.hideRefreshIndicator();
            break;
          default:
            break;
        }
      }
    }
  }
}
