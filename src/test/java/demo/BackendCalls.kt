package demo

import demo.backend.DemoBackend
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** Posts JSON to the demo backend on loopback, as the user of token when one is given. */
fun DemoBackend.post(path: String, token: String?, body: String = "{}"): JSONObject {
    val request = Request.Builder().url("http://127.0.0.1:$port$path")
        .post(RequestBody.create(MediaType.parse("application/json"), body))
    token?.let { request.header("Authorization", "Bearer $it") }
    return OkHttpClient().newCall(request.build()).execute().use { JSONObject(it.body()!!.string()) }
}

/** Logs the backend's default user in and fetches its SDK credential (appKey, accountId, accessUrl, accessToken). */
fun DemoBackend.sdkCredential(): JSONObject =
    post("/api/qwen-note/credential", post("/api/auth/login", null, """{"phone":"13800000000","password":"123456"}""").getString("token"))
        .getJSONObject("data")
