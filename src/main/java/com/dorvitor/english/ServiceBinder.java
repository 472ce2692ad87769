package com.dorvitor.english;

import android.app.Service;
import android.os.Binder;

/**
 * The binder {@link AudioService} and {@link AudioCacheService} return from onBind; a bound
 * screen gets the service itself from it.
 */
public final class ServiceBinder extends Binder
{
	private final Service service;

	public ServiceBinder( Service service )
	{
		this.service = service;
	}

	public Service getService()
	{
		return service;
	}
}
