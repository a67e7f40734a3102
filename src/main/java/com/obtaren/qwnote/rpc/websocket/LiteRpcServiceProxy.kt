/*
 * Turns calls on a service interface into asynchronous RPC requests. A dynamic proxy takes every
 * argument except the last as the JSON body and posts it to a path built from the adaptor service
 * name and the method name. It reports back through the RequestHandler that must be the last
 * argument. ResponseCallback sends status 200 responses to deliverParsedSuccess, which converts
 * them to the handler's type argument. Any other status, or a transport failure, becomes a
 * ResultError. Proxy methods always return null, so results are only seen through the handler.
 */
package com.obtaren.qwnote.rpc.websocket

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.selrovel.idl.client.RequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.rpc.LiteRpcCallback
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.LiteRpcRequest
import com.obtaren.qwnote.rpc.LiteRpcResponse
import com.obtaren.qwnote.rpc.LiteRpcSingleRequestBody
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import app.codec.MessageAlias as LwpAdaptor
import org.json.JSONException as ORGJSONException
import org.json.JSONObject

class LiteRpcServiceProxy(
    private val sendRequest: (LiteRpcRequest, LiteRpcCallback) -> Unit
) {

    @Suppress("UNCHECKED_CAST")
    fun <T> create(serviceClass: Class<T>): T {
        val handler = ProxyInvocationHandler(serviceClass)
        return Proxy.newProxyInstance(
            serviceClass.classLoader,
            arrayOf<Class<*>>(serviceClass),
            handler
        ) as T
    }

    private inner class ProxyInvocationHandler(
        private val serviceClass: Class<*>
    ) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
            // equals, hashCode and toString also reach this handler, and they are answered locally
            // instead of becoming RPC calls.
            if (method.declaringClass == Any::class.java) {
                return handleObjectMethod(proxy, method, args)
            }
            val argArray = args ?: emptyArray()
            val handler = requireRequestHandler(serviceClass, method, argArray)
            // The handler is not sent; only the leading arguments form the body, so for f(a, b,
            // handler) bodyArgs is [a, b].
            val bodyArgs = argArray.dropLast(1)
            val body = serializePayload(serviceClass, method, bodyArgs)
            // For an interface NoteService with no LwpAdaptor name and a method sync, the path is
            // /r/Adaptor/Note/sync.
            val path = "/r/Adaptor/${lwpAdaptorServiceName(serviceClass)}/${method.name}"
            sendRequest(
                LiteRpcRequest(
                    uri = path,
                    payload = body
                ),
                ResponseCallback(
                    method = method,
                    handler = handler
                )
            )
            // The call is asynchronous, so the result arrives only through the handler.
            return null
        }
    }

    /**
     * If the last argument is not a RequestHandler, this logs and throws IllegalArgumentException
     * before any request is sent; that includes methods with no arguments.
     */
    private fun requireRequestHandler(
        serviceClass: Class<*>,
        method: Method,
        args: Array<out Any?>
    ): RequestHandler<Any> {
        val last = args.lastOrNull()
        if (last is RequestHandler<*>) {
            @Suppress("UNCHECKED_CAST")
            return last as RequestHandler<Any>
        }
        val message = "LiteRPC service method requires RequestHandler as last parameter: " +
            "${serviceClass.name}.${method.name}"
        LiteRpcLog.w(TAG, "[invoke] $message")
        throw IllegalArgumentException(message)
    }

    private fun serializePayload(
        serviceClass: Class<*>,
        method: Method,
        bodyArgs: List<Any?>
    ): ByteArray {
        // With LiteRpcSingleRequestBody on the method or the interface and exactly one body
        // argument, that argument is sent bare; otherwise the list is sent as a JSON array, so a
        // single argument a becomes [a].
        val payload = if (
            bodyArgs.size == 1 &&
            (
                method.isAnnotationPresent(LiteRpcSingleRequestBody::class.java) ||
                    serviceClass.isAnnotationPresent(LiteRpcSingleRequestBody::class.java)
                )
        ) {
            bodyArgs[0]
        } else {
            bodyArgs
        }
        // A serialization error does not abort the call; it is logged and an empty JSON object is
        // sent instead.
        val json = try {
            JSON.toJSONString(payload)
        } catch (error: JSONException) {
            LiteRpcLog.w(
                TAG,
                "[serialize] failed: ${error.message}"
            )
            "{}"
        }
        return json.toByteArray(Charsets.UTF_8)
    }

    private fun handleObjectMethod(
        proxy: Any,
        method: Method,
        args: Array<out Any?>?
    ): Any? {
        // hashCode and equals use identity, so two proxies are equal only if they are the same
        // object; other Object methods get null.
        return when (method.name) {
            "toString" -> "LiteRpcServiceProxy(${proxy.javaClass.interfaces.joinToString { it.name }})"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.firstOrNull()
            else -> null
        }
    }

    private inner class ResponseCallback(
        private val method: Method,
        private val handler: RequestHandler<Any>
    ) : LiteRpcCallback {

        override fun onSuccess(response: LiteRpcResponse) {
            // Only status 200 counts as success; any other delivered code becomes a ResultError
            // built from the body.
            if (response.code == STATUS_OK) {
                deliverParsedSuccess(method, response, handler)
            } else {
                handler.caught(response.toResultError(), null)
            }
        }

        override fun onFailure(code: Int, message: String) {
            // Transport failures carry no body, so the numeric code is used as the error code in
            // text form.
            handler.caught(ResultError(code.toString(), message), null)
        }
    }

    private fun deliverParsedSuccess(
        method: Method,
        response: LiteRpcResponse,
        handler: RequestHandler<Any>
    ) {
        // The result type is the first type argument of the last parameter, so for
        // RequestHandler<Note> it is Note; a raw handler type falls back to Any.
        val resultType = method.genericParameterTypes.lastOrNull()
            ?.let { type ->
                if (type is ParameterizedType) {
                    type.actualTypeArguments.firstOrNull() ?: Any::class.java
                } else {
                    Any::class.java
                }
            }
            ?: Any::class.java

        // Asking for LiteRpcResponse hands over the raw response unparsed, even when its body is
        // empty.
        if (resultType == LiteRpcResponse::class.java) {
            notifySuccess(handler, response)
            return
        }
        // An empty body, or a payload field that is null or empty, yields null for every requested
        // type except LiteRpcResponse.
        val jsonText = extractIdlPayloadText(response.bodyText())
        if (jsonText.isEmpty()) {
            notifySuccess(handler, null)
            return
        }
        if (resultType == Void::class.java || resultType == Void.TYPE) {
            notifySuccess(handler, null)
            return
        }
        // Strings get the unwrapped text without JSON decoding, so a quoted JSON string keeps its
        // quotes.
        if (resultType == String::class.java) {
            notifySuccess(handler, jsonText)
            return
        }
        // The org.json JSONObject type uses that library's parser; every other type goes through
        // fastjson with the full generic type.
        val parsed = if (resultType == JSONObject::class.java) {
            try {
                JSONObject(jsonText)
            } catch (error: ORGJSONException) {
                notifyParseFailure(handler, resultType, "invalid_org_json")
                return
            }
        } else {
            try {
                JSON.parseObject<Any?>(jsonText, resultType)
            } catch (error: JSONException) {
                notifyParseFailure(handler, resultType, "invalid_fastjson")
                return
            }
        }
        // The parsed value is checked against the requested raw type before delivery; a mismatch
        // is reported as a parse failure naming the class that came back.
        if (!isCompatibleType(resultType, parsed)) {
            notifyParseFailure(
                handler,
                resultType,
                "incompatible_value=" + (parsed?.javaClass?.name ?: "")
            )
            return
        }
        notifySuccess(handler, parsed)
    }

    private fun notifySuccess(
        handler: RequestHandler<Any>,
        value: Any?
    ) {
        @Suppress("UNCHECKED_CAST")
        handler.onSuccess(value)
    }

    /**
     * The type and reason are only logged; the handler gets just the fixed parse-failure code with
     * an empty reason.
     */
    private fun notifyParseFailure(
        handler: RequestHandler<Any>,
        type: Type,
        reason: String
    ) {
        LiteRpcLog.e(
            TAG,
            "[parse] response failed type=$type reason=$reason"
        )
        handler.caught(
            ResultError(ERROR_RESPONSE_PARSE_FAILED.toString(), ""),
            null
        )
    }

    /**
     * Null always passes, and type variables, wildcards and other non-class types are not checked;
     * only Class and ParameterizedType raw types are enforced.
     */
    private fun isCompatibleType(type: Type, value: Any?): Boolean {
        if (value == null) {
            return true
        }
        val rawType = when (type) {
            is Class<*> -> type
            is ParameterizedType -> type.rawType as? Class<*>
            else -> null
        }
        return rawType == null || rawType.isInstance(value)
    }

    private companion object {
        const val ERROR_RESPONSE_PARSE_FAILED = -4108

        const val STATUS_OK = 200

        const val TAG = "LiteRpcProxy"
    }
}

