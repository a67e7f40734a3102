/*
 * Function object that passes session, request and callback unchanged to the held sdk's startOta,
 * so code expecting a three-argument function type can start an update through it.
 */
package app.sdk.bridge

import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSDKImpl
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSessionImpl
import com.obtaren.qwnote.sdk.openapi.QNOtaCallback
import com.obtaren.qwnote.sdk.openapi.QNOtaRequest

internal class StartOtaFunction(
    private val sdk: QwenNoteDeviceSDKImpl,
) : (QwenNoteDeviceSessionImpl, QNOtaRequest, QNOtaCallback) -> Unit {
    override fun invoke(
        session: QwenNoteDeviceSessionImpl,
        request: QNOtaRequest,
        callback: QNOtaCallback,
    ) {
        sdk.startOta(session, request, callback)
    }
}
