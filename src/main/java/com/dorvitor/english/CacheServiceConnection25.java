package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Used to manage the cache service connection
final class CacheServiceConnection25 implements ServiceConnection {
    // References
    final Audio63659 audio;

    CacheServiceConnection25(Audio63659 activity) {
        audio = activity;
    }

    /**
     * serviceReady is set before requestLoad. The cache file name carries this activity's class
     * name.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Bind the service
        audio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.serviceReady = true;

        // Load the cache data
        audio.audioCacheService.requestLoad("Audio63659_cache.dat");

    }

    /**
     * serviceReady is cleared first, then the cache sync task is dropped.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Set the service to not ready
        audio.serviceReady = false;

        // Drop the cache sync task now that the service is unavailable
        audio.cacheSyncTask = null;

    }
}
