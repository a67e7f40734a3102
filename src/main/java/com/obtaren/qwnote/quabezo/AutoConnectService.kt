/*
 * Decides when to connect automatically to the preferred bound device, and then does it. It checks
 * again when Bluetooth turns on, when the bound device list changes, when an active session goes
 * away, when a block expires and when a retry delay passes. Each check builds a request, asks
 * quabezo whether connection is enabled for that device, and then connects. Every asynchronous
 * callback first confirms that requestGeneration has not moved on, so stale results are dropped.
 * stateLock guards pendingTarget and requestGeneration, sessionLock guards the session-edge
 * tracking, and all delayed work runs on the main-looper handler. Checks only proceed after start;
 * stop disables them and cancels queued retries.
 */
package com.obtaren.qwnote.quabezo

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.obtaren.qwnote.iot.IotManager
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * If context is null, no Bluetooth receiver is registered, so Bluetooth turning on never triggers
 * a check by itself.
 */
internal class AutoConnectService(
    private val quabezo: Quabezo,
    private val deviceManageService: QuabezoDeviceManageService,
    private val bluetoothEnabledProvider: () -> Boolean = { IotManager.isBluetoothEnabled() },
    context: Context? = ConnectionEnv.context(),
) {

    // Bound to the main looper, so retry, session-removed and unblock tasks always run on the main
    // thread, whatever thread scheduled them.
    private val handler = Handler(Looper.getMainLooper())
    private val stateLock = Any()
    private val sessionLock = Any()

    // ==== auto-connect 调度状态字段 ====
    @Volatile private var autoConnectEnabled: Boolean = false
    // Compared against SystemClock.elapsedRealtime. The value 0 never blocks, because that clock
    // never reads below zero.
    @Volatile private var blockedUntilMillis: Long = 0L
    // Raised on every new request and on every reset. Callbacks capture the value when they start
    // and act only while it is unchanged.
    @Volatile private var requestGeneration: Long = 0L
    // Device of the request currently in flight. While it is set, a check for the same target
    // returns early instead of querying again.
    private var pendingTarget: BoundDevice? = null
    // Stays null until the first session callback, so an initial null session is not treated as a
    // removal.
    private var lastSessionPresent: Boolean? = null

    private val retryTask = Runnable { check() }

    private val sessionRemovedTask = Runnable {
        QuabezoTraceUtils.i(TAG, "[sessionRemovedCheckTask] check after session removed")
        check()
    }

    // Re-checks once the connection block has expired.
    private val unblockTask = Runnable {
        // Confirms the block has actually passed before checking. The task still runs if blockFor
        // is not called again, and if it is, the earlier task is removed.
        if (!isBlocked()) {
            QuabezoTraceUtils.i(TAG, "[unblockTask] connection block expired")
            check()
        }
    }

    data class PreferredConnectionRequest(
        val device: BoundDevice,
        val trigger: QuabezoConnectTrigger,
    )

    init {
        val bluetoothStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null || intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                // Int.MIN_VALUE is the fallback when the extra is missing. It matches no branch,
                // so nothing happens.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                QuabezoTraceUtils.i(TAG, "[bluetoothStateChanged] state=$state")
                when (state) {
                    BluetoothAdapter.STATE_ON -> check()
                    BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF -> {
                        // 4G devices do not depend on Bluetooth.
                        if (deviceManageService.preferredDevice?.type?.is4G == true) return
                        // Clears the pending request and queued tasks. autoConnectEnabled and any
                        // block are left as they are, so a later STATE_ON can check again.
                        cancelPendingChecks()
                    }
                }
            }
        }
        deviceManageService.addBoundDeviceObserver(
            object : BoundDevicesListener {
                override fun onBoundDevicesUpdated(devices: List<BoundDevice>) {
                    // Checks on every list update. check itself skips the work when the same
                    // target is already pending.
                    check()
                }
            },
        )
        quabezo.addSessionListener(
            object : QuabezoSessionListener {
                override fun onActiveSessionChanged(session: QuabezoSession?) {
                    val sessionPresent = session != null
                    // The previous value is read and replaced under one lock, so two concurrent
                    // callbacks cannot both see the same previous state.
                    val shouldSchedule = synchronized(sessionLock) {
                        val previous = lastSessionPresent
                        lastSessionPresent = sessionPresent
                        shouldScheduleAutoConnectAfterSessionChange(
                            previousSessionPresent = previous,
                            sessionPresent = sessionPresent,
                        )
                    }
                    if (sessionPresent) {
                        // A session appearing cancels the delayed checks but does not reset the
                        // pending request, so an in-flight connect callback still completes
                        // normally.
                        handler.removeCallbacks(sessionRemovedTask)
                        handler.removeCallbacks(retryTask)
                        QuabezoTraceUtils.i(TAG, "[sessionChanged] active session available; cancel delayed check")
                    } else {
                        // Only a true-to-false session edge schedules anything, and only while
                        // auto-connect is enabled.
                        if (!shouldSchedule || !autoConnectEnabled) return
                        // Removing before posting leaves a single pending task when removals
                        // repeat. For example, two removals 300 ms apart give one check 1000 ms
                        // after the second.
                        handler.removeCallbacks(sessionRemovedTask)
                        handler.postDelayed(sessionRemovedTask, AUTO_CHECK_DELAY_MS)
                        QuabezoTraceUtils.i(TAG, "[sessionChanged] active session removed; schedule check in ${AUTO_CHECK_DELAY_MS}ms")
                    }
                }
            },
        )
        if (context != null) {
            context.registerReceiver(
                bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
            )
        }
    }

    // ==== auto-connect 调度方法 ====

    fun buildPreferredConnectionRequest(): PreferredConnectionRequest? {
        // Returns null when the preferred device is missing or auto-connect should not run. For
        // example, if auto-connect is enabled, Bluetooth is off and the preferred device is not
        // 4G, no request is built.
        val boundDevices = deviceManageService.boundDevices
        val preferredDevice = deviceManageService.preferredDevice
        val bluetoothEnabled = bluetoothEnabledProvider()
        val blocked = isBlocked()
        val shouldAutoConnect = shouldAttemptAutomaticConnection(
            autoConnectEnabled = autoConnectEnabled,
            bluetoothEnabled = bluetoothEnabled,
            blocked = blocked,
            targetDevice = preferredDevice,
        )
        if (preferredDevice == null || !shouldAutoConnect) {
            QuabezoTraceUtils.i(
                TAG,
                "[preferredConnectionRequest] skip: enabled=$autoConnectEnabled bluetoothAvailable=$bluetoothEnabled blocked=$blocked target=${preferredDevice?.devId} type=${preferredDevice?.type}",
            )
            return null
        }

        val lastSelectedDevice = deviceManageService.lastSelectedDevice
        val activeSessionDeviceId = quabezo.activeSession()?.deviceId
        // The preferred device is passed as both target and preferred, so the match test inside
        // always passes and only the session rules decide the trigger.
        val trigger = resolvePreferredConnectionTrigger(
            targetDevice = preferredDevice,
            preferredDevice = preferredDevice,
            selectedDevice = lastSelectedDevice,
            activeSessionDeviceId = activeSessionDeviceId,
            activeSessionDeviceBound = isActiveSessionDeviceBound(activeSessionDeviceId, boundDevices),
        )
        if (trigger == null) {
            QuabezoTraceUtils.i(
                TAG,
                "[preferredConnectionRequest] skip: trigger unresolved preferred=${preferredDevice.devId} selected=${lastSelectedDevice?.devId.orEmpty()} activeSessionDeviceId=${activeSessionDeviceId.orEmpty()}",
            )
            return null
        }
        QuabezoTraceUtils.i(
            TAG,
            "[preferredConnectionRequest] target=${preferredDevice.devId} trigger=$trigger selected=${lastSelectedDevice?.devId.orEmpty()} activeSessionDeviceId=${activeSessionDeviceId.orEmpty()}",
        )
        return PreferredConnectionRequest(preferredDevice, trigger)
    }

    fun check() {
        // A null request ends the check without touching pendingTarget or any scheduled task.
        val request = buildPreferredConnectionRequest() ?: return
        val generation = synchronized(stateLock) {
            // If a query for an equivalent target (same account plus matching devId or sn) is
            // already in flight, no second query starts.
            if (pendingTarget?.let { isSameAutoConnectTarget(it, request.device) } == true) {
                return
            }
            pendingTarget = request.device
            requestGeneration += 1
            requestGeneration
        }
        QuabezoTraceUtils.i(TAG, "[check] query connection enabled deviceId=${request.device.devId}")
        quabezo.queryDeviceConnectionEnabled(
            deviceId = request.device.devId,
            callback = object : Callback<Boolean> {
                override fun onException(code: String, msg: String) {
                    // Ignored if another request or reset has already replaced this generation.
                    // Otherwise the pending state is cleared and a retry is queued 5000 ms later,
                    // but only if a request can still be built.
                    if (!resetPendingRequest(generation)) return
                    QuabezoTraceUtils.w(TAG, "[check] query connection enabled failed deviceId=${request.device.devId} code=$code msg=$msg")
                    handler.removeCallbacks(retryTask)
                    if (buildPreferredConnectionRequest() != null) {
                        handler.postDelayed(retryTask, RETRY_DELAY_MS)
                    }
                }

                override fun onSuccess(connectionEnabled: Boolean) {
                    if (requestGeneration != generation) return
                    // Drops the result if stop ran during the query or a newer generation replaced
                    // this one.
                    if (!autoConnectEnabled || requestGeneration != generation) return
                    // Rebuilt because the preferred device, Bluetooth or session may have changed
                    // while the query was outstanding.
                    val latestRequest = buildPreferredConnectionRequest()
                    when {
                        latestRequest == null -> resetPendingRequest(generation)
                        !isSameAutoConnectTarget(request.device, latestRequest.device) -> {
                            QuabezoTraceUtils.i(
                                TAG,
                                "[check] preferred target changed while querying connection state requested=${request.device.devId} latest=${latestRequest.device.devId}",
                            )
                            // pendingTarget still holds the old device, which does not match the
                            // new one, so this nested check proceeds and starts a new generation.
                            check()
                        }
                        !connectionEnabled -> {
                            // When the device reports connection disabled, the request is cleared
                            // and no retry is scheduled. Only a later trigger checks again.
                            resetPendingRequest(generation)
                            QuabezoTraceUtils.i(TAG, "[check] skip: trusted phone disabled deviceId=${request.device.devId}")
                        }
                        else -> {
                            val device = request.device
                            // The freshly resolved trigger is used, so it reflects the session
                            // state at connect time rather than at query time.
                            val trigger = latestRequest.trigger
                            if (requestGeneration != generation) return
                            QuabezoTraceUtils.i(TAG, "[connectTarget] sn=${device.sn} deviceId=${device.devId} trigger=$trigger")
                            quabezo.connect(
                                deviceId = device.devId,
                                trigger = trigger,
                                callback = object : Callback<QuabezoSession> {
                                    override fun onException(code: String, msg: String) {
                                        if (!resetPendingRequest(generation)) return
                                        QuabezoTraceUtils.i(TAG, "[connectTarget] failed sn=${device.sn} code=$code msg=$msg")
                                        handler.removeCallbacks(retryTask)
                                        if (buildPreferredConnectionRequest() != null) {
                                            handler.postDelayed(retryTask, RETRY_DELAY_MS)
                                        }
                                    }
                                    override fun onSuccess(t: QuabezoSession) {
                                        // After a successful connect, check runs again. The new
                                        // session now feeds resolvePreferredConnectionTrigger,
                                        // which usually yields no further request.
                                        if (!resetPendingRequest(generation)) return
                                        check()
                                    }
                                },
                            )
                        }
                    }
                }
            },
        )
    }

    fun stop(reason: String) {
        // Clearing the flag alone makes any in-flight callback stop, because onSuccess tests it.
        // resetPendingRequest also invalidates the current generation.
        autoConnectEnabled = false
        // unblockTask and blockedUntilMillis are left in place. A later unblockTask check finds
        // auto-connect disabled and does nothing.
        resetPendingRequest()
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(sessionRemovedTask)
        QuabezoTraceUtils.i(TAG, "[stop] reason=$reason")
    }

    private fun cancelPendingChecks() {
        resetPendingRequest()
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(sessionRemovedTask)
    }

    // With no expected generation the reset is unconditional. Otherwise it only resets when the
    // generation still matches, and returns false when it does not. Raising the generation makes
    // every outstanding callback stale.
    fun resetPendingRequest(expectedGeneration: Long? = null): Boolean {
        synchronized(stateLock) {
            if (expectedGeneration != null && requestGeneration != expectedGeneration) return false
            pendingTarget = null
            requestGeneration += 1
            return true
        }
    }

    fun blockFor(durationMs: Long) {
        // A negative duration becomes 0. For example, -100 gives no block, and unblockTask is
        // posted to run immediately.
        val safeDuration = durationMs.coerceAtLeast(0L)
        blockedUntilMillis = SystemClock.elapsedRealtime() + safeDuration
        handler.removeCallbacks(unblockTask)
        // A queued retry is cancelled so nothing reconnects before the block ends, but a pending
        // sessionRemovedTask is kept. When it runs, isBlocked makes its check return null.
        handler.removeCallbacks(retryTask)
        handler.postDelayed(unblockTask, safeDuration)
    }

    fun clearBlock() {
        // Lifting the block does not trigger a check, and any retry that blockFor cancelled stays
        // cancelled.
        blockedUntilMillis = 0L
        handler.removeCallbacks(unblockTask)
    }

    fun isBlocked(): Boolean = SystemClock.elapsedRealtime() < blockedUntilMillis

    fun start() {
        autoConnectEnabled = true
        // Queued tasks are dropped first, so the immediate check is not followed by a duplicate.
        handler.removeCallbacks(retryTask)
        handler.removeCallbacks(sessionRemovedTask)
        check()
    }

    companion object {
        private const val TAG = "AutoConnectService"
        /**
         * Debounce after a session is removed.
         */
        private const val AUTO_CHECK_DELAY_MS = 1000L
        /**
         * Retry delay after a failed query or connect.
         */
        private const val RETRY_DELAY_MS = 5000L
    }
}
