/*
 * Forms one step in a sequential merge preparation. Each prepared part's path, delivered as t, is
 * stored in the shared inputs map under mergeKey(identity), and then service.prepareMergeFiles
 * resumes at the next index over the same ordered identities. The same map is passed from step to
 * step, so each step fills one slot, and a repeated key overwrites the earlier entry. A failure at
 * any step ends the chain through mergeFailed.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoFileMergeListener
import com.obtaren.qwnote.iot.callback.Callback

internal class PrepareMergeFilesCallback(
    private val inputs: MutableMap<String, QuabezoFileServiceImpl.MergeInput>,
    private val identity: QuabezoFileIdentity,
    private val durationSeconds: Long,
    private val opusEncrypted: Boolean,
    private val service: QuabezoFileServiceImpl,
    private val orderedIdentities: List<QuabezoFileIdentity>,
    private val nextIndex: Int,
    private val listener: QuabezoFileMergeListener,
) : Callback<String> {
    override fun onException(
        code: String,
        msg: String,
    ) {
        service.mergeFailed(code, msg, listener)
    }

    override fun onSuccess(t: String) {
        inputs[identity.mergeKey()] = QuabezoFileServiceImpl.MergeInput(
            identity = identity,
            filePath = t,
            durationMs = durationSeconds * 1000,
            encrypted = opusEncrypted,
        )
        // For example, once index 0 completes, preparation continues with index 1.
        service.prepareMergeFiles(orderedIdentities, nextIndex + 1, inputs, listener)
    }
}
