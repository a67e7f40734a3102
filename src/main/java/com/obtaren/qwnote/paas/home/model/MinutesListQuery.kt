/*
 * Query parameters for one page of the minutes list, with the defaults describing the first page
 * of the recent tab.
 */
package com.obtaren.qwnote.paas.home.model

data class MinutesListQuery(
    val tabId: String = TAB_RECENT,
    val sourceConditionIds: List<String> = listOf(SOURCE_ALL),
    val offset: String = FIRST_OFFSET,
    val localCursor: Long = FIRST_LOCAL_CURSOR,
    val pageSize: Int = DEFAULT_PAGE_SIZE,
) {
    companion object {
        const val TAB_RECENT = "noLimit"
        const val TAB_CREATED = "created"
        const val TAB_COLLECTED = "collected"
        const val TAB_SHARED = "shared"

        const val SOURCE_ALL = "all"
        const val SOURCE_A1 = "hardware"

        /**
         * A first page is requested with the string offset "0" and local cursor 0. Later pages
         * take their values from the previous MinutesListPage.
         */
        const val FIRST_OFFSET = "0"
        const val FIRST_LOCAL_CURSOR = 0L
        const val DEFAULT_PAGE_SIZE = 20
    }
}
