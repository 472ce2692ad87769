package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the AudioCacheService binding for Audio63631.
 */
final class CacheServiceConnection22 implements ServiceConnection {
	private final Audio63631 activity;

	CacheServiceConnection22(Audio63631 audiobrowse) {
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
				.requestLoad("Audio63631_cache.dat");

		Audio63631.isFirstRun();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.audioCacheServiceBound = false;
		
		// A lost connection also drops the pending playlist loader.
		activity.pendingRequest = null;
		Audio63631.isFirstRun();
	}
}
