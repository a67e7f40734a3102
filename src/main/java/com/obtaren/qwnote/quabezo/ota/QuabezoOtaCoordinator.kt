/*
 * Runs one firmware upgrade at a time for a connected device and reports its progress, result and
 * cancellation to observers, state listeners and an optional per-task lifecycle callback. `start`
 * checks the device, claims the single task slot and queries device status. The private callback
 * classes then chain the steps: stopping recording or file sync or asking the user for
 * confirmation, battery check, server task creation, package download, optional device hotspot and
 * WiFi join, native transfer, and waiting for the device to reconnect after install. Every step
 * carries the task it began with and checks its id against `activeTask`, so a callback arriving
 * after `stop`, a failure or a newer task does nothing. All shared state is guarded by `lock`, and
 * outside code (device, listeners, observers) is always called outside it.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.QuabezoOtaUpgradePackage
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmCode
import com.obtaren.qwnote.framework.diagnostics.clientalarm.QNAlarmManager
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device is fetched from `deviceProvider` again at each step rather than kept, and reconnect
 * timing is delegated to the injected schedule and cancel functions, which always receive the same
 * `reconnectTimeoutTask`.
 */
internal class QuabezoOtaCoordinator(
    private val firmwareDirectory: File,
    private val taskProvider: QuabezoOtaTaskProvider,
    private val deviceProvider: () -> QuabezoOtaDevice?,
    private val packageDownloader: QuabezoOtaPackageDownloader,
    private val wifiConnector: QuabezoOtaWifiConnector,
    private val scheduleReconnectTimeout: (Runnable, Long) -> Unit,
    private val cancelReconnectTimeout: (Runnable) -> Unit,
    private val requestReconnect: () -> Unit
) {
    /**
     * Per-run state. `request` is the normalized copy made in `start`, forced once the user
     * confirms an interruption. `confirmationPending` blocks a second confirmation prompt while
     * one is open. `wifiResourcesActive` marks that a hotspot and WiFi join may need tearing
     * down. `failureReported` limits the alarm to one report. `progress` is the last percent
     * given to `lifecycle`. `resultDelivered` makes sure observers and `lifecycle` get exactly
     * one terminal call.
     */
    internal data class ActiveTask(
        val id: Long,
        var request: QuabezoOtaRequest,
        val confirmation: QuabezoOtaConfirmation?,
        var confirmationPending: Boolean = false,
        var phase: OtaPhase,
        var wifiResourcesActive: Boolean = false,
        var failureReported: Boolean = false,
        val lifecycle: QuabezoOtaCallback? = null,
        var progress: Int = 0,
        var resultDelivered: Boolean = false
    )

    /**
     * Phases in the order a run moves through them; `stop`, `finishFailure` and
     * `onDeviceDisconnected` use the current phase to choose between calling `stopOta`, picking an
     * error code or asking for a reconnect.
     */
    internal enum class OtaPhase {
        PREREQUISITE,
        DOWNLOADING,
        CONNECTING_WIFI,
        TRANSFERRING,
        AWAITING_RECONNECT
    }

    /**
     * Guards `activeTask`, `otaState`, `lastTaskId` and the mutable fields of `ActiveTask`.
     */
    internal val lock = Any()
    /**
     * Copy-on-write lists let observers and listeners add or remove themselves while a
     * notification loop is running, without taking `lock`.
     */
    private val observers = CopyOnWriteArrayList<QuabezoOtaObserver>()
    private val listeners = CopyOnWriteArrayList<QuabezoOtaStateListener>()
    /**
     * Merged latest value per key from every published event of the current run, in
     * first-insertion order; cleared when a run starts or ends, and copied out by `snapshot`.
     */
    private val otaState = linkedMapOf<String, Any?>()
    /**
     * One shared instance, so each cancel call matches what was scheduled before.
     */
    private val reconnectTimeoutTask = Runnable { onReconnectTimeout() }
    /**
     * Increases on every started run, so a callback from an older run can never match the id of a
     * newer one.
     */
    private var lastTaskId = 0L
    internal var activeTask: ActiveTask? = null

    /**
     * `callback` only reports whether the run was accepted. Later outcomes go to observers,
     * listeners and `lifecycle`. Checks that need no lock run first, and the slot is claimed last.
     */
    fun start(
        request: QuabezoOtaRequest,
        callback: Callback<Unit>,
        confirmation: QuabezoOtaConfirmation? = null,
        lifecycle: QuabezoOtaCallback? = null
    ) {
        // Blank id or version fails at once with the string code `ERROR_PARAMS`; the other error
        // codes are ints turned into strings.
        if (request.deviceId.isBlank() || request.version.isBlank()) {
            callback.onException(ERROR_PARAMS, "deviceId or version is empty")
            return
        }
        val device = deviceProvider.invoke()
        // A null device, a disconnected device or one whose id does not match through
        // `QuabezoIds.matches` is rejected the same way.
        if (device?.connected != true || !QuabezoIds.matches(request.deviceId, device.deviceId)) {
            callback.onException(ERROR_PARAMS, "device is not connected")
            return
        }
        // Only the exact string "wifi" asks for WiFi transfer here; any other value is treated as
        // BLE after normalization below.
        if (request.requestedType == OTA_TYPE_WIFI && !device.supportsWifi) {
            callback.onException(ERROR_PARAMS, "device does not support WiFi OTA")
            return
        }
        // Refuses when the device reports itself busy; an OTA already running in this coordinator
        // is caught separately under the lock.
        if (device.busy) {
            callback.onException(ERROR_DEVICE_BUSY.toString(), "device is busy")
            return
        }
        // Returns null when another run holds the slot; otherwise the new task is stored and the
        // old state map is cleared inside the same critical section, so two concurrent starts
        // cannot both win.
        val task = synchronized(lock) {
            if (activeTask != null) {
                null
            } else {
                val id = ++lastTaskId
                // Normalizes the request: `forceUpgrade` survives only when no confirmation is
                // given, a negative `batteryCondition` becomes 0, and any type other than "wifi"
                // becomes "ble" (for example "WIFI" or "" gives "ble").
                ActiveTask(
                    id = id,
                    request = request.copy(
                        forceUpgrade = confirmation == null && request.forceUpgrade,
                        batteryCondition = request.batteryCondition.coerceAtLeast(0),
                        requestedType = if (request.requestedType == OTA_TYPE_WIFI) {
                            OTA_TYPE_WIFI
                        } else {
                            OTA_TYPE_BLE
                        }
                    ),
                    confirmation = confirmation,
                    phase = OtaPhase.PREREQUISITE,
                    lifecycle = lifecycle
                ).also {
                    activeTask = it
                    otaState.clear()
                }
            }
        }
        // A null task means another run owns the slot; nothing has been reserved yet, so no
        // cleanup is needed.
        if (task == null) {
            callback.onException(ERROR_DEVICE_BUSY.toString(), "OTA is already running")
            return
        }
        // Reservation is undone by `releaseOta` in `clearActiveTask` or `stop`.
        device.reserveOta()
        callback.onSuccess(Unit)
        // Observers and `lifecycle` can call `stop` from these notifications, so the task is
        // checked again after each one before going on.
        observers.forEach { observer -> observer.onStarted(task.request.deviceId) }
        task.lifecycle?.onStart()
        if (!isTaskActive(task.id)) {
            return
        }
        task.lifecycle?.onProgress(0)
        if (!isTaskActive(task.id)) {
            return
        }
        // First progress: 5% overall and half of the prerequisite stage, for passing the
        // connection checks.
        publishProgress(task.id, STAGE_OVERALL_PROGRESS, KEY_OVERALL_PROGRESS, OVERALL_CONNECT_PASS)
        publishProgress(task.id, STAGE_PREREQUISITE, KEY_PREREQUISITE, PREREQUISITE_CONNECT_PASS)
        // With a confirmation, file sync is not cancelled here; the status callback decides
        // whether to ask the user before anything is interrupted.
        if (confirmation != null) {
            device.queryDeviceStatus(
                QueryDeviceStatusCallback(
                    coordinator = this,
                    task = task,
                    device = device,
                    allowStopRecording = task.request.forceUpgrade
                )
            )
            return
        }
        if (!isTaskActive(task.id)) {
            return
        }
        // Forced runs without confirmation cancel an ongoing file sync first;
        // `PrepareDeviceCallback` then re-queries status.
        if (task.request.forceUpgrade && device.fileSyncing) {
            QuabezoTraceUtils.i(TAG, "[start] interrupt file sync for OTA")
            device.cancelFileSync(
                PrepareDeviceCallback(
                    coordinator = this,
                    task = task,
                    device = device
                )
            )
            return
        }
        // Not forced and still syncing: fail as busy rather than interrupt the sync.
        if (device.fileSyncing) {
            finishFailure(
                ERROR_DEVICE_BUSY,
                "device is syncing files",
                task.id
            )
            return
        }
        // Idle of file sync: go straight to the status check, allowing recording to be stopped
        // only for forced runs.
        device.queryDeviceStatus(
            QueryDeviceStatusCallback(
                coordinator = this,
                task = task,
                device = device,
                allowStopRecording = task.request.forceUpgrade
            )
        )
    }

    /**
     * Returns a copy, so callers never see later changes; with no run the state is an empty map.
     */
    fun snapshot(): QuabezoOtaSnapshot = synchronized(lock) {
        if (activeTask == null) {
            QuabezoOtaSnapshot(false, emptyMap())
        } else {
            QuabezoOtaSnapshot(true, otaState.filterValues { it != null }.mapValues { it.value!! })
        }
    }

    /**
     * Adding the same listener twice has no effect.
     */
    fun addListener(listener: QuabezoOtaStateListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: QuabezoOtaStateListener) {
        listeners.remove(listener)
    }

    fun addObserver(observer: QuabezoOtaObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: QuabezoOtaObserver) {
        observers.remove(observer)
    }

    /**
     * Cancels whatever run is active and always reports success to `callback`, even when nothing
     * was running.
     */
    fun stop(callback: Callback<Unit>) {
        // Clearing `activeTask` first makes every in-flight callback of this run see it as
        // inactive and return without acting.
        val task = synchronized(lock) {
            val current = activeTask
            activeTask = null
            otaState.clear()
            current
        }
        // The downloader is cancelled and the timer dropped whatever the phase, because these
        // calls do not depend on the task.
        cancelReconnectTimeout(reconnectTimeoutTask)
        task?.confirmation?.dismiss()
        packageDownloader.cancel()
        // `stopOta` goes to the device only during transfer and only if the current device is the
        // task's device.
        if (task?.phase == OtaPhase.TRANSFERRING) {
            val device = deviceProvider.invoke()
            device?.takeIf { QuabezoIds.matches(task.request.deviceId, it.deviceId) }?.stopOta()
        }
        // Disconnects WiFi and closes the hotspot only if this run had opened them; see
        // `releaseWifiResources`.
        task?.let(::releaseWifiResources)
        deviceProvider.invoke()?.let { device ->
            if (task != null && QuabezoIds.matches(task.request.deviceId, device.deviceId)) {
                device.releaseOta()
            }
        }
        // If a result was already delivered (for example success after reconnect), observers and
        // `lifecycle` are not told again; cancellation uses the fixed code "2003".
        if (task != null && !task.resultDelivered) {
            task.resultDelivered = true
            observers.forEach { observer ->
                observer.onFailed(
                    task.request.deviceId,
                    QuabezoErrors.ERROR_OTA_CANCELLED,
                    "firmware upgrade cancelled"
                )
            }
            task.lifecycle?.onFailed(QuabezoErrors.ERROR_OTA_CANCELLED, "firmware upgrade cancelled")
        }
        // Listeners are told of the cancellation whenever a run existed, even if its result was
        // already delivered.
        if (task != null) {
            listeners.forEach { listener ->
                listener.onOtaCancelled(QuabezoErrors.ERROR_OTA_CANCELLED, "firmware upgrade cancelled")
            }
        }
        callback.onSuccess(Unit)
    }

    /**
     * Decides, from one status reading, whether to ask for confirmation, stop recording, fail, or
     * move on to creating the server task. A new instance is made for every re-query, each with
     * its own `allowStopRecording`.
     */
    private class QueryDeviceStatusCallback(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask,
        private val device: QuabezoOtaDevice,
        private val allowStopRecording: Boolean
    ) : Callback<QuabezoDeviceStatus> {
        /**
         * The order of checks matters. Confirmation comes first so nothing is interrupted without
         * consent. Stopping recording comes before the busy check, so a stoppable recording does
         * not fail the run.
         */
        override fun onSuccess(status: QuabezoDeviceStatus) {
            if (!coordinator.isTaskActive(task.id)) {
                return
            }
            // Any audio status other than "idle" counts as recording.
            val recording = status.recordingStatus.audioStatus != DEVICE_STATUS_IDLE
            // Reaches the prompt only for non-forced runs with a confirmation; `start` already
            // forces `forceUpgrade` false when a confirmation exists, and a confirmed answer sets
            // it true.
            if (!task.request.forceUpgrade &&
                task.confirmation != null &&
                (recording || device.fileSyncing)
            ) {
                val interruption = when {
                    recording && device.fileSyncing ->
                        QuabezoOtaInterruption.RECORDING_AND_FILE_SYNC
                    recording -> QuabezoOtaInterruption.RECORDING
                    else -> QuabezoOtaInterruption.FILE_SYNC
                }
                // Sets the pending flag under the lock, so two status replies racing here produce
                // only one prompt, and a prompt for a replaced task is never shown.
                synchronized(coordinator.lock) {
                    if (coordinator.activeTask !== task || task.confirmationPending) {
                        return
                    }
                    task.confirmationPending = true
                }
                QuabezoTraceUtils.i(
                    TAG,
                    "[requestConfirmation] interruption=$interruption"
                )
                // The prompt runs outside the lock; its answer arrives in
                // `OtaConfirmationHandler`.
                task.confirmation?.request(
                    interruption,
                    OtaConfirmationHandler(
                        coordinator = coordinator,
                        task = task,
                        device = device
                    )
                )
                return
            }
            // Recording is stopped only when no file sync is running and the caller allowed it;
            // `StopRecordingCallback` then re-queries with stopping disabled, so this can happen
            // at most once per chain.
            if (!device.fileSyncing &&
                status.recordingStatus.audioStatus != DEVICE_STATUS_IDLE &&
                allowStopRecording
            ) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[start] stop recording for OTA status=${status.recordingStatus.audioStatus}"
                )
                device.stopRecording(
                    StopRecordingCallback(
                        coordinator = coordinator,
                        task = task,
                        device = device
                    )
                )
                return
            }
            // Anything still recording or syncing at this point fails as busy, with the audio
            // status in the message.
            if (device.fileSyncing || status.recordingStatus.audioStatus != DEVICE_STATUS_IDLE) {
                coordinator.finishFailure(
                    ERROR_DEVICE_BUSY,
                    "device is busy: ${status.recordingStatus.audioStatus}",
                    task.id
                )
                return
            }
            // Example: battery 25 with condition 30 fails; a condition of 0 lets any battery level
            // through.
            if (status.batteryPercent < task.request.batteryCondition) {
                coordinator.finishFailure(
                    ERROR_BATTERY_LOW,
                    "battery ${status.batteryPercent} is below ${task.request.batteryCondition}",
                    task.id
                )
                return
            }
            // Passing all device checks sets overall to 10% and completes the prerequisite stage.
            coordinator.publishProgress(
                task.id,
                STAGE_OVERALL_PROGRESS,
                KEY_OVERALL_PROGRESS,
                OVERALL_IDLE_PASS
            )
            coordinator.publishProgress(
                task.id,
                STAGE_PREREQUISITE,
                KEY_PREREQUISITE,
                1f
            )
            // Continues in `CreateUpgradeTaskCallback`, which gets the package download address.
            coordinator.taskProvider.create(
                task.request,
                CreateUpgradeTaskCallback(coordinator = coordinator, task = task)
            )
        }

        /**
         * Any status query error fails the run with `ERROR_DEVICE_STATUS`, keeping the original
         * code and message in the text.
         */
        override fun onException(code: String, msg: String) {
            coordinator.finishFailure(
                ERROR_DEVICE_STATUS,
                "device status failed: $code $msg",
                task.id
            )
        }
    }

    /**
     * Receives the hotspot the device opened for WiFi transfer and hands it to `wifiConnector` to
     * join.
     */
    private class OpenWifiAccessPointCallback(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask,
        private val device: QuabezoOtaDevice,
        private val file: File
    ) : Callback<QuabezoOtaWifiAccessPoint> {
        override fun onSuccess(accessPoint: QuabezoOtaWifiAccessPoint) {
            // The run ended while the hotspot was opening, so it is closed here because no one
            // else will use it.
            if (!coordinator.isTaskActive(task.id)) {
                device.closeOtaWifiAccessPoint()
                return
            }
            // The listener keeps the access point, because `startNativeOta` needs it once the
            // phone has joined.
            coordinator.wifiConnector.connect(
                accessPoint,
                WifiConnectionListener(
                    coordinator = coordinator,
                    task = task,
                    file = file,
                    accessPoint = accessPoint
                )
            )
        }

        override fun onException(code: String, msg: String) {
            coordinator.finishWifiConnectionFailure(task, "open OTA hotspot failed: $code $msg")
        }
    }

    /**
     * Maps WiFi join outcomes to steps: joining starts the transfer, and a failed join or a
     * disconnect ends the run.
     */
    private class WifiConnectionListener(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask,
        private val file: File,
        private val accessPoint: QuabezoOtaWifiAccessPoint
    ) : QuabezoOtaWifiConnectionListener {
        /**
         * `startNativeOta` re-checks the device and moves the phase to TRANSFERRING.
         */
        override fun onConnected() {
            coordinator.startNativeOta(task, file, accessPoint)
        }

        override fun onConnectionFailed() {
            coordinator.finishWifiConnectionFailure(task, "join device hotspot failed")
        }

        /**
         * Ends the run through `finishFailure` whenever the task is still active.
         */
        override fun onDisconnected() {
            coordinator.finishFailure(
                ERROR_DEVICE_STATUS,
                "wifi disconnected during OTA",
                task.id
            )
        }
    }

    /**
     * Maps download events onto two published values. One is the download-file stage, which spans
     * both download and transfer. The other is the overall bar, where the download covers 10% to
     * 30%.
     */
    private class DownloadFirmwareListener(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask
    ) : QuabezoOtaDownloadListener {
        override fun onProgress(percent: Int) {
            // Example: 50% gives 0.5 × 0.20 = 0.10, so the file stage is 0.10 / 0.90 ≈ 0.111 and
            // overall is 0.10 + 0.10 = 0.20; out-of-range percents are clamped first.
            val progress = percent.coerceIn(0, 100) / 100f * OVERALL_DOWNLOAD_WEIGHT
            coordinator.publishProgress(
                task.id,
                STAGE_DOWNLOAD_PROGRESS,
                KEY_DOWNLOAD_PROGRESS,
                progress / (1f - OVERALL_DOWNLOAD_START)
            )
            coordinator.publishProgress(
                task.id,
                STAGE_OVERALL_PROGRESS,
                KEY_OVERALL_PROGRESS,
                OVERALL_DOWNLOAD_START + progress
            )
        }

        /**
         * Pins the file stage at 0.20 / 0.90 ≈ 0.222 and overall at 30%, then chooses the transfer
         * path.
         */
        override fun onSuccess(file: File) {
            coordinator.publishProgress(
                task.id,
                STAGE_DOWNLOAD_PROGRESS,
                KEY_DOWNLOAD_PROGRESS,
                OVERALL_DOWNLOAD_WEIGHT / (1f - OVERALL_DOWNLOAD_START)
            )
            coordinator.publishProgress(
                task.id,
                STAGE_OVERALL_PROGRESS,
                KEY_OVERALL_PROGRESS,
                OVERALL_DOWNLOAD_END
            )
            // The device may have dropped during the download, so connection and id are checked
            // again before any transfer.
            val device = coordinator.deviceProvider.invoke()
            if (device?.connected != true ||
                !QuabezoIds.matches(task.request.deviceId, device.deviceId)
            ) {
                coordinator.finishFailure(
                    ERROR_DEVICE_STATUS,
                    "device disconnected before OTA transfer",
                    task.id
                )
                return
            }
            // BLE goes straight to the native transfer without an access point.
            if (task.request.requestedType != OTA_TYPE_WIFI) {
                coordinator.startNativeOta(task, file, null)
                return
            }
            // Returns when the run ended during the download or a listener stopped it during the
            // phase event.
            if (!coordinator.transitionPhase(task.id, OtaPhase.CONNECTING_WIFI)) {
                return
            }
            // The flag is set before the hotspot is requested, so `stop` or a failure during
            // opening still closes it.
            synchronized(coordinator.lock) {
                coordinator.activeTask?.takeIf { it.id == task.id }?.wifiResourcesActive = true
            }
            device.openOtaWifiAccessPoint(
                OpenWifiAccessPointCallback(
                    coordinator = coordinator,
                    task = task,
                    device = device,
                    file = file
                )
            )
        }

        override fun onFailure(message: String) {
            coordinator.finishFailure(ERROR_DOWNLOAD_FAILED, message, task.id)
        }
    }

    /**
     * Receives the server's upgrade package and starts downloading it into `firmwareDirectory`.
     */
    private class CreateUpgradeTaskCallback(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask
    ) : Callback<QuabezoOtaUpgradePackage> {
        override fun onSuccess(result: QuabezoOtaUpgradePackage) {
            if (!coordinator.transitionPhase(task.id, OtaPhase.DOWNLOADING)) {
                return
            }
            val request = task.request
            // Each part is made file-name safe; for example device "AB:CD" and version "1.2 beta"
            // give "AB_CD_1.2_beta.zip".
            val fileName = "${safePathPart(request.deviceId)}_" +
                "${safePathPart(request.version)}.zip"
            val file = File(coordinator.firmwareDirectory, fileName)
            coordinator.packageDownloader.download(
                url = result.downloadUrl,
                destination = file,
                listener = DownloadFirmwareListener(
                    coordinator = coordinator,
                    task = task
                )
            )
        }

        /**
         * A server task failure ends the run with `ERROR_CREATE_SERVER_TASK` before any download
         * starts.
         */
        override fun onException(code: String, msg: String) {
            coordinator.finishFailure(
                ERROR_CREATE_SERVER_TASK,
                "create OTA task failed: $code $msg",
                task.id
            )
        }
    }

    /**
     * After recording is stopped, re-reads status with stopping disabled, so a device that is
     * still recording fails as busy instead of looping.
     */
    private class StopRecordingCallback(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask,
        private val device: QuabezoOtaDevice
    ) : Callback<Unit> {
        override fun onSuccess(result: Unit) {
            // Does nothing if the run was stopped while the device was stopping the recording.
            if (coordinator.isTaskActive(task.id)) {
                device.queryDeviceStatus(
                    QueryDeviceStatusCallback(
                        coordinator = coordinator,
                        task = task,
                        device = device,
                        allowStopRecording = false
                    )
                )
            }
        }

        override fun onException(code: String, msg: String) {
            coordinator.finishFailure(
                ERROR_DEVICE_BUSY,
                "stop recording failed: $code $msg",
                task.id
            )
        }
    }

    /**
     * After file sync is cancelled, re-reads status; recording may still be stopped if the run is
     * forced.
     */
    private class PrepareDeviceCallback(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask,
        private val device: QuabezoOtaDevice
    ) : Callback<Unit> {
        override fun onSuccess(result: Unit) {
            if (coordinator.isTaskActive(task.id)) {
                device.queryDeviceStatus(
                    QueryDeviceStatusCallback(
                        coordinator = coordinator,
                        task = task,
                        device = device,
                        allowStopRecording = task.request.forceUpgrade
                    )
                )
            }
        }

        override fun onException(code: String, msg: String) {
            coordinator.finishFailure(
                ERROR_DEVICE_BUSY,
                "stop file sync failed: $code $msg",
                task.id
            )
        }
    }

    /**
     * Handles the user's answer to the interruption prompt. Both answers first check that the
     * prompted task is still current and clear `confirmationPending`.
     */
    private class OtaConfirmationHandler(
        private val coordinator: QuabezoOtaCoordinator,
        private val task: ActiveTask,
        private val device: QuabezoOtaDevice
    ) : QuabezoOtaConfirmationHandler {
        /**
         * Makes the run forced, so it is not prompted again, and cancels a running file sync
         * (`PrepareDeviceCallback` then re-queries); otherwise re-queries status with recording
         * stop allowed. The new reading decides the next step.
         */
        override fun onConfirmed() {
            synchronized(coordinator.lock) {
                if (coordinator.activeTask !== task) {
                    return
                }
                task.confirmationPending = false
                task.request = task.request.copy(forceUpgrade = true)
            }
            if (device.fileSyncing) {
                device.cancelFileSync(PrepareDeviceCallback(coordinator = coordinator, task = task, device = device))
                return
            }
            device.queryDeviceStatus(
                QueryDeviceStatusCallback(
                    coordinator = coordinator,
                    task = task,
                    device = device,
                    allowStopRecording = true
                )
            )
        }

        /**
         * A refusal ends the run as busy, with a message saying the user cancelled.
         */
        override fun onCancelled() {
            synchronized(coordinator.lock) {
                if (coordinator.activeTask !== task) {
                    return
                }
                task.confirmationPending = false
            }
            coordinator.finishFailure(
                ERROR_DEVICE_BUSY,
                "user cancelled OTA confirmation",
                task.id
            )
        }
    }

    /**
     * Runs the firmware transfer on the device, over BLE when `accessPoint` is null and over the
     * joined hotspot otherwise. The device must still be connected and match the task.
     */
    private fun startNativeOta(
        task: ActiveTask,
        file: File,
        accessPoint: QuabezoOtaWifiAccessPoint?
    ) {
        val device = deviceProvider.invoke()
        if (device?.connected != true ||
            !QuabezoIds.matches(task.request.deviceId, device.deviceId)
        ) {
            finishFailure(
                ERROR_DEVICE_STATUS,
                "device disconnected before native OTA",
                task.id
            )
            return
        }
        // The phase moves to TRANSFERRING before `startOta`, so `stop` and `finishFailure` know to
        // call `stopOta` from here on.
        if (!transitionPhase(task.id, OtaPhase.TRANSFERRING)) {
            return
        }
        device.startOta(
            file = file,
            version = task.request.version,
            accessPoint = accessPoint,
            listener = object : OtaListener {
                override fun onProgress(percent: Int, speedBytesPerSec: Int) {
                    // Example: 50% gives 0.35, so the file stage is 0.35 / 0.90 + 0.20 / 0.90 ≈
                    // 0.611 and overall is 0.30 + 0.35 = 0.65; at 100% the file stage reaches
                    // exactly 1.
                    val progress = percent.coerceIn(0, 100) / 100f * OVERALL_TRANSFER_WEIGHT
                    // The file progress continues after the share already covered by the download.
                    publishProgress(
                        task.id,
                        STAGE_DOWNLOAD_PROGRESS,
                        KEY_DOWNLOAD_PROGRESS,
                        progress / (1f - OVERALL_DOWNLOAD_START) +
                            OVERALL_DOWNLOAD_WEIGHT / (1f - OVERALL_DOWNLOAD_START)
                    )
                    publishProgress(
                        task.id,
                        STAGE_OVERALL_PROGRESS,
                        KEY_OVERALL_PROGRESS,
                        OVERALL_TRANSFER_START + progress
                    )
                }

                override fun onSuccess() {
                    // Moving to AWAITING_RECONNECT makes the next matching `onDeviceConnected`
                    // complete the run and makes a disconnect ask for a reconnect instead of
                    // failing.
                    if (!transitionPhase(task.id, OtaPhase.AWAITING_RECONNECT)) {
                        return
                    }
                    publishProgress(
                        task.id,
                        STAGE_DOWNLOAD_PROGRESS,
                        KEY_DOWNLOAD_PROGRESS,
                        1f
                    )
                    // Reports install as processing; "done" is published only after the device
                    // reconnects.
                    publishState(
                        task.id,
                        linkedMapOf(
                            KEY_STAGE to STAGE_INSTALLING,
                            KEY_INSTALLING to INSTALLING_PROCESSING
                        )
                    )
                    // WiFi is released now, because the rest of the run needs only the normal
                    // device connection.
                    releaseWifiResources(task)
                    // Cancel before schedule leaves a single five-minute (300,000 ms) timer, whose
                    // expiry fails the run through `onReconnectTimeout`.
                    cancelReconnectTimeout(reconnectTimeoutTask)
                    scheduleReconnectTimeout(
                        reconnectTimeoutTask,
                        RECONNECT_TIMEOUT_MS
                    )
                    requestReconnect.invoke()
                }

                // Device codes "2", "3" and "1012" map to `ERROR_DEVICE_STATUS`, "6" to
                // `ERROR_SYNC_FAILED`, and any other to `ERROR_UNKNOWN`; the device's message is
                // passed through.
                override fun onError(code: String, msg: String) {
                    val errorCode = when (code) {
                        "2", "3", QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED -> ERROR_DEVICE_STATUS
                        "6" -> ERROR_SYNC_FAILED
                        else -> ERROR_UNKNOWN
                    }
                    finishFailure(errorCode, msg, task.id)
                }
            }
        )
    }

    /**
     * Completes a run that was waiting for its device to come back after transfer; other connects,
     * or connects of other devices, are ignored.
     */
    fun onDeviceConnected(device: QuabezoOtaDevice) {
        val task = synchronized(lock) {
            activeTask?.takeIf {
                it.phase == OtaPhase.AWAITING_RECONNECT &&
                    QuabezoIds.matches(it.request.deviceId, device.deviceId)
            }
        } ?: return
        // The reconnected device is reserved again; `clearActiveTask` below releases it when the
        // run ends.
        device.reserveOta()
        cancelReconnectTimeout(reconnectTimeoutTask)
        // Events are published before `clearActiveTask`, because `publishState` drops events once
        // the task is no longer active; the result event delivers the success callbacks.
        publishState(
            task.id,
            linkedMapOf(
                KEY_STAGE to STAGE_INSTALLING,
                KEY_INSTALLING to INSTALLING_DONE
            )
        )
        publishProgress(task.id, STAGE_OVERALL_PROGRESS, KEY_OVERALL_PROGRESS, 1f)
        publishState(
            task.id,
            linkedMapOf(
                KEY_STAGE to STAGE_UPGRADE_RESULT,
                KEY_UPGRADE_RESULT to true
            )
        )
        // The run ends here with success.
        clearActiveTask(task.id)
    }

    /**
     * A disconnect of the task's device fails the run in every phase except AWAITING_RECONNECT,
     * where a reboot-time drop is expected.
     */
    fun onDeviceDisconnected(deviceId: String) {
        val task = synchronized(lock) {
            activeTask?.takeIf { QuabezoIds.matches(it.request.deviceId, deviceId) }
        } ?: return
        // Before the transfer the failure is `ERROR_DEVICE_STATUS`; during the transfer it is
        // `ERROR_SYNC_FAILED`, and `finishFailure` then also calls `stopOta`.
        when (task.phase) {
            OtaPhase.PREREQUISITE,
            OtaPhase.DOWNLOADING,
            OtaPhase.CONNECTING_WIFI -> finishFailure(
                ERROR_DEVICE_STATUS,
                "device disconnected during OTA",
                task.id
            )
            OtaPhase.TRANSFERRING -> finishFailure(ERROR_SYNC_FAILED, "device disconnected during OTA", task.id)
            // Asks for a reconnect and leaves the run waiting; the reconnect timer still bounds
            // the wait.
            OtaPhase.AWAITING_RECONNECT -> requestReconnect.invoke()
        }
    }

    /**
     * Both reads of `activeTask` happen under the same lock, so the `!!` is reached only after the
     * phase check has seen a non-null task.
     */
    fun isReconnectPending(deviceId: String): Boolean = synchronized(lock) {
        activeTask?.phase == OtaPhase.AWAITING_RECONNECT &&
            QuabezoIds.matches(activeTask!!.request.deviceId, deviceId)
    }

    /**
     * Fails only a run that is still waiting; if the device came back first, `activeTask` is null
     * or in another phase and this does nothing.
     */
    private fun onReconnectTimeout() {
        val taskId = synchronized(lock) {
            activeTask?.takeIf { it.phase == OtaPhase.AWAITING_RECONNECT }?.id
        }
        if (taskId != null) {
            finishFailure(ERROR_UNKNOWN, "device reconnect timeout", taskId)
        }
    }

    /**
     * WiFi-specific failure. It reports the string code "wifi_connection_failed" under
     * "ota_error_code" instead of a numeric "error_code"; `publishState` uses that key as the
     * error code for observers.
     */
    private fun finishWifiConnectionFailure(task: ActiveTask, message: String) {
        val active = synchronized(lock) {
            activeTask?.takeIf { it.id == task.id }
        } ?: return
        reportFailureOnce(active, "wifi_connection_failed")
        QuabezoTraceUtils.i(TAG, "[finishWifiConnectionFailure] message=$message")
        // Published while the task is still active, so the result reaches observers and
        // `lifecycle`; the clear after it closes the hotspot.
        publishState(
            task.id,
            linkedMapOf(
                KEY_STAGE to STAGE_UPGRADE_RESULT,
                KEY_UPGRADE_RESULT to false,
                KEY_TYPE to OTA_TYPE_WIFI,
                "ota_error_code" to "wifi_connection_failed",
                "error_message" to message
            )
        )
        clearActiveTask(task.id)
    }

    /**
     * Common failure end. It reports the alarm once, publishes a failed result while the task is
     * still active, tells the device to stop a transfer in progress, and then clears the run. An
     * id that is no longer active makes it a no-op.
     */
    internal fun finishFailure(
        code: Int,
        message: String,
        id: Long
    ) {
        val task = synchronized(lock) {
            activeTask?.takeIf { it.id == id }
        } ?: return
        // The alarm carries the numeric code as text and the phase in which the failure happened.
        reportFailureOnce(task, code.toString())
        QuabezoTraceUtils.i(TAG, "[finishFailure] code=$code message=$message")
        // "type" gives the normalized transfer type, "ble" or "wifi"; `publishState` adds the
        // current phase under "ota_phase".
        publishState(
            id,
            linkedMapOf(
                KEY_STAGE to STAGE_UPGRADE_RESULT,
                KEY_UPGRADE_RESULT to false,
                KEY_ERROR_CODE to code,
                "error_message" to message,
                KEY_TYPE to task.request.requestedType
            )
        )
        // The phase is still TRANSFERRING here, because only `transitionPhase` changes it and the
        // clear comes after.
        if (task.phase == OtaPhase.TRANSFERRING) {
            deviceProvider.invoke()
                ?.takeIf { QuabezoIds.matches(task.request.deviceId, it.deviceId) }
                ?.stopOta()
        }
        clearActiveTask(id)
    }

    /**
     * Ends the run with the given id. Only the caller that actually clears it runs the cleanup, so
     * repeated ends of the same run release nothing twice.
     */
    private fun clearActiveTask(id: Long) {
        // State is dropped under the lock before any outside call, so callbacks fired during
        // cleanup see the run as inactive.
        val cleared = synchronized(lock) {
            activeTask?.takeIf { it.id == id }?.also {
                activeTask = null
                otaState.clear()
            }
        } ?: return
        // Cleanup order: WiFi, then the confirmation prompt, then the device reservation, then the
        // timer; each step is skipped when it does not apply.
        releaseWifiResources(cleared)
        cleared.confirmation?.dismiss()
        deviceProvider.invoke()
            ?.takeIf { QuabezoIds.matches(cleared.request.deviceId, it.deviceId) }
            ?.releaseOta()
        cancelReconnectTimeout(reconnectTimeoutTask)
    }

    /**
     * Compares ids rather than objects, so a stale callback never acts on a newer run.
     */
    private fun isTaskActive(id: Long): Boolean = synchronized(lock) {
        activeTask?.id == id
    }

    /**
     * Progress is clamped to 0..1 and published under its own key, with "stage" naming the stage
     * it belongs to.
     */
    private fun publishProgress(
        id: Long,
        stage: String,
        key: String,
        progress: Float
    ) {
        publishState(
            id,
            linkedMapOf(
                KEY_STAGE to stage,
                key to progress.coerceIn(0f, 1f)
            )
        )
    }

    /**
     * Merges `values` into `otaState`, delivers terminal or progress callbacks once to `lifecycle`
     * and observers, then sends the event to every listener. An inactive id drops everything.
     */
    private fun publishState(id: Long, values: Map<String, Any?>) {
        // The `return` inside the lock leaves `publishState` itself, not only the lambda, when the
        // id does not match.
        val task = synchronized(lock) {
            activeTask?.takeIf { it.id == id } ?: return
        }
        // The stored map and the event both get "ota_phase" set to the phase at publish time.
        val event = synchronized(lock) {
            activeTask?.takeIf { it.id == id } ?: return
            val next = LinkedHashMap(values)
            next["ota_phase"] = activeTask!!.phase.name
            otaState.putAll(next)
            QuabezoOtaEvent(next)
        }
        // Terminal callbacks fire at most once per run. Once `resultDelivered` is set, later
        // events go only to listeners.
        if (!task.resultDelivered) {
            val stage = values[KEY_STAGE]
            if (stage == STAGE_UPGRADE_RESULT) {
                task.resultDelivered = true
                if (values[KEY_UPGRADE_RESULT] == true) {
                    task.lifecycle?.onProgress(100)
                    observers.forEach { observer ->
                        observer.onCompleted(task.request.deviceId)
                    }
                    task.lifecycle?.onSuccess()
                } else {
                    // The error code is taken from "error_code", then from "ota_error_code", and
                    // is "2005" if neither is set; a missing message becomes a generic failure
                    // text.
                    val errorCode = values[KEY_ERROR_CODE]
                        ?: values["ota_error_code"]
                        ?: QuabezoErrors.ERROR_OTA_FAILED
                    val errorMessage = values["error_message"]?.toString()
                        ?: "device firmware upgrade failed"
                    observers.forEach { observer ->
                        observer.onFailed(
                            task.request.deviceId,
                            errorCode.toString(),
                            errorMessage
                        )
                    }
                    task.lifecycle?.onFailed(errorCode.toString(), errorMessage)
                }
            } else {
                // Lifecycle percent comes only from the overall bar and is capped at 99 until the
                // result; it only ever rises, so for example 0.65 gives 65 and a later 0.20 is
                // ignored.
                val deviceProgress =
                    (values[KEY_OVERALL_PROGRESS] as? Number)?.toDouble()?.let {
                        (it * 100).toInt().coerceIn(0, 99)
                    }
                if (deviceProgress != null && deviceProgress > task.progress) {
                    task.progress = deviceProgress
                    task.lifecycle?.onProgress(deviceProgress)
                }
            }
        }
        // Listeners get every event, including the result, after the lifecycle and observer calls.
        listeners.forEach { listener -> listener.onOtaStateChanged(event) }
    }

    /**
     * Returns true only if the phase was set and the run is still active after the phase event,
     * because a listener may call `stop` while handling it.
     */
    private fun transitionPhase(id: Long, phase: OtaPhase): Boolean {
        val changed = synchronized(lock) {
            activeTask?.takeIf { it.id == id }?.also {
                it.phase = phase
            } != null
        }
        if (!changed) {
            return false
        }
        publishState(id, linkedMapOf(KEY_STAGE to "ota_phase"))
        // Callers return on false and stop their step.
        return isTaskActive(id)
    }

    /**
     * Runs the WiFi teardown at most once per task, whichever of `stop`, transfer success or
     * `clearActiveTask` gets there first.
     */
    private fun releaseWifiResources(task: ActiveTask) {
        // Reading and clearing the flag under the lock makes exactly one caller see true.
        val shouldRelease = synchronized(lock) {
            val active = task.wifiResourcesActive
            task.wifiResourcesActive = false
            active
        }
        if (!shouldRelease) {
            return
        }
        wifiConnector.disconnect()
        deviceProvider.invoke()
            ?.takeIf { QuabezoIds.matches(task.request.deviceId, it.deviceId) }
            ?.closeOtaWifiAccessPoint()
    }

    /**
     * Sends the failure alarm only while the task is still current and only the first time; the
     * phase is read under the same lock so it matches the moment of failure.
     */
    private fun reportFailureOnce(task: ActiveTask, code: String) {
        val phase = synchronized(lock) {
            if (activeTask !== task || task.failureReported) {
                return
            }
            task.failureReported = true
            task.phase
        }
        // "transferType" is the normalized "ble" or "wifi" from the request copy.
        QNAlarmManager.report(
            QNAlarmCode.DEVICE_OTA_FAILED,
            mapOf(
                "stage" to phase.name,
                "errorCode" to code,
                "transferType" to task.request.requestedType
            )
        )
    }

    companion object {
        private const val TAG = "QuabezoOtaCoordinator"
        /**
         * Error codes for `start` and for the failed-result events.
         */
        private const val ERROR_PARAMS = "2"
        private const val ERROR_CREATE_SERVER_TASK = 1
        private const val ERROR_DEVICE_STATUS = 2
        private const val ERROR_BATTERY_LOW = 3
        private const val ERROR_DEVICE_BUSY = 4
        private const val ERROR_DOWNLOAD_FAILED = 5
        private const val ERROR_SYNC_FAILED = 6
        private const val ERROR_UNKNOWN = 7
        private const val DEVICE_STATUS_IDLE = "idle"
        private const val STAGE_OVERALL_PROGRESS = "ota_overall_progress"
        private const val STAGE_PREREQUISITE = "ota_prerequisite_check"
        private const val STAGE_DOWNLOAD_PROGRESS = "download_ota_file_progress"
        private const val STAGE_INSTALLING = "installing_device_update"
        private const val STAGE_UPGRADE_RESULT = "ota_upgrade_result"
        private const val KEY_OVERALL_PROGRESS = "ota_overall_progress"
        private const val KEY_PREREQUISITE = "ota_prerequisite_check"
        private const val KEY_DOWNLOAD_PROGRESS = "download_ota_file_progress"
        private const val KEY_INSTALLING = "installing_device_update"
        private const val KEY_UPGRADE_RESULT = "ota_upgrade_result"
        private const val KEY_ERROR_CODE = "error_code"
        private const val KEY_STAGE = "stage"
        private const val KEY_TYPE = "type"
        private const val INSTALLING_PROCESSING = "processing"
        private const val INSTALLING_DONE = "done"
        private const val INSTALLING_REBOOT = "reboot"
        private const val OTA_TYPE_BLE = "ble"
        private const val OTA_TYPE_WIFI = "wifi"
        /**
         * Overall bar layout: 5% after the connection check and 10% after the status check; the
         * download fills 10% to 30% (weight 0.20) and the transfer fills 30% to 100% (weight
         * 0.70).
         */
        private const val OVERALL_IDLE_PASS = 0.10f
        private const val OVERALL_CONNECT_PASS = 0.05f
        private const val OVERALL_DOWNLOAD_START = 0.10f
        private const val OVERALL_DOWNLOAD_END = 0.30f
        private const val OVERALL_DOWNLOAD_WEIGHT = 0.20f
        private const val OVERALL_TRANSFER_START = 0.30f
        private const val OVERALL_TRANSFER_WEIGHT = 0.70f
        private const val PREREQUISITE_CONNECT_PASS = 0.50f
        /**
         * 300,000 ms, which is five minutes of waiting for the device to reconnect after transfer.
         */
        private const val RECONNECT_TIMEOUT_MS = 300_000L
        /**
         * Any character outside letters, digits, dot, underscore and hyphen is replaced with "_"
         * in `safePathPart`.
         */
        private val UNSAFE_FILE_NAME_CHARS = Regex("[^A-Za-z0-9._-]")

        private fun safePathPart(value: String): String =
            value.replace(UNSAFE_FILE_NAME_CHARS, "_")
    }
}
