package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionB implements ServiceConnection {
  final Audio63639 activity;

  PlayerServiceConnectionB(Audio63639 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    // Assumes a same-process ServiceBinder; any other binder fails the cast.
    activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
    activity.serviceConnected = true;
    activity.updateSeekBar();
    activity.updateState();

    // When the player is paused
    if (activity.audioService.getState() == PlayerState.Paused) {
      activity.showPausedState();
    }

    // Syncs the playlist
    if (activity.playlist != null && activity.audioService != null) {
      Playlist serviceList = activity.audioService.getPlaylist();

      // A non-empty service list is adopted only when isSamePlaylist agrees. Otherwise both lists
      // stay as they are.
      if (serviceList != null && serviceList.size() != 0) {
        // The service has a playlist
        if (activity.playlist.isSamePlaylist(serviceList)) {
          // The service's list replaces this activity's list, and the adapter is pointed at the
          // same list.
          activity.playlist = serviceList;
          activity.audioService.refresh();
          activity.audioService.setAutoResume(activity.isAutoResumeEnabled());
          activity.isAutoResumeEnabled();
          PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
      } else {
        // The service has no list; this activity's list is used
        activity.audioService.setPlaylist(activity.playlist);
        // The service had no list or an empty one, so it takes this activity's list.
        activity.audioService.refresh();
        activity.audioService.setAutoResume(activity.isAutoResumeEnabled());
      }

      activity.isAutoResumeEnabled();

      // When the initial sync is due
      if (activity.needsInitialSync) {
        // Playlist is restored before the list position.
        activity.updateList(activity.getListView());
        activity.needsInitialSync = false;
      }
    }

    activity.updateModeIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService keeps its last value.
    activity.serviceConnected = false;
  }
}
