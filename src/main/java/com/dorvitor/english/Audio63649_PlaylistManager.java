/*
 * Carries out playlist requests one at a time on an IntentService worker thread and announces each
 * outcome by broadcast. LOAD reads a saved playlist through PlaylistStore and turns it down when
 * its timestamp is older than a maximum age. EXPAND builds a new playlist from the shared current
 * one plus tracks drawn from string-array resources, and SAVE writes the current playlist through
 * PlaylistStore. The state of the work is kept as a PlaylistStatus in a field and in private
 * SharedPreferences, where the static isLoading, isExpanding and isSaving methods can read it from
 * any context. Results go into a static field that receivers read through getCurrentPlaylist, and
 * a CANCEL request is handled in onStartCommand, outside the queue, by setting a flag and
 * cancelling the active store and builder.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63649_PlaylistManager extends IntentService {

    /**
     * Static, so one playlist is shared by all instances and by callers of the accessors; LOAD and
     * EXPAND replace it when they succeed, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Store used by the current load or save, replaced on every call; volatile since the main
     * thread reads it in onStartCommand and onDestroy while the worker writes it.
     */
    private volatile PlaylistStore storage = null;
    /**
     * Mirror of the last status given to setStatus; onDestroy uses it to leave a running save
     * alone, and broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder created by the latest EXPAND; it is never reset, so a later LOAD also checks whether
     * it was cancelled.
     */
    private volatile PlaylistBuilder expander = null;
    /**
     * Raised by CANCEL and never lowered, so any later LOAD or EXPAND handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public Audio63649_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio63649_PlaylistManager");
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status that setStatus persisted in the same preferences file, so callers need no
     * running service; UNKNOWN when nothing has been stored. valueOf needs a PlaylistStatus name,
     * and setStatus stores status.name().
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = context.getSharedPreferences("com.dorvitor.english.Audio63649.PlaylistManager", MODE_PRIVATE);
        if(null != sp && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;

    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // True for LOADING and also for EXPANDING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)  {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)  {
        PlaylistStatus status = readStatus(context);
        // True for SAVING and also for EXPANDING, since an EXPAND may finish with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Outside SAVING the store is marked cancelled so a pending read stops; during a save it
        // is left to finish. A pending or running builder is cancelled in every state.
        if(this.status != PlaylistStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
            this.storage.state = TaskState.CANCELLED;
        }
        if(null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns a playlist only when the read succeeds and the data is fresh; any other path returns
     * null with the reason in the status, such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxage) {

        Playlist playlist = null;

        this.storage = new PlaylistStore();
        if(null != this.storage) {
            try {
                // Taken before the read, so the time the read takes does not count toward the age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                // A cancelled read returns null without changing the status, so the caller reports
                // the cancellation; a failed read returns null with ERROR_LOADING.
                if(this.storage.isCancelled()) return playlist;
                if(this.storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = now - this.storage.timestamp;
                // A maxage of zero or less disables the check. With the default 86400000 ms, a
                // timestamp 100000000 ms before now gives age 100000000 > 86400000, so the status
                // is STALE and null is returned; a timestamp in the future gives a negative age
                // and is STALE too.
                if (maxage > 0 && (age < 0 || age > maxage)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Conversion to a Playlist happens only after the age check passes.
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
     * Requires a non-null playlist and a non-empty filename. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename; invalid arguments or an IOException fall through to
     * ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(null != playlist && null != filename && !"".equals(filename)) {
            // Stored before the store is made, so onDestroy sees SAVING and does not cancel the
            // write.
            setStatus(PlaylistStatus.SAVING);
            this.storage = new PlaylistStore(playlist);
            if(null != this.storage) {
                try {
                    this.storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                    // The early return keeps a successful save from reaching the error reporting
                    // below.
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
     * The field is assigned first so broadcastError can send it; commit writes synchronously, so
     * readStatus in other components sees the value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences sp = this.getSharedPreferences("com.dorvitor.english.Audio63649.PlaylistManager", MODE_PRIVATE);
        if(null != sp) {
            SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }

    }

    /**
     * The broadcast reports this.status, so the status has to be set before calling; filename and
     * playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.ERROR");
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

            if ("com.dorvitor.english.Audio63649.PlaylistManager.action.LOAD".equals(action)) {

                // Stored first so isLoading is true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxage = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // An absent or empty filename skips the store and ends as ERROR_LOADING.
                if(null != filename && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxage);
                    // Any cancellation mark wins over the result: the service flag, the store, or
                    // a builder still held from an EXPAND.
                    if (this.cancelled || (null != this.storage && this.storage.isCancelled()) || (null != this.expander && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (null != playlist) {
                            if(playlist != null) {
                                // The broadcast carries only the filename; the playlist itself is
                                // placed in currentPlaylist before sending, for receivers to fetch
                                // with getCurrentPlaylist.
                                Intent _intent = new Intent();
                                _intent.setAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                _intent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio63649_PlaylistManager.currentPlaylist = playlist;
                                _intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(_intent);
                            }
                        } else {
                            // No playlist is reported with PLAYLIST_NOT_LOADED rather than ERROR,
                            // carrying the status that loadPlaylist left, such as STALE or
                            // NOT_FOUND.
                            Intent _intent = new Intent();
                            _intent.setAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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

            } else if ("com.dorvitor.english.Audio63649.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND needs a playlist in currentPlaylist; if there is none it ends with
                // ERROR_EXPANDING and an ERROR broadcast without IDs.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio63649_PlaylistManager.currentPlaylist;
                if(playlist != null) {
                    // Saved now because playlist is reassigned below, and the error broadcasts
                    // still need the original ID.
                    String originalPlaylistId = playlist.getId();
                    // Every ID must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving; a null one leaves save true, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources = null;
                    // A cancel seen before building stops the request without reading any
                    // resources.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if(null != playlist && null != (resources = getResources())) {
                        // The result takes the current playlist's ID, name and description, plus
                        // the tracks from the four arrays; the old playlist's tracks are not
                        // handed to the builder.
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
                    // Checked once more after the build, since onStartCommand can handle a CANCEL
                    // while the worker is building.
                    if(this.cancelled || (null != this.expander && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if(null == playlist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        // EXPANDED is stored before currentPlaylist is replaced and the new ID is
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if(null != playlist) {
                            Intent _intent = new Intent();
                            _intent.setAction("com.dorvitor.english.Audio63649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            _intent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio63649_PlaylistManager.currentPlaylist = playlist;
                            _intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(_intent);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, so its result arrives
                        // after that broadcast.
                        if(save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.dorvitor.english.Audio63649.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE writes whatever is in currentPlaylist; a null playlist or missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio63649_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));

            } else if ("com.dorvitor.english.Audio63649.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * Called on the main thread for every request before IntentService queues it, which lets
     * CANCEL act while another request is running. It marks the store cancelled, cancels the
     * builder and calls stopSelf; the intent still reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(null != intent && "com.dorvitor.english.Audio63649.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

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
