package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound cache service on Audio63453 and asks it to load this screen's cache file.
 */
final class Audio63453CacheServiceConnection implements ServiceConnection {
	final Audio63453 activity;

	Audio63453CacheServiceConnection(Audio63453 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		activity.ready = true;
		activity.audioCacheService.requestLoad("Audio63453_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.ready = false;
		activity.listTask = null;
	}
}
