/*
 * Serves load, expand and save requests for a playlist as an intent service, replying to each with
 * a broadcast. onHandleIntent takes requests one at a time on a worker thread and routes them by
 * action. CANCEL is intercepted in onStartCommand on the main thread, which marks the active store
 * or builder as cancelled. Each stage records a status in a field and in private shared
 * preferences, so the static query methods can check progress from any context and error
 * broadcasts can include it. The current playlist is a static field shared between requests and
 * exposed through static getter and setter.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63647_PlaylistManager extends IntentService {

    /**
     * Shared across service instances; LOAD and EXPAND overwrite it, while EXPAND and SAVE take it
     * as input.
     */
    private static Playlist currentPlaylist;

    /**
     * The store of the most recent load or save. It is volatile since the main thread, in
     * onStartCommand and onDestroy, reaches it while the worker thread uses it.
     */
    private volatile PlaylistStore fileStore;

    /**
     * The builder of the most recent EXPAND, held so a cancel can stop it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Becomes true on CANCEL and is never reset, so this instance treats all later work as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Local copy of the persisted status. Broadcasts read its name, which is why it begins as
     * UNKNOWN and not null.
     */
    private volatile PlaylistStatus status;

    public Audio63647_PlaylistManager() {
        super("Audio63647_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the file via a fresh store and yields its playlist only if loading neither failed nor
     * was cancelled and the data is no older than max_age_ms. Any other outcome yields null with a
     * status explaining it. The store is assigned to the field first, so a cancel can mark it
     * while it loads.
     */
    private Playlist loadPlaylist(String filename, long max_age_ms) {
        Playlist loadedPlaylist = null;

        fileStore = new PlaylistStore();
        if (fileStore != null) {
            try {
                // Read before loading, so read time is not added to the age.
                long currentTimestamp = System.currentTimeMillis();
                fileStore.load(this, filename);

                // A cancelled store writes no status here and a failed one writes ERROR_LOADING;
                // both return null.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // Example: a store timestamp 7,200,000 ms old under the default limit of
                    // 86,400,000 is FRESH. A timestamp in the future makes the age negative, which
                    // is STALE unless the limit is zero or less.
                    long age_ms = currentTimestamp - fileStore.timestamp;

                    // A non-positive maximum age means the stored playlist never goes stale
                    if ((max_age_ms <= 0) || ((age_ms >= 0) && (age_ms <= max_age_ms))) {
                        loadedPlaylist = fileStore.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exc) {
                // A missing file gets its own status, distinct from other read failures, and the
                // not-loaded broadcast reports it.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist via a new store. A null playlist or a null or empty filename fails
     * immediately with ERROR_SAVING and an error broadcast. SAVED is recorded before the saved
     * broadcast goes out, so receivers checking the status see the outcome.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy does not cancel the store, letting the write
        // finish.
        updateStatus(PlaylistStatus.SAVING);

        fileStore = new PlaylistStore(playlistToSave);
        if (fileStore == null) {
            return;
        }

        try {
            fileStore.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);

            Intent savedIntent = new Intent();
            savedIntent.setAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(savedIntent);
        } catch (IOException exc) {
            exc.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and stores the enum name with a blocking commit, so the stored value is in
     * place before the broadcast that normally comes next and other contexts read the new value.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.Audio63647.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error carrying the current status name, so callers set the status first to say
     * which stage failed. Filename and playlist id are included only when not null.
     */
    private void broadcastError(String filename, String plId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        }

        if (plId != null) {
            errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", plId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Works from the persisted status, so it can be asked from any context even after the service
     * is gone. A status from a run that ended midway remains until something overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Gives UNKNOWN if nothing has been stored yet. Any stored string must equal a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException for other text.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dorvitor.english.Audio63647.PlaylistManager", MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains("STATUS"))) {
            readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return readStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On destruction a running or pending store is marked cancelled, unless a save is
        // underway, so an in-progress save is allowed to finish.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = TaskState.CANCELLED;
        }

        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if ("com.dorvitor.english.Audio63647.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is recorded before the filename check, so isLoadingOrExpanding is true
            // throughout the request.
            updateStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // One day by default: 24 * 60 * 60 * 1000 = 86,400,000 ms, within int range before
            // becoming a long.
            long maxAge_ms = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

            if ((filename == null) || ("".equals(filename))) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge_ms);

            // Tested after loading because onStartCommand may handle a CANCEL during the load. An
            // expander remaining from a previous EXPAND in this instance also counts. LOADING is
            // then replaced by CANCELLED_LOADING.
            if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before broadcasting, so getCurrentPlaylist already returns the new
                    // playlist when receivers react.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Passes on whatever status loadPlaylist left, for example NOT_FOUND, STALE or
                // ERROR_LOADING, so the receiver learns why loading produced nothing.
                notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(notLoadedIntent);
            }
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.action.EXPAND".equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);

            // EXPAND copies the shared playlist reference, so a LOAD or setCurrentPlaylist must
            // come first, otherwise the request ends in ERROR_EXPANDING.
            Playlist playlistToExpand = currentPlaylist;
            Playlist expandedPlaylist = null;

            if (playlistToExpand == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String plId = playlistToExpand.getId();

            // Each of the four ids has to refer to a string-array resource. The fallback 0 refers
            // to none, and getStringArray throws Resources.NotFoundException on it.
            int filesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // A null filename is not rejected here, so with the flag on savePlaylist runs and sets
            // ERROR_SAVING. An empty filename simply disables saving with no error.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.getId());
                return;
            } else if (playlistToExpand != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder reuses the source playlist's id and name and is stored in the
                    // field before the build, so cancellation can reach it.
                    expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
                    if (expander != null) {
                        String[] filesPartial = resources.getStringArray(filesId);
                        String[] titlesPartial = resources.getStringArray(titlesId);
                        String[] descriptionsPartial = resources.getStringArray(descriptionsId);
                        String[] trackTypesPartial = resources.getStringArray(trackTypesId);

                        expandedPlaylist = expander
                                .setDescription(playlistToExpand.getDescription())
                                .addTracks(filesPartial, titlesPartial, descriptionsPartial, trackTypesPartial)
                                .build();
                    }
                }
            }

            // Tested again after the build since a cancel can arrive while it runs.
            if (cancelled || ((expander != null) && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }

            if (expandedPlaylist != null) {
                // EXPANDED is set before the broadcast and before the optional save, which then
                // changes the status to SAVING and then SAVED or ERROR_SAVING.
                updateStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                    sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.action.SAVE".equals(action)) {
            // The status reads SAVING even before savePlaylist validates its arguments; bad
            // arguments then change it to ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);

            Playlist playlistToSave = currentPlaylist;
            String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

            savePlaylist(playlistToSave, filename);
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Executes on the main thread before the intent joins the queue, so CANCEL acts immediately
     * rather than waiting for the current request. It marks the store and builder cancelled, then
     * requests a stop, and onDestroy cancels them too. The intent is still forwarded, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ("com.dorvitor.english.Audio63647.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);

    }

}
