/*
 * Callback that receives each QuabezoSyncedFile through onRecord and can be written as a lambda.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoRecordListener {
    fun onRecord(record: QuabezoSyncedFile)
}
