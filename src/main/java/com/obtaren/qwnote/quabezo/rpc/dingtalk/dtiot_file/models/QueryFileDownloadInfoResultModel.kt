/*
 * Holds a download-info query result: a nested FileDownloadInfoDTO and an integer state, both set
 * through decode by field number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileDownloadInfoResultModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var fileDownloadInfoDTO: FileDownloadInfoDTO? = null

    @JvmField
    @FieldIndex(2)
    var state: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // The value must already be a FileDownloadInfoDTO; any other type, or null, fails
                // this cast.
                fileDownloadInfoDTO = value as FileDownloadInfoDTO
            }
            2 -> {
                state = value as Int
            }
        }
    }
}
