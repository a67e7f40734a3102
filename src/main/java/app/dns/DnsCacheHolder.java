/*
 * Holds the one shared DnsManager, created lazily under a lock on DnsApi.class.
 */
package app.dns;

import app.dns2.DnsManager;

public final class DnsCacheHolder {

  public static volatile DnsManager cache;
}
