/*
 * Records one finished download in a named cache file: it takes the map registered under
 * AUDIO_CACHE_FILENAME, or reads the file itself when none is registered, marks KEY downloaded at
 * PATH, writes the whole map back and broadcasts SAVED or ERROR. Because the file name travels
 * with the request, a download that ends after the active cache has changed is still written into
 * the file it started under. The reply copies every extra of the request, so a receiver can match
 * it to its download.
 */
package com.E.L.I.lab.dev3939.andapps077;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Background service that records a finished download in the cache file it was asked for
 */
public class AudioCacheUpdater extends IntentService {

  /**
   * Creates the updater service
   */
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  /**
   * Goes foreground before the update is queued
   *
   * @param intent the request
   * @param flags the start flags
   * @param startId the start id
   * @return the value of IntentService
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Uses the saver's notification and its id 1, so both services keep the same foreground
    // notification.
    AudioCacheSaver.goForeground(this);
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves that file and
   * replies SAVED, or ERROR
   *
   * @param intent the request
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.KEY");
    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.PATH");
    Intent responseIntent = new Intent("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.SAVED");
    try {
      AudioCacheMap map = AudioCacheService.findCacheMap(fileName);
      // When the file is missing or unreadable, readCache throws and the reply becomes ERROR, with
      // nothing written.
      if (map == null) map = AudioCacheLoader.readCache(this, fileName);
      // Path and flag are set before the status, so a status listener told DOWNLOADED already
      // finds the path and the flag in place.
      map.setPath(key, path);
      map.setDownloaded(key, true);
      map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
      // Writes the whole map, so any other unsaved change in a registered map is saved along with
      // this one.
      AudioCacheSaver.writeCache(this, fileName, map);
    } catch (IOException | JSONException | IllegalArgumentException e) {
      responseIntent.setAction("com.E.L.I.lab.dev3939.andapps077.AudioCacheUpdater.broadcast.ERROR");
    }
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies KEY, PATH, AUDIO_CACHE_FILENAME and every other extra of the request into the reply.
    responseIntent.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
  }
}
