/*
 * Conversation kinds with the strings used on the wire.
 */
package com.obtaren.qwnote.quabezo.melvador

enum class AudioConversationType(val wireValue: String) {
    MEMO("memo"),
    CALL("call"),
    INTERCOM("intercom"),
    QWEN_OFFICE("qwen_office");

    companion object {
        /**
         * Type 0 is always MEMO; type 2 needs a matching non-memo wireValue, else null, as for any
         * other type.
         */
        fun fromMission(type: Int?, conversationType: String?): AudioConversationType? = when (type) {
            0 -> MEMO
            2 -> entries.firstOrNull { it != MEMO && it.wireValue == conversationType }
            else -> null
        }
    }
}
