package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection2 implements ServiceConnection {

	/** Reference to the host component. */
	final Audio63644 audio;


	/**
	 * Connection to the AudioCacheService.
	 * 
	 * Requests the saved cache states to be loaded once connected.
	 */
	SecondCacheServiceConnection2(Audio63644 newHost) {
		audio = newHost;
	}


	/**
	 * cacheBound is set before the load.
	 * The cache file name here is specific to this activity.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheBound = true;
		audio.cacheService.requestLoad("Audio63644_cache.dat");
	}


	/**
	 * The flag is cleared and the service reference released.
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.cacheBound = false;
		audio.cacheService = null;
	}
}
