/*
 * Every method is keyed by the song's URI. createPath and getTempPath derive file paths under
 * getCacheDirectory. contains, isCached and getState answer separate questions: whether the song
 * is present, whether it is pinned, and its current state.
 */
package com.weltero.soolking;

/**
 * A cache of songs, each kept under its URI.
 */
public interface CacheStore
{
	CacheItem getItem(String songUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setSize(String songUri, int sizeInBytes);

	void setSizeAndState(String songUri, int sizeInBytes, CacheState state);

	void setState(String songUri, CacheState state);

	void setFilePath(String songUri, String filePath);

	void setPinned(String songUri, boolean pinned);

	boolean contains(String songUri);

	boolean isCached(String songUri);

	CacheState getState(String songUri);

	String getFilePath(String songUri);

	String getTempPath(String songUri);

	String createPath(String songUri);
}
