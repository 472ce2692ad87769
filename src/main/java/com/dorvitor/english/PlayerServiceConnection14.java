/*
 * Binds the activity to the player service and brings the two into agreement. On connect it stores
 * the service, refreshes the activity's view of it and starts the paused display when the service
 * is paused. It then reconciles the playlists before finishing the connect through the activity.
 * On disconnect it only clears the bound flag and leaves audioService set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection14 implements ServiceConnection {
  final Audio63455 activity;

  PlayerServiceConnection14(Audio63455 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    activity.serviceBound = false;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    ServiceBinder binder = (ServiceBinder) service;
    activity.audioService = (AudioService) binder.getService();
    activity.serviceBound = true;

    activity.refreshServiceState();
    // The current time blinks only when the service reports Paused.
    if (activity.audioService.getState() == PlayerState.Paused) {
      Audio63455.showPausedState(activity);
    }

    // Sync service's playlist with this view.
    if (activity.playlist != null && activity.audioService != null) {
      Playlist newList = activity.audioService.getPlaylist();

      if (newList != null && newList.size() != 0) {
        // When the service holds a different, non-empty list, nothing is changed here.
        if (activity.playlist.isSamePlaylist(newList)) {
          // For the same list the service's instance replaces the view's, so both refer to one
          // object and the adapter is pointed at it.
          activity.playlist = newList;

          activity.audioService.refresh();
          activity.audioService.setAutoResume(false);

          PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(newList);
          }
        }
      }
      else {
        // An empty or missing service list is filled from the view's list, with auto-resume turned
        // off as in the matching case.
        activity.audioService.setPlaylist(activity.playlist);
        activity.audioService.refresh();
        activity.audioService.setAutoResume(false);
      }

      // The fresh-launch check runs after the lists are synced, so it applies to the agreed list.
      if (activity.needsInitialSync) {
        activity.showPlaylist();
      }
    }

    Audio63455.finishServiceConnect(activity);
  }
}
