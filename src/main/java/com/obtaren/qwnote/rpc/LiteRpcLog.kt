/*
 * Forwards log lines to QNTrace at debug, info, warning or error level, tagging each with the
 * fixed module name rpc; @JvmStatic lets Java call LiteRpcLog.d directly.
 */
package com.obtaren.qwnote.rpc

import com.obtaren.qwnote.base.api.QNTrace

object LiteRpcLog {
    private const val MODULE = "rpc"

    @JvmStatic
    fun d(tag: String, msg: String) = QNTrace.d(MODULE, tag, msg)

    @JvmStatic
    fun i(tag: String, msg: String) = QNTrace.i(MODULE, tag, msg)

    @JvmStatic
    fun w(tag: String, msg: String) = QNTrace.w(MODULE, tag, msg)

    @JvmStatic
    fun e(tag: String, msg: String) = QNTrace.e(MODULE, tag, msg)
}
