/*
 * Handles the playlist manager's results. An ERROR broadcast with ERROR_EXPANDING hides the
 * refresh spinner. LOADED and EXPANDED install the manager's current playlist as the activity's
 * list, apply the stored modes, sync it with the service and refresh the list and indicators.
 * NOT_LOADED starts an expansion.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63639 activity;

	public PlaylistManagerReceiver(Audio63639 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		
		action = intent.getAction();

		if ("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName;
			
			statusName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			
			if (statusName != null) {
				PlaylistStatus currentStatus;
				
				currentStatus = PlaylistStatus.valueOf(statusName);
				
				switch (currentStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		} else if ("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			Playlist loadedPlaylist;
			boolean startingNewPlaylist;
			RepeatMode repeatMode;
			PlayOrder playlistMode;
			
			// Computed before activity.playlist is replaced, so it compares the service's list
			// with the old one. It is true when the service has no list or holds the list this
			// screen showed.
			startingNewPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			repeatMode = activity.getRepeatMode();
 			playlistMode = activity.getPlaylistMode();
			loadedPlaylist = Audio63639_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateModeIndicators();
				// LOADED saves the installed list here; EXPANDED does not, because expandPlaylist
				// asked the manager to save after expanding.
				activity.savePlaylist();
				
				if (startingNewPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.updateSeekBar();

				if (activity.audioService != null) {
					if (activity.isPlayingThisPlaylist()) {
						if (activity.audioService.getState() == PlayerState.Paused) {
							if (activity.timeBlinker != null) {
			    				activity.timeBlinker.start();
							}
						}
					}
				}
			}
		} else if ("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing could be loaded, so the list is built by expansion, which ends in
			// PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			Playlist loadedPlaylist;
			boolean startingNewPlaylist;
			RepeatMode repeatMode;
			PlayOrder playlistMode;

			startingNewPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			repeatMode = activity.getRepeatMode();
			playlistMode = activity.getPlaylistMode();

			loadedPlaylist = Audio63639_PlaylistManager.getCurrentPlaylist();
			
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateModeIndicators();
				
				if (startingNewPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Hidden even when no playlist came back, so the spinner cannot stay on after a failed
			// expansion.
			activity.hideRefreshProgress();
		}
	}
	
}
