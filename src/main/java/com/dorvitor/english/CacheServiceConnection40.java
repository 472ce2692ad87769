/*
 * Keeps the player activity's link to the cache service. On connect it stores the service; on
 * disconnect it clears cacheBound and lets the activity react through handleCacheServiceLost.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection40 implements ServiceConnection {
    final Audio63458 activity;

    CacheServiceConnection40(Audio63458 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Sets cacheBound and asks the cache service to load this activity's own cache file.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        activity.cacheService.requestLoad("Audio63458_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // cacheBound is cleared first, so it already reads false when handleCacheServiceLost runs.
        activity.handleCacheServiceLost();
    }
}
