package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Defines callbacks for service binding, passed to bindService()
final class PlaybackServiceConnection7 implements ServiceConnection {

    final Audio63648 activity;

    PlaybackServiceConnection7(Audio63648 activity)
    {
        this.activity = activity;
    }

    /**
     * audioService is assigned first, because everything below reads it.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder; any other binder throws ClassCastException here.
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;

        // State of playback may have changed while we were unbound
        activity.updateSeekBar();
        // The ticker starts only after audioService is set, since the progress task does nothing
        // while it is null.
        Audio63648.startProgressTicker();

        // Show the paused state if the player is paused
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio63648.startBlinking(activity);
        }

        // Sync playlists only when both are available
        if (activity.playlist != null && activity.audioService != null) {

            // Playlist in use by the service
            Playlist servicePlaylist = activity.audioService.getPlaylist();

            // Sync playlist with the selected state of our activity
            if (servicePlaylist != null && servicePlaylist.size() != 0) {

                // Update local playlist if the one in playback by service is different from activity
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {

                    // Activity playlist state is outdated, use playlist in service
                    activity.playlist = servicePlaylist;

                    // Clear the old playback state
                    activity.audioService.refresh();

                    // Pass the auto-resume flag to the service
                    activity.audioService.setAutoResume(Audio63648.isAutoResumeEnabled());

                    Audio63648.isAutoResumeEnabled();
                    // A non-empty service playlist replaces ours when isSamePlaylist says so. The
                    // adapter gets the same instance as activity.playlist, so the list and the
                    // activity show one playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }

            } else {

                // Assign the activity's playlist to the service
                activity.audioService.setPlaylist(activity.playlist);

                // Clear the old playback state
                activity.audioService.refresh();

                // Pass the auto-resume flag to the service
                activity.audioService.setAutoResume(Audio63648.isAutoResumeEnabled());

            }

            Audio63648.isAutoResumeEnabled();
            // Reload and offset restore run only on the first load, after the playlists have been
            // synced.
            if (activity.initialLoad) {
                Audio63648.refreshList(activity, activity.getListView());
                Audio63648.clearInitialLoad(activity);
            }

        }

        // Runs even when no playlist is set, so now-playing always reflects the service once
        // bound.
        Audio63648.updateIndicators(activity);

    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Android calls this when the service is lost, not on unbindService; only the bound flag
        // changes here.
        activity.serviceBound = false;
    }

}
