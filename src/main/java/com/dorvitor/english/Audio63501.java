package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one fixed playlist. It binds to the audio service, shows the track list with
 * play controls, and loads or expands the playlist through Audio63501_PlaylistManager. The service
 * binding and the three broadcast receivers are set up in onStart and released in onStop.
 */
public class Audio63501 extends SherlockListActivity implements View.OnClickListener
{
	private static final String PLAYLIST_FILENAME = "Audio63501_playlist.json";
	private static final String PLAYLIST_ID = "Audio63501/playlist_470565_492409_63501";
	/**
	 * These action strings are repeated as literals in Audio63501$AudioServiceReceiver, which
	 * compares against them. Change both places together or the receiver stops matching.
	 */
	private static final String STATE_CHANGED_BROADCAST = "com.dorvitor.english.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED_BROADCAST = "com.dorvitor.english.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED_BROADCAST = "com.dorvitor.english.broadcast.TRACK_CHANGED";
	private static final String ERROR_BROADCAST = "com.dorvitor.english.broadcast.ERROR";
	
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. The long literals keep the whole
	 * product in long arithmetic. Sent to the playlist manager as the maximum age of the saved
	 * playlist file.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 1000L * 60L * 60L * 24L;
	
	/**
	 * Named preferences file holding the saved shuffle and repeat modes. The list scroll position
	 * is kept separately, in the per-activity file from getPreferences.
	 */
	private static final String AUDIO_ACTIVITY_PREFERENCES = "com.dorvitor.english.AudioActivity";

	/* dialog ids */
	private static final int DIALOG_PROCEED_WITH_DOWNLOAD = 0;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; they must
	 * stay distinct.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_FETCH = 3;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleText;
	TextView currentTimeText;
	SeekBar seekBar;
	private TextView totalTimeText;
	CacheStateRefreshTask cacheStateRefreshTask;
    
	/* options */
	private boolean playlistExpandable;
    private boolean refreshPending;
    private boolean needRefreshAction;
    private boolean shareMenuEnabled = true;
		
	/* playlist restore information */
	private Parcelable listState;

	/* dialog information */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;	
	boolean trackInfoShowing;
	private View trackInfoView;

	boolean initialLoad;
	private boolean retainingConfig;
	
	private Audio63501$AudioServiceReceiver audioServiceReceiver;
	AudioService audioService;
	String statusText;
	private ServiceConnection audioConnection = new AudioServiceConnectionAlt (this);
	private ServiceConnection cacheConnection = new CacheServiceConnectionAlt (this);
	boolean audioCacheServiceBound;
	
	AudioCacheService audioCacheService;
	private Audio63501$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63501$PlaylistManagerReceiver playlistReceiver;
	
	/* current theme */
	int themeId = -1;
	
	/* audio player info */ 
	private PlayerType playerType = PlayerType.STREAM;
		
	/* for short notifications */
	private Toast toast = null;

	/* playlist information */
	Playlist playlist;
	
	/* list view position tracking */
	private int positionOffset;

	/**
	 * serviceConnected is true while bound. serviceBinding marks a bindService call still in
	 * progress, so onStart does not bind a second time. onStop unbinds and resets both whether
	 * the connection had completed or was still pending.
	 */
	boolean serviceConnected = false;
	boolean serviceBinding = false;
	
	/**
	 * Context menu features
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	
	boolean blinkHidden = false;

	private final Handler handler = new Handler ();
	
	private int displayRotationValue = -1;
	
	private MenuItem refreshMenuItem;
	
	/**
	 * Drives the blinking time display while playback is paused. The receivers start it on Paused
	 * and stop it on Stopped, Playing and Preparing.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2 (new BlinkRunnableAlt (this));
		
	private static boolean allowInfoDialog = true;
	
	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isInfoDialogAllowed ()
	{
		return allowInfoDialog;
	}
	
	/**
	 * Posted by updateSeekBar with a 1000 ms delay, and only while the service is playing, so the
	 * seek bar advances once per second.
	 */
	Runnable seekBarUpdater = new ProgressUpdaterAlt (this);

	/**
	 * Returns a short description of the specified audio item, made of the item title with its artist, album
	 * and year, and optionally the item's uri.
	 */
	private String getTrackDescription (AudioItem item)
	{
		/* track description */
		String trackDesc = "";
		String trackTitle;
		
		/* get track title, either the item's title or its uri */
		if (item != null)
		{
			trackTitle = item.getTitle ();
			
			// Untitled items fall back to their uri. In this branch the uri is never appended a
			// second time, even when shouldShareUri is true.
			if (trackTitle == null || trackTitle.length () <= 0)
			{
				trackTitle = item.getUri ();
				
				if (trackTitle != null && trackTitle.length () > 0)
					trackDesc = item.getUri ();
			}
			else
			{
				/* get track details from metadata if available */
				String artist = item.getArtist ();
				String album = item.getAlbum ();
				String year = item.getYear ();
				boolean haveArtist = (artist != null) && (artist.length () > 0);
				boolean haveAlbum = (album != null) && (album.length () > 0);
				boolean haveYear = (year != null) && (year.length () > 0);
				
				// Whichever of artist, album and year are non-empty are appended in that order,
				// comma separated. For example, title "Song" with artist "A" and album "B" gives
				// "Song (A, B)".
				if (haveArtist || haveAlbum || haveYear)
				{
					trackDesc = trackTitle;
					trackDesc += " (";
					
					if (haveArtist)
					{
						trackDesc += artist;
						
						if (haveAlbum)
						{
							trackDesc += ", ";
							trackDesc += album;
						}
						
						if (haveYear)
						{
							trackDesc += ", ";
							trackDesc += year;
						}
					}
					else if (haveAlbum)
					{
						trackDesc += album;
						
						if (haveYear)
						{
							trackDesc += ", ";
							trackDesc += year;
						}
					}
					else if (haveYear)
					{
						trackDesc += year;
					}
					
					trackDesc += ")";
					trackTitle = trackDesc;
				}
				else
					trackDesc = trackTitle;
				
				/* append the item's uri if the flag is set */
				if (item.shouldShareUri ())
				{
					/* see if the track title has any text; if it doesn't, don't add leading space */
					if (trackDesc.length () > 0)
						trackDesc += " ";
					
					trackDesc += item.getUri ();
				}
			}
		}
		
		// A null item still yields the listening_to string, with an empty description as its
		// argument.
		return getString (R.string.listening_to, trackDesc);
	}
	
