/*
 * Runs playlist load, expand and save requests as an Android IntentService. Queued intents are
 * handled one at a time on a worker thread by onHandleIntent, which dispatches on the action and
 * reports the outcome with a broadcast. A load reads a stored playlist through PlaylistStore,
 * keeps it only if it is young enough, and makes it the static current playlist. An expand
 * rebuilds that current playlist through PlaylistBuilder with tracks from four string-array
 * resources, and can then save it; a save writes the current playlist under a filename. Progress
 * is kept as a PlaylistStatus in a field and in private SharedPreferences, and cancel intents are
 * caught on the main thread in onStartCommand before they are queued.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63504_PlaylistManager extends IntentService
{ 
	/**
	 * Replaced with a new store by each load or save. It is volatile because onStartCommand and
	 * onDestroy run on the main thread and change its state while the worker thread may be using
	 * it.
	 */
	private volatile PlaylistStore storage;
	/**
	 * Set only by an expand; the main thread cancels it the same way it cancels storage.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a cancel intent on the main thread and never cleared in this class, so it stays true
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a single service instance and other code can read or
	 * replace it through getCurrentPlaylist and setCurrentPlaylist. A load and a successful expand
	 * both replace it.
	 */
	private static Playlist currentPlaylist;
	
	static final String ACTION_LOAD = "com.dorvitor.english.Audio63504.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.dorvitor.english.Audio63504.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.dorvitor.english.Audio63504.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.dorvitor.english.Audio63504.PlaylistManager.action.CANCEL";
	/**
	 * The extra keys have no per-class segment, unlike the action and broadcast names.
	 */
	static final String EXTRA_FILENAME = "com.dorvitor.english.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.dorvitor.english.PlaylistManager.extra.STATUS";
	static final String BROADCAST_PLAYLIST_LOADED = "com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dorvitor.english.Audio63504.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.dorvitor.english.Audio63504.PlaylistManager.broadcast.ERROR";
	
	
	/**
	 * Name of the private preferences file that holds the status, which getStoredStatus reads
	 * back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_KEY = "com.dorvitor.english.Audio63504.PlaylistManager";
	private static final String STATUS = "STATUS";
	

	public Audio63504_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio63504_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the store neither cancelled nor failed and the age passes the
	 * limit. Every other path returns null, with the status set to NOT_FOUND, STALE or
	 * ERROR_LOADING, or left at LOADING on cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Assigned to the field before loading so that a cancel arriving on the main thread can
		// reach this store.
		storage = new PlaylistStore();

        if (storage != null)
        {
            try
            {
            	// The clock is read before the load, so time spent on I/O does not count toward
            	// the age.
            	long now = System.currentTimeMillis();
            	storage.load(this, filename);
            	// Cancelled loads leave the status at LOADING, and the caller decides what to
            	// report; aborted loads give ERROR_LOADING.
            	if ( storage.isCancelled() )
            	{
            		// do nothing;
            		//  note: the caller of this operation will respond to the cancellation
            	}
            	else if ( storage.isFailed() )
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	else
            	{
            		long age = now - storage.timestamp;
            		// Example: with the default limit of 86400000 ms and a timestamp two hours
            		// old, age is 7200000, which is within the limit, so FRESH. A future timestamp
            		// gives a negative age and STALE, and a limit of zero or less accepts any age.
            		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
            		{
	            		playlist = storage.getPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
            		}
            		else
            		{
            			setStatus(PlaylistStatus.STALE);
            		}
            	}
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is told apart from other read errors; only the other read errors print a
                // stack trace.
                setStatus(PlaylistStatus.NOT_FOUND );
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	/**
	 * Needs a non-null playlist and a non-empty filename. Without them, or when the store throws
	 * IOException, the status becomes ERROR_SAVING and an error broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The new store replaces the field so that onStartCommand can flag this save as
			// cancelled; onDestroy leaves it alone while the status is SAVING.
			storage = new PlaylistStore(playlist);
			if (storage == null)
			{
				return;
			}

			boolean success = false;
	        try
	        {
	        	storage.save(this, filename);
	            success = true;
	            // SAVED is stored before the broadcast so that receivers querying the stored
	            // status see the finished state.
	            setStatus(PlaylistStatus.SAVED);
	        }
	        catch (IOException e)
	        {
	        	e.printStackTrace();
	            // success stays false
	        }
	        if (success)
	        {
	        	// broadcast playlist saved message
	        	Intent broadcastIntent = new Intent();
	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        	sendBroadcast(broadcastIntent);
	        }
	        else
	        {
	        	setStatus(PlaylistStatus.ERROR_SAVING);
	            // setStatus must come first, because broadcastError copies the current status into
	            // the intent.
	            broadcastError(filename, null);
	        }
		}
        else
        {
        	// either the playlist or filename were null or not specified
        	setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
	
	
	
	/**
	 * Updates the field and the preferences file. commit writes synchronously, so the stored value
	 * is current before the caller sends any broadcast, and the static queries can see it from any
	 * context.
	 */
	private void setStatus(PlaylistStatus newValue)
	{
		status = newValue;
	    SharedPreferences storedPlaylists = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
	    if (storedPlaylists != null)
	    {
	    	SharedPreferences.Editor editor = storedPlaylists.edit();
	    	if (editor != null)
	    	{
	    		editor.putString(STATUS, newValue.name());
	    		editor.commit();
	    	}
	    }
	}
	
	
	/**
	 * The filename and playlist id are added only when non-null, so receivers must handle either
	 * one being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
	    Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction(BROADCAST_ERROR);
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null)
	    {
	    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null)
	    {
	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * These static queries read the persisted status, not the field, so they need no reference to
	 * a running service instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
	    return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStoredStatus(context);    
	    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = getStoredStatus(context);    
	    return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns UNKNOWN when the file or the key is missing. setStatus is the only writer of this
	 * key here and stores enum names, so valueOf receives a valid name.
	 */
	private static PlaylistStatus getStoredStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storedPlaylists = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (storedPlaylists != null)
		{
			if (storedPlaylists.contains(STATUS))
			{
				status = PlaylistStatus.valueOf(storedPlaylists.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
        return status;
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted because the status is then SAVING; a load or
		// expand still pending or running is flagged so it can stop.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
		{
			// this thread may be blocked on I/O since storage is running, so
			// tell the storage object to cancel a load or a save (whatever it
			// might be doing at the moment)
			storage.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
 		super.onDestroy();
	}
	

	/**
	 * Runs on the worker thread one intent at a time in arrival order. A queued load, expand and
	 * save therefore see each other's results through the current playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // default, 1 day
			    Playlist playlist = null;
				// A missing or empty filename skips the store and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
				    playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancellation signals turns the outcome into CANCELLED_LOADING,
					// whatever the load returned. The builder check also catches a cancel that
					// reached an earlier expand in this instance.
					if (   !cancelled
						&& (storage == null || !storage.isCancelled())
						&& (expander == null || !expander.isCancelled())
					   )
					{
						if (playlist == null)
						{
							// broadcast message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status is NOT_FOUND, STALE or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);					
						}
						else
						{
							if (playlist != null)
							{
								// broadcast message
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that a receiver calling
								// getCurrentPlaylist gets the new playlist.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
					}
				}
				else
				{
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Stored before any check, so the static queries report EXPANDING even when the
				// request then fails.
				setStatus(PlaylistStatus.EXPANDING); 
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
			    	final String currentPlaylistId = playlist.getId();
					// A missing extra reads as 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id with no array, so all four ids must be
					// supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still asks
					// for a save, which savePlaylist reports as ERROR_SAVING.
					final boolean saveAfterExpanding = (
					                       !("".equals(filename))
							            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)     // default is false; no save
							           );
					
					Playlist expandedPlaylist = null;
					boolean broadcastExpandedPlaylist = false;
					// A cancel that arrived before this request started stops it here, before
					// anything is built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					}
					else if (playlist != null)
					{
				         Resources resources = getResources();
				         if (resources != null)  // if no resources, we cannot get any string values
				         {
							expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
						     if (expander != null)
						     {
							    final String[] files = resources.getStringArray(filesResId);
							    final String[] titles = resources.getStringArray(titlesResId);
							    final String[] descriptions = resources.getStringArray(descriptionsResId);
							    final String[] trackTypes = resources.getStringArray(trackTypesResId);
							    
							    expandedPlaylist = expander
							    	.setDescription(playlist.getDescription())
							    	.addTracks(files, titles, descriptions, trackTypes)
							    	.build();
						     }
				         }
					}
					
					// Checked again after build because a cancel can arrive on the main thread
					// while the builder runs.
					if (cancelled || (expander != null && expander.isCancelled()))
					{
						// the playlist will not be broadcast
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, currentPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpandedPlaylist = true;
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
						expandedPlaylist = null;
			            broadcastExpandedPlaylist = false;
					}
					
					if (broadcastExpandedPlaylist && expandedPlaylist != null)
					{
						// broadcast message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast,
						// which carries only the id; receivers fetch the playlist through
						// getCurrentPlaylist.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);

						// only a successfully expanded playlist is saved
						if (saveAfterExpanding)
						{
							// Moves the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, with its own broadcast after the expanded one.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else
				{
					// no current playlist to expand, broadcast an error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again after checking its inputs, or replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist playlist = getCurrentPlaylist();   // will persist the playlist in the store under the filename provided in the command intent
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing here, cancellation is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives and before it is queued, so a cancel reaches
	 * the store and builder while the worker is still busy. The cancel intent is still passed to
	 * super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action))
	        {
	        	cancelled = true;
	        	if (storage != null)
	        	{
	        		storage.state = TaskState.CANCELLED;
	        	}
	        	if (expander != null)
	        	{
	        		expander.cancel();
	        	}
	        	
	        	// Asks for the service to stop; onDestroy then runs its own cancellation of
	        	// pending work.
	        	stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
