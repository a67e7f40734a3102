/*
 * Records, per command, the uploaded log id, the upload time and whether it was acknowledged.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

import com.alibaba.fastjson.annotation.JSONCreator
import com.alibaba.fastjson.annotation.JSONField

/**
 * Fields are var with defaults, so fastjson can build an empty receipt when keys are missing.
 */
data class ClientLogReceipt @JSONCreator constructor(
    @JSONField(name = "commandId")
    var commandId: String = "",

    @JSONField(name = "logId")
    var logId: String = "",

    @JSONField(name = "uploadedAtMs")
    var uploadedAtMs: Long = 0,

    @JSONField(name = "acknowledged")
    var acknowledged: Boolean = false,
)
