/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND rebuilds the current playlist's tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Results are handed over through the static
 * currentPlaylist field, while each outcome goes out as a broadcast carrying a file name, playlist
 * id or status name. Every step calls setStatus first, which keeps an in-memory copy and commits
 * the same name to shared preferences so the static status queries can read it from any context. A
 * CANCEL intent is caught in onStartCommand on the main thread and flags the running store or
 * builder before the worker reaches its cancel checks.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 * Each step is reported by broadcast and recorded in shared preferences.
 */
public class Audio63664_PlaylistManager extends IntentService {

    /**
     * Static, so one playlist is shared by every instance and by callers of getCurrentPlaylist and
     * setCurrentPlaylist; LOAD and EXPAND replace it before broadcasting, and EXPAND and SAVE read
     * it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the store of the latest load or save; volatile because onStartCommand and onDestroy
     * read it on the main thread while the worker replaces it.
     */
    private volatile PlaylistStore playlistFile;
    /**
     * Builder of the latest expansion, kept in a field so a CANCEL or onDestroy on the main thread
     * can call cancel on it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and read by the worker at its cancel checks.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus, read by broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast to fill their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns what the last successful LOAD or EXPAND, or setCurrentPlaylist, stored; null until
     * one of them runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Names the worker thread.
     */
    public Audio63664_PlaylistManager() {
        super("Audio63664_PlaylistManager");
    }