/**
 * Uses the unwrapped body when it parses as a ResultError. A blank code is filled with the status,
 * and a blank reason with the response message, or the body text if that is null.
 */
internal fun LiteRpcResponse.toResultError(): ResultError {
    val text = extractIdlPayloadText(bodyText())
    val parsed = try {
        JSON.parseObject(text, ResultError::class.java)
    } catch (error: JSONException) {
        null
    }
    if (parsed == null) {
        return ResultError(code.toString(), message ?: text)
    }
    if (parsed.code.isNullOrBlank()) {
        parsed.code = code.toString()
    }
    if (parsed.reason.isNullOrBlank()) {
        parsed.reason = message ?: text
    }
    return parsed
}

// Unwraps the "payload" field when the body is a JSON object carrying one.
fun extractIdlPayloadText(bodyText: String): String {
    if (bodyText.isEmpty()) {
        return bodyText
    }
    return try {
        val parsed = JSON.parse(bodyText)
        // Only a top-level JSON object with a payload key is unwrapped, so {"payload":{"id":1}}
        // gives {"id":1}. A null payload gives empty text. Arrays, scalars and unparseable text
        // come back unchanged.
        if (parsed is Map<*, *> && parsed.containsKey("payload")) {
            parsed["payload"]?.toString() ?: ""
        } else {
            bodyText
        }
    } catch (error: JSONException) {
        bodyText
    }
}

// Uses the annotated adaptor name if present, otherwise the class name without a "Service" suffix.
fun lwpAdaptorServiceName(serviceClass: Class<*>): String {
    val annotatedName = serviceClass.getAnnotation(LwpAdaptor::class.java)
        ?.value
        ?.takeIf { it.isNotBlank() }
    if (annotatedName != null) {
        return annotatedName
    }
    // NoteService becomes Note; a class not ending in Service keeps its full simple name.
    return serviceClass.simpleName.removeSuffix("Service")
}
