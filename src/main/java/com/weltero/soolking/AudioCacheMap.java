/*
 * Keeps songs in a HashMap keyed by URI. Reads never add an entry, while every setter adds one
 * through item(). Only setState reaches the listener, once per call even when the state does not
 * change. writeToParcel and CREATOR share one field order, which is also the on-disk format that
 * AudioCacheSaver writes and AudioCacheLoader reads, so a change must be made in both.
 */
package com.weltero.soolking;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * A CacheStore that keeps each song's CacheItem under its URI. A setter on a URI that is not there
 * yet adds it, and a URI that is not there reads as CacheItem.empty(). Its Parcel carries the cache
 * directory and every item, not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final String cacheDirectory;
	private CacheListener listener;

	public AudioCacheMap()
	// Android sets java.io.tmpdir to the app's own cache folder.
	{
		this(new File(System.getProperty("java.io.tmpdir"), "audio").getPath());
	}

	/**
	 * CREATOR uses this constructor, so a loaded map keeps the directory it was saved with instead
	 * of the current java.io.tmpdir.
	 */
	private AudioCacheMap(String cacheDirectory)
	{
		this.cacheDirectory = cacheDirectory;
	}

	private CacheItem item(String songUri)
	// The song's item, added first when it is not there yet.
	{
		CacheItem item = items.get(songUri);
		if (item == null)
		{
			item = CacheItem.empty();
			items.put(songUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String songUri)
	{
		CacheItem item = items.get(songUri);
		// The empty item is new and is not stored, so changing its fields does not add the song;
		// only the setters add one.
		return ((item != null) ? item : CacheItem.empty());
	}

	@Override
	public String getCacheDirectory()
	{
		return cacheDirectory;
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setSize(String songUri, int sizeInBytes)
	{
		item(songUri).size = sizeInBytes;
	}

	@Override
	public void setSizeAndState(String songUri, int sizeInBytes, CacheState state)
	{
		// The size is set before the state, so a listener that reads the item when the change
		// arrives already sees the new size.
		setSize(songUri, sizeInBytes);
		setState(songUri, state);
	}

	@Override
	public void setState(String songUri, CacheState state)
	{
		item(songUri).state = state;
		if (listener != null) listener.onStateChanged(songUri, state);
	}

	@Override
	public void setFilePath(String songUri, String filePath)
	{
		item(songUri).filePath = filePath;
	}

	@Override
	public void setPinned(String songUri, boolean pinned)
	{
		item(songUri).pinned = pinned;
	}

	@Override
	public boolean contains(String songUri)
	{
		return items.containsKey(songUri);
	}

	@Override
	public boolean isCached(String songUri)
	{
		// A song counts as cached only when pinned, whatever its state.
		return getItem(songUri).pinned;
	}

	@Override
	public CacheState getState(String songUri)
	{
		return getItem(songUri).state;
	}

	@Override
	public String getFilePath(String songUri)
	{
		return getItem(songUri).filePath;
	}

	@Override
	public String getTempPath(String songUri)
	// URLEncoder never writes '~', so no song's own file ends with it.
	{
		return createPath(songUri) + "~";
	}

	@Override
	public String createPath(String songUri)
	// The URI, URL-encoded, names the file, so two URIs never share one.
	{
		try
		{
			return new File(cacheDirectory, URLEncoder.encode(songUri, "UTF-8")).getPath();
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java runtime must support UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(cacheDirectory);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			// The state is written by name, so reordering CacheState keeps saved files readable,
			// but renaming a constant makes valueOf throw in CREATOR.
			out.writeString(item.state.name());
			out.writeString(item.filePath);
			out.writeInt(item.size);
			out.writeInt(item.pinned ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap(in.readString());
			for (int count = in.readInt(); count > 0; count--)
			{
				String songUri = in.readString();
				CacheState state = CacheState.valueOf(in.readString());
				// Java evaluates arguments left to right, so filePath, size and pinned are read in
				// the order writeToParcel wrote them.
				map.items.put(songUri, new CacheItem(state, in.readString(), in.readInt(), in.readInt() != 0));
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
