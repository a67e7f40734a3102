/*
 * Request body carrying the list of minutes entries to delete in one batch.
 */
package com.obtaren.qwnote.paas.home.idl

class BatchDeleteMinutesRequest {
    @JvmField
    var items: List<BatchDeleteMinutesItem> = emptyList()
}
