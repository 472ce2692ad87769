package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.ListAdapter;

/**
 * Binds AudioService for AudioPlayerThree and settles which playlist both sides use.
 */
final class AudioServiceConnectionAlt3 implements ServiceConnection {

    final AudioPlayerThree activity;

    AudioServiceConnectionAlt3(AudioPlayerThree audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        this.activity.audioService = (AudioService) binder.getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        AudioPlayerThree.refreshState();

        // A paused player is handled before the playlist sync.
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            AudioPlayerThree.handlePausedState(this.activity);
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();

            // An absent or empty service playlist takes this one, and playback starts at
            // getStartPosition().
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.playIndex(AudioPlayerThree.getStartPosition());
            } else {
                // On a mismatch the service's playlist replaces the activity's and the adapter's,
                // and playback restarts.
                if (this.activity.playlist.differsFrom(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    this.activity.audioService.playIndex(AudioPlayerThree.getStartPosition());

                    AudioPlayerThree.getStartPosition();

                    ListAdapter adapter = this.activity.getListAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).updatePlaylist(servicePlaylist);
                    }
                }
            }

            AudioPlayerThree.getStartPosition();

            // Position and selection are restored only on initialLoad, after the playlist is
            // final.
            if (this.activity.initialLoad) {
                AudioPlayerThree.restoreListPosition(this.activity);
                AudioPlayerThree.restoreTrackSelection(this.activity);
            }
        }

        AudioPlayerThree.finishServiceSetup(this.activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        this.activity.serviceBound = false;
    }
}
