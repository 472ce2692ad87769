/*
 * Runs playlist jobs as a background queue. LOAD, EXPAND and SAVE intents are handled one at a
 * time on the IntentService worker thread, while a CANCEL intent is caught in onStartCommand on
 * the main thread so it can flag a job already running. Every step records progress through
 * setStatus, which keeps the status field and also commits it to private shared preferences, so
 * the static busy checks can read it from any ContextWrapper without a service instance. Results
 * pass through the static current playlist: LOAD sets it, EXPAND reads it as metadata and replaces
 * it with the built playlist, and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist. Outcomes are announced as default-category broadcasts.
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

public class Audio63636_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; each load or save replaces it.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent; a new service instance starts with it false, so a cancel
	 * affects only the instance that received it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; error and NOT_LOADED broadcasts report its name, and
	 * onDestroy consults it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
/*
 *  Constructors
 */	
	public Audio63636_PlaylistManager() {
		super("Audio63636_PlaylistManager");
	}
	
/*
 *  Accessors
 */
	static Playlist getCurrentPlaylist(){ return currentPlaylist; };


/*
 * Class methods
 */
	private Playlist loadPlaylist(String filename, long millisecondsOfFreshness) {
		
		// Returns the playlist only when it loads, is not cancelled and is fresh; other paths
		// return null with the reason left in status, except a cancelled load, which keeps LOADING
		// so the caller's cancel check reports it.
		storage = new PlaylistStore();		
		if (storage != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// the playlist's age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled()) return null;
				if (storage.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }

				long difference = (currentTime - storage.timestamp);
				// A freshness of zero or less turns the check off. With the 86400000 ms default, a
				// playlist stamped 86400001 ms ago is STALE, and so is one whose timestamp lies in
				// the future, giving a negative difference.
				if ( (millisecondsOfFreshness > 0) && ((difference < 0) || (difference > millisecondsOfFreshness))  ) {
					setStatus(PlaylistStatus.STALE); 
					return null;
				}

				Playlist load = storage.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH); 
				return load;
			}
			catch(FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);   
			} 
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);  		
			}			
		}
		return null;
	}
	
	static void setCurrentPlaylist(Playlist load){ currentPlaylist = load; }
	
	private void savePlaylist(Playlist playlistToSave, String saveFilename){
		
	    // A null playlist, null filename or empty filename skips the store and falls through to
	    // ERROR_SAVING with an error broadcast.
	    if ( (playlistToSave != null) && (saveFilename != null) && (!"".equals(saveFilename)) ) {

			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistStore(playlistToSave);     // Store playlist...
			if (storage != null) {
				try {
					storage.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED); 

					Intent i = new Intent();
					i.setAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", saveFilename);
					sendBroadcast(i);	
					
			    	// Returning here keeps success from reaching the error status below; an
			    	// IOException from save falls through to it instead.
			    	return;			
				} 	catch(IOException ioe) { ioe.printStackTrace();    }
			} 
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);   // if all else fails...
	    broadcastError(saveFilename, null);	   
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// The same preferences name is read by getStatus; commit stores the value before
		// returning, so a status check right after sees it.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.Audio63636.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * The status extra is always the current field value, so callers set the status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) { i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", filename); }
		if (playlistId != null) { i.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		sendBroadcast(i);						
	}

/*
 * Methods that report whether the PlaylistManager is busy at this moment
 */	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a running instance; a
	 * missing key yields UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvitor.english.Audio63636.PlaylistManager", Context.MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains("STATUS")) ) {
			status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


