/*
 * Reacts to results from the playlist manager service for the audio screen. A loaded or expanded
 * playlist replaces the activity's playlist, takes the stored repeat and shuffle modes, is synced
 * to the audio service and is rebound to the list. A failed load starts an expansion, and a
 * finished expansion or an expansion error hides the refresh progress. The playlist itself is
 * passed through the static Audio63622_PlaylistManager.getCurrentPlaylist, not through the intent.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63622$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63622 activity;
	
	public Audio63622$PlaylistManagerReceiver(Audio63622 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the old one; a service with no playlist counts as playing this one, and a
			// missing service counts as not playing.
			boolean isPlaying = activity.audioService != null ? 
				(
					activity.audioService.getPlaylist() != null ?
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) : 
					true
				) :
				false;
				
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			
			// With no current playlist from the manager nothing on screen changes, although on the
			// expand path the refresh progress is still hidden below.
			Playlist playlist = Audio63622_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playlistMode);
			    	
					// Match the service playlist to the loaded playlist.
					activity.syncServicePlaylist(activity.playlist);
				    				
		        	activity.bindListAdapter(activity.getListView());
		        	
		        	activity.updateShuffleIcon(activity.getPlaylistMode());
		        	activity.updateRepeatIcon(activity.getRepeatMode());

		        	// Only the loaded path starts a save here; the expand request already carries
		        	// the SAVE_AFTER_EXPANDING extra.
		        	activity.savePlaylist();
					
		        	// syncServicePlaylist returns early when the service holds a different
		        	// playlist, so the playlist is pushed again here when the old one was playing.
		        	if (isPlaying) {
		                activity.audioService.setPlaylist(activity.playlist);
		                activity.audioService.refresh();
		        	}

					activity.updateSeekBar();
					
					// updateSeekBar does not touch the blinker, so a paused track of this playlist
					// has its time label set blinking again here.
					if (
						activity.audioService != null &&
						activity.isPlayingThisPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused
					) {
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
					}
				}
		}
		else if ("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A playlist that could not be loaded from the saved file is built again by expanding
			// it from the resource arrays.
			activity.expandPlaylist();
		}
		else if ("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isPlaying = activity.audioService != null ? 
				(
					activity.audioService.getPlaylist() != null ?
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) : 
					true
				) :
				false;
				
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			
			Playlist playlist = Audio63622_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playlistMode);
			    	
					// Match the service playlist to the expanded playlist.
					activity.syncServicePlaylist(activity.playlist);
				    				
		        	activity.bindListAdapter(activity.getListView());
		        	
		        	activity.updateShuffleIcon(activity.getPlaylistMode());
		        	activity.updateRepeatIcon(activity.getRepeatMode());
					
		        	if (isPlaying) {
		                activity.audioService.setPlaylist(activity.playlist);
		                activity.audioService.refresh();
		        	}
				}

			activity.hideRefreshProgress();
		}
		else if ("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.dorvitor.english.Audio63622.PlaylistManager.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

			if (text != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(text);
			
				switch (status) {
				// Only an expansion error changes the screen; every other status is ignored.
				case ERROR_EXPANDING:
					// Hide the refresh progress indicator.
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
