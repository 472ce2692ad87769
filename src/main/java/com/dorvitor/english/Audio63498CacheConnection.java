package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63498CacheConnection implements ServiceConnection {

    final Audio63498 activity;

    Audio63498CacheConnection(final Audio63498 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName className,
                                         final IBinder service) {
        activity.audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).getService();

        // audioCacheServiceBound tracks only the cache service; the player connection uses
        // serviceConnected.
        activity.audioCacheServiceBound = true;

        // Load the cache state from this screen's file.
        activity.audioCacheService.requestLoad("Audio63498_cache.dat");
    }

    /**
     * Clears the bound flag and drops the list loader.
     */
    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.audioCacheServiceBound = false;
        Audio63498.clearListLoader(activity);
    }

}
