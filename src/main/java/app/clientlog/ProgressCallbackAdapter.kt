/*
 * Wraps an upload transport callback as an (Int) -> Unit function, forwarding each progress value
 * unchanged to onProgress.
 */
package app.clientlog

import com.obtaren.qwnote.base.holmes.QNHolmesUploadTransportCallback

/**
 * 进度回调适配器
 * 将 QNHolmesUploadTransportCallback.onProgress 适配为 (Int) -> Unit
 */
internal class ProgressCallbackAdapter(
    private val callback: QNHolmesUploadTransportCallback
) : (Int) -> Unit {
    override fun invoke(progress: Int) = callback.onProgress(progress)
}
