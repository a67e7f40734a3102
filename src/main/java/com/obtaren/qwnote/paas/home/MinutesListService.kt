/*
 * Declares the minutes list operations: reading a cached or fresh page, deleting one or many
 * tasks, and patching a cached item. Every result arrives through a QNCallback rather than a
 * return value.
 */
package com.obtaren.qwnote.paas.home

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.home.model.MinutesListPage
import com.obtaren.qwnote.paas.home.model.MinutesListQuery

interface MinutesListService {

    fun loadCachedPage(
        query: MinutesListQuery,
        callback: QNCallback<MinutesListPage?>
    )

    fun loadPage(query: MinutesListQuery, callback: QNCallback<MinutesListPage>)

    fun delete(item: PortalTaskModel, callback: QNCallback<Unit>)

    /**
     * Unless overridden, this reports a QNError with code -1 through onException and deletes
     * nothing.
     */
    fun batchDelete(items: List<PortalTaskModel>, callback: QNCallback<Set<String>>) {
        callback.onException(
            QNError(
                "-1",
                "batch deletion is not implemented"
            )
        )
    }

    fun updateCachedItem(item: PortalTaskModel)
}
