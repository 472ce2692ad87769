/*
 * Receives the cache service when the activity binds to it, stores it on the activity and asks it
 * to load the saved cache state from this activity's own data file; on disconnect it clears the
 * bound flag and drops the playlist load task.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {
    final Audio63636 activity;

    AltCacheServiceConnection(Audio63636 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName arg0, IBinder service) {
        // Grab service object
        ServiceBinder binder = (ServiceBinder)service;
        // The cast assumes the binder is the cache service's ServiceBinder; any other binder type
        // throws ClassCastException.
        activity.audioCacheService = (AudioCacheService)binder.getService();

        // Restore saved cache state
        activity.cacheBound = true;
        activity.audioCacheService.requestLoad("Audio63636_cache.dat");

        Audio63636.isAutoResumeEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        activity.cacheBound = false;
        activity.playlistLoadTask = null;

        Audio63636.isAutoResumeEnabled();
    }
}
