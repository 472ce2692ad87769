/*
 * Keeps Audio63634's cache-service fields in step with the binding: they are set on connect and
 * cleared on disconnect, and once connected a load of the screen's own cache file is requested.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio63634 to AudioCacheService, which then loads the screen's cache file.
 */
final class Audio63634CacheConnection implements ServiceConnection {

    final Audio63634 activity;

    Audio63634CacheConnection(Audio63634 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or these casts throw.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.cacheBound = true;
        activity.audioCacheService.requestLoad("Audio63634_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.cacheBound = false;
        activity.audioCacheService = null;
    }

}
