/*
 * Reacts to results from the playlist manager service by installing the loaded or expanded
 * playlist into the owning Audio63659 and keeping the audio service in step with it. A successful
 * load or expansion takes the manager's current playlist, reapplies the user's stored repeat and
 * shuffle choices, rebinds the list adapter and indicators, and hands the playlist to the service.
 * When no saved playlist exists the activity is asked to expand one, whose result comes back here
 * as an expansion broadcast. Both an expansion result and an expansion error clear the refresh
 * spinner that expandPlaylist turned on.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * Broadcast receiver that handles updates and interactions
 * from the Audio63659_PlaylistManager service.
 *
 */
public class Audio63659$PlaylistManagerReceiver
	extends BroadcastReceiver {
	
	final Audio63659 activity;
	
	/**
	 * Constructor
	 */
	public Audio63659$PlaylistManagerReceiver(
		final Audio63659 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	String action =
    		intent.getAction();
    	if ("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_LOADED"
    		.equals(action)) {
    		// Decided before activity.playlist is replaced: the service only gets the new playlist
    		// when it has none or is playing this screen's old one, so a service busy with another
    		// screen's playlist is left alone.
    		boolean updateService =
    			(activity.audioService != null
    			&& (activity.audioService.getPlaylist() == null
    			|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
    		// The stored preferences override whatever modes the loaded playlist carried, so a
    		// saved file cannot change the user's current shuffle and repeat choice.
    		RepeatMode repeatMode =
    			activity.getRepeatMode();
    		PlayOrder playlistMode =
    			activity.getPlaylistMode();
    		Playlist loadedPlaylist =
    			Audio63659_PlaylistManager.getCurrentPlaylist();
    		if (loadedPlaylist != null) {
    			activity.playlist = loadedPlaylist;
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlayOrder(playlistMode);
    			// syncServicePlaylist carries the service's current track and player state over
    			// into the new object when both describe the same playlist.
    			activity.syncServicePlaylist(activity.playlist);
    			activity.refreshListAdapter(
    				activity.getListView());
    			activity.updateShuffleIndicator(activity.getPlaylistMode());
    			activity.updateRepeatIndicator(activity.getRepeatMode());
    			// The loaded playlist is written back, which also republishes it as the manager's
    			// current playlist.
    			activity.savePlaylist();
    			if (updateService) {
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
    			}
    			activity.updateSeekBar();
    			// If the service is paused on this playlist the ticker restarts, so the paused
    			// display matches the service after the reload.
    			if (activity.audioService != null
    				&& activity.isPlayingPlaylist()
    				&& activity.audioService.getState() == PlayerState.Paused) {
    				if (activity.timeBlinker != null) {
    					activity.timeBlinker.start();
    				}
    			}
    		}
    	} else if ("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        	.equals(action)) {
			// No saved playlist, so build it again
			activity.expandPlaylist();
	    } else if ("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
	    	.equals(action)) {
	    	// Same service decision as for a load, taken before the expanded playlist replaces the
	    	// old one.
	    	boolean updateService =
	    		(activity.audioService != null
	    		&& (activity.audioService.getPlaylist() == null
	    		|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
	    	RepeatMode repeatMode =
	    		activity.getRepeatMode();
	    	PlayOrder playlistMode =
	    		activity.getPlaylistMode();
	    	Playlist expandedPlaylist =
	    		Audio63659_PlaylistManager.getCurrentPlaylist();
	    	if (expandedPlaylist != null) {
	    		// Unlike a load there is no save call here; expandPlaylist already asked the
	    		// manager to save after expanding.
	    		activity.playlist = expandedPlaylist;
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setPlayOrder(playlistMode);
    			activity.syncServicePlaylist(activity.playlist);
	    		activity.refreshListAdapter(
    				activity.getListView());
	    		activity.updateShuffleIndicator(activity.getPlaylistMode());
	    		activity.updateRepeatIndicator(activity.getRepeatMode());
    			if (updateService) {
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
    			}
	    	}

	    	// Whether or not the expanded playlist was usable, hide the
	    	// indeterminate progress indicator
	    	activity.hideRefreshProgress();
	    } else if ("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.PLAYLIST_SAVED"
	    	.equals(action)) {
	    	// Nothing to do
	    } else if ("com.dorvitor.english.Audio63659.PlaylistManager.broadcast.ERROR"
	    	.equals(action)) {
	    	// Unknown status names are ignored. Only ERROR_EXPANDING is acted on, because it ends
	    	// the refresh that expandPlaylist started and the spinner would otherwise stay up.
	    	String statusName =
	    		intent.getStringExtra(
	    			"com.dorvitor.english.PlaylistManager.extra.STATUS");
	    	if (statusName != null) {
	    		PlaylistStatus status;
	    		try {
	    			status = PlaylistStatus.valueOf(statusName);
	    		} catch (IllegalArgumentException e) {
	    			return;
	    		}
	    		switch (status) {
	    		case ERROR_EXPANDING:
	    			// Stop showing the indeterminate progress indicator
	    			activity.hideRefreshProgress();
	    			break;
	    		default:
	    			break;
	    		}
	    	}
	    }
	}

}
