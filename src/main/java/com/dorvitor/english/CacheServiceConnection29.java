package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection29 implements ServiceConnection {

    final Audio63665 audio;

    CacheServiceConnection29(final Audio63665 audio) {
        this.audio = audio;
    }

    /**
     * Requests this screen's cache file on connect; cacheServiceBound is true from connect until
     * disconnect.
     */
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        final ServiceBinder binder = (ServiceBinder) service;
        audio.audioCacheService = (AudioCacheService) binder.getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.requestLoad("Audio63665_cache.dat");

    }

    /**
     * cacheServiceBound is cleared before clearPlaylistLoader runs.
     */
    public final void onServiceDisconnected(final ComponentName name) {
        audio.cacheServiceBound = false;
        Audio63665.clearPlaylistLoader(audio);

    }
}
