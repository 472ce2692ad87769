package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and loads its saved state as soon as it connects.
 */
final class CacheServiceConnection52 implements ServiceConnection {

	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected(ComponentName arg0, IBinder service) {
		ServiceBinder binder = (ServiceBinder)service;

		//Set references.
		audio.cacheService = (AudioCacheService) binder.getService();
		// cacheService is assigned before requestLoad runs, so anything reached from loading can
		// already use it.
		audio.cacheConnected = true;
		
		// Start loading saved cache state.
		audio.cacheService.requestLoad("Audio63482_cache.dat");
		
	}
	
	/* (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		// cacheService is not nulled here; cacheConnected is the flag to check after a disconnect.
		audio.cacheConnected = false;
		audio.clearCacheState();
	}
	
	CacheServiceConnection52(Audio63482 audio) {
		this.audio = audio;
	}

	final Audio63482 audio;
}
