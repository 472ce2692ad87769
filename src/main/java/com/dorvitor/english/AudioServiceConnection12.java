/*
 * Connects the player screen to the audio service. On connect it stores the service, shows
 * playback (and the paused state when the service is paused), then reconciles playlists. It adopts
 * the service's list when that list matches the screen's, or hands the screen's list to the
 * service when the service has none. Both paths refresh the service and turn auto-resume off, and
 * updateIndicators runs last in every case. On disconnect only the bound flag is cleared.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection12 implements ServiceConnection {
    final Audio63460 audio;
    
    AudioServiceConnection12(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.audioServiceBound = true;
		
		audio.showPlayback();
		
		if(audio.audioService.getState() == PlayerState.Paused){
			audio.showPausedState();
		}
		
		final Playlist audioPlaylist = audio.playlist;
		if(null != audioPlaylist && null != audio.audioService) {
			final Playlist servicePlaylist = audio.audioService.getPlaylist();
			// A null or empty service playlist takes the else branch; a non-empty one that does
			// not match leaves both lists untouched.
			if(null != servicePlaylist && servicePlaylist.size() != 0) {
				// Take over the service's playlist when it can be merged with the activity's
				if(audio.playlist.isSamePlaylist(servicePlaylist)) {
					audio.playlist = servicePlaylist;
					
					audio.audioService.refresh();
					
					audio.audioService.setAutoResume(false);
					
					
					final PlaylistAdapter theAdapter =
							(PlaylistAdapter) audio.getListAdapter();
					if(null != theAdapter) {
						theAdapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// Use the audio player's playlist
				audio.audioService.setPlaylist(audio.playlist);
				
				audio.audioService.refresh();
				
				audio.audioService.setAutoResume(false);
			}
			
			
			// On a fresh launch the list is shown again now, so the first track may start.
			if(audio.needsInitialSync) {
				audio.showPlaylist();
			}
		}
		
		audio.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// audioService itself stays assigned; only the flag changes.
		audio.audioServiceBound = false;
	}
}
