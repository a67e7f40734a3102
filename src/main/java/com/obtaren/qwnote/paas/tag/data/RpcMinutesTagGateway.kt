/*
 * Implements the tag gateway over two RPC services: add, update, delete and single-tag reads go to
 * the tag service, while the home tag list comes from the portal service. Each call builds its
 * request map with the payload helpers and wraps the caller's callback in a handler that turns the
 * JSON reply into a model. Replies that yield no model become a QNError with the protocol error
 * code. Transport failures are passed to ErrorReporter along with the callback.
 */
package com.obtaren.qwnote.paas.tag.data

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.idl.PortalMinutesI
import com.obtaren.qwnote.paas.tag.MinutesTagDetail
import com.obtaren.qwnote.paas.tag.MinutesTagDraft
import com.obtaren.qwnote.paas.tag.MinutesTagPage
import com.obtaren.qwnote.paas.tag.rpc.service.MinutesTagI
import com.obtaren.qwnote.rpc.LiteRPC
import org.json.JSONObject
import app.account.util.ErrorReporter

/**
 * Both services default to instances from the LiteRPC singleton; passing others lets the gateway
 * run against substitutes.
 */
class RpcMinutesTagGateway(
    private val portalMinutesService: PortalMinutesI = LiteRPC.getInstance().getService(PortalMinutesI::class.java),
    private val minutesTagService: MinutesTagI = LiteRPC.getInstance().getService(MinutesTagI::class.java)
) : MinutesTagGateway {
    override fun addTag(draft: MinutesTagDraft, callback: QNCallback<Unit>) {
        minutesTagService.addTag(addTagPayload(draft), UnitHandler(callback))
    }

    override fun deleteTag(tagId: String, callback: QNCallback<Unit>) {
        minutesTagService.deleteTag(tagIdPayload(tagId), UnitHandler(callback))
    }

    override fun updateTag(tagId: String, draft: MinutesTagDraft, callback: QNCallback<Unit>) {
        minutesTagService.updateTag(updateTagPayload(tagId, draft), UnitHandler(callback))
    }

    override fun loadHomeTags(callback: QNCallback<MinutesTagPage>) {
        // The home list request takes no parameters, so an empty map is sent.
        portalMinutesService.getHomeTabList(emptyMap(), HomeTagsHandler(callback))
    }

    override fun loadTag(tagId: String, callback: QNCallback<MinutesTagDetail>) {
        minutesTagService.getTag(tagIdPayload(tagId), TagDetailHandler(tagId, callback))
    }

    private class HomeTagsHandler(
        private val callback: QNCallback<MinutesTagPage>
    ) : RpcRequestHandler<JSONObject?>() {
        override fun onLoadSuccess(result: JSONObject?) {
            val tagPage = result?.toMinutesTagPage()
            // toMinutesTagPage never returns null, so this error path is taken only when the RPC
            // result itself is null.
            if (tagPage == null) {
                callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_HOME_TAG_RESPONSE_MESSAGE))
            } else {
                callback.onSuccess(tagPage)
            }
        }

        override fun onException(code: String, reason: String, throwable: Throwable?) {
            ErrorReporter.reportError(code, reason, reason, callback)
        }
    }

    private class TagDetailHandler(
        private val tagId: String,
        private val callback: QNCallback<MinutesTagDetail>
    ) : RpcRequestHandler<JSONObject?>() {
        override fun onLoadSuccess(result: JSONObject?) {
            // The detail uses the requested tagId, not an id from the reply, and is null when the
            // reply, its tagInfoModel or a non-blank displayName is missing.
            val tagDetail = result?.toMinutesTagDetail(tagId)
            if (tagDetail == null) {
                callback.onException(QNError(PROTOCOL_ERROR_CODE, EMPTY_TAG_DETAIL_RESPONSE_MESSAGE))
            } else {
                callback.onSuccess(tagDetail)
            }
        }

        override fun onException(code: String, reason: String, throwable: Throwable?) {
            ErrorReporter.reportError(code, reason, reason, callback)
        }
    }

    private class UnitHandler(
        private val callback: QNCallback<Unit>
    ) : RpcRequestHandler<JSONObject?>() {
        /**
         * Add, update and delete replies carry nothing the caller needs, so any success body, even
         * null, completes with Unit.
         */
        override fun onLoadSuccess(result: JSONObject?) {
            callback.onSuccess(Unit)
        }

        override fun onException(code: String, reason: String, throwable: Throwable?) {
            ErrorReporter.reportError(code, reason, reason, callback)
        }
    }

    private companion object {
        /**
         * Both parse handlers use this code for a reply that could not be turned into a model.
         */
        const val PROTOCOL_ERROR_CODE = "-4"
        const val EMPTY_HOME_TAG_RESPONSE_MESSAGE = "home tag rpc response is empty"
        const val EMPTY_TAG_DETAIL_RESPONSE_MESSAGE = "tag detail rpc response is empty"
    }
}
