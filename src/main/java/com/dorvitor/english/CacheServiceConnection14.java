package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection14 implements ServiceConnection {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Connection to the AudioCacheService.
	 * 
	 * Requests the saved cache states to be loaded once connected.
	 */
	CacheServiceConnection14(Audio63643 newHost) {
		audio = newHost;
	}


	/**
	 * cacheAvailable is set before loading and refreshing, so the playlist state sees the cache.
	 * This activity loads its own cache file name.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheAvailable = true;
		audio.cacheService.requestLoad("Audio63643_cache.dat");
		audio.refreshPlaylistState();
	}


	/**
	 * Availability is cleared before release, so the following refresh treats the cache as gone.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheAvailable = false;
		audio.playlistLoader = null;
		audio.refreshPlaylistState();
	}
}
