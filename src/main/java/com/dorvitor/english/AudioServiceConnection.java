/*
 * Attaches an Audio63500 screen to its AudioService when the binding completes. It stores the
 * service and marks it bound, refreshes the seek bar, and starts blinking if playback is paused.
 * It then reconciles the screen's playlist with the service's and refreshes the list on the first
 * load. Last, it clears the bind-request flag and updates the mode icons. On disconnect only the
 * bound flag is cleared, and the service reference stays set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    private final Audio63500 audio;

    AudioServiceConnection(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast expects a ServiceBinder whose service is an AudioService, and any other binder
        // throws ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio63500.isFirstRun();
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio63500.startBlinking(audio);
        }
        // A missing or empty service playlist takes the screen's list. A non-empty one that is the
        // same playlist replaces the screen's, so both share the service's instance.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);
            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);
                Audio63500.isFirstRun();
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio63500.isFirstRun();
            // initialLoad makes the list refresh happen only on the first connection that finds a
            // screen playlist.
            if (audio.initialLoad) {
                Audio63500.refreshList(audio, audio.getListView());
                audio.initialLoad = false;
            }
        }
        // bindRequested is cleared on every connect, including when the screen has no playlist.
        audio.bindRequested = false;
        Audio63500.updateModeIcons(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.serviceBound = false;
    }
}
