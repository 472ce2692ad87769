/*
 * Hooks Audio63489 up to the audio cache service. The file name passed to requestLoad differs from
 * the one used for Audio63488, so each activity loads its own cache.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, stores the cache service, sets cacheServiceBound and loads this activity's cache
 * file. Disconnect clears both.
 */
final class CacheServiceConnectionAlt5 implements ServiceConnection {

    CacheServiceConnectionAlt5(Audio63489 audio63489) {
        super();
        activity = audio63489;
    }

    @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
        // Both casts must hold: the binder must be a ServiceBinder and its service an
        // AudioCacheService, or ClassCastException is thrown.
        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        activity.cacheServiceBound = true;
        activity.audioCacheService.requestLoad("Audio63489_cache.dat");
    }

    @Override
  public final void onServiceDisconnected(ComponentName name) {
        activity.cacheServiceBound = false;
        Audio63489.clearCacheConnection(activity);
    }

    final Audio63489 activity;
}
