/*
 * Connects the activity to the playback service and reconciles playlists when it binds. On connect
 * it takes the AudioService from the ServiceBinder, sets serviceBound, refreshes the seek bar,
 * syncs playlists and updates the shuffle and repeat indicators. The binder must be a
 * ServiceBinder holding an AudioService, or the casts throw ClassCastException.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection15 implements ServiceConnection {
	private final Audio63467 audio; AudioServiceConnection15(final Audio63467 audio) { this.audio=audio; }
	/**
	 * An empty service playlist is replaced with the activity's. Otherwise the service's list wins
	 * when it is the same playlist, and the adapter is repointed to it.
	 */
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true; audio.updateSeekBar();

		if(audio.audioService.getState() == PlayerState.Paused) audio.timeBlinker.start();
		if((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if(serviceList == null || serviceList.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist); audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			} else {
				// A different non-empty playlist in the service is left as it is, with no refresh
				// and no change to auto-resume.
				if(audio.playlist.isSamePlaylist(serviceList)) {
					audio.playlist = serviceList; audio.audioService.refresh();
					audio.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if(adapter != null) adapter.setPlaylist(serviceList);
				}
			}
			// firstLoad limits the list view refresh to the first connection that sees it set;
			// clearing it here makes later reconnects skip the refresh.
			if(audio.firstLoad) { audio.refreshListAdapter(audio.getListView()); audio.firstLoad = false; }
		}
		audio.updateShuffleIndicator(audio.getPlaylistMode()); audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName className) { audio.serviceBound = false; }
}
