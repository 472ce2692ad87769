package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service and reconciles its playlist with the activity's before refreshing the
 * UI.
 */
final class PlaybackServiceConnection21 implements ServiceConnection {
    final Audio63485 audio;

    PlaybackServiceConnection21(Audio63485 audio) {
        this.audio = audio;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Assumes the binder is a ServiceBinder. Any other binder throws ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service)
                .getService();
        audio.serviceBound = true;

        // Initialize progress bar
        audio.updateSeekBar();

        // Refresh UI now that service is bound

        // A paused service gets its playback controls restored.
        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.startProgressTicker();
        }

        // If we have a playlist to load, load it into the service
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();

            // If the service playlist is missing or empty, the service takes ours along with the
            // saved play mode.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Service has no playlist - load ours
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService
                        .setAutoResume(false);
            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                // Service already has a copy of this playlist - sync UI to match it
                audio.playlist = servicePlaylist;
                // Here the service's playlist wins and replaces the activity's own.
                audio.audioService.refresh();
                audio.audioService
                        .setAutoResume(false);

                // Update adapter to use service's playlist
                PlaylistAdapter currentAdapter = (PlaylistAdapter) audio.getListAdapter();
                // The adapter still holds the old playlist until it is swapped here.
                if (currentAdapter != null) {
                    currentAdapter.setPlaylist(audio.playlist);
                }
            }

            // Load initial playlist
            if (audio.needsInitialSync) {
                // Runs only when a playlist exists and needsInitialSync is set.
                audio.updateList(audio.getListView());
                audio.needsInitialSync = false;
            }
        }

        audio.updateIndicators();
    }

    /**
     * Only the bound flag is cleared here, and audioService keeps its last reference.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        audio.serviceBound = false;
    }
}
