package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Once bound, syncs this screen with the audio service's playlist and state, then rebinds the
 * cache service.
 */
final class PlayerServiceConnection8 implements ServiceConnection {

  final Audio63655 player;

  PlayerServiceConnection8(Audio63655 player) {
    this.player = player;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service) {
    player.service = (AudioService) ((ServiceBinder) service).getService();
    player.serviceBound = true;
    player.refreshControls();
    Audio63655.getLogTag();
    // Get current player status
    if (player.service.getState() == PlayerState.Paused) {
      player.startBlinking();
    }
    // Refresh playlist
    if (player.playlist != null && player.service != null) {
      Playlist current = player.service.getPlaylist();
      // Check if player already has items queued, if not load items automatically
      if (current == null || current.size() == 0) {
        player.service.setPlaylist(player.playlist);
        player.service.refresh();
        player.service.setAutoResume(Audio63655.isAutoResumeEnabled());
      }
      // Otherwise adopt the service's instance if it is the same playlist
      else {
        // Another playlist is left alone, with no refresh or adapter update.
        if (player.playlist.isSamePlaylist(current)) {
          // Update player's current playlist to the playlist held by the service
          player.playlist = current;
          player.service.refresh();
          player.service.setAutoResume(Audio63655.isAutoResumeEnabled());
          Audio63655.isAutoResumeEnabled();
          // Update the playlist
          PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
          if (adapter != null) {
            adapter.setPlaylist(current);
          }
        }
      }
      Audio63655.isAutoResumeEnabled();
      // The auto start runs only on a pending restore, after the playlist is settled.
      if (player.pendingRestore) {
        // Auto start tracks if specified
        player.updateListAdapter();
        // The restore is no longer pending
        player.clearPendingRestore();
      }
    }
    // Runs even without a playlist, so every connect rebinds the cache service.
    player.rebindCacheService();
  }

  @Override
  public final void onServiceDisconnected(ComponentName arg0) {
    player.serviceBound = false;
  }
}
