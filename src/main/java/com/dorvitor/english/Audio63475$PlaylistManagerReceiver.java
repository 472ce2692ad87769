/*
 * Reacts to broadcasts from the playlist-manager service that loads, expands and saves this
 * activity's playlist. On a load or an expansion it takes the result from the manager's static
 * getPlaylist(), applies the repeat and shuffle modes saved in preferences, hands it to the player
 * service and redraws the list. A failed load starts an expansion. Finishing an expansion, or an
 * ERROR_EXPANDING status, hides the refresh spinner. Unlike the audio-service receiver, none of
 * this is gated on isPlayingPlaylist.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63475$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63475 activity;

	public Audio63475$PlaylistManagerReceiver(Audio63475 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service's playlist
			// with the old one. It is also true when the service has no playlist yet.
			boolean matchService = activity.playerService != null && (activity.playerService.getPlaylist() == null || activity.playerService.getPlaylist().isSamePlaylist(activity.playlist));
			// The saved modes override whatever the loaded playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio63475_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIndicators();
				// Only the loaded path saves here. The expansion path relies on the
				// SAVE_AFTER_EXPANDING extra that expandPlaylist puts in its intent.
				activity.savePlaylist();
				if (matchService) {
					// Replaces the service's playlist even in cases where syncServicePlaylist
					// returned without setting it.
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.refresh();
				}
				activity.updateSeekBar();

				// If the service is paused on this playlist, the ticker is started just as a
				// Paused state broadcast would start it.
				if (activity.playerService != null && activity.isPlayingPlaylist() && activity.playerService.getState() == PlayerState.Paused) {
					if (activity.progressTicker != null)
						activity.progressTicker.start();
				}
			}

		}
		else if ("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			/// No saved playlist was loaded, so expand it.
			activity.expandPlaylist();
		}
		else if ("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean matchService = activity.playerService != null && (activity.playerService.getPlaylist() == null || activity.playerService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio63475_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateModeIndicators();

				if (matchService) {
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.refresh();
				}
			}
			// Runs even when no playlist came back, so the spinner started by expandPlaylist does
			// not stay up.
			activity.hideProgress();
		}
		else if ("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		}
		else if ("com.dorvitor.english.Audio63475.PlaylistManager.broadcast.ERROR".equals(action)) {
			// The status key uses a different prefix from the action names. Unknown or missing
			// names leave status null and are ignored, and only ERROR_EXPANDING has an effect.
			String statusText = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusText != null) {
				PlaylistStatus status;
				try {
					status = PlaylistStatus.valueOf(statusText);
				}
				catch (IllegalArgumentException e) {
					status = null;
				}
				if (status != null) {
					switch (status) {
						case ERROR_EXPANDING:
							activity.hideProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}
}
