/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one intent at a time, and
 * announces each outcome by broadcast. A status is held in a field and also written by setStatus
 * to private SharedPreferences, so the static is… helpers can query it from any Context. LOAD
 * reads a stored playlist through PlaylistStore and, if it is fresh, keeps it in the static
 * loadedPlaylist. EXPAND rebuilds that playlist with PlaylistBuilder from four string-array
 * resources and may save the result, and SAVE writes loadedPlaylist to a file. So EXPAND and SAVE
 * depend on an earlier LOAD or setLoadedPlaylist in the same process. CANCEL is handled in
 * onStartCommand on the main thread by setting the cancelled flag and cancelling the current store
 * or builder; the worker checks these after each step.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63473_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared through getLoadedPlaylist and
     * setLoadedPlaylist. It is written only after a fresh, uncancelled load or a successful
     * expand, and EXPAND and SAVE read it as their source.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy while
     * onHandleIntent writes it on the worker thread. broadcastError takes its STATUS extra from
     * this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and save, and kept here so a CANCEL or onDestroy on the main thread
     * can mark the current store as cancelled.
     */
    private volatile PlaylistStore playlistStore;

    /**
     * Holds the latest expand's builder so a cancel can reach it. It stays set afterwards, and its
     * cancelled state is still checked by later LOADs.
     */
    private volatile PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and never reset in this instance, so every later LOAD or EXPAND
     * it handles ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio63473_PlaylistManager() {

        // The name passed to IntentService names its worker thread.
        super("Audio63473_PlaylistManager");

    }

    /**
     * Returns the stored playlist only when it loads fully and is fresh enough. On stale, missing,
     * failed or cancelled data it returns null and leaves the reason in status: STALE, NOT_FOUND,
     * ERROR_LOADING (also after a failure without exception), or still LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

        Playlist playlist = null;

        // A new store for each load, stored in the field before load runs so that a concurrent
        // CANCEL can change its state during the read.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {

            try {
                // Load the playlist
                long curTime = System.currentTimeMillis();
                // curTime is sampled before the read, so time spent loading is not counted as age.
                playlistStore.load(Audio63473_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // The age is measured from the stored timestamp; a timestamp 3,600,000 ms
                    // before curTime gives an age of one hour.
                    long ageInMilliSecs = curTime - playlistStore.timestamp;
                    // A max age of zero or less turns the check off. A negative age means a
                    // timestamp in the future and counts as stale. With the default of 86,400,000
                    // ms, an age of 90,000,000 gives STALE and an age of 3,600,000 gives FRESH.
                    if (maxAgeInMilliSecs > 0
                        && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Get the playlist from the loaded data
                        playlist = playlistStore.getPlaylist(Audio63473_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file is told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Returns the process-wide playlist from the last successful LOAD or EXPAND, or null if
     * neither has succeeded yet.
     */
    static Playlist getLoadedPlaylist() {

        return loadedPlaylist;

    }

    /**
     * Lets callers supply the playlist for EXPAND and SAVE without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {

        loadedPlaylist = playlist;

    }

    /**
     * These helpers read the persisted status, not the field, so they work from any Context and
     * show the last status any instance of this service wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Gives UNKNOWN when nothing was stored. valueOf throws IllegalArgumentException if the stored
     * text names no PlaylistStatus constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preference file and the STATUS key must match those used by setStatus.
        SharedPreferences settings = context.getSharedPreferences("com.dorvitor.english.Audio63473.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                                settings.getString(
                                    "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;

    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Assumed to be an error until save returns without an exception, so invalid arguments and
        // I/O failures end in the same ERROR_SAVING path.
        boolean gotError = true;

        // A null playlist or a null or empty filename skips the write and leads directly to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Storing the store in the field lets a CANCEL reach it, while onDestroy skips it as
            // long as the status is SAVING.
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {

                try {
                    playlistStore.save(Audio63473_PlaylistManager.this, filename);
                    gotError = false;  // clear the error assumption
                    // SAVED is committed before the broadcast, so a receiver calling readStatus
                    // sees the outcome.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a message that the playlist was saved
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                    Audio63473_PlaylistManager.this.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // Fall through
                    e.printStackTrace();
                }

            }

        }

        if (gotError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The ERROR broadcast carries ERROR_SAVING and, when it is non-null, the filename.
            broadcastError(filename, null);
        }

    }

    private void setStatus(PlaylistStatus status) {

        // The field is assigned first because broadcastError reads it for the STATUS extra.
        this.status = status;
        SharedPreferences settings = Audio63473_PlaylistManager.this.getSharedPreferences("com.dorvitor.english.Audio63473.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit is synchronous, so readStatus sees the value before any broadcast that
                // follows.
                editor.commit();
            }
        }

    }

    /**
     * Every failure and cancel is reported here. setStatus must come first, since the STATUS extra
     * is read from the field. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        Audio63473_PlaylistManager.this.sendBroadcast(broadcastIntent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onDestroy() {

        // A save under way keeps its store so the write can finish. Otherwise a pending or running
        // load store is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        // The IntentService superclass quits the worker looper here, so queued intents are not
        // handled.
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one intent at a time. A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.dorvitor.english.Audio63473.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is committed first, so isLoadingOrExpanding stays true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                // Get the filename
                String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Get the max age
                long maxAgeInMilliSecs = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Attempt to load the playlist
                Playlist playlist = null;
                
                // Without the MAX_AGE extra, 86,400,000 ms (24 hours) is used; 0 or a negative
                // value disables the staleness check.
                if (filename != null && !"".equals(filename)) {

                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                    // A cancel is taken from any of three sources: the flag, the store's state, or
                    // a builder left from an earlier expand. Any of them yields CANCELLED_LOADING,
                    // even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                // loadedPlaylist changes only when a playlist came back and no
                                // cancel was seen.
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the playlist as the current one
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                                Audio63473_PlaylistManager.this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast the reason why the playlist was not loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers learn why nothing was loaded.
                            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                            Audio63473_PlaylistManager.this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    // A missing or empty filename is reported as a load error, and no file is
                    // read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.dorvitor.english.Audio63473.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is committed first, so isExpanding and isSavingOrExpanding report true
                // during the build.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the loadedPlaylist
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {

                    // The id is copied first so that the cancel and error broadcasts below can
                    // name the playlist.
                    String idCopy = playlist.getId();
                    // Get the resource ids of the track arrays
                    int filesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Get the filename if given
                    String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

                    // Check for SAVE option
                    boolean save = false;
                    // A null filename passes this test too, so SAVE_AFTER_EXPANDING still applies
                    // and savePlaylist then reports ERROR_SAVING. Only an empty string turns
                    // saving off.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel seen here returns before any resource is read or any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {

                        // Get the resources object
                        Resources res = getResources();
                        if (res != null) {

                            // The builder is stored in the field before it runs so a CANCEL can
                            // reach it. It keeps the loaded playlist's id, name and description,
                            // and the four arrays are added as tracks.
                            playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (playlistExpander != null) {
                                // Each id must name a string-array resource. An absent extra gives
                                // 0, and getStringArray throws Resources.NotFoundException for an
                                // id with no such resource.
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expandedPlaylist =
                                    playlistExpander.setDescription(playlist.getDescription()).addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }

                        }

                    }

                    // Generate the broadcast
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancel seen after the build beats a built playlist, so the result is
                        // dropped and loadedPlaylist keeps the old one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, idCopy);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // The expanded playlist becomes loadedPlaylist, so a later SAVE writes
                            // it.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvitor.english.Audio63473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the playlist as the current one
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            Audio63473_PlaylistManager.this.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if requested
                        if (save) {
                            // Saving follows the PLAYLIST_EXPANDED broadcast, moving the status
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, idCopy);
                    }

                } else {
                    // No playlist is loaded, so no id is available and both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dorvitor.english.Audio63473.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again, or sets ERROR_SAVING when loadedPlaylist is null
                // or the filename is empty.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

                // Save the loaded playlist with the given filename
                savePlaylist(loadedPlaylist, filename);

            } else if ("com.dorvitor.english.Audio63473.PlaylistManager.action.CANCEL".equals(action)) {

                // Handled in onStartCommand

            }

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy. The intent still goes to super and is queued, where onHandleIntent
        // does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63473.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service, and onDestroy then cancels
                // whatever is still pending or running.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

}
