/*
 * Reports authentication timing to the STATISTICS artifact under module WK and event security.
 * getInstance lazily creates one reporter, whose constructor registers the event's dimensions and
 * its cost measure. commitAuthEvent is static and sends biz_type auth, the action, the result code
 * and the cost without touching the instance. Every failure, including a missing artifact, is
 * swallowed.
 */
package app.report;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AuthStatReporter {

  /**
   * Published through double-checked locking in getInstance. Being volatile keeps another thread
   * from seeing a half-built reporter.
   */
  public static volatile AuthStatReporter instance;

  public static void registerEvent() {
    try {
      Set<String> dimensionSet = new HashSet<>();
      dimensionSet.add("biz_type");
      dimensionSet.add("action");
      dimensionSet.add("result_code");

      Set<String> measureSet = new HashSet<>();
      measureSet.add("cost");

      // A missing artifact skips registration silently.
      Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
      if (statistics != null) {
        statistics.registerStatEvent("WK", "security", dimensionSet, measureSet);
      }
    } catch (Throwable e) {

    }
  }

  public static void commitAuthEvent(String action, long cost, int resultCode) {
    try {
      HashMap<String, String> dimensions = new HashMap<>();
      dimensions.put("biz_type", "auth");
      dimensions.put("action", action);
      dimensions.put("result_code", String.valueOf(resultCode));

      HashMap<String, Double> measures = new HashMap<>();
      // The long cost becomes a double measure, so 250 is sent as 250.0.
      measures.put("cost", Double.valueOf((double) cost));

      Statistics sta = (Statistics) Doraemon.getArtifact("STATISTICS");
      if (sta != null) {
        sta.commitStatEvent("WK", "security", dimensions, measures);
      }

    } catch (Throwable e) {
    }
  }


  public AuthStatReporter() {
    registerEvent();
  }

  public static AuthStatReporter getInstance() {
    if (instance == null) {
      synchronized (AuthStatReporter.class) {
        if (instance == null) {
          instance = new AuthStatReporter();
        }
      }
    }

    return instance;
  }
}
