/*
 * Where an incognito state came from, in rising order of precedence: a lower source never
 * overrides a state set by a higher one.
 */
package com.obtaren.qwnote.quabezo.realtime

internal enum class IncognitoSource {
    NONE,
    DEVICE_SETTING,
    RECORD_TASK,
    DEVICE_STATUS,
}
