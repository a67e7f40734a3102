/*
 * Batch delete result: a result code, a reason, and the entries that were actually deleted.
 */
package com.obtaren.qwnote.paas.home.idl

class BatchDeleteMinutesResponse {
    @JvmField
    var code: Int? = null
    @JvmField
    var reason: String? = null
    @JvmField
    var deleteSuccessItems: List<BatchDeleteMinutesItem>? = null
}
