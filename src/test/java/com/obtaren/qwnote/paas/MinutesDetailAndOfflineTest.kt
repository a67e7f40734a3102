/*
 * Exercises two mock gateways: the detail gateway's lookup by short minute id and its refusal of
 * an empty entry, and the offline gateway's upload, create and query sequence inside a temp
 * directory. Each call is checked through Result, which records either the success value or the
 * error code, whichever callback interface the gateway uses.
 */
package com.obtaren.qwnote.paas

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.data.MockMinutesDetailGateway
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesDetailEntry
import com.obtaren.qwnote.paas.offline.MockOfflineMinutesGateway
import com.obtaren.qwnote.paas.offline.OfflineGatewayCallback
import com.obtaren.qwnote.paas.offline.OfflineMinutesQueryResult
import com.obtaren.qwnote.paas.offline.OfflineMinutesReceipt
import com.obtaren.qwnote.paas.offline.OfflineMinutesRequest
import com.obtaren.qwnote.paas.offline.OfflineUploadAuthorization
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MinutesDetailAndOfflineTest {
    /**
     * Implements both QNCallback and OfflineGatewayCallback so one holder serves both gateways;
     * onException keeps only QNError.code and onFailure only the code. Values are read right after
     * each call, so the gateways must answer on the calling thread.
     */
    private class Result<T> : QNCallback<T>, OfflineGatewayCallback<T> {
        var value: T? = null
        var error: String? = null
        override fun onSuccess(result: T) { value = result }
        override fun onException(error: QNError) { this.error = error.code }
        override fun onFailure(code: String, message: String) { error = code }
    }

    @Test
    fun detailResolvesShortMinuteIdAndRefusesEmptyEntry() {
        val gateway = MockMinutesDetailGateway()
        val byMinuteId = Result<MinutesDetail>()
        gateway.loadDetail(MinutesDetailEntry(shortMinuteId = MockMinutesDetailGateway.DEFAULT_SHORT_MINUTE_ID), byMinuteId)
        assertEquals(MockMinutesDetailGateway.DEFAULT_TASK_UUID, byMinuteId.value?.portalTaskModel?.uuid)

        val empty = Result<MinutesDetail>()
        gateway.loadDetail(MinutesDetailEntry(), empty)
        // An entry with no identifier set fails with code "-3" and leaves value null.
        assertEquals("-3", empty.error)
    }

    @Test
    fun offlineMinutesCreatedFromUploadedAudioAreFoundByTheirServerTask() {
        val root = Files.createTempDirectory("offline").toFile()
        val audio = File(root, "a.ogg").apply { writeBytes(ByteArray(64) { 1 }) }
        val gateway = MockOfflineMinutesGateway(root)
        val request = OfflineMinutesRequest(audio.path, durationMs = 1000)

        val upload = Result<OfflineUploadAuthorization>()
        // The same "key-1" is passed again to createMinutes below.
        gateway.createUpload(request, "key-1", "", upload)
        val authorization = upload.value!!
        // The test plays the uploader by copying the audio to the target's objectName, used here
        // as a local file path, before asking for minutes from the returned fileId.
        audio.copyTo(File(authorization.target.objectName), overwrite = true)

        val created = Result<OfflineMinutesReceipt>()
        gateway.createMinutes(authorization.fileId, request, "key-1", created)
        val receipt = created.value!!

        val queried = Result<OfflineMinutesQueryResult>()
        gateway.queryMinutes(receipt.serverTaskId, queried)
        // Querying by the receipt's serverTaskId must report processing as false and the same
        // minutesId that the receipt carried.
        assertFalse(queried.value!!.processing)
        assertEquals(receipt.minutesId, queried.value!!.minutesId)
    }
}
