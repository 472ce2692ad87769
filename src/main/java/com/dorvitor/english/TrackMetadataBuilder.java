package com.dorvitor.english;

/**
 * Collects track fields for TrackMetadata. Every field starts as an empty string and stays
 * non-null.
 */
public final class TrackMetadataBuilder
{
	String title = "";
	String artist = "";
	String album = "";
	String composer = "";
	String date = "";
	String genre = "";
	
	public TrackMetadata build()
	{
		return new TrackMetadata(this);
	}
	
	public TrackMetadataBuilder withTitle( String title )
	{
		// A null value is stored as an empty string, so built metadata never carries null fields.
		this.title = title == null ? "" : title;
		return this;
	}
	
	public TrackMetadataBuilder withArtist( String artist )
	{
		this.artist = artist == null ? "" : artist;
		return this;
	}
	
	public TrackMetadataBuilder withAlbum( String album )
	{
		this.album = album == null ? "" : album;
		return this;
	}
	
	public TrackMetadataBuilder withComposer( String composer )
	{
		this.composer = composer == null ? "" : composer;
		return this;
	}
	
	public TrackMetadataBuilder withDate( String date )
	{
		this.date = date == null ? "" : date;
		return this;
	}
	
	public TrackMetadataBuilder withGenre( String genre )
	{
		this.genre = genre == null ? "" : genre;
		return this;
	}
}
