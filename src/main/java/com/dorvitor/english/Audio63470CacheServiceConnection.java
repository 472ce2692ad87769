package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound cache service on Audio63470 and asks it to load this screen's cache file.
 */
final class Audio63470CacheServiceConnection implements ServiceConnection {
	final Audio63470 activity;

	Audio63470CacheServiceConnection(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceConnected = true;
		activity.audioCacheService.requestLoad("Audio63470_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceConnected = false;
		activity.pendingLoader = null;
	}
}
