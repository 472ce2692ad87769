package com.dorvitor.english;

/**
 * Passes the cache's state changes on as the service's STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener
{
	final AudioCacheService service;

	ServiceCacheListener( AudioCacheService service )
	{
		this.service = service;
	}

	@Override
	public final void onStatusChanged( String fromURI, CacheState status )
	{
		service.broadcastStatusChange( fromURI, status );
	}
}
