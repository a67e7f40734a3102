/*
 * Function object that passes a session to the held sdk's wrapSession and returns the wrapped
 * session it produces.
 */
package app.sdk.bridge

import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSDKImpl
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSessionImpl

internal class WrapSessionFunction(
    private val sdk: QwenNoteDeviceSDKImpl,
) : (QuabezoSession) -> QwenNoteDeviceSessionImpl {
    override fun invoke(session: QuabezoSession): QwenNoteDeviceSessionImpl = sdk.wrapSession(session)
}
