/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, picking the work by the incoming intent's action. A load reads a stored playlist through
 * PlaylistStore, checks its age and, when fresh, makes it the shared static current playlist. An
 * expand rebuilds that current playlist from four string-array resources and may save it. A save
 * writes the current playlist out. Each step records its status in a field and in private
 * SharedPreferences for the static query helpers, and reports results as broadcasts. A cancel
 * action is caught in onStartCommand on the main thread, ahead of the queue.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio63619_PlaylistManager extends IntentService {
  /**
   * Shared by every instance in the process. A successful load or expand sets it, expand and save
   * read it, and the static accessors expose it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by a cancel in onStartCommand and polled on the worker thread,
   * hence volatile. Nothing resets it, so it holds for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Holds the store of the latest load or save, replaced on each call. onStartCommand and
   * onDestroy reach into it from the main thread to mark it cancelled.
   */
  private volatile PlaylistStore          storage  = null;
  /**
   * Builder of the latest expand; onStartCommand cancels it, and onDestroy cancels it while it is
   * pending or running.
   */
  private volatile PlaylistBuilder expander = null;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * take their STATUS extra from it.
     */
    private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;
  
  public Audio63619_PlaylistManager() {
    // The string names the worker thread.
    super("Audio63619_PlaylistManager");
    }

    /**
   * Returns the current playlist.
   * 
   * @return The current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeded and lies within maxage; otherwise it
     * returns null and leaves the reason in status. Example: with maxage 86400000 and a stored
     * timestamp 1000 ms before now, age is 1000 and the result is FRESH. A timestamp ahead of now
     * gives a negative age and STALE. A maxage of 0 or below skips the age check.
     */
    private Playlist loadPlaylist (String filename, long maxage) {
    Playlist         playlist      = null;

        storage  = new PlaylistStore();

        if (storage != null) {

            try {
                // Taken before the load, so the time the load itself takes counts toward the age.
                long    now = System.currentTimeMillis();

        storage.load(this, filename);

                // A cancelled load leaves status at LOADING; onHandleIntent then sees the cancel
                // and sets CANCELLED_LOADING.
                if (storage.isCancelled()) {
                    // nothing to hand out, status is left as it is
                }
                else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long    age = now - storage.timestamp;

                    if ((maxage > 0) && ((age < 0) || (age > maxage))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file is kept apart from other read errors, so receivers can tell
                // NOT_FOUND from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
  
  /**
   * Records playlist having been locally loaded or expanded.
   * 
   * @param playlist The locally held playlist to set as the current playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
    }

    /**
     * On success, writes playlist to filename, sends PLAYLIST_SAVED and returns early. A null
     * playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING and an
     * error broadcast carrying filename.
     */
    private void savePlaylist (final Playlist playlist, final String filename) {

        if ((playlist != null) && (filename != null) && (! "".equals(filename))) {

            // Set here as well as by the SAVE action, because the expand path calls this method
            // directly; onDestroy reads SAVING to leave the store running.
            setStatus(PlaylistStatus.SAVING);

      storage = new PlaylistStore(playlist);

            if (storage != null) {

                try {
          storage.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent  broadcast;

                    broadcast  = new Intent();
                    broadcast.setAction("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcast);

                    // Skips the error report below, which every other path reaches.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
      }

    	setStatus(PlaylistStatus.ERROR_SAVING);
      
    	broadcastError(filename, null);
	}

    /**
     * Stores the status in the field and in private preferences under STATUS. commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void        setStatus (PlaylistStatus newstatus) {

        status = newstatus;

        SharedPreferences   audiogita    = getSharedPreferences("com.dorvitor.english.Audio63619.PlaylistManager", MODE_PRIVATE);

        if (audiogita != null) {

            SharedPreferences.Editor  editor    = audiogita.edit();

            if (editor != null) {

                editor.putString("STATUS", newstatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the ERROR broadcast with the current status name, so callers set the failing status
     * first. filename and playlistId are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
      Intent     broadcast;
  
      broadcast  = new Intent();
      broadcast.setAction("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
      
      if (filename != null) {
        broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
      }
      
      if (playlistId != null) {
        broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }
      
      sendBroadcast(broadcast);
    }
  
  /**
   * Reads the persisted status, so any component holding a context can poll progress without
   * binding to the service.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus    currStatus = readStatus(context);

    return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus    currStatus = readStatus(context);

    return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);
  }
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it maps the stored name, which
     * setStatus wrote from name(), back to its constant.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {

    PlaylistStatus     status = PlaylistStatus.UNKNOWN;

    SharedPreferences   audiogita    = context.getSharedPreferences("com.dorvitor.english.Audio63619.PlaylistManager", MODE_PRIVATE);

    if (audiogita != null) {
            if (audiogita.contains("STATUS")) {
                status = PlaylistStatus.valueOf(audiogita.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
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

        // A store that is saving is left alone so the file isn't cut off; a load still pending or
        // running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if ((storage.isPending()) || (storage.isRunning())) {
                    storage.state = TaskState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isRunning()) || (expander.isPending())) {
                expander.cancel();
            }
        }

        super.onDestroy();    
    }

  /**
   * Handle actions delivered via startService(Intent).
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    // Runs on the worker thread, one intent at a time, so a request queued behind a long load
    // waits until the load ends.
    if (intent != null) {

            final String action                 = intent.getAction();

            if ("com.dorvitor.english.Audio63619.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the extras are read, so pollers see the load at once,
                // even when the filename turns out to be missing.
                setStatus(PlaylistStatus.LOADING);

        // MAX_AGE_MILLISECS defaults to 86400000 ms, one day.
        final long maxage = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        final String filename   = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(filename, null);
            }
            else {
                Playlist    playlist    = loadPlaylist(filename, maxage);

                // Cancellation wins over the result: a cancelled load reports CANCELLED_LOADING
                // even if a playlist came back.
                if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        Intent  broadcast;

                        broadcast  = new Intent();
                        broadcast.setAction("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The loaded playlist becomes the shared current playlist before receivers are told.
            Audio63619_PlaylistManager.currentPlaylist  = playlist;

                        broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(broadcast);
                    }
                }
                else {
                    Intent  broadcast;

                    broadcast  = new Intent();
                    broadcast.setAction("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS carries NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(broadcast);
                }
            }
            }
            else if ("com.dorvitor.english.Audio63619.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on the shared current playlist, so a load or earlier expand must
                // have set it in this process.
                final Playlist    playlist            = Audio63619_PlaylistManager.currentPlaylist;

                if (playlist != null) {
                    final String    fromPlaylistId  = playlist.getId();

          // Each resource id falls back to 0 when its extra is absent.
          int filesResId          = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId         = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId   = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId     = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveAs           = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
          Playlist    newplaylist = null;
          boolean saveAfterExpand = false;
          
          // The save flag is read whenever FILENAME isn't the empty string. A missing FILENAME
          // still reads it, and savePlaylist then turns the null name into ERROR_SAVING.
          if ("".equals(saveAs) == false) {
            saveAfterExpand     = intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }

                    // A cancel that arrived before the build stops here, and currentPlaylist stays
                    // unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.getId());
                        return;
                    }
                    else if (playlist != null) {
            Resources   resources   = this.getResources();

            if (resources != null) {

                expander = new PlaylistBuilder(playlist.getId(), playlist.getName());

                if (expander != null) {
                          String[] files        = resources.getStringArray(filesResId);
                          String[] titles       = resources.getStringArray(titlesResId);
                          String[] descriptions = resources.getStringArray(descriptionsResId);
                          String[] trackTypes   = resources.getStringArray(trackTypesResId);

                          // The new playlist keeps the current id and name; its tracks come
                          // from the four arrays.
                          newplaylist = expander   
                                      .addTracks(files, titles, descriptions, trackTypes)
                                      .build();
                }
            }
          }

                    // Checked again after building, since a cancel can land mid-build; on cancel
                    // the previous current playlist is kept.
                    if (cancelled || ((expander != null) && (expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              
            broadcastError(null, fromPlaylistId);
                     }
          else if (newplaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
              
            if (newplaylist != null) {
                            Intent  broadcast;

                            broadcast  = new Intent();
                            broadcast.setAction("com.dorvitor.english.Audio63619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaces the shared current playlist, which the optional save below and later
                // SAVE actions then use.
                Audio63619_PlaylistManager.currentPlaylist  = newplaylist;

                            broadcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", newplaylist.getId());

                            sendBroadcast(broadcast);
                }

                        // The save runs after PLAYLIST_EXPANDED is sent, so status moves on from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                savePlaylist(newplaylist, saveAs);
              }
                    }
                    else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
            
              broadcastError(null, fromPlaylistId);
            }
          }
          else {
            // There is no current playlist, so the error carries neither a filename nor an id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(null, null);
              }
        }
            else if ("com.dorvitor.english.Audio63619.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the call, so pollers see SAVING even when savePlaylist then
                // rejects its input.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(Audio63619_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.dorvitor.english.Audio63619.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }  
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startID) {

        // Runs on the main thread for every start, before the intent is queued, so a cancel
        // reaches work already running on the worker thread.
        if ((intent != null) && ("com.dorvitor.english.Audio63619.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

            cancelled = true;

            if (storage != null) {
                // Unlike onDestroy, this marks the store cancelled even while a save is under way.
                storage.state = TaskState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stops the service once the flags are set; onDestroy then cancels whatever is still
            // pending or running.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startID);
    }

}
