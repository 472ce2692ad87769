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
 * A background service to reduce the burden of UI from loading or saving playlists. Reading and writing of playlists is handled by {@link PlaylistStore}.
 */
public class Audio63660_PlaylistManager extends IntentService {

    /**
     * Default expiration time for stored playlists.
     */
    private static final long MAX_AGE_MILLISECS = 1000L * 24 * 60 * 60; // 24 hours

    /**
     * The name of the shared preference for type, i.e. PlaylistManager.
     */
    private static final String PREF_TYPE = "com.dorvitor.english.Audio63660.PlaylistManager";
    /**
     * Use to identify the current status of this manager among shared preferences of type {@link #PREF_TYPE}.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Load a playlist from local storage.
     */
    public static final String ACTION_LOAD = "com.dorvitor.english.Audio63660.PlaylistManager.action.LOAD";
    /**
     * Expand the current playlist with tracks taken from resources.
     */
    public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63660.PlaylistManager.action.EXPAND";
    /**
     * Save the current playlist, i.e. the one that was recently loaded or expanded using this service.
     */
    public static final String ACTION_SAVE = "com.dorvitor.english.Audio63660.PlaylistManager.action.SAVE";
    /**
     * While this service can only perform one action cycle at a given time, cancelling is done using the canceled flags for the stream and the expander.
     */
    public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63660.PlaylistManager.action.CANCEL";

    /**
     * Broadcast to indicate that the last received ACTION_LOAD successfully completed reading a playlist from disk.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63660.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast to indicate that the last received ACTION_LOAD could not complete reading a playlist from disk, e.g. because the file does not exist, could not be read or
     * is stale. The status is passed along.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast to indicate that the last received ACTION_EXPAND successfully completed adding tracks to a given playlist. The current playlist must already exist upon receiving
     * ACTION_EXPAND.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63660.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast to indicate that the last received ACTION_SAVE successfully completed writing a playlist to disk.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63660.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast to indicate that the last received request of an action to modify the current playlist produced an error or could not complete for any reason. Cancellation of a
     * cycle still running is counted as an error.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.dorvitor.english.Audio63660.PlaylistManager.broadcast.ERROR";

    /**
     * Extra string identifying the playlist to load or save as local file.
     */
    public static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
    /**
     * Extra long indicating the maximum expiration time in milliseconds. Defaults to #MAX_AGE_MILLISECS, if not specified.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Extra int identifying resource id of a String array containing locations of audio files.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Extra int identifying resource id of a String array containing titles of tracks at corresponding positions in #EXTRA_FILES_RES_ID and #EXTRA_TRACK_TYPES_RES_ID.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Extra int identifying resource id of a String array containing descriptions of tracks at corresponding positions in #EXTRA_FILES_RES_ID and #EXTRA_TRACK_TYPES_RES_ID.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra int identifying resource id of a String array containing types of tracks at corresponding positions in #EXTRA_FILES_RES_ID and #EXTRA_TITLES_RES_ID.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extra boolean indicator to request saving a playlist with the specified file name, that was previously expanded using this service.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra string carrying the status of this service, i.e. the name() of a {@link PlaylistStatus}.
     */
    public static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
    /**
     * Extra string identifying the playlist being expanded, i.e. its name.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The playlist currently available for work, or work being done, depending on the status of this service.
     */
    private static Playlist currentPlaylist;
    /**
     * Keep a reference to the current store as long as the service is loading or saving a playlist. Setting the state to cancelled will abort.
     */
    private volatile PlaylistStore store;
    /**
     * Keep a reference to the current playlist builder as long as the service is expanding a playlist.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Internal flag for cancelling the service, which stops the next phase from running anyway.
     */
    private volatile boolean cancelled;
    /**
     * The current status of the service, UNKNOWN until the first action is handled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Ensure the correct name of the worker thread.
     */
    public Audio63660_PlaylistManager() {
        // The name given to the superclass labels the single worker thread; intents are handled on
        // it one at a time in arrival order, so only one load, expand or save cycle runs at once.
        super("Audio63660_PlaylistManager");
    }

    /**
     * Returns the current/working playlist, which may be null.
     */
    static Playlist getCurrentPlaylist() {
        // The field is static, so the playlist outlives this service instance and stays shared
        // with every caller in the same process between intents.
        return currentPlaylist;
    }

