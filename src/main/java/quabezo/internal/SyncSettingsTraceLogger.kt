/*
 * Logs the given text at info level under the QuabezoSession tag. For a message "done", the line is
 * the syncServerSettingsAfterConnect prefix, DeviceIdLogBuilder's output, then the deviceId, a
 * space and "done".
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class SyncSettingsTraceLogger(
    private val session: QuabezoSessionImpl
) : (String) -> Unit {
    override fun invoke(message: String) {
        QuabezoTraceUtils.i("QuabezoSession", DeviceIdLogBuilder.appendDeviceId(this.session, StringBuilder("[syncServerSettingsAfterConnect] sn="), " deviceId=").append(this.session.deviceId).append(' ').append(message).toString())
    }
}
