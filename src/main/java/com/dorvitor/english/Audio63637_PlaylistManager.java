/*
 * Runs playlist jobs as a background queue. LOAD, EXPAND and SAVE intents are processed one after
 * another on the IntentService worker thread, and a CANCEL intent is intercepted in onStartCommand
 * on the main thread so it can reach a job in progress. Each step sets a status that is held in a
 * field and committed to private shared preferences, letting the static busy checks read it from
 * any ContextWrapper. Data flows through the static current playlist: LOAD sets it, EXPAND uses it
 * as metadata and swaps in the built playlist, and SAVE stores it, so EXPAND and SAVE rely on a
 * prior LOAD or setCurrentPlaylist. Outcomes go out as default-category broadcasts.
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

public class Audio63637_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; replaced by every load or save.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so it is shared beyond one service instance and reachable through the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a CANCEL intent sets it; a fresh service instance starts with it false.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status in memory; its name goes into error and NOT_LOADED broadcasts, and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
/*
 *  Constructors
 */	
	public Audio63637_PlaylistManager() {
		super("Audio63637_PlaylistManager");
	}
	
/*
 *  Accessors
 */
	static Playlist getCurrentPlaylist(){ return currentPlaylist; };


/*
 * Class methods
 */
	private Playlist loadPlaylist(String filename, long millisecondsOfFreshness) {
		
		// Yields the playlist only after a successful, uncancelled, fresh load; otherwise null,
		// with the reason in status, except a cancelled load, which leaves LOADING for the
		// caller's cancel check.
		storage = new PlaylistStore();		
		if (storage != null) {
			try {
				// Reading the time before the load keeps load duration out of the age.
				long currentTime = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled()) return null;
				if (storage.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return null; }

				long difference = (currentTime - storage.timestamp);
				// Freshness zero or below skips the check. With 86400000 ms, a timestamp 86400001
				// ms old is STALE, and a future timestamp, giving a negative difference, is STALE
				// too.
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
		
	    // Null playlist, null filename or empty filename never reach the store; they end in
	    // ERROR_SAVING plus an error broadcast.
	    if ( (playlistToSave != null) && (saveFilename != null) && (!"".equals(saveFilename)) ) {

			setStatus(PlaylistStatus.SAVING);

			storage = new PlaylistStore(playlistToSave);     // Store playlist...
			if (storage != null) {
				try {
					storage.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED); 

					Intent i = new Intent();
					i.setAction("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", saveFilename);
					sendBroadcast(i);	
					
			    	// Without this return, success would fall into the error status below; an
			    	// IOException from save does reach it.
			    	return;			
				} 	catch(IOException ioe) { ioe.printStackTrace();    }
			} 
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);   // if all else fails...
	    broadcastError(saveFilename, null);	   
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// getStatus reads this same preferences name; commit stores the value before returning.
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.Audio63637.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the field's current status name, so callers set status beforehand; filename and
	 * playlist id are included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.ERROR");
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
	 * Uses the persisted value, not the field, so no running instance is needed; UNKNOWN when the
	 * key was never written.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dorvitor.english.Audio63637.PlaylistManager", Context.MODE_PRIVATE);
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
		// A store is marked cancelled on destroy only when status is not SAVING; the builder is
		// cancelled in any status.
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
			if ("com.dorvitor.english.Audio63637.PlaylistManager.action.LOAD".equals(action)) {		
				setStatus(PlaylistStatus.LOADING);
				String loadFileName = i.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms; 0 or a negative value turns off the freshness check.
				long maxAge = i.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
											 86400000L);  // 24 hours is default

				if ( (loadFileName != null) && (!"".equals(loadFileName)) ) { 

					Playlist loaded = loadPlaylist(loadFileName, maxAge);			           
		    		// A cancel received while loading is caught here and reported as
		    		// CANCELLED_LOADING rather than a result.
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
							bi.setAction("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(loaded); 
							bi.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", loadFileName);
							sendBroadcast(bi);
						}
					} else {
						// Reached for NOT_FOUND, STALE or ERROR_LOADING; receivers tell these
						// apart by the status extra.
						Intent bi = new Intent();
						bi.setAction("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						bi.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
						bi.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", loadFileName);
						sendBroadcast(bi);
					}
				} else {
					// Null or empty filename fails before any store is made.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFileName, null);				
					return;
				}

			}
			else if ("com.dorvitor.english.Audio63637.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Requires a current playlist; if none is set the error broadcast has no id.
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
				// A null filename passes the empty-string test; with SAVE_AFTER_EXPANDING true,
				// savePlaylist then ends in ERROR_SAVING despite a successful expansion.
				boolean save = ( !"".equals(saveFilename) && i.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );

				Playlist expanded = null;

				// Cancel is checked before building and again after, so a cancel during the build
				// is also caught.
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
							// Copies id, name and description from the current playlist and adds
							// tracks from the four string arrays.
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
						bcast.setAction("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set as current before broadcasting, so receivers calling
						// getCurrentPlaylist see the expanded playlist.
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
			else if ("com.dorvitor.english.Audio63637.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and fails with ERROR_SAVING if no playlist is
				// current or no filename is given.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio63637_PlaylistManager.getCurrentPlaylist(), 
							 i.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME")); 		
			}
			else if ("com.dorvitor.english.Audio63637.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {

		if ( (i!=null) && 
			 ("com.dorvitor.english.Audio63637.PlaylistManager.action.CANCEL".equals(i.getAction())) ) {   // On a cancel intent, flag and stop the workers

				// onStartCommand runs on the main thread even while a job occupies the worker, so
				// the running job sees these flags at its checks after load or build.
				cancelled = true;
				if (storage != null) { storage.state = TaskState.CANCELLED; }  
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		// super still queues the CANCEL intent, which onHandleIntent ignores.
		return super.onStartCommand(i, flags, startId);        
	}	
}
