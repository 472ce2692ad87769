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
 * Lists the tracks of a playlist and controls their playback.
 */
public class Audio63675 extends SherlockListActivity implements View.OnClickListener {

	/* Private constants */

	/**
	 * Used to identify the context menu item for setting as ringtone.
	 */
	private static final int MENU_GRP_RINGTONE = 1;

	/**
	 * Used to identify the context menu item for setting as notification sound.
	 */
	private static final int MENU_GRP_NOTIFICATION_SOUND = 2;

	/**
	 * Used to identify the context menu item for setting as alarm sound.
	 */
	private static final int MENU_GRP_ALARM_SOUND = 3;

	/**
	 * Used to identify the context menu item for sharing the track.
	 */
	private static final int MENU_GRP_SHARE = 4;

	/**
	 * Used to identify the context menu item for track info.
	 */
	private static final int MENU_GRP_TRACK_INFO = 6;

	/**
	 * Used to identify the context menu item for downloading and playing the
	 * track.
	 */
	private static final int MENU_GRP_DOWNLOAD_AND_PLAY = 11;

	/**
	 * Used to identify the context menu item for downloading the track.
	 */
	private static final int MENU_GRP_DOWNLOAD = 12;

	/**
	 * Used to identify the context menu item for the cached download of the track.
	 */
	private static final int MENU_GRP_DELETE_DOWNLOAD = 13;

	/**
	 * Used to identify the context menu item for playing the selected item.
	 */
	private static final int MENU_GRP_PLAY = 14;

	/**
	 * Used to identify the context menu item for playing the selected item.
	 */
	private static final int MENU_GRP_PLAY_CONTINUOUS = 15;

	/**
	 * Used to identify the context menu item for pausing the selected item.
	 */
	private static final int MENU_GRP_PAUSE = 16;

	/**
	 * Used to identify the context menu item for stopping the selected item.
	 */
	private static final int MENU_GRP_STOP = 17;
	
	/**
	 * Used to identify the context menu item for resetting the track's saved position. 
	 */
	private static final int MENU_GRP_REMOVE_BOOKMARKS = 18;

    /**
     * Used to identify the context menu item for removing an item's download.
     */
    private static final int MENU_GRP_REMOVE_DOWNLOAD = 19;

	/**
	 * The name of the key in the shared preferences used to identify the index
	 * of the item at or above the top of the visible part of the list.
	 */
	private static final String KEY_LIST_POSITION = "listIndex";

	/**
	 * The name of the key in the shared preferences used to identify the top
	 * position of the first visible item in the list.
	 */
	private static final String KEY_LIST_TOP = "listTop";

	/**
	 * The name of the key in the shared preferences used to identify the state
	 * of the player (as a <code>PlayerState</code> enumeration item).
	 */
	private static final String KEY_PLAYER_STATE = "playerState";

	/**
	 * The name of the key in the shared preferences used to identify the track
	 * that was playing.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Shared by every instance of this activity because it is static.
	 */
	private static boolean firstLaunch = true;

	/* Private data */

	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info dialog. It is saved with the instance state so the
	 * dialog reopens at the same place after the activity is recreated.
	 */
	int trackInfoScrollY;
	
	/**
	 * Fields shown by the track info dialog. A null or empty field hides its heading, line and
	 * text in onPrepareDialog. All six survive recreation through the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is absent. The
	 * receivers compare it with the no_track string before blanking the title.
	 */
	String statusText;

	/**
	 * The item whose track info is being retrieved. May be <code>null</code>.
	 */
	AudioItem pendingTrackItem;

	private boolean retainingConfiguration;

	/**
	 * The underlying playlist holding all the tracks. May be <code>null</code>
	 * if it hasn't loaded yet.
	 */
	Playlist playlist;

	/**
	 * The object responsible for controlling the audio player. May be
	 * <code>null</code> if the service isn't connected.
	 */
	AudioService audioService;

	boolean cacheServiceBound;

	/**
	 * May be null. Cache actions then either send an intent to AudioCacheService or do nothing,
	 * depending on the action.
	 */
	AudioCacheService audioCacheService;

	/**
	 * -1 means not yet resolved. onCreate resolves it once per instance.
	 */
	int themeId = -1;

	/**
	 * The task for getting the track information.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A background task cancelled when the activity stops. May be <code>null</code>.
	 */
	CacheSyncTask13 backgroundTask;

	PlaylistLoader pendingAction;

	/**
	 * The play and pause buttons. May be <code>null</code>.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * The seek bar showing the current progress. Cleared in onStop. May be
	 * <code>null</code> if it is not shown.
	 */
	SeekBar seekBar;

	/* Public data */

	/**
	 * Whether the context menu offers setting a track as the ringtone.
	 */
	private boolean ringtoneAllowed = false;

