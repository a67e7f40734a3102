/*
 * Loads a task's share scope. Saving takes the current snapshot, the target access and optional
 * role sub-resource ids, and reports a snapshot through the callback.
 */
package com.obtaren.qwnote.paas.detail.data

import com.obtaren.qwnote.base.utils.QNCallback

interface MinutesShareScopeGateway {
    fun load(
        taskUuid: String,
        callback: QNCallback<MinutesShareScopeSnapshot>
    )

    fun save(
        taskUuid: String,
        current: MinutesShareScopeSnapshot,
        target: MinutesShareAccess,
        selectedRoleSubResourceIds: List<String>? = null,
        callback: QNCallback<MinutesShareScopeSnapshot>
    )
}
