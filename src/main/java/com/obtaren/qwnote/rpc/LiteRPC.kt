/*
 * Manages a single process-wide WebSocket RPC connection and routes requests, sync pushes, file
 * uploads and connection state through it. configure() stores the app context and config,
 * registers network and app-lifecycle callbacks and installs the IDL service lookup; after that, a
 * token provider must be installed before updateToken() can open a channel. All mutable connection
 * state (channel, callbacks, subscriptions) is guarded by stateLock. Network and foreground events
 * only pause or reconnect the current channel. tearDown() releases everything except the
 * registered sync handlers, which are re-subscribed when a channel is next created.
 */
package com.obtaren.qwnote.rpc

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.lifecycle.LifecycleMonitor
import com.selrovel.idl.client.ServiceClientFactory
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.device.sdk.bundle.R
import com.obtaren.qwnote.rpc.sync.LiteSyncPushBridge
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploader
import com.obtaren.qwnote.rpc.upload.QwenNoteFileI
import com.obtaren.qwnote.rpc.websocket.LiteRpcServiceProxy
import com.obtaren.qwnote.rpc.websocket.LiteWebSocketLwpChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners and dispatchers are created once per instance and outlive configure()/shutdown()
 * cycles, so subscriptions made through them survive a reconnect.
 */
class LiteRPC {
    private val stateLock = Any()
    /**
     * Handlers registered per sync channel name; kept across tearDown() so they can be re-attached
     * to the next connection.
     */
    private val syncHandlers = ConcurrentHashMap<String, CopyOnWriteArrayList<LiteSyncHandler>>()
    /**
     * At most one live subscription per sync channel name on the current connection, no matter how
     * many handlers share that name.
     */
    private val syncSubscriptions = ConcurrentHashMap<String, LiteSubscription>()
    private val syncPushBridge = LiteSyncPushBridge()

    private var context: Context? = null
    private var config: LiteRpcConfig? = null
    private var tokenProvider: LiteRpcTokenProvider? = null
    private var channel: LiteWebSocketLwpChannel? = null
    private var connectivityManager: ConnectivityManager? = null
    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var wifiNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var lifecycleMonitor: LifecycleMonitor? = null
    /**
     * Read without the lock in uploadFile(), so the field is volatile to make a newly created
     * uploader visible to other threads.
     */
    @Volatile
    private var fileUploader: LiteRpcFileUploader? = null

    private val serviceProxy = LiteRpcServiceProxy(::request)
    private val requestResultDispatcher = LiteRpcRequestResultDispatcher()
    private val connectionStateDispatcher = LiteRpcConnectionStateDispatcher()
    /**
     * The first lambda reports the current connection state; the second runs when the app returns
     * to the foreground and asks the channel to reconnect.
     */
    private val appStateListener = LiteRpcAppStateListener(
            { connectionStateDispatcher.currentState() },
            {
                LiteRpcLog.i(TAG, "[lifecycle] trigger=foreground action=reconnect")
                reconnect()
            }
    )

    /**
     * Calling configure() again fully tears down the previous setup and clears the token provider,
     * so setTokenProvider() must be called again afterwards.
     */
    fun configure(context: Context, config: LiteRpcConfig) {
        synchronized(stateLock) {
            tearDown()
            this.context = context.applicationContext
            this.config = config
            tokenProvider = null

            val applicationContext = context.applicationContext
            registerNetworkCallbacks(applicationContext)

            val monitor = Doraemon.getArtifact("LIFECYCLE") as? LifecycleMonitor
            lifecycleMonitor = monitor
            monitor?.registerAppStateListener(appStateListener)
            // Route IDL service lookups through this instance's service proxy.
            ServiceClientFactory.proxyFactory = object : ServiceClientFactory.ProxyFactory {
                override fun <T> get(serviceClass: Class<T>): T {
                    return getInstance().getService(serviceClass)
                }
            }
            // The push bridge feeds its handlers into addSyncHandler, so they follow the same
            // per-channel subscription rules as direct callers.
            syncPushBridge.register(::addSyncHandler)
        }
    }

