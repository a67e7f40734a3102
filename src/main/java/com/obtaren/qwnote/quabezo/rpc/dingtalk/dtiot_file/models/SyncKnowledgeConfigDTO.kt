/*
 * Holds a knowledge sync configuration: a syncKnowledge flag, a knowledgeId, an orgId, a
 * groupDentryId and a knowledgeBaseName, each set by decode under its field number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class SyncKnowledgeConfigDTO: Decodable {
    @JvmField
    @FieldIndex(1)
    var syncKnowledge: Boolean? = null

    @JvmField
    @FieldIndex(2)
    var knowledgeId: String? = null

    @JvmField
    @FieldIndex(3)
    var orgId: Long? = null

    @JvmField
    @FieldIndex(4)
    var groupDentryId: String? = null

    @JvmField
    @FieldIndex(5)
    var knowledgeBaseName: String? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // syncKnowledge stays null, not false, until index 1 is decoded, so code that
                // reads it must handle three states.
                syncKnowledge = value as Boolean
            }
            2 -> {
                knowledgeId = value as String
            }
            3 -> {
                // orgId must arrive as a Long; a boxed Int fails this cast.
                orgId = value as Long
            }
            4 -> {
                groupDentryId = value as String
            }
            5 -> {
                knowledgeBaseName = value as String
            }
        }
    }
}
