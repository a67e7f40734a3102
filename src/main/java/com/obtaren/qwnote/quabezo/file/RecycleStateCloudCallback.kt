/*
 * Handles the cloud reply for one batch of a file operation and applies the operation locally to
 * the targets the cloud confirmed. It then hands control back to the service for the next batch at
 * index + 1. Confirmed targets are appended to the shared updatedTargets list, and failure keeps
 * the first error seen across batches.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileOperation
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback

internal class RecycleStateCloudCallback(
    private val sourceTargets: List<QuabezoFileServiceImpl.FileOperationTarget>,
    private val updatedTargets: MutableList<QuabezoFileServiceImpl.FileOperationTarget>,
    private val service: QuabezoFileServiceImpl,
    private val repository: QuabezoLocalFileRepository,
    private val operation: QuabezoFileOperation,
    private val groups: List<List<QuabezoFileServiceImpl.FileOperationTarget>>,
    private val index: Int,
    private val pendingTargets: List<QuabezoFileServiceImpl.FileOperationTarget>,
    private val failure: Pair<String, String>?,
    private val callback: Callback<List<QuabezoFileServiceImpl.FileOperationTarget>>
) : Callback<List<FileDTO>> {
    override fun onSuccess(results: List<FileDTO>) {
        // Returned file IDs are collected into a set, and entries with a null fileId are dropped.
        val successFileIds = results.mapNotNullTo(mutableSetOf()) { it.fileId }
        // An empty result counts every target of the batch as done.
        val completed = if (results.isEmpty()) {
            sourceTargets
        } else {
            // With a non-empty reply, only targets whose fileId came back count as done. For
            // example, three targets and a reply naming two leave the third out of updatedTargets,
            // and no failure is recorded for it.
            sourceTargets.filter { it.fileId in successFileIds }
        }
        completed.forEach { target ->
            results.firstOrNull { it.fileId == target.fileId }?.let {
                service.updateCloudFile(target.deviceId, target.fid, it)
            }
            service.applyLocalFileOperation(repository, operation, target)
        }
        updatedTargets += completed
        service.executeOperationBatches(
            repository = repository,
            operation = operation,
            batches = groups,
            index = index + 1,
            localSuccessIds = pendingTargets,
            cloudSuccessIds = updatedTargets,
            firstFailure = failure,
            callback = callback
        )
    }

    override fun onException(code: String, msg: String) {
        // A failed batch still moves on to the next one, and its targets are not added.
        service.executeOperationBatches(
            repository = repository,
            operation = operation,
            batches = groups,
            index = index + 1,
            localSuccessIds = pendingTargets,
            cloudSuccessIds = updatedTargets,
            firstFailure = failure ?: (code to msg),
            callback = callback
        )
    }
}
