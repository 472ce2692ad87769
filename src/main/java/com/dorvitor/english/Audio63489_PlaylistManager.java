/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a broadcast. A LOAD reads a stored playlist and rejects it if it is
 * older than a given maximum age. An EXPAND builds a new playlist from the current one plus four
 * string-array resources, and a SAVE writes the current playlist to a file. The loaded or expanded
 * playlist lives in a static field reached through getCurrentPlaylist and setCurrentPlaylist, and
 * every status change is committed to shared preferences so the static isLoading, isSaving and
 * isExpanding checks can read it from another context. A CANCEL is caught in onStartCommand before
 * it is queued, so it can flag work that is already running.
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

public class Audio63489_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is the source for both EXPAND and SAVE; it
     * stays null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced by every load and save; onStartCommand runs on the main thread and onDestroy may
     * cancel whichever store is current, hence volatile.
     */
    private volatile PlaylistStore playlistStorage;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus, used for broadcast extras and by
     * onDestroy; other components read the persisted copy through getStatus instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only set, never cleared, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * same instance reports a cancellation.
     */
    private volatile boolean cancelled;

    public Audio63489_PlaylistManager() {
        super("Audio63489_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the age check
     * passes; every other path returns null and leaves the reason in status. Example: with
     * maxAgeMillisecs 86400000 and a stored timestamp 90000000 ms before now, the age 90000000
     * exceeds the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String inputFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new PlaylistStore();
        if (playlistStorage != null) {
            try {
                // Read before loading, so the time the load itself takes does not add to the
                // computed age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStorage.load(this, inputFilename);
                // A cancelled load leaves the status as the caller set it and returns null; a
                // failed one sets ERROR_LOADING and returns null.
                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long ageMillisecs = currentTimeMillis - playlistStorage.timestamp;
                    // The age check is skipped entirely when maxAgeMillisecs is zero or negative;
                    // a negative age means the stored timestamp lies in the future, and that too
                    // counts as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast; otherwise the playlist is wrapped in a new store, which onDestroy leaves running
     * while status is SAVING, and success is announced with PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist inputPlaylist, String outputFilename) {
        if (inputPlaylist != null && outputFilename != null && !"".equals(outputFilename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new PlaylistStore(inputPlaylist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, outputFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvitor.english.Audio63489.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", outputFilename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outputFilename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns a getStatus call from any context sees
     * the new value; the preferences name must match the one getStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences("com.dorvitor.english.Audio63489.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which stage failed or was cancelled,
     * which means setStatus must run before this; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63489.PlaylistManager.broadcast.ERROR");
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

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an EXPAND can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string must be a PlaylistStatus
     * name, since valueOf is applied to it.
     */
    private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.dorvitor.english.Audio63489.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is mid-save is not cancelled, so a save can finish after the service stops;
        // pending or running loads and builds are cancelled.
        if (status != PlaylistStatus.SAVING && playlistStorage != null &&
                (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Extra keys share the com.dorvitor.english.PlaylistManager prefix, while actions and
            // broadcasts use this class's own prefix.
            if ("com.dorvitor.english.Audio63489.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String inputFilename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends in ERROR_LOADING; the filename extra is left off
                // the error broadcast when it is null.
                if (inputFilename != null && !"".equals(inputFilename)) {
                    Playlist playlist = loadPlaylist(inputFilename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load, for which
                    // loadPlaylist returned null with status still LOADING, is reported as
                    // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.dorvitor.english.Audio63489.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            playlistLoaded.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", inputFilename);
                            sendBroadcast(playlistLoaded);
                        }
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.dorvitor.english.Audio63489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoaded.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", inputFilename);
                        sendBroadcast(playlistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFilename, null);
                }
            } else if ("com.dorvitor.english.Audio63489.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist from an earlier LOAD or EXPAND; without one it
                // ends in ERROR_EXPANDING with neither a filename nor an id in the broadcast.
                Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.getId();
                    // Each extra is a string-array resource id, and a missing one reads as 0; the
                    // four arrays are passed to addTracks as files, titles, descriptions and track
                    // types, in that order.
                    int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFilename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
                    // null filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(outputFilename) &&
                            intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A cancel that arrived before the build starts returns at once and never
                    // creates a builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = Audio63489_PlaylistManager.this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field before building, so a CANCEL
                            // arriving mid-build can reach it through onStartCommand.
                            playlistExpander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = playlistExpander.setDescription(sourcePlaylist.getDescription()).
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                            }
                        }
                    }
                    // Cancellation is checked again after the build, since a CANCEL can arrive
                    // while it runs.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED and its broadcast come before the optional save, so receivers
                        // get PLAYLIST_EXPANDED before any PLAYLIST_SAVED or save error.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction("com.dorvitor.english.Audio63489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            playlistExpanded.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(playlistExpanded);
                        }
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, outputFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dorvitor.english.Audio63489.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current at the moment this intent is handled; a null
                // current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio63489_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            } else if ("com.dorvitor.english.Audio63489.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, so a CANCEL can flag the job in progress
        // instead of waiting behind it in the queue. The intent still goes to super, so it is also
        // queued, and it reaches onHandleIntent only as a no-op.
        if (intent != null && "com.dorvitor.english.Audio63489.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running work
            // that is not a save.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
