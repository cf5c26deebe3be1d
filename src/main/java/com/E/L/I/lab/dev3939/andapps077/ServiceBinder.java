/*
 * Binder handed to clients that bind within the same process, so they can call the service object
 * directly through getService; the tests cast onBind's result to ServiceBinder<AudioCacheService>
 * this way.
 */
package com.E.L.I.lab.dev3939.andapps077;

import android.os.Binder;

/**
 * The binder that a bound client is given, holding the service it reaches
 *
 * @param <T> the type of the service
 */
public class ServiceBinder<T> extends Binder {

  private final T service;

  /**
   * Creates a binder for the given service
   *
   * @param service the service
   */
  public ServiceBinder(final T service) {
    this.service = service;
  }

  /**
   * Returns the service that this binder holds
   *
   * @return the service
   */
  public T getService() {
    return service;
  }
}
