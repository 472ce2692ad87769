/*
 * Applies Audio63473_PlaylistManager results to the list activity. A loaded or expanded playlist
 * is taken from the manager's static slot and given the repeat and shuffle modes stored in
 * preferences. It is then synced with AudioService and shown in the list, and after a load it is
 * saved back. A failed load starts an expansion instead, and either the expansion result or an
 * expansion error hides the refresh progress that expandPlaylist turned on.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63473$PlaylistManagerReceiver extends
		BroadcastReceiver {


	final Audio63473 activity;

	public Audio63473$PlaylistManagerReceiver(
			Audio63473 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio63473 activity = this.activity;
		if ("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// This is computed before the activity's playlist is replaced because it must compare
			// the service's playlist with the old one. The service is pointed at the new list only
			// if it had no playlist or was playing this same list.
			boolean syncPlayer = (activity.audioService != null && (activity.audioService
					.getPlaylist() == null || activity.audioService
					.getPlaylist()
					.isSamePlaylist(activity.playlist)));
			// The modes come from preferences and are set on the received playlist, so the user's
			// current choice overrides whatever the loaded data carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();

			Playlist receivedPlaylist = Audio63473_PlaylistManager
					.getLoadedPlaylist();
			if (receivedPlaylist != null) {
				activity.playlist = receivedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				activity.updateModeIndicators();
				// Only the load branch saves at once. The expand branch below doesn't save,
				// because expandPlaylist already sends SAVE_AFTER_EXPANDING to the manager.
				activity.savePlaylist();

				if (syncPlayer) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();

				if (activity.audioService != null && activity.isPlayingCurrentPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.blinkCurrentTime();
				}
			}
		} else if ("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean syncPlayer = (activity.audioService != null && (activity.audioService
					.getPlaylist() == null || activity.audioService
					.getPlaylist()
					.isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();

			Playlist receivedPlaylist = Audio63473_PlaylistManager
					.getLoadedPlaylist();
			if (receivedPlaylist != null) {
				activity.playlist = receivedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.refreshList(activity.getListView());

				activity.updateModeIndicators();
				if (syncPlayer) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// This runs even when the manager returned no playlist, so the progress indicator
			// can't stay on after an expansion.
			activity.hideRefreshProgress();
		} else if (!"com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)
				&& "com.dorvitor.english.Audio63473.PlaylistManager.broadcast.ERROR"
						.equals(action)) {
			String statusString = intent
					.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusString != null) {

				// valueOf throws on a status name that isn't a PlaylistStatus constant. Of the
				// valid statuses, only ERROR_EXPANDING has any effect.
				PlaylistStatus error = PlaylistStatus
						.valueOf(statusString);
				switch (error) {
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
