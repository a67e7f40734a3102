/*
 * Plans and drives one batch of file syncs from a device. It first waits for the device file
 * service to be idle and reads the selected storage partition. It then collects files from an
 * explicit list, from resolved fids, or from each partition's pending files after its last synced
 * fid; with discoverAll set, it switches through every remaining partition. createTasks turns the
 * collected groups into ordered tasks and records pending fids. prepareTransfer switches back to a
 * group's partition before its files move. Every asynchronous step rechecks phase, so results that
 * arrive after close do nothing.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.BatchSyncListener
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoFileSyncSource
import com.obtaren.qwnote.quabezo.QuabezoFileSyncState
import com.obtaren.qwnote.quabezo.QuabezoFileSyncTaskState
import com.obtaren.qwnote.quabezo.QuabezoFileTransferMode
import com.obtaren.qwnote.iot.callback.Callback
import java.util.concurrent.ConcurrentHashMap

internal class QuabezoFileSyncBatch(
    val mode: QuabezoFileTransferMode,
    val source: QuabezoFileSyncSource,
    val listener: BatchSyncListener?,
    val discoverAll: Boolean,
    val deviceFileService: QuabezoDeviceFileService,
    private val fileListReader: QuabezoDeviceFileListReader,
    val fileService: QuabezoFileServiceImpl,
    val deviceId: String,
) {
    /**
     * Phase goes from PREPARING to READY, passing through ADVANCING while a partition switch is in
     * flight, and then to TRANSFERRING. Callbacks test for CLOSED and drop late results.
     */
    internal enum class Phase { PREPARING, ADVANCING, READY, TRANSFERRING, CLOSED }

    /**
     * Fids are recorded here even before tasks exist, so createTasks skips them as well as
     * cancelling any task already running.
     */
    private val cancelledFids = ConcurrentHashMap.newKeySet<Long>()
    @Volatile var phase = Phase.PREPARING; private set
    /**
     * The partition the device reported at the last idle read. It stays null until the first read
     * succeeds.
     */
    var partition: QuabezoFilePartition? = null; private set
    /**
     * Partitions still to visit when discoverAll is set. collectNext consumes them from the front.
     */
    private val pendingPartitions = deviceFileService.partitions.toMutableList()
    /**
     * Insertion order is the order in which partitions were collected, and buildGroups reverses
     * it.
     */
    private val filesByPartition = LinkedHashMap<QuabezoFilePartition, List<QuabezoDeviceFile>>()
    var groups = listOf<Group>(); private set
    @Volatile var tasks = listOf<QuabezoFileSyncTask>(); private set

    internal data class Group(val partition: QuabezoFilePartition, val files: List<QuabezoDeviceFile>)

    fun prepare(files: List<QuabezoDeviceFile>?, fids: List<Long>?, callback: Callback<Unit>) {
        val wrapped = object : Callback<Unit> {
            override fun onException(code: String, msg: String) = failPreparation(code, msg, callback)
            // files takes precedence over fids. An empty fid list skips resolveFiles and yields an
            // empty batch. With neither given, pending files are discovered from stored sync
            // state.
            override fun onSuccess(t: Unit) = when {
                files != null -> collectExplicit(files, callback)
                fids != null && fids.isEmpty() -> collectExplicit(emptyList(), callback)
                fids != null -> fileListReader.resolveFiles(fids, object : Callback<List<QuabezoDeviceFile>> {
                    override fun onException(code: String, msg: String) = failPreparation(code, msg, callback)
                    override fun onSuccess(t: List<QuabezoDeviceFile>) = collectExplicit(t, callback)
                })
                else -> collectCurrent(callback)
            }
        }
        /**
         * The current partition is read first because every collection path stores its files under
         * it.
         */
        withIdlePartition(wrapped)
    }

    /**
     * Used after a successful switch during discovery: once the new partition has been read, its
     * pending files are collected.
     */
    private inner class PreparePartitionCallback(
        private val batch: QuabezoFileSyncBatch,
        private val callback: Callback<Unit>,
    ) : Callback<Unit> {
        override fun onException(code: String, msg: String) = batch.failPreparation(code, msg, callback)
        override fun onSuccess(t: Unit) = batch.collectCurrent(callback)
    }

    private fun collectCurrent(callback: Callback<Unit>) {
        if (phase == Phase.CLOSED) return
        // This resets ADVANCING left over from a partition switch.
        phase = Phase.PREPARING
        val partition = checkNotNull(this.partition)
        // The partition's last synced fid and its stored pending fids tell the reader which files
        // still need syncing.
        fileListReader.fetchPendingFiles(
            fileService.lastSyncFid(deviceId, partition),
            fileService.pendingSyncFids(deviceId, partition),
            object : Callback<List<QuabezoDeviceFile>> {
                override fun onException(code: String, msg: String) = failPreparation(code, msg, callback)
                override fun onSuccess(t: List<QuabezoDeviceFile>) {
                    if (phase == Phase.CLOSED) return
                    filesByPartition[partition] = t
                    // pendingPartitions started with every partition, so removing this one keeps
                    // collectNext from visiting it again.
                    pendingPartitions.remove(partition)
                    collectNext(callback)
                }
            },
        )
    }

    private fun collectExplicit(list: List<QuabezoDeviceFile>, callback: Callback<Unit>) {
        if (phase == Phase.CLOSED) return
        // Keeps the first file for each fid. An explicit list is stored only under the current
        // partition and never walks other partitions.
        val unique = list.distinctBy { it.fid }
        filesByPartition[checkNotNull(partition)] = unique
        buildGroups(callback)
    }

    // When discovering all files, switches to each remaining storage partition in turn.
    private fun collectNext(callback: Callback<Unit>) {
        if (phase == Phase.CLOSED) return
        if (!discoverAll || pendingPartitions.isEmpty()) return buildGroups(callback)
        // The partition is removed before the switch, so one that cannot be selected is skipped
        // rather than retried.
        val next = pendingPartitions.removeAt(0)
        val previous = checkNotNull(partition)
        phase = Phase.ADVANCING
        deviceFileService.runWhenIdle(
            {
                if (phase != Phase.CLOSED) {
                    deviceFileService.selectPartition(previous, next, PartitionSelectedCallback(this, callback))
                }
            },
            { code, msg -> failPreparation(code, msg, callback) },
        )
    }

    internal inner class PartitionSelectedCallback(
        private val batch: QuabezoFileSyncBatch,
        private val callback: Callback<Unit>,
    ) : Callback<Boolean> {
        override fun onException(code: String, msg: String) = batch.failPreparation(code, msg, callback)
        /**
         * false means the switch did not happen: partition still names the previous selection, and
         * collection moves to the next candidate. true re-reads the partition and then collects
         * it.
         */
        override fun onSuccess(t: Boolean) = if (phase == Phase.CLOSED) {
            Unit
        } else if (!t) {
            collectNext(callback)
        } else {
            withIdlePartition(PreparePartitionCallback(this@QuabezoFileSyncBatch, callback))
        }
    }

    private fun buildGroups(callback: Callback<Unit>) {
        if (phase == Phase.CLOSED) return
        val partition = checkNotNull(this.partition)
        // If the recorded partition is no longer current, everything collected is discarded with
        // an error.
        if (!deviceFileService.isCurrent(partition)) {
            if (phase != Phase.CLOSED) callback.onException("quabezo_file_source_changed", "file source changed during collection")
            return
        }
        val all = filesByPartition.values.flatten()
        // For example, fid 7 found in both A and B gives two entries but one distinct fid, so the
        // batch fails instead of choosing one.
        if (all.map { it.fid }.distinct().size != all.size) {
            if (phase != Phase.CLOSED) callback.onException(
                "quabezo_ambiguous_file_identity",
                "file fid occurs in multiple storage partitions",
            )
            return
        }
        // After collecting A then B, groups are [B, A]. If B is still selected, the first
        // prepareTransfer for B takes the no-switch path.
        groups = filesByPartition.entries.reversed().map { Group(it.key, it.value) }
        phase = Phase.READY
        callback.onSuccess(Unit)
    }

    internal inner class IdlePartitionCallback(
        private val batch: QuabezoFileSyncBatch,
        private val callback: Callback<Unit>,
    ) : Callback<QuabezoFilePartition> {
        override fun onException(code: String, msg: String) = batch.failPreparation(code, msg, callback)
        override fun onSuccess(t: QuabezoFilePartition) {
            if (phase == Phase.CLOSED) return
            // Later steps treat this as the selected partition, including as the previous side of
            // selectPartition.
            partition = t
            callback.onSuccess(Unit)
        }
    }

    /**
     * Errors after close are swallowed, so a cancelled batch reports nothing more.
     */
    internal fun failPreparation(code: String, msg: String, callback: Callback<Unit>) {
        if (phase != Phase.CLOSED) callback.onException(code, msg)
    }

    // Waits until the device file service is idle and records its current partition.
    private fun withIdlePartition(callback: Callback<Unit>) {
        if (phase == Phase.CLOSED) return
        deviceFileService.runWhenIdle(
            {
                if (phase != Phase.CLOSED) {
                    deviceFileService.preparePartition(IdlePartitionCallback(this, callback))
                }
            },
            { code, msg -> failPreparation(code, msg, callback) },
        )
    }

    /**
     * Closing first stops partition work before each task is cancelled with the given code.
     */
    fun cancel(code: String, message: String) {
        close()
        tasks.forEach { it.cancel(code, message) }
    }
    fun cancelFile(fid: Long): QuabezoFileSyncTask? {
        cancelledFids.add(fid)
        // The task is returned only when it was pending or syncing and has now been cancelled.
        // Finished tasks and fids without a task return null, but the fid stays recorded.
        return task(fid)?.takeIf { it.snapshot().state in listOf(QuabezoFileSyncTaskState.PENDING, QuabezoFileSyncTaskState.SYNCING) }
            ?.also { it.cancel() }
    }
    fun close() {
        if (phase == Phase.CLOSED) return
        phase = Phase.CLOSED
        // This runs once, because repeated calls return at the phase check.
        deviceFileService.cancelPartitionSwitch()
    }

    fun createTasks(deviceType: QuabezoDeviceType, history: QuabezoFileSyncHistory) {
        check(phase == Phase.READY)
        // The auto-sync blacklist applies only to discovered batches, not to explicitly requested
        // files.
        val autoBlacklist = if (discoverAll) fileService.autoSyncBlacklistFids(deviceId) else emptySet()
        // Tasks follow group order, and within a group they ascend by fid: fids 9, 3, 3 become
        // tasks 3 then 9.
        tasks = groups.flatMap { group ->
            val files = group.files
                .filterNot { it.fid in autoBlacklist || it.fid in cancelledFids }
                .distinctBy { it.fid }
                .sortedBy { it.fid }
            // Discovery replaces the stored pending fids with this group's list, while an explicit
            // batch adds its fids to those already pending.
            val existingPending = if (discoverAll) emptyList() else fileService.pendingSyncFids(deviceId, group.partition)
            fileService.updatePendingSyncFids(
                deviceId,
                (existingPending + files.map { it.fid }).distinct(),
                group.partition,
            )
            // Each task gets a callback that records the sync start in history with the version
            // the task passes.
            files.map { file -> QuabezoFileSyncTask(file, deviceType, mode, { version: Long -> history.recordSyncStarted(deviceId, file.fid, version) }, group.partition) }
        }
        phase = Phase.TRANSFERRING
        // A fid cancelled while the tasks were built found no task to cancel, so its task is
        // cancelled here.
        tasks.filter { it.fid in cancelledFids && it.snapshot().state == QuabezoFileSyncTaskState.PENDING }.forEach { it.cancel() }
    }
    /**
     * Pending tasks are taken in list order. The result is null once the batch is closed or when
     * nothing is pending.
     */
    fun nextTask(): QuabezoFileSyncTask? = if (phase == Phase.CLOSED) null else tasks.firstOrNull { it.snapshot().state == QuabezoFileSyncTaskState.PENDING }
    /**
     * Selects the given group's partition before its tasks run. When the batch is closed, it
     * returns without calling the callback.
     */
    fun prepareTransfer(partition: QuabezoFilePartition, callback: Callback<Unit>) {
        if (phase == Phase.CLOSED) return
        check(phase == Phase.READY || phase == Phase.TRANSFERRING)
        // Only a partition that produced a group can be requested.
        check(groups.any { it.partition == partition })
        val currentPartition = checkNotNull(this.partition)
        if (!deviceFileService.isCurrent(currentPartition)) {
            callback.onException("quabezo_file_source_changed", "file source changed before transfer")
            return
        }
        // The partition is already selected, so no switch command is sent.
        if (currentPartition == partition) {
            phase = Phase.TRANSFERRING
            callback.onSuccess(Unit)
            return
        }
        phase = Phase.ADVANCING
        deviceFileService.runWhenIdle(
            {
                if (phase != Phase.CLOSED) {
                    deviceFileService.selectPartition(currentPartition, partition, PartitionTransferCallback(this, callback, partition))
                }
            },
            { code, msg -> failPreparation(code, msg, callback) },
        )
    }

    private inner class PartitionTransferCallback(
        private val batch: QuabezoFileSyncBatch,
        private val callback: Callback<Unit>,
        private val partition: QuabezoFilePartition,
    ) : Callback<Boolean> {
        override fun onException(code: String, msg: String) = batch.failPreparation(code, msg, callback)
        override fun onSuccess(t: Boolean) {
            if (phase == Phase.CLOSED) return
            // Unlike during collection, a failed switch here is an error, since the planned files
            // belong to that partition.
            if (!t) {
                callback.onException("quabezo_file_source_changed", "planned file source is unavailable")
                return
            }
            // The partition is read again, which updates partition for the next prepareTransfer.
            withIdlePartition(TransferPartitionCallback(this@QuabezoFileSyncBatch, callback, partition))
        }
    }

    private inner class TransferPartitionCallback(
        private val batch: QuabezoFileSyncBatch,
        private val callback: Callback<Unit>,
        private val partition: QuabezoFilePartition,
    ) : Callback<Unit> {
        override fun onException(code: String, msg: String) = batch.failPreparation(code, msg, callback)
        override fun onSuccess(t: Unit) {
            // The device reported a different partition after the switch, so the transfer is
            // refused.
            if (batch.partition != partition) {
                callback.onException("quabezo_file_source_changed", "unexpected file source")
                return
            }
            batch.phase = Phase.TRANSFERRING
            callback.onSuccess(Unit)
        }
    }

    /**
     * The interruption code is forwarded to every task, whatever its state.
     */
    fun reportTransferInterrupted(code: String) = tasks.forEach { it.reportTransferInterrupted(code) }
    /**
     * active is true while any task is pending or syncing, and false when there are no tasks.
     */
    fun snapshot(): QuabezoFileSyncState {
        val snapshots = tasks.map { it.snapshot() }
        return QuabezoFileSyncState(
            snapshots.any { it.state == QuabezoFileSyncTaskState.PENDING || it.state == QuabezoFileSyncTaskState.SYNCING },
            mode,
            snapshots,
            source,
        )
    }
    /**
     * A linear search that returns null before createTasks has run.
     */
    fun task(fid: Long): QuabezoFileSyncTask? = tasks.find { it.fid == fid }
}
