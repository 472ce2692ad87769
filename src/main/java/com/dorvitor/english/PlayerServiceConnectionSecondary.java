/*
 * On bind, stores the AudioService taken from the binder and refreshes the seek bar. It starts the
 * progress ticker if playback is paused. It then reconciles playlists: an empty service playlist
 * takes the activity's, and a matching one replaces the activity's and the adapter's. The
 * firstLoad flag makes the list view refresh only once. Disconnect only clears serviceBound and
 * leaves playerService set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionSecondary implements ServiceConnection {
    final Audio63475 activity;

    PlayerServiceConnectionSecondary(Audio63475 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Assumes the binder is a ServiceBinder; any other binder throws ClassCastException here.
        this.activity.playerService = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;

        this.activity.updateSeekBar();


        if (this.activity.playerService.getState() == PlayerState.Paused) {
            // The ticker is started only when the service reports Paused.
            this.activity.progressTicker.start();
        }

        // With no activity playlist, the playlist sync and first-load refresh are skipped, but the
        // mode indicators are still updated.
        if (this.activity.playlist != null && this.activity.playerService != null) {
            Playlist servicePlaylist = this.activity.playerService.getPlaylist();
            // A null or empty service playlist is filled from the activity, so a fresh service
            // gets the activity's tracks.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.playerService.setPlaylist(this.activity.playlist);
                this.activity.playerService.refresh();

                this.activity.playerService.setAutoResume(false);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // The activity then holds the same playlist object as the service, so both read
                // one shared state.
                this.activity.playlist = servicePlaylist;
                this.activity.playerService.refresh();

                this.activity.playerService.setAutoResume(false);

                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(servicePlaylist);
                }
            }

            // firstLoad is cleared only inside the playlist branch, so if playlist was null it
            // stays true for the next connection.
            if (this.activity.firstLoad) {
                this.activity.refreshList(this.activity.getListView());
                this.activity.firstLoad = false;
            }
        }
        this.activity.updateModeIndicators();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.activity.serviceBound = false;
    }
}
