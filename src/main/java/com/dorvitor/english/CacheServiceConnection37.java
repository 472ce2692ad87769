/*
 * Receives the cache service binding for Audio63679. On connect it stores the service and a bound
 * flag on the activity and asks the service to load the Audio63679_cache.dat index. On disconnect
 * it clears the bound flag and the activity's cache state.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection37 implements ServiceConnection
{
	final Audio63679 playerActivity;

	CacheServiceConnection37(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
		{
		// The binder must be a ServiceBinder whose service is an AudioCacheService, or this cast
		// throws.
		this.playerActivity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		this.playerActivity.cacheBound = true;

		// This file name differs from the one Audio63680's connection loads, which keeps
		// their caches separate.
		this.playerActivity.cacheService.requestLoad("Audio63679_cache.dat");

		Audio63679.isAutoResumeEnabled();
		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		this.playerActivity.cacheBound = false;

		Audio63679.clearCacheState(this.playerActivity);

		Audio63679.isAutoResumeEnabled();
		}
}
