/*
 * Wires the Audio63678 screen to its bound player service. On connect it stores the service, sets
 * serviceBound, refreshes the seek bar and starts the time blink if playback is paused. It then
 * reconciles the screen's playlist with the service's and runs the first list update once. On
 * disconnect only serviceBound is cleared, and playerService keeps its last reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection9 implements ServiceConnection {
    final Audio63678 audio;

    AudioServiceConnection9(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder whose getService returns an AudioService, or these
        // casts throw ClassCastException.
        this.audio.playerService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        if (this.audio.playerService.getState() == PlayerState.Paused) {
            this.audio.startTimeBlink();
        }
        if (this.audio.playlist != null && this.audio.playerService != null) {
            Playlist playlist = this.audio.playerService.getPlaylist();
            // An empty service playlist takes this screen's playlist. Otherwise the screen adopts
            // the service's playlist when isSamePlaylist matches it, and the adapter is
            // repointed to it.
            if (playlist == null || playlist.size() == 0) {
                this.audio.playerService.setPlaylist(this.audio.playlist);
                this.audio.playerService.refresh();
                this.audio.playerService.setAutoResume(false);
            } else if (this.audio.playlist.isSamePlaylist(playlist)) {
                this.audio.playlist = playlist;
                this.audio.playerService.refresh();
                this.audio.playerService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // initialLoad makes updateList run only on the first connect that finds a screen
            // playlist; later reconnects skip it.
            if (this.audio.initialLoad) {
                this.audio.updateList(this.audio.getListView());
                this.audio.initialLoad = false;
            }
        }
        // updateModeIndicators runs on every connect, even when there is no playlist.
        this.audio.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
