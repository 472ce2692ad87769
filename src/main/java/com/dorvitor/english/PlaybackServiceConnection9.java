/*
 * Connects Audio63661 to the playback service. On connect it stores the service, refreshes the
 * seek bar, starts the time blinker when paused, and reconciles the playlist held by the activity
 * and by the service. It then updates the shuffle and repeat icons. On disconnect only
 * serviceBound is cleared, and the service field keeps its reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection9 implements ServiceConnection {

    final Audio63661 activity;

    PlaybackServiceConnection9(final Audio63661 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name,
        final IBinder service) {
        this.activity.service = (AudioService) ((ServiceBinder) service).getService();
        this.activity.serviceBound = true;
        this.activity.refreshSeekBar();

        // The blinker starts only in the Paused state; nothing here stops it in other states.
        if (this.activity.service.getState() == PlayerState.Paused) {
            this.activity.timeBlinker.start();
        }

        if (this.activity.playlist != null && this.activity.service != null) {
            final Playlist playlist = this.activity.service.getPlaylist();
            // An absent or empty service playlist takes the activity's own playlist, with auto
            // resume turned off.
            if (playlist == null || playlist.size() == 0) {
                this.activity.service.setPlaylist(this.activity.playlist);
                this.activity.service.refresh();
                this.activity.service.setAutoResume(false);
            } else {
                // For the same playlist, the activity and its adapter adopt the service's instance
                // so all three share one object. A different non-empty service playlist is left as
                // it is and nothing is refreshed.
                if (this.activity.playlist.isSamePlaylist(playlist)) {
                    this.activity.playlist = playlist;
                    this.activity.service.refresh();
                    this.activity.service.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) this.activity
                        .getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }

            // Runs only while firstRestore is set; clearing it makes every later connect skip the
            // list refresh.
            if (this.activity.firstRestore) {
                this.activity.refreshListView(this.activity.getListView());
                this.activity.firstRestore = false;
            }
        }

        // Icons are updated even when the activity has no playlist.
        this.activity.updateShuffleIcon(this.activity.getPlaylistMode()); this.activity.updateRepeatIcon(this.activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Only the flag is cleared; the service reference is kept, so null checks on it still pass
        // after a disconnect.
        this.activity.serviceBound = false;
    }

}
