/*
 * Handles playlist requests sequentially on an IntentService worker thread and announces every
 * result through broadcasts. Loading reads a stored playlist, refuses one older than the allowed
 * age, and otherwise publishes it in a static current-playlist field. Expanding builds a new
 * playlist from that one using four string-array resources and can save it afterwards, and saving
 * writes the current playlist to a named file. Progress is kept as a PlaylistStatus in a field and
 * in private SharedPreferences for the static is* queries. Cancellation is applied immediately in
 * onStartCommand rather than queued.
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
 * Start intents are queued and delivered to onHandleIntent on one worker thread, whereas
 * onStartCommand and onDestroy run on the main thread; the volatile fields are shared between the
 * two.
 */
public class Audio63626_PlaylistManager extends IntentService
{
    /**
     * LOAD, EXPAND and SAVE are queued and served in order; CANCEL is acted on in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.dorvitor.english.Audio63626.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63626.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dorvitor.english.Audio63626.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63626.PlaylistManager.action.CANCEL";
    /**
     * Private preferences file whose single STATUS key is written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.dorvitor.english.Audio63626.PlaylistManager";
    /**
     * This extra prefix has no class-specific part, unlike the action and preference names.
     */
    private static final String EXTRA_PREFIX = "com.dorvitor.english.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    /**
     * All outcome broadcasts use CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED include the
     * status name under EXTRA_STATUS to explain the outcome.
     */
    public static final String BROADCAST_ERROR = "com.dorvitor.english.Audio63626.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63626.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63626.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63626.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The current request's task objects, created anew per request and held so onStartCommand or
     * onDestroy on the main thread can cancel them.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    /**
     * Static, hence shared process-wide and kept after the service stops; set by a successful load
     * or expand or by setCurrentPlaylist, and consumed by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Only a cancel request sets it and nothing resets it, so it remains true for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Last status written, held in memory; broadcastError and the not-loaded broadcast read it, so
     * it has to be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio63626_PlaylistManager()
    {
        super("Audio63626_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns null unless the read completed without cancel or failure and the file is young
     * enough. The status records the reason (STALE, NOT_FOUND, ERROR_LOADING). A cancelled read
     * leaves the status at LOADING, and a failed read gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        store = new PlaylistStore(); // A fresh store for each invocation.
        if (store != null)
        {
            try
            {
                // Taking the time before loading measures age from the start of the request, not
                // from the end of the read.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed())
                {
                    long age = now-store.timestamp;
                    // Zero or a negative maximum disables the check. With the default 86,400,000
                    // ms, a file stamped 30 hours earlier has age 108,000,000, over the limit, so
                    // the status becomes STALE and null is returned; a future timestamp yields a
                    // negative age and is stale as well.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!store.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // With no playlist or with a null or empty filename nothing is written and control reaches
        // the ERROR_SAVING tail.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // Needed because the expand path arrives here with status EXPANDED; while SAVING,
            // onDestroy leaves the store uncancelled.
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStore(playlist); // A fresh store for each invocation.
            if (store == null)
                return;
            try
            {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME,filename);
                sendBroadcast(savedIntent);
                
                // The return bypasses the error tail below; an IOException prints its trace and
                // falls through to it.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
    
    private void setStatus(final PlaylistStatus value)
    {
        // The field is set first, then preferences via commit, which writes synchronously so other
        // components calling readStatus see the new value after this returns.
        status = value;
        
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistID)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field supplies EXTRA_STATUS, so the failure status has to be set before this
        // is called.
        errorIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME,filename);
        if (playlistID != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
        sendBroadcast(errorIntent);        
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    private static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Gives UNKNOWN until a status has been stored; a stored name with no matching
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS"))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Here a store is left uncancelled during SAVING, whereas onStartCommand marks it
        // cancelled regardless of status.
        if (status != PlaylistStatus.SAVING)
        {
            if (store != null)
            {
                if (store.isPending() || store.isRunning())
                {
                    store.state = TaskState.CANCELLED;
                }
            }
        }
        
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
            {
                expander.cancel();                
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400*1000 equals 86,400,000 ms, which stays within int range before widening to
                // long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400*1000); /* Default 24 hours */
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                // Any cancellation signal overrides the result, turning even a returned playlist
                // into CANCELLED_LOADING.
                if (cancelled || ((store != null) && (store.isCancelled())) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }                
                else if (playlist == null)
                {
                    // The status sent here is the reason loadPlaylist set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME,filename);
                    sendBroadcast(notLoadedIntent);
                }
                else if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers reading getCurrentPlaylist get
                    // the loaded playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME,filename);
                    sendBroadcast(loadedIntent);
                }
                
                return;
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistID = null;
                if (playlist != null)
                {
                    playlistID = playlist.getId();
                    // Resource IDs for parallel string arrays of files, titles, descriptions and
                    // track types, each 0 when the extra is missing.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null one leaves the flag in force, and
                    // savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(saveAfterExpandingFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)));
                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlist.getId());
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder receives only the current playlist's id and name, plus
                            // its description below, while tracks come from the resource arrays.
                            expander = new PlaylistBuilder(playlist.getId(),playlist.getName()); // A fresh builder for each invocation.
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expandedPlaylist = expander.setDescription(playlist.getDescription()).addTracks(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    
                    // Evaluated after building, so a cancel that arrives mid-build yields
                    // CANCELLED_EXPANDING instead of EXPANDED.
                    if (cancelled || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistID);
                        return;
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistID);
                        return;
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistID = expandedPlaylist.getId();
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID,playlistID);
                        sendBroadcast(expandedIntent);
                    }
                    // The save follows the expanded broadcast, taking the status from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist,saveAfterExpandingFilename); // This will update PlaylistStatus with its success or failure.
                    }
                }
                else
                {
                    // Happens when nothing was loaded or set as current; the error broadcast then
                    // has no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistID);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before savePlaylist validates its input, so a missing playlist or filename
                // shows SAVING briefly and then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on the main thread for every start request, which lets a cancel reach the busy
        // task immediately rather than wait in the queue.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Condition used by onHandleIntent to stop loading or expanding.
            cancelled = true;
            
            if (store != null)
            {
                store.state = TaskState.CANCELLED;
            }
            
            if (expander != null)
            {
                expander.cancel();
            }
            // stopSelf ends the service and triggers onDestroy; the cancel intent is still queued
            // by super.onStartCommand and ignored by onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
