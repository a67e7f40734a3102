/*
 * Result codes the device file calls report, with their numeric code and text.
 */
package com.obtaren.qwnote.iot.data

enum class DtIotResponseCode(val code: Int, val description: String) {
    FILE_NOT_EXIST(1202, "file does not exist"),
}
