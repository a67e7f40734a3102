/*
 * Request holding a uuid and a recognition batch id; decode routes values by FieldIndex 1 and 2.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 确认说话人声纹识别请求。
 *
 * 说明：
 * - 只包含控制面参数，不包含任何音频数据。
 */
class ConfirmSpeakerRecognitionRequestModel(
    @JvmField
    @FieldIndex(1)
    var uuid: String = "",

    @JvmField
    @FieldIndex(2)
    var recognitionBatchId: String = ""
) : Decodable {
    override fun decode(idx: Int, value: Any?) {
        // Indices other than 1 and 2 fall through and are ignored.
        when (idx) {
            1 -> uuid = value as String
            2 -> recognitionBatchId = value as String
        }
    }
}
