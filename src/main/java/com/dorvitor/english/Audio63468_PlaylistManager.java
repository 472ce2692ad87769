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
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread.
 * 
 * The current status is stored in {@link SharedPreferences} and results are reported to other components through broadcasts.
 * 
 * @see IntentService
 */
public class Audio63468_PlaylistManager extends IntentService {
		
  /**
   * Playlist shared between this service and its callers.
   */
  private static Playlist currentPlaylist;

	/**
	 * Assigned on the worker thread but cancelled from the main thread in onStartCommand and
	 * onDestroy, so both threads must see the latest store.
	 */
	private volatile PlaylistStore fileStore;
	
	private volatile PlaylistBuilder expander;
	
  /**
   * Set once a cancel action has been received.
   */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63468_PlaylistManager() {
		super("Audio63468_PlaylistManager");
	}
	
  /**
   * Gets a static pointer to the current playlist
   * 
   * @return currentPlaylist
   */
	static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
	}
		
  /**
   * Loads the playlist saved under the given file name.  Returns null if it was not found, could not be read or is older than the given age.
   *
   * @param filename: The name of the playlist file
   * @param ms: The maximum age in milliseconds; 0 or less accepts any age
   */
	private Playlist loadPlaylist(String filename, long ms) {
		Playlist playlist = null;
		
		fileStore = new PlaylistStore();
		if (fileStore != null){
			try {
			  // The time is taken before the read, so time spent reading does not add to the age.
			  // A future timestamp gives a negative age and counts as stale. With the default of
			  // 86,400,000 ms, a file written 90,000,000 ms ago is stale.
			  long now = System.currentTimeMillis();
        fileStore.load(this, filename);
        if (!fileStore.isCancelled() && !fileStore.isFailed()) {
          long age = now - fileStore.timestamp;
          if ((ms > 0) && (age < 0 || age > ms)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = fileStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (fileStore.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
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
	
  /**
   * Sets a static pointer to the current playlist.
   *
   * @param p: The playlist
   */
	static void setCurrentPlaylist(Playlist p) {
	  currentPlaylist = p;
	}
	
  /**
   * Save the playlist file
   * 
   * @param p: The playlist to save
   * @param filename String: The name of the playlist file
   */
	private void savePlaylist(Playlist p, String filename) {
        
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
      setStatus(PlaylistStatus.SAVING);
    
      fileStore = new PlaylistStore(p);
      if (fileStore == null){
        return;
      }
      try {
        fileStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcastIntent = new Intent();
        // Action names and the preference file carry the class prefix, while extra keys are the
        // same as in the other playlist manager.
        broadcastIntent.setAction("com.dorvitor.english.Audio63468" + ".PlaylistManager" + ".broadcast" + "." + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME", filename);
        sendBroadcast(broadcastIntent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    
	}
	
  /**
   * Update the status and store it in the shared preferences.
   *
   * @param status
   */
  private void setStatus(PlaylistStatus status) {
    
    this.status = status;
    
    // The file name must match the one in readStatus. commit writes
    // synchronously, so the new status is readable before any broadcast that follows.
    SharedPreferences sp = getSharedPreferences("com.dorvitor.english" + ".Audio63468" + ".PlaylistManager", MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null) {
        spe.putString("STATUS", status.name());
        spe.commit();
      }
    }
    
  }
  
  /**
   * Broadcasts an error together with the current status.
   * 
   * @param filename String: The name of the playlist file, or null
   * @param playlistId:  The id of the playlist, or null
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.dorvitor.english" + ".Audio63468" + ".PlaylistManager" + ".broadcast" + "." + "ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
    broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "PLAYLIST_ID", playlistId);
    }
    sendBroadcast(broadcastIntent);
  }
  
  static boolean isExpanding(ContextWrapper ctx) {
    // Reads the stored status, so it works from any component and keeps the last value after the
    // service stops.
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
        
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  private static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sp = ctx.getSharedPreferences("com.dorvitor.english" + ".Audio63468" + ".PlaylistManager", MODE_PRIVATE);
    if (sp != null && sp.contains("STATUS")) {
      // valueOf throws IllegalArgumentException for a stored name that is not a current constant,
      // so renaming a status constant breaks reading a value written earlier.
      status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Cancels running load and expand tasks; a save in progress is left to finish.
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is not cancelled, so the file write can complete.
		if (this.status != PlaylistStatus.SAVING) {
		  if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
		    fileStore.state = TaskState.CANCELLED;
		  }
		}
	
		if (expander != null) {
		  if (expander.isRunning() || expander.isPending()) {
		    expander.cancel();
		  }
		}
		
		super.onDestroy();
	}

  /**
   * The IntentService calls this method from the default worker thread with the intent that started the service.  When this method returns, <code>IntentService</code>
   * stops the service, as appropriate.
   * <p>
   * Only one Intent is processed at a time, on a worker thread that runs independently from other application logic.
   * </p>
   *
   * @param intent
   */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			final String action = intent.getAction();

			// Determine action and set local variables
			if (("com.dorvitor.english.Audio63468" + ".PlaylistManager" + ".action" + "." + "LOAD").equals(action)){
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME");
				// Defaults to one day. A value of 0 or less accepts any age.
				long maxAge = intent.getLongExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
							
					// Checked after the load, so a cancel that arrives during the read is reported
					// as CANCELLED_LOADING through the error broadcast.
					if(!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
					
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.dorvitor.english" + ".Audio63468" + ".PlaylistManager" + ".broadcast" + "." + "PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.dorvitor.english" + ".Audio63468" + ".PlaylistManager" + ".broadcast" + "." + "PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING (also when the read failed without an exception).
							broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "STATUS", status.name());
              broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (("com.dorvitor.english.Audio63468" + ".PlaylistManager" + ".action" + "." + "EXPAND").equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
        boolean save = false;
				
				int filesArrayResId;
				int titlesArrayResId;
				int descriptionsArrayResId;
        int typesArrayResId;
				String filename;
				
				// Taken into a local so a concurrent setCurrentPlaylist cannot swap the source
				// during expansion.
				Playlist source = currentPlaylist;
				
				if (source != null) {
				
          final String PLAYLIST_ID = source.getId();
  
          // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException for
          // it, so all four ids must be sent.
          filesArrayResId = intent.getIntExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILES_RES_ID", 0);
          titlesArrayResId = intent.getIntExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "TITLES_RES_ID", 0);
          descriptionsArrayResId = intent.getIntExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "DESCRIPTIONS_RES_ID", 0);
          typesArrayResId = intent.getIntExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME");
          // A null file name passes this check. A requested save then ends in ERROR_SAVING inside
          // savePlaylist.
          if (!"".equals(filename)) {
            save = intent.getBooleanExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "SAVE_AFTER_EXPANDING", false);
          }
  
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            String playlistId = source.getId();
            broadcastError(null, playlistId);
            return;
          } else if (source != null) {
            Resources r = getResources();
            if (r != null) {
              // Stored in the field before building so a cancel arriving on the main thread can
              // stop this build.
              expander = new PlaylistBuilder(source.getId(), source.getName());
              if (expander != null) {
                String[] files = r.getStringArray(filesArrayResId);
                String[] titles = r.getStringArray(titlesArrayResId);
                String[] descriptions = r.getStringArray(descriptionsArrayResId);
                String[] types = r.getStringArray(typesArrayResId);
                playlist = expander
                                   .addTracks(files, titles, descriptions, types)
                                   .build();
              }
            }
          }
  
          // Cancellation is checked before the result, so a cancelled build reports
          // CANCELLED_EXPANDING even if it returned a playlist.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, PLAYLIST_ID);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dorvitor.english" + ".Audio63468" + ".PlaylistManager" + ".broadcast" + "." + "PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "PLAYLIST_ID", playlist.getId());
              sendBroadcast(broadcastIntent);
            }
            
            // Runs after the expanded broadcast, and its status replaces EXPANDED.
            if (save) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, PLAYLIST_ID);
          }
				} else {
				  setStatus(PlaylistStatus.ERROR_EXPANDING);
				  broadcastError(null, null);
				}
			} else if (("com.dorvitor.english.Audio63468" + ".PlaylistManager" + ".action" + "." + "SAVE").equals(action)){
				// Set before validation so onDestroy already sees SAVING and lets the store run.
				setStatus(PlaylistStatus.SAVING);
    
				String filename = intent.getStringExtra("com.dorvitor.english" + ".PlaylistManager" + ".extra" + "." + "FILENAME");
				savePlaylist(currentPlaylist, filename);	
			} else if (("com.dorvitor.english.Audio63468" + ".PlaylistManager" + ".action" + "." + "CANCEL").equals(action)){
				// Cancellation is handled in onStartCommand, so no work is left here.
				;
			}
		}
	}

  /**
   * Handles a cancel command immediately, before queued intents are processed.
   * <p>
   * Each request sends a new command to the service. <code>IntentService</code> stops the service when all requests have been handled.
   * </p>
   * 
   * @param intent
   */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread as soon as the command arrives, while an earlier intent
			// may still run on the worker thread. A cancel therefore reaches the running load or
			// expansion instead of waiting in the queue. The flag is only ever set to true, so it
			// holds for the rest of this service instance.
			if (("com.dorvitor.english.Audio63468" + ".PlaylistManager" + ".action" + "." + "CANCEL").equals(action)) {
				cancelled = true;
				if (fileStore != null) {
				  fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
				  expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
