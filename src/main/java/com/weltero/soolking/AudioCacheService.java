package com.weltero.soolking;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Holds one CacheStore and forwards every CacheStore call to it. Once onDestroy has set cache to
 * null, the readers return empty defaults and the setters do nothing. Saving and loading run in
 * the AudioCacheSaver and AudioCacheLoader services, and their results come back through the
 * receivers registered in onCreate.
 */
public class AudioCacheService extends Service implements CacheStore
{
	// To send this service a start command intent using startService() or a bindService.
	public final static String START_ACTION = "com.weltero.soolking.AudioCache.action.START";
	public final static String SAVE_CACHE_ACTION = "com.weltero.soolking.AudioCache.action.SAVE_CACHE";
	public final static String LOAD_CACHE_ACTION = "com.weltero.soolking.AudioCache.action.LOAD_CACHE";
	public final static String SET_ITEM_ACTION = "com.weltero.soolking.AudioCache.action.SET_ITEM";
	public final static String DOWNLOAD_ACTION = "com.weltero.soolking.AudioCache.action.DOWNLOAD";
	public final static String DELETE_ACTION = "com.weltero.soolking.AudioCache.action.DELETE";

	public final static String ALREADY_IN_CACHE = "com.weltero.soolking.AudioCache.broadcast.ALREADY_IN_CACHE"; 
	public final static String DOWNLOADING = "com.weltero.soolking.AudioCache.broadcast.DOWNLOADING"; 
	public final static String DOWNLOADED = "com.weltero.soolking.AudioCache.broadcast.DOWNLOADED"; 
	public final static String SAVED = "com.weltero.soolking.AudioCache.broadcast.SAVED"; 
	public final static String LOADED = "com.weltero.soolking.AudioCache.broadcast.LOADED"; 
	public final static String DELETED = "com.weltero.soolking.AudioCache.broadcast.DELETED"; 
	public final static String CANCELLED = "com.weltero.soolking.AudioCache.broadcast.CANCELLED"; 
  	public final static String STATUS_CHANGE = "com.weltero.soolking.AudioCache.broadcast.STATUS_CHANGE"; 
  	public final static String ERROR = "com.weltero.soolking.AudioCache.broadcast.ERROR"; 

	// The data extra for AudioCacheService.
	public final static String FROM_URI_EXTRA = "com.weltero.soolking.extra.FROM_URI";
	public final static String TO_PATH_EXTRA = "com.weltero.soolking.extra.TO_PATH";
	public final static String FILENAME_EXTRA = "com.weltero.soolking.extra.FILENAME";
	public final static String STATUS_EXTRA = "com.weltero.soolking.extra.STATUS";
	public final static String AUDIO_CACHE_EXTRA = "com.weltero.soolking.extra.AUDIO_CACHE";
	public final static String ERROR_MESSAGE_EXTRA = "com.weltero.soolking.extra.ERROR_MESSAGE";
	public final static String OVERWRITE_EXTRA = "com.weltero.soolking.extra.OVERWRITE";
	public final static String AUTOPLAY_EXTRA = "com.weltero.soolking.extra.AUTOPLAY";
	public final static String ACCEPT_HEADER_EXTRA = "com.weltero.soolking.extra.ACCEPT_HEADER";

	public final static String DEFAULT_AUDIO_CACHE_FILENAME = "com.weltero.soolking_cache.dat";
	public final static String FILE_EXTRA = "com.weltero.soolking.extra.FILE";

	private final Handler handler = new Handler();
	
	/**
	 * Name of the cache that is currently loaded, set when a load finishes. The current cache is
	 * saved under this name on a switch or on destroy. Empty means no named cache has been loaded
	 * yet.
	 */
	String pendingSave = "";
	/**
	 * Cache name waiting to be loaded once the save in progress finishes, by whatever outcome.
	 */
	String pendingLoad = "";
	/**
	 * Only one load and one save are tracked at a time. The receivers ignore any result whose file
	 * name differs from loadingFile or savingFile.
	 */
	boolean loading;
	String loadingFile;
	boolean saving;
	String savingFile;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Replaced wholesale by the map a finished load delivers.
	 */
	CacheStore cache = new AudioCacheMap();
	CacheListener listener;

    @Override
    public final CacheItem getItem(String songUri) 
    {
    	// cache is null only after onDestroy.
    	return ((cache != null) ? cache.getItem(songUri) : CacheItem.empty());
    }

