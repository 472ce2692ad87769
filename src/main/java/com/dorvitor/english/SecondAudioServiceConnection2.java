/*
 * Links the second player activity to the audio service once the binder arrives. It stores the
 * service, refreshes the seek bar and indicators, and reconciles the activity's playlist with
 * whatever the service already holds. serviceBound is true between connect and disconnect.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondAudioServiceConnection2 implements ServiceConnection {
    final Audio63459 activity;

    SecondAudioServiceConnection2(Audio63459 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioService, or this cast throws
        // ClassCastException.
        AudioService audioServiceVar =
            (AudioService) ((ServiceBinder) service).getService();
        activity.audioService = audioServiceVar;
        activity.serviceBound = true;
        activity.updateSeekBar();
        activity.showRefreshProgress();

        // The paused look is applied only for the Paused state; other states keep the view as the
        // calls above left it.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.showPausedState();
        }

        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist =  activity.audioService.getPlaylist();

            // A missing or empty service playlist is filled from the activity. A matching one
            // replaces the activity's copy, so the activity, adapter and service share one
            // instance. A different non-empty playlist stays in the service as it is.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                activity.playlist = servicePlaylist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }


            // Only on the initial load is the list shown again, so the first track may start.
            if (activity.initialLoad) {
                activity.showPlaylist();
            }
        }

        activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
