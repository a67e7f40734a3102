package com.obtaren.qwnote.rpc

import android.util.Log

object LiteRpcLog {
    fun d(tag: String, msg: String) = Log.d(tag, msg)

    fun i(tag: String, msg: String) = Log.i(tag, msg)

    fun w(tag: String, msg: String) = Log.w(tag, msg)

    fun e(tag: String, msg: String) = Log.e(tag, msg)
}
