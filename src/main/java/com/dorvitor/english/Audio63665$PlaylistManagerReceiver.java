package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives updates from the playlist manager.
 */
public class Audio63665$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63665 activity;
	public Audio63665$PlaylistManagerReceiver(Audio63665 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Remember the current playing state in order to determine
			// if the service should be handed the new playlist
			boolean wasPlaying = (activity.audioService != null) &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Adopt the selected modes for the new playlist
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder shuffleMode = activity.getShuffleMode();
			Playlist newPlaylist = Audio63665_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				// wasPlaying must be computed before this assignment, because it compares the
				// service list with the old playlist.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				Audio63665.syncServicePlaylist(activity, activity.playlist);
				Audio63665.refreshList(activity, activity.getListView());
				Audio63665.updateIndicators(activity);
				// Persist the new track list so it is used next time
				activity.savePlaylistFile();

				// A service with no playlist also counts as playing ours, so it receives the new
				// list too.
				if (wasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				// Update the seek bar and title so the user interface shows
				// the current song and playing status
				activity.updateSeekBar();

				// If playback is paused, the time starts blinking again after the reload.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					Audio63665.startBlinking(activity);
				}
			}
		} else if ("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist is available, so an expansion is started instead.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Remember the current playing state in order to determine
			// if the service should be handed the new playlist
			boolean wasPlaying = (activity.audioService != null) &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Adopt the selected modes for the new playlist
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder shuffleMode = activity.getShuffleMode();

			Playlist newPlaylist = Audio63665_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				Audio63665.syncServicePlaylist(activity, activity.playlist);
				Audio63665.refreshList(activity, activity.getListView());
				Audio63665.updateIndicators(activity);
				if (wasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when no playlist came back.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63665.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusStr = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// valueOf() throws on an unknown STATUS. Only ERROR_EXPANDING stops the spinner;
				// other statuses are ignored.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	} // onReceive()
} // class Audio63665$PlaylistManagerReceiver
