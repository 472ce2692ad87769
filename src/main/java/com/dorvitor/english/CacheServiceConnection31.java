/*
 * Stores the bound cache service on Audio63668, marks it bound and has it load the Audio63668
 * cache file. On disconnect, both values are cleared.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection31 implements ServiceConnection {
	final Audio63668 audio;

	CacheServiceConnection31(Audio63668 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		audio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		audio.cacheServiceBound = true;
		// The load request goes through the cacheService field, so the field must be assigned
		// first.
		audio.cacheService.requestLoad("Audio63668_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// On disconnect cacheServiceBound is cleared and cacheService is dropped.
		audio.cacheServiceBound = false;
		audio.cacheService = null;
	}
}
