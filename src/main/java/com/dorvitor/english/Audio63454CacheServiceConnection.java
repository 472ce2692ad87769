package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound cache service on Audio63454 and asks it to load this screen's cache file.
 */
final class Audio63454CacheServiceConnection implements ServiceConnection {
	final Audio63454 activity;

	Audio63454CacheServiceConnection(Audio63454 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.requestLoad("Audio63454_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
		activity.playlistTask = null;
	}
}
