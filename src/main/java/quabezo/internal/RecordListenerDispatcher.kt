/*
 * Forwards each synced record to every listener in QuabezoImpl.recordListeners, calling onRecord
 * once per listener; an empty collection does nothing.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoImpl
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile

internal class RecordListenerDispatcher(
    private val quabezo: QuabezoImpl
) : (QuabezoSyncedFile) -> Unit {
    override fun invoke(record: QuabezoSyncedFile) {
        val iterator = quabezo.recordListeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().onRecord(record)
        }
    }
}
