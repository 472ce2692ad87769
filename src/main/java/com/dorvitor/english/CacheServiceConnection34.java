/*
 * Receives the binder for the audio cache service, keeps the service on the activity and sets
 * cacheServiceBound so other code knows it can be used.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection34 implements ServiceConnection {
    final Audio63675 activity;
    CacheServiceConnection34(Audio63675 host) { activity = host; }
        
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        activity.audioCacheService = (AudioCacheService) binder.getService();
        activity.cacheServiceBound = true;
        // Loading is requested only once a bound service exists to hold the records read from this
        // file.
        activity.audioCacheService.requestLoad("Audio63675_cache.dat");
    }
    /**
     * Losing the service clears cacheServiceBound and stops the cache monitor.
     */
    public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        activity.backgroundTask = null;
    }
}
