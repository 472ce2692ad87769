package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds AudioCacheService for AudioPlayerThree; audioCacheBound mirrors the connection.
 */
final class AudioCacheConnectionAlt2 implements ServiceConnection {

    final AudioPlayerThree activity;

    AudioCacheConnectionAlt2(AudioPlayerThree audio) {
        this.activity = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        this.activity.audioCacheService = (AudioCacheService) binder.getService();
        this.activity.audioCacheBound = true;
        // The index file name differs from the one AudioCacheConnection3 requests.
        this.activity.audioCacheService.requestLoad("Audio63496_cache.dat");
        AudioPlayerThree.getStartPosition();
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg) {
        this.activity.audioCacheBound = false;
        // The flag is already false when this handler runs.
        AudioPlayerThree.onCacheDisconnected(this.activity);
        AudioPlayerThree.getStartPosition();
    }
}
