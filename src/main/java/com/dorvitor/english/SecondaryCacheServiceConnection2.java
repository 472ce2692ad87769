/*
 * Keeps the Audio63667 activity's cache-service reference and bound flag in step with the binding,
 * requesting its own cache file load on connect and dropping the cache task reference on
 * disconnect.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondaryCacheServiceConnection2 implements ServiceConnection
{
	final Audio63667 activity;

	SecondaryCacheServiceConnection2(Audio63667 activity)
	{
		this.activity = activity;
	}

	public final void onServiceConnected(final ComponentName name, final IBinder service)
	{
		activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		activity.cacheServiceBound = true;

		activity.cacheService.requestLoad("Audio63667_cache.dat");

	}

	public final void onServiceDisconnected(final ComponentName name)
	{
		activity.cacheServiceBound = false;

		activity.cacheTask = null;

	}
}
