package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio service connection callback. If the service is on line
 * this callback is called when the binding is complete.
 *
 */

final class Audio63502AudioServiceConnection implements ServiceConnection {

    final Audio63502 activity;

    Audio63502AudioServiceConnection(Audio63502 ma) {
        activity = ma;
    }

    /**
     * The casts assume the binder is a ServiceBinder holding an AudioService; anything else throws
     * ClassCastException.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;

        activity.updateSeekBar();
        // A paused service gets the paused UI right after the views are refreshed.
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio63502.onPlaybackPaused(activity);
        }

        // If current playlist, update service with changes.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // If service doesn't have a playlist, hand it ours.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // A missing or empty service playlist is replaced by ours, then synced and given
                // the current queue mode.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else {
                // If the tracks differ, the service keeps its own playlist and the activity keeps
                // its own list.
                boolean isOurs = activity.playlist.isSamePlaylist(servicePlaylist);
                // If the playlists match, take the service version.
                if (isOurs) {
                    // The activity adopts the service's instance, so both hold the same Playlist
                    // object from here on.
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    // Ensure adapter points to correct playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        // The adapter is switched too, so it renders the adopted instance.
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }


            // On initial load, load the playlist and restore the list position.
            if (activity.initialLoad) {
                // Runs only on initial load, and after the service sync above.
                activity.showPlaylist();
            }
        }
        // Called whether or not a playlist exists.
        Audio63502.onServiceReady(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared. audioService keeps its old reference.
        activity.serviceConnected = false;
    }

}
