/*
 * Wraps a JSON-over-HTTP backend: each public call builds a path and a JSONObject body, sends it
 * through getJson or postJson, and maps the reply into model objects. Both helpers read the base
 * URL and token from the injected providers on every request, so a change in either takes effect
 * without rebuilding the client. readResponse turns any non-2xx status into a RuntimeException.
 * Logout and the device record calls swallow all failures through runCatching, while the other
 * network calls let IOException, JSONException and RuntimeException reach the caller.
 */
package com.demo.a1direct

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?
) {

    // ── Login ─────────────────────────────────────────────────────────────────

    @Throws(IOException::class, JSONException::class)
    fun login(phone: String, password: String): UserProfile {
        // Sent without a token because the caller has none yet. getString on token, uid, phone,
        // name and label throws JSONException if any is missing, while the optional fields fall
        // back to empty or false.
        val resp = postJson("/api/auth/login", JSONObject().put("phone", phone).put("password", password), auth = false)
        return UserProfile(
            resp.getString("token"),
            resp.getString("uid"),
            resp.getString("phone"),
            resp.getString("name"),
            resp.getString("label"),
            resp.optString("role", ""),
            resp.optString("", ""),
            resp.optString("storeName", ""),
            resp.optBoolean("isAdmin", false),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun changePassword(oldPassword: String, newPassword: String): String {
        val resp = postJson("/api/auth/change-password",
            JSONObject().put("oldPassword", oldPassword).put("newPassword", newPassword), auth = true)
        // A 2xx reply without a message field yields the default success text.
        return resp.optString("message", "密码修改成功")
    }

    fun logout() {
        // Failures are discarded, including network errors and non-2xx replies, so logout never
        // throws.
        runCatching { postJson("/api/auth/logout", JSONObject(), auth = true) }
    }

    // ── SDK Credential ────────────────────────────────────────────────────────

    @Throws(IOException::class, JSONException::class)
    fun fetchSdkCredential(appDeviceId: String): SdkCredential {
        val resp = postJson("/api/qwen-note/credential",
            JSONObject().put("deviceId", appDeviceId), auth = true)
        // Accepts the credential either wrapped in a data object or at the top level of the reply.
        val data = resp.optJSONObject("data") ?: resp
        // A missing expiry becomes 0, but the four string fields are required and throw
        // JSONException when absent.
        return SdkCredential(
            data.getString("appKey"),
            data.getString("accountId"),
            data.getString("accessUrl"),
            data.getString("accessToken"),
            data.optLong("accessTokenExpireAt", 0L),
        )
    }

    // ── Device Binding ────────────────────────────────────────────────────────

    fun recordDeviceBinding(sn: String, deviceId: String, deviceType: String, deviceName: String) {
        val body = JSONObject()
            .put("", sn)
            .put("deviceId", deviceId)
            .put("deviceType", deviceType)
            .put("deviceName", deviceName)
        // Best-effort: any error is swallowed, so the caller cannot tell whether the record was
        // stored.
        runCatching { postJson("/api/devices/bind-record", body, auth = true) }
    }

    fun recordDeviceUnbind(deviceId: String) {
        val body = JSONObject().put("deviceId", deviceId)
        runCatching { postJson("/api/devices/unbind-record", body, auth = true) }
    }

    // ── Diagnostics ───────────────────────────────────────────────────────────

    @Throws(IOException::class, JSONException::class)
    fun uploadDiagLogs(appDeviceId: String, deviceModel: String, content: String) {
        val body = JSONObject()
            .put("appDeviceId", appDeviceId)
            .put("deviceModel", deviceModel)
            .put("content", content)
        postJson("/api/diag/logs", body, auth = true)
    }

    // ── Recordings ────────────────────────────────────────────────────────────

    @Throws(IOException::class, JSONException::class)
    fun fetchRecordings(refresh: Boolean = false): List<RecordingItem> {
        val path = if (refresh) "/api/recordings?refresh=1" else "/api/recordings"
        val resp = getJson(path)
        // A reply with no items array yields an empty list rather than an error. An element that
        // is not an object makes getJSONObject throw.
        val arr = resp.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).map { parseRecordingItem(arr.getJSONObject(it)) }
    }

    @Throws(IOException::class, JSONException::class)
    fun fetchRecordingDetail(taskUuid: String): RecordingDetail {
        // The task id is URL-encoded so characters such as / stay inside one path segment.
        val resp = getJson("/api/recordings/${URLEncoder.encode(taskUuid, "UTF-8")}")
        // The same reply object carries the item fields, the transcript and the summary.
        val item = parseRecordingItem(resp)
        val transcript = mutableListOf<TranscriptLine>()
        val tArr = resp.optJSONArray("transcript")
        if (tArr != null) {
            for (i in 0 until tArr.length()) {
                val line = tArr.getJSONObject(i)
                // A missing uuid falls back to the line index, so the third line gets 2. A null or
                // empty speakerName becomes null, and the JSON keys startTime, endTime and
                // paragraph fill the millisecond and text fields.
                transcript += TranscriptLine(
                    uuid        = line.optLong("uuid", i.toLong()),
                    speakerName = if (!line.isNull("speakerName")) line.optString("speakerName").ifEmpty { null } else null,
                    startTimeMs = line.optLong("startTime", 0L),
                    endTimeMs   = line.optLong("endTime", 0L),
                    text        = line.optString("paragraph", ""),
                )
            }
        }
        val summaryMd = resp.optString("summaryMd", "")
        return RecordingDetail(item = item, transcript = transcript, summaryMd = summaryMd)
    }

    fun fullAudioUrl(relativePath: String?): String? {
        // Null or empty input yields null. Values starting with http, which includes https, count
        // as absolute and are returned unchanged.
        if (relativePath.isNullOrEmpty()) return null
        if (relativePath.startsWith("http")) return relativePath
        // Relative paths are appended directly to the base URL, so a base B and the path /a.mp3
        // give B/a.mp3.
        return baseUrlProvider().trimEnd(*charArrayOf()) + relativePath
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun parseRecordingItem(obj: JSONObject): RecordingItem {
        // taskUuid is the only required field. The others default to empty, 0 or false, and
        // audioUrl turns a JSON null or an empty string into null.
        return RecordingItem(
            taskUuid      = obj.getString("taskUuid"),
            title         = obj.optString("title", ""),
            status        = obj.optInt("status", 0),
            statusText    = obj.optString("statusText", ""),
            durationMs    = obj.optLong("durationMs", 0L),
            gmtCreate     = obj.optLong("gmtCreate", 0L),
            sn            = if (!obj.isNull("")) obj.optString("").ifEmpty { null } else null,
            hasAudio      = obj.optBoolean("hasAudio", false),
            audioUrl      = if (!obj.isNull("audioUrl")) obj.optString("audioUrl").ifEmpty { null } else null,
        )
    }

    private fun getJson(path: String): JSONObject {
        val url = baseUrlProvider().trimEnd(*charArrayOf()) + path
        // A new connection is opened for each request, with 10 s to connect and 20 s per read.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        // GET always attaches the bearer token when the provider returns one, whereas postJson
        // obeys its auth flag.
        tokenProvider()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return readResponse(conn)
    }

    private fun postJson(path: String, body: JSONObject, auth: Boolean): JSONObject {
        val url = baseUrlProvider().trimEnd(*charArrayOf()) + path
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // With auth false the token is never sent, even if one is available.
        if (auth) tokenProvider()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        conn.doOutput = true
        // toByteArray encodes as UTF-8, which matches the Content-Type header. The stream is
        // closed before the status is read.
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return readResponse(conn)
    }

    private fun readResponse(conn: HttpURLConnection): JSONObject {
        val code = conn.responseCode
        // Non-2xx replies expose their body only through errorStream, which may be null. A missing
        // stream reads as an empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            // Uses the error field of a JSON error body. If the body is not JSON or lacks that
            // field, the message becomes HTTP 500: followed by the body.
            val errMsg = runCatching { JSONObject(body).optString("error") }.getOrNull()
            throw RuntimeException(errMsg?.ifEmpty { null } ?: "HTTP $code: $body")
        }
        // An empty 2xx reply, such as a 204, becomes an empty JSONObject, so callers' opt lookups
        // return their defaults.
        return if (body.isBlank()) JSONObject() else JSONObject(body)
    }
}
