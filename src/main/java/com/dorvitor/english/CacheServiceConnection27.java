package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load this screen's saved records on every connect.
 */
final class CacheServiceConnection27 implements ServiceConnection {

    final Audio63662 audio;

    CacheServiceConnection27(final Audio63662 a) { audio = a; }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
    {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
        // The flag is set before the load request is made.
        audio.cacheServiceBound = true;

        // Load saved cache data:
        audio.cacheService.requestLoad("Audio63662_cache.dat");

    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        // On disconnect the flag drops first, then the cache refresh task is dropped.
        audio.cacheServiceBound = false;

        audio.cacheRefreshTask = null;

    }

}
