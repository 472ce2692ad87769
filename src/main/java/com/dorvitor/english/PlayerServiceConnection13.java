/*
 * Handles binding to the playback service: stores the service, refreshes the seek bar and
 * reconciles the activity's playlist with the one the service holds. If the service has a
 * non-empty list that isSamePlaylist accepts, the activity adopts that list and its adapter is
 * pointed at it; if the service has no list or an empty one, it is given the activity's list. Both
 * of those paths refresh the service and turn auto-resume off.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection13 implements ServiceConnection {
    final Audio63675 activity;
    PlayerServiceConnection13(Audio63675 host) { activity = host; }
        
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioService = (AudioService) binder.getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        // Only a paused state starts timeBlinker here; a playing or stopped service leaves it
        // alone.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.timeBlinker.start();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist activeList = activity.audioService.getPlaylist();
            if (activeList != null && activeList.size() != 0) {
                boolean difference = activity.playlist.isSamePlaylist(activeList);
                if (difference) {
                    activity.playlist = activeList;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) adapter.setPlaylist(activeList);
                }
            } else {
                // The service holds no tracks, so the activity's own playlist becomes the
                // service's.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }
            // initialLoad makes the list adapter build run once, on the first connection that
            // finds a playlist.
            if (activity.initialLoad) {
                activity.updateListAdapter(activity.getListView());
                activity.initialLoad = false;
            }
        }
        // Shuffle and repeat indicators are redrawn on every connection, even when the activity
        // has no playlist.
        activity.updateShuffleIndicator(activity.getPlaylistMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
    }
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
