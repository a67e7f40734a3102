/*
 * Describes which conversations to fetch and turns that into a list request and a cache key. The
 * type set must be non-empty; toRequest folds it into coarse mission types plus, when narrower
 * than all, conversation wire values.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.melvador.rpc.model.GetMissionListReqModel

data class AudioConversationQuery(
    val pageSize: Int,
    val excludeEmptyItems: Boolean,
    val types: Set<AudioConversationType> = AudioConversationType.entries.toSet(),
    val cursor: String? = null,
) {
    init {
        require(types.isNotEmpty()) { "At least one conversation type must be selected." }
    }

    internal fun toRequest(): GetMissionListReqModel = GetMissionListReqModel().apply {
        // Page size is clamped, so 0 becomes 1 and 500 becomes 100.
        this.pageSize = this@AudioConversationQuery.pageSize.coerceIn(1, 100)
        this.cursor = this@AudioConversationQuery.cursor
        direction = 0
        excludeEmptyItems = this@AudioConversationQuery.excludeEmptyItems
        simplified = true
        val selectedAgentTypes = AudioConversationType.entries.filter { it != AudioConversationType.MEMO && it in this@AudioConversationQuery.types }
        this.types = buildList {
            // MEMO maps to mission type 0 and any other selection to 2, as fromMission reads them
            // back.
            if (AudioConversationType.MEMO in this@AudioConversationQuery.types) add(0)
            if (selectedAgentTypes.isNotEmpty()) add(2)
        }
        // Selecting every type sends no conversation filter; e.g. {MEMO, CALL} sends types [0, 2]
        // and conversationTypes [call].
        conversationTypes = if (selectedAgentTypes.isNotEmpty() && this@AudioConversationQuery.types.size < AudioConversationType.entries.size) {
            selectedAgentTypes.map { it.wireValue }
        } else {
            null
        }
    }

    internal val cacheKey: String
        get() {
            val currentScope = if (
                types.size == AudioConversationType.entries.size) {
                "all"
            } else {
                // Entry order keeps the key the same whatever the set's order.
                AudioConversationType.entries.filter { it in types }.joinToString("_") { it.wireValue }
            }
            return "conversation_v1_${pageSize}_${excludeEmptyItems}_$currentScope"
        }
}
