/*
 * Called with stream info for trackItem, it removes dialog 3, clears the lookup task, fills
 * Audio63679's track info fields and shows dialog 2. Title and listener text come from the info
 * when it is present; otherwise only the item's title is used. Artist, album and year are always
 * blank here.
 */
package com.dorvitor.english;

final class TrackInfoLoadedCallback implements StreamInfoListener2
{
	final Audio63679 playerActivity;
	final AudioItem trackItem;

	TrackInfoLoadedCallback(Audio63679 playerActivity, AudioItem trackItem)
		{
		super();
		this.playerActivity = playerActivity;
		this.trackItem = trackItem;
		}

	@Override
	public void onStreamInfo(StreamInfo info)
		{
		this.playerActivity.removeDialog(3);
		Audio63679.clearInfoTask(this.playerActivity);

		// Null, or the very instance StreamInfo.empty() returns (compared by identity), falls back
		// to the plain title with empty stream text.
		if (info != null && info != StreamInfo.empty())
			{
			String separator = System.getProperty("line.separator");

			// For a title Radio and a song Tune, the text becomes Radio, a blank line, then Tune;
			// an empty song title leaves just Radio.
			if (info.getSongTitle().length() > 0)
				this.playerActivity.trackInfoTitle = this.trackItem.getTitle() + separator + separator + info.getSongTitle();
			else
				this.playerActivity.trackInfoTitle = this.trackItem.getTitle();

			// Five lines are built: online or offline by whether status is non-zero, then current
			// and unique listeners, peak, max and bitrate, each filled from a format string
			// resource.
			this.playerActivity.trackInfoShoutcast =
				(info.getStatus() != 0 ? this.playerActivity.getString(R.string.metadata_status_online) : this.playerActivity.getString(R.string.metadata_status_offline)) +
				separator +
				this.playerActivity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) +
				separator +
				this.playerActivity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) +
				separator +
				this.playerActivity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) +
				separator +
				this.playerActivity.getString(R.string.metadata_bitrate, info.getBitrate());
			}
		else
			{
			this.playerActivity.trackInfoTitle = this.trackItem.getTitle();
			this.playerActivity.trackInfoShoutcast = "";
			}

		this.playerActivity.trackInfoArtist = "";
		this.playerActivity.trackInfoAlbum = "";
		this.playerActivity.trackInfoYear = "";
		this.playerActivity.trackInfoPath = this.trackItem.getUri();

		// All fields must be set before the scroll is reset and the dialog is shown.
		Audio63679.resetTrackInfoScroll(this.playerActivity);

		this.playerActivity.showingTrackInfo = true;
		// The item is cleared only after showingTrackInfo is set, and just before the dialog is
		// shown.
		Audio63679.clearTrackInfoItem(this.playerActivity);
		this.playerActivity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
		}
	}
