/*
 * Reads and saves upload receipts, keyed by account id.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog

internal interface ClientLogReceiptStore {
    fun read(accountId: String): List<ClientLogReceipt>
    fun save(accountId: String, receipt: ClientLogReceipt): Boolean
}
