/*
 * Function object that forwards a session and callback to the held sdk's
 * queryFirmwareUpgradeAvailable; it returns Unit, so results reach callers only through the
 * callback.
 */
package app.sdk.bridge

import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSDKImpl
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSessionImpl
import com.obtaren.qwnote.sdk.openapi.QNCallback

internal class QueryFirmwareUpgradeFunction(
    private val sdk: QwenNoteDeviceSDKImpl,
) : (QwenNoteDeviceSessionImpl, QNCallback<Boolean>) -> Unit {
    override fun invoke(session: QwenNoteDeviceSessionImpl, callback: QNCallback<Boolean>) {
        sdk.queryFirmwareUpgradeAvailable(session, callback)
    }
}
