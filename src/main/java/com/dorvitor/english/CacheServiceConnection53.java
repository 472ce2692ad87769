package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and asks it to load its state file.
 */
final class CacheServiceConnection53 implements ServiceConnection {
    final Audio63485 audio;

    CacheServiceConnection53(Audio63485 audio) {
        this.audio = audio;
    }

    /**
     * cacheServiceBound is set before the cache load is requested.
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // Being a Service we know the concrete class here
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                .getService();

        // Ready service for use
        audio.cacheServiceBound = true;

        // Load the cache DB
        audio.audioCacheService.requestLoad("Audio63485_cache.dat");

    }

    /**
     * On an unexpected disconnect, the playlist load task is dropped along with
     * cacheServiceBound.
     */
    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected.
        audio.cacheServiceBound = false;

        // Drop the playlist load task
        audio.playlistLoadTask = null;

    }
}
