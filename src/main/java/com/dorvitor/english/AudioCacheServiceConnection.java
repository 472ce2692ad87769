/*
 * Handles binding to the cache service for one Audio63628 activity: connecting stores the service,
 * marks it bound and asks it to load a fixed cache file; disconnecting clears the bound flag and
 * the activity's load task.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio63628 activity;

    AudioCacheServiceConnection(Audio63628 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // Throws ClassCastException unless the binder is a ServiceBinder that holds an
        // AudioCacheService.
        this.activity.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.activity.audioCacheServiceBound = true;
        this.activity.cacheService.requestLoad("Audio63628_cache.dat");
        Audio63628.isEnabledFlag();
    }

    /**
     * The flag is cleared before clearLoadTask and isEnabledFlag run.
     */
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.audioCacheServiceBound = false;
        Audio63628.clearLoadTask(this.activity);
        Audio63628.isEnabledFlag();
    }
}
