/*
 * Holds one page of memo items, its next cursor and a more flag.
 */
package com.obtaren.qwnote.quabezo.melvador

data class AudioConversationPage(
    val items: List<MelvaDorItem>,
    val cursor: String?,
    val hasMore: Boolean,
)
