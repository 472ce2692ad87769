/*
 * Applies playlist manager results to the audio list activity. A loaded or expanded playlist is
 * read back from the manager's static current playlist and given the saved repeat and play order.
 * It is then aligned with the service, bound to the list and reflected in the indicators, and a
 * load also saves it again. A failed load starts an expansion, and an expansion error removes the
 * refresh spinner. It runs only while the activity keeps it registered between onStart and onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63464$PlaylistManagerReceiver extends BroadcastReceiver {			
	final Audio63464 activity;
	public Audio63464$PlaylistManagerReceiver(Audio63464 audio63464) {
		this.activity = audio63464;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is computed before activity.playlist is replaced. The service receives the
			// fresh list only if it holds no playlist or holds the same one as the old activity
			// list, so playback of another list is left alone.
			boolean serviceTrackIsCurrent =
					(activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// The modes come from preferences, so the user's last choice replaces whatever order
			// and repeat mode the loaded playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			Playlist freshPlaylist = Audio63464_PlaylistManager.getCurrentPlaylist();
			if (freshPlaylist != null) {
				activity.playlist = freshPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// applyPlaylist moves the fresh list onto the track the service is playing when
				// the service holds the same playlist; the explicit hand-over below covers the
				// case where the service had none.
				activity.applyPlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.refreshIndicators();
				// The load path writes the list back through the manager; the expansion path below
				// does not, because expandPlaylist asks the manager to save after expanding.
				activity.savePlaylist();
				
				if (serviceTrackIsCurrent) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.updatePlaybackUi();
				// updatePlaybackUi does not touch the blinking, so a paused service has it stopped
				// here.
				if (activity.audioService != null && activity.isPlayingCurrentPlaylist() &&
						activity.audioService.getState() == PlayerState.Paused) {
					activity.stopBlinking();
				}
			}
		} else if ("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing usable was loaded, so the manager is asked to build the list from the track
			// resource arrays; its answer arrives as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean serviceTrackIsCurrent =
					(activity.audioService != null &&
					(activity.audioService.getPlaylist() == null ||
					activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			Playlist freshPlaylist = Audio63464_PlaylistManager.getCurrentPlaylist();
			if (freshPlaylist != null) {
				activity.playlist = freshPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.applyPlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.refreshIndicators();
				if (serviceTrackIsCurrent) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
			}
			// The spinner is hidden even when the manager has no playlist to return.
			activity.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString =
					intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the
				// screen; every other status is ignored.
				PlaylistStatus playlistStatus =
						PlaylistStatus.valueOf(statusString);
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
