/*
 * Shows one fixed audio playlist and lets the user play, pause, skip, shuffle, repeat, share,
 * cache tracks and set them as ringtones. Playback runs in AudioService. The activity binds it in
 * onStart or playTrack, sends it commands as start intents, and unbinds in onStop. The service's
 * state comes back through Audio63672$AudioServiceReceiver. The playlist is either built from
 * resource arrays or, when expandable, loaded or expanded by Audio63672_PlaylistManager, and
 * Audio63672$PlaylistManagerReceiver applies the results. Shuffle and repeat modes persist in
 * shared preferences, and the list scroll position persists in activity preferences.
 */
package com.dorvitor.english;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.widget.ListAdapter;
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

public class Audio63672 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * This is the playlist the list shows. The receivers read it, and
	 * Audio63672$PlaylistManagerReceiver replaces it when a load or expansion finishes. It can be
	 * a different object from the service's playlist even when both hold the same tracks, which is
	 * why comparisons go through isSamePlaylist.
	 */
	Playlist playlist;
	PlaylistLoader playlistLoader;
	/**
	 * Set in onCreateOptionsMenu only when needsRefresh is true. While it is null, progress
	 * requests are deferred through refreshPending.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshProgress runs before the refresh item exists. onCreateOptionsMenu then
	 * shows the progress, and the flag survives recreation through instance state.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the options menu keeps the refresh action. It is set for an expandable
	 * playlist.
	 */
	private boolean needsRefresh;
	/**
	 * Result of Playlist.isExpandable for the track arrays. It decides whether onStop saves the
	 * playlist and whether onRestart notifies LifecycleTracker.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    private static boolean defaultFlag = true;
    
    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected. shareActionEnabled instead decides whether the action bar keeps its
     * share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    
    /**
     * Together with serviceStarting, this keeps bindService from being called while a binding
     * exists or is pending. onStop clears both after unbinding.
     */
    boolean serviceBound = false;
    private boolean serviceStarting = false;
    boolean cacheServiceBound;
    boolean blinkHidden = false;
    private Audio63672$AudioServiceReceiver audioServiceReceiver;
    private Audio63672$SetRingtoneReceiver ringtoneReceiver;
    private Audio63672$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The bound player service. It is null before binding and after onDestroy, so most callers
     * test it first.
     */
    AudioService audioService;
    /**
     * Where this is null, the context menu's download and delete actions fall back to start
     * intents aimed at AudioCacheService.
     */
    AudioCacheService audioCacheService;
    
    /**
     * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar, and
     * playTrack drops trackTitleView, so they get looked up again.
     */
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundView;
    SeekBar seekBar;

    /**
     * -1 means not resolved yet. onCreate resolves it once through ActionBarHelper.
     */
    int themeId = -1;
    /**
     * Added to a list position to get a playlist index, and subtracted to go back. With its
     * default of 0 the two match.
     */
    private int listOffset;
    /**
     * Filled from saved state and applied once in onResume.
     */
    private Parcelable listState;
    
    /**
     * showToast reuses this single Toast, so repeated calls change the text of one toast instead
     * of creating new ones.
     */
    private Toast toast = null;

    /**
     * Rotation read at the end of onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    
    /**
     * Carries error runnables posted from onPrepareDialog to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    PlaybackStateRefreshTaskSecondary cancellableTask;
    
	private ServiceConnection serviceConnection = new AudioServiceConnection8(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection33(this);
    
    /**
     * Builds share text for one item. A titled item gives its title, then any of artist, album and
     * year (held in albumTitle, seasonNumber and episodeNumber) joined by ", " inside parentheses,
     * then the URI when shouldShareUri is true. An untitled item gives its URI, or nothing. For
     * example, title "Lesson 1", artist "Band", no album and year "2010" give "Lesson 1 (Band,
     * 2010)". The text is then passed through the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem)
    {
    	String description = "";
    	if ((audioItem != null) && audioItem.getTitle() != null && audioItem.getTitle().length() > 0)
    	{
    		description = audioItem.getTitle();
    		String albumTitle = audioItem.getArtist();
    		String seasonNumber = audioItem.getAlbum();
    		String episodeNumber = audioItem.getYear();
    		
    		boolean hasAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
    		boolean hasSeasonNumber = (seasonNumber != null) && (seasonNumber.length() > 0);
    		boolean hasEpisodeNumber = (episodeNumber != null) && (episodeNumber.length() > 0);
    		
    		// Parentheses are added only when at least one of the three parts is non-empty, so
    		// "()" never appears.
    		if (hasAlbumTitle || hasSeasonNumber || hasEpisodeNumber)
    		{
    			description = description + " (";
    			
    			// A part after the first is prefixed with ", " only because an earlier part is
    			// already in the text.
    			if (hasAlbumTitle)
    			{
    				description = description + albumTitle;
    				if (hasSeasonNumber)
    				{
    					description = description + ", " + seasonNumber;
    				}
    				if (hasEpisodeNumber)
    				{
    					description = description + ", " + episodeNumber;
    				}
    			}
    			else if (hasSeasonNumber)
    			{
    				description = description + seasonNumber;
    				if (hasEpisodeNumber)
    				{
    					description = description + ", " + episodeNumber;
    				}
    			}
    			else if (hasEpisodeNumber)
    			{
    				description = description + episodeNumber;
    			}
    			
    			description = description + ")";
    		}
    		
    		// The URI is appended only on the titled path; untitled items already use the URI as
    		// the whole text.
    		if (audioItem.shouldShareUri())
    		{
    			if (description.length() > 0)
    			{
    				description = description + " ";
    			}
    			description = description + audioItem.getUri();
    		}
    	}
    	else
    	{
    		// A null item also lands here, with a null URI, and leaves the description empty.
    		String uri = (audioItem != null) ? audioItem.getUri() : null;
    		if ((uri != null) && uri.length() > 0)
    		{
    			description = audioItem.getUri();
    		}
    	}
    	
		return getString(R.string.listening_to, new Object[] { description });
    }

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the
	 * position is valid, that the item is not a live stream and, for a ringtone, that the device
	 * has telephony. Any failed check shows a long toast. When all pass, the item, the playlist
	 * folder and the type go to SetRingtoneService, which reports its outcome as broadcasts caught
	 * by Audio63672$SetRingtoneReceiver.
	 */
	private void setRingtoneFromTrack(int position, int ringtoneType)
	{
		String extState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extState))
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(ringtoneType) }), 
					Toast.LENGTH_LONG).show();
		}
		else
		{
			Playlist playlist = this.playlist;
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// An invalid position leaves audioItem null, which leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(ringtoneType) }), 
								Toast.LENGTH_LONG).show();
					}
					// If this device does not have a telephony module, then setting the ringtone
					// is guaranteed to be unsuccessful, so there's no point in doing it.
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, 
								R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, 
						R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Attaches the playlist to the list. The first call creates the PlaylistAdapter and later
	 * calls swap its playlist. It then restores the scroll position saved by savePlaybackPosition,
	 * and does nothing for a null list view.
	 */
	void refreshListView(ListView listView)
	{
		if (listView != null)
		{
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63672));
			}
			else
			{
				// Only PlaylistAdapter is ever set as list adapter in this class, so the cast
				// holds.
				PlaylistAdapter adapter = (PlaylistAdapter)listAdapter;
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			// Reads the row index and pixel offset that savePlaybackPosition stored. Both default
			// to 0, which is the top of the list.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				ListView l = getListView();
				l.setSelectionFromTop(index, top);
			}

			// needsInitialSync is true only after a fresh create. If the service is idle and holds
			// another track list, the first track starts. The flag is cleared only when both the
			// playlist and the service were present, so a call made before binding leaves the
			// check for a later call.
			if (needsInitialSync && (playlist != null) && (audioService != null))
			{
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() && !playlistIsPlaying)
				{
					// Play first track
					playTrack(0);
				}

				needsInitialSync = false;
			}
		}
	}

	/**
	 * Any order other than SHUFFLE shows the off icon. A layout without the indicator is left
	 * alone.
	 */
	private void updateShuffleIcon(PlayOrder mode)
	{
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			Resources r = getResources();
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				shuffleIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the displayed playlist and to the service's playlist, reshuffling on
	 * SHUFFLE. It then updates the icon, stores the order under PLAYLIST_MODE for getShuffleMode,
	 * and shows toastText if it is non-empty.
	 */
	private void setShuffleMode(PlayOrder mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist playlistInService = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlistInService != null)
		{
			playlistInService.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE)
			{
				Playlist p = this.playlist;
				// The service copy is reshuffled only when there is no displayed playlist or its
				// track list differs. When it holds the same tracks, only the displayed playlist
				// is shuffled above.
				if ((p != null) ? !playlistInService.isSamePlaylist(p) : true)
				{
					playlistInService.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new order at once.
				editor.commit();
			}
		}
		
		// Show confirmation toast
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * An unexpected mode shows the off icon, as OFF does.
	 */
	private void updateRepeatIcon(RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			Resources r = getResources();
			switch (mode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;

			default:
				repeatIndicator.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and to the displayed playlist, each only if present. It then
	 * updates the icon and stores the mode under REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(RepeatMode repeat, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(repeat);
		}
		updateRepeatIcon(repeat);
		SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		// Show confirmation toast
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}		
	}
	
    private void showToast(String text)
    {
    	// Null or empty text shows nothing.
    	if ((text != null) && (text.length() > 0))
    	{
	    	if (this.toast == null)
	    	{
	    		this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (this.toast != null)
	    	{
	    		this.toast.setText(text);
	    		this.toast.show();
	    	}
    	}
    }

    /**
     * Play shows unless the service reports playing and holds this track list. Pause shows in
     * exactly the opposite case, so one of the two is visible whenever both buttons are found.
     */
    void updatePlayPauseButtons(boolean isServicePlaying)
    {
    	boolean isPlaying = isServicePlaying && isPlaylistPlaying();

    	if (playButton == null)
    	{
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null)
    	{
    		if (isPlaying)
    		{
    			playButton.setVisibility(View.GONE);
    		}
    		else
    		{
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}

    	if (pauseButton == null)
    	{
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null)
    	{
    		if (isPlaying)
    		{
    			pauseButton.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			pauseButton.setVisibility(View.GONE);
    		}
    	}
    }

    /**
     * True only when the cache service is bound, the URI is non-empty, and the cache service's
     * file for that URI exists on disk.
     */
    boolean isTrackCached(String uri)
    {
    	return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
    			&& new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Makes index current, gives the displayed playlist to the service, turns off auto resume, and
     * sends the play action with TRACK_INDEX. Without a binding, the same start intent is also
     * used to bind.
     */
    private void playTrack(int index)
    {
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The list adapter must already be set; refreshListView sets it.
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
    	if ((audioItem != null) && (audioService != null))
    	{
            // Start playback of selected track
    		audioService.setPlaylist(playlist);
    		audioService.refresh();
    		audioService.setAutoResume(false);
    		Intent startIntent = new Intent(audioService.getPlayAction());
    		startIntent.setClass(this, audioService.getClass());
    		startIntent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", index);
    		startService(startIntent);

    		// Dropping the cached title view makes the next updateSeekBar write the service's
    		// now-playing text into the title.
    		trackTitleView = null;
    		if (!serviceBound)
    		{
    			serviceStarting = true;
    			this.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    		}
    		else
    		{
    			updateSeekBar();
    		}
    	}
    }
    
    private void setTotalTime(String description)
    {
    	if (totalTimeView == null)
    	{
        	totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null)
    	{
    		totalTimeView.setText(description);
    	}    	
    }

	/**
	 * Maps a RingtoneManager type to its name for toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
    
    void setCurrentTime(String description)
    {
    	if (currentTimeView == null)
    	{
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null)
    	{
    		currentTimeView.setText(description);
    	}    	
    }

    /**
     * Last text given to setTrackTitle, kept even when no title view exists. The receivers compare
     * it with the no_track string, and it is saved across recreation.
     */
    String statusText;

    final void setTrackTitle(String description)
    {
    	statusText = description;
    	if (trackTitleView == null)
    	{
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (trackTitleView != null)
    	{
    		trackTitleView.setText(description);
    	}
    }

    /**
     * Starts a new expansion. It builds a playlist with this screen's fixed id and the stored
     * modes, but with no tracks set, caches it in Audio63672_PlaylistManager, and asks that
     * service to fill it from the four resource arrays and save it as Audio63672_playlist.json.
     * Success arrives as PLAYLIST_EXPANDED, and failure as ERROR with ERROR_EXPANDING; both hide
     * the progress shown here. If the build returns null, the list is refreshed with the current
     * playlist instead.
     */
    final void expandPlaylist()
	{
        // Expand Playlist
		Intent i = new Intent("com.dorvitor.english.Audio63672.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio63672_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
				.setId("Audio63672/playlist_470565_492409_63672")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (playlist != null)
		{
			Audio63672_PlaylistManager.setPlaylist(playlist); // cache playlist
		
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63672_track_files);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63672_track_titles);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63672_track_descriptions);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63672_track_types);
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63672_playlist.json");
			i.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(i);
			showRefreshProgress();
		}
		else
		{
            Toast.makeText(this, 
            		R.string.unable_to_expand_playlist, 
                    Toast.LENGTH_LONG).show();
            refreshListView(getListView());
		}
	}

    /**
     * Reads REPEAT_MODE, defaulting to OFF. Because of that default, mode is null only when no
     * preferences object came back, and only then do the playlist, then the service, then OFF
     * decide.
     */
    final RepeatMode getRepeatMode()
    {
    	// Retrieve the last-known repeat setting from preferences
    	RepeatMode mode = null;
    	SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    	if (prefs != null)
    	{
    		mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
    	if (mode == null)
        {
        	if (playlist != null)
        	{
        		mode = playlist.getRepeatMode();
        	}
        	else if (audioService != null)
        	{
        		mode = audioService.getRepeatMode();
        	}
        	else
        	{
        		mode = RepeatMode.OFF;
        	}
        }
    	
    	return mode;
    }
    
    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    final PlayOrder getShuffleMode()
    {
    	// Retrieve the last-known shuffle mode from preferences
    	PlayOrder mode = null;
    	SharedPreferences prefs = this.getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
    	if (prefs != null)
    	{
    		mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
    	}
    	if (mode == null)
        {
        	if (playlist != null)
        	{
        		mode = playlist.getPlayOrder();
        	}
        	else if (audioService != null)
        	{
        		mode = audioService.getPlayOrder();
        	}
        	else
        	{
        		mode = PlayOrder.SEQUENTIAL;
        	}
        }
    	
    	return mode;
    }

    void updateModeIcons()
    {
    	// Both icons follow the stored preferences rather than the playlist's own modes.
    	updateShuffleIcon(getShuffleMode());
    	updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stores the first visible row and its top pixel offset, which refreshListView passes to
     * setSelectionFromTop. A row scrolled 12 pixels past the top edge saves listTop -12. The
     * player state and current index are added when a playlist exists.
     */
    private void savePlaybackPosition()
    {
		// Save list position and playback state in preferences
		int listIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		int listTop = 0;
		// An empty list has no child, so the offset stays 0.
		if (child != null) listTop = child.getTop();
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }

    /**
     * Compares track lists only. It is true whenever the service holds the same tracks as the
     * displayed playlist, whether or not audio is actually playing.
     */
    final boolean isPlaylistPlaying()
    {
    	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void stopProgressBlink()
    {
    	// Nothing happens until the time view has been looked up; otherwise the ticker stops and
    	// the time is made visible again.
    	if ((timeBlinker != null) && (currentTimeView != null))
    	{
    		timeBlinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Picks share text by priority. When the service is prepared, it uses the service's
	 * now-playing text (skipped if it equals no_track), plus the current item's URI when that item
	 * allows sharing it. Otherwise it describes the playlist's current item through describeTrack.
	 * If both give nothing, it uses the app title from ActionBarHelper. The result is a plain text
	 * ACTION_SEND intent.
	 */
	private Intent createShareIntent()
	{
		String trackDescription = "";
		if ((audioService != null) && audioService.isPrepared())
		{
			String statusText = audioService.getNowPlayingText();
			if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track)))
			{
				trackDescription = getString(R.string.listening_to, new Object[] { statusText });
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if ((currentItem != null) && currentItem.shouldShareUri())
			{
				if (trackDescription.length() > 0)
				{
					trackDescription = trackDescription + " ";
				}
				trackDescription = trackDescription + currentItem.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
		{
			trackDescription = describeTrack(playlist.getCurrentItem());
		}
		if (trackDescription.length() == 0)
		{
    		String appName = ActionBarHelper.getTitle(this, themeId);
			trackDescription = getString(R.string.listening_to, new Object[]{ appName });
		}

		// Share the description of the current track
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

		return shareIntent;
	}
	
	/**
	 * If the refresh item does not exist yet, the request waits in refreshPending and
	 * onCreateOptionsMenu replays it. Otherwise the item shows an indeterminate progress view.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.refreshPending = false;
		}
		else
		{
			this.refreshPending = true;
		}
	}

	/**
	 * Sets progress to 0 and the time to 0:00, looking up the seek bar if it is not cached.
	 */
	void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	final void hideRefreshProgress()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		// Cleared in both cases, so a later menu creation does not bring the progress back.
		this.refreshPending = false;
	}

	/**
	 * Looks up the seek bar again on every call. It is enabled only while the service holds this
	 * track list. Then, if the service is prepared, the max becomes the duration, and progress,
	 * current time and total time come from the service, with -1 shown as 0:00. A playing service
	 * also schedules progressUpdater. The listener and the buttons are refreshed on every enabled
	 * call.
	 */
	final void updateSeekBar()
    {
    	seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && this.isPlaylistPlaying())
            {
            	seekBar.setEnabled(true);
	            if (audioService.isPrepared())
	            {
	                seekBar.setMax(audioService.getDuration());
	
	                // The title is filled only when its cached view was dropped, for example by
	                // playTrack or onStop.
	                if (trackTitleView == null)
	                {
	                	setTrackTitle(audioService.getNowPlayingText());
	                }
	            	int position = audioService.getPosition();
	            	if (position != -1)
	            	{
	            		seekBar.setProgress(position);
	            		setCurrentTime(TimeFormatter.format(position));
	            	}
	            	else
	            	{
	            		seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	            	}
	            	position = audioService.getDuration();
	            	if (position != -1)
	            	{
	            		setTotalTime(TimeFormatter.format(position));
	            	}
	            	else
	            	{
	            		setTotalTime("0:00");
	            	}
	            	if (audioService.isPlaying())
	            	{
		            	// Scheduled on the seek bar one second after this call.
		            	seekBar.postDelayed(progressUpdater, 1000);
	            	}
	            }
	            else
	            {
	            	seekBar.setProgress(0);
	            }

	            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener4(this));
	            updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
            	seekBar.setEnabled(false);
            }
        }
    }
    
	/**
	 * Caches the current playlist in Audio63672_PlaylistManager and asks that service to write it
	 * to Audio63672_playlist.json. Its PLAYLIST_SAVED reply needs no handling.
	 */
	final void savePlaylist()
	{
		Intent i = new Intent("com.dorvitor.english.Audio63672.PlaylistManager.action.SAVE", null, 
				this, Audio63672_PlaylistManager.class);
		i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63672_playlist.json");
		Audio63672_PlaylistManager.setPlaylist(playlist); // cache playlist
		startService(i);
	}

	/**
	 * Started by the receivers when the player is paused; stopProgressBlink ends it.
	 */
	void startProgressBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

    //-------------------------------------
    // Activity overrides
    //-------------------------------------    
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// LifecycleTracker is told before the default handling, which may finish the activity.
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * Blinks the current time while playback is paused. It is stopped through stopProgressBlink
	 * and in onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable16(this));
	
	/**
	 * Posted by updateSeekBar while the service plays.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable10(this);
	
	/**
	 * Routes the control buttons. Play always hands the displayed playlist to the service before
	 * sending the play action for its current index, or for 0 without a playlist. Prev and next go
	 * through the service only while it holds this track list. Otherwise they just move the
	 * playlist's cursor and redraw the rows, without playing anything.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
		    		audioService.setPlaylist(playlist);
		    		audioService.refresh();

		    		Intent i = new Intent(audioService.getPlayAction());
					i.setClass(this, audioService.getClass());
					i.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(i);
					// Each play path records an analytics event.
					Analytics.sendEvent("Audio", "Play", "Audio63672");
				}
				break;
				
			case R.id.pause:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction());
					i.setClass(this, audioService.getClass());
					startService(i);
				}
				break;
				
			case R.id.stop:
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction());
					i.setClass(this, audioService.getClass());
					startService(i);
				}
				break;
				
			case R.id.prev:
				if (isPlaylistPlaying())
				{
					Intent i = new Intent(audioService.getPreviousAction());
					i.setClass(this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        		if (adapter != null)
	        		{
	        			adapter.notifyDataSetChanged();
	        		}
				}
				else
				{
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
					
				break;
				
			case R.id.next:
				if (isPlaylistPlaying())
				{
					Intent i = new Intent(audioService.getNextAction());
					i.setClass(this, audioService.getClass());
					startService(i);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        		if (adapter != null)
	        		{
	        			adapter.notifyDataSetChanged();
	        		}
				}
				else
				{
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				
			case R.id.indicator_shuffle_box:
				// Toggle shuffle mode
				PlayOrder mode = getShuffleMode();
				// Shuffle flips between the two orders and confirms with a toast.
				if (mode == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat_box:
				// Toggle repeat mode
				RepeatMode repeat = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
				// time.
				switch (repeat)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Each item's id is the list position its menu was opened on, so listOffset plus id gives the
	 * playlist index, and the group id picks the action. A handled group returns true even when a
	 * flag or a null check stopped its action. An id of -1, or an unknown group, goes to the
	 * superclass. onCreateContextMenu adds only groups 1 to 4 and 6.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean success = false;
		
        int id = item.getItemId();
        if (id != -1)
        {
            int position = listOffset + id;
            
        	switch (item.getGroupId())
        	{
        	// Track info: the item is kept in pendingItem and dialog 3 is shown. onPrepareDialog
        	// then starts the task that fetches the info.
        	case 6:
        		if (playlist != null)
        		{
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null)
        			{
        				audioItem.getType().isLiveStream();
        				pendingItem = audioItem;
        				showDialog(3);
        			}
        		}
        		success = true;
        		break;
        		
        	case 1:
        		// Ringtone, notification and alarm each act only when their flag is set, and reach
        		// setRingtoneFromTrack with the matching RingtoneManager type.
        		if (ringtoneEnabled)
        		{
        			setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
        		}
        		success = true;
        		break;

        	case 2:
        		if (notificationEnabled)
        		{
        			setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
        		}
        		success = true;
        		break;

        	case 3:
        		if (alarmEnabled)
        		{
        			setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
        		}
        		success = true;
        		break;

        	case 4:
        		// Shares the chosen row's item rather than the current track. A missing item or
        		// playlist shows a toast, and nothing is sent.
        		if (shareEnabled)
        		{
        			Intent shareIntent = null;
	        		Playlist playlist = this.playlist;
	        		if (playlist != null)
	        		{
	        			AudioItem audioItem = playlist.getItem(position);
	        			if (audioItem != null)
	        			{
	        				String trackDescription = describeTrack(audioItem);
	        				if (trackDescription.length() == 0)
	        				{
	    			    		String appName = ActionBarHelper.getTitle(this, themeId);
	    						trackDescription = getString(R.string.listening_to, new Object[]{ appName });
	        				}
	    					shareIntent = new Intent(Intent.ACTION_SEND);
	    					shareIntent.setType("text/plain");
	    					shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
	        			}
	        			else
	        			{
	        				Toast.makeText(this, 
	        						R.string.error_could_not_get_selected_item, 
	        						Toast.LENGTH_LONG).show();
	        			}
	        		}
	        		else
	        		{
	    				Toast.makeText(this, 
	    						R.string.error_no_playlist, 
	    						Toast.LENGTH_LONG).show();
	        		}
	        		
	        		if (shareIntent != null)
	        		{
                        startActivity(shareIntent);
	        		}
        		}
        		success = true;
        		break;
        		
        	// Groups 14 and 15 both play the chosen track.
        	case 14:
        		playTrack(position);
        		Analytics.sendEvent("Audio", "Play", "Audio63672");
        		success = true;
                break;

        	case 15:
        		playTrack(position);
        		Analytics.sendEvent("Audio", "Play", "Audio63672");
        		success = true;
                break;

        	// Pauses only when the service holds this track list and the position is its current
        	// item; otherwise nothing is sent.
        	case 16:
        		if ((audioService != null) && (playlist != null))
        		{
	        		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        		if (isPlaylistPlaying && (playlist != null) && playlist.isCurrentIndex(position))
	        		{
	        			// Pause the currently playing track
	        			audioService.refresh();
	        			audioService.setAutoResume(false);
	        			Intent i = new Intent(audioService.getPauseAction());
	        			i.setClass(this, audioService.getClass());
	        			startService(i);
	        		}
        		}
        		success = true;
        		break;

        	// Uses the same test as pause, then sends the stop action.
        	case 17:
        		if ((audioService != null) && (playlist != null))
        		{
	        		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        		if (isPlaylistPlaying && (playlist != null) && playlist.isCurrentIndex(position))
	        		{
	        			// Stop the currently playing track
	        			audioService.refresh();
	        			audioService.setAutoResume(false);
	        			Intent i = new Intent(audioService.getStopAction());
	        			i.setClass(this, audioService.getClass());
	        			startService(i);
	        		}
        		}
        		success = true;
                break;

        	// Restart: when the position is the current item, the service seeks to 0. With a bound
        	// cache service, the stored position for the item's URI is also reset to 0. The rows
        	// are redrawn if either step ran.
        	case 18:
        		if ((audioService != null) && (playlist != null))
        		{
            		boolean changePlayer = false;
	        		boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	        		if (isPlaylistPlaying && (playlist != null) && playlist.isCurrentIndex(position))
	        		{
	        			// Restart the currently playing track from the beginning
	        			audioService.refresh();
	        			audioService.setAutoResume(false);
	        			audioService.seekTo(0);
	        			changePlayer = true;
	        		}
        			if (audioCacheService != null)
        			{
            			audioCacheService.setPosition(playlist.getItemUri(position), 0);
            			changePlayer = true;
        			}
        			if (changePlayer)
        			{
	            		BaseAdapter adapter = (BaseAdapter)getListAdapter();
	            		if (adapter != null)
	            		{
	            			adapter.notifyDataSetChanged();
	            		}
        			}
        		}
        		success = true;
                break;

        	// Download and play, for cacheable non-live items only. With a bound cache service the
        	// download starts directly; otherwise a DOWNLOAD intent carries the URI with AUTOPLAY
        	// true.
        	case 11:
        		if (playlist != null)
        		{
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null)
        			{
        		        if (audioItem.isCacheable() && !audioItem.getType().isLiveStream())
        		        {
	    		        	if (audioCacheService != null)
	    		        	{
	    		        		audioCacheService.startDownload(audioItem.getUri(), false, true);
	    		        	}
	    		        	else
	    		        	{
	    		                Intent downloadIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
	    		        				getApplicationContext(), AudioCacheService.class);
	    		                downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
	    		                downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
	
	    		                startService(downloadIntent);
	    		        	}
	                		Analytics.sendEvent("Audio", "Play", "Audio63672");
		        		}
        			}
        		}
        		success = true;
        		break;

        	// Same as group 11, but the intent path sends AUTOPLAY false.
        	case 12:
        		if (playlist != null)
        		{
        			AudioItem audioItem = playlist.getItem(position);
        			if ((audioItem != null) && (audioItem.isCacheable() && !audioItem.getType().isLiveStream()))
        			{
	    		        if (audioCacheService != null)
	    		        {
	    		        	audioCacheService.startDownload(audioItem.getUri(), false, false);
	    		        }
	    		        else
	    		        {
	    		    		// Pre-download the selected track without starting playback
	    		            Intent downloadIntent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
	    		    				getApplicationContext(), AudioCacheService.class);
	    		            downloadIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
	    		            downloadIntent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
	
	    		            startService(downloadIntent);
	    		        }
        			}
        		}
        		success = true;
        		break;

        	case 13:
        		// Cancelling needs the bound cache service; without it nothing is sent.
        		if ((playlist != null) && (audioCacheService != null))
        		{
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null)
        			{
        				audioCacheService.cancelDownload(audioItem.getUri());
        			}
        		}
        		success = true;
        		break;

        	case 19:
        		if (playlist != null)
        		{
        			AudioItem audioItem = playlist.getItem(position);
        			if (audioItem != null)
        			{
        				// Deletes the cached file directly, or through a DELETE intent to
        				// AudioCacheService.
        				if (audioCacheService != null)
        				{
        					audioCacheService.deleteCachedFile(audioItem.getUri());
        				}
        				else
        				{
	    		            Intent deleteIntent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
	    		    				getApplicationContext(), AudioCacheService.class);
	    		            deleteIntent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
	    		
	    		            startService(deleteIntent);
        				}
        			}
        		}
        		success = true;
        		break;
        		
        	default:
        		success = super.onContextItemSelected(item);
        		break;
        	}
        }
        else
        {
        	success = super.onContextItemSelected(item);
        }
		
		return success;
	}
    
	/**
	 * True only when onCreate ran without saved state. refreshListView clears it after its one
	 * auto-play check.
	 */
	boolean needsInitialSync;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean gettingTrackInfo = false;
		
        /* Use our layout for the list */
        setContentView(R.layout.audio_list);
        
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id from the music_controls layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView)inflated.findViewById(R.id.track_title);
				if (textView != null)
				{
					try
					{
						// A parse failure keeps the layout's text color.
						textView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}

		// A layout may lack any of these buttons, so each one is wired only if found.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		View button;
		button = findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle_box);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat_box);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		
    	Analytics.initTrackers(this);

        if (themeId == -1)
        {
	        themeId = ActionBarHelper.getThemeId(this);
        }
        
    	ActionBar actionBar = getSupportActionBar();
    	if (actionBar != null)
    	{
    		ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
    		ActionBarHelper.applyTheme(this, actionBar, themeId);
    	}

        ListView lv = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(lv);
        
		backgroundView = (ImageView)findViewById(R.id.background_image);
		if (backgroundView != null)
		{
			BackgroundImageLoader.load(backgroundView, getResources(), R.drawable.audio63672_background_image);
		}
        
        // Restores what onSaveInstanceState wrote: the track-info dialog data, a pending info
        // request, the title text and the refresh flags.
        if (savedInstanceState != null)
        {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
	    	// A pending item means a track-info fetch was under way when the activity went away.
	    	gettingTrackInfo = (pendingItem != null);
	    	trackTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackYear = savedInstanceState.getString("TrackInfoYear");
	    	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        	{
        		setTrackTitle(statusText);
        	}
        	refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        needsInitialSync = (savedInstanceState == null);
        
        // Construct the playlist
        if (Audio63672_PlaylistManager.getPlaylist() == null)
        {
	        // With no cached playlist, an expandable one is loaded from Audio63672_playlist.json
	        // by Audio63672_PlaylistManager. The result comes back as PLAYLIST_LOADED, or as
	        // PLAYLIST_NOT_LOADED, which leads to a full expansion.
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63672_track_types, R.array.Audio63672_track_files);
	        if (playlistExpandable)
	        {
	        	needsRefresh = true;
			    // A saved file up to a day old is accepted only when no track-info dialog is
			    // showing or pending; otherwise maxAge is 0.
			    long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L; // 1 day in msec
	        	Intent i = new Intent("com.dorvitor.english.Audio63672.PlaylistManager.action.LOAD", null, 
						this, Audio63672_PlaylistManager.class);
				i.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63672_playlist.json");
				i.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(i);
	        }
	        else
	        {
	        	// A non-expandable playlist takes its tracks straight from the resource arrays,
	        	// and the list is filled at once.
	        	playlist = new PlaylistBuilder(this)
	        		.setId("Audio63672/playlist_470565_492409_63672")
	        		.setTracks(this, 
	        				R.array.Audio63672_track_files, 
	        				R.array.Audio63672_track_titles, 
	        				R.array.Audio63672_track_descriptions, 
	        				R.array.Audio63672_track_types)
	        		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
	        		.setPlayOrder(getShuffleMode())
	        		.setRepeatMode(getRepeatMode())
	        		.setOwner(getClass().getName())
	        		.build();
	        	refreshListView(lv);
	        }
        }
        else
        {
	        // A cached playlist outlives this activity in Audio63672_PlaylistManager. Only a fresh
	        // create recomputes expandability; after recreation, the flags read from saved state
	        // are kept.
	        boolean cacheRestored = (savedInstanceState == null);
	        if (cacheRestored)
	        {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audio63672_track_types, R.array.Audio63672_track_files);
		        needsRefresh = playlistExpandable;
	        }
        	
        	playlist = Audio63672_PlaylistManager.getPlaylist();
        	refreshListView(lv);
        	
        	// An expansion still running shows its progress again. Its end is reported to the
        	// receiver registered in onStart.
        	if (Audio63672_PlaylistManager.isExpanding(this))
            {
            	// Playlist is currently being expanded
            	showRefreshProgress();
            }
        }
   
        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleTracker.onCreate();
        ActionBarHelper.getThemeId(this);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
        	displayRotation = display.getRotation();
        }
	}

	/**
	 * Builds the menu for one row. Items use the list position as their id and the action as their
	 * group, which onContextItemSelected decodes. Nothing is added when the position is not a
	 * valid playlist index, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position))
	    {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
	    		menu.setHeaderTitle(audioItem.getTitle());
	    		menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
	    		menu.setHeaderTitle(R.string.audio_context_menu_title);
			}			
			
        	if (ringtoneEnabled && hasTelephony())
        	{
        		menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
        	}
        	if (notificationEnabled)
        	{
    			menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
        	}
        	if (alarmEnabled)
        	{
    			menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
        	}			
        	if (shareEnabled)
        	{
        		menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
        	}
	    }
	}
	
	AudioItem pendingItem;
	
	TrackInfoTask infoTask;
	
	/**
	 * Dialog 0 comes from DialogFactory. Dialog 2 is the track-info dialog, whose view is kept in
	 * trackInfoView for onPrepareDialog. Dialog 3 is an indeterminate progress dialog shown while
	 * info loads.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
    {
		Dialog dialog;
		switch (id)
        {
        case 0:
        	dialog = DialogFactory.create(this);
        	break;
        	
        case 2:
    		LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		dialog = new AlertDialog.Builder(this)
            	.setTitle(R.string.track_info_dialog_title)
            	.setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DismissClickListener2(this))
            	.setOnCancelListener(new DismissCancelListener2(this))
            	.create();
    		break;
    		
        case 3:
        	ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
	        progressDialog.setMessage(getString(R.string.getting_track_info));
	        progressDialog.setIndeterminate(true);
	        progressDialog.setOnCancelListener(new CancelTaskOnCancelListener4(this));
        	break;

        default:
        	dialog = super.onCreateDialog(id);
        	break;
        }
        
        return dialog;
    }

	/**
	 * The share intent is computed once here, so the share action uses the track known when the
	 * menu was created. The refresh item is kept only when needsRefresh is set, and a pending
	 * progress request is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled)
		{
	    	MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
			    ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
			    if (actionProvider != null)
			    {
			        actionProvider.setShareHistoryFileName("share_history.xml");
			        actionProvider.setShareIntent(createShareIntent());
			    }
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(menuInflater, menu);
		
		if (needsRefresh)
		{
			// Offer the refresh action for an expandable playlist
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		// The ticker is stopped after super.onDestroy, which does not depend on it.
		timeBlinker.stop();

		
		// Cancels any running info task and drops the service, the pending item and the background
		// image, so none is held after destruction.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;		
		this.audioService = null;
		
		if (backgroundView != null)
		{
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
        // Adds listOffset to turn the row into a playlist index; negative results are ignored.
        int actualPosition = listOffset + position;
        if (actualPosition >= 0)
        {
        	playTrack(actualPosition);
        	Analytics.sendEvent("Audio", "Play", "Audio63672");
        }
        
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Unhandled ids, and the shuffle entries, which leave success false, fall through to
	 * ActionBarHelper.handleMenuItem and then to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;
		
        switch (item.getItemId())
        {
        case R.id.stop:
        	if (audioService != null)
        	{
				Intent i = new Intent(audioService.getStopAction());
				i.setClass(this, audioService.getClass());
				startService(i);
        	}
        	success = true;
        	break;
        	
        case R.id.refresh:
			// The scroll position is saved before expanding, so refreshListView can return to it
			// when the result arrives.
			savePlaybackPosition();
            expandPlaylist();
    		Analytics.sendEvent("Audio", "Refresh", "Audio63672");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
        	success = true;
            break;
            
        case R.id.share:
            // Launch the Share intent
			Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            success = true;
            break;
			
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
        	// Repeat entries count as handled only when a playlist exists.
        	if (playlist != null)
        	{
	            setRepeatMode(RepeatMode.OFF, null);
	            success = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null)
        	{
	            setRepeatMode(RepeatMode.ONE_TRACK, null);
	            success = true;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null)
        	{
	            setRepeatMode(RepeatMode.ALL_TRACKS, null);
	            success = true;
        	}
            break;
            
        case R.id.goto_current_track:
        	AudioService audioService = this.audioService;
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
        			&& playlist.getCurrentIndex() != -1)
        	{
        		// Turns the playlist index back into a list row by subtracting listOffset.
        		getListView().setSelection(playlist.getCurrentIndex() - listOffset);
        	}
        	else
        	{
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	}
        	success = true;
        	break;
        	
        default:
        	break;
        }
        
		return success || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		
		super.onPause();
		
    	// Save playback position
    	savePlaybackPosition();

    	retainingConfig = false;
	}

    /**
     * Contents of the track-info dialog. They are shown by dialog 2, and saved and restored with
     * instance state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean showingTrackInfo;
    
    
	/**
	 * Dialog 2 copies the track-info fields into its view, dialog 3 starts the info fetch for
	 * pendingItem, and dialog 0 is prepared by DialogFactory.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
        switch (id)
        {
        case 2:
        	// The view is filled only while showingTrackInfo is set.
        	if (showingTrackInfo && (trackInfoView != null))
        	{
            	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            	if (textView != null)
            	{
	            	if ((trackTitle != null) && (trackTitle.length() > 0))
	            	{
	            		textView.setText(trackTitle);
	            	}
	            	else
	            	{
	            		// An empty title still shows a placeholder, while each later field hides
	            		// its heading, divider and value together when empty.
	            		textView.setText(getString(R.string.track_has_no_title));
	            	}
            	}

    			View headingView, lineView;
    			TextView valueView;

            	headingView = trackInfoView.findViewById(R.id.artist_heading);
            	lineView = trackInfoView.findViewById(R.id.artist_line);
            	valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackArtist != null) && (trackArtist.length() > 0))
    			{
    				if (headingView != null)
    				{
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null)
    				{
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (valueView != null)
    				{
    					valueView.setText(trackArtist);
    					valueView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
    				if (valueView != null)
    				{
    					valueView.setVisibility(View.GONE);
    				}
    			}
            	
            	headingView = trackInfoView.findViewById(R.id.album_heading);
            	lineView = trackInfoView.findViewById(R.id.album_line);
            	valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if ((trackAlbum != null) && (trackAlbum.length() > 0))
    			{
    				if (headingView != null)
    				{
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null)
    				{
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (valueView != null)
    				{
    					valueView.setText(trackAlbum);
    					valueView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
    				if (valueView != null)
    				{
    					valueView.setVisibility(View.GONE);
    				}
    			}
            	
            	headingView = trackInfoView.findViewById(R.id.year_heading);
            	lineView = trackInfoView.findViewById(R.id.year_line);
            	valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if ((trackYear != null) && (trackYear.length() > 0))
    			{
    				if (headingView != null)
    				{
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null)
    				{
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (valueView != null)
    				{
    					valueView.setText(trackYear);
    					valueView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
    				if (valueView != null)
    				{
    					valueView.setVisibility(View.GONE);
    				}
    			}
            	
            	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            	valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
    			{
    				if (headingView != null)
    				{
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null)
    				{
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (valueView != null)
    				{
    					valueView.setText(trackShoutcast);
    					valueView.setVisibility(View.VISIBLE);
    				}
    			}
    			else
    			{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
    				if (valueView != null)
    				{
    					valueView.setVisibility(View.GONE);
    				}
    			}
            	
            	headingView = trackInfoView.findViewById(R.id.description_heading);
            	lineView = trackInfoView.findViewById(R.id.description_line);
            	valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if ((trackDescription != null) && (trackDescription.length() > 0))
    			{
    				if (headingView != null)
    				{
    					headingView.setVisibility(View.VISIBLE);
    				}
    				if (lineView != null)
    				{
    					lineView.setVisibility(View.VISIBLE);
    				}
    				if (valueView != null)
    				{
    					valueView.setText(trackDescription);
    					valueView.setVisibility(View.VISIBLE);

    					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    					if (scrollView != null)
    					{
    						// The scroll view is handled by a runnable posted to it, which runs
    						// after this method has returned.
    						scrollView.post(new ScrollRunnable4(this, scrollView));
    					}
    				}
    			}
    			else
    			{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
    				if (valueView != null)
    				{
    					valueView.setVisibility(View.GONE);
    				}
    			}
			}
    		break;

        // Picks a fetch method. A live stream gets RemoteTrackInfoTask on its URI, an asset is
        // opened from the app's assets, and anything else goes to MetadataLoadTask. The running
        // task is kept in infoTask so onDestroy can cancel it.
        case 3:
        	if (pendingItem != null)
        	{
        		AudioItem tmpItem = pendingItem;
        		if (tmpItem.getType().isLiveStream())
        		{
        			pendingItem = tmpItem;
        			RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new StreamInfoCallback4(this, tmpItem));
        			infoTask = remoteTask;
        			remoteTask.execute(new String[] { tmpItem.getUri() });
        		}
        		else
	        	{
        			pendingItem = tmpItem;
        			MediaMetadataCallback6 callback = new MediaMetadataCallback6(this, tmpItem);
        			if (tmpItem.isAsset())
        			{
        				MetadataRetrieverTask retrieverTask = new MetadataRetrieverTask(callback);
        				infoTask = retrieverTask;
        				String uri = tmpItem.getUri();
        				// Asset paths get the playlist folder as a prefix when it is non-empty;
        				// folder audio and URI t1.mp3 give audio/t1.mp3.
        				String folder = (playlist != null) ? playlist.getFolder() : null;
        				if ((folder != null) && !"".equals(folder))
        				{
        					uri = folder + "/" + uri;
        				}
        	        	try
        				{
							AssetFileDescriptor afd = getAssets().openFd(uri);
							retrieverTask.execute(new AssetFileDescriptor[] { afd });
        				}
						catch (IOException e)
						{
	    		            // If the asset cannot be opened, the request is dropped and the error
	    		            // is reported through a posted runnable.
	    		            e.printStackTrace();
	    		            infoTask = null;
	    		            pendingItem = null;
	            			if (handler != null)
	            			{
	                			handler.post(new TrackInfoErrorRunnable11(this, tmpItem));
	            			}
						}
        			}
        			else
        			{
        				MetadataLoadTask loadTask = new MetadataLoadTask(callback);
        				infoTask = loadTask;
        				loadTask.execute(new String[] { tmpItem.getUri() });
        			}
	        	}
        	}
        	else
        	{
    			// Without a pending item there is nothing to fetch, so an error runnable is posted
    			// and the failure is tracked.
    			if (handler != null)
    			{
        			handler.post(new UnableToGetInfoRunnable6(this));
    			}
    			Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        	}
    		break;
    		
        case 0:
			DialogFactory.prepare(dialog);
    		break;
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is shown.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				item = submenu.findItem((getShuffleMode() == PlayOrder.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int checkedItem = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					checkedItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedItem = R.id.repeat_mode_all;
					break;
				default:
					checkedItem = R.id.repeat_mode_off;
					break;
				}

				item = submenu.findItem(checkedItem);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// LifecycleTracker hears about restarts only for expandable playlists.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		
		// Kept until onResume, which applies it to the list once and clears it.
		listState = state.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Restore scroll state
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}
	
    @Override
	public Object onRetainNonConfigurationInstance()
    {
    	retainingConfig = true;
    	
		return super.onRetainNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle state)
    {
    	// Writes the keys that onCreate reads back. The dialog's scroll offset is saved only while
    	// the track-info dialog is shown; otherwise onCreate reads the default 0.
    	super.onSaveInstanceState(state);

    	// The list's own scroll state is stored too and reapplied in onResume.
    	listState = getListView().onSaveInstanceState();
    	state.putParcelable("listState", listState);

    	if (pendingItem != null)
    	{
    		state.putParcelable("GettingTrackInfo", pendingItem);
    	}
    	
    	state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	if (showingTrackInfo && (trackInfoView != null))
    	{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
		    	trackInfoScrollY = scrollView.getScrollY();
		    	state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
    	}
    	state.putString("TrackInfoTitle", trackTitle);
    	state.putString("TrackInfoAlbum", trackAlbum);
    	state.putString("TrackInfoArtist", trackArtist);
    	state.putString("TrackInfoYear", trackYear);
    	state.putString("TrackInfoShoutcast", trackShoutcast);
    	state.putString("TrackInfoDescription", trackDescription);
    	state.putBoolean("StartProgressWhenActionReady", refreshPending);
    	state.putBoolean("NeedRefreshAction", needsRefresh);
    	state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	state.putString("StatusText", statusText);
    }
    
	/** Called when the activity is started. */
	@Override
	protected void onStart()
	{
		// Binds AudioService unless a binding exists or is pending, registers the three receivers
		// if needed, and refreshes the seek bar. onStop undoes the binding and the registrations.
		super.onStart();

		LifecycleTracker.onStart(this);
		
        // Apply the current theme
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
            Intent startIntent = new Intent("com.dorvitor.english.audio.action.START", null,
    				this,
    				AudioService.class);
            startIntent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so no receiver is registered twice.
		if (audioServiceReceiver == null)
		{
        	IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
        	intentFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	intentFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
        	intentFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvitor.english.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	audioServiceReceiver = new Audio63672$AudioServiceReceiver(this);
        	if (audioServiceReceiver != null)
        	{
	            registerReceiver(audioServiceReceiver, intentFilter);
        	}
		}

    	if (ringtoneReceiver == null)
    	{
        	IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	ringtoneReceiver = new Audio63672$SetRingtoneReceiver(this);
        	if (ringtoneReceiver != null)
        	{
	            registerReceiver(ringtoneReceiver, intentFilter);
        	}
    	}
    	
    	if (playlistManagerReceiver == null)
    	{
        	IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvitor.english.Audio63672.PlaylistManager.broadcast.ERROR");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        	playlistManagerReceiver = new Audio63672$PlaylistManagerReceiver(this);
        	if (playlistManagerReceiver != null)
        	{
	            registerReceiver(playlistManagerReceiver, intentFilter);
        	}
    	}
    	
    	// Syncs the seek bar with the service if it is already bound.
    	updateSeekBar();
    	
    	Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop, unless Audio63672_PlaylistManager is already
		// saving or expanding.
		if (playlistExpandable && !Audio63672_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (cancellableTask != null)
		{
			cancellableTask.cancel(true);
			cancellableTask = null;
		}
		
		if (serviceBound || serviceStarting)
		{
			// An active or pending binding is unbound. serviceStarting is reset too, so the next
			// onStart binds again.
			this.unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
    	if (playlistManagerReceiver != null)
    	{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
    	}
		
		// Dropping these views makes the next lookups find them again after a restart.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears refreshPending, so a stopped screen does not show progress when its menu is
		// rebuilt.
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// User is leaving to go to the home screen or another activity
	}
}
