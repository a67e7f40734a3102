/*
 * Search input whose defaults ask for the FIRST_OFFSET page at the maximum allowed size of 20.
 */
package com.obtaren.qwnote.paas.search.model

data class MinutesSearchQuery(
    val keyword: String,
    val offset: String = FIRST_OFFSET,
    val pageSize: Int = DEFAULT_PAGE_SIZE,
) {
    companion object {
        const val DEFAULT_PAGE_SIZE = 20
        const val MAX_PAGE_SIZE = 20
        const val FIRST_OFFSET = ""
    }
}
