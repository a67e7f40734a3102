/*
 * Runs a simulated card installed through CardShadows and drives it end to end: a BLE scan through
 * IotManager, a connect, and then the QuabezoAudioTools protocol over that connection. Bytes the
 * native tools want to write go to connection.send, and bytes received on the link are pushed back
 * into them, so the callbacks and data listener must be registered before any command is sent.
 * Replies land in messages through MsgCallback, where call() matches them by command and message
 * id. The test authenticates with a token built from a device random, lists files, and syncs the
 * newest recording, comparing its bytes and duration with the card's copy.
 */
package com.obtaren.qwnote.iot

import android.os.Looper
import com.alibaba.doraemon.Doraemon
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.android.dingersdk.nativeInterface.RecvMsgCallback
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import demo.card.CardShadows
import demo.card.SimulatedCard
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CardBleLinkTest {
    /**
     * Every MsgCallback as (cmd, parsed JSON); shared by call() and the file-sync loop, each of
     * which skips entries that are not its own.
     */
    private val messages = LinkedBlockingQueue<Pair<Int, JSONObject>>()

    @Test
    fun scansConnectsListsAndSyncsARecordingOverBle() {
        val app = RuntimeEnvironment.getApplication()
        Doraemon.init(app)
        ConnectionEnv.set(app, null)
        val card = SimulatedCard(dir = File(app.filesDir, "card"), secret = "card-secret")
        CardShadows.install(app, card)

        val found = LinkedBlockingQueue<List<BleDevice>>()
        IotManager.startBleScan("test", 5_000, object : Callback<List<BleDevice>> {
            override fun onSuccess(t: List<BleDevice>) { found.add(t) }
            override fun onException(code: String, msg: String) = Unit
        })
        // await keeps idling the main looper because scan results are delivered there; single()
        // requires exactly one card in the result.
        val scanned = await(found).single()
        IotManager.stopBleScan("test")
        assertEquals("A1C9", scanned.sn)
        assertEquals(card.name, scanned.name)

        val connection = IotManager.obtain(scanned.sn)
        val connected = LinkedBlockingQueue<String>()
        connection.connect(object : ConnectCallback {
            override fun onSuccess() { connected.add("ok") }
            override fun onError(code: String, msg: String) { connected.add(code) }
        })
        assertEquals("ok", await(connected))

        QuabezoAudioTools.InitConfig(JSONObject().put("recordAudioPath", File(app.filesDir, "records").path).toString())
        QuabezoAudioTools.RegistMsgCallback(object : RecvMsgCallback {
            override fun StreamDataCallback(data: ByteArray, size: Int, jsonStr: String) = Unit
            // Outgoing protocol bytes are written over the BLE connection; together with the data
            // listener below this closes the loop between the native tools and the link.
            override fun OnSendData(event: Int, data: ByteArray, size: Int) = connection.send(data)
            override fun EventCallback(event: Int, msg: String) = Unit
            override fun MsgCallback(cmd: Int, status: Int, msg: String) { messages.add(cmd to JSONObject(msg)) }
            override fun LogCallback(msg: String) = Unit
        })
        connection.setDataListener { QuabezoAudioTools.PushBleRecvData(it, it.size) }

        val random = call(DtIotQuabezoCmd.GET_RANDOM.cmd, JSONObject()).getString("random")
        // The token is the card's random encrypted with the same secret the simulated card was
        // built with; a code of 200 means the card accepted it.
        val token = QuabezoAudioTools.AESEncrypt("card-secret", random)
        assertEquals(200, call(DtIotQuabezoCmd.CONNECT_DEVICE.cmd, JSONObject().put("token", token)).getInt("code"))

        // Asks for fids from "1" up to the current epoch second, at most 10 recent entries; the
        // assertion expects them in descending fid order.
        val list = call(DtIotQuabezoCmd.GET_FILE_LIST.cmd,
            JSONObject().put("s_fid", "1").put("e_fid", (System.currentTimeMillis() / 1000).toString()).put("recently", 10)).getJSONArray("fileList")
        val fids = (0 until list.length()).map { list.getJSONObject(it).getLong("fid") }
        assertEquals(card.recordings.keys.sortedDescending(), fids)

        val fid = fids.first()
        QuabezoAudioTools.SendFileSyncCmd(fid.toString(), -1, 1, 1)
        var done: JSONObject? = null
        // FILE_BLOCK_SEND messages arrive repeatedly during a sync; only the one whose body
        // carries oggPath marks completion. A 5-second poll returning null makes !! fail the test.
        while (done == null) {
            val (cmd, msg) = messages.poll(5, TimeUnit.SECONDS)!!
            if (cmd == DtIotQuabezoCmd.FILE_BLOCK_SEND.cmd && msg.getJSONObject("body").has("oggPath")) done = msg.getJSONObject("body")
        }
        assertArrayEquals(card.recordings[fid]!!.file.readBytes(), File(done.getString("oggPath")).readBytes())
        assertEquals(card.recordings[fid]!!.durationSec.toLong(), done.getLong("duration"))
        IotManager.release(scanned.sn) // while this test's application holds the link's receiver
    }

    /** Scan results reach the app on the main looper, as on a phone. */
    private fun <T> await(queue: LinkedBlockingQueue<T>): T {
        // 200 rounds of a 25 ms poll give about 5 seconds before timing out; each round first runs
        // pending main-looper tasks.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            queue.poll(25, TimeUnit.MILLISECONDS)?.let { return it }
        }
        throw AssertionError("timed out")
    }

    /**
     * Sends a command and returns the body of the first message with the same cmd and the msgId
     * that SendCmdToDevice returned, discarding any others; it loops until that arrives or a
     * 5-second poll returns null and !! throws.
     */
    private fun call(cmd: Int, body: JSONObject): JSONObject {
        val msgId = QuabezoAudioTools.SendCmdToDevice(cmd, body.toString())
        while (true) {
            val (got, msg) = messages.poll(5, TimeUnit.SECONDS)!!
            if (got == cmd && msg.optInt("msgId") == msgId) return msg.getJSONObject("body")
        }
    }
}
