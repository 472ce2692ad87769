/*
 * Ties an Audio63475 screen to the AudioCacheService: on connect it keeps the service, marks the
 * screen ready and requests the screen's own cache file; on disconnect it clears ready and the
 * screen's playlist task.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionSecondary2 implements ServiceConnection {
    final Audio63475 activity;

    CacheServiceConnectionSecondary2(Audio63475 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder wrapping an AudioCacheService, or this cast throws.
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.activity.ready = true;

        this.activity.cacheService.requestLoad("Audio63475_cache.dat");

    }

    public final void onServiceDisconnected(ComponentName name) {
        this.activity.ready = false;
        this.activity.playlistTask = null;
    }
}
