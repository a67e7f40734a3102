/*
 * One page of search results, plus the offset and flag needed to fetch more.
 */
package com.obtaren.qwnote.paas.search.model

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel

data class MinutesSearchPage(
    val items: List<PortalTaskModel>,
    val nextOffset: String,
    val hasMore: Boolean,
)
