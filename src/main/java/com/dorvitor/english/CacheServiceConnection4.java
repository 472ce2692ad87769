package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Cache service connection callback. If the service is on line
 * this callback is called when the binding is complete.
 *
 */

final class CacheServiceConnection4 implements ServiceConnection {

    final Audio63502 activity;

    CacheServiceConnection4(Audio63502 ma) {
        activity = ma;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast assumes the binder is a ServiceBinder holding an AudioCacheService.
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        activity.serviceBound = true;
        // Load the cache file
        activity.audioCacheService.requestLoad("Audio63502_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioCacheService keeps its reference here. The activity learns of the loss through
        // onServiceLost.
        activity.serviceBound = false;
        // Let Activity know service is offline.
        Audio63502.onServiceLost(activity);
    }

}
