/*
 * Receives the binding callbacks for Audio63627's cache service. On connect it takes the service
 * from the binder, marks it bound and asks it to load the activity's cache file. On disconnect it
 * clears the bound flag and drops pendingLoader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding. The audioCacheServiceBound flag here follows the cache service.
 */
final class CacheServiceConnection10 implements ServiceConnection {
    final Audio63627 activity;

    CacheServiceConnection10(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.activity.audioCacheServiceBound = true;
        // The load is requested only after cacheService is assigned, because the call goes through
        // that field.
        this.activity.cacheService.requestLoad("Audio63627_cache.dat");
        Audio63627.isStartupFlag();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.audioCacheServiceBound = false;
        this.activity.pendingLoader = null;
        Audio63627.isStartupFlag();
    }
}
