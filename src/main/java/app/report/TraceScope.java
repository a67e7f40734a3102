/*
 * Wraps a Trace that may be null, so end, error and info do nothing when no trace artifact was
 * found. TraceHelper ends every scope in a finally block.
 */
package app.report;

import com.alibaba.doraemon.trace.Trace;

public final class TraceScope {

  public final Trace trace;

  public TraceScope(Trace trace) {
    this.trace = trace;
  }

  public final void end() {
    if (this.trace != null) {
      this.trace.endTrace();
    }
  }

  public final void error(String message) {
    if (this.trace != null) {
      this.trace.error(message);
    }
  }

  public final void info(String message) {
    if (this.trace != null) {
      this.trace.info(true, new String[]{message});
    }
  }

}
