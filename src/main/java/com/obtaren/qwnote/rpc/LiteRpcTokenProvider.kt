/*
 * Supplies a token asynchronously through a callback instead of returning it.
 */
package com.obtaren.qwnote.rpc

import com.obtaren.qwnote.base.utils.QNCallback

interface LiteRpcTokenProvider {
    fun requestToken(callback: QNCallback<LiteRpcToken>)
}
