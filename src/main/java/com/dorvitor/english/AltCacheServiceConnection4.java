/*
 * On connect it stores the AudioCacheService for Audio63472, sets cacheBound and asks the service
 * to load the named cache file; on disconnect it clears cacheBound and playlistLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Holds the cache service reference and records in cacheBound whether it is connected.
 */
final class AltCacheServiceConnection4 implements ServiceConnection {
	final Audio63472 activity;

	AltCacheServiceConnection4(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast assumes the binder is a ServiceBinder wrapping an AudioCacheService.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheBound = true;
		activity.audioCacheService.requestLoad("Audio63472_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheBound = false;
		activity.playlistLoader = null;
	}
}
