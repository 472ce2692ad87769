package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service for Audio63680 and starts loading its stored index.
 */
final class CacheServiceConnectionAlt3 implements ServiceConnection
{
	final Audio63680 playerActivity;

	CacheServiceConnectionAlt3(Audio63680 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
		{
		this.playerActivity.mCacheService = (AudioCacheService)((ServiceBinder)service).getService();
		this.playerActivity.mCacheServiceConnected = true;

		// This file name differs from the one Audio63679's connection loads, which keeps
		// their caches separate.
		this.playerActivity.mCacheService.requestLoad("Audio63680_cache.dat");

		}

	@Override
	public void onServiceDisconnected(ComponentName className)
		{
		this.playerActivity.mCacheServiceConnected = false;

		// On disconnect the activity's cache-derived state is cleared.
		this.playerActivity.mCacheRefreshTask = null;

		}
}
