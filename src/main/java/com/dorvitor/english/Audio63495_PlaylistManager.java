package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * requests (load, expand and save) in a service on a separate handler thread.
 * Note that only one thread is used for handling all requests.
 */
public class Audio63495_PlaylistManager extends IntentService {
    /** The current playlist. */
    private static Playlist currentPlaylist;
    /** Used to load and save playlists. */
    private volatile PlaylistStore playlistStore;
    /** Used to expand playlists. */
    private volatile PlaylistBuilder playlistExpander;
    /** The status of the service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Stores whether current requests have been cancelled. */
    private volatile boolean cancelled;

    /** Provides the current playlist to activities. */
    static Playlist getCurrentPlaylist() {
        // Null until a load or expand succeeds or setCurrentPlaylist is called. The field is
        // static, so every instance of this service and every activity in the process share it.
        return currentPlaylist;
    }

    /** Replaces the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Creates the service and names its worker thread. */
    public Audio63495_PlaylistManager() {
        super("Audio63495_PlaylistManager");
    }

    /**
     * Attempts to load the playlist from a cached copy of the
     * serialized playlist in local storage.
     * 
     * @param filename The filename to read from local storage.
     * @param maxAgeMillis The max age, in milliseconds, from the timestamp 
     * that the serialized object was saved to local storage.
     * @return The playlist, if the playlist was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new store. It is kept in the field so that onStartCommand and
        // onDestroy, which run on the main thread, can mark the read in progress as cancelled.
        playlistStore = new PlaylistStore();

        if (playlistStore != null) {
            // FileNotFoundException is caught before IOException, its superclass. In the other
            // order the second catch would not compile.
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename); // read the serialized object from local storage
                // A cancelled read sets no status here. The status stays LOADING, as the caller
                // left it, and null is returned. A failed read sets ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // the read was cancelled or failed
                    if (playlistStore.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A max age of zero or less turns the age check off. A negative age, from a
                    // timestamp later than now, counts as stale. With the default 86,400,000 ms, a
                    // copy saved 25 hours earlier has an age of 90,000,000 ms and is stale.
                    final long ageMillisecs = now - playlistStore.timestamp;

                    // if expired, then return without deserializing 
                    // the playlist object
                    if (maxAgeMillis <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillis)) {
                        // FRESH is set only after getPlaylist returns. If it throws, the catch
                        // below sets the status instead.
                        playlist = playlistStore.getPlaylist(this);
                        
                        // deserialized the playlist successfully
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // the playlist store is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // the serialized object could not be located in local storage
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Reached for any IOException other than a missing file, including one thrown by
                // getPlaylist.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Saves the passed in playlist to local storage.
     * 
     * @param playlist The playlist to save.
     * @param filename The filename to use when saving a copy of the
     * playlist to local storage.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any store is made. A null
        // filename is left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Also set here so that a save started after an expand reports SAVING while it writes.
        // That status also keeps onDestroy from cancelling the store.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistStore(playlist);
        
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    
                // broadcast the saved playlist
                final Intent broadcastIntent = new Intent();
                // Action names carry this class's prefix, but the extra keys are shared with the
                // other playlist manager.
                broadcastIntent.setAction(
                    "com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_SAVED"
                );
                // A receiver's filter must list CATEGORY_DEFAULT, because every category on a
                // broadcast has to appear in the filter for it to match.
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Only the filename is sent. Receivers get the playlist itself from
                // getCurrentPlaylist.
                broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
                
                sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        
        // could not save the playlist
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /** Sets the status of the service. */
    private void setStatus(PlaylistStatus currStatus) {
        // broadcastError sends this in-memory value, and onDestroy checks it.
        status = currStatus;

        // The status is persisted so the static helpers can read it without a reference to the
        // service. This file name must match the one in readStatus.
        SharedPreferences prefs = 
            getSharedPreferences("com.dorvitor.english.Audio63495.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit(); 
    
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", currStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows the call.
                prefsEditor.commit();
            }
        }
    }


    /**
     * Broadcasts an error intent carrying the current status.
     * 
     * @param filename The filename of the playlist, if any.
     * @param playlistId The id of the playlist, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the field as it stands, so callers set the status first.
        broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(broadcastIntent);
    }


    /** Returns true if currently expanding tracks. */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted value, which is the last status any instance passed to setStatus.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** Returns true if currently loading/expanding tracks. */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /** Returns true if currently saving/expanding tracks. */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /** Reads the status from shared preferences. */
    private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
            "com.dorvitor.english.Audio63495.PlaylistManager", 
            Context.MODE_PRIVATE
        );
        
        if (prefs != null && prefs.contains("STATUS")) {
            // Only reached when the key exists, otherwise UNKNOWN is returned. The stored string
            // must name a PlaylistStatus constant, as setStatus writes it; valueOf throws
            // IllegalArgumentException for any other string.
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        
        return status;
    }

    /** Called by the system when the service is first created. */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /** Called by the system to notify the service that it is no longer used and is being removed. */
    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, but a load or expand is. These checks
        // run before super.onDestroy.
        if (status != PlaylistStatus.SAVING && 
            playlistStore != null &&
            (playlistStore.isPending() || playlistStore.isRunning())) {
            // cancel the current loading operation
            playlistStore.state = TaskState.CANCELLED;
        }
        if (playlistExpander != null && 
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // cancel the current expanding operation
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }


    /**
     * Handles load, expand and save requests on a separate handler thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // execute the requested task
        if (intent != null) {
            // IntentService runs this on one worker thread, one intent at a time. Later requests
            // wait in the queue.
            final String ACTION = intent.getAction();


            //
            // Load a playlist asynchronously
            //
            if ("com.dorvitor.english.Audio63495.PlaylistManager.action.LOAD".equals(ACTION)) {
                // Persisted before the filename is checked, so isLoadingOrExpanding is true from
                // the start of the request.
                setStatus(PlaylistStatus.LOADING);
                
                final String FILENAME =
                    intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Defaults to one day, 86,400,000 ms. A value of zero or less accepts a copy of
                // any age.
                final long MAX_AGE_MILLISECS =
                    intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // no filename to load from
                if (FILENAME == null || "".equals(FILENAME)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);


                //
                // Cancel the load operation
                // 
                if (cancelled || 
                    // the load operation was cancelled on another thread
                    playlistStore != null && playlistStore.isCancelled()
                    // the expand operation was cancelled on another thread
                    || playlistExpander != null && playlistExpander.isCancelled()) {
                    
                    // This overrides whatever status loadPlaylist set. A cancel that arrives
                    // during the read wins, and any playlist that was read is dropped without
                    // being cached.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(FILENAME, null);
                    return;
                }


                //
                // Broadcast the loaded playlist
                //
                if (playlist != null) {
                    if (playlist != null) {
                        // currentPlaylist is assigned before sendBroadcast, so receivers that call
                        // getCurrentPlaylist see the loaded playlist.
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                            "com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        );
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // cache the current playlist
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", FILENAME);
                   
                        sendBroadcast(broadcastIntent);
                    }
                    
                    return;
                }
                

                //
                // Broadcast the load error
                //
                final Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(
                    "com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                );
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", FILENAME);
                
                sendBroadcast(broadcastIntent);                
            }


            //
            // Expand a playlist asynchronously
            //
            else if ("com.dorvitor.english.Audio63495.PlaylistManager.action.EXPAND".equals(ACTION)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // A local copy, so the expand works on the playlist that was current when the
                // request started.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    
                    // All four resource ids must be supplied. Each defaults to 0, which is not a
                    // valid resource id, and getStringArray throws Resources.NotFoundException for
                    // it.
                    final int FILES_RES_ID = 
                        intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int TITLES_RES_ID = 
                        intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int DESCRIPTIONS_RES_ID = 
                        intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int TYPES_RES_ID = 
                        intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String FILENAME =
                        intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // True only when the extra is set and the filename is not empty.
                    final boolean SAVE_AFTER_EXPANDING = 
                        !"".equals(FILENAME) &&
                        intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                    //
                    // Expand the playlist's list of tracks
                    //
                    Playlist playlistExpanded = null;
                    
                    // cancel the expand operation
                    if (cancelled) {
                        // Only CANCEL sets this flag and this class never clears it. Later LOAD
                        // and EXPAND requests handled by the same instance also report
                        // cancellation.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    }
                    
                    // expand the playlist
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        
                        if (resources != null) {
                            // Stored in the field before the build, so a CANCEL on the main thread
                            // can call cancel() while the build runs.
                            playlistExpander = new PlaylistBuilder(
                                playlist.getId(), playlist.getName()
                            );
                            
                            if (playlistExpander != null) {
                                final String[] fileNames = 
                                    resources.getStringArray(FILES_RES_ID);
                                final String[] fileTitles = 
                                    resources.getStringArray(TITLES_RES_ID);
                                final String[] fileDescriptions = 
                                    resources.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] fileTypes = 
                                    resources.getStringArray(TYPES_RES_ID);
                                
                                // Only the id, name and description carry over; the tracks come
                                // from the resource arrays.
                                playlistExpanded = playlistExpander 
                                                                  .setDescription(playlist.getDescription())
                                                                  .addTracks(fileNames, 
                                                                     fileTitles, 
                                                                     fileDescriptions, 
                                                                     fileTypes)
                                                                  .build();
                            }
                        }
                    }
                        
                    
                    //
                    // Cancel the expand operation
                    //
                    // the expand operation was cancelled on another thread
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Checked after the build, so a cancel during it is reported as
                        // CANCELLED_EXPANDING and currentPlaylist is not replaced.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlistId);
                        return;
                    }


                    //
                    // Broadcast the expanded playlist
                    //
                    if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
            
                        if (playlistExpanded != null) {
                            // currentPlaylist is replaced before sendBroadcast, so receivers given
                            // the PLAYLIST_ID can fetch the expanded playlist with
                            // getCurrentPlaylist.
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                "com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // cache the current playlist
                            currentPlaylist = playlistExpanded;
                            broadcastIntent.putExtra(
                                "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", 
                                playlistExpanded.getId()
                            );
                            
                            sendBroadcast(broadcastIntent);
                        }
                        
                        if (SAVE_AFTER_EXPANDING) {
                            // Runs after the expanded broadcast. The status then ends as SAVED or
                            // ERROR_SAVING instead of EXPANDED, and a second broadcast follows.
                            savePlaylist(playlistExpanded, FILENAME);
                        }
                        
                        return;
                    }
    
    
                    //
                    // Broadcast the expand error
                    //
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                }
                
                
                //
                // Broadcast the expand error
                //
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            }


            //
            // Save the current playlist
            //
            else if ("com.dorvitor.english.Audio63495.PlaylistManager.action.SAVE".equals(ACTION)) {
                setStatus(PlaylistStatus.SAVING);
                final String FILENAME = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Writes the shared currentPlaylist. If that is null, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, FILENAME);    
            }
            

            //
            // Cancellation is handled in onStartCommand()
            //
            else if ("com.dorvitor.english.Audio63495.PlaylistManager.action.CANCEL".equals(ACTION)) {
            }
        }
    }

    /**
     * Called by the system each time a client explicitly starts the service by 
     * calling {@code Context.startService(Intent)}, providing the arguments it 
     * supplied and a unique integer token representing the start request. 
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String ACTION = intent.getAction();

            if (!"com.dorvitor.english.Audio63495.PlaylistManager.action.CANCEL".equals(ACTION)) {
                // service has been started
            } else {
                // cancellation requested
                cancelled = true;
                // onHandleIntent checks the store's cancelled state after the load returns.
                if (playlistStore != null) {
                    // cancel the current loading or saving operation
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // cancel the current expanding operation
                    playlistExpander.cancel();
                }
                
                // Without a start id, stopSelf stops the service even if other requests are still
                // queued. onDestroy runs next.
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is passed on and queued. CANCEL then reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
