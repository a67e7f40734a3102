/*
 * Serves string and boolean gray config values for the logged-in account from a cached snapshot,
 * loading that account's stored copy on every switch and refreshing it over RPC. Login, foreground
 * and connection-ready events all lead to fetchIfReady, which starts at most one request at a
 * time. finishSuccess checks each response against the cached version, then saves it and swaps it
 * in. Failures go through onFetchFailed into a backoff timer that only runs in the foreground. All
 * mutable state is guarded by one lock, and accountGeneration plus requestId let late callbacks
 * and timers recognise that they are stale; start must run before values are served, and close is
 * final.
 */
package com.obtaren.qwnote.framework.clientconfig

import android.content.Context
import android.os.SystemClock
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.lifecycle.APPStateListener
import com.alibaba.doraemon.lifecycle.LifecycleMonitor
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.account.LoginStateListener
import com.obtaren.qwnote.framework.clientconfig.idl.ClientConfigIService
import com.obtaren.qwnote.framework.clientconfig.idl.GetGrayConfigReq
import com.obtaren.qwnote.framework.clientconfig.idl.GetGrayConfigRsp
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcConnectionStateListener
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.LiteSubscription
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class GrayConfigServiceImpl(
    private val accountService: AccountService,
    private val rpcService: ClientConfigIService,
    private val store: GrayConfigStore,
    private val scheduler: ScheduledExecutorService,
    private val lifecycleMonitor: LifecycleMonitor?,
    private val connectionState: () -> LiteRpcConnectionState = LiteRPC.instance::connectionState,
    private val observeConnection: (LiteRpcConnectionStateListener) -> LiteSubscription =
        LiteRPC.instance::addConnectionStateListener,
    private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime
) : GrayConfigService, LoginStateListener, LiteRpcConnectionStateListener, APPStateListener {
    /**
     * Identity of one request: the account, the generation it was issued under and the version
     * sent; isCurrentFetch compares it by reference, so each request gets its own instance.
     */
    private class Fetch(val accountId: String, val generation: Long, val version: Long?)
    /**
     * Guards every var below; RPC calls and listener registration happen outside it.
     */
    private val lock = Any()

    private var started = false
    private var closed = false
    private var foreground = false
    private var connectionSubscription: LiteSubscription? = null
    private var accountId: String? = null
    private var snapshot: GrayConfigSnapshot? = null
    /**
     * Bumped by every resetAccount so responses and timers from an earlier account state can be
     * told apart and dropped.
     */
    private var accountGeneration = 0L
    private var fetchPending = false
    /**
     * Stays true after a switch until a fetch succeeds; while set, requests omit the cached
     * version.
     */
    private var accountChanged = false
    private var inFlightFetch: Fetch? = null
    /**
     * elapsedRealtime of the last successful fetch; null makes the next foreground entry request a
     * fetch.
     */
    private var lastFetchAt: Long? = null
    /**
     * Index into RETRY_DELAYS_MS, capped at its size so the last delay repeats.
     */
    private var retryCount = 0
    private var retryAtMs = 0L
    private var retryFuture: ScheduledFuture<*>? = null
    /**
     * Bumped whenever a pending retry timer must be invalidated; onRetryTimer proceeds only if its
     * captured id still matches.
     */
    private var requestId = 0L

    constructor(context: Context, accountService: AccountService) : this(
        accountService,
        LiteRPC.instance.getService(ClientConfigIService::class.java),
        SharedPreferencesGrayConfigStore(
            context.applicationContext.getSharedPreferences(
                "qwennote_client_gray_config",
                Context.MODE_PRIVATE
            )
        ),
        Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "qwennote-gray-retry")
        },
        Doraemon.getArtifact("LIFECYCLE") as? LifecycleMonitor
    )

    /**
     * Resets even if the same account logs back in, so the next request omits the cached version.
     */
    override fun onLoginStateChanged(loggedIn: Boolean) {
        synchronized(lock) {
            if (!started) return
            resetAccount(if (loggedIn) currentAccountId() else null, accountChanged = true)
            LiteRpcLog.i(
                TAG,
                "login state changed, loggedIn=$loggedIn, generation=$accountGeneration"
            )
        }
        // Called outside the lock because fetchIfReady takes the lock itself and issues the RPC
        // after releasing it.
        fetchIfReady()
    }

    override fun onEnterForeground() {
        synchronized(lock) {
            if (!started) return
            foreground = true
            val currentAccountId = currentAccountId()
            // Catches an account change that happened without a login callback, such as one made
            // while in the background.
            if (accountId != currentAccountId) {
                resetAccount(currentAccountId, accountChanged = true)
            }
            val lastFetch = lastFetchAt
            // For example, a last fetch at 1,000,000 ms and a current time of 1,300,000 ms gives a
            // difference of 300,000, which reaches REFRESH_INTERVAL_MS and marks a fetch as owed.
            if (accountId != null && (lastFetch == null || elapsedRealtime() - lastFetch >= REFRESH_INTERVAL_MS)) {
                fetchPending = true
            }
        }
        fetchIfReady()
    }

    override fun onEnterBackground() {
        synchronized(lock) {
            foreground = false
            // Invalidates a timer that has already fired but is waiting for the lock, not only one
            // that is still pending.
            requestId++
            retryFuture?.cancel(false)
            retryFuture = null
        }
    }

    override fun onConnectionStateChanged(state: LiteRpcConnectionState) {
        if (state == LiteRpcConnectionState.READY) {
            fetchIfReady()
        }
    }

    /**
     * The first block sets state before any listener can fire. Listeners are registered outside
     * the lock, and the second block catches a login change made during registration.
     */
    fun start() {
        synchronized(lock) {
            check(!closed) { "gray config service is closed" }
            if (started) return
            started = true
            // Without a lifecycle monitor this stays false, so after a failure fetchIfReady and
            // scheduleRetry never retry.
            foreground = lifecycleMonitor != null && !lifecycleMonitor.isBackground
            resetAccount(currentAccountId(), accountChanged = false)
        }
        accountService.addLoginStateListener(this)
        connectionSubscription = observeConnection(this)
        lifecycleMonitor?.registerAppStateListener(this)

        synchronized(lock) {
            // If login changed before addLoginStateListener returned, close that listener window.
            if (accountId != currentAccountId()) {
                resetAccount(currentAccountId(), accountChanged = true)
            }
        }
        fetchIfReady()
    }

    /**
     * One-way: resetAccount(null) clears the snapshot so the getters return defaults, start then
     * throws, and shutdownNow drops pending timers.
     */
    fun close() {
        synchronized(lock) {
            if (closed) return
            closed = true
            started = false
            resetAccount(null, accountChanged = false)
        }
        accountService.removeLoginStateListener(this)
        connectionSubscription?.unsubscribe()
        connectionSubscription = null
        lifecycleMonitor?.unregisterAppStateListener(this)
        scheduler.shutdownNow()
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        synchronized(lock) {
            // The live account check makes the getter return the default in the window between a
            // logout and its callback.
            val item = if (started && accountId != null && accountId == currentAccountId()) {
                snapshot?.values?.get(key)
            } else {
                null
            }
            // Only the exact strings count; a value such as "1" or "TRUE" yields defaultValue.
            return when (item) {
                "true" -> true
                "false" -> false
                else -> defaultValue
            }
        }
    }

    override fun getString(key: String, defaultValue: String): String =
        synchronized(lock) {
            if (started && accountId != null && accountId == currentAccountId()) {
                snapshot?.values?.get(key) ?: defaultValue
            } else {
                defaultValue
            }
        }

    /**
     * Caller holds the lock. It cancels any retry, exposes the account's stored snapshot and marks
     * a fetch as owed whenever an account is present.
     */
    private fun resetAccount(accountId: String?, accountChanged: Boolean) {
        requestId++
        retryFuture?.cancel(false)
        retryFuture = null
        accountGeneration++
        this.accountId = accountId
        // Local GrayConfig is account-scoped, so an account switch first exposes that account's
        // cold cache, if any, before a completed fetch replaces it.
        snapshot = accountId?.let(store::load)
        fetchPending = accountId != null
        this.accountChanged = accountChanged
        inFlightFetch = null
        lastFetchAt = null
        retryCount = 0
        retryAtMs = 0L
    }

    private fun currentAccountId(): String? =
        if (accountService.isLogin()) {
            // A blank id is treated as logged out.
            accountService.currentAccountId().takeUnless { it.isBlank() }
        } else {
            null
        }

    /**
     * Decides under the lock whether to issue a request, then calls the RPC outside it. Nothing
     * happens without an account, while another fetch is in flight, when no fetch is owed, or when
     * the account no longer matches the live one.
     */
    private fun fetchIfReady() {
        val fetch: Fetch
        synchronized(lock) {
            val candidateAccountId = accountId ?: return
            if (!started || !fetchPending || inFlightFetch != null || candidateAccountId != currentAccountId()) {
                return
            }
            if (retryCount > 0) {
                if (!foreground) return
                // While backing off, it arms the timer for the remaining delay instead of fetching
                // early.
                if (elapsedRealtime() < retryAtMs) {
                    scheduleRetry()
                    return
                }
            }
            // Only fetch while the RPC connection is ready.
            if (connectionState() != LiteRpcConnectionState.READY) return

            requestId++
            retryFuture?.cancel(false)
            retryFuture = null
            fetch = Fetch(
                accountId = candidateAccountId,
                generation = accountGeneration,
                // After an account change, request the full config without a known version.
                version = snapshot?.version?.takeUnless { accountChanged }
            )
            inFlightFetch = fetch
            fetchPending = false
        }

        LiteRpcLog.i(
            TAG,
            "fetch start, generation=${fetch.generation}, version=${fetch.version}, retry=$retryCount"
        )
        // Both callbacks re-take the lock and drop results for a superseded Fetch.
        rpcService.getGrayConfig(
            GetGrayConfigReq().apply { version = fetch.version },
            object : RpcRequestHandler<GetGrayConfigRsp>() {
                override fun onLoadSuccess(result: GetGrayConfigRsp?) {
                    finishSuccess(fetch, result)
                }

                override fun onException(code: String, reason: String, exception: Throwable?) {
                    synchronized(lock) {
                        if (isCurrentFetch(fetch)) onFetchFailed(code)
                    }
                }
            }
        )
    }

    /**
     * For example, with cached and requested version 7, a response with changed=false and version
     * 7 is accepted. A response with version 6 is rejected and treated as a failure that triggers
     * a retry.
     */
    private fun finishSuccess(fetch: Fetch, rsp: GetGrayConfigRsp?) {
        synchronized(lock) {
            if (!isCurrentFetch(fetch)) return
            val version = rsp?.version
            val changed = rsp?.changed
            // Reject malformed or reverse-version responses before touching local state.
            val validResponse = version != null && version >= 0 &&
                changed != null &&
                (snapshot == null || version >= snapshot!!.version) &&
                (!changed || rsp?.values != null) &&
                // An unchanged response must match both the requested and the cached version.
                (changed || fetch.version == version && snapshot?.version == version)
            if (!validResponse || version == null || changed == null) {
                onFetchFailed("invalid_gray_response")
                return
            }
            // An unchanged response keeps the snapshot but still records lastFetchAt and clears
            // the retry state.
            if (changed) {
                val nextSnapshot = GrayConfigSnapshot(version, rsp!!.values.toMap())
                // Saved under the fetch's account, which isCurrentFetch has just confirmed is the
                // live one.
                store.save(fetch.accountId, nextSnapshot)
                snapshot = nextSnapshot
            }
            inFlightFetch = null
            fetchPending = false
            accountChanged = false
            retryCount = 0
            retryAtMs = 0L
            lastFetchAt = elapsedRealtime()
            requestId++
            retryFuture?.cancel(false)
            retryFuture = null
            LiteRpcLog.i(
                TAG,
                "fetch success, version=$version, changed=$changed, count=${snapshot?.values?.size}"
            )
        }
    }

    /**
     * Caller holds the lock. With retryCount 0 the delay is 5 s and the count becomes 1. From the
     * seventh failure on, the count stays at 7 and the delay stays at REFRESH_INTERVAL_MS.
     */
    private fun onFetchFailed(code: String) {
        inFlightFetch = null
        fetchPending = true
        val delay = RETRY_DELAYS_MS[retryCount.coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        retryCount = (retryCount + 1).coerceAtMost(RETRY_DELAYS_MS.size)
        retryAtMs = elapsedRealtime() + delay
        LiteRpcLog.w(
            TAG,
            "fetch failed, code=$code, retryDelayMs=$delay, foreground=$foreground"
        )
        scheduleRetry()
    }

    private fun scheduleRetry() {
        // At most one timer exists at a time, and it only runs while in the foreground with a
        // fetch owed.
        if (!foreground || !started || retryFuture != null || !fetchPending) return
        val generation = accountGeneration
        // Tags the timer so that any later requestId bump disarms it.
        val retryId = ++requestId
        retryFuture = scheduler.schedule(
            { onRetryTimer(generation, retryId) },
            (retryAtMs - elapsedRealtime()).coerceAtLeast(0L),
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Runs on the scheduler thread and gives up if the account generation or requestId has moved
     * on since scheduling.
     */
    private fun onRetryTimer(generation: Long, retryId: Long) {
        synchronized(lock) {
            if (!started || accountGeneration != generation || retryId != requestId) return
            retryFuture = null
        }
        fetchIfReady()
    }

    /**
     * Caller holds the lock; the response must also still belong to the logged-in account.
     */
    private fun isCurrentFetch(fetch: Fetch): Boolean {
        val current = started &&
            inFlightFetch === fetch &&
            // An old callback must not apply to a newer account generation.
            accountGeneration == fetch.generation &&
            accountId == fetch.accountId &&
            currentAccountId() == fetch.accountId
        if (!current) {
            LiteRpcLog.d(TAG, "discarding stale response, generation=${fetch.generation}")
        }
        return current
    }

    private companion object {
        const val TAG = "GrayConfig"
        const val REFRESH_INTERVAL_MS = 5 * 60 * 1000L
        /**
         * Backoff grows from 5 s to 4 min and then repeats the 5 min refresh interval.
         */
        val RETRY_DELAYS_MS = longArrayOf(
            5 * 1000L,
            15 * 1000L,
            30 * 1000L,
            60 * 1000L,
            2 * 60 * 1000L,
            4 * 60 * 1000L,
            REFRESH_INTERVAL_MS
        )
    }
}
