package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and starts loading this activity's cache file as soon as the connection
 * exists.
 */
final class CacheServiceConnectionSecondary implements ServiceConnection {
    final Audio63475 activity;

    CacheServiceConnectionSecondary(Audio63475 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.ready = true;

        this.activity.cacheService.requestLoad("Audio63475_cache.dat");

        Audio63475.getPlaybackMode();
    }

    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before the activity is notified, so its handler runs with ready
        // already false.
        this.activity.ready = false;
        this.activity.onCacheServiceDisconnected();
        Audio63475.getPlaybackMode();
    }
}
