/*
 * Reacts to the playlist manager's broadcasts about this screen's playlist. On load or expansion,
 * it takes the manager's current playlist, reapplies the stored repeat and shuffle settings, syncs
 * it with the audio service, and rebuilds the list and indicators. A failed load starts an
 * expansion, and both a finished expansion and an expansion error hide the refresh spinner. Only
 * the load path also saves the playlist, refreshes the seek bar and restarts the pause blink.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class gets state updates from Audio63677_PlaylistManager
 */
public class Audio63677$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63677 activity;

	public Audio63677$PlaylistManagerReceiver(Audio63677 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the new playlist to the service only if it is on this one
			boolean updateService = true;
			// The check runs against the activity's old playlist before it is replaced below. The
			// new list is pushed only when a service exists and it either holds no playlist or
			// holds this one.
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				updateService = false;
			}
			// The stored preferences override the repeat and play order carried inside the loaded
			// file.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder order = activity.getShuffleMode();
			Playlist newPlaylist = Audio63677_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(order);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				// Saving hands the new list back to the manager with a SAVE request. Its
				// PLAYLIST_SAVED reply is matched below but changes nothing.
				activity.savePlaylist();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				if (activity.audioService != null && activity.isPlayingThisPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load asks the manager to build the list from resources, which is answered
			// later by PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean updateService = true;
			if (activity.audioService == null
					|| (activity.audioService.getPlaylist() != null
							&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) {
				updateService = false;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder order = activity.getShuffleMode();
			Playlist newPlaylist = Audio63677_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(order);
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateIndicators();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dorvitor.english.Audio63677.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING changes the screen.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
