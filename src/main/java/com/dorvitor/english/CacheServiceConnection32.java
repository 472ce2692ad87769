package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On connect, loads the cache index from the named file. On disconnect, clears playbackRequested
 * and hands off to onServiceLost.
 */
final class CacheServiceConnection32 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        // Set before loadIndex runs.
        activity.playbackRequested = true;
        activity.audioCacheService.loadIndex("Audio63669_cache.dat");
        AudioPlayer.getSelectedIndex();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.playbackRequested = false;
        AudioPlayer.onServiceLost(activity);
        AudioPlayer.getSelectedIndex();
    }

    CacheServiceConnection32(AudioPlayer activity) {
        this.activity = activity;
    }

    final AudioPlayer activity;
}
