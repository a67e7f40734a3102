/*
 * What creating a realtime translation task returns: the task and conference ids and the
 * conference's start time, token, config, keep-alive period and access info.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.paas.record.dalvevex.DalveVexAccessInfo

data class QuabezoRealtimeTaskReceipt(
    val taskId: Long,
    val confId: String,
    val confStartTime: Long,
    val keepAlivePeriodSecond: Long,
    val confToken: String,
    val confConfig: String,
    val dalveVexAccessInfo: DalveVexAccessInfo?,
)
