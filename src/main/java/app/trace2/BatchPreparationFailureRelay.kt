/*
 * Relays a preparation failure's code and message to the batch's failPreparation, together with
 * the caller's callback.
 */
package app.trace2

import com.obtaren.qwnote.quabezo.file.QuabezoFileSyncBatch
import com.obtaren.qwnote.iot.callback.Callback

internal class BatchPreparationFailureRelay(
    private val batch: QuabezoFileSyncBatch,
    private val callback: Callback<Unit>
) : (String, String) -> Unit {
    override fun invoke(code: String, msg: String) = batch.failPreparation(code, msg, callback)
}
