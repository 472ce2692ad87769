package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread, so it can reach work that is already running.
 * Status is kept both in a field and in private preferences, so the static is* helpers can read it
 * without an instance.
 */
public class Audio63653_PlaylistManager extends IntentService {
    // Static var for the current playlist. When a new playlist is loaded or
    // created this var points to it
    private static Playlist currentPlaylist;
    // Helper vars
    private volatile PlaylistStore store;
    /**
     * Like store, this is written on the worker thread and read by onStartCommand and onDestroy on
     * the main thread; volatile makes the latest task visible there.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Only ever set to true, in onStartCommand. Once set, every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    // Last status set by this service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Constructor
    public Audio63653_PlaylistManager() {
        super("Audio63653_PlaylistManager");
    } // end of function

    /**
     * Static, so it outlives a single service instance. It is replaced only after a successful
     * LOAD or EXPAND, or through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null unless a stored file was read and is fresh enough; the status then tells why
     * (STALE, NOT_FOUND, ERROR_LOADING). A cancelled store also gives null, but leaves the status
     * the caller set, LOADING; a failed store sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist p = null;    // Return value
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // towards its age.
                long now = System.currentTimeMillis();
                store.load(this,fileName);
                if ((!store.isCancelled()) && (!store.isFailed())) {
                    boolean useCachedFile;
                    useCachedFile = false;  // Assume that we don't use it
                    long age = now - store.timestamp;
                    // A maximum age of zero or less accepts the stored file whatever its age.
                    if (maxAgeMillisecs <= 0) {
                        useCachedFile = true;
                    } else {
                        // A negative age means the stored timestamp lies after now, and it is
                        // treated as stale. With the one-day default of 86400000, a file saved
                        // 90000000 ms ago is stale and nothing is read.
                        if ((age >= 0) && (age <= maxAgeMillisecs)) {
                            useCachedFile = true;
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    // Read the playlist from the stored file
                    if (useCachedFile) {
                        p = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException must be caught before its superclass IOException, or this
                // branch would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    } // end of function

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reports ERROR_SAVING with an ERROR broadcast for a null playlist, a null or empty file name,
     * or an IOException from the store. Success returns early with SAVED and a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist(Playlist playlist,String fileName) {
        if (playlist != null) {
            if ((fileName != null) && (!"".equals(fileName))) {
                setStatus(PlaylistStatus.SAVING);
                // The new store replaces any load task in the field, so a later CANCEL or
                // onDestroy acts on this save.
                store = new PlaylistStore(playlist);
                if (store != null) {
                    try {
                        store.save(this,fileName);
                        setStatus(PlaylistStatus.SAVED);
                        // Send broadcast to broadcast receivers
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(broadcast);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        // setStatus has to come first, because broadcastError puts the status field into its
        // extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,null);
    } // end of function

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns. The
     * enum constant's name is stored, so renaming a constant changes what readers find.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.dorvitor.english.Audio63653.PlaylistManager",MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS",newStatus.name());
                editor.commit();
            }
        }
    } // end of function

    /**
     * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String fileName,String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorvitor.english.Audio63653.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    } // end of function

    /**
     * Reads the persisted status rather than a live task, so it reports the last recorded state
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        // By default, this is the return value, unless the status indicates otherwise
        boolean result = false;
        PlaylistStatus s = readStatus(c);
        if (s == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    } // end of function

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        // By default, this is the return value, unless the status indicates otherwise
        boolean result = false;
        PlaylistStatus s = readStatus(c);
        if ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    } // end of function

    static boolean isSavingOrExpanding(ContextWrapper c) {
        // By default, this is the return value, unless the status indicates otherwise
        boolean result = false;
        PlaylistStatus s = readStatus(c);
        if ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    } // end of function

    /**
     * Returns UNKNOWN when no status has been stored yet. The preferences file name must stay the
     * same as the one in setStatus.
     */
    private static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN; // assumed default
        SharedPreferences prefs =
                c.getSharedPreferences("com.dorvitor.english.Audio63653.PlaylistManager",MODE_PRIVATE);
        // This is the return value, depending on what can be read from the prefs
        if (prefs != null) {
            String sStr = PlaylistStatus.UNKNOWN.name();
            if (prefs.contains("STATUS")) {
                sStr = prefs.getString("STATUS",sStr);
                s = PlaylistStatus.valueOf(sStr);
            }
        }
        return s;
    } // end of function

    @Override
    public void onCreate() {
        super.onCreate();
    } // end of function

    @Override
    public void onDestroy() {
        // Cancel a running store task, unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = TaskState.CANCELLED;
                }
            }
        }
        // Cancel any running PlaylistBuilder expanders tasks
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    } // end of function

    @Override
    protected void onHandleIntent(Intent intent) {
        // If there is no intent nothing happens in here
        if (intent != null) {
            // If there is an intent parse it and act accordingly
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63653.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the file name is checked, so isLoadingOrExpanding is true for the
                // whole LOAD, including a rejected name.
                setStatus(PlaylistStatus.LOADING);
                // The default maximum age of 86400000 ms is 24 × 60 × 60 × 1000, one day. Pass 0
                // or less to accept any age.
                final String fileName =
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAge =
                        intent.getLongExtra(
                                "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist p = loadPlaylist(fileName,maxAge);
                    // If the load was cancelled in any way the load is treated as unsuccessful
                    if (cancelled
                            || ((store != null) && store.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // The expander check also covers a builder left over from an earlier
                        // EXPAND on this instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName,null);
                    } else {
                        if (p != null) {
                            // Check again whether a playlist was created - if so copy it
                            // to the playlist variable
                            if (p != null) {
                                // Send broadcast to broadcast receivers
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = p;
                                broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",
                                        fileName);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // Send broadcast to broadcast receivers for 'not loaded'
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS",status.name());
                            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",fileName);
                            sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                }
            } else if ("com.dorvitor.english.Audio63653.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the playlist check, so isExpanding and isLoadingOrExpanding are true
                // for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist p = null;
                // The current playlist is the one to expand
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Get the playlist ID
                    playlistID = playlist.getId();
                    // Get the resource IDs of the track arrays
                    final int filesResID = intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResID = intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descrResID = intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int typesResID = intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    // Get the fileName parameter which is either the name of the file of the
                    // expanded version, or an empty string
                    final boolean saveExpandedVersion;
                    final String fileName =
                            intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // A missing file name is not caught here, because null is not equal to "".
                    // With SAVE_AFTER_EXPANDING set, savePlaylist is still called and reports
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        if (intent.getBooleanExtra(
                                "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false)) {
                            saveExpandedVersion = true;
                        } else {
                            saveExpandedVersion = false;
                        }
                    } else {
                        saveExpandedVersion = false;
                    }
                    // If the expanding state was cancelled in any way, the playlist variable is
                    // left as <null>
                    if (cancelled) {
                        // Checked before any resources are read, so a CANCEL that arrived earlier
                        // skips the build.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander = new PlaylistBuilder(playlist.getId(),playlist.getName());
                            if (expander != null) {
                                // Each of the four resource IDs must name a string array. The
                                // default 0 is not a valid ID, and getStringArray throws
                                // Resources.NotFoundException for it.
                                String[] files = r.getStringArray(filesResID);
                                String[] titles = r.getStringArray(titlesResID);
                                String[] descriptions = r.getStringArray(descrResID);
                                String[] trackTypes = r.getStringArray(typesResID);
                                // Build the expanded playlist from the current playlist's
                                // id and name and the track arrays
                                p = expander
                                        .addTracks(files,titles,descriptions,trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Check whether the expansion was cancelled
                    if (cancelled || ((expander != null) && (expander.isCancelled()))) {
                        // Cancellation wins over a built result: p is dropped and currentPlaylist
                        // keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistID);
                    } else {
                        if (p != null) {
                            // EXPANDED is set before the broadcast. A following save then moves
                            // the status on to SAVING, and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            // Check again whether a playlist was created - if so copy it
                            // to the playlist variable
                            if (p != null) {
                                // Send broadcast to broadcast receivers
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.dorvitor.english.Audio63653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so receivers see the expanded
                                // playlist through getCurrentPlaylist.
                                currentPlaylist = p;
                                broadcast.putExtra(
                                        "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID",
                                        p.getId());
                                sendBroadcast(broadcast);
                            }
                            // Finally, check the status of the 'saveExpandedVersion' flag
                            if (saveExpandedVersion) {
                                // Saves p, which is now currentPlaylist, so the file matches what
                                // receivers were told about.
                                savePlaylist(p,fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistID);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if ("com.dorvitor.english.Audio63653.PlaylistManager.action.SAVE".equals(action)) {
                // A SAVE with no current playlist ends in ERROR_SAVING from savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String fileName =
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Save the current playlist with the specified name
                savePlaylist(currentPlaylist,fileName);
            } else if ("com.dorvitor.english.Audio63653.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        } // end of if intent is not null
    } // end of function

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the store and
     * expander while onHandleIntent is busy.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        // Cancellation commands are handled here, before they are queued for onHandleIntent()
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dorvitor.english.Audio63653.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancellation is set immediately as a shared flag for the
                // entire service. The 'cancelled' flag is checked in 'onHandleIntent()'
                cancelled = true;
                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service; work already running in onHandleIntent() may still
                // finish and broadcast its outcome
                stopSelf();
            } // end of if cancelled
        } // end of if intent is not null
        // The super call queues every intent, CANCEL included, which is why onHandleIntent has an
        // empty CANCEL branch.
        return super.onStartCommand(intent,flags,startId);
    } // end of function

} // end of Audio63653_PlaylistManager Class
