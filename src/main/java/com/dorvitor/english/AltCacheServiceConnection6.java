/*
 * Hands the bound cache service to Audio63492 and asks it to load that activity's own cache file.
 * On disconnect, the activity's service reference and bound flag are both cleared.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio63492. Disconnecting clears cacheServiceBound and destroys the
 * cache task.
 */
final class AltCacheServiceConnection6 implements ServiceConnection
{
	final Audio63492 activity;

	AltCacheServiceConnection6(Audio63492 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void onServiceConnected(ComponentName cName, IBinder binder)
	{
		// The binder must be a ServiceBinder whose service is an AudioCacheService; any other
		// binder throws ClassCastException here.
		activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
		activity.cacheServiceBound = true;
		activity.cacheService.requestLoad("Audio63492_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		activity.cacheServiceBound = false;
		activity.cacheService = null;
	}
}
