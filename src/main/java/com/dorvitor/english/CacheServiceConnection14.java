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
	 * cacheAvailable is set before the cache file is loaded.
	 * This activity loads its own cache file name.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheAvailable = true;
		audio.cacheService.requestLoad("Audio63643_cache.dat");
		audio.isAutoResumeEnabled();
	}


	/**
	 * Availability is cleared before the playlist loader is released.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheAvailable = false;
		audio.playlistLoader = null;
		audio.isAutoResumeEnabled();
	}
}
