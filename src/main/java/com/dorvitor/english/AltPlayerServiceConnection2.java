package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the bound player service and brings the activity's playlist and the service's into
 * agreement.
 */
final class AltPlayerServiceConnection2 implements ServiceConnection
{
	final Audio63654 activity;
	
	AltPlayerServiceConnection2(Audio63654 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cls, IBinder binder) 
	{
        // The binder must be a ServiceBinder wrapping an AudioService; anything else throws
        // ClassCastException.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
       
        activity.updateSeekBar();
        
        Audio63654.refreshPlayerViews();
        
        PlayerState currentState = activity.audioService.getState(); 
        if(currentState == PlayerState.Paused)
		{
			Audio63654.showPausedState(activity);
		}
        
        if(activity.playlist != null
        		&& activity.audioService != null)
        {
        	Playlist servicePlaylist = activity.audioService.getPlaylist();
        	
        	// An absent or empty service playlist is replaced by the activity's, refreshed, then
        	// kept from resuming on its own.
        	if(servicePlaylist == null
        			|| servicePlaylist.size() == 0)
        	{
        		// Service has no playlist, send it the saved version.
        		activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                
                activity.audioService.setAutoResume(false);
        	}
        	else
        	{
	        	// When the service holds the same playlist, its instance replaces the activity's and
	        	// is also handed to the list adapter.
	        	boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
	        	if(samePlaylist)
	        	{
	        		activity.playlist = servicePlaylist;
	                activity.audioService.refresh();
	
	                activity.audioService.setAutoResume(false);
	                
	                Audio63654.getSavedPosition();
	    			
	    			PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
	    			if(listAdapter != null)
	    			{
	    				listAdapter.setPlaylist(servicePlaylist);
	    			}
	        	}
        	}
        	
        	Audio63654.getSavedPosition();
        	
			// The initial load runs only after the playlists agree, and only once.
			if(activity.initialSync)
			{
				activity.updateListAdapter();
				Audio63654.clearInitialSync(activity);
			}
		}
        
        activity.updateIndicators();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cls) 
	{
		// Only the bound flag is cleared; audioService keeps its last reference.
		activity.serviceBound = false;
	}
}
