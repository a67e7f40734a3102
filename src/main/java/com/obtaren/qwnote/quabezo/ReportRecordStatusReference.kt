/*
 * Binds a session as a two-argument function that forwards a recording status and an optional
 * start time to QuabezoSessionImpl.reportRecordDeviceStatus.
 */
package com.obtaren.qwnote.quabezo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReportRecordStatusReference(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    QuabezoSessionImpl::class.java,
    "reportRecordDeviceStatus",
    "reportRecordDeviceStatus(Lcom/obtaren/qwnote/quabezo/QuabezoRecordDeviceStatus;Ljava/lang/Long;)V",
    0
), (QuabezoRecordDeviceStatus, Long?) -> Any? {
    override fun invoke(
        status: QuabezoRecordDeviceStatus,
        startTime: Long?
    ) {
        (receiver as QuabezoSessionImpl).reportRecordDeviceStatus(
            status,
            startTime
        )
    }
}
