/*
 * Reads and writes the share scope of a minutes task through MinutesEamIService, converting
 * between the RPC request and response models and MinutesShareScopeSnapshot. Both operations
 * reject a blank taskUuid before any call is made, and report every outcome only through the given
 * QNCallback. load maps the server response with toSnapshot. save builds its request from the
 * caller's current snapshot plus the chosen access. On success it returns a snapshot assembled
 * locally rather than re-read from the server, so callers should pass the latest snapshot from
 * load or save as current.
 */
package com.obtaren.qwnote.paas.detail.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesResourceRequest
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesSaveShareScopeRequest
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesShareScopeV2VO
import com.obtaren.qwnote.paas.detail.rpc.service.MinutesEamIService
import com.obtaren.qwnote.rpc.LiteRPC

/**
 * The service defaults to the one obtained from the LiteRPC singleton; a constructor argument
 * replaces it.
 */
class RpcMinutesShareScopeGateway(
    private val minutesService: MinutesEamIService =
        LiteRPC.getInstance().getService(MinutesEamIService::class.java),
) : MinutesShareScopeGateway {
    override fun load(taskUuid: String, callback: QNCallback<MinutesShareScopeSnapshot>) {
        // A blank id fails at once with INVALID_ARGUMENT_CODE, and no request is sent.
        if (taskUuid.isBlank()) {
            callback.onException(QNError(INVALID_ARGUMENT_CODE, EMPTY_TASK_UUID_MESSAGE))
            return
        }

        val request = MinutesResourceRequest().apply {
            corpId = CORP_ID
            bizType = MINUTES_BIZ_TYPE
            resourceType = MINUTES_RESOURCE_TYPE
            resourceId = taskUuid
            onlineEdit = false
            sceneCode = DEFAULT_SCENE_CODE
        }
        minutesService.getShareScopeV2(
            request,
            object : RpcRequestHandler<MinutesShareScopeV2VO>() {
                // Service failures are forwarded through rpcError with the service's own code.
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    callback.onException(rpcError(code, reason))
                }

                override fun onLoadSuccess(result: MinutesShareScopeV2VO?) {
                    // A successful call with a null body counts as a protocol error rather than an
                    // empty snapshot.
                    if (result == null) {
                        callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_RESPONSE_MESSAGE))
                    } else {
                        callback.onSuccess(result.toSnapshot())
                    }
                }
            }
        )
    }

    override fun save(
        taskUuid: String,
        current: MinutesShareScopeSnapshot,
        target: MinutesShareAccess,
        selectedRoleSubResourceIds: List<String>?,
        callback: QNCallback<MinutesShareScopeSnapshot>,
    ) {
        if (taskUuid.isBlank()) {
            callback.onException(QNError(INVALID_ARGUMENT_CODE, EMPTY_TASK_UUID_MESSAGE))
            return
        }

        // The when has no else branch, so a new MinutesShareAccess value will not compile until it
        // is mapped to a scope here.
        val targetScope = when (target) {
            MinutesShareAccess.PRIVATE -> PRIVATE_SCOPE
            MinutesShareAccess.PUBLIC -> PUBLIC_SCOPE
        }
        // For example, switching to PUBLIC with defaultRoleCodeByScope holding PUBLIC_SCOPE to "x"
        // sends "x". If the map has no entry for the target scope, the current role code is kept.
        val targetRoleCode = current.defaultRoleCodeByScope[targetScope] ?: current.roleCode
        // An explicit selection wins, even an empty list. Null falls back to the ids stored for
        // the target scope, or to an empty list. toList copies the selection, so later changes to
        // the caller's list do not reach the request or the returned snapshot.
        val targetRoleSubResourceIds = selectedRoleSubResourceIds?.toList()
            ?: current.roleSubResourceIdsByScope[targetScope].orEmpty()
        val request = MinutesSaveShareScopeRequest().apply {
            corpId = CORP_ID
            resourceId = taskUuid
            resourceType = MINUTES_RESOURCE_TYPE
            bizType = MINUTES_BIZ_TYPE
            scope = targetScope
            roleCode = targetRoleCode
            // Every other setting is copied unchanged from current; only scope, role code and
            // sub-resource ids vary.
            orgOpenScope = current.orgOpenScope
            canSearch = current.canSearch
            canRecommend = current.canRecommend
            requirePassword = current.requirePassword
            password = current.password
            expireAt = current.expireAt
            expireDays = current.expireDays
            roleSubResourceIds = targetRoleSubResourceIds
        }
        minutesService.saveShareScope(
            request,
            object : RpcRequestHandler<Void>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    callback.onException(rpcError(code, reason))
                }

                // The response carries no data, so the new snapshot is built from the values just
                // sent. The sub-resource map replaces only the target scope's entry and keeps the
                // others.
                override fun onLoadSuccess(result: Void?) {
                    callback.onSuccess(
                        MinutesShareScopeSnapshot(
                            access = target,
                            scope = targetScope,
                            roleCode = targetRoleCode,
                            orgOpenScope = current.orgOpenScope,
                            canSearch = current.canSearch,
                            canRecommend = current.canRecommend,
                            requirePassword = current.requirePassword,
                            password = current.password,
                            expireAt = current.expireAt,
                            expireDays = current.expireDays,
                            defaultRoleCodeByScope = current.defaultRoleCodeByScope,
                            roleSubResourceIdsByScope = current.roleSubResourceIdsByScope +
                                (targetScope to targetRoleSubResourceIds),
                        )
                    )
                }
            }
        )
    }

    /**
     * The service's reason string is used for both message arguments of QNError.
     */
    private fun rpcError(code: String, reason: String): QNError = QNError(code, reason, reason)

    private fun MinutesShareScopeV2VO.toSnapshot(): MinutesShareScopeSnapshot {
        // A missing scope is read as PRIVATE_SCOPE.
        val scopeCode = scope ?: PRIVATE_SCOPE
        // Any scope other than the public one is treated as private
        val access = if (scopeCode == PUBLIC_SCOPE) MinutesShareAccess.PUBLIC else MinutesShareAccess.PRIVATE
        // Options with no scope or a blank default role are dropped. If two options share a scope,
        // toMap keeps the later one.
        val defaultRoleCodeByScope = updateOptions.orEmpty().mapNotNull { option ->
            val optionScope = option.scope ?: return@mapNotNull null
            val defaultRoleCode = option.defaultRoleCode?.takeIf { !it.isBlank() } ?: return@mapNotNull null
            optionScope to defaultRoleCode
        }.toMap()
        val roleSubResourceIdsByScope = updateOptions.orEmpty().mapNotNull { option ->
            val optionScope = option.scope ?: return@mapNotNull null
            // Unlike the role map, an option with a scope but no ids still maps to an empty list.
            optionScope to option.defaultSelectedSubResourceIds.orEmpty().toList()
        }.toMap()
        return MinutesShareScopeSnapshot(
            access,
            scopeCode,
            roleCode,
            orgOpenScope,
            canSearch,
            canRecommend,
            requirePassword,
            password,
            expireAt,
            expireDays,
            defaultRoleCodeByScope,
            roleSubResourceIdsByScope,
        )
    }

    private companion object {
        const val CORP_ID = ""
        const val DEFAULT_SCENE_CODE = 0
        const val EMPTY_RESPONSE_MESSAGE = "share scope response is empty"
        const val EMPTY_TASK_UUID_MESSAGE = "taskUuid is empty"
        /**
         * INVALID_ARGUMENT_CODE and PROTOCOL_ERROR_CODE mark errors raised by this gateway itself,
         * as distinct from the codes forwarded from the service.
         */
        const val INVALID_ARGUMENT_CODE = "-3"
        const val MINUTES_BIZ_TYPE = 4
        const val MINUTES_RESOURCE_TYPE = 8
        const val PRIVATE_SCOPE = 0
        const val PROTOCOL_ERROR_CODE = "-4"
        const val PUBLIC_SCOPE = 2
    }
}
