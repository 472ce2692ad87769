/*
 * Reacts to the playlist manager service as it loads, expands, saves or fails on this screen's
 * playlist. A loaded or expanded playlist replaces the activity's own and takes the shuffle and
 * repeat modes stored in preferences. It is then merged with the service's playing state, and the
 * list and indicators are refreshed. A load that fails starts an expansion, and the expansion's
 * completion or its ERROR_EXPANDING status hides the refresh progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63635$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63635 activity;

	public Audio63635$PlaylistManagerReceiver(Audio63635 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the new playlist to the service only if it has none or was playing this one.
			final boolean mergeTrack = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// The modes are read before the playlist is swapped, because getRepeatMode and
			// getPlaylistMode can fall back to the current playlist's values.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			// The manager hands over the playlist through a static getter rather than through the
			// broadcast's extras. A null result leaves the screen unchanged.
			final Playlist newPlaylist = Audio63635_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				// mergePlaylist gives the service the new playlist and carries over its current
				// track and player state, unless the service is playing a different playlist.
				Audio63635.mergePlaylist(activity, activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// Only the loaded branch saves here. expandPlaylist asks the manager to save after
				// expanding, so the expanded branch below does not.
				activity.savePlaylist();
				if (mergeTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updateSeekBar();
				// A paused player gets its blinking time display started again. updateSeekBar
				// above does not touch the blinker.
				if ((activity.audioService != null) && (activity.isPlayingPlaylist())) {
					if (activity.audioService.getState() == PlayerState.Paused) {
						if (activity.timeBlinker != null)
							activity.timeBlinker.start();
					}
				}
			}
		} else if ("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A playlist the manager could not load is rebuilt by expansion instead.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean mergeTrack = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			final Playlist newPlaylist = Audio63635_PlaylistManager.getPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				Audio63635.mergePlaylist(activity, activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (mergeTrack) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// Progress is hidden even when no playlist came back, so the spinner that
			// expandPlaylist started is always ended.
			activity.hideRefreshProgress();					
		} else if ("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved.
		} else if ("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String statusStr = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusStr != null) {
				// valueOf throws for a status name that PlaylistStatus lacks. Only ERROR_EXPANDING
				// has an effect, and it ends the refresh spinner.
				final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
