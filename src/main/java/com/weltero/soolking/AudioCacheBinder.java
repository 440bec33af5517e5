/*
 * Hands a bound client the AudioCacheService instance itself, so the client calls its methods
 * directly rather than through messages.
 */
package com.weltero.soolking;

import android.os.Binder;

/**
 * What a client bound to AudioCacheService gets: the service itself.
 */
public class AudioCacheBinder extends Binder
{
	private final AudioCacheService service;

	public AudioCacheBinder(AudioCacheService service)
	{
		this.service = service;
	}

	public AudioCacheService getService()
	{
		return service;
	}
}
