/*
 * Applies the playlist manager's results to the activity. LOADED and EXPANDED both take the
 * manager's current playlist, reapply the repeat and shuffle modes stored in preferences, pass it
 * to the service, and refresh the list and the mode indicators. LOADED also saves the playlist and
 * refreshes the seek bar; EXPANDED always hides the refresh spinner. NOT_LOADED starts an
 * expansion, whose result comes back later as EXPANDED or ERROR.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63453$PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio63453 activity;

	public Audio63453$PlaylistManagerReceiver(Audio63453 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean playingThisPlaylist = false;
		if ("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before activity.playlist is replaced, so it compares the service's
			// playlist with the old one. A service that has no playlist counts as playing this
			// one.
			playingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			
			// The modes are read from preferences first so that the user's current choice
			// overrides whatever the delivered playlist holds.
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlayOrder savedPlayOrder = activity.getShuffleMode();
			// This is the manager's static current playlist, the same slot that expandPlaylist and
			// savePlaylist set on the activity side.
			Playlist savedPlaylist = Audio63453_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlayOrder(savedPlayOrder);
				activity.syncServicePlaylist(activity.playlist);
				
				activity.updateListView(activity.getListView());
				activity.updateModeIndicators();
				activity.savePlaylist();
				
				if (playingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// A paused player gets its progress ticker stopped after the seek bar refresh.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					activity.stopProgressUpdates();
				}
			}
		} else if ("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No stored playlist could be used, so it is rebuilt from the track resources;
			// expandPlaylist also shows the refresh spinner.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			playingThisPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlayOrder savedPlayOrder = activity.getShuffleMode();
			Playlist savedPlaylist = Audio63453_PlaylistManager.getCurrentPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlayOrder(savedPlayOrder);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				activity.updateModeIndicators();
				
				if (playingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager returns no playlist.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63453.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws unless the status is the name of a PlaylistStatus constant. Only
				// ERROR_EXPANDING has handling; any other status does nothing.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				}
			}
		}
	}
}
