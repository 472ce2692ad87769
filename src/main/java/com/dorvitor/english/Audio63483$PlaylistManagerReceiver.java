/*
 * Applies the playlist manager's results to an Audio63483 activity. A loaded or expanded playlist
 * replaces the activity's playlist and keeps the repeat and shuffle modes in effect. It is then
 * matched to the service's current track, redrawn, and handed to the service if the service held
 * no playlist or the same one. A not-loaded result falls back to expanding, and expansion success
 * or an expansion error hides the refresh progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63483$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63483 audio;

	public Audio63483$PlaylistManagerReceiver(Audio63483 audioListActivity) {
		audio = audioListActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before audio.playlist is replaced, because the comparison must use the
			// playlist the activity showed until now.
			boolean replacingCurrentQueue = audio.audioService != null
					&& (audio.audioService.getPlaylist() == null
			    		|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));

			// The modes are read from preferences first, so the incoming playlist takes the user's
			// present settings rather than those it was stored with.
			RepeatMode repeatMode = audio.getRepeatMode();
    		PlayOrder shuffleMode = audio.getShuffleMode();

			Playlist loadedPlaylist = Audio63483_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null) {
				audio.playlist = loadedPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
	    		audio.playlist.setPlayOrder(shuffleMode);
	    		audio.syncServicePlaylist(audio.playlist);
	            audio.refreshListContent(audio.getListView());
	            audio.updateModeIcons();
	    		
	    		// Only this branch saves here. expandPlaylist already asks the manager to save
	    		// after expanding.
	    		audio.savePlaylist();
	    		
	    		if (replacingCurrentQueue) {
	    			audio.audioService.setPlaylist(audio.playlist);
	    			audio.audioService.refresh();
	    		}
	    		
	    		audio.refreshSeekBar();
	    		
		    	// A paused track restarts the time blink, which refreshSeekBar does not start by
		    	// itself.
		    	if (audio.audioService != null && audio.isPlayingThisPlaylist()
		    			&& audio.audioService.getState() == PlayerState.Paused) {
		    		audio.startTimeBlink();
		    	}
			} // end if (loadedPlaylist != null)
		} else if ("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no cached copy to load, an expand request is sent and the refresh progress is
			// shown.
			audio.expandPlaylist();
		} else if ("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean replacingCurrentQueue = audio.audioService != null
					&& (audio.audioService.getPlaylist() == null
			    		|| audio.audioService.getPlaylist().isSamePlaylist(audio.playlist));

			RepeatMode repeatMode = audio.getRepeatMode();
    		PlayOrder shuffleMode = audio.getShuffleMode();

			Playlist expandedPlaylist = Audio63483_PlaylistManager.getPlaylist();
			if (expandedPlaylist != null) {
				audio.playlist = expandedPlaylist;
				audio.playlist.setRepeatMode(repeatMode);
	    		audio.playlist.setPlayOrder(shuffleMode);
	    		audio.syncServicePlaylist(audio.playlist);
	            audio.refreshListContent(audio.getListView());
	            audio.updateModeIcons();
	    		if (replacingCurrentQueue) {
	    			audio.audioService.setPlaylist(audio.playlist);
	    			audio.audioService.refresh();
	    		}
			}
			// Progress is hidden even when the manager returned no playlist.
			audio.hideExpandProgress();
		} else if ("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// NOOP
		} else if ("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.ERROR".equals(action)) {
    		String statusMessage = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
    		if (statusMessage != null) {
    			// valueOf throws IllegalArgumentException for an unknown status name. Only
    			// ERROR_EXPANDING has an effect.
    			PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
	    		switch (status) {
				case ERROR_EXPANDING:
					audio.hideExpandProgress();
					break;
				default:
					break;
	    		}
    		}
		} // end if PLAYLIST_xxx action chain
	}
}
