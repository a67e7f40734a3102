/*
 * Sends one alarm request over the given channel and answers through the callback. The outbox
 * moves result handling onto its worker and sends nothing else until the answer arrives.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmResultModel

internal interface ClientAlarmTransport {
    fun send(
        request: ReportClientAlarmRequestModel,
        channel: ClientAlarmChannel,
        callback: QNCallback<ReportClientAlarmResultModel>,
    )
}
