/*
 * On connect it stores the cache service, sets cacheServiceBound and asks the service to load
 * "Audio63678_cache.dat". On disconnect it clears the flag and drops cacheRefreshTask.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection36 implements ServiceConnection {
    final Audio63678 audio;

    CacheServiceConnection36(Audio63678 audio63678) {
        this.audio = audio63678;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        this.audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheServiceBound = true;
        // Runs after the field is set, so the screen already holds the service when loading is
        // requested.
        this.audio.cacheService.requestLoad("Audio63678_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        this.audio.cacheServiceBound = false;
        this.audio.cacheRefreshTask = null;
    }
}