    /**
     * Tries to load the playlist with given name from local storage. The second parameter specifies the maximum age in milliseconds to use for the check to validate freshness of
     * the stored playlist.
     *
     * @param filename
     *            filename of the playlist to load
     * @param maxLoadAgeMillisecs
     * @return the loaded playlist, or null if it does not exist, is stale or could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxLoadAgeMillisecs) {
        // Stays null on every path except a successful read, so the caller can tell success apart
        // by null alone.
        Playlist result = null;
        // The store goes into the field so onStartCommand and onDestroy can reach it and cancel
        // this load while it runs.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before opening, so time spent in open does not add to the
                // measured age.
                final long timestamp = System.currentTimeMillis();
                store.load(this, filename);
                // On a cancellation nothing is read, the status is left as it was and null is
                // returned; a store error sets ERROR_LOADING.
                if (!store.isFailed() && !store.isCancelled()) { // otherwise PlaylistStore did something wrong or cancelled the request
                    // With the default limit of 86,400,000 ms, a file modified one hour earlier
                    // gives 3,600,000 and is read; one modified 25 hours earlier gives 90,000,000
                    // and counts as stale.
                    long oldness = timestamp - store.timestamp;
                    // A limit of zero or less turns the age check off, so any file that opens
                    // cleanly is read; a negative age, a modification time ahead of the clock,
                    // counts as stale.
                    if (maxLoadAgeMillisecs > 0L && (oldness < 0L || oldness > maxLoadAgeMillisecs)) {
                        // The result stays null, so the caller sends PLAYLIST_NOT_LOADED carrying
                        // STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns; if read throws an IOException the
                        // catch below sets ERROR_LOADING instead.
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Set the internal playlist instance to the given one as current/working playlist for all purposes. Does not write the playlist to disk.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Because the field is static, the new playlist is what every later EXPAND and SAVE intent
        // works on.
        Audio63660_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Tries to save the given playlist under the given name to local storage. Broadcasts an error if the playlist or the name is missing or writing fails.
     *
     * @param filename
     * @param playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty name, skips writing and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here too because the expand-then-save path arrives with status EXPANDED; SAVING
            // also keeps onDestroy from cancelling the write.
            setStatus(PlaylistStatus.SAVING);
            // The store is held in the field so a cancel in onStartCommand can reach the write
            // while it runs.
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is set only once write has returned without an exception.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast that the playlist was saved
                    Intent playlistSavedBroadcast = new Intent();
                    playlistSavedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    playlistSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSavedBroadcast);
                    // Returning here skips the error reporting at the end of the method.
                    return;
                } catch (IOException e) {
                    // After the trace is printed, control falls through to the ERROR_SAVING report
                    // below.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // error saving the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The status must be set before this call, because broadcastError reads it from the field.
        broadcastError(filename, null);
    }

    /**
     * Set the given status to internal state and save to shared preferences for later retrieval by clients and classes.
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcasts sent right after read the field, not the
        // preferences.
        this.status = status;
        SharedPreferences statusPref = getSharedPreferences(PREF_TYPE, Context.MODE_PRIVATE);
        if (statusPref != null) {
            SharedPreferences.Editor prefEditor = statusPref.edit();
            if (prefEditor != null) {
                prefEditor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the worker thread, so readStatus in another
                // component sees the new value before any broadcast that follows.
                prefEditor.commit();
            }
        }
    }

    /**
     * Broadcast a message indicating the service status when an error occurred.
     *
     * @param filename
     *            optional filename involved in failing action
     * @param playlistId
     *            optional id involved in failing action
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent playlistErrorBroadcast = new Intent();
        playlistErrorBroadcast.setAction(ACTION_BROADCAST_ERROR);
        playlistErrorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from this status, which the caller has set just before the
        // call.
        playlistErrorBroadcast.putExtra(EXTRA_STATUS, status.name());
        // pass original filename and/or broken id
        if (filename != null) {
            playlistErrorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistErrorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistErrorBroadcast);
    }

    /**
     * Reads the value of shared preference set to the #PREF_TYPE and #PREF_STATUS key and returns true, if this is {@link PlaylistStatus#EXPANDING}.
     *
     * @return true, if this status is {@link PlaylistStatus#EXPANDING}
     */
    static boolean isExpanding(final ContextWrapper context) {
        // This reads the stored preference rather than a service instance, so it works from any
        // context; the value is the last one written and persists when the service is not running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value of shared preference set to the #PREF_TYPE and #PREF_STATUS key and returns true, if this is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @return true, if this status is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus someStatus = readStatus(context);
        return someStatus == PlaylistStatus.LOADING || someStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value of shared preference set to the #PREF_TYPE and #PREF_STATUS key and returns true, if this is {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}.
     *
     * @param context
     * @return true, if this status is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus someStatus = readStatus(context);
        return someStatus == PlaylistStatus.SAVING || someStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads and returns a {@link PlaylistStatus} from shared preferences set to the #PREF_TYPE and #PREF_STATUS key. Returns {@link PlaylistStatus#UNKNOWN} as default,
     * if nothing else fits. The given context wrapper does not have to be this instance and may be another context as well.
     *
     * @param context
     * @return a PlaylistStatus, which is never null
     */
    private static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been written yet; the preference name is unique
        // to this class, so its status does not mix with the other manager class.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPref = context.getSharedPreferences(PREF_TYPE, Context.MODE_PRIVATE);
        if (statusPref != null && statusPref.contains(PREF_STATUS)) {
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(statusPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel running work, but do not wait for it.
        // If the service was in the process of saving something when it was destroyed, let it do so.
        if (status != PlaylistStatus.SAVING) {
            // Only a store still reading or writing is cancelled; a store whose work is done is
            // left untouched.
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null) {
            // The expander is cancelled only while it is running or busy.
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        // Called after the cancel flags are set; the superclass then quits the worker's queue, and
        // intents not yet handled are dropped.
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String requestedAction = intent.getAction();
            if (ACTION_LOAD.equals(requestedAction)) {

                // set status to current action before doing anything else
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86,400,000 ms, which is 24 hours; passing zero or
                // less turns the age check off.
                long expiryMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // A missing or empty name never touches the store and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, expiryMillis);
                    // This check comes before the null check, so a playlist read before a cancel
                    // is dropped and the current playlist stays as it was.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // broadcast that the playlist was loaded
                            Intent playlistLoadedBroadcast = new Intent();
                            playlistLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist get the loaded one.
                            setCurrentPlaylist(playlist);
                            playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistLoadedBroadcast);
                        }
                    } else {
                        // broadcast that the playlist could not be loaded
                        Intent playlistNotLoadedBroadcast = new Intent();
                        playlistNotLoadedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status loadPlaylist left behind, such as STALE or NOT_FOUND,
                        // which lets receivers tell why nothing was loaded.
                        playlistNotLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistNotLoadedBroadcast);
                    }
                } else {
                    // error loading the playlist
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(requestedAction)) {

                // ensure the current playlist is available and valid
                setStatus(PlaylistStatus.EXPANDING);
                // The status is stored before the playlist is checked, so isExpanding reports true
                // even when there is nothing to expand.
                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null) {

                    // The name is taken before building, so error broadcasts name the playlist
                    // that was asked for.
                    String id = playlistToExpand.getName();
                    Playlist result = null;
                    // Each id defaults to 0 when its extra is missing; getStringArray throws
                    // Resources.NotFoundException for an id that matches no resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the extra is true and the name is not empty; a null
                    // name passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getName());
                        return;
                    } else if (playlistToExpand != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // try to expand the playlist
                            expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
                            if (expander != null) {
                                // The four arrays are matched by index, track by track, as the
                                // extras describe.
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(typesResId);
                                result = expander.setDescription(playlistToExpand.getDescription())
                                        .setOwner(playlistToExpand.getOwner()).addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel during the build shows as the builder's own flag; any result is
                    // then dropped and CANCELLED_EXPANDING is reported.
                    if (!cancelled && ((expander == null) || !expander.isCancelled())) {
                        if (result == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            // success
                            setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                // broadcast that the playlist was expanded
                                Intent playlistExpandedBroadcast = new Intent();
                                playlistExpandedBroadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so
                                // receivers see the expanded one.
                                setCurrentPlaylist(result);
                                // The extra carries the playlist's name, not its getId value.
                                playlistExpandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, result.getName());
                                sendBroadcast(playlistExpandedBroadcast);
                            }
                            // Saving runs on the same worker thread after the broadcast, so
                            // EXPANDED is followed by SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                // the result is guaranteed to be not null, so we can go and save it
                                savePlaylist(result, filename);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // unable to expand, because there is no current playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no name to send, so the error broadcast
                    // carries neither extra.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(requestedAction)) {

                // save the current playlist to the given file name
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing name is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(requestedAction)) {

                // indicate to any running streams that they should cancel their work
                ; // effectively did so in onStartCommand(Intent, int, int)
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches work
        // already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, the flag stays set for the life of this instance, and later LOAD and
                // EXPAND intents handled by it report cancellation.
                cancelled = true; // fatal
                if (store != null) {
                    // Unlike onDestroy, this cancels the store even while it is saving.
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which quits the worker's queue, so intents waiting
                // behind the running one are not handled.
                stopSelf();
            }
        }
        // The superclass queues every intent, CANCEL included; onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
