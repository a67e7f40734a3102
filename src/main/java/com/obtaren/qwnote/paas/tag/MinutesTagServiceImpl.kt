/*
 * Validates and trims caller input before handing each tag operation to MinutesTagGateway, passing
 * the caller's callback through unchanged. Ids are trimmed, and drafts are normalized by trimming
 * the display name and description. A blank id or display name ends the call with a QNError
 * through onException and never reaches the gateway. Home tag loading takes no input and is
 * forwarded as is.
 */
package com.obtaren.qwnote.paas.tag

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.tag.data.MinutesTagGateway

import kotlin.Unit

class MinutesTagServiceImpl(
    private val gateway: MinutesTagGateway
) : MinutesTagService {

    private companion object {
        const val INVALID_INPUT_CODE = "-3"
        const val INVALID_INPUT_MESSAGE = "tag id and display name must not be empty"
    }

    override fun addTag(draft: MinutesTagDraft, callback: QNCallback<Unit>) {
        val normalizedDraft = draft.normalizedOrNull()
        if (normalizedDraft == null) {
            callback.onException(invalidInputError())
            return
        }

        gateway.addTag(normalizedDraft, callback)
    }

    override fun updateTag(tagId: String, draft: MinutesTagDraft, callback: QNCallback<Unit>) {
        val normalizedTagId = tagId.trim()
        val normalizedDraft = draft.normalizedOrNull()

        // Both values are normalized before this single check, so a blank id, a blank name, or
        // both produce the same one error.
        if (normalizedTagId.isEmpty() || normalizedDraft == null) {
            callback.onException(invalidInputError())
            return
        }

        gateway.updateTag(normalizedTagId, normalizedDraft, callback)
    }

    override fun deleteTag(tagId: String, callback: QNCallback<Unit>) {
        val normalizedTagId = tagId.trim()
        if (normalizedTagId.isEmpty()) {
            callback.onException(invalidInputError())
            return
        }

        gateway.deleteTag(normalizedTagId, callback)
    }

    override fun loadHomeTags(callback: QNCallback<MinutesTagPage>) {
        gateway.loadHomeTags(callback)
    }

    override fun loadTag(tagId: String, callback: QNCallback<MinutesTagDetail>) {
        val normalizedTagId = tagId.trim()
        if (normalizedTagId.isEmpty()) {
            callback.onException(invalidInputError())
            return
        }

        gateway.loadTag(normalizedTagId, callback)
    }

    private fun MinutesTagDraft.normalizedOrNull(): MinutesTagDraft? {
        // An all-whitespace name such as "  " trims to empty and returns null, while the
        // description is only trimmed and may end up empty because only the name is required.
        val normalizedName = displayName.trim().takeIf(String::isNotEmpty) ?: return null
        return copy(
            displayName = normalizedName,
            description = description.trim()
        )
    }

    private fun invalidInputError(): QNError {
        return QNError(
            INVALID_INPUT_CODE,
            INVALID_INPUT_MESSAGE
        )
    }
}
