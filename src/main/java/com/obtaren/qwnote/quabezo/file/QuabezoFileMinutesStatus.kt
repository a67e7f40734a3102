/*
 * Integer minutesStatus codes; FILE_UPLOADING also marks a managed file as uploading.
 */
package com.obtaren.qwnote.quabezo.file

object QuabezoFileMinutesStatus {
    const val UNKNOWN = -1
    const val NONE = 0
    const val DONE = 2
    const val ERROR = 3
    const val GENERATING = 4
    const val FILE_UPLOADING = 5
}
