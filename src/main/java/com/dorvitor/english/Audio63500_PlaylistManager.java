package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that load/save/expand playlists in background
 */
public class Audio63500_PlaylistManager extends IntentService {

  private static Playlist lastPlaylist;
  /**
   * These fields are volatile because the main thread writes them in onStartCommand and onDestroy
   * while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStore storage;
  private volatile PlaylistBuilder expander;
  private volatile boolean cancelRequested;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio63500_PlaylistManager() {
    super("Audio63500_PlaylistManager");
  }

  static Playlist getLastPlaylist() {
    return lastPlaylist;
  }
  
  /**
   * Load a playlist already saved; a playlist older than maxAgeInMilisecs is reported as stale
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMilisecs) {
    Playlist loadedPlaylist = null;
    this.storage = new PlaylistStore();
    if (storage != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // age.
        long now = System.currentTimeMillis();
        this.storage.load(Audio63500_PlaylistManager.this, filename);
        // If the store ends cancelled without an exception, no status is set here and null is
        // returned, leaving the caller's LOADING; a failed store sets ERROR_LOADING.
        if (!this.storage.isCancelled() && !this.storage.isFailed()) {
          // Example: saved 90,000,000 ms ago with the default limit of 86,400,000 ms (24 × 60 × 60
          // × 1000) gives STALE and no playlist.
          long age = (now - this.storage.timestamp);
          // A limit of zero or less disables the age check. A negative age, from a save time later
          // than now, is treated as stale.
          if (maxAgeInMilisecs <= 0 || (age >= 0 && age <= maxAgeInMilisecs)) {
            loadedPlaylist = storage.getPlaylist(Audio63500_PlaylistManager.this);
            setStatus(PlaylistStatus.FRESH);			
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (this.storage.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }   
      } catch (FileNotFoundException e) {
        // This catch has to precede the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);      
      }
    }
    return loadedPlaylist;
  }
  
  static void setLastPlaylist(Playlist pl) {
    lastPlaylist = pl;
  }
  
  /** 
   * Use this method to save a playlist under the given file name and broadcast the result
   */
  private void savePlaylist(final Playlist pl, final String filename) {
    // A null playlist, or a null or empty file name, leads directly to ERROR_SAVING. With a null
    // name the error broadcast has no FILENAME extra.
    if (pl != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      storage = new PlaylistStore(pl);
      if (storage != null) {
        try {
          storage.save(Audio63500_PlaylistManager.this, filename);
          // SAVED is stored before the broadcast, so a receiver calling readStatus already sees
          // it.
          setStatus(PlaylistStatus.SAVED);
          // broadcast that we saved the playlist
          Intent intentSaved = new Intent();
          intentSaved.setAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_SAVED");      
          intentSaved.addCategory(Intent.CATEGORY_DEFAULT);      
          intentSaved.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);      
          Audio63500_PlaylistManager.this.sendBroadcast(intentSaved); 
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
   * Use this method to set the playlist status
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The field is set first because broadcastError reads it, so callers set the status before
    // broadcasting an error.
    this.status = newStatus;
    // Persist the status so it can be read from outside the service
    SharedPreferences sp = getSharedPreferences("com.dorvitor.english.Audio63500.PlaylistManager", MODE_PRIVATE);
    // The preferences name must match readStatus. It is tied to this class, so this service's
    // status is kept apart.
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        // commit() finishes writing before it returns, so a status read right after a broadcast is
        // current.
        editor.commit();
      }
    }
  }
  
