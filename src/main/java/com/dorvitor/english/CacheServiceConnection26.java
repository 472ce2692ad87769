package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection26 implements ServiceConnection {

    final Audio63661 activity;

    CacheServiceConnection26(final Audio63661 audio) {
        super();
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        // cacheServiceBound is set once the cache service connects, and a load of the named
        // cache file is requested.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();

        this.activity.cacheServiceBound = true;
        this.activity.cacheService.requestLoad("Audio63661_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        // Losing the cache service clears cacheServiceBound and drops the cache refresh task.
        this.activity.cacheServiceBound = false;
        this.activity.cacheRefreshTask = null;
    }

}
