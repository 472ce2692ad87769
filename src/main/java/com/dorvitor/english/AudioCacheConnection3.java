package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection for AudioCacheService.
 * 
 * onServiceConnected():
 *   1. Get cache service instance from binder
 *   2. Mark as bound
 *   3. Request cache index load
 * 
 * onServiceDisconnected():
 *   Mark as unbound and let the activity handle the loss of the cache.
 */
final class AudioCacheConnection3 implements ServiceConnection {

    final Audio63495 activity;

    AudioCacheConnection3(Audio63495 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or a cast throws.
        this.activity.audioCacheService = (AudioCacheService) binder.getService();
        // cacheServiceBound follows the binding: true while connected, false after a disconnect.
        this.activity.cacheServiceBound = true;
        // This file name differs from the one AudioCacheConnectionAlt2 requests.
        this.activity.audioCacheService.requestLoad("Audio63495_cache.dat");
        Audio63495.isCacheLoggingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        this.activity.cacheServiceBound = false;
        // The flag is already false when this handler runs.
        Audio63495.clearPendingLoadTask(this.activity);
        Audio63495.isCacheLoggingEnabled();
    }
}
