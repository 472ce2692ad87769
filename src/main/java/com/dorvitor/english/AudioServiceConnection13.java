/*
 * Ties an Audio63461 screen to the bound playback service. On connect it stores the service,
 * updates the seek bar and starts the time blinker when playback is paused. It then reconciles the
 * screen's playlist with the service's. Shuffle and repeat indicators are refreshed last, so they
 * reflect the service state.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection13 implements ServiceConnection {
	final Audio63461 audio;

	AudioServiceConnection13(Audio63461 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.playerService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		PlayerState state = audio.playerService.getState();
		if (state == PlayerState.Paused) {
			audio.timeBlinker.start();
		}
		if (audio.playlist != null && audio.playerService != null) {
			Playlist serviceList = audio.playerService.getPlaylist();
			// A missing or empty service playlist is replaced by the screen's one, then refreshed,
			// with autoresume turned off.
			if (serviceList == null || serviceList.size() == 0) {
				audio.playerService.setPlaylist(audio.playlist);
				audio.playerService.refresh();
				audio.playerService.setAutoResume(false);
			} else if (audio.playlist.isSamePlaylist(serviceList)) {
				audio.playlist = serviceList;
				audio.playerService.refresh();
				audio.playerService.setAutoResume(false);
				PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(serviceList);
				}
			}
			// pendingSync defers a list update until the service is bound; it runs once here and
			// is then reset.
			if (audio.pendingSync) {
				audio.updateListAdapter(audio.getListView());
				audio.pendingSync = false;
			}
		}
		audio.updateShuffleIndicator(audio.getPlaylistMode()); audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceBound = false;
	}
}
