/*
 * Handles the playlist manager service's results for its activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the repeat and shuffle modes read from preferences, is
 * synced with the audio service and is shown again; a loaded one is also saved back. When no saved
 * playlist could be loaded, the activity asks for the playlist to be expanded instead. The refresh
 * spinner is hidden after an expansion finishes or fails.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63664$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63664 activity;

    public Audio63664$PlaylistManagerReceiver(Audio63664 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true only when the audio service is bound and either holds no playlist or holds
        // this same playlist; a service playing another playlist keeps its own.
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                updateService = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getShuffleMode();
            // The manager hands the result over through its static current playlist, not through
            // the intent.
            Playlist loaded = Audio63664_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
                this.activity.playlist = loaded;
                // The persisted modes replace whatever modes the loaded playlist carried.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                Audio63664.syncServicePlaylist(this.activity, this.activity.playlist);
                Audio63664.refreshListFor(this.activity, this.activity.getListView());
                Audio63664.updateIndicators(this.activity);
                // Writes the loaded playlist back through the manager's SAVE action, with the
                // modes just applied.
                this.activity.savePlaylist();
                // A true flag implies audioService is non-null, by the check above.
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                Audio63664.isPlayRefreshEnabled();
                this.activity.updateSeekBar();
                Audio63664.isPositionLoggingEnabled();
                // A paused track of this playlist gets a blinking elapsed time, as the Paused
                // state broadcast does.
                if (this.activity.audioService != null && this.activity.isServicePlaylist()
                        && this.activity.audioService.getState() == PlayerState.Paused) {
                    Audio63664.startTimeBlink(this.activity);
                }

                Audio63664.isCacheUpdateEnabled();
            }
        } else if ("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no usable saved file, expandPlaylist rebuilds the playlist from resources and
            // shows the refresh spinner; the result comes back as PLAYLIST_EXPANDED or ERROR.
            this.activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                updateService = false;
            }

            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getShuffleMode();
            Playlist expanded = Audio63664_PlaylistManager.getCurrentPlaylist();
            // Same steps as the loaded case minus the save, because the expand request already
            // sets SAVE_AFTER_EXPANDING.
            if (expanded != null) {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                Audio63664.syncServicePlaylist(this.activity, this.activity.playlist);
                Audio63664.refreshListFor(this.activity, this.activity.getListView());
                Audio63664.updateIndicators(this.activity);
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }

                Audio63664.isCacheUpdateEnabled();
            }

            // Runs even when the manager has no current playlist, so the spinner stops after any
            // expansion result.
            this.activity.hideRefreshProgress();
        } else if (!"com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvitor.english.Audio63664.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR gets here; PLAYLIST_SAVED needs no handling. A missing STATUS extra is
            // ignored, and valueOf throws on a name that is not a PlaylistStatus.
            String statusName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    // Only a failed expansion stops the spinner; other error statuses leave the
                    // screen as it is.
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
