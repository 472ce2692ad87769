package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for the notifications from the playlist manager
 * service when a playlist is loaded, expanded or saved.
 */
public class Audio63658$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63658 audio;

    public Audio63658$PlaylistManagerReceiver(Audio63658 audio) {
        super();
        this.audio = audio;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();		
		if ("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Hand the new playlist to the service if it has none or the same one
			boolean needSetAuto = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));

			// The modes saved in preferences override whatever the loaded playlist carried.
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder shuffleMode = audio.getShuffleMode();

			Playlist currentPlaylist = Audio63658_PlaylistManager.getCurrentPlaylist();
			
			// With no current playlist in the manager, nothing changes.
			if (currentPlaylist != null) {
				audio.playlist = currentPlaylist;

  		        audio.playlist.setRepeatMode(repeatMode);
  		        audio.playlist.setPlayOrder(shuffleMode);

				audio.syncServicePlaylist(audio.playlist);
				
				// Scroll to last position, if we still have it
				audio.updateListAdapter(audio.getListView());
				audio.updateIndicators();
				
				// Save the updated playlist
				audio.savePlaylist();

				// Update the service player if required
				if (needSetAuto) {					
					audio.audioService.setPlaylist(audio.playlist);
				}
								
				audio.updateSeekBar();

				// If state is paused, blink the current time
				if (audio.audioService != null && audio.isPlayingPlaylist() && audio.audioService.getState() == PlayerState.Paused) {
					audio.startTimeBlink();
				}
			}
		} else if ("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// If no saved playlist could be loaded, it is expanded from the resource arrays
			// instead.
			audio.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Hand the new playlist to the service if it has none or the same one
			boolean needSetAuto = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));
			
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder shuffleMode = audio.getShuffleMode();

			Playlist currentPlaylist = Audio63658_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				audio.playlist = currentPlaylist;

				audio.playlist.setRepeatMode(repeatMode);
				audio.playlist.setPlayOrder(shuffleMode);

				audio.syncServicePlaylist(audio.playlist);
				
				// Refresh the visible items
				audio.updateListAdapter(audio.getListView());
				audio.updateIndicators();
				
				if (needSetAuto) {					
					audio.audioService.setPlaylist(audio.playlist);
				}
			}

			// The spinner is hidden even when no playlist came back.
			audio.hideRefreshProgress();
        } else if ("com.dorvitor.english.Audio63658.PlaylistManager.broadcast.ERROR".equals(action)) {
			String responseString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if (responseString != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING hides the
				// spinner.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(responseString);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					audio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
