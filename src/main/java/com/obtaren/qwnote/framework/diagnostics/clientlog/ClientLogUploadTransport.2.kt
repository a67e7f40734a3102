package com.obtaren.qwnote.framework.diagnostics.clientlog

import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ApplyUploadUrlResultModel

// Missing fields fall back to empty strings and a zero expiry.
private fun ApplyUploadUrlResultModel.toAuthorization(): ClientLogUploadAuthorization =
    ClientLogUploadAuthorization(
        endpoint ?: "",
        bucket ?: "",
        objectKey ?: "",
        accessKeyId ?: "",
        accessKeySecret ?: "",
        securityToken ?: "",
        expiresAtMs ?: 0L,
        logId ?: ""
    )
