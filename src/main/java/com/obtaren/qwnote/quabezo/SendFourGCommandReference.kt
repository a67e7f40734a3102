/*
 * Wraps a receiver as a three-argument function that forwards a command id, JSON content and
 * callback to QuabezoSessionImpl.sendFourGCommand, so the session method can be passed as a plain
 * function value.
 */
package com.obtaren.qwnote.quabezo

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SendFourGCommandReference(receiver: Any) : FunctionReferenceImpl(
    3,
    receiver,
    QuabezoSessionImpl::class.java,
    "sendFourGCommand",
    "sendFourGCommand(ILorg/json/JSONObject;Lcom/obtaren/qwnote/iot/callback/Callback;)V",
    0
), (Int, org.json.JSONObject, com.obtaren.qwnote.iot.callback.Callback<org.json.JSONObject>) -> Any? {
    override fun invoke(
        cmdId: Int,
        content: org.json.JSONObject,
        callback: com.obtaren.qwnote.iot.callback.Callback<org.json.JSONObject>
    ) {
        (receiver as QuabezoSessionImpl).sendFourGCommand(cmdId, content, callback)
    }
}
