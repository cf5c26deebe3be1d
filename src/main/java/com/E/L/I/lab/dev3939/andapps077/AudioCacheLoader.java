/*
 * Reads a cache file from the app's private storage as JSON, turns it into an AudioCacheMap,
 * registers that map with AudioCacheService under the file name and announces the result by a
 * local broadcast. AudioCacheUpdater also calls readCache directly when no map is registered, so
 * its format must match what AudioCacheSaver.writeCache produces: one object per key, holding
 * path, downloaded and status. The reply carries FILENAME back and passes MERGE_AND_DELETE through
 * unchanged, so the receiver of the broadcast decides what to do with the map it finds registered.
 */
package com.E.L.I.lab.dev3939.andapps077;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Background service that reads a cache file back into a map and registers it under its name
 */
public class AudioCacheLoader extends IntentService {

  /**
   * Creates the loader service
   */
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  /**
   * Reads the app's private file of the given name, as AudioCacheSaver writes it, into a new map
   *
   * @param context the current context
   * @param key the filename
   * @return the map of cached values
   * @throws IOException if the file cannot be read
   * @throws JSONException if the file is not a cache file
   */
  static AudioCacheMap readCache(final Context context, final String key)
      throws IOException, JSONException {
    // The whole file is gathered in memory before parsing, because JSONObject needs the complete
    // text; with 8192-byte reads a 20000-byte file takes three reads before -1 ends the loop.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = context.openFileInput(key)) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
    }
    // Decoded as UTF-8, the charset writeCache encodes with; an empty or truncated file fails here
    // with JSONException.
    JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    // Built without a delete listener or status listener; progress is not stored in the file, so
    // every loaded entry starts with progress 0.
    AudioCacheMap map = new AudioCacheMap(null);
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String itemKey = keys.next();
      JSONObject entry = json.getJSONObject(itemKey);
      map.setPath(itemKey, entry.getString("path"));
      map.setDownloaded(itemKey, entry.getBoolean("downloaded"));
      // valueOf throws IllegalArgumentException for a name outside CacheStatus, which
      // onHandleIntent catches and reports as ERROR.
      map.setStatus(itemKey, CacheItem.CacheStatus.valueOf(entry.getString("status")));
    }
    return map;
  }

  /**
   * Loads the file named FILENAME, registers its map and replies LOADED, FILE_NOT_FOUND or ERROR
   *
   * @param intent the request
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME");
    String action = "com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    // Checking existence first separates a missing file, replied FILE_NOT_FOUND, from one that
    // exists but cannot be read or parsed, replied ERROR.
    File file = getFileStreamPath(key);
    if (file.exists()) {
      try {
        // Registration happens only after the whole file has been read, so a failure partway
        // leaves any map registered earlier under this name as it was.
        AudioCacheService.registerCacheMap(key, readCache(this, key));
        action = "com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.LOADED";
      } catch (IOException | JSONException | IllegalArgumentException e) {
        action = "com.E.L.I.lab.dev3939.andapps077.AudioCacheLoader.broadcast.ERROR";
      }
    }
    Intent responseIntent = new Intent(action);
    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.FILENAME", key);
    // Defaults to false when the request has no MERGE_AND_DELETE extra.
    responseIntent.putExtra("com.E.L.I.lab.dev3939.andapps077.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps077.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(responseIntent);
  }
}
