/*
 * Data holder for a parsed routing response: a list of domains, each with its address lists, suits
 * and an absolute expiry in server-clock milliseconds.
 */
package app.router;

import java.util.List;

public final class DomainList {
  public List<DomainInfo> domains;

  public static final class SuitItem {
    public String name;

    public String value;
  }

  public static final class DomainInfo {
    public String name;

    public List<String> ipList;

    public List<String> shortList;

    public List<String> ipv6List;

    public List<String> shortIpv6List;

    public List<DomainList.SuitItem> suits;

    public long expireTime;
  }
}
