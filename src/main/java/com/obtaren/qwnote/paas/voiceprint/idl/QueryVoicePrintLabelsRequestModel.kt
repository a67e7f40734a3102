/*
 * Request with no parameters; decode accepts any index and stores nothing.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable

/**
 * 查询声纹标签列表请求，不带参数。
 */
class QueryVoicePrintLabelsRequestModel : Decodable {
    override fun decode(idx: Int, value: Any?) {
    }
}