	@Override
	public final String getCacheDirectory() 
	// Return the current cache's cache directory.
	{
		return ((cache != null) ? cache.getCacheDirectory() : "");
	}

    @Override
    public final void setListener(CacheListener listener)
    {
    	this.listener = listener;
    }

    @Override
    public final void setSize(String songUri, int sizeInBytes) 
    {
    	if (cache != null) cache.setSize(songUri, sizeInBytes);
    }

    @Override
    public final void setSizeAndState(String songUri, int sizeInBytes, CacheState state) 
    {
    	if (cache != null) cache.setSizeAndState(songUri, sizeInBytes, state);
    }

    @Override
    public final void setState(String songUri, CacheState state) 
    {
    	if (cache != null) cache.setState(songUri, state);
    }

    @Override
    public final void setFilePath(String songUri, String filePath) 
    {
    	if (cache != null) cache.setFilePath(songUri, filePath);
    }

    @Override
    public final void setPinned(String songUri, boolean pinned) 
    {
    	if (cache != null) cache.setPinned(songUri, pinned);
    }

	@Override
	public final boolean contains(String songUri)
	// Does this cache contain the item (in any state)?
	{
		return ((cache != null) ? cache.contains(songUri) : false);
	}

	@Override
	public final boolean isCached(String songUri)
	// Is this item cached (in whatever state)?
	{
		return ((cache != null) ? cache.isCached(songUri) : false);
	}

    @Override
    public final CacheState getState(String songUri) 
    {
    	return ((cache != null) ? cache.getState(songUri) : CacheState.NONE);
    }

    @Override
    public final String getFilePath(String songUri) 
    {
    	return ((cache != null) ? cache.getFilePath(songUri) : ""); 
    }

	@Override
	public final String getTempPath(String songUri)
	// Get the path where the file for this item can be temporarily downloaded.
	{
		return ((cache != null) ? cache.getTempPath(songUri) : ""); 
	}

	@Override
	public final String createPath(String songUri)
	// Create the path where the file for this item is downloaded.
	{
		return ((cache != null) ? cache.createPath(songUri) : ""); 
	}

    private void saveCache(String filename)
    // Hand the current cache to the AudioCacheSaver service to be written under the given file name.
    {
     	// A second save of a file already being saved is skipped. A save under another name
     	// overwrites savingFile, so the earlier save's result is then ignored. The cast requires
     	// the cache to be an AudioCacheMap.
     	if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
    	{
          	Intent intent = new Intent(this, AudioCacheSaver.class);
          	intent.putExtra(AUDIO_CACHE_EXTRA, (AudioCacheMap) cache);
          	intent.putExtra(FILENAME_EXTRA, filename);
           	saving = true;
          	savingFile = filename;
           	startService(intent);
        }
    }

    /**
     * Skipped when the same file is already being loaded. A different name replaces loadingFile,
     * so the earlier load's result is then dropped.
     */
    final void loadCache(String filename)
    {
     	if (filename != null && filename.length() > 0 && cache != null) 
     		if (!filename.equals(loadingFile))
    	{
          	Intent intent = new Intent(this, AudioCacheLoader.class);
          	intent.putExtra(AudioCacheService.FILENAME_EXTRA, filename);
           	loading = true;
          	loadingFile = filename;
           	startService(intent);
           	// Clears pendingLoad here so the saver receiver does not start the same load a second
           	// time.
           	if (filename.equals(pendingLoad)) pendingLoad = ""; 
         }
    }
    
    public final void switchCache(String filename)
    // Switch to the named cache.
    // If there is no currently loaded cache name, load the named cache directly.
    // If another cache is currently loaded, save that under its file name,
    // then load the new cache once the save has finished.
    // If the named cache is the one already loaded, nothing is loaded.
    {
    	if (filename != null && filename.length() > 0)
    	{
     		if (pendingSave == null || pendingSave.length() == 0)
    		{
          		loadCache(filename);
       		}
      		else if (!filename.equals(pendingSave))
    		{
    			// Recorded before the save starts so the saver receiver finds it when the save
    			// ends. If a save of that name is already in flight, saveCache does nothing, and
    			// the in-flight save's result starts the load.
    			pendingLoad = filename;
    			// Save the current cache under its own name.
    			saveCache(pendingSave);
    		}
    		else pendingLoad = ""; 
    	}
    }

