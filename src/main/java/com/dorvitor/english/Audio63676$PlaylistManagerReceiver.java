/*
 * Handles the playlist manager's broadcasts for the activity. A loaded or expanded playlist is
 * taken from the manager's shared current playlist and given the repeat mode and play order saved
 * in preferences. It is then synced to the audio service and bound to the list view. A failed load
 * starts an expansion request instead. Finishing an expansion, or an expanding error, hides the
 * refresh spinner. Loaded lists are written back to file; expanded ones are not saved by this
 * receiver.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63676$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63676 activity;

	public Audio63676$PlaylistManagerReceiver(Audio63676 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean updateService = true;
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// By Java precedence this reads "null service, or (service has a list and it is a
			// different list)". A null service makes updateService false, which keeps the later
			// audioService calls from running. A service with no playlist, or one holding this
			// same playlist, gets the new list handed over.
			if (activity.audioService == null
				|| activity.audioService.getPlaylist() != null
				&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				updateService = false;
			}
			// Modes come from preferences and not from the loaded data, so the user's last choice
			// overrides whatever the file held.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist playlist = Audio63676_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// The sync runs before the adapter is bound, so the list first shows the current
				// index carried over from the service.
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				activity.updateModeIndicators();
				activity.savePlaylistToFile();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// After a reload, a paused track of this playlist gets its blinking time text
				// back.
				if (activity.audioService != null && activity.isPlayingThisPlaylist()
					&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startTimeBlink();
				}
			}
		} else if ("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved list could be used, so the list is rebuilt from the array resources through
			// an expand request.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null
				|| activity.audioService.getPlaylist() != null
				&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
				updateService = false;
			}
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist playlist = Audio63676_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				activity.updateModeIndicators();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Runs even when the manager returned no playlist, so the spinner never stays up after
			// an expansion finishes.
			activity.hideRefreshSpinner();
		} else if (!"com.dorvitor.english.Audio63676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
			&& "com.dorvitor.english.Audio63676.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Only ERROR broadcasts reach this block. PLAYLIST_SAVED is received but ignored.
			String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (status != null) {
				// Only ERROR_EXPANDING hides the spinner. The STATUS extra must name a
				// PlaylistStatus constant.
				switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						activity.hideRefreshSpinner();
						break;
					default:
						break;
				}
			}
		}
	}
}
