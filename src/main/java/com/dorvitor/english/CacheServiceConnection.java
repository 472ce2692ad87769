/*
 * Keeps the activity's cache-service reference and bound flag in step with the binding. On connect
 * it stores the service from the binder and asks it to load the named cache file; on disconnect it
 * clears the flag and the activity's cache state.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {

	CacheServiceConnection (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void onServiceConnected (ComponentName className, IBinder iBinder) {

		// The binder is assumed to be a ServiceBinder whose service is an AudioCacheService; any
		// other binder fails these casts.
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).getService();
		activity.cacheServiceBound = true;

		activity.audioCacheService.requestLoad("Audio63632_cache.dat");

		activity.isAutoResumeEnabled();

	}

	public void onServiceDisconnected (ComponentName arg0) {

		activity.cacheServiceBound = false;

		activity.clearCacheState(activity);

		activity.isAutoResumeEnabled();

	}

	private final Audio63632 activity;

}
