/*
 * Keeps a registry of concurrent BLE scan sessions keyed by session id, plus a list of lifecycle
 * observers. Each scan entry point wraps its callback in a ScanMode, builds a ScanSession with a
 * ScanType and timeout, stores it under the id, then starts it. Stopping removes the entry before
 * the session is stopped, so isScanning already reports false by then. Map changes run under the
 * object's monitor, while observer fan-out uses a copy-on-write list and takes no lock.
 */
package com.obtaren.qwnote.iot.bluetooth

import com.obtaren.qwnote.iot.BleDevice
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArrayList

/**
 * BLE 扫描服务——管理多个并发、独立的扫描会话。
 *
 * 设计要点：
 * - 每个会话有独立的 sessionId、扫描模式、设备缓存和回调。
 * - [sessions] 使用 LinkedHashMap 保证操作顺序。
 */
internal object BleScanner {

    /** sessionId → ScanSession 映射 */
    private val sessions = LinkedHashMap<String, ScanSession>()

    // ── Lifecycle Observer ──────────────────────────────────────────

    private val observers = CopyOnWriteArrayList<BleScanObserver>()

    /**
     * addIfAbsent keeps one registration per observer by equals, so adding the same observer again
     * never doubles its events.
     */
    fun addObserver(observer: BleScanObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: BleScanObserver) {
        observers.remove(observer)
    }

    /**
     * Each notify method iterates a snapshot of the list, so an observer may remove itself inside
     * its callback without breaking the loop. Calls run on the caller's thread in registration
     * order.
     */
    internal fun notifyStarted(sessionId: String) {
        observers.forEach { it.onScanStarted(sessionId) }
    }

    internal fun notifyResults(
        sessionId: String,
        devices: List<BleDevice>,
    ) {
        observers.forEach { it.onScanResultsChanged(sessionId, devices) }
    }

    internal fun notifyStopped(
        sessionId: String,
        reason: String,
    ) {
        observers.forEach { it.onScanStopped(sessionId, reason) }
    }

    internal fun notifyFailed(
        sessionId: String,
        code: String,
        message: String,
    ) {
        observers.forEach { it.onScanFailed(sessionId, code, message) }
    }

    // ── Public API ──────────────────────────────────────────────────

    /**
     * 目标设备等待扫描：按 SN 查找，找到即返回。多个同时调用互不影响。
     */
    @Synchronized
    fun scanForDevice(
        sessionId: String,
        targetSn: String,
        timeoutMs: Long = 30000L,
        callback: ScanCallback,
    ) {
        // Targeted mode carries the SN to match and the session is TEMPORARY, with a default
        // timeout of 30000 ms, that is 30 s.
        val mode = ScanMode.Targeted(targetSn, callback)
        val session = ScanSession(sessionId, ScanType.TEMPORARY, mode, timeoutMs)
        // Storing the session before starting it makes the id visible to isScanning and stopScan
        // while startScan runs. An existing session under the same id is stopped and replaced.
        sessions.remove(sessionId)?.stopSession("replaced")
        sessions[sessionId] = session
        session.startScan("scanForDevice:$targetSn")
    }

    /**
     * 用于新设备配网：扫描所有新发现设备，默认超时 30s。
     */
    @Synchronized
    fun scanIncremental(
        sessionId: String,
        timeoutMs: Long = 30000L,
        callback: ScanCallback,
    ) {
        val mode = ScanMode.Incremental(callback)
        val session = ScanSession(sessionId, ScanType.TEMPORARY, mode, timeoutMs)
        sessions.remove(sessionId)?.stopSession("replaced")
        sessions[sessionId] = session
        session.startScan("scanIncremental")
    }

    /**
     * 长时扫描：定时发送当前所有存活设备。
     *
     * @param sessionId 会话 ID
     * @param intervalMs 推送间隔，默认 3s
     * @param timeoutMs 超时时间，默认 30s
     * @param callback 批量结果回调
     */
    @Synchronized
    fun scanPeriodic(
        sessionId: String,
        intervalMs: Long = 3000L,
        timeoutMs: Long = 30000L,
        callback: BatchScanCallback,
    ) {
        // Periodic sessions are LONG_RUNNING and report through a BatchScanCallback rather than a
        // per-device ScanCallback.
        val mode = ScanMode.Periodic(intervalMs, callback)
        val session = ScanSession(sessionId, ScanType.LONG_RUNNING, mode, timeoutMs)
        sessions.remove(sessionId)?.stopSession("replaced")
        sessions[sessionId] = session
        session.startScan("scanPeriodic")
    }

    /** 停止单个扫描会话 */
    @Synchronized
    fun stopScan(
        sessionId: String,
        reason: String,
    ) {
        // An unknown or already-stopped id returns without logging or calling anything, so
        // repeated stops are harmless.
        val session = sessions.remove(sessionId) ?: return
        QuabezoTraceUtils.i("BleScanner", "[stopScan] remove session=$sessionId reason=$reason remaining=${sessions.size}")
        session.stopSession(reason)
    }

    /** 停止所有扫描会话 */
    @Synchronized
    fun stopAll(reason: String) {
        // The values are copied before clear so that the stops run over a fixed list once the map
        // is already empty.
        val allSessions = sessions.values.toList()
        sessions.clear()
        allSessions.forEach { it.stopSession(reason) }
    }

    /** 查询某会话是否正在扫描 */
    @Synchronized
    fun isScanning(sessionId: String): Boolean = sessions.containsKey(sessionId)
}
