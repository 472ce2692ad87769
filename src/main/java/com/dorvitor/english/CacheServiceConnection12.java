/*
 * Takes the cache service handed over on binding, stores it on the activity and has it load the
 * saved state from this activity's cache file; on disconnect it clears the bound flag and drops
 * the playlist loader.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection12 implements ServiceConnection {
    final Audio63635 activity;

    CacheServiceConnection12(Audio63635 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder service) {
        // Grab service object
        ServiceBinder binder = (ServiceBinder)service;
        // The cast assumes the binder is the cache service's ServiceBinder; another type throws
        // ClassCastException.
        activity.audioCacheService = (AudioCacheService)binder.getService();

        // Restore saved cache state
        activity.cacheBound = true;
        activity.audioCacheService.requestLoad("Audio63635_cache.dat");

        Audio63635.isFirstRun();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        activity.cacheBound = false;
        activity.playlistLoader = null;

        Audio63635.isFirstRun();
    }
}
