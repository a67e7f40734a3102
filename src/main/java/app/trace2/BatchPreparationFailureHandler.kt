/*
 * Turns a preparation failure's code and message into a failure of the given batch, handing the
 * caller's callback to failPreparation.
 */
package app.trace2

import com.obtaren.qwnote.quabezo.file.QuabezoFileSyncBatch
import com.obtaren.qwnote.iot.callback.Callback

internal class BatchPreparationFailureHandler(
    private val batch: QuabezoFileSyncBatch,
    private val callback: Callback<Unit>
) : (String, String) -> Unit {
    override fun invoke(code: String, msg: String) = batch.failPreparation(code, msg, callback)
}
