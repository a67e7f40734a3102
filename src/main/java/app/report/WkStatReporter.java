/*
 * Sends count and rate-failure events to the STATISTICS artifact under module WK, and does nothing
 * when the artifact is absent. Exceptions from the statistics calls are not caught here.
 */
package app.report;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

public final class WkStatReporter {

  public static void commitCountEvent(String module, String page, double value) {
    Statistics sta = (Statistics) Doraemon.getArtifact("STATISTICS");
    if (sta != null) {
      sta.commitCountEvent("WK", module, page, value);
    }
  }

  public static void commitRateFail(String module, String page, String fail) {
    Statistics sta = (Statistics) Doraemon.getArtifact("STATISTICS");
    if (sta != null) {
      sta.commitRateFail("WK", module, page, fail);
    }
  }

}
