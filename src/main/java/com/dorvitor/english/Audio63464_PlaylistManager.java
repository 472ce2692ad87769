/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist and checks
 * its age, EXPAND rebuilds the current playlist with tracks from string-array resources, and SAVE
 * writes the current playlist to a file. The static currentPlaylist carries the result from one
 * request to the next, so EXPAND and SAVE act on whatever a previous LOAD, EXPAND or
 * setCurrentPlaylist left there. Each step records its status in a field and in SharedPreferences,
 * and reports its outcome by broadcast. CANCEL is caught in onStartCommand and raises flags that
 * the running request checks after loading or building.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63464_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus. It is volatile because onDestroy runs on the main thread while
	 * onHandleIntent writes the field on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so that CANCEL and onDestroy, on the main thread, can reach the store used
	 * by the running load or save; each load or save replaces it.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent on the main thread and checked by onHandleIntent after loading and
	 * before and after building.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared across requests: LOAD and EXPAND store into it, and EXPAND and SAVE read it, so one
	 * of those must have run, or setCurrentPlaylist been called, before EXPAND or SAVE can
	 * succeed.
	 */
	private static Playlist currentPlaylist;
		
	public Audio63464_PlaylistManager() {
		super(Audio63464_PlaylistManager.class.getSimpleName());
	}
	
	// Returns the playlist most recently loaded or expanded
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Replaces the playlist held by the manager
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		boolean isSaving = false;
		// During a save the store is left alone so the write is not cut short; a running expander
		// is cancelled in either case.
		if (status == PlaylistStatus.SAVING) isSaving = true;
		if (!isSaving && (playlistStore != null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if ((playlistExpander != null)) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
  	if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, before the intent is queued, because onHandleIntent takes
			// queued intents one at a time and would only see a queued CANCEL after the running
			// work had finished.
			if ("com.dorvitor.english.Audio63464.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
  	}
		// Every intent, CANCEL included, still goes to the superclass, which queues it for
		// onHandleIntent, where the CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent != null) {
  		final String action = intent.getAction();
  		// LOAD/CREATE PLAYLIST from File:
  		if ("com.dorvitor.english.Audio63464.PlaylistManager.action.LOAD".equals(action)) {
  			setStatus(PlaylistStatus.LOADING);
  			boolean loaded = false;
  			final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
    		// Defaults to 86400000 ms, which is 24 hours; a value of 0 or below turns off the age
    		// check in loadPlaylist.
    		final long maxAgeMillisecs = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && !"".equals(filename)) {
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    			// Checked after loadPlaylist returns, so a playlist read before the cancel is
    			// dropped and an ERROR with CANCELLED_LOADING is sent instead of PLAYLIST_LOADED.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			}
    			else {
    				if (((playlistStore == null) || !playlistStore.isCancelled()) &&
    				    ((playlistExpander == null) || !playlistExpander.isCancelled())) {
            		if (playlist != null) {
            			loaded = true;
            			if (playlist != null) {
  		  					final Intent pLoadedIntent = new Intent();
		  					pLoadedIntent.setAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_LOADED");
		  					pLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = playlist;
		  					pLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		  					sendBroadcast(pLoadedIntent);
            			}
            		}
            		// Reached when loadPlaylist returned null, for example with status STALE,
            		// NOT_FOUND or ERROR_LOADING; the status name in the extra lets receivers tell
            		// these apart.
            		if (!loaded) {
		  					final Intent pNotLoadedIntent = new Intent();
		  					pNotLoadedIntent.setAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		  					pNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		  					pNotLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		  					pNotLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
  		  				sendBroadcast(pNotLoadedIntent);
            		}
    				}
    				else {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
  				}
        }
        else {
        	setStatus(PlaylistStatus.ERROR_LOADING);
			  	broadcastError(filename, null);
        }
      } // end if LOAD action
  		// EXPAND PLAYLIST:
  		else if ("com.dorvitor.english.Audio63464.PlaylistManager.action.EXPAND".equals(action)) {
  			setStatus(PlaylistStatus.EXPANDING);
  			boolean saveAfterExpanding = false;
      	Playlist playlist = null;
      	String playlistId = null;
    		// Copied to a local so that a setCurrentPlaylist call during expansion does not change
    		// the playlist used for the id, name and description.
    		final Playlist plist = currentPlaylist;
        if (plist != null) {
      		playlistId = plist.getId();
	  			final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
	        final int descsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        final int typesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
	    		// A null filename also passes, because "".equals(null) is false; savePlaylist then
	    		// rejects it and reports ERROR_SAVING.
	    		if (!"".equals(filename)) {
	    			saveAfterExpanding = intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	    		}
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, plist.getId());
    				return;
    			}
    			else {
		  			final Resources resources = getResources();
		  			if (resources != null) {
    					// The new builder takes the current playlist's id, name and description,
    					// and the tracks from the four string arrays are added to it; the built
    					// playlist later replaces currentPlaylist.
    					playlistExpander = new PlaylistBuilder(plist.getId(), plist.getName());
    					if (playlistExpander != null) {
				  			final String[] files = resources.getStringArray(filesResId);
				  			final String[] titles = resources.getStringArray(titlesResId);
				  			final String[] descs = resources.getStringArray(descsResId);
				  			final String[] types = resources.getStringArray(typesResId);
    						playlist = playlistExpander.setDescription(plist.getDescription())
    							.addTracks(files, titles, descs, types)
    							.build();
          		}
    				}
    			}
    			// Checked after build, so a cancel that arrives while building discards the
    			// result.
    			if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    			else if (playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	if (playlist != null) {
  		  				final Intent pLoadedIntent = new Intent();
		  					pLoadedIntent.setAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		  					pLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = playlist;
		  					pLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
  		  				sendBroadcast(pLoadedIntent);
            	}
    				// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers get that
    				// before PLAYLIST_SAVED or an ERROR.
    				if (saveAfterExpanding) {
    					savePlaylist(playlist, filename);
    				}
    			}
          else {
          	setStatus(PlaylistStatus.ERROR_EXPANDING);
		  			broadcastError(null, playlistId);
          }
        }
        else {
        	// With no current playlist there is nothing to expand, so the ERROR carries neither a
        	// filename nor an id.
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	  			broadcastError(null, null);
        }
      } // end if EXPAND action
  		// SAVE PLAYLIST to File:
	    else if ("com.dorvitor.english.Audio63464.PlaylistManager.action.SAVE".equals(action)) {
  			setStatus(PlaylistStatus.SAVING);
    		// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
    		// ERROR_SAVING.
    		final Playlist playlist = currentPlaylist;
    		final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
  			savePlaylist(playlist, filename);
      } // end if SAVE action
	    else if ("com.dorvitor.english.Audio63464.PlaylistManager.action.CANCEL".equals(action)) {
	    	// Handled in onStartCommand()
	    }
		}
  }

	// Load an existing playlist from file
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
  	Playlist result = null;
  	playlistStore = new PlaylistStore();
		if (playlistStore != null) {
	  	try {
	  		// The time is taken before load, so age runs from the stored timestamp to the start of
	  		// loading. For example, with a max age of 86400000 and a timestamp 3600000 ms before
	  		// now, age is 3600000 and the result is FRESH; a timestamp later than now gives a
	  		// negative age and STALE.
	  		long now = System.currentTimeMillis();
	  		playlistStore.load(this, filename);
	  		// A cancelled store sets no status here, so the status stays LOADING until
	  		// onHandleIntent sees the cancel and sets CANCELLED_LOADING.
	  		if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
	  			final long age = now - playlistStore.timestamp;
	  			if (maxAgeMillisecs > 0) {
		  			if ((age < 0) || (age > maxAgeMillisecs)) {
		  				setStatus(PlaylistStatus.STALE);
		  			}
		  			else {
      				result = playlistStore.getPlaylist(this);
      				setStatus(PlaylistStatus.FRESH);
		  			}
	  			}
	  			else {
      			result = playlistStore.getPlaylist(this);
      			setStatus(PlaylistStatus.FRESH);
	  			}
	  		}
	  		else if (playlistStore.isFailed()) {
	  			setStatus(PlaylistStatus.ERROR_LOADING);
	  		}
	  	}
	    catch (FileNotFoundException fnfe) {
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException ioe) {
	    	ioe.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }
  	}
  	return result;
  }
  
	// Save an existing playlist to file
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null or empty filename, or an IOException from save all fall through to
    // the ERROR_SAVING broadcast below; on success the return skips it.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
  		final Intent saved;
  		setStatus(PlaylistStatus.SAVING);
  		// The field is replaced so that onDestroy and CANCEL act on this save's store.
  		playlistStore = new PlaylistStore(playlist);
  		if (playlistStore != null) {
  			try {
      		playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
  		  	saved = new Intent();
  	    	saved.setAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.PLAYLIST_SAVED");
  	    	saved.addCategory(Intent.CATEGORY_DEFAULT);
  	    	saved.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
  	    	sendBroadcast(saved);
  	    	return;
			  } 
  			catch (IOException ioe) {
    	  	ioe.printStackTrace();
			  }
  		}
    }
  	setStatus(PlaylistStatus.ERROR_SAVING);
  	broadcastError(filename, null);
  }

  // Set the current PlaylistManager status
  private void setStatus(PlaylistStatus pStatus) {
  	// The field is set before the preference write, so any broadcast built afterwards carries the
  	// new status name.
  	status = pStatus;
  	// commit() writes synchronously, so readStatus called right afterwards
  	// sees the new value.
  	final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.Audio63464.PlaylistManager", MODE_PRIVATE);
  	if (settings != null) {
  		final SharedPreferences.Editor editor = settings.edit();
  		if (editor != null) {
		  	editor.putString("STATUS", pStatus.name());
				editor.commit();
  		}
  	}
  }
  
  // Broadcast an error message
  private void broadcastError(String filename, String playlistId) {
  	final Intent errored = new Intent();
  	errored.setAction("com.dorvitor.english.Audio63464.PlaylistManager.broadcast.ERROR");
  	errored.addCategory(Intent.CATEGORY_DEFAULT);
  	// Sends the status current at the time of the call, which is why each caller sets the status
  	// first.
  	errored.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
  	if (filename != null) {
  		errored.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
  	}
  	if (playlistId != null) {
  		errored.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId);
  	}
  	sendBroadcast(errored);
  }	
  
	// Convenience function - returns whether the PlaylistManager is currently expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		// The helpers read preferences because status is an instance field on the service; any
		// component holding a ContextWrapper can use them.
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}	

	// Convenience function - returns whether the PlaylistManager is currently loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	// Convenience function - returns whether the PlaylistManager is currently saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Read the PlaylistManager status
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
  	final SharedPreferences settings = context.getSharedPreferences("com.dorvitor.english.Audio63464.PlaylistManager", MODE_PRIVATE);
  	if (settings != null) {
  		// If no key is stored the result is UNKNOWN; a stored name that matches no enum constant
  		// makes valueOf throw IllegalArgumentException.
  		if (settings.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  		}
  	}
  	return result;
	}
}
