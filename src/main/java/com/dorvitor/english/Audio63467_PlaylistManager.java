/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one at a time,
 * and reports each outcome by broadcast. A load reads a stored playlist through PlaylistStore. It
 * accepts the playlist only if its timestamp is within a maximum age, then publishes it as the
 * shared static current playlist. An expand rebuilds that current playlist with tracks taken from
 * four string-array resources and can then save the result, while a save writes the current
 * playlist to a named file. Every state change goes through setStatus, which keeps the status in a
 * field and commits it to SharedPreferences for the static queries. A cancel request is handled on
 * the main thread in onStartCommand, which flags work that onHandleIntent is still running.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63467_PlaylistManager extends IntentService {


    private static final String TAG = "Audio63467_PlaylistManager";

    // Intent actions, broadcasts and extras.
    public static final String ACTION_LOAD = "com.dorvitor.english.Audio63467.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63467.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dorvitor.english.Audio63467.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63467.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.dorvitor.english.Audio63467.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Unlike the action and broadcast names, the extra keys carry no per-class prefix, so a
     * receiver reads the same key names from either manager class in this package.
     */
    public static final String EXTRA_KEY_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
    public static final String EXTRA_KEY_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_KEY_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_KEY_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that holds the persisted status; setStatus writes and
     * readStatus reads its single KEY_STATUS entry.
     */
    private static final String STORE_FOR_STATUS = "com.dorvitor.english.Audio63467.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * 1000*60*60 = 3,600,000 fits in an int, and the L on 24 makes the last multiply long, giving
     * 86,400,000 ms (one day); used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24L;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * once set it stays set for the life of this instance.
     */
    private volatile boolean cancelled;

    public Audio63467_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    // The playlist shared with other components; set after loading or expanding.
    private static Playlist currentPlaylist;
    /**
     * Static, so it is shared by every instance of this class in the process and outlives any one
     * service run; expand and save both start from it, so a load or expand must have set it first.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Within this class it is called only after a successful load or expand, just before the
     * matching broadcast.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The status, store and builder are volatile because onStartCommand and onDestroy touch them
     * on the main thread while onHandleIntent runs on the worker thread; broadcastError reads
     * status, so it must already hold the failing value when an error is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancel it leaves the
     * caller's LOADING in place. The new store goes into the field so onStartCommand
     * and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {

        Playlist p = null;
        // Assigning the field instead of a local is what lets a cancel from onStartCommand reach a
        // load that is still in progress.
        store = new PlaylistStore();
        if (store != null) {

            try {
                long current_time = System.currentTimeMillis();

                // The cancelled and failed flags are checked right after load returns, before the
                // timestamp is trusted.
                store.load(this, filename);

                if (store.isCancelled() || store.isFailed()) {
                    if (store.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                // If the max_age_millisecs parameter is <= 0, then there's no notion of age, so
                // don't bother with age.
                long created_at_millisecs = store.timestamp;
                long age = current_time - created_at_millisecs;
                // With the default max age of 86,400,000, a store written an hour earlier has age
                // 3,600,000 and is FRESH; one written two days earlier has age 172,800,000 and is
                // STALE. A timestamp ahead of the clock gives a negative age and is also STALE. A
                // max age of 0 or less skips the age test.
                if (max_age_millisecs <= 0
                        || (age >= 0
                        && age <= max_age_millisecs)
                        ) {
                    // The playlist is built only on the fresh path; a stale store is never turned
                    // into a playlist, so the caller sees null.
                    p = store.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must stay first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * A null playlist, a null filename or an empty filename fails before any store is made,
     * leaving the store field as it was. Otherwise a successful write ends in SAVED and a
     * PLAYLIST_SAVED broadcast carrying the filename, and an IOException ends in ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing the store field lets a cancel in onStartCommand mark this save cancelled,
        // while onDestroy leaves it alone during SAVING.
        store = new PlaylistStore(playlist);
        if (store == null) {
            return;
        }

        try {
            store.save(this, filename);
            // SAVED is committed before the broadcast, so the persisted status already reads SAVED
            // when receivers run.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first for broadcastError. commit then writes synchronously, unlike apply,
     * so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus new_status) {
        this.status = new_status;

        SharedPreferences sharedPref = getSharedPreferences(
                STORE_FOR_STATUS,
                MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, new_status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so every caller sets the failing status
     * first; a null filename or id leaves that extra out, and receivers must cope with its
     * absence.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    // Static status queries based on the persisted status.
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These queries read the persisted value rather than the field, so they reflect the last
     * status any instance of this class committed, even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                STORE_FOR_STATUS,
                MODE_PRIVATE);
        if (sharedPref != null
                && sharedPref.contains(KEY_STATUS)) {
            // Without a KEY_STATUS entry the result is UNKNOWN; otherwise the stored text goes
            // through valueOf, so it must be a constant name as written by setStatus.
            status = PlaylistStatus.valueOf(sharedPref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Marks a pending or running store or builder cancelled when the service is torn down; a store
     * doing a save is left to finish.
     */
    @Override
    public void onDestroy() {

        // Cancel a pending or running store task unless a save is in progress.
        if (status != PlaylistStatus.SAVING
                && store != null) {
            if (store.isPending() || store.isRunning()) {
                store.state = TaskState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, including while a save that follows an
        // expand is running.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread for each queued intent in arrival order, so
     * loads, expands and saves never overlap within one instance; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // request, filename check included.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A missing extra gives the one-day default; a caller passing 0 or less disables
                // the age test in loadPlaylist.
                final long max_age_millisecs
                        = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,  null);
                } else {
                    Playlist p = loadPlaylist(filename, max_age_millisecs);
                    // The builder check covers one left by an earlier expand in this instance; any
                    // of the three flags turns the outcome into CANCELLED_LOADING, even when a
                    // playlist was read.
                    if (cancelled
                            || (store != null
                                && store.isCancelled())
                            || (expander != null
                                && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p != null) {
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sending, so a receiver calling
                                // getCurrentPlaylist sees the newly loaded playlist.
                                setCurrentPlaylist(p);
                                i.putExtra(EXTRA_KEY_FILENAME, filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_KEY_STATUS, status.name());
                            i.putExtra(EXTRA_KEY_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is committed first so both isExpanding and isLoadingOrExpanding report
                // true while the build runs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Expansion starts from the playlist a previous load or expand published; with
                // none, it ends in ERROR_EXPANDING and an error broadcast with neither filename
                // nor id.
                Playlist current_playlist = Audio63467_PlaylistManager.getCurrentPlaylist();
                String current_playlist_id = "";
                if (current_playlist != null) {
                    current_playlist_id = current_playlist.getId();
                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // pass all four for getStringArray to find the arrays.
                    int files_res_id = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Only an empty filename forces false here; a null filename with the flag set
                    // reaches savePlaylist, which turns it into ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean save_after_expanding
                            = ("".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));

                    // Checked before the resource reads, so a cancel that arrived before this
                    // intent started skips the build.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist.getId());
                        return;
                    } else {
                        if (current_playlist != null) {

                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the current playlist's id and name, and
                                // setDescription copies its description, so only the tracks come
                                // from the resources.
                                expander = new PlaylistBuilder(current_playlist.getId(), current_playlist.getName());
                                if (expander != null) {

                                    // Get the track lists from res/values string-array resources.
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] file_titles = resources.getStringArray(titles_res_id);
                                    String[] file_descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] file_track_types = resources.getStringArray(track_types_res_id);

                                    // The four arrays are handed over as read; how their entries
                                    // are paired into tracks is decided by addTracks.
                                    p = expander
                                            .setDescription(current_playlist.getDescription())
                                            .addTracks(files, file_titles, file_descriptions, file_track_types)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked again after the build, so a cancel arriving during it discards p
                    // even if build returned a playlist, and the current playlist stays as it was.
                    if (cancelled || (expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist_id);
                    } else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (p != null) {
                                Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast and before the optional save,
                                // which writes this same expanded playlist.
                                setCurrentPlaylist(p);
                                i.putExtra(EXTRA_KEY_PLAYLIST_ID, p.getId());
                                sendBroadcast(i);
                            }

                            // The save runs after the EXPANDED broadcast, so for one expand
                            // receivers get EXPANDED first and then SAVED or an error, and the
                            // status moves from EXPANDED to SAVING.
                            if (save_after_expanding) {
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, current_playlist_id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed here so it is visible before savePlaylist checks its
                // arguments; a missing current playlist or filename then becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_KEY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /* cancellation is handled in onStartCommand */
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches work onHandleIntent is already doing instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                // The flag is raised before the store and builder are marked, so the worker's
                // later checks see a cancel by either route.
                cancelled = true;

                if (store != null) {
                    store.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancel on anything still pending
                // or running.
                stopSelf();
            }
        }
        // Every intent, cancel included, goes on to super, which queues it for onHandleIntent,
        // where a cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
