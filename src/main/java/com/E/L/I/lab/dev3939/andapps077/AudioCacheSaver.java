/*
 * Serializes a registered AudioCacheMap to JSON in the app's private storage under the name given
 * as FILENAME and broadcasts SAVED or ERROR. The map is looked up with
 * AudioCacheService.findCacheMap, so it must be registered before the request is handled; an
 * unregistered name gives ERROR without writing. writeCache and goForeground are shared with
 * AudioCacheUpdater, and the written format is exactly what AudioCacheLoader.readCache reads back.
 * Each start goes to the foreground before the intent is queued.
 */
package com.E.L.I.lab.dev3939.andapps077;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Background service that writes a registered cache map to the app's private file of its name
 */
public class AudioCacheSaver extends IntentService {

  /**
   * Creates the saver service
   */
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  /**
   * Writes a map of cached values to the app's private file of the given name, each entry with its
   * path, downloaded flag and status
   *
   * @param context the current context
   * @param key the filename
   * @param map the map of cached values
   * @throws IOException if the file cannot be written
   * @throws JSONException if an entry cannot be written
   */
  static void writeCache(final Context context, final String key, final AudioCacheMap map)
      throws IOException, JSONException {
    // Only path, downloaded and status are written; progress is left out, so a reloaded entry
    // starts at 0.
    JSONObject json = new JSONObject();
    // keys() is a snapshot, so entries added while the loop runs do not disturb it but are not
    // written either.
    for (String itemKey : map.keys()) {
      CacheItem item = map.getItem(itemKey);
      JSONObject entry = new JSONObject();
      entry.put("path", item.getPath());
      entry.put("downloaded", item.isDownloaded());
      entry.put("status", item.getStatus().name());
      json.put(itemKey, entry);
    }
    // MODE_PRIVATE replaces any earlier file of this name completely rather than appending.
    try (OutputStream out = context.openFileOutput(key, MODE_PRIVATE)) {
      // Indented by two spaces; readCache parses the indented and compact forms alike.
      out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Goes foreground on the audio_cache channel while the work runs, as a service started with
   * startForegroundService must
   *
   * @param service the service to put in the foreground
   */
  static void goForeground(final Service service) {
    // Ongoing, so the notification stays for as long as the service is in the foreground.
    Notification notification = new NotificationCompat.Builder(service, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .build();
    // An id apart from R.id.audio_download_notification, so the download notification stays.
    service.startForeground(1, notification);
  }

  /**
   * Goes foreground before the save is queued
   *
   * @param intent the request
   * @param flags the start flags
   * @param startId the start id
   * @return the value of IntentService
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread for every start, before IntentService queues the intent for its
    // worker, so the foreground call is made at once even when earlier work is still pending.
    goForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Saves the map registered under FILENAME and replies SAVED, or ERROR
   *
   * @param intent the request
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.findCacheMap(key);
    boolean saved = false;
    // A name with no registered map skips writing and leaves saved false, so the reply is ERROR.
    if (map != null) {
      try {
        writeCache(this, key, map);
        saved = true;
      } catch (IOException | JSONException e) {
      }
    }
    // The reply carries only FILENAME, unlike the updater's reply, which copies every extra of the
    // request.
    Intent responseIntent = new Intent(saved
        ? "com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.SAVED"
        : "com.E.L.I.lab.dev3939.andapps077.AudioCacheSaver.broadcast.ERROR");
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
    LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
  }
}
