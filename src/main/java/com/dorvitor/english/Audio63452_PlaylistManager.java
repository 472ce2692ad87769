/*
 * A background service that loads, expands and saves a playlist in response to action intents, and
 * reports each result by broadcast. The playlist being worked on lives in a static field, so a
 * load or expand leaves it there for later expand and save requests and for other components.
 * Every status change is also committed to shared preferences, so the static is* methods can tell
 * whether work is under way without a live service instance. A cancel request is handled on
 * arrival in onStartCommand rather than in the worker queue. That lets it flag and stop a load or
 * expand that is still running.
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

@SuppressWarnings({"UnusedDeclaration"})
public class Audio63452_PlaylistManager extends IntentService {

    // Preferences file that holds the latest status name under KEY_STATUS; setStatus writes it and
    // readStatus reads it, so the status outlives this service instance.
    public static final String MANAGER_PREFS = "com.dorvitor.english.Audio63452.PlaylistManager";
    public static final String KEY_STATUS = "STATUS";

    // Actions that onHandleIntent processes one at a time in arrival order; ACTION_CANCEL does its
    // work in onStartCommand instead, before it is queued.
    public static final String ACTION_LOAD = "com.dorvitor.english.Audio63452.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63452.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dorvitor.english.Audio63452.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63452.PlaylistManager.action.CANCEL";

    // Extra keys read from request intents and put on broadcasts; the four *_RES_ID extras hold
    // string-array resource ids used by ACTION_EXPAND.
    public static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions, all sent with CATEGORY_DEFAULT: LOADED and SAVED carry the filename,
    // EXPANDED the playlist id, and NOT_LOADED and ERROR the status name.
    public static final String MSG_PLAYLIST_LOADED = "com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String MSG_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String MSG_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String MSG_PLAYLIST_SAVED = "com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String MSG_PLAYLIST_MANAGER_ERROR = "com.dorvitor.english.Audio63452.PlaylistManager.broadcast.ERROR";


    // These fields are volatile because onStartCommand and onDestroy run on the main thread, while
    // onHandleIntent runs on the worker thread and reads and writes the same fields.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;


    // Shared across instances: ACTION_EXPAND and ACTION_SAVE work on whatever this holds, so a
    // successful load or setCurrentPlaylist must come before them.
    private static Playlist currentPlaylist;


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null,
    // with status set to STALE, NOT_FOUND or ERROR_LOADING. A cancelled store leaves status
    // unchanged.
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;

        // Stored in the field before loading so that onStartCommand can mark this store CANCELLED
        // while load runs.
        store = new PlaylistStore();
        if (store != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (store.isCancelled() || store.isFailed()) {
                    // nothing to load
                    if (store.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - store.timestamp;
                    // Example: with the default maxAge of 86,400,000 ms, a timestamp 3,600,000 ms
                    // before now is FRESH and one 90,000,000 ms before is STALE. A maxAge of zero
                    // or less accepts any age, and a timestamp later than now (negative age) is
                    // STALE.
                    if (maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
        Audio63452_PlaylistManager.currentPlaylist = playlist;
    }

    // A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
    // broadcast. An IOException also ends there, after its stack trace is printed. Success sets
    // SAVED and broadcasts MSG_PLAYLIST_SAVED with the filename.
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(MSG_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // commit() writes synchronously, so by the time this returns, readers in other components
    // already see the new status.
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(MANAGER_PREFS,Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(KEY_STATUS,status.name());
                editor.commit();
            }
        }
    }

    // The status extra is read from the field, so the caller must call setStatus first, as every
    // caller here does.
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(MSG_PLAYLIST_MANAGER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    // These checks read the persisted status, not a service field, so they work from any context
    // whether or not the service is running.
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Returns UNKNOWN when no status has been stored; otherwise the stored name is converted back
    // to the enum with valueOf.
    private static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS,Context.MODE_PRIVATE);
        if (prefs != null){
            if (prefs.contains(KEY_STATUS)){
                String name = prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////
    public Audio63452_PlaylistManager() {
        // The string is the name IntentService gives its worker thread.
        super("Audio63452_PlaylistManager");
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Override methods
    ////
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // On destroy, an unfinished store is marked cancelled unless the status is SAVING; an
        // unfinished expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING){
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation beats any result: even a loaded playlist is dropped, and
                    // CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null){
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction(MSG_PLAYLIST_LOADED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so a receiver that
                                // calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                msg.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(msg);
                            }
                        }else{
                            Intent msg = new Intent();
                            msg.setAction(MSG_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here status is STALE, NOT_FOUND or ERROR_LOADING (a cancelled store
                            // was handled above).
                            msg.putExtra(EXTRA_STATUS, status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(msg);
                        }
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding rebuilds the current playlist, keeping its id, name and description,
                // and adds tracks from four parallel string arrays named by the resource-id
                // extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = Audio63452_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null){
                    String playlistId = currentPlaylist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    final Playlist playlist;
                    if (cancelled) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,currentPlaylist.getId());
                        return;
                    } else {
                        if (currentPlaylist != null){
                            Resources res = getResources();
                            if (res != null){
                                // Stored in the field before building so that onStartCommand or
                                // onDestroy can cancel it while addTracks runs.
                                expander = new PlaylistBuilder(currentPlaylist.getId(),currentPlaylist.getName());
                                if (expander != null){
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlist = expander.setDescription(currentPlaylist.getDescription())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            }else{
                                playlist = null;
                            }
                        }else{
                            playlist = null;
                        }
                    }
                    // Cancellation is checked again after the build because a cancel can arrive
                    // while tracks are being added.
                    if (expander != null){
                        if (cancelled || expander.isCancelled()){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null,playlistId);
                            return;
                        } else if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null){
                                Intent msg = new Intent();
                                msg.setAction(MSG_PLAYLIST_EXPANDED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one before the
                                // broadcast, so a save that follows, here or through ACTION_SAVE,
                                // writes the expanded version.
                                Audio63452_PlaylistManager.currentPlaylist = playlist;
                                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                                sendBroadcast(msg);
                            }

                            if (saveAfterExpanding){
                                savePlaylist(playlist,filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds; with none set, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio63452_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel was already applied in onStartCommand when this intent arrived, so
                // there is nothing left to do here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
