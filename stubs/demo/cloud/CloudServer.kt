// Stand-in for the cloud's LiteRPC server: LWP JSON frames over a TLS WebSocket on loopback, answering the device, file and task RPCs from in-memory state and pushing the sync events a client waits on.
package demo.cloud

import app.codec.Encoder
import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeviceEventPushModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileEventDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.MelvaDorListEventDTO
import demo.backend.RecordingStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers LWP JSON frames on a loopback TLS WebSocket served by OkHttp's mock server, beside a
 * plain HTTP server for uploads, exports and firmware. A socket must pass /reg first, because its
 * account comes from the map that /reg fills; each Adaptor RPC is then answered by call from that
 * account's state, under the Account's lock, and the reply echoes the request's mid. Transcription
 * is a timer task that, after transcribeDelayMs, writes a one-line transcript of name and byte
 * count and marks the minutes ready. Upload targets handed out by call are filled by PUTs that
 * carry their security token.
 */
class CloudServer {

    class Account {
        val devices = LinkedHashMap<Long, JsonObject>()
        val settings = LinkedHashMap<String, JsonObject>()
        val files = LinkedHashMap<String, JsonObject>()
        val tasks = LinkedHashMap<String, JsonObject>()
        val connections = LinkedHashMap<String, JsonObject>()
        val commonFiles = LinkedHashMap<String, String>()
        val tags = LinkedHashMap<String, JsonObject>()
        val voicePrints = LinkedHashMap<String, JsonObject>()
        var voicePrintAuthorized = false
        val hotWords = LinkedHashSet<String>()
        val notes = LinkedHashMap<String, JsonArray>()
        val collected = LinkedHashSet<String>()
        val deviceNotes = LinkedHashMap<String, JsonObject>()
        val markedSpeakers = LinkedHashMap<String, Long>()
        val recordTasks = LinkedHashMap<String, JsonObject>()
        val rtcTasks = LinkedHashMap<String, JsonObject>()
        val feedback = LinkedHashMap<String, JsonObject>()
        val shareScopes = LinkedHashMap<String, JsonObject>()
        val missions = LinkedHashMap<String, JsonObject>()
    }

    private class Upload(val accountId: String, val securityToken: String, val stored: (ByteArray) -> Unit)

