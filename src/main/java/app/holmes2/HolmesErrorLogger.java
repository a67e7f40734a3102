/*
 * Reports a Holmes error: it goes to Logcat only when the controller is debuggable, while the
 * message and stack trace are always sent to trace reporting.
 */
package app.holmes2;

import android.util.Log;

import app.report.TraceHelper;
import app.util.DebugUtils;

public final class HolmesErrorLogger {
  public static void logHolmesError(final String message, final Exception ex) {
    if (HolmesController.Companion.getInstance().getDebuggable()) {
      Log.e("jni.holmes", message, ex);
    }

    TraceHelper.traceError(
      "jni.holmes",
      DebugUtils.concat(message, Log.getStackTraceString(ex)),
      "holmes"
    );
  }
}