    /**
     * Clears the token provider before tearDown(), so a later updateToken() cannot reconnect until
     * both configure() and setTokenProvider() run again.
     */
    fun shutdown() {
        synchronized(stateLock) {
            tokenProvider = null
            tearDown()
            context = null
            config = null
        }
    }

    fun updateToken(token: LiteRpcToken?) {
        if (token?.endpoint?.startsWith("wss://") == false) {
            return
        }
        synchronized(stateLock) {
            val current = channel
            // With no channel, a non-null token opens one and a null token does nothing; with a
            // channel, the token, including null, is handed to it.
            if (current == null) {
                // connectWithToken throws IllegalStateException if configure() or
                // setTokenProvider() has not run yet.
                token?.let { connectWithToken(it) }
            } else {
                current.updateToken(token)
            }
        }
    }

    fun setTokenProvider(tokenProvider: LiteRpcTokenProvider) {
        synchronized(stateLock) {
            this.tokenProvider = tokenProvider
        }
    }

    /**
     * pause, resume, reconnect and refreshCacheHeader read the channel without the lock and do
     * nothing when no channel exists.
     */
    fun pause() {
        channel?.pause()
    }

    fun resume() {
        channel?.resume()
    }

    fun reconnect() {
        channel?.reconnect()
    }

    fun refreshCacheHeader() {
        channel?.refreshCacheHeader()
    }

    fun connectionState(): LiteRpcConnectionState = connectionStateDispatcher.currentState()

    fun addConnectionStateListener(listener: LiteRpcConnectionStateListener): LiteSubscription {
        return connectionStateDispatcher.addListener(listener)
    }

    fun addRequestResultListener(listener: LiteRpcRequestResultListener): LiteSubscription {
        return requestResultDispatcher.addListener(listener)
    }

    fun addSyncHandler(channel: String, handler: LiteSyncHandler): LiteSubscription {
        // Wrapping gives every registration its own instance, so adding the same handler twice
        // yields two independent entries, each removed only by its own subscription.
        val registeredHandler = LiteSyncHandler { message -> handler.onSync(message) }
        synchronized(stateLock) {
            val handlers = syncHandlers.getOrPut(channel) { CopyOnWriteArrayList<LiteSyncHandler>() }
            handlers.add(registeredHandler)
            // If no channel exists yet this records nothing; connectWithToken later subscribes
            // every channel name in syncHandlers.
            subscribeSyncChannel(channel)
            return LiteSubscription {
                synchronized(stateLock) {
                    val current = syncHandlers[channel] ?: return@synchronized
                    current.remove(registeredHandler)
                    if (current.isEmpty()) {
                        // The two-argument remove deletes the entry only if it still maps to this
                        // exact list. The underlying subscription is dropped only when the last
                        // handler goes.
                        syncHandlers.remove(channel, current)
                        syncSubscriptions.remove(channel)?.unsubscribe()
                    }
                }
            }
        }
    }

    /**
     * Reads the channel field once without the lock; the local copy keeps the null check and the
     * call consistent.
     */
    fun request(request: LiteRpcRequest, callback: LiteRpcCallback) {
        val channel = channel
        if (channel == null) {
            val errorMessage = (context ?: Doraemon.getContext())
                    ?.getString(R.string.qwennote_rpc_request_error_default) ?: ""
            // Result listeners hear about the failure first, then the caller's callback, both with
            // code -4002. The message falls back to an empty string when no context is available.
            requestResultDispatcher.dispatch(
                    LiteRpcRequestResult(request.uri, "", false, -4002, errorMessage)
            )
            callback.onFailure(
                    -4002,
                    errorMessage
            )
            return
        }

        channel.request(request, callback)
    }

    fun <T> getService(serviceClass: Class<T>): T {
        return serviceProxy.create(serviceClass)
    }

    fun userAgent(): String = QNRuntime.userAgent()

