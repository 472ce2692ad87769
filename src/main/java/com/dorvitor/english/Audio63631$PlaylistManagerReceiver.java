/*
 * Applies the replies of the playlist manager service to the Audio63631 screen. A loaded or
 * expanded list is read from Audio63631_PlaylistManager.getCurrentPlaylist(), given the shuffle
 * and repeat choices stored in preferences, handed to the audio service and shown in the list with
 * fresh indicators; a loaded list is also saved back. A failed load starts an expansion, whose
 * outcome returns here as PLAYLIST_EXPANDED or ERROR, and both of those can end the refresh
 * progress indicator. The activity registers this receiver in onStart and unregisters it in
 * onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63631$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio63631 activity;
    
    public Audio63631$PlaylistManagerReceiver(final Audio63631 audio) {
        super();
        this.activity = audio;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // resumePlayer has to be computed before activity.playlist is replaced: it is true
            // when the service has no playlist or holds the same playlist as the one this screen
            // showed until now. Example: the service is playing the old list, so the flag is true
            // and the service is given the new list and refreshed below.
            final boolean resumePlayer = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            // The modes come from preferences, so the user's shuffle and repeat choices override
            // whatever the loaded list carries.
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlayOrder playlistMode = this.activity.getPlaylistMode();
            final Playlist playlist = Audio63631_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                // updateServicePlaylist keeps the service's current track selected in the new
                // list; a null playlist from the manager skips this whole block.
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Loaded lists are written back through a SAVE request; the expanded branch below
                // doesn't call savePlaylist.
                this.activity.savePlaylist();
                if (resumePlayer) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updateSeekBar();
                // When the service is left paused on this list after the swap, the blinker
                // restarts so the paused display keeps blinking.
                if (this.activity.audioService != null && this.activity.isPlaylistPlaying() && this.activity.audioService.getState() == PlayerState.Paused && this.activity.timeBlinker != null) {
                    this.activity.timeBlinker.start();
                }
            }
        }
        else if ("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to building the list by expansion, whose result returns as
            // PLAYLIST_EXPANDED or ERROR.
            this.activity.expandPlaylist();
        }
        else if ("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean resumePlayer = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist));
            final RepeatMode repeatMode = this.activity.getRepeatMode();
            final PlayOrder playlistMode = this.activity.getPlaylistMode();
            final Playlist playlist = Audio63631_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.activity.playlist = playlist;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.updateServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (resumePlayer) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // Runs even when the manager hands back no playlist, so an EXPANDED reply always ends
            // the progress indicator.
            this.activity.hideExpandProgress();
        }
        else if ("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
        else if ("com.dorvitor.english.Audio63631.PlaylistManager.broadcast.ERROR".equals(action)) {
            // valueOf throws when STATUS names no PlaylistStatus constant; a missing STATUS does
            // nothing, and only ERROR_EXPANDING ends the progress indicator.
            final String statusExtra = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusExtra != null) {
                final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                switch (status) {
                    case ERROR_EXPANDING: {
                        this.activity.hideExpandProgress();
                        break;
                    }
                }
            }
        }
    }
}
