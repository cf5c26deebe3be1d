package com.E.L.I.lab.dev3939.andapps077;

/**
 * Implemented by whoever follows the status of cache entries
 */
public interface CacheListener {

  /**
   * Called each time an entry's status is set
   */
  interface StatusCallback {

    /**
     * Reports a status change
     *
     * @param key the key of the entry
     * @param status the new status
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
  }
}
