/*
 * Holds whether to sync to a knowledge base, plus its target identifiers and name.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoKnowledgeSyncConfig(
    val syncKnowledge: Boolean,
    val knowledgeId: String = "",
    val orgId: Long = 0L,
    val groupDentryId: String = "",
    val knowledgeBaseName: String = "",
)
