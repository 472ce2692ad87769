/*
 * Applies Audio63653_PlaylistManager results to the Audio63653 screen. A loaded or expanded
 * playlist replaces activity.playlist, keeps the screen's stored shuffle and repeat modes, is
 * synced into the service queue and is redrawn. A failed load starts an expansion instead. Both
 * the expanded result and an expansion error hide the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class Audio63653$PlaylistManagerReceiver
		extends BroadcastReceiver {
		
		final Audio63653 activity;
				
		public Audio63653$PlaylistManagerReceiver(Audio63653 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// maintainQueue is decided before activity.playlist is replaced, because it compares
			// the service queue with the old list. It stays false when no service is bound, so the
			// later setPlaylist call never runs without one.
			boolean maintainQueue = false;
			String status = null;
			
			if ("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{				
				if (activity.audioService != null)
				{
					if (activity.audioService.getPlaylist() != null)
					{
						maintainQueue = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
					}
					else
					{
						maintainQueue = true; // Don't leave the queue empty, 
						                      // or the user won't be able to play anything
					}
				}
				
				// Keep the current modes for the new playlist
				RepeatMode repeatMode = activity.getRepeatMode();		
				PlayOrder shuffleMode = activity.getShuffleMode();				
				
				// The manager's current playlist is the result. If it is null, the screen keeps
				// its old list and nothing else changes.
				Playlist playlist = Audio63653_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null)
				{
					activity.playlist = playlist;
					
					activity.playlist.setRepeatMode(repeatMode); 
					
					activity.playlist.setPlayOrder(shuffleMode);

					// Sync the service's queue with the new playlist
					activity.syncServiceQueue(activity.playlist);
					
					activity.refreshListAdapter(activity.getListView());
					activity.updateIndicators();
					
					// A loaded list is written back to PLAYLIST_FILENAME through the manager; the
					// expanded branch below makes no save call of its own.
					activity.savePlaylistToFile();
					
					if (maintainQueue)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}
					
					activity.updateSeekBar(); // Setup seekbar and current time/ total time etc
					
					// After the list is swapped, a session paused on this playlist starts the
					// blinking time label again.
					if (activity.audioService != null && activity.isPlaylistPlaying() &&
						activity.audioService.getState() == PlayerState.Paused)
					{
						activity.startBlinking();
					}	
				}
			}
			else if ("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to building the list from the resource arrays;
				// expandPlaylist also shows the refresh spinner.
				activity.expandPlaylist();
			}
			else if ("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (activity.audioService != null)
				{
					if (activity.audioService.getPlaylist() != null)
					{
						maintainQueue = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
					}
					else
					{
						maintainQueue = true; // Don't leave the queue empty, 
						                      // or the user won't be able to play anything
					}
				}
				
				// Keep the current modes for the new playlist
				RepeatMode repeatMode = activity.getRepeatMode();		
				PlayOrder shuffleMode = activity.getShuffleMode();				
				
				Playlist playlist = Audio63653_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null)
				{
					activity.playlist = playlist;
					
					activity.playlist.setRepeatMode(repeatMode); 

					activity.playlist.setPlayOrder(shuffleMode);

					// Sync the service's queue with the new playlist
					activity.syncServiceQueue(activity.playlist);
					
					activity.refreshListAdapter(activity.getListView());
					activity.updateIndicators();
					
					if (maintainQueue)
					{
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}						
				}		
				
				activity.hideRefreshAction(); // Hide bar in all cases
			}
			else if ("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.ERROR".equals(action))
			{
				status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name. Only
					// ERROR_EXPANDING changes the screen, by clearing the spinner.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum)
					{
						case ERROR_EXPANDING: // Hide bar
							activity.hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