	/**
	 * Sets the audio file corresponding to the item at the specified position as a sound.
	 * @param position the position of the file within the playlist
	 * @param soundType the type of sound that this file will be, filtered against {@link RingtoneManager}.TYPE_*
	 */
	private void setItemAsSound (int position, int soundType)
	{
		/* sounds can only be set when the external storage is mounted */
		String status = Environment.getExternalStorageState ();
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state takes the no-storage
		// branch.
		boolean isReadable = Environment.MEDIA_MOUNTED.equals (status);
		
		if (isReadable)
		{
			AudioItem soundItem = null;
			
			/* if the playlist is available, proceed with the set */
			if (playlist != null)
			{
				/* get the audio item for this position */
				if (playlist.isValidIndex (position))
					soundItem = playlist.getItem (position);
				
				if (soundItem != null)
				{
					// Live streams are rejected here before any service is started.
					TrackType location = soundItem.getType ();
						
					/* can't set live streams as sounds; otherwise, send item to service */
					if (location.isLiveStream ())
					{
						String text = getString (R.string.unable_to_set_live_stream, this.getSoundTypeName (soundType));
						Toast.makeText (this, text, Toast.LENGTH_LONG).show ();
					}
					else if (!this.hasPhoneService () && soundType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
					else
					{
						// The service gets the item, the playlist folder and the RingtoneManager
						// type. Audio63501$SetRingtoneReceiver listens for this service's
						// RINGTONE_SET and ERROR actions.
						Intent intent = new Intent (this, SetRingtoneService.class);
						intent.putExtra ("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", soundItem);
						intent.putExtra ("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder ());
						intent.putExtra ("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", soundType);
						this.startService (intent);
					}
				}
				else
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
		else
		{
			// getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
			// notification or alarm. Callers must pass one of those three, even on this error
			// path.
			String text = getString (R.string.unable_to_set_no_external_storage, this.getSoundTypeName (soundType));
			Toast.makeText (this, text, Toast.LENGTH_LONG).show ();
		}
	}
	
	/**
	 * Updates the list adapter with the work items from the current playlist.
	 */
	void refreshListAdapter (ListView lv)
	{
		/* sanity check */
		if (lv == null)
			return;
		
		/* set the list's adapter based on the current playlist */
		if (getListAdapter () == null)
			setListAdapter (new PlaylistAdapter (this, playlist, R.layout.audio_list_row_audio63501));
		
		/* update the list view with the current playlist */
		else
		{
			// The adapter is created once; later calls only swap the playlist it shows.
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter ();
			
			if (adapter != null)
				adapter.setPlaylist (playlist);
		}
		
		/* restore list position */
		SharedPreferences prefs = getPreferences (MODE_PRIVATE);
		
		if (prefs != null)
		{
			// These keys are written by saveListPosition; both read as 0 (top of the list) when
			// nothing has been saved. top is the pixel offset of the first visible row.
			int index = prefs.getInt ("listIndex", 0);
			int top = prefs.getInt ("listTop", 0);

			getListView ().setSelectionFromTop (index, top);
		}
		
		/* if we are initially loading the playlist, figure out the correct media operation */
		if (initialLoad && playlist != null && audioService != null)
		{
			// The auto-start decision runs once per fresh create. initialLoad is cleared below,
			// but it stays set while audioService is still null, so a later refresh makes the
			// decision instead. Forced auto-start always plays track 0. Plain auto-start plays it
			// only when the service is not already on this playlist, so returning to the screen
			// does not restart playback.
			boolean playingThis = false;
			
			/* see if we were playing this service */
			if (audioService != null)
				playingThis = playlist.isSamePlaylist (audioService.getPlaylist ());
			
			/* start playing the first track if the service asks for it */
			if (audioService.isIdle () && !playingThis)
				playTrackAt (0);
			
			initialLoad = false;
		}		
	}	
	
	/**
	 * Updates the visual indicator for shuffle mode with the specified value.
	 */
	void updateShuffleIndicator (PlayOrder newMode)
	{
		ImageView shuffleIndicator = (ImageView) findViewById (R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (newMode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				shuffleIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				/* show shuffle as off for any other mode */
				shuffleIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/**
	 * Changes the shuffle mode of the playlist to the given {@code newMode} parameter.
	 */
	private void setShuffleMode (PlayOrder newMode, String message)
	{
		/* update playlists shuffle-enabled flag */
		if (playlist != null)
		{
			// The play order is set on both the local list and the service's list, because the
			// service may hold a different instance.
			playlist.setPlayOrder (newMode);
			
			/* if the new mode is shuffle mode, shuffle the playlist */
			if (newMode == PlayOrder.SHUFFLE)
				playlist.shuffle ();
		}

		/* get current playlist from audio service */
		Playlist servicePlaylist = null;
		
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist ();
		
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlayOrder (newMode);
			
			/* if the new mode is shuffle mode and the service playlist is not the same as the
			 * instance playlist, shuffle it as well
			 */
			if (newMode == PlayOrder.SHUFFLE)
			{
				// An equivalent list is not shuffled a second time; a different list gets its own
				// shuffle.
				boolean isSame = false;
				
				if (playlist != null)
					isSame = servicePlaylist.isSamePlaylist (playlist);
				
				if (!isSame)
					servicePlaylist.shuffle ();
			}
		}
		
		/* update the visual indicator */
		updateShuffleIndicator (newMode);
		
		/* save shuffle state */
		SharedPreferences prefs = getSharedPreferences (AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			/* edit the preferences */
			SharedPreferences.Editor editor = prefs.edit ();
			
			if (editor != null)
			{
				// Stored as the enum constant name and read back with PlayOrder.valueOf, so
				// renaming a constant invalidates saved values.
				editor.putString ("PLAYLIST_MODE", newMode.name ());
				editor.commit ();
			}
		}
		
		/* show the new mode for a few seconds */
		if (message != null && message.length () > 0)
			showMessage (message);
	}
	
	/**
	 * Updates the visual indicator for repeat mode with the specified value.
	 */
	void updateRepeatIndicator (RepeatMode newRepeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById (R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (newRepeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				repeatIndicator.setImageDrawable (getResources ().getDrawable (R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Changes the repeat mode of the audio service and playlist to the given
	 * {@code newRepeatMode} parameter.
	 */
	private void setRepeatMode (RepeatMode newRepeatMode, String message)
	{
		/* pass the new mode along to the audio service */
		if (audioService != null)
			audioService.setRepeatMode (newRepeatMode);
		
		if (playlist != null)
			playlist.setRepeatMode (newRepeatMode);
		
		/* update the visual indicator */
		updateRepeatIndicator (newRepeatMode);
		
		/* save repeat state */
		SharedPreferences prefs = this.getSharedPreferences (AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			/* edit the preferences */
			SharedPreferences.Editor editor = prefs.edit ();
			
			if (editor != null)
			{
				// Stored as the constant name and read back with RepeatMode.valueOf; the same
				// renaming rule applies.
				editor.putString ("REPEAT_MODE", newRepeatMode.name ());
				editor.commit ();
			}
		}
		
		/* show the new mode for a few seconds */
		if (message != null && message.length () > 0)
			showMessage (message);
	}	
	
	/**
	 * Shows a quick status message to the user.
	 */
	private void showMessage (String message)
	{
		if (message != null && message.length () > 0)
		{
			// A single Toast is reused, so rapid toggles replace the visible text instead of
			// queueing one toast per tap.
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText (message);
				toast.show ();
			}			
		}
	}
	
	/**
	 * Shows the pause button while this playlist is playing, the play button otherwise.
	 */
	void updatePlayPauseButtons (boolean isPlaying)
	{
		// Pause is shown only when the service plays this playlist; playback of another playlist
		// leaves this screen showing play.
		boolean displayPause = (isPlaying && this.isPlayingThisPlaylist ());
		
		// Views are looked up lazily. Either may be null when the layout has no controls, and is
		// then skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById (R.id.play);
		
		if (playButton != null)
		{
			if (displayPause)
				playButton.setVisibility (View.GONE);
			else
				playButton.setVisibility (View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById (R.id.pause);
		
		if (pauseButton != null)
		{
			if (displayPause)
				pauseButton.setVisibility (View.VISIBLE);
			else
				pauseButton.setVisibility (View.GONE);
		}
	}
	
	/**
	 * Returns true if the cache service holds a downloaded file for the given uri.
	 */
	boolean isCachedFile (String uri)
	{
		// The checks short-circuit, so getFilePath is only called with a non-empty uri and a
		// connected cache service.
		return audioCacheService != null && uri != null && uri.length () > 0
				&& new File (audioCacheService.getFilePath (uri)).exists ();
	}
	
	/**
	 * Sets the play index of the playlist, then plays the track located at that
	 * position in the list by dispatching a play message to the service.
	 */
	void playTrackAt (int position)
	{
		/* move the playlist to the selected position */
		if (playlist != null)
			playlist.setCurrentIndex (position);
		
		// The item comes from the list adapter, so position must be a valid adapter position as
		// well as a playlist index.
		AudioItem item = (AudioItem) getListAdapter ().getItem (position);
		
		if (item != null)
		{
			if (audioService != null)
			{
				/* send the playlist and play message to the service */
				audioService.setPlaylist (playlist);
				// The playlist is handed over before the play intent, so the service resolves
				// TRACK_INDEX against this list.
				audioService.refresh ();
				audioService.setAutoResume (false);
				
				Intent serviceIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				serviceIntent.putExtra ("com.dorvitor.english.extra.TRACK_INDEX", position);
				
				// After the start intent the title view reference is dropped. The next
				// updateSeekBar then fills the title from the service's now-playing text.
				startService (serviceIntent);
				
				/* reset the track title view */
				trackTitleText = null;
				
				/* if the audio service is not bound, bind it now */
				if (!serviceConnected)
				{
					// Set before binding so onStart does not issue a second bind while this one is
					// pending.
					serviceBinding = true;
					this.bindService (serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					// Already bound, so the seek bar can be refreshed at once.
					updateSeekBar ();
				}
			}
		}
	}
	
	/**
	 * Hands the given playlist to the audio service. When the service already plays an
	 * equivalent playlist, its current track and player state are carried over.
	 */
	void syncServicePlaylist (Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist activelist = audioService.getPlaylist ();
			
			if (activelist != null)
			{
				
				// When the service already holds this activity's own playlist object, no index
				// needs copying; only the player state is refreshed below. A service playing some
				// other playlist is left untouched.
				if (activelist != playlist)
				{
					/* leave the service alone if it is playing another playlist */
					if (!activelist.isSamePlaylist (newList))
						return;
					
					/* copy the play index to the new playlist and advance to the active track */
					int trackIndex = activelist.getCurrentIndex ();
					
					// The service's index is trusted only if the item at that index is the one it
					// is actually playing. Otherwise the item is looked up in the new list, first
					// as an object and then by uri; -1 means not found.
					if (trackIndex == -1 || !AudioItem.isSame (activelist.getItem (trackIndex), audioService.getCurrentItem ()))
					{
						/* find the service's item in the new playlist */
						AudioItem serviceItem = audioService.getCurrentItem ();
						
						if (serviceItem != null)
						{
							trackIndex = newList.indexOf (serviceItem);
							
							if (trackIndex == -1)
							{
								/* fallback operation */
								trackIndex = newList.indexOfUri (serviceItem.getUri ());
							}
						}
						else
							trackIndex = -1;
					}
					
					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged.
					if (newList.isValidIndex (trackIndex))
					{
						newList.setCurrentIndex (trackIndex);
					}
				}
				
				/* keep the player state of the service */
				newList.setPlayerState (audioService.getState ());
			}
			
			// Reached when the service has no playlist, holds this activity's playlist, or holds
			// an equivalent one.
			audioService.setPlaylist (newList);
			audioService.refresh ();
		}
	}
	
	/**
	 * Updates the seek bar's total time text with the specified value.
	 */
	private void setTotalTime (String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById (R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText (text);
	}
	
	/**
	 * Returns a user-readable name of the specified sound type, filtered against {@link RingtoneManager}.TYPE_*.
	 */
	private String getSoundTypeName (int soundType)
	{
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString (R.string.ringtone);
			
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString (R.string.notification_sound);
			
		case RingtoneManager.TYPE_ALARM:
			return getString (R.string.alarm_sound);
			
		default:
			throw new IllegalArgumentException ("Invalid type: " + soundType);
		}
	}
	
	/**
	 * Updates the seek bar's current time text with the specified value.
	 */
	void setCurrentTime (String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById (R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText (text);
	}
	
	/**
	 * Sets the now-playing title and keeps it in statusText. statusText is saved with the instance
	 * state and compared against the no_track prompt by the receivers.
	 */
	final void setTrackTitle (String text)
	{
		/* save the status text for restore */
		this.statusText = text;
		
		/* see if the text field has not been retrieved yet */
		if (trackTitleText == null)
			trackTitleText = (TextView) findViewById (R.id.track_title);
		
		/* if the text field is available, set its value */
		if (trackTitleText != null)
			trackTitleText.setText (text);
	}
	
	/**
	 * Dispatches the playlist management service to expand the playlist.
	 */
	final void expandPlaylist ()
	{
		/* create the service message intent */
		Intent intent = new Intent ("com.dorvitor.english.Audio63501.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio63501_PlaylistManager.class);
		
		/* build the playlist to hand to the management service */
		Playlist newList = new PlaylistBuilder (this).setId (PLAYLIST_ID)
											.setLoadMode (PlaylistLoadMode.AUTOMATIC)
											.setPlayOrder (getShuffleMode ()).setRepeatMode (getRepeatMode ())
											.setOwner (getClass ().getName ())
											.build ();
		
		// This list carries only the id, modes and owner; the track resource arrays travel in the
		// intent extras.
		if (newList != null)
		{
			// Registered before startService so the list is in place when the manager handles the
			// EXPAND action.
			Audio63501_PlaylistManager.setCurrentPlaylist (newList);
			
			/* set up the intent parameters */
			intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63501_track_files);
			intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63501_track_titles);
			intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63501_track_descriptions);
			intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63501_track_types);
			intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			/* send the intent to the service */
			startService (intent);
			
			/* show a progress indicator */
			showRefreshSpinner ();
		}
		else
		{
			// Without a new list no spinner is started, and the current playlist is redrawn as it
			// is.
			Toast.makeText (this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show ();
			refreshListAdapter(getListView ());
		}
	}
	
	/**
	 * Returns the repeat mode saved in the preferences, falling back to the playlist,
	 * the audio service, and finally to repeat off.
	 */
	final RepeatMode getRepeatMode ()
	{
		RepeatMode mode = null;
		
		/* try to get the saved repeat mode setting */
		SharedPreferences prefs = getSharedPreferences (AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// getString falls back to OFF when the key is missing. A stored name that is not a
			// RepeatMode constant makes valueOf throw IllegalArgumentException.
			String value = prefs.getString ("REPEAT_MODE", RepeatMode.OFF.name ());
			mode = RepeatMode.valueOf (value);
		}

		if (mode == null)
		{
			/* if the user has not changed the mode, see if a playlist exists */
			if (playlist != null)
			{
				/* no explicit user state; read the repeat mode from the playlist */
				mode = playlist.getRepeatMode ();
			}
			/* if the user has not changed the mode, then see if we can query
			 * the audio service
			 */
			else if (audioService != null)
			{
				/* no explicit user state; read from service */
				mode = audioService.getRepeatMode ();
			}
			else
				/* turn off repeat as default mode */
				mode = RepeatMode.OFF;
		}
		
		return mode;
	}

	/**
	 * Returns the shuffle mode saved in the preferences, falling back to the playlist,
	 * the audio service, and finally to sequential play.
	 */
	final PlayOrder getShuffleMode ()
	{
		PlayOrder mode = null;

		/* try to get the saved shuffle state */
		SharedPreferences prefs = this.getSharedPreferences (AUDIO_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			// Falls back to SEQUENTIAL when the key is missing. A stored name that is not a
			// PlayOrder constant makes valueOf throw IllegalArgumentException.
			String value = prefs.getString ("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name ());
			mode = PlayOrder.valueOf (value);
		}

		if (mode == null)
		{
			/* if the user has not changed the mode, see if a playlist exists */
			if (playlist != null)
			{
				mode = playlist.getPlayOrder ();
			}
			/* otherwise see if we can query the audio service */
			else if (audioService != null)
			{
				mode = audioService.getPlayOrder ();
			}
			else
				/* no playlist, no service; return the default value */
				mode = PlayOrder.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Saves the list's scrolling position and the playlist's state.
	 */
	private void saveListPosition ()
	{
		// index and top together let setSelectionFromTop restore the exact scroll. For example,
		// index 12 with top -30 puts row 12 thirty pixels above the list's top edge.
		int index = getListView ().getFirstVisiblePosition ();
		int top;
		
		View child = getListView ().getChildAt (0);
		
		// An empty list has no child view; 0 means no offset.
		if (child == null)
			top = 0;
		else
			top = child.getTop ();
		
		SharedPreferences prefs = this.getPreferences (MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			
			if (editor != null)
			{
				editor.putInt ("listIndex", index);
				editor.putInt ("listTop", top);
				
				if (playlist != null)
				{
					// Player state and current track are saved only when a playlist exists; the
					// list position is saved regardless.
					editor.putString ("playerState", playlist.getPlayerState ().name ());
					editor.putInt ("currentTrack", playlist.getCurrentIndex ());
				}
				
				editor.commit ();
			}
		}
	}

	/**
	 * Returns true if this instance has set its playlist as the
	 * playlist of the active audio service; false otherwise.
	 */
	final boolean isPlayingThisPlaylist ()
	{
		return (audioService != null && playlist != null && (playlist.isSamePlaylist (audioService.getPlaylist ())));
	}
	
	/**
	 * Returns true when no TelephonyManager is available, or when the device reports a phone type
	 * other than PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService ()
	{
		boolean hasPhone = true;
		
		/* true unless the device reports that it has no phone radio */
		TelephonyManager phone = (TelephonyManager) getSystemService (TELEPHONY_SERVICE);
		
		if (phone != null)
			hasPhone = (phone.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
		
		return hasPhone;
	}
	
	/**
	 * Returns a send intent that contains some information about the current track.
	 */
	private Intent createShareIntent ()
	{
		// text starts empty, and each source below only adds to it. The theme name is used when it
		// is still empty at the end.
		String text = "";
		Intent intent;
		
		/* use the service's now playing text if it has a track;
		 * otherwise use the currently selected item in the playlist
		 */
		if (audioService != null && audioService.isPrepared ())
		{
			/* get the now playing text from the service */
			String trackTitle = audioService.getNowPlayingText ();
			
			// The service's no_track placeholder is never shared as a track title.
			if (trackTitle != null && trackTitle.length () > 0 && !trackTitle.equals (getString (R.string.no_track)))
				text = getString (R.string.listening_to, trackTitle);

			/* get the item currently assigned to the service */
			AudioItem item = audioService.getCurrentItem ();
			
			if (item != null && item.shouldShareUri ())
			{
				if (text.length () > 0)
					text += " ";

				text += item.getUri ();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex () != -1)
		{
			/* if a track is selected in the playlist, use this item */
			text = getTrackDescription (playlist.getCurrentItem ());
		}
		
		/* if text is not set, then no track is selected; use the theme name instead */
		if (text.length () == 0)
			text = getString (R.string.listening_to, ActionBarHelper.getTitle (this, themeId));
		
		/* build the share intent using the track string */
		intent = new Intent (Intent.ACTION_SEND);
		intent.setType ("text/plain");
		intent.putExtra (Intent.EXTRA_TEXT, text);

		return intent;
	}
	
	/**
	 * Starts the progress indicator on the action bar.
	 */
	private void showRefreshSpinner ()
	{
		// The action bar item exists only after onCreateOptionsMenu. Until then the request is
		// remembered in refreshPending and replayed there.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView (R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}		
		else
			refreshPending = true;
	}
	
	/**
	 * Stops the progress indicator on the action bar.
	 */
	final void hideRefreshSpinner ()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView (null);
		
		// Cleared even without a menu item, so a pending spinner is not replayed later.
		refreshPending = false;
	}
	
	/**
	 * Updates the seek bar to reflect the current playing state. The seek bar is
	 * disabled unless the audio service is playing this playlist.
	 */
	final void updateSeekBar ()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById (R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && this.isPlayingThisPlaylist ())
			{
				seekBar.setEnabled (true);

				if (audioService.isPrepared ())
				{
					seekBar.setMax (audioService.getDuration ());

					/* check that no other text has been loaded yet */
					if (trackTitleText == null)
					{
						// Runs only while the title view has not been looked up: on the first
						// call, or after playTrackAt or onStop dropped it. A title set since then
						// is kept.
						this.setTrackTitle (audioService.getNowPlayingText ());
					}
					
					int position = audioService.getPosition ();

					// -1 means the service has no position yet; the bar is reset to 0 and shown as
					// 0:00. A duration of -1 is shown the same way.
					if (position != -1)
					{
						seekBar.setProgress (position);
						setCurrentTime (TimeFormatter.format (position));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}				
					
					int duration = audioService.getDuration ();
					
					if (duration != -1)
						setTotalTime (TimeFormatter.format (duration));
					else
						setTotalTime ("0:00");

					/* see if the service is currently playing */
					if (audioService.isPlaying ())
					{
						/* schedule the next update */
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
					seekBar.setProgress (0);
				
				/* always set the seek listener */
				seekBar.setOnSeekBarChangeListener (new PlaybackSeekListener (this));
				
				/* update paused/playing state */
				updatePlayPauseButtons (audioService.isPlaying ());
			}
			else
			{
				// With another playlist playing, or no service, the bar stays visible but cannot
				// be dragged.
				seekBar.setEnabled (false);
			}
		}			
	}
	
	/**
	 * Sends a save message to the playlist service to save the current playlist
	 * to the playlist file.
	 */
	final void savePlaylistFile ()
	{
		/* create a save intent for the playlist service */
		Intent intent = new Intent ("com.dorvitor.english.Audio63501.PlaylistManager.action.SAVE", null, this, Audio63501_PlaylistManager.class);
		intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// The manager saves whatever list is current, so this activity's playlist is registered
		// first.
		Audio63501_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed ()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Responds to clicks from the player's buttons.
	 */
	@Override
	public void onClick (View view)
	{
		if (view != null)
		{
			int id = view.getId ();
			
			if (id == R.id.play)
			{
				/* start playing when the play button is pressed */
				if (audioService != null)
				{
					/* send the playlist and play message to the service */
					audioService.setPlaylist (playlist);
					audioService.refresh ();					
					
					Intent serviceIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
					// Without a playlist the service is asked for index 0; otherwise the
					// playlist's current index is sent unchanged.
					serviceIntent.putExtra ("com.dorvitor.english.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex () : 0);
					serviceIntent.putExtra ("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					
					startService (serviceIntent);
					
					Analytics.sendEvent ("Audio", "Play", "Audio63501");
				}
			}
			else if (id == R.id.pause)
			{
				/* pause when the pause button is pressed */
				if (audioService != null)
				{
					Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
					startService (pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				/* send the stop message to the service */
				if (audioService != null)
				{
					Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				/* if the audio service is playing this playlist, then move to the previous track;
				 * otherwise, move to the previous track index in our playlist instance
				 */
				if (isPlayingThisPlaylist ())
				{
					// The service is asked to move only when it plays this playlist. Otherwise
					// only the local index moves and the list is redrawn, with no playback
					// started.
					Intent previousIntent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
					startService (previousIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous ();
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter ();
						
						if (adapter != null)
							adapter.notifyDataSetChanged ();
					}
					else
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
			else if (id == R.id.next)
			{
				/* if the audio service is playing this playlist, then move to the next track;
				 * otherwise, move to the next track index in our playlist instance
				 */
				if (isPlayingThisPlaylist ())
				{
					Intent nextIntent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
					startService (nextIntent);

				}
				else
				{
					if (playlist != null)
					{
						playlist.next (AdvanceReason.MANUAL);
						
						BaseAdapter adapter = (BaseAdapter) getListAdapter ();
						
						if (adapter != null)
							adapter.notifyDataSetChanged ();
					}
					else
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				/* toggle shuffle mode */
				if (getShuffleMode () == PlayOrder.SEQUENTIAL)
					setShuffleMode (PlayOrder.SHUFFLE, getString (R.string.audio_shuffle_is_on));
				else
					setShuffleMode (PlayOrder.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat_box)
			{
				/* toggle repeat mode */
				RepeatMode currentMode = getRepeatMode ();
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast names the new
				// mode.
				switch (currentMode)
				{
				case OFF:
					setRepeatMode (RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode (RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
					break;
				
				case ALL_TRACKS:
					setRepeatMode (RepeatMode.OFF, getString (R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected (android.view.MenuItem item)
	{
		/* handle context menu selections */
		boolean handled = false;
		// Each menu entry carries the adapter position as its item id and the action as its group
		// id. The group numbers here must match those used in onCreateContextMenu.
		int id = item.getItemId ();
		
		if (id != -1)
		{
			/* determine the location in the playlist that this context menu
			 * item presides over
			 */
			int selectedPosition = id + positionOffset;
	
			// The playlist index is the adapter position plus positionOffset, the same sum used
			// when the menu was built.
			switch (item.getGroupId ())
			{
			case 1:
				/* ringtone */
				if (ringtoneEnabled)
					setItemAsSound (selectedPosition, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				/* notification sound */
				if (notificationEnabled)
					setItemAsSound (selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				/* alarm sound */
				if (alarmEnabled)
					setItemAsSound (selectedPosition, RingtoneManager.TYPE_ALARM);
				break;
				
			case 4:
				/* share */
				if (shareEnabled)
				{
					Intent sendIntent = null;
					
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem (selectedPosition);
				
						if (item2 != null)
						{
							String trackDesc = getTrackDescription (item2);
							
							if (trackDesc.length () == 0)
								trackDesc = getString (R.string.listening_to, ActionBarHelper.getTitle (this, themeId));
							
							sendIntent = new Intent (Intent.ACTION_SEND);
							sendIntent.setType ("text/plain");
							sendIntent.putExtra (Intent.EXTRA_TEXT, trackDesc);
						}
						else
							Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
					}
					else
						Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
					
					if (sendIntent != null)
						startActivity (sendIntent);
				}
				break;
				
			case 14:
				/* play item */
				playTrackAt (selectedPosition);
				
				Analytics.sendEvent ("Audio", "Play", "Audio63501");
				break;
				
			case 15:
				/* play stream */
				playTrackAt (selectedPosition);
				
				Analytics.sendEvent ("Audio", "Play", "Audio63501");
				break;
				
			case 16:
				/* pause item */
				if (audioService != null && playlist != null)
				{
					// Acts only when the selected row is the current track of the playlist the
					// service is playing; any other row is ignored.
					if (playlist.isSamePlaylist (audioService.getPlaylist ()) &&
						(playlist.isCurrentIndex (selectedPosition)))
					{
						audioService.refresh ();
						audioService.setAutoResume (false);
						
						Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
						startService (pauseIntent);
					}
				}
				break;
				
			case 17:
				/* stop item */
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist (audioService.getPlaylist ()) &&
						(playlist.isCurrentIndex (selectedPosition)))
					{
						audioService.refresh ();
						audioService.setAutoResume (false);
						
						/* send stop intent */
						Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
						startService (stopIntent);
					}
				}
				break;
				
			case 18:
				/* reset item position */
				if (audioService != null && playlist != null)
				{
					boolean notify = false;
					
					// The playing track is rewound in the service. For any other row, only the
					// cache's saved position is reset to 0, and only when the cache service is
					// bound.
					if (playlist.isSamePlaylist (audioService.getPlaylist ()) &&
						(playlist.isCurrentIndex (selectedPosition)))
					{
						audioService.refresh ();
						audioService.setAutoResume (false);
						audioService.seekTo (0);
						
						if (audioCacheService != null)
							audioCacheService.setPosition (playlist.getItemUri (selectedPosition), 0);
						
						notify = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setPosition (playlist.getItemUri (selectedPosition), 0);
							notify = true;
						}
					}
					
					// Rows are redrawn only if a position was actually reset.
					if (notify)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter ();
						
						if (adapter != null)
							adapter.notifyDataSetChanged ();
					}
				}
				break;
				
			case 6:
				/* track info */
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem (selectedPosition);
					
					if (item2 != null)
					{
						TrackType location = item2.getType ();
						location.isLiveStream ();
						
						// Kept in a field because the lookup task is started in onPrepareDialog,
						// not here.
						trackInfoItem = item2;
						showDialog (DIALOG_TRACK_INFO_FETCH);
					}
				}
				break;
				
			case 11:
				/* download and play */
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem (selectedPosition);
					
					// Live streams and items not marked downloadable are skipped without a
					// message.
					if (item2 != null && item2.isCacheable () && !item2.getType ().isLiveStream ())
					{
						/* start the audio cache service and download the selected feature */
						if (audioCacheService != null)
							audioCacheService.startDownload (item2.getUri (), false, true);
						else
						{
							// Without a bound cache service the download is requested by intent.
							// AUTOPLAY is true here and false for the plain download entry.
							Intent intent = new Intent ("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							intent.putExtra ("com.dorvitor.english.extra.FROM_URI", item2.getUri ());
							intent.putExtra ("com.dorvitor.english.extra.AUTOPLAY", true);
							startService (intent);
						}
						
						Analytics.sendEvent ("Audio", "Play", "Audio63501");
					}
				}
				break;
				
			case 12:
				/* download */
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem (selectedPosition);
					
					if (item2 != null && item2.isCacheable () && !item2.getType ().isLiveStream ())
					{
						/* start the audio cache service and download the selected feature */
						if (audioCacheService != null)
							audioCacheService.startDownload (item2.getUri (), false, false);
						else
						{
							Intent intent = new Intent ("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
							intent.putExtra ("com.dorvitor.english.extra.FROM_URI", item2.getUri ());
							intent.putExtra ("com.dorvitor.english.extra.AUTOPLAY", false);
							startService (intent);
						}
					}
				}
				break;
				
			case 13:
				/* cancel download */
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item2 = playlist.getItem (selectedPosition);
					
					if (item2 != null)
						audioCacheService.cancelDownload (item2.getUri ());
				}
				break;
				
			case 19:
				/* delete cached file */
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem (selectedPosition);
					
					if (item2 != null)
					{
						if (audioCacheService != null)
							audioCacheService.deleteCachedFile (item2.getUri ());
						else
						{
							Intent intent = new Intent ("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
							intent.putExtra ("com.dorvitor.english.extra.FROM_URI", item2.getUri ());
							startService (intent);
						}
					}
				}
				break;
				
			default:
				// Unknown groups go to the superclass, and its result is returned directly.
				return super.onContextItemSelected (item);
			}
			
			handled = true;
		}
		else
			handled = super.onContextItemSelected (item);
		
		return handled;
	}
	
	/**
	 * Sets up the player controls and loads the playlist.
	 */
	@Override
	public void onCreate (Bundle savedState)
	{
		super.onCreate (savedState);
		setContentView (R.layout.audio_list);

		/* enable the player button panel if the layout is available for this screen */
		ViewStub controlsView = (ViewStub) findViewById (R.id.music_controls);
		
		if (controlsView != null)
		{
			/* inflate the controls */
			controlsView.setLayoutResource (R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of replacing it.
			controlsView.setInflatedId (View.NO_ID);
			
			View inflated = controlsView.inflate ();
			
			if (inflated == null)
				/* if we couldn't inflate it, don't show it */
				controlsView.setVisibility (View.GONE);
			else
			{
				/* set the text color of the track title */
				TextView trackTitle = (TextView) inflated.findViewById (R.id.track_title);
				
				if (trackTitle != null)
				{
					try
					{
						// A parse failure is swallowed, leaving the layout's default text color.
						trackTitle.setTextColor (ColorParser.parse ("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						/* don't propagate this exception */
					}
				}
			}
		}
		
		/* register listeners for the player buttons */
		if (playButton == null)
			playButton = (ImageButton) findViewById (R.id.play);
		if (playButton != null)
			playButton.setOnClickListener (this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById (R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener (this);

		ImageButton button;
		
		button = (ImageButton) findViewById (R.id.prev);
		if (button != null)
			button.setOnClickListener (this);
		
		button = (ImageButton) findViewById (R.id.next);
		if (button != null)
			button.setOnClickListener (this);
		
		View box;
		
		box = findViewById (R.id.indicator_shuffle_box);
		if (box != null)
			box.setOnClickListener (this);
		
		box = findViewById (R.id.indicator_repeat_box);
		if (box != null)
			box.setOnClickListener (this);
		
		Analytics.initTrackers (this);
		
		/* get current theme */
		if (themeId == -1)
			themeId = ActionBarHelper.getThemeId (this);
		
		/* initialize navigation items */
		ActionBar actionBar = getSupportActionBar ();
		
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar (actionBar, false, homeAsUpHelper.shouldUseHomeAsUp (this, "button_grid"));
			ActionBarHelper.applyTheme (this, actionBar, themeId);
		}
		
		/* register the context menu for the list item view */
		ListView listView = getListView ();
		registerForContextMenu (listView);
		
		/* initialize background image */
		backgroundImage = (ImageView) findViewById (R.id.background_image);
		
		if (backgroundImage != null)
			BackgroundImageLoader.load (backgroundImage, getResources (), R.drawable.audio63501_background_image);
		
		/* restore prior state if available */
		if (savedState != null)
		{
			/* handle the restored dialog if needed */
			trackInfoShowing = savedState.getBoolean ("ShowingTrackInfo");
			
			/* attempt to reacquire the track info item */
			trackInfoItem = (AudioItem) savedState.getParcelable ("GettingTrackInfo");
			
			/* restore dialog fields */
			trackInfoTitle = savedState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedState.getString ("TrackInfoArtist");
			trackInfoYear = savedState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt ("TrackInfoScrollY", 0);

			statusText = savedState.getString ("StatusText");
			
			// The title is restored at once, before the service connects.
			if (statusText != null)
				setTrackTitle (statusText);
			
			// Restores a spinner requested before the configuration change; onCreateOptionsMenu
			// replays it.
			refreshPending = savedState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean ("PlaylistIsExpandable");
		}

		/* see if this is the initial load of the playlist; if the
		 * playlist is already loading, then don't start another task just yet
		 */
		initialLoad = (savedState == null);
		
		// initialLoad is true only on a fresh create, so auto-start is not triggered again after a
		// rotation. While the manager is already loading, no second load is started.
		if (!Audio63501_PlaylistManager.isLoading (this))
		{
			/* see whether the playlist can be expanded */
			playlistExpandable = Playlist.isExpandable (this, R.array.Audio63501_track_types, R.array.Audio63501_track_files);
			
			/* special handling for playlists that are expandable */
			if (playlistExpandable)
			{
				needRefreshAction = true;
				
				/* set a 1 day lifespan unless we are showing an info dialog */
				long maxAge = DEFAULT_MAX_PLAYLIST_AGE;
				
				// A pending or restored track info dialog sets the age to 0 ms instead of
				// 86,400,000 ms.
				if (trackInfoShowing || trackInfoItem != null)
					maxAge = 0L;
				
				// The list arrives later through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
				// broadcast; until then playlist stays null.
				Intent intent = new Intent ("com.dorvitor.english.Audio63501.PlaylistManager.action.LOAD", null, this, Audio63501_PlaylistManager.class);
				intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
				intent.putExtra ("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService (intent);				
			}
			else
			{
				/* initialize playlist */
				playlist = new PlaylistBuilder (this).setId (PLAYLIST_ID)
													 .setTracks (this, R.array.Audio63501_track_files,
														   R.array.Audio63501_track_titles,
														   R.array.Audio63501_track_descriptions,
														   R.array.Audio63501_track_types)
													 .setLoadMode (PlaylistLoadMode.AUTOMATIC)
													 .setPlayOrder (getShuffleMode ())
													 .setRepeatMode (getRepeatMode ())
													 .setOwner (getClass ().getName ())
													 .build ();

				/* trigger a refresh from the populated playlist */
				refreshListAdapter (listView);
			}
		}
		/* else the playlist is already loading, so
		 * block normal playlist initialization
		 */
		else
		{
			/* mark whether the playlist is expandable */
			if (savedState == null)
			{
				// After a restore the saved flags are kept; only a fresh create recomputes them
				// here.
				playlistExpandable = Playlist.isExpandable (this, R.array.Audio63501_track_types, R.array.Audio63501_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			/* show a progress indicator if expanding */
			if (Audio63501_PlaylistManager.isExpanding (this))
			{
				showRefreshSpinner ();
			}
		}

		// The hardware volume keys control music volume while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate ();
		EulaChecker.showEulaIfNeeded (this);
		
		/* remember the display rotation */
		WindowManager wm = (WindowManager) getSystemService (Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay ();
		
		if (display != null)
			displayRotationValue = display.getRotation ();
	}
	
	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu (menu, view, menuInfo);

		/* calculate the playlist position that was selected and build the menu for its item */
		AdapterView.AdapterContextMenuInfo adaptInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item = null;
		
		// positionOffset is added here and again in onContextItemSelected, because the menu item
		// id holds the raw adapter position.
		int selectedPosition = adaptInfo.position + positionOffset;
		
		if (playlist != null)
		{
			// An invalid index leaves the menu without a header or entries.
			if (playlist.isValidIndex (selectedPosition))
			{
				item = playlist.getItem (selectedPosition);
				
				if (item != null)
				{
					menu.setHeaderTitle (item.getTitle ());
					// Track info is offered only for a real item; otherwise the header falls back
					// to a generic title.
					menu.add (6, adaptInfo.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle (R.string.audio_context_menu_title);					
				}
				
				/* add ringtone, notification and alarm entries if those are enabled */
				if (ringtoneEnabled && hasPhoneService ())
					menu.add (1, adaptInfo.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
				
				if (notificationEnabled)
					menu.add (2, adaptInfo.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
				
				if (alarmEnabled)
					menu.add (3, adaptInfo.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
				
				/* add the share entry if that feature is enabled */
				if (shareEnabled)
					menu.add (4, adaptInfo.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case DIALOG_TRACK_INFO_FETCH:
			/* show a progress dialog */
			ProgressDialog progressDialog = new ProgressDialog (this);
			
			dialog = progressDialog;
			progressDialog.setMessage (getString (R.string.getting_track_info));
			progressDialog.setIndeterminate (true);
			progressDialog.setOnCancelListener (new CacheTaskCancelListener (this));
			break;
			
		// trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState read
		// its child views.
		case DIALOG_TRACK_INFO:
			/* get the parent view */
			trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);

			/* show track information in an alert dialog */
			dialog = new AlertDialog.Builder (this).setTitle (R.string.track_info_dialog_title).setView (trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkClickListener(this)).setOnCancelListener (new TrackInfoDismissCancelListener(this)).create ();
			break;
			
		case DIALOG_PROCEED_WITH_DOWNLOAD:
			dialog = DialogFactory.create (this);
			break;
			
		default:
			dialog = super.onCreateDialog (id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Inflates the options menu and sets up its share and refresh items.
	 * @param menu the screen options menu
	 * @return true if the menu is ready to be shown to the user
	 */
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		/* load the options menu */
		MenuInflater inflater = getSupportMenuInflater ();
		inflater.inflate (R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem (R.id.share);
			
			if (item != null)
			{
				/* get the action provider for the share menu item */
				ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider ();

				if (shareProvider != null)
				{
					/* set the history file for the share action */
					shareProvider.setShareHistoryFileName ("share_history.xml");
					
					/* set the default text to share */
					shareProvider.setShareIntent (createShareIntent ());
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}
		
		/* common menu entries */
		ActionBarHelper.inflateCommonMenu (inflater, menu);
		
		/* show or hide progress indicator */
		if (needRefreshAction)
		{
			// Kept only when the playlist can be expanded. Otherwise the item is removed and the
			// field nulled, so spinner calls change nothing visible.
			refreshMenuItem = menu.findItem (R.id.refresh);
			
			// Replays a spinner requested before the menu existed.
			if (refreshPending)
			{
				showRefreshSpinner ();				
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem (R.id.refresh);
		}
		
		return super.onCreateOptionsMenu (menu);
	}

	@Override
	protected void onDestroy ()
	{
		LifecycleTracker.onDestroy (this);
		
		super.onDestroy ();
		timeBlinker.stop();
		

		if (infoTask != null)
		{
			// Cancels any track info lookup started from onPrepareDialog, with interruption
			// allowed.
			infoTask.cancel (true);
			infoTask = null;
		}
		
		trackInfoItem = null;		
		
		/* drop references to prevent memory leaks */
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable (null);
			backgroundImage.setBackgroundDrawable (null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Plays the track that was clicked.
	 */
	@Override
	protected void onListItemClick (ListView lv, View v, int position, long id)
	{
		/* only respond to clicks when an item is selected */
		int selectedPosition = position + positionOffset;
		
		// A negative playlist index is ignored.
		if (selectedPosition >= 0)
		{
			playTrackAt (selectedPosition);
			
			Analytics.sendEvent ("Audio", "Play", "Audio63501");
		}
		
		super.onListItemClick (lv, v, position, id);
	}
	
	/**
	 * Responds to selections on the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem menuItem)
	{
		boolean handled = false;
		
		switch (menuItem.getItemId ())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				startService (intent);
			}
			handled = true;
			break;
			
		case R.id.refresh:
			handled = true;
			
			saveListPosition ();
			expandPlaylist ();
			
			Analytics.sendEvent ("Audio", "Refresh", "Audio63501");
			Analytics.trackSecondaryEvent ("Audio", "Refresh", null);
			break;
			
		case R.id.share:
			startActivity (createShareIntent ());
			handled = true;
			break;
			
		// Shuffle entries leave handled false, so UiHelper and the superclass also see the
		// selection.
		case R.id.shuffle_mode_on:
			setShuffleMode (PlayOrder.SHUFFLE, null);
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode (PlayOrder.SEQUENTIAL, null);
			break;
			
		case R.id.repeat_mode_off:
			// Repeat entries count as handled only when a playlist exists; otherwise the selection
			// falls through as well.
			if (playlist != null)
			{
				setRepeatMode (RepeatMode.OFF, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode (RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode (RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = audioService;
				if (service != null && playlist.isSamePlaylist (service.getPlaylist ()) && playlist.getCurrentIndex () != -1)
				{
					getListView ().setSelection (playlist.getCurrentIndex () - positionOffset);
					handled = true;
					break;
				}
			}

			Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
			
			handled = true;
			break;
		}
		
		// Evaluation stops at the first handler that returns true.
		return handled || ActionBarHelper.handleMenuItem (this, menuItem) || super.onOptionsItemSelected (menuItem);
	}
	
	/**
	 * Saves the list's scrolling position and the playlist's state.
	 */
	@Override
	protected void onPause ()
	{
		LifecycleTracker.onPause (this);
		
		super.onPause ();
		
		/* save the list position */
		saveListPosition ();
		
		/* clear the "retaining config changes" flag */
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		
		// Each field row (heading, divider line and text) is shown only when its value is
		// non-empty. The title instead falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO)
		{
			/* see if the user has saved a dialog state and fill in the text */
			if (trackInfoShowing && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById (R.id.title_text);
				
				if (titleText != null)
				{
					/* set the info based on the values passed into this object */
					if (trackInfoTitle != null && trackInfoTitle.length () > 0)
						titleText.setText (trackInfoTitle);
					else
						titleText.setText (getString (R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById (R.id.artist_heading);
				View artistLine = trackInfoView.findViewById (R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById (R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility (View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText (trackInfoArtist);
						artistText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility (View.GONE);
					if (artistLine != null)
						artistLine.setVisibility (View.GONE);
					if (artistText != null)
						artistText.setVisibility (View.GONE);							
				}
				
				View albumHeading = trackInfoView.findViewById (R.id.album_heading);
				View albumLine = trackInfoView.findViewById (R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById (R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility (View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText (trackInfoAlbum);
						albumText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility (View.GONE);
					if (albumLine != null)
						albumLine.setVisibility (View.GONE);
					if (albumText != null)
						albumText.setVisibility (View.GONE);							
				}
				
				View yearHeading = trackInfoView.findViewById (R.id.year_heading);
				View yearLine = trackInfoView.findViewById (R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById (R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility (View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText (trackInfoYear);
						yearText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility (View.GONE);
					if (yearLine != null)
						yearLine.setVisibility (View.GONE);
					if (yearText != null)
						yearText.setVisibility (View.GONE);							
				}
				
				View shoutcastHeading = trackInfoView.findViewById (R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById (R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText (trackInfoShoutcast);
						shoutcastText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility (View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility (View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility (View.GONE);							
				}
				
				View descriptionHeading = trackInfoView.findViewById (R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById (R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById (R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText (trackInfoDescription);
						descriptionText.setVisibility (View.VISIBLE);
						
						/* set the scroll position */
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById (R.id.scrollview);
						
						// Posted so the scroll runs after the view has been laid out; before
						// layout there is no height to scroll.
						if (scrollView != null)
							scrollView.post (new ScrollViewScrollRunnable (this, scrollView));
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility (View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility (View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility (View.GONE);							
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_FETCH)
		{
			/* now that the progress dialog is showing, start the appropriate task */
			AudioItem item = trackInfoItem;
			
			// The lookup starts every time the progress dialog is prepared, and infoTask keeps it
			// for cancellation in onDestroy.
			if (item != null)
			{
				TrackType location = item.getType ();
				
				// Live streams are queried remotely by uri. Assets are read through a file
				// descriptor; other items are read from their uri.
				if (location.isLiveStream ())
				{
					StreamInfoCallbackAlt callback = new StreamInfoCallbackAlt (this, item);
					
					/* read the stream information on a separate thread */
					RemoteTrackInfoTask task = new RemoteTrackInfoTask (callback);
					infoTask = task;
					
					task.execute (item.getUri ());
				}
				else
				{
					MetadataCallbackAlt callback = new MetadataCallbackAlt (this, item);
					
					if (item.isAsset ())
					{
						MetadataRetrieverTask task2 = new MetadataRetrieverTask (callback);
						infoTask = task2;

						try
						{
							String itemPath = item.getUri ();
							
							/* use the base folder of the playlist if it is available */
							String basePath = (playlist != null) ? playlist.getFolder () : null;
							String resolvedPath;
							
							// Example: folder "audio" and uri "track1.mp3" resolve to
							// "audio/track1.mp3". A null or empty folder uses the uri alone.
							if (basePath != null && !"".equals (basePath))
								resolvedPath = basePath + "/" + itemPath;
							else
								resolvedPath = itemPath;
							
							task2.execute (getAssets ().openFd (resolvedPath));
						}
						catch (IOException e)
						{
							/* the asset could not be opened; report the error */
							e.printStackTrace ();
							// Clearing both fields stops a later restore from retrying the failed
							// lookup. The error is posted, so it runs after onPrepareDialog
							// returns.
							infoTask = null;
							trackInfoItem = null;
							
							if (handler != null)
							{
								handler.post (new AssetErrorInfoRunnableAlt (this, item));
							}
						}
					}
					else
					{
						/* start the gathering operation */
						MetadataLoadTask task = new MetadataLoadTask (callback);
						infoTask = task;
						task.execute (item.getUri ());
					}
				}
				
			}
			else
			{
				// A null item cannot be looked up, so the error is reported through the handler
				// instead.
				if (handler != null)
				{
					handler.post (new TrackInfoErrorRunnable (this));
				}
				
				Analytics.trackSecondaryEvent ("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_PROCEED_WITH_DOWNLOAD)
			DialogFactory.prepare (dialog);
	}
	
	/**
	 * Checks the menu items that match the current shuffle and repeat modes.
	 *
	 * @param menu options menu
	 * @return true if the menu should be shown
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		MenuItem mode = menu.findItem (R.id.shuffle_mode);
		
		if (mode != null)
		{
			SubMenu modeMenu = mode.getSubMenu ();
			
			if (modeMenu != null)
			{
				/* determine which mode to use */
				int modeId;
				
				// Any mode other than SEQUENTIAL checks the "on" entry.
				if (getShuffleMode () == PlayOrder.SEQUENTIAL)
					modeId = R.id.shuffle_mode_off;
				else
					modeId = R.id.shuffle_mode_on;

				MenuItem item = modeMenu.findItem (modeId);
				
				if (item != null)
				{
					item.setChecked (true);
				}
			}
		}
		
		mode = menu.findItem (R.id.repeat_mode);
		
		if (mode != null)
		{
			SubMenu modeMenu = mode.getSubMenu ();
			
			if (modeMenu != null)
			{
				/* determine which mode to use */
				int modeId;
				
				RepeatMode serviceMode = getRepeatMode ();
				
				switch (serviceMode)
				{
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
					
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;

				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
					
				default:
					modeId = R.id.repeat_mode_off;
					break;
				}
				
				mode = modeMenu.findItem (modeId);
				
				if (mode != null)
				{
					mode.setChecked (true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu (menu);
	}
	
	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		
		if (playlistExpandable)
			LifecycleTracker.onRestart ();
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState (savedInstanceState);
		
		/* handle user interaction state */
		listState = savedInstanceState.getParcelable ("listState");
	}

	@Override
	protected void onResume ()
	{
		super.onResume ();
		
		/* restore position when browsing list */
		if (listState != null)
		{
			// Applied once and then cleared, so a later resume keeps the user's current scroll.
			getListView ().onRestoreInstanceState (listState);
			listState = null;
		}
		
		LifecycleTracker.onResume (this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance ()
	{
		// Marks a configuration change in progress; onPause clears the flag again.
		retainingConfig = true;
		
		return super.onRetainNonConfigurationInstance ();
	}
	
	/**
	 * Saves the list's scrolling position and the dialog state.
	 */
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		
		/* handle user interaction state */
		listState = getListView ().onSaveInstanceState ();
		
		outState.putParcelable ("listState", listState);
		
		/* handle the dialog if needed */
		if (trackInfoItem != null)
		{
			// Saved only while a lookup or dialog is pending. On restore, its presence shortens
			// the playlist max age to 0.
			outState.putParcelable ("GettingTrackInfo", trackInfoItem);
		}
		
		outState.putBoolean ("ShowingTrackInfo", trackInfoShowing);
		View view;
		
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is absent and the restore reads 0.
		if (trackInfoShowing && (view = trackInfoView) != null && (view = view.findViewById (R.id.scrollview)) != null)
		{
			trackInfoScrollY = view.getScrollY ();
			outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
		}
		
		outState.putString ("TrackInfoTitle", trackInfoTitle);
		outState.putString ("TrackInfoAlbum", trackInfoAlbum);
		outState.putString ("TrackInfoArtist", trackInfoArtist);
		outState.putString ("TrackInfoYear", trackInfoYear);
		outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString ("TrackInfoDescription", trackInfoDescription);

		/* show progress indicator if used */
		outState.putBoolean ("StartProgressWhenActionReady", refreshPending);
		
		/* need refresh button */
		outState.putBoolean ("NeedRefreshAction", needRefreshAction);
		
		/* remember that the playlist is expandable */
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		
		/* last playlist status */
		outState.putString ("StatusText", statusText);
	}
	
	@Override
	protected void onStart ()
	{
		super.onStart ();
		
		LifecycleTracker.onStart (this);
		
		/* apply the current theme */
		ActionBarHelper.updateActionBar (this.getSupportActionBar (), themeId);

		/* get app settings */
		playerType = PodcastPreferences.getPlayerType (this);
		
		/* create the service binding in client/server mode */
		if (!serviceConnected && !serviceBinding)
		{
			// Set before bindService, so another onStart during a pending bind does not bind
			// again.
			serviceBinding = true;
			Intent intent = new Intent ("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra ("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		/* register the service receiver */
		if (audioServiceReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter (STATE_CHANGED_BROADCAST);
			receiverFilter.addAction (NOW_PLAYING_TEXT_CHANGED_BROADCAST);
			receiverFilter.addAction (POSITION_CHANGED_BROADCAST);
			receiverFilter.addAction (TRACK_CHANGED_BROADCAST);
			receiverFilter.addAction (ERROR_BROADCAST);
			receiverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63501$AudioServiceReceiver (this);
			
			if (audioServiceReceiver != null)
			{
				// Registered here and unregistered in onStop. The null check on the field keeps
				// each receiver registered at most once.
				registerReceiver (audioServiceReceiver, receiverFilter);
			}
		}
		
		/* register the RingtoneService receiver */
		if (setRingtoneReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			receiverFilter.addAction ("com.dorvitor.english.SetRingtoneService.ERROR");
			receiverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63501$SetRingtoneReceiver (this);
			
			if (setRingtoneReceiver != null)
			{
				registerReceiver (setRingtoneReceiver, receiverFilter);
			}
		}
		
		/* register the PlaylistManagerService receiver */
		if (playlistReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction ("com.dorvitor.english.Audio63501.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio63501$PlaylistManagerReceiver (this);
			
			if (playlistReceiver != null)
			{
				registerReceiver (playlistReceiver, receiverFilter);
			}
		}
		
		/* update the view to the current seek bar state */
		updateSeekBar ();
		
		Analytics.trackScreen (this, "Audio");
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();
		
		/* save the state of our playlist */
		if (playlistExpandable && !Audio63501_PlaylistManager.isSaving (this))
			savePlaylistFile ();
		
		/* cancel any tasks */
		if (cacheStateRefreshTask != null)
		{
			// Expandable playlists have just been written back unless a save was already running;
			// any pending cache refresh task is cancelled next.
			cacheStateRefreshTask.cancel (true);
			cacheStateRefreshTask = null;
		}

		/* in client/server mode, unbind from the service if we were bound,
		 * but don't call stopService()
		 */
        if (serviceConnected || serviceBinding)
        {
            // A completed or pending connection is unbound. The service is not stopped, so a
            // started service keeps running.
            unbindService (audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        
        /* clear the listeners so that there are no memory leaks */
        if (audioServiceReceiver != null)
        {
        	unregisterReceiver (audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        /* ringtone service clean-up */
        if (setRingtoneReceiver != null)
        {
        	unregisterReceiver (setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
        /* playlist manager service clean-up */
        if (playlistReceiver != null)
        {
        	unregisterReceiver (playlistReceiver);
        	playlistReceiver = null;
        }
        
        /* drop the view references */
		this.trackTitleText = null;
		// Dropped view references are looked up again by updateSeekBar and setTrackTitle.
		this.seekBar = null;
		
		// Also clears refreshPending, so the spinner is not replayed when the activity returns.
		hideRefreshSpinner ();
		LifecycleTracker.onStop (this);
		
		Analytics.startSession (this);
	}
	
	/**
	 * Called when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint ()
	{
	}
}
