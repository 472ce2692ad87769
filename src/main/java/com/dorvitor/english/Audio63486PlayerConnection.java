/*
 * Connects the activity to the player service and keeps the two in step. On connect it stores the
 * service, updates the seek bar and starts the time blinker if playback is paused. It then
 * reconciles the playlists: an equal, non-empty service playlist replaces the activity's, and an
 * empty or missing one receives the activity's list. Last, it refreshes the list on the first
 * connection only and updates the shuffle and repeat indicators. A disconnect only clears
 * serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63486PlayerConnection implements ServiceConnection {
   final Audio63486 activity;
   Audio63486PlayerConnection(Audio63486 theActivity) { activity = theActivity; }
   
   @Override
   public void onServiceConnected(ComponentName name, IBinder pService) {
        activity.playerService = (AudioService) ((ServiceBinder)pService).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        
        if (activity.playerService.getState() == PlayerState.Paused) {
            activity.timeBlinker.start();
        }
        
        if (activity.playlist != null && activity.playerService != null) {
            Playlist serviceList = activity.playerService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
                // If the service holds a different non-empty playlist, nothing changes here: the
                // activity keeps its own list while the service keeps the other.
                if (activity.playlist.isSamePlaylist(serviceList)) {
                    // The activity and the adapter adopt the service's own Playlist instance, so
                    // all three share one object.
                    activity.playlist = serviceList;
                    activity.playerService.refresh();
                    // Auto-resume is switched off in both branches after refresh.
                    activity.playerService.setAutoResume(false);
                    final PlaylistAdapter adapter = 
                        (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null) { adapter.setPlaylist(serviceList);  }
                }
            } else {
                activity.playerService.setPlaylist(activity.playlist);
                activity.playerService.refresh();
                activity.playerService.setAutoResume(false);
            }
            
            // initialLoad makes refreshList run once, on the first connection that has a playlist;
            // later reconnects skip it.
            if (activity.initialLoad) {
                activity.refreshList(activity.getListView());
                activity.initialLoad = false;
            }
        }
        // The indicators are updated even when there is no playlist.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
