package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>IntentService that handles the storage and access to the app's {@link Playlist} object.</p>
 * <p>IntentServices run on a background thread, and here the 3 services are <b><code>load, expand,
 * and save</code></b>.</p>
 * <p>We have a handler for each of these, which performs operations associated with them.</p>
 * <p>Example: the <i>load</i> function listens to an intent with extras identifying the <i>filename</i>
 * and the maximum age to accept when reading the playlist. When it finishes (or fails) loading the playlist
 * from the file, it sends a broadcast for the main application to respond to.</p>
 * <p>In addition, this class' current status is always available from a SharedPreferences through
 * {@link #readStoredStatus(ContextWrapper)}.</p>
 * 
 * @see Playlist
 * @see PlaylistBuilder
 */
public class Audio63666_PlaylistManager extends IntentService {

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStore playlistFile;
    private volatile PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * the accessors. Only a successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Constructors
     */
    public Audio63666_PlaylistManager() { super("Audio63666_PlaylistManager"); }
    
    /**
     * <p><i>Accessors</i></p>
     * <p><b>Careful!</b> The below methods access and manipulate the static variable
     * {@link #currentPlaylist}. You can do things like destroy the playlist unwittingly.</p>
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Replacing the playlist here also changes what later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio63666_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * <p><i>Workhorse methods</i></p>
     */
    
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs)
    {
        Playlist playlist = null;
        
        // Create a reference to the file we want to load:
        playlistFile = new PlaylistStore();
        
        // Load the file:
        
        if ( playlistFile != null )
        {
            try
            {
                // Get the time now, to compare to the playlist file's timestamp:
                final long nowInMillisecs = System.currentTimeMillis();
                
                // The current time is taken before loading, so time spent reading the file does
                // not add to its age.
                playlistFile.load(this, filename);
                
                /*
                 * If loading was cancelled or failed,
                 * then read nothing:
                 */
                
                if ( playlistFile.isCancelled() || playlistFile.isFailed() ) {
                    // A cancelled load leaves the status at LOADING and a failed one sets
                    // ERROR_LOADING; both return null. The caller then chooses between
                    // CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                    if ( playlistFile.isFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    /*
                     * Accept the file only if no maximum age is given,
                     * or if its age lies within that maximum:
                     */
                    final long fileAgeInMillisecs = nowInMillisecs - playlistFile.timestamp;
                    // A maximum age of zero or less accepts a file of any age. Otherwise the age
                    // must lie in 0..max, so a timestamp in the future gives a negative age and is
                    // rejected. With the default of one day (86,400,000 ms), a file written 30
                    // hours earlier has an age of 108,000,000 ms and is marked STALE, so no
                    // playlist is returned.
                    if (
                            ( maxAgeInMillisecs <= 0 ) ||
                            ( ( fileAgeInMillisecs >= 0 ) &&
                              ( fileAgeInMillisecs <= maxAgeInMillisecs ) )
                       )
                    {
                        /*
                         * Read the Playlist object from the loaded file:
                         */
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException x)
            {
                /*
                 * The named file could not be found:
                 */
               setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                // FileNotFoundException is a subclass of IOException, so the catch above takes it
                // and reports NOT_FOUND. Only other read errors end up here.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an ERROR broadcast,
     * without creating a store.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ( ( playlist == null ) || ( filename == null ) || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
        
            // Create a reference to the file we want to write to:
            playlistFile = new PlaylistStore(playlist);
        
            // Write the file:
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is stored before the broadcast so receivers that query the status see
                    // it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
    }
    
    /**
     * Every status change is also written to SharedPreferences, so other components can read it
     * with readStoredStatus without a reference to this instance. commit() writes synchronously,
     * so a receiver that queries the status after any later broadcast from this thread sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Store the new status as a SharedPreferences variable:
        final SharedPreferences statusPrefs =
            getSharedPreferences("com.dorvitor.english.Audio63666.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            final SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is read from the status field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63666.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if ( filename   != null ) { intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME",    filename);   }
        if ( playlistId != null ) { intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(intent);
    }
    
    /**
     * <p><i>Status queries</i></p>
     */
    
    static boolean isExpanding(final ContextWrapper ctxtWrapper) {
        final PlaylistStatus status = readStoredStatus(ctxtWrapper);
        return ( status == PlaylistStatus.EXPANDING );
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper ctxtWrapper) {
        final PlaylistStatus status = readStoredStatus(ctxtWrapper);
        return ( ( status == PlaylistStatus.LOADING ) ||
                 ( status == PlaylistStatus.EXPANDING ) );
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctxtWrapper) {
        final PlaylistStatus status = readStoredStatus(ctxtWrapper);
        return ( ( status == PlaylistStatus.SAVING ) ||
                 ( status == PlaylistStatus.EXPANDING ) );
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. The preferences name must match the one
     * used in setStatus.
     */
    private static PlaylistStatus readStoredStatus(final ContextWrapper ctxtWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusPrefs =
            ctxtWrapper.getSharedPreferences("com.dorvitor.english.Audio63666.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    @Override
    public void onCreate() { super.onCreate(); }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the store is left alone so the write is not cancelled. The
        // expander is cancelled in any status.
        if ( status != PlaylistStatus.SAVING   ) {
            if ( ( playlistFile != null ) &&
                 ( playlistFile.isPending() ||
                   playlistFile.isRunning() ) )
            {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if ( (playlistExpander != null) &&
             (playlistExpander.isPending() ||
              playlistExpander.isRunning()) )
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * <p><i>Handler methods:</i> Apps using this class send intents to it, which are handled here.</p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            
            /*
             * LOAD
             */
            if ("com.dorvitor.english.Audio63666.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole time this intent is handled.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than one day are treated as stale.
                final long ageThreshold =
                    intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ( ( filename == null   ) ||
                     ( "".equals(filename) ) )
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, ageThreshold);
                    if ( (  cancelled ) ||
                         ( ( playlistFile    != null ) && playlistFile.isCancelled()    ) ||
                         ( ( playlistExpander     != null ) && playlistExpander.isCancelled()     )  )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist == null ) {
                        // Reached for STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra tells
                        // receivers which.
                        intent = new Intent();
                        intent.setAction("com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent);
                    } else {
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can read it
                            // through getCurrentPlaylist.
                            Audio63666_PlaylistManager.currentPlaylist = playlist;
                            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent);
                        }
                    }
                }
            }
            /*
             * EXPAND
             */
            else if ("com.dorvitor.english.Audio63666.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on the static currentPlaylist, so a LOAD must have succeeded (or
                // setCurrentPlaylist been called) first. Otherwise ERROR_EXPANDING is broadcast
                // with only the STATUS extra.
                setStatus(PlaylistStatus.EXPANDING);

                /*
                 * Get the newly-loaded playlist instance:
                 */
                final Playlist playlist = Audio63666_PlaylistManager.currentPlaylist;
                
                /*
                 * Don't operate on null playlists!
                 */
                if (playlist != null) {
                    /*
                     * Save the playlist ID, to include in error messages:
                     */
                    final String playlistId = playlist.getId();

                    /*
                     * Resources, containing the playlist's file data,
                     * are identified by resource IDs, passed as extras
                     * in the Intent passed in to this handler.
                     * Default to 0 (zero, null):
                     */
                    final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. If saving is requested, savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean callSavePlaylist = ( ! "".equals(filename) ) &&
                            intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    Playlist expandedPlaylist = null;
                    
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder is kept in a field so onStartCommand and onDestroy can
                            // cancel it while it runs.
                            playlistExpander = new PlaylistBuilder(playlist.getId(), playlist.getName());
                            if (playlistExpander != null) {
                                // Each resource ID must name a string-array resource.
                                // Resources.getStringArray throws NotFoundException for an ID that
                                // does not, including the default 0.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Expand and store the expanded playlist:
                                expandedPlaylist = playlistExpander
                                        .setDescription(playlist.getDescription())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        // Oh no ! The playlist was null.
                    }
                    if ( cancelled || (( playlistExpander != null ) && ( playlistExpander.isCancelled() )) ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        /*
                         * Now set that playlist in the manager
                         * as the current playlist:
                         */
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction("com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before receivers are
                            // told. A later SAVE therefore writes the expanded version.
                            Audio63666_PlaylistManager.currentPlaylist = expandedPlaylist;
                            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(intent); // Send an intent to let the activities know we're done
                        }
                        // The save runs only after the EXPANDED broadcast, so receivers see
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an ERROR.
                        if (callSavePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    /*
                     * The app called onHandleIntent with intent action
                     * EXPAND, but there is no current playlist to
                     * expand!
                     */
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            /*
             * SAVE
             */
            else if ("com.dorvitor.english.Audio63666.PlaylistManager.action.SAVE".equals(action)) {
                // Set before savePlaylist checks its input, so isSavingOrExpanding is true from
                // the start of this intent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio63666_PlaylistManager.currentPlaylist,
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            }
            /*
             * CANCEL
             */
            else if ("com.dorvitor.english.Audio63666.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation was already carried out in onStartCommand when this intent arrived,
                // so nothing remains to do here.
                ;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
        // intent arrives, while onHandleIntent takes intents one at a time on the worker thread.
        // Acting here lets a cancel reach a load or expand that is already running. The intent is
        // still passed to super, so it is also queued and later reaches the empty CANCEL branch.
        if (  intent != null &&
              "com.dorvitor.english.Audio63666.PlaylistManager.action.CANCEL".equals(intent.getAction() ) )
        {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = TaskState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf(); // Stop the service
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
