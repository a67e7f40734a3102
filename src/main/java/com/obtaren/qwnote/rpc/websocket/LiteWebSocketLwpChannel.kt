/*
 * Carries RPC requests and server pushes as JSON text frames over one OkHttp WebSocket, and
 * authenticates each new socket with a /reg request before other traffic is sent. Public entry
 * points post their work to a single worker HandlerThread, and socket listener callbacks post back
 * there too, dropping events from any socket that is no longer current; user callbacks run on
 * mainHandler. Each outgoing request becomes a PendingRequest keyed by a numeric mid. A reply with
 * the same mid completes it, while a timeout, disconnect or auth failure fails it. Token refreshes
 * are tagged with tokenGeneration so that late answers from a superseded refresh are ignored, and
 * server time is kept as a wall-clock sample plus an elapsedRealtime base.
 */
package com.obtaren.qwnote.rpc.websocket

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.base.utils.QNStatOperation
import com.obtaren.qwnote.rpc.LitePushMessage
import com.obtaren.qwnote.rpc.LiteRpcCallback
import com.obtaren.qwnote.rpc.LiteRpcChannel
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.LiteRpcLogRedactor
import com.obtaren.qwnote.rpc.LiteRpcRequest
import com.obtaren.qwnote.rpc.LiteRpcRequestResult
import com.obtaren.qwnote.rpc.LiteRpcResponse
import com.obtaren.qwnote.rpc.LiteRpcToken
import com.obtaren.qwnote.rpc.LiteRpcTokenProvider
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.LiteSyncHandler
import com.obtaren.qwnote.rpc.QNHttpRPC
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONException
import org.json.JSONObject
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * WebSocket JSON transport speaking the LWP protocol.
 */
