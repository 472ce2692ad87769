/*
 * Connects Audio63677 to the playback service and reconciles the two playlists. On connect it
 * stores the service, refreshes the seek bar, and starts the blink if playback is paused. It then
 * either hands the activity's playlist to an empty service or, when both hold the same playlist,
 * adopts the service's instance in the activity and the adapter. A pending needsInitialSync
 * request refreshes the list once, and updateIndicators runs last.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for AudioService binding in Audio63677.
 * Captures activity reference.
 */
final class PlaybackServiceConnectionAlt2 implements ServiceConnection {
    final Audio63677 activity;
    
    PlaybackServiceConnectionAlt2(Audio63677 act) {
        activity = act;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className,
            IBinder service) {
        activity.audioService =
                (AudioService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        // Paused playback found on connect starts the time blink. Other states skip it.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTimeBlink();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An empty or absent service playlist receives the activity's playlist, followed by
            // refresh with autoresume disabled.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else {
                // For a matching playlist, the service's instance becomes the activity's and the
                // adapter's, so all three use the same object; a different playlist already in the
                // service is not replaced.
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // Clearing the flag after refreshList means the list is refreshed only on the first
            // connect that sees it set.
            if (activity.needsInitialSync) {
                activity.refreshList(activity.getListView());
                activity.needsInitialSync = false;
            }
        }
        activity.updateIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only serviceBound changes; audioService still points at the old service, so null checks
        // on it alone do not detect the disconnect.
        activity.serviceBound = false;
    }
}
