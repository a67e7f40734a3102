/*
 * Looks up the artifact registered under "STATISTICS" and casts it to Statistics.
 */
package appinfo;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

public final class StatisticsProvider {
  public static Statistics getStatistics() {
    return (Statistics)Doraemon.getArtifact("STATISTICS");
  }
}