    /**
     * Only an item in the DOWNLOADING state gets a cancel request. QUEUED and all other states are
     * left as they are. The state itself changes only when FileDownloader broadcasts CANCELLED.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null) 
        	if (fromUri != null && fromUri.length() > 0) 
       	{
       		CacheState state = cache.getState(fromUri);

       		if (state != CacheState.QUEUED)
        	{
            	if (state == CacheState.DOWNLOADING)
           		{
 					// Notify the FileDownloader service to cancel this item.
              		Intent downloadIntent = new Intent("com.weltero.soolking.FileDownloader.action.CANCEL");
              		downloadIntent.setClass(this, FileDownloader.class);
            		downloadIntent.putExtra(FROM_URI_EXTRA, fromUri);
           			startService(downloadIntent);
           		} 
           	}
	    } 
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay)
    // Download the indicated item.
  	// If overwrite is true, download the item regardless of whether it is already in the cache.
 	// If overwrite is false, don't re-download it if it is already in the cache.
    // Return true if the item has been queued successfully (or is already in the cache), false otherwise.
    {
		if (cache == null || fromUri == null || fromUri.length() == 0) return false;
  		
		if (!overwrite && isCached(fromUri))
		// Download the item only if it is not already in the cache.
  		{
    		String toPath = getFilePath(fromUri);
			// The cache may list an item whose file has since gone. In that case the item falls
			// through and is downloaded again.
			if (new File(toPath).exists()) 
      		{
			    setState(fromUri, CacheState.READY);

	    	    Intent downloadedIntent = new Intent();
				// Set the action of the Intent
	      	    downloadedIntent.setAction(ALREADY_IN_CACHE);
				// Add categories
	      	    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	      		downloadedIntent.putExtra(FROM_URI_EXTRA, fromUri);
				downloadedIntent.putExtra(TO_PATH_EXTRA, toPath);
	      		downloadedIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
				// Broadcast the Intent
	      	    sendBroadcast(downloadedIntent);
			    return true;
		    }
   		}

       	// We can only download if a network connection is available.
        if (!Connectivity.isOnline()) return false;

       	// Marked QUEUED before the path exists, so an item is QUEUED even if creating the
       	// directory fails.
       	setState(fromUri, CacheState.QUEUED);

		// Ensure that the cache directory exists.
		File dir = new File(getCacheDirectory());
        // The result of mkdirs is ignored; a directory that already exists is fine.
        dir.mkdirs();
        String toPath = createPath(fromUri);
        setFilePath(fromUri, toPath);

       	// Notify the FileDownloader service to download this item.
     	Intent downloadIntent = new Intent(this, FileDownloader.class);
  		downloadIntent.putExtra(FROM_URI_EXTRA, fromUri);
 		// This is the path just stored by setFilePath.
 		downloadIntent.putExtra(TO_PATH_EXTRA, getFilePath(fromUri));
		downloadIntent.putExtra(ACCEPT_HEADER_EXTRA, "audio/*");
  		downloadIntent.putExtra(AUTOPLAY_EXTRA, autoplay);
  		// The overwrite argument only decides whether the cached copy is checked above.
  		// FileDownloader always receives false here.
  		downloadIntent.putExtra(OVERWRITE_EXTRA, false);
  		ArrayList<String> unacceptableTypes = new ArrayList<String>();
   		unacceptableTypes.add("text/html");
 		// Responses of type text/html are refused, so an HTML page is not stored in place of
 		// audio.
 		downloadIntent.putStringArrayListExtra("com.weltero.soolking.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		startService(downloadIntent);
		return true;
    }

    public final boolean deleteCached(String fromUri)
    // Delete the cached file of the item in the background.
    // If the file is already gone, unpin the item and set it to READY.
   	{
        // Returns false when there is no cache, no URI, no network connection, or the item is not
        // cached.
        if (cache == null || fromUri == null || fromUri.length() == 0
        	|| !Connectivity.isOnline() || !isCached(fromUri)) return false;
 		
    	String filePath = getFilePath(fromUri);
    	// With an empty file path nothing is deleted, yet the method still returns true.
    	if (filePath != null && filePath.length() > 0)
    	{
    		// The delete runs in a FileDeleteTask. FileDeleteCallback gets the URI and path to act
    		// on once it finishes.
    		if (new File(filePath).exists()) new FileDeleteTask(new FileDeleteCallback(this, fromUri, filePath)).execute(filePath);
    		else 
    		{
    			setPinned(fromUri, false);
    			setState(fromUri, CacheState.READY);
    		}
    	}
       return true;
	}

   // Broadcast messages from the background worker threads and tasks

    final void broadcastDownloading(String fromUri, String toPath)
    // Broadcast an Intent to set status to downloading.
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(DOWNLOADING);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FROM_URI_EXTRA, fromUri);
      intent.putExtra(TO_PATH_EXTRA, toPath);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay)
    // Broadcast an Intent to set status to downloaded, and the result of the download.
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(DOWNLOADED);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FROM_URI_EXTRA, fromUri);
      intent.putExtra(TO_PATH_EXTRA, toPath);
      intent.putExtra(AUTOPLAY_EXTRA, autoplay);
      // Broadcast the Intent
      sendBroadcast(intent);
    }
 
    final void broadcastDeleted(String fromUri, String toPath)
    // Broadcast an Intent to set status to deleted.
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(DELETED);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FROM_URI_EXTRA, fromUri);
      intent.putExtra(TO_PATH_EXTRA, toPath);
      // Broadcast the Intent
      sendBroadcast(intent);
    }
 
    final void broadcastError()
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(ERROR);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers always find a FILE extra, empty here.
      intent.putExtra(FILE_EXTRA, "");
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String error)
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(ERROR);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(ERROR_MESSAGE_EXTRA, error);
      intent.putExtra(FILE_EXTRA, file);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastErrorFile(String file)
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(ERROR);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILE_EXTRA, file);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(SAVED);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(LOADED);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(CANCELLED);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(FILENAME_EXTRA, filename);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    final void broadcastStatusChange(String songUriString, CacheState state)
    {
      Intent intent = new Intent();
      // Set the action of the Intent
      intent.setAction(STATUS_CHANGE);
      // Add categories
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Sent as the enum's name, so receivers compare it against CacheState names. The state must
      // not be null.
      intent.putExtra(STATUS_EXTRA, state.name());
      intent.putExtra(FILE_EXTRA, songUriString);
      // Broadcast the Intent
      sendBroadcast(intent);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    // Register a receiver for broadcasts sent from within this application only.
    {
      // Context.RECEIVER_NOT_EXPORTED exists only from API 33. Older versions register without
      // flags.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      else
        registerReceiver(receiver, filter);
    }

	@Override
    public IBinder onBind(Intent intent)
    {
      // Each bind gets a new binder on this service.
      return new AudioCacheBinder(this);
    }
 
    @Override
    public boolean onUnbind(Intent intent) 
    {
        // Returning true makes the system call onRebind for clients that bind again later.
        return true;
    }

  	@Override
  	public void onCreate() 
  	{
	    // Make sure there is a cache to work with and listen to its changes.
	  	if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();
		cache.setListener(new CacheMapListener(this));

	    // Register for the FileDownloader broadcasts so we can update model object.
	  	if (downloaderReceiver == null)
	  	{
    		IntentFilter filter = new IntentFilter("com.weltero.soolking.FileDownloader.broadcast.DOWNLOADED");
    	    filter.addAction("com.weltero.soolking.FileDownloader.broadcast.DOWNLOADING");
    	    filter.addAction("com.weltero.soolking.FileDownloader.broadcast.CANCELLED");
    	    filter.addAction("com.weltero.soolking.FileDownloader.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
  	        downloaderReceiver = new FileDownloaderReceiver(this);
	  		// The constructor never returns null, so registration always happens here.
	  		if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver , filter);
	  	}
  	    
	    // Register for the AudioCacheSaver broadcasts so we can update model object.
	  	if (saverReceiver == null)
	  	{
    		IntentFilter filter = new IntentFilter("com.weltero.soolking.AudioCacheSaver.broadcast.SAVED");
    	    filter.addAction("com.weltero.soolking.AudioCacheSaver.broadcast.CANCELLED");
    	    filter.addAction("com.weltero.soolking.AudioCacheSaver.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
  	        saverReceiver = new AudioCacheSaverReceiver(this);
	  		if (saverReceiver != null) 
	  		{
	  			registerAppReceiver(saverReceiver , filter);
	  			// The busy flags are cleared only when the receiver is newly registered, since a
	  			// result can only arrive through it.
	  			saving = false;
	  			savingFile = "";
	  		} 
	  	}
	  	
	    // Register for the AudioCacheLoader broadcasts so we can update model object.
	  	if (loaderReceiver == null)
	  	{
    		IntentFilter filter = new IntentFilter("com.weltero.soolking.AudioCacheLoader.broadcast.LOADED");
    	    filter.addAction("com.weltero.soolking.AudioCacheLoader.broadcast.CANCELLED");
    	    filter.addAction("com.weltero.soolking.AudioCacheLoader.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
  	        loaderReceiver = new AudioCacheLoaderReceiver(this);
	  		if (loaderReceiver != null) 
	  		{
	  			registerAppReceiver(loaderReceiver, filter);
	  			loading = false;
	  			loadingFile = "";
	  		} 
	  	}
  	}

	@Override
 	public void onDestroy() 
    {
	    // Get rid of the receivers and the cache.
	  	if (downloaderReceiver != null) 
	  	{
	  		// Receivers are unregistered first, so results of the final save below are never
	  		// received.
	  		unregisterReceiver(downloaderReceiver);
	  		downloaderReceiver = null;
	  	}
  	    
	  	if (saverReceiver != null) 
	  	{
	  		unregisterReceiver(saverReceiver);
	  		saverReceiver = null;
 			// Clearing savingFile ensures the final saveCache below is not skipped as a duplicate.
 			saving = false;
 			savingFile = "";
	  	}
	  	
	  	if (loaderReceiver != null) 
	  	{
	  		unregisterReceiver(loaderReceiver);
	  		loaderReceiver = null;
	  		loading = false;
	  		loadingFile = "";
	  	}
	  	
	  	// Make sure the last cache gets saved.
	  	saveCache(pendingSave);
		if (cache != null) cache.setListener(null);
		// From here on, every CacheStore call returns its empty default.
		cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

      // START_ACTION and SET_ITEM_ACTION do nothing beyond starting the service.
      if (action.equals(START_ACTION))
      {
      }
      else if (action.equals(SAVE_CACHE_ACTION))
      {
        	String filename = intent.getStringExtra(FILENAME_EXTRA);
        	// A missing or empty name falls back to DEFAULT_AUDIO_CACHE_FILENAME.
        	// LOAD_CACHE_ACTION does the same below.
        	if (filename == null || filename.length() == 0) filename = DEFAULT_AUDIO_CACHE_FILENAME;
        	saveCache(filename);
      }
      else if (action.equals(LOAD_CACHE_ACTION))
      {
        	String filename = intent.getStringExtra(FILENAME_EXTRA);
        	if (filename == null || filename.length() == 0) filename = DEFAULT_AUDIO_CACHE_FILENAME;
        	loadCache(filename);
      }
      else if (action.equals(SET_ITEM_ACTION))
      {
      }
      else if (action.equals(DOWNLOAD_ACTION))
      {
          String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
          boolean overwrite = intent.getBooleanExtra(OVERWRITE_EXTRA, false);
          boolean autoplay = intent.getBooleanExtra(AUTOPLAY_EXTRA, false);
          download(fromUri, overwrite, autoplay);
      }
      else if (action.equals(DELETE_ACTION))
      {
          String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
          deleteCached(fromUri);
      }
      
      // START_NOT_STICKY: after being killed, the service is recreated only for pending start
      // intents, never with a null intent.
      return  START_NOT_STICKY;
    }

	/**
	 * Maps FileDownloader broadcasts onto cache states. A URI that is missing, empty or not in the
	 * current cache is ignored, for example after a switch to another cache.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
	    
	    public FileDownloaderReceiver(AudioCacheService service)
	    {
	      this.service = service;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {  
	      String action = intent.getAction();
	      if ("com.weltero.soolking.FileDownloader.broadcast.DOWNLOADING".equals(action))
	      {
	    	  String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				// service.cache is non-null here because onDestroy unregisters this receiver before
				// clearing it.
				if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
				{
					String toFilePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
					service.cache.setState(fromUrl, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUrl, toFilePath);
			     }
	      }
	      if ("com.weltero.soolking.FileDownloader.broadcast.DOWNLOADED".equals(action))
	      {
	    	      String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
				{
					String toFilePath = intent.getStringExtra(AudioCacheService.TO_PATH_EXTRA);
					// A finished download is pinned before its state changes, so a listener reacting
					// to DOWNLOADED already sees the item pinned.
					service.cache.setPinned(fromUrl, true);
					service.cache.setState(fromUrl, CacheState.DOWNLOADED);
		         		boolean autoplay = intent.getBooleanExtra(AudioCacheService.AUTOPLAY_EXTRA, false);
		            service.broadcastDownloaded(fromUrl, toFilePath, autoplay);
			     }
	      }
	      else if ("com.weltero.soolking.FileDownloader.broadcast.CANCELLED".equals(action))
	      {
	    	  	String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
				{
					// Cancel only updates the state; no broadcast of this service's own is sent.
					service.cache.setState(fromUrl, CacheState.CANCELLED);
			     }
	      }
	      else if ("com.weltero.soolking.FileDownloader.broadcast.ERROR".equals(action))
	      {
	    	  	String fromUrl = intent.getStringExtra(AudioCacheService.FROM_URI_EXTRA);
				if (fromUrl != null && fromUrl.length() > 0 && service.cache.contains(fromUrl))
				{
					service.cache.setState(fromUrl, CacheState.ERROR);
		         		String errorMessage = intent.getStringExtra(AudioCacheService.ERROR_MESSAGE_EXTRA);
		         		// A non-empty message is sent as ERROR_MESSAGE, with the song's URI in the FILE
		         		// extra. Otherwise that extra is empty.
		         		if (errorMessage != null && errorMessage.length() > 0) 
		         			service.broadcastErrorMessage(fromUrl, errorMessage);
		         		else 
		         			service.broadcastError();
			     }
	      }
	   }
	}

	/**
	 * Applies AudioCacheSaver results for the file in service.savingFile only. Each outcome, whether
	 * saved, cancelled or error, frees the saver and starts any waiting load.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
	    
	    public AudioCacheSaverReceiver(AudioCacheService service)
	    {
	      this.service = service;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {  
	      String action = intent.getAction();
	      if ("com.weltero.soolking.AudioCacheSaver.broadcast.SAVED".equals(action))
	      {
				String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.savingFile))
					{
					// The broadcast goes out before the flags clear and the waiting load starts.
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
		        	// If another cache is waiting to be loaded, load it now.
		        	if (service.pendingLoad != null && service.pendingLoad.length() > 0)
		    		{
		         		// loadCache clears pendingLoad itself when it starts. The assignment below
		         		// also covers the case where loadCache skipped the load.
		         		service.loadCache(service.pendingLoad);
		        		service.pendingLoad = ""; 
		    		} 
		    	}	            
	      }
	      else if ("com.weltero.soolking.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	      {
				String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.savingFile))
					{
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					
		        	// If another cache is waiting to be loaded, load it now.
					if (service.pendingLoad != null && service.pendingLoad.length() > 0)
		    		{
		         		// The waiting load starts even though the save was cancelled, so unsaved
		         		// changes to the old cache are lost.
		         		service.loadCache(service.pendingLoad);
		        		service.pendingLoad = ""; 
		    		} 
		    	}	            
	      }
	      else if ("com.weltero.soolking.AudioCacheSaver.broadcast.ERROR".equals(action))
	      {
				String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.savingFile))
				{
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					
		        	// If another cache is waiting to be loaded, load it now.
					if (service.pendingLoad != null && service.pendingLoad.length() > 0)
		    		{
		         		// Same as above: a failed save still lets the waiting load go ahead.
		         		service.loadCache(service.pendingLoad);
		        		service.pendingLoad = ""; 
		    		} 
		    	}	            
	      }
	         
	   }
	}

	/**
	 * Applies AudioCacheLoader results, but only for the file in service.loadingFile. Results of stale
	 * or superseded loads are dropped.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
		final AudioCacheService service;
	    
	    public AudioCacheLoaderReceiver(AudioCacheService service)
	    {
	      this.service = service;
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {  
	      String action = intent.getAction();
	      if ("com.weltero.soolking.AudioCacheLoader.broadcast.LOADED".equals(action))
	      {
				String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.loadingFile))
				{
					// The loaded name becomes pendingSave, so the next switch or destroy saves this
					// cache back under the same name.
					service.pendingSave = filename;
					// Replaces the whole cache with the map carried by the broadcast. The previous map
					// and its listener are dropped.
					service.cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_EXTRA);
		        	if (filename.equals(service.pendingLoad)) service.pendingLoad = "";
		        	service.cache.setListener(new CacheLoadListener(this));
		        	service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
	        	}
	      }
	      else if ("com.weltero.soolking.AudioCacheLoader.broadcast.CANCELLED".equals(action))
	      {
				String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.loadingFile))
				{
		        	// On cancel or error, the current cache and pendingSave stay as they were.
		        	service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
	        	}
	      }
	      else if ("com.weltero.soolking.AudioCacheLoader.broadcast.ERROR".equals(action))
	      {
				String filename = intent.getStringExtra(AudioCacheService.FILENAME_EXTRA);
				if (filename != null && filename.equals(service.loadingFile))
				{
		        	service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
	        	}
	      }
	         
	    }
	}
}
