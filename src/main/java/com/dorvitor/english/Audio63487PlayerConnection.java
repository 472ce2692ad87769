/*
 * Connects the activity to the player service and brings them in line. On connect it stores the
 * service, updates the seek bar and starts the blinking progress display if playback is paused. It
 * then reconciles playlists: a matching non-empty service list replaces the activity's, and an
 * empty or missing one receives the activity's list. After that it refreshes the list adapter on
 * the first connection and updates the mode indicators. A disconnect only clears serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63487PlayerConnection implements ServiceConnection {
   final Audio63487 activity;
   Audio63487PlayerConnection(Audio63487 theActivity) { activity = theActivity; }
   
   @Override
   public void onServiceConnected(ComponentName name, IBinder pService) {
        activity.audioService = (AudioService) ((ServiceBinder)pService).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startProgressBlink();
        }
        
        if (activity.playlist != null && activity.audioService != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
                // A different non-empty service playlist is left untouched, and so is the
                // activity's own list.
                if (activity.playlist.isSamePlaylist(serviceList)) {
                    // The activity and the adapter both take the service's Playlist instance, so
                    // all of them share one object.
                    activity.playlist = serviceList;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = 
                        (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null) { adapter.setPlaylist(serviceList); }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                // Auto-resume is turned off in both branches.
                activity.audioService.setAutoResume(false);
            }
            
            // firstLoad limits refreshListAdapter to the first connection that has a playlist.
            if (activity.firstLoad) {
                activity.refreshListAdapter(activity.getListView());
                activity.firstLoad = false;
            }
        }
        // The mode indicators are updated even when there is no playlist.
        activity.updateModeIndicators();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
