// Stand-in for the recorder card (a device): its command protocol over the BLE frames, its recordings (WAV files it makes), settings, recording state (streamed to the phone while the setting upload_stream is 1), firmware version and OTA intake, its memo button (live memos streamed to the phone, offline memos kept until the phone syncs them), and its Wi-Fi hotspot: an HTTP server on 127.0.0.1 serving the recordings.
package demo.card

import android.util.Base64
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin

class SimulatedCard(
    val sn: String = "QN2026A1C9",
    name: String = "QwenNote-A1C9",
    val mac: String = "C0:FF:EE:00:A1:C9",
    private val dir: File,
    /** The card's device secret; when set, ACTIVE_DEVICE must carry the active code sealed with it and CONNECT_DEVICE/AUTH the random. */
    var secret: String? = null,
    recordingSeconds: List<Int> = listOf(2, 3, 1),
) {
    class Recording(val fid: Long, val file: File, val durationSec: Int, var synced: Boolean = false, val incognito: Boolean = false)
    /** A memo recorded with the memo button while no phone was connected. */
    class Memo(val file: File, val durationSec: Int, val createdAtSec: Long)

    @Volatile var name: String = name
        private set
    @Volatile var firmwareVersion = "1.0.0"
        private set
    var devId: String? = null
        private set
    val recordings = sortedMapOf<Long, Recording>()
    val settings = linkedMapOf<String, Any>("incognitomode" to 0, "audio_source" to 0, "audio_source_switch" to 0, "aikey_option" to 0, "i18n" to "zh-CN")
    /** Remarks the phone marked on recordings, as fid@ms#type. */
    val remarks = mutableListOf<String>()
    /** Offline memos, kept until the phone syncs them (fid 0). */
    val offlineMemos = mutableListOf<Memo>()
    private var memoStartedAt = 0L
    private var memoStreamedMs = 0L
    private var memoFrames: ScheduledFuture<*>? = null
    /** Streams the recording while it records with the setting upload_stream 1. */
    private var recordFrames: ScheduledFuture<*>? = null
    private val graySwitches = JSONObject()
    private var schedule = JSONObject().put("current", 0).put("params", JSONArray())
    @Volatile var audioStatus = "idle"
        private set
    private var recordingFid = 0L
    private var recordedMs = 0L
    private var resumedAt = 0L
    private var random = ""
    @Volatile var sessionOpen = false
        private set
    @Volatile private var cancelSync = false
    private var pending = ByteArray(0)
    private var incoming: JSONObject? = null
    private val incomingBytes = ByteArrayOutputStream()
    private var otaVersion = ""
    private var otaBytes = ByteArray(0)
    private var ap: HttpServer? = null
    /** The open hotspot's SSID, or null. */
    @Volatile var hotspot: String? = null
        private set

    /** The card's own thread: frames are handled and answered here, in order. */
    val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "card-$sn").apply { isDaemon = true } }
    private val memoClock = Executors.newSingleThreadScheduledExecutor { Thread(it, "card-memo-$sn").apply { isDaemon = true } }
    /** Sends a frame to the phone (set by the radio that carries the card). */
    @Volatile var transmit: (ByteArray) -> Unit = {}
    /** Told when the card renames itself, so the advertisement follows. */
    @Volatile var onRenamed: (String) -> Unit = {}
    /** Told when the card restarts after installing firmware, so the radio drops the link (the card keeps advertising). */
    @Volatile var onRestart: () -> Unit = {}

    init {
        dir.mkdirs()
        val now = System.currentTimeMillis() / 1000
        recordingSeconds.forEachIndexed { i, seconds -> addRecording(now - 3600L * (recordingSeconds.size - i), seconds * 1000L) }
    }

    /** Bytes written by the phone; whole frames are handled on the card's thread. */
    fun receive(bytes: ByteArray) = worker.execute {
        pending += bytes
        var off = 0
        while (off + HEADER <= pending.size) {
            val magic = pending[off].toInt() and 0xff
            val len = ((pending[off + 4].toLong() and 0xff) shl 24) or ((pending[off + 5].toLong() and 0xff) shl 16) or
                ((pending[off + 6].toLong() and 0xff) shl 8) or (pending[off + 7].toLong() and 0xff)
            if (magic != MAGIC_REQ || len > MAX_BODY) { off++; continue }
            if (off + HEADER + len > pending.size) break
            val cmd = ((pending[off + 1].toInt() and 0xff) shl 8) or (pending[off + 2].toInt() and 0xff)
            val msgId = pending[off + 3].toInt() and 0xff
            val body = pending.copyOfRange(off + HEADER, off + HEADER + len.toInt())
            off += HEADER + len.toInt()
            handle(cmd, msgId, body)
        }
        pending = pending.copyOfRange(off, pending.size)
    }

    /** The link dropped: the session, partial frames and any running transfer end. */
    fun onLinkLost() = worker.execute {
        sessionOpen = false
        cancelSync = true
        pending = ByteArray(0)
    }

    /**
     * The memo button pressed: with the phone connected a live memo starts, a stream packet {source device, process start}
     * followed every 40 ms by a stream packet of 16 kHz 16-bit mono PCM; otherwise an offline memo starts recording.
     */
    fun pressMemoButton() = worker.execute {
        if (memoStartedAt > 0) return@execute
        memoStartedAt = System.currentTimeMillis()
        if (!sessionOpen) return@execute
        memoStreamedMs = 0
        notify(STREAM_PACKET_SEND, memoProcess("start").toString().toByteArray())
        memoFrames = streamEvery40Ms { if (memoFrames != null) tone(STREAM_RATE, memoStreamedMs, FRAME_MS).also { memoStreamedMs += FRAME_MS } else null }
    }

    /** Every 40 ms on the card's thread, sends the stream packet of 16 kHz 16-bit mono PCM that next gives, if any. */
    private fun streamEvery40Ms(next: () -> ByteArray?): ScheduledFuture<*> = memoClock.scheduleAtFixedRate({
        worker.execute { next()?.let { notify(STREAM_PACKET_SEND, it) } }
    }, FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS)

    /** The memo button released: a live memo ends with a stream packet {process stop, fid, duration in s}; an offline memo (at least 1 s) is kept. */
    fun releaseMemoButton() = worker.execute {
        if (memoStartedAt == 0L) return@execute
        val frames = memoFrames
        memoFrames = null
        if (frames != null) {
            frames.cancel(false)
            notify(STREAM_PACKET_SEND, memoProcess("stop").put("fid", memoStartedAt / 1000).put("duration", (memoStreamedMs + 999) / 1000).toString().toByteArray())
        } else {
            val ms = (System.currentTimeMillis() - memoStartedAt).coerceAtLeast(1000)
            val file = File(dir, "memo_$memoStartedAt.wav").apply { writeBytes(wav(tone(RATE, 0, ms), RATE)) }
            offlineMemos += Memo(file, ((ms + 999) / 1000).toInt(), memoStartedAt / 1000)
        }
        memoStartedAt = 0
    }

    private fun memoProcess(process: String) = JSONObject().put("source", "device").put("process", process)

    private fun handle(cmd: Int, msgId: Int, raw: ByteArray) {
        if (cmd == FILE_HEADER_SEND || cmd == FILE_BLOCK_SEND) return intake(cmd, raw)
        val req = try { JSONObject(String(raw)) } catch (e: Exception) { return reply(cmd, msgId, fail(400, "body is not json")) }
        if (cmd !in OPEN_CMDS && !sessionOpen) return reply(cmd, msgId, fail(401, "session not connected"))
        val rsp = when (cmd) {
            GET_RANDOM -> ok().put("random", hex(ByteArray(8).also { SecureRandom().nextBytes(it) }).also { random = it })
            CONNECT_DEVICE, AUTH -> if (!tokenValid(req.optString(if (cmd == AUTH) "payload" else "token"))) fail(401, "token invalid")
                else ok().put("sn", sn).put("version", firmwareVersion).put("cap_schedule", 2).also { if (cmd == CONNECT_DEVICE) sessionOpen = true }
            DISCONNECT_DEVICE -> ok().also { sessionOpen = false }
            GET_DEVICE_INFO -> ok().put("sn", sn).put("model", "A1").put("version", firmwareVersion).put("mac", mac)
                .put("cap_schedule", 2).put("bundles", JSONArray().put(JSONArray().put("zh-CN")).put(JSONArray().put("en-US")))
            GET_ACTIVE_INFO -> ok().put("sn", sn).put("mac", mac).put("dev_serv_id", DEV_SERV_ID)
                .put("info", JSONObject().put("sn", sn).put("mac", mac).toString().toByteArray().joinToString("") { "%02x".format(it) })
            ACTIVE_DEVICE -> if (secret != null && sealed("${req.optString("devId")}:${req.optLong("time")}") != req.optString("activeCode")) fail(401, "active code invalid") else ok().also { devId = req.optString("devId"); req.optString("locale").takeIf { it.isNotEmpty() }?.let { settings["i18n"] = it } }
            RESET_DEVICE -> ok().also { devId = null; sessionOpen = false }
            SYNC_DEV_STATUS -> status()
            AUDIO_RECORD_OPT -> recordOpt(req)
            AUDIO_REMARK_SEND -> if (req.optLong("fid") in recordings || req.optLong("fid") == recordingFid) ok().also { remarks += "${req.optString("fid")}@${req.optString("ts")}#${req.optInt("type")}" } else fail(404, "no such file")
            SCHEDULE_RECORDING -> if (req.optString("action") == "set") ok().also { schedule = JSONObject().put("current", req.optLong("current")).put("params", req.optJSONArray("params") ?: JSONArray()) }
                else ok().put("current", schedule.optLong("current")).put("params", schedule.getJSONArray("params"))
            GRAY_SWITCH -> if (req.optString("action") == "set") ok().also { req.optJSONObject("params")?.let { p -> p.keys().forEach { graySwitches.put(it, p.get(it)) } } }
                else ok().put("params", graySwitches)
            DEVICE_SETTING -> ok().also { req.optString("ble_name").takeIf { it.isNotBlank() }?.let { name = it; onRenamed(it) } }
            GET_FILE_LIST -> fileList(req.optLong("s_fid"), req.optLong("e_fid"), req.optInt("recently", 300))
            FILE_SYNC -> return sync(msgId, req.optLong("fid"), req.optInt("offset"))
            FILE_SYNC_CANCEL -> ok().also { cancelSync = true }
            FILE_DELETE -> if (recordings.remove(req.optLong("fid"))?.file?.delete() != null) ok() else fail(404, "no such file")
            CHECK_FILE_UPDATE -> ok().put("has_update", recordings.keys.any { it > req.optLong("fid") })
            QUERY_FW_VERSION -> req.optString("new_ver").let { v ->
                ok().put("upgrade", newer(v, firmwareVersion)).put("cur_ver", firmwareVersion).put("offset", if (v == otaVersion) otaBytes.size else 0)
            }
            OPEN_AP -> openAp()
            CLOSE_AP -> ok().also { ap?.stop(0); ap = null; hotspot = null }
            SYS_CONTROL -> ok().also { otaBytes = ByteArray(0); incoming = null }
            else -> ok()
        }
        reply(cmd, msgId, rsp)
    }

    /** Opens the hotspot: GET /{fid as 14 digits} answers that recording's bytes. */
    private fun openAp(): JSONObject {
        val server = ap ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val file = ex.requestURI.path.trim('/').toLongOrNull()?.let { recordings[it]?.file }
                if (file == null) ex.sendResponseHeaders(404, -1) else {
                    val data = file.readBytes()
                    ex.sendResponseHeaders(200, data.size.toLong())
                    ex.responseBody.write(data)
                }
                ex.close()
            }
            start()
        }
        ap = server
        val ssid = "$name-AP"
        hotspot = ssid
        val ip = server.address.address.hostAddress
        return ok().put("ssid", ssid).put("passwd", sn).put("ip", ip).put("port", server.address.port).put("url", "http://$ip:${server.address.port}")
    }

    private fun tokenValid(token: String): Boolean = secret == null || random.isNotEmpty() && sealed(random) == token.also { random = "" }

    /** AES-128/ECB of text under the MD5 of the secret, Base64: how the cloud seals the active code and the phone the random. */
    private fun sealed(text: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(MessageDigest.getInstance("MD5").digest(secret!!.toByteArray()), "AES"))
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    private fun status(): JSONObject = ok().put("audio_status", audioStatus).put("fid", if (recordingFid > 0) recordingFid.toString() else "")
        .put("duration", elapsedMs().toInt()).put("enable_incognito_mode", settings["incognitomode"] == 1)
        .put("battery_percent", 80).put("charging", 0).put("version", firmwareVersion)
        .put("storage_total_size", 8192).put("storage_remain", 8192 - recordings.values.sumOf { it.file.length() }.toInt() / 1_048_576)

    private fun elapsedMs() = recordedMs + if (audioStatus == "recording") System.currentTimeMillis() - resumedAt else 0L

    private fun recordOpt(req: JSONObject): JSONObject {
        val now = System.currentTimeMillis()
        when (val action = req.optString("action")) {
            "get" -> {
                val asked = when (val p = req.opt("params")) {
                    is JSONArray -> (0 until p.length()).mapNotNull { p.optJSONObject(it)?.optString("key") }
                    is JSONObject -> listOf(p.optString("key"))
                    else -> settings.keys.toList()
                }
                return ok().put("params", JSONArray().apply { asked.filter { it in settings }.forEach { put(JSONObject().put("key", it).put("val", settings[it])) } })
            }
            "set" -> {
                val p = req.optJSONArray("params") ?: JSONArray()
                for (i in 0 until p.length()) p.optJSONObject(i)?.let { settings[it.optString("key")] = it.opt("val") ?: 0 }
                return ok()
            }
            "start" -> if (audioStatus != "idle") return fail(500, "already recording") else {
                recordingFid = now / 1000; recordedMs = 0; resumedAt = now; audioStatus = "recording"
                recordFrames = streamEvery40Ms { if (audioStatus == "recording" && settings["upload_stream"] == 1) tone(STREAM_RATE, elapsedMs(), FRAME_MS) else null }
            }
            "pause" -> if (audioStatus != "recording") return fail(500, "not recording") else { recordedMs += now - resumedAt; audioStatus = "paused" }
            "resume" -> if (audioStatus != "paused") return fail(500, "not paused") else { resumedAt = now; audioStatus = "recording" }
            "stop" -> if (audioStatus == "idle") return fail(500, "not recording") else {
                recordedMs = elapsedMs()
                audioStatus = "idle"
                recordFrames?.cancel(false)
                addRecording(recordingFid, recordedMs.coerceAtLeast(1000), settings["incognitomode"] == 1)
            }
            else -> return fail(400, "unknown action $action")
        }
        val fid = recordingFid
        val ms = elapsedMs()
        if (audioStatus == "idle") { recordingFid = 0; recordedMs = 0 }
        notify(AUDIO_RECORD_OPT, JSONObject().put("action", req.optString("action")).put("audio_status", audioStatus)
            .put("fid", fid.toString()).put("duration", ms.toInt()).toString().toByteArray())
        return ok().put("fid", fid.toString()).put("audio_status", audioStatus)
    }

    private fun fileList(from: Long, to: Long, recently: Int): JSONObject {
        val hits = recordings.values.filter { it.fid >= from && (to <= 0 || it.fid <= to) }.sortedByDescending { it.fid }
        val page = hits.take(recently.coerceAtLeast(1))
        return ok().put("haveMore", hits.size > page.size).put("fileList", JSONArray().apply {
            page.forEach { put(JSONObject().put("fid", it.fid).put("duration", it.durationSec).put("size", it.file.length()).put("hasSynced", it.synced)) }
        })
    }

    /** Answers the request, then sends the recording as a header frame and block frames, as the phone's native layer reads them. */
    private fun sync(msgId: Int, fid: Long, offset: Int) {
        if (fid == 0L) return syncMemos(msgId)
        val rec = recordings[fid] ?: return reply(FILE_SYNC, msgId, fail(404, "no such file"))
        reply(FILE_SYNC, msgId, ok())
        cancelSync = false
        val data = rec.file.readBytes()
        val from = offset.coerceIn(0, data.size)
        notify(FILE_HEADER_SEND, JSONObject().put("fid", fid).put("name", rec.file.name).put("size", data.size - from)
            .put("duration", rec.durationSec).put("isIncognitoMode", if (rec.incognito) 1 else 0).put("isEncrypt", 0).toString().toByteArray())
        if (sendBlocks(data, from)) rec.synced = true
    }

    /** fid 0: each offline memo as a header frame (type 2, its index of the count, length, duration, time) and block frames; then the phone has them, and the card drops them. */
    private fun syncMemos(msgId: Int) {
        if (offlineMemos.isEmpty()) return reply(FILE_SYNC, msgId, fail(404, "no offline memo"))
        reply(FILE_SYNC, msgId, ok())
        cancelSync = false
        offlineMemos.forEachIndexed { i, memo ->
            val data = memo.file.readBytes()
            notify(FILE_HEADER_SEND, JSONObject().put("fid", 0).put("type", OFFLINE_MEMO).put("index", i + 1).put("count", offlineMemos.size)
                .put("name", memo.file.name).put("size", data.size).put("duration", memo.durationSec).put("timestamp", memo.createdAtSec).toString().toByteArray())
            if (!sendBlocks(data, 0)) return
        }
        offlineMemos.onEach { it.file.delete() }.clear()
    }

    /** Sends data from an offset as block frames; false once the phone cancelled the sync. */
    private fun sendBlocks(data: ByteArray, from: Int): Boolean {
        var off = from
        while (off < data.size) {
            if (cancelSync) return false
            val end = minOf(data.size, off + BLOCK)
            notify(FILE_BLOCK_SEND, data.copyOfRange(off, end))
            off = end
        }
        return true
    }

    /** Files the phone sends: an OTA image (attrs ota@bin) becomes the firmware once all of it is in and its MD5 matches; then the card restarts. */
    private fun intake(cmd: Int, raw: ByteArray) {
        if (cmd == FILE_HEADER_SEND) {
            val header = try { JSONObject(String(raw)) } catch (e: Exception) { return }
            incoming = header
            if (header.optString("attrs") == "ota@bin" && header.optString("new_version") != otaVersion) {
                otaVersion = header.optString("new_version")
                otaBytes = ByteArray(0)
            }
            incomingBytes.reset()
            return
        }
        val header = incoming ?: return
        if (header.optString("attrs") != "ota@bin") return incomingBytes.write(raw)
        otaBytes += raw
        if (otaBytes.size >= header.optInt("size")) {
            if (hex(MessageDigest.getInstance("MD5").digest(otaBytes)).equals(header.optString("verify_code"), true)) {
                firmwareVersion = otaVersion
                worker.execute { Thread.sleep(1000); onRestart() }
            }
            otaBytes = ByteArray(0)
            otaVersion = ""
            incoming = null
        }
    }

    /** Makes a recording: a 16-bit mono 8 kHz WAV tone of the given length. */
    fun addRecording(fid: Long, durationMs: Long, incognito: Boolean = false): Recording {
        val file = File(dir, "$fid.wav")
        file.writeBytes(wav(tone(RATE, 0, durationMs), RATE))
        return Recording(fid, file, ((durationMs + 999) / 1000).toInt(), incognito = incognito).also { recordings[fid] = it }
    }

    /** 16-bit mono PCM of a 440 Hz tone at a sample rate, from fromMs for ms. */
    private fun tone(rate: Int, fromMs: Long, ms: Long): ByteArray {
        val first = rate * fromMs / 1000
        val pcm = ByteArray((rate * ms / 1000).toInt() * 2)
        for (i in 0 until pcm.size / 2) {
            val v = (sin(2 * PI * 440 * (first + i) / rate) * 8000).toInt()
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
        return pcm
    }

    private fun wav(pcm: ByteArray, rate: Int): ByteArray {
        fun le(v: Int, n: Int) = ByteArray(n) { (v shr (8 * it)).toByte() }
        return "RIFF".toByteArray() + le(36 + pcm.size, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(rate, 4) + le(rate * 2, 4) + le(2, 2) + le(16, 2) + "data".toByteArray() + le(pcm.size, 4) + pcm
    }

    private fun reply(cmd: Int, msgId: Int, body: JSONObject) = transmit(frame(MAGIC_RESP, cmd, msgId, body.toString().toByteArray()))

    private fun notify(cmd: Int, body: ByteArray) = transmit(frame(MAGIC_NOTIFY, cmd, 0, body))

    private fun frame(magic: Int, cmd: Int, msgId: Int, body: ByteArray): ByteArray =
        byteArrayOf(magic.toByte(), (cmd shr 8).toByte(), cmd.toByte(), msgId.toByte(),
            (body.size ushr 24).toByte(), (body.size ushr 16).toByte(), (body.size ushr 8).toByte(), body.size.toByte()) + body

    private fun ok() = JSONObject().put("code", 200)

    private fun fail(code: Int, msg: String) = JSONObject().put("code", code).put("msg", msg)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    private fun newer(v: String, than: String): Boolean {
        val a = v.split('.').map { it.toIntOrNull() ?: 0 }
        val b = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) (a.getOrElse(i) { 0 } - b.getOrElse(i) { 0 }).let { if (it != 0) return it > 0 }
        return false
    }

    companion object {
        const val MAGIC_REQ = 0x13
        const val MAGIC_RESP = 0x31
        const val MAGIC_NOTIFY = 0x14
        const val DEV_SERV_ID = 0x567
        private const val HEADER = 8
        private const val MAX_BODY = 128 * 1024
        private const val BLOCK = 4096
        private const val RATE = 8000
        private const val STREAM_RATE = 16000
        private const val FRAME_MS = 40L
        private const val OFFLINE_MEMO = 2
        const val GET_DEVICE_INFO = 0x03
        const val RESET_DEVICE = 0x04
        const val GET_ACTIVE_INFO = 0x06
        const val ACTIVE_DEVICE = 0x07
        const val GET_RANDOM = 0x08
        const val AUTH = 0x09
        const val AUDIO_RECORD_OPT = 0x100
        const val AUDIO_REMARK_SEND = 0x102
        const val SCHEDULE_RECORDING = 0x11A
        const val GET_FILE_LIST = 0x110
        const val FILE_SYNC = 0x111
        const val FILE_SYNC_CANCEL = 0x112
        const val FILE_DELETE = 0x113
        const val FILE_HEADER_SEND = 0x114
        const val FILE_BLOCK_SEND = 0x115
        const val STREAM_PACKET_SEND = 0x117
        const val CHECK_FILE_UPDATE = 0x118
        const val OPEN_AP = 0x120
        const val CLOSE_AP = 0x121
        const val SYNC_DEV_STATUS = 0x132
        const val CONNECT_DEVICE = 0x133
        const val DISCONNECT_DEVICE = 0x134
        const val QUERY_FW_VERSION = 0x135
        const val SYS_CONTROL = 0x136
        const val GRAY_SWITCH = 0x137
        const val DEVICE_SETTING = 0x13E
        private val OPEN_CMDS = setOf(GET_DEVICE_INFO, RESET_DEVICE, GET_ACTIVE_INFO, ACTIVE_DEVICE, GET_RANDOM, AUTH, CONNECT_DEVICE, DISCONNECT_DEVICE)
    }
}
