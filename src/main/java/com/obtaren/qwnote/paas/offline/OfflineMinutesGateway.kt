/*
 * Declares the asynchronous server calls behind offline minutes: obtain upload authorization with
 * a checksum, create minutes from an uploaded file, and query a server task by id.
 */
package com.obtaren.qwnote.paas.offline

interface OfflineMinutesGateway {
    /**
     * Each call returns nothing and delivers its result only through the callback.
     */
    fun createUpload(
        request: OfflineMinutesRequest,
        idempotencyKey: String,
        checksum: String,
        callback: OfflineGatewayCallback<OfflineUploadAuthorization>
    )

    fun createMinutes(
        fileId: String,
        request: OfflineMinutesRequest,
        idempotencyKey: String,
        callback: OfflineGatewayCallback<OfflineMinutesReceipt>
    )

    fun queryMinutes(
        serverTaskId: String,
        callback: OfflineGatewayCallback<OfflineMinutesQueryResult>
    )
}
