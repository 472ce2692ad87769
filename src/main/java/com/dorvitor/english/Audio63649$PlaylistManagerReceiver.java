/*
 * Applies the playlist manager service's results to the audio screen. A loaded or expanded
 * playlist is taken from Audio63649_PlaylistManager's static current playlist and given the stored
 * repeat and shuffle modes. It is then handed to the playback service through applyPlaylist and
 * shown in the list. If the service had no playlist or held one matching the screen's previous
 * list, the new list also replaces the service's list. A NOT_LOADED result starts an expansion,
 * and its EXPANDED or ERROR_EXPANDING result hides the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63649$PlaylistManagerReceiver extends BroadcastReceiver {
  final Audio63649 activity;

  public Audio63649$PlaylistManagerReceiver(Audio63649 audio63649) {
    activity = audio63649;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // currentPlaylist is worked out before activity.playlist is replaced. It is true when the
      // service is bound and either has no playlist or holds one matching the old list.
      boolean currentPlaylist = false;
      if (this.activity.audioService != null) {
        currentPlaylist = true;
        Playlist nowPlaying = this.activity.audioService.getPlaylist();
        if ((nowPlaying != null) && (!nowPlaying.isSamePlaylist(this.activity.playlist))) {
          currentPlaylist = false;
        }
      }
      // The modes come from the shared preferences, so the user's last choices are put on whatever
      // playlist the manager supplies.
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlayOrder shuffleMode = this.activity.getShuffleMode();
      Playlist availablePlaylist = Audio63649_PlaylistManager.getCurrentPlaylist();
      if (availablePlaylist != null) {
        this.activity.playlist = availablePlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlayOrder(shuffleMode);
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.refreshList(this.activity.getListView());
        this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
        // Only the loaded branch saves here; the expansion started by expandPlaylist asks the
        // manager to save through its SAVE_AFTER_EXPANDING extra.
        this.activity.savePlaylist();
        if (currentPlaylist) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
        this.activity.updateSeekBar();
        // Restores the blinking current time when the service is paused on this playlist.
        if ((this.activity.audioService != null) && (this.activity.isPlayingPlaylist()) && (this.activity.audioService.getState() == PlayerState.Paused)) {
          this.activity.startBlinking();
        }
      }
      return;
    }
    if ("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
      // No stored playlist could be loaded, so expandPlaylist asks the manager to build one from
      // the resource arrays.
      this.activity.expandPlaylist();
      return;
    }
    if ("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
      boolean currentPlaylist = false;
      if (this.activity.audioService != null) {
        currentPlaylist = true;
        Playlist nowPlaying = this.activity.audioService.getPlaylist();
        if ((nowPlaying != null) && (!nowPlaying.isSamePlaylist(this.activity.playlist))) {
          currentPlaylist = false;
        }
      }
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlayOrder shuffleMode = this.activity.getShuffleMode();
      Playlist availablePlaylist = Audio63649_PlaylistManager.getCurrentPlaylist();
      if (availablePlaylist != null) {
        this.activity.playlist = availablePlaylist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlayOrder(shuffleMode);
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.refreshList(this.activity.getListView());
        this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
        if (currentPlaylist) {
          this.activity.audioService.setPlaylist(this.activity.playlist);
          this.activity.audioService.refresh();
        }
      }
      // Runs even when the manager has no playlist available, so the spinner started by
      // expandPlaylist stops after every EXPANDED reply.
      this.activity.hideRefreshProgress();
      return;
    }
    if ("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
    if ("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.ERROR".equals(action)) {
      String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
      if (status != null) {
        // STATUS holds a PlaylistStatus constant name; only ERROR_EXPANDING is acted on, by
        // stopping the spinner.
        switch (PlaylistStatus.valueOf(status))
        {
        case ERROR_EXPANDING:
          this.activity.hideRefreshProgress();
          break;
        default:
          break;
        }
      }
    }
  }
}
