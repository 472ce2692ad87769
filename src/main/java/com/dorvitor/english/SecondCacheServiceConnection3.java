/*
 * Keeps the second player activity's link to the cache service. On connect it stores the service;
 * on disconnect it clears cacheBound and hands over to the activity's handleCacheServiceLost.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondCacheServiceConnection3 implements ServiceConnection {
    final Audio63459 activity;

    SecondCacheServiceConnection3(Audio63459 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Sets cacheBound and asks the cache service to load this activity's own cache file.
        activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        activity.cacheService.requestLoad("Audio63459_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        // Runs after cacheBound is cleared, so the handler already sees the cache service as
        // unbound.
        activity.handleCacheServiceLost();
    }
}
