package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to the audio service and reconciles playlists.
 */
final class AudioServiceConnection14 implements ServiceConnection {

    final Audio63464 activity;

    AudioServiceConnection14(Audio63464 activity) {
        this.activity = activity;
    }

    /**
     * The binder must be the local ServiceBinder; a binder of any other type fails the cast.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // Bind to the local service
        activity.audioService = (AudioService) ((ServiceBinder) service)
            .getService();
        activity.serviceBound = true;

        // Update the UI
        activity.updatePlaybackUi();
        Audio63464.refreshCacheState();

        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.handlePausedState();
        }

        // Check for current playlist
        if ((activity.playlist != null) && (activity.audioService != null)) {
            final Playlist takenPlaylist = activity.audioService
                .getPlaylist();
            // A service with no list, or an empty one, is given the activity's list and the active
            // playlist id.
            if ((takenPlaylist == null)
                || (takenPlaylist.size() == 0)) {

                // Load the local playlist to run the service
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.notifyPlaylistChanged();
                activity.audioService.setPlaylistId(
                    Audio63464.getActivePlaylistId()
                );
            }
            else if (activity.playlist.matchesList(takenPlaylist)) {

                // Take over the service's playlist and update the display
                activity.playlist = takenPlaylist;
                // The activity now shares the service's instance; when the lists differ, neither
                // side is changed.
                activity.audioService.notifyPlaylistChanged();
                activity.audioService
                    .setPlaylistId(Audio63464.getActivePlaylistId());
                Audio63464.getActivePlaylistId();

                // Refresh playlist display
                final PlaylistAdapter adapter = (PlaylistAdapter) activity
                    .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(takenPlaylist);
                }
            }
            Audio63464.getActivePlaylistId();

            // Tracking and any pending track info launch start only on the initial load, after the
            // playlist is settled.
            if (activity.initialLoad) {
                activity.startPlaylistTracking();
                activity.checkForPendingTrackInfoLaunch();
            }
        }

        // Check for exit
        activity.checkShutdownState();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBound = false;
    }
}
