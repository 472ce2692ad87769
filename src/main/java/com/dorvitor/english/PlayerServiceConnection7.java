/*
 * Connects the activity to the playback service and reconciles their playlists. On connection it
 * stores the service, updates the seek bar and player views, and starts blinking when playback is
 * paused. A service with no playlist, or an empty one, receives the activity's playlist, while an
 * equal service playlist replaces the activity's instance; a different non-empty one is left
 * alone. Both paths refresh the service and pass the auto-resume setting. The list adapter is
 * rebuilt once, while initialSync is still set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection7 implements ServiceConnection
{
	final Audio63653 activity;
	
	PlayerServiceConnection7(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName cls, IBinder binder) 
	{
        // The binder is cast to ServiceBinder, so a binder of any other type throws
        // ClassCastException here.
        activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        activity.serviceBound = true;
       
        activity.updateSeekBar();
        
        Audio63653.refreshPlayerViews();
        
        PlayerState currentState = activity.audioService.getState(); 
        if(currentState == PlayerState.Paused)
		{
			activity.startBlinking();
		}
        
        if(activity.playlist != null
        		&& activity.audioService != null)
        {
        	Playlist servicePlaylist = activity.audioService.getPlaylist();
        	
        	// An absent or empty service playlist is replaced by the activity's, refreshed, then
        	// given the auto-resume flag.
        	if(servicePlaylist == null
        			|| servicePlaylist.size() == 0)
        	{
        		// Service has no playlist, send it the saved version.
        		activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                
                boolean autoResume = Audio63653.isAutoResumeEnabled();
                activity.audioService.setAutoResume(autoResume);
        	}
        	else
        	{
	        	// When the service holds the same playlist, its instance replaces the activity's and is
	        	// also handed to the list adapter.
	        	boolean samePlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
	        	if(samePlaylist)
	        	{
	        		// From here on, the activity, the service and the adapter share one Playlist
	        		// object.
	        		activity.playlist = servicePlaylist;
	                activity.audioService.refresh();
	
	                boolean autoResume = Audio63653.isAutoResumeEnabled();
	                activity.audioService.setAutoResume(autoResume);
	                
	                Audio63653.isAutoResumeEnabled();
	    			
	    			PlaylistAdapter listAdapter = (PlaylistAdapter)activity.getListAdapter();
	    			if(listAdapter != null)
	    			{
	    				listAdapter.setPlaylist(servicePlaylist);
	    			}
	        	}
        	}
        	
        	Audio63653.isAutoResumeEnabled();
        	
			// initialSync is cleared after the first rebuild, so later reconnects skip it.
			if(activity.initialSync)
			{
				activity.refreshListAdapter(activity.getListView());
				activity.initialSync = false;
			}
		}
        
        // This runs even when the activity has no playlist.
        activity.updateIndicators();
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName cls) 
	{
		activity.serviceBound = false;
	}
}
