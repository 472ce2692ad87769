/*
 * Stores the bound cache service and a bound flag on the activity when the binding connects, and
 * clears that flag and the activity's cache task when it disconnects.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds to {@link AudioCacheService} and requests loading of its saved state. */
final class CacheServiceConnection24 implements ServiceConnection {
    final Audio63658 activity;

    CacheServiceConnection24(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder is cast to ServiceBinder, so the bound service has to hand out a binder of
        // that type.
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.audioCacheBound = true;
        // The load is requested through the field that was just set, so it has to come after the
        // assignment above.
        this.activity.audioCacheService.requestLoad("Audio63658_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.audioCacheBound = false;
        this.activity.cacheTask = null;
    }
}
