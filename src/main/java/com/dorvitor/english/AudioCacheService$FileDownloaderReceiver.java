/*
 * Mirrors download progress into the service's cache entries and relays it to the app. Every
 * branch reads the source URI and acts only when it is non-empty and tracked by service.cache, so
 * events for unknown items change nothing. Downloading and downloaded events set the item's status
 * and rebroadcast with the destination path. Cancellation only sets the status. Errors set the
 * status and broadcast either the supplied message or a bare error.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/***
 * Broadcast receiver for receiving messages from the download service. When it receives a given
 * message, it updates the state of the tracked item in the cache and passes the event on
 * as a broadcast of its own.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        // Get a reference to our parent service
        this.service = service;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Download is still in progress
        if("com.dorvitor.english.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fileURI = intent.getStringExtra("com.dorvitor.english.extra.FROM_URI");
            if (fileURI != null && fileURI.length() > 0 && service.cache.isTracked(fileURI)) {
                // TO_PATH is passed on as received, even if it is absent.
                String fileDest = intent.getStringExtra("com.dorvitor.english.extra.TO_PATH");
                service.cache.setStatus(fileURI, CacheState.DOWNLOADING);
                service.broadcastDownloading(fileURI, fileDest);
            }
        }

        if ("com.dorvitor.english.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fileURI = intent.getStringExtra("com.dorvitor.english.extra.FROM_URI");
            if (fileURI != null && fileURI.length() > 0 && service.cache.isTracked(fileURI)) {
                String fileDest = intent.getStringExtra("com.dorvitor.english.extra.TO_PATH");
                // Both the downloaded flag and the status are set; startDownload later checks
                // isCached before reusing the file instead of downloading it again.
                service.cache.setDownloaded(fileURI, true);
                service.cache.setStatus(fileURI, CacheState.DOWNLOADED);
                // A missing autoplay extra defaults to false; the value is copied into the relayed
                // DOWNLOADED broadcast.
                boolean autoplay = intent.getBooleanExtra("com.dorvitor.english.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fileURI, fileDest, autoplay);
            }
        }
        else if ("com.dorvitor.english.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fileURI = intent.getStringExtra("com.dorvitor.english.extra.FROM_URI");
            if (fileURI != null && fileURI.length() > 0 && service.cache.isTracked(fileURI)) {
                // No broadcast is sent from here for a cancellation; only the stored status
                // changes.
                service.cache.setStatus(fileURI, CacheState.CANCELLED);
            }
        }
        else if ("com.dorvitor.english.FileDownloader.broadcast.ERROR".equals(action)) {
            String fileURI = intent.getStringExtra("com.dorvitor.english.extra.FROM_URI");
            if (fileURI != null && fileURI.length() > 0 && service.cache.isTracked(fileURI)) {
                service.cache.setStatus(fileURI, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // A non-empty message goes out in the FILE extra of the ERROR broadcast; an absent
                // or empty one leads to broadcastError, whose FILE extra is empty.
                if (errorMessage != null && errorMessage.length() > 0) {
                    service.broadcastFileError(errorMessage);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
}
