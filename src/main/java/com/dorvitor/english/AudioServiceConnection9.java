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
        this.audio.playerService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        this.audio.updateSeekBar();
        Audio63678.refreshSeekBarState();
        if (this.audio.playerService.getPlayerState() == PlayerState.Paused) {
            this.audio.updatePlayPauseState();
        }
        if (this.audio.playlist != null && this.audio.playerService != null) {
            Playlist playlist = this.audio.playerService.getPlaylist();
            // An empty service playlist takes this screen's playlist. Otherwise the screen adopts
            // the service's playlist when needsUpdate reports a difference, and the adapter is
            // repointed to it.
            if (playlist == null || playlist.size() == 0) {
                this.audio.playerService.setPlaylist(this.audio.playlist);
                this.audio.playerService.reloadPlaylist();
                this.audio.playerService.setPlaybackMode(Audio63678.getPlaybackMode());
            } else if (this.audio.playlist.needsUpdate(playlist)) {
                this.audio.playlist = playlist;
                this.audio.playerService.reloadPlaylist();
                this.audio.playerService.setPlaybackMode(Audio63678.getPlaybackMode());
                Audio63678.getPlaybackMode();
                PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            Audio63678.getPlaybackMode();
            // Initial load and position restore run only while initialLoad is set.
            if (this.audio.initialLoad) {
                this.audio.loadInitialPlaylist();
                this.audio.restorePlaybackPosition();
            }
        }
        // finishConnect runs on every connect, even when there is no playlist.
        this.audio.finishConnect();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
