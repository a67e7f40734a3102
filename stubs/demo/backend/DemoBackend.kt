// Stand-in for the demo app's HTTP JSON backend: users, tokens, SDK credentials, device records, diag logs and recordings.
package demo.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class DemoBackend(users: String = System.getProperty("demo.backend.users", "13800000000:123456:Demo")) {

    class User(val phone: String, var password: String, val name: String) {
        val uid = "u$phone"
        val accountId = phone
        val bindRecords = mutableMapOf<String, JsonObject>()
        val diagLogs = mutableListOf<JsonObject>()
    }

    private class HttpError(val code: Int, message: String) : RuntimeException(message)

    val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()
    private lateinit var server: HttpServer

    init {
        users.split(',').filter { it.isNotBlank() }.forEach {
            val (phone, password, name) = (it.split(':') + "").take(3)
            this.users[phone] = User(phone, password, name.ifEmpty { phone })
        }
    }

    val port: Int get() = server.address.port

    fun start(port: Int): DemoBackend {
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/api/") { ex -> handle(ex) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = if (ex.requestMethod == "POST") {
                ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }.let { JsonParser.parseString(it).asJsonObject }
            } else JsonObject()
            if (path == "/api/auth/login") return send(ex, 200, login(body))
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val user = token?.let { sessions[it] } ?: throw HttpError(401, "登录已失效，请重新登录")
            when {
                path == "/api/auth/change-password" -> send(ex, 200, changePassword(user, body))
                path == "/api/auth/logout" -> { sessions.remove(token); send(ex, 200, JsonObject()) }
                path == "/api/qwen-note/credential" -> send(ex, 200, JsonObject().apply { add("data", credential(user)) })
                path == "/api/devices/bind-record" -> {
                    synchronized(user) { user.bindRecords[body.str("deviceId")] = body }
                    send(ex, 200, JsonObject())
                }
                path == "/api/devices/unbind-record" -> {
                    synchronized(user) { user.bindRecords.remove(body.str("deviceId")) }
                    send(ex, 200, JsonObject())
                }
                path == "/api/diag/logs" -> {
                    synchronized(user) { user.diagLogs += body }
                    send(ex, 200, JsonObject())
                }
                path == "/api/recordings" -> send(ex, 200, JsonObject().apply {
                    add("items", JsonArray().apply { RecordingStore.tasks(user.accountId).forEach { add(item(it)) } })
                })
                path.startsWith("/api/recordings/") -> recording(ex, user, path.removePrefix("/api/recordings/"))
                else -> throw HttpError(404, "not found: $path")
            }
        } catch (e: HttpError) {
            send(ex, e.code, JsonObject().apply { addProperty("error", e.message) })
        } catch (e: Exception) {
            send(ex, 400, JsonObject().apply { addProperty("error", e.message ?: e.toString()) })
        }
    }

    private fun login(body: JsonObject): JsonObject {
        val user = users[body.str("phone")]
        if (user == null || user.password != body.str("password")) throw HttpError(401, "手机号或密码错误")
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return JsonObject().apply {
            addProperty("token", token)
            addProperty("uid", user.uid)
            addProperty("phone", user.phone)
            addProperty("name", user.name)
            addProperty("label", user.name)
            addProperty("role", "user")
            addProperty("storeName", "")
            addProperty("isAdmin", false)
        }
    }

    private fun changePassword(user: User, body: JsonObject): JsonObject {
        val newPassword = body.str("newPassword")
        if (user.password != body.str("oldPassword")) throw HttpError(400, "原密码错误")
        if (newPassword.isEmpty()) throw HttpError(400, "新密码不能为空")
        user.password = newPassword
        return JsonObject().apply { addProperty("message", "密码修改成功") }
    }

    private fun credential(user: User): JsonObject {
        val accessToken = UUID.randomUUID().toString()
        RecordingStore.grantAccess(accessToken, user.accountId)
        return JsonObject().apply {
            addProperty("appKey", System.getProperty("demo.backend.appKey", "demo-app-key"))
            addProperty("accountId", user.accountId)
            addProperty("accessUrl", System.getProperty("demo.cloud.url") ?: demo.cloud.CloudServer.shared().url)
            addProperty("accessToken", accessToken)
            addProperty("accessTokenExpireAt", System.currentTimeMillis() + 2 * 3600_000L)
        }
    }

    private fun recording(ex: HttpExchange, user: User, rest: String) {
        val uuid = URLDecoder.decode(rest.removeSuffix("/audio"), "UTF-8")
        val task = RecordingStore.task(user.accountId, uuid) ?: throw HttpError(404, "录音不存在")
        if (rest.endsWith("/audio")) {
            val audio = task.audio ?: throw HttpError(404, "没有音频")
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, audio.size.toLong())
            ex.responseBody.use { it.write(audio) }
            return
        }
        send(ex, 200, item(task).apply {
            add("transcript", JsonArray().apply {
                task.transcript.forEachIndexed { i, l ->
                    add(JsonObject().apply {
                        addProperty("uuid", i)
                        addProperty("speakerName", l.speakerName)
                        addProperty("startTime", l.startTime)
                        addProperty("endTime", l.endTime)
                        addProperty("paragraph", l.paragraph)
                    })
                }
            })
            addProperty("summaryMd", task.summaryMd)
        })
    }

    private fun item(t: RecordingStore.Task) = JsonObject().apply {
        addProperty("taskUuid", t.taskUuid)
        addProperty("title", t.title)
        addProperty("status", t.status)
        addProperty("statusText", if (t.status == RecordingStore.READY) "已完成" else "转写中")
        addProperty("durationMs", t.durationMs)
        addProperty("gmtCreate", t.gmtCreate)
        addProperty("hasAudio", t.audio != null)
        if (t.audio != null) addProperty("audioUrl", "/api/recordings/${t.taskUuid}/audio")
    }

    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun send(ex: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val backend = DemoBackend().start(Integer.getInteger("demo.backend.port", 8080))
            println("Demo backend on http://127.0.0.1:${backend.port}")
            println("Cloud on ${demo.cloud.CloudServer.shared().url}")
        }
    }
}
