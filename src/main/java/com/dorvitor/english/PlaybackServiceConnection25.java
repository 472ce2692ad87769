/*
 * On connecting to the playback service, it stores the service, refreshes the seek bar and shows
 * the paused state if needed, then syncs playlists. If the service holds the same non-empty
 * playlist, the activity adopts the service's copy and points the adapter at it. If the service's
 * playlist is null or empty, the activity's playlist is handed to the service. Both paths turn
 * auto-resume off. A different non-empty playlist is left alone. Disconnect only clears
 * serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection25 implements ServiceConnection {
	
	final Audio63497 audio;

	PlaybackServiceConnection25(Audio63497 a) {
		this.audio = a;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;

		audio.updateSeekBar();


		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.showPaused(true);
		}

		if (audio.playlist != null
				&& audio.audioService != null) {
			Playlist sourcePlaylist = audio.audioService
					.getPlaylist();

			if (sourcePlaylist != null && sourcePlaylist.size() != 0) {
				if (audio.playlist.isSamePlaylist(sourcePlaylist)) {
					audio.playlist = sourcePlaylist;
					audio.audioService.refresh();

					audio.audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();

					if (adapter != null) {
						adapter.setPlaylist(sourcePlaylist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			}


			// On the first load the playlist is shown once the service's playlist has been matched
			// or set.
			if (audio.initialLoad) {
				audio.showPlaylist();
			}
		}

		audio.updateIndicators();
	}

	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceBound = false;
	}
}
