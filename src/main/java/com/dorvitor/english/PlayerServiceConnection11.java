package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound player service and reconciles its playlist with the activity's.
 */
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
		Audio63668.access$3900();
		if (audio.audioService.getState() == PlayerState.Paused) {
			Audio63668.access$6400(audio);
		}
		
		if (audio.playlist != null && audio.audioService != null) {
			Playlist audioPlaylist = audio.audioService.getPlaylist();
			
			// An empty service receives the activity's playlist; if the two differ, the service's
			// playlist wins and the adapter switches to it.
			if (audioPlaylist == null || audioPlaylist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.reload();
				
				audio.audioService.playFrom(Audio63668.access$4600());
			}
			else if (audio.playlist.differsFrom(audioPlaylist)) {
				audio.playlist = audioPlaylist;
				audio.audioService.reload();
				
				audio.audioService.playFrom(Audio63668.access$4600());

				Audio63668.access$4600();
				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(audioPlaylist);
				}
			}

			Audio63668.access$4600();
			
			// The access$7200 and access$7300 steps run only when needsSync is set.
			if (audio.needsSync) {
				Audio63668.access$7200(audio);
				Audio63668.access$7300(audio);
			}
		}
		
		Audio63668.access$6700(audio);
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.serviceConnected = false;
	}
}
