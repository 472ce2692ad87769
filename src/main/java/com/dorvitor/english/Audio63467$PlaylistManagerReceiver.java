/*
 * Reacts to playlist manager broadcasts for the owning activity. When a playlist is loaded or
 * expanded, it takes the manager's current playlist, reapplies the stored repeat and shuffle
 * modes, syncs it with the audio service, and refreshes the list and the indicators. The playlist
 * is handed to the service only when the service had none or was already playing the same one. A
 * failed load triggers an expansion, and both a finished expansion and an expansion error hide the
 * refresh indicator.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63467$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63467 activity;
	
	public Audio63467$PlaylistManagerReceiver(Audio63467 a) {
		activity = a;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
    	if("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		// Don't set pending playlists
        	boolean enableSetPlayer = activity.audioService != null && (activity.audioService.getPlaylist() == null 
        			|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
        	// The modes come from preferences rather than from the loaded file, so the user's
        	// current choices override what was saved.
        	RepeatMode repeatMode = activity.getRepeatMode();
        	PlayOrder shuffleMode = activity.getPlaylistMode();
    		
			Playlist playlist = Audio63467_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
        		activity.playlist = playlist;
        		activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
        		
        		activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
        		// Only the load path saves here; the expand request already carries
        		// SAVE_AFTER_EXPANDING.
        		activity.savePlaylist();
				
				if(enableSetPlayer) {
            		activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.refresh();
				}
        		
            	activity.updateSeekBar();

				// A paused service restarts the blinker, as the Paused broadcast does, so the
				// reloaded screen still blinks.
				if(activity.isPlayingPlaylist()) {
					if(activity.audioService.getState() == PlayerState.Paused) {
						if(activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
					}
				}
        	}
    	}
    	else if("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// Nothing could be loaded, so the playlist is rebuilt by expansion, and the result
        	// comes back here as PLAYLIST_EXPANDED.
        	activity.expandPlaylist();
    	}
    	else if("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		boolean enableSetPlayer = activity.audioService != null && (activity.audioService.getPlaylist() == null 
    				|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
    		
        	RepeatMode repeatMode = activity.getRepeatMode();
        	PlayOrder shuffleMode = activity.getPlaylistMode();
    		
			Playlist playlist = Audio63467_PlaylistManager.getCurrentPlaylist();
			if(playlist != null) {
        		activity.playlist = playlist;
        		activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
        		
        		activity.refreshListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

				if(enableSetPlayer) {
            		activity.audioService.setPlaylist(activity.playlist);
        			activity.audioService.refresh();
				}
    		}
    		
    		// The indicator is hidden even when no playlist came back, so it stops once the
    		// expansion finishes.
    		activity.hideRefreshIndicator();
    	}
    	else if("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		// Nothing to do.
    	}
    	else if("com.dorvitor.english.Audio63467.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if(statusString != null) {
    			PlaylistStatus status;
    			try {
    				// An unknown status name ends the handling silently; only ERROR_EXPANDING
    				// changes the screen.
    				status = PlaylistStatus.valueOf(statusString);
    			} catch (IllegalArgumentException e) {
    				return;
    			}
    			switch(status) {
    			case ERROR_EXPANDING:
    				activity.hideRefreshIndicator();
    				break;
				default:
					break;
    			}
			}
    	}
    }
}
