/*
 * Connection callbacks for the cache service used by Audio63626: on connect it stores the service,
 * marks it bound and asks it to load the activity's cache file; on disconnect it clears the bound
 * flag and calls releaseCacheService.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CacheDetailServiceConnection implements ServiceConnection {

    private final Audio63626 audio;

    CacheDetailServiceConnection(Audio63626 audio2) { this.audio = audio2; }

    public void onServiceConnected(ComponentName name, IBinder service) {
        audio.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        audio.cacheServiceBound = true;
        audio.cacheService.requestLoad("Audio63626_cache.dat");
        Audio63626.isAutoResumeEnabled();
    }

    public void onServiceDisconnected(ComponentName name) {
        audio.cacheServiceBound = false;
        Audio63626.releaseCacheService(audio);
        Audio63626.isAutoResumeEnabled();
    }
}
