/*
 * Validates a search query, maps it to the wire request, calls the gateway and converts the raw
 * response into a page model. An invalid page size fails at once through the caller's callback,
 * and the gateway is never called. Otherwise the gateway's callback is wrapped so that errors pass
 * through unchanged and successes become a MinutesSearchPage.
 */
package com.obtaren.qwnote.paas.search.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesReqModel
import com.obtaren.qwnote.paas.search.idl.SearchA1MinutesRspModel
import com.obtaren.qwnote.paas.search.model.MinutesSearchPage
import com.obtaren.qwnote.paas.search.model.MinutesSearchQuery

class MinutesSearchRepository(
    private val gateway: MinutesSearchGateway,
) {
    fun searchPage(
        query: MinutesSearchQuery,
        callback: QNCallback<MinutesSearchPage>,
    ) {
        val validationError =
            when {
                // With MAX_PAGE_SIZE at 20, a pageSize of 0 or -1 hits this branch, 21 hits the
                // next one, and 1 to 20 passes.
                query.pageSize <= 0 -> "pageSize must be greater than zero"
                query.pageSize > MinutesSearchQuery.MAX_PAGE_SIZE -> "pageSize must not exceed ${MinutesSearchQuery.MAX_PAGE_SIZE}"
                else -> null
            }
        if (validationError != null) {
            callback.onException(QNError(ERROR_INVALID_ARGUMENT, validationError))
            // Returning here keeps the gateway from being called after the error has been
            // reported.
            return
        }

        val request = SearchA1MinutesReqModel().apply {
            offset = query.offset
            pageSize = query.pageSize
            this.query = query.keyword
        }
        gateway.searchA1Minutes(
            request = request,
            callback =
                object : QNCallback<SearchA1MinutesRspModel> {
                    override fun onException(error: QNError) {
                        callback.onException(error)
                    }

                    override fun onSuccess(value: SearchA1MinutesRspModel) {
                        // Null response fields get defaults: a missing item list becomes empty, a
                        // missing offset becomes an empty string, and a null hasMore counts as
                        // false.
                        callback.onSuccess(
                            MinutesSearchPage(
                                items = value.itemList.orEmpty(),
                                nextOffset = value.offset.orEmpty(),
                                hasMore = value.hasMore == true,
                            ),
                        )
                    }
                },
        )
    }

    private companion object {
        const val ERROR_INVALID_ARGUMENT = "-3"
    }
}
