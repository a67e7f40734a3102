/*
 * One loaded page of minutes, with the server offset and local cursor to pass into the next query.
 */
package com.obtaren.qwnote.paas.home.model

import com.obtaren.qwnote.paas.model.MinutesItem

data class MinutesListPage(
    val items: List<MinutesItem>,
    val nextOffset: String,
    val nextLocalCursor: Long = 0L,
    val hasMore: Boolean,
    val needJumpToGuidePage: Boolean = false,
    val needShowRecordMinutesBubble: Boolean = false,
)
