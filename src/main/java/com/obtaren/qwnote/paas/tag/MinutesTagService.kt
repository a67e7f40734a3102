/*
 * Declares asynchronous tag operations that report every outcome, including rejected input,
 * through a QNCallback instead of a return value; writes complete with Unit.
 */
package com.obtaren.qwnote.paas.tag

import com.obtaren.qwnote.base.utils.QNCallback

import kotlin.Unit

/** 纪要标签服务，提供标签的创建、更新、删除和查询能力。 */
interface MinutesTagService {
    fun addTag(draft: MinutesTagDraft, callback: QNCallback<Unit>)
    fun updateTag(tagId: String, draft: MinutesTagDraft, callback: QNCallback<Unit>)
    fun deleteTag(tagId: String, callback: QNCallback<Unit>)
    fun loadHomeTags(callback: QNCallback<MinutesTagPage>)
    fun loadTag(tagId: String, callback: QNCallback<MinutesTagDetail>)
}
