/*
 * Handles the playlist manager's broadcasts for this screen. Loaded and expanded results both
 * adopt the manager's current playlist, put the stored shuffle and repeat modes back on it, hand
 * it to the audio service, and redraw the list and the mode icons. Only the loaded path also saves
 * the playlist and syncs the seek bar and blinker, and only the expanded path hides the refresh
 * spinner. A not-loaded result starts an expansion, and an expansion error hides the spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63491$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio63491 activity;

	public Audio63491$PlaylistManagerReceiver(Audio63491 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			// This is computed before activity.playlist is replaced, so it compares the service's
			// playlist with the old one. It stays true when the service has no playlist.
			boolean haveMusicService = activity.audioService != null;
			boolean isPlayingMusic = true;
			if (haveMusicService && activity.audioService.getPlaylist() != null) {
				isPlayingMusic = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
			}
			// The modes come from preferences, not from the loaded playlist, so the user's last
			// choice wins over whatever the loaded playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist tempPlaylist = Audio63491_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
			
				// updateServicePlaylist may already hand this playlist to the service. The later
				// block sets it again when the old playlist was the one playing.
				activity.updateServicePlaylist(activity.playlist);

			  	activity.refreshList(activity.getListView()); 
			  					  					  					  	
			  	activity.updateShuffleIndicator(activity.getShuffleMode());
			  	activity.updateRepeatIndicator(activity.getRepeatMode());
			  	
			  	// The saved playlist already carries the modes applied just above.
			  	activity.savePlaylist();
			
				if (haveMusicService && isPlayingMusic) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			
				// This runs after the service has the new playlist, so isPlayingPlaylist inside it
				// sees the updated object.
				activity.updateSeekBar(); // Sets the "current/total" display on the progress bar.

				// Sync the progress bar to the state of the player
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) { 
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
				}
			}
		} else if ("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			// A not-loaded result falls back to expandPlaylist, which shows the refresh spinner
			// and starts the manager's expand action.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			boolean haveMusicService = activity.audioService != null;
			boolean isPlayingMusic = true;
			if (haveMusicService && activity.audioService.getPlaylist() != null) {
				isPlayingMusic = activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist tempPlaylist = Audio63491_PlaylistManager.getCurrentPlaylist();
			if (tempPlaylist != null) {
				activity.playlist = tempPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
			
				activity.updateServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView()); 

			  	activity.updateShuffleIndicator(activity.getShuffleMode());
			  	activity.updateRepeatIndicator(activity.getRepeatMode());
										
				if (haveMusicService && isPlayingMusic) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// This sits outside the null check, so the spinner is hidden after every expanded
			// broadcast, even when no playlist arrived.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.dorvitor.english.Audio63491.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			String playlistStatus = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (playlistStatus != null) {
				// Only ERROR_EXPANDING acts, and a missing status is ignored. valueOf throws for a
				// name that is not a PlaylistStatus.
				switch (PlaylistStatus.valueOf(playlistStatus)) {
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
