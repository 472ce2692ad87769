/*
 * Stores the bound cache service on the owner and asks it to load this screen's cache file.
 * isAutoResumeEnabled is called after both connect and disconnect.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63671CacheConnection implements ServiceConnection
{
	final Audio63671 owner;
	
	Audio63671CacheConnection(Audio63671 owner)
	{
		this.owner = owner;
	}
	
    /**
     * Binds the owner to the cache service, then loads the cache file.
     */
    public final void onServiceConnected(ComponentName name, IBinder service)
    {

		owner.audioCacheService = (AudioCacheService)(((ServiceBinder)service).getService());
		owner.cacheServiceBound = true;
		owner.audioCacheService.requestLoad("Audio63671_cache.dat");
		owner.isAutoResumeEnabled();
    }

    public final void onServiceDisconnected(ComponentName name)
    {

		owner.cacheServiceBound = false;
		// The bound flag is cleared before the owner drops its service reference, so the flag
		// never reads true once the service is gone.
		owner.clearCacheService();
		owner.isAutoResumeEnabled();
    }
}
