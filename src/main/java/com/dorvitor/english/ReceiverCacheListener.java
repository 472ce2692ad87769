package com.dorvitor.english;

/**
 * The listener the loader receiver attaches to a freshly loaded cache: state changes go out as the
 * service's STATUS_CHANGE broadcast, as with ServiceCacheListener.
 */
final class ReceiverCacheListener implements CacheListener
{
	final AudioCacheService$AudioCacheLoaderReceiver receiver;

	ReceiverCacheListener( AudioCacheService$AudioCacheLoaderReceiver receiver )
	{
		this.receiver = receiver;
	}

	@Override
	public final void onStatusChanged( String fromURI, CacheState status )
	{
		receiver.service.broadcastStatusChange( fromURI, status );
	}
}
