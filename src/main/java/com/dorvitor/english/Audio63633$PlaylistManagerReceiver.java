/*
 * Reacts to Audio63633_PlaylistManager's broadcasts for the activity it was given. LOADED and
 * EXPANDED both take the manager's current playlist and apply the activity's repeat and play-order
 * settings. They then pass it to the service through syncServicePlaylist and refresh the list and
 * indicators, and LOADED also saves it. NOT_LOADED falls back to expandPlaylist. EXPANDED and an
 * ERROR_EXPANDING error clear the refresh progress that expandPlaylist started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63633$PlaylistManagerReceiver
extends BroadcastReceiver {
    final Audio63633 activity;

    public Audio63633$PlaylistManagerReceiver(Audio63633 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Playlist current;
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares against the old
            // playlist. It is true when the service has no playlist or holds the same one. It is
            // false with no service, or when the service plays a different playlist, which is then
            // left alone.
            boolean replaceServicePlaylist = this.activity.audioService == null ? false : !(this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();
            current = Audio63633_PlaylistManager.getCurrentPlaylist();
            // A null current playlist skips every update, and the screen keeps what it showed
            // before.
            if (current != null) {
                this.activity.playlist = current;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                // syncServicePlaylist carries the service's playing index over to the new
                // playlist; the explicit setPlaylist below runs only when replaceServicePlaylist
                // was true.
                Audio63633.syncServicePlaylist(this.activity, this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Only the LOADED path saves here; expandPlaylist already passes
                // SAVE_AFTER_EXPANDING to the manager.
                this.activity.savePlaylist();
                if (replaceServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updatePlaybackUi();
                // A paused service on this playlist restarts timeBlinker, the same as the service
                // receiver's Paused handling.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    if (this.activity.timeBlinker != null) {
                        this.activity.timeBlinker.start();
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            this.activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean replaceServicePlaylist = this.activity.audioService == null ? false : !(this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();
            current = Audio63633_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                this.activity.playlist = current;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                Audio63633.syncServicePlaylist(this.activity, this.activity.playlist);
                this.activity.refreshListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (replaceServicePlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // Runs whether or not a playlist came back, so the progress indicator ends after every
            // EXPANDED broadcast.
            this.activity.hideRefreshProgress();
        } else if (!"com.dorvitor.english.Audio63633.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dorvitor.english.Audio63633.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
