/*
 * Binds the Audio63452 screen to the audio cache service. On connect it takes the service from the
 * binder, sets cacheServiceConnected and asks the service to load that screen's own cache file.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection28 implements ServiceConnection {

    final Audio63452 audio;

    CacheServiceConnection28(final Audio63452 audio) {
        this.audio = audio;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        final ServiceBinder binder = (ServiceBinder) service;
        audio.cacheService = (AudioCacheService) binder.getService();
        audio.cacheServiceConnected = true;
        // requestLoad is called through the cacheService field, so it has to come after the field
        // is assigned.
        audio.cacheService.requestLoad("Audio63452_cache.dat");

    }

    /**
     * The cache service is cleared and the playlist task is dropped.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        audio.cacheServiceConnected = false;
        audio.playlistTask = null;
    }
}
