/*
 * Binds the activity to the audio service. On connect it stores the service, sets
 * serviceConnected, refreshes the playback controls, shows the paused look if the player is
 * paused, and reconciles the activity's playlist with the one the service holds. It then refreshes
 * the indicators. On disconnect it only clears serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection2 implements ServiceConnection {

    final Audio63499 activity;

    PlayerServiceConnection2(final Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className,
                                         final IBinder service) {
        // The cast assumes the binder is a ServiceBinder wrapping an AudioService; any other
        // binder would throw ClassCastException.
        activity.audioService =
                (AudioService) ((ServiceBinder) service).getService();

        // Mark that the audio service is now connected.
        activity.serviceConnected = true;

        // Always update the playback buttons as soon as the audio
        // service is connected.
        activity.refreshPlaybackControls();


        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.showPaused(true);
        }

        if (activity.playlist != null && activity.audioService != null) {
            final Playlist servicePlaylist =
                    activity.audioService.getPlaylist();

            // A null or empty service playlist counts as none, so ours is pushed into the service.
            // A non-empty service playlist that differs from ours is left in place, and ours is
            // not loaded.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {

                // Take over the playlist loaded in the service if it
                // matches ours.
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {

                    // The service's instance replaces ours, so the activity, the service and the
                    // adapter all share one playlist object.
                    activity.playlist = servicePlaylist;

                    activity.audioService.refresh();
                    activity.audioService.setRepeatMode(activity.getRestoredLoopMode());

                    activity.getRestoredLoopMode();

                    final PlaylistAdapter adapter = (PlaylistAdapter) activity
                            .getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
            } else {

                // No playlist in the service; load ours.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setRepeatMode(activity.getRestoredLoopMode());
            }

            activity.getRestoredLoopMode();

            // showPlaylist runs only when firstLoad is set and only inside the playlist branch, so
            // a null playlist skips it.
            if (activity.firstLoad) {
                activity.showPlaylist();
            }
        }

        activity.updateIndicators();

    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // The audioService field keeps its reference here; only the flag changes.
        activity.serviceConnected = false;
    }

}
