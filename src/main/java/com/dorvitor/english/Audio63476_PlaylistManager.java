/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, keeps the result in a static current playlist and reports each outcome by broadcast.
 * LOAD reads a stored playlist through PlaylistStore and accepts it only if it is younger than a
 * maximum age. EXPAND rebuilds the current playlist with PlaylistBuilder from four string-array
 * resources and can save it afterwards, while SAVE writes the current playlist back. Each handler
 * records its PlaylistStatus in shared preferences so other components can poll it through the
 * static status checks. A CANCEL request is caught in onStartCommand on the main thread and flags
 * the running work through volatile fields.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63476_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static getter and setter; LOAD and EXPAND
     * replace it on success, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set on this instance; setStatus also copies it to shared preferences, and
     * broadcastError reports it in the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder of the EXPAND request in progress, kept in a field so a CANCEL or onDestroy on the
     * main thread can call cancel on it while the worker thread builds.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Store used by the latest load or save; cancellation sets its state to CANCELLED directly
     * from the main thread.
     */
    private volatile PlaylistStore store;
    /**
     * Set to true only by a CANCEL request, and nothing in this class resets it, so once set every
     * later LOAD or EXPAND on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status checks read shared preferences rather than the instance field, so callers need only a
     * ContextWrapper and see the last status stored, even when no service instance exists.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return Audio63476_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus readStatus = Audio63476_PlaylistManager.readStatus(wrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus readStatus = Audio63476_PlaylistManager.readStatus(wrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status was ever stored; a stored name must match a
        // PlaylistStatus constant for valueOf to accept it.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63476.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    //<editor-fold desc="Intent Service Helper Methods">
    private void broadcastError(final String fileName, final String playlistId) {
        // The error broadcast carries the current status as its reason, so setStatus must run
        // before this; the file name and playlist id extras are added only when non-null, so
        // receivers must allow for their absence.
        final Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.ERROR");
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
     * Returns the stored playlist only when loading succeeds and it is fresh, otherwise null with
     * the reason left in status. With the default maxAgeMillis of 86400000, a file written 3600000
     * ms earlier has age 3600000 and is FRESH, while one written 90000000 ms earlier is STALE; a
     * maxAgeMillis of 0 or below accepts any age.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // A new store per call, assigned to the field before loading so a CANCEL arriving during
        // load can mark it.
        this.store = new PlaylistStore();
        if (this.store != null) {
            try {
                // Taken before load, so the time spent reading does not count towards the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.store.load(this, fileName);
                // A cancelled store yields null and leaves the status at LOADING; a failed one
                // yields null and ERROR_LOADING.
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
     * A null playlist, a null or empty file name, or an IOException from save all fall through to
     * ERROR_SAVING and an error broadcast with the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see a store whose save is under way; onDestroy
            // leaves it alone while status is SAVING.
            this.store = new PlaylistStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, fileName);
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                    this.sendBroadcast(intent);
                    // Returning here is what skips the shared ERROR_SAVING path below.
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
     * The field is updated first, then the name is stored under STATUS; commit writes
     * synchronously, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dorvitor.english.Audio63476.PlaylistManager", MODE_PRIVATE);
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

    public Audio63476_PlaylistManager() {
        // The name passed to super labels the worker thread that runs onHandleIntent.
        super("Audio63476_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is not marked cancelled, so only a pending or running
        // load is stopped this way.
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
            if ("com.dorvitor.english.Audio63476.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before the file name is checked, so status shows LOADING for the whole
                // request.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                if (fileName != null && !"".equals(fileName)) {
                    // Without the extra the maximum age is 86400000 ms, which is one day.
                    Playlist playlist = this.loadPlaylist(fileName, intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
                    // Cancellation wins over any result: even a playlist loaded before the CANCEL
                    // arrived is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist; it also becomes the source for a later EXPAND or
                            // SAVE.
                            this.currentPlaylist = playlist;
                            loadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", this.status.name());
                        notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    // A null or empty file name is an error reported without creating a store.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                }
            }
            else if ("com.dorvitor.english.Audio63476.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the static currentPlaylist holds when this intent is
                // handled.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.getId();
                    // Each extra names a string-array resource, and the four ids default to 0 when
                    // absent.
                    final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // A missing FILENAME still lets this be true, because "".equals(null) is
                    // false; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    // An earlier CANCEL stops the request here, before any resources are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, source.getId());
                        return;
                    }
                    else if (source != null) {
                        final Resources resources = this.getResources();
                        expanded = null;
                        if (resources != null) {
                            // Assigned to the field before building so a CANCEL during addTracks
                            // or build can reach it; the new playlist keeps the source id, name
                            // and description.
                            this.expander = new PlaylistBuilder(source.getId(), source.getName());
                            expanded = ((this.expander != null) ? this.expander.setDescription(source.getDescription()).addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build() : null);
                        }
                    }
                    // Checked again after building because a CANCEL can arrive while the builder
                    // runs; a cancelled result is discarded even if build returned a playlist.
                    if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast and before any save, so the broadcast
                            // and the saved playlist are the same one.
                            this.currentPlaylist = expanded;
                            expandedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                            sendBroadcast(expandedIntent);
                        }
                        // Saving runs within the same request, moving status from EXPANDED to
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
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither file name nor playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.dorvitor.english.Audio63476.PlaylistManager.action.SAVE".equals(action)) {
                // Stored here as well because savePlaylist sets SAVING only after its argument
                // checks pass.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(this.currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            }
            else {
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so cancellation takes effect while
        // the worker is busy with an earlier request instead of waiting behind it.
        if (intent != null && "com.dorvitor.english.Audio63476.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                // Unlike onDestroy, this marks the store cancelled even while it is saving.
                this.store.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the system to destroy the service, which leads to onDestroy.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent matches no action
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
    //</editor-fold>
}
