package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, loads the cache index from the named file. On disconnect, clears cacheServiceBound
 * and drops the cache refresh task.
 */
final class CacheServiceConnection32 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        // Set before requestLoad runs.
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestLoad("Audio63669_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.cacheServiceBound = false;
        activity.cacheRefreshTask = null;
    }

    CacheServiceConnection32(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
