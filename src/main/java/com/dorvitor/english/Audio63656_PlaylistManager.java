package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a playlist from a local file, saves the current playlist to a local file, <br>
 * or 'expands' it with the file names, titles, descriptions and track types <br>
 * held in string-array resources.
 */
public class Audio63656_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process and kept after the service is destroyed. Only a
     * successful load, a successful expand or setPlaylist replaces it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStore playlistStorage;
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent. Nothing here clears it, so once set it stays set for this instance.
     */
    private volatile boolean cancelRequested;

    public Audio63656_PlaylistManager() {
        super("Audio63656_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store running while status is SAVING is left alone, so a write already under way is
        // not marked cancelled on destroy.
        if (status != PlaylistStatus.SAVING && playlistStorage != null
                && (playlistStorage.isPending() || playlistStorage.isRunning()))
            playlistStorage.state = TaskState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Handles several types of service request, and broadcasts the result.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent carries no action, so there is nothing to do.
        if (workIntent == null)
            return;
        // request could be to cancel, load, expand or save the playlist.
        String action = workIntent.getAction();
        if ("com.dorvitor.english.Audio63656.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String path = workIntent
                    .getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // Default maximum age for reuse: one day.
            long maxAgeMillisecsToReuse = workIntent.getLongExtra(
                    "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist basicPlaylist = null;
            // A null or empty path goes straight to ERROR_LOADING without creating a store.
            if (path != null && !"".equals(path)) {
                basicPlaylist = loadPlaylist(path, maxAgeMillisecsToReuse);
                // Cancellation is checked only after loadPlaylist returns. If any of the three
                // flags is set, a playlist that did load is dropped and currentPlaylist stays as
                // it was.
                if (cancelRequested
                        || playlistStorage != null && playlistStorage.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                } else if (basicPlaylist == null) {
                    // Could not load the playlist - so broadcast message back to
                    // caller, for the UI to deal with appropriately.
                    Intent i = new Intent();
                    i.setAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    // This carries whatever loadPlaylist last set: STALE, NOT_FOUND,
                    // ERROR_LOADING, or FRESH if getPlaylist gave back null.
                    i.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", path);

                    sendBroadcast(i);
                } else {
                    // Playlist was loaded. Broadcast this to the app, for UI update.
                    if (basicPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist changes only here on a load, so failed or cancelled
                        // loads keep the previous playlist.
                        currentPlaylist = basicPlaylist;
                        i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", path);

                        sendBroadcast(i);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(path, null);
            }
        } else if ("com.dorvitor.english.Audio63656.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // The id is taken before expanding so that every error broadcast below can name
                // the playlist.
                String playlistID = currentPlaylist.getId();
                String path;
                // All four resource ids default to 0 when the extra is absent. The caller must
                // supply ids of string-array resources, because getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve.
                int filesResourceID = workIntent.getIntExtra(
                        "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResourceID = workIntent.getIntExtra(
                        "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResourceID = workIntent.getIntExtra(
                        "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResourceID = workIntent.getIntExtra(
                        "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                path = workIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // A null path passes the empty-string test, so savePlaylist receives it and
                // reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(path) && workIntent.getBooleanExtra(
                        "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Expand the contents of the basic playlist, with details to
                // present to the user.
                // Then optionally save the expanded playlist back to a file.
                Resources resources = null;
                // This is checked before building, so a cancel that arrives while the request is
                // queued skips the expansion.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                } else if (currentPlaylist == null || (resources = getResources()) == null)
                    status = PlaylistStatus.ERROR_EXPANDING;
                else {
                    // The builder is kept in a field so that onStartCommand and onDestroy can
                    // cancel it during build().
                    playlistExpander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
                    if (playlistExpander == null)
                        status = PlaylistStatus.ERROR_EXPANDING;
                    else
                        expandedPlaylist = playlistExpander
                                // build the contents(expand) for the playlist
                                .addTracks(
                                        resources.getStringArray(filesResourceID),
                                        resources.getStringArray(titlesResourceID),
                                        resources.getStringArray(descriptionsResourceID),
                                        resources.getStringArray(trackTypesResourceID)
                                ).build();
                }
                // Cancellation is tested before the result, so a build that was cancelled reports
                // CANCELLED_EXPANDING even if it returned a playlist.
                if (cancelRequested || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                }
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Broadcast to the activity, it can update its UI:
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the current one before saving, so a later
                        // SAVE request writes the expanded form.
                        currentPlaylist = expandedPlaylist;
                        i.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                        sendBroadcast(i);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist sets its own status and sends its own saved or error
                        // broadcast.
                        savePlaylist(expandedPlaylist, path);
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63656.PlaylistManager.action.SAVE".equals(action)) {
            // If no playlist has been loaded yet, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String path = workIntent
                    .getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, path);
        } else if ("com.dorvitor.english.Audio63656.PlaylistManager.action.CANCEL".equals(action)) {
          // No effect here, but cancellation is done elsewhere, within onStartCommand()
        }
    }

    /**
     * Called each time an intent arrives.
     * Cancellation requests are handled here, so they take effect without
     * waiting for the queued work in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // Here, "intercept" this cancellation request, so it has immediate
        // effect:
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.dorvitor.english.Audio63656.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while a LOAD or EXPAND may be running on the worker
                // thread. The flags set here are what those requests check.
                cancelRequested = true;
                if (playlistStorage != null)
                    playlistStorage.state = TaskState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass. onHandleIntent takes no action for
        // it.
        return super.onStartCommand(workIntent, flags, startId);
    }

    /**
     * These helpers read the persisted status, so callers need no reference to the service.
     * Because the preferences outlive the process, the value may come from an earlier run.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * The preferences file name is specific to this class, so its status never mixes with another
     * manager's. A stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus pmStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dorvitor.english.Audio63656.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            pmStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return pmStatus;
    }

    /**
     * Load the basic playlist from a file.
     *
     * @param path                Pathname for file to be loaded from.
     * @param maxReuseAgeMillsecs Maximum age of the saved content; zero or less means any age.
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String path, long maxReuseAgeMillsecs) {
        Playlist loadedPlaylist = null;

        playlistStorage = new PlaylistStore();
        if (playlistStorage == null)
            return null;
        try {
            // The time is taken before load, so time spent reading does not count toward the
            // content's age.
            long currentTimeMillis = System.currentTimeMillis();

            // First phase - pull the file info:
            playlistStorage.load(this, path);

            // Second phase - read the serialized playlist:
            if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                // Example with the one-day default of 86,400,000 ms: a timestamp 2 hours old gives
                // an age of 7,200,000, which is fresh. A timestamp 25 hours old gives 90,000,000,
                // which is stale. A timestamp in the future gives a negative age, which is stale
                // unless the limit is zero or less.
                long ageOfContent = currentTimeMillis
                        - playlistStorage.timestamp;
                if (maxReuseAgeMillsecs <= 0 || (
                        ageOfContent >=0 && ageOfContent <= maxReuseAgeMillsecs)) {
                    // (a negative age is treated as stale)
                    loadedPlaylist = playlistStorage.getPlaylist(this);
                    // FRESH is set even when getPlaylist returns null.
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (playlistStorage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return loadedPlaylist;
    }

    /**
     * Serialize the playlist to a local file.
     *
     * @param playlist The playlist to be serialized.
     * @param path     Pathname for file to be saved as.
     */
    private void savePlaylist(Playlist playlist, String path) {
        // No store is created for a missing playlist or a null or empty path.
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        // Setting SAVING here keeps onDestroy from marking this store cancelled while it writes.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the load store, so a later cancel or onDestroy acts on this one.
        playlistStorage = new PlaylistStore(playlist);
        if (playlistStorage == null)
            return;
        try {
            playlistStorage.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", path);
            sendBroadcast(i);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(path, null);
    }

    static void setPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Update and save status change.
     *
     * @param newStatus Latest state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so that broadcastError reports it. commit() writes synchronously,
        // so the static status helpers see the change as soon as this returns.
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(
                "com.dorvitor.english.Audio63656.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the current status as an error.
     */
    private void broadcastError(String path, String playlistID) {
        Intent i = new Intent();
        i.setAction("com.dorvitor.english.Audio63656.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (path != null)
            i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", path);
        if (playlistID != null)
            i.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(i);
    }
}
