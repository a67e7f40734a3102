/*
 * Reports a read step with the given event id to ZeroUsability. A null or empty id is skipped, and
 * any exception is ignored.
 */
package app.report;

import android.text.TextUtils;

import com.alibaba.doraemon.usability.ZeroUsability;

public final class ReadReporter {

  public static void report(String eventId) {
    try {
      if (TextUtils.isEmpty(eventId)) {
        return;
      }

      ZeroUsability.reportStepCount("general", "DDidRead", eventId);
    } catch (Exception e) {

    }

  }
}
