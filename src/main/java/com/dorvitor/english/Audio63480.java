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
import android.text.format.DateUtils;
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
 * Lists one playlist built from the "Audio63480" resource arrays and drives AudioService with
 * start intents. Playback state comes back through broadcasts, and those receivers live only
 * between onStart and onStop.
 */
public class Audio63480 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFirstRun = true;

	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private CacheRefreshTask24 cacheRefreshTask;
	private Audio63480$PlaylistManagerReceiver playlistManagerReceiver;

	// Track info stuff
	private View trackInfoView;
	/**
	 * These track info fields round-trip through the instance state, so the info dialog survives
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is pending. It is saved as "GettingTrackInfo", so after
	 * recreation onCreate loads the playlist with a zero max age.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;

	private boolean playlistExpandable;
	/**
	 * True only for a fresh start with no saved state. refreshListAdapter clears it after its one
	 * check against the service.
	 */
	boolean firstResume;
	private boolean retainingConfig;
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	private boolean progressWanted;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Private and never assigned, so it stays 0. List positions and playlist indices are the same
	 * number throughout.
	 */
	private int listOffset;
	Playlist playlist;
	PlaylistLoader pendingLoader;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	AudioService audioService;
	private Audio63480$AudioServiceReceiver audioServiceReceiver;
	boolean ready;
	AudioCacheService audioCacheService;
	private Audio63480$SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * -1 means the theme is not resolved yet. onCreate resolves it once per instance.
	 */
	int themeId = -1;
	private PlayerType playbackModeType = PlayerType.STREAM;
	private Toast statusToast = null;
	boolean serviceConnected = false;
	/**
	 * Keeps onStart and playTrack from binding twice while a bind is pending. onStop resets it
	 * together with serviceConnected.
	 */
	private boolean bindingRequested = false;
	/**
	 * These flags gate both the context menu entries and the handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	boolean blinkHidden = false;
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private ServiceConnection playerConnection = new AltPlaybackServiceConnection2(this);
	private ServiceConnection cacheConnection = new AltCacheServiceConnection5(this);
	ProgressTicker2 progressTicker = new ProgressTicker2(new AltBlinkRunnable3(this));
	Runnable progressRunnable = new AltProgressUpdateRunnable(this);

	/**
	 * Builds a message to describe what track or audio playlist is being played.
	 * 
	 * @param item AudioItem object for which to build the message.
	 * 
	 * @return The description.
	 */
	private String describeItem(final AudioItem item) {
		// Example: title "T", year "Y", no album, artist "A" gives "T (Y, A)". A shareable URI is
		// appended after a space.
		String trackTitle;
		if (item != null) {
			final String title = item.getTitle();
			if (title != null && title.length() > 0) {
				// Get the album, year and artist, if any
				final String year = item.getYear();
				final String album = item.getAlbum();
				final String artist = item.getArtist();

				// We need to track which of year, album and artist are available
				final boolean yearAvailable;
				final boolean albumAvailable;
				final boolean artistAvailable;
				
				if (year != null && year.length() > 0) {
					yearAvailable = true;
				} else {
					yearAvailable = false;
				}
				
				if (album != null && album.length() > 0) {
					albumAvailable = true;
				} else {
					albumAvailable = false;
				}
				
				if (artist != null && artist.length() > 0) {
					artistAvailable = true;
				} else {
					artistAvailable = false;
				}

				/*
				 * The title is followed by the available year, album and artist, in that order, in parentheses.
				 */
				trackTitle = title;
				if (yearAvailable || albumAvailable || artistAvailable) {
					String message = title + " (";
					if (yearAvailable) {
						message += year;
						
						if (albumAvailable) {
							message += ", " + album;
						}
						
						if (artistAvailable) {
							message += ", " + artist;
						}
					} else {
						if (albumAvailable) {
							message += album;
							
							if (artistAvailable) {
								message += ", " + artist;
							}
						} else {
							if (artistAvailable) {
								message += artist;
							}
						}
					} 
					message += ")";
					trackTitle = message;
				}

				// Append the URI when the item allows it
				if (item.shouldShareUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}

					trackTitle = trackTitle + item.getUri();
				}
			} else {
				// Without a title, the URI stands in. With neither, the argument is empty.
				final String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					trackTitle = item.getUri();
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}

		// A non-empty result is wrapped in listening_to; a null item gives an empty string.
		return (trackTitle.length() == 0) ? "" : getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Sets the selected track as a system ringtone, alarm or notification sound.
	 * 
	 * @param position The position of the selected list item.
	 * 
	 * @param type The type of sound, either RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM or 
	 * RingtoneManager.TYPE_NOTIFICATION.
	 */
	private void setAsSound(final int position, final int type) {
		// Checks run in a fixed order: mounted storage, playlist, valid index, not live, then a
		// phone radio for ringtones. The first failure shows its toast and stops.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}

				if (item != null) {
					// Make sure we have a local MP3 file.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
								Toast.LENGTH_LONG)
							.show();
					} else if (hasPhone() == false && type == RingtoneManager.TYPE_RINGTONE) {
						// Can't set a ringtone on devices with no phone radio.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
					} else {
						// Run a service to handle it in the background.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dorvitor.english.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dorvitor.english.SetRingtoneService.RINGTONE_TYPE", type);
						// The work runs in SetRingtoneService. Its outcome comes back as a
						// broadcast to SetRingtoneReceiver.
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Refreshes the ListAdapter, or pushes the playlist into it if it's already active.
	 * 
	 * @param list The ListView that has the playlist contents.
	 */
	void refreshListAdapter(final ListView list) {
		if (list != null) {
			// The adapter is created once. Later calls only swap its playlist, so the ListView
			// keeps the same adapter.
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, 
						R.layout.audio_list_row_audio63480);
				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Restores the scroll that savePosition stored. With nothing stored this is row 0
				// at offset 0, the top of the list.
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// On the first resume this screen takes over playback when the service is idle on
			// another playlist. If the service is not bound yet, the flag stays set and a later
			// call repeats the check.
			if (firstResume && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// Idle, and not on this playlist
				if (audioService.isIdle() && samePlaylist == false) {
					playTrack(0);
				}
				
				// Cleared so later reloads and rotations do not restart playback.
				firstResume = false;
			}
		}
	}

	/**
	 * Changes the indicator image for the shuffle button to indicate whether shuffle is on or off.
	 * 
	 * @param order The play order to show.
	 */
	private void updateShuffleIndicator(final PlayOrder order) {
		// Update the button images
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (order) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;

			case SHUFFLE:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			};
		}
	}

	/**
	 * Sets the playback mode to shuffle on or off.
	 * 
	 * @param order The new play order.
	 * 
	 * @param message If not null or zero length, a message used to announce the change to the user.
	 */
	private void setPlaybackMode(final PlayOrder order, final String message) {
		// Pass the change on to the Playlist
		if (playlist != null) {
			playlist.setPlayOrder(order);
			
			// Shuffle the playlist if it needs it
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Pass the change on to the AudioService
		final Playlist ap;
		if (audioService != null) {
			ap = audioService.getPlaylist();
		} else {
			ap = null;
		}

		if (ap != null) {
			ap.setPlayOrder(order);

			// Shuffle the playlist if it needs it.
			if (order == PlayOrder.SHUFFLE) {
				final boolean shouldShuffleAudioService;
				if (playlist != null) {
					// A shared or identically ordered service playlist is not shuffled a second
					// time. That keeps both lists in the same order.
					shouldShuffleAudioService = !ap.hasSameOrder(playlist);
				} else {
					shouldShuffleAudioService = true;
				}
				
				if (shouldShuffleAudioService) {
					ap.shuffle();
				}
			}
		}
		
		// Update the button images
		updateShuffleIndicator(order);

		// Save the preference
		final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf, so renaming a PlayOrder constant
				// makes a saved value throw.
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Changes the indicator image for the repeat button to indicate what type of repeat is on.
	 * 
	 * @param mode The repeat mode.
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		// Get the ID for the button to update.
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// Update the indicator
			switch (mode) {
			case OFF:
				 repeatIndicator.setImageDrawable(
						 getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				 break;
				 
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
				
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
				
			default:
				repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			};
		}
	}

	/**
	 * Sets the repeat mode.
	 * 
	 * @param mode The new repeat mode.
	 * 
	 * @param message If not null or zero length, a message used to announce the change to the user.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		// Tell the audio service to change too.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Also tell the Playlist object to change.
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		// Update the button image
		updateRepeatIndicator(mode);

		// Save the preference
		final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// Same storage rule as the play order: RepeatMode names are read back with
				// valueOf.
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Displays a status toast to announce a repeat or shuffle mode change to the user.
	 *            
	 * @param message The message to display.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick toggles replace its text instead of queueing
			// several toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Shows and hides the appropriate transport buttons to indicate the playback state.
	 */
	void updatePlayPauseButtons(final boolean playing) {
		// If we aren't playing this playlist, we're not playing today.
		final boolean isPlaying = playing && isPlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (isPlaying) {
				// Hide the play button when playing
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks whether the given URI has a file in the audio cache.
	 * 
	 * @param uri The URI of the track.
	 * 
	 * @return true if the cached file exists.
	 */
	boolean isCached(final String uri) {
		// False when the cache service is not bound or the URI is null or empty.
		return audioCacheService != null && uri != null && uri.length() > 0 
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts playback at the given position.
	 * 
	 * @param position The position within the ListView to play.
	 */
	void playTrack(final int position) {
		if (playlist != null) {
			// The index is set before the playlist is handed to the service, so the service starts
			// on this track.
			playlist.setCurrentIndex(position);
		}

		// Get the currently selected list item.
		final AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {			
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
	
				// Start the service, do not tell it to stream live right now.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", position);
				startService(intent);
	
				// Nulled so updateSeekBar looks up the title view again and refreshes it from the
				// service's now playing text.
				trackTitleView = null;
				
				// When the service is not bound yet, binding reuses the play intent. Otherwise the
				// seek bar refreshes at once.
				if (serviceConnected == false) {
					bindingRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track where possible.
	 * 
	 * @param newPlaylist The playlist to hand over.
	 */
	void pushPlaylistToService(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				// A service playing some other list keeps it. The new list is handed over only
				// when it matches what the service holds.
				if (current != playlist) {
					if (current.isSamePlaylist(newPlaylist) == false) {
						return;
					}

					// Make sure the track index is set properly.  Check the currently playing track, first.
					int currentTrackIndex = current.getCurrentIndex();
					// The old index is reused only if it points at the service's current item in
					// the new list. Otherwise the item is searched in the new list, by identity and
					// then by URI; -1 if it is not found.
					if (!newPlaylist.isValidIndex(currentTrackIndex) 
							|| !AudioItem.isSame(newPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						final AudioItem nowPlayingTrack = audioService.getCurrentItem();
						if (nowPlayingTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(nowPlayingTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(nowPlayingTrack.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}

					// An index that is not found leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}

				// Set/update the state.
				newPlaylist.setPlayerState(audioService.getState());
			}

			// A service with no playlist gets the new one as it is, without an index or state
			// carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Sets the text for the total time text view.
	 * 
	 * @param text The string to use.
	 */
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Gets the user-friendly equivalent of a RingtoneManager.TYPE_xxx ringtone type.
	 * 
	 * @param ringtoneType The ringtone type to convert.
	 * 
	 * @return The user-friendly name for the ringtone type.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		final String name;
		
		// Callers must pass one of the three RingtoneManager types. Any other value throws, even
		// on setAsSound's error paths.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return name;
	}

	/**
	 * Sets the text for the current time text view.
	 * 
	 * @param text The string to use.
	 */
	void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stops the blinking of the current time and makes sure it is visible.
	 */
	void stopBlinking() {
		// Only acts once the current time view has been found. Until then the ticker keeps
		// running.
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the blinking of the current time.
	 */
	void startBlinking() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	/**
	 * Resets the seek bar and the current time to the beginning.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// "0:00" is the same text used whenever the position is unknown.
		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the shuffle and repeat indicators from the saved modes.
	 */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Sets the text of the text view that displays the current track information.
	 * 
	 * @param title The title to use.
	 */
	final void setTrackTitle(final String title) {
		// statusText is kept even if the view is missing, so it can be saved and restored in
		// onCreate.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Expands the playlist.
	 */
	final void expandPlaylist() {
		// Expand the playlist in the background
		final Intent intent = new Intent("com.dorvitor.english.Audio63480.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio63480_PlaylistManager.class);
		
		final Playlist source = new PlaylistBuilder(this)
				.setId("Audio63480/playlist_470565_492409_63480")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (source != null) {
			// The manager reads the source playlist from this static field, so it must be set
			// before startService.
			Audio63480_PlaylistManager.setPlaylist(source);
			
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILES_RES_ID", 
					R.array.Audio63480_track_files);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TITLES_RES_ID", 
					R.array.Audio63480_track_titles);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
					R.array.Audio63480_track_descriptions);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
					R.array.Audio63480_track_types);
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
					"Audio63480_playlist.json");
			// The manager saves after expanding, which is why the EXPANDED handler does not call
			// savePlaylist.
			intent.putExtra("com.dorvitor.english.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			
			// Hidden again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
			
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Gets the repeat mode to use.
	 * 
	 * @return The repeat mode to use. 
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		
		// Get the value from the preferences
		final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", 
				Context.MODE_PRIVATE);
		if (settings != null) {
			// getString has a default, so with preferences available the fallbacks below never
			// run. valueOf throws on an unknown stored name.
			mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (mode == null) {
			// Get the repeat mode from the Playlist
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else { 
				// Get the repeat mode from the AudioService
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		
		return mode;
	}

	/**
	 * Gets the playlist play order.
	 * 
	 * @return The playlist play order. 
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder mode = null;
		
		// Get the value from the preferences
		final SharedPreferences settings = getSharedPreferences("com.dorvitor.english.AudioActivity", 
				Context.MODE_PRIVATE);
		if (settings != null) {
			mode = PlayOrder.valueOf(
					settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		// Same fallback order as getRepeatMode, ending at SEQUENTIAL.
		if (mode == null) {
			// Get the play order from the Playlist
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else { 
				// Get the play order from the AudioService
				if (audioService != null) {
					mode = audioService.getPlayOrder();
				} else {
					mode = PlayOrder.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Saves the list position and the playlist's player state and current track 
	 * to the activity preferences.
	 */
	private void savePosition() {
		// Save the ListView and playlist state
		final int listIndex = getListView().getFirstVisiblePosition();

		// The first child's top offset is kept with its index, so setSelectionFromTop restores the
		// exact pixel scroll. Example: index 12, top -30 puts row 12 30 px above the list's top.
		// An empty list saves 0.
		View v = getListView().getChildAt(0);
		final int listTop = (v == null) ? 0 : v.getTop();

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					// -1 is saved when there is no current track.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Determines if the audio service is working with this activity's playlist.
	 * 
	 * @return True if the playlist is being played, false otherwise.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Determines if the device has a phone radio.
	 * 
	 * @return true if the device has a phone radio or the telephony service is unavailable, 
	 * false if it has no phone radio (for instance, if it's just a Wi-Fi device).
	 */
	private boolean hasPhone() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone, so the ringtone option is not
		// hidden then.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Builds an Intent to launch a share activity to share what message the user is currently listening to.
	 * 
	 * @return The share Intent.
	 */
	private Intent buildShareIntent() {
		// Build the share message
		String message = "";
		// Only a prepared service is asked for its now playing text. The "no track" placeholder is
		// never shared.
		if (audioService != null && audioService.isPrepared()) {
			// Use the now playing text
			final String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && 
					title.equals(getString(R.string.no_track)) == false) {
				message = getString(R.string.listening_to, title);
			}
			
			// Add information from the AudioItem
			final AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (message.length() > 0) {
						message = message + " ";
					}

					message = message + item.getUri();
				}
			}
		} else if (playlist != null) {
			// Just build the message from the audio item.
			if (playlist.getCurrentIndex() != -1) {
				message = describeItem(playlist.getCurrentItem());
			}
		}

		if (message.length() == 0) {
			// Message is empty
			message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		return sendIntent;
	}

	/**
	 * Shows the animated indeterminate progress indicator that is used when reloading the track listing.
	 */
	private void showRefreshProgress() {
		// refreshMenuItem exists only after onCreateOptionsMenu. Until then progressWanted records
		// the request, and the menu shows the spinner when it is built.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWanted = false;
		} else {
			progressWanted = true;
		}
	}

	/**
	 * Hides the animated indeterminate progress indicator that is used when reloading the track listing.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		// Cleared in every case so a later menu rebuild does not bring the spinner back.
		progressWanted = false;
	}

	/**
	 * Updates the seek bar to reflect the playback position.
	 */
	final void updateSeekBar() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				// Only a prepared player reports position and duration
				if (audioService.isPrepared()) {
					// Update the seekbar to the current track play time.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null) {
						// Display the status text.
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// Request the position and update the seek bar
					int position = audioService.getPosition();
					// -1 means the service cannot report a position. The bar and time go back to
					// the start.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTimeText(TimeFormatter.format(position));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The next refresh is scheduled 1000 ms later, and only while the service
						// is playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// The user can change play position by dragging the seek-bar.
				seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener10(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Disable the seek bar
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves the current playlist to an internal file in case it becomes necessary to reload it later.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("com.dorvitor.english.Audio63480.PlaylistManager.action.SAVE", 
				null, this, Audio63480_PlaylistManager.class);
		intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
				"Audio63480_playlist.json");
		// The playlist travels through the manager's static field, not the intent, so it is set
		// before the start.
		Audio63480_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Reset the playlist and start playing something; the service should already be set up.
					audioService.setPlaylist(playlist);
					audioService.refresh();

					// Start the service.
					final Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());
					// Play resumes at the playlist's current index, or 0 when there is no
					// playlist.
					intent.putExtra("com.dorvitor.english.extra.TRACK_INDEX", 
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					Analytics.sendEvent("Audio", "Play", "Audio63480");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), 
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Is the service playing this playlist?
				if (isPlayingPlaylist()) {
					// Yes; start playing the previous track.
					final Intent intent = new Intent(audioService.getPreviousAction(), 
							null, this, audioService.getClass());
					// Previous and next go through the service only when it plays this list.
					// Otherwise only the local index moves and the rows are redrawn.
					startService(intent);
				} else if (playlist != null) {
					// There is no service, or it is not playing, so just move back one track.
					playlist.previous();
					
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist--this is unexpected.  Display an error message.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.next) {
				// Is the service playing this playlist?
				if (isPlayingPlaylist()) {
					// Yes; start playing the next track.
					final Intent intent = new Intent(audioService.getNextAction(), 
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// There is no service, or it is not playing, just move to the next track.
					playlist.next(AdvanceReason.MANUAL);
					
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// No playlist--this is unexpected.  Display an error message.
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Get the current shuffle mode and toggle it
				final PlayOrder order = getPlaylistMode();
				// Any order other than SEQUENTIAL counts as on, so it toggles to SEQUENTIAL.
				if (order == PlayOrder.SEQUENTIAL) {
					setPlaybackMode(PlayOrder.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(PlayOrder.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Get the repeat mode and toggle it
				final RepeatMode mode = getRepeatMode();
				// Taps cycle through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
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
				};
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean used = false;

		// Get the information about the item in the list that was long-pressed.
		final int id = item.getItemId();
		// The item id carries the list position from onCreateContextMenu, and the group id selects
		// the action. Groups 1, 2, 3, 4 and 6 must match the ones added there.
		if (id != -1) {
			final int index = listOffset + id;

			final int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// Ringtone
				if (ringtoneAllowed) {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// Notification sound
				if (notificationAllowed) {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// Alarm
				if (alarmAllowed) {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				// Share
				if (shareAllowed) {
					Intent sendIntent = null;

					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Build the share message
							final String message = describeItem(audioItem);
							final String result;
							if (message.length() == 0) {
								// Message is empty
								result = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
							} else {
								result = message;
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, result);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 6:
				// Track Info
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();

						// Retrieve the metadata in the background.
						pendingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog. Its onPrepareDialog starts the metadata
						// fetch for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;

			case 11:
				// Play
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					// Only downloadable items that are not live are fetched. With the cache
					// service bound it is called directly, otherwise it is started with an intent.
					// AUTOPLAY is true for play and false for a plain download.
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", 
									audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", true);
							startService(intent);
						}
						
						Analytics.sendEvent("Audio", "Play", "Audio63480");
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", 
									audioItem.getUri());
							intent.putExtra("com.dorvitor.english.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// Cancel
				if (playlist != null) {
					if (audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;

			case 14:
				playTrack(index);
				
				Analytics.sendEvent("Audio", "Play", "Audio63480");
				break;

			case 15:
				playTrack(index);

				Analytics.sendEvent("Audio", "Play", "Audio63480");
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause, stop and resume reset act on the service only when this index is the
					// current track of the playlist it is playing.
					playing = playing && playlist.isCurrentIndex(index);

					if (playing) {
						// Reset the service, do not tell it to stream live right now.
						audioService.refresh();
						audioService.setAutoResume(false);

						// Pause the current player.
						final Intent intent = new Intent(audioService.getPauseAction(), 
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null) {
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					playing = playing && playlist.isCurrentIndex(index);

					if (playing) {
						// Reset the service, do not tell it to stream live right now.
						audioService.refresh();
						audioService.setAutoResume(false);

						// Stop the current player.
						final Intent intent2 = new Intent(audioService.getStopAction(), 
								null, this, audioService.getClass());
						startService(intent2);
					}
				}
				break;

			case 18:
				// Clear resume point
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					
					boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
					playing = playing && playlist.isCurrentIndex(index);

					if (playing) {
						// Reset the service, do not tell it to stream live right now.
						audioService.refresh();
						audioService.setAutoResume(false);

						// Set the position to 0
						audioService.seekTo(0);
						refresh = true;
					} 

					// The stored resume point is cleared even when the track is not playing.
					if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getItemUri(index), 0);
						refresh = true;
					}

					if (refresh) {
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							final Intent intent = new Intent("com.dorvitor.english.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dorvitor.english.extra.FROM_URI", 
									audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				// Unhandled groups go to super and skip setting used to true.
				return super.onContextItemSelected(item);
			}

			used = true;
		} else {
			used = super.onContextItemSelected(item);
		}

		return used;
	}

	@Override
	public void onCreate(final Bundle state) {
		super.onCreate(state);

		// UI setup
		setContentView(R.layout.audio_list);

		// Inflate music controls
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View music = controlsStub.inflate();
			if (music == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				// Tweaked title color
				final TextView titleView = (TextView) music.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If the color cannot be parsed, the default title color stays.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		// Transport button click handlers.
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

		final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final View shuffleBoxView = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBoxView != null) {
			shuffleBoxView.setOnClickListener(this);
		}

		final View repeatBoxView = findViewById(R.id.indicator_repeat_box);
		if (repeatBoxView != null) {
			repeatBoxView.setOnClickListener(this);
		}

		// Set up tracking
		Analytics.initTrackers(this);

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}

		// Set up default UI state
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(
					this, "button_grid"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView list = getListView();
		registerForContextMenu(list);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageLoader.load(backgroundImage, getResources(), R.drawable.audio63480_background_image);
		}

		boolean needLoadTrackInfo = false;
		if (state != null) {
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needLoadTrackInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWanted = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start may let refreshListAdapter take over playback.
		firstResume = state == null;
		
		// While the manager is already loading or expanding, no second request is sent. Its
		// broadcast delivers the playlist.
		if (Audio63480_PlaylistManager.isLoadingOrExpanding(this) == false) {
			// Load the playlist.
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio63480_track_types, R.array.Audio63480_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Use a max age of zero while track info is shown or being fetched.
				final long maxAge;
				if (showingTrackInfo || needLoadTrackInfo) {
					maxAge = 0;
				} else {
					// 86,400,000 ms, one day.
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				// Load the playlist.
				final Intent intent = new Intent("com.dorvitor.english.Audio63480.PlaylistManager.action.LOAD", 
						null, this, Audio63480_PlaylistManager.class);
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.FILENAME", 
						"Audio63480_playlist.json");
				intent.putExtra("com.dorvitor.english.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						maxAge);
				startService(intent);
			} else {
				// Otherwise, just create the playlist.
				playlist = new PlaylistBuilder(this)
						.setId("Audio63480/playlist_470565_492409_63480")
						.setTracks(this, R.array.Audio63480_track_files, 
								R.array.Audio63480_track_titles, R.array.Audio63480_track_descriptions, 
								R.array.Audio63480_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				
				refreshListAdapter(list);
			}
		} else {
			// After recreation the restored playlistExpandable and needRefreshAction are kept.
			if (state == null) {
				// Playlist is loading or expanding.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio63480_track_types, R.array.Audio63480_track_files);
			}

			if (Audio63480_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Allow the volume to be adjusted using the volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate();

		EulaChecker.showEulaIfNeeded(this);
		
		final Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			displayRotation = disp.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, 
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Get the information about the item in the list that was long-pressed.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position becomes the menu item id, and onContextItemSelected adds listOffset back.
		final int index = info.position + listOffset;
		if (playlist != null) {
			// Only valid positions get a menu
			if (playlist.isValidIndex(index)) {
				final AudioItem item = playlist.getItem(index);

				if (item != null) {
					final CharSequence selectedTitle = item.getTitle();
					menu.setHeaderTitle(selectedTitle);
					menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
				} else {
					// The item is null, so use a generic title.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone radio, matching the check in setAsSound.
				if (ringtoneAllowed && hasPhone()) {
					menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationAllowed) {
					menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmAllowed) {
					menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareAllowed) {
					menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		
		// Dialog ids are 0 for the EULA, 2 for track info and 3 for the metadata progress. Content
		// is filled in by onPrepareDialog every time one is shown.
		switch (id) {
		case 2:
			// Track info
			final LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
							new DismissFlagOnClick2(this))
					.setOnCancelListener(new DismissFlagOnCancel2(this))
					.create();
			break;

		case 0:
			// EULA
			dialog = DialogFactory.create(this);
			break;

		case 3:
			// Getting track info
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new CancelMetadataLoadListener3(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		};

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the options menu
		final MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		ShareActionProvider shareProvider;

		if (shareMenuVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Let the theme helper adjust the menu
		ActionBarHelper.inflateCommonMenu(menuInflater, menu);

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();
		progressTicker.stop();

		
		if (trackInfoTask != null) {
			// The pending metadata fetch is cancelled and its item dropped along with this
			// instance.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		pendingTrackInfoItem = null;
		
		audioService = null;

		if (backgroundImage != null) {
			// Drawables are released so the large background image is not held.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		final int index = listOffset + position;
		// Positions below 0 are ignored.
		if (index >= 0) {
			playTrack(index);
			Analytics.sendEvent("Audio", "Play", "Audio63480");
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean retVal = false;
		
		final int itemId = item.getItemId();

		switch (itemId) {
		case R.id.shuffle_mode_on:
			setPlaybackMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaybackMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				retVal = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				final AudioService ap = audioService;
				if (isPlayingPlaylist() && ap.getPlaylist().getCurrentIndex() != -1) {
					getListView().setSelection(ap.getPlaylist().getCurrentIndex() - listOffset);
					retVal = true;
					break;
				}
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
				.show();
			retVal = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), 
						null, this, audioService.getClass());
				startService(intent);
			}
			retVal = true;
			break;

		case R.id.refresh:
			// Re-expand the playlist in the background
			savePosition();

			expandPlaylist();
			
			// Track the refresh
			Analytics.sendEvent("Audio", "Refresh", "Audio63480");
			
			Analytics.trackSecondaryEvent("Audio", "Refresh", null);
			retVal = true;
			break;

		case R.id.share:
			final Intent intent = buildShareIntent();
			startActivity(intent);
			retVal = true;
			break;
		
		default:
			break;
		}

		// If it isn't handled here, let the theme helper or super handle it.
		if (retVal == false) {
			retVal = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);

		super.onPause();

		// The scroll and current track are saved on every pause, not only when leaving the screen.
		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleView = null;
		View headingView = null;
		View lineView = null;
		TextView textView = null;

		// Each optional field shows its heading, rule line and text only when it is non-empty.
		// Otherwise all three are hidden.
		if (id == 2) {
			// Track info
			if (showingTrackInfo && trackInfoView != null) {
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Shoutcast stream title
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position
						final ScrollView scrollView = 
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has been laid out.
							scrollView.post(new ScrollToPositionTask12(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Getting track info
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live items are described from their stream URI. Assets use a file descriptor,
				// and everything else uses its URI.
				if (item.getType().isLiveStream()) {
					pendingTrackInfoItem = item;
					
					// Live streams get their info from the stream URI.
					final AltTrackInfoLoader loader = new AltTrackInfoLoader(this, item);
					final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(loader);
					trackInfoTask = remoteTrackInfoTask;
					
					final String fromUri = item.getUri();
					remoteTrackInfoTask.execute(new String[] {fromUri});
				} else {
					pendingTrackInfoItem = item;

					TrackInfoCallback14 callback = new TrackInfoCallback14(this, item);
					if (item.isAsset()) {
						// Assets are read through an open file descriptor.
						final MetadataRetrieverTask metadataRetrieverTask = new MetadataRetrieverTask(callback);
						trackInfoTask = metadataRetrieverTask;
						
						AssetFileDescriptor fileDescriptor;
						try {
							final String fromUri = item.getUri();
							final String folder = playlist != null ? playlist.getFolder() : null;

							// If a folder is set, prepend it
							final String from;
							// Asset paths are the folder plus the item URI. Example: folder "a/b"
							// and URI "c.mp3" give "a/b/c.mp3".
							if (folder != null && "".equals(folder) == false) {
								from = folder + "/" + fromUri;
							} else {
								from = fromUri;
							}

							fileDescriptor = getAssets().openFd(from);
							metadataRetrieverTask.execute(new AssetFileDescriptor[] {fileDescriptor});
						} catch (final IOException e) {
							e.printStackTrace();

							// On failure nothing is pending any more. The error is posted to the
							// handler instead of being shown during dialog preparation.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new TrackInfoErrorTask6(this, item));
							}
						}
					} else {
						// Everything else is read from its URI.
						final MetadataLoadTask metadataLoadTask = new MetadataLoadTask(callback);
						trackInfoTask = metadataLoadTask;
						
						final String fromUri = item.getUri();
						metadataLoadTask.execute(new String[] {fromUri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new ShowTrackInfoErrorToast(this));
				}
				
				Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			DialogFactory.prepare(dialog);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Update the selected button for the shuffle mode and repeat mode.
		MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			final SubMenu shuffle = groupItem.getSubMenu();
			if (shuffle != null) {
				final int id;
				// Any order other than SEQUENTIAL checks the "on" entry.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				groupItem = shuffle.findItem(id);
				if (groupItem != null) {
					groupItem.setChecked(true);
				}
			}
		}

		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			final SubMenu repeat = groupItem.getSubMenu();
			if (repeat != null) {
				// Select the correct option in the Repeat submenu
				int id;
				
				final RepeatMode mode = getRepeatMode();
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
				};

				final MenuItem item = repeat.findItem(id);
				if (item != null) {
					item.setChecked(true);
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
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);

		// Held until onResume, which applies it to the list and clears it.
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Store the track info scroll view position
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		LifecycleTracker.onStart(this);

		final ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, themeId);

		playbackModeType = PodcastPreferences.getPlayerType(this);

		// Binds only once. A bind already in flight is not repeated.
		if (serviceConnected == false && bindingRequested == false) {
			bindingRequested = true;
			final Intent intent = new Intent("com.dorvitor.english.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the audio service receiver.
		if (audioServiceReceiver == null) {
			// Set up the filter.
			final IntentFilter filter;
			filter = new IntentFilter("com.dorvitor.english.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvitor.english.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			// Each receiver is registered only while its field is null, and onStop unregisters it
			// and nulls the field, so registrations stay paired with onStop.
			audioServiceReceiver = new Audio63480$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Set up the SetRingtoneService receiver.
		if (setRingtoneReceiver == null) {
			// Set up the filter.
			final IntentFilter intentFilter = new IntentFilter("com.dorvitor.english.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dorvitor.english.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio63480$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up the PlaylistManager receiver.
		if (playlistManagerReceiver == null) {
			// Set up the filter.
			final IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction(
					"com.dorvitor.english.Audio63480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction(
					"com.dorvitor.english.Audio63480.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio63480$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Refreshes the seek bar in case the service was already bound.
		updateSeekBar();

		Analytics.trackScreen(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist unless the manager is already busy with it
		if (playlistExpandable && Audio63480_PlaylistManager.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// Unbinds a completed connection or one still pending.
		if (serviceConnected || bindingRequested) {
			unbindService(playerConnection);
			serviceConnected = false;
			bindingRequested = false;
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

		// Unset the now playing text view and seek bar.
		trackTitleView = null;
		seekBar = null;

		// Hide the refresh indicator.
		hideRefreshProgress();

		LifecycleTracker.onStop(this);

		Analytics.startSession(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
