package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks the cache service binding through cacheBound and loads its cache file on connect.
 */
final class CacheServiceConnection42 implements ServiceConnection {

    final Audio63464 activity;

    CacheServiceConnection42(Audio63464 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        // Bind to the local service
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
            .getService();
        activity.cacheBound = true;

        // Initialize the service
        activity.audioCacheService.requestLoad("Audio63464_cache.dat");
    }

    /**
     * Reverses onServiceConnected: cacheBound goes false, then the pending load task is dropped.
     */
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
        activity.cacheBound = false;
        activity.pendingLoadTask = null;
    }

}
