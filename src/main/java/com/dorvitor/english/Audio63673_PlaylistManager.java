package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63673_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and caller in the process, so the playlist outlives one run of the
     * service. It is replaced only after a successful load or expansion, or by setPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * onStartCommand and onDestroy write these fields on the main thread while onHandleIntent
     * reads them on the worker thread, hence volatile.
     */
    private volatile PlaylistStore storage = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL intent and never cleared, so every later load or expansion this
     * instance handles reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the value persisted by setStatus. Error broadcasts send this field's name, so the
     * status must be set before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio63673_PlaylistManager() {
        super("Audio63673_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, cancelled, failed or stale. Status
     * becomes NOT_FOUND, ERROR_LOADING, STALE or FRESH, and stays as the caller left it when
     * loading was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxFreshnessMillis) {
        Playlist playlist = null;

        this.storage = new PlaylistStore();

        if (this.storage != null) {
            try {
                // Age is measured from before the read, so time spent reading does not count
                // toward it.
                long currentTime = System.currentTimeMillis();

                storage.load(this, filename);

                // Only use the stored data if loading was neither cancelled nor failed.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Example with the default limit of 86400000 ms: data stamped 90000000 ms ago
                    // is stale and yields no playlist. Data stamped 1000 ms in the future gives an
                    // age of -1000 and is also stale. A limit of zero or less accepts any age.
                    long timePlaylistObjCreatedMillis = currentTime - storage.timestamp;

                    // A positive maximum age marks older (or future-dated) saved data as stale.
                    if (maxFreshnessMillis > 0L
                            && (timePlaylistObjCreatedMillis < 0L
                            || timePlaylistObjCreatedMillis > maxFreshnessMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, so
                // a missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the file and announces PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        // Flag that we are going to save the playlist data structure
        setStatus(PlaylistStatus.SAVING);

        // Replaces any store kept from a load, so onDestroy and a cancel now act on this save.
        this.storage = new PlaylistStore(playlist);
        if (this.storage != null) {
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that we have saved the playlist data structure
                Intent intent = new Intent();
                intent.setAction("com.dorvitor.english.Audio63673.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Commits synchronously, so getStatus, which reads the preferences from any context, sees the
     * value as soon as this returns. Each manager class keeps its own preferences file.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                this.getSharedPreferences("com.dorvitor.english.Audio63673.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63673.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status, not the field, so other components can call them
     * without a service instance. A status left behind by a stopped service still counts.
     */
    static boolean isExpanding(ContextWrapper targetContext) {
        return Audio63673_PlaylistManager.getStatus(targetContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper targetContext) {
        PlaylistStatus st = Audio63673_PlaylistManager.getStatus(targetContext);

        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper targetContext) {
        PlaylistStatus st = Audio63673_PlaylistManager.getStatus(targetContext);

        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN until a status has been stored. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper targetContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                targetContext.getSharedPreferences(
                        "com.dorvitor.english.Audio63673.PlaylistManager",
                        MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus
                    .valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any pending work that is in progress.
        if (
                status != PlaylistStatus.SAVING && this.storage != null
                        && (this.storage.isPending() || this.storage.isRunning())) {
            // A store in the middle of a save is not flagged, so destroying the service does not
            // cut off a write in progress.
            this.storage.state = TaskState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @param intent The intent that selects the operation by its action: load the playlist
     *               from the named file, expand the current playlist from string array
     *               resources, or save the current playlist to the named file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();

        // Load the playlist data structure from the named file.
        if ("com.dorvitor.english.Audio63673.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist;
            final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, i.e. 24 hours. Pass zero or a negative value
            // to accept saved data of any age.
            final long maxPlaylistObjTtl =
                    intent.getLongExtra(
                            "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

                return;
            } else {
                playlist = this.loadPlaylist(filename, maxPlaylistObjTtl);
            }

            if (
                    cancelled || this.storage != null && this.storage.isCancelled()
                            || this.expander != null && this.expander.isCancelled()
                    ) {
                // Any cancel seen by this instance wins over the load result, even when a playlist
                // was read, and the current playlist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    // Broadcast that we have loaded the playlist data structure
                    Intent playlistLoadedBroadcast = new Intent();
                    playlistLoadedBroadcast.setAction("com.dorvitor.english.Audio63673.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the reference held in this class
                    Audio63673_PlaylistManager.currentPlaylist = playlist;
                    // The shared reference is updated before sending, so receivers calling
                    // getPlaylist see the loaded playlist.
                    playlistLoadedBroadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(playlistLoadedBroadcast);
                }
            } else {
                // Broadcast that we have not loaded the playlist data structure
                Intent playlistNotLoadedBroadcast = new Intent();
                playlistNotLoadedBroadcast.setAction("com.dorvitor.english.Audio63673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistNotLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS tells receivers why nothing was loaded, for example NOT_FOUND, STALE or
                // ERROR_LOADING.
                playlistNotLoadedBroadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                playlistNotLoadedBroadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(playlistNotLoadedBroadcast);
            }
        } else if ("com.dorvitor.english.Audio63673.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the playlist left by an earlier load, expansion or setPlaylist.
            // Without one it fails at once with ERROR_EXPANDING.
            Playlist playlist = Audio63673_PlaylistManager.getPlaylist();
            String playlistId = null;

            if (playlist != null) {
                playlistId = playlist.getId();
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }

            // Each resource id must name an existing string array. The default 0 names none, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesArrayId =
                    intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
                            0);

            final int titlesArrayId =
                    intent.getIntExtra(
                        "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
                        0);

            final int descriptionsArrayId =
                    intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

            final int trackTypesArrayId =
                    intent.getIntExtra(
                            "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

            final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

            // Check whether the playlist expansion operation should result also in playlist
            // serialisation to persistent storage.
            boolean saveExpanded = (!"".equals(filename));
            // Saving also needs SAVE_AFTER_EXPANDING, which defaults to false. An empty filename
            // turns saving off.
            saveExpanded = saveExpanded &&
                    intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            // If the service has been cancelled in the meantime, skip the expansion and
            // broadcast an error.

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.getId());

                return;
            } else if (playlist != null) {
                // Build the expanded playlist from the string array resources named in the
                // intent.
                Resources appResources = this.getResources();
                if (appResources != null) {
                    // The builder starts from the current playlist's id and title, copies its
                    // other metadata, then adds tracks from the four arrays.
                    this.expander = new PlaylistBuilder(playlist.getId(), playlist.getName());

                    if (this.expander != null) {
                        final String[] filenameArray = appResources.getStringArray(filesArrayId);
                        final String[] titlesArray = appResources.getStringArray(titlesArrayId);
                        final String[] descriptionsArray =
                                appResources.getStringArray(descriptionsArrayId);
                        final String[] trackTypesArray = appResources.getStringArray(trackTypesArrayId);

                        playlist =
                                this.expander
                                        .setDescription(playlist.getDescription())
                                        .addTracks(
                                                filenameArray,
                                                titlesArray,
                                                descriptionsArray,
                                                trackTypesArray
                                        )
                                        .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // A cancel that reaches the builder during build is reported here, and the current
            // playlist is kept.
            if (cancelled || this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // Flag that we have finished expanding the playlist data structure
                setStatus(PlaylistStatus.EXPANDED);

                if (playlist != null) {
                    // Broadcast that we have finished expanding the playlist data structure
                    Intent playlistExpandedBroadcast = new Intent();
                    playlistExpandedBroadcast.setAction("com.dorvitor.english.Audio63673.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    playlistExpandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Update the reference held in this class
                    Audio63673_PlaylistManager.currentPlaylist = playlist;
                    playlistExpandedBroadcast.putExtra(
                            "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId()
                    );

                    sendBroadcast(playlistExpandedBroadcast);
                }
                // The save runs after the EXPANDED broadcast, so status moves on to SAVING and
                // then SAVED or ERROR_SAVING only after receivers are told.
                if (saveExpanded) {
                    this.savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.dorvitor.english.Audio63673.PlaylistManager.action.SAVE".equals(action)) {
            // Marks SAVING before the call so isSavingOrExpanding reports it and onDestroy leaves
            // the store alone. With no current playlist, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(
                    Audio63673_PlaylistManager.getPlaylist()
                    , intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME")
            );
        } else if ("com.dorvitor.english.Audio63673.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancel requests are handled in onStartCommand.
            ;
        }
    }

    /**
     * Handles cancel requests as soon as they arrive, instead of waiting until the queued
     * work before them has been handled: flags the service as cancelled, cancels work in
     * progress and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action;
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        action = intent.getAction();

        if ("com.dorvitor.english.Audio63673.PlaylistManager.action.CANCEL".equals(action)) {
            // This runs on the main thread as the intent arrives, so it reaches work the worker
            // thread is already doing. super still queues the intent, and onHandleIntent ignores
            // it.
            this.cancelled = true;

            // Flag any long-running background operations as cancelled
            if (this.storage != null) {
                // The store is only flagged here. loadPlaylist checks isCancelled after
                // load returns.
                this.storage.state = TaskState.CANCELLED;
            }

            // Cancel any running expansion of a playlist from string array resources.
            if (this.expander != null) {
                this.expander.cancel();
            }

            // Shut down this service.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
