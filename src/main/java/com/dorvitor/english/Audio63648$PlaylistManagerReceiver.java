/*
 * Applies playlist manager results to the activity. A loaded or expanded playlist is read from the
 * manager's static current-playlist slot, given the repeat and shuffle modes from preferences,
 * synced into the bound service, shown in the list and reflected in the indicators. A load that
 * finds nothing starts an expansion instead. Expansion results, and an ERROR_EXPANDING status, end
 * the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
	 * Receiver that handles broadcasts from the playlist manager service
	 */
	public class Audio63648$PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio63648 audio;
		
		public Audio63648$PlaylistManagerReceiver(Audio63648 audio) {
			super();
			this.audio = audio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String status;
			PlaylistStatus playlistStatus;
			
			if ("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update the service with the new playlist if it isn't
				// playing another playlist
				boolean updateService = false;
				// updateService is computed before audio.playlist is replaced, so it compares the
				// service's list with the list the activity showed before this result. The service
				// is repointed only when it had no list or held that same playlist.
				if (audio.audioService != null) {
					updateService = audio.audioService.getPlaylist() == null
							|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist);
				}
				
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder playOrder = audio.getShuffleMode();
				
				Playlist playlist = Audio63648_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					audio.playlist = playlist;
				
					// Preference values overwrite whatever modes the loaded list carried.
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(playOrder);
					
					Audio63648.syncServicePlaylist(audio, audio.playlist);
					Audio63648.refreshList(audio, audio.getListView());
					Audio63648.updateIndicators(audio);
					
					// Only the loaded branch saves right away; the expand request itself asks the
					// manager to save afterwards.
					audio.savePlaylist();
					
					if (updateService) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.refresh();
					}
					
					audio.updateSeekBar();
					
					// After a load while paused, the current time blinks again.
					if (audio.audioService != null && audio.isPlayingPlaylist() &&
							audio.audioService.getState() == PlayerState.Paused) {
						Audio63648.startBlinking(audio);
					}
				}
			} else if ("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list: the list is rebuilt from the resource arrays, and that
				// result comes back here as PLAYLIST_EXPANDED or ERROR.
				audio.expandPlaylist();
			} else if ("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update the service with the new playlist if it isn't
				// playing another playlist
				boolean updateService = false;
				if (audio.audioService != null) {
					updateService = audio.audioService.getPlaylist() == null
							|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist);
				}
				
				RepeatMode repeatMode = audio.getRepeatMode();
				PlayOrder playOrder = audio.getShuffleMode();
				
				Playlist playlist = Audio63648_PlaylistManager.getCurrentPlaylist();
				
				if (playlist != null) {
					audio.playlist = playlist;
				
					audio.playlist.setRepeatMode(repeatMode);
					audio.playlist.setPlayOrder(playOrder);
					
					Audio63648.syncServicePlaylist(audio, audio.playlist);
					Audio63648.refreshList(audio, audio.getListView());
					Audio63648.updateIndicators(audio);
					
					if (updateService) {
						audio.audioService.setPlaylist(audio.playlist);
						audio.audioService.refresh();
					}
				}
				
				// The spinner is hidden even when no playlist came back.
				audio.hideRefreshProgress();
			} else if (!"com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvitor.english.Audio63648.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
				
				if (status != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						audio.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
