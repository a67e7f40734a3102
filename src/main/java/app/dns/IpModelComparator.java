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
  public final int compare(Object first, Object second) {

    DnsIpModel firstModel = (DnsIpModel) first;
    DnsIpModel secondModel = (DnsIpModel) second;

    if (firstModel == null) {
      return 1;
    }

    if (secondModel == null) {
      return -1;
    }

    if (firstModel == secondModel) {
      return 0;
    }

    // Models with the same serverType compare equal, so the stable Collections.sort keeps their
    // input order.
    if (firstModel.serverType == secondModel.serverType) {

      return 0;

    } else {
      // For example, priorities 1 and 3 return -1, so the priority-1 model sorts first.
      int firstPriority = firstModel.serverType.priority;
      int secondPriority = secondModel.serverType.priority;
      if (firstPriority < secondPriority) {
        return -1;
      } else if (firstPriority > secondPriority) {
        return 1;
      } else {
        return 0;
      }
    }
  }
}
