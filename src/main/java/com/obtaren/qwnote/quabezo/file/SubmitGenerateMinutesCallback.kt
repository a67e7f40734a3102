/*
 * Moves a minutes-generation task through the service's state tracker. On success the identity is
 * first marked submitted, then set to GENERATING for an async result or finished as SUCCEEDED for
 * a synchronous one, and only then is the result forwarded. On failure, finishGenerateMinutes
 * receives the caller's callback, and this class does not call it directly.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesTaskState
import com.obtaren.qwnote.iot.callback.Callback

internal class SubmitGenerateMinutesCallback(
    private val service: QuabezoFileServiceImpl,
    private val request: QuabezoGenerateMinutesRequest,
    private val callback: Callback<QuabezoGenerateMinutesResult>,
) : Callback<QuabezoGenerateMinutesResult> {
    override fun onException(
        code: String,
        msg: String,
    ) {
        service.finishGenerateMinutes(
            request = request,
            code = code,
            message = msg,
            callback = callback,
        )
    }

    override fun onSuccess(t: QuabezoGenerateMinutesResult) {
        // The identity is built from deviceId and fid only, so fileId plays no part in tracking.
        val identity = QuabezoFileIdentity(
            deviceId = request.deviceId,
            fid = request.fid,
        )
        // submitted is called before update or finish on every success path.
        service.generateMinutesState.submitted(identity)
        if (t.async) {
            service.generateMinutesState.update(
                file = identity,
                state = QuabezoGenerateMinutesTaskState.GENERATING,
            )
        } else {
            service.generateMinutesState.finish(
                file = identity,
                state = QuabezoGenerateMinutesTaskState.SUCCEEDED,
            )
        }
        callback.onSuccess(t)
    }
}
