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
		// audioCacheServiceBound follows the connection: true here, false on disconnect. The
		// per-activity file name keeps this cache data apart from other activities.
		activity.audioCacheServiceBound = true;
		
		// Load cache data from previous runs
		activity.audioCacheService
				.requestLoad("Audio63630_cache.dat");

		Audio63630.isDefaultEnabled();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.audioCacheServiceBound = false;
		
		// A lost connection also drops the pending playlist loader.
		Audio63630.clearPendingTask(activity);
		Audio63630.isDefaultEnabled();
	}
}