class LiteWebSocketLwpChannel(
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    initialToken: LiteRpcToken? = null,
    private val localRequestErrorMessage: String,
    private val requestResultReporter: (LiteRpcRequestResult) -> Unit = {},
    private val connectionStateReporter: (LiteRpcConnectionState) -> Unit = {},
) : LiteRpcChannel {
    // Set only by initialize on the worker thread. The heartbeat, connect and request paths read
    // config and tokenProvider, so initialize must run before any of them.
    private lateinit var tokenProvider: LiteRpcTokenProvider
    private lateinit var config: LiteRpcConfig
    private var token: LiteRpcToken? = initialToken
    // Listener callbacks compare their socket against this field by identity. Nulling or replacing
    // it makes every later event from the old socket a no-op.
    private var socket: WebSocket? = null

    // WebSocket client with no read timeout, so OkHttp never closes an idle long-lived socket; the
    // heartbeat keeps traffic flowing instead.
    private val okHttpClient = buildHttpClient()
    // Separate client used only for the HEAD server-time sync. Unlike the socket client, it has a
    // 10 second read timeout.
    private val rpcClient = QNHttpRPC(
        OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(SERVER_TIME_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    )
    // Keyed by mid. Whichever of reply, timeout, send failure or failAllPending removes an entry
    // first completes it; remove() then returns null for the others, so each request finishes
    // once.
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()
    // One handler per key, where the key is a push uri or "*" for all pushes. Adding a second
    // handler under the same key replaces the first.
    private val syncHandlers = ConcurrentHashMap<String, LiteSyncHandler>()
    // Mids start just above the wall-clock millis at construction and rise by one per request.
    private val idGenerator = AtomicLong(System.currentTimeMillis())
    private val serviceProxy = LiteRpcServiceProxy(::request)
    // Guards connecting and authenticated, which are checked and flipped together when deciding
    // whether to start, join or skip a connection attempt.
    private val stateLock = Any()
    // Holds the onReady/onFailed pairs of callers waiting for authentication. succeed releases
    // them after /reg returns 200; fail rejects them on any failure path.
    private val authQueue = PendingAuthRequestQueue()
    // Nearly all state changes happen on this one thread, which is why most fields are read and
    // written without locking.
    private val workerThread = HandlerThread("LiteWsLwp").also { it.start() }
    private val workerHandler = Handler(workerThread.looper)
    private var connecting = false
    private var authenticated = false
    private var authenticatedUserAgent = ""
    // Bumped on every token refresh request and on every disconnect or connection loss. A refresh
    // callback carrying an older value is discarded.
    private var tokenGeneration = 0L
    // Started when a connection attempt begins and finished once: with true on /reg success, or
    // with false on cancel, loss or auth failure. It is then cleared.
    private var statOperation: QNStatOperation? = null

    // Written together with serverTimeElapsedBase. Both are volatile because currentServerTime may
    // be called from any thread.
    @Volatile
    private var serverTimeMillis = 0L

    @Volatile
    private var serverTimeElapsedBase = 0L
    // Sends a "/!" request every heartbeatIntervalMs by reposting itself. It stops when it finds
    // authenticated false or when disconnect or connection loss removes it; a heartbeat failure is
    // only logged and never triggers a reconnect.
    private val heartbeatTask = object : Runnable {
        override fun run() {
            if (!authenticated) {
                return
            }
            sendPending(createPendingRequest(HEARTBEAT_URI, emptyMap(), null, config.requestTimeoutMs, object : LiteRpcCallback {
                override fun onSuccess(response: LiteRpcResponse) {
                    LiteRpcLog.i(TAG, "[heartbeat] code=${response.code}")
                }

                override fun onFailure(code: Int, message: String) {
                    LiteRpcLog.w(TAG, "[heartbeat] failed code=$code message=$message")
                }
            }))
            workerHandler.postDelayed(this, config.heartbeatIntervalMs)
        }
    }
    private val reconnectTask = Runnable { scheduleReconnectBody() }

    // Fails in-flight requests with ERR_DISCONNECTED first, so their callers hear about it now
    // rather than at their timeout. It then tears down the socket and starts a fresh attempt.
    private fun scheduleReconnectBody() {
        failAllPending(ERR_DISCONNECTED, "WebSocket LWP reconnecting")
        disconnect()
        connect()
    }

    // Any delayed reconnect is cancelled so it cannot run against the new config. A full
    // disconnect then connect follows.
    override fun initialize(context: Context, config: LiteRpcConfig, tokenProvider: LiteRpcTokenProvider) {
        workerHandler.post {
            this.config = config
            this.tokenProvider = tokenProvider
            workerHandler.removeCallbacks(reconnectTask)
            disconnect()
            connect()
        }
    }

    // A null token fails every waiter and leaves the channel disconnected. A non-null token drops
    // the current socket and connects again with the new credentials.
    override fun updateToken(token: LiteRpcToken?) {
        workerHandler.post {
            this.token = token
            workerHandler.removeCallbacks(reconnectTask)
            if (token == null) {
                failAllPending(ERR_DISCONNECTED, "WebSocket LWP credentials cleared")
            }
            disconnect()
            if (token != null) {
                connect()
            }
        }
    }

    // A missing or non-positive timeoutMs falls back to the config value, so timeoutMs = 0 uses
    // config.requestTimeoutMs. The frame and mid are built now; the frame is sent at once when
    // already authenticated, or queued in authQueue until /reg succeeds.
    override fun request(request: LiteRpcRequest, callback: LiteRpcCallback) {
        workerHandler.post {
            val payload = LiteRpcJson.parseBody(request.payload)
            val timeout = request.timeoutMs?.takeIf { it > 0 } ?: config.requestTimeoutMs
            val pending = createPendingRequest(request.uri, request.headers, payload, timeout, callback)
            connect(
                onReady = { sendPending(pending) },
                onFailed = { code, message -> pending.fail(code, message) },
            )
        }
    }

    // The returned subscription removes whatever handler is under that key at the time, even if a
    // later add replaced this one.
    override fun addSyncHandler(channel: String, handler: LiteSyncHandler): LiteSubscription {
        syncHandlers[channel] = handler
        return LiteSubscription { syncHandlers.remove(channel) }
    }

    // Extrapolates the last server sample with the monotonic clock. Example: a sample of 1_000_000
    // taken at elapsed 5_000, read at elapsed 7_500, gives 1_002_500. A result of 0 means no
    // sample yet.
    override fun currentServerTime(): Long {
        val serverNow = serverTimeMillis
        val elapsedBase = serverTimeElapsedBase
        if (serverNow <= 0L || elapsedBase <= 0L) {
            return 0L
        }
        val elapsedNow = SystemClock.elapsedRealtime()
        val elapsedDelta = elapsedNow - elapsedBase
        return if (elapsedDelta < 0L) 0L else serverNow + elapsedDelta
    }

    override fun <T> getService(serviceClass: Class<T>): T = serviceProxy.create(serviceClass)

    // Drops the connection without scheduling a reconnect. A later resume or request connects
    // again.
    override fun pause() {
        workerHandler.post {
            workerHandler.removeCallbacks(reconnectTask)
            failAllPending(ERR_DISCONNECTED, "WebSocket LWP paused")
            disconnect()
        }
    }

    override fun resume() {
        workerHandler.post {
            connect()
        }
    }

    // Debounced: repeated calls within NETWORK_RECONNECT_DELAY_MS collapse into a single
    // reconnect.
    override fun reconnect() {
        workerHandler.post {
            workerHandler.removeCallbacks(reconnectTask)
            workerHandler.postDelayed(reconnectTask, NETWORK_RECONNECT_DELAY_MS)
        }
    }

    // connect drops an authenticated socket whose user agent differs from QNRuntime.userAgent(),
    // so resuming here picks up a changed user agent.
    override fun refreshCacheHeader() {
        resume()
    }

    // Same teardown as pause, but waiters receive ERR_SHUTDOWN.
    override fun shutdown() {
        workerHandler.post {
            workerHandler.removeCallbacks(reconnectTask)
            failAllPending(ERR_SHUTDOWN, "WebSocket LWP shutdown")
            disconnect()
        }
    }

    // A known server time is returned synchronously on the caller's thread. Otherwise, after a
    // HEAD request to the target host's root, the callback runs on the main thread; an unparsable
    // URL yields 0 synchronously.
    override fun synchronizeServerTime(targetUrl: String, callback: (Long) -> Unit) {
        val currentTime = currentServerTime()
        if (currentTime > 0L) {
            callback(currentTime)
            return
        }
        val targetHttpUrl = HttpUrl.parse(targetUrl)
        if (targetHttpUrl == null) {
            callback(0L)
            return
        }
        val requestUrl = targetHttpUrl
            .newBuilder()
            .encodedPath("/")
            .query(null)
            .fragment(null)
            .build()
        val httpRequest = Request.Builder()
            .url(requestUrl)
            .head()
            .build()
        rpcClient.call(httpRequest, object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LiteRpcLog.w(TAG, "[serverTime] sync failed: ${e.javaClass.simpleName}")
                mainHandler.post { callback(0L) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The numeric server-timestamp header is preferred; the Date header, parsed by
                // parseHttpServerTime, is the fallback. The body is closed so the connection can
                // be released.
                val serverTime = response.header(SERVER_TIMESTAMP_HEADER)?.toLongOrNull()
                    ?: response.header(HTTP_DATE_HEADER)?.let(::parseHttpServerTime)
                response.body()?.close()
                if (serverTime != null) {
                    if (serverTime > 0L) {
                        serverTimeMillis = serverTime
                        serverTimeElapsedBase = SystemClock.elapsedRealtime()
                        LiteRpcLog.d(TAG, "[serverTime] synced")
                    }
                } else {
                    LiteRpcLog.w(TAG, "[serverTime] sync response is missing Date")
                }
                // The callback gets 0 when no usable time arrived and no earlier sample exists.
                mainHandler.post { callback(currentServerTime()) }
            }
        })
    }

    // If already authenticated, onReady runs at once. Otherwise onReady is queued, and only the
    // first caller starts an attempt, because connecting makes later callers just wait in
    // authQueue. The user-agent check runs first, outside the lock.
    private fun connect(onReady: (() -> Unit)? = null, onFailed: ((Int, String) -> Unit)? = null) {
        if (authenticated && socket != null && authenticatedUserAgent != QNRuntime.userAgent()) {
            disconnect()
        }
        synchronized(stateLock) {
            if (authenticated && socket != null) {
                onReady?.invoke()
                return
            }
            onReady?.let { authQueue.add(it, onFailed) }
            if (connecting) {
                return
            }
            connecting = true
        }
        statOperation = QNStatOperation("base", "start_connection")
        connectionStateReporter(LiteRpcConnectionState.CONNECTING)
        val loadedToken = token
        // With no token or a non-wss endpoint, all queued callers fail at once. An empty access
        // token triggers a token fetch before any socket is opened.
        if (loadedToken == null || !loadedToken.endpoint.startsWith("wss://")) {
            onAuthFailed(
                ERR_ENDPOINT_UNAVAILABLE,
                "WebSocket LWP endpoint is unavailable before account login",
            )
        } else if (loadedToken.accessToken.isNotEmpty()) {
            openSocket(loadedToken, retriedAuthentication = false)
        } else {
            // The captured generation lets refreshTokenAndOpenSocket ignore this answer if a
            // disconnect or newer refresh happens first.
            val generation = ++tokenGeneration
            tokenProvider.requestToken(
                refreshTokenAndOpenSocket(generation, "WebSocket LWP token is empty")
            )
        }
    }

    // socket is assigned before any listener event can run on the worker. This is what lets each
    // callback recognise whether it belongs to the current socket.
    private fun openSocket(token: LiteRpcToken, retriedAuthentication: Boolean) {
        LiteRpcLog.i(TAG, "[connect] url=${token.endpoint}")
        val request = Request.Builder()
            .url(token.endpoint)
            .build()
        socket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                workerHandler.post {
                    if (socket !== webSocket) return@post
                    LiteRpcLog.i(TAG, "[connect] opened code=${response.code()}")
                    // The handshake response is a free server-time sample, so the clock is synced
                    // before /reg.
                    val serverTime = response.header(SERVER_TIMESTAMP_HEADER)?.toLongOrNull()
                        ?: response.header(HTTP_DATE_HEADER)?.let(::parseHttpServerTime)
                    if (serverTime != null && serverTime > 0L) {
                        serverTimeMillis = serverTime
                        serverTimeElapsedBase = SystemClock.elapsedRealtime()
                        LiteRpcLog.d(TAG, "[serverTime] synced")
                    }
                    // retriedAuthentication travels with /reg so that a 401 refreshes the token at
                    // most once per attempt.
                    sendRegBody(webSocket, token.accessToken, retriedAuthentication)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                workerHandler.post {
                    if (socket !== webSocket) return@post
                    val json = try {
                        JSONObject(text)
                    } catch (_: JSONException) {
                        LiteRpcLog.w(TAG, "[receive] invalid json")
                        return@post
                    }
                    when {
                        json.has("code") && json.has("headers") -> onResponse(json)
                        json.has("lwp") && json.has("headers") -> {
                            val uri = json.optString("lwp")
                            val headers = json.optJSONObject("headers")
                            val message = LitePushMessage(
                                uri = uri,
                                payload = LiteRpcJson.bodyToBytes(json.opt("body")),
                                headers = LiteRpcJson.headersToMap(headers),
                            )
                            // A linked set calls a handler registered under both the exact uri and
                            // "*" only once, with the exact-uri handler first.
                            val matchedHandlers = linkedSetOf<LiteSyncHandler>()
                            syncHandlers[uri]?.let(matchedHandlers::add)
                            syncHandlers[WILDCARD_SUBSCRIPTION]?.let(matchedHandlers::add)
                            LiteRpcLog.i(TAG, "[push] uri=$uri handlers=${matchedHandlers.size} bytes=${message.payload.size}")
                            matchedHandlers.forEach { it.onSync(message) }
                            // The push is acknowledged with code 200, echoing its headers, only
                            // after all handlers have returned.
                            socket?.send(JSONObject()
                                .put("code", STATUS_OK)
                                .put("headers", headers ?: JSONObject())
                                .toString())
                        }
                    }
                }
            }

            // Echoing the close completes the close handshake, after which onClosed fires.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                workerHandler.post {
                    if (socket !== webSocket) return@post
                    LiteRpcLog.w(TAG, "[connect] closed code=$code reason=$reason")
                    // onConnectionLost does not reconnect. A new socket is opened only by a later
                    // connect, for example from request, resume or reconnect.
                    onConnectionLost("WebSocket LWP closed: $reason")
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                workerHandler.post {
                    if (socket !== webSocket) return@post
                    LiteRpcLog.e(
                        TAG,
                        "[connect] failure code=${response?.code()} error=${t.javaClass.simpleName} message=${t.message}",
                    )
                    onConnectionLost(t.message ?: "WebSocket LWP connect failed")
                }
            }
        })
    }

    // Any empty registration field fails the attempt before sending. After that, a 200 marks the
    // channel ready, the first 401 refreshes the token and retries, and any other result fails the
    // attempt.
    private fun sendRegBody(webSocket: WebSocket, accessToken: String, retriedAuthentication: Boolean) {
        val deviceId = QNRuntime.deviceId()
        val userAgent = QNRuntime.userAgent()
        val appKey = QNRuntime.lwpAppKey
        val missingField = findMissingRegField(appKey, deviceId, userAgent, accessToken)
        if (missingField != null) {
            onAuthFailed(ERR_REG_PARAM_EMPTY, "WebSocket LWP /reg parameter is empty: $missingField")
            return
        }
        // /reg goes through the normal PendingRequest path, so it gets a mid, a timeout and result
        // reporting like any request.
        val pending = createPendingRequest(
            REG_URI,
            buildRegHeaders(appKey, deviceId, userAgent, accessToken),
            null,
            config.requestTimeoutMs,
            object : LiteRpcCallback {
                override fun onSuccess(response: LiteRpcResponse) {
                    // PendingRequest delivers results on the main thread, so they are posted back
                    // to the worker. The identity check drops results for a socket replaced in the
                    // meantime.
                    workerHandler.post {
                        if (socket !== webSocket) return@post
                        if (response.code == STATUS_OK) {
                            statOperation?.finish(true, "")
                            statOperation = null
                            synchronized(stateLock) {
                                connecting = false
                                authenticated = true
                            }
                            authenticatedUserAgent = userAgent
                            LiteRpcLog.i(TAG, "[auth] success")
                            connectionStateReporter(LiteRpcConnectionState.READY)
                            // Waiters are released only after authenticated is set, so a nested
                            // connect from their onReady goes straight to sending.
                            authQueue.succeed()
                            workerHandler.removeCallbacks(heartbeatTask)
                            workerHandler.postDelayed(heartbeatTask, config.heartbeatIntervalMs)
                        } else if (response.code == STATUS_UNAUTHORIZED && !retriedAuthentication) {
                            LiteRpcLog.i(TAG, "[auth] /reg unauthorized, refreshing token and retrying once")
                            // socket is nulled before the close so this socket's onClosed is
                            // ignored and does not fail the queued waiters. connecting stays true
                            // so new requests queue instead of starting another attempt.
                            socket = null
                            webSocket.close(CLOSE_NORMAL, "refresh token")
                            synchronized(stateLock) {
                                connecting = true
                                authenticated = false
                            }
                            val generation = ++tokenGeneration
                            tokenProvider.requestToken(
                                refreshTokenAndOpenSocket(generation, "WebSocket LWP token refresh failed")
                            )
                        } else {
                            onAuthFailed(response.code, "WebSocket LWP /reg failed: ${response.message.orEmpty()}")
                        }
                    }
                }

                override fun onFailure(code: Int, message: String) {
                    workerHandler.post {
                        if (socket !== webSocket) return@post
                        onAuthFailed(code, message)
                    }
                }
            },
        )
        sendPending(pending)
    }

    // The callback acts only if no newer refresh or disconnect occurred and the attempt is still
    // connecting and unauthenticated. It opens with retriedAuthentication = true, so a second 401
    // is final.
    private fun refreshTokenAndOpenSocket(
        generation: Long,
        emptyTokenMessage: String,
    ): QNCallback<LiteRpcToken> = object : QNCallback<LiteRpcToken> {
        override fun onSuccess(data: LiteRpcToken) {
            workerHandler.post {
                if (generation != tokenGeneration || !connecting || authenticated) return@post
                if (data.accessToken.isEmpty()) {
                    onAuthFailed(ERR_TOKEN_EMPTY, emptyTokenMessage)
                } else if (!data.endpoint.startsWith("wss://")) {
                    onAuthFailed(
                        ERR_ENDPOINT_UNAVAILABLE,
                        "WebSocket LWP refreshed endpoint is invalid",
                    )
                } else {
                    token = data
                    openSocket(data, retriedAuthentication = true)
                }
            }
        }

        override fun onException(error: QNError) {
            workerHandler.post {
                if (generation == tokenGeneration && connecting && !authenticated) {
                    LiteRpcLog.w(TAG, "account token refresh failed, code=${error.code}")
                    onAuthFailed(ERR_TOKEN_EMPTY, emptyTokenMessage)
                }
            }
        }
    }

    // server-timestamp is matched case-insensitively here. The mid header has the form "<id> 0",
    // so "42 0" yields key "42"; a reply with an unknown mid still updates the clock but is
    // otherwise dropped.
    private fun onResponse(json: JSONObject) {
        val headers = json.optJSONObject("headers")
        LiteRpcJson.headersToMap(headers)
            .entries
            .firstOrNull { it.key.equals(SERVER_TIMESTAMP_HEADER, ignoreCase = true) }
            ?.value
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
            ?.let {
                serverTimeMillis = it
                serverTimeElapsedBase = SystemClock.elapsedRealtime()
                LiteRpcLog.d(TAG, "[serverTime] synced")
            }
        val mid = headers?.optString("mid").orEmpty().split(" ").firstOrNull().orEmpty()
        val pending = pendingRequests.remove(mid) ?: return
        workerHandler.removeCallbacks(pending.timeoutTask)
        val response = LiteRpcResponse(
            code = json.optInt("code", ERR_UNKNOWN),
            payload = LiteRpcJson.bodyToBytes(json.opt("body")),
            headers = LiteRpcJson.headersToMap(headers),
            message = json.optString("message").takeIf { it.isNotEmpty() },
        )
        // A business error overrides the transport code and message. A reply without one reaches
        // onSuccess even when its code is not 2xx, so callers must check response.code themselves.
        val businessError = response.businessError()
        val effectiveCode = businessError?.code?.toInt() ?: response.code
        val effectiveMessage = businessError?.reason ?: response.message.orEmpty()
        val success = response.code in STATUS_SUCCESS_RANGE && businessError == null
        // Payloads of login-service calls are never logged, even in DEBUG.
        val redactedPayload = when {
            pending.uri.startsWith(LOGIN_SERVICE_URI_PREFIX) -> REDACTED_PAYLOAD
            else -> LiteRpcLogRedactor.redactBody(response.bodyText())
        }
        val responseLog = when {
            pending.uri == HEARTBEAT_URI && success ->
                "[response] uri=${pending.uri} mid=$mid code=${response.code}"
            QNRuntime.runningMode == QNRuntime.RunningMode.DEBUG ->
                "[response] uri=${pending.uri} mid=$mid code=$effectiveCode message=$effectiveMessage payload=$redactedPayload"
            else -> "[response] uri=${pending.uri} mid=$mid code=$effectiveCode message=$effectiveMessage"
        }
        if (success) {
            LiteRpcLog.i(TAG, responseLog)
        } else {
            LiteRpcLog.w(TAG, responseLog)
        }
        val result = LiteRpcRequestResult(
            url = pending.uri,
            mid = mid,
            isSuccess = success,
            code = effectiveCode,
            message = if (success) "" else effectiveMessage,
            payload = if (success) "" else response.bodyText(),
            roundTripTimeMs = SystemClock.elapsedRealtime() - pending.sentAtMillis,
        )
        requestResultReporter(result)
        mainHandler.post {
            if (businessError != null) {
                pending.callback.onFailure(effectiveCode, effectiveMessage)
            } else {
                pending.callback.onSuccess(response)
            }
        }
        // After delivery, shouldRecoverAuthenticatedConnection decides whether this reply calls
        // for re-authentication. The recheck under stateLock lets only one reply start that
        // recovery.
        if (!shouldRecoverAuthenticatedConnection(
                responseCode = response.code,
                authed = authenticated,
                connecting = connecting,
                hasSocket = socket != null,
            )
        ) {
            return
        }
        val refreshingSocket = synchronized(stateLock) {
            val connectedSocket = socket ?: return@synchronized null
            if (!authenticated || connecting) return@synchronized null
            connecting = true
            authenticated = false
            connectedSocket
        } ?: return
        LiteRpcLog.i(
            TAG,
            "[auth] refreshing authenticated connection reason=authenticated request returned $STATUS_UNAUTHORIZED",
        )
        statOperation = QNStatOperation("base", "start_connection")
        connectionStateReporter(LiteRpcConnectionState.CONNECTING)
        workerHandler.removeCallbacks(heartbeatTask)
        // The socket is nulled before closing so its onClosed is ignored. failAllPending then
        // fails in-flight requests and queued waiters alike.
        socket = null
        authenticatedUserAgent = ""
        refreshingSocket.close(CLOSE_NORMAL, "refresh token")
        failAllPending(ERR_DISCONNECTED, "WebSocket LWP refreshing authentication")
        val generation = ++tokenGeneration
        tokenProvider.requestToken(
            refreshTokenAndOpenSocket(generation, "WebSocket LWP token refresh failed")
        )
    }

    // Builds {"lwp": uri, "headers": {..., "mid": "<id> 0"}, "body": payload}, leaving body out
    // when payload is null. A caller header named mid is overwritten. The payload is logged only
    // in DEBUG and never for heartbeats, and the size is counted in UTF-8 bytes.
    private fun createPendingRequest(
        uri: String,
        headers: Map<String, String>,
        payload: Any?,
        timeoutMs: Long,
        callback: LiteRpcCallback,
    ): PendingRequest {
        val mid = idGenerator.incrementAndGet().toString()
        val headerJson = LiteRpcJson.mapToJson(headers)
            .put("mid", "$mid 0")
        val json = JSONObject()
            .put("lwp", uri)
            .put("headers", headerJson)
        if (payload != null) {
            json.put("body", payload)
        }
        val redactedPayload = when {
            uri.startsWith(LOGIN_SERVICE_URI_PREFIX) -> REDACTED_PAYLOAD
            else -> LiteRpcLogRedactor.redactBody(payload)
        }
        val text = json.toString()
        val requestBytes = text.toByteArray(Charsets.UTF_8).size
        val requestLog = when {
            uri == HEARTBEAT_URI || QNRuntime.runningMode != QNRuntime.RunningMode.DEBUG ->
                "[request] uri=$uri mid=$mid bytes=$requestBytes"
            else -> "[request] uri=$uri mid=$mid bytes=$requestBytes payload=$redactedPayload"
        }
        LiteRpcLog.i(TAG, requestLog)
        return PendingRequest(
            mid = mid,
            uri = uri,
            callback = callback,
            text = text,
            timeoutMs = timeoutMs,
        )
    }

    // The entry is registered and its timeout armed before sending, so even an immediate reply
    // finds it. OkHttp's send returns false when the socket is closing, closed or its outgoing
    // queue is full; that case fails the request at once.
    private fun sendPending(pending: PendingRequest) {
        val currentSocket = socket
        if (currentSocket == null) {
            pending.fail(ERR_NOT_CONNECTED, "WebSocket LWP is not connected")
            return
        }
        pendingRequests[pending.mid] = pending
        workerHandler.postDelayed(pending.timeoutTask, pending.timeoutMs)
        if (!currentSocket.send(pending.text)) {
            workerHandler.removeCallbacks(pending.timeoutTask)
            pendingRequests.remove(pending.mid)?.fail(
                ERR_SEND_FAILED,
                "WebSocket LWP send failed: ${pending.uri}",
            )
        }
    }

    // Bumping tokenGeneration invalidates any refresh in flight. This does not fail
    // pendingRequests or authQueue, so callers that need that call failAllPending or
    // authQueue.fail first; DISCONNECTED is reported on every call.
    private fun disconnect() {
        statOperation?.finish(false, "cancelled")
        statOperation = null
        workerHandler.removeCallbacks(heartbeatTask)
        tokenGeneration += 1
        socket?.close(CLOSE_NORMAL, "close")
        socket = null
        authenticatedUserAgent = ""
        synchronized(stateLock) {
            connecting = false
            authenticated = false
        }
        connectionStateReporter(LiteRpcConnectionState.DISCONNECTED)
    }

    // Unlike disconnect, this keeps the socket reference and does not close it, because the socket
    // has already closed or failed.
    private fun onConnectionLost(message: String) {
        statOperation?.finish(false, ERR_DISCONNECTED.toString())
        statOperation = null
        synchronized(stateLock) {
            connecting = false
            authenticated = false
        }
        connectionStateReporter(LiteRpcConnectionState.DISCONNECTED)
        workerHandler.removeCallbacks(heartbeatTask)
        tokenGeneration += 1
        failAllPending(ERR_DISCONNECTED, message)
    }

    // Queued waiters are failed before disconnect. disconnect resets the flags again and reports
    // DISCONNECTED.
    private fun onAuthFailed(code: Int, message: String) {
        statOperation?.finish(false, code.toString())
        statOperation = null
        LiteRpcLog.e(TAG, "[auth] failed code=$code message=$message")
        synchronized(stateLock) {
            connecting = false
            authenticated = false
        }
        authQueue.fail(code, message)
        disconnect()
    }

    // The queued waiters are failed as well, then the map is cleared; each failure posts its
    // callback to the main thread.
    private fun failAllPending(code: Int, message: String) {
        authQueue.fail(code, message)
        pendingRequests.values.forEach {
            workerHandler.removeCallbacks(it.timeoutTask)
            it.fail(code, message)
        }
        pendingRequests.clear()
    }

    private inner class PendingRequest(
        val mid: String,
        val uri: String,
        val callback: LiteRpcCallback,
        val text: String,
        val timeoutMs: Long,
    ) {
        /**
         * Taken at creation, not at send, so durationMs includes any time spent waiting for
         * authentication.
         */
        val sentAtMillis = SystemClock.elapsedRealtime()

        val timeoutTask = Runnable {
            pendingRequests.remove(mid)?.fail(ERR_TIMEOUT, "WebSocket LWP request timeout: $uri")
        }

        /**
         * Callers receive localRequestErrorMessage rather than the internal message, which is only
         * logged.
         */
        fun fail(code: Int, message: String) {
            LiteRpcLog.w(TAG, "[response] uri=$uri mid=$mid code=$code message=$message payload=")
            requestResultReporter(
                LiteRpcRequestResult(
                    url = uri,
                    mid = mid,
                    isSuccess = false,
                    code = code,
                    message = localRequestErrorMessage,
                    roundTripTimeMs = SystemClock.elapsedRealtime() - sentAtMillis,
                )
            )
            mainHandler.post { callback.onFailure(code, localRequestErrorMessage) }
        }
    }

    companion object {
        private const val TAG = "LiteWsLWP"
        private const val CONNECT_TIMEOUT_SECONDS = 10L
        private const val CLOSE_NORMAL = 1000
        private const val HEARTBEAT_URI = "/!"
        private const val WILDCARD_SUBSCRIPTION = "*"
        private const val NETWORK_RECONNECT_DELAY_MS = 300L
        private const val SERVER_TIME_TIMEOUT_SECONDS = 10L
        /**
         * A reply counts as success only with a code in this range and no business error.
         */
        private val STATUS_SUCCESS_RANGE = 200..299
        private const val STATUS_OK = 200
        private const val STATUS_UNAUTHORIZED = 401
        private const val REG_URI = "/reg"
        private const val LOGIN_SERVICE_URI_PREFIX = "/r/Adaptor/LoginI/"
        private const val REDACTED_PAYLOAD = "<redacted>"
        private const val HTTP_DATE_HEADER = "Date"
        /**
         * The negative local codes keep channel failures apart from codes returned by the server.
         */
        private const val ERR_NOT_CONNECTED = -4100
        private const val ERR_SEND_FAILED = -4101
        private const val ERR_TIMEOUT = -4102
        private const val ERR_DISCONNECTED = -4103
        private const val ERR_TOKEN_EMPTY = -4104
        private const val ERR_SHUTDOWN = -4105
        private const val ERR_REG_PARAM_EMPTY = -4106
        private const val ERR_ENDPOINT_UNAVAILABLE = -4107
        private const val ERR_UNKNOWN = -4199

        /**
         * A read timeout of 0 means no read timeout at all.
         */
        private fun buildHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build()
        }

        /**
         * The value is parsed as a Long and stored directly as serverTimeMillis. Non-numeric or
         * non-positive values are ignored.
         */
        private const val SERVER_TIMESTAMP_HEADER = "server-timestamp"
    }
}

