/*
 * Reacts to the playlist manager's results for the audio screen. A loaded or expanded playlist
 * replaces the activity's playlist and takes the saved shuffle and repeat modes. It is then given
 * to the service and shown in the list. A failed load triggers an expand, and an expand error
 * hides the progress spinner. Unlike the audio-service receiver, this one acts whether or not the
 * screen's playlist is the one being played.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63478$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63478 activity;

    public Audio63478$PlaylistManagerReceiver(Audio63478 audio63478) {
        this.activity = audio63478;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // updateService ends false with no service, or when the service holds a playlist that
        // differs from the activity's current one, so other playback is not replaced. A service
        // with no playlist, or with this same one, takes the new list. The comparison is made
        // before the activity's playlist is replaced.
        boolean updateService = true;
        if ("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                updateService = false;
            }
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playOrder = this.activity.getPlaylistMode();
            // The manager hands its result over through its static current playlist, not through
            // the intent; null means there is nothing to apply.
            Playlist tempPlaylist = Audio63478_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist != null) {
                this.activity.playlist = tempPlaylist;
                // The modes stored in preferences override whatever modes the loaded playlist
                // carried, so the user's latest toggle wins.
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playOrder);
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Saving right after a load writes the overridden modes back to the playlist file.
                this.activity.savePlaylist();
                if (updateService) {
                    // audioService is non-null here, because updateService stays true only when it
                    // was non-null.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.refreshPlaybackUi();
                // refreshPlaybackUi does not touch the timer, so a service that is paused on this
                // list needs the timer stopped here.
                if (this.activity.audioService != null && this.activity.isPlaylistActive() && this.activity.audioService.getState() == PlayerState.Paused) {
                    if (this.activity.progressTimer != null) {
                        this.activity.progressTimer.stop();
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was usable, so expandPlaylist asks the manager to rebuild it from
            // the track resource arrays and shows the spinner.
            this.activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same test and replacement as the load path, but without a save here, since the
            // expand request itself already asks the manager to save after expanding.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)) {
                updateService = false;
            }
            RepeatMode repeatMode2 = this.activity.getRepeatMode();
            PlayOrder playOrder2 = this.activity.getPlaylistMode();
            Playlist tempPlaylist2 = Audio63478_PlaylistManager.getCurrentPlaylist();
            if (tempPlaylist2 != null) {
                this.activity.playlist = tempPlaylist2;
                this.activity.playlist.setRepeatMode(repeatMode2);
                this.activity.playlist.setPlayOrder(playOrder2);
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.updateList(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist came back, ending the progress that
            // expandPlaylist started.
            this.activity.hideProgressAction();
        } else if (!"com.dorvitor.english.Audio63478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvitor.english.Audio63478.PlaylistManager.broadcast.ERROR".equals(action)) {
            String extra = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (extra != null) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the spinner
                // and other statuses are ignored; PLAYLIST_SAVED is excluded before this branch
                // and needs no action.
                PlaylistStatus status = PlaylistStatus.valueOf(extra);
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideProgressAction();
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