    private class RpcError(val code: Int, message: String) : RuntimeException(message)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val objects = ConcurrentHashMap<String, ByteArray>()
    private val ids = AtomicLong(1000)
    private val timer = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "cloud-tasks").apply { isDaemon = true } }
    private lateinit var server: MockWebServer
    /** Registered connections, each with the account its /reg named. */
    private val sockets = ConcurrentHashMap<WebSocket, String>()
    private lateinit var files: HttpServer
    /** Firmware images by version, as -Ddemo.cloud.firmware names them; a release adds one. */
    val firmware: MutableMap<String, File> = ConcurrentHashMap(System.getProperty("demo.cloud.firmware", "").split(',').filter { '=' in it }
        .associate { it.substringBefore('=') to File(it.substringAfter('=')) })
    private val transcribeDelayMs = java.lang.Long.getLong("demo.cloud.transcribeDelayMs", 2000L)

    val port: Int get() = server.port
    val uploadUrl: String get() = "http://127.0.0.1:${files.address.port}"
    val url: String get() = "wss://127.0.0.1:$port/lwp"

    fun account(accountId: String): Account = accounts.computeIfAbsent(accountId) { Account() }

    /**
     * A realtime minutes conference, which the Mozi stand-in creates (a phone's) or joins (a device's, opened with its RTC
     * translate task): its task is new minutes of the account, transcribed as the others are from the 16-bit PCM written
     * to it, once its last member has left. A device's conference names the recording (deviceId/fid) it was opened for.
     */
    inner class Conference(val taskId: Long, val task: RecordingStore.Task, val recording: String?, private val onEnd: () -> Unit) {
        val confId = "conf" + ids.incrementAndGet()
        val token = UUID.randomUUID().toString()
        private val audio = ByteArrayOutputStream()
        private var bytesPerSecond = 0
        private var members = 0
        var ended = false
            private set

        @Synchronized
        fun join(): Boolean {
            if (!ended) members++
            return !ended
        }

        @Synchronized
        fun write(pcm: ByteArray, sampleRate: Int, channels: Int) {
            if (ended) return
            audio.write(pcm)
            bytesPerSecond = sampleRate * channels * 2
        }

        @Synchronized
        fun leave() {
            if (ended || --members > 0) return
            ended = true
            task.audio = audio.toByteArray()
            task.durationMs = if (bytesPerSecond > 0) audio.size() * 1000L / bytesPerSecond else 0L
            ready(task, task.title, { audio.size().toLong() })
            onEnd()
        }
    }

    private val conferences = ConcurrentHashMap<String, Conference>()

    /** Opens a conference whose task is new minutes of the account, titled title; onEnd runs once it has ended. */
    fun openConference(accountId: String, title: String, recording: String? = null, onEnd: () -> Unit = {}): Conference {
        val id = ids.incrementAndGet()
        val task = RecordingStore.Task("m$id", title, RecordingStore.TRANSCRIBING, 0)
        RecordingStore.put(accountId, task)
        return Conference(id, task, recording, onEnd).also { conferences[it.confId] = it }
    }

    /** The conference confId while it runs, when token is its own. */
    fun conference(confId: String, token: String): Conference? = conferences[confId]?.takeIf { it.token == token && !it.ended }

    fun start(port: Int): CloudServer {
        // OkHttp's mock server (served) upgrades every request to a WebSocket over the JDK's TLS sockets; each connection
        // reads its frames in order on its own thread. (Java-WebSocket's server could leave a reply queued until the
        // client's next packet: /reg timeouts in about 1 full run in 5 on two cores.)
        server = MockWebServer()
        server.useHttps(sslContext().socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) = onFrame(webSocket, text)
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(code, null) }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
            })
        }
        server.start(InetAddress.getLoopbackAddress(), port)
        files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        files.createContext("/upload/") { ex -> upload(ex) }
        files.createContext("/firmware/") { ex -> download(ex) }
        files.start()
        return this
    }

    fun stop() {
        server.shutdown()
        files.stop(0)
    }

    private fun onFrame(webSocket: WebSocket, text: String) {
        val frame = JsonParser.parseString(text).asJsonObject
        val uri = frame.get("lwp")?.asString ?: return
        val headers = frame.getAsJsonObject("headers") ?: JsonObject()
        val reply = JsonObject()
        val (code, body) = try {
            // the body read as the client's fastjson writes it: a "$ref" to an object written before stands for that object
            200 to answer(webSocket, uri, headers, frame.get("body")?.let { gson.toJsonTree(JSON.parse(it.toString())) })
        } catch (e: RpcError) {
            e.code to JsonObject().apply { addProperty("code", e.code.toString()); addProperty("reason", e.message) }
        }
        reply.addProperty("code", code)
        reply.add("headers", JsonObject().apply {
            add("mid", headers.get("mid"))
            addProperty("server-timestamp", System.currentTimeMillis().toString())
        })
        if (body != null) reply.add("body", body)
        webSocket.send(reply.toString())
    }

    private fun answer(webSocket: WebSocket, uri: String, headers: JsonObject, body: JsonElement?): JsonElement? {
        if (uri == "/reg") {
            val registered = headers.get("token")?.asString?.let { RecordingStore.accountOf(it) }
            if (registered == null) sockets.remove(webSocket) else sockets[webSocket] = registered
            registered ?: throw RpcError(401, "access token is invalid")
            return null
        }
        val accountId = sockets[webSocket] ?: throw RpcError(401, "not registered")
        if (uri == "/!") return null
        val parts = uri.removePrefix("/r/Adaptor/").split('/')
        if (parts.size != 2) throw RpcError(404, "unknown uri $uri")
        val args = if (body is JsonArray) body else JsonArray().apply { body?.let { add(it) } }
        val arg = args.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val account = account(accountId)
        return synchronized(account) { call(accountId, account, parts[0], parts[1], arg, args) }
    }

    private fun call(accountId: String, a: Account, service: String, method: String, m: JsonObject, args: JsonArray): JsonElement? =
        when ("$service/$method") {
            "DeviceI/bindAndActive" -> {
                val sn = m.str("desc")
                val device = a.devices.values.firstOrNull { it.str("sn") == sn } ?: JsonObject().also {
                    val id = ids.incrementAndGet()
                    it.addProperty("deviceId", id)
                    it.addProperty("deviceSecret", UUID.randomUUID().toString().replace("-", ""))
                    a.devices[id] = it
                }
                device.addProperty("sn", sn)
                device.addProperty("desc", sn)
                device.addProperty("deviceNick", m.str("nick"))
                device.add("devServId", m.get("devServid"))
                device.addProperty("deviceType", m.str("deviceType"))
                device.addProperty("deviceMac", m.str("deviceMac"))
                device.addProperty("corpId", m.str("corpId"))
                device.addProperty("bindTargetType", m.get("bindTargetType")?.asInt ?: 0)
                device.addProperty("creatorUid", accountId.toLongOrNull())
                device.addProperty("onlineStatus", 1)
                device.addProperty("gmtCreate", System.currentTimeMillis())
                val bindTime = System.currentTimeMillis() / 1000
                JsonObject().apply {
                    add("devId", device.get("deviceId"))
                    addProperty("activeCode", QuabezoAudioTools.AESEncrypt(device.str("deviceSecret"), "${device.str("deviceId")}:$bindTime"))
                    add("extInfo", JsonObject().apply { addProperty("accountId", accountId); addProperty("timestamp", bindTime.toString()) })
                }
            }
            "DeviceI/getDeviceSecret" -> JsonPrimitive(device(a, args.get(1).asLong).str("deviceSecret"))
            "DeviceI/reportDeviceBindStatus" -> {
                val device = device(a, m.get("deviceId").asLong)
                if (m.get("bindStatus")?.asInt == 1) device.addProperty("bindStatus", 1) else a.devices.remove(m.get("deviceId").asLong)
                null
            }
            "DeviceI/unbindV3" -> {
                a.devices.remove(m.get("deviceId")?.asLong) ?: throw RpcError(404, "device is not bound")
                JsonObject()
            }
            "DeviceMonitorI/queryUserBindDevices" -> JsonObject().apply {
                add("deviceModel", JsonArray().apply { a.devices.values.filter { it.str("bindStatus") == "1" }.forEach { add(it) } })
            }
            "DeviceMonitorI/updateDeviceProperties" -> {
                val device = device(a, m.get("deviceId").asLong)
                val properties = device.getAsJsonArray("deviceProperties") ?: JsonArray().also { device.add("deviceProperties", it) }
                m.getAsJsonArray("devicePropertyModels")?.forEach { p ->
                    properties.removeAll { it.asJsonObject.str("propertyId") == p.asJsonObject.str("propertyId") }
                    properties.add(p)
                }
                JsonObject()
            }
            "DeviceSettingI/queryDeviceSettings" -> {
                val keys = m.getAsJsonArray("settingKeys")?.map { it.asString }
                JsonObject().apply {
                    add("settingList", JsonArray().apply {
                        a.settings.values.filter { it.str("belongingId") == m.str("deviceId") && (keys == null || it.str("settingKey") in keys) }
                            .forEach { add(it) }
                    })
                }
            }
            "DeviceSettingI/updateDeviceSetting" -> {
                a.settings[m.str("belongingId") + "/" + m.str("settingKey")] = m.deepCopy().apply { remove("requestId") }
                JsonObject()
            }
            "DeviceFileI/createFile" -> {
                // a recording whose record task holds its file: the phone's sync fills that file in, keeping a name given it since
                val recording = "${m.str("deviceId")}/${m.getAsJsonObject("attributes")?.str("fid")}"
                val held = recordingFile(a, recording)?.takeIf { recording in a.recordTasks }
                val file = m.deepCopy().apply {
                    remove("requestId")
                    addProperty("fileId", held?.str("fileId") ?: ("f" + ids.incrementAndGet()))
                    held?.get("fileName")?.let { add("fileName", it) }
                    addProperty("fileSize", m.getAsJsonObject("attributes")?.str("fileSize")?.toLongOrNull() ?: 0L)
                    addProperty("state", 0)
                    addProperty("updateTime", System.currentTimeMillis())
                }
                a.files[file.str("fileId")] = file
                JsonObject().apply { add("file", file) }
            }
            "DeviceFileI/queryFileList" -> {
                val from = m.str("cursor").toIntOrNull() ?: 0
                val size = m.get("pageSize")?.asInt ?: 20
                val found = a.files.values.filter { f ->
                    (m.str("deviceId").isEmpty() || f.str("deviceId") == m.str("deviceId")) &&
                        (m.str("state").isEmpty() || f.str("state") == m.str("state")) &&
                        f.str("fileName").contains(m.str("query"))
                }.sortedByDescending { it.get("createTime")?.takeIf { t -> !t.isJsonNull }?.asLong ?: 0L }
                JsonObject().apply {
                    add("fileList", JsonArray().apply { found.drop(from).take(size).forEach { add(it) } })
                    addProperty("hasMore", from + size < found.size)
                    addProperty("nextCursor", (from + size).toString())
                    addProperty("totalCount", found.size)
                }
            }
            "DeviceConnectionI/requestDeviceConnections" -> {
                val connection = JsonObject().apply {
                    addProperty("connectionId", "c" + ids.incrementAndGet())
                    addProperty("accountId", accountId)
                    add("deviceId", m.get("deviceId"))
                    addProperty("state", 1)
                    addProperty("appDeviceName", m.str("appDeviceName"))
                }
                a.connections[connection.str("connectionId")] = connection
                JsonObject().apply { addProperty("enableConnect", a.devices.containsKey(m.get("deviceId")?.asLong)); addProperty("reason", "") }
            }
            "DeviceConnectionI/queryDeviceConnections" -> JsonObject().apply {
                add("connectionList", JsonArray().apply { a.connections.values.filter { it.str("deviceId") == m.str("deviceId") }.forEach { add(it) } })
            }
            "DeviceConnectionI/updateDeviceConnection" -> {
                val connection = a.connections[m.str("connectionId")] ?: throw RpcError(404, "connection not found")
                listOf("state", "appDeviceName", "appDeviceId", "lastActiveTime").forEach { k -> m.get(k)?.let { connection.add(k, it) } }
                JsonObject()
            }
            "DeviceUpgradeI/queryDeviceUpgradeVersion" -> JsonObject().apply {
                firmware.keys.maxWithOrNull(compareBy<String> { it.split('.').map { p -> p.toIntOrNull() ?: 0 }.joinToString(".") { p -> "%06d".format(p) } })?.let { v ->
                    add("firmwareUpgradeVersionModel", JsonObject().apply {
                        addProperty("upgradeVersion", v)
                        addProperty("forceUpgrade", false)
                        addProperty("packageSize", firmware.getValue(v).length().toDouble())
                        addProperty("releaseNote", "")
                    })
                }
            }
            "DeviceTaskI/createUpgradeVersionTask" -> {
                val version = m.str("upgradeVersion")
                if (version !in firmware) throw RpcError(404, "no firmware $version")
                JsonObject().apply {
                    add("upgradeVersionTask", JsonObject().apply {
                        add("deviceTask", task(a, accountId, m, 4))
                        addProperty("packageDownloadUrl", "$uploadUrl/firmware/$version")
                    })
                }
            }
            "MinutesAppI/minutesParagraphList" -> {
                val task = minutes(accountId, m.str("taskUuid"))
                val from = m.get("startTime")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
                val lines = task.transcript.withIndex().filter { it.value.startTime >= from }
                val size = m.get("pageSize")?.asInt ?: 50
                JsonObject().apply {
                    addProperty("statusCode", 200)
                    addProperty("hasNext", lines.size > size)
                    add("itemList", JsonArray().apply { lines.take(size).forEach { (i, l) -> add(paragraph(task, i, l)) } })
                }
            }
            "MinutesAppI/submitFeedback" -> {
                val task = minutes(accountId, m.str("taskUuid"))
                a.feedback["${task.taskUuid}/${m.str("aiTaskType")}"] = m.deepCopy()
                JsonObject()
            }
            "MinutesAppI/queryFeedback" -> JsonObject().apply {
                a.feedback["${m.str("taskUuid")}/${m.str("aiTaskType")}"]?.let { add("feedbackType", it.get("feedbackType")); add("tags", it.get("tags")) }
            }
            "DeviceFileI/updateFile" -> {
                val file = file(a, m.str("fileId"))
                listOf("fileName", "groupId", "spaceId", "dentryUuid", "source", "duration").forEach { k ->
                    m.get(k)?.takeIf { !it.isJsonNull }?.let { file.add(k, it) }
                }
                m.getAsJsonObject("attributes")?.entrySet()?.forEach { (k, v) ->
                    (file.getAsJsonObject("attributes") ?: JsonObject().also { file.add("attributes", it) }).add(k, v)
                }
                if (file.str("dentryUuid").isEmpty() && objects.containsKey(file.str("fileId"))) file.addProperty("dentryUuid", "d" + ids.incrementAndGet())
                file.addProperty("updateTime", System.currentTimeMillis())
                conferences.values.filter { recordingFile(a, it.recording ?: "") === file }.forEach { it.task.title = file.str("fileName") }
                JsonObject().apply { add("updatedFile", file) }
            }
            "PortalMinutesI/fetchMinutesDataList" -> portalPage(m, RecordingStore.tasks(accountId), a)
            "PortalMinutesI/fetchMinutesListByTag" -> {
                val tag = tag(a, m)
                val name = tag.str("displayName").trim()
                portalPage(m, RecordingStore.tasks(accountId).filter { t ->
                    tag.get("autoMatch")?.asBoolean == true && (t.title.contains(name, true) || t.transcript.any { it.paragraph.contains(name, true) })
                }, a)
            }
            "PortalMinutesI/searchA1Minutes" -> {
                val q = m.str("query")
                portalPage(m, RecordingStore.tasks(accountId).filter { t -> t.title.contains(q, true) || t.transcript.any { it.paragraph.contains(q, true) } }, a)
            }
            "PortalMinutesI/minutesDetailV2" -> {
                val task = minutes(accountId, m.str("uuid"))
                JsonObject().apply {
                    addProperty("uuid", task.taskUuid)
                    add("data", portalTask(task, a))
                    if (minutesNotes(a, task.taskUuid).size() > 0) add("tabList", JsonObject().apply {
                        add("tabInfoList", JsonArray().apply { add(JsonObject().apply { addProperty("tabId", "note"); addProperty("tabName", "Notes") }) })
                    })
                }
            }
            "PortalMinutesI/queryMeetingBrief" -> {
                val task = minutes(accountId, args.get(0).asString)
                JsonObject().apply {
                    addProperty("extractStatus", if (task.status == RecordingStore.READY) 2 else 0)
                    addProperty("summary", task.summaryMd)
                    add("keypoints", JsonArray().apply {
                        task.transcript.forEach { l -> add(JsonObject().apply { addProperty("topic", l.paragraph); addProperty("beginTime", l.startTime); addProperty("endTime", l.endTime) }) }
                    })
                }
            }
            "PortalMinutesI/queryDownloadUrl" -> {
                val task = minutes(accountId, m.str("uuid"))
                JsonObject().apply { addProperty("exportUrl", export(task.audio ?: throw RpcError(404, "minutes has no audio"))); addProperty("isLiveTask", false) }
            }
            "MinutesExportAppI/minutesExportLocal" -> {
                val task = minutes(accountId, m.str("taskUuid"))
                if (!m.str("exportFileType").equals("TXT", true)) throw RpcError(400, "only TXT export is offered")
                val text = if (m.str("exportContentType") == "summary") task.summaryMd else task.transcript.joinToString("\n") { l ->
                    listOfNotNull("%02d:%02d".format(l.startTime / 60000, l.startTime / 1000 % 60).takeIf { m.str("timestamp") == "true" },
                        l.speakerName?.let { "$it:" }?.takeIf { m.str("speaker") == "true" }, l.paragraph).joinToString(" ")
                }
                JsonObject().apply { addProperty("exportUrl", export(text.toByteArray())) }
            }
            "MinutesEamI/saveShareScope" -> {
                val task = minutes(accountId, m.str("resourceId"))
                a.shareScopes[task.taskUuid] = m.deepCopy().apply { listOf("corpId", "resourceId", "resourceType", "bizType").forEach { remove(it) } }
                null
            }
            "MinutesEamI/getShareScopeV2" -> {
                val task = minutes(accountId, m.str("resourceId"))
                a.shareScopes[task.taskUuid] ?: JsonObject().apply { addProperty("scope", 0) }
            }
            "QuabezoAiAssistantI/createMelvaDor" -> {
                val media = m.str("audioUrl").substringAfterLast('/')
                if (m.str("asrText").isEmpty() && !objects.containsKey(media)) throw RpcError(404, "audio not uploaded")
                val mission = JsonObject().apply {
                    addProperty("missionId", "md" + ids.incrementAndGet())
                    addProperty("type", 0)
                    addProperty("createTime", System.currentTimeMillis())
                    add("durationMs", m.get("durationMs"))
                    addProperty("audioUrl", m.str("audioUrl"))
                    add("audioType", m.get("audioType"))
                    addProperty("content", m.str("asrText"))
                }
                a.missions[mission.str("missionId")] = mission
                if (m.str("asrText").isEmpty()) timer.schedule({
                    synchronized(a) {
                        if (mission.str("content").isEmpty()) {
                            mission.addProperty("content", "$media, ${objects[media]?.size ?: 0} bytes")
                            push(accountId, "sync", AGENT_EVENTS, DeviceEventPushModel().apply {
                                event("AUDIO_MEMO_LIST_EVENT")
                                melvaDorListEventDTO = MelvaDorListEventDTO().apply { subType = "UPDATED"; melvaDorId = mission.str("missionId"); missionId = melvaDorId }
                            })
                        }
                    }
                }, transcribeDelayMs, TimeUnit.MILLISECONDS)
                JsonObject().apply { add("melvaDorId", mission.get("missionId")) }
            }
            "QuabezoAiAssistantI/getMissionList" -> {
                val types = m.getAsJsonArray("types")?.map { it.asInt }
                val found = a.missions.values.reversed().filter { (types == null || it.get("type").asInt in types) && !(m.get("excludeEmptyItems")?.asBoolean == true && it.str("content").isEmpty()) }
                val from = m.str("cursor").toIntOrNull() ?: 0
                val size = m.get("pageSize")?.asInt ?: 20
                JsonObject().apply {
                    add("missionList", JsonArray().apply { found.drop(from).take(size).forEach { add(it) } })
                    addProperty("hasMore", from + size < found.size)
                    addProperty("cursor", (from + size).toString())
                }
            }
            "QuabezoAiAssistantI/getMissionDetail" -> JsonObject().apply { add("missionInfo", mission(a, m)) }
            "QuabezoAiAssistantI/updateMission" -> {
                val mission = mission(a, m)
                listOf("input", "content", "durationMs", "extension").forEach { k -> m.get(k)?.takeIf { !it.isJsonNull }?.let { mission.add(k, it) } }
                JsonObject().apply { add("missionInfo", mission) }
            }
            "QuabezoAiAssistantI/deleteMission" -> JsonObject().apply {
                addProperty("deletedCount", m.getAsJsonArray("missionIds")?.count { a.missions.remove(it.asString) != null } ?: 0)
            }
            "PortalMinutesI/collectMinutes" -> {
                val uuid = minutes(accountId, m.str("taskUuid")).taskUuid
                if (m.get("type")?.asInt == 1) a.collected.add(uuid) else a.collected.remove(uuid)
                JsonObject()
            }
            "PortalMinutesI/queryCollectedMinutes" -> portalPage(m, RecordingStore.tasks(accountId).filter { it.taskUuid in a.collected }, a)
            "PortalMinutesI/deleteTaskV2" -> {
                if (!delete(accountId, a, m.str("uuid"))) throw RpcError(404, "minutes not found")
                null
            }
            "PortalMinutesI/batchDeleteTaskV2" -> JsonObject().apply {
                addProperty("code", 200)
                add("deleteSuccessItems", JsonArray().apply { m.getAsJsonArray("items")?.filter { delete(accountId, a, it.asJsonObject.str("uuid")) }?.forEach { add(it) } })
            }
            "MinutesNoteI/createNote" -> {
                val note = JsonObject().apply {
                    addProperty("noteId", ids.incrementAndGet())
                    add("type", m.get("type"))
                    add("relativeTimeMs", m.get("relativeTimeMs"))
                    addProperty("noteTime", System.currentTimeMillis())
                    addProperty("content", "")
                }
                a.notes.getOrPut(m.str("taskUuid")) { JsonArray() }.add(note)
                JsonObject().apply { add("note", note) }
            }
            "DeviceNoteI/createNote" -> {
                val note = m.deepCopy().apply { remove("requestId"); addProperty("noteId", ids.incrementAndGet().toString()); addProperty("accountId", accountId) }
                a.deviceNotes[note.str("noteId")] = note
                JsonObject().apply { add("note", note) }
            }
            "DeviceNoteI/updateNote" -> {
                val note = a.deviceNotes[m.str("noteId")] ?: throw RpcError(404, "note not found")
                listOf("noteType", "contentType", "content").forEach { k -> m.get(k)?.takeIf { !it.isJsonNull }?.let { note.add(k, it) } }
                JsonObject()
            }
            "DeviceNoteI/deleteNote" -> {
                a.deviceNotes.remove(m.str("noteId")) ?: throw RpcError(404, "note not found")
                JsonObject()
            }
            "DeviceNoteI/queryNoteList" -> JsonObject().apply {
                add("noteList", JsonArray().apply { a.deviceNotes.values.filter { it.str("fid") == m.str("fid") }.forEach { add(it) } })
            }
            "MinutesNoteI/queryNoteList" -> JsonObject().apply { add("noteList", minutesNotes(a, m.str("taskUuid"))) }
            "MinutesTagI/addTag" -> {
                a.tags["g" + ids.incrementAndGet()] = m.deepCopy()
                JsonObject()
            }
            "MinutesTagI/getTag" -> JsonObject().apply { add("tagInfoModel", tag(a, m)) }
            "MinutesTagI/updateTag" -> {
                tag(a, m)
                a.tags[m.str("tagId")] = m.getAsJsonObject("tagInfoModel") ?: throw RpcError(400, "tagInfoModel is missing")
                JsonObject()
            }
            "MinutesTagI/deleteTag" -> {
                tag(a, m)
                a.tags.remove(m.str("tagId"))
                JsonObject()
            }
            "PortalMinutesI/batchUpdateParagraphNickName" -> {
                val task = minutes(accountId, m.str("taskUuid"))
                val listed = m.getAsJsonArray("paragraphIDList")?.map { it.asJsonObject.str("paragraphId").toInt() }.orEmpty()
                val speakers = listed.mapNotNull { task.transcript.getOrNull(it - 1)?.speakerName }.toSet()
                task.transcript = task.transcript.mapIndexed { i, l ->
                    if (i + 1 in listed || (m.str("globalChange") == "true" && l.speakerName in speakers)) RecordingStore.Line(m.str("nickName"), l.startTime, l.endTime, l.paragraph) else l
                }
                a.markedSpeakers[m.str("nickName")] = System.currentTimeMillis()
                JsonObject().apply { addProperty("statusCode", 200); add("newDisplayModel", JsonObject().apply { addProperty("nickName", m.str("nickName")) }) }
            }
            "MinutesMarkedSpeakerI/getMarkedSpeakerList" -> JsonObject().apply {
                add("speakerList", JsonArray().apply {
                    a.markedSpeakers.entries.sortedByDescending { it.value }.forEach { (name, time) ->
                        add(JsonObject().apply { addProperty("displayName", name); addProperty("lastUsedTime", time) })
                    }
                })
            }
            "PortalMinutesI/updateParagraph" -> {
                val task = minutes(accountId, m.str("taskUuid"))
                val edits = m.getAsJsonArray("modifyParagraphs")?.map { it.asJsonObject }.orEmpty().associateBy { it.str("paragraphId").toIntOrNull() ?: 0 }
                if (edits.keys.any { task.transcript.getOrNull(it - 1) == null }) throw RpcError(404, "paragraph not found")
                task.transcript = task.transcript.mapIndexed { i, l ->
                    edits[i + 1]?.let { RecordingStore.Line(it.str("nickName").ifEmpty { l.speakerName }, l.startTime, l.endTime, it.str("paragraph")) } ?: l
                }
                JsonObject().apply {
                    add("itemList", JsonArray().apply { edits.keys.sorted().forEach { add(paragraph(task, it - 1, task.transcript[it - 1])) } })
                }
            }
            "MoziVoicePrintAppI/getVoicePrintConfig" -> JsonObject().apply {
                addProperty("allowConfigVoicePrint", true)
                addProperty("enableVoicePrint", a.voicePrintAuthorized)
                addProperty("hasVoicePrintRecord", a.voicePrints.values.any { it.get("status").asInt == 2 })
                addProperty("text", VOICE_PRINT_TEXT)
                addProperty("hitGray", true)
            }
            "MoziVoicePrintAppI/authorizeVoicePrint" -> {
                a.voicePrintAuthorized = true
                JsonObject()
            }
            "MoziVoicePrintAppI/uploadVoicePrint" -> {
                if (!a.voicePrintAuthorized) throw RpcError(403, "voice print is not authorized")
                val media = m.str("mediaId").substringAfterLast('/')
                if (!objects.containsKey(media)) throw RpcError(404, "media not uploaded")
                val id = "vp" + ids.incrementAndGet()
                val voicePrint = JsonObject().apply { addProperty("mediaId", media); add("audioDuration", m.get("audioDuration")); addProperty("status", 1) }
                a.voicePrints[id] = voicePrint
                timer.schedule({ synchronized(a) { voicePrint.addProperty("status", 2) } }, transcribeDelayMs, TimeUnit.MILLISECONDS)
                JsonObject().apply { addProperty("voicePrintId", id); addProperty("interval", 500); addProperty("maxCount", 60) }
            }
            "MoziVoicePrintAppI/getVoicePrintInfo" -> JsonObject().apply {
                add("status", (a.voicePrints[m.str("voicePrintId")] ?: throw RpcError(404, "voice print not found")).get("status"))
            }
            "MoziPersonalHotWordAppI/addPersonalHotWord" -> {
                val words = m.getAsJsonArray("hotWordList")?.map { it.asString.trim() }.orEmpty()
                if (words.isEmpty() || words.any { it.isEmpty() }) throw RpcError(400, "hot word is empty")
                a.hotWords.addAll(words)
                JsonObject().apply { addProperty("code", 0) }
            }
            "PortalMinutesI/getHomeTabList" -> JsonObject().apply {
                add("tabList", JsonArray().apply {
                    a.tags.forEach { (id, t) -> add(JsonObject().apply { addProperty("tabId", id); addProperty("tabName", t.str("displayName")); addProperty("tabType", 1) }) }
                })
            }
            "DeviceFileI/queryFile" -> JsonObject().apply { add("file", file(a, m.str("fileId"))) }
            "DeviceTaskI/createUploadFileTask" -> {
                val task = task(a, accountId, m, 2)
                val fileId = file(a, m.getAsJsonArray("fileIds").first().asString).str("fileId")
                JsonObject().apply {
                    add("uploadFileTask", JsonObject().apply {
                        add("deviceTask", task)
                        add("fileIds", m.getAsJsonArray("fileIds"))
                        add("exclusiveOssUploadInfo", uploadTarget(accountId, fileId) { bytes -> uploaded(accountId, fileId, bytes) })
                    })
                }
            }
            "QwenNoteFileI/requestCommonFileUpload" -> {
                val key = "${m.str("bizType")}-${ids.incrementAndGet()}.${m.str("extension")}"
                a.commonFiles[commonFile(m)] = key
                JsonObject().apply { add("ossUploadInfo", uploadTarget(accountId, key) {}) }
            }
            "QwenNoteFileI/commitCommonFile" -> {
                val key = a.commonFiles[commonFile(m)]?.takeIf { objects.containsKey(it) } ?: throw RpcError(404, "file was not uploaded")
                uploads.remove(key)
                JsonObject().apply { addProperty("resourceUrl", "$uploadUrl/upload/$key") }
            }
            "MinutesFileI/createUploadVideo" -> {
                val task = RecordingStore.Task("m" + ids.incrementAndGet(), m.str("title"), RecordingStore.TRANSCRIBING, 0)
                RecordingStore.put(accountId, task)
                val t = uploadTarget(accountId, task.taskUuid) { task.audio = it }
                val address = JsonObject().apply { add("Endpoint", t["endpoint"]); add("Bucket", t["bucket"]); add("FileName", t["fileName"]); add("Region", t["region"]) }
                val auth = JsonObject().apply {
                    add("AccessKeyId", t["accessKeyId"]); add("AccessKeySecret", t["accessKeySecret"]); add("SecurityToken", t["securityToken"])
                    addProperty("Expiration", t["expiration"].asLong / 1000)
                }
                JsonObject().apply {
                    addProperty("statusCode", 200)
                    addProperty("videoId", task.taskUuid)
                    addProperty("uploadAddress", Base64.getEncoder().encodeToString(address.toString().toByteArray()))
                    addProperty("uploadAuth", Base64.getEncoder().encodeToString(auth.toString().toByteArray()))
                }
            }
            "MinutesFileI/uploadFinish" -> {
                val task = RecordingStore.task(accountId, m.str("videoId"))?.takeIf { objects.containsKey(it.taskUuid) } ?: throw RpcError(404, "video was not uploaded")
                uploads.remove(task.taskUuid)
                ready(task, File(m.str("filePath")).name.ifEmpty { task.title }, { objects.getValue(task.taskUuid).size.toLong() })
                JsonObject().apply { addProperty("statusCode", 200); addProperty("context", task.taskUuid) }
            }
            "DeviceTaskI/createGenerateMinutesTask" -> {
                val task = task(a, accountId, m, 3)
                val minutes = JsonArray()
                m.getAsJsonArray("fileIds").forEach { minutes.add(transcribe(accountId, file(a, it.asString))) }
                JsonObject().apply {
                    add("generateMinutesTask", JsonObject().apply {
                        add("deviceTask", task)
                        add("minutes", minutes)
                        addProperty("async", true)
                    })
                }
            }
            "DeviceTaskI/createRecordTask" -> {
                val record = JsonObject().apply {
                    add("deviceTask", task(a, accountId, m, 0).apply { add("fid", m.get("fid")); m.get("state")?.let { add("state", it) } })
                    addProperty("keepAlivePeriodSecond", KEEP_ALIVE_SECONDS)
                    addProperty("realTimeAsr", false)
                }
                a.recordTasks["${m.str("deviceId")}/${m.str("fid")}"] = record
                // the recording's device file, which the phone renames while it records
                call(accountId, a, "DeviceFileI", "createFile", JsonObject().apply {
                    addProperty("accountType", m.get("accountType")?.asInt ?: 0); addProperty("accountId", accountId); add("deviceId", m.get("deviceId"))
                    add("createTime", m.get("startTime")); add("attributes", JsonObject().apply { addProperty("fid", m.str("fid")) })
                }, args)
                JsonObject().apply { add("recordTask", record) }
            }
            "DeviceTaskI/queryRecordTask" -> JsonObject().apply { add("recordTask", recordTask(a, m)) }
            "DeviceTaskI/updateRecordTask" -> {
                val record = recordTask(a, m)
                val task = record.getAsJsonObject("deviceTask")
                listOf("state", "stateCode").forEach { k -> m.get(k)?.takeIf { !it.isJsonNull }?.let { task.add(k, it) } }
                m.getAsJsonObject("attributes")?.entrySet()?.forEach { (k, v) -> task.getAsJsonObject("attributes").add(k, v) }
                m.get("location")?.takeIf { it.isJsonObject }?.let { record.add("location", it) }
                task.addProperty("updateTime", System.currentTimeMillis())
                JsonObject()
            }
            "DeviceTaskI/createRtcTranslateTask" -> {
                val running = a.rtcTasks[m.str("deviceId")]?.takeIf { m.get("reuseExisting")?.asBoolean != false && it.getAsJsonObject("deviceTask").str("state") == "1" }
                val rtc = running ?: JsonObject().apply {
                    val task = task(a, accountId, m, 7)
                    val fid = m.getAsJsonObject("attributes")?.str("fid").orEmpty()
                    // the task ends with its conference, so the device's next session gets new minutes
                    val recording = "${m.str("deviceId")}/$fid"
                    val conference = openConference(accountId, recordingFile(a, recording)?.str("fileName").orEmpty().ifEmpty { fid }, recording) { synchronized(a) { task.addProperty("state", 2) } }
                    addProperty("rtcTranslateTaskId", ids.incrementAndGet())
                    add("deviceTask", task)
                    addProperty("keepAlivePeriodSecond", KEEP_ALIVE_SECONDS)
                    add("moziConfCreateResultDTO", JsonObject().apply {
                        addProperty("conferenceId", conference.confId)
                        addProperty("startTime", System.currentTimeMillis())
                        addProperty("statusSeqNum", 0)
                        addProperty("token", conference.token)
                        addProperty("config", "")
                    })
                }
                a.rtcTasks[m.str("deviceId")] = rtc
                JsonObject().apply { add("rtcTranslateTask", rtc) }
            }
            "DeviceTaskI/updateRtcTranslateTask" -> {
                val rtc = a.rtcTasks.values.firstOrNull { it.str("rtcTranslateTaskId") == m.str("rtcTranslateTaskId") } ?: throw RpcError(404, "task not found")
                listOf("sourceLanguage", "targetLanguage", "scene").forEach { k -> m.get(k)?.takeIf { !it.isJsonNull }?.let { rtc.add(k, it) } }
                m.getAsJsonObject("attributes")?.entrySet()?.forEach { (k, v) -> rtc.getAsJsonObject("deviceTask").getAsJsonObject("attributes").add(k, v) }
                JsonObject()
            }
            "DeviceTaskI/requestTingwuRealtimeAsr" -> JsonObject().apply {
                // a bound device's speech recognition session for the NUI stand-in, which recognizes nothing and connects nowhere
                device(a, m.get("deviceId").asLong)
                addProperty("appKey", "nui-$accountId")
                addProperty("token", UUID.randomUUID().toString())
                addProperty("url", "$url/asr")
            }
            "DeviceTaskI/updateDeviceTask" -> {
                val task = a.tasks[m.str("taskId")] ?: throw RpcError(404, "task not found")
                task.add("state", m.get("state"))
                task.add("stateCode", m.get("stateCode"))
                task.addProperty("updateTime", System.currentTimeMillis())
                JsonObject()
            }
            else -> throw RpcError(404, "unknown method $service/$method")
        }

    private fun paragraph(task: RecordingStore.Task, i: Int, l: RecordingStore.Line) = JsonObject().apply {
        addProperty("uuid", i + 1L)
        addProperty("taskUuid", task.taskUuid)
        addProperty("nickName", l.speakerName)
        addProperty("startTime", l.startTime)
        addProperty("endTime", l.endTime)
        addProperty("paragraph", l.paragraph)
        addProperty("index", i.toLong())
    }

    /** The notes made on the minutes and, on a device's realtime minutes, those made on its recording. */
    private fun minutesNotes(a: Account, uuid: String) = (a.notes[uuid]?.deepCopy() ?: JsonArray()).apply {
        val recording = conferences.values.firstOrNull { it.task.taskUuid == uuid }?.recording ?: return@apply
        a.deviceNotes.values.filter { "${it.str("deviceId")}/${it.str("fid")}" == recording }.forEach { n ->
            add(JsonObject().apply {
                addProperty("noteId", n.str("noteId").toLongOrNull())
                listOf("noteType" to "type", "contentType" to "contentType", "content" to "content", "noteTime" to "noteTime", "relativeTime" to "relativeTimeMs")
                    .forEach { (from, to) -> n.get(from)?.let { add(to, it) } }
            })
        }
    }

    private fun minutes(accountId: String, uuid: String) = RecordingStore.task(accountId, uuid) ?: throw RpcError(404, "minutes not found")

    private fun delete(accountId: String, a: Account, uuid: String): Boolean {
        a.collected.remove(uuid)
        a.notes.remove(uuid)
        a.shareScopes.remove(uuid)
        a.feedback.keys.removeAll { it.startsWith("$uuid/") }
        return RecordingStore.remove(accountId, uuid)
    }

    private fun portalPage(m: JsonObject, found: List<RecordingStore.Task>, a: Account): JsonObject {
        val from = m.str("offset").toIntOrNull() ?: 0
        val size = m.get("pageSize")?.asInt ?: 20
        return JsonObject().apply {
            add("itemList", JsonArray().apply { found.drop(from).take(size).forEach { add(portalTask(it, a)) } })
            addProperty("hasMore", from + size < found.size)
            addProperty("offset", (from + size).toString())
        }
    }

    private fun portalTask(t: RecordingStore.Task, a: Account) = JsonObject().apply {
        val ready = t.status == RecordingStore.READY
        addProperty("uuid", t.taskUuid)
        addProperty("title", t.title)
        addProperty("gmtCreate", t.gmtCreate)
        addProperty("startTime", t.gmtCreate)
        addProperty("duration", t.durationMs)
        addProperty("size", t.audio?.size?.toLong() ?: 0L)
        addProperty("businessType", 2)
        addProperty("status", if (ready) 14 else 11)
        addProperty("summaryExtractStatus", if (ready) 2 else 0)
        addProperty("summary", t.summaryMd)
        addProperty("collected", t.taskUuid in a.collected)
    }

    private fun export(bytes: ByteArray): String {
        val key = "export-" + UUID.randomUUID()
        objects[key] = bytes
        return "$uploadUrl/upload/$key"
    }

    private fun commonFile(m: JsonObject) = "${m.str("bizType")}/${m.str("fileName")}.${m.str("extension")}"

    private fun uploadTarget(accountId: String, key: String, stored: (ByteArray) -> Unit) = JsonObject().apply {
        val upload = Upload(accountId, UUID.randomUUID().toString(), stored)
        uploads[key] = upload
        addProperty("accessKeyId", "local")
        addProperty("accessKeySecret", UUID.randomUUID().toString())
        addProperty("securityToken", upload.securityToken)
        addProperty("endpoint", uploadUrl)
        addProperty("region", "local")
        addProperty("expiration", System.currentTimeMillis() + 3600_000L)
        addProperty("bucket", "upload")
        addProperty("fileName", key)
    }

    /** The device file of a recording (deviceId/fid), which names a device conference's minutes. */
    private fun recordingFile(a: Account, recording: String) = a.files.values.firstOrNull { "${it.str("deviceId")}/${it.getAsJsonObject("attributes")?.str("fid")}" == recording }

    private fun recordTask(a: Account, m: JsonObject) = a.recordTasks["${m.str("deviceId")}/${m.str("fid")}"] ?: throw RpcError(404, "record task not found")

    private fun mission(a: Account, m: JsonObject) = a.missions[m.str("missionId")] ?: throw RpcError(404, "audio memo not found")

    private fun tag(a: Account, m: JsonObject) = a.tags[m.str("tagId")] ?: throw RpcError(404, "tag not found")

    private fun device(a: Account, id: Long) = a.devices[id] ?: throw RpcError(404, "device is not bound")

    private fun file(a: Account, fileId: String) = a.files[fileId] ?: throw RpcError(404, "file not found: $fileId")

    private fun task(a: Account, accountId: String, m: JsonObject, type: Int) = JsonObject().apply {
        addProperty("taskId", "t" + ids.incrementAndGet())
        addProperty("accountType", m.get("accountType")?.asInt ?: 0)
        addProperty("accountId", accountId)
        add("deviceId", m.get("deviceId") ?: JsonNull.INSTANCE)
        addProperty("taskType", type)
        addProperty("state", 1)
        addProperty("startTime", System.currentTimeMillis())
        add("attributes", m.get("attributes") ?: JsonObject())
        a.tasks[get("taskId").asString] = this
    }

    private fun transcribe(accountId: String, file: JsonObject): JsonObject {
        val minutes = JsonObject().apply {
            addProperty("minutesId", "m" + ids.incrementAndGet())
            addProperty("fileId", file.str("fileId"))
            addProperty("accountId", accountId)
            addProperty("state", RecordingStore.TRANSCRIBING)
        }
        file.add("minutes", minutes)
        val name = file.str("fileName")
        val duration = file.get("duration")?.takeIf { !it.isJsonNull }?.asLong ?: 0L
        val task = RecordingStore.Task(minutes.str("minutesId"), name, RecordingStore.TRANSCRIBING, duration, audio = objects[file.str("fileId")])
        RecordingStore.put(accountId, task)
        ready(task, name, { file.get("fileSize")?.asLong ?: 0L }) {
            synchronized(account(accountId)) {
                minutes.addProperty("state", RecordingStore.READY)
                file.addProperty("updateTime", System.currentTimeMillis())
                push(accountId, "synca", DEVICE_EVENTS, DeviceEventPushModel().apply {
                    event("FILE_EVENT")
                    fileEventDTO = FileEventDTO().apply { subType = "FILE_UPDATED"; files = listOf(gson.fromJson(file, FileDTO::class.java)); minutesChange = true }
                })
            }
        }
        return minutes
    }

    private fun ready(task: RecordingStore.Task, name: String, size: () -> Long, done: () -> Unit = {}) = timer.schedule({
        val text = "$name, ${size()} bytes"
        task.transcript = listOf(RecordingStore.Line(null, 0, task.durationMs, text))
        task.summaryMd = "# $name\n\n$text\n"
        task.status = RecordingStore.READY
        done()
    }, transcribeDelayMs, TimeUnit.MILLISECONDS)

    // A sync push to the account's open sockets: an LWP request on /s/<topic> carrying a JSON SyncPushModel ("dt" j) whose
    // package lies outside the sequence (no seq or pts, so the client hands it on without a diff), with one item of the
    // given object type packed by the IDL codec; the client's answer carries no "lwp" and is dropped by onFrame.
    private fun push(accountId: String, topic: String, objectType: Int, item: Any) {
        val packed = Encoder().apply { writeObject(item) }.buffer.toByteArray()
        val frame = JsonObject().apply {
            addProperty("lwp", "/s/$topic")
            add("headers", JsonObject().apply { addProperty("dt", "j"); addProperty("mid", "${ids.incrementAndGet()} 0") })
            add("body", JsonObject().apply {
                add("syncPushPackage", JsonObject().apply {
                    listOf("startSeq", "endSeq", "maxPts", "maxHighPts").forEach { addProperty(it, 0) }
                    addProperty("timestamp", System.currentTimeMillis())
                    add("data", JsonArray().apply {
                        add(JsonObject().apply { addProperty("objectType", objectType); addProperty("data", Base64.getEncoder().encodeToString(packed)) })
                    })
                })
            })
        }.toString()
        sockets.filterValues { it == accountId }.keys.forEach { it.send(frame) }
    }

    private fun DeviceEventPushModel.event(type: String) {
        eventType = type
        eventTime = System.currentTimeMillis()
        eventId = "e" + ids.incrementAndGet()
    }

    private fun uploaded(accountId: String, fileId: String, bytes: ByteArray) {
        synchronized(account(accountId)) { file(account(accountId), fileId).addProperty("fileSize", bytes.size.toLong()) }
        RecordingStore.tasks(accountId).filter { it.taskUuid == account(accountId).files[fileId]?.getAsJsonObject("minutes")?.str("minutesId") }
            .forEach { it.audio = bytes }
    }

    private fun upload(ex: HttpExchange) {
        val key = ex.requestURI.path.substringAfterLast('/')
        val target = uploads[key]
        if (ex.requestMethod == "GET" && target == null && objects.containsKey(key)) {
            val bytes = objects.getValue(key)
            ex.sendResponseHeaders(200, bytes.size.toLong())
            return ex.responseBody.use { it.write(bytes) }
        }
        if (ex.requestMethod != "PUT" || target == null) return ex.sendResponseHeaders(404, -1).also { ex.close() }
        val token = ex.requestHeaders.getFirst("x-amz-security-token") ?: ex.requestHeaders.getFirst("x-oss-security-token")
        if (token != target.securityToken) return ex.sendResponseHeaders(403, -1).also { ex.close() }
        val bytes = ex.requestBody.readBytes()
        objects[key] = bytes
        target.stored(bytes)
        ex.responseHeaders.add("ETag", "\"${bytes.size}\"")
        ex.sendResponseHeaders(200, -1)
        ex.close()
    }

    private fun download(ex: HttpExchange) {
        val file = firmware[ex.requestURI.path.substringAfterLast('/')]?.takeIf { it.isFile }
        if (file == null) return ex.sendResponseHeaders(404, -1).also { ex.close() }
        ex.sendResponseHeaders(200, file.length())
        ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
    }

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    companion object {
        private const val PASSWORD = "demo-cloud"
        private const val KEEP_ALIVE_SECONDS = 30
        private const val DEVICE_EVENTS = 770000
        private const val AGENT_EVENTS = 770002
        private val gson = Gson()
        private const val VOICE_PRINT_TEXT = "Please read this sentence aloud at your usual pace so that your voice can be recognised."

        @Volatile
        private var shared: CloudServer? = null

        @JvmStatic
        @Synchronized
        fun shared(): CloudServer = shared ?: CloudServer().start(Integer.getInteger("demo.cloud.port", 0)).also { shared = it }

        // The loopback certificate is made once with the JDK's keytool; this process trusts it, other clients pass it as javax.net.ssl.trustStore.
        private fun sslContext(): SSLContext {
            val store = File(System.getProperty("demo.cloud.keystore", File(System.getProperty("java.io.tmpdir"), "demo-cloud.p12").path))
            if (!store.exists()) {
                val made = File(store.path + "." + UUID.randomUUID())
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", made.path, "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start()
                process.inputStream.readBytes()
                check(process.waitFor() == 0) { "keytool failed" }
                runCatching { java.nio.file.Files.move(made.toPath(), store.toPath()) }.onFailure { made.delete() }
            }
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                System.setProperty("javax.net.ssl.trustStore", store.path)
                System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
            }
            val keyStore = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD.toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
