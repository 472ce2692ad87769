/*
 * Connection callbacks for the cache service that an Audio63496 activity binds. On connect, the
 * service is taken from the ServiceBinder and stored on the activity, and it is asked to load that
 * activity's own cache file. On disconnect, the bound flag is cleared and the activity's playlist
 * load task is dropped.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds AudioCacheService for Audio63496; cacheServiceBound mirrors the connection.
 */
final class AudioCacheConnectionAlt2 implements ServiceConnection {

    final Audio63496 activity;

    AudioCacheConnectionAlt2(Audio63496 audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The cast assumes the bound service hands back a ServiceBinder; any other binder throws
        // ClassCastException here.
        ServiceBinder binder = (ServiceBinder) service;
        this.activity.audioCacheService = (AudioCacheService) binder.getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.requestLoad("Audio63496_cache.dat");
        Audio63496.isCacheLoggingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        this.activity.cacheServiceBound = false;
        Audio63496.clearPlaylistLoadTask(this.activity);
        Audio63496.isCacheLoggingEnabled();
    }
}
