/*
 * Shows the track info dialog with only the item's title and URI after a lookup fails. It removes
 * dialog 3, clears the lookup task and item, blanks the other fields, resets the scroll and sets
 * showingTrackInfo. It then shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable12 implements Runnable
{
	final Audio63679 playerActivity;
	final AudioItem trackItem;

	TrackInfoErrorRunnable12(Audio63679 playerActivity, AudioItem trackItem)
		{
		super();
		this.playerActivity = playerActivity;
		this.trackItem = trackItem;
		}

	@Override
	public void run()
		{
		this.playerActivity.removeDialog(3);

		Audio63679.clearInfoTask(this.playerActivity);
		// The track info item is cleared here before showingTrackInfo becomes true, and not after
		// it as in the callbacks.
		Audio63679.clearTrackInfoItem(this.playerActivity);

		// The title and URI come from the trackItem this runnable holds, so clearing the
		// activity's item above does not lose them.
		this.playerActivity.trackInfoTitle = this.trackItem.getTitle();
		this.playerActivity.trackInfoArtist = "";
		this.playerActivity.trackInfoAlbum = "";
		this.playerActivity.trackInfoYear = "";
		this.playerActivity.trackInfoShoutcast = "";
		this.playerActivity.trackInfoPath = this.trackItem.getUri();

		Audio63679.resetTrackInfoScroll(this.playerActivity);

		this.playerActivity.showingTrackInfo = true;
		this.playerActivity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}
