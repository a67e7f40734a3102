/*
 * Sends realtime translate task requests to DeviceTaskIService and delivers each outcome once
 * through the caller's QNCallback, from inside the RPC listener rather than as a return value.
 * createTask logs the request and sends it. It accepts the response only when it carries both a
 * positive task id and a non-blank conference id, and only then converts it into a
 * QuabezoRealtimeTaskReceipt. RPC failures in both methods are passed, together with the callback,
 * to ErrorReporter.reportError. updateTask forwards its request and reports Unit for any
 * successful response without reading the result.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.dalvevex.DalveVexAccessInfo
import com.obtaren.qwnote.rpc.LiteRPC
import app.account.util.ErrorReporter

/**
 * The constructor takes its default service from LiteRPC.instance, and any other
 * DeviceTaskIService can be passed in instead; every call in this class goes through that one
 * instance.
 */
class RpcQuabezoRealtimeTaskGateway(
    private val service: DeviceTaskIService = LiteRPC.instance.getService(DeviceTaskIService::class.java)
) : QuabezoRealtimeTaskGateway {

    override fun createTask(
        request: CreateRtcTranslateTaskRequestModel,
        callback: QNCallback<QuabezoRealtimeTaskReceipt>
    ) {
        val traceTag = "QuabezoRealtimeRpc"
        // Only the size and key names of attributes are logged, never their values; when
        // attributes is null this logs size 0 and keys null.
        QuabezoTraceUtils.i(
            traceTag,
            "[path] RpcQuabezoRealtimeTaskGateway.createTask enter (dingtalk A1 realtime minutes)" +
                " deviceId=${request.deviceId}" +
                " accountId=${request.accountId}" +
                " accountType=${request.accountType}" +
                " requestId=${request.requestId}" +
                " attributes.size=${request.attributes?.size ?: 0}" +
                " attributes.keys=${request.attributes?.keys}"
        )
        service.createRtcTranslateTask(request, object : RpcRequestHandler<CreateRtcTranslateTaskResultModel>() {
            override fun onLoadSuccess(result: CreateRtcTranslateTaskResultModel?) {
                val task = result?.rtcTranslateTask
                // A missing result, task or id collapses to 0, which the validity check below then
                // rejects.
                val taskId = task?.rtcTranslateTaskId ?: 0L
                val confModel = task?.moziConfCreateResultDTO
                val confId = confModel?.conferenceId.orEmpty()
                // Both parts must be valid: taskId 42 with confId "" fails, and taskId 0 with
                // confId "c1" also fails. Only something like taskId 42 with confId "c1" reaches
                // the receipt.
                if (taskId <= 0L || confId.isBlank()) {
                    QuabezoTraceUtils.i(
                        traceTag,
                        "[path] RpcQuabezoRealtimeTaskGateway.createTask failed" +
                            " deviceId=${request.deviceId}" +
                            " reason=invalid_response" +
                            " taskId=$taskId" +
                            " confId='$confId'" +
                            " task!=null=${task != null}" +
                            " conf!=null=${confModel != null}"
                    )
                    // The QNError carries an empty code string, and the return keeps onSuccess
                    // from also being called for the same request.
                    callback.onException(QNError("", "createRtcTranslateTask response is invalid"))
                    return
                }
                // Passing the check implies task and confModel are non-null. The remaining
                // optional fields become 0, "" or an empty list, and dalveVexAccessInfo stays null
                // when the response has none.
                val receipt = QuabezoRealtimeTaskReceipt(
                    taskId = taskId,
                    confId = confId,
                    confStartTime = confModel?.startTime ?: 0L,
                    keepAlivePeriodSecond = task?.keepAlivePeriodSecond ?: 0L,
                    confToken = confModel?.token.orEmpty(),
                    confConfig = confModel?.config.orEmpty(),
                    dalveVexAccessInfo = confModel?.dalveVexAccessInfo?.let { info ->
                        DalveVexAccessInfo(
                            appId = info.appId.orEmpty(),
                            userId = info.userId.orEmpty(),
                            gslbServers = info.gslbServers ?: emptyList()
                        )
                    }
                )
                // The token and config are logged only by length, so their contents stay out of
                // the trace.
                QuabezoTraceUtils.i(
                    traceTag,
                    "[path] RpcQuabezoRealtimeTaskGateway.createTask success" +
                        " deviceId=${request.deviceId}" +
                        " taskId=${receipt.taskId}" +
                        " confId=${receipt.confId}" +
                        " confStartTime=${receipt.confStartTime}" +
                        " confToken.len=${receipt.confToken.length}" +
                        " confConfig.len=${receipt.confConfig.length}" +
                        " keepAlivePeriodSecond=${receipt.keepAlivePeriodSecond}" +
                        " conf.conferenceId='${confModel?.conferenceId}'" +
                        " conf.token.len=${confModel?.token?.length ?: 0}" +
                        " conf.statusSeqNum=${confModel?.statusSeqNum}" +
                        " conf.confProtocolVersion=${confModel?.confProtocolVersion}" +
                        " conf.startTime=${confModel?.startTime}" +
                        " task.deviceTask!=null=${task?.deviceTask != null}" +
                        " task.deviceTask.class=${task?.deviceTask?.let { it::class.java.simpleName }}"
                )
                callback.onSuccess(receipt)
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                QuabezoTraceUtils.i(
                    traceTag,
                    "[path] RpcQuabezoRealtimeTaskGateway.createTask exception" +
                        " deviceId=${request.deviceId}" +
                        " code=$code" +
                        " reason=$reason" +
                        " throwable=${throwable?.javaClass?.simpleName}"
                )
                // The code, the reason in two argument positions and the caller's callback are
                // handed to ErrorReporter.reportError. Whether the callback is notified on failure
                // therefore rests on that call.
                ErrorReporter.reportError(code, reason, reason, callback)
            }
        })
    }

    override fun updateTask(
        request: UpdateRtcTranslateTaskRequestModel,
        callback: QNCallback<Unit>
    ) {
        service.updateRtcTranslateTask(request, object : RpcRequestHandler<UpdateRtcTranslateTaskResultModel>() {
            override fun onLoadSuccess(result: UpdateRtcTranslateTaskResultModel?) {
                // The result is not inspected, so even a null response counts as success.
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, reason: String, throwable: Throwable?) {
                ErrorReporter.reportError(code, reason, reason, callback)
            }
        })
    }
}
