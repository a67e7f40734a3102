/*
 * One page of device files, with a cursor and a flag for whether more pages remain.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceFilePage(
    val files: List<QuabezoDeviceFile>,
    val cursor: Long,
    val hasMore: Boolean
)
