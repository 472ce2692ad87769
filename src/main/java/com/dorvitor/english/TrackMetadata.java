package com.dorvitor.english;

/**
 * The tags read from a track file (MetadataRetrieverTask, MetadataLoadTask). Built by
 * TrackMetadataBuilder, so no field is ever null; empty() is the shared instance handed over when
 * nothing could be read.
 */
public final class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadataBuilder().build();

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String genre;

	TrackMetadata( TrackMetadataBuilder builder )
	{
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		genre = builder.genre;
	}

	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	public String getTitle()
	{
		return title;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getAlbum()
	{
		return album;
	}

	public String getYear()
	{
		return year;
	}

	public String getGenre()
	{
		return genre;
	}
}
