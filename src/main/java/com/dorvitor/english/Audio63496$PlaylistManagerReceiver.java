/*
 * Handles the playlist manager's broadcasts for the owning Audio63496. A loaded or expanded
 * playlist replaces the activity's playlist, takes the stored repeat and shuffle modes, is synced
 * to the audio service and is shown in the list. A load that found nothing starts an expansion,
 * and an expansion error clears the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63496$PlaylistManagerReceiver extends BroadcastReceiver
	{
		final Audio63496 activity;

		public Audio63496$PlaylistManagerReceiver(Audio63496 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			boolean updateService;

			if ("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
					action)) {

				// Only hand the new playlist to the service if it is
				// not playing another playlist.
				if (null != activity.audioService) {
					// Computed before activity.playlist is replaced, so it compares the service's
					// playlist with the old one; a service holding no playlist also gets the new
					// one.
					updateService = (null == activity.audioService.getPlaylist())
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
				} else {
					updateService = false;
				}

				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getShuffleMode();

				// A null current playlist skips every update; for LOADED nothing else happens, and
				// for EXPANDED only the spinner is hidden.
				Playlist loadedPlaylist = Audio63496_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					activity.playlist = loadedPlaylist;

					// Apply the saved modes to the loaded playlist
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);

					// activity.playlist is already the new instance here, so syncServicePlaylist
					// treats a service that holds this same object as already in sync.
					Audio63496.syncServicePlaylist(activity, activity.playlist);

					Audio63496.refreshListView(activity, activity.getListView());

					// After the indicators, this branch saves the playlist; the EXPANDED branch
					// does not, because expandPlaylist already asks the manager to save after
					// expanding.
					Audio63496.updateIndicators(activity);

					// Save the file after the playlist is updated
					activity.savePlaylist();

					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					Audio63496.isPlayingUpdateEnabled();
					activity.updateSeekBar();
					Audio63496.isPositionLoggingEnabled();

					// updateSeekBar sets only the buttons, so a paused service on this playlist
					// needs the blinking started here.
					if (null != activity.audioService 
							&& activity.isPlayingPlaylist()
							&& activity.audioService.getState() == PlayerState.Paused) {
						Audio63496.startBlinking(activity);
					}

					Audio63496.isCacheLoggingEnabled();
				}

			} else if ("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// Nothing stored could be loaded, so the playlist is rebuilt through the manager's
				// expand action.
				activity.expandPlaylist();
			} else if ("com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {

				// Only hand the new playlist to the service if it is
				// not playing another playlist.
				if (null != activity.audioService) {
					updateService = (null == activity.audioService.getPlaylist())
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
				} else {
					updateService = false;
				}

				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playOrder = activity.getShuffleMode();

				Playlist loadedPlaylist = Audio63496_PlaylistManager.getCurrentPlaylist();
				if (null != loadedPlaylist) {
					activity.playlist = loadedPlaylist;

					// Apply the saved modes to the expanded playlist
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playOrder);

					Audio63496.syncServicePlaylist(activity, activity.playlist);

					Audio63496.refreshListView(activity, activity.getListView());

					Audio63496.updateIndicators(activity);

					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
					}

					Audio63496.isCacheLoggingEnabled();
				}
				activity.hideRefreshProgress();
			} else if (!"com.dorvitor.english.Audio63496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
					action)
					&& "com.dorvitor.english.Audio63496.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				// Only ERROR reaches here, and PLAYLIST_SAVED needs no action. valueOf throws on a
				// status name that is not a PlaylistStatus constant.
				final String statusExtra = 
						intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

				if (statusExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);

					switch (status) {
					// Only a failed expansion is acted on, by hiding the spinner that
					// expandPlaylist started.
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
