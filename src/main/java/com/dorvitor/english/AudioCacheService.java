package com.dorvitor.english;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/***
 * A service that manages a data cache that tracks downloaded audio files.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * This value holds the filename of the currently loaded cache file.
     */
    String loadedFile = "";
    /**
     * This value holds the filename of a cache file that is in the process of being saved.
     */
    String savingFile;
    /**
     * This value holds the filename of a cache file that is in the process of being loaded.
     */
    String loadingFile;
    /**
     * This value holds the filename of a cache file that is set to load next. This occurs when
     * a different file is requested while the current one is being saved. The new file is
     * loaded only after the current one has been saved.
     */
    String pendingFile = "";

    /**
     * The current cache object.
     */
    AudioCache cache = new AudioCacheMap();
    /**
     * Flag indicates an operation to save the cache to a file is in progress.
     */
    boolean saving;
    /**
     * Flag indicates an operation to load the cache from a file is in progress.
     */
    boolean loading;
    /**
     * Callback listener object for handling cache events.
     */
    CacheListener listener;

    private final Handler handler = new Handler();
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
    }

    /**
     * Runs once per service instance: it makes sure a usable cache exists, then registers the
     * three result receivers. Their saving/loading state is reset only when a receiver is newly
     * registered.
     */
    @Override
    public void onCreate() {
        // Get a cache object
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // A null cache, or the shared EMPTY one, is replaced with a fresh map before a
            // listener is attached to it.
            cache = new AudioCacheMap();
        }
        // Attach ourselves as listener
        cache.setListener(new ServiceCacheListener(this));

        // Create our broadcast receivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvitor.english.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvitor.english.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvitor.english.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is in the filter, so
            // DEFAULT is listed for senders that tag their broadcasts with it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(this, downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvitor.english.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvitor.english.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(this, saverReceiver, filter);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvitor.english.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvitor.english.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvitor.english.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(this, loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later, the receivers are registered as not exported, so only broadcasts from
     * this app reach them. Older releases use the two-argument form.
     */
    static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so no result handler runs during teardown. Clearing
     * savingFile lets the final save below pass the duplicate-file check in saveCache.
     */
    @Override
    public void onDestroy() {
        // Remove our broadcast receivers
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Before we close, save the current cache to its file
        saveCache(loadedFile);
        if (cache != null) {
            cache.setListener((CacheListener) null);
        }
        cache = null;
    }

    /**
     * The system calls this method when another component wants attach to this service by calling
     * bindService(). It always returns an IBinder, a ServiceBinder in this case.
     *
     * @param intent The intent used to bind to this service.
     *
     * @return ServiceBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder wrapping this service.
        return new ServiceBinder(this);
    }

    /**
     * The system calls this method when the last client unbinds.
     * @param intent The intent used to bind to this service.
     * @return true
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * We can respond to various intent actions depending on how we start this service.
     *
     * @param intent The intent passed in when calling startService().
     * @param flags We don't use this.
     * @param startId We don't use this.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.dorvitor.english.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.dorvitor.english.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file. The same
                // rule applies to LOAD_CACHE.
                filename = "com.dorvitor.english_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.dorvitor.english.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvitor.english.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.dorvitor.english_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.dorvitor.english.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.dorvitor.english.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.dorvitor.english.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvitor.english.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvitor.english.extra.AUTOPLAY", false);
            startDownload(uri, overwrite, autoplay);
        }
        else if (action.equals("com.dorvitor.english.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.dorvitor.english.extra.FROM_URI");
            deleteCachedFile(uri);
        }
        // The system does not recreate the service after killing it unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Switches the cache to another file. With nothing loaded, the file is loaded at once. With a
     * different file loaded, that one is saved first and the new one waits in pendingFile. The
     * saver receiver loads it after SAVED, CANCELLED or ERROR. Asking for the already loaded file
     * only clears the pending request. An empty or null name is ignored.
     */
    public final void requestLoad(String file) {
        if (file == null || file.length() <= 0) return;

        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(file);
        } else {
            // We have an existing, loaded file, so let's make sure it's saved first
            if (!file.equals(loadedFile)) {
                this.pendingFile = file;
                // If this file is already being saved, saveCache returns early. The pending file
                // is still picked up when that save finishes.
                saveCache(loadedFile);
            } else {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Starts an asynchronous save. It is skipped for an empty name, a missing cache, or a file
     * that is already being saved.
     */
    private void saveCache(String file) {
        if (file == null || file.length() <= 0) return;
        if (cache == null) return;
        if (file.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires the cache to be an AudioCacheMap. Any other PlaylistLoader throws
        // ClassCastException here.
        intent.putExtra("com.dorvitor.english.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.dorvitor.english.extra.FILENAME", file);
        // The flags are set before the service starts, so a repeated request for the same file is
        // dropped by the guard above until the saver receiver clears them.
        saving = true;
        savingFile = file;
        startService(intent);
    }

    /**
     * Starts an asynchronous load. The cache object is replaced only when a LOADED broadcast for
     * this same filename arrives. A load already running for the same file is not restarted.
     */
    final void loadCache(String file) {
        if (file == null || file.length() <= 0) return;
        if (cache == null) return;
        if (file.equals(loadingFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvitor.english.extra.FILENAME", file);
        loading = true;
        loadingFile = file;
        startService(intent);

        // Once the pending file's load has started, it is no longer pending.
        if (file.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * This and the delegates below return empty or neutral values when there is no cache, as after
     * onDestroy.
     */
    @Override
    public final CacheItem getItem(String fromURI) {
        return cache != null ? cache.getItem(fromURI) : CacheItem.empty();
    }

    @Override
    public final String getAudioCacheDir() {
        return cache != null ? cache.getAudioCacheDir() : "";
    }

    @Override
    public final boolean isTracked(String fromURI) {
        return cache != null ? cache.isTracked(fromURI) : false;
    }

    @Override
    public final boolean isCached(String fromURI) {
        return cache != null ? cache.isCached(fromURI) : false;
    }

    @Override
    public final CacheState getStatus(String fromURI) {
        return cache != null ? cache.getStatus(fromURI) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromURI) {
        return cache != null ? cache.getFilePath(fromURI) : "";
    }

    @Override
    public final String getFileName(String fromURI) {
        return cache != null ? cache.getFileName(fromURI) : "";
    }

    @Override
    public final String createFilePath(String fromURI) {
        return cache != null ? cache.createFilePath(fromURI) : "";
    }

    @Override
    public final void setPosition(String fromURI, int position) {
        if (cache != null) {
            cache.setPosition(fromURI, position);
        }
    }

    @Override
    public final void setStatus(String fromURI, CacheState status) {
        if (cache != null) {
            cache.setStatus(fromURI, status);
        }
    }

    @Override
    public final void setFilePath(String fromURI, String file) {
        if (cache != null) {
            cache.setFilePath(fromURI, file);
        }
    }

    @Override
    public final void setDownloaded(String fromURI, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromURI, downloaded);
        }
    }

    @Override
    public final void setPositionStatus(
            final String fromURI,
            final int position,
            final CacheState status) {
        if (cache != null) {
            cache.setPositionStatus(fromURI, position, status);
        }
    }

    /**
     * Returns true when the file is already present (announced with ALREADY_IN_CACHE) or when a
     * download was started. Returns false for a missing cache, an empty URI, or caching turned
     * off. The already-cached path does not consult CacheSettings.
     */
    public final boolean startDownload(
        String fromURI,
        boolean overwrite,
        boolean autoPlayOnDownload) {
        if(cache == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }

        // We should check to see if this file was already downloaded and exists in the downloads
        // folder. If it has and the overwrite flag is not set, then we just broadcast out the
        // path to the downloaded file.
        if (!overwrite && cache.isCached(fromURI)) {
            String filePath = cache.getFilePath(fromURI);
            File f = new File(filePath);
            if (f.exists()) {
                cache.setStatus(fromURI, CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.dorvitor.english.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorvitor.english.extra.FROM_URI", fromURI);
                intent.putExtra("com.dorvitor.english.extra.TO_PATH", filePath);
                intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", autoPlayOnDownload);
                sendBroadcast(intent);
                return true;
            }
            // A missing cached file is no longer cached and falls through to a fresh download
            cache.setDownloaded(fromURI, false);
        }

        // Downloads only go ahead while the cache settings allow it
        if (!CacheSettings.isCacheEnabled()) {
           return false;
        }

        // Mark the item queued
        cache.setStatus(fromURI, CacheState.QUEUED);
        // Create the cache directory if it doesn't exist yet
        File dir = new File(cache.getAudioCacheDir());
        // The return value is ignored; mkdirs returns false when the directory already exists.
        dir.mkdirs();
        // Set the file path for the new file we are creating
        String filePath = cache.createFilePath(fromURI);
        cache.setFilePath(fromURI, filePath);

        Intent transferIntent = new Intent(this, com.dorvitor.english.FileDownloader.class);
        transferIntent.putExtra("com.dorvitor.english.extra.FROM_URI", fromURI);
        transferIntent.putExtra("com.dorvitor.english.extra.TO_PATH", cache.getFilePath(fromURI));
        transferIntent.putExtra("com.dorvitor.english.extra.ACCEPT_HEADER", "audio/*");
        transferIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", autoPlayOnDownload);
        // The downloader always receives OVERWRITE false. The overwrite argument only decides
        // whether the cached-file check above is skipped.
        transferIntent.putExtra("com.dorvitor.english.extra.OVERWRITE", false);
        ArrayList<String> unacceptableHeaders = new ArrayList<String>();
        // Responses of type text/html are listed as unacceptable for the download.
        unacceptableHeaders.add("text/html");
        transferIntent.putStringArrayListExtra("com.dorvitor.english.extra.UNACCEPTABLE_MIME_TYPES", unacceptableHeaders);
        this.startService(transferIntent);
        return true;
    }

    /**
     * Cancels the given download if it is in progress.
     * @param fromURI URI string for the given file
     */
    public final void cancelDownload(final String fromURI) {
        if (cache == null || fromURI == null || fromURI.length() <= 0) {
            return;
        }

        CacheState status = cache.getStatus(fromURI);
        if (status == CacheState.QUEUED) {
            // Queued downloads are left as they are
        }
        else if (status == CacheState.DOWNLOADING) {
            Intent intent = new Intent( "com.dorvitor.english.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.dorvitor.english.extra.FROM_URI", fromURI);
            this.startService(intent);
        }
    }

    /**
     * Returns false for a missing cache or URI, caching turned off, or an item not marked cached.
     * Otherwise it returns true, even when the stored path is empty. The delete itself runs
     * asynchronously and reports through DeleteTaskListener.
     */
    public final boolean deleteCachedFile(String fromURI) {
        boolean success = true;
        // Do we have a valid cache reference
        if (cache == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }

        // Deleting only goes ahead while the cache settings allow it
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // Is the given item downloaded
        if (!cache.isCached(fromURI)) {
            return false;
        }

        String filePath = cache.getFilePath(fromURI);
        if (filePath != null && filePath.length() > 0) {
            File f = new File(filePath);
            if (f.exists()) {
                DeleteFileTask task = new DeleteFileTask(new DeleteTaskListener(this, fromURI, filePath));
                task.execute(filePath);
            } else {
                // Just correct the state if we encounter this
                cache.setDownloaded(fromURI, false);
                cache.setStatus(fromURI, CacheState.READY);
            }
        }
        return success;
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    final void broadcastErrorMessage(String fromURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorvitor.english.extra.FILE", fromURI);
        this.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastErrorMessage, this sends an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    final void broadcastStatusChange(String fromURI, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string.
        intent.putExtra("com.dorvitor.english.extra.STATUS", status.name());
        intent.putExtra("com.dorvitor.english.extra.FILE", fromURI);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FROM_URI", fromURI);
        intent.putExtra("com.dorvitor.english.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FROM_URI", fromURI);
        intent.putExtra("com.dorvitor.english.extra.TO_PATH", toPath);
        intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FROM_URI", fromURI);
        intent.putExtra("com.dorvitor.english.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    final void broadcastFileError(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.extra.FILE", filename);
        this.sendBroadcast(intent);
    }
}
