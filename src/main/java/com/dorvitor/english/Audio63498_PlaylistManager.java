/*
 * Takes load, expand and save requests, which IntentService queues and runs in order on one worker
 * thread, and announces every result as a broadcast. Loading reads a playlist file and, if it is
 * recent enough, keeps it as the shared current playlist. Expanding builds a new playlist from
 * that one and four string-array resources, and can save it right after. Saving writes the current
 * playlist out. Status is held in a field and mirrored to private preferences for the static
 * checks. Cancellation comes in through onStartCommand on the main thread, and the worker tests
 * for it after loading and after building.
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

/**
 * Only onStartCommand and onDestroy run on the main thread; the request handlers all run on the
 * single worker thread, one at a time.
 */
public class Audio63498_PlaylistManager extends IntentService {
    
    /**
     * Volatile because the main thread sets it and the worker reads it; once true, it stays true
     * for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Latest status, read by the broadcasts and by onDestroy; setStatus keeps it in step with the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever store the latest load or save created, which is the one a cancel marks as
     * cancelled.
     */
    private volatile PlaylistStore fileStore;
    /**
     * Remains set after an expand, so later cancellation checks still consult this builder.
     */
    private volatile PlaylistBuilder expander;
    
    
    
    public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63498.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.dorvitor.english.Audio63498.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.dorvitor.english.Audio63498.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63498.PlaylistManager.action.CANCEL";
    public static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
    
    /**
     * Sent with CATEGORY_DEFAULT added, so a receiving filter must include that category.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dorvitor.english.Audio63498.PlaylistManager.broadcast.ERROR";
    
    /**
     * Preference file name for the persisted status, read by the static queries through any
     * Context.
     */
    private static final String PREFERENCES = "com.dorvitor.english.Audio63498.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    
    /**
     * Static, so every request and any caller of the static accessors share one playlist until the
     * process ends.
     */
    private static Playlist currentPlaylist;

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    

    public Audio63498_PlaylistManager() {
        super("Audio63498_PlaylistManager");
    }
    
    
    /**
     * Returns the playlist only when the file was read, was neither cancelled nor failed, and is
     * young enough. A cancelled or failed load sets no status here and leaves it at LOADING, which
     * onHandleIntent turns into CANCELLED_LOADING or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        this.fileStore = new PlaylistStore();
        if (this.fileStore != null) {
            try {
                // Measuring from before the load means the time spent reading is not counted as
                // age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // calculate age of playlist file
                    long age = now - fileStore.timestamp;
                    // check whether age is acceptable
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // A maxAgeMillisecs of 0 or less skips this test. With a limit of 1,000
                        // and an age of 1,500 the file is STALE; with an age of -5, because its
                        // timestamp is ahead of the clock, it is STALE too.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Listed first because it is a subclass of IOException; otherwise a missing file
                // would be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;        
    }
    
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    private void savePlaylist(Playlist playlist, String fileName) {  
        // Bad arguments and a failed write both end at ERROR_SAVING below, with an error broadcast
        // naming the file, possibly null.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Set again here because expand reaches this method straight from its EXPANDED status.
            setStatus(PlaylistStatus.SAVING);
            this.fileStore = new PlaylistStore(playlist);
            if (this.fileStore != null) {
                try {
                    fileStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast filename of saved playlist to any listeners
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } 
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    
    /**
     * The commit is synchronous, so the static queries see the change as soon as this method
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }           
        }        
    }
    
    
    /**
     * Includes the current status, so the caller must set its error status before calling; null
     * arguments are simply left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);     
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    
    /**
     * Each check reads preferences rather than the field, so it works from any component and after
     * this service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);        
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);        
    }
    
    
    /**
     * Falls back to UNKNOWN when no status was ever written; the stored text must match a constant
     * name for valueOf.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));   
        }
        return status;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
        // A store that is saving is not touched; otherwise a pending or running store or builder
        // is marked cancelled as the service goes down.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
                this.fileStore.state = TaskState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit: 24*60*60*1000 = 86,400,000 ms, computed in int without
                // overflow.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel may have arrived while loading, so this check comes before any
                    // success or failure broadcast.
                    if (cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (p != null) {
                        // broadcast filename of loaded playlist to any listeners
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the current playlist.
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // broadcast failure to load to any listeners, together with filename and status
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // LOADING here means loadPlaylist set no status, as after a failed read,
                        // so it is turned into ERROR_LOADING before being reported; STALE,
                        // NOT_FOUND and ERROR_LOADING pass through unchanged.
                        if (this.status == PlaylistStatus.LOADING) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        i.putExtra(EXTRA_STATUS, this.status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);                        
                    }
                }
                else {
                    // A null or empty file name fails at once, without creating a store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a current playlist from an earlier load or setCurrentPlaylist; if there is
                // none, the final else reports ERROR_EXPANDING with no id.
                Playlist p = currentPlaylist;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.getId();
                    // Each id must refer to a string array; 0 is never a valid resource id, so
                    // getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null file name still lets the save flag through, and savePlaylist then
                    // fails with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expanded = null;

                    // A cancel received before this request started stops it before any resources
                    // are read.
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, p.getId());
                        return;
                    }
                    else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new PlaylistBuilder(p.getId(), p.getName());
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expanded =
                                    expander.setDescription(p.getDescription())
                                                    .addTracks(files, titles, descriptions, trackTypes)
                                                        .build();                            
                            }
                        }
                    }

                    // A second check, because a cancel may land while the arrays are read and the
                    // playlist is built.
                    if (cancelled || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // broadcast ID of expanded playlist to any listeners
                        if (expanded != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, so a listener calling
                            // getCurrentPlaylist sees the expanded playlist.
                            currentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.getId());
                            sendBroadcast(i);
                        }
                        // save complete playlist
                        if (saveAfterExpanding) {
                            // Comes after the EXPANDED broadcast, so listeners receive that first
                            // and then SAVED or an error.
                            savePlaylist(expanded, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);                        
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is current when this request reaches the worker.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // should be handled in onStartCommand()
            }           
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread, which lets it interrupt a request the worker is still
                // processing.
                this.cancelled = true;
                // if the PlaylistManager has reference to a store, cancel the store task
                if (this.fileStore != null) {
                    this.fileStore.state = TaskState.CANCELLED;
                }
                // if the PlaylistManager has reference to an expander task, cancel the expander task
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any store or builder still pending or
                // running.
                stopSelf();
            }
        }
        // super still queues this intent, and onHandleIntent takes no action for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }  
}
