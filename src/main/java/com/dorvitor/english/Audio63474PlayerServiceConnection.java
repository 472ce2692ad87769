/*
 * Binds Audio63474 to AudioService, marks it bound and syncs the seek bar and paused state. When
 * the screen has a playlist, an empty service takes it, and a service already playing the same
 * playlist lends its instance to the screen and the list adapter; both paths refresh the service
 * and turn auto-resume off.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63474PlayerServiceConnection implements ServiceConnection {
    final Audio63474 activity;

    Audio63474PlayerServiceConnection(Audio63474 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.bound = true;

        this.activity.updateSeekBar();


        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.showPausedState();
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();

                this.activity.audioService.setAutoResume(false);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();

                this.activity.audioService.setAutoResume(false);

                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }

            // firstLoad is only read here, not cleared, so the playlist is shown on every binding
            // while it stays true.
            if (this.activity.firstLoad) {
                this.activity.showPlaylist();
            }
        }
        // Runs after the playlist sync, whether or not the screen has a playlist.
        this.activity.onPlayerServiceConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the service reference stays set.
        this.activity.bound = false;
    }
}
