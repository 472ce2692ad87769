/*
 * Runs the Audio63452 track list screen. It drives a bound AudioService through start-service
 * intents and works with Audio63452_PlaylistManager and AudioCacheService to load, expand, save
 * and cache tracks. onCreate either asks the manager to load a saved playlist (expandable case) or
 * builds one at once from resource arrays. onStart binds the service and registers three broadcast
 * receivers, whose callbacks write back into this activity's package-visible fields, and onStop
 * saves, unbinds and unregisters. Shuffle and repeat modes live in the
 * "com.dorvitor.english.AudioActivity" preferences and are copied onto both the local and the
 * service's playlist, while the list scroll position lives in the activity's own preferences.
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
 * Main view of the Audio app.
 */
public class Audio63452 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * The track info task started in onPrepareDialog for DIALOG_TRACK_INFO. onDestroy cancels it
	 * and clears it.
	 */
	TrackInfoTask infoTask;
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Cancelled and cleared in onStop when set.
	 */
	private TrackInfoTask trackInfoTask;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private ImageView backgroundView;
	private TextView trackTitleView;
	SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	/**
	 * -1 means the theme is not resolved yet; onCreate then fills it from
	 * ActionBarHelper.getThemeId.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Holds the last text passed to setTrackTitle. The receivers compare it against the no-track
	 * string, and it is saved and restored as "StatusText".
	 */
	String statusText;
	private Toast statusToast = null;
	private MenuItem refreshMenuItem;
	private Parcelable listState;
	/**
	 * The bound player service, or null before binding and after onDestroy. Code reaches it only
	 * after a null check, either directly or through isPlayingPlaylist.
	 */
	AudioService audioService;
	/**
	 * Added to a list position to get a playlist index, and subtracted again when
	 * goto_current_track turns the service's index back into a list position.
	 */
	private int listOffset;
	private boolean playlistExpandable;
	/**
	 * refreshInProgress means the refresh spinner is still owed (see showRefreshProgress).
	 * needsRefreshAction decides whether the refresh item stays in the options menu. Both survive
	 * rotation through onSaveInstanceState.
	 */
	private boolean retainingInstance, refreshInProgress, needsRefreshAction;
	/**
	 * serviceBinding is set before bindService so that onStart does not bind twice. onStop unbinds
	 * when either flag is set and then clears both.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	boolean cacheServiceConnected;
	Playlist playlist;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in both
	 * onCreateContextMenu and onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	boolean blinkHidden = false;
	private Audio63452$AudioServiceReceiver audioServiceReceiver;
	private Audio63452$SetRingtoneReceiver ringtoneReceiver;
	private Audio63452$PlaylistManagerReceiver playlistReceiver;
	private final Handler handler = new Handler();
	private static boolean sInitialized = true;
	AudioCacheService cacheService;
	PlaylistLoader playlistTask;
	/**
	 * True only when the activity is created without saved state. refreshListAdapter clears it
	 * after its one-time start check.
	 */
	boolean needsInitialSync;
	/**
	 * The display rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Used for both bindService calls and the unbindService in onStop; the connection object sets
	 * audioService.
	 */
	private ServiceConnection playerConnection = new AltPlaybackServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection28(this);

	// Track info
	private View trackInfoView;
	/**
	 * The item whose info is being fetched. It is saved as "GettingTrackInfo", and onPrepareDialog
	 * reads it to start the info task.
	 */
	AudioItem trackInfoItem;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Blinks the current time while paused. Both receivers start it, and it is stopped on
	 * Preparing, Stopped, Playing and in onDestroy.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(
			new Audio63452BlinkRunnable(this));

	/**
	 * updateSeekBar posts this one second ahead while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdateRunnable9(this);

	/**
	 * Builds the "listening to" text for the specified audio item: its title,
	 * followed by album, artist and shoutcast details in parentheses when
	 * present, or its source when it has no title.
	 * 
	 * @param item
	 *            the audio item
	 * @return the text description.
	 */
	private String describeTrack(AudioItem item) {
		// Examples: title "T", album "A", artist "B" gives "T (A, B)"; title "T" with only a
		// shoutcast artist "S" gives "T (S)". A shareable source is appended after a space.
		// Without a title, the source alone is used and the other details are left out. A null
		// item gives an empty string.
		String title = "";
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String shoutcastArtist = ""; // items carry no shoutcast artist

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasShoutcastArtist = shoutcastArtist != null
						&& shoutcastArtist.length() > 0;
				// The details join with ", " inside one pair of parentheses. Album comes first,
				// then artist, then the shoutcast artist.
				if (hasAlbum || hasArtist || hasShoutcastArtist) {
					String s = title + " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasShoutcastArtist) {
							s += ", " + shoutcastArtist;
						}
					} else if (hasArtist) {
						s += artist;
						if (hasShoutcastArtist) {
							s += ", " + shoutcastArtist;
						}
					} else if (hasShoutcastArtist) {
						s += shoutcastArtist;
					}
					s += ")";
					title = s;
				}
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				String source = item.getUri();
				if (source != null && source.length() > 0) {
					title = item.getUri();
				}
				else
				{
					title = "";
				}
			}
		}
		// listening_to wraps the text. An empty title returns "" rather than a bare template, so
		// createShareIntent and the share entry can fall back to the screen title.
		return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
	 * stream, and hasTelephony (for ringtones only). Each failure shows a long toast and starts
	 * nothing. type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, or getRingtoneTypeName
	 * throws on the paths that name it.
	 */
	private void setAsRingtone(int listIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range index yields null and the could-not-get-item toast instead of an
				// exception from getItem.
				final AudioItem item = playlist.isValidIndex(listIndex) ? playlist
						.getItem(listIndex) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								Audio63452.this,
								getString(R.string.unable_to_set_live_stream,
										this.getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio63452.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist's folder and the type.
						// Its outcome arrives as RINGTONE_SET or ERROR in SetRingtoneReceiver.
						Intent intent = new Intent(Audio63452.this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.dorvitor.english.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio63452.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						Audio63452.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio63452.this, getString(
					R.string.unable_to_set_no_external_storage,
					this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Points the list at this.playlist, creating the PlaylistAdapter on first use and swapping the
	 * playlist into it afterwards. It then restores the scroll saved by savePlaybackPosition and,
	 * on a fresh create, may start the first track. A null list does nothing.
	 */
	void refreshListAdapter(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio63452.this, this.playlist,
						R.layout.audio_list_row_audio63452));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// Restore the saved scroll position of the list
			SharedPreferences prefs = this
					.getPreferences(android.content.Context.MODE_PRIVATE);
			if (prefs != null) {
				// Missing keys give index 0 and offset 0, which is the top of the list.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// On the first load of this Activity, start the first track when
			// the service's state asks for it
			if (needsInitialSync && this.playlist != null && audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				// Track 0 starts only when the service is idle and holds a different playlist, so
				// reopening the screen while the service plays this list does not restart it.
				if (audioService.isIdle() && !samePlaylist) {
					this.playTrack(0);
				}
				// Cleared once both the playlist and the service exist, whether or not a track
				// started, so later refreshes do not repeat the check.
				needsInitialSync = false;
			}
		}
	}

	void updateShuffleIcon(PlayOrder playOrder) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}

	/**
	 * Sets the play order on the local playlist and on the service's playlist, updates the shuffle
	 * icon, stores the order under PLAYLIST_MODE and shows the optional toast. A null or empty
	 * message shows no toast.
	 */
	private void applyPlaylistMode(PlayOrder playlistMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.setPlayOrder(playlistMode);
			if (playlistMode == PlayOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.setPlayOrder(playlistMode);
			// With a local playlist, the service's list is reshuffled only when hasSameOrder
			// reports it differs from the freshly shuffled local one. Without a local playlist it
			// is always reshuffled.
			if (playlistMode == PlayOrder.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
				playlist.shuffle();
			}
		}
		
		updateShuffleIcon(playlistMode);
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// getPlaylistMode reads this key back with valueOf, so the stored text must stay
				// an exact PlayOrder constant name.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Unlike applyPlaylistMode, this sets the repeat mode on the service itself as well as on the
	 * local playlist. It then stores the mode under REPEAT_MODE, where getRepeatMode reads it.
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast is created and reused, so quick repeated taps replace its text instead of queueing
	 * a new toast each time.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(Audio63452.this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(toastMessage);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows either the Play or the Pause button. Only the Pause button is
	 * shown if the argument is true and the service plays this playlist;
	 * otherwise only the Play button is shown.
	 * 
	 * @param enablePauseAndDisablePlay
	 *            whether or not to show Pause and hide Play.
	 */
	void updatePlayPauseButtons(boolean enablePauseAndDisablePlay) {
		// isPlayingPlaylist gates Pause, so a service that is playing a different playlist still
		// leaves Play shown on this screen.
		boolean showPause = enablePauseAndDisablePlay && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts playing the specified track.
	 * 
	 * @param trackIndex the index of the track.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is read through the list adapter, so refreshListAdapter must have set an
		// adapter before this runs; otherwise getListAdapter() returns null here.
		AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			// The service gets this playlist before the play intent, so TRACK_INDEX refers to the
			// list that is on screen.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio63452.this,
					audioService.getClass());
			intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Make it so that the next time the track title is drawn, it's set
			// to the new track
			trackTitleView = null;
			// trackTitleView is set to null above so that updateSeekBar later sets the title from
			// the service's now-playing text.
			if (!serviceConnected) {
				// If the service is not bound yet, bind to it
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				// If the service is already bound, update the seek bar
				updateSeekBar();
			}
		}
	}

	private void setTimeTotal(String timestr) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(timestr);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	void setTimeCurrent(String timestr) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timestr);
		}
	}

	/**
	 * Stores the text in statusText even when the view is missing, so onSaveInstanceState still
	 * keeps it.
	 */
	final void setTrackTitle(String title) {
		this.statusText = title;
		// playTrack and onStop set trackTitleView to null, which forces a fresh lookup here.
		// updateSeekBar treats a null view as its cue to set the title.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four track resource arrays and
	 * shows the refresh spinner. The result arrives in PlaylistManagerReceiver as
	 * PLAYLIST_EXPANDED or ERROR, and both hide the spinner again.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.dorvitor.english.Audio63452.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63452_PlaylistManager.class);
		// Hand the playlist manager a new playlist to expand
		Playlist newPlaylist = new PlaylistBuilder(this).setId("Audio63452/playlist_470565_492409_63452")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(this.getClass().getName()).build();
		// The empty playlist reaches the manager through its static current playlist, not through
		// the intent. The extras only name the resource arrays and the file.
		if (newPlaylist != null) {
			Audio63452_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63452_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63452_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63452_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63452_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63452_playlist.json");
			// The manager saves the expanded playlist to the same file that onCreate asks it to
			// load.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(Audio63452.this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// When no playlist could be built, the list is refreshed with whatever this.playlist
			// already holds.
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Returns the REPEAT_MODE stored in preferences, or OFF when nothing is stored. A stored name
	 * that is no RepeatMode makes valueOf throw, so the fallbacks to the playlist, the service and
	 * OFF run only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			// Example: after applyRepeatMode(ONE_TRACK) the key holds "ONE_TRACK" and this returns
			// RepeatMode.ONE_TRACK.
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default. The
	 * playlist, service and SEQUENTIAL fallbacks apply only when the preferences object is null.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playOrder = null;
		SharedPreferences prefs = getSharedPreferences("com.dorvitor.english.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (playOrder == null) {
			if (playlist != null) {
				playOrder = playlist.getPlayOrder();
			} else if (audioService != null) {
				playOrder = audioService.getPlayOrder();
			} else {
				playOrder = PlayOrder.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	/**
	 * Writes to the activity's own preferences (getPreferences), not to the
	 * "com.dorvitor.english.AudioActivity" file that holds the modes. refreshListAdapter reads
	 * listIndex and listTop back.
	 */
	private void savePlaybackPosition() {
		// Save the first visible list item and its Y position
		int firstIndex = getListView().getFirstVisiblePosition();
		View firstView = getListView().getChildAt(0);
		// If there is no visible item, assume we are at the very top of the
		// list
		int top = firstView == null ? 0 : firstView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Example: the first visible row is 5 and it is scrolled 12 px above the list's
				// top, so this stores listIndex 5 and listTop -12. setSelectionFromTop(5, -12) in
				// refreshListAdapter then restores that view.
				editor.putInt("listIndex", firstIndex);
				editor.putInt("listTop", top);

				if (this.playlist != null) {
					// Store the player state and the current track of the playlist
					editor.putString("playerState", playlist.getPlayerState().name());
					int currentTrack = this.playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}

				editor.commit();
			}
		}
	}

	/**
	 * Returns whether the service is playing a track from the current playlist.
	 * 
	 * @return whether the service is playing.
	 */
	final boolean isPlayingPlaylist() {
		// False whenever the service or the local playlist is missing, so both receivers ignore
		// broadcasts until the service is bound and a playlist exists.
		return audioService != null
				&& this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Returns whether the audio cache holds a file for the given source.
	 */
	boolean isCached(String source) {
		// Needs a bound cache service; without one the answer is false. The cache service maps the
		// source to a file path, and the file's existence is the test.
		return cacheService != null && source != null && source.length() > 0
				&& new File(cacheService.getFilePath(source)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service. If the service plays
	 * an equivalent playlist, its current track stays selected in the new one.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist sourcePlaylist = audioService.getPlaylist();
			if (sourcePlaylist != null) {
				// When the service already holds this very playlist object, the index search is
				// skipped and only the player state is copied.
				if (sourcePlaylist != this.playlist) {
					// The service keeps a playlist that is not equivalent to the new one, and this
					// method returns without changing anything.
					if (!sourcePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is tried first. If that index is out of range in the
					// new list or holds another item, the service's current item is searched by
					// identity and then by URI. Example: the service is at index 3 and a track was
					// inserted earlier in the new list, so index 3 now holds another item and
					// indexOf finds the playing one at 4.
					int newPos = sourcePlaylist.getCurrentIndex();
					if (!newPlaylist.isValidIndex(newPos) || !AudioItem.isSame(newPlaylist.getItem(newPos),
							audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newPos = newPlaylist.indexOf(audioItem);
							if (newPos == -1) {
								newPos = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							newPos = -1;
						}
					}
					// -1 or any other invalid position leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(newPos)) {
						newPlaylist.setCurrentIndex(newPos);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			// This is also reached when the service had no playlist, so the first loaded playlist
			// is handed over as is.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE returns
		// false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds a plain-text ACTION_SEND intent. A prepared service supplies its now-playing text
	 * and, when the current item allows it, the item's URI. Otherwise describeTrack of the
	 * playlist's current item is used. An empty result falls back to "listening to" with the
	 * screen's action bar title.
	 */
	private Intent createShareIntent() {
		String title = "";
		if (audioService != null && audioService.isPrepared())
		{
			// Service is active: get the title from the service
			String songTitle = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title.
			if (songTitle != null && songTitle.length() > 0
					&& !songTitle.equals(getString(R.string.no_track))) {
				title = getString(R.string.listening_to, songTitle);
			}
			// Append the source of the current item when it is meant to be shared
			AudioItem extraAudioItem = audioService.getCurrentItem();
			if (extraAudioItem != null && extraAudioItem.shouldShareUri())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
				title += extraAudioItem.getUri();
			}
		}
		else
		{
			// Otherwise, get the title from the playlist
			if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				title = describeTrack(playlist.getCurrentItem());
			}
		}

		if (title.length() == 0) {
			title = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
					themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		return shareIntent;
	}

	/**
	 * refreshInProgress is set only when the refresh menu item does not exist yet.
	 * onCreateOptionsMenu calls back here once it exists, which is also why the flag is cleared
	 * when the spinner is actually shown.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the flag even without a menu item, so a later onCreateOptionsMenu does not show a
	 * spinner whose refresh has already ended.
	 */
	final void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Updates the progress bar and associated UI elements to reflect the
	 * playback state and progress for the current track.
	 */
	final void updateSeekBar() {
		// onStop sets seekBar to null, so it is looked up on every call.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service plays this playlist. Otherwise it is
			// disabled, so dragging it cannot seek a track from another list.
			if (this.audioService != null && this.isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Set the max value to the duration of the track
					seekBar.setMax(audioService.getDuration());
					// Set the track name
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set the progress and current time string
					int progress = audioService.getPosition();
					// -1 from getPosition means the position is unknown, and the bar and time are
					// reset to 0 and 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}
					// Set the total duration
					int duration = audioService.getDuration();
					// -1 from getDuration means the length is unknown and is shown as 0:00.
					// Example: 125000 from getDuration goes through TimeFormatter.format for the
					// total time.
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					} else {
						setTimeTotal("0:00");
					}

					if (audioService.isPlaying()) {
						// Update playback progress once a second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Audio not playing
					seekBar.setProgress(0);
				}
				// Listen for seeks by the user
				seekBar.setOnSeekBarChangeListener(new SeekBarListener16(
						this));
				// This runs whether or not the service is prepared, so Play and Pause follow
				// isPlaying in both cases.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the manager to write the current playlist to Audio63452_playlist.json, the file
	 * onCreate loads. The manager reads the playlist from its static current playlist, so that is
	 * set before the SAVE intent starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63452.PlaylistManager.action.SAVE",
				null, this, Audio63452_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63452_playlist.json");
		Audio63452_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Handles the main Back button.
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index. Pause and Stop send the
	 * service's actions. Prev and Next go to the service only when it plays this playlist;
	 * otherwise they move the local playlist's index and redraw the list. The indicator boxes
	 * toggle shuffle and cycle repeat, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				// Hand the playlist to the audio service and have it play
				// the current track.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio63452.this, audioService.getClass());
					// Without a playlist, track index 0 is requested.
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					Analytics.sendEvent("Audio", "Play", "Audio63452");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio63452.this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.stop) {
				// Tell the audio service to stop playback.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio63452.this, audioService.getClass());
					this.startService(intent);
				}
			} else if (id == R.id.prev) {
				// Go to the previous track. If the audio service is playing
				// the current playlist, tell the service to play the
				// previous track in its playlist. Otherwise, change the index
				// in the local playlist.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					// Only the highlighted row changes here; no playback starts until Play or a
					// row is tapped.
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio63452.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Go to the next track.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					this.startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio63452.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// A toggle: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
				if (this.getPlaylistMode() == PlayOrder.SEQUENTIAL)
				{
					applyPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					applyPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycle through the three possible repeat modes.
				RepeatMode currentMode = this.getRepeatMode();
				// The modes cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (currentMode)
				{
					case OFF:
						this.applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id is the list position that onCreateContextMenu used, and adding listOffset gives
	 * the playlist index. The group id picks the action. An id of -1 and unknown groups go to the
	 * superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		int id = item.getItemId();

		if (id != -1) {
			int index = listOffset + id;
			int groupId = item.getGroupId();
			switch (groupId) {
			case Audio63452.DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					// DOWNLOAD and QUEUE differ only in the autoplay flag. A bound cache service
					// is called directly; otherwise AudioCacheService is started with an intent
					// carrying the same URI and flag.
					final AudioItem audioItem = playlist.getItem(index);
					// Items that are not cacheable and live streams are skipped without a message.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(
									audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.sendEvent("Audio", "Play", "Audio63452");
					}
				}
				break;
			case Audio63452.QUEUE_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(
									audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							intent.putExtra(
									"com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case Audio63452.DELETE_FILE_GROUP_ID:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem
									.getUri());
						} else {
							Intent intent = new Intent(
									"com.dorvitor.english.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI",
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			case Audio63452.CANCEL_DOWNLOAD_GROUP_ID:
				// Cancelling needs a bound cache service and has no intent fallback.
				if (playlist != null && cacheService != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem
								.getUri());
					}
				}
				break;
			case Audio63452.PLAY_GROUP_ID:
				// PLAY and PLAY_AS_VIDEO both go through playTrack, which points the list at the
				// index, hands over the playlist and starts the service.
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63452");
				break;
			case Audio63452.PLAY_AS_VIDEO_GROUP_ID:
				playTrack(index);
				Analytics.sendEvent("Audio", "Play", "Audio63452");
				break;
			case Audio63452.PLAYLIST_PLAY_CONTROL_GROUP_ID:
				if (audioService != null && this.playlist != null) {
					// The pause is sent only when the row is the service's current track in this
					// same playlist.
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case Audio63452.PLAYLIST_STOP_CONTROL_GROUP_ID:
				if (audioService != null && this.playlist != null) {
					boolean isCurrentTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case Audio63452.PLAYLIST_RESTART_CONTROL_GROUP_ID:
				if (audioService != null && this.playlist != null) {
					// Restart rewinds the service only when the row is its current track, and
					// resets the cached position to 0 whenever a cache service is bound. The list
					// redraws when either of them acted.
					boolean doService = false;
					boolean doCache = false;
					if ((this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist
							.isCurrentIndex(index))) {
						doCache = cacheService != null;
						doService = true;
					}
					else
					{
						if (cacheService != null) {
							doCache = true;
						}
					}
					if (doService) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
					}
					if (doCache) {
						cacheService.setPosition(
								this.playlist.getItemUri(index), 0);
					}
					if (doService || doCache) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case Audio63452.RINGTONE_GROUP_ID:
				// The flags are checked again here, on top of gating the entries in
				// onCreateContextMenu.
				if (Audio63452.this.ringtoneAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case Audio63452.NOTIFICATION_GROUP_ID:
				if (Audio63452.this.notificationAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case Audio63452.ALARM_GROUP_ID:
				if (Audio63452.this.alarmAllowed) {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case Audio63452.SHARE_GROUP_ID:
				if (Audio63452.this.shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The share text is built the same way as in createShareIntent's
							// playlist branch, with the same fallback to the screen title.
							String title = describeTrack(audioItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this,
												this.themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(Audio63452.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio63452.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case Audio63452.TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					// onPrepareDialog reads trackInfoItem to pick and start the info task, so it
					// is set before showDialog.
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();

						// Save the AudioItem
						trackInfoItem = audioItem;

						// Show the progress dialog
						this.showDialog(DIALOG_TRACK_INFO);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Context menu group ids. onCreateContextMenu adds entries under them and
	 * onContextItemSelected switches on them, so each value must stay distinct.
	 */
	public static final int DOWNLOAD_GROUP_ID = 11;
	public static final int QUEUE_GROUP_ID = 12;
	public static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	public static final int PLAY_GROUP_ID = 14;
	public static final int PLAY_AS_VIDEO_GROUP_ID = 15;
	public static final int PLAYLIST_PLAY_CONTROL_GROUP_ID = 16;
	public static final int PLAYLIST_STOP_CONTROL_GROUP_ID = 17;
	public static final int PLAYLIST_RESTART_CONTROL_GROUP_ID = 18;
	public static final int DELETE_FILE_GROUP_ID = 19;
	public static final int RINGTONE_GROUP_ID = 1;
	public static final int NOTIFICATION_GROUP_ID = 2;
	public static final int ALARM_GROUP_ID = 3;
	public static final int SHARE_GROUP_ID = 4;
	public static final int TRACK_INFO_GROUP_ID = 6;
	/**
	 * Dialog ids for onCreateDialog and onPrepareDialog. They sit alongside DIALOG_STREAM_ERROR
	 * (0) and DIALOG_TRACK_INFO_RESULT (2) at the end of the class.
	 */
	private static final int DIALOG_TRACK_INFO = 3;
	
	/**
	 * Inflates the layout and music controls and wires the click listeners. It then sets up the
	 * action bar and restores the saved track info and refresh state. Finally it either asks the
	 * playlist manager to load the saved playlist or builds the playlist from resources and shows
	 * it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated controls keep the ids from their own layout, so
			// findViewById(R.id.play) and the others still find them.
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflatedMusicControls = musicControls.inflate();
			if (inflatedMusicControls == null) {
				musicControls.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView) inflatedMusicControls
						.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A color that ColorParser rejects is ignored, and the title keeps its
						// default color.
						trackTitle.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View indicatorShuffle = findViewById(R.id.indicator_shuffle_box);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		View indicatorRepeat = findViewById(R.id.indicator_repeat_box);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Start analytics
		Analytics.initTrackers(this);
		
		if (this.themeId == -1) {
			this.themeId = ActionBarHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setupActionBar(actionBar, false,
					homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		// Prepare for the list of audio
		final ListView listView = getListView();
		registerForContextMenu(listView);

		this.backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null) {
			BackgroundImageLoader.load(backgroundView, this.getResources(),
					R.drawable.audio63452_background_image);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// A saved item means a track info request was in progress when the activity was torn
			// down.
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// restoringTrackInfo becomes true when a track info item or an open track info dialog
			// is restored. It only affects the maximum age used below.
			if (this.trackInfoItem != null) {
				restoringTrackInfo = true;
			} else {
				restoringTrackInfo = this.showingTrackInfo;
			}
			this.trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restores the title at once, before the service reconnects and updates it.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(statusText);
			}

			// A refresh that was running before rotation shows its spinner again once
			// onCreateOptionsMenu creates the refresh item.
			this.refreshInProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needsRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a fresh start lets refreshListAdapter auto-start track 0. A recreated activity
		// keeps whatever the service is doing.
		this.needsInitialSync = savedInstanceState == null;

		// If the manager is already loading or expanding, for example across a rotation, no new
		// request is sent and PlaylistManagerReceiver picks up the result.
		if (!Audio63452_PlaylistManager.isLoadingOrExpanding(this)) {
			// If the playlist can be expanded, have the playlist manager load
			// the saved one; otherwise build it from the resources.
			this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio63452_track_types,
					R.array.Audio63452_track_files);
			// An expandable playlist comes from the manager. Its answer arrives as
			// PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts expandPlaylist.
			if (this.playlistExpandable) {
				this.needsRefreshAction = true;

				// Accept a saved playlist of up to one day old, or of any age
				// while track info is being restored.
				long maxAge = !showingTrackInfo
						&& !restoringTrackInfo ? 86400000L : 0;

				// Load the playlist
				Intent intent = new Intent(
						"com.dorvitor.english.Audio63452.PlaylistManager.action.LOAD", null, this,
						Audio63452_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63452_playlist.json");
				intent.putExtra(
						"com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(intent);
			}

			else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays, with the stored play order and repeat mode, and shown right away.
				this.playlist = new PlaylistBuilder(this).setId("Audio63452/playlist_470565_492409_63452")
						.setTracks(this,
								R.array.Audio63452_track_files,
								R.array.Audio63452_track_titles,
								R.array.Audio63452_track_descriptions,
								R.array.Audio63452_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName()).build();
				refreshListAdapter(listView);
			}
		} else {
			// Without saved state, find out again whether the playlist can be
			// expanded
			if (savedInstanceState == null) {
				// Recomputed only without saved state; with saved state, the restored flags from
				// the bundle stay.
				this.playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio63452_track_types,
						R.array.Audio63452_track_files);
				this.needsRefreshAction = this.playlistExpandable;
			}

			// If the Playlist Manager is expanding the playlist, set the action
			// bar to show progress
			if (Audio63452_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}

		// Set the volume controls to control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);

		// Remember the starting display rotation.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The entry ids are info.position without the offset. onContextItemSelected adds
		// listOffset back, matching the index checked here.
		final int index = info.position + listOffset;
		boolean isValidPosition = (playlist != null && playlist.isValidIndex(index));
		if (isValidPosition) {
			final AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				// The track info entry is offered only when the index resolves to an item.
				menu.add(TRACK_INFO_GROUP_ID, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only when hasTelephony is true, matching the check in
			// setAsRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(RINGTONE_GROUP_ID, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_GROUP_ID, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_GROUP_ID, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_GROUP_ID, info.position, ContextMenu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds three dialogs: the stream error dialog from DialogFactory, an indeterminate progress
	 * dialog while track info loads, and the result dialog whose view onPrepareDialog fills in.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_STREAM_ERROR: {
			dialog = DialogFactory.create(this);
			break;
		}
		case DIALOG_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new CancelTrackInfoListenerAlt(this));
			break;
		case DIALOG_TRACK_INFO_RESULT:
			LayoutInflater inflater = LayoutInflater.from(this);
			// trackInfoView is kept so that onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogDismissListener(this))
					.setOnCancelListener(
							new ClearLoadingFlagOnCancelLegacy(this)).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Inflates the options menu. It binds or removes the share action, and keeps or removes the
	 * refresh item depending on needsRefreshAction. A refresh still owed from earlier is shown as
	 * a spinner once refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean isCreated;

		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			// Bind the share menu item to the share intent
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					// The share intent is built when the menu is created, so it reflects the track
					// playing at that moment.
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateCommonMenu(inflater, menu);

		if (this.needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		isCreated = super.onCreateOptionsMenu(menu);

		return isCreated;
	}
	

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		timeBlinker.stop();


		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.trackInfoItem = null;

		// Dropping audioService makes isPlayingPlaylist false for any later call on this instance.
		this.audioService = null;

		// Release the background image so that it no longer references this
		// activity.
		if (this.backgroundView != null) {
			// Both the image and the background are cleared before the view reference is dropped.
			this.backgroundView.setImageDrawable(null);
			this.backgroundView.setBackgroundDrawable(null);
			this.backgroundView = null;
		}
	}
	

	/**
	 * A tapped row plays at once through playTrack. Negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int index = listOffset + position;

		if (index >= 0) {
			playTrack(index);
			Analytics.sendEvent("Audio", "Play", "Audio63452");
		}

		super.onListItemClick(l, v, position, id);
	}
	

	/**
	 * Handles stop, refresh, share, the shuffle and repeat submenu items and goto_current_track.
	 * Items not handled here go to ActionBarHelper.handleMenuItem and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		final int itemId = item.getItemId();
		switch (itemId) {
		case R.id.stop:
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getStopAction(),
						null, this, this.audioService
								.getClass());
				this.startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Save the list position and player state before refreshing
			savePlaybackPosition();

			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63452");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			applyPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			applyPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				AudioService service = this.audioService;
				// isPlayingPlaylist guarantees a non-null service here. The service's index is
				// turned back into a list position by subtracting listOffset.
				if (isPlayingPlaylist() && service.getPlaylist().getCurrentIndex() != -1)
				{
					getListView().setSelection(service.getPlaylist().getCurrentIndex() - listOffset);
					handled = true;
					break;
				}
			}
			// Reached when there is no playlist, the service plays another list, or the service's
			// index is -1.
			Toast.makeText(Audio63452.this,
					R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}

		// Handle the common menu items
		if (!handled) {
			handled = ActionBarHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
		}

		return handled;
	}
	

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();
		// Saves the scroll position on every pause so that refreshListAdapter can restore it
		// later.
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * For the result dialog, each field (title, artist, album, year, shoutcast, description) fills
	 * its text and shows its heading and line, or hides all three when the text is empty. An empty
	 * title shows the no-title string instead. For the progress dialog, this starts the info task
	 * for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_RESULT) {
			// Without a shown result or an inflated view, the dialog's fields are left as they
			// were.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView
						.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new description text has
						// been laid out.
						ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							scroll.post(new ScrollToBottomRunnable3(this, scroll));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO) {
			// Start the task that reads the track info: a remote task for
			// live streams, a metadata retriever on the asset file for
			// assets, and a metadata load task otherwise.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Keep the AudioItem in memory
				trackInfoItem = audioItem;

				if (audioItem.getType().isLiveStream()) {
					final ShoutcastInfoHandler infoHandler = new ShoutcastInfoHandler(
							this, audioItem);
					final RemoteTrackInfoTask task = new RemoteTrackInfoTask(
							infoHandler);
					infoTask = task;
					task.execute(audioItem.getUri());
				} else {
					final Audio63452TrackInfoCallback callback = new Audio63452TrackInfoCallback(
							this, audioItem);

					// Assets are opened through the AssetManager, relative to the playlist's
					// folder, and read with a metadata retriever. Other non-live items go through
					// MetadataLoadTask by URI.
					if (audioItem.isAsset()) {
						final MetadataRetrieverTask task = new MetadataRetrieverTask(
								callback);
						infoTask = task;
						try {
							final String source = audioItem.getUri();
							// A null playlist adds no folder. Example: folder "audio"
							// and source "a.mp3" open "audio/a.mp3"; a null or empty folder opens
							// "a.mp3".
							String dir = playlist != null ? playlist.getFolder() : null;
							String filename = dir != null && !"".equals(dir) ? dir + "/"
									+ source
									: source;

							final AssetFileDescriptor afd = Audio63452.this
									.getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened drops the task and the item, and
							// posts the fallback instead of running it here.
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoFallbackTask(
										this, audioItem));
							}
						}
					} else {
						final MetadataLoadTask task = new MetadataLoadTask(
								callback);
						infoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else {
				// Without an item, the error runnable is posted rather than run, so it executes
				// after this dialog preparation returns.
				if (handler != null) {
					handler.post(new OldTrackInfoErrorRunnable(this));
				}
				Analytics.trackSecondaryEvent("Audio",
						"Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == DIALOG_STREAM_ERROR) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the status icon for the shuffle menu item.
		MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
		if (shuffleRoot != null)
		{
			SubMenu shuffleItems = shuffleRoot.getSubMenu();
			if (shuffleItems != null)
			{
				// The submenu entry matching the stored mode is checked: SEQUENTIAL checks
				// shuffle_mode_off, and any other order checks shuffle_mode_on.
				int menuItemId = this.getPlaylistMode() == PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem selectedShuffleModeItem = shuffleItems.findItem(menuItemId);
				if (selectedShuffleModeItem != null)
				{
					selectedShuffleModeItem.setChecked(true);
				}
			}
		}

		// Set the status icon for the repeat menu item.
		MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
		if (repeatRoot != null)
		{
			SubMenu repeatItems = repeatRoot.getSubMenu();
			if (repeatItems != null)
			{
				int menuItemId;
				RepeatMode currentRepeatMode = this.getRepeatMode();
				switch (currentRepeatMode)
				{
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedRepeatModeItem = repeatItems.findItem(menuItemId);
				if (selectedRepeatModeItem != null)
				{
					selectedRepeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			LifecycleTracker.onRestart();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, which applies it to the list once and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Applied after the adapter may already hold rows, so the list can return to its saved
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	/**
	 * Records that a configuration change is retaining this instance; onPause sets the flag back
	 * to false.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list position, the track info dialog state and the refresh
	 * state so that the activity can be recreated, for example after a
	 * rotation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The list state is stored both here and in listState, and onRestoreInstanceState reads it
		// back under "listState".
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState",
				listState);
		// Written only while an info request is pending. onCreate treats its presence as restoring
		// track info and accepts a saved playlist of any age.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing. Otherwise the
		// previously restored trackInfoScrollY is not written again.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View v = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (v != null) {
				this.trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString(
				"TrackInfoDescription", this.trackInfoDescription);

		// Saved under "StartProgressWhenActionReady" so that a recreated activity shows the
		// spinner once the refresh item exists.
		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshInProgress);
		outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the audio service unless it is already bound or binding, and registers the three
	 * receivers. It then brings the seek bar up to date.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		ActionBarHelper
				.updateActionBar(getSupportActionBar(), themeId);

		// The player type is read from preferences on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// If no service is bound, and no service is in the process of binding,
		// bind to the audio service
		if (!serviceConnected && !serviceBinding) {
			serviceBinding = true;
			Intent service = new Intent("com.dorvitor.english.audio.action.START",
					null, this, AudioService.class);
			service.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(service, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and sets it back to null, so a start after a stop registers it again exactly once.
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63452$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63452$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvitor.english.Audio63452.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio63452$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService may still be null, and the seek bar is then disabled
		// until the service connects.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Saves the playlist, cancels work, unbinds the service, unregisters the receivers, drops
	 * cached views and hides the refresh spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves only expandable playlists, and only when the manager is not already loading,
		// saving or expanding.
		if (playlistExpandable && !Audio63452_PlaylistManager.isSavingOrExpanding(this)
				&& !Audio63452_PlaylistManager.isLoadingOrExpanding(this)) {
			savePlaylist();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// A pending bind is unbound as well, and both flags are cleared so that onStart binds
		// again.
		if (serviceConnected || serviceBinding) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after a restart: setTrackTitle and updateSeekBar fetch
		// them when they are null.
		this.trackTitleView = null;
		this.seekBar = null;

		this.hideRefreshProgress();

		LifecycleTracker.onStop(this);

		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dialog ids matched by onCreateDialog and onPrepareDialog, together with DIALOG_TRACK_INFO
	 * (3).
	 */
	private static final int DIALOG_STREAM_ERROR = 0;
	private static final int DIALOG_TRACK_INFO_RESULT = 2;
}
