/*
 * Receives the bound cache service, stores it on the activity with the bound flag set, and asks it
 * to load this activity's cache file; on disconnect it clears the flag and the refresh task
 * reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection30 implements ServiceConnection
{
	final Audio63666 activity;

	CacheServiceConnection30(Audio63666 activity)
	{
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name, final IBinder service)
	{
		activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.cacheServiceBound = true;

		activity.audioCacheService.requestLoad("Audio63666_cache.dat");

	}

	public final void onServiceDisconnected(final ComponentName name)
	{
		activity.cacheServiceBound = false;

		activity.cacheRefreshTask = null;

	}
}
