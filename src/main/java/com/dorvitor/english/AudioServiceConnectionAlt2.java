/*
 * Ties an Audio63462 screen to the bound playback service. It stores the service, updates the seek
 * bar, starts the blinker if paused and reconciles playlists. It then refreshes the shuffle and
 * repeat indicators from the resulting state.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt2 implements ServiceConnection {
	final Audio63462 audio;

	AudioServiceConnectionAlt2(Audio63462 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceConnected = true;
		audio.updateSeekBar();
		PlayerState state = audio.audioService.getState();
		if (state == PlayerState.Paused) {
			audio.timeBlinker.start();
		}
		if (audio.playlist != null && audio.audioService != null) {
			Playlist serviceList = audio.audioService.getPlaylist();
			// If the service has no playlist, or an empty one, it takes the screen's; it is
			// refreshed, and autoresume is switched off.
			if (serviceList == null || serviceList.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			} else if (audio.playlist.isSamePlaylist(serviceList)) {
				audio.playlist = serviceList;
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(serviceList);
				}
			}
			// initialLoad lets the list view update wait for the binding; it is applied once and
			// then cleared.
			if (audio.initialLoad) {
				audio.updateListView(audio.getListView());
				audio.initialLoad = false;
			}
		}
		audio.updateShuffleIndicator(audio.getShuffleMode()); audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceConnected = false;
	}
}
