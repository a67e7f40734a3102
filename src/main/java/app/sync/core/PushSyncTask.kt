/*
 * Runs one sync push through to its end. start notifies listeners, sets a 30 s main-thread
 * timeout, and then either acks an empty push at once or passes it to the subclass's processPush.
 * The task ends through cancel, which is reached from the timeout or from the ack checker.
 * Listeners get onPushAck only at that point.
 */
package app.sync.core

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import app.sync.base.SyncAckMerger
import app.topic.ReceiverMessageHandler
import com.alibaba.wukong.idl.sync.models.SyncPushModel
import java.util.concurrent.CopyOnWriteArrayList

abstract class PushSyncTask(
    private val pushModel: SyncPushModel?,
    private val ackCallback: ReceiverMessageHandler.Responder
) {

    private val timeoutHandler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) cancel()
        }
    }

    val listeners = CopyOnWriteArrayList<SyncPushCallback>()
    private var finished = false

    @Synchronized
    private fun cancel() {
        // Whichever of the timeout or the ack checker arrives first notifies the listeners, so
        // later calls return here and never notify twice.
        if (finished) return
        timeoutHandler.removeMessages(0)

        for (listener in listeners) {
            listener.onPushAck(pushModel)
        }
        finished = true
        listeners.clear()
    }

    fun start() {
        val ack = SyncAckMerger(ackCallback)
        ack.addAckChecker(object : SyncAckMerger.AckChecker {
            override fun isReady(): Boolean {
                cancel()
                return true
            }

            override fun prepare() {
                cancel()
            }
        })

        // Finish the task after 30 s if it has not been finished before
        timeoutHandler.sendEmptyMessageDelayed(0, 30 * 1000L)

        for (listener in listeners) {
            listener.onPush(pushModel)
        }

        // A null model, a null package or empty data is acked with null and never reaches
        // processPush.
        if (pushModel?.syncPushPackage?.data.isNullOrEmpty()) {
            ack.onAck(null)
            return
        }

        processPush(pushModel, ack)
    }

    protected abstract fun processPush(model: SyncPushModel?, ack: SyncAckMerger)
}
