/*
 * Holds cache entries keyed by string in insertion order and is the state that the loader, saver,
 * updater and service share across threads. Every access to items goes through the map's own
 * monitor; setStatus and addEntries release it before calling a listener or taking another map's
 * lock. Setters create an entry on first use through entry(), while readers fall back to the
 * shared CacheItem.empty(), so reading an unknown key never adds one. buildPath and getDirectory
 * give each key a fixed file location derived from the key alone.
 */
package com.E.L.I.lab.dev3939.andapps077;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries by key, the key being the audio's URL
 */
public class AudioCacheMap {

  /**
   * Told whether a cached file could be deleted
   */
  public interface DeleteResultListener {

    /**
     * Reports the result of a delete
     *
     * @param key the key of the entry
     * @param path the path of the file
     * @param deleted true if the file was deleted, false otherwise
     */
    void onDeleteResult(String key, String path, boolean deleted);
  }

  /**
   * A shared map that stands for no map in use
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * LinkedHashMap keeps keys in the order they were first added, which keys() and the saved JSON
   * follow; overwriting an existing key leaves its position unchanged.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<>();
  /**
   * Not final and package-private, so it can be replaced after construction; it may be null, as
   * for every map the loader builds.
   */
  DeleteResultListener deleteListener;
  /**
   * Null means no one is told of status changes; setStatus reads it once into a local before use.
   */
  CacheListener.StatusCallback statusListener;

  /**
   * Creates an empty map
   *
   * @param deleteListener the listener told of deletes
   */
  public AudioCacheMap(final DeleteResultListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Returns the entry for the key, made when the key is new
   *
   * @param key the key of the entry
   * @return the entry
   */
  private CacheItem entry(final String key) {
    // Every caller holds the map's monitor, so the get-then-put pair cannot race another setter
    // creating the same key twice.
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Returns the entry for the key
   *
   * @param key the key of the entry
   * @return the entry, or CacheItem.empty() when the key is unknown
   */
  public synchronized CacheItem getItem(final String key) {
    CacheItem item = items.get(key);
    // Unknown keys get the one shared empty item instead of null; writing to its fields would
    // change what every unknown key reads in every map.
    return item != null ? item : CacheItem.empty();
  }

  /**
   * Checks if the map has an entry for the key
   *
   * @param key the key of the entry
   * @return true if the key exists, false otherwise
   */
  public synchronized boolean hasItem(final String key) {
    return items.containsKey(key);
  }

  /**
   * Checks if the entry for the key is flagged downloaded
   *
   * @param key the key of the entry
   * @return true if cached, false otherwise
   */
  public synchronized boolean isCached(final String key) {
    // An unknown key reads the empty item, whose downloaded is false.
    return getItem(key).downloaded;
  }

  /**
   * Returns the path of the entry's file
   *
   * @param key the key of the entry
   * @return the path, empty for an unknown key
   */
  public synchronized String getPath(final String key) {
    // An unknown key gives the empty string, CacheItem's default path.
    return getItem(key).path;
  }

  /**
   * Sets the path of the entry's file
   *
   * @param key the key of the entry
   * @param path the path
   */
  public synchronized void setPath(final String key, final String path) {
    entry(key).path = path;
  }

  /**
   * Sets the downloaded flag of the entry
   *
   * @param key the key of the entry
   * @param downloaded true to flag as downloaded, false otherwise
   */
  public synchronized void setDownloaded(final String key, final boolean downloaded) {
    entry(key).downloaded = downloaded;
  }

  /**
   * Sets the status of the entry and tells the status listener
   *
   * @param key the key of the entry
   * @param status the status
   */
  public void setStatus(final String key, final CacheItem.CacheStatus status) {
    // The monitor covers only the write; the listener below runs after it is released, so the
    // listener never runs while holding this map's lock.
    synchronized (this) {
      entry(key).status = status;
    }
    // Copied to a local so that a concurrent change of statusListener between the null check and
    // the call cannot produce a call on null.
    CacheListener.StatusCallback listener = statusListener;
    if (listener != null) listener.onStatusChanged(key, status);
  }

  /**
   * Sets the download progress of the entry
   *
   * @param key the key of the entry
   * @param progress the progress
   */
  public synchronized void setProgress(final String key, final int progress) {
    entry(key).progress = progress;
  }

  /**
   * Returns the keys of all entries
   *
   * @return a copy of the keys, in the order they were added
   */
  public synchronized List<String> keys() {
    // A copy, so callers such as writeCache can iterate while other threads add entries; keys
    // added later are not in it.
    return new ArrayList<>(items.keySet());
  }

  /**
   * Puts a copy of every entry of the other map into this one, replacing an entry with the same
   * key
   *
   * @param other the map whose entries are added
   */
  public void addEntries(final AudioCacheMap other) {
    // The copies are built while holding other's lock and stored while holding this map's lock;
    // the two are never held together, so two maps merging into each other at once cannot
    // deadlock.
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    synchronized (other) {
      // Copies of the entries, so that a change in one map does not show in the other.
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        CacheItem item = new CacheItem();
        item.path = entry.getValue().path;
        item.downloaded = entry.getValue().downloaded;
        item.status = entry.getValue().status;
        item.progress = entry.getValue().progress;
        copy.put(entry.getKey(), item);
      }
    }
    synchronized (this) {
      // A key already present is overwritten by the other map's entry but keeps its original place
      // in the order.
      items.putAll(copy);
    }
  }

  /**
   * Returns the folder that downloaded audio goes in
   *
   * @return the folder's path
   */
  public String getDirectory() {
    // Only the path is built; nothing here creates the folder, and it lies under the JVM's
    // temporary directory.
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /**
   * Returns the path of the file for the key, the same for the same key
   *
   * @param key the key of the entry
   * @return the path in getDirectory()
   */
  public String buildPath(final String key) {
    try {
      // SHA-256 of the UTF-8 key gives 32 bytes, so the same URL always yields the same file and
      // different URLs practically never share one.
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(key.getBytes(StandardCharsets.UTF_8));
      StringBuilder name = new StringBuilder();
      // Two lowercase hex digits per byte make a 64-character name with no characters a file
      // system could reject.
      for (byte b : digest) name.append(String.format("%02x", b));
      return new File(getDirectory(), name.toString()).getPath();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to support SHA-256, so this branch is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
