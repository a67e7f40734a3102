/*
 * Carries page size and an optional filter for empty items when listing audio memos.
 */
package com.obtaren.qwnote.quabezo.melvador

data class MelvaDorListQuery(
    val pageSize: Int,
    val excludeEmptyItems: Boolean?
)
