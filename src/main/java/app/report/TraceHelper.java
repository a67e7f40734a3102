/*
 * Writes titled error and info messages to the TRACE artifact. Every helper opens a TraceScope
 * through startTrace or startLocalTrace, writes one message, and ends the scope in a finally
 * block, so the trace is closed even if writing throws. When the artifact is missing, the scope
 * wraps null and the writes become no-ops after a Logcat warning. logSyncV2 chooses between Logcat
 * and tracing by the running mode.
 */
package app.report;

import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.StringUtils;

import java.io.File;

public final class TraceHelper {

  public static void traceError(final String title, final String msg, final String type) {

    TraceScope scope = null;
    try {
      scope = startTrace(title, type);
      if (scope != null) {
        scope.error(msg);
      }
    } finally {
      if (scope != null) {
        scope.end();
      }
    }

  }

  public static void traceInfo(final String title, final String msg, final String type) {

    TraceScope scope = null;
    try {
      scope = startTrace(title, type);
      // startTrace never returns null, so reading scope.trace directly cannot throw, even without
      // a trace artifact.
      Trace trace = scope.trace;
      if (trace != null) {
        // Passes false as the first info argument, while TraceScope.info passes true.
        trace.info(false, new String[]{msg});
      }
    } finally {
      if (scope != null) {
        scope.end();
      }
    }

  }

  public static void traceInfoSpan(String title, String message, String traceType) {
    TraceScope traceScope = null;
    try {
      traceScope = startLocalTrace(title, traceType);
      Trace trace = traceScope.trace;
      if (trace != null) {
        trace.info(false, new String[]{message});
      }
    } finally {
      if (traceScope != null) {
        traceScope.end();
      }
    }
  }

  public static void traceInfoPair(
      final String title,
      final String msg1,
      final String msg2
  ) {
    TraceScope scope = null;
    try {
      scope = startTrace(title, "base");
      Trace trace = scope.trace;
      if (trace != null) {
        // Both messages go to a single info call as two strings.
        trace.info(new String[]{msg1, msg2});
      }
    } finally {
      if (scope != null) {
        scope.end();
      }
    }
  }

  public static void traceDevice(String message) {
    TraceScope traceScope = null;
    try {
      traceScope = startLocalTrace("Device", "base");
      if (traceScope != null) {
        traceScope.error(message);
      }
    } finally {
      if (traceScope != null) {
        traceScope.end();
      }
    }
  }

  /**
   * The trace type is built as 0, then the file separator, then type, so type base gives 0/base on
   * Android. The trace is started under title.
   */
  public static TraceScope startTrace(String title, String type) {
    Trace trace = (Trace) Doraemon.getArtifact("TRACE");

    if (trace != null) {
      DDStringBuilder ddStringBuilder = DDStringBuilderProxy.getDDStringBuilder();
      ddStringBuilder.append(0L).append(File.separator).append(type).append("");

      trace.startTrace(title, ddStringBuilder.toString());

    } else {
      Log.w("WKLog", "Trace getArtifact is null");
    }

    return new TraceScope(trace);
  }


  /**
   * Joins args into one message. With running mode 1 it goes to Logcat at error level, tagged
   * [SyncV2] [tag]. Otherwise it is traced as an error with a null title under type sync_v2,
   * carrying the same prefix.
   */
  public static void logSyncV2(String tag, Object... args) {
    if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
      Log.e("[SyncV2] [" + tag + "]", CommonUtils.getAppendString(args));
    } else {
      traceError(null, StringUtils
              .getAppendString("[SyncV2] [", tag, "] ",
                  CommonUtils.getAppendString(args)), "sync_v2");
    }
  }

  /**
   * Builds the same type string and starts the trace the same way as startTrace; traceInfoSpan and
   * traceDevice call this one.
   */
  public static TraceScope startLocalTrace(String title, String type) {

    Trace trace = (Trace) Doraemon.getArtifact("TRACE");

    if (trace != null) {

      DDStringBuilder ddStringBuilder = DDStringBuilderProxy.getDDStringBuilder();
      ddStringBuilder.append(0L).append(File.separator).append(type).append("");
      trace.startTrace(title, ddStringBuilder.toString());

    } else {
      Log.w("WKLog", "Trace getArtifact is null");
    }

    return new TraceScope(trace);
  }

}
