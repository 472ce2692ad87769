package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** <p>Background service to load / expand / save the current {@link Playlist} (<code>currentPlaylist</code>).</p>
 * <p>Use the {@link #ACTION_LOAD} or {@link #ACTION_SAVE} actions to load or save a playlist respectively. The playlist
 *  filename is passed in the {@link #EXTRA_FILENAME} extra. When loading, the optional {@link #EXTRA_MAX_AGE_MILLISECS}
 *  extra (default 1 day == 86400000 ms) gives the maximum age of a saved playlist before it is considered STALE and
 *  is not loaded. A value of zero or less disables the age check.</p>
 *
 *  <p>{@link #ACTION_EXPAND} recreates the current playlist with a {@link PlaylistBuilder}, adding the tracks described
 *  by the following string array resources:
 *  <ul>
 *      <li><b>{@link #EXTRA_FILES_RES_ID}</b> - the track files</li>
 *      <li><b>{@link #EXTRA_TITLES_RES_ID}</b> - the track titles</li>
 *      <li><b>{@link #EXTRA_DESCRIPTIONS_RES_ID}</b> - the track descriptions</li>
 *      <li><b>{@link #EXTRA_TRACK_TYPES_RES_ID}</b> - the track types</li>
 *  </ul>
 *  The expanded playlist is saved afterwards if {@link #EXTRA_SAVE_AFTER_EXPANDING} is set and the filename is not empty.</p>
 *
 *  <p>{@link #ACTION_CANCEL} cancels the running operation. Results are reported through broadcasts, and the current
 *  status is persisted in shared preferences.</p> */

public class Audio63662_PlaylistManager extends IntentService {

    /** The current playlist, shared by all instances of this service. */
    private static Playlist currentPlaylist;

    /** A {@link PlaylistStore} helper class that handles loading/saving playlists. */
    private volatile PlaylistStore storage;

    /** A {@link PlaylistBuilder} helper class that (re)creates playlists. */
    private volatile PlaylistBuilder expander;

    /** The current operation status of this service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /// This service action semantics ///

    /** <b>ACTION: </b>LOAD a playlist from its saved representation, named by <b>EXTRA_FILENAME</b>.
     * <b>EXTRA_MAX_AGE_MILLISECS</b> is the maximum age of the saved playlist. */
    private static final String ACTION_LOAD = "com.dorvitor.english.Audio63662.PlaylistManager.action.LOAD";
    /** The relative filename of a saved playlist. Used in ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND. */
    private static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
    /** The maximum age of a saved playlist before it is considered stale. */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** <b>ACTION: </b>SAVE the current playlist to its persistent representation. */
    private static final String ACTION_SAVE = "com.dorvitor.english.Audio63662.PlaylistManager.action.SAVE";

    /** <b>ACTION: </b>recreate the current playlist with the tracks from the given string array resources. */
    private static final String ACTION_EXPAND = "com.dorvitor.english.Audio63662.PlaylistManager.action.EXPAND";

    /** <b>ACTION: </b>Cancels the running loading/saving/expanding. */
    private static final String ACTION_CANCEL = "com.dorvitor.english.Audio63662.PlaylistManager.action.CANCEL";

    /** The ID of the expanded playlist, or of the playlist an error refers to. */
    private static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
    /** String array resource with the track files. */
    private static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
    /** String array resource with the track titles. */
    private static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
    /** String array resource with the track descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** String array resource with the track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** If <b>true</b>, the expanded playlist is saved after the expansion is completed. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* BROADCAST ACTIONS for Playlist callers */
    /** <b>BROADCAST: </b>PLAYLIST has been loaded. Use {@link #getCurrentPlaylist()} to get a reference to it. */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** <b>BROADCAST: </b>PLAYLIST has NOT been loaded, e.g. because the file was not found, could not be read or was stale.
     *  {@link #EXTRA_STATUS} tells the reason. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** <b>BROADCAST: </b>PLAYLIST has been SAVED. */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /** <b>BROADCAST: </b>PLAYLIST has been RECREATED. Use {@link #getCurrentPlaylist()} to get a reference to it. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63662.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** BROADCAST: Sent when an operation fails or is cancelled. Use {@link #EXTRA_STATUS} to get the status. */
    private static final String BROADCAST_ERROR = "com.dorvitor.english.Audio63662.PlaylistManager.broadcast.ERROR";

    /** Key under which the current {@link #status} is stored in SharedPreferences. */
    private static final String STATUS = "STATUS";
    /** The name of the current status in a broadcast Intent. */
    private static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";

    /** Set once {@link #ACTION_CANCEL} has been received. */
    private volatile boolean cancelled;

    /**
     * Names the SharedPreferences file holding STATUS. It is specific to this class, so this
     * manager persists its own status and the static is* queries read only this one.
     */
    private static final String SHARED_PREFERENCES_KEY = "com.dorvitor.english.Audio63662.PlaylistManager";

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio63662_PlaylistManager() {
        // IntentService uses this name for its worker thread, on which onHandleIntent runs.
        super(Audio63662_PlaylistManager.class.getSimpleName());
    }

    /** Gets the current playlist. */
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD succeeds or an EXPAND builds a playlist, unless setCurrentPlaylist was
        // called, so callers must handle null.
        return currentPlaylist;
    }

    /**
     * Loads a playlist instance from internal storage and updates the status accordingly.
     * @param relFilename local relative filename to load playlist information from.
     * @param maxAgeMillisecs maximum age of the saved playlist; zero or less disables the check.
     * @return the loaded Playlist, or null if it was not found, stale, cancelled or could not be read.
     */
    private Playlist loadPlaylist(final String relFilename, long maxAgeMillisecs) {
        Playlist result = null;
        // Replacing the field makes this store the one that onStartCommand and onDestroy cancel.
        this.storage = new PlaylistStore();    // recreate

        if (this.storage != null) {
            // The FileNotFoundException catch must stay ahead of the IOException one: it is a
            // subclass, so swapped the compiler rejects it as unreachable, and a missing file
            // would no longer report NOT_FOUND.
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();

                this.storage.load(this, relFilename);
                // If the store reports cancelled without throwing, no status is set here and null
                // is returned, so the status set by the caller remains; failed gives ERROR_LOADING.
                if (this.storage.isCancelled() == false && this.storage.isFailed() == false) {
                    // For example, now = 1,000,000 and timestamp = 900,000 give an age of
                    // 100,000 ms, which is fresh under the one-day default of 86,400,000 ms;
                    // timestamp = 1,100,000 gives -100,000, which is stale.
                    final long age = (now - this.storage.timestamp);
                    // A playlist saved in the future or older than the maximum age is stale
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException rte) {
                rte.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves a playlist instance to our persistent internal storage.
     * {@link #BROADCAST_PLAYLIST_SAVED} is sent upon success, {@link #BROADCAST_ERROR} upon failure. */
    private void savePlaylist(Playlist playlist, String relFilename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, with the
        // filename (possibly null) in the error broadcast.
        if (playlist != null && relFilename != null && ("".equals(relFilename) == false)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so a CANCEL arriving during the save can reach this store;
            // onDestroy leaves it running while status is SAVING.
            storage = new PlaylistStore(playlist);    // recreate
            if (this.storage == null) {
                return;
            }
            try {
                this.storage.save(this, relFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, relFilename);
                sendBroadcast(newIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Playlist was null, FILENAME null or empty, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(relFilename, null);
    }

    /** Sets {@link #status} field and persists the field value */
    private void setStatus(PlaylistStatus value) {
        // broadcastError and the NOT_LOADED broadcast report this field, so setStatus must run
        // before them. Mode 0 below is MODE_PRIVATE.
        this.status = value;
        // Store most recent status value to later retrieve it when needed.
        final SharedPreferences settings = this.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS, value.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String relFilename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers set the status first.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (relFilename != null) {
            intent.putExtra(EXTRA_FILENAME, relFilename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(intent);
    }

    /** Whether the persisted status is EXPANDING. */
    static boolean isExpanding(final ContextWrapper context) {
        // These read the persisted value, which outlives the service: if the process ends mid-task
        // it still reads LOADING or EXPANDING until the next setStatus.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Whether the persisted status is LOADING or EXPANDING. */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** Whether the persisted status is SAVING or EXPANDING. */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        // Without a stored STATUS, UNKNOWN is returned.
        if (settings != null && settings.contains(STATUS)) {
            // A stored name that is not a PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Compares the in-memory status of this instance, not the persisted one.
        if (this.status != PlaylistStatus.SAVING) {
            // A running save is not cancelled
            if (this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
                this.storage.state = TaskState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true as soon
                // as work begins.
                setStatus(PlaylistStatus.LOADING);
                final String relFilename = intent.getStringExtra(Audio63662_PlaylistManager.EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; computed in int, which it fits,
                // then widened to long.
                final long maxAgeMillisecs = intent.getLongExtra(Audio63662_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 /* minutes */ * 60 /* seconds */ * 1000 /* ms */);
                if (relFilename != null && ("".equals(relFilename) == false)) {
                    final Playlist localCurrentPlaylist = loadPlaylist(relFilename, maxAgeMillisecs);
                    // Any cancel flag wins over the load result, even when a playlist was read,
                    // and currentPlaylist then keeps its old value.
                    if (cancelled || ((this.storage != null) && this.storage.isCancelled()) || ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(relFilename, null);
                    } else {
                        if (localCurrentPlaylist != null) {
                            if (localCurrentPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces the shared
                                // playlist; NOT_LOADED leaves the previous one in place.
                                currentPlaylist = localCurrentPlaylist;
                                newIntent.putExtra(EXTRA_FILENAME, relFilename);
                                sendBroadcast(newIntent);
                            }
                        } else {
                            // Not found, stale or unreadable: the status tells which
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This is NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist.
                            newIntent.putExtra(EXTRA_STATUS, this.status.name());
                            newIntent.putExtra(EXTRA_FILENAME, relFilename);
                            sendBroadcast(newIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(relFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on one snapshot of the static field, so a concurrent setCurrentPlaylist
                // cannot change the playlist mid-build.
                final Playlist localCurrentPlaylist = currentPlaylist;
                if (localCurrentPlaylist != null) {
                    final String currentPlaylistId = localCurrentPlaylist.getId();   // reported in error broadcasts
                    // A missing extra yields 0, which is never a valid resource ID; getStringArray
                    // then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String relFilename = intent.getStringExtra(Audio63662_PlaylistManager.EXTRA_FILENAME);
                    // A null filename also passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean doSave = ("".equals(relFilename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newCurrentPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localCurrentPlaylist.getId());
                        return;
                    } else if (localCurrentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while the build runs.
                            this.expander = new PlaylistBuilder(localCurrentPlaylist.getId(), localCurrentPlaylist.getName());
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Rebuild the playlist from the current one's properties plus the tracks from resources
                                newCurrentPlaylist = this.expander.setDescription(localCurrentPlaylist.getDescription()).addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    if (!cancelled && (this.expander == null || !this.expander.isCancelled())) {
                        if (newCurrentPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (newCurrentPlaylist != null) {
                                Intent newIntent = new Intent();
                                newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = newCurrentPlaylist;
                                newIntent.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.getId());
                                sendBroadcast(newIntent);
                            }
                            // Saving runs after EXPANDED is broadcast, so SAVED or an ERROR_SAVING
                            // error arrives later, and the persisted status ends as SAVED or
                            // ERROR_SAVING rather than EXPANDED.
                            if (doSave) {
                                savePlaylist(newCurrentPlaylist, relFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so a
     * CANCEL handled only in onHandleIntent would wait until the running task finished.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel the running task before the intent is queued
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Volatile because the worker thread reads it. It is never reset, so later LOAD or
            // EXPAND intents handled by this instance also report cancellation.
            cancelled = true;
            if (this.storage != null) {
                this.storage.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf() without a start ID stops the service regardless of other queued starts.
            stopSelf();
        }
        // The CANCEL intent is still queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