    // this method is not run by main thread
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Stays null unless the load is neither cancelled nor failed and the file passes the age
        // check.
        Playlist playlist=null;
        playlistFile = new PlaylistStore();
        if (playlistFile != null) {
            try {
                // The clock is read before load so the time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                // After load returns, the store's cancelled and failed flags are checked before
                // its timestamp is used.
                playlistFile.load(this, fileName);
                // On cancel the status is left as the caller set it, which is LOADING; on failure
                // it is ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // A positive maxAge limits how old the saved playlist may be
                long age = now - playlistFile.timestamp;
                // With the default maxAge of 86,400,000 ms, a file written 90,000,000 ms ago is
                // STALE; a timestamp later than now gives a negative age and is STALE too; a
                // maxAge of zero or less accepts any age.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh file is turned into a Playlist; a stale one returns null with
                    // status STALE.
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the shared playlist, which a later EXPAND or SAVE will then use as input.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    // this method is not run by main thread
    private void savePlaylist(Playlist pl, String fileName) {
        // A null playlist or a null or empty file name fails at once with ERROR_SAVING and an
        // ERROR broadcast; nothing is written.
        if (pl==null || fileName==null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Needed because EXPAND calls this method right after setting EXPANDED; onDestroy also
        // checks for SAVING to leave the store running.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the load store in the shared field, so a CANCEL arriving during the save marks
        // this store cancelled.
        playlistFile = new PlaylistStore(pl);
        if (playlistFile == null) {
            return;
        }

        try {
            playlistFile.save(this, fileName);
            // didn't throw exception; so saved properly
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
            // Receivers get only the file name; the saved playlist stays in currentPlaylist.
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            // Status is set before broadcastError because that method copies the current status
            // into its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }


    /* Records PlaylistManager status in shared preferences.
     */
    private void setStatus(PlaylistStatus taskStatus) {
        // The field is updated first, so broadcasts on this thread see the new value even if the
        // preferences write is skipped.
        status = taskStatus;
        // The preferences name and the STATUS key must match readStatus, which is how the static
        // queries see the worker's progress.
        SharedPreferences prefs =
                getSharedPreferences("com.dorvitor.english.Audio63664.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", taskStatus.name());
                // commit writes synchronously, unlike apply, so the status is stored by the time
                // the following broadcast is sent.
                edit.commit(); // must commit immediately
            }
        }
    }

    /* Just broadcasts the cause of the error.
     */
    private void broadcastError(String fileName, String plId) {
        // Sent for every failure and cancel; receivers tell the cause apart by the STATUS extra,
        // and FILENAME and PLAYLIST_ID are added only when non-null.
        Intent intent = new Intent();
        intent.setAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
        }
        if (plId != null) {
            intent.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", plId);
        }
        sendBroadcast(intent);
    }

    /**
     * Reads the stored status rather than the instance field, so it works without a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.LOADING
                || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus st = readStatus(context);
        return (st == PlaylistStatus.SAVING
                || st == PlaylistStatus.EXPANDING);
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.dorvitor.english.Audio63664.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            stat = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel unfinished loading unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Only a store still pending or running is marked; this is the same direct state
            // change onStartCommand uses for CANCEL.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        // The builder is cancelled whenever it is still pending or running, whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker {@link Thread} with a request to process.
     * Only one Intent is processed at a time, so the operation
     * will not block the main loop.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dorvitor.english.Audio63664.PlaylistManager.action.LOAD".equals(action)) {
                // Set before reading extras so status queries report LOADING for the whole
                // request, including a cancelled load where loadPlaylist leaves it unchanged.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of zero or less turns
                // off the age check.
                final long maxAge = intent.getLongExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A missing or empty name skips loading and goes straight to ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // If loading or expanding was cancelled the user must retry the load
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Replaces the LOADING left by a cancelled load, so receivers and status
                        // queries see CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlist != null) {
                            // The playlist is passed on through a static field.
                            if (playlist != null) {
                                Intent intnt = new Intent();
                                intnt.setAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intnt.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast so a receiver reacting to
                                // PLAYLIST_LOADED already finds the new playlist in
                                // getCurrentPlaylist; the status stays FRESH from loadPlaylist.
                                currentPlaylist = playlist;
                                intnt.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                                sendBroadcast(intnt);
                            }
                        } else {
                            // forwarding status with the failure
                            Intent intnt = new Intent();
                            intnt.setAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intnt.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                            intnt.putExtra("com.dorvitor.english.PlaylistManager.extra.STATUS", status.name());
                            intnt.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intnt);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.dorvitor.english.Audio63664.PlaylistManager.action.EXPAND".equals(action)) {
                // Set before the current playlist is checked, so a null playlist still ends as
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    Playlist expanded = null;
                    String plId = pl.getId();
                    // Each id must name a string-array resource; a missing extra yields 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    final int textsResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int layoutTypeResId = intent.getIntExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                    // True only when SAVE_AFTER_EXPANDING is set and the file name is not the
                    // empty string.
                    final boolean doSave = !"".equals(fileName) && intent.getBooleanExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // short-circuit expansion if expansion was cancelled by the UI
                    if (cancelled) {
                        // A CANCEL received before building returns without creating a builder or
                        // touching currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.getId());
                        return;
                    }
                    else if (pl!=null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a CANCEL during addTracks or
                            // build can reach it.
                            expander = new PlaylistBuilder(pl.getId(), pl.getName());
                            if (expander != null) {
                                final String[] textFiles = resources.getStringArray(textsResId);
                                final String[] quoteTitles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descrResId);
                                final String[] layoutTypes = resources.getStringArray(layoutTypeResId);
                                // Keeps the current playlist's id, name and description; the tracks
                                // are read from the four resource arrays.
                                expanded = expander.setDescription(pl.getDescription()).addTracks(
                                        textFiles, quoteTitles, descriptions, layoutTypes).build();
                            }
                        }
                    }

                    // expansion cancelled while it ran
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Checked again after building, since a cancel may arrive while the
                        // builder runs; the built result is then dropped and currentPlaylist keeps
                        // the old playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }
                    else {
                        // was playlist expanded?
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The playlist is passed on through a static field.
                            if (expanded != null) {
                                Intent intnt = new Intent();
                                intnt.setAction("com.dorvitor.english.Audio63664.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intnt.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers of PLAYLIST_EXPANDED can
                                // fetch it; the broadcast carries only the id.
                                currentPlaylist = expanded;
                                intnt.putExtra("com.dorvitor.english.PlaylistManager.extra.PLAYLIST_ID", expanded.getId());
                                sendBroadcast(intnt);
                            }

                            if (doSave) {
                                // Runs in the same worker call after the EXPANDED broadcast, so
                                // the status moves on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expanded, fileName);
                            }

                        } else {
                            // Reached when no playlist was built, for example when getResources
                            // returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plId);
                        }
                    }
                } else {
                    // With no current playlist there is neither a file name nor an id to put in
                    // the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dorvitor.english.Audio63664.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or ERROR_SAVING, so this makes the state visible
                // from the start of the request.
                setStatus(PlaylistStatus.SAVING);
                // Save the current playlist
                Playlist pl = currentPlaylist;
                // Saves whatever currentPlaylist holds when the request is handled, not when it
                // was sent.
                final String fileName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, fileName);
            } else if ("com.dorvitor.english.Audio63664.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running load or expansion without waiting behind it.
        if (intent != null && "com.dorvitor.english.Audio63664.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // set when a cancel request arrives
            cancelled = true;
            if (playlistFile != null) {
                // Marks the store directly, whether it is loading or saving.
                playlistFile.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any store or builder still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
