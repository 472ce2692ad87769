package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Service connection for AudioService binding.
 * 
 * onServiceConnected():
 *   1. Get AudioService instance from binder
 *   2. Mark service as bound
 *   3. Set up seekbar
 *   4. Handle paused state
 *   5. Sync playlist with service
 *   6. Restore list position if pending
 * 
 * Playlist sync: if the service has no playlist, it gets this one;
 * if its playlist differs, this activity and its adapter take it over.
 * 
 * onServiceDisconnected(): mark service as unbound.
 */
final class AudioServiceConnection23 implements ServiceConnection {

    final Audio63495 activity;

    AudioServiceConnection23(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a ServiceBinder wrapping an AudioService; any other binder
        // throws ClassCastException.
        ServiceBinder binder = (ServiceBinder) service;
        this.activity.audioService = (AudioService) binder.getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        Audio63495.isPositionLoggingEnabled();

        // A paused player is handled before the playlist sync below.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio63495.startBlinking(this.activity);
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();

            // An absent or empty service playlist is replaced by this one.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(false);
            } else {
                // When it holds a copy of this list, the service's playlist wins. The activity and
                // adapter switch to it.
                if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    this.activity.audioService.setAutoResume(false);

                    Audio63495.isCacheLoggingEnabled();

                    ListAdapter adapter = this.activity.getListAdapter();
                    // The adapter must be a PlaylistAdapter for this cast.
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
            }

            Audio63495.isCacheLoggingEnabled();

            // List position and selection are restored only after the playlist is settled, so they
            // refer to the final list.
            if (this.activity.pendingSync) {
                Audio63495.refreshList(this.activity, this.activity.getListView());
                Audio63495.clearPendingSync(this.activity);
            }
        }

        Audio63495.updateIndicators(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        // Only the flag changes; audioService still holds the last instance.
        this.activity.serviceBound = false;
    }
}
