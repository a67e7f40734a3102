/*
 * Wraps a cloud minutes list service, narrows every page query to the hardware source, and passes
 * deletes and cache updates through unchanged. After a fresh page loads, it asks
 * queryFileListRemote to refresh the first pre-created item that has a usable file identity. It
 * delivers the page only after that request finishes, whether it succeeds or fails.
 */
package com.obtaren.qwnote.quabezo.minutes

import android.util.Log
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.home.MinutesListService
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery

internal class QuabezoMinutesListServiceImpl(
    private val cloudService: MinutesListService,
    private val queryFileListRemote: (List<QuabezoFileIdentity>, Callback<Unit>) -> Unit,
) : QuabezoMinutesListService {

    override fun loadCachedPage(
        query: MinutesListQuery,
        callback: QNCallback<MinutesListPage?>,
    ) {
        // Cached pages get no remote refresh. Only the source condition is replaced, and copy
        // keeps every other query field.
        cloudService.loadCachedPage(query.copy(sourceConditionIds = listOf("hardware")), callback)
    }

    /**
     * 加载云端列表后，找到第一条状态为 [PORTAL_STATUS_A1_PRE_CREATED] 的文件，
     * 先通过 queryFileListRemote 刷新该文件，再回调列表结果；刷新失败时同样回调结果。
     */
    override fun loadPage(
        query: MinutesListQuery,
        callback: QNCallback<MinutesListPage>,
    ) {
        cloudService.loadPage(query.copy(sourceConditionIds = listOf("hardware")), object : QNCallback<MinutesListPage> {
            override fun onException(error: QNError) {
                callback.onException(error)
            }

            override fun onSuccess(result: MinutesListPage) {
                // The lazy sequence stops at the first pre-created item whose identity resolves.
                // Earlier pre-created items with bad ids are skipped, and later ones are not
                // refreshed in this call.
                val fileIdentity = result.items.asSequence()
                    .map { it.portalTaskModel() }
                    .filter { it.status == PORTAL_STATUS_A1_PRE_CREATED }
                    .mapNotNull { fileIdentity(it) }
                    .firstOrNull()

                if (fileIdentity == null) {
                    // 没有预创建状态的文件，直接回调结果
                    callback.onSuccess(result)
                    return
                }

                queryFileListRemote(
                    listOf(fileIdentity),
                    object : Callback<Unit> {
                        // A refresh failure is only logged. The caller still receives the page
                        // that was already loaded, never this error.
                        override fun onException(code: String, msg: String) {
                            Log.e(
                                TAG,
                                "[refreshCloudFiles] failed deviceId=${fileIdentity.deviceId} fid=${fileIdentity.fid} code=$code msg=$msg"
                            )
                            callback.onSuccess(result)
                        }

                        override fun onSuccess(t: Unit) {
                            callback.onSuccess(result)
                        }
                    },
                )
            }
        })
    }

    /**
     * 由硬件文件信息生成文件标识；fid 无效或 deviceId 为空时返回 null。
     */
    internal fun fileIdentity(model: PortalTaskModel): QuabezoFileIdentity? {
        // A deviceId that is absent, zero or negative becomes an empty string, and the blank check
        // below then turns the result into null.
        val deviceId = model.hardwareFileInfoModel?.deviceId?.takeIf { it > 0L }?.toString() ?: ""
        // fid arrives as a string: "42" gives 42L, while "0", "-3" or "abc" make the method return
        // null.
        val fid = model.hardwareFileInfoModel?.fid?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        // Example: deviceId 7 with fid "42" gives the identity ("7", 42), and deviceId 0 gives
        // null.
        return QuabezoFileIdentity(deviceId, fid).takeIf { it.deviceId.isNotBlank() }
    }

    /**
     * Deletes go straight to the cloud service, with no source narrowing or refresh.
     */
    override fun batchDelete(
        items: List<PortalTaskModel>,
        callback: QNCallback<Set<String>>,
    ) {
        cloudService.batchDelete(items, callback)
    }

    override fun delete(
        item: PortalTaskModel,
        callback: QNCallback<Unit>,
    ) {
        cloudService.delete(item, callback)
    }

    override fun updateCachedItem(item: PortalTaskModel) {
        cloudService.updateCachedItem(item)
    }

    private companion object {
        const val PORTAL_STATUS_A1_PRE_CREATED = 15
        const val TAG = "QuabezoMinutesList"
    }
}
