package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the AudioCacheService binding for Audio63630.
 */
final class CacheServiceConnection11 implements ServiceConnection {
	private final Audio63630 activity;

	CacheServiceConnection11(Audio63630 audiobrowse) {
		this.activity = audiobrowse;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		activity.audioCacheService = (AudioCacheService) 
				((ServiceBinder) binder).getService();
		// playerActive follows the connection: true here, false on disconnect. The per-activity
		// file name keeps this cache data apart from other activities.
		activity.playerActive = true;
		
		// Load cache data from previous runs
		activity.audioCacheService
				.requestLoad("Audio63630_cache.dat");

		Audio63630.isDefaultEnabled();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.playerActive = false;
		
		// A lost connection also stops the cache service.
		Audio63630.clearPendingTask(activity);
		Audio63630.isDefaultEnabled();
	}
}
