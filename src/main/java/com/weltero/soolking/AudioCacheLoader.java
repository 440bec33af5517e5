/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the whole named file
 * into memory, unmarshalls it into a Parcel and rebuilds the map through AudioCacheMap.CREATOR.
 * LOADED and ERROR both carry FILENAME_EXTRA, so a receiver can tell which load finished.
 */
package com.weltero.soolking;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by FILENAME_EXTRA back into an AudioCacheMap and broadcasts
 * LOADED with it. A file that does not exist yet loads as a new empty AudioCacheMap; one that can
 * not be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
		Intent broadcast = new Intent("com.weltero.soolking.AudioCacheLoader.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
		// A first run, before any save, gets a usable empty cache here instead of an error.
		if (!getFileStreamPath(filename).exists())
			broadcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA, new AudioCacheMap());
		else try (FileInputStream in = openFileInput(filename))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; ) bytes.write(buffer, 0, count);
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
			// unmarshall leaves the position at the end, so it is rewound before createFromParcel
			// reads.
			parcel.setDataPosition(0);
			broadcast.putExtra(AudioCacheService.AUDIO_CACHE_EXTRA, AudioCacheMap.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}
		catch (IOException | RuntimeException e)
		{
			// The RuntimeException case covers bytes that do not fit the Parcel layout, such as a
			// state name that valueOf rejects, and this ERROR broadcast carries no cache extra.
			broadcast.setAction("com.weltero.soolking.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}
