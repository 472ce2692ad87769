/*
 * Reacts to the playlist manager's broadcasts. After a load or an expansion it adopts the
 * manager's current playlist, reapplies the saved repeat mode and play order, hands the playlist
 * to the playback service, and redraws the list and the mode indicators. A failed load starts an
 * expansion, and the refresh spinner is hidden when expansion finishes or reports ERROR_EXPANDING.
 * A loaded playlist is also sent back to the manager to be saved.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63630$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63630 activity;

	public Audio63630$PlaylistManagerReceiver(Audio63630 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Starts true and becomes false when the service is missing or holds a different non-null
		// playlist. When it stays true, audioService is known to be non-null, which the
		// setPlaylist calls below rely on.
		boolean isPlaying = true;
		String action = intent.getAction();

		if ("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// The service is given the new playlist if it has none or is
			// playing ours.
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist)) {
				isPlaying = false;
			}

			// Modes come from the saved preferences, not from the incoming playlist, so the user's
			// last choice wins over anything stored with the loaded playlist.
			RepeatMode repeat = activity.getRepeatMode();
			PlayOrder order = activity.getPlaylistMode();
			Playlist newPlaylist = Audio63630_PlaylistManager
					.getCurrentPlaylist();

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(order);
				Audio63630.syncServicePlaylist(activity, activity.playlist);
				Audio63630.refreshList(activity, activity.getListView());
				Audio63630.updateModeIndicators(activity);

				// Save the new (merged) playlist.
				activity.savePlaylist();

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Audio63630.isPlaybackLogEnabled();
				activity.updateSeekBar();
				Audio63630.isPositionLogEnabled();

				// updateSeekBar does not start the blinking, so a paused service needs it started here.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					Audio63630.startBlinking(activity);
				}

				Audio63630.isCacheLogEnabled();
			}
		} else if ("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// The saved playlist could not be loaded, so expand it again.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSamePlaylist(
							activity.playlist)) {
				isPlaying = false;
			}

			RepeatMode repeat = activity.getRepeatMode();
			PlayOrder order = activity.getPlaylistMode();
			Playlist newPlaylist = Audio63630_PlaylistManager
					.getCurrentPlaylist();

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeat);
				activity.playlist.setPlayOrder(order);
				Audio63630.syncServicePlaylist(activity, activity.playlist);
				Audio63630.refreshList(activity, activity.getListView());
				Audio63630.updateModeIndicators(activity);

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Audio63630.isCacheLogEnabled();
			}

			// Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
			// goes away after this broadcast.
			activity.hideRefreshProgress();
		} else if (!"com.dorvitor.english.Audio63630.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.dorvitor.english.Audio63630.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
			PlaylistStatus playlistStatus;
			String statusStr = intent
					.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

			if (statusStr != null) {
				playlistStatus = PlaylistStatus.valueOf(statusStr);

				switch (playlistStatus) {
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
