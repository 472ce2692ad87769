/*
 * Serves playlist LOAD, EXPAND and SAVE requests sequentially, shares the resulting playlist
 * through a static field and announces every outcome with a broadcast. Loading goes through
 * PlaylistStore and rejects a stored playlist older than a given age. Expanding copies the current
 * playlist's id, name and description into a PlaylistBuilder, adds tracks from four string-array
 * resources and may save the result, while saving writes the current playlist to a named file.
 * Status changes are persisted in shared preferences so any context can query them through the
 * static checks. CANCEL is intercepted on the main thread in onStartCommand and signalled to the
 * worker through volatile fields.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63477_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND overwrite it on success,
     * and EXPAND and SAVE use it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Current status of this instance; setStatus mirrors it into shared preferences and
     * broadcastError sends it as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held so that CANCEL or onDestroy, running on the main thread, can cancel the builder while
     * the worker thread is still building.
     */
    private volatile PlaylistBuilder expander;
    /**
     * The store of the most recent load or save; cancellation writes CANCELLED into its state from
     * the main thread.
     */
    private volatile PlaylistStore store;
    /**
     * Only a CANCEL request sets this, always to true, and no code here clears it, so afterwards
     * each LOAD or EXPAND on this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status instead of the field, so it needs only a ContextWrapper and
     * returns the last stored value even when the service is not running.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return Audio63477_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus readStatus = Audio63477_PlaylistManager.readStatus(wrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus readStatus = Audio63477_PlaylistManager.readStatus(wrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // With no STATUS entry the result is UNKNOWN; any stored string must be the name of a
        // PlaylistStatus constant for valueOf to accept it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63477.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    //<editor-fold desc="Intent Service Helper Methods">
    private void broadcastError(final String fileName, final String playlistId) {
        // The STATUS extra is taken from the field, so callers set the error status first;
        // FILENAME and PLAYLIST_ID are included only when non-null.
        final Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Yields a playlist only for a successful, fresh load and null in every other case, with
     * status telling why. Example with maxAgeMillis 86400000: a timestamp 1000 ms before the
     * request gives age 1000 and FRESH, a timestamp 100000000 ms before gives STALE; any
     * maxAgeMillis of 0 or less skips the age check.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a CANCEL during reading can mark this
        // store.
        this.store = new PlaylistStore();
        if (this.store != null) {
            try {
                // Read before loading, so the age ignores how long the read itself takes.
                final long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, fileName);
                // A cancelled store gives null and keeps the status at LOADING; a failed one gives
                // null and ERROR_LOADING.
                if (!this.store.isCancelled() && !this.store.isFailed()) {
                    final long age = currentTimeMillis - this.store.timestamp;
                    // A negative age or one beyond the limit marks the stored playlist as stale
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.store.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (this.store.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Succeeds only with a non-null playlist, a non-empty file name and no IOException; otherwise
     * it ends with ERROR_SAVING and an error broadcast that includes the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Placed in the field so onDestroy sees it; onDestroy does not cancel it while status
            // is SAVING.
            this.store = new PlaylistStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(intent);
                    // This return is what keeps a successful save off the ERROR_SAVING path below.
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Sets the field, then persists the name under STATUS; commit finishes the write before
     * returning, so the value is stored before any following broadcast goes out.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvitor.english.Audio63477.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    //</editor-fold>
    //<editor-fold desc="Life Cycle Methods">

    public Audio63477_PlaylistManager() {
        // The name handed to super is used for the worker thread that runs onHandleIntent.
        super("Audio63477_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is pending or running is marked cancelled, except during SAVING, so only
        // loads are interrupted here.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63477.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the file name is validated, so LOADING is visible for the full
                // request.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                if (fileName != null && !"".equals(fileName)) {
                    // When the extra is absent the maximum age defaults to 86400000 ms, which is
                    // 24 hours.
                    Playlist playlist = this.loadPlaylist(fileName, intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // Any cancellation overrides the result, so a playlist already loaded is
                    // discarded and CANCELLED_LOADING is reported.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Assigned before broadcasting so a receiver calling
                            // getCurrentPlaylist sees this playlist; later EXPAND and SAVE
                            // requests start from it.
                            this.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The reason is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // A null or empty name fails at once, without any store being created.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.dorvitor.english.Audio63477.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The source is whatever currentPlaylist holds at the moment this intent is
                // processed.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.getId();
                    // Each id refers to a string-array resource; any id not supplied becomes 0.
                    final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // True even when FILENAME is absent, because "".equals(null) is false;
                    // savePlaylist then refuses the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // A CANCEL received earlier ends the request before resources are touched.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.getId());
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            // Stored before building so a CANCEL during addTracks or build can
                            // reach it; the copy keeps the source's id, name and description.
                            this.expander = new PlaylistBuilder(source.getId(), source.getName());
                            expanded = ((this.expander != null) ? this.expander.setDescription(source.getDescription()).addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build() : null);
                        }
                    }
                    // Repeated after building since a CANCEL may arrive mid-build; in that case
                    // any built playlist is thrown away.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Updated ahead of the broadcast and the optional save, so both see
                            // the expanded playlist.
                            this.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // The save happens within this request, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist means nothing to expand, so the error broadcast has no
                    // file name and no playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dorvitor.english.Audio63477.PlaylistManager.action.SAVE".equals(action)) {
                // Set here too because savePlaylist only sets SAVING once its checks pass.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(this.currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            }
            else {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent joins the queue, so CANCEL
        // reaches a request in progress instead of waiting for it to finish.
        if (intent != null && "com.dorvitor.english.Audio63477.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                // In contrast to onDestroy, a store in the middle of saving is marked cancelled as
                // well.
                this.store.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf requests that the service be destroyed, which in turn runs onDestroy.
            this.stopSelf();
        }
        // The CANCEL intent is still handed to super and queued, and onHandleIntent then finds no
        // matching action for it.
        return super.onStartCommand(intent, flags, startId);
    }
    //</editor-fold>
}
