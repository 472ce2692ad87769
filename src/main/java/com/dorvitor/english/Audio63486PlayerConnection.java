package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Links the activity to the player service. The activity fields written here are set only once the
 * service has connected.
 */
final class Audio63486PlayerConnection implements ServiceConnection {
   final Audio63486 activity;
   Audio63486PlayerConnection(Audio63486 theActivity) { activity = theActivity; }
   
   @Override
   public void onServiceConnected(ComponentName name, IBinder pService) {
        // The binder must be a ServiceBinder that wraps an AudioService, or this cast throws
        // ClassCastException.
        activity.playerService = (AudioService) ((ServiceBinder)pService).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        
        Audio63486.refreshPlaybackState();
        if (activity.playerService.getState() == PlayerState.Paused) {
            Audio63486.restorePausedState(activity);
        }
        
        if (activity.playlist != null && activity.playerService != null) {
            Playlist serviceList = activity.playerService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
                // A non-empty service playlist from the same source replaces the activity's list,
                // so both share one instance. A different source changes nothing on either side.
                if (activity.playlist.hasSameSource(serviceList)) {
                    activity.playlist = serviceList;
                    activity.playerService.notifyPlaylistChanged();
                    activity.playerService.setPlaybackOptions(Audio63486.getPlaybackOptions());
                    Audio63486.getPlaybackOptions();
                    final PlaylistAdapter adapter = 
                        (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null) { adapter.setPlaylist(serviceList);  }
                }
            } else {
                // If the service has no playlist or an empty one, the activity's playlist is
                // handed to the service.
                activity.playerService.setPlaylist(activity.playlist);
                activity.playerService.notifyPlaylistChanged();
                activity.playerService.setPlaybackOptions(Audio63486.getPlaybackOptions());
            }
            
            Audio63486.getPlaybackOptions();
            // List position and track selection are restored only while initialLoad is set.
            if (activity.initialLoad) {
                Audio63486.restoreListPosition(activity);
                Audio63486.restoreTrackSelection(activity);
            }
        }
        Audio63486.updateAllControls(activity);
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
