/*
 * Implements the search service by forwarding each query and callback unchanged to the repository,
 * which does the validation, request mapping and response conversion.
 */
package com.obtaren.qwnote.paas.search

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.search.data.MinutesSearchRepository
import com.obtaren.qwnote.paas.search.model.MinutesSearchPage
import com.obtaren.qwnote.paas.search.model.MinutesSearchQuery

class MinutesSearchServiceImpl(
    private val repository: MinutesSearchRepository,
) : MinutesSearchService {
    override fun searchPage(
        query: MinutesSearchQuery,
        callback: QNCallback<MinutesSearchPage>,
    ) {
        repository.searchPage(query, callback)
    }
}
