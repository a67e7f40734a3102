/*
 * Handles the reply for one batch of a cloud group move, then always asks the service for the next
 * batch at index + 1, so batches run one after another. The shared updatedTargets list collects
 * every target whose batch reported a change. The failure value carries the first error forward to
 * the end of the run.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.iot.callback.Callback

internal class UpdateCloudFileGroupsCallback(
    private val sourceTargets: List<QuabezoFileServiceImpl.FileOperationTarget>,
    private val updatedTargets: MutableList<QuabezoFileServiceImpl.FileOperationTarget>,
    private val service: QuabezoFileServiceImpl,
    private val repository: QuabezoLocalFileRepository,
    private val groups: List<List<QuabezoFileServiceImpl.FileOperationTarget>>,
    private val index: Int,
    private val groupId: Long,
    private val pendingTargets: List<QuabezoFileServiceImpl.FileOperationTarget>,
    private val failure: Pair<String, String>?,
    private val callback: Callback<List<QuabezoFileServiceImpl.FileOperationTarget>>
) : Callback<Int> {
    override fun onSuccess(result: Int) {
        // A count of zero or less counts as nothing moved. Local rows keep their old group, and no
        // list-change notice is sent for them.
        if (result > 0) {
            sourceTargets.forEach { target ->
                repository.updateGroupId(target.deviceId, target.fid, groupId)
                service.notifyFileListChanged(target.deviceId, target.fid, target.fileId)
            }
            updatedTargets += sourceTargets
        }
        // The earliest failure is kept. If there is none, an empty result becomes the failure: for
        // example, result 0 with no earlier failure passes quabezo_empty_server_result.
        service.updateCloudFileGroupsByAccount(
            repository,
            groups,
            index + 1,
            groupId,
            pendingTargets,
            updatedTargets,
            failure ?: if (result > 0) {
                null
            } else {
                QuabezoFileServiceImpl.ERROR_EMPTY_SERVER_RESULT to "no cloud file group was updated"
            },
            callback
        )
    }

    override fun onException(code: String, msg: String) {
        // A failed batch does not stop the run. Its error is kept only if no earlier failure
        // exists.
        service.updateCloudFileGroupsByAccount(
            repository,
            groups,
            index + 1,
            groupId,
            pendingTargets,
            updatedTargets,
            failure ?: (code to msg),
            callback
        )
    }
}
