/*
 * Applies the playlist manager's broadcasts to the audio list screen. On PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED, the manager's current playlist replaces the activity's playlist. The saved
 * repeat mode and play order are reapplied to it, it is synced to the service and bound to the
 * list, and the indicators are redrawn. PLAYLIST_NOT_LOADED falls back to expandPlaylist, whose
 * result returns later as PLAYLIST_EXPANDED. The expand broadcast and an ERROR_EXPANDING status
 * both end the action-bar progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Handle the playlist manager broadcasts.
 */
public class Audio63638$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The screen whose playlist, list adapter and indicators this receiver replaces or refreshes.
     */
    final Audio63638 activity;

    public Audio63638$PlaylistManagerReceiver(Audio63638 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Computed before the activity's playlist is replaced, so the service is compared with the
        // old playlist, not the newly loaded one.
        boolean serviceIsPlayingThisPlaylist = false;
        if ("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // A service with no playlist at all also counts as a match, so an idle service later
            // adopts the loaded playlist.
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                serviceIsPlayingThisPlaylist = true;
            }
            // Both modes come from the shared preferences, defaulting to OFF and SEQUENTIAL. They
            // override whatever modes the loaded playlist carries.
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio63638_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Only the load path saves here. The expand request already asks the manager to
                // save through its SAVE_AFTER_EXPANDING extra.
                this.activity.savePlaylist();
                if (serviceIsPlayingThisPlaylist) {
                    // audioService is non-null here because the flag was set only after a null
                    // check.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateSeekBar();
                // Restarts the blinking time when the service is paused on this playlist, because
                // the screen state was rebuilt around the new playlist object.
                if (this.activity.audioService != null && this.activity.isPlayingThisPlaylist()) {
                    PlayerState state = this.activity.audioService.getState();
                    if (state == PlayerState.Paused && this.activity.timeBlinker != null) {
                        this.activity.timeBlinker.start();
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The saved playlist file could not be loaded, so the playlist is rebuilt from the
            // resource arrays. That shows progress until PLAYLIST_EXPANDED or an error arrives.
            this.activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist))) {
                serviceIsPlayingThisPlaylist = true;
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio63638_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (serviceIsPlayingThisPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // Progress is hidden even when the manager has no current playlist to apply.
            this.activity.hideRefreshProgress();
        } else if (!"com.dorvitor.english.Audio63638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            if ("com.dorvitor.english.Audio63638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusItem = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
                if (statusItem != null) {
                    // The status extra must be an exact PlaylistStatus name. Only ERROR_EXPANDING
                    // has an effect, which is to end the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusItem);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            this.activity.hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

}
