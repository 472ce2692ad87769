package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on a single worker
 * thread; CANCEL is acted on early in onStartCommand.
 */
public class Audio63639_PlaylistManager extends IntentService {
	
	//Current state of the playlist processing (eg loading, expanding, saving)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread and read on the main thread, hence volatile.
	 */
	private volatile PlaylistStore storage; //A reference used by onDestroy and onStartCommand to cancel a storage operation in progress
	private volatile PlaylistBuilder expander; //A reference used by onDestroy and onStartCommand to cancel an expansion in progress
            
    /**
     * Per instance; a new instance created after stopSelf starts with it false.
     */
    private volatile boolean cancelled; //Set to true by onStartCommand to signal service to abort

    //the currently loaded playlist
    private static Playlist currentPlaylist;
    
    //call the super constructor with the name of the worker thread
    public Audio63639_PlaylistManager() {
            super("Audio63639_PlaylistManager");
    }
    
    //=======================================
    // methods of the Service class
    //=======================================
    
    @Override
    public void onCreate() {
            super.onCreate();
    }
    
    /**
     * Runs on the main thread, possibly while onHandleIntent is still working. Storage is not
     * cancelled while status is SAVING so a save can finish writing; loads and expansions are
     * cancelled.
     */
    @Override
    public void onDestroy() {
            //cancel storage work in progress unless a save is running
            if ( (status != PlaylistStatus.SAVING) && (storage != null) 
            			&& (storage.isRunning() || storage.isPending()) )
            		storage.state = TaskState.CANCELLED;
            
            if ( (expander != null) &&  (expander.isRunning() || expander.isPending()) )
            		expander.cancel();  //cancel an expansion in progress if any
            
            super.onDestroy();
    }
    
	// ======================================
    // methods of IntentService
    // ======================================

