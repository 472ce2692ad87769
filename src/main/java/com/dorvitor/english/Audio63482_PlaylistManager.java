package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time on the IntentService worker thread, in arrival order. CANCEL is the
 * exception: onStartCommand acts on it on the main thread before it is queued. The load, expand
 * and save outcomes are reported only through broadcasts and the persisted status.
 */
public class Audio63482_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist is shared by every instance of this service and stays set after the
     * service stops, for as long as the process lives.
     */
    private static Playlist currentPlaylist;

    private volatile boolean cancelRequested; // allows cancel by user
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Running instances of PlaylistStore & PlaylistBuilder get references here
     * so they can be cancel()-ed when this service is stopped
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistBuilder expander;

    public Audio63482_PlaylistManager() {
        super("Audio63482_PlaylistManager");
    }

    /************ static methods for accessing Playlist *************/

    static Playlist getPlaylist () {
        return currentPlaylist;
    }

    /************** private load & save methods *************/

    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        Playlist loaded = null;

        storage = new PlaylistStore();
        if (null != storage) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the playlist's age.
                long loadingTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);

                // This returns early. A failed load sets ERROR_LOADING; a cancelled load leaves
                // the status to the caller.
                if (storage.isCancelled() || storage.isFailed()) { // cancelled or failed
                    if (!storage.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with the default maxAgeMillis of 86400000 (24 h), a file saved 25 h
                // before loading is STALE and the method returns null.
                long ageMillis = loadingTimeMillis - storage.timestamp;
                // && binds tighter than ||. A maxAgeMillis of zero or less accepts any age. A
                // negative age, meaning storage.timestamp is later than now, counts as STALE.
                if (maxAgeMillis <= 0 || ageMillis >= 0 && ageMillis <= maxAgeMillis) {
                    loaded = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    static void setPlaylist (Playlist fromBuilder) {
        currentPlaylist = fromBuilder;
    }

    private void savePlaylist (Playlist playlist, String filename) {
        // A null or empty playlist or filename is rejected before any store is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set again here because a save after EXPAND arrives with the status at
        // EXPANDED. onDestroy relies on SAVING to leave the store running.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the load store, so onDestroy and CANCEL act on the save store from now on.
        storage = new PlaylistStore(playlist);

        if (null == storage) // should never happen
            return;

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast PLAYLIST_SAVED
            Intent broadcast = new Intent();
            broadcast.setAction(
                    "com.dorvitor.english.Audio63482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(
                    "com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcast); // send to activities
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Persists the PlaylistStatus argument in a SharedPreferences file.
     * This makes the status available to the static status queries.
     *
     * @param status indicates what the Playlist service is currently doing
     */
    private void setStatus (PlaylistStatus status) {
        // The field is set first because broadcastError copies it into the STATUS extra.
        this.status = status;
        SharedPreferences statusKeeper =
                getSharedPreferences("com.dorvitor.english.Audio63482.PlaylistManager", MODE_PRIVATE);
        if (null != statusKeeper) {
            SharedPreferences.Editor editor = statusKeeper.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is on disk before the broadcast
                // that follows. This lets other components read it through getStatus.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String playlistId) {

        // broadcast ERROR
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.dorvitor.english.Audio63482.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, or the extra reports the previous status.
        broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS",
                status.name());

        if (null != filename) {
            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (null != playlistId) {
            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(broadcast); // send to activities
    }

    /*********** static status queries ***************/
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
    }
    /**
     * Returns true iff the Playlist service is loading OR expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }
    /**
     * Returns UNKNOWN if no status has been stored yet. The preferences file name is specific to
     * this class, so each manager keeps its own status.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        SharedPreferences statusKeeper =
                contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63482.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        if (statusKeeper != null) {
            if (statusKeeper.contains("STATUS")) {
                String statusName = statusKeeper.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /*********** lifecycle methods ***********/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels file loading and expansion after service has been stopped.
     */
    @Override
    public void onDestroy() {

        /*
         * If a storage or expander object is running, they are cancelled.
         * If no such object is running, then I assume it has finished
         * and I don't set the current playlist's state to cancelled.
         */

        // cancel a running load, but not a save
        if (null != storage && status != PlaylistStatus.SAVING) {
            // A store is left alone while saving so the file is written in full. A load store is
            // marked CANCELLED so loadPlaylist reports null.
            if (storage.isRunning() || storage.isPending()) {
                storage.state = TaskState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles requests received as Intents by the service.
     * The intent action specifies the request--"load", "expand" or "save" the playlist.
     * For a load request, filter values identify the file from which the
     * Playlist should be reloaded.
     * For a save request, filter values identify the file to which the
     * playlist should be saved.
     *
     * @param intent sent by host activity
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63482.PlaylistManager.action.LOAD".equals(action)) {
            Playlist loadedPlaylist = null;

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // If the caller gives no age, a file older than 86400000 ms (24 h) is treated as
            // stale.
            long maxAgeMillis = intent.getLongExtra(
                    "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
            );

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // The cancel checks must come before the null check, because a cancelled load also
            // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
            if (cancelRequested || storage != null && storage.isCancelled() ||
                    expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (null == loadedPlaylist) {

                // broadcast PLAYLIST_NOT_LOADED
                Intent broadcast = new Intent();
                broadcast.setAction(
                        "com.dorvitor.english.Audio63482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast); // send to activities
            } else {

                if (null != loadedPlaylist) {
                    // broadcast PLAYLIST_LOADED
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dorvitor.english.Audio63482.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is set before the broadcast so receivers that call getPlaylist
                    // see the new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast); // send to activities
                }
            }
        }
        else if ("com.dorvitor.english.Audio63482.PlaylistManager.action.EXPAND".equals(action)) {

            // The status is set before any early return so isExpanding is true for the whole
            // request.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expanded = null, basePlaylist = currentPlaylist;

            if (basePlaylist == null) // this expand action is pointless; we have no base playlist
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,null);
                return;
            }

            String baseId = basePlaylist.getId();
            // get other parameters needed to expand playlist

            int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
            // Each array id defaults to 0 when its extra is missing. getStringArray throws for id
            // 0, so all four extras are needed.
            int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // filename is used to save expanded playlist if param is set, else ignored
            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // !"".equals(null) is true, so a null filename still reads the flag. savePlaylist then
            // rejects it with ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                        "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // This catches a CANCEL that arrived before the build started.
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,baseId);
                return;
            }
            else if (basePlaylist != null) {

                Resources resources = getResources();

                if (null != resources) {

                    expander = new PlaylistBuilder(basePlaylist.getId(), basePlaylist.getName());
                    if (null != expander) {

                        String files[], titles[], descrs[], trackTypes[];
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descrs = resources.getStringArray(descrsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);

                        expanded = expander
                                        .setDescription(basePlaylist.getDescription())
                                        .addTracks(files, titles, descrs, trackTypes)
                                        .build();
                    }
                }
            }

            // This catches a cancel that arrived while the builder was running, after the earlier
            // cancelRequested check.
            if (cancelRequested || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseId);
            }
            else if (expanded != null) {

                setStatus(PlaylistStatus.EXPANDED);

                if (null != expanded) {

                    // broadcast PLAYLIST_EXPANDED
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.dorvitor.english.Audio63482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is set before the broadcast, as in LOAD.
                    currentPlaylist = expanded;

                    broadcast.putExtra(
                            "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                    sendBroadcast(broadcast); // send to activities
                }

                if (saveAfterExpanding) {
                    // The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING. The
                    // PLAYLIST_EXPANDED broadcast has already gone out either way.
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,baseId);
            }
        }
        else if ("com.dorvitor.english.Audio63482.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            String filename =
                    intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // If no playlist has been loaded or expanded yet, savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);

        } else if ("com.dorvitor.english.Audio63482.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Clients may send the ACTION_CANCEL action to stop the Playlist service.
     * It is handled here, before any queued intents:
     * <ol><li>the service sets its {@link #cancelRequested} instance variable;</li>
     * <li>a running store or builder is cancelled;</li>
     * <li>the service stops itself.</li>
     * </ol>
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startID) {
        if (intent != null && "com.dorvitor.english.Audio63482.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // This runs on the main thread while the worker may be mid-request. The flag is never
            // cleared, so later LOAD or EXPAND requests handled by this instance report as
            // cancelled.
            cancelRequested = true;
            if (storage != null)
                storage.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }

}