	/**
	 * Whether the context menu offers setting a track as the notification sound.
	 */
	private boolean notificationSoundAllowed = false;

	/**
	 * Whether the context menu offers setting a track as the alarm sound.
	 */
	private boolean alarmSoundAllowed = false;

	/**
	 * Whether the app can perform sharing.
	 */
	private boolean shareAllowed = true;

	/**
	 * Whether the share menu is enabled.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * The task responsible for ticking every second to show the current
	 * position in the audio player.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkIndicatorTask5(this));

	/**
	 * Posted on the seek bar with a one-second delay by updateSeekBar.
	 */
	Runnable progressUpdater = new ProgressUpdateTask9(this);

	/**
	 * Identifier for the dialog that shows the track info.
	 */
	static final int TRACK_INFO_DIALOG = 2;

	/**
	 * Identifier for the progress dialog shown when retrieving track info.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * The type of player the app is using.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The toast used to tell users what mode shuffle is in. May be
	 * <code>null</code> if it hasn't been created yet.
	 */
	private Toast toast = null;

	/**
	 * Indicates whether there is currently a service connection.
	 */
	boolean serviceConnected = false;

	/**
	 * Indicates whether binding to the player service has already been
	 * requested.
	 */
	private boolean bindRequested = false;

	boolean blinkHidden = false;

	/**
	 * The service connection for the stream player.
	 */
	private ServiceConnection playerConnection = new PlayerServiceConnection13(this);

	/**
	 * The service connection for the audio cache service.
	 */
	private ServiceConnection cacheConnection =  new CacheServiceConnection34(this);

	/**
	 * Used to post work to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Broadcast receiver to receive status updates from the playlist manager. 
	 */
	private Audio63675$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Whether or not the playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * Indicates whether the track information is being displayed.
	 */
	boolean showingTrackInfo;

	/**
	 * Broadcast receiver to receive changes to the state of the player. 
	 */
	private Audio63675$AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered in onStart only while null, and unregistered and nulled in onStop, so
	 * registrations always come in pairs.
	 */
	private Audio63675$SetRingtoneReceiver setRingtoneReceiver;

    /** The display rotation when the activity was created. */
    private int rotation = -1;

    /**
     * The text to show for how long the current track has been playing.
     */
    TextView currentTimeView;
    
    /**
     * The text to show for the total time of the current track.
     */
    private TextView totalTimeView;

    /**
	 * The text view for the current track title.
	 */
    private TextView trackTitleView;

	/**
	 * The background image. May be <code>null</code>.
	 */
	private ImageView backgroundImage;

	/**
	 * Static, so every instance uses the same helper for the home-as-up decision.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * The offset added to list positions to get playlist positions.
	 */
	private int listOffset;

	/**
	 * Indicates whether the first load is still pending.
	 */
	boolean initialLoad;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed. While it is null, showRefreshProgress only sets progressPending.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Indicates whether the progress should be started when the action item is available.
	 */
	private boolean progressPending;

	/**
	 * The state of the list when the orientation changed. May be
	 * <code>null</code>. 
	 */
	private Parcelable listState;

	/**
	 * Indicates whether the refresh action must be shown in the options menu. 
	 */
	private boolean needsRefreshAction;

	/**
	 * Formats the specified audio item as "listening to" text: its title followed by the album,
	 * artist and year where available.
	 * @param item The item to describe. May be <code>null</code>.
	 * @return The string to display.
	 */
	private String buildNowPlayingText(AudioItem item) {

		// Stays empty for a null item, which still yields the listening_to text with an empty
		// argument.
		String title = "";

		if (item != null) {
			title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				// Worked example: title "Song", album "Live", no artist, year "1999" gives "Song
				// (Live, 1999)". Only an artist "Band" gives "Song (Band)". None of the three
				// leaves just "Song".
				if (haveAlbum || haveArtist || haveYear) {
					// Have a title/album/artist combination
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}

					title += ")";
				}
				// Only reached when a title exists. The extra text from item.getUri() follows the
				// parenthesised part after one space.
				if (item.shouldShareUri()) {
					// Add extra information
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			}
			else {
				// No title available -- just show the URI
				title = item.getUri();
				if ((title == null) || (title.length() <= 0)) {
					// Nothing else available
					title = "";
				}
			}
		}

		// Every result goes through the listening_to format, including an empty title.
		title = getString(R.string.listening_to, title);

