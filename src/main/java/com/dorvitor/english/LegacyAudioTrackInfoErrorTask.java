package com.dorvitor.english;

final class LegacyAudioTrackInfoErrorTask implements Runnable
{
	LegacyAudioTrackInfoErrorTask(AudioPlayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Used when metadata can't be read. Dialog 2 shows only the item's title and comment, all
	 * other fields are empty, and the error source is logged.
	 */
	@Override
	public void run()
	{
		activity.removeDialog(3);
		
		AudioPlayerActivity.access$4400(activity);
		
		AudioPlayerActivity.access$5100(activity);
		
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoComment = item.getComment();
		
		AudioPlayerActivity.access$4800(activity);
		
		activity.showingTrackInfo = true;
		
		activity.showDialog(2);
		
		Analytics.trackSecondaryEvent("Audio", "Show Track Info",
			"Error (AssetFileDescriptor)");
	}
	
	final AudioPlayerActivity activity;
	final AudioItem item;
}
