/*
 * Called with metadata for trackItem, it removes dialog 3, clears the lookup task and fills
 * Audio63679's track info fields. Title and URI come from the item and artist, album and year from
 * the metadata. The stream text is left empty, then it resets the scroll, sets showingTrackInfo,
 * clears the item, shows dialog 2 and logs an analytics event.
 */
package com.dorvitor.english;

final class TrackMetadataCallback3 implements MetadataCallback4
{
	final Audio63679 playerActivity;
	final AudioItem trackItem;

	TrackMetadataCallback3(Audio63679 playerActivity, AudioItem trackItem)
		{
		super();
		this.playerActivity = playerActivity;
		this.trackItem = trackItem;
		}

	@Override
	public void onMetadataLoaded(TrackMetadata info)
		{
		this.playerActivity.removeDialog(3);
		Audio63679.clearInfoTask(this.playerActivity);

		this.playerActivity.trackInfoTitle = this.trackItem.getTitle();

		// A null result leaves artist, album and year blank; otherwise they are copied exactly as
		// the metadata returns them.
		if (info != null)
			{
			this.playerActivity.trackInfoArtist = info.getArtist();
			this.playerActivity.trackInfoAlbum = info.getAlbum();
			this.playerActivity.trackInfoYear = info.getYear();
			}
		else
			{
			this.playerActivity.trackInfoArtist = "";
			this.playerActivity.trackInfoAlbum = "";
			this.playerActivity.trackInfoYear = "";
			}

		// Stream text does not apply to file metadata, so it is always cleared.
		this.playerActivity.trackInfoShoutcast = "";
		this.playerActivity.trackInfoPath = this.trackItem.getUri();

		Audio63679.resetTrackInfoScroll(this.playerActivity);

		this.playerActivity.showingTrackInfo = true;
		Audio63679.clearTrackInfoItem(this.playerActivity);
		// Fields are all set and the scroll reset before dialog 2 is shown.
		this.playerActivity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
		}
	}
