package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies PlaylistManager results to the activity. It is registered in onStart and unregistered in
 * onStop, so results that arrive while stopped are missed.
 */
public class Audio63480$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63480 activity;

	public Audio63480$PlaylistManagerReceiver(final Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Get the action
		final String action = intent.getAction();

		if ("com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Only push the new playlist if the service has none or already plays this one.
			final boolean shouldPushToService;
			// The decision is taken before activity.playlist is replaced, so it compares the
			// service's playlist with the old activity playlist, not the parsed one.
			if (activity.audioService != null) {
				final Playlist current = activity.audioService.getPlaylist();
				shouldPushToService = (current == null || current.isSamePlaylist(activity.playlist));
			} else {
				shouldPushToService = false;
			}

			// Repeat mode and play order are read from the activity's saved preferences before the
			// swap. They then override whatever the parsed playlist carried.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();

			// The manager hands the result over through a static field, not through the broadcast
			// extras.
			final Playlist parsedPlaylist = Audio63480_PlaylistManager.getPlaylist();
			if (parsedPlaylist != null) {
				// Assign the parsed playlist to the activity playlist
				activity.playlist = parsedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				// Set the updated playlist on the AudioService
				activity.pushPlaylistToService(activity.playlist);

				// Make sure the adapter points to the right list, and force a refresh.
				activity.refreshListAdapter(activity.getListView());
				activity.updateIndicators();
				// Only the load path saves here. The expand request already asked the manager to
				// save after expanding.
				activity.savePlaylist();

				// Push the new playlist into the AudioService
				if (shouldPushToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.updateSeekBar();

				// Blink the current time if the player is paused.
				if (activity.audioService != null && 
						activity.isPlayingPlaylist() && 
						activity.audioService.getState() == PlayerState.Paused) {
					activity.startBlinking();
				}
			}
		} else if ("com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Need to expand playlist if there is no stored version.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Only push the new playlist if the service has none or already plays this one.
			final boolean shouldPushToService;
			if (activity.audioService != null) {
				final Playlist current = activity.audioService.getPlaylist();
				shouldPushToService = (current == null || current.isSamePlaylist(activity.playlist));
			} else {
				shouldPushToService = false;
			}

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlaylistMode();

			final Playlist parsedPlaylist = Audio63480_PlaylistManager.getPlaylist();
			if (parsedPlaylist != null) {
				// Assign the parsed playlist to the activity playlist
				activity.playlist = parsedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				// Set the updated playlist on the AudioService
				activity.pushPlaylistToService(activity.playlist);

				// Make sure the adapter points to the right list, and force a refresh.
				activity.refreshListAdapter(activity.getListView());
				activity.updateIndicators();

				// Push the new playlist into the AudioService
				if (shouldPushToService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}

			// Hide the activity indicator
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.dorvitor.english.Audio63480.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Check for an error
			final String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on a status name it does not know. Only ERROR_EXPANDING has a
				// visible effect: it stops the refresh spinner.
				final PlaylistStatus loadStatus = PlaylistStatus.valueOf(statusString);
				switch (loadStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				};
			}
		}
	}
}
