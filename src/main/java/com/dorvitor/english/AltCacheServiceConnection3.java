/*
 * Connects an Audio63664 screen to the cache service. On connect it takes the service from the
 * binder, marks it bound and asks it to load the saved cache file. On disconnect it clears the
 * bound flag and then calls clearPendingRequest.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection3 implements ServiceConnection {

    final Audio63664 audio;

    AltCacheServiceConnection3(final Audio63664 a) { audio = a; }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
    {
        // The cast assumes the binder is a ServiceBinder whose getService returns an
        // AudioCacheService; any other binder throws ClassCastException.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
        audio.cacheServiceBound = true;

        // Load saved cache data:
        audio.audioCacheService.requestLoad("Audio63664_cache.dat");

    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        // On disconnect the flag drops first, then clearPendingRequest runs.
        audio.cacheServiceBound = false;

        Audio63664.clearPendingRequest(audio);

    }

}
