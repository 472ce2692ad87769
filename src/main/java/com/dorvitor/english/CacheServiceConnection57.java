/*
 * Holds the binding to the cache service. On connect it stores the service, marks the activity
 * ready and asks the service to load the activity's cache file. On disconnect it clears the ready
 * flag and the cache state.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection57 implements ServiceConnection {
	
	final Audio63497 audio;

	CacheServiceConnection57(Audio63497 a) {
		this.audio = a;
	}

	public final void onServiceConnected(ComponentName name, IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.ready = true;
		audio.cacheService.requestLoad("Audio63497_cache.dat");

	}

	public final void onServiceDisconnected(ComponentName name) {
		audio.ready = false;

		Audio63497.clearCacheState(audio);
	}
}
