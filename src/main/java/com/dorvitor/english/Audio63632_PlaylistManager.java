/*
 * Runs playlist jobs on a queued background worker. LOAD reads a saved playlist file and checks
 * its age. EXPAND fills the playlist loaded earlier with tracks taken from string-array resources.
 * SAVE writes the current playlist to a file. Each job reports its result by broadcast and records
 * its progress in a status that is copied to shared preferences, so other components can poll it
 * through the static checks without a service instance. The static current playlist links the
 * jobs: LOAD sets it, EXPAND reads it as a skeleton and replaces it, and SAVE writes it out. A
 * CANCEL intent takes effect as soon as it arrives.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63632_PlaylistManager extends IntentService {

    /**
     * Store for the load or save under way. It is replaced on each load and save, and the main
     * thread reads it in onStartCommand and onDestroy to cancel it.
     */
    private volatile PlaylistStore storage;
    /**
     * Builder for the latest EXPAND job. It stays null until this instance first expands.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent on the main thread. The worker reads it after a load and both
     * before and after an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Last status given to setStatus. Broadcasts copy its name, so it must be set before each
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a stopped service instance within the process and is visible through
     * the static accessors.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opened and was fresh enough. The status then gives the reason:
     * STALE, NOT_FOUND or ERROR_LOADING. If storage was cancelled, the status is left as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new PlaylistStore();
        if (storage != null) {
            try {
                // The time is taken before loading, and elapsedTime is measured from it back to
                // the timestamp that load leaves in storage. For example, a file stamped 3600000
                // ms earlier is fresh under the default limit of 86400000 but stale under a limit
                // of 60000.
                long timestamp = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // The storage procedure was neither cancelled nor failed. Check the timestamp to
                    // make sure the file was not too old.
                    long elapsedTime = timestamp - storage.timestamp;
                    // A limit of zero or less turns the age check off. A negative elapsed time,
                    // from a stored timestamp later than now, counts as stale whenever a limit is
                    // set.
                    if (maxAge <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAge)) {
                        // The playlist is fresh enough, or there is no limit on the file's age.
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!storage.isCancelled()) {
                    // Only a failure that was not cancelled is an error. A cancelled load leaves
                    // the status alone, and onHandleIntent then reports CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                // FileNotFoundException is an IOException, so it has to be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
     * null or empty name, or an IOException all end in ERROR_SAVING and an error broadcast
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storage now points at the save, so a CANCEL or onDestroy reaches this store rather
            // than an earlier load.
            storage = new PlaylistStore(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Report to any receivers that saving was successful.
                Intent intent = new Intent();
                intent.setAction("com.dorvitor.english.Audio63632.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here skips the shared error path below.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // If we got this far an error has occured, as playlist==null or filename==null or
        // the file failed to save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The status is set first because broadcastError copies the current status into its
        // intent.
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the persisted copy in step. commit writes synchronously, so the new
     * value is stored once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The file name is specific to this class, so each manager class stores its status
        // separately. readStatus must use the same name and key.
        SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.Audio63632.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The file name and playlist ID extras are added only when given, so receivers must allow for
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63632.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        sendBroadcast(intent);
    }

    /**
     * These checks read only the persisted status, so they work from any context. They show the
     * last status written, which stays in place after the service stops.
     */
    static boolean isExpanding(ContextWrapper w) {
        return (readStatus(w) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper w) {
        PlaylistStatus status = readStatus(w);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = w.getSharedPreferences("com.dorvitor.english.Audio63632.PlaylistManager",
                MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public Audio63632_PlaylistManager() {
        super("Audio63632_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save its store is left to finish; otherwise a pending or running load is marked
        // cancelled. The builder is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            // Tell the storage helper to bail out
            if (storage != null && (storage.isPending() || storage.isRunning()))
                storage.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the IntentService worker thread, in the order they
        // were started.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63632.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the filename and maximum age limit for the saved playlist.
                final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // The default limit is 86400000 ms, which is 24 hours. A value of zero or less
                // accepts a file of any age.
                final long maxAge = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000);

                // A missing or empty name fails at once, without creating a store.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after load returns, because a CANCEL may arrive while the worker is
                    // blocked in load. A builder cancelled earlier also counts here.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Report to any receivers that loading was successful.
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction("com.dorvitor.english.Audio63632.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared playlist that later
                                // EXPAND and SAVE jobs use.
                                currentPlaylist = playlist;
                                intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(intent2);
                            }
                        }
                        else {
                            // The playlist could not be loaded, report through a different receiver.
                            Intent intent2 = new Intent();
                            intent2.setAction("com.dorvitor.english.Audio63632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing was loaded.
                            intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    }
                }
            }

            else if ("com.dorvitor.english.Audio63632.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // EXPAND needs a current playlist, normally from an earlier LOAD. Without one it
                // ends in ERROR_EXPANDING with an error broadcast that has no IDs.
                Playlist skeleton = currentPlaylist;

                // The skeleton is the playlist that was loaded previously.
                if (skeleton != null) {
                    // Each of the four resource ID extras below reads as 0 when missing, so
                    // callers supply all of them for getStringArray to find the arrays.
                    final String skeletonID = skeleton.getId();

                    // Get the resource file identifiers that contain the data for the skeleton.
                    final int filesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a name other than empty. A null name passes this
                    // test, and savePlaylist then rejects it with an error broadcast.
                    final boolean saveAfterLoading = (!"".equals(filename) &&
                            intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false));

                    // A CANCEL that came before the build began ends the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeleton.getId());
                        return;
                    }
                    else if (skeleton != null) {
                        // Load the skeleton resources, we'll need to use them in a bit.
                        Resources resources = getResources();
                        if (resources != null) {
                            // The result keeps the skeleton's ID, name and description; only its
                            // tracks come from the four resource arrays.
                            expander = new PlaylistBuilder(skeleton.getId(), skeleton.getName());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                playlist = expander.setDescription(skeleton.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked again after the build, since a CANCEL may arrive while the builder
                    // works.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonID);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Report to any receivers that expanding was successful.
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.dorvitor.english.Audio63632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the skeleton before any save, so SAVE
                            // and later jobs see the full track list.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intent2);
                        }

                        // If necessary, attempt to save the expanded playlist. If the save attempt fails,
                        // an error will be broadcast.
                        if (saveAfterLoading)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        // Reached when no resources or builder were available, leaving playlist
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletonID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if ("com.dorvitor.english.Audio63632.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            }

            else if ("com.dorvitor.english.Audio63632.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel action is processed here, rather than in the queued onHandleIntent,
        // so that it takes effect immediately.
        if (intent != null &&
                "com.dorvitor.english.Audio63632.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread while the worker may be mid-job. The volatile flag and
            // the helpers' cancel states are how the worker sees the request.
            cancelled=true;
            if (storage != null)
                storage.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service runs onDestroy, which repeats the helper cancellation.
            stopSelf();
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId); //Gets the intent to the queue
    }
}
