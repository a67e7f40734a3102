/*
 * Declares the whole voice print contract: lifecycle, storage and comparison of voice print
 * vectors, server-side labels, and registration of new recordings. Label and registration calls
 * report through QNCallback, while storage and comparison calls return directly and may throw
 * IOException or JSONException. Registration has two entry points, a file path or a
 * caller-supplied media upload function, plus a cancel for the one in progress.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import java.io.IOException
import org.json.JSONException

/**
 * Implementations are published process-wide through VoicePrintServices.install and read back with
 * VoicePrintServices.current.
 */
interface VoicePrintService {
    // 启动声纹能力。
    fun start()

    // 关闭声纹能力。
    fun close()

    // 按 key 删除声纹。
    @Throws(IOException::class)
    fun delete(key: String)

    // 分页获取声纹标签。
    fun getLabels(pageNo: Int, pageSize: Int, callback: QNCallback<VoicePrintLabelPage>)

    // 更新声纹标签关联的用户信息。
    fun updateLabel(
        recordId: Long,
        uid: Long?,
        nickname: String,
        callback: QNCallback<VoicePrintLabelUpdate>
    )

    // 检查标签是否重名。
    fun checkDuplicateLabel(uid: Long?, nickname: String, callback: QNCallback<VoicePrintLabel?>)

    // 删除声纹标签。
    fun deleteLabel(recordId: Long, callback: QNCallback<Unit>)

    // 上传 WAV 音频并注册声纹。
    fun uploadWav(path: String, durationMs: Long, callback: QNCallback<VoicePrintRecordingResult>)

    // 通过 media 上传函数注册声纹。
    fun registerRecording(
        durationMs: Long,
        platform: String,
        callback: QNCallback<VoicePrintRecordingResult>,
        uploadMedia: (LiteRpcFileUploadCallback) -> Unit
    )

    // 取消当前注册上传或轮询。
    fun cancelUpload()

    // 下载自己的声纹。
    fun downloadSelfVoicePrint()

    // 下载标签声纹。
    fun downloadLabelVoicePrints()

    // 保存声纹向量。
    @Throws(IOException::class)
    fun save(voicePrints: List<VoicePrintVector>)

    // 比对声纹并返回匹配列表。
    @Throws(JSONException::class)
    fun compare(query: VoicePrintVector): List<VoicePrintMatch>

    // 判断是否存在指定 key 的参考声纹。
    fun hasReference(key: String): Boolean

    // 记录参考声纹的使用。
    fun recordReferenceUsage(key: String, minutesUuid: String)

    // 记录标签声纹的使用。
    fun recordLabelUsage(person: VoicePrintPerson, minutesUuid: String)

    // 清理声纹数据。
    @Throws(IOException::class)
    fun clear()

    // 添加参考声纹保存后的监听。
    fun addReferencesSavedListener(listener: () -> Unit): LiteSubscription
}
