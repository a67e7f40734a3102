/*
 * Holds an optional uid and nickname with a custom flag.
 */
package com.obtaren.qwnote.paas.voiceprint

class VoicePrintPerson(
    val uid: String?,
    val nickname: String?,
    val isCustom: Boolean
)
