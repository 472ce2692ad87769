package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for cache service binding in Audio63676.
 * Captures activity reference.
 */
final class CacheServiceConnection35 implements ServiceConnection {
    final Audio63676 activity;
    
    CacheServiceConnection35(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void onServiceConnected(ComponentName className,
            IBinder service) {
        // Assumes the binder is a ServiceBinder wrapping an AudioCacheService. Any other binder
        // throws ClassCastException.
        activity.audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).getService();
        // audioCacheServiceBound tracks this binding: true on connect, false on disconnect.
        activity.audioCacheServiceBound = true;
        // Each activity class loads its own cache file. Audio63677 uses a different name.
        activity.audioCacheService.requestLoad(
                "Audio63676_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.audioCacheServiceBound = false;
        activity.cacheRefreshTask = null;
    }
}
