/*
 * Base DNS service holding the allowExpired flag and access to the shared DnsManager cache, which
 * is created on first request.
 */
package app.dns;

import app.dns2.DnsManager;
import app.dnsapi.DnsApi;

import java.util.Map;

public abstract class DnsServiceBase implements DnsService {

  /**
   * When true, DnsResolver lookups keep IPs whose expireTime has already passed.
   */
  public boolean allowExpired;

  public static Map loadCache() {
    if (DnsCacheHolder.cache == null) {
      synchronized (DnsApi.class) {
        if (DnsCacheHolder.cache == null) {
          DnsCacheHolder.cache = new DnsManager();
        }
      }
    }

    return DnsCacheHolder.cache.getCache();

  }
}
