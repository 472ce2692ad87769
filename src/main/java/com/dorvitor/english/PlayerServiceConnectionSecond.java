/*
 * Binds the activity to the player service and reconciles the two on connection.
 * onServiceConnected stores the service and updates the seek bar. It starts blinking if playback
 * is paused. It then gives the activity's playlist to a service without one, or adopts the
 * service's playlist when both are the same. It finishes with a one-time list refresh when
 * needsPlaylistSync is set, and updates the mode icons. Disconnection only clears
 * serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnectionSecond implements ServiceConnection {

	final Audio63647 activity;
	
	// Constructor
	
	PlayerServiceConnectionSecond(Audio63647 activity) {
        this.activity = activity;
    }
	
    // Events
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

        ServiceBinder binder = (ServiceBinder) service;
        activity.audioService = (AudioService) binder.getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();

        Audio63647.syncPlayerState();
        // startBlinking is called only for the Paused state.
        if (activity.audioService.getState() == PlayerState.Paused) {
        	activity.startBlinking();
        }
        
        if ((activity.playlist != null) && (activity.audioService != null)) {
        	Playlist sourceList = activity.audioService.getPlaylist();
        	
        	// An absent or empty service playlist gets the activity's. A different non-empty one
        	// is kept by the service, while the activity keeps its own.
        	if ((sourceList == null) || (sourceList.size() == 0)) {
        		// Register current playlist with service
        		activity.audioService.setPlaylist(activity.playlist);
        		activity.audioService.refresh();
        		activity.audioService.setAutoResume(Audio63647.isAutoResumeEnabled());
        	} else {
        		// Or verify current playlist matches service's playlist
        		if (activity.playlist.isSamePlaylist(sourceList)) {
        			// When both are the same, the activity and the adapter switch to the service's
        			// Playlist instance so all three work on one object.
        			activity.playlist = sourceList;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio63647.isAutoResumeEnabled());

                    Audio63647.isAutoResumeEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sourceList);
                    }
                }
            }

            Audio63647.isAutoResumeEnabled();

            // The flag is cleared after one refresh, so later reconnections skip the rebuild.
            if (activity.needsPlaylistSync) {
            	activity.refreshListAdapter(activity.getListView());
                activity.needsPlaylistSync = false;
            }
        }
        
        activity.updateModeIcons();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
