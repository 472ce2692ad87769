/*
 * Keeps Audio63501's AudioCacheService reference and bound flag in step with the binding. On
 * connect it asks the service to load the screen's own cache file. On disconnect it clears the
 * bound flag and cacheStateRefreshTask but leaves the service reference set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionAlt implements ServiceConnection {
    private final Audio63501 audio;

    CacheServiceConnectionAlt(Audio63501 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.audioCacheServiceBound = true;
        audio.audioCacheService.requestLoad("Audio63501_cache.dat");
        Audio63501.isInfoDialogAllowed();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.audioCacheServiceBound = false;
        audio.cacheStateRefreshTask = null;
        Audio63501.isInfoDialogAllowed();
    }
}
