/*
 * Keeps the bound cache service on Audio63474, marks it ready and asks it to load this screen's
 * cache file; on disconnect it clears the ready flag and lets the screen react.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63474CacheServiceConnection implements ServiceConnection {
    final Audio63474 activity;

    Audio63474CacheServiceConnection(Audio63474 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.serviceReady = true;

        this.activity.cacheService.requestLoad("Audio63474_cache.dat");

    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.serviceReady = false;
        // The flag is cleared first, so the screen's handler runs with serviceReady already false.
        this.activity.onCacheServiceDisconnected();
    }
}
