package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The worker thread handles requests one by one in queue order. onStartCommand handles CANCEL on
 * the main thread ahead of the queue. Results reach clients only as broadcasts and the persisted
 * status.
 */
public class Audio63483_PlaylistManager extends IntentService {

    /**
     * Static, so every instance of this service shares it and it outlives a stopped service while
     * the process runs.
     */
    private static Playlist currentPlaylist;

    private volatile boolean cancelRequested; // allows cancel by user
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Running instances of PlaylistStore & PlaylistBuilder get references here
     * so they can be cancel()-ed when this service is stopped
     */
    private volatile PlaylistStore storage;
    private volatile PlaylistBuilder expander;

    public Audio63483_PlaylistManager() {
        super("Audio63483_PlaylistManager");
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
                // The time is taken before load() so the time spent reading is not counted as age.
                long loadingTimeMillis = System.currentTimeMillis();
                storage.load(this, filename);

                // A failed load sets ERROR_LOADING. A cancelled load returns without a new status,
                // leaving onHandleIntent to report it as cancelled.
                if (storage.isCancelled() || storage.isFailed()) { // cancelled or failed
                    if (!storage.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Example: with maxAgeMillis = 86400000 (24 h), a file saved 30 h earlier gives
                // ageMillis = 108000000 and the status STALE.
                long ageMillis = loadingTimeMillis - storage.timestamp;
                // && is evaluated before ||. A maxAgeMillis of zero or less disables the age
                // limit. A save time in the future (negative age) counts as STALE.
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
        // A missing playlist or a null or empty filename reports ERROR_SAVING without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is needed even after EXPAND, whose status is EXPANDED, because onDestroy exempts
        // only SAVING from cancellation.
        setStatus(PlaylistStatus.SAVING);
        // From here on, onDestroy and CANCEL see this save store instead of any earlier load
        // store.
        storage = new PlaylistStore(playlist);

        if (null == storage) // should never happen
            return;

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // broadcast PLAYLIST_SAVED
            Intent broadcast = new Intent();
            broadcast.setAction(
                    "com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
        // The field is set before persisting because broadcastError reads the field, not the
        // preferences.
        this.status = status;
        SharedPreferences statusKeeper =
                getSharedPreferences("com.dorvitor.english.Audio63483.PlaylistManager", MODE_PRIVATE);
        if (null != statusKeeper) {
            SharedPreferences.Editor editor = statusKeeper.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                // commit() is synchronous, so getStatus in another component sees the new value
                // before any following broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastError (String filename, String playlistId) {

        // broadcast ERROR
        Intent broadcast = new Intent();
        broadcast.setAction(
                "com.dorvitor.english.Audio63483.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reflects the last setStatus call, so callers set the status first.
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
     * Returns UNKNOWN until a status has been written. The file name is specific to this class,
     * while the extra keys are shared by both managers.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        SharedPreferences statusKeeper =
                contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63483.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        if (statusKeeper != null) {
            if (statusKeeper.contains("STATUS")) {
                String statusName = statusKeeper.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws on a stored name that matches no PlaylistStatus constant.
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
            // Only loads are cancelled here. A store in SAVING is allowed to finish writing.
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
        if ("com.dorvitor.english.Audio63483.PlaylistManager.action.LOAD".equals(action)) {
            Playlist loadedPlaylist = null;

            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // The default limit is 86400000 ms, which is 24 hours.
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

            // Cancellation is tested before the null result, since a cancelled load also yields
            // null.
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
                        "com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(
                        "com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast); // send to activities
            } else {

                if (null != loadedPlaylist) {
                    // broadcast PLAYLIST_LOADED
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is assigned before sending so a receiver calling getPlaylist
                    // gets the loaded playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast); // send to activities
                }
            }
        }
        else if ("com.dorvitor.english.Audio63483.PlaylistManager.action.EXPAND".equals(action)) {

            // This is set first so the static queries report EXPANDING even if the request fails
            // early.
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
            // A missing id extra leaves 0, and getStringArray(0) throws, so the caller must supply
            // all four.
            int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descrsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            // filename is used to save expanded playlist if param is set, else ignored
            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding = false;
            // A null filename passes this test. savePlaylist then turns it into ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(
                        "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // This handles a CANCEL received before building begins.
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

            // This handles a cancel that hit the builder mid-build, after the check above.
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
                            "com.dorvitor.english.Audio63483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is set before the broadcast, as in LOAD.
                    currentPlaylist = expanded;

                    broadcast.putExtra(
                            "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                    sendBroadcast(broadcast); // send to activities
                }

                if (saveAfterExpanding) {
                    // After PLAYLIST_EXPANDED is sent, the status moves on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null,baseId);
            }
        }
        else if ("com.dorvitor.english.Audio63483.PlaylistManager.action.SAVE".equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            String filename =
                    intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // A null playlist here, before any load or expand, ends as ERROR_SAVING.
            Playlist playlist = currentPlaylist;

            savePlaylist(playlist, filename);

        } else if ("com.dorvitor.english.Audio63483.PlaylistManager.action.CANCEL".equals(action)) {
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
        if (intent != null && "com.dorvitor.english.Audio63483.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            // This is set from the main thread and never reset. Any LOAD or EXPAND this instance
            // handles afterwards is reported as cancelled.
            cancelRequested = true;
            if (storage != null)
                storage.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // super still enqueues the CANCEL intent. onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startID);
    }

}