		return title;
	}

	/**
	 * Attempts to set the specified ringtone.
	 * @param position The position in the playlist of the item to set.
	 * @param ringtoneType The type of sound to set, e.g. <code>RingtoneManager.TYPE_ALARM</code>.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		// Check that the external storage is mounted
		String state = Environment.getExternalStorageState();
		// ringtoneType must be one of the three RingtoneManager types. Several messages below go
		// through getSoundTypeName, which throws IllegalArgumentException for anything else.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				// item stays null when playlist.isValidIndex(position) is false, and the user then
				// sees the could-not-get-item message.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					// When item.getType().isLiveStream() is true the item is refused with the
					// unable_to_set_live_stream message, and no service is started.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), 
								Toast.LENGTH_LONG).show();
					}
					else {
						boolean hasPhone = hasTelephony();
						// Only TYPE_RINGTONE is refused on devices with no phone radio.
						// Notification and alarm sounds still go through.
						boolean cannotSetRingtone = (!hasPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE));

						if (cannotSetRingtone) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
									Toast.LENGTH_LONG).show();
						}
						else {
							// Start the service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(
							this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(
						this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			// External storage not ready
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getSoundTypeName(ringtoneType)), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the playlist adapter on the specified list view and scrolls to
	 * the saved position. Call this method when the playlist has changed.
	 * @param view The list view to update. If <code>null</code>, this method
	 * does nothing.
	 */
	void updateListAdapter(ListView view) {
		// A null view skips everything, including the scroll restore and the pending first-load
		// playback.
		if (view != null) {
			if (getListAdapter() == null) {
				// The first call creates the adapter. Later calls hand the new playlist to the
				// existing adapter.
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63675));
			}
			else {
				PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position written by saveListPosition. With nothing saved it
			// scrolls to row 0 at offset 0.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int pos = settings.getInt(KEY_LIST_POSITION, 0);
				int top = settings.getInt(KEY_LIST_TOP, 0);
				getListView().setSelectionFromTop(pos, top);
			}

			// initialLoad is true only when the activity was created without saved state. If the
			// service is not yet connected the check waits for a later call. Once it runs the flag
			// is cleared, so playback starts at most once per fresh launch.
			if (initialLoad && (playlist != null) && (audioService != null)) {
				// On the first load, play the first track unless this playlist is already playing
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				// initialLoad is cleared even when neither condition holds and no track starts.
				if (audioService.isIdle() && !playlistPlaying) {
					playTrackAt(0);
				}

				initialLoad = false;
			}
		}
	}

	/**
	 * Updates the shuffle indicator. 
	 * @param mode The mode to show. 
	 */
	void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// mode must not be null, because a Java switch on a null enum throws
			// NullPointerException. Any value other than SHUFFLE shows the "off" icon.
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Sets the playback mode, updates the indicator and saves the setting.
	 * @param mode The new mode to set.
	 * @param toastMsg The message to show. May be <code>null</code> to show none.
	 */
	private void setShuffleMode(PlayOrder mode, String toastMsg) {
		// The activity's playlist and the service's playlist may be different objects, so both
		// receive the mode.
		if (playlist != null) {
			playlist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				// playlist.shuffle() runs only when switching to SHUFFLE, never when switching back
				// to SEQUENTIAL.
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				// The service playlist gets its own shuffle() call only when there is no activity
				// playlist or svcPlaylist.hasSameOrder(playlist) is false.
				if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Stored as the enum constant's name. getPlaylistMode reads it back with valueOf, which
		// throws for a name no PlayOrder constant has, so renaming a constant invalidates saved
		// values.
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Updates the repeat indicator. 
	 * @param mode The mode to show. 
	 */
	void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode, updates the indicator and saves the setting.
	 * @param mode The new mode to set.
	 * @param toastMsg The message to show. May be <code>null</code> to show none.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMsg) {
		// Both the service and the playlist receive the mode, each only when present. The
		// indicator and the saved setting change either way.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		// Stored as the enum name under REPEAT_MODE. getRepeatMode reads it back with valueOf, so
		// renaming a RepeatMode constant breaks saved values.
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Shows a toast at the bottom of the screen.
	 * @param message The message to show.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused. Repeated toggles then replace its text instead of
			// queueing a row of toasts.
			if (toast == null) {
				toast = Toast.makeText(Audio63675.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * @param playing <code>true</code> if the audio player is playing;
	 * <code>false</code> otherwise.
	 */
	void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service plays this activity's playlist. While another playlist
		// plays, Play stays visible here.
		boolean playingThisPlaylist = ((playing) && (isPlayingCurrentPlaylist()));

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				// Hide the play button
				playButton.setVisibility(View.GONE);
			}
			else {
				// Show the play button
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				// Show the pause button
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				// Hide the pause button
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns whether the audio cache holds a file for the specified URI.
	 * @param uri The URI of the track.
	 * @return <code>true</code> if the cached file exists; <code>false</code> otherwise.
	 */
	boolean isTrackCached(String uri) {
		// The checks short-circuit, so audioCacheService.getFilePath(uri) is never called without
		// the service or with a null or empty URI. Those cases return false.
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Tells the service to play the item in the playlist at the specified
	 * position.
	 * @param position The position in the playlist to play.
	 */
	private void playTrackAt(int position) {
		// position is a playlist position, the same value onListItemClick and the context menu
		// compute with listOffset.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item == null) {
			return;
		}

		if (audioService != null) {
			// The service is handed this playlist before the start intent, so the TRACK_INDEX
			// extra refers to this playlist.
			audioService.setPlaylist(playlist);

			audioService.refresh();
			audioService.setAutoResume(false);

			// Starting the service as well as binding to it keeps it running after onStop unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
			startService(intent);

			// Force the title view to be looked up again
			trackTitleView = null; 

			// bindRequested is set first so that onStart does not issue a second bind while this
			// one is pending.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				// Already connected, so the seek bar and time texts are refreshed right away.
				updateSeekBar();
			}
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's current track
	 * selected in it where possible.
	 * @param loadedPlaylist The playlist that was loaded. If <code>null</code>, nothing happens.
	 */
	void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The service's current track is carried into the loaded playlist only when
				// servicePlaylist is not the playlist instance itself.
				if (servicePlaylist != playlist) {
					// Returning here also skips handing loadedPlaylist to the service below.
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// Use the service's track position if that item is still in the playlist
					int servicePosition = servicePlaylist.getCurrentIndex();
					// -1 is treated as "no position". The loaded playlist is then searched by the
					// service's item, and failing that by its getUri(). Both searches can end at -1
					// again.
					if (!loadedPlaylist.isValidIndex(servicePosition) || !AudioItem.isSame(loadedPlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							servicePosition = loadedPlaylist.indexOf(serviceItem);
							if (servicePosition == -1) {
								servicePosition = loadedPlaylist.indexOfUri(serviceItem.getUri());
							}
						}
						else {
							servicePosition = -1;
						}
					}

					// The selection changes only when loadedPlaylist.isValidIndex accepts the
					// position. Otherwise the loaded playlist keeps its own.
					if (loadedPlaylist.isValidIndex(servicePosition)) {
						loadedPlaylist.setCurrentIndex(servicePosition);
					}
				}

				// Runs whether or not the track was carried over: the loaded playlist takes the
				// service's PlayerState from getState().
				loadedPlaylist.setPlayerState(audioService.getState());
			}

			// Reached whenever a service exists, including when servicePlaylist is null.
			audioService.setPlaylist(loadedPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Sets the total time text in the UI.
	 * @param totalTime How long the current track is. 
	 */
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Sets the current time text in the UI.
	 * @param currentTime How long the current track has been playing. 
	 */
	void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Converts the specified type of ringtone to a displayable string.
	 * @param ringtoneType The type of sound to identify.
	 * @return The type of sound.
	 * @throws IllegalArgumentException If the <code>ringtoneType</code> is not
	 * <code>RingtoneManager.TYPE_RINGTONE</code>, <code>TYPE_NOTIFICATION</code>,
	 * or <code>TYPE_ALARM</code>.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String result;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Sets the text of the current audio track.
	 * @param text The new track description. May be <code>null</code>.
	 */
	final void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the text still survives
		// recreation through onSaveInstanceState.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist and shows the refresh progress.
	 */
	final void expandPlaylist() {
		// The request carries only resource ids and the file name. The playlist itself reaches the
		// manager through the static call below.
		Intent loader = new Intent(
				"com.dorvitor.english.Audio63675.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audio63675_PlaylistManager.class);
		
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setId("Audio63675/playlist_470565_492409_63675")
		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlayOrder(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwner(getClass().getName())
		.build();
		
		if (newPlaylist != null) {
			// Must happen before startService, since the manager is handed the playlist this way
			// rather than through the intent.
			Audio63675_PlaylistManager.setCurrentPlaylist(newPlaylist);
			loader.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63675_track_files);
			loader.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63675_track_titles);
			loader.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63675_track_descriptions);
			loader.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63675_track_types);
			loader.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63675_playlist.json");
			loader.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(loader);
			
			// The progress stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or
			// onStop, hides it.
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			
			// Refreshing the list with the current playlist also runs a first-load playback that
			// is still pending.
			updateListAdapter(getListView());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Returns the user's repeat mode from shared preferences if available or 
	 * the current playlist or audio service otherwise.
	 * @return The repeat mode. Never <code>null</code>.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// With OFF as the default, repeatMode is non-null whenever preferences is non-null.
			// The playlist and service fallbacks below only run if getSharedPreferences returns
			// null. A stored name matching no constant makes valueOf throw
			// IllegalArgumentException.
			String prefValue = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(prefValue);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				// The default is no repeat mode
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Returns the user's playlist mode from shared preferences if available or 
	 * the current playlist or audio service otherwise.
	 * @return The playlist mode. Never <code>null</code>.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;

		// Grab the user's saved shuffle mode
		SharedPreferences preferences = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// SEQUENTIAL is the default, so the fallbacks below only run without a preferences
			// object. An unknown stored name makes valueOf throw.
			String prefValue = preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playOrder = PlayOrder.valueOf(prefValue);
		}

		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			}
			else {
				// The default is the sequential playlist mode
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}

		return playOrder;
	}

	/**
	 * Saves the list's scroll position and the playlist's state to the activity's preferences.
	 */
	private void saveListPosition() {

		int firstItemIndex = getListView().getFirstVisiblePosition();

		// Get the top of the first visible child, relative to the list
		View firstItemView = getListView().getChildAt(0);
		// Pixel offset of the first visible row's top from the list's top. It is negative when
		// that row is partly scrolled off, and 0 when the list has no rows.
		int top = (firstItemView == null) ? 0 : firstItemView.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(KEY_LIST_POSITION, firstItemIndex);
				editor.putInt(KEY_LIST_TOP, top);

				// Player state and current track are written only when a playlist exists.
				// Otherwise the previously saved values remain.
				if (playlist != null) {
					editor.putString(KEY_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Returns whether or not the player is currently playing the current
	 * playlist.
	 * @return <code>true</code> if the player is playing the current playlist;
	 * <code>false</code> otherwise.
	 */
	final boolean isPlayingCurrentPlaylist() {
		// False whenever the service or the playlist is null.
		return ((audioService != null) && (playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Returns whether this device reports a phone type.
	 * @return <code>false</code> if the device has no phone radio; <code>true</code> otherwise,
	 * including when the telephony service is unavailable.
	 */
	private boolean hasTelephony() {
		// Starts as true, so a device without a telephony service is still treated as having a
		// phone. Only PHONE_TYPE_NONE returns false, so every other phone type counts.
		boolean result = true;

		TelephonyManager manager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
		if (manager != null) {
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}		

		return result;
	}

	/**
	 * Returns an Intent to share the current audio item.
	 * @return An Intent described above. Never <code>null</code>.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		if ((audioService != null) && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			// A title equal to the no_track text is skipped, so "no track" is never shared.
			if ((trackTitle != null) && (trackTitle.length() > 0) && 
					!trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.shouldShareUri()) {
				// Add extra information
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem item = playlist.getCurrentItem();
			shareText = buildNowPlayingText(item);
		}

		// Last resort so the shared text is never empty.
		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, 
					ActionBarHelper.getTitle(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return shareIntent;
	}

	/**
	 * Shows a progress indicator on the refresh action item. If the item has not been created 
	 * yet, the progress is shown once it is. 
	 */
	private void showRefreshProgress() {
		// Without the menu item the request is remembered, and onCreateOptionsMenu applies it once
		// the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Removes the progress indicator from the refresh action item.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		
		// Cleared even without a menu item, so a later menu creation does not bring the progress
		// back.
		progressPending = false;
	}

	final void updateSeekBar() {
		// Looked up on every call, unlike the other views, because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Only enable the seek bar if this playlist is playing
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int totalTime = audioService.getDuration();
					// A total of -1 still goes into setMax here. Only the text further down falls
					// back to "0:00".
					seekBar.setMax(totalTime);

					// trackTitleView is null after onStop and after playTrackAt, so the title is
					// refreshed from the service only then.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					// -1 is treated as an unknown position and shown as 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}  
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}

					// The one-second repost is scheduled only when audioService.isPlaying() is
					// true. That same value drives the play and pause buttons below.
					if (audioService.isPlaying()) {
						// Update the progress again in a second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// A new listener replaces the previous one on every call.
				SeekBarProgressListenerAlt progressListener = new SeekBarProgressListenerAlt(this); 
				seekBar.setOnSeekBarChangeListener(progressListener);

				// Ensure that the right buttons are showing
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		Intent writer = new Intent("com.dorvitor.english.Audio63675.PlaylistManager.action.SAVE", null, this, Audio63675_PlaylistManager.class);
		writer.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63675_playlist.json");
		// The playlist to write is handed over statically before the intent, which carries only
		// the file name.
		Audio63675_PlaylistManager.setCurrentPlaylist(playlist);		
		startService(writer);
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewID = view.getId();
			if (viewID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					// Start the service so it doesn't end when the activity stops
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					
					// Play the current song, or the first song if there is no playlist
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
					
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.sendEvent("Audio", "Play", "Audio63675");
				}
			}
			else if (viewID == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewID == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewID == R.id.prev) {
				// When this playlist is not playing, the playlist's own selection moves and the
				// list is redrawn. Nothing starts playing.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					
					BaseAdapter adapter = ((BaseAdapter) getListAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Same as Previous: without playback of this playlist only the selection
					// advances, with AdvanceReason.MANUAL.
					playlist.next(AdvanceReason.MANUAL);
					
					BaseAdapter adapter = ((BaseAdapter) getListAdapter());
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewID == R.id.indicator_shuffle_box) {
				// Toggle the shuffle indicator
				PlayOrder order = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (order == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewID == R.id.indicator_repeat_box) {
				// Cycle through the repeat modes
				RepeatMode mode = getRepeatMode();
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch (mode) {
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;

		// The item id holds the list position, because onCreateContextMenu passes info.position as
		// the id. The offset is added once here. -1 goes straight to the superclass.
		int listPosition = item.getItemId();
		if (listPosition != -1) {
			// Adjust the position to include the offset
			listPosition += listOffset;

			int groupID = item.getGroupId();
			if (groupID == MENU_GRP_RINGTONE) {
				if (ringtoneAllowed) {
					setItemAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
				}
				// The selection is consumed even when the option is not allowed. The same holds
				// for the next two groups and for sharing.
				result = true;
			}
			else if (groupID == MENU_GRP_NOTIFICATION_SOUND) {
				if (notificationSoundAllowed) {
					setItemAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				result = true;
			}
			else if (groupID == MENU_GRP_ALARM_SOUND) {
				if (alarmSoundAllowed) {
					setItemAsSound(listPosition, RingtoneManager.TYPE_ALARM);
				}
				result = true;
			}
			else if (groupID == MENU_GRP_SHARE) {
				if (shareAllowed) {
					Intent shareIntent = null;

					if (playlist != null) {
						// Get the item at the selected position (not necessarily the current item)
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							String shareText = buildNowPlayingText(audioItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, 
										ActionBarHelper.getTitle(this, themeId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_TRACK_INFO) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();

						// onPrepareDialog reads pendingTrackItem for GETTING_TRACK_INFO_DIALOG and
						// starts the retrieval task from there.
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_DOWNLOAD_AND_PLAY) {
				// Live streams cannot be downloaded
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							// With the bound service the call is direct. Otherwise the same
							// request goes as an intent, with AUTOPLAY matching the third argument
							// here.
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						}
						else {
							Intent downloader = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloader.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							downloader.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(downloader);
						}
						// Recorded as a play event even though only the download is requested
						// here.
						Analytics.sendEvent("Audio", "Play", "Audio63675");
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_DOWNLOAD) {
				// Live streams cannot be downloaded
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						}
						else {
							Intent downloader = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloader.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							downloader.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(downloader);
						}
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_DELETE_DOWNLOAD) {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_PLAY) {
				playTrackAt(listPosition);
				Analytics.sendEvent("Audio", "Play", "Audio63675");
				result = true;
			}
			else if (groupID == MENU_GRP_PLAY_CONTINUOUS) {
				playTrackAt(listPosition);
				Analytics.sendEvent("Audio", "Play", "Audio63675");
				result = true;
			}
			else if (groupID == MENU_GRP_STOP) {
				// Only stop if this item is currently playing
				if (audioService != null) {
					if (playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_PAUSE) {
				// Only pause if this item is currently playing
				if (audioService != null) {
					if (playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(listPosition)) {
						audioService.refresh();
						audioService.setAutoResume(false);
						
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				result = true;
			}
			else if (groupID == MENU_GRP_REMOVE_BOOKMARKS) {
				if ((audioService != null) && (playlist != null)) {
					boolean changed;
					// When the item is not playing and the cache service is absent, nothing
					// changes and the list is not redrawn.
					if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(listPosition)) {
						// This item is playing; reset the player's position too
						audioService.refresh();
						audioService.setAutoResume(false);
						// Only for the playing item is the player's own position reset to 0,
						// besides the cache entry.
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getItemUri(listPosition), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(listPosition), 0);
						changed = true;
					}
					else {
						changed = false;
					}

					if (changed) {
						BaseAdapter adapter = ((BaseAdapter) getListAdapter());
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
            }
            else if (groupID == MENU_GRP_REMOVE_DOWNLOAD) {
                // Removing a download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(listPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.getUri());
                        }
                        else {
                            // Service is not bound -- send the request as an intent
                            Intent downloader = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloader.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
                            startService(downloader);
                        }
                    }
                }
                result = true;
            }
			else {
				// Unrecognised groups return the superclass result straight away.
				return super.onContextItemSelected(item);
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState If the activity is being re-initialized after previously being shut
	 * down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
	 * <b>Note: Otherwise it is null.</b> 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id it has in music_controls instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = ((TextView) inflated.findViewById(R.id.track_title));
				if (trackTitle != null) {
					try {
						// ColorParser.parse may throw IllegalArgumentException for a colour string
						// it rejects.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {
						// Keep the default colour
					}
				}
			}
		}

		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = ((ImageButton) findViewById(R.id.prev));
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = ((ImageButton) findViewById(R.id.next));
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		Analytics.initTrackers(this);

		// Resolved only once per instance, and reused by onStart and the share fallback.
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView list = getListView();
		// The list is the only view registered, which the cast in onCreateContextMenu relies on.
		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63675_background_image);
		}
		
		// Whether track info was showing or being retrieved before the activity was recreated
		boolean restoringTrackInfo;
		// Restores the track info dialog state, the status text and the refresh flags saved in
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);			

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// Only a fresh launch plays the first track automatically. Recreation after rotation does
		// not.
		initialLoad = (savedInstanceState == null);

		if (!Audio63675_PlaylistManager.isLoading(this)) {
			// An expandable playlist is loaded from the saved JSON through the manager, and the
			// list fills on PLAYLIST_LOADED. Otherwise the playlist is built synchronously from
			// the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63675_track_types, R.array.Audio63675_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored
				long maxMillis = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L; 
				Intent loader = new Intent("com.dorvitor.english.Audio63675.PlaylistManager.action.LOAD", null, this, Audio63675_PlaylistManager.class);
				loader.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63675_playlist.json");
				loader.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
				startService(loader);
			}
			else {
				playlist = new PlaylistBuilder(this)
				.setId("Audio63675/playlist_470565_492409_63675")
				.setTracks(this, R.array.Audio63675_track_files, R.array.Audio63675_track_titles, R.array.Audio63675_track_descriptions, R.array.Audio63675_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

				// If the service is not connected yet, initialLoad stays true and the first-load
				// playback waits for a later updateListAdapter call.
				updateListAdapter(list);
			}
		}
		else {
			// The flags are computed fresh only on a new launch. After recreation they come from
			// the saved state.
			if (savedInstanceState == null) {
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, 
						R.array.Audio63675_track_types, 
						R.array.Audio63675_track_files);
			}
			if (Audio63675_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();
		EulaChecker.showEulaIfNeeded(this);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Determine which item was clicked, adjusted by the offset
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The cast holds because only the ListView was registered for context menus. The offset is
		// applied here just to look up the item.
		int listPosition = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem audio = playlist.getItem(listPosition);
			if (audio != null) {
				menu.setHeaderTitle(audio.getTitle());

				// The id is info.position without the offset, so onContextItemSelected adds the
				// offset exactly once.
				menu.add(MENU_GRP_TRACK_INFO, info.position, android.view.Menu.NONE, 
						R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Hidden on devices without a phone radio, matching the refusal in setItemAsSound.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_GRP_RINGTONE, info.position, android.view.Menu.NONE, 
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(MENU_GRP_NOTIFICATION_SOUND, info.position, android.view.Menu.NONE, 
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(MENU_GRP_ALARM_SOUND, info.position, android.view.Menu.NONE, 
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GRP_SHARE, info.position, android.view.Menu.NONE, 
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG:
			// A managed dialog is created once and then reused. onPrepareDialog starts a new
			// retrieval on every showing.
			dialog = new ProgressDialog(this);
			ProgressDialog progDialog3 = (ProgressDialog) dialog;
			progDialog3.setMessage(getString(R.string.getting_track_info));
			progDialog3.setIndeterminate(true);
			progDialog3.setOnCancelListener(new CancelTaskOnCancelAlt(this));
			break;
		case TRACK_INFO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder alert = new AlertDialog.Builder(this).setTitle(
					R.string.track_info_dialog_title).setView(
							trackInfoView).setPositiveButton(android.R.string.ok, 
									new ClearFlagOnClickAlt(this)).setOnCancelListener(new ClearFlagOnCancelAlt(this));
			dialog = alert.create();

			break;
		case 0:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) { 
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share text is built when the menu is created, so it reflects the track
					// playing at that moment.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);
		
		// The refresh item is kept only for expandable playlists. A progress request made before
		// the menu existed is applied now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
	
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy(); 
		timeBlinker.stop();

		if (trackInfoTask != null) {
			// Cancels with interruption. pendingTrackItem is cleared as well, so a finished task
			// finds no pending item.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if (backgroundImage != null) {
			// Drops both drawables so the destroyed activity no longer holds the background image.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		// Adjust list position by the offset
		int listPosition = position + listOffset;

		// A negative position after adding the offset is ignored.
		if (listPosition >= 0) {
			playTrackAt(listPosition);			
			Analytics.sendEvent("Audio", "Play", "Audio63675");
		}

		super.onListItemClick(list, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			
			Analytics.sendEvent("Audio", "Refresh", "Audio63675");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;

			// Shuffle and repeat modes
		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so ActionBarHelper and the superclass still
			// see them.
			setShuffleMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items do nothing and stay unhandled while no playlist exists.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1) {
				getListView().setSelection(playlist.getCurrentIndex() - listOffset);
			}
			else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			// Give the action bar a chance to handle the selected item
			handled = ActionBarHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		
		super.onPause();

		// Saved on every pause, so updateListAdapter can restore the scroll position later.
		saveListPosition();

		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// Each field below hides its heading, divider line and text when it is null or empty.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = ((TextView) trackInfoView.findViewById(R.id.title_text));
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						}
						else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = ((TextView) trackInfoView.findViewById(R.id.artist_text));
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistLabel != null) {
							artistLabel.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumLabel = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = ((TextView) trackInfoView.findViewById(R.id.album_text));
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumLabel != null) {
							albumLabel.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearLabel = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = ((TextView) trackInfoView.findViewById(R.id.year_text));
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearLabel != null) {
							yearLabel.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastLabel != null) {
							shoutcastLabel.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = ((TextView) trackInfoView.findViewById(R.id.description_text));
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out. It
								// applies only when a description is shown.
								scrollView.post(new ScrollToPositionTaskAlt3(this, scrollView));
							}
						}
					}
					else {
						if (descriptionLabel != null) {
							descriptionLabel.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG) {
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// item.getType().isLiveStream() selects RemoteTrackInfoTask. Otherwise the metadata
				// task reads either an asset, when item.isAsset() is true, or the path in
				// item.getUri().
				if (item.getType().isLiveStream()) {
					// Remote track
					pendingTrackItem = item;

					ShowStreamInfoListener listener = new ShowStreamInfoListener(this, item);
					RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.getUri() });
				}
				else {
					pendingTrackItem = item;
					TrackInfoMetadataListenerAlt listener = new TrackInfoMetadataListenerAlt(this, item); 

					if (item.isAsset()) {
						// The track is stored in the app's assets
						MetadataRetrieverTask task = new MetadataRetrieverTask(listener);
						trackInfoTask = task;

						try {
							String assetPath = item.getUri();
							String playlistPath = (playlist != null) ? playlist.getFolder() : null;
							// The playlist folder is prefixed when non-empty: folder "dir" and
							// item "a.mp3" give "dir/a.mp3".
							if (playlistPath != null && !"".equals(playlistPath)) {
								assetPath = playlistPath + "/" + assetPath;
							}
							
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor. The catch then clears the task and the pending item
							// before posting the fallback.
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (IOException e1) {
							e1.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new ShowTrackInfoFallbackTaskAlt(this, item));
							}
						}
					}
					else {
						MetadataLoadTask task = new MetadataLoadTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			}
			else {
				if (handler != null) {
					// Posted rather than run directly, so it runs after onPrepareDialog returns.
					handler.post(new TrackInfoFailedTaskAlt(this));
				}

				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu = null;

		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			subMenu = shuffle.getSubMenu();
			if (subMenu != null) {
				// The checked item follows the saved mode. Any mode other than SEQUENTIAL checks
				// "on".
				PlayOrder mode = getPlaylistMode();
				MenuItem shuffleItem = subMenu.findItem(
						mode == PlayOrder.SEQUENTIAL ? 
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			subMenu = repeat.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off; // default
				switch (mode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				}

				MenuItem menuItem = subMenu.findItem(menuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The list state is restored in onResume()
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			
			// Cleared so later resumes do not reapply an old list state.
			listState = null;
		} 
		
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance () {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Written only when non-null. onCreate then reads null and does not restore a retrieval.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog shows. Otherwise no value is written and
		// onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service that controls the player
		if (!serviceConnected && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and
		// nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(Audio63675$AudioServiceReceiver.STATE_CHANGED);
			intentFilter.addAction(Audio63675$AudioServiceReceiver.NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(Audio63675$AudioServiceReceiver.POSITION_CHANGED);
			intentFilter.addAction(Audio63675$AudioServiceReceiver.TRACK_CHANGED);
			intentFilter.addAction(Audio63675$AudioServiceReceiver.ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63675$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(Audio63675$SetRingtoneReceiver.RINGTONE_SET);
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63675$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(Audio63675$PlaylistManagerReceiver.PLAYLIST_LOADED);
			intentFilter.addAction(Audio63675$PlaylistManagerReceiver.PLAYLIST_NOT_LOADED);
			intentFilter.addAction(Audio63675$PlaylistManagerReceiver.PLAYLIST_SAVED);
			intentFilter.addAction(Audio63675$PlaylistManagerReceiver.PLAYLIST_EXPANDED);
			intentFilter.addAction(Audio63675$PlaylistManagerReceiver.ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63675$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}


		// onStop cleared seekBar, so the bar and time texts are rebuilt here.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is written when the activity stops, unless
		// Audio63675_PlaylistManager.isSaving(this) is true.
		if (playlistExpandable && !Audio63675_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (backgroundTask != null) {
			backgroundTask.cancel(true);
			backgroundTask = null;
		}

		if (serviceConnected || bindRequested) {
			unbindService(playerConnection);
			// Resetting bindRequested lets the next onStart bind again.
			serviceConnected = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so the next lookups find the views afresh.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);

		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves the activity
	}
}
