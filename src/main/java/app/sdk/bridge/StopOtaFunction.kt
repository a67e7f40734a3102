/*
 * Forwards a callback to the held sdk's stopOta; unlike starting, no session is passed.
 */
package app.sdk.bridge

import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSDKImpl
import com.obtaren.qwnote.sdk.openapi.QNCallback

internal class StopOtaFunction(
    private val sdk: QwenNoteDeviceSDKImpl,
) : (QNCallback<Unit>) -> Unit {
    override fun invoke(callback: QNCallback<Unit>) {
        sdk.stopOta(callback)
    }
}
