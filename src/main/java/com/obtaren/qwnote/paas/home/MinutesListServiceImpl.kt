/*
 * Passes every MinutesListService call straight to MinutesListRepository and adds no caching,
 * threading or error handling of its own, so callbacks fire however the repository fires them.
 */
package com.obtaren.qwnote.paas.home

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.home.data.MinutesListRepository
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery

/**
 * Holds no state besides the repository, so concurrent use behaves only as the repository allows.
 */
class MinutesListServiceImpl internal constructor(
    private val repository: MinutesListRepository
) : MinutesListService {
    override fun loadCachedPage(
        query: MinutesListQuery,
        callback: QNCallback<MinutesListPage?>
    ) = repository.loadCachedPage(query, callback)

    override fun loadPage(query: MinutesListQuery, callback: QNCallback<MinutesListPage>) =
        repository.loadPage(query, callback)

    override fun delete(item: PortalTaskModel, callback: QNCallback<Unit>) =
        repository.delete(item, callback)

    /**
     * Overriding the interface default sends batch deletion to the repository instead of failing
     * with code -1.
     */
    override fun batchDelete(items: List<PortalTaskModel>, callback: QNCallback<Set<String>>) =
        repository.batchDelete(items, callback)

    override fun updateCachedItem(item: PortalTaskModel) =
        repository.updateCachedItem(item)
}
