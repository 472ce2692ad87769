/*
 * Reacts to broadcasts from Audio63452_PlaylistManager for the Audio63452 screen. A loaded or
 * expanded playlist is read from the manager's static current playlist, given the repeat mode and
 * play order stored in preferences, handed to the audio service and shown in the list. A failed
 * load falls back to expanding the playlist, and success or failure of an expansion hides the
 * refresh progress. Whether the service should take the new playlist is decided before
 * activity.playlist is replaced, because the check compares the service's playlist with the old
 * one.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63452$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63452 activity;

	public Audio63452$PlaylistManagerReceiver(
			Audio63452 activity) {

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isPlayingPlaylist = false;
		final String action = intent.getAction();
		if ("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Hand the new playlist to the service afterwards if the service
			// has no playlist or plays the current one
			isPlayingPlaylist = (activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null)
					|| (activity.audioService.getPlaylist()
							.isSamePlaylist(activity.playlist)));
			// The modes come from preferences, so a playlist read from file takes the user's
			// current shuffle and repeat settings rather than the ones it was saved with.
			RepeatMode repeatMode = activity
					.getRepeatMode();
			PlayOrder playlistMode = activity
					.getPlaylistMode();
			final Playlist newPlaylist = Audio63452_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				// activity.playlist is already the new list at this point. If the service plays an
				// equivalent playlist, syncServicePlaylist carries the service's current track and
				// player state into the new list; if it plays a different playlist, it is left
				// alone.
				activity.syncServicePlaylist(activity.playlist);
				activity
						.refreshListAdapter(activity.getListView());
				activity
						.updateShuffleIcon(activity
								.getPlaylistMode());
				activity.updateRepeatIcon(activity
						.getRepeatMode());
				// Only the loaded path saves here. expandPlaylist asks the manager to save after
				// expanding, so the expanded path does not call this.
				activity.savePlaylist();
				if (isPlayingPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();

				// Starts the same paused-time blinking that AudioServiceReceiver starts on a
				// Paused broadcast, for a service that is already paused on this playlist when it
				// loads.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					// Blink the current time while paused
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
				}
			}
		} else if ("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// A failed load rebuilds the playlist from the track resource arrays through the
			// manager's EXPAND action. The result comes back here as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			// Hand the new playlist to the service afterwards if the service
			// has no playlist or plays the current one
			isPlayingPlaylist = (activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null)
					|| (activity.audioService.getPlaylist()
							.isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity
					.getRepeatMode();
			PlayOrder playlistMode = activity
					.getPlaylistMode();
			final Playlist newPlaylist = Audio63452_PlaylistManager
					.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity
						.refreshListAdapter(activity.getListView());
				activity
						.updateShuffleIcon(activity
								.getPlaylistMode());
				activity.updateRepeatIcon(activity
						.getRepeatMode());
				if (isPlayingPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// This runs even when the manager holds no playlist, so the spinner started by
			// expandPlaylist stops once the expansion reports back.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			final String status = intent
					.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING is acted on; any
				// other error leaves the refresh progress as it is.
				final PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING: {
					activity.hideRefreshProgress();
					break;
				}
				default:
					break;
				}
			}
		}
	}
}
