/*
 * Stores the bound cache service on the player, sets serviceReady and asks the service to load the
 * named cache file. On disconnect it clears the flag and calls the player's clearServiceState.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63469CacheConnection implements ServiceConnection {
	final Audio63469 audioPlayer;
	
	Audio63469CacheConnection(Audio63469 player) {
		this.audioPlayer = player;
	}
	
	@Override public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioCacheService, otherwise the casts
		// throw ClassCastException.
		audioPlayer.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
		audioPlayer.serviceReady = true;
		audioPlayer.audioCacheService.requestLoad("Audio63469_cache.dat");
	}
	
	@Override public void onServiceDisconnected(ComponentName className) {
		audioPlayer.serviceReady = false;
		audioPlayer.clearServiceState();
	}
}
