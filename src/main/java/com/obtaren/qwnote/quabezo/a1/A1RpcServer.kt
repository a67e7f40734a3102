/*
 * Maps each upload storage kind to the integer source code used in file updates.
 */
package com.obtaren.qwnote.quabezo.a1

import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadStorage

fun QuabezoFileUploadStorage.toUpdateFileSource(): Int {
    // This when has no else branch, so a new enum constant will not compile until it is mapped
    // here.
    return when (this) {
        QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES -> 0
        QuabezoFileUploadStorage.CLOUD_STORAGE -> 1
    }
}
