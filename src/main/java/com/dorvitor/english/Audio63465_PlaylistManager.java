/*
 * Handles playlist requests one at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and accepts it only if it is recent enough, EXPAND builds a new playlist from the
 * current one plus track data in string-array resources, and SAVE writes the current playlist out.
 * Results pass between requests through the static currentPlaylist, and outcomes go to receivers
 * as broadcasts carrying a filename or playlist id. Status is kept both in a volatile field and in
 * this service's own SharedPreferences file, which the static helpers read. A CANCEL intent sets
 * flags on the main thread that the worker checks between steps.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63465_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcasts copy its name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Exposed through a field so the main thread can mark the active load or save cancelled; a new
	 * store is made for each load and each save.
	 */
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Raised by CANCEL on the main thread and read by onHandleIntent at its checkpoints.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every request: LOAD and EXPAND assign it and EXPAND and SAVE read it, so EXPAND or
	 * SAVE with no earlier LOAD, EXPAND or setCurrentPlaylist finds null and reports an error.
	 */
	private static Playlist currentPlaylist;
		
	public Audio63465_PlaylistManager() {
		super(Audio63465_PlaylistManager.class.getSimpleName());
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
		// A store in use while SAVING is not cancelled, letting the write finish; a pending or
		// running expander is cancelled regardless.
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
			// Caught here on the main thread because queued intents wait until the current
			// onHandleIntent call returns, too late to stop the work in progress.
			if ("com.dorvitor.english.Audio63465.PlaylistManager.action.CANCEL".equals(action)) {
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
		// CANCEL is still passed on and queued; its branch in onHandleIntent is empty.
		return super.onStartCommand(intent, flags, startId);
	}

  @Override
  protected void onHandleIntent(Intent intent) {
  	if (intent != null) {
  		final String action = intent.getAction();
  		// LOAD/CREATE PLAYLIST from File:
  		if ("com.dorvitor.english.Audio63465.PlaylistManager.action.LOAD".equals(action)) {
  			setStatus(PlaylistStatus.LOADING);
  			boolean loaded = false;
  			final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
    		// The default of 86400000 ms is 24 hours; a value of 0 or less means any age is
    		// accepted.
    		final long maxAgeMillisecs = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && !"".equals(filename)) {
    			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
    			// A load that finishes after a cancel is discarded, and ERROR with
    			// CANCELLED_LOADING is sent instead.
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
		  					pLoadedIntent.setAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_LOADED");
		  					pLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = playlist;
		  					pLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
		  					sendBroadcast(pLoadedIntent);
            			}
            		}
            		// loadPlaylist returns null for a stale, missing or unreadable file; its
            		// status name goes in the STATUS extra so receivers can tell the reason.
            		if (!loaded) {
		  					final Intent pNotLoadedIntent = new Intent();
		  					pNotLoadedIntent.setAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
        	// An absent or empty filename means no load is tried, and the outcome is
        	// ERROR_LOADING.
        	setStatus(PlaylistStatus.ERROR_LOADING);
			  	broadcastError(filename, null);
        }
      } // end if LOAD action
  		// EXPAND PLAYLIST:
  		else if ("com.dorvitor.english.Audio63465.PlaylistManager.action.EXPAND".equals(action)) {
  			setStatus(PlaylistStatus.EXPANDING);
  			boolean saveAfterExpanding = false;
      	Playlist playlist = null;
      	String playlistId = null;
    		// The local copy keeps the id, name and description consistent even if
    		// setCurrentPlaylist runs meanwhile.
    		final Playlist plist = currentPlaylist;
        if (plist != null) {
      		playlistId = plist.getId();
	  			final int filesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
	        final int descsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	        final int typesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
	    		// "".equals(null) is false, so a null filename can still enable saving;
	    		// savePlaylist then rejects the null name with ERROR_SAVING.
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
    					// The builder starts from the current playlist's id and name, gets its
    					// description, and has the tracks from the four resource arrays added; the
    					// built result becomes the new currentPlaylist.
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
    			// Tested after build so that a cancel during building drops the new playlist.
    			if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    			}
    			else if (playlist != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	if (playlist != null) {
  		  				final Intent pLoadedIntent = new Intent();
		  					pLoadedIntent.setAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		  					pLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					currentPlaylist = playlist;
		  					pLoadedIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
  		  				sendBroadcast(pLoadedIntent);
            	}
    				// PLAYLIST_EXPANDED is sent before saving starts, so it reaches receivers
    				// ahead of any PLAYLIST_SAVED or ERROR.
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
        	// No current playlist: the ERROR has no filename or id extra.
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	  			broadcastError(null, null);
        }
      } // end if EXPAND action
  		// SAVE PLAYLIST to File:
	    else if ("com.dorvitor.english.Audio63465.PlaylistManager.action.SAVE".equals(action)) {
  			setStatus(PlaylistStatus.SAVING);
    		// SAVE takes currentPlaylist as it is; a null value ends in ERROR_SAVING.
    		final Playlist playlist = currentPlaylist;
    		final String filename = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
  			savePlaylist(playlist, filename);
      } // end if SAVE action
	    else if ("com.dorvitor.english.Audio63465.PlaylistManager.action.CANCEL".equals(action)) {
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
	  		// Taken before load, so age is measured up to the start of loading. For example, a max
	  		// age of 86400000 and a timestamp 7200000 ms earlier gives age 7200000 and FRESH; a
	  		// timestamp after now gives a negative age and STALE.
	  		long now = System.currentTimeMillis();
	  		playlistStore.load(this, filename);
	  		// If the store was cancelled, the status is left as LOADING here and onHandleIntent
	  		// turns it into CANCELLED_LOADING.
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
    // Bad input or an IOException from save falls through to the ERROR_SAVING broadcast; the
    // return inside try skips it on success.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
  		final Intent saved;
  		setStatus(PlaylistStatus.SAVING);
  		// Storing the new store in the field lets CANCEL reach this save.
  		playlistStore = new PlaylistStore(playlist);
  		if (playlistStore != null) {
  			try {
      		playlistStore.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
  		  	saved = new Intent();
  	    	saved.setAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
  	// The field changes first so later broadcasts carry the new name; commit() writes
  	// synchronously, so readStatus sees the value as soon as this returns.
  	status = pStatus;
  	final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.Audio63465.PlaylistManager", MODE_PRIVATE);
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
  	errored.setAction("com.dorvitor.english.Audio63465.PlaylistManager.broadcast.ERROR");
  	errored.addCategory(Intent.CATEGORY_DEFAULT);
  	// Carries the status at the moment of the call, so callers set the status before sending.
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
		// The static helpers go through preferences since status lives on the service instance;
		// any component with a ContextWrapper can ask.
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
  	final SharedPreferences settings = context.getSharedPreferences("com.dorvitor.english.Audio63465.PlaylistManager", MODE_PRIVATE);
  	if (settings != null) {
  		// Without a stored key the result is UNKNOWN; a stored name that is not an enum constant
  		// makes valueOf throw IllegalArgumentException.
  		if (settings.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  		}
  	}
  	return result;
	}
}
