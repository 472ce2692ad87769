package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection2 implements ServiceConnection {

	/** Reference to the host component. */
	final PlayerActivityV2 audio;


	/**
	 * Connection to the AudioCacheService.
	 * 
	 * Requests the saved cache states to be loaded once connected.
	 */
	SecondCacheServiceConnection2(PlayerActivityV2 newHost) {
		audio = newHost;
	}


	/**
	 * cacheAvailable is set before the load and refresh, so the playlist state can use the cache.
	 * The cache file name here is specific to this activity.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheAvailable = true;
		audio.cacheService.requestLoad("Audio63644_cache.dat");
		audio.refreshPlaylistState();
	}


	/**
	 * The flag is cleared before release, so the refresh that follows sees no cache.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheAvailable = false;
		audio.releaseCacheService();
		audio.refreshPlaylistState();
	}
}
