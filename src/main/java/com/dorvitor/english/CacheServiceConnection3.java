/*
 * Keeps Audio63500's AudioCacheService reference and bound flag in step with the binding. On
 * connect it asks the service to load the screen's own cache file. On disconnect it clears the
 * bound flag and loader but leaves the service reference set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3 implements ServiceConnection {
    private final Audio63500 audio;

    CacheServiceConnection3(Audio63500 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.audioCacheServiceBound = true;
        audio.audioCacheService.requestLoad("Audio63500_cache.dat");
        Audio63500.isFirstRun();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.audioCacheServiceBound = false;
        audio.loader = null;
        Audio63500.isFirstRun();
    }
}