/*
 * Helpers for the LWP WebSocket channel. They build the registration header map, name the first
 * blank registration field, read an HTTP date header, and decide when a 401 should start recovery
 * of an authenticated connection.
 */

/**
 * A linked map keeps the header order app-key, did, ua, token.
 */
internal fun buildRegHeaders(
    appKey: String,
    deviceId: String,
    userAgent: String,
    token: String
): Map<String, String> = linkedMapOf(
    "app-key" to appKey,
    "did" to deviceId,
    "ua" to userAgent,
    "token" to token
)

internal fun findMissingRegField(
    appKey: String,
    deviceId: String,
    userAgent: String,
    token: String
): String? {
    // Fields are checked in header order and only the first blank one is named; whitespace-only
    // values count as blank.
    return when {
        appKey.isBlank() -> "app-key"
        deviceId.isBlank() -> "did"
        userAgent.isBlank() -> "ua"
        token.isBlank() -> "token"
        else -> null
    }
}

internal fun parseHttpServerTime(value: String): Long? {
    val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("GMT")
    }
    val position = ParsePosition(0)
    val parsed = formatter.parse(value, position) ?: return null
    // Non-lenient parsing plus this index check rejects out-of-range fields and trailing text,
    // returning null instead of a partial result.
    return parsed.time.takeIf { position.index == value.length }
}

/**
 * Recovery is wanted only for a 401 on a socket that is already authenticated and not mid-connect.
 */
internal fun shouldRecoverAuthenticatedConnection(
    responseCode: Int,
    authed: Boolean,
    connecting: Boolean,
    hasSocket: Boolean
): Boolean = responseCode == 401 && authed && !connecting && hasSocket