    /**
     * Fails with the code lite_rpc_not_initialized until a channel has been created, because the
     * uploader is built only in connectWithToken.
     */
    fun uploadFile(bizType: String, file: LiteRpcFileUploadInfo, callback: LiteRpcFileUploadCallback) {
        val uploader = fileUploader
        if (uploader == null) {
            val errorMessage = (context ?: Doraemon.getContext())
                    ?.getString(R.string.qwennote_rpc_request_error_default)
            callback.onFailure("lite_rpc_not_initialized", errorMessage ?: "")
            return
        }
        uploader.uploadFile(bizType, file, callback)
    }

    private fun connectWithToken(token: LiteRpcToken) {
        val appContext = context ?: throw IllegalStateException("LiteRPC is not configured")
        val rpcConfig = config ?: throw IllegalStateException("LiteRPC is not configured")
        val providedTokenProvider = tokenProvider ?: throw IllegalStateException("LiteRPC TokenProvider is not installed")

        // lateinit lets the state callback compare against the channel it belongs to. Events from
        // a channel that has since been replaced are dropped, while request results are always
        // forwarded.
        lateinit var startedChannel: LiteWebSocketLwpChannel
        startedChannel = LiteWebSocketLwpChannel(
                initialToken = token,
                localRequestErrorMessage = appContext.getString(R.string.qwennote_rpc_request_error_default),
                requestResultReporter = { result -> requestResultDispatcher.dispatch(result) },
                connectionStateReporter = { state ->
                    if (channel === startedChannel) {
                        connectionStateDispatcher.dispatch(state)
                    }
                }
        )
        // Assigned before initialize() so state events raised during initialization already pass
        // the identity check above.
        channel = startedChannel
        startedChannel.initialize(appContext, rpcConfig, providedTokenProvider)
        val service = startedChannel.getService(QwenNoteFileI::class.java)
        fileUploader = LiteRpcFileUploader(appContext, service)
        // Re-attaches sync channels whose handlers were registered while there was no connection
        // or that survived an earlier tearDown().
        syncHandlers.keys.forEach { channel ->
            subscribeSyncChannel(channel)
        }
    }

    private fun subscribeSyncChannel(channel: String) {
        // Guards against duplicate channel-level subscriptions; individual handlers fan out from
        // the single subscription below.
        if (syncSubscriptions.containsKey(channel)) {
            return
        }
        val currentChannel = this.channel ?: return
        syncSubscriptions[channel] = currentChannel.addSyncHandler(channel) { message ->
            syncHandlers[channel]?.forEach { handler -> handler.onSync(message) }
        }
    }

    /**
     * Called only under stateLock. Order: stop external callbacks, close the uploader, drop sync
     * subscriptions, then shut the channel. DISCONNECTED is always dispatched, even if no channel
     * existed.
     */
    private fun tearDown() {
        connectivityManager?.let { manager ->
            defaultNetworkCallback?.let { manager.unregisterNetworkCallback(it) }
            wifiNetworkCallback?.let { manager.unregisterNetworkCallback(it) }
        }
        connectivityManager = null
        defaultNetworkCallback = null
        wifiNetworkCallback = null
        lifecycleMonitor?.unregisterAppStateListener(appStateListener)
        lifecycleMonitor = null
        fileUploader?.close()
        fileUploader = null
        syncSubscriptions.values.forEach { subscription -> subscription.unsubscribe() }
        syncSubscriptions.clear()
        channel?.shutdown()
        channel = null
        connectionStateDispatcher.dispatch(LiteRpcConnectionState.DISCONNECTED)
    }

    private fun disconnect(trigger: String) {
        LiteRpcLog.i(TAG, "[network] trigger=$trigger action=disconnect")
        // Only the field read takes the lock; pause() runs outside it so a slow channel call
        // cannot block other state changes.
        val currentChannel = synchronized(stateLock) { channel }
        currentChannel?.pause()
    }

