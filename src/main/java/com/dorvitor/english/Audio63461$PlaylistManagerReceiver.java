package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63461$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63461 activity;
	
	public Audio63461$PlaylistManagerReceiver(Audio63461 activity) {
		super();
		
		this.activity = activity;
	}

	/**
	 * Aligns the new list's current index and player state with the service, then makes it the
	 * service's playlist. It returns without handing over when the service plays an unrelated
	 * list.
	 */
	private static void attachPlaylist(Audio63461 activity, Playlist list) {
		if ((activity.playerService != null) && (list != null)) {
			Playlist playerList = activity.playerService.getPlaylist();
			if (playerList != null) {
				
				// See if this new playlist is related to the one in the player
				if (playerList != list) {
					// Try to sync it with the current player state
					if (playerList.isSamePlaylist(list)) {
						int index = playerList.getCurrentIndex();
						// If the service's index is missing or does not point at the item actually
						// playing in the new list, the playing item is searched in the new list,
						// first by item and then by URI. If it is not found, the index stays -1 and
						// the current index is left unchanged.
						if (!list.isValidIndex(index) || !AudioItem.isSame(list.getItem(index), activity.playerService.getCurrentItem())) {
							AudioItem activeItem = activity.playerService.getCurrentItem();
							index = -1;
							if (activeItem != null) {
								index = list.indexOf(activeItem);
								if (index == -1) {
									index = list.indexOfUri(activeItem.getUri());
								}
							}
						}
						if (list.isValidIndex(index)) {
							list.setCurrentIndex(index);
						}
					} else {
						// This seems to be an unrelated playlist
						return;
					}
				}
				
				// Sync the playlist's player state with the player service
				list.setPlayerState(activity.playerService.getState());
			}
			
			activity.playerService.setPlaylist(list);
			activity.playerService.refresh();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if ("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Update the gui
			boolean isPlayingUs = false;
			// This is computed before activity.playlist is replaced, because it compares against
			// the old list. A service with no playlist also counts as playing this list.
			if ((activity.playerService != null)
					&& ((activity.playerService.getPlaylist() == null)
							|| activity.playerService.getPlaylist()
								.isSamePlaylist(activity.playlist))) {
				isPlayingUs = true;
			}
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getPlaylistMode();
			
			Playlist newList = Audio63461_PlaylistManager.getPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				// The stored modes override whatever the loaded file carried.
				activity.playlist.setRepeatMode(repeatMode);			
				activity.playlist.setPlayOrder(shuffleMode);
				
				attachPlaylist(activity, activity.playlist);

				activity.updateListAdapter(activity.getListView());
	
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// The loaded list is saved back through the manager right away.
				activity.savePlaylist();

				if (isPlayingUs) {
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.refresh();
				}

				activity.updateSeekBar();
				if ((activity.playerService != null)
						&& activity.isPlayingThisPlaylist()) {
					if (activity.playerService.getState() == PlayerState.Paused) {
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
					}
				}
			}
		} else if ("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand and save the playlist
			activity.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Update the gui
			boolean isPlayingUs = false;
			if ((activity.playerService != null)
					&& ((activity.playerService.getPlaylist() == null)
							|| activity.playerService.getPlaylist()
								.isSamePlaylist(activity.playlist))) {
				isPlayingUs = true;
			}
			
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getPlaylistMode();
			
			Playlist newList = Audio63461_PlaylistManager.getPlaylist();
			if (newList != null) {
				activity.playlist = newList;
				activity.playlist.setRepeatMode(repeatMode);			
				activity.playlist.setPlayOrder(shuffleMode);
				
				attachPlaylist(activity, activity.playlist);

				activity.updateListAdapter(activity.getListView());
	
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());

				if (isPlayingUs) {
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.refresh();
				}
			}
			
			// The spinner is hidden even when the manager returns no playlist.
			activity.hideRefreshIndicator();
		} else if ("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.dorvitor.english.Audio63461.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusValue = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (statusValue != null) {
				// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the
				// screen, by hiding the spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
				switch (status) {
					case ERROR_EXPANDING:
						activity.hideRefreshIndicator();
						break;
						
					default:
						break;
				}
			}
		}
	}
}
