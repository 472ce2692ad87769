package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound cache service on Audio63457 and asks it to load this screen's cache file.
 */
final class Audio63457CacheServiceConnection implements ServiceConnection {
	final Audio63457 activity;

	Audio63457CacheServiceConnection(Audio63457 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceReady = true;
		activity.audioCacheService.requestLoad("Audio63457_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceReady = false;
		activity.pendingTask = null;
	}
}
