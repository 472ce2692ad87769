/*
 * Applies playlist-manager results to the Audio63485 activity. LOADED and EXPANDED both take the
 * manager's current playlist, copy the user's saved repeat and shuffle modes onto it, link it to
 * the service and refresh the list and indicators. LOADED also asks the manager to save the
 * playlist and restarts the ticker for paused playback, while EXPANDED hides the refresh spinner.
 * NOT_LOADED starts an expansion, whose PLAYLIST_EXPANDED broadcast later comes back here. An
 * ERROR whose status is ERROR_EXPANDING only hides the spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for playlist loaded, expanded and error notifications from the playlist manager.
 */
public class Audio63485$PlaylistManagerReceiver extends BroadcastReceiver 
{
	private final Audio63485		activity;

	public Audio63485$PlaylistManagerReceiver(Audio63485 activity)
	{
		this.activity = activity;
	}
	
	/*
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
		// isServicePlaylist is computed before activity.playlist is replaced, so it compares the
		// service with the old playlist; a service with no playlist at all also counts as a match.
		if ("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Whether the service should be switched to the new playlist
			boolean isServicePlaylist = (activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Save the previous repeat/shuffle mode preferences
			RepeatMode prevRepeatMode = activity.getRepeatMode();
			// Both modes come from shared preferences first, so whatever modes the incoming
			// playlist carries are overwritten with the user's choice.
			PlayOrder prevPlayOrder = activity.getShuffleMode();
			// Update the playlist with latest data
			Playlist newPlaylist = Audio63485_PlaylistManager.getCurrentPlaylist();
			// A null result leaves the current playlist, list and service untouched.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(prevRepeatMode);
				activity.playlist.setPlayOrder(prevPlayOrder);
				// linkPlaylistToService moves the service's current index onto the new object when
				// the service is on the same playlist, and does nothing to a service that holds a
				// different one.
				activity.linkPlaylistToService(activity.playlist);
 				activity.updateList(activity.getListView());
				activity.updateIndicators();
				// Save this in the persistent store 
				activity.savePlaylist();
				// Only when the service held the old playlist (or none) is it switched to the new
				// one and refreshed.
				if (isServicePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// updateSeekBar does not start the ticker, so paused playback of this playlist
				// restarts it here.
				if (activity.audioService != null && activity.isServicePlayingPlaylist() && 
					activity.audioService.getState() == PlayerState.Paused) {
					activity.startProgressTicker();
				}
			}
		} else if ("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable cached file exists, so the playlist is rebuilt from resources. The result
			// arrives later as PLAYLIST_EXPANDED.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Whether the service should be switched to the new playlist
			boolean isServicePlaylist = (activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// Save the previous repeat/shuffle mode preferences
			RepeatMode prevRepeatMode = activity.getRepeatMode();
			PlayOrder prevPlayOrder = activity.getShuffleMode();
			// Update the playlist with latest data
			Playlist newPlaylist = Audio63485_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(prevRepeatMode);
				activity.playlist.setPlayOrder(prevPlayOrder);
				activity.linkPlaylistToService(activity.playlist);
				activity.updateList(activity.getListView());
				activity.updateIndicators();
				if (isServicePlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager had no playlist to hand over.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once saved
		} else if ("com.dorvitor.english.Audio63485.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status string that names no PlaylistStatus.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch(playlistStatus) {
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
