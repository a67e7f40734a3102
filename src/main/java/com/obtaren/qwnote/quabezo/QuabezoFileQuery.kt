/*
 * Filter and paging options for a file listing; by default it starts at cursor 0, takes 100 files,
 * uses groupId -1 and leaves every flag false.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoFileQuery(
    val deviceId: String = "",
    val cursor: Long = 0L,
    val pageSize: Int = 100,
    val inRecycleBin: Boolean = false,
    val groupId: Long = -1L,
    val unboundDeviceFiles: Boolean = false,
    val requireLocalAudio: Boolean = false,
    val excludeMinutes: Boolean = false,
    val onlyNotCreatedOnServer: Boolean = false,
    val includeAllDeviceOwnership: Boolean = false
)
