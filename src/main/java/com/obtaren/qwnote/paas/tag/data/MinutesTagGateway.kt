/*
 * Declares callback-based operations for creating, updating, deleting and reading minutes tags;
 * each call reports its outcome through the given QNCallback instead of returning it.
 */
package com.obtaren.qwnote.paas.tag.data

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.tag.MinutesTagDetail
import com.obtaren.qwnote.paas.tag.MinutesTagDraft
import com.obtaren.qwnote.paas.tag.MinutesTagPage

interface MinutesTagGateway {
    fun addTag(draft: MinutesTagDraft, callback: QNCallback<Unit>)
    fun deleteTag(tagId: String, callback: QNCallback<Unit>)
    fun updateTag(tagId: String, draft: MinutesTagDraft, callback: QNCallback<Unit>)
    fun loadHomeTags(callback: QNCallback<MinutesTagPage>)
    fun loadTag(tagId: String, callback: QNCallback<MinutesTagDetail>)
}
