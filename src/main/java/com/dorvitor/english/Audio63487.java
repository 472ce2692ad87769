/*
 * Audio63487 is a list screen for one playlist, played through AudioService, with playback
 * buttons, shuffle and repeat indicators, sharing, ringtone setting, cache downloads and a track
 * info dialog. onCreate either builds the playlist from resource arrays or, when it is expandable,
 * asks Audio63487_PlaylistManager to load or expand it in the background. Results come back
 * through PlaylistManagerReceiver, and the playlist object passes both ways through the manager's
 * static current playlist. onStart binds the audio service and registers three receivers, and
 * onStop saves, unbinds and unregisters, so the two must stay balanced. Shuffle and repeat modes
 * live in one shared preferences file and are pushed to both the local playlist and the service's
 * list.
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
 * Acts as its own click listener, so one onClick serves every playback button and both mode
 * indicators that onCreate wires up.
 */
public class Audio63487 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * -1 means not yet chosen. onCreate replaces it with ActionBarHelper.getThemeId, and the
	 * value is passed to ActionBarHelper for the action bar and for the fallback share title.
	 */
	int themeId = -1;

	/** Type of player used by the audio service. */
	private PlayerType playerType = PlayerType.STREAM;

	/** Used to show Toast messages. */
	private Toast toast = null;

	/**
	 * Main playlist which is displayed in onscreen list.
	 */
	Playlist playlist;

	/** Used to play audio. */
	AudioService audioService;

	/**
	 * Used to check cached files and to start or cancel downloads.
	 */
	AudioCacheService audioCacheService;

	/**
	 * True while bound to AudioService. onStop unbinds when this or bindRequested is set, then
	 * clears it.
	 */
	boolean serviceConnected = false;

	/**
	 * Set as soon as bindService is called, before the connection reports back. It stops onStart
	 * from binding twice and makes onStop unbind even when serviceConnected is still false.
	 */
	private boolean bindRequested = false;

	/** Set to true to show "Set as ringtone" option in context menu. */
	private boolean ringtoneEnabled = false;

	/** Set to true to show "Set as notification sound" option in context menu. */
	private boolean notificationEnabled = false;

	/** Set to true to show "Set as alarm sound" option in context menu. */
	private boolean alarmEnabled = false;

	/** Set to true to show "Share" option in context menu. */
	private boolean shareEnabled = true;

	/** Set to true to show the share action in the options menu. */
	private boolean shareActionVisible = true;

	/**
	 * Set when the activity hands off state for a configuration change, and cleared again in
	 * onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private CacheSyncTask21 cacheTask;

	/**
	 * Posts work to the UI thread.
	 */
	private final Handler handler = new Handler();

	boolean cacheServiceBound;

	/**
	 * Given to bindService in onStart and playTrack and to unbindService in onStop; the same
	 * instance is needed for both so the unbind matches the bind.
	 */
	private ServiceConnection playerConnection = new Audio63487PlayerConnection(this);

	private ServiceConnection cacheConnection = new Audio63487CacheConnection(this);

	/**
	 * Builds the share text for one item. For example, title "Song", artist "A" and year "1999"
	 * give "Song (A, 1999)", and an album joins the same way: "Song (A, B, 1999)". Without a title
	 * the location is used alone. A non-empty result goes through the listening_to format string;
	 * a null item gives an empty string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label;

		if (item == null)
		{
			label = "";
		}
		else
		{
			label = item.getTitle();

			if (label == null || label.length() <= 0)
			{
				label = item.getUri();

				if (label == null || label.length() <= 0)
				{
					label = "";
				}
				else
				{
					// A title that is null or empty falls back to the location, and a missing
					// location leaves the label empty.
					label = item.getUri();
				}
			}
			else
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of artist, album or year is
				// present. For example, album "B" alone gives "Song (B)", and year "1999" alone
				// gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear)
				{
					label += " (";

					if (hasArtist)
					{
						label += artist;

						if (hasAlbum)
						{
							label += ", " + album;
						}

						if (hasYear)
						{
							label += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						label += album;

						if (hasYear)
						{
							label += ", " + year;
						}
					}
					else if (hasYear)
					{
						label += year;
					}

					label += ")";
				}

				// Items that ask for their location to be shared get it appended after a space,
				// e.g. "Song (A) " followed by the location.
				if (item.shouldShareUri())
				{
					if (label.length() > 0)
					{
						label += " ";
					}

					label += item.getUri();
				}
			}
		}

		// An empty label gives an empty string rather than a bare listening_to sentence, which
		// lets callers substitute the app title.
		return (label.length() == 0) ? "" : getString(R.string.listening_to, label);
	}

	/**
	 * Ids given to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_EULA = 0;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/** Handles clicks on the playback controls and mode indicators. */
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				// Play hands the local playlist to the service before starting it, so pressing
				// play switches playback to this screen's list at its selected track, or at track
				// 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio63487.this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.sendEvent("Audio", "Play", "Audio63487");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop go to the service as intents; the resulting state comes back
					// through AudioServiceReceiver.
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio63487.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio63487.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// A true result implies audioService is set. The service then steps the track;
				// otherwise only the local selection moves and the rows are redrawn, with no
				// playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, Audio63487.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio63487.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio63487.this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Same split as for previous; the local step is marked as a manual advance.
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter)getListAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio63487.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any order other than SEQUENTIAL counts as shuffle on, so a click turns it off.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode repeatMode = getRepeatMode();

				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Started by startProgressBlink while paused, and stopped by stopProgressBlink and onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new Audio63487BlinkRunnable(this));

	private ImageView backgroundImage;

	/** Used to update progress bar to reflect position within track. */
	SeekBar seekBar;

	/**
	 * Posted on the seek bar one second later whenever updateSeekBar finds the track playing.
	 */
	Runnable seekRunnable = new Audio63487ProgressRunnable(this);

	/**
	 * Looked up lazily by setTrackTitle. It is cleared in onStop and by playTrack, and
	 * updateSeekBar reads null as a sign that the title still needs setting.
	 */
	private TextView trackTitleView;

	TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Refresh item of the options menu, or null before the menu exists or when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * A spinner request made while refreshMenuItem was null. onCreateOptionsMenu replays it, and
	 * it is kept across recreation.
	 */
	private boolean refreshPending;

	/**
	 * Content view of the track info dialog.
	 */
	private View trackInfoView;

	/**
	 * Last text given to setTrackTitle; the service receiver compares it with the no_track text,
	 * and it is saved in onSaveInstanceState.
	 */
	String statusText;

	/**
	 * Play and pause buttons are looked up on first use; updatePlayPauseButtons keeps exactly one
	 * of them visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String name;

		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			name = this.getString(R.string.alarm_sound);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = this.getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_RINGTONE:
			name = this.getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Set track at specified index as ringtone.
	 * @param index Index of track in selected playlist.
	 * @param ringtoneType Type of alert to set; valid values are 1 (ringtone),
	 * 		2 (notification sound) and 4 (alarm sound).
	 */
	private void setAsRingtone(int index, int ringtoneType)
	{
		// The ringtone service needs mounted external storage; without it only a toast is shown.
		boolean sdCardReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (sdCardReady)
		{
			AudioItem item = null;

			if (playlist != null)
			{
				// An out-of-range index leaves item null, which is reported as an unreadable
				// selection below.
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
			}
			else
			{
				Toast.makeText(
						Audio63487.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (item == null)
			{
				Toast.makeText(
						Audio63487.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Live streams cannot become a sound, whatever the type asked for.
			if (item.getType().isLiveStream())
			{
				Toast.makeText(Audio63487.this,
						getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
						Toast.LENGTH_LONG).show();
			}
			else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(Audio63487.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				// The service does the work in the background, and its result broadcasts reach
				// SetRingtoneReceiver. playlist cannot be null here, because that case returned
				// above.
				Intent intent = new Intent(Audio63487.this, SetRingtoneService.class);
				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		}
		else
		{
			Toast.makeText(
					Audio63487.this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Added to a list row position to get a playlist index, and subtracted when selecting the
	 * current track in the list.
	 */
	private int listOffset;

	final void setTrackTitle(String title)
	{
		// Stored before the view lookup, so the title survives into saved state even when the view
		// is missing.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	void setCurrentTimeText(String time)
	{
		// Looked up on first use; the seek bar, blink and receivers all write through here.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private static boolean autoplayEnabled = true;

	/**
	 * True when the resource track lists must be fetched and expanded in the background. It makes
	 * onStop save the playlist and is kept across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;

	/**
	 * Makes sure list uses correct adapter depending on playlist state.
	 * @param listView Current activity's ListView object.
	 */
	void refreshListAdapter(ListView listView)
	{
		if (listView != null)
		{
			// The first call creates the PlaylistAdapter, and later calls keep that adapter and
			// swap in the current playlist.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(Audio63487.this,
						playlist,
						R.layout.audio_list_row_audio63487));
			}
			else
			{
				// Assumes the adapter set here is a PlaylistAdapter, which holds because only this
				// method sets it.
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the position saveListPosition stored, defaulting to the top row with no
			// offset (0, 0).
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				int listIndex = 0;
				int listTop = 0;

				listIndex = prefs.getInt(LIST_INDEX, 0);
				listTop = prefs.getInt(LIST_TOP, 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			// Autoplay is checked once per fresh start, and only when both the playlist and the
			// service exist; until then firstLoad stays true and a later call tries again. Track 0
			// starts when the service is idle and is not already using this playlist.
			if (firstLoad && playlist != null && audioService != null)
			{
				boolean serviceUsingThisPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isIdle()
						&& !serviceUsingThisPlaylist)
				{
					playTrack(0);
				}

				firstLoad = false;
			}
		}
	}

	/**
	 * True if the audio cache service has a cached file for the given location.
	 */
	boolean isFileCached(String location)
	{
		// Short-circuits so getFilePath is only called with a bound cache service and a non-empty
		// location.
		return audioCacheService != null && location != null && location.length() > 0
				&& new File(audioCacheService.getFilePath(location)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the track the
	 * service is currently using selected.
	 */
	void updateServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldList = audioService.getPlaylist();

			// A service with no playlist yet gets the new one as is, with no index or state
			// copied.
			if (oldList != null)
			{

				// When the service already holds this activity's own playlist object, the index
				// step is skipped and only the state is copied.
				if (oldList != playlist)
				{
					// A service busy with some other playlist is left alone; the new list is not
					// handed over.
					if (!oldList.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Keep the service's index only while it points at the item the service is
					// playing in the new list. Otherwise look the current item up in the new list,
					// first as an item, then by its location; -1 means no match. An invalid index
					// leaves the new list's selection unchanged.
					int index = oldList.getCurrentIndex();

					if (!newPlaylist.isValidIndex(index) ||
							!AudioItem.isSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							// Try item first, then its location.
							index = newPlaylist.indexOf(item);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's state, so it reports paused or playing the same
				// way the service does.
				newPlaylist.setPlayerState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	final void savePlaylist()
	{
		// Have the playlist manager save the playlist in the background.
		Intent intent = new Intent("com.dorvitor.english.Audio63487.PlaylistManager.action.SAVE",
				null, this, Audio63487_PlaylistManager.class);
		// Same file name that onCreate loads from and expandPlaylist saves to.
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63487_playlist.json");

		// Make sure service can access same playlist as this activity.
		Audio63487_PlaylistManager.setCurrentPlaylist(playlist);
		// Started only after the static playlist is set, since the intent carries just the file
		// name.
		startService(intent);
	}

	private void updateShuffleIndicator(PlayOrder shuffleMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (indicator != null)
		{
			// Any order without its own icon shows the shuffle-off icon.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Get shuffle setting from shared preferences; if not available, try
	 * to get it from current playlist; if not available there, try to get
	 * it from audio service.
	 * @return Play order for playlist or AudioService.
	 */
	final PlayOrder getShuffleMode()
	{
		PlayOrder shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			// The preference defaults to SEQUENTIAL, so the result is never null while preferences
			// exist. The playlist and service fallbacks below apply only if getSharedPreferences
			// returns null. A stored name that is not a PlayOrder constant makes valueOf throw.
			shuffleMode = PlayOrder.valueOf(
					prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getPlayOrder();
			}
			else
			{
				shuffleMode = PlayOrder.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	PlaylistLoader playlistLoader;

	/**
	 * Set shuffle mode in playlist and/or audio service; save to preferences.
	 * @param shuffleMode Play order to use.
	 * @param toastMessage String to show in toast message; pass null or empty
	 * 	  string to disable toast.
	 */
	private void setShuffleMode(PlayOrder shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			// Choosing SHUFFLE reshuffles the local list each time, even when shuffle was already
			// on.
			playlist.setPlayOrder(shuffleMode);

			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = null;

		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null)
		{
			serviceList.setPlayOrder(shuffleMode);

			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				// The service's list is shuffled only when it does not match the local playlist,
				// or there is none, so a matching list is not shuffled again here.
				boolean differentPlaylist = (playlist != null) ? !serviceList.isSamePlaylist(playlist) : true;

				if (differentPlaylist)
				{
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save mode to preferences.
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored under PLAYLIST_MODE in the file getShuffleMode reads, so later loads and
				// expansions reapply this order.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/** Shows the stored shuffle and repeat modes in their indicators. */
	void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Same precedence as getShuffleMode: the stored REPEAT_MODE, defaulting to OFF, wins whenever
	 * preferences are available.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		// Unlike shuffle, repeat is set on the service itself rather than on the service's
		// playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		// Save mode to preferences.
		SharedPreferences prefs =
			getSharedPreferences(
					"com.dorvitor.english.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// Stored under REPEAT_MODE, which getRepeatMode reads and the playlist receiver
				// reapplies to each new list.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Made once with empty text; later calls only change the text and show it again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying)
	{
		// Playing counts only for this screen's playlist; while the service plays another list,
		// the play button stays shown.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist. Callers rely on a true result to use audioService without a null check.
	 */
	final boolean isPlayingThisPlaylist()
	{
		boolean playing = false;

		if (audioService != null && playlist != null)
		{
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Selects the track at a playlist index and starts the service on it, binding first if needed.
	 */
	void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		// Reads the item through the list adapter, so the adapter must already be set and the
		// position must be valid for it.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(),
						null, Audio63487.this, audioService.getClass());
				// The service starts at this index of the list it was just given.
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
				startService(intent);
				// Forgets the title view, so the next updateSeekBar looks it up again and sets the
				// new title.
				trackTitleView = null;

				// Not yet bound: bind with the same play intent and mark bindRequested so onStop
				// unbinds and onStart does not bind again. Already bound: refresh the seek bar
				// now.
				if (!serviceConnected)
				{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/** Stops the blinking of the current time and makes it visible. */
	void stopProgressBlink()
	{
		// Does nothing until the time view is known. Otherwise it also forces the time visible in
		// case the blink stopped on its hidden phase.
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/** Starts the blinking of the current time. */
	void startProgressBlink()
	{
		if (timeBlinker != null)
		{
			timeBlinker.start();
		}
	}

	/** Moves the seek bar and current time back to the start. */
	void resetSeekBar()
	{
		// Looked up again when onStop has cleared it.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Saved across recreation; when set, onCreate accepts a saved playlist of any age.
	 */
	boolean showingTrackInfo;

	private int rotation = -1;

	/**
	 * Keys for the values onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * True until the list has been filled for the first time after a fresh
	 * start, so the audio service's autoplay settings are checked only once.
	 */
	boolean firstLoad;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * The running track info fetch; cancelled in onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown and
	 * kept across recreation, and on restore its presence counts as a pending request.
	 */
	AudioItem pendingInfoItem;

	/**
	 * The info dialog shows each of these fields; a null or empty field hides its heading, line
	 * and text. All are kept across recreation.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it, and
	 * onStop unregisters it and sets it back to null.
	 */
	private Audio63487$AudioServiceReceiver audioServiceReceiver;

	private Audio63487$SetRingtoneReceiver setRingtoneReceiver;

	private Audio63487$PlaylistManagerReceiver playlistManagerReceiver;

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			// Removing the action view brings back the plain refresh item.
			refreshMenuItem.setActionView(null);
		}

		// Also drops a pending request, so a spinner asked for before the menu existed is not
		// shown later.
		refreshPending = false;
	}

	final void updateSeekBar()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// Until the track is prepared, duration and position are unknown, so the bar only
				// sits at 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();

					// -1 means unknown and is shown as 0:00; for example, 75000 goes straight to
					// the bar and to the time text.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Only a playing track keeps the bar moving, through seekRunnable one second
					// later.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener is set on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener11(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Service is not using this playlist; disable seek bar.
				seekBar.setEnabled(false);
			}
		}
	}

	int trackInfoScrollY;

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Intent createShareIntent()
	{
		String message = "";

		// A prepared track is described by the service's now-playing text, skipping the no_track
		// placeholder, plus its location if the item asks for that.
		if (audioService != null && audioService.isPrepared())
		{
			String title = audioService.getNowPlayingText();

			if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track)))
			{
				message = getString(R.string.listening_to, title);
			}

			AudioItem trackItem = audioService.getCurrentItem();

			if (trackItem != null && trackItem.shouldShareUri())
			{
				if (message.length() > 0)
				{
					message += " ";
				}

				message += trackItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			// Without a prepared track the playlist's selected item is described instead; an index
			// of -1 means nothing is selected.
			message = buildTrackLabel(playlist.getCurrentItem());
		}

		if (message.length() == 0)
		{
			// With nothing else to say, the message names the app title instead.
			message = getString(R.string.listening_to,
					ActionBarHelper.getTitle(this, themeId));
		}

		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_TEXT, message);
		return share;
	}

	/** Run a service to fetch a new version of the list. */
	final void expandPlaylist()
	{
		// Have the playlist manager expand the list in the background.
		Intent intent = new Intent("com.dorvitor.english.Audio63487.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63487_PlaylistManager.class);

		// Built with the fixed id and stored modes but no tracks; the track lists reach the
		// manager as resource ids in the intent.
		Playlist newPlaylist = new PlaylistBuilder(this)
				.setId("Audio63487/playlist_470565_492409_63487")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

		if (newPlaylist != null)
		{
			// Make sure service can access same playlist as this activity.
			Audio63487_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63487_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63487_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63487_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63487_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63487_playlist.json");
			// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED
			// handler does not call savePlaylist.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner is hidden again when PLAYLIST_EXPANDED or an expand error arrives.
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();

			// With no new list, the list is redrawn with whatever playlist already exists.
			refreshListAdapter(getListView());
		}
	}

	private void showRefreshProgress()
	{
		// Shows the spinner now if the refresh item exists, or remembers the request for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				// The share intent is built once, when the menu is created, from the track at that
				// moment.
				ShareActionProvider share = (ShareActionProvider) shareItem.getActionProvider();

				if (share != null)
				{
					share.setShareHistoryFileName("share_history.xml");
					share.setShareIntent(this.createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(menuInflater, menu);

		// Only expandable playlists keep the refresh item, and a spinner requested earlier is
		// replayed now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Create resources that won't be affected by screen orientation.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ids from their own layout, which the
			// lookups below rely on.
			stub.setInflatedId(View.NO_ID);
			View inflated = null;
			inflated = stub.inflate();

			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView =
					(TextView) inflated.findViewById(R.id.track_title);

				if (textView != null)
				{
					try
					{
						// A parse failure leaves the title's default color.
						textView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
					}
				}
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View shuffleIndicator =
			findViewById(R.id.indicator_shuffle_box);

		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		View repeatIndicator =
			findViewById(R.id.indicator_repeat_box);

		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		// Chosen only once; onStart and the share fallback reuse the same theme.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null)
		{
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63487_background_image);
		}

		boolean infoRequested;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A pending info item counts as a request; otherwise the showing flag decides.
			infoRequested = pendingInfoItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);

			if (statusText != null)
			{
				// Puts the saved title back at once, before the service reports anything.
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		else
		{
			infoRequested = false;
		}

		// Only a fresh start may trigger autoplay in refreshListAdapter.
		firstLoad = (savedInstanceState == null);

		// If the manager is already loading, its broadcast will deliver the playlist, so only the
		// flags and spinner are restored. Otherwise this decides how to get the playlist.
		if (!Audio63487_PlaylistManager.isLoading(this))
		{
			// Check to find out if playlist is expandable.
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio63487_track_types,
					R.array.Audio63487_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				long maxAge = 0;

				// Accept a saved playlist of any age while track info is pending.
				if (!showingTrackInfo && !infoRequested)
				{
					// Otherwise the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
					maxAge = 86400000L;
				}

				// Have the playlist manager load the saved playlist in the background.
				Intent intent = new Intent("com.dorvitor.english.Audio63487.PlaylistManager.action.LOAD",
						null, this, Audio63487_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63487_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives through PlaylistManagerReceiver,
				// the latter leading to expandPlaylist.
				startService(intent);
			}
			else
			{
				// Playlist is not expandable; build it from resources.
				playlist = new PlaylistBuilder(this)
						.setId("Audio63487/playlist_470565_492409_63487")
						.setTracks(this,
								R.array.Audio63487_track_files,
								R.array.Audio63487_track_titles,
								R.array.Audio63487_track_descriptions,
								R.array.Audio63487_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();

				// Update list adapter so it displays track now playing with correct highlighting.
				refreshListAdapter(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// After recreation the flags already came from saved state, so they are worked out
				// again only on a fresh start.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio63487_track_types, R.array.Audio63487_track_files);
			}

			if (Audio63487_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys control music volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			rotation = display.getRotation();
		}
	}

	private static final String STATUS_TEXT = "StatusText";

	boolean blinkHidden = false;

	/** Called when activity is first visible. */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only once per start; the flag stays set until onStop unbinds.
		if (!serviceConnected && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

			// Connect to service so it can handle playback.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Start receiving track and playback state changes from audio service.
		if (audioServiceReceiver == null)
		{
			// The filter covers every action AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63487$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Start receiving messages from ringtone service.
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63487$SetRingtoneReceiver(this);

			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Start receiving loading, saving and expanding updates from playlist manager.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63487$PlaylistManagerReceiver(this);

			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// While the service is not yet connected this just disables the bar.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	private static final String LIST_INDEX = "listIndex";

	private static final String LIST_TOP = "listTop";

	/** Called when activity becomes visible. */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Applies the restored scroll state once, after the list exists.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	/** Called when another activity is about to be resumed. */
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		super.onPause();
		// The scroll position is saved each time the screen leaves the foreground, and
		// refreshListAdapter restores it.
		saveListPosition();
		retainingConfig = false;
	}

	private void saveListPosition()
	{
		// Save scroll position in preferences.
		int listIndex = getListView().getFirstVisiblePosition();
		// Get top of first item in visible window, so it can be restored if needed
		View topItem = getListView().getChildAt(0);
		// Pixel offset of the first visible row, so a row that was partly scrolled returns to the
		// same spot; 0 for an empty list.
		int listTop = (topItem == null) ? 0 : topItem.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putInt(LIST_INDEX, listIndex);
				editor.putInt(LIST_TOP, listTop);

				if (playlist != null)
				{
					// Also records the playlist's player state and current index.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/** Called when activity is no longer visible. */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving, so two saves of the same file do not
		// overlap.
		if (playlistExpandable && !Audio63487_PlaylistManager.isSaving(this))
		{
			// Save changes to JSON file.
			savePlaylist();
		}

		// Cancel cache sync task, if any.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind was requested, then clears both flags so onStart binds
		// again.
		if (serviceConnected || bindRequested)
		{
			unbindService(playerConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Views are looked up again after restart, and any spinner is removed because the menu may
		// be rebuilt.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	/** Called when activity is destroyed. */
	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		// The blink is stopped so nothing keeps running against a destroyed activity.
		timeBlinker.stop();


		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		// Dropped so a destroyed activity no longer refers to the service.
		this.audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/** Called when user selects an item in list. */
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id)
	{
		int index = listOffset + position;

		// Adds listOffset to turn the row into a playlist index; negative results are ignored.
		if (index >= 0)
		{
			playTrack(index);

			Analytics.sendEvent("Audio", "Play", "Audio63487");
		}

		super.onListItemClick(list, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
						null, Audio63487.this, audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;

		case R.id.refresh:
			// Saving the position first lets refreshListAdapter restore it once PLAYLIST_EXPANDED
			// arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63487");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;

		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			// Shuffle items leave handled false, so the item also reaches
			// ActionBarHelper.handleMenuItem and super.
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items take effect, and count as handled, only when a playlist exists.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			// A true isPlayingThisPlaylist guarantees the service exists; the service's index is
			// turned back into a row by subtracting listOffset.
			if (isPlayingThisPlaylist() && audioService.getPlaylist().getCurrentIndex() != -1)
			{
				getListView().setSelection(audioService.getPlaylist().getCurrentIndex() - listOffset);
			}
			else
			{
				Toast.makeText(Audio63487.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		default:
			break;
		}

		// Items not handled here go to the shared action bar helper, then to the base class.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list is ready to take it.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	private static final String LIST_STATE = "listState";

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Kept in the field as well as the bundle.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingInfoItem);
		}

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The dialog's scroll offset is saved only while it is showing; onPrepareDialog scrolls
		// back to it.
		if (this.showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenu != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();

			if (shuffleModeSubMenu != null)
			{
				// Checks the submenu option that matches the stored order.
				MenuItem selectedOption = shuffleModeSubMenu.findItem(
						(getShuffleMode() == PlayOrder.SEQUENTIAL) ?
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (selectedOption != null)
				{
					selectedOption.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenu != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();

			if (repeatModeSubMenu != null)
			{
				RepeatMode repeatMode = this.getRepeatMode();
				// Any mode without its own option checks the off option.
				int idToUse = -1;

				switch (repeatMode)
				{
				case OFF:
					idToUse = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					idToUse = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					idToUse = R.id.repeat_mode_all;
					break;

				default:
					idToUse = R.id.repeat_mode_off;
					break;
				}

				MenuItem selectedOption = repeatModeSubMenu.findItem(idToUse);

				if (selectedOption != null)
				{
					selectedOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case DIALOG_EULA:
			dialog = DialogFactory.create(this);
			break;

		case DIALOG_TRACK_INFO:
			LayoutInflater inflater =
				LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new
					AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new Audio63487ClickListener(this))
				.setOnCancelListener(new Audio63487CancelListener(this));
			dialog = builder.create();
			break;

		// Getting track info.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog goes to Audio63487CancelTaskListener.
			progressDialog.setOnCancelListener(new Audio63487CancelTaskListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Refilled every time the dialog is shown, from the trackInfo fields.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each optional field shows its heading, line and text together, or hides all
				// three.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
					(TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out.
							scrollView.post(new ScrollToPositionTask13(this, scrollView));
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// The fetch starts when the progress dialog is prepared; the listener receives the
			// item it belongs to.
			AudioItem forTask = pendingInfoItem;

			if (forTask != null)
			{
				// Live streams are queried remotely by their location.
				if (forTask.getType().isLiveStream())
				{
					pendingInfoItem = forTask;
					Audio63487StationInfoListener listener = new Audio63487StationInfoListener(this, forTask);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					infoTask = task;
					task.execute(forTask.getUri());
				}
				else
				{
					pendingInfoItem = forTask;
					Audio63487MetadataListener listener = new Audio63487MetadataListener(this, forTask);

					// Bundled assets are read through a file descriptor from the app's assets.
					if (forTask.isAsset())
					{
						MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
						infoTask = task;

						try
						{
							String fileName = forTask.getUri();

							String folderName = playlist != null ? playlist.getFolder() : null;

							// The playlist's folder, if any, prefixes the name: folder "tracks"
							// and file "a.mp3" open "tracks/a.mp3".
							if (folderName != null && !"".equals(folderName))
							{
								fileName = folderName + "/" + fileName;
							}

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							task.execute(afd);
						}
						catch (IOException e)
						{
							// A missing asset clears the pending fetch, and the error is reported
							// from a posted runnable.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;

							if (handler != null)
							{
								handler.post(new Audio63487ErrorInfoRunnable(this, forTask));
							}
						}
					}
					else
					{
						// Other files are read by location.
						MetadataLoadTask task =
							new MetadataLoadTask(listener);
						infoTask = task;
						task.execute(forTask.getUri());
					}
				}
			}
			else
			{
				if (handler != null)
				{
					// No item to query: a toast is posted and the failure is logged as an
					// analytics event.
					handler.post(new Audio63487TrackInfoToast(this));
				}

				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_EULA)
		{
			DialogFactory.prepare(dialog);
		}
	}

	/** Called when screen is active (or visible) again. */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists report the restart to LifecycleTracker.
		if (playlistExpandable)
		{
			LifecycleTracker.onRestart();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that the activity is being kept for a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null)
		{
		}
	}

	/**
	 * Builds the context menu shown for a list item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Menu item ids carry the list row, and group ids carry the action; onContextItemSelected
		// adds listOffset back.
		int index = info.position + listOffset;
		Playlist list = playlist;
		AudioItem item = null;

		if (list != null && list.isValidIndex(index))
		{
			item = list.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the row has an item.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, info.position,
						Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs hasTelephony; the other entries need only their
			// flags.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, info.position,
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, info.position,
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, info.position,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, info.position,
						Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Group ids that select the context menu action.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;

	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = 2;

	private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = 3;

	private static final int CONTEXT_MENU_GROUP_SHARE = 4;

	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

	private static final int CONTEXT_MENU_GROUP_SCHEDULE_DOWNLOAD = 12;

	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;

	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;

	private static final int CONTEXT_MENU_GROUP_RESUME_NOW = 15;

	private static final int CONTEXT_MENU_GROUP_PAUSE_NOW = 16;

	private static final int CONTEXT_MENU_GROUP_STOP_NOW = 17;

	private static final int CONTEXT_MENU_GROUP_RESTART = 18;

	private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		// Ignore items without a valid ID.
		int menuItemId = menuItem.getItemId();

		// An id of -1 carries no row, so the base class handles it.
		if (menuItemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		// Turns the row in the item id back into a playlist index.
		int index = listOffset + menuItemId;
		boolean handled = true;

		switch (menuItem.getGroupId())
		{
			case CONTEXT_MENU_GROUP_SET_RINGTONE:
				// Each flag is checked again, so a disabled action does nothing even if its item
				// is selected.
				if (ringtoneEnabled)
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
				if (alarmEnabled)
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem item = playlist.getItem(index);

						if (item != null)
						{
							String message = buildTrackLabel(item);
							// An empty label falls back to the app title, as in createShareIntent.
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(
									Audio63487.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(
								Audio63487.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(index);

					if (item != null)
					{
						item.getType().isLiveStream();
						// The info dialog starts the fetch for this item when it is prepared.
						pendingInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem file = playlist.getItem(index);

					// Only cacheable items that are not live streams are downloaded.
					if (file != null && file.isCacheable() && !file.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							// Uses the bound cache service directly, or else sends the same
							// request as an intent.
							audioCacheService.startDownload(file.getUri(), false, true);
						}
						else
						{
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", file.getUri());
							// AUTOPLAY true plays once downloaded; the scheduled download below
							// passes false.
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}

						Analytics.sendEvent("Audio", "Play", "Audio63487");
					}
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_SCHEDULE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem file = playlist.getItem(index);

					if (file != null && file.isCacheable() && !file.getType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(file.getUri(), false, false);
						}
						else
						{
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", file.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem file = playlist.getItem(index);

					if (file != null)
					{
						audioCacheService.cancelDownload(file.getUri());
					}
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_PLAY_NOW:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63487");
				handled = true;
				break;

			case CONTEXT_MENU_GROUP_RESUME_NOW:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63487");
				handled = true;
				break;

			case CONTEXT_MENU_GROUP_PAUSE_NOW:
				// Pause and stop act only on the current track of the list the service is playing.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.refresh();
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio63487.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_STOP_NOW:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.refresh();
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio63487.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_RESTART:
				if (audioService != null && playlist != null)
				{
					boolean playlistChanged = false;

					// Restarting the playing track seeks the service to 0 and clears its saved
					// position. Another track only has its saved position cleared, which needs the
					// cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getItemUri(index), 0);
						}

						playlistChanged = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getItemUri(index), 0);
						playlistChanged = true;
					}

					// Redraws the rows so any change in saved position shows.
					if (playlistChanged)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				handled = true;
				break;

			case CONTEXT_MENU_GROUP_DELETE_FILE:
				if (playlist != null)
				{
					AudioItem file = playlist.getItem(index);

					if (file != null)
					{
						if (audioCacheService != null)
						{
							// Deletes through the bound cache service, or else by intent.
							audioCacheService.deleteFile(file.getUri());
						}
						else
						{
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", file.getUri());
							startService(intent);
						}
					}
				}

				handled = true;
				break;

			default:
				// Unknown groups fall through to the base class.
				handled = super.onContextItemSelected(menuItem);
				break;
		}

		return handled;
	}
}
