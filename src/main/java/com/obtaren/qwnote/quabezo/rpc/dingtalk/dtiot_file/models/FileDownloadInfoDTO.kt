/*
 * Describes where to download a file: a resource URL plus extra headers to send with it, both set
 * by decode from indices 1 and 2.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 文件下载信息
 */
class FileDownloadInfoDTO : Decodable {

    /**
     * 资源URL
     */
    @FieldIndex(1)
    var resourceUrl: String? = null

    /**
     * 资源URL的附加header
     */
    @FieldIndex(2)
    var headers: Map<String, String>? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> resourceUrl = value as String
            2 -> headers = value as Map<String, String>
        }
    }
}
