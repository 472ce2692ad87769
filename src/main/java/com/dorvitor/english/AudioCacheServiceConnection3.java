package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection3 implements ServiceConnection
{
    final Audio63642 audio;
    
    AudioCacheServiceConnection3(final Audio63642 audio) {
        this.audio = audio;
    }
    
    /**
     * cacheBound mirrors the connection. Cache state is requested from Audio63642_cache.dat as
     * soon as the service is bound.
     */
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.audio.cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
        this.audio.cacheBound = true;
        this.audio.cacheService.requestLoad("Audio63642_cache.dat");
        Audio63642.isAutoResumeEnabled();
    }
    
    /**
     * cacheService is not cleared here.
     */
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.audio.cacheBound = false;
        this.audio.playlistLoader = null;
        Audio63642.isAutoResumeEnabled();
    }
}
