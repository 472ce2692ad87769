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

    final AudioPlayerTwo activity;

    AudioServiceConnection23(AudioPlayerTwo audio) {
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
        AudioPlayerTwo.refreshState();

        // A paused player is handled before the playlist sync below.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            AudioPlayerTwo.handlePausedState(this.activity);
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();

            // An absent or empty service playlist is replaced by this one, and playback starts at
            // getStartPosition().
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.playIndex(AudioPlayerTwo.getStartPosition());
            } else {
                // When the lists differ, the service's playlist wins. The activity and adapter
                // switch to it, and playback restarts at the start position.
                if (this.activity.playlist.differsFrom(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    this.activity.audioService.playIndex(AudioPlayerTwo.getStartPosition());

                    AudioPlayerTwo.getStartPosition();

                    ListAdapter adapter = this.activity.getListAdapter();
                    // The adapter must be a PlaylistAdapter for this cast.
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).updatePlaylist(servicePlaylist);
                    }
                }
            }

            AudioPlayerTwo.getStartPosition();

            // List position and selection are restored only after the playlist is settled, so they
            // refer to the final list.
            if (this.activity.pendingSync) {
                AudioPlayerTwo.restoreListPosition(this.activity);
                AudioPlayerTwo.restoreTrackSelection(this.activity);
            }
        }

        AudioPlayerTwo.finishServiceSetup(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        // Only the flag changes; audioService still holds the last instance.
        this.activity.serviceBound = false;
    }
}
