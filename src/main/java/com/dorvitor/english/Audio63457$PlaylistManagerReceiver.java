/*
 * Applies the results of the background playlist manager to the activity. Both a loaded and an
 * expanded result take the manager's current playlist, re-apply the user's repeat and shuffle
 * preferences, hand the list to the audio service and redraw the list and the mode indicators. A
 * loaded list is also saved, and a finished expansion ends the refresh progress. A failed load
 * starts an expansion, whose completion or ERROR_EXPANDING status hides the progress again.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives status and progress messages from the Playlist Manager Class.
 */
public class Audio63457$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63457 activity;
	
	public Audio63457$PlaylistManagerReceiver(Audio63457 a) {
		super();
		
		activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, because afterwards it would compare
			// against the new list. No service gives false; a service with no playlist gives true;
			// otherwise isSamePlaylist decides.
			boolean servicePlayingOldList = activity.audioService != null ?
					(activity.audioService.getPlaylist() != null ?
								activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) :
								true) :
					false;

			// Read from preferences before the swap, so the new list takes the user's current
			// modes rather than the modes stored with it.
			RepeatMode mode = activity.getRepeatMode();
			PlayOrder order = activity.getShuffleMode();
			
			Playlist list = Audio63457_PlaylistManager.getCurrentPlaylist();

			if (list != null) {
				activity.playlist = list;
				
				activity.playlist.setRepeatMode(mode);
				activity.playlist.setPlayOrder(order);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateTrackList(activity.getListView());
				
				activity.updateModeIndicators();

				activity.savePlaylist();
				
				if (servicePlayingOldList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				
				activity.refreshPlaybackUi();
				
				if ((activity.audioService != null) && activity.isPlayingPlaylist() &&
						(activity.audioService.getState() == PlayerState.Paused)) {
					activity.stopSeekUpdater();
				}
			}
		}
		else if ("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved list could be used, so the list is rebuilt from the track resources.
			activity.expandPlaylist();
		}
		else if ("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		}
		else if ("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean servicePlayingOldList = activity.audioService != null ?
					(activity.audioService.getPlaylist() != null ?
								activity.audioService.getPlaylist().isSamePlaylist(activity.playlist) :
								true) :
					false;

			RepeatMode mode = activity.getRepeatMode();
			PlayOrder order = activity.getShuffleMode();
			
			Playlist list = Audio63457_PlaylistManager.getCurrentPlaylist();

			if (list != null) {
				activity.playlist = list;
				
				activity.playlist.setRepeatMode(mode);
				activity.playlist.setPlayOrder(order);
				
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateTrackList(activity.getListView());
				
				activity.updateModeIndicators();

				if (servicePlayingOldList) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			
			// Outside the null check, so the progress indicator is hidden even when the manager
			// has no list.
			activity.hideRefreshProgress();
		}
		else if ("com.dorvitor.english.Audio63457.PlaylistManager.broadcast.ERROR".equals(action)) {
			String code =
					intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

			if (code != null) {
				// valueOf throws IllegalArgumentException when the status name matches no
				// PlaylistStatus constant.
				PlaylistStatus status = PlaylistStatus.valueOf(code);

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
