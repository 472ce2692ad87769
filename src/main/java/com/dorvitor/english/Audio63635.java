/*
 * A list screen that plays one set of audio tracks through a bound AudioService and lets the user
 * cache tracks, share them, view their info or set them as phone sounds. onCreate either builds
 * the playlist directly from resource arrays, or asks Audio63635_PlaylistManager to load or expand
 * it when the arrays mark it as expandable; the manager's answers come back through the
 * PlaylistManagerReceiver. onStart binds the service and registers the three receivers, and onStop
 * saves the playlist, unbinds and unregisters, so service-driven UI updates happen only between
 * those calls. The shuffle and repeat modes live in a shared preferences file and are read on
 * demand, while the list's scroll position lives in the activity's own preferences.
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

public class Audio63635 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 means the theme has not been resolved yet. onCreate fetches it once, and it is reused for
	 * the action bar and the share text.
	 */
	int themeId = -1;
	private PlayerType sourceType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * serviceBinding is set before each bindService call, and onStop clears both flags, so onStart
	 * binds at most once per start.
	 */
	boolean serviceBound = false;
	boolean serviceBinding = false;
	/**
	 * These flags control which context-menu sound and share actions are offered and carried out.
	 * The three sound actions start off and share starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	private int displayRotation = -1;
	private Parcelable savedListState;
	private ActiveCacheRefreshTask cacheStateTask;
	private Audio63635$AudioServiceReceiver audioServiceReceiver;
	private Audio63635$SetRingtoneReceiver setRingtoneReceiver;
	private Audio63635$PlaylistManagerReceiver playlistManagerReceiver;
	private ImageView backgroundImage;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	private boolean refreshPending;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	boolean initialLoad;
	/**
	 * Added to a list position to get a playlist index. At 0, list row 3 is playlist index 3.
	 */
	private int trackOffset;
	static private boolean sFirstRun = true;

	/**
	 * The screen's fixed flag, read by its service connections.
	 */
	static boolean isFirstRun() {
		return sFirstRun;
	}
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Holds the last title passed to setTrackTitle. Receivers compare it with the no-track text,
	 * and it survives recreation through the saved state.
	 */
	String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	SeekBar seekBar;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog is being prepared. It is saved in the instance state so a
	 * recreated screen can resume the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	Playlist playlist;
	PlaylistLoader playlistLoader;
	boolean cacheBound;
	AudioService audioService;
	AudioCacheService audioCacheService;
	boolean blinkHidden = false;
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	private ServiceConnection audioConnection = new PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection12(this);
	/**
	 * The receivers start the blinker only for the Paused state and stop it for the other states.
	 */
	ProgressTicker2 timeBlinker = new ProgressTicker2(new BlinkRunnable8(this));
	Runnable progressRunnable = new ProgressUpdater3(this);

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for live
	 * streams. With no title it uses the URI alone. Example: title "T", no artist, album "B" and
	 * year "Y" give "T (B, Y)" inside the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {

		String trackTitle = "";

		if (audioItem != null) {
			final String fileTitle = audioItem.getTitle();
			if ((fileTitle != null) && (fileTitle.length() > 0)) {
				String artist = null, album = null, year = null;

				trackTitle = fileTitle;
				artist = audioItem.getArtist();
				album = audioItem.getAlbum();
				year = audioItem.getYear();

				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);

				if (gotArtist || gotAlbum || gotYear) {
					trackTitle += " (";

					if (gotArtist) {
						trackTitle += artist;
						if (gotAlbum)
							trackTitle += ", " + album;
						if (gotYear)
							trackTitle += ", " + year;
					} else if (gotAlbum) {
						trackTitle += album;
						if (gotYear)
							trackTitle += ", " + year;
					} else if (gotYear)
						trackTitle += year;

					trackTitle += ")";
				}

				// For a live stream, the stream URI follows the title after a space.
				final String shoutcast = audioItem.getType().isLiveStream() ? audioItem.getUri() : null;
				if (audioItem.getType().isLiveStream()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += shoutcast;
				}
			} else {
				// With no title and no URI, the result is listening_to formatted with an empty
				// string.
				final String trackFileName = (audioItem == null) ? null : audioItem.getUri();
				if ((trackFileName != null) && (trackFileName.length() > 0))
					trackTitle = audioItem.getUri();
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, not a
	 * live stream, and for ringtones a phone radio. Each failure shows a toast, and only a track
	 * that passes them all is sent to SetRingtoneService together with the playlist folder and the
	 * sound type.
	 */
	private void setAsSound(int trackIndex, int type) {
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.getType().isLiveStream()) {
						// getSoundTypeName throws for any type other than ringtone, notification
						// or alarm, so only those three types reach this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
			        	final Intent intent = new Intent(this, SetRingtoneService.class);
			        	intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
			        	intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			        	intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position that savePosition stored. On the first load after a fresh start, it plays track 0
	 * if the service is idle and not already on this playlist. The check runs only once both the
	 * playlist and the service exist, and then initialLoad is cleared, so later refreshes never
	 * autoplay.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63635));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int index = settings.getInt("listIndex", 0);
				final int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (initialLoad && (playlist != null) && (audioService != null)) {
				final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isIdle()) && !isPlaylistPlaying) {
					playTrack(0);
				}

				initialLoad = false;
			}
		}
	}

	// Returns whether the track with the given URI has a downloaded copy in the audio cache.
	static boolean isTrackCached(Audio63635 audio, String uri) {
		// An unbound cache service, or a null or empty URI, counts as not cached, and getFilePath
		// is reached only after those checks pass.
		return (audio.audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audio.audioCacheService.getFilePath(uri)).exists();
	}

	void updateShuffleIndicator(PlayOrder order) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (order) {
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
	 * Applies the order to both the screen's playlist and the service's playlist, stores it under
	 * PLAYLIST_MODE, and shows the message as a toast if one is given.
	 */
	private void setPlaylistMode(PlayOrder order, String toastMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(order);
			// The service playlist is shuffled only when there is no local playlist or when
			// hasSameOrder reports that its order differs from the local one.
			if (order == PlayOrder.SHUFFLE) {
				if ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist)))
					audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(order);

		final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes the file before it returns, so the next getPlaylistMode call reads
				// the new value.
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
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

	/**
	 * Sets the mode on the service and on the local playlist, each only when present, then stores
	 * it under REPEAT_MODE so that getRepeatMode returns it from then on.
	 */
	private void setRepeatMode(RepeatMode mode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.setRepeatMode(mode);
		
		updateRepeatIndicator(mode);
		
		final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast object is reused, so rapid mode changes replace the visible text instead of
	 * queueing new toasts.
	 */
	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(Audio63635.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Playing counts only when the service holds this screen's playlist. A service playing another
	 * playlist leaves the play button visible and the pause button hidden.
	 */
	void updatePlayPauseButtons(boolean playerIsPlaying) {
		final boolean playing = playerIsPlaying && isPlayingPlaylist();

		// The buttons are looked up lazily and cached. The lookup is skipped once found.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and starts it with the track
	 * index. If the service is not bound yet it is bound here; otherwise the seek bar is refreshed
	 * right away.
	 */
	void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		final AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		// A null adapter item skips playback, although the cursor above has already moved.
		if (item != null) {
	        if (audioService != null) {
	        	audioService.setPlaylist(playlist);
	        	audioService.refresh();
	        	audioService.setAutoResume(false);
		        final String packageName = audioService.getPlayAction();
		        final Intent intent = new Intent(packageName, null, this, audioService.getClass());
		        intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", trackIndex);      
		        startService(intent);
		        // Clearing trackTitleView makes the next updateSeekBar call take the title from
		        // the service again.
		        trackTitleView = null;
		        if (!serviceBound) {
		        	serviceBinding = true;
		            // The service is bound with the same intent that started it, and
		            // serviceBinding stops onStart from binding a second time.
		            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		        } else {
					updateSeekBar();
		        }
	        }
		}
	}

	// Carries the service's current track and player state over to a freshly loaded playlist.
	static void mergePlaylist(Audio63635 audio, Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist. When the service has no
		// playlist yet, the new one is simply handed to it.
		if ((audio.audioService != null) && (newPlaylist != null)) {
			final Playlist oldPlaylist = audio.audioService.getPlaylist();
			if (oldPlaylist != null) {
				// Must run before the comparisons below.
				// When the service already holds exactly the activity's playlist, only the player
				// state is copied over.
				if (oldPlaylist != audio.playlist) {
					// A service that is playing some other playlist keeps that playlist untouched.
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = oldPlaylist.getCurrentIndex();
					// If the old cursor is unset or does not point at the playing item in the new
					// playlist, find that item in the new playlist, first as an item and then by
					// URI.
					if (!newPlaylist.isValidIndex(trackIndex) || !AudioItem.isSame(newPlaylist.getItem(trackIndex), audio.audioService.getCurrentItem())) {
						final AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null) {
							// Example: the service plays item X at old index 4, and the refresh
							// added a track before it. Index 4 in the new list is now a different
							// item, so indexOf finds X at 5.
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				newPlaylist.setPlayerState(audio.audioService.getState());
			}
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.refresh();
		}
	}

	private void setTotalTime(String formattedTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(formattedTime);
	}

	/**
	 * Maps a RingtoneManager sound type to its display name, and throws IllegalArgumentException
	 * for any other value.
	 */
	private String getSoundTypeName(int type) {
		final String typeName;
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

	void setCurrentTime(String formattedTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(formattedTime);
	}

	/**
	 * statusText is stored even when the view cannot be found, so the receivers and
	 * onSaveInstanceState always see the latest title.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Builds a playlist without tracks, using the stored modes, hands it to the manager through
	 * its static setter, and sends an EXPAND request naming the resource arrays to fill it from.
	 * The manager answers with PLAYLIST_EXPANDED or ERROR. If the build returns null, a toast is
	 * shown and the current playlist is redisplayed.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63635.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63635_PlaylistManager.class);
		// This local playlist shadows the field. The field changes only when the receiver handles
		// the manager's reply.
		Playlist playlist = new PlaylistBuilder(this)
			.setId("Audio63635/playlist_470565_492409_63635")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		if (playlist != null) {
			Audio63635_PlaylistManager.setPlaylist(playlist);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63635_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63635_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63635_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63635_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63635_playlist.json");
			// The manager is asked to save after expanding, which is why the receiver's expanded
			// branch does not call savePlaylist.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner shows now, or is deferred through refreshPending if the options menu
			// does not exist yet.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Preferences take priority, and OFF is used when the key is absent. valueOf throws for a
	 * stored name that RepeatMode lacks. The playlist and service fallbacks apply only when no
	 * preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null)
			mode = ((playlist != null) ? playlist.getRepeatMode() : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF));
		return mode;
	}
	
	/**
	 * Works like getRepeatMode: the stored PLAYLIST_MODE wins, SEQUENTIAL is used when the key is
	 * absent, and valueOf throws for an unknown stored name.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder order = null;
		SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final String orderName = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()); 
			order = PlayOrder.valueOf(orderName);
		}
		if (order == null)
			order = (playlist != null) ? playlist.getPlayOrder() : ((audioService != null) ? audioService.getPlayOrder() : PlayOrder.SEQUENTIAL);
		return order;
	}

	/**
	 * Stores the first visible row and its pixel offset so refreshListAdapter can reopen the list
	 * at the same spot. Example: a top row scrolled 40 pixels off screen saves listTop -40.
	 */
	private void savePosition() {
		final int index = getListView().getFirstVisiblePosition();
		final View itemView = getListView().getChildAt(0);
		final int top = (itemView == null) ? 0 : itemView.getTop();
		// getPreferences is this activity's own file, separate from the shared
		// "com.dorvitor.english.AudioActivity" file used for the modes.
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * False whenever the service is unbound or no playlist is loaded. The prev/next handling and
	 * every audio service broadcast depend on this check.
	 */
	final boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A phone radio is assumed when the telephony service is missing. A device whose phone type is
	 * NONE, such as a tablet without a radio, cannot take a ringtone.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) { // Should never be null, but just in case...
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Uses the service's now-playing text once the service is prepared, otherwise the local
	 * playlist's current item, and falls back to the screen title when those give nothing.
	 */
	private Intent createShareIntent() {
		String text = "";
		if ((audioService != null) && audioService.isPrepared()) {
			final String title = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as if it were a title.
			if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
				text = getString(R.string.listening_to, title);
			final AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.getType().isLiveStream()) {
				if (text.length() > 0)
					text += " ";
				text += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = getNowPlayingText(playlist.getCurrentItem());
		}
		if (text.length() == 0)
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Before onCreateOptionsMenu runs there is no menu item, so the request is remembered in
	 * refreshPending and replayed there.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a spinner requested before the menu existed is dropped.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
	        refreshMenuItem.setActionView(null);
	    }
	    refreshPending = false;
	}

	/**
	 * Looks up the seek bar again on every call and enables it only when the service plays this
	 * screen's playlist. For a prepared track it loads the duration and position, writes both
	 * times, and posts progressRunnable one second later while the track plays. An unprepared
	 * track shows 0. The listener and the play/pause buttons are reset on each enabled call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null)
			&& (isPlayingPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					final int seekPos = audioService.getPosition();
					// A value of -1 from getPosition or getDuration is treated as unknown and
					// shows 0:00.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						final String formattedTime = TimeFormatter.format(seekPos);
						setCurrentTime(formattedTime);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						final String formattedTime = TimeFormatter.format(totalTime);
						setTotalTime(formattedTime);
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else
				seekBar.setEnabled(false);
		}
	}
	
	/**
	 * Hands the current playlist to the manager through its static setter and asks the manager to
	 * write it to the JSON file. The PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dorvitor.english.Audio63635.PlaylistManager.action.SAVE", null, this, Audio63635_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63635_playlist.json");
		Audio63635_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the control bar buttons and on the two mode indicators, telling them apart
	 * by view id.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands this screen's playlist to the service, so pressing play
					// takes over from any other playlist. It then plays from the local cursor, or
					// from 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final String packageName = audioService.getPlayAction();
					final Intent intent = new Intent(packageName, null, this, audioService.getClass());
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);	
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);      
					startService(intent);
	    			Analytics.sendEvent("Audio", "Play", "Audio63635");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
			        final String packageName = audioService.getPauseAction();
			        final Intent intent = new Intent(packageName, null, this, audioService.getClass());
			        startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
			        final String packageName = audioService.getStopAction();
			        final Intent intent = new Intent(packageName, null, this, audioService.getClass());
			        startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is not on this playlist, prev and next only move the local
				// cursor and redraw the list, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two orders. Any order other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				final PlayOrder mode = getPlaylistMode();
				if (mode == PlayOrder.SEQUENTIAL)
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat_box) {
				// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and shows a
				// toast for each step.
				final RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString((R.string.repeating_all_songs)));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Turns a context-menu choice back into a track index and runs the action for its group. Sound
	 * and share groups 1 to 4 and info group 6 match the items onCreateContextMenu adds. The
	 * remaining groups play, pause, stop, restart, cache, cancel or delete by the same index.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The group id selects the action, the item id holds the list position.
		int trackIndex = item.getItemId();
		// An item id of -1 is passed straight to the superclass. Otherwise the list position is
		// shifted by trackOffset.
		if (trackIndex != -1) {
			trackIndex += trackOffset;
			switch (item.getGroupId()) {
			case 1:
				// Each sound group is marked handled even when its action is disabled, so a
				// disabled item does nothing.
				if (ringtoneAllowed) {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationAllowed) {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmAllowed) {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = getNowPlayingText(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
			
					if (intent != null)
						startActivity(intent);
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog, and its onPrepareDialog starts the
						// metadata lookup for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Only cacheable tracks that are not live streams are downloaded. A bound
					// cache service is called directly, otherwise a DOWNLOAD intent starts it.
					// Group 11 requests autoplay and group 12 does not.
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
	        			Analytics.sendEvent("Audio", "Play", "Audio63635");
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 13:
				// Cancelling needs the bound cache service. Without it the choice is ignored,
				// though still marked handled.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.getUri());
				}
				handled = true;
				break;
			case 14:
				playTrack(trackIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63635");
				handled = true;
				break;
			case 15:
				playTrack(trackIndex);
				Analytics.sendEvent("Audio", "Play", "Audio63635");
				handled = true;
				break;
			case 16:
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the chosen row is the track the service is
					// currently playing from this playlist.
					final boolean isRightTrack = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
					if (isRightTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
				        final String packageName = audioService.getPauseAction();
				        final Intent intent = new Intent(packageName, null, this, audioService.getClass());
				        startService(intent);
					}
				}
				handled = true;
				break;
			case 17:
				if ((audioService != null) && (playlist != null)) {
					final boolean isRightTrack = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
					if (isRightTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
				        final String packageName = audioService.getStopAction();
				        final Intent intent = new Intent(packageName, null, this, audioService.getClass());
				        startService(intent);
					}
				}
				handled = true;
				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					// Restart seeks the playing track to 0 and clears its cached position. For any
					// other track only the cached position is cleared. The list redraws when
					// either happens.
					boolean modifiedPlaylist = false;
					final boolean isRightTrack = isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex);
					if (isRightTrack) {
						audioService.refresh();
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						modifiedPlaylist = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(trackIndex), 0);
						modifiedPlaylist = true;
					}
					
					if (modifiedPlaylist) {
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent starts the service to do it.
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			default:
				handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Inflates the control bar and wires its buttons, then gets the playlist in one of two ways.
	 * An expandable playlist is loaded by the manager service and arrives later through the
	 * receiver; a fixed one is built from the resource arrays and shown at once. A saved state
	 * first restores the track-info fields, the title and the refresh flags.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated controls' own ids, so findViewById for play, pause and the
			// seek bar still works.
			stub.setInflatedId(View.NO_ID);
			final View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
                TextView textView = (TextView)controls.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // A parse failure is swallowed, leaving the layout's text color.
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) { }
                }
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		View shuffle = findViewById(R.id.indicator_shuffle_box);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		View repeat = findViewById(R.id.indicator_repeat_box);
		if (repeat != null)
			repeat.setOnClickListener(this);

    	Analytics.initTrackers(this);
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
            ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "button_grid"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView)findViewById(R.id.background_image);

    	if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63635_background_image);
    	}

		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still in progress counts as pending even if the dialog was not yet showing.
			trackInfoPending = (pendingTrackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Only a fresh start may autoplay in refreshListAdapter. A recreated screen leaves the
		// service doing whatever it was doing.
		initialLoad = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new LOAD request is sent, and the
		// spinner is shown if it is expanding.
		if (!Audio63635_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio63635_track_types, R.array.Audio63635_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAge = 0L;
				// maxAge stays 0 while a track-info dialog is showing or pending. Otherwise
				// 86,400,000 ms, which is 24 hours, is sent.
				if (!showingTrackInfo && !trackInfoPending)
			    	maxAge = 60L * 60L * 24L * 1000L; // 24 hours

				Intent intent = new Intent("com.dorvitor.english.Audio63635.PlaylistManager.action.LOAD", null, this, Audio63635_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", "Audio63635_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
		    	playlist = new PlaylistBuilder(this)
		    		.setId("Audio63635/playlist_470565_492409_63635")
		    		.setTracks(this, R.array.Audio63635_track_files, R.array.Audio63635_track_titles, R.array.Audio63635_track_descriptions, R.array.Audio63635_track_types)
		    		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
		    		.setPlayOrder(getPlaylistMode())
		    		.setRepeatMode(getRepeatMode())
		    		.setOwner(getClass().getName())
		    		.build();
				refreshListAdapter(list);
			}
		} else {
		    // After recreation these flags already came from the saved state, so they are
		    // recomputed only on a fresh start.
		    if (savedInstanceState == null) {
		    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio63635_track_types, R.array.Audio63635_track_files);
		    	needRefreshAction = playlistExpandable;
		    }
		    if (Audio63635_PlaylistManager.isExpanding(this))
		    	showRefreshProgress();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}
	
	/**
	 * Adds only the items whose action is allowed. Each item's group picks the action and its item
	 * id holds the list position, which onContextItemSelected turns back into a track index. The
	 * ringtone item also needs a phone radio. An invalid index adds nothing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + trackOffset;
		
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			String title = null;
        	final AudioItem audioItem = playlist.getItem(trackIndex);
        	if (audioItem != null) {
				title = audioItem.getTitle();
				menu.setHeaderTitle(title);
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
			
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog ids: 2 is the track-info view, 3 is the indeterminate progress shown while info
	 * loads, and 0 comes from DialogFactory. The info view is kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can fill it and read it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
			.setOnCancelListener(new DialogCancelListener2(this))
			.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener(this));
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
	    final MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    // The share provider gets its intent once, when the menu is built, so the shared text
	    // reflects the track at that moment.
	    if (shareEnabled) {
	        MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
 	        	ShareActionProvider actionProvider = (ShareActionProvider) menuItem.getActionProvider();
 	        	if (actionProvider != null) {
	        	    actionProvider.setShareHistoryFileName("share_history.xml");
 	        		actionProvider.setShareIntent(createShareIntent());
 	        	}
 	        }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    ActionBarHelper.inflateCommonMenu(inflater, menu);	    
	    // The refresh item exists only for expandable playlists. Keeping refreshMenuItem lets a
	    // spinner requested earlier start here.
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
		    if (refreshPending)
		    	showRefreshProgress();
	    } else {
	    	refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }

	    return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinker, cancels any track-info task and releases the background drawables.
	 * audioService is cleared, so later checks on it find no service.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

		super.onDestroy();
		timeBlinker.stop();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int trackIndex = position + trackOffset;
		// Negative indices are ignored. With trackOffset at 0, a real row never gives one.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
			Analytics.sendEvent("Audio", "Play", "Audio63635");
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.stop:
	        if (audioService != null) {
	        	final String packageName = audioService.getStopAction();
	        	final Intent intent = new Intent(packageName, null, this, audioService.getClass());
	        	startService(intent);
	        }
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshListAdapter can restore it once the
			// expanded playlist arrives.
			savePosition();
			expandPlaylist();
			Analytics.sendEvent("Audio", "Refresh", "Audio63635");
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			handled = true;
			break;
		case R.id.share:
	    	startActivity(createShareIntent());
			handled = true;
	    	break;
		case R.id.shuffle_mode_on:
			// The shuffle items leave handled false, so the event still goes on to ActionBarHelper
			// and the superclass after the mode changes.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items do nothing and fall through to the helpers when no playlist is
			// loaded yet.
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
			if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
				// The list position is the playlist index minus trackOffset, the reverse of the
				// click mapping.
				getListView().setSelection(playlist.getCurrentIndex() - trackOffset);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		}

		if (!handled) {	
			handled = ActionBarHelper.handleMenuItem(this, item);
			if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}
		
		return handled;
	}
	
	/**
	 * Saving the position on every pause means a later refreshListAdapter reopens the list where
	 * it was left.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each field row of the info view and hides the heading, separator and text
	 * when a value is empty. Dialog 3 starts the lookup that fills those fields: a remote task for
	 * live streams, a descriptor-based retriever for bundled assets, and a URI-based loader
	 * otherwise. An asset that cannot be opened clears the pending state and posts an error
	 * runnable instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				
				View artistHeading, artistLine;
				TextView artistText;
				artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				
				View albumHeading, albumLine;
				TextView albumText;
				albumHeading = trackInfoView.findViewById(R.id.album_heading);
				albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				
				View yearHeading, yearLine;
				TextView yearText;
				yearHeading = trackInfoView.findViewById(R.id.year_heading);
				yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading, shoutcastLine;
				TextView shoutcastText;
				shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				
				View descriptionHeading, descriptionLine;
				TextView descriptionText;
				descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posting defers the scroll until after the view has been laid out.
						if (scrollView != null)
							scrollView.post(new ScrollRunnable(this, scrollView));
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					pendingTrackInfoItem = item;
					final TrackInfoCallback4 callback = new TrackInfoCallback4(this, item);
					final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					pendingTrackInfoItem = item;
					final MetadataCallback2 callback = new MetadataCallback2(this, item);
					if (item.isAsset()) {
						final MetadataRetrieverTask task = new MetadataRetrieverTask(callback);
						trackInfoTask = task;
						try {
							String filePath = item.getUri();
							String audioFolder = (playlist != null) ? playlist.getFolder() : null;
							// Asset paths are relative to the playlist folder when there is one.
							// For folder "audio" and URI "a.mp3", the descriptor opens
							// "audio/a.mp3".
							if ((audioFolder != null) && (!"".equals(audioFolder)))
								filePath = audioFolder + "/" + filePath;
							// openFd also throws for a compressed asset, which lands in the same
							// error path.
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new TrackInfoErrorRunnable6(this, item));
						}
					} else {
						final MetadataLoadTask task = new MetadataLoadTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (handler != null)
					handler.post(new UnableToInfoToast(this));
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens, so they
	 * follow changes made through the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlayOrder mode = getPlaylistMode();
		    	MenuItem subItem = (mode == PlayOrder.SEQUENTIAL) ? subMenu.findItem(R.id.shuffle_mode_off) : subMenu.findItem(R.id.shuffle_mode_on);
		    	if (subItem != null)
		    		subItem.setChecked(true);
			}
		}
		   
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable)
			LifecycleTracker.onRestart();
	}
	
	/**
	 * The list state is held until onResume, when the list view takes it back and the field is
	 * cleared.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and each field that onCreate restores, including the info dialog's
	 * scroll offset, which is read from its live view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ListView listView = getListView();
		savedListState = listView.onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once per start and registers the three receivers. updateSeekBar
	 * then shows the service state at once if audioService is already set.
	 */
	@Override
	protected void onStart() {
    	super.onStart();
    	
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);

		sourceType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);      
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			final IntentFilter audioServiceFilter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.dorvitor.english.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63635$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilter);
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63635$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.dorvitor.english.Audio63635.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63635$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		updateSeekBar();
	
    	Analytics.trackScreen(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache task, unbinds the service and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio63635_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBound || serviceBinding) {
			// Unbinding only when bound or binding avoids unbindService on a connection that was
			// never requested.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Clearing these views makes updateSeekBar and setTrackTitle look them up again after the
		// next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
