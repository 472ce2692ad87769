/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A load reads a stored file, rejects it past a maximum
 * age, and on success publishes it as the static current playlist. An expand rebuilds that
 * playlist with tracks from four string-array resources and may then save it, and a save writes
 * the current playlist to a file. Each step records a PlaylistStatus in a field and in private
 * SharedPreferences, which the static is* checks read. Cancel requests act at once from
 * onStartCommand instead of waiting in the queue.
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
 * IntentService queues start intents and passes them to onHandleIntent one by one on a single
 * worker thread, while onStartCommand and onDestroy run on the main thread; the volatile fields
 * below are what those two threads share.
 */
public class Audio63625_PlaylistManager extends IntentService
{
    /**
     * LOAD, EXPAND and SAVE requests are queued and handled in arrival order, while CANCEL is
     * intercepted in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.dorvitor.english.Audio63625.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dorvitor.english.Audio63625.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dorvitor.english.Audio63625.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dorvitor.english.Audio63625.PlaylistManager.action.CANCEL";
    /**
     * Preferences file holding only the STATUS key, written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.dorvitor.english.Audio63625.PlaylistManager";
    /**
     * Unlike the action and preference names, this extra prefix carries no class-specific part.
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
     * Every outcome broadcast is sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry
     * the status name in EXTRA_STATUS so receivers can tell why.
     */
    public static final String BROADCAST_ERROR = "com.dorvitor.english.Audio63625.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Task objects of the request now running, recreated per request and kept so the main thread
     * can mark them cancelled from onStartCommand or onDestroy.
     */
    private volatile PlaylistStore store;
    private volatile PlaylistBuilder expander;
    /**
     * Static, so it outlives the service instance and is shared by every caller in the process;
     * written by a successful load or expand and by setCurrentPlaylist, and read by expand and
     * save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio63625_PlaylistManager()
    {
        super("Audio63625_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns null unless the file was read, was neither cancelled nor failed, and is young
     * enough. The status then says why (STALE, NOT_FOUND, ERROR_LOADING). A cancelled read leaves
     * the status at LOADING, and a failed read gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        store = new PlaylistStore(); // A fresh store for each invocation.
        if (store != null)
        {
            try
            {
                // The clock is read before the load, so the age is measured from when the request
                // started rather than when reading finished.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                if (!store.isCancelled() && !store.isFailed())
                {
                    long age = now-store.timestamp;
                    // A maxAgeMillisecs of zero or less turns the age check off. Example with the
                    // 24-hour default of 86,400,000 ms: a file stamped 25 hours earlier has age
                    // 90,000,000, which is larger, so STALE is set and null returned; a timestamp
                    // in the future gives a negative age and is stale too.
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
        // A null playlist or a null or empty filename skips the write and drops to the
        // ERROR_SAVING tail below.
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            // Set again here because the expand path arrives with status EXPANDED; SAVING also
            // stops onDestroy from cancelling the store during the write.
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
                
                // Returning skips the shared error tail; an IOException falls through to it after
                // the stack trace is printed.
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
        // The field is updated first for this instance, then preferences with commit, which writes
        // synchronously so readStatus elsewhere sees the value once this returns.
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
        // Reads the status field, so callers set the failure status before calling this.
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
        // UNKNOWN is returned when no status was ever stored; a stored name matching no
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
        // While SAVING, the store is not marked cancelled here, unlike in onStartCommand, which
        // marks it whatever the status.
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
                // 86400*1000 is 86,400,000 ms and fits in an int before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400*1000); /* Default 24 hours */
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                // Cancellation wins over any result: the cancel flag or a cancelled store or
                // builder turns the outcome into CANCELLED_LOADING even when a playlist came back.
                if (cancelled || ((store != null) && (store.isCancelled())) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                    return;
                }                
                else if (playlist == null)
                {
                    // EXTRA_STATUS here carries the reason loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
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
                    // The static is updated before broadcasting, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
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
                    // Four string-array resource IDs read as parallel arrays of files, titles,
                    // descriptions and track types; each defaults to 0 when absent.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false; a null filename still honours the flag, and
                    // savePlaylist then reports ERROR_SAVING.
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
                            // The new builder is seeded with only the current playlist's id and
                            // name, plus its description below; tracks come from the resource
                            // arrays.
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
                    
                    // Checked after the build, so a cancel arriving during addTracks or build
                    // turns the result into CANCELLED_EXPANDING.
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
                    // Saving happens after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist,saveAfterExpandingFilename); // This will update PlaylistStatus with its success or failure.
                    }
                }
                else
                {
                    // Reached when no playlist has been loaded or set; the error broadcast then
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistID);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Marked before validation, so with a missing playlist or filename the status
                // briefly reads SAVING before ERROR_SAVING.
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
        // Runs on the main thread as each start request arrives, so a cancel reaches the running
        // task at once instead of queueing behind it.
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
            // stopSelf ends the service and leads to onDestroy; super.onStartCommand still queues
            // the cancel intent, which onHandleIntent ignores.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
