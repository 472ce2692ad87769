package com.dorvitor.english;

/**
 * A running track info lookup as a screen holds it: MetadataRetrieverTask (asset files),
 * MetadataLoadTask (files and URLs) or RemoteTrackInfoTask (live streams). The screen only cancels
 * it; AsyncTask's own cancel answers this, and a cancelled task never calls back.
 */
public interface TrackInfoTask
{
	boolean cancel( boolean mayInterruptIfRunning );
}
