/*
 * Media access details: app id, user id and gslbServers list.
 */
package com.obtaren.qwnote.paas.record.dalvevex

data class DalveVexAccessInfo(
    val appId: String,
    val userId: String,
    val gslbServers: List<String>,
)
