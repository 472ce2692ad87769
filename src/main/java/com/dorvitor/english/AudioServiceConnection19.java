package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service to the activity, then reconciles the app playlist with the service's
 * playlist.
 */
final class AudioServiceConnection19 implements ServiceConnection {

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		// The cast holds only if the service hands back a ServiceBinder.
		ServiceBinder audioBinder = (ServiceBinder)service;
		audio.audioService = (AudioService)audioBinder.getService();
		audio.serviceConnected = true;

		//Register for progress update events.

		//Sync the player state control.
		audio.refreshPlayerState();
		
		//A paused service makes the current time blink.
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.showPausedState();
		}

		//Check for a playlist local to the app process.
		if (audio.playlist != null && audio.audioService != null) {
			// If the service's playlist is missing or empty, the app's playlist is pushed to it.
			// Otherwise the service's playlist wins whenever isSamePlaylist matches it.
			Playlist mediaPlaylist = audio.audioService.getPlaylist();
			//Check service playlist to see if it needs synched with the app.
			if (mediaPlaylist == null ||
					mediaPlaylist.size() == 0) {
				//Push app playlist to service.
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			}
			//Check app playlist to see if it needs synched with the service.
			else if (audio.playlist.isSamePlaylist(mediaPlaylist)) {
				//Pull service playlist into app.
				audio.playlist = mediaPlaylist;
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
				//Update playlist adapter with new playlist.
				PlaylistAdapter cursorAdapter = (PlaylistAdapter) audio.getListAdapter();
				// The adapter still holds the old playlist and must be pointed at the one taken
				// from the service.
				if (cursorAdapter != null) {
					cursorAdapter.setPlaylist(mediaPlaylist);
				}
			}
			
			
			//Force sync if needed!
			if (audio.needsPlaylistSync) {
				// needsPlaylistSync forces a restore even when neither branch above changed the
				// playlist.
				audio.showPlaylist();
			}
		}

		//Update controls and text views.
		audio.updateIndicators();
	}

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared and audioService keeps its reference, so callers must check
		// serviceConnected.
		audio.serviceConnected = false;
	}

	AudioServiceConnection19(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
