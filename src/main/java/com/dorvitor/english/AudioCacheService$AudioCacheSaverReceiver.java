/*
 * Applies the outcome of a background cache save, then starts any load that was waiting on it.
 * Each action is acted on only when its filename matches service.savingFile. Saved, cancelled and
 * error outcomes all rebroadcast and clear saving and savingFile. Each then calls loadCache on a
 * non-empty pendingFile, so a switch queued by requestLoad goes ahead whatever the save result.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            // Comparing with savingFile drops reports for a save that is no longer the tracked
            // one.
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastSaved(filename);
                service.saving = false;
                // Clearing savingFile lets saveCache accept the same name again, since saveCache
                // returns early when the name equals savingFile.
                service.savingFile = "";
                // Example: requestLoad("b.dat") while a.dat is loaded sets pendingFile to b.dat
                // and saves a.dat; this branch then loads b.dat.
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.dorvitor.english.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastCancelled(filename);
                service.saving = false;
                service.savingFile = "";
                // Go ahead and load the pending file if we have one
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.dorvitor.english.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }
    }
}
