/*
 * Connects an Audio63496 activity to the playback service. It stores the service and marks it
 * bound, refreshes the seek bar, and starts the time blink if playback is paused. It then
 * reconciles playlists: an absent or empty service playlist receives the activity's, a matching
 * one replaces the activity's and the adapter's, and any other playlist leaves both sides
 * unchanged. A pending initial load then refreshes the list view once, and the indicators update
 * last. Disconnecting only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Binds AudioService for Audio63496 and settles which playlist both sides use.
 */
final class AudioServiceConnectionAlt3 implements ServiceConnection {

    final Audio63496 activity;

    AudioServiceConnectionAlt3(Audio63496 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        // audioService must be assigned before any of the calls below use it.
        this.activity.audioService = (AudioService) binder.getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        Audio63496.isPositionLoggingEnabled();

        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio63496.startBlinking(this.activity);
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();

            // An absent or empty service playlist takes this one.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                // Auto resume is switched off whenever the service takes or keeps this playlist;
                // on a mismatch it is left alone.
                this.activity.audioService.setAutoResume(false);
            } else {
                // When it holds a copy of this one, the service's playlist replaces the
                // activity's and the adapter's.
                if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    this.activity.audioService.setAutoResume(false);

                    Audio63496.isCacheLoggingEnabled();

                    ListAdapter adapter = this.activity.getListAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
            }

            Audio63496.isCacheLoggingEnabled();

            // initialLoad is checked only when the activity has a playlist, and it is cleared
            // after the first refresh, so later reconnects skip it.
            if (this.activity.initialLoad) {
                Audio63496.refreshListView(this.activity, this.activity.getListView());
                Audio63496.clearInitialLoad(this.activity);
            }
        }

        // Runs on every connect, whether or not a playlist exists.
        Audio63496.updateIndicators(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        this.activity.serviceBound = false;
    }
}
