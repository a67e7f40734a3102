/*
 * Holds one alarm request waiting for delivery, with its channel, an attempt count starting at
 * zero, and its earliest next-attempt time.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmRequestModel

internal class PendingClientAlarm {
  var request: ReportClientAlarmRequestModel = ReportClientAlarmRequestModel()
  var channel: ClientAlarmChannel = ClientAlarmChannel.AUTO

  var attempts: Int = 0

  var nextAttemptAtMs: Long = 0L
}
