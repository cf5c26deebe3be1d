/*
 * Answers whether any network interface other than loopback is up, using java.net alone; an
 * interface being up does not show that any remote host can be reached.
 */
package com.E.L.I.lab.dev3939.andapps077;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection
 */
public final class NetworkChecker {

  private NetworkChecker() {
  }

  /**
   * Indicates whether a network interface other than loopback is up
   *
   * @return true if a network connection is available, false otherwise
   */
  public static boolean isAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      // getNetworkInterfaces may return null when no interfaces exist, which counts as no network.
      while (interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
      }
    } catch (SocketException e) {
      // Failing to read the interfaces counts as no connection.
      return false;
    }
    return false;
  }
}
