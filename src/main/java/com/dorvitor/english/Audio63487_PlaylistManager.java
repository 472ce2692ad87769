/*
 * Runs playlist jobs, queued one at a time on a worker thread, that load a saved playlist from a
 * file, expand the in-process current playlist with tracks from string-array resources, or save
 * the current playlist to a file. onHandleIntent dispatches on the intent action. Each job stores
 * its progress through setStatus in a field and a private preferences entry, which the static
 * isLoading, isSaving and isExpanding read back. Each job finishes with a success broadcast or,
 * through broadcastError, an ERROR broadcast. The static currentPlaylist carries results from LOAD
 * and EXPAND to later EXPAND and SAVE jobs. CANCEL is acted on in onStartCommand.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63487_PlaylistManager extends IntentService {

	/**
	 * Set only in onStartCommand by a CANCEL intent and never reset, so every later job run by
	 * this same instance ends as cancelled. It is volatile because it is written on the main
	 * thread and read on the worker thread.
	 */
	private volatile boolean cancelled;
    /**
     * Last status given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so each job sets it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store used by the latest loadPlaylist or savePlaylist call, held so that onStartCommand and
     * onDestroy can mark it cancelled while it runs.
     */
    private volatile PlaylistStore store;
    /**
     * Builder of the latest EXPAND job, held so that a CANCEL can reach it during build.
     */
    private volatile PlaylistBuilder expander;

    /**
     * Playlist shared by all jobs and other code in this process; null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    public Audio63487_PlaylistManager() {
        super("Audio63487_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Read in a saved Playlist from a file.
     * @param source The name of the file containing the saved Playlist.
     * @param maxAgeMillisecs The maximum age of the saved Playlist; 0 or less accepts any age.
     */
    private Playlist loadPlaylist(String source, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.store = new PlaylistStore();
        if (this.store != null) {
            try {
                // The time is taken before load, so the age counts from the start of this call.
                long now = System.currentTimeMillis();
                this.store.load(this, source);
                // A cancelled store sets no status here, leaving the caller's LOADING in place.
                if (this.store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!this.store.isCancelled()) {
                    long elapsedSinceLoaded = now - this.store.timestamp;
                    // Example with the default limit of 86400000 ms: a timestamp 90000000 ms
                    // before now gives STALE and a null result. A timestamp later than now makes
                    // the age negative, also STALE. A limit of 0 or less accepts any age and
                    // returns the playlist.
                    if (maxAgeMillisecs > 0L && (elapsedSinceLoaded < 0L || elapsedSinceLoaded > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Return the Playlist
                        playlist = this.store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file becomes NOT_FOUND rather than ERROR_LOADING, with a null result.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Non-null only after FRESH was set; the caller distinguishes the null cases through the
        // status field.
        return playlist;
    }

    /**
     * Save a Playlist to a file.
     * @param playlist The Playlist to be saved
     * @param pathname The name of the file where the Playlist should be saved
     */
    private void savePlaylist(Playlist playlist, String pathname) {
        // A null playlist or a null or empty path falls through to ERROR_SAVING and an ERROR
        // broadcast that carries the path.
        if ((playlist != null) && (pathname != null) && (!"".equals(pathname))) {
            setStatus(PlaylistStatus.SAVING);

            this.store = new PlaylistStore(playlist);
            if (this.store != null) {
                try {
                    this.store.save(this, pathname);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that we saved a new playlist
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", pathname);
                    sendBroadcast(broadcastIntent);

                    // Return, since no error message to broadcast
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on rejected arguments or an IOException from save; success returns before this
        // point.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathname, null);
    }

    /**
     * Update the shared preferences value for the current status of this Playlist
     * @param newStatus enum indicating the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // getStatus reads the same preferences name and STATUS key. commit writes before
        // returning, so another component checking right afterwards sees the new value.
        SharedPreferences sharedPrefs = this.getSharedPreferences("com.dorvitor.english.Audio63487.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status field as STATUS; filename and
     * playlistId are included only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING makes both this and isSaving true, so a check of either flag also covers an expand
     * in progress.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Gives UNKNOWN when nothing has been stored. The stored text goes through valueOf, which
     * needs a constant name; setStatus writes name() to satisfy this.
     */
    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.dorvitor.english.Audio63487.PlaylistManager", MODE_PRIVATE);
        if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // A store that is saving is not marked cancelled here, so destroying the service leaves a
        // save in progress alone. A pending or running load or build is cancelled.
        if ((this.status != PlaylistStatus.SAVING)
            && (this.store != null) && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = TaskState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63487.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored at once so isLoading is true throughout; loadPlaylist replaces
                // it except when the store ends cancelled.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAgeMillisecs =
                        intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // This next call will set the status
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);

                    // If we were cancelled while we were running, report the cancellation
                    if (cancelled || ((this.store != null) && (this.store.isCancelled()))
                            || (this.expander != null && this.expander.isCancelled())) {
                        // Cancellation overrides the status loadPlaylist left, even FRESH, so a
                        // playlist loaded during a cancel is not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            // Broadcast that we loaded a new playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make the new playlist available to anyone in the same process by setting the variable
                            Audio63487_PlaylistManager.setCurrentPlaylist(loaded);
                            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                            // Sent after setCurrentPlaylist so a receiver can fetch the new
                            // playlist with getCurrentPlaylist.
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast that we did not find anything to load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.dorvitor.english.Audio63487.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // If there is no playlist to expand, report an error
                Playlist currentPlaylist = Audio63487_PlaylistManager.getCurrentPlaylist();
                // There must already be a current playlist, from a prior LOAD or
                // setCurrentPlaylist; otherwise the job reports ERROR_EXPANDING with an ERROR
                // broadcast carrying no filename or id.
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.getId();

                    // Absent extras leave each resource id at 0; each id must name a string-array
                    // resource for getStringArray to return one.
                    final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is true and the filename is not empty. A
                    // null filename is not excluded here, since "".equals(null) is false;
                    // savePlaylist then refuses it and sets ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (("".equals(filename)) || (!intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
                            ? false : true;

                    // A cancel that arrived before this point ends the job without building.
                    if (this.cancelled) {
                        newPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.getId());
                        return;
                    } else if (currentPlaylist == null) {
                        newPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The result keeps the current playlist's id and name, copies its
                            // description, and adds tracks from the four resource arrays.
                            this.expander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getName());
                            if (this.expander != null) {
                                String[] staticFiles = res.getStringArray(filesResId);
                                String[] staticTitles = res.getStringArray(titlesResId);
                                String[] staticDescriptions = res.getStringArray(descriptionsResId);
                                String[] staticTrackTypes = res.getStringArray(trackTypesResId);

                                newPlaylist = this.expander
                                        .setDescription(currentPlaylist.getDescription())
                                        .addTracks(staticFiles, staticTitles, staticDescriptions, staticTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // Tested after build so that a cancel reaching the builder while it ran
                    // overrides the built result.
                    if (this.cancelled || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        // Reached when nothing was built, for example when getResources or build
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored and broadcast before any save, so with a save
                        // requested the final status is SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            // Broadcast that we expanded a new playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Make the new playlist available to anyone in the same process by setting the variable
                            Audio63487_PlaylistManager.setCurrentPlaylist(newPlaylist);
                            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        // Save the newly expanded Playlist if that was requested
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dorvitor.english.Audio63487.PlaylistManager.action.SAVE".equals(action)) {
                // The playlist saved is the static current one; a null current playlist sends
                // savePlaylist straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(Audio63487_PlaylistManager.getCurrentPlaylist(),
                    intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            } else if ("com.dorvitor.english.Audio63487.PlaylistManager.action.CANCEL".equals(action)) {
                // NOTE cancelled need not be set in onHandleIntent because it is set in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acted on here because onStartCommand runs on the main thread when the intent arrives,
        // while onHandleIntent would only see it after the running job. The running job reads
        // these marks once its load or build returns.
        if ((intent != null) && "com.dorvitor.english.Audio63487.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = TaskState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf triggers onDestroy; the intent is still passed to super.onStartCommand
            // afterwards.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
