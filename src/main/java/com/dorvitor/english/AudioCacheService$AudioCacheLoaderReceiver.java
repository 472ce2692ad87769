/*
 * Applies the outcome of a background cache load to the shared fields of AudioCacheService. Each
 * action is acted on only when its filename matches service.loadingFile, so results for a file no
 * longer awaited are dropped. A successful load installs the delivered map as the service cache
 * and rebroadcasts the event. Cancel and error leave the current cache and loadedFile untouched.
 * Every handled outcome ends by clearing loading and loadingFile, so a later loadCache for the
 * same name is not refused.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            // A name other than the one in flight is ignored, for example a LOADED for a.dat after
            // loadCache has switched to b.dat.
            if (filename != null && filename.equals(service.loadingFile)) {
                service.loadedFile = filename;

                AudioCacheMap map = intent.getParcelableExtra("com.dorvitor.english.extra.AUDIO_CACHE");
                service.cache = map;

                // The pending file has now been loaded
                if (filename.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // The listener set in onCreate belonged to the replaced map, so the newly
                // installed one needs its own.
                service.cache.setListener(new ReceiverCacheListener(this));
                service.broadcastLoaded(filename);

                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.dorvitor.english.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.dorvitor.english.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
