/*
 * Stores the bound cache service on the owner and asks it to load this screen's cache file.
 * playSelected runs after both connect and disconnect.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the owner to the cache service, then loads the cache file.
 */
final class Audio63670CacheConnection implements ServiceConnection
{
	final Audio63670 audio;
	
	Audio63670CacheConnection(Audio63670 audio)
	{
		this.audio = audio;
	}
	
    public final void onServiceConnected(ComponentName name, IBinder service)
    {

		audio.cacheService = (AudioCacheService)(((ServiceBinder)service).getService());
		audio.cacheServiceBound = true;
		audio.cacheService.requestLoad("Audio63670_cache.dat");
		audio.playSelected();
    }

    public final void onServiceDisconnected(ComponentName name)
    {

		audio.cacheServiceBound = false;
		// The bound flag is cleared before the owner drops its service reference, so code reading
		// the flag never sees it true once the service is gone.
		audio.clearCacheService();
		audio.playSelected();
    }
}
