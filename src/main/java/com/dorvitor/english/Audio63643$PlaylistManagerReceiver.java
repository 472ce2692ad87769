/*
 * Applies the results that Audio63643_PlaylistManager broadcasts back to the activity. A loaded or
 * expanded playlist replaces the activity's playlist, takes the saved repeat and shuffle modes,
 * and refreshes the list and mode indicators; when allowed it is also handed to the player
 * service. A playlist that could not be loaded is rebuilt through expandPlaylist. An expansion
 * ends, with a playlist or with an expansion error, by hiding the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63643$PlaylistManagerReceiver extends BroadcastReceiver
{
  final Audio63643 activity;

  public Audio63643$PlaylistManagerReceiver(Audio63643 activity)
  {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Whether the service should be switched to the new playlist.
    boolean updateService = true;
    String action = intent.getAction();
    if ("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
    {
      // The service is switched only when it exists and holds no playlist or the same one; a
      // service holding another playlist keeps it. With no service updateService is false, so the
      // setPlaylist call below is never reached on a null service.
      if ((this.activity.playerService == null) || ((this.activity.playerService.getPlaylist() != null) && (!this.activity.playerService.getPlaylist().isSamePlaylist(this.activity.playlist))))
        updateService = false;
      // Modes are read from preferences before the swap so the incoming playlist takes the user's
      // saved repeat and shuffle choices.
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlayOrder playOrder = this.activity.getShuffleMode();
      // The playlist arrives through the manager's static slot, not the intent; an empty slot
      // leaves the screen unchanged.
      Playlist playlist = Audio63643_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlayOrder(playOrder);
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.refreshListAdapter(this.activity.getListView());
        this.activity.updateModeIndicators();
        // Only the loaded path writes the playlist back to file; the expanded path relies on the
        // SAVE_AFTER_EXPANDING extra that expandPlaylist sets.
        this.activity.savePlaylistToFile();
        if (updateService)
        {
          this.activity.playerService.setPlaylist(this.activity.playlist);
          this.activity.playerService.refresh();
        }
        this.activity.updateSeekBar();
        // updateSeekBar does not start the blinking, so a paused track of this playlist gets it
        // here.
        if ((this.activity.playerService != null) && (this.activity.isPlaylistPlaying()) && (this.activity.playerService.getState() == PlayerState.Paused))
        {
          this.activity.startBlinkingTime();
        }
      }
    }
    else if ("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
    {
      // No stored playlist could be used, so expandPlaylist asks the manager to rebuild it from
      // the resource arrays.
      this.activity.expandPlaylist();
    }
    else if ("com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
    {
      if ((this.activity.playerService == null) || ((this.activity.playerService.getPlaylist() != null) && (!this.activity.playerService.getPlaylist().isSamePlaylist(this.activity.playlist))))
        updateService = false;
      RepeatMode repeatMode = this.activity.getRepeatMode();
      PlayOrder playOrder = this.activity.getShuffleMode();
      Playlist playlist = Audio63643_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
        this.activity.playlist = playlist;
        this.activity.playlist.setRepeatMode(repeatMode);
        this.activity.playlist.setPlayOrder(playOrder);
        this.activity.applyPlaylist(this.activity.playlist);
        this.activity.refreshListAdapter(this.activity.getListView());
        this.activity.updateModeIndicators();
        if (updateService)
        {
          this.activity.playerService.setPlaylist(this.activity.playlist);
          this.activity.playerService.refresh();
        }
      }
      // Hidden even when the static slot is empty, so a finished expansion does not leave the
      // spinner running.
      this.activity.hideRefreshSpinner();
    }
    else if (!"com.dorvitor.english.Audio63643.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.dorvitor.english.Audio63643.PlaylistManager.broadcast.ERROR".equals(action))
    {
      // Only an ERROR_EXPANDING status has an effect; other statuses and PLAYLIST_SAVED are
      // ignored. A status that is not a PlaylistStatus name makes valueOf throw.
      String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
      if (status != null)
      {
        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
        switch (playlistStatus)
        {
        case ERROR_EXPANDING:
          this.activity.hideRefreshSpinner();
          break;
        default:
          break;
        }
      }
    }
  }
}
