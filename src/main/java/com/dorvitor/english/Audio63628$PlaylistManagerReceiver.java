/*
 * Reacts to broadcasts from Audio63628_PlaylistManager on behalf of the Audio63628 screen it was
 * built with. A loaded or expanded playlist is taken from the manager's static current playlist
 * and given the stored repeat and shuffle modes. It is then merged with the service's playlist,
 * shown in the list and handed to the playback service when the service was on the old playlist or
 * had none. A failed load starts an expansion, and the expansion result or an expansion error
 * clears the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is responsible for receiving messages from the playlist manager
 * service.
 */
public class Audio63628$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio63628 activity;

	public Audio63628$PlaylistManagerReceiver(Audio63628 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Computed before activity.playlist is replaced, so it compares the service against
			// the old playlist. It is also true when the service holds no playlist, and false when
			// no service is attached.
			boolean playingFlag = ((activity.audioService != null) && 
					((activity.audioService.getPlaylist() == null) || 
					(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
			// Read from preferences before the swap, so the stored choices override whatever modes
			// the loaded playlist carries.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			// Get the loaded playlist
			Playlist playlist = Audio63628_PlaylistManager
					.getCurrentPlaylist();
			// A null result leaves the current playlist and list untouched.
			if (playlist != null) {
				activity.playlist = playlist;
				// Choose the correct repeat mode
				activity.playlist.setRepeatMode(repeatMode);
				// Choose the correct shuffle mode
				activity.playlist.setPlayOrder(shuffleMode);
				// Merge the streaming playlist and the local playlist
				Audio63628.mergePlaylist(activity, activity.playlist);
				Audio63628.showPlaylist(activity, activity.getListView());
				Audio63628.updateIndicators(activity);
				// Sends the merged playlist back to the manager to be written to the JSON file.
				activity.savePlaylist();
				if (playingFlag) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio63628.isPlayingUpdateEnabled();
				activity.updatePlaybackUi();
				Audio63628.isPositionFallbackEnabled();
				// Restarts the ticker when the playlist arrives while this playlist is paused on
				// the service, matching the Paused handling in the playback receiver.
				if ((activity.audioService != null)
						&& (activity.isPlayingPlaylist())
						&& (activity.audioService.getState() == PlayerState.Paused)
						&& (activity.progressTicker != null)) {
					activity.progressTicker.start();
				}
				Audio63628.isCacheUpdateEnabled();
			}
		} else if ("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// No stored playlist could be used, so it is rebuilt from the resource arrays through
			// the manager.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean playingFlag = ((activity.audioService != null) && 
					((activity.audioService.getPlaylist() == null) || 
					(activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			// Get the loaded playlist
			Playlist playlist = Audio63628_PlaylistManager
					.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				// Choose the correct repeat mode
				activity.playlist.setRepeatMode(repeatMode);
				// Choose the correct shuffle mode
				activity.playlist.setPlayOrder(shuffleMode);
				// Merge the streaming playlist and the local playlist
				Audio63628.mergePlaylist(activity, activity.playlist);
				Audio63628.showPlaylist(activity, activity.getListView());
				// Unlike the loaded branch, no save is started here, because expandPlaylist
				// already asked the manager for SAVE_AFTER_EXPANDING.
				Audio63628.updateIndicators(activity);
				if (playingFlag) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio63628.isCacheUpdateEnabled();
			}
			// Runs even when no playlist came back, so the spinner is cleared after every
			// expansion result.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent
					.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			// An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an effect,
			// which is hiding the spinner.
			if (statusName != null) {
				PlaylistStatus status = PlaylistStatus
						.valueOf(statusName);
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
