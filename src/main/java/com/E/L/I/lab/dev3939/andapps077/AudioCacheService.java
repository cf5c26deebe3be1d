package com.E.L.I.lab.dev3939.andapps077;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service to coordinate caching of audio items
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheListener {

  /**
   * Static so a map outlives this service and can be looked up by filename from elsewhere in the
   * process; ConcurrentHashMap because it is reached through static methods with no locking.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  /**
   * Millisecond timestamps compared in hasPendingChanges(); a change is unsaved only while
   * lastChangeTime is later than lastSaveTime.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /** When the save in flight started; a SAVED reply moves lastSaveTime to it. */
  private long saveStartTime;

  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private String savingFile;
  private String loadingFile;
  /**
   * Empty means no load waits for a save to finish; each saver reply (saved, cancelled or error)
   * starts the queued load and then clears it.
   */
  private String queuedFile = "";
  String currentFile = "";
  private CacheListener.StatusCallback listener;
  /**
   * Null means nothing is pending; every removal below sets it back to null once it empties, and
   * isPending() treats null as "not pending".
   */
  private Set<String> pendingDownloads;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Paired with the foreground notification; each end of a pending download lowers it, and
   * reaching zero saves the cache and drops the notification.
   */
  private int activeDownloads;


  /**
   * Given to every map this service adopts, so deletes reported by the map come back as broadcasts
   * from here.
   */
  private AudioCacheMap.DeleteResultListener deleteListener = (key, path, deleted) -> {
    if (deleted) {
      broadcastDeleted(key, path);
    } else {
      broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    }
  };

  AudioCacheMap cache = new AudioCacheMap(deleteListener);

  /**
   * Any status change counts as an unsaved change, because it moves lastChangeTime forward.
   */
  private CacheListener.StatusCallback statusListener = (key, status) -> {
    lastChangeTime = System.currentTimeMillis();
    broadcastStatusChange(key, status);
    if (AudioCacheService.this.listener != null) {
      AudioCacheService.this.listener.onStatusChanged(key, status);
    }
  };

  /**
   * Registers a map of cached values so that references to the map can be found later, or
   * unregisters it when the map is null.
   *
   * @param key the filename
   * @param map the map of cached values
   */
  public static void registerCacheMap(final String key, final AudioCacheMap map) {
    // Null or empty keys are ignored, since ConcurrentHashMap accepts neither a null key nor a
    // null value; a null map therefore means removal.
    if (key != null && !key.isEmpty()) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if (map != null) {
        cacheMaps.put(key, map);
      }
      else {
        cacheMaps.remove(key);
      }
    }
  }

  /**
   * Returns a map of cached values if one has been previously registered for the given filename
   *
   * @param key the filename
   * @return the map of cached values
   */
  public static AudioCacheMap findCacheMap(final String key) {
    // Returns null for a null or empty key, before any map is registered, or when none is
    // registered under the key.
    if (key != null && !key.isEmpty() && cacheMaps != null) {
      return cacheMaps.get(key);
    }
    return null;
  }

  /**
   * Indicates whether a cache file could not be found
   *
   * @param context the current context
   * @param key the filename
   * @return true if the file could not be found, false if unsure
   */
  static boolean isNotFound(final Context context, final String key) {
    boolean result = false;
    // The key must not be null because length() is called on it; an empty key always gives false.
    if (key.length() > 0) {
      // Same preferences file and "notfound_" prefix as markNotFound(); for a key "a.cache" the
      // entry is "notfound_a.cache".
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + key, false);
      }
    }
    return result;
  }

  /**
   * Marks the given key as not found
   *
   * @param context the current context
   * @param key the filename
   */
  private static void markNotFound(final Context context, final String key) {
    if (key != null && !key.isEmpty()) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + key, true);
          // apply() writes to disk in the background, while the in-memory value is visible to
          // isNotFound() at once.
          editor.apply();
        }
      }
    }
  }

  /**
   * Saves the cache only if there are unsaved changes
   */
  private void saveIfChanged() {
    if (hasPendingChanges()) {
      // Always saves the current file, whatever file was last loaded or saved.
      saveCache(currentFile);
    }
  }

  /**
   * Saves a map of cached values to a file
   *
   * @param key the filename
   * @param map the cached values map
   */
  private void startSaver(final String key, final AudioCacheMap map) {
    // Only one save per filename can be in flight; a second request for the same file while
    // savingFile still holds it is dropped.
    if (key != null && key.length() > 0 && map != null && !key.equals(savingFile)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      // The saver receives only the filename, so the map must be registered under it first for the
      // saver to look it up.
      registerCacheMap(key, map);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
      savingFile = key;
      saveStartTime = System.currentTimeMillis();
      ContextCompat.startForegroundService(this, intent);
    }
  }

  /**
   * Indicates whether there are unsaved changes
   *
   * @return true if there are unsaved changes, false otherwise
   */
  private boolean hasPendingChanges() {
    // Example: changed at 1000 ms and saved at 1500 ms gives false; a further change at 2000 ms
    // gives true. lastSaveTime is when the save started, so a change made during it stays unsaved.
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Returns a notification builder that can be used as part of a status notification
   *
   * @return the notification builder
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and reused, so progress updates only change the text and bar of one notification.
    if (notificationBuilder == null) {
      Context context = getApplicationContext();
      // The channel id must match the channel created in onCreate() on Android O and later.
      // setOnlyAlertOnce keeps repeated progress updates from alerting again.
      notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(Notification.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Indicates whether the given key is currently being downloaded
   *
   * @param key the key to check
   * @return true if the key is being downloaded, false otherwise
   */
  final boolean isPending(final String key) {
    return pendingDownloads != null
        && key != null
        && pendingDownloads.contains(key);
  }

  /**
   * Flags the given key as being currently downloaded
   *
   * @param key the key to flag
   */
  private void addPendingDownload(final String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    // An ArraySet, so a key added twice is held once.
    pendingDownloads.add(key);
  }

  /**
   * Broadcasts a cache error has occurred
   */
  final void broadcastError() {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // An empty FILE extra marks an error that is not tied to a particular file.
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILE", "");
    broadcastManager.sendBroadcast(responseIntent);
  }

  final void broadcastErrorMessage(final String key, final String message) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ERROR");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.ERROR_MESSAGE", message);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILE", key);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Broadcasts that a file has been downloaded
   *
   * @param key the key to the downloaded file
   * @param path the path of the downloaded file
   */
  final void broadcastDownloaded(final String key, final String path) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADED");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Broadcasts that a file has been deleted
   *
   * @param key the key to the deleted file
   * @param path the path of the deleted file
   */
  final void broadcastDeleted(final String key, final String path) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DELETED");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Broadcasts that a change status has occurred
   *
   * @param key the key to the file with the status change
   * @param status the new status
   */
  private void broadcastStatusChange(final String key, final CacheItem.CacheStatus status) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.STATUS_CHANGE");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.STATUS", status.name());
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILE", key);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Broadcasts that a file has been saved
   *
   * @param key the filename the cache was saved to
   */
  final void broadcastSaved(final String key) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.SAVED");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Broadcasts that a file has been loaded
   *
   * @param key the filename of the cache loaded
   */
  final void broadcastLoaded(final String key) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.LOADED");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Broadcasts that an operation has been cancelled
   *
   * @param key the cancelled filename
   */
  final void broadcastCancelled(final String key) {
    Intent responseIntent = new Intent();
    responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.CANCELLED");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
    broadcastManager.sendBroadcast(responseIntent);
  }

  /**
   * Saves the given cache file
   *
   * @param key the filename to save the cache to
   */
  final void saveCache(final String key) {
    // Always saves the map currently in use, whatever filename is given.
    startSaver(key, cache);
  }

  /**
   * Loads the given cache file
   *
   * @param key the filename to load
   */
  final void loadCache(final String key) {
    // A load already running for the same file is not started again; loadingFile is cleared by the
    // loader receiver.
    if (key != null && !key.isEmpty() && !key.equals(loadingFile)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
      loadingFile = key;
      startService(intent);
      // Loading the queued file now, so it must not be loaded again when a save completes.
      if (key.equals(queuedFile)) queuedFile = "";
    }
  }

  /**
   * Retrieves the cached values related to the key
   *
   * @param key the key of the item
   * @return the cached values
   */
  public final CacheItem getItem(final String key) {
    if (cache != null) return cache.getItem(key);
    return CacheItem.empty();
  }

  /**
   * Checks if the cache has a key entry
   *
   * @param key the key of the item
   * @return true if the key exists, false otherwise
   */
  public final boolean hasItem(final String key) {
    if (cache != null) return cache.hasItem(key);
    return false;
  }

  /**
   * Checks if the cache has a cached entry for the key
   *
   * @param key the key of the item
   * @return true if the key is cached, false otherwise
   */
  public final boolean isItemCached(final String key) {
    if (cache != null) return cache.isCached(key);
    return false;
  }

  /**
   * Sets the downloaded flag for the related key entry
   *
   * @param key the key of the item
   * @param downloaded true to flag as downloaded, false otherwise
   */
  public final void setItemFlag(final String key, final boolean downloaded) {
    if (cache != null) cache.setDownloaded(key, downloaded);
  }

  /**
   * Retrieves the path for the related key entry
   * @param key the key of the item
   * @return the path of the related file
   */
  public final String getFilePath(final String key) {
    if (cache != null) return cache.getPath(key);
    return "";
  }

  /**
   * Sets the download status for the related key entry
   *
   * @param key the key of the item
   * @param status the status to set
   */
  public final void setStatus(final String key, final CacheItem.CacheStatus status) {
    if (cache != null) cache.setStatus(key, status);
  }

  public final void setProgress(final String key, final int progress) {
    if (cache != null) cache.setProgress(key, progress);
  }

  /**
   * Starts a file download if it isn't already being downloaded
   *
   * @param key the key of the file to download
   * @param overwrite true to overwrite an existing file, false otherwise
   * @param autoplay true to autoplay the file when downloaded, false otherwise
   * @param autoplayIntent the intent to notify when the file has finished downloading and autoplay
   *                       is true
   * @return true if a file with the given key was located or a download has started, false
   * otherwise
   */
  public final boolean download(
      final String key,
      final boolean overwrite,
      final boolean autoplay,
      final PendingIntent autoplayIntent) {

    // If a file is already being downloaded
    if (isPending(key)) return true;

    // Create notification for foreground service
    Notification notification = getNotificationBuilder().setContentText("").build();

    // Increment active download counter
    activeDownloads++;
    // The service goes foreground before any file check or download starts; progress updates later
    // reuse this id and replace this notification.
    startForeground(R.id.audio_download_notification, notification);

    // If the cache and key value are present and we don't want to overwrite existing and the key has a cache entry and the file exists
    if (cache != null && key != null && key.length() > 0 && !overwrite && cache.isCached(key)) {
      String path = cache.getPath(key);
      File file = new File(path);
      if (file.exists()) {

        // Update the cache status and broadcast that the file was found
        cache.setStatus(key, CacheItem.CacheStatus.READY);
        Intent responseIntent = new Intent();
        responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.ALREADY_IN_CACHE");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key);
        responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(responseIntent);
        activeDownloads--;
        if (activeDownloads <= 0) {
          activeDownloads = 0;
          saveIfChanged();
          stopForeground(true);
        }
        return true;
      }
    }

    // If the cache and key value are present and the checker allows a download
    if (cache != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()) {
      // QUEUED is set before the downloader starts; the DOWNLOADING broadcast moves it on.
      cache.setStatus(key, CacheItem.CacheStatus.QUEUED);

      // Ensure path exists
      File cacheFile = new File(cache.getDirectory());
      // Creates the cache directory if it is missing; a directory that already exists is left as
      // it is.
      cacheFile.mkdirs();
      String path = cache.buildPath(key);
      cache.setPath(key, path);

      // Set up file download
      Intent intent = new Intent(this, FileDownloader.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", key);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH", cache.getPath(key));
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.ACCEPT_HEADER", "audio/*");
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY", autoplay);
      // Lets the receiver tell whether the reply belongs to the cache file in use when it arrives,
      // since the file may be switched while downloading.
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUDIO_CACHE_FILENAME", currentFile);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TIMESTAMP", System.currentTimeMillis());
      if (autoplayIntent != null) intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY_INTENT", autoplayIntent);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.OVERWRITE", overwrite);
      ArrayList<String> mimeTypes = new ArrayList<>();
      mimeTypes.add("text/html");
      // text/html is passed to the downloader as a type not to accept for this audio download.
      intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps077.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

      // Start file downloader
      startService(intent);
      // Flagged pending only after the downloader is started, so a repeat request for the same key
      // returns early.
      addPendingDownload(key);
      return true;
    }
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
    return false;
  }

  /**
   * Downloads the given file
   *
   * @param key the key of the file to download
   * @return true if the key is valid, false otherwise (does not necessarily indicate an invalid URL
   * or lack of network access)
   */
  public final boolean downloadFile(final String key) {
    return download(key, false, false, null);
  }

  /**
   * Deletes the given file if it exists
   *
   * @param key the key of the file to delete
   * @return true if the key has a cached entry, false otherwise
   */
  public final boolean deleteCachedFile(final String key) {
    // Deletion also needs NetworkChecker.isAvailable(). The method returns true for any cached
    // entry, even when its path is empty and nothing is done.
    if (cache != null && key != null && key.length() > 0 && NetworkChecker.isAvailable() && cache
        .isCached(key)) {
      final String path = cache.getPath(key);
      if (path != null && !path.isEmpty()) {
        File file = new File(path);
        if (file.exists()) {
          // Delete file asynchronously
          new FileDeleteTask(deleted -> {
            if (deleted) {
              cache.setDownloaded(key, false);
              // After deletion the entry stays in the map as READY with the downloaded flag
              // cleared, so it can be downloaded again.
              cache.setStatus(key, CacheItem.CacheStatus.READY);
              broadcastDeleted(key, path);
            } else {
              broadcastErrorMessage(key,
                getString(R.string.unable_to_delete_file, path));
            }
          }).execute(path);
        }
        else {
          // Update cache entry since file doesn't exist
          cache.setDownloaded(key, false);
          cache.setStatus(key, CacheItem.CacheStatus.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Sets the key for the audio cache file
   *
   * @param key the filename of the cache file to use
   * @param mergePrevious true to merge the previous cache into the new cache, false otherwise
   */
  final void switchFile(final String key, final boolean mergePrevious) {

    // If a cache map exists for the given key
    AudioCacheMap cacheMap = findCacheMap(key);
    // With no registered map, a new one is used at once, holding the previous entries when
    // mergePrevious is true, and filled by the load started here; the LOADED reply calls
    // switchFile() again for this key.
    if (cacheMap == null) {

      // Create a new map
      AudioCacheMap previous = cache;
      cache = new AudioCacheMap(deleteListener);
      if (mergePrevious && previous != null) cache.addEntries(previous);
      cache.statusListener = statusListener;
      registerCacheMap(key, cache);
      loadCache(key);
    }
    else {

      // Use the existing map
      cacheMap.deleteListener = deleteListener;
      // Rebinding both listeners makes an existing map report to this service rather than to
      // whichever owner set them before.
      cacheMap.statusListener = statusListener;
      // Entries are merged only when the previous map is a different object, so a map is never
      // merged into itself.
      if (mergePrevious && cache != null && cacheMap != cache) {

        // Add cache entries from the previous map
          cacheMap.addEntries(cache);
      }
      cache = cacheMap;
    }
    // Set last, after the map is chosen; downloader replies are compared against it.
    currentFile = key;
  }

  // Implement IBinder so UI can talk to the service easily
  @Override
  public IBinder onBind(final Intent intent) {
    // Each bind gets a new binder that holds this service.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(final Intent intent) {
    // Returning true makes the system call onRebind() when a client binds again.
    return true; // rebind for each client as needed
  }

  LocalBroadcastManager broadcastManager;

  // onCreate
  @Override
  public void onCreate() {
    super.onCreate();

    // Provide a reusable broadcast manager for the app
    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Channels exist only on Android O and later; creating one that already exists does not reset
    // settings the user changed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      // Create a notification channel if needed
      NotificationChannel mChannel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);

      mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      mChannel.setShowBadge(false);
      mChannel.enableLights(false);
      mChannel.enableVibration(false);

      notificationManager.createNotificationChannel(mChannel);
    }

    // Start tracking cache status changes internally
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(deleteListener);
    }
    // Without this, status changes from the map would not be broadcast or timestamped.
    cache.statusListener = statusListener;

    /***** Set up file downloader intent filter to receive broadcasts *****/
    if (fileDownloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register for broadcasts
      fileDownloaderReceiver = new FileDownloaderReceiver();
      // Each receiver is registered once; the null checks keep onCreate() from registering it
      // twice.
      broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    }

    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register for broadcasts from cache saver
      saverReceiver = new AudioCacheSaverReceiver();
      broadcastManager.registerReceiver(saverReceiver, filter);
      // Reset together with registration, since replies for any earlier save could not have been
      // received.
      savingFile = "";
    }

    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register for broadcasts from cache loader
      loaderReceiver = new AudioCacheLoaderReceiver();
      broadcastManager.registerReceiver(loaderReceiver, filter);
      loadingFile = "";
    }

    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // Register for broadcasts from cache updater
      updaterReceiver = new AudioCacheUpdaterReceiver();
      broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  // onLowMemory
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  // onDestroy
  @Override
  public void onDestroy() {
    if (fileDownloaderReceiver != null) {
      // Stop listening for broadcasts from file downloader
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (saverReceiver != null) {
      // Stop listening for broadcasts from cache saver
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }
    if (loaderReceiver != null) {
      // Stop listening for broadcasts from cache loader
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Must run before the cache is nulled below; startSaver() registers the map by filename, so
    // the saver can still reach it afterwards.
    saveIfChanged();
    if (cache != null) {
      // The map may stay registered in the static map after this service is gone, so its listeners
      // are detached to stop it calling back here.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;
    super.onDestroy();
  }

  // onTaskRemoved
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  // onStartCommand
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start intent must carry an action, since equals() is called on it directly.
    String action = intent.getAction();
    if (action.equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.START")) {
    }
    else if (action.equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SAVE_CACHE")) {
      String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
      // With no filename extra the current file is saved.
      if (key == null || key.length() == 0) key = currentFile;
      if (key != null) {
        // With ONLY_IF_CHANGED false the save runs even when nothing changed.
        boolean onlyIfChanged = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.ONLY_IF_CHANGED", false);
        if (!onlyIfChanged || hasPendingChanges()) saveCache(key);
      }
    }
    else if (action.equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.LOAD_CACHE")) {
      String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
      if (key == null || key.length() == 0) key = currentFile;
      if (key != null) loadCache(key);
    }
    else if (action.equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.SET_ITEM")) {
    }
    else if (action.equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DOWNLOAD")) {
      download(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI"),
          intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY", false),
          intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY_INTENT"));
    }
    else if (action.equals("com.E.L.I.lab.dev3939.andapps077.AudioCache.action.DELETE")) {
      deleteCachedFile(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI"));
    }

    // The service is not restarted by the system if it is killed
    return START_NOT_STICKY;
  }

  /**
   * Receives broadcasts from file downloads
   */
  @SuppressWarnings("unused")
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isCurrent = false;
      String cacheFileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUDIO_CACHE_FILENAME");
      // Replies for another cache file are handled only when the current map also has the key.
      if (cacheFileName != null && cacheFileName.equals(currentFile)) isCurrent = true;
      if ("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || cache.hasItem(uri)) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH");
            cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
            addPendingDownload(uri);

            // Broadcast that the file is downloading
            Intent responseIntent = new Intent();
            responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCache.broadcast.DOWNLOADING");
            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
            responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI", uri);
            responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH", filename);
            broadcastManager.sendBroadcast(responseIntent);
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || cache.hasItem(uri)) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH");
            cache.setDownloaded(uri, true);
            cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // If it is the current file being downloaded
            boolean notifyAndDecrement = false;
            // Checked before the key is removed from pendingDownloads below; checking afterwards
            // would skip the count-down and leave the notification up.
            if (isCurrent || isPending(uri)) {
              notifyAndDecrement = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(uri, filename);
            if (notifyAndDecrement) {
              activeDownloads--;
              // The counter is kept from going below zero; at zero the cache is saved and
              // stopForeground(true) removes the notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // The download was started for another cache file, so AudioCacheUpdater records it in
          // that file; it still runs when the current map also has the key.
          if (!isCurrent) {

            // Indicate that a cache file has been updated in the background
            String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH");
            if (cacheFileName != null && !cacheFileName.isEmpty()
                && uri != null && !uri.isEmpty()
                && path != null && !path.isEmpty()) {

              Intent updaterIntent = new Intent("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              // All of the original extras are copied first, including AUTOPLAY and
              // AUTOPLAY_INTENT, so the updater's SAVED reply can start autoplay.
              updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUDIO_CACHE_FILENAME", cacheFileName);
              updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.KEY", uri);
              updaterIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || cache.hasItem(uri)) {
            long bytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps077.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps077.extra.TOTAL_BYTES", 0);
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.TO_PATH");
            String fileNameDisplay = "";
            if (filename != null) {
              fileNameDisplay = filename;
              // Keeps only the file name, e.g. "/data/x/song.mp3" gives "song.mp3"; a backslash is
              // tried only when there is no slash.
              int slash = fileNameDisplay.lastIndexOf('/');
              if (slash < 0) slash = fileNameDisplay.lastIndexOf('\\');
              if (slash >= 0) fileNameDisplay = fileNameDisplay.substring(slash + 1);
            }

            // Update status notification
            NotificationCompat.Builder notificationBuilder =
                getNotificationBuilder()
                    .setContentText(fileNameDisplay)
                    .setProgress(
                        (int) totalBytes,
                        (int) bytes,
                        false
                    );

            // Display or update status notification
            Notification notification = notificationBuilder.build();
            // Same id as startForeground() in download(), so this updates the foreground
            // notification instead of adding another.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || cache.hasItem(uri)) {
            cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
            boolean notifyAndDecrement = false;
            // As for DOWNLOADED, pending state is read before the key is removed.
            if (isCurrent || isPending(uri)) {
              notifyAndDecrement = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            if (notifyAndDecrement) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (isCurrent || cache.hasItem(uri)) {
            cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
            String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {

              // Broadcast that an error has occurred
              broadcastErrorMessage(uri, error);
            } else {
              broadcastError();
            }
            boolean notifyAndDecrement = false;
            // As for DOWNLOADED, pending state is read before the key is removed.
            if (isCurrent || isPending(uri)) {
              notifyAndDecrement = true;
            }
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            if (notifyAndDecrement) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from cache loading
   */
  @SuppressWarnings("unused")
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        if (key != null && key.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.MERGE_AND_DELETE", false);
          // Merge-and-delete loads another file's map into the current one and then drops that
          // file; only a key other than currentFile is merged.
          if (mergeAndDelete) {
            boolean deleteFile = false;
            if (!key.equals(currentFile)) {
              AudioCacheMap cacheMap = findCacheMap(key);
              if (cacheMap != null) {

                // Add cache entries from the previous map
                cacheMap.deleteListener = deleteListener;
                cacheMap.statusListener = statusListener;
                if (cacheMap != cache && cache != null) {
                  // Entries from the map in use are added into the loaded map, which then
                  // becomes the map in use.
                  cacheMap.addEntries(cache);
                }
                cache = cacheMap;
                // The merged map is registered under the current filename, so the next save
                // writes it there.
                registerCacheMap(currentFile, cache);

                // The merged file lies in the app's private files directory; deleting it is not
                // waited for and its result is ignored.
                File file = getFileStreamPath(key);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                  // Delete file asynchronously
                  new FileDeleteTask((deleted) -> {
                  }).execute(path);
                }
                // Marked not found so isNotFound() reports it from now on, even though the delete
                // may still be running.
                markNotFound(AudioCacheService.this, key);
                registerCacheMap(key, null);
                deleteFile = true;
              }
            }
            // LOADED is broadcast only when a merge happened; a merge load whose map was not
            // registered is ignored.
            if (deleteFile) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(key);
            }
          } else if (key.equals(currentFile)) {
            switchFile(key, true);
            if (key.equals(queuedFile)) queuedFile = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(key);
            loadingFile = "";
          } else if (key.equals(loadingFile)) {
            loadingFile = "";
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        // Replies for any file other than the one loading are ignored.
        if (key != null && key.equals(loadingFile)) {
          broadcastCancelled(key);
          loadingFile = "";
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.MERGE_AND_DELETE", false);
        // A missing file during merge-and-delete is only recorded, not reported as an error.
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, key);
        }
        else if (key != null && key.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.MERGE_AND_DELETE", false);
        if (!mergeAndDelete && key != null && key.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Receives broadcasts from cache saving
   */
  @SuppressWarnings("unused")
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        // Only the reply for the save in flight counts; lastSaveTime becomes the time that save
        // started.
        if (key != null && key.equals(savingFile)) {
          lastSaveTime = saveStartTime;
          broadcastSaved(key);
          savingFile = "";
          // The queued load starts only once no save is in flight, after success, cancel or error
          // alike.
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          broadcastCancelled(key);
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
        if (key != null && key.equals(savingFile)) {
          broadcastError();
          savingFile = "";
          if (queuedFile != null && queuedFile.length() > 0) {
            loadCache(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Receives broadcasts from cache updating
   */
  @SuppressWarnings("unused")
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          // Only a key this service tracks as pending lowers the counter; for others the result is
          // still broadcast.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else {
            broadcastDownloaded(key, path);
          }
        }
      }

      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.KEY");
        if (key != null && key.length() > 0) {
          // Cancelled and failed updates end a pending download the same way, without any
          // broadcast from here.
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }

      if ("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.KEY");
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) pendingDownloads = null;
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
}
