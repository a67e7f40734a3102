/*
 * Versioned key-value gray config held for one account.
 */
package com.obtaren.qwnote.framework.clientconfig

data class GrayConfigSnapshot(
    val version: Long,
    val values: Map<String, String>
)
