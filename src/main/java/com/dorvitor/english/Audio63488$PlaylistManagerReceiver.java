package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63488$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
    * The activity that manages this receiver.
    */
    final Audio63488 activity;
    
    /**
    *  Creates a new broadcast receiver to respond to when the playlist is ready.
    *  
    * @param activity The activity that manages this receiver.
    */
    public Audio63488$PlaylistManagerReceiver(Audio63488 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the LOADED and EXPANDED branches change this value.
        boolean justUpdatingPlaylist = true;
        String action = intent.getAction();
        
        if ("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Attach the playlist loaded from disk
            justUpdatingPlaylist = (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
            // Remember the repeat settings since the old playlist will then be discarded
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playlistMode = this.activity.getPlaylistMode();
            // The manager passes the result through its static slot. If nothing is there, the
            // broadcast changes nothing.
            Playlist loadedPlaylist = Audio63488_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                // Reapply the repeat settings
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.attachPlaylistToService(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                // Only a playlist loaded from disk is written back straight away. An expanded one
                // is saved by the manager through SAVE_AFTER_EXPANDING.
                this.activity.savePlaylist();
                if (justUpdatingPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
                this.activity.updatePlaybackControls();
                // When a paused player is reattached, timeBlinker is restarted as the Paused
                // broadcast would have done.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    if (this.activity.timeBlinker != null) {
                        this.activity.timeBlinker.start();
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist the first time
            this.activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Attach the playlist loaded from an expansion
             justUpdatingPlaylist = (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)));
            // Remember the repeat settings since the old playlist will then be discarded
            RepeatMode repeatMode = this.activity.getRepeatMode();
            PlayOrder playlistMode = this.activity.getPlaylistMode();
            Playlist loadedPlaylist = Audio63488_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
                this.activity.playlist = loadedPlaylist;
                // Reapply the repeat settings
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlayOrder(playlistMode);
                this.activity.attachPlaylistToService(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.updateShuffleIndicator(this.activity.getPlaylistMode());
                this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
                if (justUpdatingPlaylist) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refresh();
                }
            }
            // Runs even when no playlist arrived, so the spinner never stays on.
            this.activity.hideRefreshProgress();
        } else if ("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved
        } else if ("com.dorvitor.english.Audio63488.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                // spinner; other errors are ignored.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING: {
                        this.activity.hideRefreshProgress();
                    }
                    break;
                    default: break;
                }
            }
        }
    }
}