/*	
 *   Overridden methods of IntentService
 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, a running or pending store is left alone; in any other status it
		// is marked cancelled. The builder is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {				// Tell workers to stop all tasks
			if ((storage != null) && (storage.isRunning() || storage.isPending())) { storage.state = TaskState.CANCELLED; }
		}
		if ( (expander != null) && (expander.isRunning() || expander.isPending()))  expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) {
		
		if (i != null) {
			String action = i.getAction();
			if ("com.dorvitor.english.Audio63636.PlaylistManager.action.LOAD".equals(action)) {		
				setStatus(PlaylistStatus.LOADING);
				String loadFileName = i.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// Without this extra the default is 86400000 ms; passing 0 or a negative value
				// disables the freshness check.
				long maxAge = i.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
											 86400000L);  // 24 hours is default

				if ( (loadFileName != null) && (!"".equals(loadFileName)) ) { 

					Playlist loaded = loadPlaylist(loadFileName, maxAge);			           
		    		// Checked after loadPlaylist returns, so a cancel that arrived during the load
		    		// is reported as CANCELLED_LOADING instead of a result.
		    		if ( cancelled || 
		    			 ((storage != null) && storage.isCancelled()) ||
		    			 ((expander != null) && expander.isCancelled()) ) {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFileName, null);
						return;
		    		}

					if (loaded != null) {
						if (loaded != null) {
							Intent bi = new Intent();
							bi.setAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loaded); 
							bi.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", loadFileName);
							sendBroadcast(bi);
						}
					} else {
						// Here the load ended as NOT_FOUND, STALE or ERROR_LOADING; the status
						// extra tells receivers which.
						Intent bi = new Intent();
						bi.setAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						bi.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", loadFileName);
						sendBroadcast(bi);
					}
				} else {
					// A null or empty filename fails without creating a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);				
					return;
				}

			}
			else if ("com.dorvitor.english.Audio63636.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist already set as current; without one it fails and the
				// error carries no id.
				Playlist metadata = getCurrentPlaylist();	
				String id = null;
				if (metadata != null) {
					id = metadata.getId(); 
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);					
					return;
				}
								
				int filesId = i.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = i.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = i.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = i.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String saveFilename = i.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which passes the empty-string test; if
				// SAVE_AFTER_EXPANDING is true, savePlaylist then rejects it with ERROR_SAVING
				// after the expansion succeeded.
				boolean save = ( !"".equals(saveFilename) && i.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

				Playlist expanded = null;

				// This check runs before building; the check after building catches a cancel that
				// arrives while the builder works.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, metadata.getId()); 
					return;
				}
				else if (metadata != null) {		 
					Resources resources = getResources();				
					if (resources != null) {
						expander = new PlaylistBuilder(metadata.getId(), metadata.getName());	        //  BUILD the playlist...
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);             // ... using files and titles
							String[] titles = resources.getStringArray(titlesId);   
							String[] descriptions = resources.getStringArray(descriptionsId);   
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// The built playlist keeps the current playlist's id, name and
							// description and takes its tracks from the four string arrays.
							expanded = expander.setDescription(metadata.getDescription())
												.addTracks(files, titles, descriptions, trackTypes)
												.build(); 
						}		
					}
				}			

	    		if ( cancelled || ((expander != null) && expander.isCancelled()) ) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, id); 
					return;		    			
	    			
	    		} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expanded != null) {
						Intent bcast = new Intent();
						bcast.setAction("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current before the broadcast, so receivers
						// calling getCurrentPlaylist get it.
						setCurrentPlaylist(expanded); 
						bcast.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
						sendBroadcast(bcast);
					}			
					
					if (save) {
						savePlaylist(expanded, saveFilename);			// If an acceptable filename for storing the expanded playlist was
					}											 		// provided in the extras, then save the playlist.
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id); 				
				}
			}
			else if ("com.dorvitor.english.Audio63636.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio63636_PlaylistManager.getCurrentPlaylist(), 
							 i.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME")); 		
			}
			else if ("com.dorvitor.english.Audio63636.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {

		if ( (i!=null) && 
			 ("com.dorvitor.english.Audio63636.PlaylistManager.action.CANCEL".equals(i.getAction())) ) {   // On a cancel intent, flag and stop the workers

				// This runs on the main thread while onHandleIntent may be busy on the worker, so
				// the flags reach the running job at its checks after load or build.
				cancelled = true;
				if (storage != null) { storage.state = TaskState.CANCELLED; }  
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		// The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
		return super.onStartCommand(i, flags, startId);        
	}	
}
