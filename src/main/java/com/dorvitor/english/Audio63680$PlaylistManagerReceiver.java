package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the playlist manager service and applies the
 * changes to the UI.
 */
public class Audio63680$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63680 audio;
	
	public Audio63680$PlaylistManagerReceiver(Audio63680 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// playlistIsInUse is computed before mPlaylist is replaced, so it compares the service's
		// playlist with the old one. A service with no playlist counts as in use.
		if ("com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
			
			// Check if the service is using the current playlist
			boolean playlistIsInUse = (audio.mAudioService != null &&
									   (audio.mAudioService.getPlaylist() == null ||
									    audio.mAudioService.getPlaylist().isSamePlaylist(audio.mPlaylist)));
			
			// The modes are read from preferences before the swap and applied to the new playlist,
			// so a reload keeps the shuffle and repeat choices.
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder playMode = audio.getShuffleMode();
			
			Playlist newPlaylist
				= Audio63680_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				audio.mPlaylist = newPlaylist;
				audio.mPlaylist.setRepeatMode(repeatMode);
				audio.mPlaylist.setPlayOrder(playMode);
				
				// Hand the new playlist to the service
				audio.syncServicePlaylist(audio.mPlaylist);
				
				// Fill the track list
				audio.refreshList(audio.getListView());
				
				// Update the shuffle-play and repeat indicators
				audio.updateIndicators();
				
				// Only a loaded playlist is saved here; expansion saves itself through
				// SAVE_AFTER_EXPANDING.
				audio.savePlaylist();
								
				// When the service was using the old list, it gets the new one again after
				// syncServicePlaylist.
				if (playlistIsInUse) {
					audio.mAudioService.setPlaylist(audio.mPlaylist);
					audio.mAudioService.refresh();
				}
				
				audio.updateSeekBar();
				
				// A paused playlist restarts the blinking time, which updateSeekBar does not
				// start.
				if (audio.mAudioService != null && 
					audio.isPlaylistPlaying() &&
					audio.mAudioService.getState() == PlayerState.Paused) {
					audio.startTimeBlink();
				}
			}
		} else if ("com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
			// The playlist could not be loaded. Expand it instead.
			audio.expandPlaylist();
			
		} else if ("com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {

			// Check if the service is using the current playlist
			boolean playlistIsInUse = (audio.mAudioService != null &&
									   (audio.mAudioService.getPlaylist() == null ||
									    audio.mAudioService.getPlaylist().isSamePlaylist(audio.mPlaylist)));
			RepeatMode repeatMode = audio.getRepeatMode();
			PlayOrder playMode = audio.getShuffleMode();
			
			Playlist newPlaylist
				= Audio63680_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				audio.mPlaylist = newPlaylist;
				audio.mPlaylist.setRepeatMode(repeatMode);
				audio.mPlaylist.setPlayOrder(playMode);
				
				// Hand the new playlist to the service
				audio.syncServicePlaylist(audio.mPlaylist);
				
				// Fill the track list
				audio.refreshList(audio.getListView());
				
				// Update the shuffle-play and repeat indicators
				audio.updateIndicators();
				
				if (playlistIsInUse) {
					audio.mAudioService.setPlaylist(audio.mPlaylist);
					audio.mAudioService.refresh();
				}
	        }
			
			// The spinner is hidden even when no playlist came back.
			audio.hideRefreshProgress();
		} else if ("com.dorvitor.english.Audio63680.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
			// Nothing to do 
		} else if ("com.dorvitor.english.Audio63680.PlaylistManager.broadcast.ERROR".equals( action ) ) {
			String statusString = 
				intent.getStringExtra( "com.dorvitor.english.PlaylistManager.extra.STATUS" );
			if ( statusString != null ) {
				// valueOf throws for an unknown status name. Only ERROR_EXPANDING changes the UI.
				PlaylistStatus status = 
					PlaylistStatus.valueOf( statusString );
				
				switch (status) {
				case ERROR_EXPANDING:
					// Expanding failed
					audio.hideRefreshProgress();
					break;

				default:
					break;
				}
			}
		}
	}
}
