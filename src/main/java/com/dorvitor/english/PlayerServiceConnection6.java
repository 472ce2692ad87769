/*
 * Binds the activity to the player service and reconciles the two when the connection comes up.
 * onServiceConnected stores the service and updates the seek bar. It starts the time blinker if
 * playback is paused. It then hands the activity's playlist to a service that has none, or adopts
 * the service's playlist when both are the same. It ends by rebuilding the list adapter on the
 * first load and updating the controls. Disconnection only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection6 implements ServiceConnection {

	final Audio63646 activity;
	
	// Constructor
	
	PlayerServiceConnection6(Audio63646 activity) {
        this.activity = activity;
    }
	
    // Events
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {

        ServiceBinder binder = (ServiceBinder) service;
        // audioService is assigned before updateSeekBar, which reads it.
        activity.audioService = (AudioService) binder.getService();
        activity.serviceBound = true;
        activity.updateSeekBar();

        Audio63646.isAutoResumeEnabled();
        // Only the Paused state starts timeBlinker; other states leave it unchanged.
        if (activity.audioService.getState() == PlayerState.Paused) {
        	activity.timeBlinker.start();
        }
        
        if ((activity.playlist != null) && (activity.audioService != null)) {
        	Playlist sourceList = activity.audioService.getPlaylist();
        	
        	// A missing or empty service playlist is replaced with the activity's. A non-empty
        	// playlist that is not the same is left alone, and the activity keeps its own list.
        	if ((sourceList == null) || (sourceList.size() == 0)) {
        		// Register current playlist with service
        		activity.audioService.setPlaylist(activity.playlist);
        		activity.audioService.refresh();
        		activity.audioService.setAutoResume(Audio63646.isAutoResumeEnabled());
        	} else {
        		// Or verify current playlist matches service's playlist
        		if (activity.playlist.isSamePlaylist(sourceList)) {
        			// On a match, the service's instance replaces the activity's and the adapter
        			// is pointed at it, so all three share one Playlist object.
        			activity.playlist = sourceList;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio63646.isAutoResumeEnabled());

                    Audio63646.isAutoResumeEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sourceList);
                    }
                }
            }

            Audio63646.isAutoResumeEnabled();

            // initialLoad is cleared after the rebuild, so it happens once, on the first
            // connection that finds a playlist.
            if (activity.initialLoad) {
            	activity.updateListAdapter(activity.getListView());
                activity.initialLoad = false;
            }
        }
        
        Audio63646.updateControls(activity);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
