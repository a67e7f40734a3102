/*
 * Holds a scheduled thread pool for DNS work, sized at twice the CPU core count. Cores are counted
 * by listing entries under /sys/devices/system/cpu whose names are cpu plus one digit. If the
 * listing fails or matches nothing, 2 is used. Pool threads are named by DnsThreadFactory.
 */
package dns;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

public final class DnsExecutor {
  public static DnsExecutor instance;
  public final ScheduledExecutorService executor;

  public DnsExecutor() {
    int cpuCount = getCpuCount();

    if (cpuCount == 0) {
      cpuCount = 2;
    }

    // For example, 4 counted cores give a pool of 8 threads, and the fallback of 2 gives 4.
    executor = Executors.newScheduledThreadPool(cpuCount * 2, new DnsThreadFactory());
  }

  /**
   * Gets the number of CPU cores, or 2 when it cannot be determined
   */
  public static int getCpuCount() {
    try {
      // Get directory containing CPU info
      final File dir = new File("/sys/devices/system/cpu/");

      // Filter to only list the devices we care about
      final File[] files = dir.listFiles(new CpuFileFilter());

      // Return the number of cores (virtual CPU devices)
      if (files.length > 0) {
        return files.length;
      }
    } catch (final Exception e) {
      // Print exception
      e.printStackTrace();
    }

    return 2;
  }


  /**
   * Filter to only count CPU cores
   */
  private static final class CpuFileFilter implements FileFilter {
    @Override
    public final boolean accept(final File pathname) {
      // Check if filename is "cpu", followed by a single digit number
      if (Pattern.matches("cpu[0-9]", pathname.getName())) {
        return true;
      }

      return false;
    }
  }
}
