/*
 * Background service that loads, expands and saves a playlist held in a static field.
 * IntentService handles the LOAD, EXPAND and SAVE intents in sequence on a worker thread, and
 * CANCEL is caught in onStartCommand on the main thread. A load goes through PlaylistStore and is
 * accepted only if its timestamp is recent enough. An expansion builds a new playlist from the
 * current one and four string arrays, optionally saving it afterwards. setStatus records each
 * status in the field and in the Audio63628 preferences file, which the static status queries
 * read. Results go out as broadcasts with the Audio63628 action prefix, while the extra keys are
 * shared with Audio63627.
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

public class Audio63628_PlaylistManager extends IntentService {

    /**
	 * Static member variables
	 */
    private static Playlist currentPlaylist = null;
    
	/**
	 * Member variables
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are read and written from both the main thread and the worker thread, hence
     * volatile. The store and builder are kept so a cancel can reach the work in progress.
     */
    private volatile PlaylistStore fileStore = null;
    private volatile PlaylistBuilder expander = null;
    /**
     * Once set by CANCEL it stays true, so later LOAD and EXPAND requests on this instance end as
     * cancelled.
     */
    private volatile boolean cancelRequested = false;

    public Audio63628_PlaylistManager() {
        super("Audio63628_PlaylistManager");
    }

    /**
     * Callers share the static playlist through this getter and setCurrentPlaylist. It survives
     * the service being stopped and recreated within the process.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Yields the playlist only for a successful, uncancelled load within the age limit. Otherwise
     * it returns null, with status set to NOT_FOUND, ERROR_LOADING or STALE, or left unchanged if
     * the store was cancelled.
     */
    private Playlist loadPlaylist(String inFilename, long inMaxAgeMillis) {
    	
    	Playlist loadedPlaylist = null;
    	long now = 0;
    	long fileAge = 0;
    	
    	// The store is published before load runs, so a CANCEL during the read can mark it
    	// cancelled.
    	fileStore = new PlaylistStore();
    	if (fileStore != null) {
    		try{
    	    	// The time is taken before reading, so age is measured from when the load began.
    	    	now = System.currentTimeMillis();
    			fileStore.load(this, inFilename);
    			
    			// Only go on if the store was neither cancelled nor failed
    	    	if (!fileStore.isCancelled() && !fileStore.isFailed()) {
    	        	fileAge = now - fileStore.timestamp;
    	
    		    	// Load playlist if file is not too old
    		    	if (inMaxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= inMaxAgeMillis)) {
    		        	// With a limit of 172,800,000 ms (two days), a file 30 hours old has age
    		        	// 108,000,000 and loads as FRESH. A 50-hour-old file is STALE. A limit of
    		        	// zero or less accepts any timestamp, including one in the future.
    		        	loadedPlaylist = fileStore.getPlaylist(this);
    		        	setStatus(PlaylistStatus.FRESH);
    		    	}
    		    	else {
    		    		setStatus(PlaylistStatus.STALE);
    		    	}
    	
    	    	}
    	    	else if (fileStore.isFailed()) {
    	    		// Here failure is only recorded when the store was not cancelled. A store that
    	    		// is both cancelled and failed leaves status at LOADING for the caller's
    	    		// cancel branch.
    	    		setStatus(PlaylistStatus.ERROR_LOADING);
    	    	}
    	
    		} catch (FileNotFoundException fnfe) {
    			// A missing file gets its own status, so the not-loaded broadcast can tell it
    			// apart from a read error.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist inPlaylist) {
		currentPlaylist = inPlaylist;
	}
    
    /**
     * A null or empty name or a null playlist fails with ERROR_SAVING and a broadcast, without
     * touching the file store.
     */
    private void savePlaylist(Playlist inPlaylist, String inFilename) {
    	
    	if (inPlaylist == null || inFilename == null || "".equals(inFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(inFilename, null);
    	}
    	else {
    		setStatus(PlaylistStatus.SAVING);
    		
    		// The save's store replaces any earlier one in the field, so cancels now target this
    		// save.
    		fileStore = new PlaylistStore(inPlaylist);
    		if (fileStore != null) {
				try {
					fileStore.save(this, inFilename);
		    		// SAVED is only reached when save returns without an IOException, and the
		    		// PLAYLIST_SAVED broadcast follows it.
		    		setStatus(PlaylistStatus.SAVED);
		    		
					// Tell recipients that the playlist has been saved
					Intent explicitIntent = new Intent();
					explicitIntent.setAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_SAVED");
					explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);
					explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", inFilename);
					
					sendBroadcast(explicitIntent);
		    		
				} catch (IOException e) {
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(inFilename, null);
				}
    		}
    	}
    }
    
    /**
     * Sets the current status and persists it to SharedPreferences
     */
    private void setStatus(PlaylistStatus inStatus) {
    	status = inStatus;
    	
    	// The file name must equal the one in readStatus for the static queries to see these
    	// writes.
    	SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.Audio63628.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString("STATUS", inStatus.name());
	    		editor.commit();
    		}
    	}
    }
    
    /**
     * Broadcasts an error 
     */
    private void broadcastError(String inFilename, String inPlaylistID) {
		// The status name is always included and read from the field, so setStatus must run first.
		// The file name and playlist ID are included only when supplied.
		Intent explicitIntent = new Intent();
		explicitIntent.setAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.ERROR");
		explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);
		explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (inFilename != null) { explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", inFilename); }
		if (inPlaylistID != null) { explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", inPlaylistID); }
		
		sendBroadcast(explicitIntent);
    }
    
    /**
     * Static utility methods
     */
    static boolean isExpanding(ContextWrapper inContext) {
    	// The status is read from preferences, not the field, so these work from any context and
    	// after the service ends. EXPANDING makes isLoading and isSaving true as well.
    	return readStatus(inContext) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper inContext) {
    	PlaylistStatus status = readStatus(inContext);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }
    
    static boolean isSaving(ContextWrapper inContext) {
    	PlaylistStatus status = readStatus(inContext);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }
    
    private static PlaylistStatus readStatus(ContextWrapper inContext) {
		
    	PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = inContext.getSharedPreferences("com.dorvitor.english.Audio63628.PlaylistManager", Context.MODE_PRIVATE);
    	
    	if (prefs != null && prefs.contains("STATUS")) {
    		// UNKNOWN is returned when there are no preferences or no STATUS key. The stored text
    		// is always a name() value from setStatus.
    		retrievedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return retrievedStatus;
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the file store unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			// Marks the store cancelled by setting its state directly, and only while it is
			// running or pending.
			if (fileStore != null && (fileStore.isRunning() || fileStore.isPending()) ) { 
				fileStore.state = TaskState.CANCELLED; 
			}
		}
		
		// Cancel the expander if it is still working
		if (expander != null && (expander.isRunning() || expander.isPending()) ) { expander.cancel(); }
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent inIntent) {
		
    	if (inIntent != null) {
    		
    		String action = inIntent.getAction();
    		
    		/**
    		 * Handle loading a playlist from file
    		 */
    		if ("com.dorvitor.english.Audio63628.PlaylistManager.action.LOAD".equals(action)) {
    			// LOADING is persisted first, so isLoading reports true from the moment the
    			// request is taken off the queue.
    			setStatus(PlaylistStatus.LOADING);
    			
    			Playlist loadedPlaylist = null;
    			String filename = inIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
    			// If no max age is given, 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, applies.
    			long maxAgeMillis = inIntent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
    			
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    			else {
    				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
    	
    				// If cancel is requested:
    				if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
    					// A cancel overrides a successful load: the playlist is discarded and the
    					// error broadcast carries the file name. A cancelled earlier expansion
    					// also counts.
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    	    			broadcastError(filename, null);
    				}
    				
    				// Successfully loaded playlist
    				else if (loadedPlaylist != null) {
	    				if (loadedPlaylist != null) {
	        				// Notify recipients
	        				Intent explicitIntent = new Intent();
	        				explicitIntent.setAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        				explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    		
	        				// The static playlist changes only here on a LOAD, before the
	        				// broadcast goes out.
	        				currentPlaylist = loadedPlaylist;
	        				explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
	        				sendBroadcast(explicitIntent);
	    				}
    				}
    				
    				// Playlist could not be loaded
    				else  {
    	            	Intent explicitIntent = new Intent();
    	            	explicitIntent.setAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	            	explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        		
    	            	// Includes whatever status the load left, such as STALE or NOT_FOUND, so
    	            	// receivers know the cause.
    	            	explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
    	            	explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename);
    	            	sendBroadcast(explicitIntent);
    				}
    			}
    		}
    		
    		/**
    		 * Handle expanding a playlist
    		 */
    		else if ("com.dorvitor.english.Audio63628.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// EXPAND works on the static playlist. If none is set, it ends as ERROR_EXPANDING
    			// with neither file name nor playlist ID.
    			Playlist sourcePlaylist = currentPlaylist;
	    		if (sourcePlaylist != null) {
	    			String playlistID = sourcePlaylist.getId();
	    			
	    			Playlist expandedPlaylist = null;
	    			
	    			int filesResID = inIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResID = inIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResID = inIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResID = inIntent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			
	    			String filename = inIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
	    			
	    			// A missing file name is null, not empty, so it can still request saving.
	    			// savePlaylist then reports ERROR_SAVING.
	    			boolean saveAfterExpanding = (!"".equals(filename) && inIntent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    	    	
		    		// Cancelling before building exits at once, and the broadcast names the source
		    		// playlist.
		    		if (cancelRequested) {
		        		// Broadcast cancellation
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, sourcePlaylist.getId());
		    			return;
		    		}
		    		else if (sourcePlaylist != null) {
			    		Resources res = getResources();
			    		if (res != null) {
			    			// The builder goes into the field so cancel can reach it while it
			    			// builds.
			    			expander = new PlaylistBuilder(sourcePlaylist.getId(), sourcePlaylist.getName());
				    		if (expander != null) {
				    			String[] files = res.getStringArray(filesResID);
				    			String[] titles = res.getStringArray(titlesResID);
				    			String[] descriptions = res.getStringArray(descriptionsResID);
				    			String[] trackTypes = res.getStringArray(trackTypesResID);
		    	    	    
				    			// The result keeps the source ID, name and description, and its
				    			// tracks come from the four arrays taken together.
				    			expandedPlaylist = expander.setDescription(sourcePlaylist.getDescription())
			    	    				.addTracks(files, titles, descriptions, trackTypes)
			    	    				.build();
				    		}
				    	}
		    		}
		    		
		    		// A CANCEL can land during build, so the flag and the builder are checked
		    		// again. On cancel, nothing replaces the static playlist.
		    		if (cancelRequested || (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistID);
		    		}
		    		
		    		// Successful expansion of playlist
		    		else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			
		    			if (expandedPlaylist != null) {
		    				// Notify recipients
		    				Intent explicitIntent = new Intent();
		    				explicitIntent.setAction("com.dorvitor.english.Audio63628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				explicitIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    		
		    				// Set before broadcasting, so a receiver reading getCurrentPlaylist
		    				// gets the expanded playlist.
		    				currentPlaylist = expandedPlaylist;
		    				explicitIntent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
		    				sendBroadcast(explicitIntent);
		    			}
		    			
		    			// The optional save follows the EXPANDED broadcast and moves status to
		    			// SAVING and then to SAVED or ERROR_SAVING.
		    			if (saveAfterExpanding) {
		    				savePlaylist(expandedPlaylist, filename);
		    			}
		    			
		    		}
		    		
		    		// Expansion was not successful
		    		else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, playlistID);
		    		}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    		}
	    		
    		}
    		
    		/**
    		 * Handle saving a playlist to a file
    		 */
    		else if ("com.dorvitor.english.Audio63628.PlaylistManager.action.SAVE".equals(action)) {
    			// SAVE always writes the static current playlist, and no extra selects another
    			// one.
    			setStatus(PlaylistStatus.SAVING);
    			
    			String filename = inIntent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
    			savePlaylist(currentPlaylist, filename);
    		}

    		/**
    		 * Cancel requests are handled in onStartCommand
    		 */
    		else if ("com.dorvitor.english.Audio63628.PlaylistManager.action.CANCEL".equals(action)) {
    		}
    	}
	}

	/**
	 * Executed on the main thread before queuing, which is the only point where a CANCEL can act
	 * while onHandleIntent is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
    	if (intent != null) {
    		
    		String action = intent.getAction();

    		// Signal that cancellation has been requested...
			if ("com.dorvitor.english.Audio63628.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
	
				// Cancel the file store
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}

				// Cancel the expander and stop the service
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf ends the service and triggers onDestroy. The CANCEL intent is still
				// queued below, and onHandleIntent ignores it.
				stopSelf();
			}
			
    	}
    	
		return super.onStartCommand(intent, flags, startId);
	}
}
