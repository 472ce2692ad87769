package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlaybackServiceConnection2 implements ServiceConnection {
	final Audio63480 activity;
	
	AltPlaybackServiceConnection2(Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder holding an AudioService; anything else throws
		// ClassCastException.
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();
		Audio63480.refreshServiceState();
		
		if (activity.audioService.getState() == PlayerState.Paused) {
			Audio63480.showPausedState(activity);
		}

		if (activity.playlist != null && activity.audioService != null) {
			final Playlist podcastPlaylist = activity.audioService.getPlaylist();		
			
			// If the service has no playlist, it takes this activity's playlist. If it has a
			// different one, that playlist replaces the local one and the adapter's.
			if (podcastPlaylist == null || podcastPlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setPlayMode(Audio63480.getPlayMode());
			}
			else if (activity.playlist.isDifferentFrom(podcastPlaylist)) {
				activity.playlist = podcastPlaylist;
				activity.audioService.refresh();
				activity.audioService.setPlayMode(Audio63480.getPlayMode());
				Audio63480.getPlayMode();
				
				final PlaylistAdapter podcastAdapter = (PlaylistAdapter)activity.getListAdapter();
				
				if (podcastAdapter != null) {
					podcastAdapter.setPlaylist(podcastPlaylist);
				}
			}
		
			Audio63480.getPlayMode();
			
			// List position and playback are restored only on first resume, after the service's
			// playlist is settled.
			if (activity.firstResume) {
				Audio63480.restoreListState(activity);
				Audio63480.restorePlayback(activity);
			}
		}
		
		// This runs whether or not a playlist was present.
		Audio63480.finishServiceConnect(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		// Only the flag is cleared; the audioService reference is kept.
		activity.serviceConnected = false;
	}	
}
