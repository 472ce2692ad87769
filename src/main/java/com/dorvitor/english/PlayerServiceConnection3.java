package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection3 implements ServiceConnection {
	final Audio63621 player;

	PlayerServiceConnection3(Audio63621 player) {
		this.player = player;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder localBinder) {
		// The cast holds only for a local ServiceBinder; any other binder type throws
		// ClassCastException.
		ServiceBinder binder = (ServiceBinder)localBinder;
		
		player.audioService = (AudioService)binder.getService();
		player.serviceBound = true;
		
		player.updateSeekBar();
		
		Audio63621.logDebug();
				
		if (player.audioService.getState() == PlayerState.Paused) {
			player.startBlinking();
		}
		
		if (player.playlist != null && player.audioService != null) {
			// If service has existing playlist, apply it to the activity
			Playlist servicePlaylist = player.audioService.getPlaylist();

			// A non-empty service playlist replaces the activity's when they differ; an empty or
			// missing one is replaced by the activity's playlist.
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				if (player.playlist.isSamePlaylist(servicePlaylist)) {
					player.playlist = servicePlaylist;
					
					player.audioService.refresh();
					player.audioService.setAutoResume(Audio63621.isAutoResumeEnabled());
					Audio63621.isAutoResumeEnabled();
					
					PlaylistAdapter adapter = (PlaylistAdapter)player.getListAdapter();
		
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
			} else {
				// If service has no playlist, set it from the activity
				player.audioService.setPlaylist(player.playlist);
				player.audioService.refresh();
				player.audioService.setAutoResume(Audio63621.isAutoResumeEnabled());
			}

			Audio63621.isAutoResumeEnabled();
			
			// On a fresh start the list is shown once a playlist is in place, and initialLoad is then
			// cleared.
			if (player.initialLoad) {
				player.updateListAdapter();
				player.clearInitialLoad();
			}
		}

		// Runs whether or not a playlist was applied.
		player.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared; audioService keeps its reference.
		player.serviceBound = false;
	}
}
