/*
 * Hands the bound cache service to the activity and keeps the activity's bound flag in step with
 * the connection. On connect it also asks the service to load the saved cache state from a named
 * file.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Audio63499 activity;

    CacheServiceConnection2(final Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className,
                                         final IBinder service) {
        activity.audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).getService();

        activity.bound = true;

        // Load the cache state from its file.
        activity.audioCacheService.requestLoad("Audio63499_cache.dat");

        activity.getRestoredLoopMode();

    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.bound = false;
        // With the service cleared, the cache refresh task's null check makes it skip all work
        // until the next connection.
        activity.audioCacheService = null;
        activity.getRestoredLoopMode();
    }

}
