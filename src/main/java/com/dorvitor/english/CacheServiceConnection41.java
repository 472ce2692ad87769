/*
 * Keeps audio.cacheService in step with the cache service binding. On connect it stores the
 * service, sets the bound flag and asks it to load the named data file. On disconnect it clears
 * both, so null checks elsewhere skip cache work.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection41 implements ServiceConnection {
    final Audio63460 audio;
    
    CacheServiceConnection41(final Audio63460 outerInstance) { 
        this.audio = outerInstance;
        }

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;
        audio.cacheService.requestLoad("Audio63460_cache.dat");

	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		audio.cacheServiceBound = false;

		audio.cacheService = null;

	}
}
