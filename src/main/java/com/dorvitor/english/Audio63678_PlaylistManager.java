/*
 * Reads a stored playlist, grows the shared current playlist with tracks from string-array
 * resources, and writes it back, sending a broadcast for each outcome. Intents queue to
 * onHandleIntent on one worker thread, which calls loadPlaylist, a PlaylistBuilder and
 * savePlaylist in turn. CANCEL is seen early by onStartCommand on the main thread, and the
 * volatile fields carry state between those threads. currentPlaylist is static and only LOAD fills
 * it from disk, so EXPAND and SAVE need a LOAD to have run first. Each step stores a
 * PlaylistStatus in the status field and in private shared preferences, where the static query
 * methods find it.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio63678_PlaylistManager extends IntentService {

	// ===========================================================
	// Constants
	// ===========================================================

	public static final String ACTION_CANCEL =
		"com.dorvitor.english.Audio63678.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
		"com.dorvitor.english.Audio63678.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
		"com.dorvitor.english.Audio63678.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
		"com.dorvitor.english.Audio63678.PlaylistManager.action.SAVE";

	/**
	 * Preferences file holding a copy of the status, under STATUS_KEY as a PlaylistStatus constant
	 * name, for the static queries that have no service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.dorvitor.english.Audio63678.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String BROADCAST_ERROR =
		"com.dorvitor.english.Audio63678.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.dorvitor.english.Audio63678.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The *_RES_ID extras hold string-array resource ids and read as 0 when missing; FILENAME,
	 * PLAYLIST_ID and STATUS also ride on outgoing broadcasts.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
		"com.dorvitor.english.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
		"com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
		"com.dorvitor.english.PlaylistManager.extra.STATUS";

	// ===========================================================
	// Fields
	// ===========================================================

	private volatile boolean cancelled = false;
	/**
	 * Builder for EXPAND, held in a field so the main-thread paths in onStartCommand and onDestroy
	 * can cancel it.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * One value for all instances in the process: set by LOAD and EXPAND, read by EXPAND and SAVE,
	 * null until a load succeeds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Latest load or save task, replaced on each call; cancellation writes its state field
	 * directly.
	 */
	private volatile PlaylistStore store;
	/**
	 * Last status kept in memory; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus has to come first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Audio63678_PlaylistManager()
		{
			// IntentService uses this name for the worker thread that runs onHandleIntent.
			super("Audio63678_PlaylistManager");
		} // Audio63678_PlaylistManager()

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		} // getCurrentPlaylist()

	// ===========================================================
	// Methods
	// ===========================================================

	private Playlist loadPlaylist(String filename, long maxAgeOfFreshnessMillisecs)
		{
			// A playlist comes back only when the store loaded, was not cancelled and is young
			// enough; every other path yields null.
			Playlist playlist = null;
			store = new PlaylistStore();
			if (store != null)
				{
					try
						{
							// Read before load, so reading time is not counted in the store's age.
							final long now = System.currentTimeMillis();
							store.load(this, filename);
							// On a cancel setStatus is not called, so the status stays LOADING.
							if (store.isCancelled() || store.isFailed())
								{
									// Nothing usable was read; playlist stays null.
									if (store.isFailed())
										setStatus(PlaylistStatus.ERROR_LOADING);
								}
							else
								{
									// Example: with a limit of 86,400,000, a timestamp 7,200,000
									// ms in the past gives an age of 7,200,000 and FRESH; a
									// timestamp in the future gives a negative age and STALE, as
									// does an age over the limit.
									long ageOfStore = now - store.timestamp;
									// A limit of zero or below disables the age check, so any
									// store that loads is FRESH.
									if (maxAgeOfFreshnessMillisecs > 0)
										{
											if (ageOfStore < 0 ||
												ageOfStore > maxAgeOfFreshnessMillisecs)
												{
													setStatus(PlaylistStatus.STALE);
												}
											else
												{
													playlist = store.getPlaylist(this);
													setStatus(PlaylistStatus.FRESH);
												}
										}
									else
										{
											playlist = store.getPlaylist(this);
											setStatus(PlaylistStatus.FRESH);
										}
								}
						}
					catch (FileNotFoundException fnfe)
						{
							// No playlist store yet.
							setStatus(PlaylistStatus.NOT_FOUND);
						}
					catch (IOException ioe)
						{
							// Remaining read errors are logged as ERROR_LOADING; the
							// FileNotFoundException clause must come first since it is an
							// IOException subclass.
							ioe.printStackTrace();
							setStatus(PlaylistStatus.ERROR_LOADING);
						}
				}
			return playlist;
		} // loadPlaylist()

	/**
	 * Swaps the static playlist for all instances in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist)
		{
			currentPlaylist = playlist;
		} // setCurrentPlaylist()

	private void savePlaylist(Playlist playlist, String filename)
		{
			// A null playlist, or a null or empty filename, skips writing and falls to
			// ERROR_SAVING plus an error broadcast.
			if (playlist != null && filename != null && !"".equals(filename))
				{
					setStatus(PlaylistStatus.SAVING);
					// The new store wraps the playlist to write and replaces any store a load left
					// behind.
					store = new PlaylistStore(playlist);
					if (store != null)
						{
							try
								{
									store.save(this, filename);
									// Set before the broadcast so receivers that query the status
									// see SAVED.
									setStatus(PlaylistStatus.SAVED);
									Intent playlistSaved = new Intent();
									playlistSaved.setAction(Audio63678_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
									playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
									playlistSaved.putExtra(Audio63678_PlaylistManager.EXTRA_FILENAME, filename);
									sendBroadcast(playlistSaved);
									// This return keeps a successful save away from the error
									// lines below.
									return;
								}
							catch (IOException ioe)
								{
									// A write failure is logged, then reported by the same error
									// lines as bad arguments.
									ioe.printStackTrace();
								}
						}
				}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // savePlaylist()

	private void setStatus(PlaylistStatus status)
		{
			// Updated first so an error broadcast sent next carries the new name.
			this.status = status;
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
			if (prefs != null)
				{
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null)
						{
							editor.putString(STATUS_KEY, status.name());
							// commit is synchronous, so getStatus from other callers sees the
							// value once this returns.
							editor.commit();
						}
				}
		} // setStatus()

	private void broadcastError(String filename, String playlistID)
		{
			Intent playlistError = new Intent();
			playlistError.setAction(BROADCAST_ERROR);
			playlistError.addCategory(Intent.CATEGORY_DEFAULT);
			// EXTRA_STATUS is taken from the status field, so callers set the failure status just
			// before; filename and playlist id go in only when not null.
			playlistError.putExtra(EXTRA_STATUS, status.name());
			if (filename != null)
				{
					playlistError.putExtra(EXTRA_FILENAME, filename);
				}
			if (playlistID != null)
				{
					playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistID);
				}
			sendBroadcast(playlistError);
		} // broadcastError()

	/**
	 * The static checks read preferences, so any ContextWrapper in the app can query the service's
	 * state without a reference to it.
	 */
	static boolean isExpanding(ContextWrapper context)
		{
			final PlaylistStatus currentStatus = getStatus(context);
			return (currentStatus == PlaylistStatus.EXPANDING);
		} // isExpanding()

	static boolean isLoadingOrExpanding(ContextWrapper context)
		{
			final PlaylistStatus currentStatus = getStatus(context);
			return (currentStatus == PlaylistStatus.LOADING ||
					currentStatus == PlaylistStatus.EXPANDING);
		} // isLoadingOrExpanding()

	static boolean isSavingOrExpanding(ContextWrapper context)
		{
			final PlaylistStatus currentStatus = getStatus(context);
			return (currentStatus == PlaylistStatus.SAVING ||
					currentStatus == PlaylistStatus.EXPANDING);
		} // isSavingOrExpanding()

	private static PlaylistStatus getStatus(ContextWrapper context)
		{
			PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME,
					MODE_PRIVATE);
			if (prefs != null && prefs.contains(STATUS_KEY))
				{
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// when the key is missing, UNKNOWN is returned without calling it.
					currentStatus =
						PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
									PlaylistStatus.UNKNOWN.name()));
				}
			return currentStatus;
		} // getStatus()

	@Override
	public void onCreate()
		{
			super.onCreate();
		} // onCreate()

	@Override
	public void onDestroy()
		{
			// While SAVING, the store is left as is so a write in progress is not marked
			// cancelled; a pending or running load is.
			if (this.status != PlaylistStatus.SAVING)
				{
					if (store != null)
						{
							if (store.isPending() || store.isRunning())
								{
									store.state = TaskState.CANCELLED;
								}
						}
				}
			// The builder is cancelled no matter what the status is.
			if (expander != null)
				{
					if (expander.isPending() || expander.isRunning())
						{
							expander.cancel();
						}
				}
			super.onDestroy();
		} // onDestroy()

	@Override
	protected void onHandleIntent(Intent intent)
		{
			if (intent != null)
				{
					final String action = intent.getAction();
					// Every branch finishes with one broadcast: LOADED, NOT_LOADED, EXPANDED,
					// SAVED, or ERROR with the failing status.
					if (ACTION_LOAD.equals(action))
						{
							setStatus(PlaylistStatus.LOADING);
							final String filename = intent.getStringExtra(EXTRA_FILENAME);
							// Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms,
							// one day; the int product fits before it widens to long.
							final long maxAgeOfFreshnessMillisecs =
									intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											24 * 60 * 60 * 1000);
							// A null or empty filename fails straight away with ERROR_LOADING.
							if (filename != null && !"".equals(filename))
								{
									final Playlist playlist = loadPlaylist(filename, maxAgeOfFreshnessMillisecs);
									// A set CANCEL flag, or a store or builder marked cancelled,
									// turns the load into CANCELLED_LOADING, overriding whatever
									// status loadPlaylist set.
									if (!cancelled && (store == null || !store.isCancelled())
											&& (expander == null || !expander.isCancelled()))
										{
											if (playlist != null)
												{
													if (playlist != null)
														{
															Intent playlistLoaded = new Intent();
															playlistLoaded.setAction(Audio63678_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
															playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
															// The shared playlist is replaced before receivers
															// hear about the load.
															setCurrentPlaylist(playlist);
															playlistLoaded.putExtra(Audio63678_PlaylistManager.EXTRA_FILENAME, filename);
															sendBroadcast(playlistLoaded);
														}
												}
											else
												{
													Intent playlistNotLoaded = new Intent();
													playlistNotLoaded.setAction(Audio63678_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
													playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
													// Carries NOT_FOUND, STALE or ERROR_LOADING, so
													// receivers can tell why nothing loaded.
													playlistNotLoaded.putExtra(Audio63678_PlaylistManager.EXTRA_STATUS, status.name());
													playlistNotLoaded.putExtra(Audio63678_PlaylistManager.EXTRA_FILENAME, filename);
													sendBroadcast(playlistNotLoaded);
												}
										}
									else
										{
											setStatus(PlaylistStatus.CANCELLED_LOADING);
											broadcastError(filename, null);
											return;
										}
								}
							else
								{
									setStatus(PlaylistStatus.ERROR_LOADING);
									broadcastError(filename, null);
									return;
								}
						}
					else if (ACTION_EXPAND.equals(action))
						{
							// EXPAND starts from the playlist an earlier LOAD or EXPAND left;
							// without one it fails with ERROR_EXPANDING and no id.
							setStatus(PlaylistStatus.EXPANDING);
							final Playlist playlist = getCurrentPlaylist();
							if (playlist != null)
								{
									final String playlistID = playlist.getId();
									// Missing resource-id extras become 0, and
									// Resources.getStringArray throws Resources.NotFoundException
									// for an id with no array.
									final int filesResID =
											intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
									final int titlesResID =
											intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
									final int descriptionsResID =
											intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
									final int trackTypesResID =
											intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
									String filename = intent.getStringExtra(EXTRA_FILENAME);
									boolean saveAfterExpanding = false;
									// A null filename passes this test as well, so a save may be
									// asked for without a name; savePlaylist then reports
									// ERROR_SAVING.
									if (!"".equals(filename)
											&& intent.getBooleanExtra(
													EXTRA_SAVE_AFTER_EXPANDING, false))
										{
											saveAfterExpanding = true;
										}
									Playlist expandedPlaylist = null;
									// A CANCEL received before expansion began ends the job here
									// with nothing built.
									if (cancelled)
										{
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);
											broadcastError(null, playlist.getId());
											return;
										}
									else if (playlist != null)
										{
											final Resources resources = getResources();
											if (resources != null)
												{
													// The builder takes the current playlist's id and
													// name, keeps its description and appends tracks
													// from the four arrays.
													expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
													if (expander != null)
														{
															final String[] files = resources.getStringArray(filesResID);
															final String[] titles = resources.getStringArray(titlesResID);
															final String[] descriptions = resources.getStringArray(descriptionsResID);
															final String[] trackTypes = resources.getStringArray(trackTypesResID);
															expandedPlaylist = expander
																	.setDescription(playlist.getDescription())
																	.addTracks(files, titles, descriptions, trackTypes)
																	.build();
														}
												}
										}
									// Checked once more after build, because a CANCEL can arrive
									// on the main thread while the builder is running.
									if (cancelled || (expander != null && expander.isCancelled()))
										{
											setStatus(PlaylistStatus.CANCELLED_EXPANDING);
											broadcastError(null, playlistID);
											return;
										}
									else if (expandedPlaylist != null)
										{
											setStatus(PlaylistStatus.EXPANDED);
											if (expandedPlaylist != null)
												{
													Intent playlistExpanded = new Intent();
													playlistExpanded.setAction(Audio63678_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
													playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
													// The shared playlist becomes the expanded one, so a
													// later SAVE writes that form.
													setCurrentPlaylist(expandedPlaylist);
													playlistExpanded.putExtra(Audio63678_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
													sendBroadcast(playlistExpanded);
												}
											if (saveAfterExpanding)
												{
													// The save follows the EXPANDED broadcast, so
													// receivers hear of the expansion before SAVED or
													// ERROR.
													savePlaylist(expandedPlaylist, filename);
												}
										}
									else
										{
											// Reached when resources or the builder were null or
											// build gave null.
											setStatus(PlaylistStatus.ERROR_EXPANDING);
											broadcastError(null, playlistID);
											return;
										}
								}
							else
								{
									setStatus(PlaylistStatus.ERROR_EXPANDING);
									broadcastError(null, null);
									return;
								}
						}
					else if (Audio63678_PlaylistManager.ACTION_SAVE.equals(action))
						{
							// savePlaylist repeats SAVING only when its arguments pass its checks.
							setStatus(PlaylistStatus.SAVING);
							final Playlist playlist = getCurrentPlaylist();
							String filename = intent.getStringExtra(EXTRA_FILENAME);
							savePlaylist(playlist, filename);
						}
					else if (Audio63678_PlaylistManager.ACTION_CANCEL.equals(action))
						{
							// Handled in onStartCommand().
						}
				}
		} // onHandleIntent()

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Called on the main thread as each intent arrives, so CANCEL acts while
			// onHandleIntent is still on an earlier intent.
			if (intent != null)
				{
					final String action = intent.getAction();
					if (Audio63678_PlaylistManager.ACTION_CANCEL.equals(action))
						{
							// Raises the flag onHandleIntent checks, then marks the store and
							// builder cancelled directly.
							cancelled = true;
							if (store != null)
								{
									store.state = TaskState.CANCELLED;
								}
							if (expander != null)
								{
									expander.cancel();
								}
							// stopSelf leads to onDestroy, which applies its own cancellation
							// checks to the store and builder.
							stopSelf();
						}
				}
			// The CANCEL intent still goes on to the queue, where onHandleIntent takes no action
			// for it.
			return super.onStartCommand(intent, flags, startId);
		} // onStartCommand()
} // Audio63678_PlaylistManager