    @Override
    /*
     *   Note: This method runs in the WORKER THREAD NOT the UI Thread, so any necessary UI calls need to be handled by
     *   a thread of its on
     * 
     *   execute load, expand, and save logic in a worker thread
     */
    protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                    final String action = intent.getAction();
                    if ( Audio63639_ACTION_LOAD.equals(action) ) {
                    	//declare and assign a String representing the filename as received in the intent
                        //indicating the list of audio tracks to be loaded
                        setStatus(PlaylistStatus.LOADING);
                        String fileName = intent.getStringExtra(Audio63639_EXTRA_FILENAME); 
                        
                        //get the maximum age of a saved playlist before it is considered stale
                    	long maxPlaylistAge = intent.getLongExtra(Audio63639_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                        
                        //Load playlist file into Playlist object
                        if ( (fileName != null) && (!"".equals(fileName)) ) {
                        	Playlist nextPlaylist = loadPlaylist(fileName, maxPlaylistAge);
                        
                        	// Checked once the load returns. A playlist that was read is dropped
                        	// if cancellation arrived meanwhile, and currentPlaylist is left
                        	// unchanged.
                        	if ( cancelled || 
                        			(storage != null && storage.isCancelled()) ||
                        			(expander != null && expander.isCancelled()) ) {
                        		setStatus(PlaylistStatus.CANCELLED_LOADING);
                        		broadcastError(fileName, null);
                        	} else if ( nextPlaylist != null ) {
                        		//send a broadcast message to any Activity listening for completion of playlist loading
                        		if ( nextPlaylist != null ) {
                        			//indicate that loading a new playlist has finished
                        			final Intent playlistLoadedIntent = new Intent();
                        			playlistLoadedIntent.setAction(Audio63639_BROADCAST_PLAYLIST_LOADED);
                        			// Each broadcast carries CATEGORY_DEFAULT, so receivers must
                        			// list that category in their intent filters.
                        			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        			
                        			//update the current playlist
                        			setCurrentPlaylist(nextPlaylist);
                        			
                        			playlistLoadedIntent.putExtra(Audio63639_EXTRA_FILENAME, fileName);
		        					// Sent after setCurrentPlaylist, so a receiver calling
		        					// getCurrentPlaylist gets the newly loaded playlist.
		        					sendBroadcast(playlistLoadedIntent);
                        		}
                        	} else {
                        		//indicate that the playlist could not be loaded
  	                        	final Intent playListNotLoadedIntent = new Intent();
  	                        	playListNotLoadedIntent.setAction(Audio63639_BROADCAST_PLAYLIST_NOT_LOADED);
  	                        	playListNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
  	                        	// The status set by loadPlaylist, such as NOT_FOUND, STALE or
  	                        	// ERROR_LOADING, tells receivers why nothing was loaded.
  	                        	playListNotLoadedIntent.putExtra(Audio63639_EXTRA_STATUS, status.name());
  	                        	playListNotLoadedIntent.putExtra(Audio63639_EXTRA_FILENAME, fileName);
  	                        	sendBroadcast(playListNotLoadedIntent);
                        	}
                        } else {
                        	// A null or empty filename fails before any storage is created; a null
                        	// filename is left out of the error broadcast.
                        	setStatus(PlaylistStatus.ERROR_LOADING);
                        	broadcastError(fileName, null);
                        }
                    } else if ( Audio63639_ACTION_EXPAND.equals(action ) ) {   
                    	setStatus(PlaylistStatus.EXPANDING);
                    	
                    	//take a local reference to currentPlaylist so that later changes 
                    	//to currentPlaylist do not affect this expansion
                    	Playlist expandedPlaylist;
                        final Playlist nextPlaylist = 
                        		(currentPlaylist != null) ? currentPlaylist : null;
                        
                        // With no current playlist there is nothing to expand; the error broadcast
                        // has neither filename nor playlist ID.
                        if ( nextPlaylist != null ) {
                            final String currentPlaylistID = nextPlaylist.getId();
                            
                    	    // Every ID defaults to 0, which names no resource; getStringArray
                    	    // throws Resources.NotFoundException for it, so all four IDs must be
                    	    // supplied.
                    	    final int filesResId = intent.getIntExtra(
                    			    Audio63639_EXTRA_FILES_RES_ID, 0);
                            final int titlesResId = intent.getIntExtra(
                                    Audio63639_EXTRA_TITLES_RES_ID, 0 );
                            final int descriptionsResId = intent.getIntExtra(
                                    Audio63639_EXTRA_DESCRIPTIONS_RES_ID, 0 );
                            final int   trackTypesResId = intent.getIntExtra(
                                    Audio63639_EXTRA_TRACK_TYPES_RES_ID, 0 );

                            final String fileName = intent.getStringExtra(Audio63639_EXTRA_FILENAME);
                            // An empty filename turns the save off whatever the flag says. A null
                            // filename passes here and is refused by savePlaylist with
                            // ERROR_SAVING.
                            final boolean saveAfterRebuild = "".equals(fileName) ? false :
                        	    intent.getBooleanExtra(
                            		    Audio63639_EXTRA_SAVE_AFTER_EXPANDING, false /* default value */
                        	    );

                    	    //rebuild the playlist in memory
                            
                            if (cancelled) {
                            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            		broadcastError(null, nextPlaylist.getId());
                            		return;
                            } else if ( nextPlaylist != null ) {
                            	   final Resources res = getResources();
                            	   if ( res != null ) {
                                   // Kept in the field before the arrays are read and the build
                                   // runs, so the main thread can cancel this expansion through
                                   // onStartCommand or onDestroy.
                                   expander = new PlaylistBuilder(
                                        		nextPlaylist.getId(),
                                        		nextPlaylist.getName() 
                                   );
                                   if (expander != null) {
                                 	   //retrieve the array resources based on the resource IDs received from the Intent
                                         final String[] files        = res.getStringArray(filesResId);
                                         final String[] titles       = res.getStringArray(titlesResId);
                                         final String[] descriptions = res.getStringArray(descriptionsResId);
                                         final String[] trackTypes   = res.getStringArray(trackTypesResId);
                                         
                                         expandedPlaylist = expander           
	                                        	    .addTracks(files, titles, descriptions, trackTypes)
	                                        	    .build();
                                     } else {
                                         expandedPlaylist = null;
                                     }
                                 } else {
                                	 expandedPlaylist = null;
                                 }
                            } else {
                            	expandedPlaylist = null;
                            }
                                
                        	 // Cancellation wins over a built result: a cancelled expansion
                        	 // neither replaces currentPlaylist nor saves.
                        	 if ( cancelled || ((expander != null) && (expander.isCancelled())) ) {
                     				 setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     				 broadcastError(null, currentPlaylistID);
                             } else if ( expandedPlaylist != null ) {
                    				setStatus(PlaylistStatus.EXPANDED);
                    				
                    				if ( expandedPlaylist != null ) {
                    				//indicate that expanding the playlist has finished
	                    				final Intent playlistExpandedIntent = new Intent();
	                                   	playlistExpandedIntent.setAction(Audio63639_BROADCAST_PLAYLIST_EXPANDED);
	                                   	playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                                   	//update the current playlist
                        				setCurrentPlaylist(expandedPlaylist);
                        				playlistExpandedIntent.putExtra(Audio63639_EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
	                                    // The expanded playlist is stored before this is sent, so
	                                    // receivers reading getCurrentPlaylist see it.
	                                    sendBroadcast(playlistExpandedIntent);
                    			 	 }
                    			 	 
                    			 	 // The save follows the EXPANDED broadcast, so status goes on
                    			 	 // to SAVING, then SAVED or ERROR_SAVING; a failed save leaves
                    			 	 // the expansion in place.
                    			 	 if (saveAfterRebuild) {
                    			 		 savePlaylist(expandedPlaylist, fileName);
                    			 	 }    
                             } else {
                       		   setStatus(PlaylistStatus.ERROR_EXPANDING);
                       		   broadcastError(null, currentPlaylistID);
                             }
                        } else {
                    		 setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		 broadcastError(null, null);
                        }
                            
                    } else if ( Audio63639_ACTION_SAVE.equals(action) ) {
                    	//save the current playlist to the directory/filename indicated by the String extra
                    	 //indicate that a file is being saved
                    	setStatus(PlaylistStatus.SAVING);
                        // A null currentPlaylist or a null or empty filename leads to ERROR_SAVING
                        // and an error broadcast, not an exception.
                        savePlaylist( currentPlaylist /* Playlist to be saved */,
                        				intent.getStringExtra(Audio63639_EXTRA_FILENAME) 
                        		    );
                    } else if ( Audio63639_ACTION_CANCEL.equals(action) ) {
                    	/*
                    	 * 			Do nothing - The flag: cancelled should have already been set to true by 
                    	 * 			onStartCommand(). From there any ongoing operations should be cancelled
                    	 * 			as necessary using this.cancelled as a flag.
                    	 */
                    }
            }
    }
    