    private fun reconnectOnNetwork(trigger: String) {
        LiteRpcLog.i(TAG, "[network] trigger=$trigger action=reconnect")
        val currentChannel = synchronized(stateLock) { channel }
        currentChannel?.reconnect()
    }

    private fun registerNetworkCallbacks(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
        lateinit var defaultCallback: ConnectivityManager.NetworkCallback
        val activeNetwork = manager.activeNetwork
        // Initial snapshot of whether the active network is validated, e.g. false when there is no
        // active network or its capabilities are unknown. LiteRpcNetworkState compares later
        // events against it.
        val initialValidated = activeNetwork != null &&
                manager.getNetworkCapabilities(activeNetwork)
                        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        val networkState = LiteRpcNetworkState(activeNetwork?.networkHandle, initialValidated)
        val wifiCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onLost(network: Network) {
                // A callback from an earlier configure() may still fire after tearDown(); the
                // identity check ignores it. Losing any matching Wi-Fi network triggers a
                // reconnect.
                if (synchronized(stateLock) { wifiNetworkCallback !== this }) {
                    return
                }
                reconnectOnNetwork("wifiLost:${network.networkHandle}")
            }
        }
        defaultCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // LiteRpcNetworkState decides whether this event means reconnect, disconnect or
                // nothing. The action runs only if this callback is still the registered one.
                when (networkState.onDefaultNetworkAvailable(network.networkHandle)) {
                    LiteRpcNetworkAction.RECONNECT -> {
                        if (synchronized(stateLock) { defaultNetworkCallback === this }) {
                            reconnectOnNetwork("defaultAvailable")
                        }
                    }
                    LiteRpcNetworkAction.DISCONNECT -> {
                        if (synchronized(stateLock) { defaultNetworkCallback === this }) {
                            disconnect("defaultAvailable")
                        }
                    }
                    else -> Unit
                }
            }

            // A validation change on the default network can flip between reconnect and
            // disconnect, for example when a captive network becomes validated.
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                val isValidated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                when (networkState.onDefaultNetworkCapabilitiesChanged(network.networkHandle, isValidated)) {
                    LiteRpcNetworkAction.RECONNECT -> {
                        if (synchronized(stateLock) { defaultNetworkCallback === this }) {
                            reconnectOnNetwork("defaultValidated")
                        }
                    }
                    LiteRpcNetworkAction.DISCONNECT -> {
                        if (synchronized(stateLock) { defaultNetworkCallback === this }) {
                            disconnect("defaultValidated")
                        }
                    }
                    else -> Unit
                }
            }

            override fun onLost(network: Network) {
                // Loss of the default network is also judged by LiteRpcNetworkState rather than
                // always disconnecting, since a replacement network may already be known.
                when (networkState.onDefaultNetworkLost(network.networkHandle)) {
                    LiteRpcNetworkAction.RECONNECT -> {
                        if (synchronized(stateLock) { defaultNetworkCallback === this }) {
                            reconnectOnNetwork("defaultLost")
                        }
                    }
                    LiteRpcNetworkAction.DISCONNECT -> {
                        if (synchronized(stateLock) { defaultNetworkCallback === this }) {
                            disconnect("defaultLost")
                        }
                    }
                    else -> Unit
                }
            }
        }

        // Fields are set before registration so that callbacks delivered right away already pass
        // their identity checks.
        connectivityManager = manager
        defaultNetworkCallback = defaultCallback
        wifiNetworkCallback = wifiCallback
        manager.registerDefaultNetworkCallback(defaultCallback)
        manager.registerNetworkCallback(wifiRequest, wifiCallback)
    }

    companion object {
        private const val TAG = "LiteRPC"

        /**
         * Removing the INTERNET capability from the request's defaults makes it match Wi-Fi
         * networks even when they offer no internet access.
         */
        private val wifiRequest: NetworkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

        /**
         * Single shared instance; the IDL lookup installed in configure() resolves services
         * through it.
         */
        @JvmField
        val instance = LiteRPC()

        @JvmStatic
        fun getInstance(): LiteRPC = instance
    }
}
