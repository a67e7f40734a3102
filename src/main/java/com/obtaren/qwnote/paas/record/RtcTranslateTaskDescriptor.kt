/*
 * Carries the identifiers and connection settings of an RTC translate task; only taskId and confId
 * are required, and the rest default to zero, empty, false or null.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.paas.record.dalvevex.DalveVexAccessInfo

data class RtcTranslateTaskDescriptor(
    val taskId: Long,
    val confId: String,
    val confStartTime: Long = 0L,
    val taskUuid: String = "",
    val keepAlivePeriodSecond: Long = 0L,
    val confToken: String = "",
    val confConfig: String = "",
    val is4GDevice: Boolean = false,
    val dalveVexAccessInfo: DalveVexAccessInfo? = null
)
