package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Used to manage the cache service connection
final class RemoteCacheConnection implements ServiceConnection {
    // References
    final Audio63660 audio;

    RemoteCacheConnection(Audio63660 activity) {
        audio = activity;
    }

    /**
     * serviceReady is set before requestLoad. The cache file name carries this activity's class
     * name.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Bind the service
        audio.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
        audio.serviceReady = true;

        // Load the cache data
        audio.cacheService.requestLoad("Audio63660_cache.dat");

    }

    /**
     * serviceReady is cleared first, then clearCacheService drops the unavailable service.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Set the service to not ready
        audio.serviceReady = false;

        // Drop the service, which is now unavailable
        audio.clearCacheService();

    }
}
