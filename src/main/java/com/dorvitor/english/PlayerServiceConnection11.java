/*
 * Wires the bound player service into Audio63668: it stores the service, updates the seek bar,
 * starts the blinker when paused, reconciles playlists, then updates indicators.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection11 implements ServiceConnection {
	final Audio63668 audio;

	PlayerServiceConnection11(Audio63668 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService)((ServiceBinder)service).getService();
		audio.serviceConnected = true;
		audio.updateSeekBar();
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.blinker.start();
		}
		
		if (audio.playlist != null && audio.audioService != null) {
			Playlist audioPlaylist = audio.audioService.getPlaylist();
			
			// An empty service playlist receives the activity's playlist. A matching one replaces
			// the local copy, so the activity, service and adapter share one object. Differing
			// non-empty playlists are left alone.
			if (audioPlaylist == null || audioPlaylist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				
				audio.audioService.setAutoResume(false);
			}
			else if (audio.playlist.isSamePlaylist(audioPlaylist)) {
				audio.playlist = audioPlaylist;
				audio.audioService.refresh();
				
				audio.audioService.setAutoResume(false);

				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(audioPlaylist);
				}
			}

			
			// The list update and the flag reset run only when needsSync is set.
			if (audio.needsSync) {
				audio.updateListAdapter();
				audio.needsSync = false;
			}
		}
		
		audio.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceConnected = false;
	}
}
