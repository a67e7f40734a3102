/*
 * Runs the takeover flow between a bound device and another phone that already holds the device's
 * connection. A check asks the coordinator which phone is connected, either right away through
 * checkNow or after a 3-second fallback through scheduleCheckTakeOver. The result goes to
 * listeners as a QuabezoConnectionTakeoverPrompt, and it is cached when no listener is registered.
 * The user then calls request to take the device over, which runs a coordinator RPC, an exact
 * connect and a completion tracker with a 30-second timeout, or calls ignore to drop the prompt.
 * Check attempts live in queryState, the cached prompt and listener list share lock, and delayed
 * work and timeouts run on the main looper.
 */
package com.obtaren.qwnote.quabezo

import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.quabezo.ConnectionTakeoverQueryState.Attempt
import com.obtaren.qwnote.iot.IotManager
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Device lookup, account id, active session and the connect action come in as functions, so each
 * call reads their current values rather than a snapshot taken at construction.
 */
internal class TakeOverService(
    private val connectionCoordinator: DeviceConnectionCoordinator,
    private val autoConnectService: AutoConnectService,
    private val ignoreState: ConnectionTakeoverIgnoreState,
    private val boundDevicesProvider: () -> List<BoundDevice>,
    private val activeAccountIdProvider: () -> String?,
    private val activeSessionProvider: () -> QuabezoSessionImpl?,
    private val connectForTakeover: (BoundDevice, Callback<QuabezoSession>) -> Unit,
    private val onAutoConnectTimeout: () -> Unit,
) {
    /**
     * Bound to the main looper, so the fallback check in scheduleCheckTakeOver and the completion
     * timers both run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Tracks takeover requests started in request; its timers are posted to and removed from
     * mainHandler, and it is given TAKEOVER_COMPLETION_TIMEOUT_MS as its timeout.
     */
    private val takeoverCompletion = ConnectionTakeoverCompletion(
        scheduleTimeout = { runnable, delayMillis -> mainHandler.postDelayed(runnable, delayMillis) },
        cancelTimeout = { runnable -> mainHandler.removeCallbacks(runnable) },
        TAKEOVER_COMPLETION_TIMEOUT_MS,
    )
    /**
     * Holds the check attempts; every step of a check works through the Attempt returned by begin,
     * and results are published only through complete on that Attempt.
     */
    private val queryState = ConnectionTakeoverQueryState()
    /**
     * Copy-on-write, so snapshots taken with toList can be iterated while listeners are added or
     * removed on other threads; addIfAbsent keeps a listener from being registered twice.
     */
    private val promptListeners = CopyOnWriteArrayList<QuabezoConnectionTakeoverPromptListener>()
    /**
     * Guards pendingPrompt together with listener registration, so publishing and adding a
     * listener cannot both miss a prompt: if a publish finds no listeners it caches the prompt for
     * the next addPromptListener, and if the listener came first the publish sees it.
     */
    private val lock = Any()
    /**
     * A single slot: a newer prompt published while no listener is registered replaces the older
     * one.
     */
    private var pendingPrompt: QuabezoConnectionTakeoverPrompt? = null

    /**
     * The caller's callback is wrapped and handed to takeoverCompletion, so its result comes from
     * there, after an RPC failure, a connect failure, a reported device connection or the
     * tracker's timeout.
     */
    fun request(deviceId: String, callback: Callback<Unit>) {
        QuabezoTraceUtils.i(TAG, "[request] start deviceId=$deviceId")
        // Permission and Bluetooth state are checked before any lookup, and each fails with its
        // own code.
        if (!IotManager.hasBluetoothRuntimePermissions()) {
            callback.onException(QuabezoErrors.ERROR_BLUETOOTH_PERMISSION_DENIED, "Bluetooth permission denied")
            return
        }
        if (!IotManager.isBluetoothEnabled()) {
            QuabezoTraceUtils.i(TAG, "[request] reject bluetooth disabled deviceId=$deviceId")
            callback.onException(QuabezoErrors.ERROR_BLUETOOTH_DISABLED, "Bluetooth is disabled")
            return
        }

        // Only bound devices can be taken over, matched on devId.
        val target = boundDevicesProvider().firstOrNull { it.devId == deviceId }
        if (target == null) {
            QuabezoTraceUtils.i(TAG, "[request] reject bound device not found deviceId=$deviceId")
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_BOUND, "bound device not found: $deviceId")
            return
        }

        // Clears any running check and cached prompt for this device, so an old prompt is not
        // shown while the takeover runs.
        cancelCheckTakeOver(target.devId)

        // The request is registered before the RPC, so failures and connections are matched to
        // requestId; the wrapper only adds logging around the caller's callback.
        val requestId = takeoverCompletion.begin(
            deviceId = target.devId,
            callback = object : Callback<Unit> {
                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.i(TAG, "[request] failed deviceId=${target.devId} code=$code msg=$msg")
                    callback.onException(code, msg)
                }

                override fun onSuccess(t: Unit) {
                    QuabezoTraceUtils.i(TAG, "[request] completed deviceId=${target.devId}")
                    callback.onSuccess(t)
                }
            },
        )

        QuabezoTraceUtils.i(TAG, "[request] rpc start deviceId=${target.devId}")
        // An RPC error fails the request by its id; acceptance moves on to the connect.
        connectionCoordinator.requestTakeover(target, object : Callback<Unit> {
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(TAG, "[request] rpc failed deviceId=${target.devId} code=$code msg=$msg")
                takeoverCompletion.fail(requestId, code, msg)
            }

            override fun onSuccess(t: Unit) {
                // If the active session already talks to the target with the protocol connected,
                // that connection is reported to the tracker before acceptance is recorded.
                val connectedSession = activeSessionProvider()
                    ?.takeIf { QuabezoIds.matches(it.deviceId, target.devId) && it.protocolConnected }
                val alreadyConnected = connectedSession != null
                QuabezoTraceUtils.i(
                    TAG,
                    "[request] rpc accepted deviceId=${target.devId} alreadyConnected=$alreadyConnected"
                )
                if (connectedSession != null) {
                    takeoverCompletion.onDeviceConnected(connectedSession.deviceId)
                }
                // onRequestAccepted is asked after that report; a false answer ends here without
                // stopping auto connect or connecting.
                if (!takeoverCompletion.onRequestAccepted(requestId)) {
                    return
                }
                // Auto connect is stopped and its block cleared before the exact connect, so it
                // neither races with nor holds back this connect.
                autoConnectService.stop(reason = "takeover_connect")
                autoConnectService.clearBlock()

                QuabezoTraceUtils.i(
                    TAG,
                    "[request] connect exact takeover target sn=${target.sn} deviceId=${target.devId} trigger=${QuabezoConnectTrigger.MANUAL}"
                )
                // Success is reported as a device connection, not as the request's success, so the
                // tracker decides when the caller is told.
                connectForTakeover(target, object : Callback<QuabezoSession> {
                    override fun onException(code: String, msg: String) {
                        QuabezoTraceUtils.i(
                            TAG,
                            "[request] target connect failed deviceId=${target.devId} code=$code msg=$msg"
                        )
                        takeoverCompletion.fail(requestId, code, msg)
                    }

                    override fun onSuccess(t: QuabezoSession) {
                        QuabezoTraceUtils.i(TAG, "[request] target connected deviceId=${t.deviceId}")
                        takeoverCompletion.onDeviceConnected(t.deviceId)
                    }
                })
            }
        })
    }

    /**
     * The session is dropped only when the active session's deviceId equals deviceId exactly;
     * otherwise the call only logs.
     */
    fun yield(deviceId: String) {
        val session = activeSessionProvider()?.takeIf { it.deviceId == deviceId }
        if (session == null) {
            QuabezoTraceUtils.i(TAG, "[yield] skip inactive deviceId=$deviceId")
            return
        }
        QuabezoTraceUtils.i(TAG, "[yield] disconnect and block deviceId=$deviceId")
        // Auto connect is blocked for 60 seconds before disconnecting, so the block is already in
        // place when the session drops.
        autoConnectService.blockFor(AUTO_CONNECT_YIELD_TAKEOVER_BLOCK_MS)
        session.disconnectForTakeover()
    }

    /**
     * Whether the ignore is saved for the account depends on the prompt's trigger; either way the
     * check and the cached prompt for that phone's device id are cleared.
     */
    fun ignore(prompt: QuabezoConnectionTakeoverPrompt) {
        val persist = shouldPersistConnectionTakeoverIgnore(prompt.trigger)
        QuabezoTraceUtils.i(
            TAG,
            "[ignore] deviceId=${prompt.connectedPhone.deviceId} trigger=${prompt.trigger} persist=$persist"
        )
        if (persist) {
            // While ignoreState reports the account ignored, AUTO checks are skipped in beginCheck
            // and continueCheck.
            ignoreState.ignore(activeAccountIdProvider().orEmpty())
        }
        cancelCheckTakeOver(prompt.connectedPhone.deviceId)
    }

    /**
     * Queries right away, behind the same gates as a scheduled check.
     */
    fun checkNow(device: BoundDevice, trigger: QuabezoConnectTrigger) {
        val attempt = beginCheck(device, trigger) ?: return
        QuabezoTraceUtils.i(TAG, "[checkNow] query immediately deviceId=${device.devId} trigger=$trigger")
        continueCheck(device = device, attempt = attempt)
    }

    /**
     * Gives targetSession 3 seconds to find the device before asking which phone holds it.
     * Example: called at t=0, the runnable runs at t=3000 ms; if the session found the device by
     * then, or another session became active, the attempt is completed without a query.
     */
    fun scheduleCheckTakeOver(
        device: BoundDevice,
        trigger: QuabezoConnectTrigger,
        targetSession: QuabezoSessionImpl,
    ) {
        val attempt = beginCheck(device, trigger) ?: return
        QuabezoTraceUtils.i(
            TAG,
            "[scheduleCheckTakeOver] scheduled deviceId=${device.devId} trigger=$trigger timeoutMs=$ACTIVE_TAKEOVER_FALLBACK_DELAY_MS"
        )
        // If the target session is still waiting for discovery after the delay, fall back to querying the phone.
        mainHandler.postDelayed({
            // A false result from runIfCurrent is logged as a stale attempt, and nothing else
            // happens for this runnable.
            val staleAttempt = queryState.runIfCurrent(attempt) {
                val activeSession = activeSessionProvider()
                // Identity comparison, so a new session object for the same device does not count
                // as the target.
                if (activeSession === targetSession && targetSession.awaitingDeviceDiscovery) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[scheduleCheckTakeOver] target not found in ${ACTIVE_TAKEOVER_FALLBACK_DELAY_MS}ms " +
                            "deviceId=${device.devId} trigger=$trigger"
                    )
                    // Only AUTO attempts report the auto connect timeout; the query follows for
                    // every trigger.
                    if (trigger == QuabezoConnectTrigger.AUTO) {
                        onAutoConnectTimeout()
                    }
                    continueCheck(device = device, attempt = attempt)
                } else {
                    // Closes the attempt without querying the phone.
                    queryState.complete(attempt)
                    QuabezoTraceUtils.i(
                        TAG,
                        "[scheduleCheckTakeOver] skip timeout deviceId=${device.devId} " +
                            "activeSessionMatched=${activeSession === targetSession} " +
                            "awaitingDiscovery=${targetSession.awaitingDeviceDiscovery}"
                    )
                }
            }
            if (!staleAttempt) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[scheduleCheckTakeOver] timeout ignored for stale attempt deviceId=${device.devId} trigger=$trigger"
                )
            }
        }, ACTIVE_TAKEOVER_FALLBACK_DELAY_MS)
    }

    /**
     * Registers a listener and hands any prompt cached while none were registered to all current
     * listeners. The prompt is taken and cleared under lock and delivered outside it, so listener
     * code never runs while holding lock and the prompt goes out only once.
     */
    fun addPromptListener(listener: QuabezoConnectionTakeoverPromptListener) {
        val replay = synchronized(lock) {
            promptListeners.addIfAbsent(listener)
            pendingPrompt?.also {
                pendingPrompt = null
            }?.let { prompt ->
                prompt to promptListeners.toList()
            }
        }
        if (replay != null) {
            QuabezoTraceUtils.i(
                TAG,
                "[addPromptListener] deliver pending prompt deviceId=${replay.first.connectedPhone.deviceId} " +
                    "listeners=${replay.second.size}"
            )
            replay.second.forEach { promptListener ->
                promptListener.onConnectionTakeoverPrompt(replay.first)
            }
        }
    }

    /**
     * Shares lock with add and publish, so a publish snapshot falls wholly before or after the
     * removal.
     */
    fun removePromptListener(listener: QuabezoConnectionTakeoverPromptListener) {
        synchronized(lock) {
            promptListeners.remove(listener)
        }
    }

    /**
     * Cancels the query for deviceId, and clears the cached prompt only when its connected phone's
     * device id matches by QuabezoIds.matches; a prompt for another device stays.
     */
    fun cancelCheckTakeOver(deviceId: String) {
        val queryCancelled = queryState.cancel(deviceId)
        val promptCancelled = synchronized(lock) {
            val shouldClear = when {
                deviceId == null -> pendingPrompt != null
                pendingPrompt?.connectedPhone?.deviceId?.let { QuabezoIds.matches(it, deviceId) } == true -> true
                else -> false
            }
            if (!shouldClear) {
                false
            } else {
                // Reads the prompt, empties the slot and reports whether there was one to clear.
                pendingPrompt.also { pendingPrompt = null } != null
            }
        }
        QuabezoTraceUtils.i(
            TAG,
            "[cancelCheckTakeOver] deviceId=$deviceId queryCancelled=$queryCancelled " +
                "promptCleared=$promptCancelled"
        )
    }

    /**
     * Cancels every query and the cached prompt; a requested takeover keeps running, since only
     * cancelCompletion ends it from here.
     */
    fun cancelAll() {
        queryState.cancelAll()
        val promptCancelled = synchronized(lock) {
            val hadPendingPrompt = pendingPrompt != null
            pendingPrompt = null
            hadPendingPrompt
        }
        QuabezoTraceUtils.i(TAG, "[cancelAll] query cancelled promptCleared=$promptCancelled")
    }

    /**
     * Passes code and msg to takeoverCompletion.cancel, ending a requested takeover from outside
     * request.
     */
    fun cancelCompletion(code: String, msg: String) {
        QuabezoTraceUtils.i(TAG, "[cancelCompletion] code=$code msg=$msg")
        takeoverCompletion.cancel(code, msg)
    }

    /**
     * Lets connections made outside request reach the tracker; the log shows whether a takeover
     * was pending first.
     */
    fun onDeviceConnected(deviceId: String) {
        QuabezoTraceUtils.i(
            TAG,
            "[onDeviceConnected] deviceId=$deviceId takeoverPending=${isPending(deviceId)}"
        )
        takeoverCompletion.onDeviceConnected(deviceId)
    }

    fun isPending(deviceId: String): Boolean {
        return takeoverCompletion.isPending(deviceId)
    }

    /**
     * Gate shared by checkNow and scheduleCheckTakeOver; it returns null, without starting an
     * attempt, when Bluetooth is off, a takeover for the device is pending or an AUTO check is
     * ignored for the account. Triggers other than AUTO skip the ignore test.
     */
    private fun beginCheck(device: BoundDevice, trigger: QuabezoConnectTrigger): Attempt? {
        if (!IotManager.isBluetoothEnabled()) {
            // Bluetooth off cancels every attempt, not only this device's.
            queryState.cancelAll()
            QuabezoTraceUtils.i(
                TAG,
                "[beginCheck] skip bluetooth disabled deviceId=${device.devId} trigger=$trigger"
            )
            return null
        }
        if (takeoverCompletion.isPending(device.devId)) {
            QuabezoTraceUtils.i(
                TAG,
                "[beginCheck] skip takeover pending deviceId=${device.devId} trigger=$trigger"
            )
            return null
        }
        if (
            trigger == QuabezoConnectTrigger.AUTO &&
            isConnectionTakeoverCheckIgnored(
                trigger = trigger,
                automaticIgnoreActive = ignoreState.isIgnored(activeAccountIdProvider().orEmpty()),
            )
        ) {
            QuabezoTraceUtils.i(
                TAG,
                "[beginCheck] skip auto ignored deviceId=${device.devId} trigger=$trigger"
            )
            return null
        }
        // The returned Attempt must be completed by whichever later step ends the check.
        val attempt = queryState.begin(device.devId, trigger)
        QuabezoTraceUtils.i(TAG, "[beginCheck] started deviceId=${device.devId} trigger=$trigger")
        return attempt
    }

    /**
     * Repeats the beginCheck gates, because Bluetooth, a pending takeover or the ignore setting
     * can change during the 3-second delay; each skip completes the attempt so it is not left
     * open.
     */
    private fun continueCheck(device: BoundDevice?, attempt: Attempt?) {
        if (attempt == null) {
            return
        }
        if (device == null) {
            queryState.complete(attempt)
            QuabezoTraceUtils.i(
                TAG,
                "[continueCheck] skip bound device missing deviceId=${attempt.deviceId} trigger=${attempt.trigger}"
            )
            return
        }
        if (!IotManager.isBluetoothEnabled()) {
            queryState.complete(attempt)
            QuabezoTraceUtils.i(
                TAG,
                "[continueCheck] skip bluetooth disabled deviceId=${device.devId} trigger=${attempt.trigger}"
            )
            return
        }
        if (takeoverCompletion.isPending(attempt.deviceId)) {
            queryState.complete(attempt)
            QuabezoTraceUtils.i(
                TAG,
                "[continueCheck] skip takeover pending deviceId=${device.devId} trigger=${attempt.trigger}"
            )
            return
        }
        if (
            attempt.trigger == QuabezoConnectTrigger.AUTO &&
            isConnectionTakeoverCheckIgnored(
                trigger = attempt.trigger,
                automaticIgnoreActive = ignoreState.isIgnored(activeAccountIdProvider().orEmpty()),
            )
        ) {
            queryState.complete(attempt)
            QuabezoTraceUtils.i(
                TAG,
                "[continueCheck] skip auto ignored deviceId=${device.devId} trigger=${attempt.trigger}"
            )
            return
        }
        QuabezoTraceUtils.i(TAG, "[continueCheck] query start deviceId=${device.devId} trigger=${attempt.trigger}")
        // The gates run once more after the async reply, since state can change while the device
        // answers.
        connectionCoordinator.queryConnectedPhone(device, object : Callback<QuabezoConnectedPhone?> {
            override fun onException(code: String, msg: String) {
                queryState.complete(attempt)
                QuabezoTraceUtils.i(TAG, "[continueCheck] failed deviceId=${device.devId} code=$code msg=$msg")
            }

            override fun onSuccess(t: QuabezoConnectedPhone?) {
                // A null reply means no other phone holds the device; the attempt is closed and
                // nothing is published.
                if (t == null) {
                    val currentAttempt = queryState.complete(attempt)
                    QuabezoTraceUtils.i(
                        TAG,
                        "[continueCheck] query success no connected phone deviceId=${device.devId} " +
                            "currentAttempt=$currentAttempt"
                    )
                    return
                }
                if (!IotManager.isBluetoothEnabled()) {
                    queryState.complete(attempt)
                    QuabezoTraceUtils.i(
                        TAG,
                        "[continueCheck] ignore result bluetooth disabled deviceId=${device.devId}"
                    )
                    return
                }
                if (takeoverCompletion.isPending(device.devId)) {
                    queryState.complete(attempt)
                    QuabezoTraceUtils.i(
                        TAG,
                        "[continueCheck] ignore result takeover pending deviceId=${device.devId}"
                    )
                    return
                }
                if (
                    attempt.trigger == QuabezoConnectTrigger.AUTO &&
                    isConnectionTakeoverCheckIgnored(
                        trigger = attempt.trigger,
                        automaticIgnoreActive = ignoreState.isIgnored(activeAccountIdProvider().orEmpty()),
                    )
                ) {
                    queryState.complete(attempt)
                    QuabezoTraceUtils.i(
                        TAG,
                        "[continueCheck] ignore result auto ignored deviceId=${device.devId}"
                    )
                    return
                }
                // The publish block is passed to complete together with the attempt, and its
                // outcome is logged as delivered.
                val delivered = queryState.complete(attempt) {
                    val prompt = QuabezoConnectionTakeoverPrompt(
                        connectedPhone = t,
                        trigger = attempt.trigger,
                    )
                    // Without listeners the prompt is cached and delivered to the next added listener.
                    val listeners = synchronized(lock) {
                        // The snapshot is taken and the prompt cached only when empty, both under
                        // lock, pairing with addPromptListener; listeners are then called outside
                        // the lock.
                        promptListeners.toList().also { currentListeners ->
                            if (currentListeners.isEmpty()) {
                                pendingPrompt = prompt
                            }
                        }
                    }
                    QuabezoTraceUtils.i(
                        TAG,
                        "[publishPrompt] deviceId=${prompt.connectedPhone.deviceId} " +
                            "trigger=${prompt.trigger} listeners=${listeners.size} cached=${listeners.isEmpty()}"
                    )
                    if (listeners.isNotEmpty()) {
                        listeners.forEach { promptListener ->
                            promptListener.onConnectionTakeoverPrompt(prompt)
                        }
                    }
                }
                QuabezoTraceUtils.i(
                    TAG,
                    "[continueCheck] query success connected phone found deviceId=${device.devId} " +
                        "trigger=${attempt.trigger} delivered=$delivered"
                )
            }
        })
    }

    companion object {
        private const val TAG = "TakeOverService"
        /**
         * Wait before the fallback query in scheduleCheckTakeOver: 3_000 ms is 3 seconds.
         */
        private const val ACTIVE_TAKEOVER_FALLBACK_DELAY_MS = 3_000L
        /**
         * Auto connect block set by yield: 60_000 ms is one minute.
         */
        private const val AUTO_CONNECT_YIELD_TAKEOVER_BLOCK_MS = 60_000L
        /**
         * Timeout given to takeoverCompletion: 30_000 ms is 30 seconds.
         */
        private const val TAKEOVER_COMPLETION_TIMEOUT_MS = 30_000L
    }
}
