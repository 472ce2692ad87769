package com.dorvitor.english;

/**
 * Identifies the <i>type</i> of data source set on a {@link MediaPlayerWrapper} instance.
 */
public enum DataSourceType
{
	/**
	 * No data source has been set.
	 */
	NONE,
	
	/**
	 * isStreamingUrl inspects only PATH_OR_URL sources, so other types never count as streaming.
	 */
	FILE_DESCRIPTOR,
	
	/**
	 * The data source has been set by passing a single path or URL string.
	 */
	PATH_OR_URL,
	
	CONTENT_URI
}
