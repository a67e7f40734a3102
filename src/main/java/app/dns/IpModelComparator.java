/*
 * Orders DnsIpModel entries by serverType priority, lower values first, with null entries placed
 * last.
 */
package app.dns;

import app.dns5.DnsIpModel;

import java.util.Comparator;

public final class IpModelComparator implements Comparator {

  public static final IpModelComparator INSTANCE = new IpModelComparator();

  @Override
  public final int compare(Object obj, Object obj2) {

    DnsIpModel dnsIpModel = (DnsIpModel) obj;
    DnsIpModel dnsIpModel2 = (DnsIpModel) obj2;

    if (dnsIpModel == null) {
      return 1;
    }

    if (dnsIpModel2 == null) {
      return -1;
    }

    if (dnsIpModel == dnsIpModel2) {
      return 0;
    }

    // Models with the same serverType compare equal, so the stable Collections.sort keeps their
    // input order.
    if (dnsIpModel.serverType == dnsIpModel2.serverType) {

      return 0;

    } else {
      // For example, priorities 1 and 3 return -1, so the priority-1 model sorts first.
      int a = dnsIpModel.serverType.priority;
      int b = dnsIpModel2.serverType.priority;
      if (a < b) {
        return -1;
      } else if (a > b) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
