/*
 * A mutable cache entry whose fields AudioCacheMap writes directly, being in the same package,
 * while other code reads them through the getters. A new entry has an empty path, is not
 * downloaded, has status READY and progress 0; the single EMPTY instance with these defaults is
 * returned for every key a map lacks.
 */
package com.E.L.I.lab.dev3939.andapps077;

/**
 * One entry of the audio cache: where its file is, whether it is downloaded, its status and its
 * download progress
 */
public class CacheItem {

  /**
   * The states an entry moves through
   */
  public enum CacheStatus {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  /**
   * Shared by every map for unknown keys; AudioCacheMap writes only to entries it created itself,
   * so this one keeps its defaults.
   */
  private static final CacheItem EMPTY = new CacheItem();

  String path = "";
  boolean downloaded;
  CacheStatus status = CacheStatus.READY;
  /**
   * No range is enforced here; any int is stored as given.
   */
  int progress;

  /**
   * Returns the entry for a key that a map does not hold
   *
   * @return the empty entry
   */
  public static CacheItem empty() {
    return EMPTY;
  }

  /**
   * Returns the path of the entry's file
   *
   * @return the path, empty when none is set
   */
  public String getPath() {
    return path;
  }

  /**
   * Indicates whether the entry's file has been downloaded
   *
   * @return true if downloaded, false otherwise
   */
  public boolean isDownloaded() {
    return downloaded;
  }

  /**
   * Returns the status of the entry
   *
   * @return the status
   */
  public CacheStatus getStatus() {
    return status;
  }

  /**
   * Returns the download progress of the entry
   *
   * @return the progress
   */
  public int getProgress() {
    return progress;
  }
}
