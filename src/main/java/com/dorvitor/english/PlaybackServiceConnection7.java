package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Defines callbacks for service binding, passed to bindService()
final class PlaybackServiceConnection7 implements ServiceConnection {

    final Audio63648 s;

    PlaybackServiceConnection7(Audio63648 prdctn1)
    {
        s = prdctn1;
    }

    /**
     * audioService is assigned first, because everything below reads it.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder; any other binder throws ClassCastException here.
        s.audioService = (AudioService) ((ServiceBinder) service).getService();
        s.serviceBound = true;

        // State of playback may have changed while we were unbound
        s.updateSeekBar();
        // The ticker starts only after audioService is set, since the progress task does nothing
        // while it is null.
        Audio63648.startProgressTicker();

        // Show the paused state if the player is paused
        if (s.audioService.getState() == PlayerState.Paused) {
            Audio63648.startBlinking(s);
        }

        // Sync playlists only when both are available
        if (s.playlist != null && s.audioService != null) {

            // Playlist in use by the service
            Playlist servicePlaylist = s.audioService.getPlaylist();

            // Sync playlist with the selected state of our activity
            if (servicePlaylist != null && servicePlaylist.size() != 0) {

                // Update local playlist if the one in playback by service is different from activity
                if (s.playlist.isSamePlaylist(servicePlaylist)) {

                    // Activity playlist state is outdated, use playlist in service
                    s.playlist = servicePlaylist;

                    // Clear the old playback state
                    s.audioService.refresh();

                    // Pass the auto-resume flag to the service
                    s.audioService.setAutoResume(Audio63648.isAutoResumeEnabled());

                    Audio63648.isAutoResumeEnabled();
                    // A non-empty service playlist replaces ours when isSamePlaylist says so. The
                    // adapter gets the same instance as s.playlist, so the list and the activity
                    // show one playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) s.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }

            } else {

                // Assign the activity's playlist to the service
                s.audioService.setPlaylist(s.playlist);

                // Clear the old playback state
                s.audioService.refresh();

                // Pass the auto-resume flag to the service
                s.audioService.setAutoResume(Audio63648.isAutoResumeEnabled());

            }

            Audio63648.isAutoResumeEnabled();
            // Reload and offset restore run only on the first load, after the playlists have been
            // synced.
            if (s.initialLoad) {
                Audio63648.refreshList(s, s.getListView());
                Audio63648.clearInitialLoad(s);
            }

        }

        // Runs even when no playlist is set, so now-playing always reflects the service once
        // bound.
        Audio63648.updateIndicators(s);

    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        // Android calls this when the service is lost, not on unbindService; only the bound flag
        // changes here.
        s.serviceBound = false;
    }

}
