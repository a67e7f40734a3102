/*
 * Binds one session to QuabezoImpl's local-file listeners. Each synced file goes, together with
 * that fixed session, to onLocalFileReady on every registered listener in iteration order.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoImpl
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile

internal class LocalFileDispatcher2(
    private val quabezo: QuabezoImpl,
    private val session: QuabezoSessionImpl
) : (QuabezoSyncedFile) -> Unit {
    override fun invoke(file: QuabezoSyncedFile) {
        val iterator = quabezo.localFileListeners.iterator()
        while (iterator.hasNext()) {
            iterator.next().onLocalFileReady(this.session, file)
        }
    }
}
