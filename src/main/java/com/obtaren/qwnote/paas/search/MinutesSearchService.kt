/*
 * Contract for fetching one page of minutes search results, delivered asynchronously through a
 * callback.
 */
package com.obtaren.qwnote.paas.search

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.search.model.MinutesSearchPage
import com.obtaren.qwnote.paas.search.model.MinutesSearchQuery

interface MinutesSearchService {
    fun searchPage(query: MinutesSearchQuery, callback: QNCallback<MinutesSearchPage>)
}