    /**
     * Called on the main thread for each start request before the intent is queued for the worker.
     * A CANCEL therefore reaches a running load or expansion at once instead of waiting behind it.
     * The super call still queues the CANCEL, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            
            if (intent != null) {
                    final String action = intent.getAction();
                    if ( Audio63639_ACTION_CANCEL.equals(action) ) {
                    	//Cancel whatever activity is being done by the service
                    	cancelled = true;
                    	
                    	if (storage != null) 
                    		storage.state = TaskState.CANCELLED;
                    	if (expander != null) 
                    		expander.cancel();
                    		 
                    	// stopSelf() with no start ID stops the service despite other queued
                    	// requests. Intents that have not started are not handled once it is
                    	// destroyed. The one in progress keeps running and sees the cancelled
                    	// flags.
                    	stopSelf();
                    }
            }
            
            return super.onStartCommand(intent, flags, startId);
    }
    //=================================================
    //  Playlist access and private methods
    //=================================================
    
    /**
     * Provides access to the currently loaded Playlist
     * @return the currently loaded Playlist, or null if there is none
     */
    static Playlist getCurrentPlaylist() {
    	// Static, so the playlist outlives this service instance and is shared across the process.
    	// It is null until a load or expansion succeeds.
    	return currentPlaylist;
    }
	    
    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }
	    
	/**
	 * Returns null when the file is missing, unreadable, stale, failed or cancelled. Status
	 * records which, except that a cancelled storage task leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxPlaylistAge) {
		   Playlist nextPlaylist = null;
			
		   //kept in a field so that the load can be cancelled from another thread
		   storage = new PlaylistStore();
		   if ( storage != null ) {
		    	  try {
		    		  	 // Read before the load, so the age counts from the start of this request,
		    		  	 // not from after the file was read.
		    		  	 final long currentTime = System.currentTimeMillis();
		                 storage.load(this, 
		    					filePath 
		    			   );
		                
	             	if ( storage.isCancelled() || storage.isFailed() ) {
	             		//return null b/c the playlist could not be loaded
	             		if ( storage.isFailed() )
	             			setStatus(PlaylistStatus.ERROR_LOADING);
	             	} else {
	             		/* if maxPlaylistAge <= 0 never refresh the playlist according to age (although
	             		it may be refreshed for other reasons)*/        
	             		final long savedPlaylistAge = currentTime - storage.timestamp;        	        	
	                 	// && binds tighter than ||, so this means maxPlaylistAge <= 0 || (0 <= age
	                 	// <= maxPlaylistAge). A negative age, where the saved time is ahead of
	                 	// now, is stale unless the age check is off. Example with the default:
	                 	// saved two hours ago gives 7,200,000 ms, within 86,400,000 ms, so the
	                 	// playlist is read.
	                 	if ( (maxPlaylistAge <= 0)          /*never refresh based on age*/
	                         || 
	                         ( savedPlaylistAge >= 0 ) && ( savedPlaylistAge <= maxPlaylistAge ) ) {  
	                             // saved playlist is still fresh
	                         	nextPlaylist = storage.getPlaylist(this);
	                         	setStatus(PlaylistStatus.FRESH);
	                     } else {
	                    	 	//return null - playlist expired
	                     	 	setStatus(PlaylistStatus.STALE);
	                     }
	             	}
		                
		    	  } catch (final FileNotFoundException fnfE) {
		    		  // FileNotFoundException extends IOException, so this catch has to come
		    		  // before the general one for NOT_FOUND to be reported.
		    		  setStatus(PlaylistStatus.NOT_FOUND);
		    	  } catch (IOException e) {
		    		  e.printStackTrace();
		    		  setStatus(PlaylistStatus.ERROR_LOADING);
		    	  }
		  } 
		  
		  return nextPlaylist;
	 }  
	        
	 private void savePlaylist(final Playlist thePlaylist, 
				final String filePath) {
			 
		    if ((thePlaylist != null) && (filePath != null) && ( !"".equals(filePath)) ) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// Replaces any earlier storage task in the field. While status is SAVING,
		    	// onDestroy leaves this one alone.
		    	storage = new PlaylistStore(thePlaylist);
		    	if ( storage != null ) {
			    	 try {
			             storage.save(this, 
			               		filePath
			             );    
			             
			             setStatus(PlaylistStatus.SAVED);
			            
			             final Intent playlistSavedIntent = new Intent();
			             playlistSavedIntent.setAction(Audio63639_BROADCAST_PLAYLIST_SAVED);
			             playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			             playlistSavedIntent.putExtra(Audio63639_EXTRA_FILENAME, filePath);
			             sendBroadcast(playlistSavedIntent);
			            
			    	 } catch (IOException e) {
			    	    	e.printStackTrace();
			    	    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	    	broadcastError(filePath, null);
			    	 }
		    	}
		   } else {
		    	setStatus(PlaylistStatus.ERROR_SAVING);
		    	broadcastError(filePath, null);
		   }
	    }
	 
	 /**
	  * The status is kept in the field and in SharedPreferences. commit() writes synchronously on
	  * the worker thread, so a static reader elsewhere sees the value once this returns.
	  */
	 private void setStatus(final PlaylistStatus status) {
		 this.status = status;
		 
		 final SharedPreferences sp = getSharedPreferences(Audio63639_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		 if ( sp != null) {
	     		final SharedPreferences.Editor editor = sp.edit();
	     		if (editor != null) {
	     			editor.putString(Audio63639_SP_KEY_STATUS, status.name());
	     			editor.commit();
	     		}
		 }
	 }
	 
	 /**
	  * Uses the status field, so setStatus must run first for the broadcast to report the right
	  * state.
	  */
	 private void broadcastError(final String fileName, final String playlistID) {
		// Signal that an operation failed or was cancelled, with the current status
         final Intent errorIntent = new Intent();
         errorIntent.setAction(Audio63639_BROADCAST_ERROR);
         errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
         errorIntent.putExtra(Audio63639_EXTRA_STATUS, status.name());
         if ( fileName != null )
        	 errorIntent.putExtra(Audio63639_EXTRA_FILENAME, fileName);
         if ( playlistID != null )
        	 errorIntent.putExtra(Audio63639_EXTRA_PLAYLIST_ID, playlistID);
         sendBroadcast(errorIntent);
	 }
	    
    //=======================================================
    // Static Methods
    //=======================================================
    
    
    	//Whether a playlist is currently being expanded
    	static boolean isExpanding(ContextWrapper c) {
    		return (getStatus(c) == PlaylistStatus.EXPANDING);
    	}
    	
    	//Whether a playlist is currently being loaded or expanded
    	static boolean isLoadingOrExpanding(ContextWrapper c) {
    		final PlaylistStatus status = getStatus(c);
    		return ( status == PlaylistStatus.LOADING 
    				 || status == PlaylistStatus.EXPANDING
    		);
    	}
    	
    	//Whether a playlist is currently being saved or expanded
    	static boolean isSavingOrExpanding(ContextWrapper c) {
    		final PlaylistStatus status = getStatus(c);
    		return ( status == PlaylistStatus.SAVING 
    				 || status == PlaylistStatus.EXPANDING
    		);
    	}
    	
    	/**
    	 * Reads the persisted status, so these checks work from any component without binding to
    	 * the service; it is UNKNOWN until something is written. The value outlives the service
    	 * and is the last status written, not proof that work is running. valueOf throws
    	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
    	 */
    	private static PlaylistStatus getStatus(ContextWrapper c) {
    		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    		
    		final SharedPreferences sp = c.getSharedPreferences(Audio63639_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    		if ( (sp != null) && (sp.contains(Audio63639_SP_KEY_STATUS) ) ) {
    			status = PlaylistStatus.valueOf(
    					sp.getString(Audio63639_SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
    			);
    		}
    		
    		return status;
    	}

        //=======================================================
        // String Constants
        //=======================================================
        
        private static final String Audio63639_ACTION_LOAD =
                "com.dorvitor.english.Audio63639.PlaylistManager.action.LOAD";

        private static final String Audio63639_ACTION_EXPAND =
                "com.dorvitor.english.Audio63639.PlaylistManager.action.EXPAND";	
        
        private static final String Audio63639_ACTION_SAVE =
                "com.dorvitor.english.Audio63639.PlaylistManager.action.SAVE";	
        
        private static final String Audio63639_ACTION_CANCEL =
                "com.dorvitor.english.Audio63639.PlaylistManager.action.CANCEL";	
        
        /**
         * Extra keys have no per-class prefix and match those of the other playlist manager.
         * Action and broadcast names and the preferences file differ per class.
         */
        private static final String Audio63639_EXTRA_MAX_AGE_MILLISECS =
        		"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
        
        private static final String Audio63639_EXTRA_FILENAME =
        		"com.dorvitor.english.PlaylistManager.extra.FILENAME";
        
        private static final String Audio63639_EXTRA_PLAYLIST_ID =
                "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
        
        private static final String Audio63639_EXTRA_SAVE_AFTER_EXPANDING =
        		"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        
        private static final String Audio63639_EXTRA_STATUS =
                "com.dorvitor.english.PlaylistManager.extra.STATUS";
        
        private static final String  Audio63639_EXTRA_FILES_RES_ID =
        		"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
        
        private static final String  Audio63639_EXTRA_TITLES_RES_ID =
        		"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
        
        private static final String  Audio63639_EXTRA_DESCRIPTIONS_RES_ID =
        		"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        
        private static final String  Audio63639_EXTRA_TRACK_TYPES_RES_ID =
        		"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        
        private static final String Audio63639_BROADCAST_PLAYLIST_LOADED =
				"com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_LOADED";
		
        private static final String Audio63639_BROADCAST_PLAYLIST_NOT_LOADED =
        		"com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		
        private static final String Audio63639_BROADCAST_PLAYLIST_EXPANDED =
		"com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		
        private static final String Audio63639_BROADCAST_PLAYLIST_SAVED =
				"com.dorvitor.english.Audio63639.PlaylistManager.broadcast.PLAYLIST_SAVED";
		
        private static final String Audio63639_BROADCAST_ERROR =
		"com.dorvitor.english.Audio63639.PlaylistManager.broadcast.ERROR";
        
        /**
         * One preferences file per manager class keeps the statuses apart.
         */
        private static final String Audio63639_SHARED_PREFERENCES_NAME =
        	"com.dorvitor.english.Audio63639.PlaylistManager";
        
        private static final String Audio63639_SP_KEY_STATUS = "STATUS";
        
}
