/*
 * One page of files plus the cursor and hasMore flag for fetching the next page.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoFilePage(
    val files: List<QuabezoManagedMinutesFile>,
    val cursor: Long,
    val hasMore: Boolean
)
