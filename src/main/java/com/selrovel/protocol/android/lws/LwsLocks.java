/*
 * Static lock and unlock hooks synchronized on the class, plus an empty Token class.
 */
package com.selrovel.protocol.android.lws;

public final class LwsLocks {
  public static synchronized void lock() {
  }

  public static synchronized void unlock() {
  }

  public static final class Token {}
}