  /**
   * Use this method to broadcast a playlist error of some kind - usually the filename or the playlist ID that 
   * generated the error is available when using the method, other params may be null
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.ERROR");      
    intent.addCategory(Intent.CATEGORY_DEFAULT);      
    intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);      
    }
    if (playlistId != null) {
      intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);      
    }
    Audio63500_PlaylistManager.this.sendBroadcast(intent);
  }
  
  /**
   * This method should be used from outside the thread to find out if the playlist is being expanded
   */
  static boolean isExpanding(ContextWrapper cw) {
    return (readStatus(cw) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * This method should be used from outside the thread to find out if the playlist is being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * This method should be used from outside the thread to find out if the playlist is being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The calling activity can see if the playlist intent service is working or not
   * using this method
   */
  private static PlaylistStatus readStatus(ContextWrapper cw) {
    // the status is kept in the preferences written by setStatus
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = cw.getSharedPreferences("com.dorvitor.english.Audio63500.PlaylistManager", MODE_PRIVATE);    
    if (sp != null && sp.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
      // constant.
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }  
  
  @Override
  public void onCreate() {
    super.onCreate();    
  }
  
  /** 
   * Cancel running load and expand work; a save in progress is left to finish
   */
  @Override
  public void onDestroy() {
    // While SAVING, the store is not cancelled, so the file being written is completed.
    if (this.status != PlaylistStatus.SAVING) {
      if (this.storage != null && (this.storage.isPending() || this.storage.isRunning())) {
        this.storage.state = TaskState.CANCELLED;
      }
    }
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Handles the load, expand and save actions
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.dorvitor.english.Audio63500.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
        // maximum age of the saved playlist, one day by default
        long maxAgeInMilisecs = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        Playlist loaded = null;
        // test filename 
        if (filename != null && !"".equals(filename)) {
          loaded = loadPlaylist(filename, maxAgeInMilisecs);
          // The cancel check comes after the load, so even a fully read playlist is discarded if a
          // cancel arrived meanwhile. An expander cancelled by an earlier EXPAND of this instance
          // counts too.
          if (this.cancelRequested 
              || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          } else {
            if (loaded != null) {
              // broadcast if we loaded the playlist - if we didn't it's NOT_FOUND or ERROR_LOADING or 
              // STALE - send a new intent
              if (loaded != null) {
                // assign static attribute after creating the intent
                Intent intentLoaded = new Intent();
                intentLoaded.setAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_LOADED");      
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);      
                // This is assigned before sending, so a receiver calling getLastPlaylist sees the
                // playlist just loaded.
                lastPlaylist = loaded;
                intentLoaded.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);      
                Audio63500_PlaylistManager.this.sendBroadcast(intentLoaded); 
                return;
              }
            } else {
              // the last status tells why nothing was loaded, add as extra
              Intent errorIntent = new Intent();
              // The status sent is STALE, NOT_FOUND or ERROR_LOADING.
              errorIntent.setAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");      
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);      
              errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());      
              errorIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);      
              Audio63500_PlaylistManager.this.sendBroadcast(errorIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
      } else if ("com.dorvitor.english.Audio63500.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);     
        boolean autoSave = false;
        // get last playlist always and build the new one 
        Playlist base = lastPlaylist;
        // EXPAND needs a playlist already held from LOAD, EXPAND or setLastPlaylist. Without one
        // it sends ERROR_EXPANDING with no file name or ID.
        if (base != null) {
          String playlistId = base.getId();
          // All four array IDs are required. The default 0 is not a valid resource ID, so
          // getStringArray throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filenameToSave = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
          // A null file name passes this test, so autoSave may be true and the save then ends in
          // ERROR_SAVING.
          if (!"".equals(filenameToSave)) {
            autoSave = intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist completePlaylist = null;
          
          // After CANCEL sets cancelRequested, every later LOAD and EXPAND handled by this
          // instance is reported as cancelled.
          if (cancelRequested) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, base != null? base.getId() : null);
            return;
          } else if (base != null) {
            Resources res = getResources();
            if (res != null) {
              String[] files = null;
              String[] titles = null;
              String[] descriptions = null;
              String[] tracks = null;
              // build the expanded playlist from the base one and the track arrays
              this.expander = new PlaylistBuilder(base.getId(), base.getName());
              if (this.expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                tracks = res.getStringArray(trackTypesResId);
                completePlaylist = this.expander
                                                .addTracks(files, titles, descriptions, tracks)
                                                .build();
              }
            }
          }
          // A cancelled expander takes priority over a finished build, so the built playlist is
          // dropped.
          if (cancelRequested || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (completePlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // assign static attribute after creating the intent
            if (completePlaylist != null) {
              Intent intentExpanded = new Intent();
              intentExpanded.setAction("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");      
              intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);      
              // The expanded playlist replaces the base one, so later SAVE and EXPAND actions use
              // it.
              lastPlaylist = completePlaylist;
              intentExpanded.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", completePlaylist.getId());      
              Audio63500_PlaylistManager.this.sendBroadcast(intentExpanded);
            }
            // save the expanded playlist if the caller asked for it
            if (autoSave) {
              // The save follows the EXPANDED broadcast, so the status then goes to SAVING and
              // then SAVED or ERROR_SAVING.
              savePlaylist(completePlaylist, filenameToSave);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.dorvitor.english.Audio63500.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(lastPlaylist, intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME"));
      } else if ("com.dorvitor.english.Audio63500.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is done in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // cancelling is handled here so it takes effect while another intent is being handled
      final String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so these flags reach
      // work already running on the worker thread.
      if ("com.dorvitor.english.Audio63500.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelRequested = true;
        if (this.storage != null) {
          this.storage.state = TaskState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stopSelf() ends the service, so intents waiting behind the current one are not handled.
        stopSelf();
      }
    } 
    // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
