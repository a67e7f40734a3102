/*
 * Robolectric tests of the V1 sync path. A push on the sync topic goes through TopicRouter's
 * handler to a SimpleSyncDataHandler subscribed when built; it is acknowledged, delivered and
 * moves the channel cursor, while the same sequence again is only acknowledged. A getDiff answer
 * covering only the sequence after the cursor is delivered to its handler as well.
 */
package app.sync5

import app.topic.ReceiverMessageHandler
import app.topic.TopicRouter
import com.alibaba.doraemon.Doraemon
import com.alibaba.wukong.idl.sync.models.SyncDataModel
import com.alibaba.wukong.idl.sync.models.SyncPushModel
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel
import com.alibaba.wukong.sync.SimpleSyncDataHandler
import com.alibaba.wukong.sync.SyncAck
import demo.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import app.sync.model.SyncService2 as SyncServiceV1

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val replies = CopyOnWriteArrayList<String>()
    /**
     * Records each answer as a string; a CopyOnWriteArrayList because replies come from the sync
     * threads while waitFor reads them.
     */
    private val responder = object : ReceiverMessageHandler.Responder {
        override fun getTopic() = "mid-1"
        override fun succeed() { replies.add("succeed") }
        override fun fail(reason: String) { replies.add("fail:$reason") }
        override fun rejectSync() { replies.add("reject") }
    }

    /**
     * One push package with start, end and max pts all equal to seq, so each push covers exactly
     * one sequence and carries one item.
     */
    private fun push(seq: Long, payload: String, type: Int = 960101) = SyncPushModel().apply {
        syncPushPackage = SyncPushPackageModel().apply {
            startSeq = seq; endSeq = seq; maxPts = seq; maxHighPts = 0L; timestamp = 1L
            data = listOf(SyncDataModel().apply { objectType = type; data = payload.toByteArray() })
        }
    }

    @Test
    fun pushOnSyncTopicReachesTheRegisteredHandlerOnceAndMovesTheCursor() {
        Doraemon.init(RuntimeEnvironment.getApplication())
        val received = CopyOnWriteArrayList<String>()
        // Created but never stored: building it subscribes it to type 960101 on stream-1, and
        // detach lets the responder reply.
        object : SimpleSyncDataHandler<ByteArray>("stream-1", 960101, ByteArray::class.java, true) {
            override fun onReceived(list: List<ByteArray>, ack: SyncAck) {
                list.forEach { received.add(String(it)) }
                ack.detach()
            }
        }
        SyncService2.SingletonHolder.instance.initSyncV1()
        SyncServiceV1.getInstance().updateSyncInfo(null)
        // The handler TopicRouter keeps for the sync topic; !! fails the test at once if none is
        // registered.
        val topicHandler = TopicRouter.INSTANCE.handlers["sync"]!!

        topicHandler.handle(push(1, "first"), responder)
        // After the single succeed, the cursor reads 1, the seq of that push.
        waitFor { replies.size == 1 }
        assertEquals(listOf("succeed"), replies)
        assertEquals(listOf("first"), received)
        assertEquals(1L, SyncServiceV1.getInstance().syncChannel.cursor.seq)

        // The same sequence again is a duplicate: acknowledged, not handed on.
        topicHandler.handle(push(1, "first"), responder)
        waitFor { replies.size == 2 }
        assertEquals(listOf("succeed", "succeed"), replies)
        assertEquals(listOf("first"), received)
    }

    @Test
    fun diffOfJustTheNextSequenceReachesTheRegisteredHandler() {
        Doraemon.init(RuntimeEnvironment.getApplication())
        val received = CopyOnWriteArrayList<String>()
        object : SimpleSyncDataHandler<ByteArray>("stream-2", 960102, ByteArray::class.java, true) {
            override fun onReceived(list: List<ByteArray>, ack: SyncAck) {
                list.forEach { received.add(String(it)) }
                ack.detach()
            }
        }
        SyncService2.SingletonHolder.instance.initSyncV1()
        SyncServiceV1.getInstance().updateSyncInfo(null)
        // The diff is built from the channel's current cursor so its seq is exactly cursor.seq +
        // 1.
        val channel = SyncServiceV1.getInstance().syncChannel
        val cursor = channel.cursor

        // The getDiff answer holds one message, the one right after the cursor: start = end.
        val diff = push(cursor.seq + 1, "missed", 960102).syncPushPackage
        // Feeds the diff straight into the callback of a task created at the cursor, so no request
        // goes out.
        channel.createTask(cursor).Callback(cursor, 0).onSuccess(diff)
        waitFor { received.isNotEmpty() }
        assertEquals(listOf("missed"), received)
    }
}
