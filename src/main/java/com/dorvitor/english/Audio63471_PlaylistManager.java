package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio63471_PlaylistManager extends IntentService {

    /**
     * The action ID of the request we understand, in the form of "package.action".
     */
    private static final String ACTION_CANCEL = "com.dorvitor.english.Audio63471.PlaylistManager.action.CANCEL";
    /**
     * Senders must use these exact class-specific action strings; any other action is ignored by
     * onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.dorvitor.english.Audio63471.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dorvitor.english.Audio63471.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.dorvitor.english.Audio63471.PlaylistManager.action.EXPAND";

    /**
     * The following are the extra parameters or return id broadcast when loading a playlist.
     */
    private static final String EXTRA_STATUS =
            "com.dorvitor.english.PlaylistManager.extra.STATUS";
    /**
     * Unlike the action and broadcast names, these extra keys carry no class-specific segment.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.dorvitor.english.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The following are the extra parameters when expanding a playlist.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The following are the broadcasts we send upon completion of the playlist manager task.
     */
    private static final String BROADCAST_ERROR =
            "com.dorvitor.english.Audio63471.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.dorvitor.english.Audio63471.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dorvitor.english.Audio63471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.dorvitor.english.Audio63471.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dorvitor.english.Audio63471.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;

    /**
     * The following are the values saved to preferences to the UI can check the status of the task.
     */
    private static final String PREFS = "com.dorvitor.english.Audio63471.PlaylistManager";
    /**
     * The preference file name is class-specific, so this manager keeps its own status.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The value to hold current instance of the playlist; this is the one that is selected.
     */
    private static Playlist currentPlaylist;

    /**
     * The static method to access the currently selected playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives a destroyed service instance and is shared by all
        // callers in the process.
        return currentPlaylist;
    }

    /**
     * The static method to set the current playlist.
     */
    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Whether the task has been cancelled by user.
     */
    private volatile boolean cancelled;

    /**
     * The current status of the task.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns whether the status is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus value = getStatus(context);
        return value == PlaylistStatus.LOADING ||
                value == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the status is expanding or saving.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus value = getStatus(context);
        return value == PlaylistStatus.SAVING ||
                value == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the current status.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        // Status is read from preferences rather than the instance field so callers without a
        // reference to the running service can check it.
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREFS_STATUS)) {
            String name = pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name.
            retval = PlaylistStatus.valueOf(name);
        }
        return retval;
    }

    /**
     * The name passed up names the IntentService worker thread.
     */
    public Audio63471_PlaylistManager() {
        super("Audio63471_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store that is saving is left alone so a write already under way can finish; a pending or
     * running load store and builder are cancelled instead.
     */
    @Override
    public void onDestroy() {
        /**
         * Make sure any tasks are cancelled.
         */
        if ((status != PlaylistStatus.SAVING) &&
                (store != null) && (store.isPending() || store.isRunning())) {
            store.state = TaskState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                /*
                 * Set status to loading
                 */
                updateStatus(PlaylistStatus.LOADING);

                /*
                 * Handle the load request; the default max age is one day.
                 */
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 * 60 * 60 * 1000, one day. A max age of zero or less turns the
                // age check off in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist list = null;

                // A null or empty filename never reaches loadPlaylist and is reported as
                // ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    /*
                     * Load the playlist based on the filename and max age.
                     */
                    list = loadPlaylist(filename, maxAge);

                    if (cancelled ||
                            ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        /*
                         * Broadcast an error because the load was cancelled.
                         */
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcastError copies the status field, so the status must be updated
                        // just above.
                        broadcastError(filename, null);
                    } else if (list != null) {
                        /*
                          * Broadcast a playlist was loaded message.
                          */
                        if (list != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before sending so receivers that call
                            // getCurrentPlaylist on the broadcast get the new list.
                            setCurrentPlaylist(list);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        /*
                         * Broadcast a playlist not loaded message because
                         * it was not found, stale or could not be read.
                         */
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded; it is the last one
                        // set in loadPlaylist, for example STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    /*
                     * Set the status as an error loading.
                     */
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * Set status to expanding.
                 */
                updateStatus(PlaylistStatus.EXPANDING);

                /*
                 * Handle the expand request using the current playlist.
                 */
                Playlist list = getCurrentPlaylist();
                // The id is kept apart because list may be set to null before the result is
                // reported.
                String playlistId = null;
                String filename = null;
                boolean saveAfter;

                if (list != null) {
                    /*
                     * Obtain the appropriate parameters that have been passed along with the
                     * current playlist based on an existing playlist.
                     */
                    playlistId = list.getId();
                    // A missing id defaults to 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Resources resources = null;

                    if (cancelled) {
                        /*
                         * Broadcast an error because the expand was cancelled.
                         */
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.getId());
                        return;
                    } else if (list != null
                            && (resources = getResources()) != null) {
                        // The builder is kept in a field so onStartCommand and onDestroy can
                        // cancel it from the main thread while it runs.
                        expander = new PlaylistBuilder(
                                list.getId(), list.getName());
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            list = expander.setDescription(list.getDescription())
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            list = null;
                        }
                    } else {
                        list = null;
                    }

                    if (cancelled || ((expander != null) && expander.isCancelled())) {
                        /*
                         * Broadcast an error because the expand was cancelled
                         * while it was running.
                         */
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (list != null) {
                        // EXPANDED lasts only briefly when saveAfter is set, since savePlaylist
                        // then moves the status to SAVING and then SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);

                        /*
                          * Broadcast a playlist was expanded message.
                          */
                        if (list != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the expanded list replaces the current playlist
                            // before receivers are told.
                            setCurrentPlaylist(list);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, list.getId());
                            sendBroadcast(broadcast);
                        }

                        if (saveAfter) {
                            /**
                             * Issue save command on expanded playlist.
                             */
                            savePlaylist(list, filename);
                        }
                    } else {
                        /*
                         * Set the status as an error on expand.
                         */
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    /*
                     * Set the status as an error on expand.
                     */
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                /*
                 * Set status to saving.
                 */
                updateStatus(PlaylistStatus.SAVING);

                /*
                 * Handle the save request using the current playlist.
                 */
                Playlist list = getCurrentPlaylist();
                // No current playlist, or a null or empty filename, ends in ERROR_SAVING from
                // savePlaylist.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /**
                 * Cancellation is handled in onStartCommand.
                 */
            }
        }
    }

    /**
     * Loads a playlist from a file unless the file is older than the given max age.
     */
    private Playlist loadPlaylist(String filename, long defaultMaxAgeMillis) {
        Playlist retval = null;
        // The store is put in the field before open so a cancel arriving on the main thread can
        // mark it while it opens.
        store = new PlaylistStore();

        if (store != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // report NOT_FOUND instead of ERROR_LOADING.
            try {
                // The clock is read before open, so the age is measured from when the request
                // started.
                long loadStartMillis = System.currentTimeMillis();
                store.load(this, filename);
                // A store cancelled or failed during open skips the age check and returns null;
                // a failed store is marked ERROR_LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    boolean pass = true;
                    // Example: a start time of 90,000,000 and a timestamp of 1,000 give 89,999,000
                    // ms, more than one day (86,400,000), so the file is STALE. A timestamp after
                    // the start time gives a negative difference and is also stale.
                    long diffMillis = loadStartMillis - store.timestamp;
                    long maxAgeMillis = defaultMaxAgeMillis;
                    if (maxAgeMillis > 0) {
                        if ((diffMillis < 0) || (diffMillis > maxAgeMillis)) {
                            pass = false;
                            /*
                             * Mark the playlist file as stale.
                             */
                            updateStatus(PlaylistStatus.STALE);
                        }
                    }
                    if (pass) {
                        /*
                         * Load the playlist.
                         */
                        retval = store.getPlaylist(this);
                        /*
                         * Mark the playlist file as loaded because it is not too old.
                         */
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException exception) {
                /*
                 * Mark the playlist file as not found.
                 */
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                /*
                 * Mark the playlist file as not loaded.
                 */
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Saves data to a file.
     */
    private void savePlaylist(Playlist list, String filename) {
        if ((list != null) && (filename != null) && !"".equals(filename)) {
            // Setting SAVING here also keeps onDestroy from cancelling the new store while it
            // writes.
            updateStatus(PlaylistStatus.SAVING);

            // This replaces any store left from a load, so a later cancel reaches only the store
            // being written.
            store = new PlaylistStore(list);
            if (store == null) {
                return;
            }
            try {
                /*
                 * Save the playlist.
                 */
                store.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);

                /**
                 * Broadcast that the playlist was saved.
                 */
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);

                return;
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached on a null list, a null or empty filename, or a failed write.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Cancels running tasks as soon as a cancel request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
           final String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent runs queued on the
            // worker thread, so a cancel is seen here at once instead of waiting behind the
            // request in progress.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset, so it stays true for the rest of this instance and
                // every later load or expand on it reports cancelled.
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service without waiting for queued requests; the request
                // already inside onHandleIntent stops early only through the flags set above.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field is set first because broadcastError and the NOT_LOADED broadcast read it, so every
     * updateStatus must come before the broadcast that reports it.
     */
    private void updateStatus(PlaylistStatus value) {
        status = value;

        /**
         * Save the status to preferences.
         */
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so getStatus sees the new status before any
                // broadcast sent afterwards.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast errors.
     */
    private void broadcastError(String filename, String playlistId) {
        // Filename and playlist id are added only when not null, so receivers must allow either
        // extra to be absent.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        /**
         * Broadcast that an error occurred.
         */
        sendBroadcast(broadcast);
    }
}
