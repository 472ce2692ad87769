package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies the playlist manager's load, expand and error results to the activity. It is registered
 * in onStart and unregistered in onStop.
 */
public class Audio63675$PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * The action broadcast when a playlist has been loaded.
	 */
	public static final String PLAYLIST_LOADED = "com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_LOADED"; 

	/**
	 * The action broadcast when a playlist has been expanded.
	 */
	public static final String PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 

	/**
	 * The action broadcast when a playlist could not be loaded.
	 */
	public static final String PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; 

	/**
	 * The action broadcast when a playlist has been saved.
	 */
	public static final String PLAYLIST_SAVED = "com.dorvitor.english.Audio63675.PlaylistManager.broadcast.PLAYLIST_SAVED"; 

	/**
	 * The action broadcast when there is an error while processing a request.
	 */
	public static final String ERROR = "com.dorvitor.english.Audio63675.PlaylistManager.broadcast.ERROR"; 
	
   /**
     * The activity that should receive the received messages.
     */
	final Audio63675 activity;
		
    public Audio63675$PlaylistManagerReceiver(Audio63675 activity) {
		this.activity = activity;
	}

	/**
     * Called when the playlist manager sends an update.
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (PLAYLIST_LOADED.equals(action)) {
        	// Whether the service should be handed the loaded playlist
            boolean serviceIsPlayingCurrentPlaylist = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
        	
            // Store these so they can be applied to the loaded playlist
            RepeatMode oldRepeatMode = activity.getRepeatMode();
        	PlayOrder oldShuffleMode = activity.getPlaylistMode();
    		
        	Playlist loadedPlaylist = Audio63675_PlaylistManager.getCurrentPlaylist();
		    if (loadedPlaylist != null) {
		    	// The loaded playlist replaces the activity's playlist and then takes the modes
		    	// read above.
		    	activity.playlist = loadedPlaylist;
		    	activity.playlist.setRepeatMode(oldRepeatMode);
		    	activity.playlist.setPlayOrder(oldShuffleMode);

			    activity.syncServicePlaylist(activity.playlist);
			    
	            activity.updateListAdapter(activity.getListView());
	            activity.updateShuffleIndicator(activity.getPlaylistMode());
	    	    activity.updateRepeatIndicator(activity.getRepeatMode());
	            
	    	    // Written straight after loading.
	    	    activity.savePlaylist();

	    	    if (serviceIsPlayingCurrentPlaylist) {
		    	    activity.audioService.setPlaylist(activity.playlist);
		    	    activity.audioService.refresh();
	            }
	    	    
        	    // Runs only when a playlist was loaded.
        	    activity.updateSeekBar();
        	    
        	    // If this playlist is paused, stop the progress ticker
		    	if ((activity.audioService != null) && activity.isPlayingCurrentPlaylist() && (activity.audioService.getState() == PlayerState.Paused)) {
		    		if (activity.timeBlinker != null) {
		    			activity.timeBlinker.start();
		    		}
		    	}
		    }	
        }
        else if (PLAYLIST_NOT_LOADED.equals(action)) {
        	// When no saved playlist could be loaded, the playlist is built from the resources
        	// instead.
        	activity.expandPlaylist();
        }
        else if (PLAYLIST_EXPANDED.equals(action)) {
        	// Whether the service should be handed the expanded playlist
            boolean serviceIsPlayingCurrentPlaylist = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
        	
            // Store these so they can be applied to the expanded playlist
            RepeatMode oldRepeatMode = activity.getRepeatMode();
        	PlayOrder oldShuffleMode = activity.getPlaylistMode();
    		
        	Playlist loadedPlaylist = Audio63675_PlaylistManager.getCurrentPlaylist();
		    if (loadedPlaylist != null) {
		    	activity.playlist = loadedPlaylist;
		    	activity.playlist.setRepeatMode(oldRepeatMode);
		    	activity.playlist.setPlayOrder(oldShuffleMode);

			    activity.syncServicePlaylist(activity.playlist);
			    
	            activity.updateListAdapter(activity.getListView());
	            activity.updateShuffleIndicator(activity.getPlaylistMode());
	    	    activity.updateRepeatIndicator(activity.getRepeatMode());

	    	    if (serviceIsPlayingCurrentPlaylist) {
		    	    activity.audioService.setPlaylist(activity.playlist);
		    	    activity.audioService.refresh();
	            }
		    }	
    	    
        	// Hidden even when no playlist came back.
        	activity.hideRefreshProgress();
        }
        else if (PLAYLIST_SAVED.equals(action)) {
        	// No need to tell the user anything
        }
        else if (ERROR.equals(action)) {
            String playlistStatusName = intent.getStringExtra(
            		"com.dorvitor.english.PlaylistManager.extra.STATUS");
            PlaylistStatus status = null;
            if (playlistStatusName != null) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                // refresh progress.
                status = PlaylistStatus.valueOf(playlistStatusName);
            	switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
            	}
            }
        }
    }
}
