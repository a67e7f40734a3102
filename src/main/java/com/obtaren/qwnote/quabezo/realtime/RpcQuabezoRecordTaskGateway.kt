/*
 * Sends record task create, query and update requests to DeviceTaskIService and reports each
 * outcome once through a QNCallback. On success, create and query require a non-null recordTask
 * and otherwise fail with ERROR_INVALID_RESPONSE. Query also turns string attributes on the device
 * task into incognito flags, and keeps a location only when QuabezoLocation.isValid accepts it.
 * Every RPC failure becomes a QNError built through ResultErrorFactory. That error falls back to
 * the throwable's message and then to a constant for the operation.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.location.QuabezoLocation
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateRecordTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.QueryRecordTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateRecordTaskResultModel
import com.obtaren.qwnote.rpc.LiteRPC
import app.result.ResultErrorFactory

internal class RpcQuabezoRecordTaskGateway(
    private val service: DeviceTaskIService = LiteRPC.instance.getService(DeviceTaskIService::class.java)
) : QuabezoRecordTaskGateway {

    override fun createTask(
        request: CreateRecordTaskRequestModel,
        callback: QNCallback<QuabezoRecordTaskReceipt>
    ) {
        service.createRecordTask(request, object : RpcRequestHandler<CreateRecordTaskResultModel>() {
            override fun onLoadSuccess(result: CreateRecordTaskResultModel?) {
                // A null result and a result without recordTask are treated the same way.
                val task = result?.recordTask
                if (task == null) {
                    callback.onException(
                        QNError(
                            code = ERROR_INVALID_RESPONSE,
                            reason = "createRecordTask response is invalid"
                        )
                    )
                    return
                }
                callback.onSuccess(
                    QuabezoRecordTaskReceipt(
                        keepAlivePeriodSecond = task.keepAlivePeriodSecond ?: 0L
                    )
                )
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                // createResultError may return null. The code is the error's non-blank code, else
                // ERROR_CREATE_TASK. The message is the error's non-blank reason, else the
                // throwable's non-blank message, else ERROR_CREATE_TASK. For example, a null error
                // with throwable message "timeout" gives code ERROR_CREATE_TASK and message
                // "timeout"; with no throwable both fields are ERROR_CREATE_TASK.
                val error = ResultErrorFactory.createResultError(code, "code", reason, "reason", code, reason)
                callback.onException(
                    QNError(
                        code = error?.code?.takeIf(String::isNotBlank) ?: ERROR_CREATE_TASK,
                        reason = error?.reason?.takeIf(String::isNotBlank)
                            ?: throwable?.message?.takeIf(String::isNotBlank)
                            ?: ERROR_CREATE_TASK
                    )
                )
            }
        })
    }

    override fun queryTask(
        request: QueryRecordTaskRequestModel,
        callback: QNCallback<QuabezoRecordTaskSnapshot>
    ) {
        service.queryRecordTask(request, object : RpcRequestHandler<QueryRecordTaskResultModel>() {
            override fun onLoadSuccess(result: QueryRecordTaskResultModel?) {
                val task = result?.recordTask
                if (task == null) {
                    callback.onException(
                        QNError(
                            code = ERROR_INVALID_RESPONSE,
                            reason = "queryRecordTask response is invalid"
                        )
                    )
                    return
                }
                // A missing deviceTask or attributes map becomes an empty map, so both incognito
                // flags then read false.
                val deviceAttributes = task.deviceTask?.attributes.orEmpty()
                val keepAlivePeriodSecond = task.keepAlivePeriodSecond ?: 0L
                // The match is exact and case-sensitive: "TRUE", "yes" or a missing key all leave
                // the flag false.
                val incognitoMode = isEnabledValue(deviceAttributes[ATTRIBUTE_ENABLE_INCOGNITO_MODE])
                val incognitoTranscribe = isEnabledValue(deviceAttributes[ATTRIBUTE_ENABLE_INCOGNITO_TRANSCRIBE])
                // Missing location parts become empty strings before validation. A location that
                // isValid rejects, or a null dto, is reported as null.
                val location = task.location
                    ?.let { dto ->
                        QuabezoLocation(
                            dto.title.orEmpty(),
                            dto.desc.orEmpty(),
                            dto.longitude.orEmpty(),
                            dto.latitude.orEmpty()
                        )
                    }
                    ?.takeIf(QuabezoLocation::isValid)
                callback.onSuccess(
                    QuabezoRecordTaskSnapshot(
                        incognitoModeEnabled = incognitoMode,
                        incognitoTranscribeEnabled = incognitoTranscribe,
                        location = location,
                        keepAlivePeriodSecond = keepAlivePeriodSecond
                    )
                )
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                // Uses the same fallback chain as createTask, with ERROR_QUERY_TASK as the last
                // resort for both code and message.
                val error = ResultErrorFactory.createResultError(code, "code", reason, "reason", code, reason)
                callback.onException(
                    QNError(
                        code = error?.code?.takeIf(String::isNotBlank) ?: ERROR_QUERY_TASK,
                        reason = error?.reason?.takeIf(String::isNotBlank)
                            ?: throwable?.message?.takeIf(String::isNotBlank)
                            ?: ERROR_QUERY_TASK
                    )
                )
            }
        })
    }

    override fun updateTask(
        request: UpdateRecordTaskRequestModel,
        callback: QNCallback<Unit>
    ) {
        service.updateRecordTask(request, object : RpcRequestHandler<UpdateRecordTaskResultModel>() {
            override fun onLoadSuccess(result: UpdateRecordTaskResultModel?) {
                // The update result is ignored, so any successful response, even a null one,
                // completes with Unit.
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                // Uses the same fallback chain as the other methods, with ERROR_UPDATE_TASK as the
                // last resort.
                val error = ResultErrorFactory.createResultError(code, "code", reason, "reason", code, reason)
                callback.onException(
                    QNError(
                        code = error?.code?.takeIf(String::isNotBlank) ?: ERROR_UPDATE_TASK,
                        reason = error?.reason?.takeIf(String::isNotBlank)
                            ?: throwable?.message?.takeIf(String::isNotBlank)
                            ?: ERROR_UPDATE_TASK
                    )
                )
            }
        })
    }

    // Attribute flags count as enabled when set to "1" or "true".
    private fun isEnabledValue(value: String?): Boolean = value == "1" || value == "true"

    /**
     * The two attribute keys are looked up in the device task's attributes. The error constants
     * serve as QNError codes, and as messages when no non-blank reason or throwable message
     * exists.
     */
    companion object {
        const val ATTRIBUTE_ENABLE_INCOGNITO_MODE = "enable_incognito_mode"
        const val ATTRIBUTE_ENABLE_INCOGNITO_TRANSCRIBE = "enable_incognito_transcribe"
        const val ERROR_CREATE_TASK = "quabezo_record_create_task_failed"
        const val ERROR_QUERY_TASK = "quabezo_record_query_task_failed"
        const val ERROR_UPDATE_TASK = "quabezo_record_update_task_failed"
        const val ERROR_INVALID_RESPONSE = "quabezo_record_invalid_task_response"
    }
}
