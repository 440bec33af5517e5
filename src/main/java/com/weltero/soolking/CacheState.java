/*
 * Saved caches store these by name, so renaming a constant stops older files from loading.
 */
package com.weltero.soolking;

/**
 * The states a song goes through in the cache. NONE is the state of a song the cache does not hold.
 */
public enum CacheState
{
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	READY,
	CANCELLED,
	ERROR
}
