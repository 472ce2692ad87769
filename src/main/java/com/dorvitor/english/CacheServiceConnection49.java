/*
 * Stores the bound cache service on the activity, marks it bound and asks it to load the named
 * cache file. Disconnecting clears the bound flag and pendingLoad but keeps the service reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection49 implements ServiceConnection 
{
	final Audio63478 audio;
	
	CacheServiceConnection49(Audio63478 av)
	{
		audio = av;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	{
		audio.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
		audio.cacheServiceBound = true;
		audio.audioCacheService.requestLoad("Audio63478_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname)
	{
		audio.cacheServiceBound = false;
		audio.pendingLoad = null;
	}	
}
