/*
 * Binds the activity to the audio service and brings the two into step on connect. The callback
 * stores the service, sets serviceBound, redraws the playback controls and starts the time blinker
 * if the player is paused. It then settles the playlist: an empty service playlist receives the
 * activity's own, while a matching one replaces the activity's instance and the adapter's. The
 * first such connection also refreshes the list view. Disconnect only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection14 implements ServiceConnection {

    final Audio63464 activity;

    AudioServiceConnection14(Audio63464 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // Bind to the local service
        activity.audioService = (AudioService) ((ServiceBinder) service)
            .getService();
        activity.serviceBound = true;

        // Update the UI
        activity.updatePlaybackUi();

        // A paused player gets the blinking time display at once.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.timeBlinker.start();
        }

        // Check for current playlist
        if ((activity.playlist != null) && (activity.audioService != null)) {
            // A non-empty playlist that isSamePlaylist rejects falls through both branches and is
            // left as it is.
            final Playlist takenPlaylist = activity.audioService
                .getPlaylist();
            if ((takenPlaylist == null)
                || (takenPlaylist.size() == 0)) {

                // Load the local playlist to run the service
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }
            else if (activity.playlist.isSamePlaylist(takenPlaylist)) {

                // Take over the service's playlist and update the display
                activity.playlist = takenPlaylist;
                activity.audioService.refresh();
                activity.audioService
                    .setAutoResume(false);

                // Refresh playlist display
                final PlaylistAdapter adapter = (PlaylistAdapter) activity
                    .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(takenPlaylist);
                }
            }

            // initialLoad limits the list refresh to the first connection that finds a playlist,
            // and is cleared so reconnects skip it.
            if (activity.initialLoad) {
                activity.refreshListAdapter(activity.getListView());
                activity.initialLoad = false;
            }
        }

        // Check for exit
        activity.refreshIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.serviceBound = false;
    }
}
