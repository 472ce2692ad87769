/*
 * Holds the cache service binding for the Audio63490 activity. On connect it stores the service
 * and asks it to load "Audio63490_cache.dat". On disconnect it clears the bound flag and drops
 * playlistLoader, while cacheService keeps its last reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection55
	implements ServiceConnection
{
	final Audio63490 activity;

	CacheServiceConnection55(Audio63490 paramAudio)
	{
		activity = paramAudio;
	}

	@Override
	public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
	{
		// cacheServiceBound follows this binding: true on connect, false on disconnect.
		activity.cacheService = (AudioCacheService)((ServiceBinder)paramIBinder).getService();
		activity.cacheServiceBound = true;
		activity.cacheService.requestLoad("Audio63490_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName paramComponentName)
	{
		activity.cacheServiceBound = false;
		activity.playlistLoader = null;
	}
}
