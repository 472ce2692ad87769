package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for cache service binding in Audio63677.
 * Captures activity reference.
 */
final class CacheServiceConnectionAlt2 implements ServiceConnection {
    final Audio63677 activity;
    
    CacheServiceConnectionAlt2(Audio63677 act) {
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
        // Each activity class loads its own cache file. Audio63676 uses a different name.
        activity.audioCacheService.requestLoad(
                "Audio63677_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.audioCacheServiceBound = false;
        activity.backgroundTask = null;
    }
}
