/*
 * Labels the trigger stored in QuabezoFileSyncState.source, which may be null.
 */
package com.obtaren.qwnote.quabezo

enum class QuabezoFileSyncSource {
    AUTOMATIC,
    MANUAL,
    GENERATE_MINUTES,
}
