/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome by broadcast. LOAD reads a stored playlist through
 * PlaylistStore and rejects it when it is older than a maximum age. EXPAND rebuilds the shared
 * current playlist with tracks taken from string-array resources, and SAVE writes the current
 * playlist back through PlaylistStore. Progress and outcome are recorded as a PlaylistStatus, both
 * in a field and in private SharedPreferences, which the static isLoading, isExpanding and
 * isSaving methods read from any context. The resulting playlist is kept in a static field rather
 * than in the broadcast, and a CANCEL request is acted on in onStartCommand, ahead of the queue,
 * by flagging the service and marking the active store and builder cancelled.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63648_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers of the static accessors; LOAD and EXPAND replace it
     * on success, and EXPAND and SAVE read it. Being static, it outlives any one service instance
     * within the process.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Store for the load or save now in progress, replaced on each call; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStore storage = null;
    /**
     * In-memory copy of the last status passed to setStatus; onDestroy reads it to spare a running
     * save, and broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder from the most recent EXPAND; it stays set afterwards, so the cancel check of a later
     * LOAD also consults it.
     */
    private volatile PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL request and never cleared, so any later LOAD or EXPAND handled by this
     * same instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    public Audio63648_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio63648_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores something.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file, so it works from any
     * context even when the service is not running; UNKNOWN if nothing was stored yet. valueOf
     * needs the stored string to be a PlaylistStatus name, which is what setStatus writes.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.dorvitor.english.Audio63648.PlaylistManager", MODE_PRIVATE);
        if(null != sp && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, so this is true while the stored status is LOADING or
        // EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)  {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)  {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, since an EXPAND can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The store is marked cancelled only outside the SAVING state, so a write under way is
        // left to finish; an active builder is cancelled in any state.
        if(this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = TaskState.CANCELLED;
        }
        if(null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only for a successful, fresh read; otherwise it returns null and leaves
     * the reason in the status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxage) {

        Playlist playlist = null;

        this.storage = new PlaylistStore();
        if(null != this.storage) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                // A cancelled or failed read returns null. A failed read sets ERROR_LOADING; a
                // cancelled one leaves the status as the caller set it.
                if(this.storage.isCancelled() || this.storage.isFailed()) {
                    if(!this.storage.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = now - this.storage.timestamp;
                // A maxage of zero or less turns the check off. With the default 86400000 ms, a
                // store timestamp 90000000 ms before now gives age 90000000 > 86400000, so the
                // result is STALE and null; a timestamp after now (negative age) is STALE as well.
                if (maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is only built once the age check passes, so a stale file is
                    // never turned into a Playlist.
                    playlist = this.storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }

    /**
     * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename; bad arguments and an IOException both fall through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(null != playlist && null != filename && !"".equals(filename)) {
            // SAVING is stored before the write starts, so onDestroy, which tests this status,
            // leaves the store alone.
            setStatus(PlaylistStatus.SAVING);
            this.storage = new PlaylistStore(playlist);
            if(null != this.storage) {
                try {
                    this.storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // Returning here keeps the success path away from the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * The field is set first so broadcastError can report it; commit writes synchronously, so
     * readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sp = this.getSharedPreferences("com.dorvitor.english.Audio63648.PlaylistManager", MODE_PRIVATE);
        if(null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * The ERROR broadcast carries the current status name, so callers set the status first to give
     * receivers the right cause; filename and playlist ID are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", this.status.name());
        if(null != filename) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        }
        if(null != playlistId) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(null != intent) {

            final String action = intent.getAction();

            if ("com.dorvitor.english.Audio63648.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before anything else so isLoading is true during the read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxage = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename never reaches the store and is reported as
                // ERROR_LOADING.
                if(null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // Cancellation outranks any result: if the service flag, the store or a
                    // builder left by an EXPAND is marked cancelled, a loaded playlist is
                    // discarded.
                    if (this.cancelled || (null != this.storage && this.storage.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if(playlist != null) {
                                // Only the filename travels in PLAYLIST_LOADED; receivers get the
                                // playlist through getCurrentPlaylist, which is set before the
                                // broadcast goes out.
                                Intent _intent = new Intent();
                                _intent.setAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio63648_PlaylistManager.currentPlaylist = playlist;
                                _intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(_intent);
                            }
                        } else {
                            // A null result is not an ERROR broadcast: PLAYLIST_NOT_LOADED carries
                            // the status left by loadPlaylist, such as STALE or NOT_FOUND.
                            Intent _intent = new Intent();
                            _intent.setAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            _intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", this.status.name());
                            _intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(_intent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.dorvitor.english.Audio63648.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND works on the playlist already in currentPlaylist; without one it ends
                // with ERROR_EXPANDING and no IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio63648_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    // Kept before playlist is reassigned, so the error broadcasts below still name
                    // the playlist being expanded.
                    String originalPlaylistId = playlist.getId();
                    // Each ID must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for any other value, including the default 0.
                    int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // Only an empty string turns saving off; a null filename still leaves save
                    // true, and savePlaylist then ends with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources = null;
                    // Checking the flag before building skips the resource reads for a request
                    // already cancelled.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if(null != playlist && null != (resources = getResources())) {
                        // The new playlist gets the current one's ID, name and description plus
                        // the tracks from the four arrays; the current playlist's own tracks are
                        // not passed to the builder.
                        this.expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                        if(null != this.expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions  = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlist = this.expander.setDescription(playlist.getDescription())
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked again after the build, because a CANCEL handled in onStartCommand
                    // can arrive while the worker is building.
                    if(this.cancelled || (null != this.expander && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if(null == playlist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        // currentPlaylist is replaced only after EXPANDED is stored, and the
                        // broadcast carries the new playlist's ID.
                        setStatus(PlaylistStatus.EXPANDED);
                        if(null != playlist) {
                            Intent _intent = new Intent();
                            _intent.setAction("com.dorvitor.english.Audio63648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio63648_PlaylistManager.currentPlaylist = playlist;
                            _intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(_intent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before the save result.
                        if(save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dorvitor.english.Audio63648.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE always writes currentPlaylist; with no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio63648_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));

            } else if ("com.dorvitor.english.Audio63648.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * Runs on the main thread for each request before IntentService queues it, so CANCEL takes
     * effect while another request is still running. The store is marked cancelled directly, the
     * builder is told to cancel, and stopSelf asks the service to stop; the intent still goes to
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(null != intent && "com.dorvitor.english.Audio63648.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            this.cancelled = true;

            if(null != this.storage) {
                this.storage.state = TaskState.CANCELLED;
            }
            if(null != this.expander) {
                this.expander.cancel();
            }

            this.stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);

    }

}
