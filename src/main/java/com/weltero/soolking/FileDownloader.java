/*
 * Any intent other than CANCEL_ACTION starts a Download thread, registered in downloads under its
 * URI. The thread fetches and then reports once through end(), which removes it from the map. A
 * cancel goes through the same end(), so whichever of the cancel and the worker removes the entry
 * first sends the broadcast, and the other stays silent. The service cannot be bound.
 */
package com.weltero.soolking;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI_EXTRA over HTTP into TO_PATH_EXTRA on a worker thread of its own, and broadcasts
 * DOWNLOADING once the answer is accepted, then DOWNLOADED, ERROR or CANCELLED. A failed or cancelled download
 * leaves no file. The CANCEL action stops the running download of FROM_URI_EXTRA.
 */
public class FileDownloader extends Service
{
	public final static String CANCEL_ACTION = "com.weltero.soolking.FileDownloader.action.CANCEL";
	public final static String UNACCEPTABLE_MIME_TYPES_EXTRA = "com.weltero.soolking.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * The running downloads, under their URIs.
	 */
	private final ConcurrentHashMap<String, Download> downloads = new ConcurrentHashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fromUri = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
		if (CANCEL_ACTION.equals(intent.getAction()))
		{
			// Only the download currently registered under the URI can be cancelled; a URI with no
			// download is ignored.
			Download download = downloads.get(fromUri);
			if (download != null) download.cancel();
		}
		else
		{
			Download download = new Download(intent);
			// A new request for a URI that is already downloading replaces the old entry, so the
			// old thread's end() then fails and it never reports.
			downloads.put(fromUri, download);
			download.start();
		}
		// With START_NOT_STICKY, Android does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	private final class Download extends Thread
	{
		private final Intent request;
		private final String fromUri;
		private final String toPath;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		Download(Intent request)
		{
			this.request = request;
			this.fromUri = request.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
			this.toPath = request.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
		}

		private boolean end()
		// Only the first to end the download, the worker or a cancel, reports how it ended.
		{
			// ConcurrentHashMap.remove(key, value) removes the entry atomically and only while it
			// is still this Download, so two callers cannot both get true.
			return downloads.remove(fromUri, this);
		}

		private Intent result(String what)
		{
			Intent intent = new Intent("com.weltero.soolking.FileDownloader.broadcast." + what);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			return intent.putExtra(AudioCacheService.FROM_URI_EXTRA, fromUri);
		}

		void cancel()
		{
			if (!end()) return;
			// The flag is set after end(), so the read loop in fetch stops at its next check and
			// fetch returns normally. end() then fails in run, so no DOWNLOADED follows.
			cancelled = true;
			new File(toPath).delete();
			sendBroadcast(result("CANCELLED"));
			// Closing the connection ends a read that waits for data. As that may wait for the
			// read to return, it runs on a thread of its own.
			HttpURLConnection open = connection;
			if (open != null) new Thread(open::disconnect).start();
		}

		@Override
		public void run()
		{
			try
			{
				fetch();
				if (end()) sendBroadcast(result("DOWNLOADED").putExtra(AudioCacheService.TO_PATH_EXTRA, toPath)
					.putExtra(AudioCacheService.AUTOPLAY_EXTRA, request.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false)));
			}
			catch (IOException e)
			{
				if (end())
				{
					new File(toPath).delete();
					sendBroadcast(result("ERROR").putExtra(AudioCacheService.ERROR_MESSAGE_EXTRA, String.valueOf(e.getMessage())));
				}
			}
			finally
			{
				// Runs on every path, including after a cancel that has already started its own
				// disconnect.
				if (connection != null) connection.disconnect();
			}
		}

		private void fetch() throws IOException
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = request.getStringExtra(AudioCacheService.ACCEPT_HEADER_EXTRA);
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int status = connection.getResponseCode();
			// Integer division keeps the hundreds digit: 206/100 is 2 and passes, while 404/100 is
			// 4 and ends in ERROR.
			if (status / 100 != 2) throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_EXTRA);
			// For example, "text/html; charset=utf-8" becomes "text/html" before the lookup, so
			// the refused list must hold bare lower-case types to match.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath))
			{
				// The file is open before DOWNLOADING goes out, so a cancel always finds it.
				sendBroadcast(result("DOWNLOADING").putExtra(AudioCacheService.TO_PATH_EXTRA, toPath));
				byte[] buffer = new byte[8192];
				// The loop ends when read returns -1 at end of stream, or when the cancelled flag,
				// checked before each read, is set.
				for (int count; !cancelled && (count = in.read(buffer)) > 0; ) out.write(buffer, 0, count);
			}
		}
	}
}
