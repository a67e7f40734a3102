/*
 * Callback contract to create, query and update a device's record task.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.quabezo.location.QuabezoLocation
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel

/**
 * Every method returns Unit, so each result arrives only through its QNCallback, and callers must
 * not treat a return as completion.
 */
internal interface QuabezoRecordTaskGateway {
    /**
     * On success the receipt carries just the keep-alive period.
     */
    fun createTask(request: CreateRecordTaskRequestModel, callback: QNCallback<QuabezoRecordTaskReceipt>)
    /**
     * On success the snapshot carries both incognito flags, the optional location and the
     * keep-alive period.
     */
    fun queryTask(request: QueryRecordTaskRequestModel, callback: QNCallback<QuabezoRecordTaskSnapshot>)
    /**
     * On success the callback gets Unit, with no task data.
     */
    fun updateTask(request: UpdateRecordTaskRequestModel, callback: QNCallback<Unit>)
}

internal data class QuabezoRecordTaskReceipt(
    val keepAlivePeriodSecond: Long,
)

/**
 * location is nullable, so readers of a snapshot must handle a task without one.
 */
internal data class QuabezoRecordTaskSnapshot(
    val incognitoModeEnabled: Boolean,
    val incognitoTranscribeEnabled: Boolean,
    val location: QuabezoLocation?,
    val keepAlivePeriodSecond: Long,
)
